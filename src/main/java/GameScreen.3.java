import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] palette;
    private static int frameCounter;
    private static int imageHeight;
    private static byte[] pngTransparencyTag = "tRNS".getBytes();
    private static byte[] iendType = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static int bitCount3;
    private static byte[] imageBuffer2 = new byte[80004];
    private static Image[] imageCache = new Image[1048];
    private static boolean[] dataLoaded;
    private static int colorType;
    private static boolean debugEnabled2 = false;
    private static Font font = Font.getFont(64, 1, 8);
    private static Font fontSmall = Font.getFont(64, 1, 16);
    private static int lastTileX = -1;
    private static int lastTileY = -1;
    private static int clipLeft;
    private static int clipTop;
    private static int clipRight;
    private static int animationPhase;
    private static int cameraY2;
    private static int clock;
    private static int frameDelta;
    private static boolean isAnimating;
    private static int delayTicks;
    private static int lives2;
    private static int cursorRow2;
    private static int bonus2;
    private static byte[] config;
    private static short[] dataTable;
    private static boolean isPaused;
    private static int lastKey;
    private static String[] labels = new String[134];
    private static int[] levelFlags = new int[20];
    private static boolean[] keyStates = new boolean[110];
    private static boolean[] achievementFlags = new boolean[20];
    private static int menuState = 0;
    private static Graphics graphics2;
    private static boolean active = false;
    private static boolean frameDone;
    private static boolean busy;
    private static boolean gameActive;
    private static boolean hintActive;
    private static boolean needsRedraw;
    private static GameMidlet host;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int bonusCounter;
    private static boolean dirty;
    private static boolean confirmDialogOpen;
    private static boolean carryingTreasure;
    private static boolean confirmSeen;
    private static int[] buttonStates = new int[5];
    private static int[] itemCounts = new int[8];
    private static int currentMenu;
    private static int subState;
    private static int cursorCount;
    private static int screenMode2;
    private static int comboCount;
    private static int rightBound;
    private static int cursorX;
    private static int scrollOffset;
    private static int ammoCount;
    private static int cellSize;
    private static int bossHealth;
    private static int itemCount;
    private static int animPhase;
    private static int playerState;
    private static int lives;
    private static int cursorX2;
    private static int cursorY2;
    private static int anchorMode;
    private static int pageIndex;
    private static int gameMode;
    private static int bestLevel;
    private static int explosionFrame;
    private static boolean finished;
    private static boolean actionLocked;
    private static int[] achievementIds;
    private static int gameState;
    private static int chunkOffset;
    private static int velocityX;
    private static int velocityY;
    private static int dialogX;
    private static int dialogY;
    private static int boxWidth2;
    private static int boxHeight2;
    private static boolean collisionEnabled;
    private static boolean collisionResolved;
    private static int fogColor;
    private static int cursorX3;
    private static int cursorY3;
    private static int[] bufferB;
    private static int cursorHits;
    private static int actionType2;
    private static int actionArg;
    private static int cursorTileX;
    private static int cursorTileY;
    private static int byteCursor;
    private static boolean audioMuted;
    private static boolean connected;
    private static boolean downPressed;
    private static boolean authorized;
    private static int cooldownTicks;
    private static String clockLabel;
    private static boolean flinging;

    // Handles the key presses and releases queued since the last call.
    private static void processKeyEvents() {
        // menuState counts the queued events. levelFlags holds each key code and achievementFlags
        // says whether it was a press (true) or a release (false).
        for (int index = 0; index < menuState; index++) {
            int keyCode = levelFlags[index];
            if (achievementFlags[index]) {
                // The held state is recorded before any handler runs, so a release later in the
                // same queue finds it set and is handled.
                keyStates[keyCode] = true;
                if (bossHealth != 0) {
                    if (bossHealth == 0) {
                        continue;
                    }
                    int code = keyCode;
                    int handled;
                    // The selection shortcut applies only when the low bit of bossHealth is set.
                    // Otherwise the key falls through to the normal screen handling.
                    if ((bossHealth & 1) == 1) {
                        if (keyMatches(code, 131085)) {
                            moveSelection(4);
                            handled = 1;
                        } else if (keyMatches(code, 131087)) {
                            moveSelection(2);
                            handled = 1;
                        } else {
                            handled = 0;
                        }
                    } else {
                        handled = 0;
                    }
                    // A key consumed by the selection shortcut is not also passed to the screen
                    // logic below.
                    if (handled != 0) {
                        continue;
                    }
                }
                if (!gameActive) {
                    int code = keyCode;
                    if (!dirty) {
                        if (carryingTreasure) {
                            if (keyMatches(code, 196625)) {
                                activateItem(13, 1);
                            }
                            if (keyMatches(code, 43)) {
                                activateItem(14, 1);
                            }
                            if (keyMatches(code, 131085) && --cursorX < 0) {
                                cursorX = 0;
                            }
                            // cursorX is held within 0..lives-1. The check uses >= so it clamps on
                            // the step that reaches the last slot.
                            if (keyMatches(code, 131087) && ++cursorX >= lives - 1) {
                                cursorX = lives - 1;
                            }
                        } else if (confirmDialogOpen) {
                            // The confirm dialog closes only after confirmSeen is set, so a key
                            // pressed while it is opening cannot dismiss it.
                            if (confirmSeen && keyMatches(code, 262166)) {
                                confirmDialogOpen = false;
                                setMode(1);
                                setPhase(1);
                                buildMenu();
                                clearState();
                            }
                        } else {
                            switch (screenMode2) {
                                case 0:
                                case 5:
                                    int delta = 0;
                                    if (keyMatches(code, 131085)) {
                                        delta = -1;
                                    }
                                    if (keyMatches(code, 131087)) {
                                        delta = 1;
                                    }
                                    // Skips entries whose dataTable word (offset 2 of the 4-short
                                    // record for the slot) is non-zero. The stepping ends on the
                                    // first entry whose word is zero. If every entry is non-zero,
                                    // this loop never ends.
                                    while (delta != 0) {
                                        isAnimating = true;
                                        delayTicks = cameraY2;
                                        // subState wraps around at both ends, so moving left from
                                        // 0 lands on cursorCount-1 and moving right past the end
                                        // lands on 0.
                                        if ((subState += delta) < 0) {
                                            subState = cursorCount - 1;
                                        }
                                        if (subState >= cursorCount) {
                                            subState = 0;
                                        }
                                        short tile;
                                        // Each item slot has 4 shorts starting at 1719. For
                                        // example, slot 3 reads dataTable[1719 + 12 + 2] =
                                        // dataTable[1733].
                                        if ((tile = dataTable[1719 + ((itemCounts[subState] << 2) + 2)]) == 0) {
                                            delta = 0;
                                        }
                                    }
                                    int slot = itemCounts[subState];
                                    if (!keyMatches(code, 196625) && !keyMatches(code, 131098) && !keyMatches(code, 131100)) {
                                        break;
                                    }
                                    // The three select keys give strength 1, 2 or 3 for the same
                                    // slot.
                                    int strength = 1;
                                    if (!keyMatches(code, 196625)) {
                                        if (keyMatches(code, 131098)) {
                                            strength = 2;
                                        } else if (keyMatches(code, 131100)) {
                                            strength = 3;
                                        }
                                    }
                                    activateItem(slot, strength);
                                    break;
                                case 2:
                                    int key = code;
                                    int playSound = 0;
                                    int needReset = 0;
                                    // Leaving l3 skips both the menu switch and the navigate
                                    // calls. Navigation keys still fall through to the animation
                                    // restart below.
                                    l3: {
                                        // While a text box is shown, confirm pages through its
                                        // lines and then closes it. The navigation and back keys
                                        // are swallowed so the menu underneath does not react.
                                        if (collisionEnabled) {
                                            if (isFlagSet(key)) {
                                                if (pageIndex < itemCount - 1) {
                                                    selectNextLine(1);
                                                    break l3;
                                                }
                                                collisionEnabled = false;
                                                clearState();
                                                break l3;
                                            }
                                            if (keyMatches(key, 131076) || keyMatches(key, 131078) || keyMatches(key, 43)) {
                                                break l3;
                                            }
                                        }
                                        switch (buttonStates[currentMenu]) {
                                            case 5:
                                                if (isFlagSet(key)) {
                                                    handleLeftKey(5);
                                                }
                                                break;
                                            case 6:
                                                if (keyMatches(key, 43)) {
                                                    handleRightKey(6);
                                                    break;
                                                }
                                                if (isFlagSet(key)) {
                                                    handleLeftKey(6);
                                                }
                                                break;
                                            case 7:
                                                if (keyMatches(key, 43)) {
                                                    handleRightKey(7);
                                                    break;
                                                }
                                                if (isFlagSet(key)) {
                                                    handleLeftKey(7);
                                                }
                                                break;
                                            case 8:
                                                if (keyMatches(key, 131078)) {
                                                    playSound = 1;
                                                    break;
                                                }
                                                if (keyMatches(key, 131076)) {
                                                    needReset = 1;
                                                    break;
                                                }
                                                if (keyMatches(key, 43)) {
                                                    popMenu();
                                                    // Popping back to an empty menu stack pushes menu
                                                    // 16, so that screen is never left without a menu.
                                                    if (buttonStates[currentMenu] == 0) {
                                                        pushMenu(16);
                                                    }
                                                    break;
                                                }
                                                if (isFlagSet(key)) {
                                                    handleLeftKey(8);
                                                }
                                                break;
                                            case 10:
                                                if (keyMatches(key, 43)) {
                                                    handleRightKey(10);
                                                }
                                                if (isFlagSet(key)) {
                                                    handleLeftKey(10);
                                                }
                                                break;
                                            case 11:
                                                if (isFlagSet(key)) {
                                                    if (pageIndex < itemCount - 1) {
                                                        selectNextLine(1);
                                                        break;
                                                    }
                                                    handleLeftKey(11);
                                                    break;
                                                }
                                                if (keyMatches(key, 43)) {
                                                    handleRightKey(11);
                                                }
                                                break;
                                            case 12:
                                            case 13:
                                            case 14:
                                            case 15:
                                                if (keyMatches(key, 131078)) {
                                                    startTransition(false, false);
                                                    break;
                                                }
                                                if (keyMatches(key, 131076)) {
                                                    startTransition(true, false);
                                                    break;
                                                }
                                                if (keyMatches(key, 43)) {
                                                    popMenu();
                                                }
                                                break;
                                            case 16:
                                                // While actionLocked is set, menu 16 ignores all
                                                // keys, and the navigate calls below are skipped
                                                // too.
                                                if (!actionLocked) {
                                                    if (keyMatches(key, 131078)) {
                                                        // Changing the mode is blocked while explosionFrame
                                                        // is non-zero. The mode stays within 0..3 because
                                                        // stepping up needs gameMode < 3 and stepping down
                                                        // needs gameMode > 0.
                                                        if (explosionFrame == 0 && gameMode < 3) {
                                                            finished = true;
                                                            playSound = 1;
                                                        }
                                                        break;
                                                    }
                                                    if (keyMatches(key, 131076)) {
                                                        if (explosionFrame == 0 && gameMode > 0) {
                                                            finished = false;
                                                            needReset = 1;
                                                        }
                                                        break;
                                                    }
                                                    if (keyMatches(key, 43)) {
                                                        popMenu();
                                                        break;
                                                    }
                                                    // Entering a mode is allowed only up to bestLevel.
                                                    // State is saved only when config[9] is 0 and the
                                                    // player picks the highest unlocked mode.
                                                    if (explosionFrame != 1 && bestLevel >= gameMode && keyMatches(key, 196625)) {
                                                        if (config[9] == 0 && bestLevel == gameMode) {
                                                            saveState();
                                                        }
                                                        pushMenu(8);
                                                    }
                                                    break;
                                                }
                                                break l3;
                                            case 17:
                                                if (keyMatches(key, 131078)) {
                                                    startTransition(false, false);
                                                    break;
                                                }
                                                if (keyMatches(key, 131076)) {
                                                    startTransition(true, false);
                                                    break;
                                                }
                                                if (keyMatches(key, 43)) {
                                                    popMenu();
                                                }
                                                break;
                                            case 18:
                                                if (isFlagSet(key)) {
                                                    if (pageIndex < itemCount - 1) {
                                                        selectNextLine(1);
                                                        break;
                                                    }
                                                    handleLeftKey(18);
                                                    break;
                                                }
                                                if (keyMatches(key, 43)) {
                                                    handleRightKey(18);
                                                }
                                                break;
                                        }
                                        // needReset is handled before playSound. No branch sets
                                        // both in the same event.
                                        if (needReset != 0) {
                                            navigatePrev();
                                        }
                                        if (playSound != 0) {
                                            navigateNext();
                                        }
                                    }
                                    // In screen mode 2, left and right restart the animation
                                    // timer. Every other key moves on to the next event without
                                    // reaching the shared back-key handling below.
                                    if (!keyMatches(code, 131085) && !keyMatches(code, 131087)) {
                                        continue;
                                    }
                                    isAnimating = true;
                                    delayTicks = cameraY2;
                                    continue;
                            }
                            if (keyMatches(code, 43)) {
                                if (currentMenu == 0) {
                                    if (busy) {
                                        activateItem(10, 1);
                                    } else {
                                        activateItem(5, 1);
                                    }
                                } else {
                                    activateItem(12, 1);
                                }
                            }
                        }
                    }
                } else {
                    int code = keyCode;
                    if (keyMatches(keyCode, 43)) {
                        // The back key first cancels a pending cooldown. Only a later press
                        // resumes the game or applies a bonus, and the first matching flag wins.
                        if (cooldownTicks > 0) {
                            cooldownTicks = 0;
                        } else if (!connected && !downPressed && !authorized) {
                            resumeGame();
                            collisionResolved = false;
                        } else if (connected) {
                            applyBonus(2);
                        } else if (downPressed) {
                            applyBonus(4);
                        } else if (authorized) {
                            applyBonus(8);
                        }
                    }
                    switch (gameState) {
                        case 1:
                            int key = code;
                            if (keyMatches(code, 44)) {
                                setBonusFlag(8, 1);
                                selectRegion(actionArg);
                            }
                            if (keyMatches(key, 131083)) {
                                switch (actionType2) {
                                    case 1:
                                        handleSelection();
                                        break;
                                }
                                clearState();
                                cursorHits = 0;
                            }
                            // Each direction sets one bit in cursorHits: 1 left, 2 right, 4 up, 8
                            // down. It also zeroes that axis's velocity and stamps the time in
                            // byteCursor.
                            if (keyMatches(key, 131076)) {
                                velocityX = 0;
                                cursorHits |= 1;
                                byteCursor = clock;
                                applyScrollInput(cursorHits);
                            } else if (keyMatches(key, 131078)) {
                                velocityX = 0;
                                cursorHits |= 2;
                                byteCursor = clock;
                                applyScrollInput(cursorHits);
                            }
                            if (keyMatches(key, 131072)) {
                                velocityY = 0;
                                cursorHits |= 0x4;
                                byteCursor = clock;
                                applyScrollInput(cursorHits);
                            } else if (keyMatches(key, 131074)) {
                                velocityY = 0;
                                cursorHits |= 8;
                                byteCursor = clock;
                                applyScrollInput(cursorHits);
                            }
                            break;
                        case 2:
                            handleKeyPress(code);
                            break;
                    }
                }
            } else if (keyStates[keyCode]) {
                keyStates[keyCode] = false;
                if (gameActive) {
                    int code = keyCode;
                    switch (gameState) {
                        case 1:
                            int key = code;
                            if (keyMatches(code, 131072)) {
                                velocityY = 0;
                                // Releasing a key clears only its own bit, so a direction that is
                                // still held keeps scrolling. For example, 0xfb clears bit 4.
                                cursorHits &= 0xfb;
                            } else if (keyMatches(key, 131074)) {
                                velocityY = 0;
                                cursorHits &= 0xf7;
                            } else if (keyMatches(key, 131076)) {
                                velocityX = 0;
                                cursorHits &= 0xfe;
                            } else if (keyMatches(key, 131078)) {
                                velocityX = 0;
                                cursorHits &= 0xfd;
                            }
                            break;
                        case 2:
                            handleKeyRelease(code);
                            break;
                        case 10:
                        case 16:
                            if (isFlagSet(code)) {
                                selectNextScreen();
                            }
                            break;
                        case 11:
                            if (isFlagSet(code)) {
                                changeState(16);
                            }
                            break;
                        case 12:
                            if (isFlagSet(code) && pageIndex < itemCount - 1) {
                                selectNextLine(1);
                            } else if (isFlagSet(code)) {
                                resetCursor();
                            }
                            break;
                        case 13:
                            if (isFlagSet(code)) {
                                selectNextScreen();
                            }
                            break;
                        case 14:
                            if (isFlagSet(code)) {
                                flinging = false;
                                centerViewOn(viewToMapX(cursorTileX), viewToMapY(cursorTileY));
                                moveCursor();
                                updateCursorScreen();
                                changeState(2);
                                clearState();
                            }
                            break;
                    }
                }
            }
        }
        // The queue is emptied only after every event has been handled. Events added while this
        // loop runs would be lost when this resets the count.
        menuState = 0;
    }

    // Codes from 65536 up hold a count in the high half and an offset into dataTable in the low half.
    private static boolean isKeyHeld(int code) {
        // Codes below 65536 are plain key codes, and only those under 110 fit keyStates. Larger
        // plain codes always report not held.
        if (code < 65536) {
            if (code < 110) {
                return keyStates[code];
            }
        } else {
            // The high half gives the number of entries, so a code like 131085 (0x2000D) scans two
            // entries starting at dataTable[13].
            for (int index = 0; index < code >> 16; index++) {
                short tile;
                // Entries of 110 or more are skipped rather than indexed, because keyStates has
                // only 110 slots.
                if ((tile = dataTable[(code & 0xFFFF) + index]) < 110 && keyStates[tile]) {
                    return true;
                }
            }
        }
        return false;
    }

    // A mask from 65536 up names a list of key codes in dataTable: count in the high half, offset in the low half.
    private static boolean keyMatches(int key, int mask) {
        if (mask < 65536) {
            if (key == mask) {
                return true;
            }
        } else {
            // The same packing as isKeyHeld. For example, mask 196625 (0x30011) compares the key
            // against the three entries dataTable[17..19].
            for (int index = 0; index < mask >> 16; index++) {
                if (dataTable[(mask & 0xFFFF) + index] == key) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets active before repaint so that paint draws this frame. serviceRepaints blocks until
     * paint has returned.
     */
    private void requestFrame() {
        frameDone = false;
        active = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        // Paint calls made by the system that were not requested through requestFrame return at
        // once and leave frameDone unchanged.
        lastTileX = -1;
        if (!active) {
            return;
        }
        active = false;
        graphics2 = graphics;
        if (hintActive) {
            if (isPaused) {
                String text = labels[19];
                // Adds one to three dots, cycling with lastKey, so the loading text appears
                // animated.
                for (int index = 0; index < 1 + lastKey % 3; index++) {
                    text = new StringBuffer().append(text).append(".").toString();
                }
                lastKey++;
                int textWidth;
                // The box is sized for the longest text (three dots) plus a quarter margin, so it
                // stays the same size while the dots cycle. For example, text 80 wide gives a box
                // 100 wide.
                int boxWidth = (textWidth = measureText(0, new StringBuffer().append(labels[19]).append("...").toString())) + (textWidth >> 2);
                int height = font.getHeight();
                int boxTop = 160 - (height >> 1) - height;
                graphics2.setColor(0);
                // The black rectangle is offset by (-1,+2) and drawn first, so it shows as a drop
                // shadow behind the filled box.
                graphics2.fillRect(120 - (boxWidth >> 1) - 1, boxTop + 2, boxWidth, height << 1);
                graphics2.setColor(7690295);
                graphics2.fillRect(120 - (boxWidth >> 1), boxTop, boxWidth, height << 1);
                graphics2.setColor(15709851);
                graphics2.drawRect(120 - (boxWidth >> 1), boxTop, boxWidth, height << 1);
                drawLabel(0, text, 120 - (measureText(0, new StringBuffer().append(labels[19]).append("...").toString()) >> 1), 160, 36);
                isPaused = false;
            } else {
                graphics2.setColor(0);
                graphics2.fillRect(0, 0, 240, 320);
                graphics2.setColor(16299070);
                drawLabel(0, labels[19], 120, 128, 17);
                graphics2.setColor(10234896);
                graphics2.fillRect(60, 160, 120, 10);
                drawRegion(60, 160, 120, 10);
                graphics2.setColor(3249664);
                // fogColor steps by 15 and wraps at 150, so this 30-wide block slides along the
                // 120-wide bar. Positions run from 30 before the bar's left edge up to 120 past
                // it, and the clip set by drawRegion(60,160,120,10) trims the parts outside the
                // bar.
                graphics2.fillRect(60 + fogColor - 30, 160, 30, 10);
                graphics2.setColor(11918236);
                graphics2.fillRect(60 + fogColor - 30, 162, 30, 3);
                // The full-screen region is restored before the frame outline is drawn, so the
                // outline is not clipped to the bar.
                drawRegion(0, 0, 240, 320);
                graphics2.setColor(9201953);
                graphics2.drawRect(59, 159, 122, 12);
                graphics2.setColor(0);
                graphics2.drawRect(60, 160, 120, 10);
                graphics2.drawRect(58, 158, 124, 14);
                fogColor = (fogColor += 15) % 150;
            }
        } else if (!gameActive) {
            paintScreen();
        } else {
            switch (gameState) {
                case 1:
                    drawBoard();
                    break;
                case 2:
                case 14:
                case 15:
                    renderFrame();
                    break;
                case 10:
                    drawBoard();
                    drawCenteredText(clockLabel, 160 - lineHeight(3) * 3 / 2);
                    break;
                case 12:
                    if (busy) {
                        switch (chunkOffset) {
                            case 1:
                                drawBoard();
                                break;
                            case 2:
                                renderFrame();
                                break;
                        }
                    }
                    break;
                case 13:
                    renderFrame();
                    String subtitle = audioMuted ? labels[25] : labels[26];
                    drawCenteredText(clockLabel, 160 - lineHeight(3) * 3 / 2 - lineHeight(3));
                    drawCenteredText(subtitle, 160 - lineHeight(3) * 3 / 2);
                    break;
            }
            if (collisionEnabled) {
                graphics2.setColor(7690295);
                graphics2.fillRect(dialogX + 3, dialogY + 3, boxWidth2 - 6, boxHeight2 - 3);
                drawFrame(dialogX, dialogY, boxWidth2, boxHeight2);
                // scrollOffset is kept in fixed point with 10 fractional bits. For example, 2048
                // draws from line 2.
                drawLines(anchorMode, cursorX2, cursorY2, scrollOffset >> 10);
                // The back arrow shows when not on the first page or when scrolled. The forward
                // arrow shows while later lines remain.
                drawButtons(pageIndex > 0 || scrollOffset > 0, pageIndex < itemCount - 1);
            }
            drawSoftKeys(cursorX3, cursorY3);
        }
        // Set only at the end of paint. waitForFrame spins on this flag.
        frameDone = true;
    }

    /**
     * Draws the loading hint synchronously. It does nothing if a frame is already in progress, so
     * calls cannot nest.
     */
    private static void waitForFrame() {
        if (!frameDone) {
            return;
        }
        needsRedraw = false;
        hintActive = true;
        instance.requestFrame();
        // Yields until paint has run on the event thread. If paint is never delivered, this spins
        // for ever.
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {
            }
        } while (!frameDone);
        hintActive = false;
    }

    /**
     * This constructor leaves host, instance and gameThread unset, so static paths that use
     * instance must not be reached through it.
     */
    public GameScreen() {
        // false keeps the standard key events delivered instead of suppressing them.
        super(false);
    }

    public GameScreen(GameMidlet host) {
        super(false);
        GameScreen.host = host;
        // A single instance is assumed. A later construction replaces the one the static code
        // uses.
        instance = this;
        setFullScreenMode(true);
        // The thread is created here but not started.
        gameThread = new Thread(this);
    }
}
