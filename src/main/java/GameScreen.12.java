import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] palette;
    private static int crc;
    private static int bitDepth;
    private static int colorType;
    private static byte[] iendType = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[80004];
    private static int imageOffset;
    private static int imageHeight;
    private static Font font = Font.getFont(64, 1, 8);
    private static int lastTileY = -1;
    private static Graphics graphics = null;
    private static int cameraY2;
    private static int clock;
    private static int frameDelta;
    private static int bonus;
    private static short[] dataTable;
    private static boolean flashOn;
    private static boolean isPaused;
    private static String[] labels = new String[134];
    private static boolean[] keyStates = new boolean[110];
    private static int menuState = 0;
    private static boolean inputBlocked;
    private static boolean inputFire;
    private static boolean idle;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static int screenMode;
    private static boolean menuVisible;
    private static int currentMenu;
    private static int[] menuValues = new int[5];
    private static int cursorY;
    private static int lastIndex;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int lineCount;
    private static short[] itemOffsets = new short[250];
    private static short[] itemData = new short[80];
    private static int cameraX;
    private static int cameraY;
    private static int frameIndex;
    private static String titleText;
    private static String hintText;
    private static int baseX;
    private static int baseY;
    private static int velocityX;
    private static int velocityY;
    private static int subPixelX;
    private static int subPixelY;
    private static int boardOffsetX;
    private static int boardOffsetY;
    private static int halfWidth;
    private static int halfHeight;
    private static short[] sineTable;
    private static int[] activeList;
    private static int[] bufferA;
    private static int cursorTileX;
    private static int cursorTileY;
    private static int dragTargetX;
    private static int dragTargetY;
    private static int pathStartX;
    private static int pathStartY;
    private static int baseLevel;
    private static int cameraRoll;
    private static int originRow;
    private static byte[] tileTypes;
    private static short[] markedTiles;
    private static int[] cellMasks;
    private static int[] cellTimers;
    private static byte[] colBuffer;
    private static byte[] cellPhase;
    private static boolean decodeDone;
    private static boolean autoSolve;
    private static int markIndex;
    private static int boardScrollX;
    private static int boardScrollY;
    private static int boardCols;
    private static int blockType;
    private static int moveCount;
    private static int endTimer;
    private static int audioSamples;
    private static boolean isDragging;
    private static boolean isDragSettled;
    private static int attackStat;
    private static int comboB;
    private static int comboC;
    private static int comboCount2;
    private static int lastClearTime;
    private static boolean connected;
    private static boolean downPressed;
    private static boolean authorized;
    private static int dragFromX;
    private static int dragFromY;
    private static int speedTierA;
    private static int speedTierB;
    private static int speedTierC;
    private static int speedTierD;
    private static boolean blinkOn2;
    private static int cooldownTicks;
    private static int pendingX;
    private static int bonusCount;
    private static int clearedCount;
    private static int powerUseCount;
    private static int bonusLimit;
    private static int bestCombo;
    private static int keyCount;
    private static String statusText;
    private static int cursorSpriteId;
    private static int achievementMask;
    private static boolean floodAborted;
    private static int difficultyBase;
    private static int particleRateA;
    private static int particleRateB;
    private static int lastSpawnTicks;
    private static Particle[] particles;
    private static int tileWidth;
    private static int tileHeight;
    private static int boardOffX;
    private static int boardOffY;
    private static int gridColumns;
    private static int cellCount;
    private static int particleScreenOffsetX;
    private static int particleScreenOffsetY;
    private static int cursorHomeX;
    private static int cursorHomeY;
    private static int animDuration;
    private static int animDelayTicks;

    // Power-up slots 2, 4, 8 and 16 each need a charge of 20 before they can be used.
    private static void handleMenuKey(int key) {
        if (decodeDone) {
            clearCursorHighlight();
        }

        switch (key) {
            case 2:
                // The four power-ups exclude each other: each can start or cancel only while the
                // other modes are off.
                if (!downPressed && !authorized && hasPowerUp(8192)) {
                    if (connected) {
                        // Cancelling refills the charge to 20, so the power-up can be used again
                        // at once.
                        attackStat = 20;
                        connected = false;
                        blinkOn2 = false;
                        resetTimer();
                        refreshView();
                    } else if (attackStat >= 20) {
                        attackStat = 0;
                        cooldownTicks = 0;
                        connected = true;
                        updateCombo(0);
                        refreshView();
                        clearCursorHighlight();
                    } else {
                        hintText = "";
                        // Shows how many charge points are still needed, e.g. 20 - 13 = 7.
                        showText(hintText = formatLabel(labels[32], "" + (20 - attackStat), 1), -1);
                    }
                }
                break;
            case 4:
                if (!connected && !authorized && hasPowerUp(16384)) {
                    if (downPressed) {
                        baseLevel = 0;
                        comboB = 20;
                        downPressed = false;
                        blinkOn2 = false;
                        highlightNeighbors(dragFromX, dragFromY, -65537);
                        refreshView();
                    } else if (comboB >= 20) {
                        dragFromX = -1;
                        dragFromY = -1;
                        baseLevel = 13;
                        comboB = 0;
                        cooldownTicks = 0;
                        downPressed = true;
                        updateCombo(0);
                        moveDraggedPiece();
                        refreshView();
                        pathStartX = cursorTileX;
                        pathStartY = cursorTileY;
                        dragTargetX = pathStartX;
                        dragTargetY = pathStartY;
                        clearCursorHighlight();
                    } else {
                        hintText = "";
                        showText(hintText = formatLabel(labels[33], "" + (20 - comboB), 1), -1);
                    }
                }
                break;
            case 8:
                if (!connected && !downPressed && hasPowerUp(32768)) {
                    if (authorized) {
                        comboC = 20;
                        authorized = false;
                        blinkOn2 = false;
                        clearCursorHighlight();
                        refreshView();
                    } else if (comboC >= 20) {
                        dragFromX = -1;
                        dragFromY = -1;
                        comboC = 0;
                        authorized = true;
                        cooldownTicks = 0;
                        updateCombo(0);
                        refreshView();
                        clearCursorHighlight();
                    } else {
                        hintText = "";
                        showText(hintText = formatLabel(labels[34], "" + (20 - comboC), 1), -1);
                    }
                }
                break;
            case 16:
                if (!connected && !downPressed && !authorized && hasPowerUp(65536)) {
                    if (comboCount2 >= 20) {
                        // Slot 16 fires only once the level counts as complete; otherwise the
                        // charge is kept.
                        if (isLevelComplete()) {
                            powerUseCount++;
                            comboCount2 = 0;
                            cooldownTicks = 0;
                            updateCombo(0);
                            clearCursorHighlight();
                            startLevelIntro();
                            achievementMask |= 16;
                            refreshView();
                        }
                    } else {
                        hintText = "";
                        showText(hintText = formatLabel(labels[35], "" + (20 - comboCount2), 1), -1);
                    }
                }
                break;
            default:
                break;
        }
    }

    private static boolean tryAdvancePhase() {
        if (handlePendingDrag()) {
            return true;
        } else {
            if (cooldownTicks > 0 && cooldownTicks < 5) {
                // Cooldown values 1 to 4 map to keys 2, 4, 8 and 16, triggering the matching
                // power-up; any other value restarts at 1.
                handleMenuKey(2 << cooldownTicks - 1);
            } else {
                cooldownTicks = 1;
                selectSpeedTier();
            }

            return false;
        }
    }

    private static void selectSpeedTier() {
        // Cooldown 1, or any value outside 2 to 4, falls back to speedTierA.
        switch (cooldownTicks) {
            case 2:
                pendingX = speedTierB;
                break;
            case 3:
                pendingX = speedTierC;
                break;
            case 4:
                pendingX = speedTierD;
                break;
            default:
                pendingX = speedTierA;
        }
    }

    private static boolean startPendingDrag() {
        // The view cell is offset by the camera to reach the map cell.
        if (isMarkable(cursorTileX + cameraRoll, cursorTileY + originRow)) {
            if (floodAborted) {
                floodAborted = false;

                // Clears direction bits and the path flag from rows 1 to blockType-1 left over
                // from an aborted flood.
                for (int col = 0; col < boardCols; col++) {
                    for (int row = blockType - 1; row > 0; row--) {
                        setTileFlag(col, row, -1966081);
                        setTileFlag(col, row, -65537);
                    }
                }
            }

            decodeDone = true;
            cursorSpriteId = 704;
            dragTargetX = cursorTileX;
            dragTargetY = cursorTileY;
            baseLevel = 0;
            // The starting cell gets the path flag 65536, which walkFloodPath and resolveRound
            // test.
            setTileFlag(dragTargetX, dragTargetY, 65536);
            return true;
        } else {
            return false;
        }
    }

    private static void resolveRound(boolean completed, boolean forced) {
        // True when the round completed but the cursor's cell is not flagged 65536, the path flag,
        // which blocks scoring.
        boolean notOnPath = completed && !hasCellFlag(cursorTileX, cursorTileY, 65536);
        // A chain scores only when it is at least 3 cells long and, for a completed round, the
        // cursor still sits on the path; in every case the path state is reset afterwards.
        if (baseLevel >= 3 && !notOnPath) {

            lastClearTime = clock;

            for (int col = 0; col < boardCols; col++) {
                for (int row = 0; row < blockType; row++) {
                    // Bit 0x200000 is cleared from every cell before scoring so that no cell keeps
                    // it into the next round.
                    cellMasks[row * boardCols + col] &= ~0x200000;
                }
            }

            // Keeps the longest chain seen so far.
            bestCombo = baseLevel > bestCombo ? baseLevel : bestCombo;
            switch (chainTier(baseLevel)) {
                case 1:
                    bonusCount += 250;
                    showScorePopup(70);
                    break;
                case 2:
                    // A tier-2 chain adds no bonus while the slot-4 power-up (downPressed) is
                    // active.
                    bonusCount += downPressed ? 0 : 500;
                    showScorePopup(150);
                    break;
                case 3:
                    bonusCount += 1000;
                    showScorePopup(350);
            }

            playSoundEffect(8, 1);
            // chainTier is taken from baseLevel before the reset at the end of this method.
            revealArea(viewIndex(pathStartX, pathStartY), chainTier(baseLevel), completed);

            for (int col = 0; col < boardCols; col++) {
                // Row 0 is skipped, so only rows 1 to blockType-1 are scanned for path cells.
                for (int row = blockType - 1; row > 0; row--) {
                    if (hasCellFlag(col, row, 65536)) {
                        int index;
                        int imageId;
                        if ((imageId = cellImageId(index = row * boardCols + col)) != -1) {
                            spawnDrops(tileToScreenX(col) + boardOffX, tileToScreenY(row) + boardOffY, imageId, colBuffer[index]);
                        }

                        // Cells with bit 128 are not cleared; they lose bits 0x1f0081 (including
                        // the path flags) and count toward bonusLimit instead.
                        if ((cellMasks[index] & 128) != 0) {
                            cellMasks[index] &= ~0x1f0081;
                            spawnWave(tileToScreenX(col) + boardOffX, tileToScreenY(row) + boardOffY, 734, colBuffer[index]);
                            bonusLimit++;
                        } else {
                            updateCombo(cellMasks[index]);
                            // Mask 2 marks a cleared cell; updateCombo receives the mask before it
                            // is overwritten.
                            cellMasks[index] = 2;
                            clearedCount++;
                            bonusCount += 50;
                            spawnPickup(tileToScreenX(col) + boardOffX, tileToScreenY(row) + boardOffY, 747, 32);
                            int mapIndex = clampedIndex(screenToTileX(col), screenToTileY(row));
                            // On a completed round, tile type 4 steps down to 3 and type 3 steps
                            // down to 1, one step per clear; reaching 1 counts a key.
                            if (tileTypes[mapIndex] == 4 && completed) {
                                tileTypes[mapIndex] = 3;
                                spawnWave(tileToScreenX(col) + boardOffX, tileToScreenY(row) + boardOffY, animDelayTicks, colBuffer[index]);
                            } else if (tileTypes[mapIndex] == 3 && completed) {
                                tileTypes[mapIndex] = 1;
                                keyCount++;
                                spawnWave(tileToScreenX(col) + boardOffX, tileToScreenY(row) + boardOffY, animDuration, colBuffer[index]);
                            }
                        }
                    }
                }
            }

            sweepCells();

            difficultyBase = 0;
            velocityY = 0;
            velocityX = 0;
            moveCount = 0;
            refreshView();
            if (baseLevel > 6) {
                // Chains of 7 to 18 pick labels 121 to 132 in turn (7 gives 121, 18 gives 132);
                // anything above 18 also uses 132.
                showMessage(labels[baseLevel > 18 ? 132 : 121 + baseLevel - 7]);
            }
        }

        decodeDone = false;
        floodAborted = false;
        cursorSpriteId = 702;
        baseLevel = 0;
        clearCursorHighlight();
    }

    private static int cellImageId(int index) {
        // Mask bits 8, 16, 32 and 64 (within 124) choose the image; no bit or a mix of bits gives
        // -1 and no drops.
        switch (cellMasks[index] & 124) {
            case 8:
                return 666;
            case 16:
                return 684;
            case 32:
                return 675;
            case 64:
                return 693;
            default:
                return -1;
        }
    }

    private static int chainTier(int chainLength) {
        // Lengths below 5 give tier 0, so cases 3 and 4 below are never reached; 5-6 give tier 1,
        // 7-8 tier 2, 9 and up tier 3.
        if (chainLength < 5) {
            return 0;
        } else {
            switch (chainLength) {
                case 3:
                case 4:
                    return 0;
                case 5:
                case 6:
                    return 1;
                case 7:
                case 8:
                    return 2;
                default:
                    return 3;
            }
        }
    }

    private static void spawnCellEffects(int tileX, int tileY) {
        int index = mapIndexOfView(tileX, tileY);

        // Any of bits 0x100 to 0x800 spawns one particle per set bit, then the cell is reset to
        // the cleared mask 2.
        if ((cellMasks[index] & 0xF00) != 0) {
            if ((cellMasks[index] & 0x100) != 0) {
                spawnParticle(tileX, tileY, 256);
            }

            if ((cellMasks[index] & 0x200) != 0) {
                spawnParticle(tileX, tileY, 512);
            }

            if ((cellMasks[index] & 0x800) != 0) {
                spawnParticle(tileX, tileY, 2048);
            }

            if ((cellMasks[index] & 0x400) != 0) {
                spawnParticle(tileX, tileY, 1024);
            }

            cellMasks[index] = 2;
        }

    }

    private static void spawnParticle(int tileX, int tileY, int kind) {
        // Takes the first slot whose life is 0 or less; when every slot is busy the spawn is
        // silently dropped.
        for (int p = 0; p < particles.length; p++) {
            if (particles[p].life <= 0) {
                // Positions are fixed point with 8 fractional bits; life starts at 4 tile widths,
                // so a 16-pixel tile gives 64 << 8 = 16384.
                particles[p].posX = (tileX * tileWidth + boardOffX) << 8;
                particles[p].posY = (tileY * tileHeight + boardOffY) << 8;
                particles[p].kind = (short) kind;
                particles[p].accum = 0;
                particles[p].life = (tileWidth << 2) << 8;
                break;
            }
        }

    }

    private static void updateParticles() {
        boolean changed = false;
        boolean spawnTrail = false;

        // Trail pickups are emitted at most once per tileWidth*50/16 clock units, e.g. 50 for a
        // 16-pixel tile.
        if (clock - lastSpawnTicks > tileWidth * 50 >> 4) {
            spawnTrail = true;
            lastSpawnTicks = clock;
        }

        for (int p = 0; p < particles.length; p++) {
            if (particles[p].kind > 0) {
                int tileX = (particles[p].posX >> 8) / tileWidth;
                int tileY = (particles[p].posY >> 8) / tileHeight;
                int mapIndex = clampedIndex(tileX, tileY);
                int viewX = tileX - cameraRoll;
                int viewY = tileY - originRow;
                int viewCell;
                // Kind 2 is the fading state and does not touch cells; row 0 of the view is
                // excluded, as it is in the sweep.
                if (particles[p].kind != 2 && viewX >= 0 && viewX < boardCols && viewY > 0 && viewY < blockType) {
                    switch (tileTypes[mapIndex]) {
                        case 1:
                            // Fall-through is deliberate: type 1 spawns effects, types 1, 3 and 4
                            // become 1, and all of these plus type 2 clear the view cell.
                            spawnCellEffects(tileX, tileY);
                            // falls through
                        case 3:
                        case 4:
                            tileTypes[mapIndex] = 1;
                            // falls through
                        case 2:
                            viewCell = mapIndexOfView(tileX, tileY);
                            cellMasks[viewCell] = 2;
                            changed = true;
                    }

                    particles[p].accum += frameDelta * particleRateB >> 5;
                    audioSamples = frameDelta * particleRateA >> 5;
                    audioSamples += particles[p].accum >> 8;
                    // Step size is capped at one tile per frame so a moving particle cannot skip a
                    // cell.
                    audioSamples = audioSamples >> 8 > tileWidth ? tileWidth << 8 : audioSamples;
                    // Once life is used up the particle switches to kind 2 and uses life as a
                    // sprite id counting 751 to 759, with accum reused as a timestamp.
                    if (particles[p].life < 0) {
                        particles[p].kind = 2;
                        particles[p].life = 751;
                        particles[p].accum = clock;
                    }
                }

                boolean moved = false;
                switch (particles[p].kind) {
                    case 2:
                        // Advances one sprite frame every 50 clock units and catches up after a
                        // long frame; past 759 the slot is freed with kind 0.
                        while (clock - particles[p].accum > 50) {
                            particles[p].accum += 50;
                            ++particles[p].life;
                            if (particles[p].life > 759) {
                                particles[p].life = 759;
                                particles[p].kind = 0;
                            }
                        }
                        break;
                    case 256:
                        particles[p].posY -= audioSamples;
                        particles[p].life -= audioSamples;
                        moved = true;
                        break;
                    case 512:
                        particles[p].posY += audioSamples;
                        particles[p].life -= audioSamples;
                        moved = true;
                        break;
                    case 1024:
                        particles[p].posX -= audioSamples;
                        particles[p].life -= audioSamples;
                        moved = true;
                        break;
                    case 2048:
                        particles[p].posX += audioSamples;
                        particles[p].life -= audioSamples;
                        moved = true;
                }

                if (moved && spawnTrail) {
                    spawnPickup(boardOffsetX + boardScrollX + (particles[p].posX >> 8), boardOffsetY + boardScrollY + (particles[p].posY >> 8), 751, 128);
                }
            }
        }

        if (changed) {
            sweepCells();
        }

    }

    private static void drawParticles() {
        for (int p = 0; p < particles.length; p++) {
            if (particles[p].kind > 0) {
                int screenX = (particles[p].posX >> 8) - particleScreenOffsetX + boardScrollX + boardOffsetX;
                int screenY = (particles[p].posY >> 8) - particleScreenOffsetY + boardScrollY + boardOffsetY;
                switch (particles[p].kind) {
                    case 2:
                        drawSprite(particles[p].life, screenX, screenY, 3, 0);
                        break;
                    case 256:
                        drawSprite(728, screenX, screenY, 3, 0);
                        drawSprite(729, screenX, screenY - 6, 33, 0);
                        break;
                    case 512:
                        drawSprite(728, screenX, screenY, 3, 0);
                        drawSprite(729, screenX, screenY + 6, 17, 2);
                        break;
                    case 1024:
                        drawSprite(728, screenX, screenY, 3, 0);
                        drawSprite(729, screenX - 6, screenY, 10, 3);
                        break;
                    case 2048:
                        drawSprite(728, screenX, screenY, 3, 0);
                        drawSprite(729, screenX + 6, screenY, 6, 1);
                }
            }
        }

    }

    private static void sweepCells() {
        // The outer columns are skipped. Resetting col to 0 restarts the scan after an opening,
        // because the loop increment then moves it to 1; it repeats until a full pass opens
        // nothing.
        for (int col = 1; col < boardCols - 1; col++) {
            for (int row = blockType - 1; row > 0; row--) {
                int mapIndex;
                if (tileTypes[mapIndex = clampedIndex(col + cameraRoll, row + originRow)] == 1 && openCellsAround(mapIndex)) {
                    // something opened up: scan the board again from the start
                    col = 0;
                    row = blockType - 1;
                }

                refreshCell(mapIndex);
            }
        }

    }

    private static boolean hasNeighbor(int index, int type) {
        int neighbor;
        // Neighbours are checked left, right, below, above by flat index only; left and right are
        // not bounded by the row, so they can wrap to the next or previous row.
        if ((neighbor = index - 1) >= 0 && tileTypes[neighbor] == type) {
            return true;
        } else if ((neighbor = index + 1) < cellCount && tileTypes[neighbor] == type) {
            return true;
        } else if ((neighbor = index + gridColumns) < cellCount && tileTypes[neighbor] == type) {
            return true;
        } else {
            return (neighbor = index - gridColumns) >= 0 && tileTypes[neighbor] == type;
        }
    }

    /**
     * Same order as hasNeighbor; returns the first matching index, or -1.
     */
    private static int findNeighbor(int index, int type) {
        int neighbor;
        if ((neighbor = index - 1) >= 0 && tileTypes[neighbor] == type) {
            return neighbor;
        } else if ((neighbor = index + 1) < cellCount && tileTypes[neighbor] == type) {
            return neighbor;
        } else if ((neighbor = index + gridColumns) < cellCount && tileTypes[neighbor] == type) {
            return neighbor;
        } else {
            return (neighbor = index - gridColumns) >= 0 && tileTypes[neighbor] == type ? neighbor : -1;
        }
    }

    private static void handleCellPress(int index) {
        // Types 19 to 33 snapshot the view masks into markedTiles, skipping the first row, last
        // row and last column, before the tile effect applies.
        if (tileTypes[index] > 18 && tileTypes[index] < 34) {
            int flatIndex = 0;

            for (int row = 0; row < blockType; row++) {
                for (int col = 0; col < boardCols; col++) {
                    if (row != blockType - 1 && col != boardCols - 1 && row != 0) {
                        int mapIndex = clampedIndex(screenToTileX(col), screenToTileY(row));
                        markedTiles[mapIndex] = (short) cellMasks[flatIndex];
                    }

                    flatIndex++;
                }
            }

            applyTileEffect(tileTypes[index]);
            int target;
            // Target preference is a neighbour of type 3, then 4, then 1, then a type-2 or marked
            // tile above, below, right, left.
            if ((target = findNeighbor(index, 3)) == -1) {
                target = findNeighbor(index, 4);
            }

            if (target == -1) {
                target = findNeighbor(index, 1);
            }

            if (target == -1) {
                if (tileTypes[target = index - gridColumns] != 2 && markedTiles[target] == 0) {
                    target = -1;
                }

                if (target == -1) {
                    if (tileTypes[target = index + gridColumns] != 2 && markedTiles[target] == 0) {
                        target = -1;
                    }

                    if (target == -1) {
                        if (tileTypes[target = index + 1] != 2 && markedTiles[target] == 0) {
                            target = -1;
                        }

                        if (target == -1) {
                            if (tileTypes[target = index - 1] != 2 && markedTiles[target] == 0) {
                                target = -1;
                            }
                        }
                    }
                }
            }

            // When no neighbour qualifies, target ends as index-1 even if it failed, and the
            // cursor is moved there regardless.
            baseX = boardOffsetX + boardScrollX + (target % gridColumns - cameraRoll) * tileWidth;
            baseY = boardOffsetY + boardScrollY + (target / gridColumns - originRow) * tileHeight;
            // Sub-pixel position drops the scroll offset and keeps 8 fractional bits.
            subPixelX = baseX - boardScrollX << 8;
            subPixelY = baseY - boardScrollY << 8;
            cursorTileX = target % gridColumns - cameraRoll;
            cursorTileY = target / gridColumns - originRow;
            autoSolve = false;
            velocityY = 0;
            velocityX = 0;
            moveCount = 0;
            refreshView();
            startFling(cursorTileX + cameraRoll, cursorTileY + originRow, true);
        } else if (hasNeighbor(index, 17)) {
            // Only the first press starts auto-solving; later presses are ignored until autoSolve
            // is cleared.
            if (!autoSolve) {
                markIndex = index;
                autoSolve = true;
                startFling(index % gridColumns, index / gridColumns, false);
            }
        } else if (hasNeighbor(index, 16) && !isDragging) {
            for (int col = 0; col < boardCols; col++) {
                for (int row = 0; row < blockType; row++) {
                    cellMasks[row * boardCols + col] &= ~0x200000;
                }
            }

            endTimer = clock;
            isDragging = true;
            isDragSettled = false;
            subPixelX = (cursorHomeX - originRow) * tileWidth << 8;
            subPixelY = (cursorHomeY - originRow) * tileHeight << 8;
            startFling(cursorHomeX, cursorHomeY, false);
        }

        spawnCellEffects(index % gridColumns, index / gridColumns);
        if (isRevealable(index)) {
            markTileVisited(index);
            tileTypes[index] = 2;
        }

    }

    private static boolean isRevealable(int index) {
        // Types 8 to 34 except 16, plus type 1, can be revealed and become type 2 once visited.
        if (tileTypes[index] >= 8 && tileTypes[index] <= 34 && tileTypes[index] != 16 || tileTypes[index] == 1) {
            return true;
        }

        return false;
    }

    private static byte randomBitMask() {
        // Returns one of the bits 8, 16, 32 or 64 when nextRandom is non-negative, the same bits
        // cellImageId maps to images.
        return (byte) (1 << 3 + nextRandom() % 4);
    }

    private static boolean isLevelComplete() {
        // Needs at least 2000 clock units since the last scoring chain, no running cell timer, and
        // no idle cleared cell (mask 2).
        if (clock - lastClearTime < 2000) {
            return false;
        } else {
            int index = 0;

            for (int row = 0; row < blockType; row++) {
                for (int col = 0; col < boardCols; col++) {
                    if (cellTimers[index] != 0 || cellTimers[index] == 0 && cellMasks[index] == 2) {
                        return false;
                    }

                    index++;
                }
            }

            return true;
        }
    }

    private static void startLevelIntro() {
        showMessage(labels[27]);

        for (int index = 0, row = 0; row < blockType; ++row) {
            for (int col = 0; col < boardCols; ++col) {
                // Each cell gets a random phase in 0..127 for the intro when nextRandom is
                // non-negative.
                cellPhase[index] = (byte) (nextRandom() % 128);
                ++index;
            }
        }

        spawnMarkers(halfWidth + (boardOffX >> 1), halfHeight, 80, 2000, 8);
        changeState(15);
    }

    private static void clearCursorHighlight() {
        walkFloodPath(dragTargetX, dragTargetY);
        setTileFlag(dragTargetX, dragTargetY, -65537);
    }

    // Follows the drawn path back from (x, y), clearing its flags; returns the number of steps.
    private static int walkFloodPath(int x, int y) {
        if (pathStartX == x && pathStartY == y) {
            return 0;
        } else {
            int curX = x;
            int curY = y;

            int steps = 0;
            // Each step follows one direction bit (131072 left, 262144 right, 524288 up, 1048576
            // down); a path cell with none of them loops on the same cell once its flag stays set,
            // so every path cell must carry one direction bit.
            while (hasCellFlag(curX, curY, 65536)) {
                int prevX = curX;
                int prevY = curY;
                ++steps;
                colBuffer[cellIndex(curX, curY)] = 0;
                if (hasCellFlag(curX, curY, 131072)) {
                    curX = curX - 1;
                } else if (hasCellFlag(curX, curY, 262144)) {
                    curX = curX + 1;
                } else if (hasCellFlag(curX, curY, 524288)) {
                    curY = curY - 1;
                } else if (hasCellFlag(curX, curY, 1048576)) {
                    curY = curY + 1;
                }

                // -65537 clears the path flag and -1966081 clears the four direction bits, which
                // ends the walk at this cell.
                setTileFlag(prevX, prevY, -65537);
                setTileFlag(prevX, prevY, -1966081);
            }

            // The end cell keeps the path flag so the caller can clear it separately.
            setTileFlag(x, y, 65536);
            return steps;
        }
    }

    private static boolean hasCellFlag(int x, int y, int flag) {
        if ((cellMasks[cellIndex(x, y)] & flag) != 0) {
            return true;
        } else {
            return false;
        }
    }
}
