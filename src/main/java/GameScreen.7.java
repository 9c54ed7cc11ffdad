import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] palette;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] iendType = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[80004];
    private static int bufferedBytes;
    private static int bufferPosition;
    private static PlayerListener playerListener = new PlayerEventListener();
    private static Player musicPlayer;
    private static int lastTileX = -1;
    private static int lastTileY = -1;
    private static int clipLeft;
    private static int clipTop;
    private static int tickCount;
    private static int frameDelta;
    private static boolean gameOver;
    private static int clipWidth1;
    private static int clipHeight1;
    private static int clipWidth2;
    private static int clipHeight2;
    private static byte[] config;
    private static int[] scoreTable;
    private static boolean initialized;
    private static int lastKey;
    private static String[] labels = new String[134];
    private static int[] levelFlags = new int[20];
    private static int autoFireCounter = 0;
    private static Graphics graphics2;
    private static boolean busy;
    private static boolean gameActive;
    private static int bonusCounter;
    private static boolean dirty;
    private static boolean overlayVisible;
    private static int screenMode;
    private static int[] buttonStates = new int[5];
    private static int currentMenu;
    private static int time;
    private static int subState;
    private static int hintIndex;
    private static int cursorCount;
    private static int multiplier;
    private static int scrollOffset;
    private static int itemCount;
    private static int boxX;
    private static int boxY;
    private static int cursorX2;
    private static int cursorY2;
    private static int anchorMode;
    private static int pageIndex;
    private static int gameMode;
    private static int rowIndex;
    private static int cardIndex;
    private static int animFrame2;
    private static int bossTimer;
    private static int bonusIndex;
    private static int bestLevel;
    private static int enemyY;
    private static int difficulty;
    private static int enemyVelY;
    private static int enemyHealth;
    private static int bulletX;
    private static int pickerMode;
    private static boolean finished;
    private static int hudX;
    private static int progressStep;
    private static int centerX;
    private static int bounceOffset;
    private static int sfxTrack;
    private static String creditsText;
    private static boolean actionLocked;
    private static int bestLevelStamp;
    private static int bonusLevel;
    private static int[] achievementIds;
    private static boolean hasBackground;
    private static int bgOffset;
    private static int transitionOffset;
    private static int fadeInLevel;
    private static int fadeOutLevel;
    private static int iconState;
    private static boolean isTransitioning;
    private static boolean isReverse;
    private static int maxHeight;
    private static int dialogX;
    private static int dialogY;
    private static int boxWidth2;
    private static int boxHeight2;
    private static int bonusBoxWidth;
    private static int bonusBoxHeight;
    private static boolean collisionEnabled;
    private static boolean collisionResolved;
    private static int achievementCursor;
    private static int cursorX3;
    private static int cursorY3;
    private static int messageNumber;
    private static int remainingCount;
    private static boolean audioMuted;

    // Inserts the separator between groups of three digits, counted from the right.
    private static String groupDigits(String digits, String separator) {
        StringBuffer buffer = new StringBuffer();
        int length;
        // Leading group holds length % 3 digits, so the loop starts at a multiple-of-three
        // boundary from the right. Example: "1234567" gives position 1, appending "1", then ",234"
        // and ",567". A negative value keeps its '-' in the count, so -123456 yields "-,123,456".
        int position = (length = digits.length()) % 3;
        buffer.append(digits.substring(0, position));
        // Each step reads exactly three characters; this only stays in range because position
        // starts at length % 3.
        for (; position < length; position += 3) {
            // No separator before the first triplet when the length is an exact multiple of three,
            // since the leading substring is then empty.
            if (position > 0) {
                buffer.append(separator);
            }
            buffer.append(digits.substring(position, position + 3));
        }
        return buffer.toString();
    }

    /**
     * Formats an int with the separator inserted between thousands groups, e.g. 1234567 with ","
     * becomes "1,234,567".
     */
    private static String formatGroupedNumber(int value, String separator) {
        return groupDigits(new StringBuffer().append("").append(value).toString(), separator);
    }

    /**
     * Advances one frame of the horizontal page slide. Callers check hasBackground afterwards to
     * detect that the slide has finished.
     */
    private static void advanceScroll() {
        // Background scrolls at 40/16 = 2.5 pixels per unit of frameDelta.
        bgOffset += frameDelta * 40 >> 4;
        // Transition offset grows by frameDelta * 240000 / 262144, about 0.92 pixels per unit of
        // frameDelta. Example: frameDelta 100 adds 91. Once its magnitude reaches a full 240-pixel
        // screen width the transition ends and hasBackground is cleared.
        if (absValue(transitionOffset += frameDelta * 240 * 1000 >> 10 >> 8) >= 240) {
            hasBackground = false;
        }

        // Incoming content slides from 0 toward -240, and outgoing content sits one screen width
        // (240) to the right of it, so the two panels stay adjacent during the slide.
        fadeInLevel = -(transitionOffset % 240);
        fadeOutLevel = -(transitionOffset % 240) + 240;
    }

    private static void drawHintArrows(int baseX) {
        drawSprite(558, baseX + 120, 160, 3, 0);
        drawSprite(559, baseX + 120, 238, 3, 0);
    }

    /**
     * Draws the title bar and heading that belong to the menu on top of the stack. hudX is reset
     * on every call, and the tiled bar widens when the heading is wider than 135 pixels.
     */
    private static void drawMenu() {
        hudX = 0;
        if (!gameActive && busy) {
            collisionResolved = false;
            drawBackground();
            if (buttonStates[currentMenu] == 2) {
                // sfxTrack keeps the overflow beyond 135 pixels, so the bar can grow and stay
                // centred around x = 120. It is only set when there is overflow, so a value left
                // over from an earlier screen can remain.
                if (measureText(4, labels[120]) > 135) {
                    sfxTrack = measureText(4, labels[120]) - 135;
                }

                drawTiledBar(120 - (measureMenu() + sfxTrack >> 1), 45, 135 + sfxTrack, fontHeight(4), 2);
                if (buttonStates[currentMenu] != 4) {
                    drawText(4, labels[hintIndex], 120, 45 - fontHeight(4), 17);
                }
            }
        } else {
            drawBackdrop();
        }

        switch (buttonStates[currentMenu]) {
            case 1:
                if (measureText(4, labels[12]) > 135) {
                    sfxTrack = measureText(4, labels[12]) - 135;
                }

                drawTiledBar(120 - (measureMenu() + sfxTrack >> 1), 45, 135 + sfxTrack, fontHeight(4), 2);
                drawText(4, labels[hintIndex], 120, 45 - fontHeight(4), 17);
                break;
            case 3:
                sfxTrack = 0;
                drawTiledBar(120 - (measureMenu() >> 1), 45, 135, fontHeight(4), 2);
                drawText(4, labels[hintIndex], 120, 45 - fontHeight(4) + (fontHeight(4) >> 3), 17);
                drawPanelFrame(7, 45, 226, 230);
                break;
            case 4:
                if (measureText(4, labels[99]) > 135) {
                    sfxTrack = measureText(4, labels[99]) - 135;
                }

                drawTiledBar(120 - (measureMenu() + sfxTrack >> 1), 45, 135 + sfxTrack, fontHeight(4), 2);
                drawText(4, labels[99], 120, 45 - fontHeight(4), 17);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
                drawBackground();
                break;
            case 16:
                drawBackground();
                if (pickerMode != 1) {
                    // The mode title is drawn only if it fits above y = 67 and the widest mode
                    // name, measured in showStatusText case 16, is narrower than the 240-pixel
                    // screen.
                    if (22 + fontHeight(3) < 67 && maxHeight < 240) {
                        drawText(3, labels[111 + gameMode], 120, 22, 17);
                    }

                    // The lock hint is only drawn for modes beyond bestLevel, and only when it
                    // still fits above the 320-pixel bottom edge.
                    if (gameMode > bestLevel && !actionLocked && 253 + (fontHeight(3) >> 1) + fontHeight(3) < 320) {
                        drawText(3, labels[115], 120, 253 + (fontHeight(3) >> 1), 17);
                    }
                }
                break;
            default:
                break;
        }

        if (overlayVisible) {
            drawPanelFrame(7, 106, 226, 108);
        }

    }

    /**
     * Covers the 240x320 screen with 128-pixel tiles, needing 2 columns by 3 rows. Note that the
     * first loop variable steps over x and is passed as the x argument.
     */
    private static void drawBackground() {
        for (int row = 0; row < 240; row += 128) {
            for (int column = 0; column < 320; column += 128) {
                drawSprite(5, row, column, 20, 0);
            }
        }
    }

    private static void drawBackdrop() {
        for (int row = 0; row < 240; row += 128) {
            for (int column = 0; column < 320; column += 128) {
                drawSprite(5, row, column, 20, 0);
            }
        }

    }

    /**
     * Prepares the state for a newly entered screen. It clears the bar overflow and the bonus box
     * size first. Screens that set textIndex display their text once the switch ends, and -1 means
     * nothing is displayed.
     */
    private static void showStatusText(int statusId) {
        sfxTrack = 0;
        bonusBoxHeight = 0;
        bonusBoxWidth = 0;
        String text = "";
        int textIndex = -1;
        switch (statusId) {
            case 5:
                // The stamp records when bonusLevel was first raised to 1. Values of 3 and above
                // are kept, so returning to this screen does not reset progress.
                if (bonusLevel < 3) {
                    bonusLevel = 1;
                    bestLevelStamp = tickCount;
                }

                showMessage(joinTripletsLimited(labels[28], new StringBuffer().append("").append(messageNumber).toString(), 1), 7, 63, 226, 194);
                break;
            case 6:
                if (bonusLevel == 4) {
                    bestLevelStamp = tickCount;
                }

                hasBackground = true;
                showMessage(joinTripletsLimited(labels[29], new StringBuffer().append("").append(messageNumber).toString(), 1), 7, 63, 226, 194);
                break;
            case 7:
                hasBackground = true;
                cardIndex = 0;
                showMessage(labels[achievementIds[cardIndex]], 7, 63, 226, 194);
                break;
            case 8:
                playEffect();
                // Rounds progressStep up to the next odd value, clamped to 11, so enemyHealth
                // (progressStep / 2) stays between 0 and 5.
                progressStep += progressStep % 2 == 0 ? 1 : 0;
                if (progressStep > 11) {
                    progressStep = 11;
                }

                enemyHealth = progressStep >> 1;
                // Modes already beaten use the fixed values 11 and 3. Otherwise the saved values
                // from config are used.
                if (gameMode < bestLevel) {
                    enemyY = 11;
                    difficulty = 3;
                } else {
                    enemyY = config[6];
                    difficulty = config[9];
                }

                if (enemyY == 1) {
                    showStatus(4);
                }

                rowIndex = 0;
                enemyVelY = 0;
                int i = 0;

                int steps;
                // Advances rowIndex by enemyY steps, or by one step fewer when enemyY is above 5.
                // For example, enemyY 11 runs navigateNext 10 times.
                for (steps = enemyY > 5 ? enemyY - 1 : enemyY; i < steps; ++i) {
                    navigateNext();
                }

                // Difficulty follows the row reached: 0 on the first row, 2 on every fifth row,
                // and 1 otherwise.
                if (rowIndex == 0) {
                    difficulty = 0;
                } else if (rowIndex % 5 == 0) {
                    difficulty = 2;
                } else {
                    difficulty = 1;
                }
                break;
            case 10:
                showMessage(labels[30], 7, 45, 226, 230);
                break;
            case 11:
                playEffect();
                bonusIndex = 0;
                text = labels[68 + bonusIndex];
                textIndex = 69 + bonusIndex;
                break;
            case 12:
                animFrame2 = 0;
                text = labels[95];
                textIndex = 91;
                break;
            case 13:
                animFrame2 = 1;
                text = labels[96];
                textIndex = 92;
                break;
            case 14:
                animFrame2 = 2;
                text = labels[97];
                textIndex = 93;
                break;
            case 15:
                animFrame2 = 3;
                text = labels[98];
                textIndex = 94;
                break;
            case 16:
                playEffect();

                // Keeps the widest of the four mode names, labels 111 to 114, in maxHeight for the
                // fit check made when drawing titles. maxHeight is never reset here, so it only
                // grows.
                for (int slot = 0; slot < 4; ++slot) {
                    if (maxHeight < measureText(3, labels[slot + 111])) {
                        maxHeight = measureText(3, labels[slot + 111]);
                    }
                }

                // When flag 1 is clear the picker is locked and starts at mode 3, and
                // drawCurrentScreen then steps it back one mode per frame.
                actionLocked = isFlagClear(1);
                if (actionLocked) {
                    gameMode = 3;
                    finished = false;
                } else if (bulletX == 1) {
                    int level = 16;
                    multiplier = 16;
                    finished = true;
                    navigateNext();
                    showStatus(4194307);
                    bulletX = 0;
                }
                break;
            case 17:
                creditsText = new StringBuffer().append(labels[110]).append(" ").append("").append(cardIndex + 1).append("/").append(14).toString();
                // Picks label 36 or 50 at random. Both branches show the same card counter out of
                // 14.
                if ((nextRandom(12) & 1) == 0) {
                    text = creditsText;
                    textIndex = 36;
                } else {
                    text = creditsText;
                    textIndex = 50;
                }
                break;
            case 18:
                bestLevel = config[5];
                enemyY = config[6];
                difficulty = config[9];
                bossTimer = 0;
                // With no saved progress at all, the intro text is shown. Otherwise this screen is
                // replaced by the mode picker, screen 16.
                if (bestLevel == 0 && enemyY == 0 && difficulty == 0) {
                    text = labels[66 + bossTimer];
                    textIndex = 67 + bossTimer;
                } else {
                    popMenu();
                    pushMenu(16);
                }
        }

        if (textIndex != -1) {
            showTextAt(text, textIndex);
        }

    }

    /**
     * Renders the screen on top of the menu stack. Screens 5, 6 and 7 also advance their slide,
     * and when a slide finishes they move to the next screen. Each case sets the two soft-key
     * labels, where -1 hides a key.
     */
    private static void drawCurrentScreen() {
        int savedMode;
        switch (buttonStates[currentMenu]) {
            case 5:
                if (hasBackground) {
                    advanceScroll();
                    // The first slide half has finished. The second half is started, and the
                    // screen is replaced only in the forward direction.
                    if (!hasBackground && !isTransitioning) {
                        isTransitioning = true;
                        hasBackground = true;
                        transitionOffset = 0;
                        bgOffset = 0;
                        advanceScroll();
                        if (!isReverse) {
                            popMenu();
                            pushMenu(6);
                        }
                    }

                    if (!isTransitioning) {
                        iconState = fadeInLevel;
                    } else {
                        iconState = fadeOutLevel;
                    }

                    // In reverse the slide moves rightward, so the offset is mirrored.
                    if (isReverse) {
                        iconState = -iconState;
                    }

                    // Once the second half completes, the content settles at offset 0.
                    if (!hasBackground && isTransitioning) {
                        iconState = 0;
                    }
                }

                drawPanelFrame(7, 45, 226, 230);
                // Clips to the panel interior while the lines slide, so text off the edge stays
                // hidden. The clip is then restored to the full 240x320 screen.
                drawRegion(17, 0, 206, 320);
                drawLines(anchorMode, boxX + 7 + iconState, boxY + 7, scrollOffset >> 10);
                drawRegion(0, 0, 240, 320);
                // The up arrow appears when not on the first page or when scrolled. The down arrow
                // appears when more pages follow.
                drawButtons(pageIndex > 0 || scrollOffset > 0, pageIndex < itemCount - 1);
                cursorX3 = 5;
                cursorY3 = -1;
                break;
            case 6:
                if (hasBackground) {
                    advanceScroll();
                    if (!hasBackground && !isTransitioning) {
                        isTransitioning = true;
                        hasBackground = true;
                        transitionOffset = 0;
                        bgOffset = 0;
                        advanceScroll();
                        if (!isReverse) {
                            popMenu();
                            // The forward route goes to achievement cards first if there are any,
                            // then to the screen chosen by bulletX: 2 gives 11, 1 gives 16, and
                            // anything else gives 8.
                            if (achievementCursor != 0) {
                                pushMenu(7);
                            } else if (bulletX == 2) {
                                pushMenu(11);
                            } else if (bulletX == 1) {
                                pushMenu(16);
                                finished = true;
                                navigateNext();
                            } else {
                                pushMenu(8);
                            }
                        } else {
                            popMenu();
                            pushMenu(5);
                        }
                    }

                    if (!isTransitioning) {
                        iconState = fadeInLevel;
                    } else {
                        iconState = fadeOutLevel;
                    }

                    if (isReverse) {
                        iconState = -iconState;
                    }

                    if (!hasBackground && isTransitioning) {
                        iconState = 0;
                    }
                }

                drawPanelFrame(7, 45, 226, 230);
                drawRegion(17, 0, 206, 320);
                drawLines(anchorMode, boxX + 7 + iconState, boxY + 7, scrollOffset >> 10);
                drawRegion(0, 0, 240, 320);
                drawButtons(pageIndex > 0 || scrollOffset > 0, pageIndex < itemCount - 1);
                cursorX3 = 5;
                cursorY3 = 6;
                break;
            case 7:
                if (hasBackground) {
                    advanceScroll();
                    if (!hasBackground && !isTransitioning) {
                        isTransitioning = true;
                        hasBackground = true;
                        transitionOffset = 0;
                        bgOffset = 0;
                        advanceScroll();
                        if (!isReverse) {
                            // Steps through the achievement cards one per slide. Past the last
                            // card, it leaves along the same route as screen 6.
                            if (cardIndex < achievementCursor - 1) {
                                ++cardIndex;
                                showMessage(labels[achievementIds[cardIndex]], 7, 63, 226, 194);
                            } else {
                                popMenu();
                                if (bulletX == 2) {
                                    pushMenu(11);
                                } else if (bulletX == 1) {
                                    pushMenu(16);
                                    finished = true;
                                    navigateNext();
                                } else {
                                    pushMenu(8);
                                }
                            }
                        } else if (cardIndex > 0) {
                            --cardIndex;
                            showMessage(labels[achievementIds[cardIndex]], 7, 63, 226, 194);
                        } else {
                            popMenu();
                            pushMenu(6);
                        }
                    }

                    if (!isTransitioning) {
                        iconState = fadeInLevel;
                    } else {
                        iconState = fadeOutLevel;
                    }

                    if (isReverse) {
                        iconState = -iconState;
                    }

                    if (!hasBackground && isTransitioning) {
                        iconState = 0;
                    }
                }

                drawPanelFrame(7, 45, 226, 230);
                drawRegion(17, 0, 206, 320);
                drawLines(anchorMode, boxX + 7 + iconState, boxY + 7, scrollOffset >> 10);
                drawRegion(0, 0, 240, 320);
                drawButtons(pageIndex > 0 || scrollOffset > 0, pageIndex < itemCount - 1);
                cursorX3 = 5;
                cursorY3 = 6;
                break;
            case 8:
                centerX = 120;
                int rowY = 160 - fontHeight(3) - (fontHeight(3) >> 1) - 49;
                if (rowIndex < enemyY) {
                    drawSprite(560, centerX, rowY, 17, 0);
                }

                drawArrows();
                // The left soft key is hidden when the row is beyond enemyY. The right key is
                // hidden while the dialog is open.
                cursorX3 = rowIndex > enemyY ? -1 : 5;
                cursorY3 = collisionEnabled ? -1 : 6;
                if (22 + fontHeight(3) < 67 && maxHeight < 240) {
                    drawText(3, labels[111 + gameMode], 120, 22, 17);
                }

                if (rowIndex > enemyY) {
                    if (isValidLevel(rowIndex)) {
                        drawText(4, joinTripletsLimited(labels[24], new StringBuffer().append("").append(getSlotIndex() + 1).toString(), 1), centerX, 160 - fontHeight(3), 17);
                    }

                    drawText(3, labels[115], centerX, 160 + (fontHeight(3) << 1), 17);
                } else if (isValidLevel(rowIndex) && rowIndex > 0) {
                    if (rowIndex == enemyY) {
                        drawText(4, joinTripletsLimited(labels[24], new StringBuffer().append("").append(getSlotIndex() + 1).toString(), 1), centerX, 160 - fontHeight(3), 17);
                    } else {
                        int scoreValue;
                        String label = formatGroupedNumber(scoreValue = readRecord(gameMode, rowIndex), labels[89]);
                        drawText(4, joinTripletsLimited(labels[24], new StringBuffer().append("").append(getSlotIndex() + 1).toString(), 1), centerX, 160 - fontHeight(3), 17);
                        drawText(4, label, centerX, 160 + fontHeight(3) + fontHeight(3), 17);
                        drawText(3, labels[116], centerX, 160 - fontHeight(3) + fontHeight(3), 17);
                    }
                } else if (rowIndex != enemyY) {
                    drawText(3, labels[116], centerX, 160, 17);
                }

                if (!isValidLevel(rowIndex) && rowIndex == 0) {
                    drawText(4, labels[66], centerX, 160 - fontHeight(3), 17);
                }
                break;
            case 10:
                drawPanelFrame(7, 45, 226, 230);
                drawLines(anchorMode, cursorX2, cursorY2, scrollOffset >> 10);
                cursorX3 = 2;
                cursorY3 = 3;
                break;
            case 11:
                drawTransitionFrame();
                cursorX3 = 5;
                cursorY3 = -1;
                break;
            case 12:
            case 13:
            case 14:
            case 15:
                drawTransitionFrame();
                drawSelectors(1, true, true, 7, 160, 3, 233, 160, 3);
                cursorX3 = -1;
                cursorY3 = 6;
                break;
            case 16:
                if (actionLocked && pickerMode != 1) {
                    if (gameMode > 0) {
                        finished = false;
                        navigatePrev();
                    } else {
                        actionLocked = false;
                        showStatus(1);
                    }
                }

                // gameMode is captured before updateScroll, so the arrows and the lock drawing use
                // the mode the frame started with.
                savedMode = gameMode;
                updateScroll();
                if (!actionLocked) {
                    drawSelectors(0, savedMode > 0, savedMode < 3, 22, 160, 3, 218, 160, 3);
                }

                if (pickerMode == 1) {
                    scrollBackground(savedMode, finished);
                } else {
                    updateScroll();
                    drawSprite(564, 120 + (bounceOffset >> 21) + 76 - 131, 160 - (bounceOffset >> 21) - 93, 24, 0);
                    drawSprite(565, 120 + (bounceOffset >> 21) + 76, 160 - (bounceOffset >> 21) - 93 + 195, 40, 0);
                    drawSprite(561, 120, 160 + (bounceOffset >> 20), 3, 0);
                    // The lock sprites appear for locked modes and when there is no progress at
                    // all.
                    if (actionLocked || bestLevel < savedMode || bestLevel == 0 && enemyY == 0) {
                        drawSprite(562, 196, 114 + (bounceOffset >> 20), 8, 0);
                        drawSprite(563, 196, 114 + (bounceOffset >> 20), 4, 0);
                    }
                }

                cursorX3 = gameMode > bestLevel ? -1 : 5;
                cursorY3 = collisionEnabled ? -1 : 6;
                break;
            case 17:
                drawTransitionFrame();
                drawSelectors(1, true, true, 7, 160, 3, 233, 160, 3);
                cursorX3 = -1;
                cursorY3 = 6;
                break;
            case 18:
                drawTransitionFrame();
                cursorX3 = 5;
                cursorY3 = 6;
                break;
            default:
                break;
        }

        // The dialog box is drawn last so it covers the screen below it. Its fill is inset 3
        // pixels inside the frame.
        if (collisionEnabled) {
            graphics2.setColor(7690295);
            graphics2.fillRect(dialogX + 3, dialogY + 3, boxWidth2 - 6, boxHeight2 - 6);
            drawFrame(dialogX, dialogY, boxWidth2, boxHeight2);
            drawLines(anchorMode, cursorX2, cursorY2, scrollOffset >> 10);
            drawButtons(pageIndex > 0 || scrollOffset > 0, pageIndex < itemCount - 1);
        }

        drawSoftKeys(cursorX3, cursorY3);
    }

    private static void drawTransitionFrame() {
        if (hasBackground) {
            advanceScroll();
            if (!hasBackground && !isTransitioning) {
                isTransitioning = true;
                hasBackground = true;
                transitionOffset = 0;
                bgOffset = 0;
                advanceScroll();
                if (!isReverse) {
                    navigateNext();
                } else {
                    navigatePrev();
                }
            }

            if (!isTransitioning) {
                iconState = fadeInLevel;
            } else {
                iconState = fadeOutLevel;
            }

            if (isReverse) {
                iconState = -iconState;
            }

            if (!hasBackground && isTransitioning) {
                iconState = 0;
            }
        }

        // A value of -1 in sfxTrack suppresses the title bar.
        if (sfxTrack != -1) {
            drawTiledBar(120 - (measureMenu() + sfxTrack >> 1), 45, 135 + sfxTrack, fontHeight(4), 2);
        }

        drawText(4, creditsText, 120, 45 - fontHeight(4), 17);
        drawPanelFrame(7, 45, 226, 230);
        drawRegion(17, 0, 206, 320);
        drawLines(anchorMode, boxX + 7 + iconState, boxY + 7, scrollOffset >> 10);
        drawRegion(0, 0, 240, 320);
        drawButtons(pageIndex > 0 || scrollOffset > 0, pageIndex < itemCount - 1);
    }

    /**
     * Shows the title text with its bar widened by any overflow beyond 135 pixels, and the body
     * label inside the panel.
     */
    private static void showTextAt(String text, int labelIndex) {
        creditsText = text;
        sfxTrack = 0;
        if (measureText(4, text) > 135) {
            sfxTrack = measureText(4, text) - 135;
        }

        showMessage(labels[labelIndex], 17, 63, 206, 194);
    }

    /**
     * Handles the left soft key. On screens 5 and 6, the first press only raises bonusLevel to 4
     * or 7 and resets the scroll. Later presses slide forward.
     */
    private static void handleLeftKey(int statusId) {
        switch (statusId) {
            case 5:
                if (bonusLevel < 4) {
                    bonusLevel = 4;
                    resetScroll();
                } else {
                    startTransition(false, false);
                }
                break;
            case 6:
                if (bonusLevel < 7) {
                    bonusLevel = 7;
                    resetScroll();
                } else {
                    startTransition(false, false);
                }
                break;
            case 7:
                startTransition(false, false);
                break;
            case 8:
                // Saving is only allowed on rows that are not beyond enemyY, which matches the
                // visible left key.
                if (rowIndex <= enemyY) {
                    saveState();
                }
                break;
            case 9:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            default:
                break;
            case 10:
                changeState(0);
                dirty = true;
                break;
            case 11:
                if (bonusIndex == 0) {
                    popMenu();
                    pushMenu(0);
                    resetScroll();
                } else {
                    startTransition(false, false);
                }
                break;
            case 18:
                if (bossTimer == 0) {
                    popMenu();
                    pushMenu(16);
                    resetScroll();
                } else {
                    startTransition(false, false);
                }
        }

    }

    /**
     * Handles the right soft key. It resets the scroll in every case except screen 18 when
     * bossTimer is 0, which returns early after popping.
     */
    private static void handleRightKey(int statusId) {
        switch (statusId) {
            case 6:
                startTransition(true, false);
                break;
            case 7:
                startTransition(true, false);
                break;
            case 10:
                popMenu();
                pushMenu(8);
                break;
            case 18:
                if (bossTimer == 0) {
                    popMenu();
                    return;
                }
                startTransition(true, false);
        }

        resetScroll();
    }

    /**
     * Chooses the next screen id into multiplier and then changes to state 8. The local value
     * variables are never read.
     */
    private static void selectNextScreen() {
        if (config[4] == 6) {
            // When config[4] is 6, screen 10 is chosen only if nothing remains and audio is not
            // muted. Otherwise screen 5 is chosen and bonusLevel restarts at 0.
            if (remainingCount <= 0 && !audioMuted) {
                int value = 10;
                multiplier = 10;
            } else {
                bonusLevel = 0;
                int value = 5;
                multiplier = 5;
            }
        } else if (bulletX == 2) {
            int value = 11;
            multiplier = 11;
        } else if (bulletX == 1) {
            int value = 16;
            multiplier = 16;
        } else {
            int value = 8;
            multiplier = 8;
        }

        changeState(8);
    }
}
