import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] rgb_frame;
    private static int PIC_W;
    private static int PIC_H;
    private static byte[] plte_tag = "PLTE".getBytes();
    private static byte[] iend_tag = "IEND".getBytes();
    private static byte[] idat_tag = "IDAT".getBytes();
    private static byte[] buffer = new byte[4096];
    private static byte[] frame_buffer = new byte[80004];
    private static boolean imageLoaded;
    private static boolean[] resourceLoaded;
    private static int currentTrack;
    private static byte[][] soundData;
    private static Player player;
    private static boolean soundInitialized = false;
    private static Font font = Font.getFont(64, 1, 8);
    private static int frameCount;
    private static int lastTick;
    private static int currentTime;
    private static int speedSetting;
    private static int keyStates;
    private static int lastKey;
    private static int keyRepeat;
    private static byte[] progress;
    private static byte[] dataBytes;
    private static short[] dataShorts;
    private static int[] dataInts;
    private static boolean paused;
    private static DataInputStream resourceStream;
    private static String[] texts = new String[134];
    private static int textCount = 0;
    private static Graphics graphics;
    private static boolean repaintPending = false;
    private static int[] menuValues = new int[5];
    private static int screenMode;
    private static int menuIndex;
    private static int menuCount;
    private static int menuTop;
    private static int menuVisible;
    private static int lineHeight;
    private static int textScroll;
    private static int textLines;
    private static int pageCount;
    private static int pageHeight;
    private static int pageWidth;
    private static int pageIndex;
    private static boolean menuActive;
    private static int gameMode;
    private static int achievementShown;
    private static int lastWorld;
    private static int lastLevel;
    private static int lastStage;
    private static boolean soundOn;
    private static int levelStartTime;
    private static boolean loading;
    private static int[] achievementQueue;
    private static String messageText;
    private static int state;
    private static int previousState;
    private static int playMode;
    private static int cursorX;
    private static int cursorY;
    private static int dragX;
    private static int dragY;
    private static int cursorFixedX;
    private static int cursorFixedY;
    private static int velocityX;
    private static int velocityY;
    private static int originX;
    private static int originY;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int softKeyHeight;
    private static boolean overlayShown;
    private static boolean levelReady;
    private static int resultMoves;
    private static int resultScore;
    private static int resultBonus;
    private static int resultTimeBonus;
    private static int achievementCount;
    private static int pathLength;
    private static int pathIndex;
    private static int stateTime;
    private static int messageChoice;
    private static int messageTime;
    private static int[] particleX;
    private static int[] particleY;
    private static int particleHead;
    private static int particleTail;
    private static int particleSpeed;
    private static int particleGravity;
    private static int comboCount;
    private static int comboTimer;
    private static int scrollOffset;
    private static int tutorialId;
    private static int viewCols;
    private static int viewRows;
    private static int viewLeft;
    private static int viewTop;
    private static int scrollCol;
    private static int scrollRow;
    private static int levelNumber;
    private static byte[] levelInfo;
    private static byte[] tiles;
    private static byte[] tileFlags;
    private static short[] tileValues;
    private static int[] rowData;
    private static int[] tileTimers;
    private static int[] levelTimes;
    private static int[] columnData;
    private static byte[] path;
    private static int[] stackBuffer;
    private static byte[] nodeState;
    private static byte[] nodeDir;
    private static byte[] nodeLinks;
    private static boolean moving;
    private static boolean falling;
    private static int moveStep;
    private static int moveCount;
    private static int bombCount;
    private static int timeLimit;
    private static int timeLeft;
    private static int targetY;
    private static int colorCount;
    private static int backgroundImage;
    private static boolean levelFinished;
    private static boolean levelFailed;
    private static int hitCount;
    private static int missCount;
    private static int chainCount;
    private static int shotCount;
    private static int idleTime;
    private static boolean leftBlocked;
    private static boolean rightBlocked;
    private static boolean upBlocked;
    private static boolean downBlocked;
    private static int shakeTime;
    private static int displayedLevel;
    private static int collectedRed;
    private static int collectedGreen;
    private static int collectedBlue;
    private static int collectedYellow;
    private static int collectedPurple;
    private static int collectedOrange;
    private static int collectedWhite;
    private static int collectedGray;
    private static int collectedBlack;
    private static int targetCount;
    private static int bonusCount;
    private static boolean hintShown;
    private static int explosionTime;
    private static boolean frozen;
    private static int freezeTime;
    private static boolean gameOver;
    private static int multiplier;
    private static boolean bonusActive;
    private static int maxSpeed;
    private static int jumpSpeed;
    private static int minSpeed;
    private static int fallSpeed;
    private static int acceleration;
    private static int braking;
    private static int launchSpeed;
    private static int launchAngle;
    private static int pathResourceBase;
    private static int mapResourceBase;
    private static Sprite[] sprites;
    private static Bonus[] bonuses;
    private static Cell[] cells;
    private static int tileWidth;
    private static int tileHeight;
    private static int startX;
    private static int startY;
    private static int viewWidth;
    private static int viewHeight;
    private static int imgTileSet;
    private static int imgBall;
    private static int imgBallShadow;
    private static int imgTile;
    private static int imgEffects;
    private static int imgBackdrop;
    private static int imgBorders;
    private static int imgItems;
    private static int imgIcons;

    // Loads the sound resources once, then prepares the particle buffers and enters the game state.
    private static void startLoading() {
        dataShorts[1757] = 2;
        resetScreen();
        releaseImages(3);
        loadImageGroup(3);
        int index = 0;
        if (!soundInitialized) {
            player = null;
            currentTrack = -1;
            resourceLoaded = new boolean[1];
            soundData = new byte[1][];
            for (int i = 0; i < 1; i++) {
                resourceLoaded[0] = false;
            }
            soundInitialized = true;
        }
        // Sound data is read at most once per run; later calls go straight to the particle setup.
        if (!resourceLoaded[0]) {
            short first = dataShorts[1624];
            short count = dataShorts[1623];
            int offset = dataInts[first + 5];
            try {
                openResource("s", (long) offset);
                for (int entry = first; entry < first + count; entry++) {
                    seekEntry(3, entry);
                    byte type = dataBytes[entry + 1550];
                    int size = dataInts[entry + 17];
                    switch (type) {
                        case 1:
                        case 11:
                            {
                                short slot = dataShorts[entry + 1625];
                                // The slot index comes from the resource table, so two entries
                                // naming the same slot leave only the later one in memory.
                                soundData[slot] = new byte[size];
                                readBytes(0, size, soundData[slot]);
                                break;
                            }
                        default:
                            // entries of other types are skipped
                            for (long left = size; left > 0L; left -= resourceStream.skip(left)) {}
                            break;
                    }
                }
                // Set only after every entry was read; if any read throws, the flag stays false
                // and the whole sound block is read again on the next call.
                resourceLoaded[0] = true;
            } catch (Exception e) {}
        }
        particleX = new int[4000];
        particleY = new int[4000];
        particleHead = 0;
        particleTail = 0;
        // Speeds below are scaled from a 32-pixel tile: each constant times tileWidth, shifted
        // right by 5. With tileWidth 32, particleSpeed is 150 and particleGravity is 4; with
        // tileWidth 16 they halve to 75 and 2.
        particleSpeed = 150 * tileWidth >> 5;
        particleGravity = 4 * tileWidth >> 5;
        resetFrameTimer();
        setState(9);
        if (!overlayShown) {
            setCommandMode(0, true);
        }
        levelReady = true;
        loading = false;
    }

    /**
     * True when any of the bits in the constant mask are set in the given flags.
     */
    private static boolean hasLevelFlag(int flags) {
        if (testFlags(flags, 196616)) {
            return true;
        }
        return false;
    }

    private static void initGameMode(int mode) {
        switch (mode) {
            case 5:
                prepareState(mode);
                setState(1);
                return;
            case 6:
                {
                    byte world = progress[7];
                    // The level number packs the world into the bits above the low three, so world
                    // 1 with progress[8] of 2 gives level 10.
                    levelNumber = (world << 3) + progress[8];
                    sprites = new Sprite[25];
                    for (int i = 0; i < 25; i++) {
                        sprites[i] = new Sprite();
                    }
                    loadImageGroup(9);
                    releaseImages(4);
                    byte selectedWorld = world;
                    switch (world) {
                        case 0:
                            pathResourceBase = 21;
                            mapResourceBase = 13;
                            break;
                        case 1:
                            pathResourceBase = 37;
                            mapResourceBase = 29;
                            break;
                        case 2:
                            pathResourceBase = 53;
                            mapResourceBase = 45;
                            break;
                        case 3:
                            pathResourceBase = 69;
                            mapResourceBase = 61;
                            break;
                        default:
                            break;
                    }
                    switch (world) {
                        case 0:
                            loadImageGroup(11);
                            colorCount = 4;
                            levelInfo = loadBytes(6, 0, 14, (byte[]) null);
                            backgroundImage = 829;
                            imgBall = 779;
                            imgBallShadow = 780;
                            imgTile = 796;
                            imgTileSet = 768;
                            imgEffects = 797;
                            loadImageGroup(10);
                            imgBackdrop = 760;
                            imgBorders = 810;
                            imgItems = 819;
                            imgIcons = 828;
                            break;
                        case 1:
                            loadImageGroup(13);
                            colorCount = 6;
                            levelInfo = loadBytes(7, 0, 18, (byte[]) null);
                            backgroundImage = 899;
                            imgBall = 849;
                            imgBallShadow = 850;
                            imgTile = 866;
                            imgTileSet = 838;
                            imgEffects = 867;
                            loadImageGroup(12);
                            imgBackdrop = 830;
                            imgBorders = 880;
                            imgItems = 889;
                            imgIcons = 898;
                            break;
                        case 2:
                            loadImageGroup(15);
                            colorCount = 6;
                            levelInfo = loadBytes(8, 0, 18, (byte[]) null);
                            backgroundImage = 969;
                            imgBall = 919;
                            imgBallShadow = 920;
                            imgTile = 936;
                            imgTileSet = 908;
                            imgEffects = 937;
                            loadImageGroup(14);
                            imgBackdrop = 900;
                            imgBorders = 950;
                            imgItems = 959;
                            imgIcons = 968;
                            break;
                        case 3:
                            loadImageGroup(17);
                            colorCount = 6;
                            levelInfo = loadBytes(9, 0, 18, (byte[]) null);
                            backgroundImage = 1031;
                            imgBall = 989;
                            imgBallShadow = 990;
                            imgTile = 998;
                            imgTileSet = 978;
                            imgEffects = 999;
                            loadImageGroup(16);
                            imgBackdrop = 970;
                            imgBorders = 1012;
                            imgItems = 1021;
                            imgIcons = 1030;
                            break;
                        default:
                            break;
                    }
                    int level;
                    displayedLevel = level = levelNumber;
                    targetCount = 1;
                    // Each resource descriptor is three ints starting at dataInts[29]. (level - 1)
                    // % 8 picks one of eight per-world resources, so levels 1 and 9 of a world
                    // share path and map data, and level 0 gives index -1.
                    path = loadBytes(dataInts[29 + (pathResourceBase + (level - 1) % 8) * 3], dataInts[29 + ((pathResourceBase + (level - 1) % 8) * 3 + 1)],
                            dataInts[29 + ((pathResourceBase + (level - 1) % 8) * 3 + 2)], (byte[]) null);
                    tiles = new byte[10000];
                    byte[] packed;
                    byte[] packedRef = packed = loadBytes(dataInts[29 + (mapResourceBase + (level - 1) % 8) * 3], dataInts[29 + ((mapResourceBase + (level - 1) % 8) * 3 + 1)],
                            dataInts[29 + ((mapResourceBase + (level - 1) % 8) * 3 + 2)], (byte[]) null);
                    int length = packed.length;
                    int start = 0;
                    byte[] source = packedRef;
                    int pos = 0;
                    int out = 0;
                    // run-length decoding: a byte with the high bit set gives a run count for the next byte
                    while (pos < length) {
                        // The mask keeps the head in 0..255 so the high-bit test works on Java's
                        // signed bytes.
                        int head = source[pos + 0] & 0xff;
                        pos++;
                        int value = head;
                        int run = 1;
                        // Example: bytes 0x85 0x02 give five tiles of value 2, while a lone 0x03
                        // gives one tile of value 3. A run count of zero (0x80) writes nothing but
                        // still uses up the value byte.
                        if ((head & 0x80) == 128) {
                            run = head & 0x7f;
                            value = source[pos + 0];
                            pos++;
                        }
                        // Output stops at 10000 tiles; extra runs are read and dropped, and a
                        // short stream leaves the remaining tiles at 0.
                        for (; run > 0 && out < 10000; out++, run--) {
                            tiles[out] = (byte) value;
                        }
                    }
                    levelTimes = loadInts(5, 0, 128, (int[]) null);
                    nodeLinks = new byte[196];
                    nodeState = new byte[196];
                    nodeDir = new byte[196];
                    tileFlags = new byte[tiles.length];
                    tileValues = new short[tiles.length];
                    rowData = new int[196];
                    columnData = new int[196];
                    tileTimers = new int[tiles.length];
                    stackBuffer = new int[32];
                    cells = new Cell[tiles.length];
                    // levelNumber must be at least 1 here, or levelTimes is read at index -1.
                    timeLeft = levelTimes[level - 1];
                    int bonusTotal = 0;
                    for (int cell = 0; cell < tileValues.length; cell++) {
                        int cost = 511;
                        switch (tiles[cell]) {
                            case 3:
                            case 4:
                                // Target tiles fall through to the plain-tile branch, so they also
                                // get a random colour and zero cost. targetCount starts at 1, so
                                // it is one more than the number of these tiles.
                                targetCount++;
                            case 1:
                            case 2:
                            case 15:
                                cost = 0;
                                tileValues[cell] = (short) randomColor();
                                break;
                            case 5:
                                tileValues[cell] = 0;
                                break;
                            case 6:
                                cost = 0;
                                tileValues[cell] = 4;
                                // Types 6 and 7 are rewritten to type 3 but do not raise
                                // targetCount, because the increment sits only under cases 3 and
                                // 4.
                                tiles[cell] = 3;
                                break;
                            case 7:
                                cost = 0;
                                tileValues[cell] = (short) (randomColor() | 1 | 0x80);
                                tiles[cell] = 3;
                                break;
                            case 8:
                                // Bonus tiles become plain type 1. The value keeps 1 in the low
                                // bits and a bonus pattern from bit 8 up; types 12 to 14 count two
                                // or four bonuses, matching how many pattern bits they set.
                                tileValues[cell] = 257;
                                tiles[cell] = 1;
                                cost = 0;
                                bonusTotal++;
                                break;
                            case 9:
                                tileValues[cell] = 513;
                                tiles[cell] = 1;
                                cost = 0;
                                bonusTotal++;
                                break;
                            case 10:
                                tileValues[cell] = 1025;
                                tiles[cell] = 1;
                                cost = 0;
                                bonusTotal++;
                                break;
                            case 11:
                                tileValues[cell] = 2049;
                                tiles[cell] = 1;
                                cost = 0;
                                bonusTotal++;
                                break;
                            case 12:
                                tileValues[cell] = 769;
                                tiles[cell] = 1;
                                cost = 0;
                                bonusTotal += 2;
                                break;
                            case 13:
                                tileValues[cell] = 3073;
                                tiles[cell] = 1;
                                cost = 0;
                                bonusTotal += 2;
                                break;
                            case 14:
                                tileValues[cell] = 3841;
                                tiles[cell] = 1;
                                cost = 0;
                                bonusTotal += 4;
                                break;
                            // Type 17 takes cost 0 and falls into default, so its value is 0 but
                            // it stays passable. Every other unlisted type keeps cost 511.
                            case 17:
                                cost = 0;
                            default:
                                tileValues[cell] = 0;
                                break;
                        }
                        cells[cell] = new Cell();
                        cells[cell].pathCost = (short) cost;
                    }
                    // The bonus array is sized from the tile scan, so it has to be built after
                    // that loop.
                    bonuses = new Bonus[bonusTotal];
                    for (int n = 0; n < bonusTotal; n++) {
                        bonuses[n] = new Bonus();
                        bonuses[n].state = 0;
                        bonuses[n].timer = 0;
                    }
                    setTileSize(imageWidth(imgTile), imageHeight(imgTile));
                    loadSpriteSet(18);
                    maxSpeed = 2000 * tileWidth >> 5;
                    acceleration = 800 * tileWidth >> 5;
                    braking = 1000 * tileWidth >> 5;
                    jumpSpeed = 1300 * tileWidth >> 5;
                    minSpeed = 10 * tileWidth >> 5;
                    fallSpeed = 1500 * tileWidth >> 5;
                    launchSpeed = 2000 * tileWidth >> 5;
                    int spanX;
                    // The visible grid is the integer division of the view span by the tile size,
                    // so a partial column or row is not counted.
                    viewCols = (spanX = viewWidth - viewLeft) / tileWidth;
                    int spanY;
                    viewRows = (spanY = viewHeight - viewTop) / tileHeight;
                    updateCamera();
                    cursorX = startX + originX;
                    cursorY = startY + originY;
                    // The cursor is also kept in 24.8 fixed point; a pixel value of 10 is stored
                    // as 2560.
                    cursorFixedX = cursorX << 8;
                    cursorFixedY = cursorY << 8;
                    velocityX = 0;
                    velocityY = 0;
                    moving = false;
                    moveCount = 0;
                    moveStep = 0;
                    hitCount = 0;
                    missCount = 0;
                    chainCount = 0;
                    shotCount = 0;
                    downBlocked = false;
                    leftBlocked = false;
                    rightBlocked = false;
                    upBlocked = false;
                    shakeTime = 0;
                    levelFinished = false;
                    targetY = originY;
                    explosionTime = 0;
                    bombCount = 0;
                    falling = false;
                    levelFailed = false;
                    frozen = false;
                    bonusActive = false;
                    freezeTime = 0;
                    collectedRed = 0;
                    collectedGreen = 0;
                    collectedBlue = 0;
                    collectedYellow = 0;
                    collectedPurple = 0;
                    collectedOrange = 0;
                    collectedWhite = 0;
                    collectedGray = 0;
                    collectedBlack = 0;
                    bonusCount = 0;
                    resetEffects();
                    gameOver = false;
                    multiplier = 1;
                    comboCount = 0;
                    comboTimer = 0;
                    hintShown = false;
                    dragX = 0;
                    dragY = 0;
                    launchAngle = 0;
                    idleTime = 0;
                    int cols;
                    int rows;
                    scrollTo((cols = viewCols) + scrollCol, (rows = viewRows) + scrollRow);
                    initBoard();
                    resetCounters();
                    resetAnimations();
                    setCursor(0);
                    resetFrameTimer();
                    playTrack(9, 0);
                    setState(14);
                    achievementCount = 0;
                    achievementShown = 0;
                    // Clears all 15 queue slots, the same range unlockAchievement searches.
                    for (int i = 0; i < 15; i++) {
                        achievementQueue[i] = 0;
                    }
                    break;
                }
            default:
                break;
        }
    }

    private static void setState(int newState) {
        previousState = state;
        state = newState;
        overlayShown = false;
        switch (state) {
            case 1:
                prepareState(state);
                playMode = 1;
                if (isLocked(2)) {
                    openTutorial(tutorialId);
                    return;
                }
                break;
            case 2:
                {
                    setCommandMode(0, true);
                    playMode = 2;
                    resetCounters();
                    computeTarget();
                    // Only the first ten levels set a progress flag. The shift puts level 1 at bit
                    // 9 (512), level 2 at bit 10, and so on.
                    if ((progress[7] << 3) + progress[8] < 10) {
                        setProgressFlag(512 << (progress[7] << 3) + progress[8] - 1);
                    }
                    // the time limit is scaled by the speed setting, clamped to 30..80
                    if (speedSetting < 30) {
                        // timeLeft is taken as seconds and becomes milliseconds scaled by
                        // setting/40. Example: 60 seconds at setting 40 gives 60000; at setting 80
                        // it gives 120000. Values beyond the 30..80 range use the nearer bound.
                        timeLeft = timeLeft * 1000 * 30 / 40;
                    } else if (speedSetting > 80) {
                        timeLeft = timeLeft * 1000 * 80 / 40;
                    } else {
                        timeLeft = timeLeft * 1000 * speedSetting / 40;
                    }
                    // If the scaled time is zero or less, the raw seconds from levelTimes are used
                    // instead, with no millisecond scaling.
                    if (timeLeft <= 0 && levelNumber > 0) {
                        timeLeft = levelTimes[levelNumber - 1];
                    }
                    // timeLimit keeps the starting amount so the result code can compare it with
                    // what is left.
                    timeLimit = timeLeft;
                    levelStartTime = currentTime;
                    return;
                }
            case 9:
                // Entering state 9 builds the mode given by progress[4]. Mode 6 ends by setting
                // state 14, so this switch is entered again in turn.
                initGameMode(progress[4]);
                return;
            case 10:
            case 11:
                if (lastWorld == 1 && lastLevel == 10 && lastStage == 2) {
                    unlockAchievement(52);
                }
                if (lastWorld == 3 && lastLevel == 10 && lastStage == 2) {
                    unlockAchievement(53);
                }
                saveProgress();
                showNotice(texts[25]);
                return;
            case 12:
                showMessageBox();
                break;
            case 13:
                if (levelFinished) {
                    saveProgress();
                    return;
                }
                break;
            case 14:
                {
                    byte firstX = path[0];
                    byte firstY = path[1];
                    byte firstXCopy = firstX;
                    startX = cellToX(firstX);
                    startY = cellToY(firstY);
                    // The path is stored as x,y byte pairs. A 10-byte path has 5 points and
                    // pathLength 4; the first point is the start and the second is the first move
                    // target.
                    pathLength = (path.length >> 1) - 1;
                    pathIndex = 0;
                    targetY = originX + 2;
                    moveTo(path[2], path[3], pathIndex == pathLength - 1);
                    return;
                }
            case 15:
                stateTime = currentTime;
                return;
            default:
                break;
        }
    }

    private static void drawFrame(int x, int y, int width, int height) {
        for (int i = 0; i < 3; i++) {
            graphics.setColor(3220504);
            graphics.drawRect(x + i, y + i, width - 1 - (i << 1), height - 1 - (i << 1));
        }
    }

    private static void showMessageBox() {
        boxWidth = 180;
        // Centred on a 240x320 screen: a box 180 wide sits at x 30, and its vertical centring
        // leaves out the soft-key strip.
        boxX = 240 - boxWidth >> 1;
        boxHeight = 213;
        boxY = 320 - softKeyHeight - boxHeight >> 1;
        layoutTextBox(3, messageText, boxX, boxY, boxWidth, boxHeight, 7, 7, 0, true);
        // When the text needs paging or scrolling, it is laid out again in a shorter box (52
        // pixels less, moved down 26) to leave room for the controls.
        if (pageIndex > 0 || textScroll > 0 || pageIndex < pageCount - 1) {
            layoutTextBox(3, messageText, boxX, boxY + 10 + 16, boxWidth, boxHeight - 52, 7, 7, 0, true);
        }
        setCommandMode(-1, true);
        overlayShown = true;
    }

    // Queues an achievement (ids 50..63) unless it is already queued or stored in save slot 12.
    private static void unlockAchievement(int id) {
        for (int i = 0; i <= 14; i++) {
            if (achievementQueue[i] == id) {
                return;
            }
        }
        // Save slot 12 holds one bit per achievement from id 50 upward, so id 63 uses bit 13. Ids
        // below 50 would give a negative shift.
        if ((getSaveValue(12) & 1 << id - 50) != 0) {
            return;
        }
        // The bit is written at queue time, so an id is never queued twice, even after the queue
        // entry is shown.
        achievementQueue[achievementCount] = id;
        achievementCount++;
        setSaveValue(12, getSaveValue(12) | 1 << id - 50);
        // The queue is a ring of 15. A sixteenth unlock before any are shown overwrites slot 0.
        achievementCount %= 15;
    }

    private static void recordLevelResult(int score, int bonus, int firstCount, int secondCount, int thirdCount, int fourthCount, int maxChain, int maxCombo, int moves, int secondsLeft, int accuracy) {
        // These counters are bytes, so repeated large additions wrap past 127 into negative values
        // and no longer meet the >= 5 checks.
        progress[24] = (byte) (progress[24] + firstCount);
        progress[25] = (byte) (progress[25] + secondCount);
        progress[26] = (byte) (progress[26] + thirdCount);
        progress[27] = (byte) (progress[27] + fourthCount);
        setSaveValue(28, getSaveValue(28) + bonus);
        setSaveValue(20, currentTime - levelStartTime);
        resultMoves = moves;
        resultScore = score;
        // Each remaining second is worth 50 points; 12 seconds gives 600.
        resultTimeBonus = secondsLeft * 50;
        resultBonus = bonus;
        if (resultMoves >= 12) {
            unlockAchievement(50);
        }
        if (score >= 50000) {
            unlockAchievement(51);
        }
        if (lastWorld == 1 && lastLevel == 9) {
            unlockAchievement(52);
        }
        if (lastWorld == 3 && lastLevel == 9) {
            unlockAchievement(53);
        }
        if (gameMode == 2 && firstCount == 0 && secondCount == 0 && thirdCount == 0 && fourthCount == 0) {
            unlockAchievement(58);
        }
        if (progress[24] >= 5) {
            unlockAchievement(54);
        }
        if (progress[25] >= 5) {
            unlockAchievement(55);
        }
        if (progress[26] >= 5) {
            unlockAchievement(56);
        }
        if (progress[27] >= 5) {
            unlockAchievement(57);
        }
        if (getSaveValue(28) >= 2000) {
            unlockAchievement(63);
        }
        if (accuracy >= 90) {
            unlockAchievement(60);
        }
        if (maxCombo >= 20) {
            unlockAchievement(61);
        }
        if (maxChain >= 20) {
            unlockAchievement(62);
        }
        // True when no more than half the limit was used. timeLimit * 50 can overflow int for very
        // large limits.
        if (gameMode == 3 && timeLimit - timeLeft <= timeLimit * 50 / 100) {
            unlockAchievement(59);
        }
    }

    private static void drawBorder() {
        for (int x = 0; x < 240; x += 45) {
            drawImage(585, x, 320, 36, 0);
        }
        for (int x = 0; x < 240; x += 16) {
            drawImage(592, x, 303, 36, 0);
        }
        drawImage(588, 0, 246, 20, 0);
        drawImage(590, 240, 246, 24, 0);
        int left = 16;
        int right = 208;
        // The top edge is filled from both ends toward the middle, so an odd span overlaps at the
        // centre and needs no separate end piece.
        while (left <= 120) {
            drawImage(593, left, 0, 20, 0);
            drawImage(593, right, 0, 20, 0);
            left += 16;
            right -= 16;
        }
        int top = 16;
        int bottom = 230;
        // The sides are drawn the same way, with the left column at x 0 and the right at x 235.
        while (top < 160) {
            drawImage(589, 0, top, 20, 0);
            drawImage(589, 0, bottom, 20, 0);
            drawImage(591, 235, top, 20, 0);
            drawImage(591, 235, bottom, 20, 0);
            top += 16;
            bottom -= 16;
        }
        drawImage(586, 0, 230, 20, 0);
        drawImage(587, 224, 230, 20, 0);
        drawImage(594, 0, 0, 20, 0);
        drawImage(595, 224, 0, 20, 0);
    }

    private static int toSlotIndex(int value) {
        // Values 1 to 4 map to 0 to 3, and from 5 upward one extra is subtracted, so 6 maps to 4.
        // A 5 becomes 3, the same as 4.
        if (value < 5) {
            return value - 1;
        }
        return value - 2;
    }

    private static void showMessage(String text, int id) {
        messageChoice = -1;
        messageTime = currentTime;
        messageText = text;
        setState(12);
    }

    private static void closeMessage() {
        velocityX = 0;
        velocityY = 0;
        scrollOffset = 0;
        // State is restored directly, not through setState, so the earlier state's entry steps do
        // not run again and previousState stays as it was.
        state = previousState;
        overlayShown = false;
        shakeTime = 0;
        messageChoice = -1;
        setCommandMode(0, true);
        redrawAll();
    }

    // True when none of the given bits is set in save slot 16; 4194307 stands for the current world's bit.
    private static boolean isLocked(int mask) {
        int unlocked = getSaveValue(16);
        if (mask == 4194307) {
            // The chained conditions replace the marker with the bit for world 0 to 3: 32, 128, 64
            // or 256. For any other world the marker value itself is tested as the mask.
            int worldMask0 = progress[7] == 0 ? 32 : mask;
            int worldMask2 = progress[7] == 2 ? 64 : worldMask0;
            int worldMask1 = progress[7] == 1 ? 128 : worldMask2;
            mask = progress[7] == 3 ? 256 : worldMask1;
        }
        if ((unlocked & mask) == 0) {
            return true;
        }
        return false;
    }
}
