import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {

    // Menu entry records: four shorts each at 1719 (type, value, state, text index)
    private static final int ACT_NEXT_MENU = 1;
    private static final int ACT_START = 2;
    private static final int ACT_CALLBACK = 3;
    private static final int ACT_BOOL = 4;
    private static final int ACT_TEXT = 5;

    private static int[] palette;
    private static int frameCounter;
    private static int imageHeight;
    private static byte[] PLTE = "PLTE".getBytes();
    private static byte[] tRNS = "tRNS".getBytes();
    private static byte[] IEND = "IEND".getBytes();
    private static byte[] IDAT = "IDAT".getBytes();
    private static byte[] imageData = new byte[4096];
    private static byte[] bufferData = new byte[80004];
    private static int bi2;
    private static int curBit;
    private static int bi3;
    private static byte[] bufferData2 = new byte[80004];
    private static Image[] paintCache = new Image[1048];
    private static int[] assetOffsets = new int[1048];
    private static boolean[] assetLoaded;
    private static int currentSlot;
    private static byte[][] chunkData;
    private static PlayerListener playerListener = new PlayerEventListener();
    private static boolean isDirty = false;
    private static Font midletFont = Font.getFont(64, 1, 8);
    private static Font boldFont = Font.getFont(64, 1, 0);
    private static Font normalFont = Font.getFont(0, 0, 8);
    private static int scroll_pointerId = -1;
    private static int selectedItem = -1;
    private static int imagesRead;
    private static int alphaColor;
    private static int consumed;
    private static int lives2;
    private static int elapsedTime;
    private static int gameTime;
    private static int frameDelta;
    private static boolean auxFlag;
    private static int auxCounter;
    private static int accumTime;
    private static int frameCount;
    private static int lastMillis;
    private static int[] soundTick = new int[4];
    private static byte[] settings;
    private static byte[] chunkDataGame;
    private static short[] dataTable;
    private static int[] scoreTable;
    private static boolean initialized;
    private static boolean isRunning;
    private static byte midletMode;
    private static boolean isPaused;
    private static DataInputStream midletIs;
    private static String[] midletCharData = new String[134];
    private static boolean[] keyMode = new boolean[110];
    private static boolean[] achievementFlags = new boolean[20];
    private static boolean paintPending;
    private static boolean canvasShown;
    private static boolean gameStarted;
    private static boolean inGame;
    private static boolean isActive;
    public static boolean isSuspended;
    private static boolean isPaintNeeded;
    private static GameMidlet midlet;
    public static Thread midletThread;
    private static GameScreen instance;
    private static int lastActiveTime;
    private static Object monitor = new Object();
    private static boolean isIdle;
    private static boolean startRequested;
    private static boolean firstRun;
    private static boolean confirmShowing;
    private static boolean firstRunDone;
    private static boolean fontsMeasured;
    private static int confirmItem;
    private static String message;
    private static int[] menuStack = new int[5];
    private static int[] cursorStack = new int[5];
    private static int[] menuItems = new int[8];
    private static int menuDepth;
    private static int menuCursor;
    private static int menuItemCount;
    private static int menuType;
    private static int menuTitle;
    private static int menuScroll;
    private static int pendingMenu;
    private static int resumeMenu;
    private static int visibleRows;
    private static int cursorY;
    private static int textOffset;
    private static int scrollPixels;
    private static int scrollSpeed;
    private static int scrollTarget;
    private static int viewFlags;
    private static int savedViewFlags;
    private static int pendingViewFlags;
    private static String pendingText;
    private static int pageCount;
    private static int alpha;
    private static int textLeft;
    private static int textTop;
    private static int halfWidth;
    private static int halfHeight;
    private static int mItem_h;
    private static String currentLabel;
    private static boolean endShown;
    private static int currentPage;
    private static int introStep;
    private static int introFrame;
    private static int introTimer;
    private static boolean transitionActive;
    private static int charWidth;
    private static int glyphCount;
    private static int sliderWidth;
    private static int[] stageValues;
    private static int gameState;
    private static int levelType;
    private static int spawnWidth;
    private static int spawnHeight;
    private static int spawnX;
    private static int spawnY;
    private static boolean pendingIntro;
    private static boolean levelStarted;
    private static short[] sineTable;
    private static int startTime;
    private static int dialogCount;
    private static int dialogIndex;
    private static int phaseStartTime;
    private static int stateDuration;
    private static int stateStartTime;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static int[] currentList;
    private static int[] objectList;
    private static int[] particleList;
    private static int levelVariant;
    private static int[] enemyData;
    private static int[] enemyState;
    private static Entity[] entities;
    private static int[] tileFlags;
    private static int[] tileTimers;
    private static byte[] dialogData;
    private static byte[] tileCounters;
    private static int gridWidth;
    private static int gridHeight;
    private static boolean bossActive;
    private static int introDelay;

    public final void run() {
        initialized = false;
        canvasShown = true;
        viewFlags = 0;
        setKeyState(0, 0);
        scrollPixels = 0;
        scrollTarget = 0;
        scrollSpeed = 0;
        pendingText = null;

        try {
            loadChunk("i", 0L);

            // These reads must stay in this order, because each one consumes the next part of the
            // stream opened by loadChunk("i"). The sizes are 0x61a bytes, then 0x912 shorts, then
            // 0x104 ints.
            chunkDataGame = new byte[0x61a];
            readBytes(0, 0x61a, chunkDataGame);

            dataTable = new short[0x912];
            for (int i = 0; i < 0x912; i++) dataTable[i] = midletIs.readShort();

            scoreTable = new int[0x104];
            for (int i = 0; i < 0x104; i++) scoreTable[i] = midletIs.readInt();

            loadTables();
        } catch (IOException e) { }

        if (!initialized) {
            lastMillis = (int) System.currentTimeMillis();
            elapsedTime = 0;
            accumTime = 0;
            frameCount = 0;

            resetGame();

            settings = loadRecord("ropt");
            // A missing record, or one of the wrong length, is replaced by 160 zeroed option
            // bytes. Only entries 0 and 1 default to 1.
            if (settings == null || settings.length != 0xa0) {
                settings = new byte[0xa0];
                for (int i = 0; i < 0xa0; i++) settings[i] = 0;
                settings[0] = 1;
                settings[1] = 1;
                settings[2] = 0;
            }

            // settings[2] is copied into midletMode and then cleared in the stored array.
            // Selecting menu item 7 later writes it back, using 32 when it was 0.
            settings[0] = 0;
            midletMode = settings[2];
            settings[2] = 0;

            firstRun = true;
            pendingMenu = -1;
            firstRunDone = false;
            fontsMeasured = false;
            menuTitle = -1;
            resumeMenu = -1;
            cursorY = -1;
            confirmShowing = false;
            levelStarted = false;
            pendingIntro = false;

            introDelay = 26;
            startTime = elapsedTime;
            introTimer = 0;
            introFrame = 0;
            introStep = 0;

            int step = 1;
            int precision = 14;

            // 512-step sine table, 16384 stands for 1.0
            short sin[] = new short[0x200];
            long v = 1073741824L;
            long w = 1073660973L;
            // Index 128 holds the peak, 16384, and 129 the first sample after it, 0x3ffe. The loop
            // then walks down the rest of the quarter wave from there.
            sin[0x80] = 0x4000;
            sin[0x81] = 0x3ffe;
            for (int i = 2; i < 128; i++) {
                long x = (w * 2147321946L >> 30) - v;
                sin[(i + 128) & 511] = (short) (int) (x >> 16);
                v = w;
                w = x;
            }
            // This mirrors the quarter wave into indices 256..384 with the sign flipped. For
            // example, i = 0 writes sin[384] = -sin[128] = -16384.
            for (int i = 127; i >= 0; i--) sin[(384 - i) & 511] = (short) -sin[(i + 128) & 511];
            // This fills the remaining entries from the negated upper half. Every index is masked
            // with & 511, so writes that run past 511 wrap to the start of the 512-entry table.
            for (int i = 255; i > 0; i--)  sin[(i + 384) & 511] = (short) -sin[(i + 128) & 511];
            sineTable = sin;

            stageValues = new int[15];
            loadSlot(0);
            initialized = true;
            switchState(0);
            isRunning = true;
        }

        gameStarted = false;
        inGame = false;
        isActive = false;
        isPaintNeeded = false;
        isPaused = false;
        isSuspended = false;
        buildMenu();
        refreshMenu();

        while (midletThread != null) {
            isIdle = false;

            // While suspended, the loop polls every 100 ms. It still returns as soon as
            // midletThread is cleared, so stopGame can end a suspended loop.
            while (isSuspended) {
                try { Thread.sleep(100L); } catch (Exception ie) { }
                if (midletThread == null) return;
            }

            advanceLogic();
            processKeyEvents();
            if (midletThread == null) return;

            // Held up/down keys add scroll velocity only while bit 0 of viewFlags is set. Velocity
            // is scaled by frameDelta so the scroll speed does not depend on frame time.
            if (viewFlags != 0 && (viewFlags & 1) != 0) {
                if (isKeyHeld(131085) && !isScrollAtEnd() && (currentPage > 0 || scrollPixels > 0)) addScrollVelocity(-frameDelta * 48);
                if (isKeyHeld(131087) && !isScrollAtEnd() && currentPage < pageCount - 1) addScrollVelocity(frameDelta * 48);
            }

            if (inGame) {
                leftSoftKey = -1;
                rightSoftKey = -1;
                if (!levelStarted) {
                    levelStarted = true;
                    setCursorPosition(0, true);
                    switch (gameState) {
                        case 1: applyChoice(11, 0); break;
                        case 2: applyChoice(9, 0); break;
                        default: break;
                    }
                    if (pendingIntro) showMessage();
                }

                boolean levelRunning;
                switch (gameState) {
                    case 1:
                        if (gameTime > 3000 && isHintPending(2)) {
                            showStatus(2);
                        }
                        if (!updateFrame()) changeState(10);
                        leftSoftKey = 117;
                        rightSoftKey = 23;
                        isPaintNeeded = true;
                        levelRunning = true;
                        break;
                    case 2:
                        if (!updateFrame2()) changeState(13);
                        leftSoftKey = hasPowerUp(122880) ? 118 : 90;
                        rightSoftKey = 23;
                        isPaintNeeded = true;
                        levelRunning = true;
                        break;
                    case 8:
                        levelRunning = false;
                        break;
                    case 10:
                    case 11:
                        updateObjects(frameDelta);
                        updateMessageVisibility();
                        leftSoftKey = 5;
                        rightSoftKey = 23;
                        isPaintNeeded = true;
                        levelRunning = true;
                        break;
                    case 12:
                        leftSoftKey = 5;
                        rightSoftKey = 6;
                        if (stateDuration != -1 && gameTime - stateStartTime > stateDuration) {
                            resetState();
                        }
                        isPaintNeeded = true;
                        levelRunning = true;
                        break;
                    case 13:
                        updateList(objectList);
                        updateObjects(frameDelta);
                        updateEffects();
                        updateMessageVisibility();
                        rightSoftKey = 23;
                        leftSoftKey = 5;
                        isPaintNeeded = true;
                        levelRunning = true;
                        break;
                    case 14:
                        leftSoftKey = 119;
                        rightSoftKey = 23;
                        if (!updateDialog()) {
                            // When the last dialog line has been shown, play moves to state 2.
                            // Otherwise the next line's two bytes are read from dialogData,
                            // starting at offset 2 plus two bytes per line.
                            if (++dialogIndex == dialogCount) {
                                changeState(2);
                                levelRunning = true;
                                break;
                            }
                            int offset = dialogIndex << 1;
                            showDialog(dialogData[offset + 2], dialogData[offset + 2 + 1], dialogIndex == dialogCount - 1);
                        }
                        isPaintNeeded = true;
                        levelRunning = true;
                        break;
                    case 15:
                        {
                            currentList = objectList;
                            updateObjects(frameDelta);
                            updateList(particleList);
                            updateObjects(frameDelta);
                            updateMessageVisibility();
                            bossActive = true;
                            // Each frame in this state spawns one effect at a random point inside
                            // the spawn rectangle. spawnWidth and spawnHeight must be non-zero or
                            // the modulo throws.
                            spawnEffect(spawnX + nextRandom() % spawnWidth, spawnY + nextRandom() % spawnHeight, 666 + nextRandom() % 4 * 9, 0);

                            int tile = 0;
                            for (int row = 0; row < gridHeight; row++) {
                                int col = 0;
                                while (col < gridWidth) {
                                    // Only tiles with a bit of 0x78 set advance their counter.
                                    // Once the counter's low byte reaches 210, the tile is redrawn
                                    // from a fresh mask, bit 0x80 is kept as 0x80|1, and the
                                    // counter restarts at a random 0..63.
                                    if ((tileFlags[tile] & 0x78) != 0) {
                                        tileCounters[tile] += frameDelta;
                                        if ((tileCounters[tile] & 0xff) >= 210) {
                                            if ((tileFlags[tile] & 0x80) != 0) {
                                                tileFlags[tile] = nextDefMask() | 1 | 0x80;
                                            } else {
                                                tileFlags[tile] = nextDefMask();
                                            }
                                            tileTimers[tile] = 0;
                                            tileCounters[tile] = (byte) (nextRandom() % 64);
                                        }
                                    }
                                    col++;
                                    tile++;
                                }
                            }

                            // Two seconds after the phase starts, field 5 is cleared on every one
                            // of the 500 eight-int object records whose field 4 is 1, and play
                            // returns to state 2.
                            if (gameTime - phaseStartTime > 2000) {
                                for (int i = 0; i < 500; i++) {
                                    if (objectList[(i << 3) + 4] == 1) {
                                        objectList[(i << 3) + 5] = 0;
                                    }
                                }
                                bossActive = false;
                                gameState = 2;
                            }
                            leftSoftKey = hasPowerUp(122880) ? 118 : 90;
                            rightSoftKey = 23;
                            isPaintNeeded = true;
                            levelRunning = true;
                            break;
                        }
                    case 16:
                        leftSoftKey = 5;
                        rightSoftKey = 23;
                        isPaintNeeded = true;
                        levelRunning = true;
                        break;
                    default:
                        isPaintNeeded = true;
                        levelRunning = true;
                        break;
                }

                // State 8 is the only case that leaves levelRunning false. Teardown releases
                // groups and level data, resets the game and rebuilds the main menu.
                if (!levelRunning) {
                    if (midletThread == null) return;
                    dataTable[1757] = 0;
                    unloadGroup(3);
                    int group = 0;
                    if (isDirty) {
                        int level = 0;
                        if (assetLoaded[level]) {
                            short first = dataTable[level + 1624];
                            short count = dataTable[level + 1623];
                            // The selection is cleared only when currentSlot falls inside group
                            // 0's range, that is, first <= currentSlot < first + count.
                            if (first <= currentSlot && first + count > currentSlot) {
                                clearSelection();
                            }
                        }

                        if (assetLoaded[0]) {
                            short first = dataTable[1624];
                            short count = dataTable[1623];
                            for (int k = first; k < first + count; k++) {
                                switch (chunkDataGame[k + 1550]) {
                                    case 1:
                                        {
                                            short slot = dataTable[k + 1625];
                                            chunkData[slot] = null;
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                            assetLoaded[0] = false;
                        }
                    }
                    releaseGroup(3);
                    objectList = null;
                    particleList = null;
                    if (levelType == 1) {
                        if (levelVariant == 1) {
                            unloadGroup(4);
                            unloadGroup(5);
                            unloadGroup(6);
                            unloadGroup(7);
                            unloadGroup(8);
                        }
                        entities = null;
                        enemyData = null;
                        enemyState = null;
                    }
                    if (levelType == 2) {
                        unloadLevel();
                    }
                    transitionActive = false;
                    clearTimers();
                    resetGame();
                    gameStarted = false;
                    inGame = false;
                    isPaintNeeded = false;
                    buildMenu();
                    refreshMenu();
                }
            } else if (!tickFrame()) {
                if (midletThread == null) return;
                isPaintNeeded = false;
                inGame = true;
                if (!gameStarted) {
                    unloadGroup(2);
                    releaseGroup(2);
                    message = null;
                    resetGame();
                    gameStarted = true;
                    startLevel();
                } else if (currentLabel != null) {
                    wrapText(alpha, halfWidth, currentLabel, halfHeight, mItem_h, false, endShown);
                    viewFlags = pendingViewFlags;
                }
                refreshMenu();
            }

            if (midletThread == null) return;

            afterFrame();

            if (isPaintNeeded) {
                instance.requestFrame();
                // After requesting a paint, the loop yields until the canvas is shown and no
                // further paint request arrived during the wait. This keeps logic from running
                // ahead of drawing.
                do {
                    paintPending = false;
                    try { Thread.yield(); } catch (Exception ie) { }
                } while (!canvasShown || paintPending);
                isPaintNeeded = false;
            } else {
                if (midletThread == null) return;
                try { Thread.yield(); } catch (Exception ie) { }
            }
            // The non-short-circuit & evaluates all three terms. Outside a level, an idle loop
            // with no activity for 10 s blocks on monitor for up to 10 s. An interrupt refreshes
            // lastActiveTime.
            if (!inGame & isIdle & lastActiveTime + 10000 < (int) System.currentTimeMillis()) {
                synchronized (monitor) {
                    try {
                        monitor.wait(10000L);
                    } catch (Exception ie) {
                        lastActiveTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    /**
     * Clearing midletThread first makes the run loop exit at its next check. The settings are
     * saved afterwards.
     */
    public static void stopGame() {
        midletThread = null;
        clearSelection();
        saveSettings();
    }

    private static void destroyMidlet() {
        midlet.destroyApp(false);
    }

    private static void resumeGame() {
        int mode = 1;
        clearSelection();
        inGame = false;
        buildMenu();
    }

    private static void buildMenu() {
        // On first run, state 1 is entered and the confirmation flow for item 7 is shown instead
        // of a menu.
        if (firstRun) {
            switchState(1);
            loadSlot(1);
            settings[0] = 0;
            shouldActivate(7);
            return;
        }
        startRequested = false;
        menuDepth = -1;
        if (gameStarted) {
            if (resumeMenu != -1) {
                pushMenu(resumeMenu);
                resumeMenu = -1;
            } else {
                pushMenu(2);
            }
            clearSelection();
            return;
        }
        switchState(2);
        loadSlot(2);
        // Character metrics are measured only once, on the first return to the main menu.
        if (!fontsMeasured && !fontsMeasured) {
            charWidth = measureText(3, "a");
            glyphCount = 0;
            sliderWidth = 0;
            fontsMeasured = true;
        }
        pushMenu(0);
        if (pendingMenu != -1) {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    /**
     * Returns false only when a start was requested, which tells run to enter the game. Otherwise
     * the menu scroll is clamped so the cursor row stays visible.
     */
    private static boolean tickFrame() {
        if (firstRun) {
            if (!firstRunDone && !confirmShowing) {
                transitionActive = false;
                clearTimers();
                firstRunDone = true;
            }
            isPaintNeeded = true;
            return true;
        }
        if (startRequested) {
            return false;
        }
        // The scroll moves one row at a time until menuCursor lies within [menuScroll, menuScroll
        // + visibleRows).
        while (menuScroll > menuCursor) {
            menuScroll--;
        }
        while (menuScroll + visibleRows <= menuCursor) {
            menuScroll++;
        }
        updateScroll2();
        isPaintNeeded = true;
        return true;
    }

    /**
     * For items flagged 1 in their value field, the first activation opens a confirmation box and
     * returns false. The box saves viewFlags so that items 13 and 14 can restore them.
     */
    private static boolean shouldActivate(int i) {
        short needsConfirm = dataTable[1719 + ((i << 2) + 1)];

        if (!confirmShowing && needsConfirm == 1) {
            confirmShowing = true;
            confirmItem = i;
            savedViewFlags = viewFlags;
            message = formatText(midletCharData[4], midletCharData[dataTable[1719 + ((i << 2) + 3)]], 1);
            layoutBox(
                    3, new StringBuffer().append("\u0016").append(message).toString(),
                    14, getHeaderY(), 212, getFooterY() - getHeaderY(),
                    0, 0, 12, false
            );
            setCursorPosition(-1, false);
            textOffset = 0;
            return false;
        }
        return true;
    }

    private static void activateItem(int itemIdx, int softKey) {
        // Each entry is four shorts starting at 1719 + index*4. Here tipo is the type and acao is
        // the value.
        short tipo = dataTable[1719 + (itemIdx << 2)];
        short acao = dataTable[1719 + ((itemIdx << 2) + 1)];

        if (tipo == ACT_NEXT_MENU && softKey == 1) {
            pushMenu(acao);
        }
        if (tipo == ACT_BOOL && softKey == 1) {
            // Toggles an option between 0 and 1 and saves it right away. Turning option 1 on also
            // gives a 150 ms vibration as feedback.
            settings[acao] = (byte) (1 - settings[acao]);
            saveSettings();
            if (acao == 0) clearSelection();
            if (acao == 1 && settings[1] != 0) vibrate(150);
            onKeyAction(acao);
        }
        if (tipo == ACT_TEXT) {
            // softKey 1 adds 100, and softKeys 2 and 3 step the value by +1 and −1.
            if (softKey == 1) adjustSetting(acao, 100);
            if (softKey == 2) adjustSetting(acao, 1);
            if (softKey == 3) adjustSetting(acao, -1);
            if (acao == 0 && settings[acao] == 0) clearSelection();
            saveSettings();
            onKeyAction(acao);
        }
        if (tipo == ACT_START && softKey == 1 && shouldActivate(itemIdx)) {
            if (itemIdx == 10) startRequested = true;
            if (itemIdx == 5)  destroyMidlet();
            if (itemIdx == 12) popMenu();
            // Item 13 confirms the pending item by re-running it with softKey 1. The confirmation
            // is then closed and the saved view is restored.
            if (itemIdx == 13) { activateItem(confirmItem, 1); confirmShowing = false; setCursorPosition(savedViewFlags, false); }
            if (itemIdx == 14) { confirmShowing = false; setCursorPosition(savedViewFlags, false); }
            if (itemIdx == 9)  showHighScores();
            if (itemIdx == 7)  { settings[2] = midletMode; if (settings[2] == 0) settings[2] = 32; settings[0] = 1; applySetting(settings[2]); }
        }
        if (tipo == ACT_CALLBACK && softKey == 1 && shouldActivate(itemIdx)) {
            if (itemIdx == 11) { startRequested = true; changeState(8); return; }
            if (itemIdx == 15) { changeState(0); startRequested = true; return; }
            if (itemIdx == 9) {
                if (gameState == 12) resetState();
                settings[4] = 0;
                // This resets settings[4] and bytes 5..159 while keeping the first four options.
                for (int i = 5; i <= 159; i++) settings[i] = 0;
                saveSettings();
            }
        }
    }

    private static void layoutMenu() {
        int menuIdx = menuStack[menuDepth];
        // dataTable[1700 + menu] gives the offset of the menu's config in the block at 1637. The
        // config holds type, title, then either a body or an item count followed by item indices.
        short menuCfgBase = dataTable[menuIdx + 1700];
        menuType = dataTable[1637 + menuCfgBase];
        menuTitle = dataTable[1637 + (menuCfgBase + 1)];
        menuItemCount = 0;
        menuScroll = 0;
        setCursorPosition(0, false);

        int rowH = rowHeight(3);
        if (menuType == 5) rowH = randomRowHeight();

        // This first pass clamps the scroll with a provisional row count. visibleRows is then
        // recomputed for the final layout.
        visibleRows = (getFooterY() - getHeaderY()) / rowH;
        while (menuScroll > menuCursor) menuScroll--;
        while (menuScroll + visibleRows <= menuCursor) menuScroll++;

        if (menuType == 5) visibleRows = (getFooterY() - getHeaderY()) / randomRowHeight();
        else visibleRows = (getFooterY() - getHeaderY()) / rowHeight(3);

        if (menuType != 0 && menuType != 5) {
            if (menuType == 1) {
                String body = "";
                short bodyType = dataTable[1637 + (menuCfgBase + 2)];
                short bodyTextIdx = dataTable[1637 + (menuCfgBase + 3)];
                switch (bodyType) {
                    case 1:
                        body = midletCharData[bodyTextIdx];
                        if (menuIdx == 3) body = new StringBuffer().append(body).append("\n\n").append(midletCharData[104]).toString();
                        break;
                    default: break;
                }
                layoutBox(3, body, 14, getHeaderY(), 212, getFooterY() - getHeaderY(), 0, 0, 12, false);
                setCursorPosition(-1, false);
                menuItemCount++;
            }
            else if (menuType == 2) showStatusText(menuIdx);
        } else {
            int cursor = -1;
            for (int i = 3; i < dataTable[1637 + (menuCfgBase + 2)] + 3; i++) {
                short idx;
                // Items whose state is 2 are hidden. The cursor defaults to the first item in
                // state 0.
                if ((idx = dataTable[1637 + (menuCfgBase + i)]) != -1 && dataTable[1719 + ((idx << 2) + 2)] != 2) {
                    menuItems[menuItemCount] = idx;
                    if (cursor == -1 && dataTable[1719 + ((idx << 2) + 2)] == 0) cursor = menuItemCount;
                    menuItemCount++;
                }
            }
            // If the remembered cursor lands on an item that is not in state 0, it moves to the
            // first item in state 0. menuItems[menuCursor] is read before this check, so a cursor
            // past the count reads a stale entry.
            if (dataTable[1719 + ((menuItems[menuCursor] << 2) + 2)] != 0 && cursor > -1) menuCursor = cursor;
        }
        updateScroll2();
    }

    private static void pushMenu(int id) {
        // The cursor is saved per depth so that popMenu restores it. menuStack has 5 entries, so
        // nesting is limited to depths 0..4.
        if (menuDepth >= 0) cursorStack[menuDepth] = menuCursor;
        menuDepth++;
        menuStack[menuDepth] = id;
        menuCursor = 0;
        layoutMenu();
    }

    private static void popMenu() {
        menuDepth--;
        menuCursor = cursorStack[menuDepth];
        layoutMenu();
    }

    /**
     * Returns the widest label, in pixels, among the list items. Slider items use sliderWidth as a
     * fixed width instead of measuring text. menuCursor is restored afterwards.
     */
    private static int measureMenu() {
        if (menuType != 0 && menuType != 5) return 0;
        int old = menuCursor;
        int larguraMax = 0;
        for (int i = 0; i < menuItemCount; i++) {
            menuCursor = i;
            int f = 3;
            int pos = (menuItems[menuCursor] << 2);
            short at = dataTable[1719 + (pos + 1)];
            StringBuffer texto = new StringBuffer();
            texto.append(midletCharData[dataTable[1719 + (pos + 3)]]);
            int larguraAtual;
            if (dataTable[pos + 1719] == ACT_BOOL) {
                texto.append(" : ");
                texto.append(settings[at] != 0 ? midletCharData[10] : midletCharData[11]);
                larguraAtual = measureText(f, texto.toString());
            }
            else if (dataTable[pos + 1719] == ACT_TEXT) {
                texto.append(" : ");
                larguraAtual = sliderWidth;
            }
            else larguraAtual = measureText(f, texto.toString());
            if (larguraAtual > larguraMax) larguraMax = larguraAtual;
        }
        menuCursor = old;
        return larguraMax;
    }

    private static void updateScroll2() {
        if (menuType != 0 && menuType != 5) {
            cursorY = -1;
        }
        else {
            int h = rowHeight(3);
            if (menuType == 5) h = randomRowHeight();

            // The cursor row's screen y is found from the header. When the whole list fits, the
            // list is centred in the leftover space. For example, with 3 rows of 20 in a space of
            // 100, each row moves down by 20.
            cursorY = getHeaderY() + (menuCursor - menuScroll) * h;
            int t;
            if ((t = menuItemCount * h) < getFooterY() - getHeaderY())
                cursorY += (getFooterY() - getHeaderY() - t) >> 1;
        }

        // While a confirmation is showing, no cursor is drawn.
        if (confirmShowing) cursorY = -1;
    }

    private static void renderIfActive(boolean _busy, boolean all) {
        if (isPaused) return;
        drawButtons(_busy, all);
    }
}
