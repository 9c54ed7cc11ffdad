import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] palette;
    private static int readOffset;
    private static int readLength;
    private static byte[] trnsChunk = "tRNS".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[80004];
    private static int imageSize;
    private static boolean[] stateFlags;
    private static int currentIndex;
    private static Font boldFont = Font.getFont(64, 1, 8);
    private static int selectedIndex = -1;
    private static int clock;
    private static int frameDelta;
    private static int frameStart;
    private static int frameTime;
    private static int menuX;
    private static int menuY;
    private static short[] lineStarts;
    private static boolean soundEnabled;
    private static boolean musicEnabled;
    private static int menuIndex;
    private static String[] labels = new String[134];
    private static boolean[] spriteLoaded = new boolean[110];
    private static boolean[] bufferLoaded = new boolean[20];
    private static int scrollOffset = 0;
    private static Graphics graphics;
    private static boolean paused;
    private static boolean loading;
    private static boolean redrawAll;
    private static int gameState;
    private static boolean exitRequested;
    private static int previousState;
    private static int stateTimer;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int lineCount;
    private static int lineHeight;
    private static String statusText;
    private static short[] recordTable = new short[80];
    private static int pageIndex;
    private static int pageCount;
    private static String titleText;
    private static int cameraX;
    private static int cameraY;
    private static int cursorOffsetX;
    private static int cursorOffsetY;
    private static int cursorScreenX;
    private static int cursorScreenY;
    private static int boardX;
    private static int boardY;
    private static int cameraMaxX;
    private static int cameraMaxY;
    private static int cameraMinX;
    private static int cameraMinY;
    private static int cursorMaxX;
    private static int cursorMaxY;
    private static int cursorMinX;
    private static int cursorMinY;
    private static int cameraFixedX;
    private static int cameraFixedY;
    private static int scrollStep;
    private static int accelX;
    private static int accelY;
    private static int accelStep;
    private static int cursorFixedX;
    private static int cursorFixedY;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewX;
    private static int viewY;
    private static int halfViewWidth;
    private static int halfViewHeight;
    private static int hudX;
    private static int hudY;
    private static short[] sineTable;
    private static int cosIndex;
    private static int sinIndex;
    private static int[] activeList;
    private static int[] mainObjects;
    private static int[] dragObjects;
    private static int burstSpread;
    private static int flightProgress;
    private static int flightStartX;
    private static int flightStartY;
    private static int flightControlX;
    private static int flightControlY;
    private static int flightEndX;
    private static int flightEndY;
    private static int flightX;
    private static int flightY;
    private static int flightImage;
    private static boolean animating;
    private static int rotatedX;
    private static int rotatedY;
    private static int scrollDirections;
    private static int hudMargin;
    private static int cursorImage;
    private static boolean dragging;
    private static boolean hasRegions;
    private static int gameMode;
    private static int cursorSprite;
    private static int doubleTapTimer;
    private static int entityCount;
    private static int shotsLeft;
    private static int flyingEntity;
    private static boolean dragging2;
    private static boolean targetInRange;
    private static int boardImage;
    private static int lastBlink;
    private static boolean blinkOn;
    private static int[] extraData;
    private static Entity[] entities;
    private static int cursorTileX;
    private static int cursorTileY;
    private static int selectedTileX;
    private static int selectedTileY;
    private static int anchorTileX;
    private static int anchorTileY;
    private static int mapLeft;
    private static int mapTop;
    private static int mapRight;
    private static int mapBottom;
    private static int mapColOffset;
    private static int mapRowOffset;
    private static int level;
    private static byte[] tileAttributes;
    private static byte[] tileTypes;
    private static byte[] tileLinks;
    private static short[] tileValues;
    private static int[] cellValues;
    private static int[] cellOffsets;
    private static int[] cellIndexTable;
    private static int[] cellTimers;
    private static byte[] pathData;
    private static int[] levelSizes;
    private static byte[] cellStates;
    private static byte[] cellMarks;
    private static byte[] cellPhases;
    private static boolean decodeDone;
    private static int boardOffsetX;
    private static int boardOffsetY;
    private static int keyPressTime;
    private static int levelPixelWidth;
    private static int levelPixelHeight;
    private static int mapCols;
    private static int mapRows;
    private static int heldKey;
    private static int playerCol;
    private static int playerRow;
    private static int item1Charge;
    private static int item2Charge;
    private static int item3Charge;
    private static int item4Charge;
    private static boolean openMode;
    private static boolean moveMode;
    private static boolean swapMode;
    private static boolean comboReady;
    private static int dragTileX;
    private static int dragTileY;
    private static int slotX1;
    private static int slotX2;
    private static int slotX3;
    private static int slotX4;
    private static int slotY;
    private static boolean actionArmed;
    private static int itemChoice;
    private static int opensUsed;
    private static int movesUsed;
    private static int swapsUsed;
    private static boolean messageShown;
    private static String messageText;
    private static int cursorSpriteId;
    private static int moveCount2;
    private static int lastBlinkTick;
    private static int blinkPhase;
    private static int achievements;
    private static int scrollSpeed;
    private static int scrollAccel;
    private static int maxScrollSpeed;
    private static Cell[] cells;
    private static Particle[] particles;
    private static Sprite[] sprites;
    private static int tileWidth;
    private static int tileHeight;
    private static int tileOffsetX;
    private static int tileOffsetY;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private static int gridPixelWidth;
    private static int gridPixelHeight;
    private static int gridCols;
    private static int gridRows;
    private static boolean inputLocked;
    private static int openEffectSprite;
    private static int breakEffectSprite;

    private static void handleSelection() {
        // A negative shot count or status 2 blocks all input here; status 8 blocks it only on the
        // last shot.
        if (shotsLeft < 0 || hasStatus(2)) {
            return;
        }
        if (shotsLeft == 0 && hasStatus(8)) {
            return;
        }
        // On the last shot with the target in range the shot is fired at the centre of the
        // reserved entity at entityCount+3, and shotsLeft drops to -1.
        if (shotsLeft == 0 && targetInRange) {
            int x5 = (entities[entityCount + 3].x + (entities[entityCount + 3].width >> 1)) + boardX;
            int y5 = (entities[entityCount + 3].y + (entities[entityCount + 3].height >> 1)) + boardY;
            cursorSprite = 0;
            spawnBurst(x5, y5, 574);
            shotsLeft--;
            addPendingDraw(8, 1);
            return;
        }
        int i = findRegionAt(0, entityCount);
        // A new flight cannot start while the previous one is still animating.
        if (i != -1 && !animating) {
            int x5 = entities[i].x + boardX;
            int y5 = entities[i].y + boardY;
            flightStartX = x5;
            flightStartY = y5;
            // The control point is placed at the left edge in roughly one case of five, otherwise
            // at the right edge, so the arc bows in different directions.
            flightControlX = (nextRandom() % 5 == 0) ? viewX : viewX + viewWidth;
            flightControlY = halfViewHeight - (entities[i].height << 1);
            // extraData holds triples (image, x, y) with slot 0 for the background; entity i uses
            // triple i+1, offset from the panel origin at 96, 252.
            int n5 = 3 * (i + 1);
            flightEndX = 96 + extraData[n5 + 1];
            flightEndY = 252 + extraData[n5 + 2];
            flyingEntity = i;
            dragging = false;
            flightProgress = 0;
            flightImage = entities[i].image;
            // The entity leaves the board but stays visible so its panel icon is drawn once the
            // flight lands.
            entities[i].active = false;
            entities[i].visible = true;
            shotsLeft--;
            // On reaching zero the cursor switches to cursorImage and no count message is shown.
            if (shotsLeft == 0) {
                cursorSprite = cursorImage;
                return;
            }
            showMessage(formatLabel(labels[88], shotsLeft + "", 1));
        }
    }

    private static boolean updateFrame() {
        if (messageShown) {
            updateMessage();
        }
        if (dragging2) {
            return false;
        }
        // Both steps scale with the elapsed frame time (divided by 32) so scrolling speed does not
        // depend on frame rate; the base step is capped at maxScrollSpeed but the acceleration
        // step is not.
        scrollStep = (scrollStep = frameDelta * scrollSpeed >> 5) > maxScrollSpeed ? maxScrollSpeed : scrollStep;
        accelStep = frameDelta * scrollAccel >> 5;
        if (dragging) {
            activeList = dragObjects;
            updateObjects(frameDelta);
        } else {
            activeList = mainObjects;
            updateObjects(frameDelta);
            // flightProgress is kept with 8 extra bits, so its top part is the curve parameter;
            // the flight ends once that reaches 256, the end point of blendColor.
            if (flightProgress >> 8 >= 256) {
                animating = false;
            } else {
                flightX = blendColor(flightStartX, flightControlX, flightEndX, flightProgress >> 8);
                flightY = blendColor(flightStartY, flightControlY, flightEndY, flightProgress >> 8);
                // For example, a frameDelta of 32 adds 1500, about 5.9 curve steps, so a flight
                // takes roughly 44 such frames.
                flightProgress += frameDelta * 1500 >> 5;
                animating = true;
            }
            if (animating) {
                // At least one trail particle is spawned per frame, plus one for every 128 units
                // of frame time, so long frames still leave a dense trail.
                int i = 1 + (frameDelta >> 7);
                int i2 = 0;
                while (i2 < i) {
                    // The offsets use burstSpread/4 and the velocities burstSpread, so burstSpread
                    // must be at least 4 or the modulo divides by zero; positions are shifted by
                    // 10 into the particle's fixed-point space.
                    spawnObject(flightX + nextRandom() % (burstSpread >> 2) << 10, flightY + nextRandom() % (burstSpread >> 2) << 10,
                            burstSpread / 2 - nextRandom() % burstSpread, burstSpread / 2 - nextRandom() % burstSpread, 256, 800, 574, 0);
                    i2++;
                }
            }
            if (!animating) {
                // Mode 1 finishes only after shotsLeft has gone below zero, mode 3 as soon as it
                // reaches zero; once set, dragging2 makes every later update return false.
                if (gameMode == 1 && shotsLeft <= -1 || gameMode == 3 && shotsLeft <= 0) {
                    dragging2 = true;
                }
                if (flyingEntity != -1) {
                    entities[flyingEntity].visible = true;
                    flyingEntity = -1;
                    if (shotsLeft == 0) {
                        showStatus(8);
                    }
                }
            }
        }
        if (shotsLeft == 0 && clock - lastBlink > 300) {
            // The blink toggles only every 300 clock units while no shots remain, and is forced
            // off while a flight is animating.
            blinkOn = (animating || blinkOn) ? false : true;
            lastBlink = clock;
        }
        // Continuous scrolling starts only after a key has been held for more than 10 clock units,
        // so a short tap moves the cursor just once.
        if (scrollDirections > 0 && clock - keyPressTime > 10) {
            moveCursor(scrollDirections);
        }
        // The camera is clamped to the min bound first, then to the max, so if the map is smaller
        // than the view the max bound wins.
        cameraFixedX = (cameraFixedX = cameraFixedX < cameraMinX ? cameraMinX : cameraFixedX) > cameraMaxX ? cameraMaxX : cameraFixedX;
        cameraFixedY = (cameraFixedY = cameraFixedY < cameraMinY ? cameraMinY : cameraFixedY) > cameraMaxY ? cameraMaxY : cameraFixedY;
        // The camera and cursor positions are stored with 8 fractional bits; shifting by 8 gives
        // whole pixels.
        cameraX = cameraFixedX >> 8;
        cameraY = cameraFixedY >> 8;
        cursorScreenX = (cursorFixedX >> 8) + viewX;
        cursorScreenY = (cursorFixedY >> 8) + viewY;
        // The board is placed so the camera point sits at the centre of the view.
        boardX = viewX + halfViewWidth - cameraX;
        boardY = viewY + halfViewHeight - cameraY;
        cursorOffsetX = cursorScreenX - boardX;
        cursorOffsetY = cursorScreenY - boardY;
        if (hasRegions && shotsLeft == 0) {
            // This checks only the single region entry just past the three reserved slots after
            // the regular entities.
            targetInRange = findRegionAt(entityCount + 2 - shotsLeft, entityCount + 3 - shotsLeft) != -1;
        }
        return true;
    }

    // Moves the cursor by the accelerating step; the camera follows once the cursor passes the view centre.
    private static void moveCursor(int directions) {
        // Each axis uses its own accumulated acceleration, so horizontal and vertical speeds grow
        // independently while the keys are held.
        int uP = scrollStep + accelX;
        int uP2 = scrollStep + accelY;
        if ((directions & 1) != 0) {
            cursorFixedX -= uP;
            // The camera moves only while the cursor is past the view centre in the direction of
            // travel, so near the map edges only the cursor moves.
            if (cursorFixedX < (halfViewWidth << 8)) {
                cameraFixedX -= uP;
            }
            accelX += accelStep;
            // The cursor is clamped after the camera has already moved by the full step, so the
            // camera can move further than the cursor.
            cursorFixedX = cursorFixedX < cursorMinX ? cursorMinX : cursorFixedX;
        }
        if ((directions & 2) != 0) {
            cursorFixedX += uP;
            if (cursorFixedX > (halfViewWidth << 8)) {
                cameraFixedX += uP;
            }
            accelX += accelStep;
            cursorFixedX = cursorFixedX > cursorMaxX ? cursorMaxX : cursorFixedX;
        }
        if ((directions & 4) != 0) {
            cursorFixedY -= uP2;
            if (cursorFixedY < (halfViewHeight << 8)) {
                cameraFixedY -= uP2;
            }
            accelY += accelStep;
            cursorFixedY = cursorFixedY < cursorMinY ? cursorMinY : cursorFixedY;
        }
        if ((directions & 8) != 0) {
            cursorFixedY += uP2;
            if (cursorFixedY > (halfViewHeight << 8)) {
                cameraFixedY += uP2;
            }
            accelY += accelStep;
            cursorFixedY = cursorFixedY > cursorMaxY ? cursorMaxY : cursorFixedY;
        }
    }

    private static void drawBoard() {
        drawBackground();
        drawRect(viewX, viewY, viewWidth, viewHeight);
        drawSprite(boardImage, boardX, boardY, 20, 0);
        // The entity at entityCount is drawn while shots remain and the one at entityCount+1
        // blinks on the last shot; regular entities are the indices below entityCount.
        if (shotsLeft >= 0) {
            drawSprite(entities[entityCount].image, entities[entityCount].x + boardX, entities[entityCount].y + boardY, 20, 0);
        }
        if (shotsLeft == 0 && blinkOn) {
            drawSprite(entities[entityCount + 1].image, entities[entityCount + 1].x + boardX, entities[entityCount + 1].y + boardY, 20, 0);
        }
        int i = boardX;
        int i2 = boardY;
        int i4 = entityCount;
        int i5 = i;
        int i6 = i2;
        int i7 = 0;
        while (i7 < i4) {
            if (entities[i7].active) {
                int x6 = entities[i7].x + i5;
                int y7 = entities[i7].y + i6;
                // An entity is drawn if any of its four corners lies inside the panel; one larger
                // than the panel on every side with all corners outside is skipped.
                if (isInPanel(x6, y7) || isInPanel(x6 + entities[i7].width, y7) || isInPanel(x6, y7 + entities[i7].height) || isInPanel(x6 + entities[i7].width, y7 + entities[i7].height)) {
                    drawSprite(entities[i7].image, entities[i7].x + i5, entities[i7].y + i6, 20, 0);
                }
            }
            i7++;
        }
        drawRect(0, 0, 240, 320);
        if (messageShown) {
            drawCenteredText(messageText, viewY + (viewHeight / 2));
        }
        drawBorder();
        drawSprite(598, 120, 275, 3, 0);
        drawSprite(597, 120, 320, 33, 0);
        drawSprite(601, 73, 275, 3, 4);
        drawSprite(601, 167, 275, 3, 0);
        drawSprite(extraData[0], 96 + extraData[1], 252 + extraData[2], 20, 0);
        int i8 = 1;
        int i9 = 3;
        // Panel slots 1 to 5 match entities 0 to 4; an icon is hidden while its entity is in
        // flight.
        while (i8 < 6) {
            if (entities[i8 - 1].visible && flyingEntity != i8 - 1) {
                drawSprite(extraData[i9], 96 + extraData[i9 + 1], 252 + extraData[i9 + 2], 20, 0);
            }
            i8++;
            i9 += 3;
        }
        if (shotsLeft <= 0) {
            drawSprite(600, 120, 306, 3, 0);
        } else {
            drawSprite(599, 120, 306, 3, 0);
            // The shot count image is chosen by offset from 576, so shotsLeft must lie within the
            // range of images that follow it.
            drawSprite(576 + (shotsLeft - 1), 120, 306, 3, 0);
        }
        if (cursorSprite == cursorImage) {
            drawSprite(cursorSprite, cursorScreenX, cursorScreenY, 3, 0);
            if (targetInRange) {
                drawSprite(doubleTapTimer, cursorScreenX, cursorScreenY, 3, 0);
            }
        } else {
            drawSprite(cursorSprite, cursorScreenX, cursorScreenY, 20, 0);
        }
        if (animating) {
            drawSprite(flightImage, flightX, flightY, 20, 0);
        }
        renderObjects();
    }

    // Quadratic Bezier interpolation between three values, t running from 0 to 256.
    private static int blendColor(int a2, int b1, int c1, int t) {
        // With t in 0..256 the weights (256-t)^2, 2t(256-t) and t^2 sum to 65536, so t=0 gives a2
        // and t=256 gives c1; for example a2=0, b1=100, c1=200 at t=128 gives 100.
        return ((256 - t) * ((256 - t) * a2 >> 8) + (t << 1) * ((256 - t) * b1 >> 8) + t * (t * c1 >> 8)) >> 8;
    }

    // Rotates (px, py) around (ox, oy) using a 512-step sine table; the result goes to rotatedX/rotatedY.
    private static void rotatePoint(int px, int py, int ox, int oy, int angleDeg) {
        // Masking with 511 makes any angle, negative ones included, wrap into the table range.
        sinIndex = angleDeg & 511;
        // A quarter turn of the 512-step table is 128 steps, so the cosine is read 128 entries
        // ahead of the sine and wrapped with the same mask.
        cosIndex = (sinIndex + 128) & 511;
        int dx = px - ox;
        int dy = py - oy;
        // The products are shifted by 14, so the table holds sine scaled by 16384; the result is
        // truncated toward negative infinity rather than rounded.
        rotatedX = ((dx * sineTable[cosIndex]) - (dy * sineTable[sinIndex])) >> 14;
        rotatedY = ((dx * sineTable[sinIndex]) + (dy * sineTable[cosIndex])) >> 14;
        rotatedX += ox;
        rotatedY += oy;
    }

    private static void releaseArrays() {
        freeLevel(4);
        cellPhases = null;
        cellStates = null;
        cellMarks = null;
        pathData = null;
        tileAttributes = null;
        tileTypes = null;
        tileLinks = null;
        tileValues = null;
        cellValues = null;
        cellTimers = null;
        cellOffsets = null;
        levelSizes = null;
        releaseBuffer(9);
        cellIndexTable = null;
        releaseBuffer(11);
        releaseBuffer(10);
        releaseBuffer(15);
        releaseBuffer(14);
        releaseBuffer(13);
        releaseBuffer(12);
        releaseBuffer(17);
        releaseBuffer(16);
        cells = null;
        particles = null;
        sprites = null;
    }

    private static void initLayout() {
        viewX = 5;
        viewY = 5;
        viewWidth = 230;
        viewHeight = 241;
        hudMargin = 5;
        hudX = 0;
        hudY = 74;
        halfViewWidth = viewWidth >> 1;
        halfViewHeight = viewHeight >> 1;
        // A level smaller than the view is centred; a larger one starts at the top left edge.
        boardOffsetX = viewWidth > levelPixelWidth ? (viewWidth - levelPixelWidth) >> 1 : 0;
        boardOffsetY = viewHeight > levelPixelHeight ? (viewHeight - levelPixelHeight) >> 1 : 0;
        // cameraMax is below cameraMin whenever the map is narrower than the view, in which case
        // updateFrame pins the camera to the max value.
        cameraMaxX = mapPixelWidth - halfViewWidth << 8;
        cameraMaxY = mapPixelHeight - halfViewHeight << 8;
        cameraMinX = halfViewWidth << 8;
        cameraMinY = halfViewHeight << 8;
        cursorMinX = tileWidth << 8;
        cursorMinY = tileHeight << 8;
        cursorScreenX = (viewX + boardOffsetX) + (cursorTileX * tileWidth);
        cursorScreenY = (viewY + boardOffsetY) + (cursorTileY * tileHeight);
        cursorFixedX = (cursorScreenX - boardOffsetX) << 8;
        cursorFixedY = (cursorScreenY - boardOffsetY) << 8;
        slotX1 = 48;
        slotX2 = 96;
        slotX3 = 144;
        slotX4 = 192;
        slotY = 275;
        int panelW = viewWidth;
        int panelH = viewHeight;
        int widthLeft = panelW;
        // With a zero tile size the grid sizes keep their previous values to avoid division by
        // zero.
        if (tileWidth != 0 && tileHeight != 0) {
            // The grid covers the panel rounded up to whole tiles, plus one extra column and row
            // so a partly scrolled edge is still covered; for example 230 wide with 32-pixel tiles
            // gives 8 columns, 256 pixels.
            gridPixelWidth = widthLeft / tileWidth * tileWidth;
            gridCols = widthLeft / tileWidth;
            if (gridPixelWidth < widthLeft) {
                gridPixelWidth += tileWidth;
                gridCols++;
            }
            gridPixelWidth += tileWidth;
            gridCols++;
            gridPixelHeight = panelH / tileHeight * tileHeight;
            gridRows = panelH / tileHeight;
            if (gridPixelHeight < panelH) {
                gridPixelHeight += tileHeight;
                gridRows++;
            }
            gridPixelHeight += tileHeight;
            gridRows++;
        }
        positionCursor();
    }

    private static void resetTimer() {
        moveCount2 = 0;
        lastBlinkTick = clock;
        blinkPhase = 0;
        cursorSpriteId = 702;
    }

    // Unpacks the level's size entry (rows, columns, map offsets) and fills the visible cells.
    private static void loadLevelLayout(int index) {
        // Each size entry packs rows in bits 0-7, columns in 8-15, row offset in 16-23 and column
        // offset in 24-31; the entries are indexed from level 18.
        mapRows = levelSizes[index - 18] & 0xFF;
        mapCols = (levelSizes[index - 18] >> 8) & 0xFF;
        mapRowOffset = (levelSizes[index - 18] >> 16) & 0xFF;
        // An unsigned shift keeps the top byte positive even when bit 31 is set.
        mapColOffset = (levelSizes[index - 18] >>> 24);
        levelPixelWidth = mapCols * tileWidth;
        levelPixelHeight = mapRows * tileHeight;
        cursorMaxX = (levelPixelWidth - tileWidth) << 8;
        cursorMaxY = (levelPixelHeight - tileHeight) << 8;
        mapLeft = mapColOffset * tileWidth;
        mapTop = mapRowOffset * tileHeight;
        mapRight = mapLeft + levelPixelWidth;
        mapBottom = mapTop + levelPixelHeight;
        int i4 = 0;
        for (int y = 0; y < mapRows; y++) {
            for (int x = 0; x < mapCols; x++) {
                int cellIdx = clampedIndex(screenToTileX(x), screenToTileY(y));
                // If several tiles have type 16 or 17, the last one scanned sets the player
                // position.
                boolean isPlayerTile = tileTypes[cellIdx] == 17 || tileTypes[cellIdx] == 16;
                if (isPlayerTile) {
                    playerCol = x;
                    playerRow = y;
                }
                cellMarks[i4] = 0;
                // The first row is filled from the data stream; the other rows take the stored
                // tile values.
                cellValues[i4] = y == 0 ? (int) nextByte() : (int) tileValues[cellIdx];
                cellTimers[i4] = 0;
                i4++;
            }
        }
        for (int j = 0; j < particles.length; j++) {
            particles[j].timer = 0;
            particles[j].frameCount = 0;
        }
    }

    private static void handleKeyPress(int keys) {
        if (inputLocked) {
            return;
        }
        if (keyMatches(keys, 44) && hasPowerUp(122880)) {
            cycleItem();
        }
        if (itemChoice > 0) {
            if (keyMatches(keys, 131076)) {
                // Item choices run 1 to 4 and wrap around in both directions; 0 means no item
                // selection is active.
                itemChoice = --itemChoice <= 0 ? 4 : itemChoice;
                redrawHud();
                refreshStatus();
            } else if (keyMatches(keys, 131078)) {
                itemChoice = ++itemChoice > 4 ? 1 : itemChoice;
                redrawHud();
                refreshStatus();
            } else if (keyMatches(keys, 131083)) {
                cycleItem();
                refreshStatus();
            }
            return;
        }
        if (keyMatches(keys, 131083)) {
            heldKey = 0;
            // A pending open, move or swap takes the confirm key first; otherwise it finishes a
            // drag when decoding is done.
            if (!handlePendingDrag()) {
                if (decodeDone) {
                    endDrag(true, true);
                } else {
                    isDragHeld();
                }
            }
            return;
        }
        if (keyMatches(keys, 131106)) {
            selectMenu(2);
            return;
        }
        if (keyMatches(keys, 131102)) {
            selectMenu(4);
            return;
        }
        if (keyMatches(keys, 131104)) {
            selectMenu(8);
            return;
        }
        if (keyMatches(keys, 131108)) {
            selectMenu(16);
            return;
        }
        // Starting a scroll resets the acceleration on that axis and records the press time used
        // for the hold delay.
        if (keyMatches(keys, 131076)) {
            accelX = 0;
            heldKey = 131076;
            keyPressTime = clock;
            scrollLeft(true);
        } else if (keyMatches(keys, 131078)) {
            accelX = 0;
            heldKey = 131078;
            keyPressTime = clock;
            scrollRight(true);
        } else if (keyMatches(keys, 131072)) {
            accelY = 0;
            heldKey = 131072;
            keyPressTime = clock;
            scrollUp(true);
        } else if (keyMatches(keys, 131074)) {
            accelY = 0;
            heldKey = 131074;
            keyPressTime = clock;
            scrollDown(true);
        }
    }

    private static void handleKeyRelease(int keys) {
        if (inputLocked) {
            return;
        }
        if (keyMatches(keys, 131072) || keyMatches(keys, 131074)) {
            accelY = 0;
            heldKey = 0;
        }
        if (keyMatches(keys, 131076) || keyMatches(keys, 131078)) {
            accelX = 0;
            heldKey = 0;
        }
    }

    private static boolean hasPowerUp(int flag) {
        // No power-up is available before level 5; later ones unlock at levels 6, 7 and 8.
        if (level < 5) {
            return false;
        }
        if (flag == 8192 && level < 5) {
            return false;
        }
        if (flag == 16384 && level < 6) {
            return false;
        }
        if (flag == 32768 && level < 7) {
            return false;
        }
        if (flag == 65536 && level < 8) {
            return false;
        }
        if ((readKeyMask(16) & flag) != 0) {
            return true;
        }
        return false;
    }

    private static boolean handlePendingDrag() {
        if (openMode) {
            int cellIdx = clampedIndex(screenToTileX(cursorTileX), screenToTileY(cursorTileY));
            // Only tiles of type 3 or 4 can be opened; on any other tile open mode stays armed,
            // but the key press is still consumed.
            if (tileTypes[cellIdx] == 3 || tileTypes[cellIdx] == 4) {
                byte openedType = tileTypes[cellIdx];
                tileTypes[cellIdx] = 1;
                openMode = false;
                actionArmed = false;
                achievements |= 2;
                opensUsed++;
                spawnWave(tileToScreenX(cursorTileX) + tileOffsetX, tileToScreenY(cursorTileY) + tileOffsetY, (openedType == 3) ? openEffectSprite : breakEffectSprite, 0);
                spawnPickup(tileToScreenX(cursorTileX) + tileOffsetX, tileToScreenY(cursorTileY) + tileOffsetY, 747, 32);
                updateCellConnections(cellIdx);
                addPendingDraw(8, 1);
            }
            return true;
        }
        if (moveMode) {
            movesUsed++;
            moveMode = false;
            actionArmed = false;
            achievements |= 4;
            endDrag(false, true);
            return true;
        }
        if (swapMode) {
            // The first valid selection becomes the swap source; the second one completes the
            // swap.
            if (dragTileX == -1 && dragTileY == -1) {
                if (isDragHeld()) {
                    dragTileX = selectedTileX;
                    dragTileY = selectedTileY;
                }
            } else if (isDragHeld()) {
                int fromIdx = cellIndex(dragTileX, dragTileY);
                int toIdx = cellIndex(selectedTileX, selectedTileY);
                // Choosing the source tile again cancels the swap and sets item 3's charge to 20.
                if (dragTileX == selectedTileX && dragTileY == selectedTileY) {
                    item3Charge = 20;
                    swapMode = false;
                    actionArmed = false;
                    resetTimer();
                    // XOR with -1 inverts 65536, giving a mask that clears that flag.
                    setTileFlag(dragTileX, dragTileY, (65536 ^ -1));
                    return true;
                }
                // Tiles whose bits 3-6 match are not swapped, and swap mode stays active.
                if ((cellValues[fromIdx] & 120) == (cellValues[toIdx] & 120)) {
                    setTileFlag(selectedTileX, selectedTileY, (65536 ^ -1));
                    return true;
                }
                spawnPickup(tileToScreenX(dragTileX) + tileOffsetX, tileToScreenY(dragTileY) + tileOffsetY, 747, 32);
                spawnPickup(tileToScreenX(selectedTileX) + tileOffsetX, tileToScreenY(selectedTileY) + tileOffsetY, 747, 32);
                int swap = cellValues[fromIdx];
                cellValues[fromIdx] = cellValues[toIdx];
                cellValues[toIdx] = swap;
                swapMode = false;
                actionArmed = false;
                achievements |= 8;
                swapsUsed++;
                resetTimer();
                setTileFlag(selectedTileX, selectedTileY, (65536 ^ -1));
                setTileFlag(dragTileX, dragTileY, (65536 ^ -1));
            }
            return true;
        }
        return false;
    }

    private static void highlightNeighbors(int cx, int cy, int mask) {
        int i = 1;
        // Marks a plus shape of radius 2 and the four diagonal neighbours, 13 tiles in all.
        while (i < 3) {
            setTileFlag(cx - i, cy, mask);
            setTileFlag(cx + i, cy, mask);
            setTileFlag(cx, cy - i, mask);
            setTileFlag(cx, cy + i, mask);
            i++;
        }
        setTileFlag(cx, cy, mask);
        setTileFlag(cx + 1, cy + 1, mask);
        setTileFlag(cx + 1, cy - 1, mask);
        setTileFlag(cx - 1, cy + 1, mask);
        setTileFlag(cx - 1, cy - 1, mask);
        // The anchor and selection are taken from the cursor, not from the cx, cy given.
        anchorTileX = cursorTileX;
        anchorTileY = cursorTileY;
        selectedTileX = anchorTileX;
        selectedTileY = anchorTileY;
    }

    private static void updateCombo(int flag) {
        // Only the low 7 bits select the item; a charge counts from its level unlock, and reaching
        // exactly 20 sets an achievement bit.
        switch (flag & 127) {
            case 8:
                if (hasPowerUp(65536)) {
                    item4Charge++;
                    achievements |= item4Charge == 20 ? 16 : 0;
                } else {
                    return;
                }
                break;
            case 16:
                if (hasPowerUp(8192)) {
                    item1Charge++;
                    achievements |= item1Charge == 20 ? 2 : 0;
                } else {
                    return;
                }
                break;
            case 32:
                if (hasPowerUp(16384)) {
                    item2Charge++;
                    achievements |= item2Charge == 20 ? 4 : 0;
                } else {
                    return;
                }
                break;
            case 64:
                if (hasPowerUp(32768)) {
                    item3Charge++;
                    achievements |= item3Charge == 20 ? 8 : 0;
                } else {
                    return;
                }
                break;
        }
        // Any item with at least 20 charges makes the combo available.
        comboReady = item4Charge >= 20 || item1Charge >= 20 || item2Charge >= 20 || item3Charge >= 20;
    }

    private static void moveDraggedPiece() {
        if (!moveMode || (dragTileX == cursorTileX && dragTileY == cursorTileY)) {
            return;
        }
        // The mask for the old position is cleared before the new position is set, so overlapping
        // tiles keep the flag.
        highlightNeighbors(dragTileX, dragTileY, (65536 ^ -1));
        dragTileX = cursorTileX;
        dragTileY = cursorTileY;
        highlightNeighbors(dragTileX, dragTileY, 65536);
    }
}
