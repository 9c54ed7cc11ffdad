import java.io.DataInputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pixelData;
    private static int imageWidth;
    private static int imageHeight;
    private static int imageOffset;
    private static byte[] ihdrTag = "IHDR".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] inflateBuffer = new byte[80004];
    private static int loadedImage = -1;
    private static int loadedBank = -1;
    private static int clock;
    private static int frameDelta;
    private static int tickCount;
    private static short[] tableData;
    private static boolean resourceOpen;
    private static DataInputStream resourceStream;
    private static String[] labels = new String[134];
    private static boolean[] optionFlags = new boolean[110];
    private static int stateIndex = 0;
    private static boolean soundOn;
    private static boolean musicOn;
    private static boolean vibrationOn;
    private static boolean hintsOn;
    private static boolean tutorialOn;
    private static boolean dataLoaded;
    private static int menuIndex;
    private static int[] scoreDigits = new int[5];
    private static int[] levelScores = new int[8];
    private static int gameState;
    private static String statusText;
    private static int screenWidth;
    private static int screenHeight;
    private static int scrollX;
    private static int scrollY;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static String messageText;
    private static int[] rankTable;
    private static int boardOffsetX;
    private static int boardOffsetY;
    private static int baseX;
    private static int baseY;
    private static int stepX;
    private static int stepY;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelX;
    private static int panelY;
    private static int meterLength;
    private static int[] activeList;
    private static int[] bufferA;
    private static int[] bufferB;
    private static int alpha;
    private static int animX;
    private static int animY;
    private static int lastTileX;
    private static int lastTileY;
    private static int lastRevealX;
    private static int lastRevealY;
    private static int halfWidth;
    private static int viewOffsetX;
    private static int viewOffsetY;
    private static byte[] tileTypes;
    private static int[] cellFlags;
    private static int[] cellLocks;
    private static byte[] visitDirs;
    private static boolean autoSolve;
    private static boolean animating2;
    private static int bitBuffer;
    private static int scrollOffsetX;
    private static int scrollOffsetY;
    private static int byteCursor;
    private static int boardPixelW;
    private static int boardPixelH;
    private static int boardCols;
    private static int boardRows;
    private static int blockFinal;
    private static int bitCount2;
    private static int endTimer;
    private static int cursorTileX2;
    private static int cursorTileY2;
    private static int arrowPhaseX;
    private static int arrowPhaseY;
    private static int checksumC;
    private static boolean horizontalCue;
    private static boolean flushed;
    private static int arrowX;
    private static int arrowY;
    private static int arrowSprite;
    private static int audioPosition;
    private static int audioVolume;
    private static int timeBarLength;
    private static int audioPitch;
    private static boolean goalReached;
    private static boolean goalConfirmed;
    private static boolean downPressed;
    private static int dragPixelA;
    private static int dragPixelB;
    private static int dragPixelC;
    private static int dragPixelD;
    private static int dragRow;
    private static int clearedCount;
    private static int score;
    private static int revealedCount;
    private static int bestTime;
    private static int flagsPlaced;
    private static int magnetTimer;
    private static int chainBonus;
    private static int hintCount;
    private static int coinCount;
    private static int keyCount;
    private static int dateYear;
    private static int correctFlags;
    private static boolean bossActive;
    private static String pendingMessage;
    private static int cursorSpriteId;
    private static int moveCount2;
    private static int lastBlinkTick;
    private static int blinkPhase;
    private static int screenMode;
    private static boolean blinkOn3;
    private static int blinkTimer;
    private static int floodDepth;
    private static boolean floodAborted;
    private static int idleFrames;
    private static int ageTimer;
    private static boolean readySoundPending;
    private static int speedX;
    private static int speedY;
    private static int cursorSpeed;
    private static boolean debugEnabled;
    private static Particle[] cells;
    private static TileSprite[] sprites;
    private static int tileHeight;
    private static int boardOffX;
    private static int boardOffY;
    private static int gridColumns;
    private static int cellCount;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static int cursorHomeX;
    private static int cursorHomeY;
    private static int flingStartX;
    private static int flingTargetX;
    private static int flingStartY;
    private static int flingTargetY;
    private static boolean scrolledX;
    private static boolean scrolledY;
    private static int animFrameCount;
    private static int animFrameIndex;
    private static int animFrameDelay;
    private static int animLoopStart;
    private static int animFrame;
    private static int animDuration;
    private static int animDelayTicks;

    /**
     * tileTypes is read through the clamped map index, while cellFlags and cellLocks are read
     * through the view index. The two indices differ, so they must not be swapped.
     */
    private static boolean isMarkable(int x, int y) {
        int index = clampedIndex(x, y);
        int viewIndex = mapIndexOfView(x, y);
        if (cellLocks[viewIndex] != 0) {
            return false;
        }
        // Types 0 and 5, and types 35 and above, can never be marked. The cell must also carry one
        // of the 0x78 bits.
        if (tileTypes[index] != 5 && tileTypes[index] < 35 && tileTypes[index] != 0 && (cellFlags[viewIndex] & 0x0078) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets or clears one state bit on a view cell. Locked cells and cells in the first board row
     * (cellIdx < boardCols) are never changed.
     */
    private static void setTileFlag(int cellX, int cellY, int flag) {
        int cellIdx = cellIndex(cellX, cellY);
        if ((cellLocks[cellIdx] != 0) || (cellIdx < boardCols)) {
            return;
        }
        // The switch matches flag exactly, so a caller must pass one of the listed constants. Any
        // other value falls to default and is ignored.
        switch (flag) {
            // Clearing masks: drop the given state bit.
            case ~0x1E0000:
            case ~0x100000:
            case ~0x80000:
            case ~0x40000:
            case ~0x20000:
            case ~0x10000:
                cellFlags[cellIdx] &= flag;
                break;
            // The reveal bit is only set on a cell that carries at least one of the 0x78 bits. In
            // that case the cell is remembered as the last reveal.
            case 0x10000:
                if ((cellFlags[cellIdx] & 0x0078) != 0) {
                    cellFlags[cellIdx] |= flag;
                    lastRevealX = cellX;
                    lastRevealY = cellY;
                    return;
                }
                break;
            // Exclusive states: only one of these bits may be set at a time.
            case 0x20000:
            case 0x40000:
            case 0x80000:
            case 0x100000:
                // While downPressed is set, requests for the exclusive states are ignored.
                if (downPressed) {
                    return;
                }
                // Clearing the whole 0x1E0000 group first keeps at most one of the four exclusive
                // bits set.
                cellFlags[cellIdx] &= ~0x1E0000;
                cellFlags[cellIdx] |= flag;
                return;
            default:
                break;
        }
    }

    /**
     * Draws every live particle along an arc and advances it. All particles share one progress
     * value (alpha), so once it passes the limit the whole set is cleared together, not particle
     * by particle.
     */
    private static void updateParticles() {
        if (blockFinal <= 0) {
            return;
        }

        for (int p = 0; p < blockFinal; p++) {
            short px = cells[p].x;
            short py = cells[p].y;
            int energy = cells[p].progress;

            // Particles follow an arc until the shared energy runs out; then all of them are cleared.
            if ((alpha >> 8) < 256) {
                animX = blendColor(px, px, px, energy >> 8);
                // Vertical path is blended from the start through a point two tiles above to a
                // point four tiles below, which gives the rise-then-fall arc.
                animY = blendColor(py, py - (tileHeight << 1), py + (tileHeight << 2), energy >> 8);
                alpha = energy + ((frameDelta * 2000) >> 5);
            } else {
                for (int q = 0; q < blockFinal; q++) {
                    cells[q].x = 0;
                    cells[q].y = 0;
                }
                blockFinal = 0;
                return;
            }

            cells[p].progress = alpha;
            // kind holds the flag bits 8, 16, 32 or 64 copied from the cell. They select animFrame
            // + 0 to + 3, and any other kind is skipped without drawing.
            switch (cells[p].kind) {
                case 8:
                    drawCellSprite(animFrame, animX, animY, 3, 0);
                    break;
                case 16:
                    drawCellSprite(animFrame + 1, animX, animY, 3, 0);
                    break;
                case 32:
                    drawCellSprite(animFrame + 2, animX, animY, 3, 0);
                    break;
                case 64:
                    drawCellSprite(animFrame + 3, animX, animY, 3, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reveals cells, recursing left, right and up with depth - 1, and walking down one row per
     * loop pass. Recursion stops at depth 0, and the walk stops once index leaves 0..cellCount.
     */
    private static void revealArea(int index, int depth, boolean flag) {
        for (; (index >= 0) && (index <= cellCount); index += gridColumns) {
            int col = (index % gridColumns) - viewOffsetX;
            int row = (index / gridColumns) - viewOffsetY;
            int cellIdx = (row * boardCols) + col;
            // When flag is set, tiles step down in two stages, 4 becomes 3 and 3 becomes 1. Only
            // the 3-to-1 step counts as a correct flag.
            if ((tileTypes[index] == 4) && flag) {
                tileTypes[index] = 3;
                spawnWave(tileToScreenX(col) + boardOffX, tileToScreenY(row) + boardOffY, animDelayTicks, halfWidth);
            } else if ((tileTypes[index] == 3) && flag) {
                tileTypes[index] = 1;
                spawnWave(tileToScreenX(col) + boardOffX, tileToScreenY(row) + boardOffY, animDuration, halfWidth);
                correctFlags++;
            }
            // Border cells of the view are skipped, so only interior cells score or change flags.
            if ((col > 0) && (col < (boardCols - 1)) && (row > 0) && (row < (boardRows - 1))) {
                int overlay;
                if ((overlay = getCellOverlay(cellIdx)) != -1) {
                    spawnDrops(tileToScreenX(col) + boardOffX, tileToScreenY(row) + boardOffY, overlay, halfWidth);
                }
                int oldFlags = cellFlags[cellIdx];
                coinCount += ((cellFlags[cellIdx] == 4) ? 1 : 0);
                // The cell becomes plain revealed (2) when it is markable or was 4. Otherwise it
                // keeps its flags. coinCount above is read before this overwrite.
                cellFlags[cellIdx] = ((!isMarkable(col + viewOffsetX, row + viewOffsetY) && (cellFlags[cellIdx] != 4)) ? cellFlags[cellIdx] : 2);
                // The combo update is given the flags from before the overwrite.
                updateCombo(oldFlags);
                if (((oldFlags & 0x80) != 0)) {
                    hintCount++;
                }
                // With a narrow halfWidth, a cell holding bit 0x80 is reset instead of revealed.
                // Bits 0x001F0081 are cleared and the tile goes back to type 3.
                if (((halfWidth < 5) && ((oldFlags & 0x80) != 0))) {
                    cellFlags[cellIdx] = oldFlags & ~0x001F_0081;
                    tileTypes[index] = 3;
                    spawnWave(tileToScreenX(col) + boardOffX, tileToScreenY(row) + boardOffY, 734, halfWidth);
                } else if ((halfWidth >= 5) && (cellFlags[cellIdx] == 2)) {
                    spawnPickup(tileToScreenX(col) + boardOffX, tileToScreenY(row) + boardOffY, 747, 32);
                    alpha = 0;
                    short px = (short)(tileToCameraX(col) + boardOffX);
                    short py = (short)(tileToCameraY(row) + boardOffY);
                    // type keeps bits 2 to 6 of the old flags and becomes the particle kind drawn
                    // in updateParticles.
                    byte type = (byte)(oldFlags & 0x007C);
                    // Spawn a particle unless one already sits at this spot.
                    if ((type != 2) && (blockFinal < 25)) {
                        int pos;
                        for (pos = 0; (pos < blockFinal); pos++) {
                            if ((cells[pos].x == px) && (cells[pos].y == py)) {
                                break;
                            }
                        }
                        if (pos >= blockFinal) {
                            // The stored position gets random jitter added after the duplicate
                            // check. Because of this, later checks compare against jittered
                            // coordinates.
                            cells[blockFinal].x = (short)(px + (nextRandom() % 16));
                            cells[blockFinal].y = (short)(py + (nextRandom() % 16));
                            cells[blockFinal].progress = 0;
                            cells[blockFinal].kind = (type != 2) ? type : cells[blockFinal].kind;
                            blockFinal++;
                        }
                    }
                }
                // Each cell that ends as revealed adds 50 points.
                if (cellFlags[cellIdx] == 2) {
                    revealedCount++;
                    score += 50;
                }
            }
            if (depth == 0) {
                return;
            }
            revealArea(index - 1, depth - 1, flag);
            revealArea(index + 1, depth - 1, flag);
            revealArea(index - gridColumns, depth - 1, flag);
            --depth;
        }
    }

    /**
     * Sets bit 0x200000 over the same cross-shaped area that revealArea walks. It stops as soon as
     * a cell falls outside the view rectangle.
     */
    private static void markArea(int index, int depth) {
        while ((index >= 0) && (index < cellCount)) {
            int col = (index % gridColumns) - viewOffsetX;
            int row = (index / gridColumns) - viewOffsetY;
            if ((col < 0) || (row < 0) || (row >= boardRows) || (col >= boardCols)) {
                return;
            }
            cellFlags[(row * boardCols) + col] |= 0x200000;
            if (depth == 0) {
                return;
            }
            markArea((index - 1), depth - 1);
            markArea(index + 1, depth - 1);
            markArea(index - gridColumns, depth - 1);
            index += gridColumns;
            --depth;
        }
    }

    /**
     * Follows a chain of neighbours that share at least one 0x78 bit with the current cell. It
     * takes the first matching direction and records it in visitDirs so the cell is not left
     * twice.
     */
    private static boolean connectRegion(int index) {
        int cur = index;
        // A chain longer than 3 steps sets floodAborted. The caller then stops scanning and
        // returns the depth.
        if (++floodDepth > 3) {
            floodAborted = true;
        }
        // Directions 8..11: up, down, left, right.
        for (int dir = 8; dir <= 11; dir++) {
            if (visitDirs[cur] != 0) {
                continue;
            }
            int d = dir;
            int c = cur;
            int mask = cellFlags[c] & 0x0078;
            int next = -1;
            int n;
            switch (d) {
                case 8:
                    // Up and left moves must stay at index >= boardCols, so the first row is never
                    // entered, which matches setTileFlag.
                    if (((n = c - boardCols) >= boardCols) && ((cellFlags[n] & mask) != 0)) {
                        next = n;
                    }
                    break;
                case 9:
                    if (((n = c + boardCols) < (boardCols * boardRows)) && ((cellFlags[n] & mask) != 0)) {
                        next = n;
                    }
                    break;
                case 10:
                    --c;
                    if ((c >= boardCols) && ((cellFlags[c] & mask) != 0)) {
                        next = c;
                    }
                    break;
                case 11:
                    ++c;
                    if ((c < (boardCols * boardRows)) && ((cellFlags[c] & mask) != 0)) {
                        next = c;
                    }
                    break;
                default:
                    break;
            }
            n = next;
            if ((next != -1)) {
                visitDirs[cur] = (byte)dir;
                connectRegion(n);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the longest chain found, or 3 at once when any cell is still locked. If an earlier
     * call aborted, the stored depth is returned without rescanning.
     */
    private static int validateBoard() {
        int r;
        int c;
        int idx;
        if (floodAborted) {
            return (floodDepth);
        }
        idleFrames = 0;
        floodAborted = false;
        for (r = 0, idx = 0; r < boardRows; r++) {
            for (c = 0; (c < boardCols); c++, idx++) {
                if (cellLocks[idx] != 0) {
                    return 3;
                }
            }
        }
        for (c = 0; (c < boardCols); c++) {
            // Starts from each row from the bottom up to row 1, with visitDirs cleared each time
            // so every start is traced independently.
            for (r = (boardRows - 1); (r > 0); r--) {
                for (int k = 0; (k < visitDirs.length);) {
                    visitDirs[k++] = 0;
                }
                int start = (r * boardCols) + c;
                floodDepth = 0;
                connectRegion(start);
                if (floodAborted) {
                    return floodDepth;
                }
            }
        }
        // The dump string is built only for debug output and is not passed on here.
        if (isDebugOutput()) {
            String dump = "tab[] = {";
            for (r = 0, idx = 0; r < boardRows; r++) {
                for (c = 0; (c < boardCols); c++, idx++) {
                    dump = dump + new StringBuffer().append("").append(cellFlags[idx]).toString() + ",";
                }
            }
            flushDump();
            resetDump();
        }
        return floodDepth;
    }

    /**
     * Per-frame update. It returns false only once the end summary has been shown; every other
     * path returns true.
     */
    private static boolean updateFrame2() {
        boolean didCamera = false;
        boolean stillMoving = false;

        // Speeds are per 32 time units, so stepX = speedX when frameDelta is 32.
        stepX = (frameDelta * speedX) >> 5;
        stepY = (frameDelta * speedY) >> 5;
        // The time bar is scaled to the share of time left. For example, meterLength 98,
        // audioVolume 500 and audioPosition 1000 give 50. audioPosition must not be 0.
        timeBarLength = ((meterLength + 2) * audioVolume) / audioPosition;
        didCamera = scrolledX;
        if (didCamera) {
            cameraOffsetX = interpolate(flingStartX, flingStartX, flingTargetX, flingTargetX, animFrameIndex >> 8, animFrameCount >> 8);
            // The camera glides along the X axis until animFrameCount reaches animFrameIndex. Both
            // values carry 8 fraction bits.
            didCamera = (scrolledX = ((animFrameCount += (frameDelta * cursorSpeed) >> 5) < animFrameIndex));
        }
        stillMoving = didCamera;
        didCamera = scrolledY;
        if (didCamera) {
            cameraOffsetY = interpolate(flingStartY, flingStartY, flingTargetY, flingTargetY, animLoopStart >> 8, animFrameDelay >> 8);
            didCamera = (scrolledY = ((animFrameDelay += (frameDelta * cursorSpeed) >> 5) < animLoopStart));
        }
        if (stillMoving || didCamera) {
            updateCursorScreen();
            positionCursor();
        }
        animating2 = false;
        for (int spriteIndex = 0; spriteIndex < cellCount; spriteIndex++) {
            // Sprite states: 0xFF means done, 0x1FF means idle, and 0x3FF means just finished. Any
            // other positive value is animating and becomes 0x3FF after 250 time units.
            switch (sprites[spriteIndex].state) {
                case 0xFF:
                case 0x01FF:
                    break;
                case 0x03FF:
                    // Finished cell: start its free neighbours, diagonals only next to a started side.
                    sprites[spriteIndex].state = 0xFF;
                    int center = spriteIndex;
                    boolean hasUp = false;
                    boolean hasDown = false;
                    boolean hasLeft = false;
                    boolean hasRight = false;
                    int left = center - 1;
                    if (((left >= 0) && isSpriteFree(left))) {
                        sprites[left].state |= 2;
                        sprites[left].startTime = clock;
                        hasLeft = true;
                    }
                    int right = center + 1;
                    if (((right < cellCount) && isSpriteFree(right))) {
                        sprites[right].state |= 1;
                        sprites[right].startTime = clock;
                        hasRight = true;
                    }
                    int down = center + gridColumns;
                    if (((down < cellCount) && isSpriteFree(down))) {
                        sprites[down].state |= 4;
                        sprites[down].startTime = clock;
                        hasDown = true;
                    }
                    int up = center - gridColumns;
                    if (((up >= 0) && isSpriteFree(up))) {
                        sprites[up].state |= 8;
                        sprites[up].startTime = clock;
                        hasUp = true;
                    }
                    int upLeft = center - 1 - gridColumns;
                    // A diagonal neighbour starts only if a neighbouring side cell also started,
                    // so the spread does not jump across corners.
                    if (((upLeft >= 0) && isSpriteFree(upLeft) && (hasLeft || hasUp))) {
                        sprites[upLeft].state |= 0x40;
                        sprites[upLeft].startTime = clock;
                    }
                    int upRight = center + 1 - gridColumns;
                    if (((upRight >= 0) && isSpriteFree(upRight) && (hasRight || hasUp))) {
                        sprites[upRight].state |= 0x80;
                        sprites[upRight].startTime = clock;
                    }
                    int downLeft = center - 1 + gridColumns;
                    if (((downLeft < cellCount) && isSpriteFree(downLeft) && (hasLeft || hasDown))) {
                        sprites[downLeft].state |= 0x20;
                        sprites[downLeft].startTime = clock;
                    }
                    int downRight = center + 1 + gridColumns;
                    if (((downRight < cellCount) && isSpriteFree(downRight) && (hasRight || hasDown))) {
                        sprites[downRight].state |= 0x10;
                        sprites[downRight].startTime = clock;
                    }
                    break;
                default:
                    if (sprites[spriteIndex].state > 0) {
                        animating2 = true;
                        if ((clock - sprites[spriteIndex].startTime) > 250) {
                            sprites[spriteIndex].state = 0x03FF;
                            resetSprite(spriteIndex);
                        }
                    }
                    break;
            }
        }
        // Update both object lists.
        activeList = bufferA;
        updateObjects(frameDelta);
        activeList = bufferB;
        updateObjects(frameDelta);
        if (readySoundPending && goalReached) {
            playReadySound();
        }
        if (clock > 50) {
            if (horizontalCue) {
                arrowPhaseX += (frameDelta * 35) >> 5;
            } else {
                arrowPhaseX = 0;
            }
            if (flushed) {
                arrowPhaseY += (frameDelta * 35) >> 5;
            } else {
                arrowPhaseY = 0;
            }
            ageTimer += (frameDelta * 45) >> 5;
        }
        updateDisplay();
        if (!autoSolve) {
            moveCursor();
            updateCursorScreen();
        }

        if (bossActive) {
            updateMessageVisibility();
        }

        if (updateFling()) {
            return true;
        }

        if (endTimer > 0) {
            // The end summary waits until all animation and particles are idle, the goal is met or
            // time has run out, and 4000 units have passed since endTimer.
            if (!animating2 && (blockFinal <= 0) && ((goalReached && goalConfirmed) || (audioVolume <= 0)) && ((clock - endTimer) > 4000)) {
                String memo = labels[24];
                // The bonus is the percent of time left times 50. For example, 300 of 1000 gives
                // 30%, so the bonus is 1500. dateYear must not be 0.
                recordEvent(score + (((audioVolume * 100) / audioPosition) * 50), revealedCount, bestTime, flagsPlaced, magnetTimer, chainBonus, hintCount, coinCount, keyCount, ((audioVolume * 100) / audioPosition), (correctFlags * 100) / dateYear);
                memo = formatSummary(memo, new StringBuffer().append("").append(clearedCount).toString(), 1);
                showMessage(memo);
                return false;
            }
            return true;
        }
        validateBoard();
        audioPitch += frameDelta;
        // Every 1000 units of frameDelta, one unit (1000) is taken from audioVolume. The first
        // tick that reaches 0 or below stores the clock in endTimer.
        if (audioPitch >= 1000) {
            audioPitch -= 1000;
            endTimer = (audioVolume -= 1000) <= 0 ? clock : endTimer;
            moveCount2++;
            idleFrames++;
            if (!debugEnabled) {
                // Only one screenMode bit is handled per tick, in order 0x10, 0x08, 0x04, 0x02.
                if (((screenMode & 0x10) != 0)) {
                    screenMode &= 0xEF;
                    spawnMarkers(dragPixelD, dragRow, 20, 1500, 4);
                } else if (((screenMode & 0x08) != 0)) {
                    screenMode &= 0xF7;
                    spawnMarkers(dragPixelC, dragRow, 20, 1500, 4);
                } else if (((screenMode & 0x04) != 0)) {
                    screenMode &= 0xFB;
                    spawnMarkers(dragPixelB, dragRow, 20, 1500, 4);
                } else if (((screenMode & 0x02) != 0)) {
                    screenMode &= 0xFD;
                    spawnMarkers(dragPixelA, dragRow, 20, 1500, 4);
                }
            }
        }
        // Below 25% time left, blinkOn3 toggles every 300 units.
        if ((((((audioVolume * 100) / audioPosition) < 25) && ((blinkTimer += frameDelta) > 300)))) {
            blinkTimer = 0;
            blinkOn3 = !blinkOn3;
        }
        if (((moveCount2 > 10) && ((clock - lastBlinkTick) > 150))) {
            lastBlinkTick = clock;
            blinkPhase++;
            // blinkPhase alternates between 0 and 1, so the cursor sprite switches between 702 and
            // 703.
            blinkPhase = (blinkPhase == 2) ? 0 : blinkPhase;
            cursorSpriteId = 702 + blinkPhase;
        }
        for (int col = 0; col < boardCols; col++) {
            for (int row = 0; row < boardRows; row++) {
                advanceAnimPhase();
            }
        }
        // In auto-solve mode, this takes the first direction whose neighbour has overlay 17, then
        // walks along that run. Each further type-17 tile on the way is turned into 1, and the
        // walk stops where it ends. Returning early skips the board offset update below.
        if (autoSolve) {
            if (bitBuffer - 1 >= 0 && getCellOverlayFor(bitBuffer - 1, 17) != -1) {
                bitBuffer--;
                while (bitBuffer - 1 >= 0 && tileTypes[bitBuffer - 1] == 17) {
                    bitBuffer--;
                    tileTypes[bitBuffer] = 1;
                }

                startFling(bitBuffer % gridColumns, bitBuffer / gridColumns, false);

            } else if (bitBuffer + 1 < cellCount && getCellOverlayFor(bitBuffer + 1, 17) != -1) {
                bitBuffer++;
                while (bitBuffer + 1 < cellCount && tileTypes[bitBuffer + 1] == 17) {
                    bitBuffer++;
                    tileTypes[bitBuffer] = 1;
                }

                startFling(bitBuffer % gridColumns, bitBuffer / gridColumns, false);
            } else if (bitBuffer - gridColumns >= 0 && getCellOverlayFor(bitBuffer - gridColumns, 17) != -1) {
                bitBuffer -= gridColumns;
                while (bitBuffer - gridColumns >= 0 && tileTypes[bitBuffer - gridColumns] == 17) {
                    bitBuffer -= gridColumns;
                    tileTypes[bitBuffer] = 1;
                }

                startFling(bitBuffer % gridColumns, bitBuffer / gridColumns, false);
            } else if (bitBuffer + gridColumns < cellCount && getCellOverlayFor(bitBuffer + gridColumns, 17) != -1) {
                bitBuffer += gridColumns;
                while (bitBuffer + gridColumns < cellCount && tileTypes[bitBuffer + gridColumns] == 17) {
                    bitBuffer += gridColumns;
                    tileTypes[bitBuffer] = 1;
                }

                startFling(bitBuffer % gridColumns, bitBuffer / gridColumns, false);
            }
            return true;
        }
        if ((bitCount2 > 0) && ((clock - byteCursor) > 10)) {
            handleScrollKey(bitCount2, false);
        }
        // The board offset is recomputed from the camera position, base, panel and scroll each
        // frame.
        boardOffsetX = (cameraOffsetX + baseX) - panelX - scrollOffsetX;
        boardOffsetY = (cameraOffsetY + baseY) - panelY - scrollOffsetY;
        return true;
    }

    /**
     * Places the edge arrow for the side the cursor moved toward. The check runs left, right, up,
     * then down, and a side counts only when the cursor is on that border or back at its home
     * tile.
     */
    private static void positionCursor() {
        horizontalCue = true;
        flushed = true;
        boolean aligned = false;
        int homeX;
        int homeY;
        if ((cursorTileX2 == (homeX = cursorHomeX) - viewOffsetX) && (cursorTileY2 == (homeY = cursorHomeY) - viewOffsetY)) {
            aligned = true;
        }
        if (((cursorTileX2 - lastTileX < 0) && ((cursorTileX2 == 0) || aligned))) {
            arrowX = panelX + scrollOffsetX + 27;
            arrowY = (tileToCameraY(cursorTileY2)) + boardOffY;
            // If the target is off the panel, the arrow is clamped 11 pixels inside the edge (13
            // pixels for horizontal) and uses sprite 710. On the panel it uses 709 and clears the
            // matching cue flag.
            if (arrowY > (panelY + panelHeight)) {
                arrowY = ((panelY + panelHeight) - 11);
                arrowSprite = 710;
                checksumC = 3;
            } else {
                if (arrowY < panelY) {
                    arrowY = (panelY + 11);
                    arrowSprite = 710;
                    checksumC = 0;
                    // The early returns leave both cue flags true, so both arrow phases keep
                    // advancing.
                    return;
                }
                arrowSprite = 709;
                checksumC = 3;
                flushed = false;
            }
        } else if (((cursorTileX2 - lastTileX >= 0) && ((cursorTileX2 == boardCols - 1) || aligned))) {
            // The arrow is kept 27 pixels inside the right edge. That edge is the panel edge when
            // there is no scroll offset, otherwise the edge of the scrolled board.
            arrowX = panelX + ((scrollOffsetX == 0) ? panelWidth : (scrollOffsetX + boardPixelW)) - (27);
            arrowY = (tileToCameraY(cursorTileY2)) + boardOffY;
            if (arrowY > (panelY + panelHeight)) {
                arrowY = ((panelY + panelHeight) - 11);
                arrowSprite = 710;
                checksumC = 2;
            } else {
                if (arrowY < panelY) {
                    arrowY = (panelY + 11);
                    arrowSprite = 710;
                    checksumC = 1;
                    return;
                }
                arrowSprite = 709;
                checksumC = 1;
                flushed = false;
            }
        } else if (((cursorTileY2 - lastTileY < 0) && ((cursorTileY2 == 0) || aligned))) {
            arrowY = (panelY + scrollOffsetY) + (27);
            arrowX = (tileToCameraX(cursorTileX2)) + boardOffX;
            if (arrowX > (panelX + panelWidth)) {
                arrowX = ((panelX + panelWidth) - 13);
                arrowSprite = 710;
                checksumC = 1;
            } else {
                if (arrowX < panelX) {
                    arrowX = (panelX + 13);
                    arrowSprite = 710;
                    checksumC = 0;
                    return;
                }
                arrowSprite = 709;
                checksumC = 0;
                horizontalCue = false;
            }
        } else if (((cursorTileY2 - lastTileY >= 0) && ((cursorTileY2 == boardRows - 1) || aligned))) {
            arrowY = panelY + (scrollOffsetY == 0 ? panelHeight : (scrollOffsetY + boardPixelH)) - (27);
            arrowX = (tileToCameraX(cursorTileX2)) + boardOffX;
            if (arrowX > (panelX + panelWidth)) {
                arrowX = ((panelX + panelWidth) - 13);
                arrowSprite = 710;
                checksumC = 2;
            } else {
                if (arrowX < panelX) {
                    arrowX = (panelX + 13);
                    arrowSprite = 710;
                    checksumC = 3;
                    return;
                }
                arrowSprite = 709;
                checksumC = 2;
                horizontalCue = false;
            }
        }
    }

}
