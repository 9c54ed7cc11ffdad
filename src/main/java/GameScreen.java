import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] crcTable;

	private static int crc;

	private static int pngLength;

	private static int pngSize;

	private static byte[] IHDR = "IHDR".getBytes();

	private static byte[] PLTE = "PLTE".getBytes();

	private static byte[] tRNS = "tRNS".getBytes();

	private static byte[] IEND = "IEND".getBytes();

	private static byte[] IDAT = "IDAT".getBytes();

	private static short[][] palettes;

	private static boolean paletteLoaded = false;

	private static byte[] chunkData = new byte[4096];

	private static byte[] pngBuffer = new byte[80004];

	private static int paletteIndex;

	private static boolean transposed;

	private static int imageWidth;

	private static int imageHeight;

	private static byte[] pixelCopy = new byte[80004];

	private static int pixelStart;

	private static Image[] images = new Image[1048];

	private static int[] imageTransforms = new int[1048];

	private static int pixelOffset;

	private static boolean[] soundBankLoaded;

	private static int currentSound;

	private static byte[][] soundData;

	private static PlayerListener playerListener = new SoundListener();

	private static Player player;

	private static VolumeControl volumeControl;

	private static boolean soundReady = false;

	private static Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

	private static Font mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	private static Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

	private static Font smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private static int lastFontId = -1;

	private static int lastFontFrame = -1;

	private static Graphics lastFontGraphics = null;

	private static int clipX;

	private static int clipY;

	private static int clipW;

	private static int clipH;

	private static int frameCount;

	private static int appTime;

	private static int playTime;

	private static int frameDelta;

	private static boolean blinkOn;

	private static int lastBlinkTime;

	private static boolean sleeping;

	private static int rawTime;

	private static int prevAppTime;

	private static int frameSampleCount;

	private static int avgFrameInterval;

	private static int timeBase;

	private static int[] recentFrameTimes = new int[4];

	private static byte[] saveData;

	private static byte[] byteTable;

	private static short[] shortTable;

	private static int[] intTable;

	private static boolean loadingHintEnabled;

	private static boolean initDone;

	private static byte savedVolume;

	private static boolean layoutBusy;

	private static int loadingDots;

	private static DataInputStream input;

	private static String[] texts = new String[134];

	private static int[] keyQueueCodes = new int[20];

	private static boolean[] keyDown = new boolean[110];

	private static boolean[] keyQueuePressed = new boolean[20];

	private static int keyQueueCount = 0;

	private static boolean keyEventPending;

	private static Graphics screenGraphics;

	private static boolean paintRequested = false;

	private static boolean paintDone;

	private static boolean gameInProgress;

	private static boolean inGame;

	private static boolean loadingHintShowing;

	public static boolean paused;

	private static boolean repaintNeeded;

	private static GameMidlet midlet;

	public static Thread gameThread;

	private static GameScreen instance;

	private static int lastKeyTime;

	private static Object idleLock = new Object();

	private static boolean idleSleepAllowed;

	private static boolean startRequested;

	private static boolean splashShowing;

	private static boolean confirmShowing;

	private static boolean splashArmed;

	private static boolean fontsMeasured;

	private static int confirmItem;

	private static String confirmText;

	private static int[] menuStack = new int[5];

	private static int[] menuCursorStack = new int[5];

	private static int[] menuItems = new int[8];

	private static int menuDepth;

	private static int menuCursor;

	private static int menuItemCount;

	private static int menuType;

	private static int menuTitle;

	private static int menuScroll;

	private static int pendingMenu;

	private static int resumeMenu;

	private static int menuVisibleRows;

	private static int menuCursorY;

	private static int confirmPage;

	private static int textScroll;

	private static int scrollFrom;

	private static int scrollDuration;

	private static int scrollStartTime;

	private static int scrollDistance;

	private static int scrollVelocity;

	private static int scrollDecayAccum;

	private static int textScrollMode;

	private static int savedScrollMode;

	private static int rememberedScrollMode;

	private static String layoutText;

	private static short[] textRuns = new short[1500];

	private static short[] lineOffsets = new short[250];

	private static short[] inlineImages = new short[80];

	private static int textRunLength;

	private static int inlineImageLength;

	private static int scrollLineCount;

	private static int lineCount;

	private static int textViewHeight;

	private static int textTotalHeight;

	private static int layoutMode;

	private static int relayoutMode;

	private static int linesPerPage;

	private static int textPageCount;

	private static int maxTopLine;

	private static int relayoutFont;

	private static int relayoutWidth;

	private static int relayoutHeight;

	private static String relayoutText;

	private static boolean relayoutCentered;

	private static int textBoxX;

	private static int textBoxY;

	private static int textBoxW;

	private static int textBoxH;

	private static int textX;

	private static int textY;

	private static int widestLine;

	private static int textFont;

	private static int topLine;

	private static boolean textLayoutReady;

	private static Random rng;

	private static int selectedWorld;

	private static int selectedRow;

	private static int cardIndex;

	private static int helpPage;

	private static int storyPage;

	private static int endingPage;

	private static int unlockedWorld;

	private static int reachedRow;

	private static int rowKind;

	private static int bandSteps;

	private static int bandMargin;

	private static int splashStage;

	private static int splashTimer;

	private static int progressOutcome;

	private static int panelTextX;

	private static int panelTextY;

	private static int panelTextW;

	private static int panelTextH;

	private static int pickerSlideX;

	private static int pickerSlideTime;

	private static int pickerSliding;

	private static int leftArrowHitX;

	private static int rightArrowHitX;

	private static boolean slideForward;

	private static int arrowsDrawnMask;

	private static int rowBandWidth;

	private static int rowCenterX;

	private static int pickerBob;

	private static int pickerBobTime;

	private static int levelStartTime;

	private static boolean menuMusicStarted;

	private static int menuBarPadding;

	private static int titleOverflow;

	private static int sliderWidth;

	private static String screenTitle;

	private static boolean pickerLocked;

	private static int statRevealStartTime;

	private static int statRevealIndex;

	private static int[] achievementQueue;

	private static boolean slideActive;

	private static int slideBgOffset;

	private static int slideOffset;

	private static int slideOutX;

	private static int slideInX;

	private static int slideContentOffsetX;

	private static boolean slideSecondHalf;

	private static boolean slideBackward;

	private static int widestWorldName;

	private static int sliderBarWidth;

	private static String messageText;

	private static int gameState;

	private static int previousGameState;

	private static int playMode;

	private static int cameraCenterX;

	private static int cameraCenterY;

	private static int cursorBoardX;

	private static int cursorBoardY;

	private static int cursorScreenX;

	private static int cursorScreenY;

	private static int sceneScreenX;

	private static int sceneScreenY;

	private static int cameraMaxFx;

	private static int cameraMaxFy;

	private static int cameraMinFx;

	private static int cameraMinFy;

	private static int cursorMaxFx;

	private static int cursorMaxFy;

	private static int cursorMinFx;

	private static int cursorMinFy;

	private static int cameraFx;

	private static int cameraFy;

	private static int scrollStep;

	private static int scrollVelocityX;

	private static int scrollVelocityY;

	private static int scrollAccelStep;

	private static int cursorFx;

	private static int cursorFy;

	private static int panelWidth;

	private static int panelHeight;

	private static int panelX;

	private static int panelY;

	private static int halfPanelWidth;

	private static int halfPanelHeight;

	private static int msgBoxX;

	private static int msgBoxY;

	private static int msgBoxW;

	private static int msgBoxH;

	private static int footerInsetX;

	private static int footerHeight;

	private static boolean messageBoxShown;

	private static boolean levelEntered;

	private static int resultMoves;

	private static int resultScore;

	private static int resultBonus;

	private static int resultTimeBonus;

	private static short[] sineTable;

	private static int cosIndex;

	private static int sinIndex;

	private static int lastLoadingHintTime;

	private static int loadingBarOffset;

	private static int achievementCount;

	private static int pathLength;

	private static int pathIndex;

	private static int stateEnterTime;

	private static int messageDuration;

	private static int messageStartTime;

	private static int leftSoftKey;

	private static int rightSoftKey;

	private static int[] activeObjects;

	private static int[] objectPoolA;

	private static int[] objectPoolB;

	private static int poolCursorA;

	private static int poolCursorB;

	private static int particleSpread;

	private static int particleGravity;

	private static int orbit8Countdown;

	private static int orbit4Countdown;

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

	private static boolean flightActive;

	private static int rotatedX;

	private static int rotatedY;

	private static int blinkCounter;

	private static int blinkDelay;

	private static int heldDirections;

	private static int cursorMargin;

	private static int aimCursorImage;

	private static int hintTargetX;

	private static int hintTargetY;

	private static int hintCenterX;

	private static int hintCenterY;

	private static boolean hintActive;

	private static boolean objectsLoaded;

	private static int sceneMode;

	private static int sceneCursorSprite;

	private static int targetOverlayImage;

	private static int objectCount;

	private static int objectsLeft;

	private static int flyingObjectIndex;

	private static boolean sceneDone;

	private static boolean targetInRange;

	private static int sceneImage;

	private static int halfCursorMargin;

	private static int targetBlinkTime;

	private static boolean targetBlinkOn;

	private static int[] objectTable;

	private static int[] panelIconTable;

	private static Actor[] actors;

	private static int cursorCol;

	private static int cursorRow;

	private static int chainStartCol;

	private static int chainStartRow;

	private static int chainEndCol;

	private static int chainEndRow;

	private static int chainLength;

	private static int regionLeftPx;

	private static int regionTopPx;

	private static int regionRightPx;

	private static int regionBottomPx;

	private static int regionCol;

	private static int regionRow;

	private static int fallStep;

	private static int levelNumber;

	private static byte[] worldInfo;

	private static byte[] mapTileTypes;

	private static byte[] connectionMasks;

	private static short[] mapCellValues;

	private static int[] regionCells;

	private static int[] visitStamps;

	private static int[] levelTimes;

	private static int[] regionCellFall;

	private static byte[] introPath;

	private static int[] regionTable;

	private static byte[] regionVisitDirs;

	private static byte[] chainOrder;

	private static byte[] cellPhase;

	private static boolean chainActive;

	private static boolean corridorWalk;

	private static boolean revealWaveRunning;

	private static int corridorCell;

	private static int regionInsetX;

	private static int regionInsetY;

	private static int keyPressTime;

	private static int regionPixelWidth;

	private static int regionPixelHeight;

	private static int regionCols;

	private static int regionRows;

	private static int flyingBlockCount;

	private static int heldScrollKey;

	private static int levelEndTime;

	private static int exitViewCol;

	private static int exitViewRow;

	private static int exitArrowWobbleX;

	private static int exitArrowWobbleY;

	private static int exitArrowTransform;

	private static boolean exitArrowWobbleXOn;

	private static boolean exitArrowWobbleYOn;

	private static int exitArrowX;

	private static int exitArrowY;

	private static int exitArrowSprite;

	private static int levelTimeTotal;

	private static int levelTimeLeft;

	private static int timeBarFill;

	private static int secondAccumulator;

	private static int goalOffsetIndex;

	private static int goalOverlaySprite;

	private static int arrowStep;

	private static boolean exitReached;

	private static boolean exitBurstPlayed;

	private static int openCharge;

	private static int moveCharge;

	private static int swapCharge;

	private static int shuffleCharge;

	private static int lastChainTime;

	private static boolean openModeActive;

	private static boolean moveModeActive;

	private static boolean swapModeActive;

	private static boolean anyChargeFull;

	private static int powerTileCol;

	private static int powerTileRow;

	private static int itemSlot1X;

	private static int itemSlot2X;

	private static int itemSlot3X;

	private static int itemSlot4X;

	private static int itemSlotY;

	private static int slotBlinkTime;

	private static boolean slotBlinkOn;

	private static int selectedItem;

	private static int selectedItemX;

	private static int displayedLevel;

	private static int score;

	private static int bannerStartTime;

	private static int blocksCleared;

	private static int opensUsed;

	private static int movesUsed;

	private static int swapsUsed;

	private static int shufflesUsed;

	private static int specialCellsHit;

	private static int longestChain;

	private static int statMoves;

	private static int lockTargets;

	private static int locksOpened;

	private static boolean bannerVisible;

	private static String bannerText;

	private static int cursorSprite;

	private static int cursorIdleSeconds;

	private static int cursorBlinkTime;

	private static int cursorBlinkPhase;

	private static int itemReadyBits;

	private static boolean timeLowBlinkOn;

	private static int timeLowBlinkTime;

	private static int chainScanDepth;

	private static boolean chainExists;

	private static int idleSeconds;

	private static int wobbleTimer;

	private static boolean goalOnScreen;

	private static int flingSpeed;

	private static int scrollSpeed;

	private static int scrollAccel;

	private static int maxScrollSpeed;

	private static int arrowSpeed;

	private static int arrowAccel;

	private static int tileFallSpeed;

	private static int lastTrailSpawnTime;

	private static int pathDescBase;

	private static int mapDescBase;

	private static boolean orbitMarkersAlive;

	private static Effect[] effects;

	private static Element[] elements;

	private static Node[] nodes;

	private static int tileWidth = 32;

	private static int tileHeight;

	private static int halfTileW;

	private static int halfTileH;

	private static int mapCols;

	private static int mapRows;

	private static int mapCellCount;

	private static int mapPixelWidth;

	private static int mapPixelHeight;

	private static int cameraX;

	private static int cameraY;

	private static int viewportPixelW;

	private static int viewportPixelH;

	private static int gridCols;

	private static int gridRows;

	private static int startPixelX;

	private static int startPixelY;

	private static int goalCol;

	private static int goalRow;

	private static int firstVisibleRowY;

	private static int firstVisibleCol;

	private static int firstVisibleRow;

	private static int goalScreenX;

	private static int goalScreenY;

	private static int tileAnimFrame;

	private static int tileAnimTime;

	private static int flingProgress;

	private static int flingDistance;

	private static boolean flinging;

	private static int camFromX;

	private static int camToX;

	private static int camFromY;

	private static int camToY;

	private static int flingTolerance;

	private static boolean camScrollingX;

	private static boolean camScrollingY;

	private static int camScrollProgressX;

	private static int camScrollDistanceX;

	private static int camScrollProgressY;

	private static int camScrollDistanceY;

	private static int camLastTargetX;

	private static int camLastTargetY;

	private static int tileSetBase;

	private static int wallSprite;

	private static int openTileAnimBase;

	private static int stoneSprite;

	private static int decorSpriteBase;

	private static int blockSpriteBase;

	private static int unlockEffectSprite;

	private static int crackEffectSprite;

	private static int goalSprite;

	private static int goalRight;

	private static int goalLeft;

	private static int goalBottom;

	private static int goalTop;

	// CRC-32 over the given bytes, the table is built on first use
	private static void updateCrc(byte[] data, int length) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int value = n;
				for (int bit = 0; bit < 8; bit++) {
					if ((value & 1) != 0) {
						value = 0xedb88320 ^ value >>> 1;
					} else {
						value >>>= 1;
					}
				}
				crcTable[n] = value;
			}
		}
		for (int i = 0; i < length; i++) {
			// Standard reflected CRC-32 step: one table lookup per byte, the byte masked to 0..255
			// so sign extension cannot index out of range.
			crc = crcTable[(crc ^ data[i]) & 0xff] ^ crc >>> 8;
		}
	}

	private static void putChunkInt(int offset, int value) {
		chunkData[offset] = (byte) (value >> 24);
		chunkData[offset + 1] = (byte) (value >>> 16);
		chunkData[offset + 2] = (byte) (value >>> 8);
		chunkData[offset + 3] = (byte) value;
	}

	private static void appendBytes(byte[] data, int length) {
		// No bounds check: pngLength must stay below the raw pixels placed at the end of
		// pngBuffer.
		for (int i = 0; i < length; i++) {
			pngBuffer[pngLength++] = data[i];
		}
	}

	private static void appendInt(int value) {
		pngBuffer[pngLength++] = (byte) (value >> 24);
		pngBuffer[pngLength++] = (byte) (value >>> 16);
		pngBuffer[pngLength++] = (byte) (value >>> 8);
		pngBuffer[pngLength++] = (byte) value;
	}

	// writes one PNG chunk: length, type, data and CRC
	private static void writeChunk(byte[] type, int length) {
		// PNG CRC starts from all ones and is inverted when written; it covers the type and data
		// but not the length field.
		crc = -1;
		appendInt(length);
		appendBytes(type, 4);
		appendBytes(chunkData, length);
		updateCrc(type, 4);
		updateCrc(chunkData, length);
		appendInt(~crc);
	}

	// builds an indexed PNG from the pixels at pixelPos into pngBuffer
	private static int encodePng(int pixelPos) {
		pngLength = 0;
		byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
		appendBytes(signature, 8);
		int width = transposed ? imageHeight : imageWidth;
		int height = transposed ? imageWidth : imageHeight;
		int palette = paletteIndex;
		putChunkInt(0, width);
		putChunkInt(4, height);
		// IHDR fields: bit depth 8, colour type 3 (indexed), then default compression, filter and
		// interlace.
		chunkData[8] = 8;
		chunkData[9] = 3;
		chunkData[10] = 0;
		chunkData[11] = 0;
		chunkData[12] = 0;
		writeChunk(IHDR, 13);
		// palette colours are stored as RGB565
		for (int i = 1; i < palettes[palette].length; i++) {
			short color = palettes[palette][i];
			int red = color >> 11 & 0x1f;
			chunkData[i * 3] = (byte) ((red << 3) + (red >> 2));
			int green = color >> 5 & 0x3f;
			chunkData[i * 3 + 1] = (byte) ((green << 2) + (green >> 4));
			int blue = color & 0x1f;
			chunkData[i * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
		}
		// The length covers entries 0 through length, one more than the palette array; the
		// trailing entry holds whatever chunkData already contained.
		writeChunk(PLTE, palettes[palette].length * 3 + 3);
		// One tRNS byte gives alpha for palette index 0 only; that byte is the leftover
		// chunkData[0].
		writeChunk(tRNS, 1);
		// Saved so later transforms know how many pixel bytes the image covers, measured from
		// pixelStart.
		pixelOffset = pixelPos - pixelStart;
		// These two bytes are the zlib stream header, written as a separate IDAT chunk ahead of
		// the stored blocks.
		chunkData[0] = 120;
		chunkData[1] = -38;
		writeChunk(IDAT, 2);
		int adlerA = 1;
		int adlerB = 0;
		// Each scanline is one zero filter byte plus width index bytes, so a 10x4 image gives 11 *
		// 4 = 44 bytes of raw stream.
		int remaining = (width + 1) * height;
		int written = 0;
		// uncompressed deflate blocks, each row starts with a zero filter byte
		do {
			int blockSize = remaining;
			// The cap of 4087 plus the 5-byte stored-block header fills the 4096-byte chunkData
			// exactly.
			if (remaining > 4087) {
				blockSize = 4087;
			}
			remaining -= blockSize;
			for (int i = 0; i < blockSize; i++) {
				int value = 0;
				// The first byte of every row is the filter byte 0 and consumes no pixel; the
				// other bytes take the next pixel.
				if (written % (width + 1) != 0) {
					value = pngBuffer[pixelPos];
					pixelPos++;
				}
				written++;
				chunkData[i + 5] = (byte) value;
				// Bytes are signed in Java, so the Adler-32 sums need the unsigned value, e.g. -1
				// becomes 255.
				if (value < 0) {
					value += 256;
				}
				int sumA = adlerA + value;
				int sumB = adlerB + sumA;
				// Adler-32 sums are kept modulo 65521 after every byte, so neither sum can
				// overflow an int.
				adlerA = sumA % 65521;
				adlerB = sumB % 65521;
			}
			// Bit 0 of the stored-block header marks the final deflate block; every earlier block
			// gets 0.
			if (remaining == 0) {
				chunkData[0] = 1;
			} else {
				chunkData[0] = 0;
			}
			// A stored block holds LEN little-endian followed by its ones' complement NLEN, e.g.
			// 4087 gives LEN bytes F7 0F and NLEN bytes 08 F0.
			chunkData[1] = (byte) blockSize;
			chunkData[2] = (byte) (blockSize >>> 8);
			chunkData[3] = (byte) (65535 - blockSize);
			chunkData[4] = (byte) (65535 - blockSize >>> 8);
			writeChunk(IDAT, blockSize + 5);
		} while (remaining > 0);
		// The zlib stream ends with the Adler-32 big-endian as B in the high half and A in the low
		// half, sent as its own IDAT chunk.
		putChunkInt(0, (adlerB << 16) + adlerA);
		writeChunk(IDAT, 4);
		writeChunk(IEND, 0);
		pngSize = pngLength;
		return pixelPos;
	}

	private static Image createImage(byte[] data, int offset, int length) {
		return Image.createImage(data, 0, length);
	}

	/**
	 * Copies pixelCopy into pngBuffer at pixelStart with a horizontal mirror, a vertical flip, or
	 * both (a 180-degree turn). Width and height keep their order.
	 */
	private static void flipPixels(boolean mirror, boolean flip) {
		transposed = false;
		int step = 1;
		int rowSkip = 0;
		int target = pixelStart + pixelOffset;
		int source = pixelOffset;
		if (mirror) {
			step = -1;
			target += imageWidth - 1;
			if (!flip) {
				// After a mirrored row the target sits one before the row start, so jumping 2 *
				// width lands on the end of the next row.
				rowSkip = imageWidth << 1;
			}
		}
		if (flip) {
			target += imageWidth * (imageHeight - 1);
			if (!mirror) {
				// After a forward row the target is at the next row, so moving back 2 * width
				// gives the start of the row above.
				rowSkip = -imageWidth << 1;
			}
		}
		for (int row = 0; row < imageHeight; row++) {
			for (int column = 0; column < imageWidth; column++) {
				pngBuffer[target] = pixelCopy[source];
				target += step;
				source++;
			}
			target += rowSkip;
		}
	}

	/**
	 * Writes pixels in column order so the output is height wide and width tall; transposed tells
	 * encodePng to swap the dimensions.
	 */
	private static void transposePixels(boolean mirror, boolean flip) {
		transposed = true;
		int step = imageHeight;
		// After one source row of width pixels stepping by height, this moves back to the top of
		// the next output column.
		int rowStep = -imageWidth * imageHeight + 1;
		int target = pixelStart + pixelOffset;
		int source = pixelOffset;
		if (mirror && flip) {
			step = -imageHeight;
			rowStep = imageHeight * imageWidth - 1;
			target += imageWidth * imageHeight - 1;
		} else if (mirror) {
			rowStep = -imageHeight * imageWidth - 1;
			target += imageHeight - 1;
		} else if (flip) {
			rowStep = imageHeight * imageWidth + 1;
			step = -imageHeight;
			target += imageHeight * (imageWidth - 1);
		}
		for (int row = 0; row < imageHeight; row++) {
			for (int column = 0; column < imageWidth; column++) {
				pngBuffer[target] = pixelCopy[source];
				target += step;
				source++;
			}
			target += rowStep;
		}
	}

	// index of the image, or of its transformed variant when transform is not 0
	private static int findImage(int id, int transform) {
		// shortTable holds image start indexes from offset 591 and group boundaries from
		// offset 572.
		int index = shortTable[id + 591];
		if (transform != 0) {
			int current;
			// Transformed variants follow the base image, each tagged with its transform code, and
			// the list ends at tag 15. The index returned is one past the matching tag, which is
			// where that variant's image is stored; with no match the end index is returned.
			while ((current = imageTransforms[index]) != 15) {
				index++;
				if (current == transform) {
					return index;
				}
			}
		}
		return index;
	}

	private static int getImageHeight(int id) {
		int index = findImage(id, 0);
		return images[index].getHeight();
	}

	private static int getImageWidth(int id) {
		int index = findImage(id, 0);
		return images[index].getWidth();
	}

	private static void loadImageGroup(int group) {
		int index = shortTable[group + 572];
		// Palettes load once for all groups; a failed read is swallowed and paletteLoaded stays
		// false, so the next call tries again.
		if (!paletteLoaded) {
			try {
				openStream("p", 0L);
				int count;
				// Counts are stored as unsigned bytes, so negative reads are shifted up by 256.
				if ((count = input.readByte()) < 0) {
					count += 256;
				}
				palettes = new short[count][];
				for (int i = 0; i < count; i++) {
					int size;
					if ((size = input.readByte()) < 0) {
						size += 256;
					}
					palettes[i] = new short[size];
					// Slot 0 of every palette is left empty, matching encodePng, which starts
					// writing colours at index 1.
					for (int j = 1; j < size; j++) {
						palettes[i][j] = input.readShort();
					}
				}
				paletteLoaded = true;
			} catch (Exception e) {}
		}
		// The group is taken as loaded if its first image exists, so a partly loaded group is not
		// read again.
		if (images[index] != null) {
			return;
		}
		try {
			openStream(new StringBuffer().append("g").append(group).toString(), 0L);
			// readImage returns the index after the image and its variants, so the loop stops at
			// the next group's first index.
			for (; index < shortTable[572 + (group + 1)]; index = readImage(index)) {
				updateLoading(2, index);
			}
			closeStream();
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static void freeImageGroup(int group) {
		for (int i = shortTable[group + 572]; i < shortTable[572 + (group + 1)]; i++) {
			images[i] = null;
		}
	}

	// reads one image and its transformed variants, returns the next free index
	private static int readImage(int index) {
		try {
			imageWidth = input.readUnsignedShort();
			imageHeight = input.readUnsignedShort();
			// Palette index 255 means 4 bytes per pixel, so size is 4 * width * height; otherwise
			// it is one index byte per pixel.
			int size = ((paletteIndex = input.readUnsignedByte()) == 255 ? imageWidth << 2 : imageWidth) * imageHeight;
			int start;
			// Raw pixels go at the end of pngBuffer so encodePng can write the PNG from offset 0
			// without overwriting them before they are read.
			readBytes(start = 80004 - size - 1, size, pngBuffer);
			transposed = false;
			pixelStart = start;
			// Untouched copy used as the source for every transformed variant.
			for (int i = 0; i < size; i++) {
				pixelCopy[i] = pngBuffer[i + start];
			}
			encodePng(start);
			images[index] = createImage(pngBuffer, 0, pngSize);
			int transformCount;
			// Only the low 4 bits give the number of variants, so at most 15.
			if ((transformCount = input.readByte() & 0xf) > 0) {
				int[] transforms = new int[transformCount];
				for (int i = 0; i < transformCount; i++) {
					transforms[i] = input.readByte();
				}
				for (int i = 0; i < transformCount; i++) {
					int transform = transforms[i];
					// Restores the untransformed pixels before each transform; unknown codes fall
					// to default and re-encode the original.
					for (int j = 0; j < pixelOffset; j++) {
						pngBuffer[j + pixelStart] = pixelCopy[j];
					}
					switch (transform) {
						case 1:
							transposePixels(true, false);
							break;
						case 2:
							flipPixels(true, true);
							break;
						case 3:
							transposePixels(false, true);
							break;
						case 4:
							flipPixels(true, false);
							break;
						case 5:
							flipPixels(false, true);
							break;
						case 6:
							transposePixels(false, false);
							break;
						case 7:
							transposePixels(true, true);
							break;
						default:
							break;
					}
					encodePng(pixelStart);
					images[index + 1] = createImage(pngBuffer, 0, pngSize);
					// The tag is stored in the slot before the variant image, the layout that
					// findImage walks.
					imageTransforms[index] = transforms[i];
					index++;
				}
				// Terminator tag read by findImage; images without variants get no tag.
				imageTransforms[index] = 15;
			}
		} catch (Exception e) {}
		return index + 1;
	}

    // Menu entry records: four shorts each at 1719 (type, value, state, text index)
    private static final int ACT_NEXT_MENU = 1;
    private static final int ACT_START = 2;
    private static final int ACT_CALLBACK = 3;
    private static final int ACT_BOOL = 4;
    private static final int ACT_TEXT = 5;

	// cell flags
	private static final int
			FLAG_MARKED		= 0x00010000,
			FLAG_DIR_LEFT	= 0x00020000,
			FLAG_DIR_RIGHT	= 0x00040000,
			FLAG_DIR_UP		= 0x00080000,
			FLAG_DIR_DOWN	= 0x00100000,
			FLAG_DIR_MASK	= FLAG_DIR_LEFT
							| FLAG_DIR_RIGHT
							| FLAG_DIR_UP
							| FLAG_DIR_DOWN,
			FLAG_SCANNED	= 0x00200000;

	private static final int
			MIN_CHAIN_LINK	= 5;

	// game states
	private static final int
			ST_GAME_OVER1	= 10,
			ST_GAME_OVER2	= 11,
			ST_LEVEL_COMPLETED	= 13;

    private static void drawSpriteClipped(int id, int x, int y, int align, int width, int height, int offsetX, int offsetY) {
        int dstX = x - anchorOffsetX(align, width);
        int dstY = y - anchorOffsetY(align, height);
        // Skips sprites that fall wholly off a 240x320 screen. The rest are intersected with the
        // current clip, drawn, and the clip restored from clipX/clipY/clipW/clipH.
        if (dstX >= 240 || dstY >= 320 || dstX + width < 0 || dstY + height < 0) {
            return;
        }
        int left = dstX;
        int top = dstY;
        int right = dstX + width;
        int bottom = dstY + height;
        if (left < clipX) {
            left = clipX;
        }
        if (top < clipY) {
            top = clipY;
        }
        if (right > clipW + clipX) {
            right = clipW + clipX;
        }
        if (bottom > clipH + clipY) {
            bottom = clipH + clipY;
        }
        screenGraphics.setClip(left, top, right - left, bottom - top);
        // Shifting by offsetX/offsetY puts the chosen sub-rectangle of the sprite under the
        // temporary clip. The anchor was already applied, so align 0 is passed.
        drawSprite(id, dstX - offsetX, dstY - offsetY, 0, 0);
        restoreClip();
    }

    private static void drawSprite(int id, int x, int y, int align, int transform) {
        int width = getImageWidth(id);
        int height = getImageHeight(id);
        // These transforms turn the sprite on its side
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int t = width;
            width = height;
            height = t;
        }
        int dstX = x - anchorOffsetX(align, width);
        int dstY = y - anchorOffsetY(align, height);
        int index = findImage(id, transform);
        screenGraphics.drawImage(images[index], dstX, dstY, 0);
    }

    private static void setVolume(int level) {
        if (player != null) {
            int volume;
            // Scales a 0..64 level to 0..100 percent: level 32 gives 3200 >> 6 = 50, level 64
            // gives 100. The << 8 >> 8 keeps the low 24 bits with sign, and the result is then
            // clamped to 0..100.
            if ((volume = level * 100 >> 6 << 8 >> 8) > 100) {
                volume = 100;
            } else if (volume < 0) {
                volume = 0;
            }
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(volume);
        }
    }

    private static void playSound(int index, int loopCount) {
        byte type = byteTable[index + 1550];
        // Sound plays only when option byte 0 is on and the sound has a nonzero type. Type 1 is
        // MIDI data and type 11 a tone sequence.
        if (saveData[0] != 0 && type != 0) {
            stopSound();
            short soundId = shortTable[index + 1625];
            switch (type) {
                case 1:
                    stopSound();
                    try {
                        player = Manager.createPlayer(new ByteArrayInputStream(soundData[soundId]), "audio/midi");
                        player.prefetch();
                        player.addPlayerListener(playerListener);
                        setVolume(saveData[2]);
                        // loopCount 1 keeps the player default. 0 becomes -1, which MMAPI treats
                        // as looping forever.
                        if (loopCount != 1) {
                            if (loopCount == 0) {
                                loopCount = -1;
                            }
                            player.setLoopCount(loopCount);
                        }
                        player.start();
                    } catch (Exception e) {
                    }
                    break;
                case 11:
                    stopSound();
                    try {
                        player = Manager.createPlayer("device://tone");
                        player.realize();
                        ToneControl control = (ToneControl) player.getControl("ToneControl");
                        control.setSequence(soundData[soundId]);
                        setVolume(saveData[2]);
                        player.start();
                    } catch (Exception e) {
                    }
                    break;
                default:
                    break;
            }
            currentSound = index;
        }
    }

    private static void stopSound() {
        // Does nothing unless currentSound is set and soundReady is true. Failures while stopping
        // or closing are ignored.
        if (currentSound != -1 && soundReady) {
            try {
                player.stop();
                player.close();
            } catch (Exception e) {
            }
            player = null;
            currentSound = -1;
        }
    }

    private static int anchorOffsetX(int align, int width) {
        // Centring wins when both HCENTER and RIGHT are set.
        if ((align & Graphics.HCENTER) != 0) {
            return (width >> 1);
        } else if ((align & Graphics.RIGHT) != 0) {
            return width;
        } else {
            return 0;
        }
    }

    private static int anchorOffsetY(int align, int height) {
        if ((align & Graphics.VCENTER) != 0) {
            return (height >> 1);
        } else if ((align & Graphics.BOTTOM) != 0) {
            return height;
        } else {
            return 0;
        }
    }

    // Font ids from 3 up are bitmap fonts drawn glyph by glyph
    private static void drawString(int fontId, String text, int x, int y, int align) {
        // Only bitmap fonts are anchored here. System fonts pass align straight to
        // Graphics.drawString instead.
        if ((fontId & 0x7f) >= 3) {
            x -= anchorOffsetX(align, textWidth(fontId, text));
            y -= anchorOffsetY(align, fontHeight(fontId));
        }
        Graphics g = screenGraphics;
        int id = fontId & 0x7f;
        // setFont is skipped when the same font was already set on the same Graphics in the same
        // frame.
        if (lastFontGraphics != g || lastFontFrame != frameCount || lastFontId != id) {
            lastFontGraphics = g;
            lastFontFrame = frameCount;
            lastFontId = id;
            g.setFont(fontFor(id));
        }
        if (id >= 3) {
            for (int i = 0; i < text.length(); i++) {
                int glyph = glyphIndex(id, text.charAt(i));
                // Glyph sprite numbers are stored plus one, so 0 means the glyph has no image and
                // only advances x.
                short sprite = shortTable[1806 + (shortTable[1803 + (id - 3)] + glyph)];
                if (sprite > 0) {
                    drawSprite(sprite - 1, x + byteTable[516 + (shortTable[41 + (id - 3)] + glyph)],
                            y + byteTable[1032 + (shortTable[44 + (id - 3)] + glyph)], Graphics.TOP | Graphics.LEFT, 0);
                }
                // The advance width is read from the same table that textWidth sums, so measured
                // and drawn widths match.
                x += byteTable[shortTable[38 + (id - 3)] + glyph];
            }
            return;
        }
        screenGraphics.drawString(text, x, y, align);
    }

    private static int textWidth(int fontId, String str) {
        if ((fontId & 0x7f) >= 3) {
            int id = fontId & 0x7f;
            int w = 0;
            for (int i = 0; i < str.length(); i++) {
                int glyph = glyphIndex(id, str.charAt(i));
                w += byteTable[shortTable[38 + (id - 3)] + glyph];
            }
            return w;
        }
        return fontFor(fontId).stringWidth(str);
    }

    private static Font fontFor(int fontId) {
        switch (fontId & 0x7f) {
            case 0:
                return smallBoldFont;
            case 1:
                return mediumBoldFont;
            case 2:
                return largeBoldFont;
            case 16:
                return smallPlainFont;
            default:
                // what MIDP's setFont(null) stands for; MicroEmulator throws on null
                return Font.getDefaultFont();
        }
    }

    private static int fontHeight(int fontId) {
        int id;
        if ((id = fontId & 0x7f) >= 3) {
            // Bitmap font heights come from byteTable, one entry per id from 3 up.
            return byteTable[1548 + (id - 3)];
        }
        switch (id) {
            case 0:
                return smallBoldFont.getHeight();
            case 1:
                return mediumBoldFont.getHeight();
            case 2:
                return largeBoldFont.getHeight();
            case 16:
                return smallPlainFont.getHeight();
            default:
                return -1;
        }
    }

    private static void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
        restoreClip();
    }

    private static void restoreClip() {
        screenGraphics.setClip(clipX, clipY, clipW, clipH);
    }

    private static void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int t = x1;
            x1 = x2;
            x2 = t;
        }
        screenGraphics.fillRect(x1, y, x2 - x1, 1);
    }

    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // Sort the corners by y
        if (y2 < y1) {
            int t = y2;
            y2 = y1;
            y1 = t;
            t = x2;
            x2 = x1;
            x1 = t;
        }
        if (y3 < y2) {
            int t = y3;
            y3 = y2;
            y2 = t;
            t = x3;
            x3 = x2;
            x2 = t;
        }
        if (y2 < y1) {
            int t = y2;
            y2 = y1;
            y1 = t;
            t = x2;
            x2 = x1;
            x1 = t;
        }
        // Draws nothing when the whole triangle lies above row 0 or below row 320.
        if (y3 >= 0 && y1 <= 320) {
            int h1 = y2 - y1;
            int h2 = y3 - y1;
            int h3 = y3 - y2;
            // Edge slopes in 8-bit fixed point
            int step1 = 0;
            int step2 = 0;
            int step3 = 0;
            if (h1 != 0) {
                // Each slope is x change per row times 256. For example, x moving 10 over 4 rows
                // gives 640, and edge >> 8 recovers whole pixels.
                step1 = (x2 - x1 << 8) / h1;
            }
            if (h2 != 0) {
                step2 = (x3 - x1 << 8) / h2;
            }
            if (h3 != 0) {
                step3 = (x3 - x2 << 8) / h3;
            }
            int edge1 = 0;
            int edge2 = 0;
            // The top half runs from y1 to y2 between edges 1-2 and 1-3, and the bottom half runs
            // from y2 to y3 between edges 2-3 and 1-3. Edge2 carries on across both loops so the
            // long edge stays continuous.
            for (int y = y1; y < y2; y++) {
                drawHLine(x1 + (edge1 >> 8), y, x1 + (edge2 >> 8));
                edge1 += step1;
                edge2 += step2;
            }
            int edge3 = 0;
            for (int y = y2; y < y3; y++) {
                drawHLine(x2 + (edge3 >> 8), y, x1 + (edge2 >> 8));
                edge3 += step3;
                edge2 += step2;
            }
        }
    }

    private static void resetFrameTimer() {
        frameCount = 0;
        frameSampleCount = 0;
        frameDelta = 0;
        playTime = 0;
        sleeping = false;
        appTime = (int) System.currentTimeMillis() - timeBase;
        for (int i = 0; i < 4; i++) {
            recentFrameTimes[i] = 0;
        }
        blinkOn = true;
        lastBlinkTime = 0;
    }

    private static void updateFrameTimer() {
        frameCount++;
        prevAppTime = appTime;
        rawTime = (int) System.currentTimeMillis() - timeBase;
        int gap = rawTime - prevAppTime;
        // Shifts the window one slot left so index 3 can take the newest raw time.
        for (int i = 0; i < 3; i++) {
            recentFrameTimes[i] = recentFrameTimes[i + 1];
        }
        recentFrameTimes[3] = rawTime;
        if (frameSampleCount < 4) {
            frameSampleCount++;
        }
        if (frameSampleCount > 1) {
            // recentFrameTimes holds the last four raw times with the newest at index 3. With
            // frameSampleCount samples the oldest valid one is at 4 - frameSampleCount, and the difference
            // spans frameSampleCount - 1 intervals.
            avgFrameInterval = (rawTime - recentFrameTimes[4 - frameSampleCount]) / (frameSampleCount - 1);
        } else {
            avgFrameInterval = 0;
        }
        // Advance by the average frame interval, then pull a quarter of the way toward real time
        frameDelta = appTime;
        appTime += avgFrameInterval;
        appTime += rawTime - appTime >> 2;
        frameDelta = appTime - frameDelta;
        // A jump of more than a second in real time, such as after a suspend, counts as one 10 ms
        // step, so game logic never leaps ahead.
        if (gap < -1000 || gap > 1000) {
            frameDelta = 10;
        }
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (inGame) {
            playTime += frameDelta;
        }
        // Flips blinkOn about every 300 ms of smoothed game time.
        if (appTime - lastBlinkTime > 300) {
            blinkOn = !blinkOn;
            lastBlinkTime = appTime;
        }
    }

    private static void saveOptions() {
        saveRecord("ropt", saveData);
    }

    /**
     * Big-endian, so writeSaveInt(o, 0x01020304) stores bytes 1,2,3,4 and readSaveInt returns the same
     * value.
     */
    private static void writeSaveInt(int offset, int data) {
        saveData[offset] = (byte) (data >> 24);
        saveData[offset + 1] = (byte) (data >> 16);
        saveData[offset + 2] = (byte) (data >> 8);
        saveData[offset + 3] = (byte) (data);
    }

    private static int readSaveInt(int offset) {
        return ((saveData[offset] & 0xff) << 24) | ((saveData[offset + 1] & 0xff) << 16) | ((saveData[offset + 2] & 0xff) << 8) | ((saveData[offset + 3] & 0xff));
    }

    private static void updateLoading(int step, int value) {
        if (!loadingHintEnabled) {
            return;
        }
        updateFrameTimer();
        if (appTime - lastLoadingHintTime > 300) {
            waitForFrame();
            lastLoadingHintTime = appTime;
        }
    }

    public final void hideNotify() {
        if (splashShowing && !confirmShowing) {
            // Sends the stored key code as a key press. showNotify sends the same one, so hiding
            // and showing toggle it as a pair.
            instance.keyPressed(shortTable[17] - 50);
        }
        stopSound();
        if (inGame) {
            pauseToMenu();
        }
        paused = true;
    }

    public final void showNotify() {
        if (initDone && !gameInProgress) {
            menuMusicStarted = false;
            playMenuMusic();
        }
        // Clears key state so keys held while hidden do not stay down.
        resetKeys();
        repaintNeeded = true;
        if (splashShowing && !confirmShowing) {
            instance.keyPressed(shortTable[17] - 50);
        }
        paused = false;
    }

    private static byte[] loadRecord(String rsName) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(rsName, false);
            // Only record 1 is used. Returns null when the store is missing or unreadable.
            data = rs.getRecord(1);
        } catch (Exception e) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return data;
    }

    private static boolean saveRecord(String rsName, byte[] data) {
        RecordStore rs = null;
        boolean ret = true;
        try {
            rs = RecordStore.openRecordStore(rsName, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(data, 0, data.length);
            byte[] buf = baos.toByteArray();
            // The first save adds record 1, and later saves overwrite it. Returns false on any
            // failure.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(buf, 0, buf.length);
            } else {
                rs.setRecord(1, buf, 0, buf.length);
            }
        } catch (Exception e) {
            ret = false;
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Deletes every record store of this MIDlet, then ends the MIDlet.
     */
    private static void clearRecords() {
        String[] recordNames = RecordStore.listRecordStores();
        for (int i = 0; i < recordNames.length; i++) {
            try {
                RecordStore.deleteRecordStore(recordNames[i]);
            } catch (Exception e) {
            }
        }
        destroyMidlet();
    }

    private static void closeStream() {
        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {
            }
            input = null;
        }
    }

    private static void openStream(String fileName, long seek) {
        try {
            updateLoading(4, (int) seek);
            closeStream();
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/" + fileName));
            while (seek > 0) seek -= stream.skip(seek);
            input = stream;
        } catch (Exception e) {
        }
    }

    /**
     * Loops until length bytes are read. A -1 end-of-stream result would keep this loop going.
     */
    private static void readBytes(int offset, int length, byte[] buffer) throws IOException {
        while (length > 0) {
            int readSize = input.read(buffer, offset, length);
            offset += readSize;
            length -= readSize;
        }
    }

    /**
     * Returns a buffer of the requested length even if opening or reading fails, so missing bytes
     * stay zero.
     */
    private static byte[] loadBytes(int fileIndex, int offset, int length, byte[] unused) {
        byte[] buf = new byte[length];
        try {
            openStream("b" + fileIndex, offset);
            readBytes(0, length, buf);
            closeStream();
        } catch (IOException e) {
        }
        return buf;
    }

    private static int[] loadInts(int fileIndex, int offset, int length, int[] unused) {
        int[] values = new int[length >> 2];
        byte[] data = loadBytes(fileIndex, offset, length, null);
        // Packs big-endian groups of 4 bytes. length should be a multiple of 4, or the last
        // partial group overruns data.
        for (int j = 0; j < length; j += 4) {
            values[j >> 2] = ((data[j] & 255) << 24)
                + ((data[j + 1] & 255) << 16)
                + ((data[j + 2] & 255) << 8)
                + (data[j + 3] & 255);
        }
        return values;
    }

    private static void vibrate(int time) {
        if (saveData[1] != 0) {
            GameMidlet.display.vibrate(time);
        }
    }

    private static void freeTextPage(int page) {
        // shortTable from 566 marks where each page's strings start. Page p covers indices [566+p]
        // up to but not including [566+p+1].
        for (int i = shortTable[page + 566]; i < shortTable[566 + (page + 1)]; i++) {
            texts[i] = null;
        }
    }

    private static void loadTextPage(int page) {
        // A page counts as loaded once its first string is non-null. Strings are read as UTF
        // entries from file "l" at offset intTable[page].
        if (texts[shortTable[page + 566]] != null) {
            return;
        }
        try {
            openStream("l", intTable[page]);
            for (int i = shortTable[page + 566]; i < shortTable[566 + (page + 1)]; i++) {
                texts[i] = input.readUTF();
            }
            closeStream();
        } catch (Exception e) {

        }
    }

    private static String replacePlaceholder(String src, String replacement, int pos) {
        // Only the first "%1" is replaced, and pos does not affect the result.
        String holder = "%" + 1;
        int replacePosition = src.indexOf(holder);
        if (replacePosition == -1) {
            return src;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(src.substring(0, replacePosition)); // 最初
        sb.append(replacement);
        sb.append(src.substring(replacePosition + holder.length(), src.length()));
        return sb.toString();
    }

    private static void resetKeys() {
        keyQueueCount = 0;
        for (int j = 0; j < 110; j++) {
            keyDown[j] = false;
        }
    }

    public final void keyPressed(int keyCode) {
        lastKeyTime = (int) System.currentTimeMillis();

        // Wakes any thread waiting on idleLock whenever a key is pressed.
        synchronized (idleLock) {
            idleLock.notifyAll();
        }

        // Accepts key codes from -50 to 59, stored shifted by +50 into the range 0..109.
        if (keyCode + 50 >= 110 | keyCode < -50) {
            return;
        }

        keyEventPending = true;
        // When the queue of 20 nears full, all queued events and key states are dropped rather
        // than overflowing.
        if (keyQueueCount >= 19) {
            resetKeys();
        }

        keyCode = keyCode + 50;

        keyQueueCodes[keyQueueCount] = keyCode;
        keyQueuePressed[keyQueueCount] = true;
        keyQueueCount++;
    }

    public final void keyReleased(int keyCode) {
        if (keyCode + 50 >= 110 | keyCode < -50) {
            return;
        }

        keyEventPending = true;
        if (keyQueueCount >= 19) {
            resetKeys();
        }

        keyCode = keyCode + 50;

        keyQueueCodes[keyQueueCount] = keyCode;
        keyQueuePressed[keyQueueCount] = false;
        keyQueueCount++;
    }

    // Handles the key presses and releases queued since the last call.
    private static void processKeyEvents() {
        // keyQueueCount counts the queued events. keyQueueCodes holds each key code and keyQueuePressed
        // says whether it was a press (true) or a release (false).
        for (int index = 0; index < keyQueueCount; index++) {
            int keyCode = keyQueueCodes[index];
            if (keyQueuePressed[index]) {
                // The held state is recorded before any handler runs, so a release later in the
                // same queue finds it set and is handled.
                keyDown[keyCode] = true;
                if (textScrollMode != 0) {
                    if (textScrollMode == 0) {
                        continue;
                    }
                    int handled;
                    // The selection shortcut applies only when the low bit of textScrollMode is set.
                    // Otherwise the key falls through to the normal screen handling.
                    if ((textScrollMode & 1) == 1) {
                        if (keyMatches(keyCode, 131085)) {
                            scrollLine(4);
                            handled = 1;
                        } else if (keyMatches(keyCode, 131087)) {
                            scrollLine(2);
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
                if (!inGame) {
                    if (!startRequested) {
                        if (confirmShowing) {
                            if (keyMatches(keyCode, 196625)) {
                                activateItem(13, 1);
                            }
                            if (keyMatches(keyCode, 43)) {
                                activateItem(14, 1);
                            }
                            if (keyMatches(keyCode, 131085) && --confirmPage < 0) {
                                confirmPage = 0;
                            }
                            // confirmPage is held within 0..textPageCount-1. The check uses >= so it clamps on
                            // the step that reaches the last slot.
                            if (keyMatches(keyCode, 131087) && ++confirmPage >= textPageCount - 1) {
                                confirmPage = textPageCount - 1;
                            }
                        } else if (splashShowing) {
                            // The confirm dialog closes only after splashArmed is set, so a key
                            // pressed while it is opening cannot dismiss it.
                            if (splashArmed && keyMatches(keyCode, 262166)) {
                                splashShowing = false;
                                freeImageGroup(1);
                                freeTextPage(1);
                                buildMenu();
                                resetKeys();
                            }
                        } else {
                            switch (menuType) {
                                case 0:
                                case 5:
                                    int delta = 0;
                                    if (keyMatches(keyCode, 131085)) {
                                        delta = -1;
                                    }
                                    if (keyMatches(keyCode, 131087)) {
                                        delta = 1;
                                    }
                                    // Skips entries whose shortTable word (offset 2 of the 4-short
                                    // record for the slot) is non-zero. The stepping ends on the
                                    // first entry whose word is zero. If every entry is non-zero,
                                    // this loop never ends.
                                    while (delta != 0) {
                                        blinkOn = true;
                                        lastBlinkTime = appTime;
                                        // menuCursor wraps around at both ends, so moving left from
                                        // 0 lands on menuItemCount-1 and moving right past the end
                                        // lands on 0.
                                        if ((menuCursor += delta) < 0) {
                                            menuCursor = menuItemCount - 1;
                                        }
                                        if (menuCursor >= menuItemCount) {
                                            menuCursor = 0;
                                        }
                                        short itemState;
                                        // Each item slot has 4 shorts starting at 1719. For
                                        // example, slot 3 reads shortTable[1719 + 12 + 2] =
                                        // shortTable[1733].
                                        if ((itemState = shortTable[1719 + ((menuItems[menuCursor] << 2) + 2)]) == 0) {
                                            delta = 0;
                                        }
                                    }
                                    int slot = menuItems[menuCursor];
                                    if (!keyMatches(keyCode, 196625) && !keyMatches(keyCode, 131098) && !keyMatches(keyCode, 131100)) {
                                        break;
                                    }
                                    // The three select keys give strength 1, 2 or 3 for the same
                                    // slot.
                                    int strength = 1;
                                    if (!keyMatches(keyCode, 196625)) {
                                        if (keyMatches(keyCode, 131098)) {
                                            strength = 2;
                                        } else if (keyMatches(keyCode, 131100)) {
                                            strength = 3;
                                        }
                                    }
                                    activateItem(slot, strength);
                                    break;
                                case 2:
                                    int goNext = 0;
                                    int goPrev = 0;
                                    // Leaving l3 skips both the menu switch and the navigate
                                    // calls. Navigation keys still fall through to the animation
                                    // restart below.
                                    l3: {
                                        // While a text box is shown, confirm pages through its
                                        // lines and then closes it. The navigation and back keys
                                        // are swallowed so the menu underneath does not react.
                                        if (messageBoxShown) {
                                            if (isConfirmKey(keyCode)) {
                                                if (topLine < scrollLineCount - 1) {
                                                    scrollPage(1);
                                                    break l3;
                                                }
                                                messageBoxShown = false;
                                                resetKeys();
                                                break l3;
                                            }
                                            if (keyMatches(keyCode, 131076) || keyMatches(keyCode, 131078) || keyMatches(keyCode, 43)) {
                                                break l3;
                                            }
                                        }
                                        switch (menuStack[menuDepth]) {
                                            case 5:
                                                if (isConfirmKey(keyCode)) {
                                                    handleLeftKey(5);
                                                }
                                                break;
                                            case 6:
                                                if (keyMatches(keyCode, 43)) {
                                                    handleRightKey(6);
                                                    break;
                                                }
                                                if (isConfirmKey(keyCode)) {
                                                    handleLeftKey(6);
                                                }
                                                break;
                                            case 7:
                                                if (keyMatches(keyCode, 43)) {
                                                    handleRightKey(7);
                                                    break;
                                                }
                                                if (isConfirmKey(keyCode)) {
                                                    handleLeftKey(7);
                                                }
                                                break;
                                            case 8:
                                                if (keyMatches(keyCode, 131078)) {
                                                    goNext = 1;
                                                    break;
                                                }
                                                if (keyMatches(keyCode, 131076)) {
                                                    goPrev = 1;
                                                    break;
                                                }
                                                if (keyMatches(keyCode, 43)) {
                                                    popMenu();
                                                    // Popping back to an empty menu stack pushes menu
                                                    // 16, so that screen is never left without a menu.
                                                    if (menuStack[menuDepth] == 0) {
                                                        pushMenu(16);
                                                    }
                                                    break;
                                                }
                                                if (isConfirmKey(keyCode)) {
                                                    handleLeftKey(8);
                                                }
                                                break;
                                            case 10:
                                                if (keyMatches(keyCode, 43)) {
                                                    handleRightKey(10);
                                                }
                                                if (isConfirmKey(keyCode)) {
                                                    handleLeftKey(10);
                                                }
                                                break;
                                            case 11:
                                                if (isConfirmKey(keyCode)) {
                                                    if (topLine < scrollLineCount - 1) {
                                                        scrollPage(1);
                                                        break;
                                                    }
                                                    handleLeftKey(11);
                                                    break;
                                                }
                                                if (keyMatches(keyCode, 43)) {
                                                    handleRightKey(11);
                                                }
                                                break;
                                            case 12:
                                            case 13:
                                            case 14:
                                            case 15:
                                                if (keyMatches(keyCode, 131078)) {
                                                    startTransition(false, false);
                                                    break;
                                                }
                                                if (keyMatches(keyCode, 131076)) {
                                                    startTransition(true, false);
                                                    break;
                                                }
                                                if (keyMatches(keyCode, 43)) {
                                                    popMenu();
                                                }
                                                break;
                                            case 16:
                                                // While pickerLocked is set, menu 16 ignores all
                                                // keys, and the navigate calls below are skipped
                                                // too.
                                                if (!pickerLocked) {
                                                    if (keyMatches(keyCode, 131078)) {
                                                        // Changing the mode is blocked while pickerSliding
                                                        // is non-zero. The mode stays within 0..3 because
                                                        // stepping up needs selectedWorld < 3 and stepping down
                                                        // needs selectedWorld > 0.
                                                        if (pickerSliding == 0 && selectedWorld < 3) {
                                                            slideForward = true;
                                                            goNext = 1;
                                                        }
                                                        break;
                                                    }
                                                    if (keyMatches(keyCode, 131076)) {
                                                        if (pickerSliding == 0 && selectedWorld > 0) {
                                                            slideForward = false;
                                                            goPrev = 1;
                                                        }
                                                        break;
                                                    }
                                                    if (keyMatches(keyCode, 43)) {
                                                        popMenu();
                                                        break;
                                                    }
                                                    // Entering a mode is allowed only up to unlockedWorld.
                                                    // State is saved only when saveData[9] is 0 and the
                                                    // player picks the highest unlocked mode; saveData[9]
                                                    // 0 means its first row is next, whatever row another
                                                    // world's row screen left selected.
                                                    if (pickerSliding != 1 && unlockedWorld >= selectedWorld && keyMatches(keyCode, 196625)) {
                                                        if (saveData[9] == 0 && unlockedWorld == selectedWorld) {
                                                            selectedRow = 0;
                                                            rowKind = 0;
                                                            startSelectedLevel();
                                                        }
                                                        pushMenu(8);
                                                    }
                                                    break;
                                                }
                                                break l3;
                                            case 17:
                                                if (keyMatches(keyCode, 131078)) {
                                                    startTransition(false, false);
                                                    break;
                                                }
                                                if (keyMatches(keyCode, 131076)) {
                                                    startTransition(true, false);
                                                    break;
                                                }
                                                if (keyMatches(keyCode, 43)) {
                                                    popMenu();
                                                }
                                                break;
                                            case 18:
                                                if (isConfirmKey(keyCode)) {
                                                    if (topLine < scrollLineCount - 1) {
                                                        scrollPage(1);
                                                        break;
                                                    }
                                                    handleLeftKey(18);
                                                    break;
                                                }
                                                if (keyMatches(keyCode, 43)) {
                                                    handleRightKey(18);
                                                }
                                                break;
                                        }
                                        // goPrev is handled before goNext. No branch sets
                                        // both in the same event.
                                        if (goPrev != 0) {
                                            navigatePrev();
                                        }
                                        if (goNext != 0) {
                                            navigateNext();
                                        }
                                    }
                                    // In screen mode 2, left and right restart the animation
                                    // timer. Every other key moves on to the next event without
                                    // reaching the shared back-key handling below.
                                    if (!keyMatches(keyCode, 131085) && !keyMatches(keyCode, 131087)) {
                                        continue;
                                    }
                                    blinkOn = true;
                                    lastBlinkTime = appTime;
                                    continue;
                            }
                            if (keyMatches(keyCode, 43)) {
                                if (menuDepth == 0) {
                                    if (gameInProgress) {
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
                    if (keyMatches(keyCode, 43)) {
                        // The back key first cancels a pending cooldown. Only a later press
                        // resumes the game or applies a bonus, and the first matching flag wins.
                        if (selectedItem > 0) {
                            selectedItem = 0;
                        } else if (!openModeActive && !moveModeActive && !swapModeActive) {
                            pauseToMenu();
                            levelEntered = false;
                        } else if (openModeActive) {
                            togglePowerUp(2);
                        } else if (moveModeActive) {
                            togglePowerUp(4);
                        } else if (swapModeActive) {
                            togglePowerUp(8);
                        }
                    }
                    switch (gameState) {
                        case 1:
                            if (keyMatches(keyCode, 44)) {
                                playSound(8, 1);
                                showObjectHint(objectCount);
                            }
                            if (keyMatches(keyCode, 131083)) {
                                switch (sceneMode) {
                                    case 1:
                                        handleSelection();
                                        break;
                                }
                                resetKeys();
                                heldDirections = 0;
                            }
                            // Each direction sets one bit in heldDirections: 1 left, 2 right, 4 up, 8
                            // down. It also zeroes that axis's velocity and stamps the time in
                            // keyPressTime.
                            if (keyMatches(keyCode, 131076)) {
                                scrollVelocityX = 0;
                                heldDirections |= 1;
                                keyPressTime = playTime;
                                moveSceneCursor(heldDirections);
                            } else if (keyMatches(keyCode, 131078)) {
                                scrollVelocityX = 0;
                                heldDirections |= 2;
                                keyPressTime = playTime;
                                moveSceneCursor(heldDirections);
                            }
                            if (keyMatches(keyCode, 131072)) {
                                scrollVelocityY = 0;
                                heldDirections |= 0x4;
                                keyPressTime = playTime;
                                moveSceneCursor(heldDirections);
                            } else if (keyMatches(keyCode, 131074)) {
                                scrollVelocityY = 0;
                                heldDirections |= 8;
                                keyPressTime = playTime;
                                moveSceneCursor(heldDirections);
                            }
                            break;
                        case 2:
                            handleBoardKeyPress(keyCode);
                            break;
                    }
                }
            } else if (keyDown[keyCode]) {
                keyDown[keyCode] = false;
                if (inGame) {
                    switch (gameState) {
                        case 1:
                            if (keyMatches(keyCode, 131072)) {
                                scrollVelocityY = 0;
                                // Releasing a key clears only its own bit, so a direction that is
                                // still held keeps scrolling. For example, 0xfb clears bit 4.
                                heldDirections &= 0xfb;
                            } else if (keyMatches(keyCode, 131074)) {
                                scrollVelocityY = 0;
                                heldDirections &= 0xf7;
                            } else if (keyMatches(keyCode, 131076)) {
                                scrollVelocityX = 0;
                                heldDirections &= 0xfe;
                            } else if (keyMatches(keyCode, 131078)) {
                                scrollVelocityX = 0;
                                heldDirections &= 0xfd;
                            }
                            break;
                        case 2:
                            handleBoardKeyRelease(keyCode);
                            break;
                        case ST_GAME_OVER1:
                        case 16:
                            if (isConfirmKey(keyCode)) {
                                selectNextScreen();
                            }
                            break;
                        case ST_GAME_OVER2:
                            if (isConfirmKey(keyCode)) {
                                setGameState(16);
                            }
                            break;
                        case 12:
                            if (isConfirmKey(keyCode) && topLine < scrollLineCount - 1) {
                                scrollPage(1);
                            } else if (isConfirmKey(keyCode)) {
                                closeMessage();
                            }
                            break;
                        case ST_LEVEL_COMPLETED:
                            if (isConfirmKey(keyCode)) {
                                selectNextScreen();
                            }
                            break;
                        case 14:
                            if (isConfirmKey(keyCode)) {
                                flinging = false;
                                centerViewOn(viewToMapX(cursorCol), viewToMapY(cursorRow));
                                moveBoardCursor();
                                updateCursorScreen();
                                setGameState(2);
                                resetKeys();
                            }
                            break;
                    }
                }
            }
        }
        // The queue is emptied only after every event has been handled. Events added while this
        // loop runs would be lost when this resets the count.
        keyQueueCount = 0;
    }

    // Codes from 65536 up hold a count in the high half and an offset into shortTable in the low half.
    private static boolean isKeyHeld(int code) {
        // Codes below 65536 are plain key codes, and only those under 110 fit keyDown. Larger
        // plain codes always report not held.
        if (code < 65536) {
            if (code < 110) {
                return keyDown[code];
            }
        } else {
            // The high half gives the number of entries, so a code like 131085 (0x2000D) scans two
            // entries starting at shortTable[13].
            for (int index = 0; index < code >> 16; index++) {
                short listedCode;
                // Entries of 110 or more are skipped rather than indexed, because keyDown has
                // only 110 slots.
                if ((listedCode = shortTable[(code & 0xFFFF) + index]) < 110 && keyDown[listedCode]) {
                    return true;
                }
            }
        }
        return false;
    }

    // A mask from 65536 up names a list of key codes in shortTable: count in the high half, offset in the low half.
    private static boolean keyMatches(int key, int mask) {
        if (mask < 65536) {
            if (key == mask) {
                return true;
            }
        } else {
            // The same packing as isKeyHeld. For example, mask 196625 (0x30011) compares the key
            // against the three entries shortTable[17..19].
            for (int index = 0; index < mask >> 16; index++) {
                if (shortTable[(mask & 0xFFFF) + index] == key) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets paintRequested before repaint so that paint draws this frame. serviceRepaints blocks until
     * paint has returned.
     */
    private void requestFrame() {
        paintDone = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        // Paint calls made by the system that were not requested through requestFrame return at
        // once and leave paintDone unchanged.
        lastFontId = -1;
        if (!paintRequested) {
            return;
        }
        paintRequested = false;
        screenGraphics = graphics;
        if (loadingHintShowing) {
            if (layoutBusy) {
                String text = texts[19];
                // Adds one to three dots, cycling with loadingDots, so the loading text appears
                // animated.
                for (int index = 0; index < 1 + loadingDots % 3; index++) {
                    text = new StringBuffer().append(text).append(".").toString();
                }
                loadingDots++;
                int dottedWidth;
                // The box is sized for the longest text (three dots) plus a quarter margin, so it
                // stays the same size while the dots cycle. For example, text 80 wide gives a box
                // 100 wide.
                int boxWidth = (dottedWidth = textWidth(0, new StringBuffer().append(texts[19]).append("...").toString())) + (dottedWidth >> 2);
                int height = smallBoldFont.getHeight();
                int boxTop = 160 - (height >> 1) - height;
                screenGraphics.setColor(0);
                // The black rectangle is offset by (-1,+2) and drawn first, so it shows as a drop
                // shadow behind the filled box.
                screenGraphics.fillRect(120 - (boxWidth >> 1) - 1, boxTop + 2, boxWidth, height << 1);
                screenGraphics.setColor(7690295);
                screenGraphics.fillRect(120 - (boxWidth >> 1), boxTop, boxWidth, height << 1);
                screenGraphics.setColor(15709851);
                screenGraphics.drawRect(120 - (boxWidth >> 1), boxTop, boxWidth, height << 1);
                drawString(0, text, 120 - (textWidth(0, new StringBuffer().append(texts[19]).append("...").toString()) >> 1), 160, Graphics.BOTTOM | Graphics.LEFT);
                layoutBusy = false;
            } else {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                screenGraphics.setColor(16299070);
                drawString(0, texts[19], 120, 128, Graphics.TOP | Graphics.HCENTER);
                screenGraphics.setColor(10234896);
                screenGraphics.fillRect(60, 160, 120, 10);
                setClip(60, 160, 120, 10);
                screenGraphics.setColor(3249664);
                // loadingBarOffset steps by 15 and wraps at 150, so this 30-wide block slides along the
                // 120-wide bar. Positions run from 30 before the bar's left edge up to 120 past
                // it, and the clip set by setClip(60,160,120,10) trims the parts outside the
                // bar.
                screenGraphics.fillRect(60 + loadingBarOffset - 30, 160, 30, 10);
                screenGraphics.setColor(11918236);
                screenGraphics.fillRect(60 + loadingBarOffset - 30, 162, 30, 3);
                // The full-screen region is restored before the frame outline is drawn, so the
                // outline is not clipped to the bar.
                setClip(0, 0, 240, 320);
                screenGraphics.setColor(9201953);
                screenGraphics.drawRect(59, 159, 122, 12);
                screenGraphics.setColor(0);
                screenGraphics.drawRect(60, 160, 120, 10);
                screenGraphics.drawRect(58, 158, 124, 14);
                loadingBarOffset = (loadingBarOffset + 15) % 150;
            }
        } else if (!inGame) {
            paintScreen();
        } else {
            switch (gameState) {
                case 1:
                    drawScene();
                    break;
                case 2:
                case 14:
                case 15:
                    renderFrame();
                    break;
                case ST_GAME_OVER1:
                    drawScene();
                    drawCenteredText(bannerText, 160 - fontHeight(3) * 3 / 2);
                    break;
                case 12:
                    if (gameInProgress) {
                        switch (playMode) {
                            case 1:
                                drawScene();
                                break;
                            case 2:
                                renderFrame();
                                break;
                        }
                    }
                    break;
                case ST_LEVEL_COMPLETED:
                    renderFrame();
                    String subtitle = exitReached ? texts[25] : texts[26];
                    drawCenteredText(bannerText, 160 - fontHeight(3) * 3 / 2 - fontHeight(3));
                    drawCenteredText(subtitle, 160 - fontHeight(3) * 3 / 2);
                    break;
            }
            if (messageBoxShown) {
                screenGraphics.setColor(7690295);
                screenGraphics.fillRect(msgBoxX + 3, msgBoxY + 3, msgBoxW - 6, msgBoxH - 3);
                drawFrame(msgBoxX, msgBoxY, msgBoxW, msgBoxH);
                // textScroll is kept in fixed point with 10 fractional bits. For example, 2048
                // draws from line 2.
                drawLines(textFont, textX, textY, textScroll >> 10);
                // The back arrow shows when not on the first page or when scrolled. The forward
                // arrow shows while later lines remain.
                drawScrollArrows(topLine > 0 || textScroll > 0, topLine < scrollLineCount - 1);
            }
            drawSoftKeys(leftSoftKey, rightSoftKey);
        }
        // Set only at the end of paint. waitForFrame spins on this flag.
        paintDone = true;
    }

    /**
     * Draws the loading hint synchronously. It does nothing if a frame is already in progress, so
     * calls cannot nest.
     */
    private static void waitForFrame() {
        if (!paintDone) {
            return;
        }
        repaintNeeded = false;
        loadingHintShowing = true;
        instance.requestFrame();
        // Yields until paint has run on the event thread. If paint is never delivered, this spins
        // for ever.
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {
            }
        } while (!paintDone);
        loadingHintShowing = false;
    }

    /**
     * This constructor leaves midlet, instance and gameThread unset, so static paths that use
     * instance must not be reached through it.
     */
    public GameScreen() {
        // false keeps the standard key events delivered instead of suppressing them.
        super(false);
    }

    public GameScreen(GameMidlet midlet) {
        super(false);
        GameScreen.midlet = midlet;
        // A single instance is assumed. A later construction replaces the one the static code
        // uses.
        instance = this;
        setFullScreenMode(true);
        // The thread is created here but not started.
        gameThread = new Thread(this);
    }

    public final void run() {
        loadingHintEnabled = false;
        paintDone = true;
        textScrollMode = 0;
        startScroll(0, 0);
        textScroll = 0;
        scrollDecayAccum = 0;
        scrollFrom = 0;
        layoutText = null;

        try {
            openStream("i", 0L);

            // These reads must stay in this order, because each one consumes the next part of the
            // stream opened by openStream("i"). The sizes are 0x61a bytes, then 0x912 shorts, then
            // 0x104 ints.
            byteTable = new byte[0x61a];
            readBytes(0, 0x61a, byteTable);

            shortTable = new short[0x912];
            for (int i = 0; i < 0x912; i++) shortTable[i] = input.readShort();

            intTable = new int[0x104];
            for (int i = 0; i < 0x104; i++) intTable[i] = input.readInt();

            closeStream();
        } catch (IOException e) { }

        if (!loadingHintEnabled) {
            timeBase = (int) System.currentTimeMillis();
            appTime = 0;
            rawTime = 0;
            frameSampleCount = 0;

            resetFrameTimer();

            saveData = loadRecord("ropt");
            // A missing record, or one of the wrong length, is replaced by 160 zeroed option
            // bytes. Only entries 0 and 1 default to 1.
            if (saveData == null || saveData.length != 0xa0) {
                saveData = new byte[0xa0];
                for (int i = 0; i < 0xa0; i++) saveData[i] = 0;
                saveData[0] = 1;
                saveData[1] = 1;
                saveData[2] = 0;
            }

            // saveData[2] is copied into savedVolume and then cleared in the stored array.
            // Selecting menu item 7 later writes it back, using 32 when it was 0.
            saveData[0] = 0;
            savedVolume = saveData[2];
            saveData[2] = 0;

            splashShowing = true;
            pendingMenu = -1;
            splashArmed = false;
            fontsMeasured = false;
            menuTitle = -1;
            resumeMenu = -1;
            menuCursorY = -1;
            confirmShowing = false;
            levelEntered = false;
            messageBoxShown = false;

            flingSpeed = 26;
            lastLoadingHintTime = appTime;
            splashTimer = 0;
            splashStage = 0;
            bandMargin = 0;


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
                sin[(i + 128) & 511] = (short) (x >> 16);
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

            achievementQueue = new int[15];
            loadTextPage(0);
            loadingHintEnabled = true;
            loadImageGroup(0);
            initDone = true;
        }

        gameInProgress = false;
        inGame = false;
        loadingHintShowing = false;
        repaintNeeded = false;
        layoutBusy = false;
        paused = false;
        buildMenu();
        resetKeys();

        while (gameThread != null) {
            idleSleepAllowed = false;

            // While suspended, the loop polls every 100 ms. It still returns as soon as
            // gameThread is cleared, so stopGame can end a suspended loop.
            while (paused) {
                try { Thread.sleep(100L); } catch (Exception ie) { }
                if (gameThread == null) return;
            }

            // Frames are kept at least 30 ms apart: steps scaled by frameDelta round to nothing on
            // a host that draws a frame in a millisecond.
            int wait = 30 - ((int) System.currentTimeMillis() - timeBase - recentFrameTimes[3]);
            if (wait > 0) try { Thread.sleep(wait); } catch (Exception ie) { }
            updateFrameTimer();
            processKeyEvents();
            if (gameThread == null) return;

            // Held up/down keys add scroll velocity only while bit 0 of textScrollMode is set. Velocity
            // is scaled by frameDelta so the scroll speed does not depend on frame time.
            if (textScrollMode != 0 && (textScrollMode & 1) != 0) {
                if (isKeyHeld(131085) && !isEasedScrollRunning() && (topLine > 0 || textScroll > 0)) addScrollVelocity(-frameDelta * 48);
                if (isKeyHeld(131087) && !isEasedScrollRunning() && topLine < scrollLineCount - 1) addScrollVelocity(frameDelta * 48);
            }

            if (inGame) {
                leftSoftKey = -1;
                rightSoftKey = -1;
                if (!levelEntered) {
                    levelEntered = true;
                    setTextScrollMode(0, true);
                    switch (gameState) {
                        case 1: playSound(11, 0); break;
                        case 2: playSound(9, 0); break;
                        default: break;
                    }
                    if (messageBoxShown) showMessageBox();
                }

                boolean levelRunning;
                switch (gameState) {
                    case 1:
                        if (playTime > 3000 && isSaveFlagClear(2)) {
                            showHintOnce(2);
                        }
                        if (!updateSceneFrame()) setGameState(ST_GAME_OVER1);
                        leftSoftKey = 117;
                        rightSoftKey = 23;
                        repaintNeeded = true;
                        levelRunning = true;
                        break;
                    case 2:
                        if (!updateBoardFrame()) setGameState(ST_LEVEL_COMPLETED);
                        leftSoftKey = hasPowerUp(122880) ? 118 : 90;
                        rightSoftKey = 23;
                        repaintNeeded = true;
                        levelRunning = true;
                        break;
                    case 8:
                        levelRunning = false;
                        break;
                    case ST_GAME_OVER1:
                    case ST_GAME_OVER2:
                        updateObjects(frameDelta);
                        updateBannerVisibility();
                        leftSoftKey = 5;
                        rightSoftKey = 23;
                        repaintNeeded = true;
                        levelRunning = true;
                        break;
                    case 12:
                        leftSoftKey = 5;
                        rightSoftKey = 6;
                        if (messageDuration != -1 && playTime - messageStartTime > messageDuration) {
                            closeMessage();
                        }
                        repaintNeeded = true;
                        levelRunning = true;
                        break;
                    case ST_LEVEL_COMPLETED:
                        setActiveList(objectPoolA);
                        updateObjects(frameDelta);
                        updateBonusArrows();
                        updateBannerVisibility();
                        rightSoftKey = 23;
                        leftSoftKey = 5;
                        repaintNeeded = true;
                        levelRunning = true;
                        break;
                    case 14:
                        leftSoftKey = 119;
                        rightSoftKey = 23;
                        if (!updateFling()) {
                            // When the last dialog line has been shown, play moves to state 2.
                            // Otherwise the next line's two bytes are read from introPath,
                            // starting at offset 2 plus two bytes per line.
                            if (++pathIndex == pathLength) {
                                setGameState(2);
                                levelRunning = true;
                                break;
                            }
                            int offset = pathIndex << 1;
                            startFling(introPath[offset + 2], introPath[offset + 2 + 1], pathIndex == pathLength - 1);
                        }
                        repaintNeeded = true;
                        levelRunning = true;
                        break;
                    case 15:
                        {
                            activeObjects = objectPoolA;
                            updateObjects(frameDelta);
                            setActiveList(objectPoolB);
                            updateObjects(frameDelta);
                            updateBannerVisibility();
                            bannerVisible = true;
                            // Each frame in this state spawns one effect at a random point inside
                            // the spawn rectangle. panelWidth and panelHeight must be non-zero or
                            // the modulo throws.
                            spawnDrops(panelX + nextRandom() % panelWidth, panelY + nextRandom() % panelHeight, 666 + nextRandom() % 4 * 9, 0);

                            int tile = 0;
                            for (int row = 0; row < regionRows; row++) {
                                int col = 0;
                                while (col < regionCols) {
                                    // Only tiles with a bit of 0x78 set advance their counter.
                                    // Once the counter's low byte reaches 210, the tile is redrawn
                                    // from a fresh mask, bit 0x80 is kept as 0x80|1, and the
                                    // counter restarts at a random 0..63.
                                    if ((regionCells[tile] & 0x78) != 0) {
                                        cellPhase[tile] += frameDelta;
                                        if ((cellPhase[tile] & 0xff) >= 210) {
                                            if ((regionCells[tile] & 0x80) != 0) {
                                                regionCells[tile] = randomColorBit() | 1 | 0x80;
                                            } else {
                                                regionCells[tile] = randomColorBit();
                                            }
                                            regionCellFall[tile] = 0;
                                            cellPhase[tile] = (byte) (nextRandom() % 64);
                                        }
                                    }
                                    col++;
                                    tile++;
                                }
                            }

                            // Two seconds after the phase starts, field 5 is cleared on every one
                            // of the 500 eight-int object records whose field 4 is 1, and play
                            // returns to state 2.
                            if (playTime - stateEnterTime > 2000) {
                                for (int i = 0; i < 500; i++) {
                                    if (objectPoolA[(i << 3) + 4] == 1) {
                                        objectPoolA[(i << 3) + 5] = 0;
                                    }
                                }
                                bannerVisible = false;
                                gameState = 2;
                            }
                            leftSoftKey = hasPowerUp(122880) ? 118 : 90;
                            rightSoftKey = 23;
                            repaintNeeded = true;
                            levelRunning = true;
                            break;
                        }
                    case 16:
                        leftSoftKey = 5;
                        rightSoftKey = 23;
                        repaintNeeded = true;
                        levelRunning = true;
                        break;
                    default:
                        repaintNeeded = true;
                        levelRunning = true;
                        break;
                }

                // State 8 is the only case that leaves levelRunning false. Teardown releases
                // groups and level data, resets the game and rebuilds the main menu.
                if (!levelRunning) {
                    if (gameThread == null) return;
                    shortTable[1757] = 0;
                    freeImageGroup(3);
                    if (soundReady) {
                        int level = 0;
                        if (soundBankLoaded[level]) {
                            short first = shortTable[level + 1624];
                            short count = shortTable[level + 1623];
                            // The selection is cleared only when currentSound falls inside group
                            // 0's range, that is, first <= currentSound < first + count.
                            if (first <= currentSound && first + count > currentSound) {
                                stopSound();
                            }
                        }

                        if (soundBankLoaded[0]) {
                            short first = shortTable[1624];
                            short count = shortTable[1623];
                            for (int k = first; k < first + count; k++) {
                                switch (byteTable[k + 1550]) {
                                    case 1:
                                        {
                                            short slot = shortTable[k + 1625];
                                            soundData[slot] = null;
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                            soundBankLoaded[0] = false;
                        }
                    }
                    freeTextPage(3);
                    objectPoolA = null;
                    objectPoolB = null;
                    if (playMode == 1) {
                        if (sceneMode == 1) {
                            freeImageGroup(4);
                            freeImageGroup(5);
                            freeImageGroup(6);
                            freeImageGroup(7);
                            freeImageGroup(8);
                        }
                        actors = null;
                        objectTable = null;
                        panelIconTable = null;
                    }
                    if (playMode == 2) {
                        releaseBoardData();
                    }
                    menuMusicStarted = false;
                    playMenuMusic();
                    resetFrameTimer();
                    gameInProgress = false;
                    inGame = false;
                    repaintNeeded = false;
                    buildMenu();
                    resetKeys();
                }
            } else if (!tickMenu()) {
                if (gameThread == null) return;
                repaintNeeded = false;
                inGame = true;
                if (!gameInProgress) {
                    freeImageGroup(2);
                    freeTextPage(2);
                    confirmText = null;
                    resetFrameTimer();
                    gameInProgress = true;
                    startLoading();
                } else if (relayoutText != null) {
                    wrapText(relayoutMode, relayoutFont, relayoutText, relayoutWidth, relayoutHeight, false, relayoutCentered);
                    textScrollMode = rememberedScrollMode;
                }
                resetKeys();
            }

            if (gameThread == null) return;

            updateTextScroll();

            if (repaintNeeded) {
                instance.requestFrame();
                // After requesting a paint, the loop yields until the canvas is shown and no
                // further paint request arrived during the wait. This keeps logic from running
                // ahead of drawing.
                do {
                    keyEventPending = false;
                    try { Thread.yield(); } catch (Exception ie) { }
                } while (!paintDone || keyEventPending);
                repaintNeeded = false;
            } else {
                if (gameThread == null) return;
                try { Thread.yield(); } catch (Exception ie) { }
            }
            // The non-short-circuit & evaluates all three terms. Outside a level, an idle loop
            // with no activity for 10 s blocks on idleLock for up to 10 s. An interrupt refreshes
            // lastKeyTime.
            if (!inGame & idleSleepAllowed & lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
                synchronized (idleLock) {
                    try {
                        idleLock.wait(10000L);
                    } catch (Exception ie) {
                        lastKeyTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    /**
     * Clearing gameThread first makes the run loop exit at its next check. The settings are
     * saved afterwards.
     */
    public static void stopGame() {
        gameThread = null;
        stopSound();
        saveOptions();
    }

    private static void destroyMidlet() {
        midlet.destroyApp(false);
    }

    private static void pauseToMenu() {
        stopSound();
        inGame = false;
        buildMenu();
    }

    private static void buildMenu() {
        // On first run, state 1 is entered and the confirmation flow for item 7 is shown instead
        // of a menu.
        if (splashShowing) {
            loadImageGroup(1);
            loadTextPage(1);
            saveData[0] = 0;
            shouldActivate(7);
            return;
        }
        startRequested = false;
        menuDepth = -1;
        if (gameInProgress) {
            if (resumeMenu != -1) {
                pushMenu(resumeMenu);
                resumeMenu = -1;
            } else {
                pushMenu(2);
            }
            stopSound();
            return;
        }
        loadImageGroup(2);
        loadTextPage(2);
        // Character metrics are measured only once, on the first return to the main menu.
        if (!fontsMeasured) {
            menuBarPadding = textWidth(3, "a");
            titleOverflow = 0;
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
    private static boolean tickMenu() {
        if (splashShowing) {
            if (!splashArmed && !confirmShowing) {
                menuMusicStarted = false;
                playMenuMusic();
                splashArmed = true;
            }
            repaintNeeded = true;
            return true;
        }
        if (startRequested) {
            return false;
        }
        // The scroll moves one row at a time until menuCursor lies within [menuScroll, menuScroll
        // + menuVisibleRows).
        while (menuScroll > menuCursor) {
            menuScroll--;
        }
        while (menuScroll + menuVisibleRows <= menuCursor) {
            menuScroll++;
        }
        updateMenuCursorY();
        repaintNeeded = true;
        return true;
    }

    /**
     * For items flagged 1 in their value field, the first activation opens a confirmation box and
     * returns false. The box saves textScrollMode so that items 13 and 14 can restore them.
     */
    private static boolean shouldActivate(int itemIdx) {
        short needsConfirm = shortTable[1719 + ((itemIdx << 2) + 1)];

        if (!confirmShowing && needsConfirm == 1) {
            confirmShowing = true;
            confirmItem = itemIdx;
            savedScrollMode = textScrollMode;
            confirmText = replacePlaceholder(texts[4], texts[shortTable[1719 + ((itemIdx << 2) + 3)]], 1);
            layoutBox(
                    3, new StringBuffer().append("\u0016").append(confirmText).toString(),
                    14, getHeaderY(), 212, getFooterY() - getHeaderY(),
                    0, 0, 12, false
            );
            setTextScrollMode(-1, false);
            confirmPage = 0;
            return false;
        }
        return true;
    }

    private static void activateItem(int itemIdx, int softKey) {
        // Each entry is four shorts starting at 1719 + index*4. Here itemType is the type and itemValue is
        // the value.
        short itemType = shortTable[1719 + (itemIdx << 2)];
        short itemValue = shortTable[1719 + ((itemIdx << 2) + 1)];

        if (itemType == ACT_NEXT_MENU && softKey == 1) {
            pushMenu(itemValue);
        }
        if (itemType == ACT_BOOL && softKey == 1) {
            // Toggles an option between 0 and 1 and saves it right away. Turning option 1 on also
            // gives a 150 ms vibration as feedback.
            saveData[itemValue] = (byte) (1 - saveData[itemValue]);
            saveOptions();
            if (itemValue == 0) stopSound();
            if (itemValue == 1 && saveData[1] != 0) vibrate(150);
            onOptionChanged(itemValue);
        }
        if (itemType == ACT_TEXT) {
            // softKey 1 adds 100, and softKeys 2 and 3 step the value by +1 and −1.
            if (softKey == 1) adjustSetting(itemValue, 100);
            if (softKey == 2) adjustSetting(itemValue, 1);
            if (softKey == 3) adjustSetting(itemValue, -1);
            if (itemValue == 0 && saveData[itemValue] == 0) stopSound();
            saveOptions();
            onOptionChanged(itemValue);
        }
        if (itemType == ACT_START && softKey == 1 && shouldActivate(itemIdx)) {
            if (itemIdx == 10) startRequested = true;
            if (itemIdx == 5)  destroyMidlet();
            if (itemIdx == 12) popMenu();
            // Item 13 confirms the pending item by re-running it with softKey 1. The confirmation
            // is then closed and the saved view is restored.
            if (itemIdx == 13) { activateItem(confirmItem, 1); confirmShowing = false; setTextScrollMode(savedScrollMode, false); }
            if (itemIdx == 14) { confirmShowing = false; setTextScrollMode(savedScrollMode, false); }
            if (itemIdx == 9)  clearRecords();
            if (itemIdx == 7)  { saveData[2] = savedVolume; if (saveData[2] == 0) saveData[2] = 32; saveData[0] = 1; setVolume(saveData[2]); }
        }
        if (itemType == ACT_CALLBACK && softKey == 1 && shouldActivate(itemIdx)) {
            if (itemIdx == 11) { startRequested = true; setGameState(8); return; }
            if (itemIdx == 15) { setGameState(0); startRequested = true; return; }
            if (itemIdx == 9) {
                if (gameState == 12) closeMessage();
                saveData[4] = 0;
                // This resets saveData[4] and bytes 5..159 while keeping the first four options.
                for (int i = 5; i <= 159; i++) saveData[i] = 0;
                saveOptions();
            }
        }
    }

    private static void layoutMenu() {
        int menuIdx = menuStack[menuDepth];
        // shortTable[1700 + menu] gives the offset of the menu's config in the block at 1637. The
        // config holds type, title, then either a body or an item count followed by item indices.
        short menuCfgBase = shortTable[menuIdx + 1700];
        menuType = shortTable[1637 + menuCfgBase];
        menuTitle = shortTable[1637 + (menuCfgBase + 1)];
        menuItemCount = 0;
        menuScroll = 0;
        setTextScrollMode(0, false);

        int rowH = fontHeight(3);
        if (menuType == 5) rowH = menuRowHeight();

        // This first pass clamps the scroll with a provisional row count. menuVisibleRows is then
        // recomputed for the final layout.
        menuVisibleRows = (getFooterY() - getHeaderY()) / rowH;
        while (menuScroll > menuCursor) menuScroll--;
        while (menuScroll + menuVisibleRows <= menuCursor) menuScroll++;

        if (menuType == 5) menuVisibleRows = (getFooterY() - getHeaderY()) / menuRowHeight();
        else menuVisibleRows = (getFooterY() - getHeaderY()) / fontHeight(3);

        if (menuType != 0 && menuType != 5) {
            if (menuType == 1) {
                String body = "";
                short bodyType = shortTable[1637 + (menuCfgBase + 2)];
                short bodyTextIdx = shortTable[1637 + (menuCfgBase + 3)];
                switch (bodyType) {
                    case 1:
                        body = texts[bodyTextIdx];
                        if (menuIdx == 3) body = new StringBuffer().append(body).append("\n\n").append(texts[104]).toString();
                        break;
                    default: break;
                }
                layoutBox(3, body, 14, getHeaderY(), 212, getFooterY() - getHeaderY(), 0, 0, 12, false);
                setTextScrollMode(-1, false);
                menuItemCount++;
            }
            else if (menuType == 2) enterScreen(menuIdx);
        } else {
            int cursor = -1;
            for (int i = 3; i < shortTable[1637 + (menuCfgBase + 2)] + 3; i++) {
                short idx;
                // Items whose state is 2 are hidden. The cursor defaults to the first item in
                // state 0.
                if ((idx = shortTable[1637 + (menuCfgBase + i)]) != -1 && shortTable[1719 + ((idx << 2) + 2)] != 2) {
                    menuItems[menuItemCount] = idx;
                    if (cursor == -1 && shortTable[1719 + ((idx << 2) + 2)] == 0) cursor = menuItemCount;
                    menuItemCount++;
                }
            }
            // If the remembered cursor lands on an item that is not in state 0, it moves to the
            // first item in state 0. menuItems[menuCursor] is read before this check, so a cursor
            // past the count reads a stale entry.
            if (shortTable[1719 + ((menuItems[menuCursor] << 2) + 2)] != 0 && cursor > -1) menuCursor = cursor;
        }
        updateMenuCursorY();
    }

    private static void pushMenu(int id) {
        // The cursor is saved per depth so that popMenu restores it. menuStack has 5 entries, so
        // nesting is limited to depths 0..4.
        if (menuDepth >= 0) menuCursorStack[menuDepth] = menuCursor;
        menuDepth++;
        menuStack[menuDepth] = id;
        menuCursor = 0;
        layoutMenu();
    }

    private static void popMenu() {
        menuDepth--;
        menuCursor = menuCursorStack[menuDepth];
        layoutMenu();
    }

    /**
     * Returns the widest label, in pixels, among the list items. Slider items use sliderWidth as a
     * fixed width instead of measuring text. menuCursor is restored afterwards.
     */
    private static int measureMenu() {
        if (menuType != 0 && menuType != 5) return 0;
        int savedCursor = menuCursor;
        int maxWidth = 0;
        for (int i = 0; i < menuItemCount; i++) {
            menuCursor = i;
            int font = 3;
            int pos = (menuItems[menuCursor] << 2);
            short optionIdx = shortTable[1719 + (pos + 1)];
            StringBuffer label = new StringBuffer();
            label.append(texts[shortTable[1719 + (pos + 3)]]);
            int width;
            if (shortTable[pos + 1719] == ACT_BOOL) {
                label.append(" : ");
                label.append(saveData[optionIdx] != 0 ? texts[10] : texts[11]);
                width = textWidth(font, label.toString());
            }
            else if (shortTable[pos + 1719] == ACT_TEXT) {
                label.append(" : ");
                width = sliderWidth;
            }
            else width = textWidth(font, label.toString());
            if (width > maxWidth) maxWidth = width;
        }
        menuCursor = savedCursor;
        return maxWidth;
    }

    private static void updateMenuCursorY() {
        if (menuType != 0 && menuType != 5) {
            menuCursorY = -1;
        }
        else {
            int h = fontHeight(3);
            if (menuType == 5) h = menuRowHeight();

            // The cursor row's screen y is found from the header. When the whole list fits, the
            // list is centred in the leftover space. For example, with 3 rows of 20 in a space of
            // 100, each row moves down by 20.
            menuCursorY = getHeaderY() + (menuCursor - menuScroll) * h;
            int t;
            if ((t = menuItemCount * h) < getFooterY() - getHeaderY())
                menuCursorY += (getFooterY() - getHeaderY() - t) >> 1;
        }

        // While a confirmation is showing, no cursor is drawn.
        if (confirmShowing) menuCursorY = -1;
    }

    private static void drawScrollArrowsIfShown(boolean showUp, boolean showDown) {
        if (layoutBusy) return;
        drawScrollArrows(showUp, showDown);
    }

    private static int softKeyIcon(int labelIdx)
    {
        byte icon = -1;
        switch (labelIdx)
        {
            case 2:
            case 5:
            case 7:
            case 10:
            case 11:
                icon = 10;
                break;
            case 3:
            case 8:
                icon = 8;
                break;
            case 6:
            case 9:
            case 23:
                icon = 7;
                break;
            case 90:
                icon = 6;
                break;
            case 101:
            case 119:
                icon = 12;
                break;
            case 117:
                icon = 9;
                break;
            case 118:
                icon = 11;
                break;
        }
        // Any label index without an icon gives -1, and the caller then draws text instead.
        return icon;
    }

    private static void drawSoftKeys(int leftLabel, int rightLabel)
    {
        // While layoutBusy is set, the soft keys are not drawn at all.
        if (layoutBusy)
        {
            return;
        }
        int leftIcon = -1;
        int rightIcon = -1;
        // The upper 16 bits, when non-zero, carry an explicit sprite index plus one. Otherwise the
        // low 16 bits are a label index that softKeyIcon may map to an icon. For example,
        // 0x00030005 draws sprite 2.
        if (leftLabel != -1 && leftLabel >> 16 != 0)
        {
            leftIcon = (leftLabel >> 16) - 1;
        }
        if (rightLabel != -1 && rightLabel >> 16 != 0)
        {
            rightIcon = (rightLabel >> 16) - 1;
        }
        if (leftIcon == -1)
        {
            leftIcon = softKeyIcon(0xFFFF & leftLabel);
        }
        if (rightIcon == -1)
        {
            rightIcon = softKeyIcon(0xFFFF & rightLabel);
        }
        if (leftIcon != -1)
        {
            drawSprite(leftIcon, -8, 328, Graphics.BOTTOM | Graphics.LEFT, 0);
            // Once a key is drawn as a sprite, its label text is suppressed by setting the value
            // to -1.
            leftLabel = -1;
        }
        if (rightIcon != -1)
        {
            drawSprite(rightIcon, 248, 328, Graphics.BOTTOM | Graphics.RIGHT, 0);
            rightLabel = -1;
        }
        screenGraphics.setColor(16762940);
        if (leftLabel != -1)
        {
            drawString(3, texts[leftLabel], 3, 319, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightLabel != -1)
        {
            drawString(3, texts[rightLabel], 237, 319, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private static void paintScreen()
    {
        setClip(0, 0, 240, 320);
        if (confirmShowing)
        {
            drawMenu();
            screenGraphics.setColor(16762940);
            drawLines(3, textX, textY, textScroll >> 10);
            drawScrollArrowsIfShown(topLine > 0 || textScroll > 0, topLine < scrollLineCount - 1);
            drawSoftKeys(2, 3);
            return;
        }
        else if (splashShowing)
        {
            drawBackground();
            switch (splashStage) {
                case 0:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    drawSprite(557, 120, 160, Graphics.HCENTER | Graphics.VCENTER, 0);
                    // The splash shows on black, then on white, each for about 3000 ms of
                    // accumulated frame time. The frameDelta per frame advances the timer.
                    if ((splashTimer += frameDelta) > 3000) {
                        setSplashStage(1);
                    }
                    break;
                case 1:
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    drawSprite(556, 120, 160, Graphics.HCENTER | Graphics.VCENTER, 0);
                    if ((splashTimer += frameDelta) > 3000) {
                        setSplashStage(2);
                    }
                    break;
                case 2:
                    splashTimer += frameDelta;
                    if (slideActive)
                    {
                        drawSlidePictures(slideInX);
                        advanceSlide();
                    }
                    else
                    {
                        drawSlidePictures(0);
                    }
                    if (splashTimer > 3000)
                    {
                        setSplashStage(3);
                    }
                    break;
                case 3:
                    if (slideActive) {
                        drawSlidePictures(slideOutX);
                        advanceSlide();
                    } else {
                        // With no background, the last stage ends by feeding a synthetic key press
                        // derived from shortTable[17].
                        instance.keyPressed(shortTable[17] - 50);
                    }
                    break;

                default:
                    break;
            }
            drawSoftKeys(101, -1);
            return;
        }
        idleSleepAllowed = true;
        drawMenu();
        int rowY = getHeaderY();
        int leftKey = -1;
        boolean up = false;
        boolean down = false;
        int rightKey;
        if (menuDepth > 0)
        {
            rightKey = 6;
        }
        else if (gameInProgress)
        {
            rightKey = 9;
        }
        else
        {
            rightKey = 8;
        }
        switch (menuType)
        {
            case 0:
            {
                int listHeight;
                // The list is centred vertically only when all rows fit between the header and the
                // footer. Otherwise it starts at the header.
                if ((listHeight = menuItemCount * fontHeight(3)) < getFooterY() - getHeaderY())
                {
                    rowY = getHeaderY() + (getFooterY() - getHeaderY() >> 1) - (listHeight >> 1);
                }
                for (int row = menuScroll; row < menuItemCount && row - menuScroll < menuVisibleRows; ++row)
                {
                    // Each menu entry takes four shorts starting at shortTable offset 0x6B7: type,
                    // argument, disabled flag and label index. Type 4 is an on/off toggle read
                    // from saveData[argument], and type 5 is a value shown with a width of
                    // sliderBarWidth.
                    int pos = menuItems[row] << 2;
                    short itemType = shortTable[0x6B7 + pos];
                    short itemValue = shortTable[0x6B7 + (pos + 1)];
                    short itemState = shortTable[0x6B7 + (pos + 2)];
                    short labelIdx = shortTable[0x6B7 + (pos + 3)];
                    String str = texts[labelIdx];
                    int color = 16762940;
                    if (itemType == ACT_BOOL)
                    {
                        String prefix = new StringBuffer().append(str).append(" : ").toString();
                        if (saveData[itemValue] == 1)
                        {
                            str = new StringBuffer().append(prefix).append(texts[10]).toString();
                        }
                        else
                        {
                            str = new StringBuffer().append(prefix).append(texts[11]).toString();
                        }
                    }
                    int textLeft = 120;
                    if (itemType == ACT_TEXT)
                    {
                        str = new StringBuffer().append(str).append(" : ").toString();
                        int labelWidth;
                        int valueX;
                        // For a type-5 row, the label and value are centred together as one block.
                        // textLeft is the centre of the label part, because the string is drawn
                        // with a horizontally centred anchor.
                        textLeft = (valueX = 120 - ((labelWidth = textWidth(3, str)) + sliderBarWidth >> 1) + labelWidth) - (labelWidth >> 1);
                        if (itemValue == 0)
                        {
                            fontHeight(3);
                        }
                        else
                        {
                            fontHeight(3);
                        }
                    }
                    if (itemState == 1)
                    {
                        color = 5592405;
                    }
                    else if (row == menuCursor)
                    {
                        color = 14725967;
                        if (itemType == ACT_BOOL)
                        {
                            leftKey = 7;
                        }
                        else if (itemType == ACT_TEXT)
                        {
                            if (itemValue == 0)
                            {
                                if (saveData[2] != 0)
                                {
                                    leftKey = 11;
                                }
                                else
                                {
                                    leftKey = 10;
                                }
                            }
                            else if (saveData[itemValue] != 0)
                            {
                                leftKey = 11;
                            }
                            else
                            {
                                leftKey = 10;
                            }
                        }
                        else
                        {
                            leftKey = 5;
                        }
                    }
                    screenGraphics.setColor(color);
                    drawString(3, str, textLeft, rowY, Graphics.TOP | Graphics.HCENTER);
                    if ((itemType == ACT_TEXT || itemType == 6) && row == menuCursor)
                    {
                        int labelWidth = textWidth(3, new StringBuffer().append(texts[shortTable[0x6B7 + ((pos >> 2 << 2) + 3)]]).append((itemType == ACT_TEXT) ? " : " : "").toString());
                        int valueWidth = (itemType == ACT_TEXT) ? sliderBarWidth : 1;
                        int totalWidth = labelWidth + valueWidth + 2 + 3;
                        if (!layoutBusy)
                        {
                            // selection arrows on both sides of the entry
                            int midY = rowY + (fontHeight(3) >> 1);
                            int halfHeight = fontHeight(3) >> 1;
                            int halfWidth = totalWidth >> 1;
                            int left = 120 - halfWidth;
                            int right = halfWidth + 120;
                            // The arrow width is forced odd, the half font height or one more than
                            // it, so the triangle tip falls on a whole pixel.
                            int arrowWidth = (halfHeight & 1) != 0 ? halfHeight : halfHeight + 1;
                            boolean clamped = false;
                            if (left - arrowWidth < 0)
                            {
                                left = arrowWidth;
                                clamped = true;
                            }
                            if (right + arrowWidth >= 240)
                            {
                                right = 240 - arrowWidth;
                                clamped = true;
                            }
                            // When an arrow had to be pulled inside the screen edge, it is drawn
                            // only on animating frames, which makes it blink.
                            if (!clamped || blinkOn)
                            {
                                screenGraphics.setColor(16762940);
                                fillTriangle(left - 1, midY - halfHeight, left - arrowWidth, midY, left - 1, midY + halfHeight);
                                fillTriangle(right + 1, midY - halfHeight, right + arrowWidth, midY, right + 1, midY + halfHeight);
                            }
                        }
                    }
                    rowY += fontHeight(3);
                }
                if (menuScroll > 0)
                {
                    up = true;
                }
                // Down is shown while entries remain below the visible window of menuVisibleRows
                // rows.
                if (menuScroll < menuItemCount - menuVisibleRows)
                {
                    down = true;
                }
                drawScrollArrowsIfShown(up, down);
                drawSoftKeys(leftKey, rightKey);
                return;
            }
            case 1:
                screenGraphics.setColor(16762940);
                drawLines(3, 14, textBoxY, textScroll >> 10);
                drawScrollArrowsIfShown(topLine > 0 || textScroll > 0, topLine < scrollLineCount - 1);
                drawSoftKeys(-1, rightKey);
                return;
            case 2:
                drawCurrentScreen();
                break;
            case 5:
            {
                int rowHeight = menuRowHeight();
                int k;
                if ((k = menuItemCount * rowHeight) < getFooterY() - getHeaderY())
                {
                    rowY = getHeaderY() + (getFooterY() - getHeaderY() >> 1) - (k >> 1);
                }
                for (k = menuScroll; k < menuItemCount && k - menuScroll < menuVisibleRows; ++k)
                {
                    int entry = menuItems[k] << 2;
                    short itemType = shortTable[0x6B7 + entry];
                    short itemState;
                    if ((itemState = shortTable[0x6B7 + (entry + 2)]) != 1 && k == menuCursor)
                    {
                        if (itemType != ACT_BOOL && itemType != ACT_TEXT)
                        {
                            leftKey = 5;
                        }
                        else
                        {
                            leftKey = 7;
                        }
                    }
                    entry >>= 2;
                    getHeaderY();
                    menuRowHeight();
                    int barWidth = 32 + measureMenu();
                    int barHeight = 44;
                    // The bar height grows in 16-pixel steps so that tiled bar art stays aligned.
                    // It starts at 44 and gains 16 if the font is 44 or taller, then more whole
                    // 16-pixel steps while the font exceeds half the bar. The division truncates,
                    // so a small excess adds nothing.
                    if (fontHeight(3) >= 44)
                    {
                        barHeight += 16;
                    }
                    if (fontHeight(3) > barHeight >> 1)
                    {
                        barHeight += (fontHeight(3) - (barHeight >> 1)) / 16 << 4;
                    }
                    if (entry == menuItems[menuCursor])
                    {
                        drawTiledBar(120 - (barWidth >> 1), rowY, barWidth, barHeight, 1);
                    }
                    else
                    {
                        drawTiledBar(120 - (barWidth >> 1), rowY, barWidth, barHeight, 0);
                    }
                    if (shortTable[0x6B7 + (entry << 2)] == ACT_TEXT)
                    {
                        if (sliderBarWidth == 0)
                        {
                            // sliderBarWidth is set only once, from the first type-5 bar drawn.
                            // Later layouts in mode 0 depend on it being non-zero.
                            sliderBarWidth = barWidth;
                        }
                        drawTiledBar(120 - (barWidth >> 1), rowY, barWidth, barHeight, 5);
                        drawString(3, texts[22], 120, rowY + (menuRowHeight() - fontHeight(3) >> 1), Graphics.TOP | Graphics.HCENTER);
                    }
                    else
                    {
                        boolean isToggle = entry == 6 || entry == 8;
                        if (isToggle)
                        {
                            byte value = 0;
                            String separator = ": ";
                            switch (entry)
                            {
                                case 6:
                                    value = saveData[0];
                                    break;
                                case 8:
                                    value = saveData[1];
                                    break;
                                default:
                                    break;
                            }
                            String valueText;
                            if (value == 0)
                            {
                                valueText = new StringBuffer().append(separator).append(texts[11]).toString();
                            }
                            else
                            {
                                valueText = new StringBuffer().append(separator).append(texts[10]).toString();
                            }
                            drawString(3, new StringBuffer().append(texts[shortTable[0x6B7 + ((entry << 2) + 3)]]).append(valueText).toString(),
                                    120, rowY + (menuRowHeight() - fontHeight(3) >> 1), Graphics.TOP | Graphics.HCENTER);
                        }
                        else
                        {
                            drawString(3, texts[shortTable[0x6B7 + ((entry << 2) + 3)]], 120, rowY + (menuRowHeight() - fontHeight(3) >> 1), Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    rowY += menuRowHeight();
                }
                if (menuScroll > 0)
                {
                    up = true;
                }
                if (menuScroll < menuItemCount - menuVisibleRows)
                {
                    down = true;
                }
                drawScrollArrowsIfShown(up, down);
                drawSoftKeys(leftKey, rightKey);
                return;
            }
            default:
                break;
        }
    }

    private static void adjustSetting(int option, int amount)
    {
        if (option == 0)
        {
            byte oldVolume = saveData[2];
            // In the value 100 the setting toggles between off and full (64). Any other positive
            // value steps up by 8 and wraps past 64 to 0, and a negative value steps down and
            // wraps below 0 to 64.
            if (amount == 100)
            {
                if (saveData[2] > 0)
                {
                    saveData[2] = 0;
                }
                else
                {
                    saveData[2] = 64;
                }
            }
            else if (amount > 0)
            {
                if ((saveData[2] += 8) > 64)
                {
                    saveData[2] = 0;
                }
            }
            else if ((saveData[2] -= 8) < 0)
            {
                saveData[2] = 64;
            }
            // saveData[0] mirrors whether saveData[2] is non-zero.
            if (saveData[2] == 0)
            {
                saveData[0] = 0;
            }
            else
            {
                saveData[0] = 1;
            }
            // The action fires only when the level crosses between zero and non-zero, not on every
            // step.
            if ((saveData[2] == 0 && oldVolume != 0) || (saveData[2] != 0 && oldVolume == 0))
            {
                onOptionChanged(2);
            }
            setVolume(saveData[2]);
        }
    }

    private static boolean isEasedScrollRunning() {
        // This is true while the eased scroll is still running, meaning its end time lies beyond
        // the current clip time.
        return (scrollStartTime + scrollDuration) > appTime;
    }

    private static void startScroll(int scrollDuration, int scrollDistance) {
        // The eased scroll starts from the current offset, timed from appTime. Any momentum is
        // cleared so the two modes do not mix.
        scrollFrom = textScroll;
        scrollStartTime = appTime;
        GameScreen.scrollDistance = scrollDistance;
        GameScreen.scrollDuration = scrollDuration;
        scrollVelocity = 0;
    }

    private static void addScrollVelocity(int amount) {
        scrollVelocity += amount;
        // Adding momentum cancels the eased target, so updateTextScroll takes the velocity branch.
        scrollDistance = 0;
    }

    private static void clampScroll() {
        if (textScroll < 0) {
            textScroll = 0;
        } else if (textScroll > (lineOffsets[scrollLineCount - 1] << 10)) {
            textScroll = (lineOffsets[scrollLineCount - 1] << 10);
        }
    }

    private static void updateTextScroll() {
        if (layoutText == null) {
            return;
        }
        if ((scrollStartTime + scrollDuration) > appTime && scrollDuration != 0) {
            // eased scroll: quadratic ease in and out over the scroll duration
            int fromMid;
            // Eased branch: the duration is scrollDuration and the elapsed time is appTime -
            // scrollStartTime. fromMid is the time relative to the midpoint, and dist is its absolute value.
            // For example, scrollDuration 200 and elapsed 50 give fromMid = -50 and dist = 50.
            int dist = ((fromMid = (appTime - scrollStartTime - (scrollDuration >> 1))) < 0) ? (-fromMid) : fromMid;

            // The curve is a parabola that reaches 0 at the start and at the end. With half = 100
            // and dist = 50, toEdge = 50 and dist = 100 - 2500/100 = 75, which is negated to -75 before the
            // midpoint. That gives a progress of (-75+100)/200 of scrollDistance.
            int toEdge = (scrollDuration >> 1) - dist;
            dist = (scrollDuration >> 1) - (toEdge * toEdge / (scrollDuration >> 1));

            if (fromMid < 0) {
                dist = -dist;
            }
            // Progress runs from 0 to scrollDuration and is scaled onto scrollDistance, counted from the
            // offset saved at startScroll. The multiply happens before the divide, so a large
            // scrollDistance times scrollDuration can overflow int.
            textScroll = scrollFrom + (dist + (scrollDuration >> 1)) * scrollDistance / scrollDuration;
            return;
        }
        if (scrollVelocity != 0) {
            // momentum decays in 10 ms steps
            scrollDecayAccum += frameDelta;
            // The loop consumes whole 10 ms steps only. Any remainder stays in the accumulator for
            // the next frame, so the decay rate does not depend on frame timing.
            while (scrollDecayAccum > 10) {
                // scrollFrom follows the live offset so that a later non-momentum frame resumes
                // from here rather than jumping back.
                scrollFrom = textScroll += scrollVelocity;
                // Each 10 ms step keeps 920/1024 of the velocity, about 90%. Once the magnitude
                // drops below 10 (in 1/1024 units), the velocity snaps to zero so the decay ends
                // instead of creeping forever.
                if ((scrollVelocity = scrollVelocity * 920 >> 10) > -10 && scrollVelocity < 10) {
                    scrollVelocity = 0;
                }
                clampScroll();
                scrollDecayAccum -= 10;
            }
        } else {
            // Without momentum, the offset is placed directly at the seed plus the pending
            // distance. addScrollVelocity zeroes that distance once velocity takes over.
            textScroll = scrollFrom + scrollDistance;
        }
        clampScroll();
        // textScroll is fixed point with 10 fractional bits. topLine becomes the page whose
        // start row is at or below the whole part. lineOffsets[i + 1] is read, so lineOffsets must hold
        // scrollLineCount + 1 entries. If no page matches, topLine keeps its old value.
        for (int i = 0; i < scrollLineCount; ++i) {
            if (lineOffsets[i] <= textScroll >> 10 && lineOffsets[i + 1] > textScroll >> 10) {
                topLine = i;
                return;
            }
        }
    }

    private static void setTextScrollMode(int mode, boolean remember) {
        if (remember) {
            rememberedScrollMode = mode;
        }
        textScrollMode = mode;
    }

   private static void wrapText(int mode, int font, String text, int width, int height, boolean remember, boolean centered) {
      topLine = 0;
      lineCount = 0;
      resetKeys();
      textScroll = 0;
      startScroll(0, 0);
      int lastTick = (int) System.currentTimeMillis();
      textLayoutReady = false;
      if(remember) {
         relayoutMode = mode;
         relayoutFont = font;
         relayoutWidth = width;
         relayoutHeight = height;
         relayoutText = text;
         relayoutCentered = centered;
      }

      layoutMode = mode;
      layoutText = null;
      layoutText = text;
      textViewHeight = height;
      textRunLength = 0;
      scrollLineCount = 0;
      widestLine = 0;
      int runIndex = 0;
      int pos = 0;
      int itemX = 0;
      int lineY = 0;
      int fontHeight = fontHeight(font);
      int spaceWidth = textWidth(font, " ");
      int rowHeight = 0;
      int align = centered ? 2 : 0;
      lineOffsets[0] = 0;
      int lineIndex = 1;
      int x = 0;
      int rightEdge = width;
      int imageIndex = 0;
      int floatLeft = 0;
      int floatRight = width;
      int floatBottom = -1;
      int rowImageStart = 0;
      int alignImageStart = 0;
      int wordWidth = 0;
      int rowRunStart = 0;
      boolean alignChanged = false;
      int alignRunStart = 0;
      int lineStartX = 0;
      int lineEndX = 0;
      int nextAlign = align;
      int length = text.length();

      while(pos < length) {
         // keep the screen alive while a long text is laid out
         if((!gameInProgress || !inGame && gameInProgress) && (int) (System.currentTimeMillis() - lastTick) > 250) {
            layoutBusy = true;
            waitForFrame();
            lastTick = (int) System.currentTimeMillis();
         }

         char ch = text.charAt(pos);
         ++pos;
         boolean lineBreak = false;
         boolean hardBreak = false;
         switch(ch) {
            case '\n':
               if(lineY < floatBottom - rowHeight) {
                  lineY = floatBottom - rowHeight;
               }

               floatBottom = -1;
               lineBreak = true;
               hardBreak = true;
               break;
            case '\u0013':
            case '\u0019':
            case '\u001b':
            case '\u001c': {
               int tagStart = pos - 1;
               int number = 0;
               // The tag's decimal number runs up to a ':' terminator. If the ':' is missing,
               // charAt runs past the end and throws.
               for(; text.charAt(pos) != ':'; ++pos) {
                  number = number * 10 + (text.charAt(pos) - 48);
               }

               ++pos;
               if(ch != '\u0019' && ch != '\u001c') {
                  if(ch == '\u001b') {
                     // Colour markers are stored as -(number + 16384), which puts them below every
                     // font marker (-1 to -16383). drawLines tells them apart by whether -code - 1
                     // reaches 16383.
                     textRuns[runIndex++] = (short) -(number + 1 + 16383);
                     break;
                  }

                  // A font marker is stored as -(number + 1), so font 0 becomes -1 and stays
                  // negative. It is one short, so every walk over textRuns must step by 1 on a
                  // negative entry and by 6 on a non-negative one.
                  textRuns[runIndex++] = (short) -(number + 1);
                  font = fontForTag(number);
                  spaceWidth = textWidth(font, " ");
                  fontHeight = fontHeight(font);
                  if(x == lineStartX) {
                     rowHeight = fontHeight;
                  }
                  break;
               }

               int size = statFieldSize(number);
               int imageWidth = size >> 16 & 0xffff;
               int imageHeight = size & 0xffff;
               if(ch == '\u0019') {
                  itemX = x;
                  // An inline image that overflows the line is re-read on the next line by
                  // rewinding to its tag. It only rewinds when the image fits the full width, so
                  // an image wider than the box is placed anyway instead of looping forever.
                  if((x += imageWidth) > rightEdge && width >= imageWidth) {
                     pos = tagStart;
                     lineBreak = true;
                     break;
                  }

                  inlineImages[imageIndex++] = (short) number;
                  inlineImages[imageIndex++] = (short) itemX;
                  inlineImages[imageIndex++] = (short) lineY;
                  inlineImages[imageIndex++] = (short) imageHeight;
                  if(rowHeight < imageHeight) {
                     rowHeight = imageHeight;
                  }

                  lineEndX = x;
                  if(pos == length) {
                     lineBreak = true;
                  }
                  break;
               }

               // A floating image is placed only at the start of a line. Elsewhere it forces a
               // hard break and rewinds, so it is handled again at x == 0.
               if(x == 0) {
                  switch(align) {
                     case 0:
                        itemX = 0;
                        floatLeft = imageWidth;
                        x = imageWidth;
                        break;
                     case 1: {
                        int left = width - imageWidth;
                        itemX = left;
                        floatRight = left;
                        rightEdge = left;
                        break;
                     }
                     case 2:
                        itemX = (width - imageWidth) / 2;
                        rowHeight = imageHeight;
                        lineBreak = true;
                        hardBreak = true;
                        // A centred block image takes whole rows. One line offset is added per
                        // font height it covers, so line-based scrolling can stop inside it.
                        for(int y = fontHeight; y < imageHeight; y += fontHeight) {
                           lineOffsets[lineIndex] = (short) (lineY + y);
                           ++lineIndex;
                        }
                        break;
                     default:
                        break;
                  }

                  lineStartX = x;
                  // The 2-pixel gap keeps the following text from touching the bottom of the
                  // float. Text wraps beside the image until lineY passes floatBottom.
                  floatBottom = lineY + imageHeight + 2;
                  inlineImages[imageIndex++] = (short) number;
                  inlineImages[imageIndex++] = (short) itemX;
                  inlineImages[imageIndex++] = (short) lineY;
                  inlineImages[imageIndex++] = (short) imageHeight;
                  rowImageStart = imageIndex;
                  alignImageStart = imageIndex;
                  break;
               }

               lineBreak = true;
               hardBreak = true;
               pos = tagStart;
               break;
            }
            case '\u0014':
            case '\u0015':
            case '\u0016':
               alignChanged = true;
               nextAlign = ch - 20;
               // Switching away from centred or right-aligned text with content already on the
               // line ends that line. Otherwise the two alignments would share one shifted
               // segment.
               if(centered && align == 1 && nextAlign == 0 && x > lineStartX) {
                  lineBreak = true;
               }

               if(align == 2 && nextAlign != 2 && x > lineStartX) {
                  lineBreak = true;
               }
               break;
            case ' ':
               if(x > lineStartX) {
                  x += spaceWidth;
               }

               for(; pos < length && text.charAt(pos) == ' '; ++pos) {
               }
               break;
            default: {
               --pos;
               int wordStart = pos;
               int lastBreak = -1;
               int spaceLeft = rightEdge - x;
               boolean breakAfter = false;
               int floatSpace = floatRight - floatLeft;
               for(; pos <= length; ++pos) {
                  int c = pos == length ? -1 : (int) text.charAt(pos);
                  // Words end at a space, tab, newline, any control tag in 19..28, or the end of
                  // the text (-1).
                  if(c == 32 || c == 10 || c == 9 || c >= 19 && c <= 28 || c == -1) {
                     int segWidth;
                     if((segWidth = textWidth(font, text.substring(wordStart, pos))) > spaceLeft) {
                        if(lastBreak >= 0) {
                           pos = lastBreak;
                           // When the overflow came at a space and the leftover tail would fit in
                           // the float-free width, the line is ended right after this word.
                           if(c == 32 && segWidth - wordWidth < floatSpace) {
                              breakAfter = true;
                           }
                           break;
                        }

                        // A word that does not fit beside a float but would fit the full width is
                        // moved to the next line instead of being split.
                        if(spaceLeft < floatSpace && segWidth < floatSpace) {
                           pos = wordStart;
                           lineBreak = true;
                           break;
                        }

                        // the word alone is too wide: split it where it stops fitting
                        pos = wordStart + 1;
                        int partWidth;
                        int fitWidth = partWidth = textWidth(font, text.substring(wordStart, pos));
                        // This finds the longest prefix narrower than spaceLeft. pos then steps
                        // back one, so the split part never exceeds the space.
                        for(; partWidth < spaceLeft; partWidth = textWidth(font, text.substring(wordStart, pos))) {
                           ++pos;
                           fitWidth = partWidth;
                        }

                        wordWidth = fitWidth;
                        // If not even one character fits, the line breaks when a wider line might
                        // help. Otherwise one character is forced so progress is always made.
                        if(wordStart == --pos) {
                           if(partWidth < floatSpace) {
                              lineBreak = true;
                              break;
                           }

                           ++pos;
                           wordWidth = textWidth(font, text.substring(wordStart, pos));
                        }
                        break;
                     }

                     lastBreak = pos;
                     wordWidth = segWidth;
                     if(c != 32) {
                        // Trailing spaces before a tag or newline are trimmed, so right and centre
                        // shifts measure only visible text.
                        for(; text.charAt(pos - 1) == ' '; --pos) {
                        }

                        wordWidth = pos > wordStart ? textWidth(font, text.substring(wordStart, pos)) : 0;
                        break;
                     }
                  }
               }

               if(!lineBreak) {
                  itemX = x;
                  lineEndX = x += wordWidth;
                  textRuns[runIndex++] = (short) wordStart;
                  textRuns[runIndex++] = (short) (pos - wordStart);
                  textRuns[runIndex++] = (short) itemX;
                  textRuns[runIndex++] = (short) lineY;
                  textRuns[runIndex++] = (short) wordWidth;
                  textRuns[runIndex++] = (short) fontHeight;
                  if(breakAfter) {
                     lineBreak = true;
                  }

                  if(rowHeight < fontHeight) {
                     rowHeight = fontHeight;
                  }
               }
               break;
            }
         }

         if(pos == length) {
            lineBreak = true;
         }

         // shift the finished line (or segment) horizontally for right or centre alignment
         if(alignChanged || lineBreak) {
            if(widestLine < x) {
               widestLine = x;
            }

            if(align != 0) {
               // The shift is the free space left of the right edge, halved and rounded up when
               // centring. For example, with rightEdge 200 and lineEndX 151, the shift is 49,
               // centred as 25.
               int shift = rightEdge - lineEndX;
               if(align == 2) {
                  shift = (shift + 1) / 2;
               }

               while(alignRunStart < runIndex) {
                  if(textRuns[alignRunStart] >= 0) {
                     textRuns[alignRunStart + 2] += shift;
                     alignRunStart += 6;
                     continue;
                  }

                  ++alignRunStart;
               }

               for(; alignImageStart < imageIndex; alignImageStart += 4) {
                  inlineImages[alignImageStart + 1] += shift;
               }

               // After a right-aligned segment, the right edge shrinks to the point where that
               // segment starts, so later text on the line cannot overlap it.
               if(align == 1) {
                  widestLine = rightEdge;
                  x = lineStartX;
                  rightEdge = lineStartX + shift;
               } else if(nextAlign == 1) {
                  x = lineEndX;
               } else {
                  x = lineStartX;
                  rightEdge -= lineEndX;
               }
            } else {
               alignRunStart = runIndex;
               alignImageStart = imageIndex;
            }

            lineStartX = x;
            alignChanged = false;
            align = nextAlign;
         }

         // centre everything on the finished line vertically and start a new one
         if(lineBreak) {
            while(rowRunStart < runIndex) {
               if(textRuns[rowRunStart] >= 0) {
                  // Each run is centred vertically in the row. For example, an 11-pixel run in a
                  // 20-pixel row moves down 4.
                  textRuns[rowRunStart + 3] += (rowHeight - textRuns[rowRunStart + 5]) / 2;
                  rowRunStart += 6;
                  continue;
               }

               ++rowRunStart;
            }

            for(; rowImageStart < imageIndex; rowImageStart += 4) {
               inlineImages[rowImageStart + 2] += (rowHeight - inlineImages[rowImageStart + 3]) / 2;
            }

            lineY += rowHeight;
            rowHeight = fontHeight;
            // The float margins apply only while the new line's top lies within the float's
            // height. Once past it, the full width is restored.
            if(lineY > floatBottom) {
               x = 0;
               rightEdge = width;
               floatLeft = 0;
               floatRight = width;
            } else {
               x = floatLeft;
               rightEdge = floatRight;
            }

            lineStartX = x;
            lineEndX = x;
            lineOffsets[lineIndex] = (short) lineY;
            ++lineIndex;
         }
      }

      // Lines are padded until the text clears the last float, so the layout height covers the
      // image.
      while(lineY <= floatBottom) {
         lineY += fontHeight;
         lineOffsets[lineIndex] = (short) lineY;
         ++lineIndex;
      }

      textTotalHeight = lineY;
      textRunLength = runIndex;
      inlineImageLength = imageIndex;
      lineCount = lineIndex;
      // This walks back from the end to find the first line from which the rest of the text fits
      // in height. That line is the last valid top line for scrolling.
      while(lineIndex > 1) {
         --lineIndex;
         if(lineOffsets[lineCount - 1] - lineOffsets[lineIndex - 1] > height) {
            ++lineIndex;
            break;
         }
      }

      scrollLineCount = lineIndex;
      textLayoutReady = true;
      layoutBusy = false;
   }

   private static void drawLines(int font, int x, int y, int scroll) {
      if(!textLayoutReady) {
         return;
      }

      int savedColor = screenGraphics.getColor();
      int baseFont = font;
      int index = 0;
      int oldClipX = clipX;
      int oldClipY = clipY;
      int oldClipWidth = clipW;
      int oldClipHeight = clipH;
      int clipRight = oldClipX + oldClipWidth;
      int clipBottom = oldClipY + oldClipHeight;
      int top = y - 1;
      // The clip bottom is the box height less twice the text inset, plus a 1-pixel margin on each
      // side. It is also limited to the 240-pixel screen width and the current clip.
      int bottom = top + textBoxH - ((textY - textBoxY) << 1) + 2;
      int left = oldClipX < 0 ? 0 : oldClipX;
      int clipTopY = top > oldClipY ? top : oldClipY;
      setClip(left, clipTopY, (240 < clipRight ? 240 : clipRight) - left, (bottom < clipBottom ? bottom : clipBottom) - clipTopY);

      while(index < textRunLength) {
         if(textRuns[index] >= 0) {
            int rowY;
            // Runs are stored in line order. Once one lies below the view, the rest do too, so the
            // loop stops early.
            if((rowY = textRuns[index + 3] - scroll) > -textRuns[index + 5] && rowY <= textViewHeight) {
               int drawY = rowY + y;
               int drawX = x + textRuns[index + 2];
               short start = textRuns[index];
               drawString(font, layoutText.substring(start, start + textRuns[index + 1]), drawX, drawY, Graphics.TOP | Graphics.LEFT);
            } else if(rowY >= 0) {
               // A run above the view does not stop the loop; only one past the bottom (rowY >= 0)
               // does.
               break;
            }

            index += 6;
            continue;
         }

         int code;
         if((code = -textRuns[index] - 1) < 16383) {
            // Font code 0 restores the font passed in rather than a fixed font.
            font = code == 0 ? baseFont : fontForTag(code);
         } else {
            code -= 16383;
            int color;
            if(code == 0) {
               color = savedColor;
            } else {
               switch(code) {
                  case 1:
                     color = 16762940;
                     break;
                  case 3:
                     color = 15709851;
                     break;
                  case 4:
                     color = 14725967;
                     break;
                  default:
                     color = 2759694;
                     break;
               }
            }

            screenGraphics.setColor(color);
         }

         ++index;
      }

      for(int entry = 0; entry < inlineImageLength; entry += 4) {
         int rowY;
         if((rowY = inlineImages[entry + 2] - scroll) >= -inlineImages[entry + 3] && rowY < textViewHeight) {
            int drawX = x + inlineImages[entry + 1];
            short id = inlineImages[entry];
            int drawY = rowY + y;
            int imageX = 120;
            int imageY = drawY;
            // Menus 5 and 6 use image ids as stat slots revealed one by one. Other screens draw
            // the ids as icons.
            if(menuStack[menuDepth] != 5 && menuStack[menuDepth] != 6) {
               if(menuStack[menuDepth] == 17) {
                  drawItem(38 + (id < 14 ? 0 : 1), 120, drawY);
               } else if(gameState == 12) {
                  int image = -1;
                  switch(id) {
                     case 0:
                        image = 775;
                        break;
                     case 1:
                        image = 796;
                        break;
                     case 2:
                        image = 596;
                        break;
                     case 3:
                        image = 728;
                        break;
                     case 4:
                        image = 718;
                        break;
                     case 5:
                        image = 721;
                        break;
                     case 6:
                        image = 724;
                        break;
                     case 7:
                        image = 715;
                        break;
                     case 8:
                        image = tileSetBase + 6;
                        break;
                     case 9:
                        image = 560;
                        break;
                     case 10:
                        image = 560;
                        break;
                     case 11:
                        image = blockSpriteBase;
                        imageX = drawX + getImageWidth(blockSpriteBase);
                        imageY = drawY + (getImageHeight(blockSpriteBase) >> 1);
                        break;
                     case 12:
                        image = blockSpriteBase + 1;
                        imageX = drawX + getImageWidth(blockSpriteBase + 1);
                        imageY = drawY + (getImageHeight(blockSpriteBase + 1) >> 1);
                        break;
                     case 13:
                        image = blockSpriteBase + 2;
                        imageX = drawX + getImageWidth(blockSpriteBase + 2);
                        imageY = drawY + (getImageHeight(blockSpriteBase + 2) >> 1);
                        break;
                     case 14:
                        image = blockSpriteBase + 3;
                        imageX = drawX + getImageWidth(blockSpriteBase + 3);
                        imageY = drawY + (getImageHeight(blockSpriteBase + 3) >> 1);
                        break;
                     case 15:
                        image = aimCursorImage;
                        break;
                     default:
                        break;
                  }

                  slideContentOffsetX = 0;
                  if(image >= 0) {
                     drawItem(image, imageX, imageY);
                  }
               } else {
                  drawItem(38 + (id < 14 ? 0 : 1), 120, drawY);
               }
            } else if(id <= statRevealIndex) {
               // the stat being revealed counts up over one second
               int progress = appTime - statRevealStartTime;
               switch(id) {
                  case 1: {
                     int total = readSaveInt(20) / 1000;
                     int seconds = id == statRevealIndex ? progress * total / 1000 : total;
                     drawString(4, "" + seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                     break;
                  }
                  case 2: {
                     int value = id == statRevealIndex ? progress * resultMoves / 1000 : resultMoves;
                     drawString(4, "" + value, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                     break;
                  }
                  case 3:
                     drawString(4, formatGroupedNumber(id == statRevealIndex ? progress * resultTimeBonus / 1000 : resultTimeBonus, texts[89]), drawX, drawY, Graphics.TOP | Graphics.LEFT);
                     break;
                  case 4: {
                     int value = id == statRevealIndex ? progress * resultBonus / 1000 : resultBonus;
                     drawString(4, "" + value, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                     break;
                  }
                  case 5:
                     drawString(4, formatGroupedNumber(id == statRevealIndex ? progress * resultScore / 1000 : resultScore, texts[89]), drawX, drawY, Graphics.TOP | Graphics.LEFT);
                     break;
                  case 6: {
                     // The record of the level just played, which levelNumber names: a world's last
                     // row sets selectedRow back to 0 before these pages show.
                     int record = readSaveInt(28 + (levelNumber << 2));
                     drawString(4, formatGroupedNumber(id == statRevealIndex ? progress * record / 1000 : record, texts[89]), drawX, drawY, Graphics.TOP | Graphics.LEFT);
                     break;
                  }
                  default:
                     break;
               }

               if(progress > 1000) {
                  statRevealStartTime = appTime;
                  ++statRevealIndex;
                  // On menu 5, the index wraps between 4 and 6 back to 4, so slots past 3 are
                  // never revealed there.
                  if(menuStack[menuDepth] == 5 && statRevealIndex > 3 && statRevealIndex < 7) {
                     statRevealIndex = 4;
                  }
               }
            }
         } else if(rowY >= 0) {
            break;
         }
      }

      setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
      screenGraphics.setColor(savedColor);
   }

   private static void layoutBox(int style, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean remember) {
      int innerHeight = height - (padY << 1);
      int innerWidth = width - (padX << 1);
      int font = 3;
      wrapText(-1, font, text, innerWidth - 2, innerHeight, remember, true);
      // At least one line per page, even when the box is shorter than one line.
      if((linesPerPage = innerHeight / fontHeight(font)) < 1) {
         linesPerPage = 1;
      }

      textPageCount = 1;
      for(int line = 1; line < lineCount; ++line) {
         // Pages are counted by greedily starting a new page at the line before the one that
         // overflows the view height.
         if(lineOffsets[line] - lineOffsets[topLine] >= textViewHeight) {
            topLine = line - 1;
            ++textPageCount;
         }
      }

      maxTopLine = scrollLineCount - 1;
      textBoxX = x + padX;
      textBoxY = y + padY;
      textBoxW = width - (padX << 1);
      textBoxH = height - (padY << 1);
      textX = textBoxX;
      textY = textBoxY;
      int contentHeight;
      if((contentHeight = textTotalHeight) < textBoxH) {
         // Text shorter than the box is centred vertically. The shift rounds down.
         textY += textBoxH - contentHeight >> 1;
      }

      if(align != 0) {
         if(textPageCount == 1) {
            int spareHeight = height - (padY << 1) - contentHeight;
            // In the align flags, 4 and 8 act on the vertical axis and 1 and 2 on the horizontal.
            // Vertical fitting happens only when everything fits on one page.
            if((align & 4) != 0 && (align & 8) != 0) {
               textBoxY += spareHeight >> 1;
               textBoxH -= spareHeight;
            } else if((align & 4) != 0) {
               textBoxY = textY = textBoxY + textBoxH - contentHeight;
               textBoxH = contentHeight;
            } else if((align & 8) != 0) {
               textY = textBoxY;
               textBoxH = contentHeight;
            }
         }

         int spareWidth = width - (padX << 1) - widestLine;
         if((align & 1) != 0 && (align & 2) != 0) {
            textBoxX += spareWidth >> 1;
            textBoxW -= spareWidth;
         } else if((align & 1) != 0) {
            textBoxX += spareWidth >> 1;
            textBoxW -= spareWidth >> 1;
         } else if((align & 2) != 0) {
            textBoxW -= spareWidth >> 1;
         }
      }

      // The padding is added back so the box values describe the outer frame. textX and textY stay
      // at the inner origin.
      textBoxX -= padX;
      textBoxY -= padY;
      textBoxW += padX << 1;
      textBoxH += padY << 1;
      textFont = 3;
      topLine = 0;
   }

   private static boolean scrollLine(int key) {
      // Scroll offsets are fixed point, with 10 fraction bits (line offset << 10). Going up while
      // between lines first snaps back to the current line.
      if(key == 4 && (textScroll & 0x3ff) != 0 && !isEasedScrollRunning()) {
         startScroll(250, -(textScroll - (lineOffsets[topLine] << 10)));
         return true;
      }

      // Returns false at either end, so the caller can treat the key as unused.
      if(key == 2 && ++topLine > maxTopLine) {
         topLine = maxTopLine;
         return false;
      }

      if(key == 4 && --topLine < 0) {
         topLine = 0;
         return false;
      }

      startScroll(250, (lineOffsets[topLine] << 10) - textScroll);
      return true;
   }

   private static boolean scrollPage(int key) {
      int line = topLine + 1;

      while(line < lineCount) {
         // Advances to the last line that still starts within one view height, but never past
         // maxTopLine.
         if(lineOffsets[line] - lineOffsets[topLine] <= textViewHeight && line <= maxTopLine) {
            ++line;
            continue;
         }

         --line;
         if(topLine != line) {
            topLine = line;
         } else {
            // A single line taller than the view would give no movement, so the top line is forced
            // forward by one.
            ++topLine;
         }

         startScroll(500, (lineOffsets[topLine] << 10) - textScroll);
         return true;
      }

      // Returns false only when topLine is already at or past the last line.
      return false;
   }

   private static int glyphIndex(int font, char c) {
      // shortTable[47 + font - 3] gives where a font's character list starts, and the next entry
      // gives where it ends. Fonts start at 3.
      for(int i = 0; i < shortTable[47 + (font + 1 - 3)] - shortTable[47 + (font - 3)]; ++i) {
         if(shortTable[50 + (shortTable[47 + (font - 3)] + i)] == c) {
            return i;
         }
      }

      // A character not found maps to index 0.
      return 0;
   }

   private static int absValue(int i) {
      if(i < 0) {
         return -i;
      }

      return i;
   }

   private static int nextRandom() {
      if(rng == null) {
         rng = new Random();
      }

      // Masking the sign bit gives a value in 0..2^31-1 that never goes negative, unlike Math.abs
      // on Integer.MIN_VALUE.
      return rng.nextInt() & 0x7fffffff;
   }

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
     * Advances one frame of the horizontal page slide. Callers check slideActive afterwards to
     * detect that the slide has finished.
     */
    private static void advanceSlide() {
        // Background scrolls at 40/16 = 2.5 pixels per unit of frameDelta.
        slideBgOffset += frameDelta * 40 >> 4;
        // Transition offset grows by frameDelta * 240000 / 262144, about 0.92 pixels per unit of
        // frameDelta. Example: frameDelta 100 adds 91. Once its magnitude reaches a full 240-pixel
        // screen width the transition ends and slideActive is cleared.
        if (absValue(slideOffset += frameDelta * 240 * 1000 >> 10 >> 8) >= 240) {
            slideActive = false;
        }

        // Incoming content slides from 0 toward -240, and outgoing content sits one screen width
        // (240) to the right of it, so the two panels stay adjacent during the slide.
        slideOutX = -(slideOffset % 240);
        slideInX = -(slideOffset % 240) + 240;
    }

    private static void drawSlidePictures(int baseX) {
        drawSprite(558, baseX + 120, 160, Graphics.HCENTER | Graphics.VCENTER, 0);
        drawSprite(559, baseX + 120, 238, Graphics.HCENTER | Graphics.VCENTER, 0);
    }

    /**
     * Draws the title bar and heading that belong to the menu on top of the stack. arrowsDrawnMask is reset
     * on every call, and the tiled bar widens when the heading is wider than 135 pixels.
     */
    private static void drawMenu() {
        arrowsDrawnMask = 0;
        if (!inGame && gameInProgress) {
            levelEntered = false;
            drawBackground();
            if (menuStack[menuDepth] == 2) {
                // titleOverflow keeps the overflow beyond 135 pixels, so the bar can grow and stay
                // centred around x = 120. It is only set when there is overflow, so a value left
                // over from an earlier screen can remain.
                if (textWidth(4, texts[120]) > 135) {
                    titleOverflow = textWidth(4, texts[120]) - 135;
                }

                drawTiledBar(120 - (measureMenu() + titleOverflow >> 1), 45, 135 + titleOverflow, fontHeight(4), 2);
                if (menuStack[menuDepth] != 4) {
                    drawString(4, texts[menuTitle], 120, 45 - fontHeight(4), Graphics.TOP | Graphics.HCENTER);
                }
            }
        } else {
            drawBackground();
        }

        switch (menuStack[menuDepth]) {
            case 1:
                if (textWidth(4, texts[12]) > 135) {
                    titleOverflow = textWidth(4, texts[12]) - 135;
                }

                drawTiledBar(120 - (measureMenu() + titleOverflow >> 1), 45, 135 + titleOverflow, fontHeight(4), 2);
                drawString(4, texts[menuTitle], 120, 45 - fontHeight(4), Graphics.TOP | Graphics.HCENTER);
                break;
            case 3:
                titleOverflow = 0;
                drawTiledBar(120 - (measureMenu() >> 1), 45, 135, fontHeight(4), 2);
                drawString(4, texts[menuTitle], 120, 45 - fontHeight(4) + (fontHeight(4) >> 3), Graphics.TOP | Graphics.HCENTER);
                drawPanelFrame(7, 45, 226, 230);
                break;
            case 4:
                if (textWidth(4, texts[99]) > 135) {
                    titleOverflow = textWidth(4, texts[99]) - 135;
                }

                drawTiledBar(120 - (measureMenu() + titleOverflow >> 1), 45, 135 + titleOverflow, fontHeight(4), 2);
                drawString(4, texts[99], 120, 45 - fontHeight(4), Graphics.TOP | Graphics.HCENTER);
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
                if (pickerSliding != 1) {
                    // The mode title is drawn only if it fits above y = 67 and the widest mode
                    // name, measured in enterScreen case 16, is narrower than the 240-pixel
                    // screen.
                    if (22 + fontHeight(3) < 67 && widestWorldName < 240) {
                        drawString(3, texts[111 + selectedWorld], 120, 22, Graphics.TOP | Graphics.HCENTER);
                    }

                    // The lock hint is only drawn for modes beyond unlockedWorld, and only when it
                    // still fits above the 320-pixel bottom edge.
                    if (selectedWorld > unlockedWorld && !pickerLocked && 253 + (fontHeight(3) >> 1) + fontHeight(3) < 320) {
                        drawString(3, texts[115], 120, 253 + (fontHeight(3) >> 1), Graphics.TOP | Graphics.HCENTER);
                    }
                }
                break;
            default:
                break;
        }

        if (confirmShowing) {
            drawPanelFrame(7, 106, 226, 108);
        }

    }

    /**
     * Covers the 240x320 screen with 128-pixel tiles, needing 2 columns by 3 rows. Note that the
     * first loop variable steps over x and is passed as the x argument.
     */
    private static void drawBackground() {
        for (int x = 0; x < 240; x += 128) {
            for (int y = 0; y < 320; y += 128) {
                drawSprite(5, x, y, Graphics.TOP | Graphics.LEFT, 0);
            }
        }
    }

    /**
     * Prepares the state for a newly entered screen. It clears the bar overflow and the bonus box
     * size first. Screens that set textIndex display their text once the switch ends, and -1 means
     * nothing is displayed.
     */
    private static void enterScreen(int screenId) {
        titleOverflow = 0;
        footerHeight = 0;
        footerInsetX = 0;
        String text = "";
        int textIndex = -1;
        switch (screenId) {
            case 5:
                // The stamp records when statRevealIndex was first raised to 1. Values of 3 and above
                // are kept, so returning to this screen does not reset progress.
                if (statRevealIndex < 3) {
                    statRevealIndex = 1;
                    statRevealStartTime = appTime;
                }

                showPanelText(replacePlaceholder(texts[28], new StringBuffer().append("").append(levelNumber).toString(), 1), 7, 63, 226, 194);
                break;
            case 6:
                if (statRevealIndex == 4) {
                    statRevealStartTime = appTime;
                }

                slideActive = true;
                showPanelText(replacePlaceholder(texts[29], new StringBuffer().append("").append(levelNumber).toString(), 1), 7, 63, 226, 194);
                break;
            case 7:
                slideActive = true;
                cardIndex = 0;
                showPanelText(texts[achievementQueue[cardIndex]], 7, 63, 226, 194);
                break;
            case 8:
                playMenuMusic();
                // Rounds rowBandWidth up to the next odd value, clamped to 11, so bandMargin
                // (rowBandWidth / 2) stays between 0 and 5.
                rowBandWidth += rowBandWidth % 2 == 0 ? 1 : 0;
                if (rowBandWidth > 11) {
                    rowBandWidth = 11;
                }

                bandMargin = rowBandWidth >> 1;
                // Modes already beaten use the fixed values 11 and 3. Otherwise the saved values
                // from saveData are used.
                if (selectedWorld < unlockedWorld) {
                    reachedRow = 11;
                    rowKind = 3;
                } else {
                    reachedRow = saveData[6];
                    rowKind = saveData[9];
                }

                if (reachedRow == 1) {
                    showHintOnce(4);
                }

                selectedRow = 0;
                bandSteps = 0;
                int i = 0;

                int steps;
                // Advances selectedRow by reachedRow steps, or by one step fewer when reachedRow is above 5.
                // For example, reachedRow 11 runs navigateNext 10 times.
                for (steps = reachedRow > 5 ? reachedRow - 1 : reachedRow; i < steps; ++i) {
                    navigateNext();
                }

                // Difficulty follows the row reached: 0 on the first row, 2 on every fifth row,
                // and 1 otherwise.
                if (selectedRow == 0) {
                    rowKind = 0;
                } else if (selectedRow % 5 == 0) {
                    rowKind = 2;
                } else {
                    rowKind = 1;
                }
                break;
            case 10:
                showPanelText(texts[30], 7, 45, 226, 230);
                break;
            case 11:
                playMenuMusic();
                endingPage = 0;
                text = texts[68 + endingPage];
                textIndex = 69 + endingPage;
                break;
            case 12:
                helpPage = 0;
                text = texts[95];
                textIndex = 91;
                break;
            case 13:
                helpPage = 1;
                text = texts[96];
                textIndex = 92;
                break;
            case 14:
                helpPage = 2;
                text = texts[97];
                textIndex = 93;
                break;
            case 15:
                helpPage = 3;
                text = texts[98];
                textIndex = 94;
                break;
            case 16:
                playMenuMusic();

                // Keeps the widest of the four mode names, labels 111 to 114, in widestWorldName for the
                // fit check made when drawing titles. widestWorldName is never reset here, so it only
                // grows.
                for (int slot = 0; slot < 4; ++slot) {
                    if (widestWorldName < textWidth(3, texts[slot + 111])) {
                        widestWorldName = textWidth(3, texts[slot + 111]);
                    }
                }

                // When flag 1 is clear the picker is locked and starts at mode 3, and
                // drawCurrentScreen then steps it back one mode per frame.
                pickerLocked = isSaveFlagClear(1);
                if (pickerLocked) {
                    selectedWorld = 3;
                    slideForward = false;
                } else if (progressOutcome == 1) {
                    pendingMenu = 16;
                    slideForward = true;
                    navigateNext();
                    showHintOnce(4194307);
                    progressOutcome = 0;
                }
                break;
            case 17:
                cardIndex = 0;
                screenTitle = new StringBuffer().append(texts[110]).append(" ").append("").append(cardIndex + 1).append("/").append(14).toString();
                // Picks label 36 or 50 at random. Both branches show the same card counter out of
                // 14.
                if ((readSaveInt(12) & 1) == 0) {
                    text = screenTitle;
                    textIndex = 36;
                } else {
                    text = screenTitle;
                    textIndex = 50;
                }
                break;
            case 18:
                unlockedWorld = saveData[5];
                reachedRow = saveData[6];
                rowKind = saveData[9];
                storyPage = 0;
                // With no saved progress at all, the intro text is shown. Otherwise this screen is
                // replaced by the mode picker, screen 16.
                if (unlockedWorld == 0 && reachedRow == 0 && rowKind == 0) {
                    text = texts[66 + storyPage];
                    textIndex = 67 + storyPage;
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
        switch (menuStack[menuDepth]) {
            case 5:
                if (slideActive) {
                    advanceSlide();
                    // The first slide half has finished. The second half is started, and the
                    // screen is replaced only in the forward direction.
                    if (!slideActive && !slideSecondHalf) {
                        slideSecondHalf = true;
                        slideActive = true;
                        slideOffset = 0;
                        slideBgOffset = 0;
                        advanceSlide();
                        if (!slideBackward) {
                            popMenu();
                            pushMenu(6);
                        }
                    }

                    if (!slideSecondHalf) {
                        slideContentOffsetX = slideOutX;
                    } else {
                        slideContentOffsetX = slideInX;
                    }

                    // In reverse the slide moves rightward, so the offset is mirrored.
                    if (slideBackward) {
                        slideContentOffsetX = -slideContentOffsetX;
                    }

                    // Once the second half completes, the content settles at offset 0.
                    if (!slideActive && slideSecondHalf) {
                        slideContentOffsetX = 0;
                    }
                }

                drawPanelFrame(7, 45, 226, 230);
                // Clips to the panel interior while the lines slide, so text off the edge stays
                // hidden. The clip is then restored to the full 240x320 screen.
                setClip(17, 0, 206, 320);
                drawLines(textFont, textBoxX + 7 + slideContentOffsetX, textBoxY + 7, textScroll >> 10);
                setClip(0, 0, 240, 320);
                // The up arrow appears when not on the first page or when scrolled. The down arrow
                // appears when more pages follow.
                drawScrollArrows(topLine > 0 || textScroll > 0, topLine < scrollLineCount - 1);
                leftSoftKey = 5;
                rightSoftKey = -1;
                break;
            case 6:
                if (slideActive) {
                    advanceSlide();
                    if (!slideActive && !slideSecondHalf) {
                        slideSecondHalf = true;
                        slideActive = true;
                        slideOffset = 0;
                        slideBgOffset = 0;
                        advanceSlide();
                        if (!slideBackward) {
                            popMenu();
                            // The forward route goes to achievement cards first if there are any,
                            // then to the screen chosen by progressOutcome: 2 gives 11, 1 gives 16, and
                            // anything else gives 8.
                            if (achievementCount != 0) {
                                pushMenu(7);
                            } else if (progressOutcome == 2) {
                                pushMenu(11);
                            } else if (progressOutcome == 1) {
                                pushMenu(16);
                                slideForward = true;
                                navigateNext();
                            } else {
                                pushMenu(8);
                            }
                        } else {
                            popMenu();
                            pushMenu(5);
                        }
                    }

                    if (!slideSecondHalf) {
                        slideContentOffsetX = slideOutX;
                    } else {
                        slideContentOffsetX = slideInX;
                    }

                    if (slideBackward) {
                        slideContentOffsetX = -slideContentOffsetX;
                    }

                    if (!slideActive && slideSecondHalf) {
                        slideContentOffsetX = 0;
                    }
                }

                drawPanelFrame(7, 45, 226, 230);
                setClip(17, 0, 206, 320);
                drawLines(textFont, textBoxX + 7 + slideContentOffsetX, textBoxY + 7, textScroll >> 10);
                setClip(0, 0, 240, 320);
                drawScrollArrows(topLine > 0 || textScroll > 0, topLine < scrollLineCount - 1);
                leftSoftKey = 5;
                rightSoftKey = 6;
                break;
            case 7:
                if (slideActive) {
                    advanceSlide();
                    if (!slideActive && !slideSecondHalf) {
                        slideSecondHalf = true;
                        slideActive = true;
                        slideOffset = 0;
                        slideBgOffset = 0;
                        advanceSlide();
                        if (!slideBackward) {
                            // Steps through the achievement cards one per slide. Past the last
                            // card, it leaves along the same route as screen 6.
                            if (cardIndex < achievementCount - 1) {
                                ++cardIndex;
                                showPanelText(texts[achievementQueue[cardIndex]], 7, 63, 226, 194);
                            } else {
                                popMenu();
                                if (progressOutcome == 2) {
                                    pushMenu(11);
                                } else if (progressOutcome == 1) {
                                    pushMenu(16);
                                    slideForward = true;
                                    navigateNext();
                                } else {
                                    pushMenu(8);
                                }
                            }
                        } else if (cardIndex > 0) {
                            --cardIndex;
                            showPanelText(texts[achievementQueue[cardIndex]], 7, 63, 226, 194);
                        } else {
                            popMenu();
                            pushMenu(6);
                        }
                    }

                    if (!slideSecondHalf) {
                        slideContentOffsetX = slideOutX;
                    } else {
                        slideContentOffsetX = slideInX;
                    }

                    if (slideBackward) {
                        slideContentOffsetX = -slideContentOffsetX;
                    }

                    if (!slideActive && slideSecondHalf) {
                        slideContentOffsetX = 0;
                    }
                }

                drawPanelFrame(7, 45, 226, 230);
                setClip(17, 0, 206, 320);
                drawLines(textFont, textBoxX + 7 + slideContentOffsetX, textBoxY + 7, textScroll >> 10);
                setClip(0, 0, 240, 320);
                drawScrollArrows(topLine > 0 || textScroll > 0, topLine < scrollLineCount - 1);
                leftSoftKey = 5;
                rightSoftKey = 6;
                break;
            case 8:
                rowCenterX = 120;
                int rowY = 160 - fontHeight(3) - (fontHeight(3) >> 1) - 49;
                if (selectedRow < reachedRow) {
                    drawSprite(560, rowCenterX, rowY, Graphics.TOP | Graphics.HCENTER, 0);
                }

                drawRowArrows();
                // The left soft key is hidden when the row is beyond reachedRow. The right key is
                // hidden while the dialog is open.
                leftSoftKey = selectedRow > reachedRow ? -1 : 5;
                rightSoftKey = messageBoxShown ? -1 : 6;
                if (22 + fontHeight(3) < 67 && widestWorldName < 240) {
                    drawString(3, texts[111 + selectedWorld], 120, 22, Graphics.TOP | Graphics.HCENTER);
                }

                if (selectedRow > reachedRow) {
                    if (isValidLevel(selectedRow)) {
                        drawString(4, replacePlaceholder(texts[24], new StringBuffer().append("").append(getSlotIndex() + 1).toString(), 1), rowCenterX, 160 - fontHeight(3), Graphics.TOP | Graphics.HCENTER);
                    }

                    drawString(3, texts[115], rowCenterX, 160 + (fontHeight(3) << 1), Graphics.TOP | Graphics.HCENTER);
                } else if (isValidLevel(selectedRow) && selectedRow > 0) {
                    if (selectedRow == reachedRow) {
                        drawString(4, replacePlaceholder(texts[24], new StringBuffer().append("").append(getSlotIndex() + 1).toString(), 1), rowCenterX, 160 - fontHeight(3), Graphics.TOP | Graphics.HCENTER);
                    } else {
                        String label = formatGroupedNumber(readBestScore(selectedWorld, selectedRow), texts[89]);
                        drawString(4, replacePlaceholder(texts[24], new StringBuffer().append("").append(getSlotIndex() + 1).toString(), 1), rowCenterX, 160 - fontHeight(3), Graphics.TOP | Graphics.HCENTER);
                        drawString(4, label, rowCenterX, 160 + fontHeight(3) + fontHeight(3), Graphics.TOP | Graphics.HCENTER);
                        drawString(3, texts[116], rowCenterX, 160 - fontHeight(3) + fontHeight(3), Graphics.TOP | Graphics.HCENTER);
                    }
                } else if (selectedRow != reachedRow) {
                    drawString(3, texts[116], rowCenterX, 160, Graphics.TOP | Graphics.HCENTER);
                }

                if (!isValidLevel(selectedRow) && selectedRow == 0) {
                    drawString(4, texts[66], rowCenterX, 160 - fontHeight(3), Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case 10:
                drawPanelFrame(7, 45, 226, 230);
                drawLines(textFont, textX, textY, textScroll >> 10);
                leftSoftKey = 2;
                rightSoftKey = 3;
                break;
            case 11:
                drawTransitionFrame();
                leftSoftKey = 5;
                rightSoftKey = -1;
                break;
            case 12:
            case 13:
            case 14:
            case 15:
                drawTransitionFrame();
                drawSelectors(1, true, true, 7, 160, Graphics.HCENTER | Graphics.VCENTER, 233, 160, Graphics.HCENTER | Graphics.VCENTER);
                leftSoftKey = -1;
                rightSoftKey = 6;
                break;
            case 16:
                if (pickerLocked && pickerSliding != 1) {
                    if (selectedWorld > 0) {
                        slideForward = false;
                        navigatePrev();
                    } else {
                        pickerLocked = false;
                        showHintOnce(1);
                    }
                }

                // selectedWorld is captured before updatePickerBob, so the arrows and the lock drawing use
                // the mode the frame started with.
                savedMode = selectedWorld;
                updatePickerBob();
                if (!pickerLocked) {
                    drawSelectors(0, savedMode > 0, savedMode < 3, 22, 160, Graphics.HCENTER | Graphics.VCENTER, 218, 160, Graphics.HCENTER | Graphics.VCENTER);
                }

                if (pickerSliding == 1) {
                    drawPickerSlide(savedMode, slideForward);
                } else {
                    drawSprite(564, 120 + (pickerBob >> 21) + 76 - 131, 160 - (pickerBob >> 21) - 93, Graphics.TOP | Graphics.RIGHT, 0);
                    drawSprite(565, 120 + (pickerBob >> 21) + 76, 160 - (pickerBob >> 21) - 93 + 195, Graphics.BOTTOM | Graphics.RIGHT, 0);
                    drawSprite(561, 120, 160 + (pickerBob >> 20), Graphics.HCENTER | Graphics.VCENTER, 0);
                    // The lock sprites appear for locked modes and when there is no progress at
                    // all.
                    if (pickerLocked || unlockedWorld < savedMode || unlockedWorld == 0 && reachedRow == 0) {
                        drawSprite(562, 196, 114 + (pickerBob >> 20), Graphics.RIGHT, 0);
                        drawSprite(563, 196, 114 + (pickerBob >> 20), Graphics.LEFT, 0);
                    }
                }

                leftSoftKey = selectedWorld > unlockedWorld ? -1 : 5;
                rightSoftKey = messageBoxShown ? -1 : 6;
                break;
            case 17:
                drawTransitionFrame();
                drawSelectors(1, true, true, 7, 160, Graphics.HCENTER | Graphics.VCENTER, 233, 160, Graphics.HCENTER | Graphics.VCENTER);
                leftSoftKey = -1;
                rightSoftKey = 6;
                break;
            case 18:
                drawTransitionFrame();
                leftSoftKey = 5;
                rightSoftKey = 6;
                break;
            default:
                break;
        }

        // The dialog box is drawn last so it covers the screen below it. Its fill is inset 3
        // pixels inside the frame.
        if (messageBoxShown) {
            screenGraphics.setColor(7690295);
            screenGraphics.fillRect(msgBoxX + 3, msgBoxY + 3, msgBoxW - 6, msgBoxH - 6);
            drawFrame(msgBoxX, msgBoxY, msgBoxW, msgBoxH);
            drawLines(textFont, textX, textY, textScroll >> 10);
            drawScrollArrows(topLine > 0 || textScroll > 0, topLine < scrollLineCount - 1);
        }

        drawSoftKeys(leftSoftKey, rightSoftKey);
    }

    private static void drawTransitionFrame() {
        if (slideActive) {
            advanceSlide();
            if (!slideActive && !slideSecondHalf) {
                slideSecondHalf = true;
                slideActive = true;
                slideOffset = 0;
                slideBgOffset = 0;
                advanceSlide();
                if (!slideBackward) {
                    navigateNext();
                } else {
                    navigatePrev();
                }
            }

            if (!slideSecondHalf) {
                slideContentOffsetX = slideOutX;
            } else {
                slideContentOffsetX = slideInX;
            }

            if (slideBackward) {
                slideContentOffsetX = -slideContentOffsetX;
            }

            if (!slideActive && slideSecondHalf) {
                slideContentOffsetX = 0;
            }
        }

        // A value of -1 in titleOverflow suppresses the title bar.
        if (titleOverflow != -1) {
            drawTiledBar(120 - (measureMenu() + titleOverflow >> 1), 45, 135 + titleOverflow, fontHeight(4), 2);
        }

        drawString(4, screenTitle, 120, 45 - fontHeight(4), Graphics.TOP | Graphics.HCENTER);
        drawPanelFrame(7, 45, 226, 230);
        setClip(17, 0, 206, 320);
        drawLines(textFont, textBoxX + 7 + slideContentOffsetX, textBoxY + 7, textScroll >> 10);
        setClip(0, 0, 240, 320);
        drawScrollArrows(topLine > 0 || textScroll > 0, topLine < scrollLineCount - 1);
    }

    /**
     * Shows the title text with its bar widened by any overflow beyond 135 pixels, and the body
     * label inside the panel.
     */
    private static void showTextAt(String text, int labelIndex) {
        screenTitle = text;
        titleOverflow = 0;
        if (textWidth(4, text) > 135) {
            titleOverflow = textWidth(4, text) - 135;
        }

        showPanelText(texts[labelIndex], 17, 63, 206, 194);
    }

    /**
     * Handles the left soft key. On screens 5 and 6, the first press only raises statRevealIndex to 4
     * or 7 and resets the scroll. Later presses slide forward.
     */
    private static void handleLeftKey(int screenId) {
        switch (screenId) {
            case 5:
                if (statRevealIndex < 4) {
                    statRevealIndex = 4;
                    resetKeys();
                } else {
                    startTransition(false, false);
                }
                break;
            case 6:
                if (statRevealIndex < 7) {
                    statRevealIndex = 7;
                    resetKeys();
                } else {
                    startTransition(false, false);
                }
                break;
            case 7:
                startTransition(false, false);
                break;
            case 8:
                // Saving is only allowed on rows that are not beyond reachedRow, which matches the
                // visible left key.
                if (selectedRow <= reachedRow) {
                    startSelectedLevel();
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
                setGameState(0);
                startRequested = true;
                break;
            case 11:
                if (endingPage == 0) {
                    popMenu();
                    pushMenu(0);
                    resetKeys();
                } else {
                    startTransition(false, false);
                }
                break;
            case 18:
                if (storyPage == 0) {
                    popMenu();
                    pushMenu(16);
                    resetKeys();
                } else {
                    startTransition(false, false);
                }
        }

    }

    /**
     * Handles the right soft key. It resets the scroll in every case except screen 18 when
     * storyPage is 0, which returns early after popping.
     */
    private static void handleRightKey(int screenId) {
        switch (screenId) {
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
                if (storyPage == 0) {
                    popMenu();
                    return;
                }
                startTransition(true, false);
        }

        resetKeys();
    }

    /**
     * Chooses the next screen id into multiplier and then changes to state 8. The local value
     * variables are never read.
     */
    private static void selectNextScreen() {
        if (saveData[4] == 6) {
            // When saveData[4] is 6, screen 10 is chosen only if levelTimeLeft has run out and
            // exitReached is false. Otherwise screen 5 is chosen and statRevealIndex restarts at 0.
            if (levelTimeLeft <= 0 && !exitReached) {
                int value = 10;
                pendingMenu = 10;
            } else {
                statRevealIndex = 0;
                int value = 5;
                pendingMenu = 5;
            }
        } else if (progressOutcome == 2) {
            int value = 11;
            pendingMenu = 11;
        } else if (progressOutcome == 1) {
            int value = 16;
            pendingMenu = 16;
        } else {
            int value = 8;
            pendingMenu = 8;
        }

        setGameState(8);
    }

	  private static void drawTiledBar(final int barX, final int barY, final int barW, final int barH, final int type)
	  {
	    // The padding is dropped to zero when the menu plus padding on both sides would reach the
	    // 240-pixel screen width; otherwise the bar is widened by menuBarPadding on each side.
	    int padding = measureMenu() + menuBarPadding << 1 >= 240 ? 0 : menuBarPadding;
	    if (type == 5)
	    {
	      int barLeft = barX - padding;
	      int width = measureMenu() + (padding << 1);
	      // Width of the highlighted part of the bar scales saveData[2] over 0..64 of the full bar
	      // plus its 32-pixel end cap; for example config[2] = 32 with width 200 gives 32 * 232 /
	      // 64 = 116 pixels.
	      int fillW = saveData[2] * (width + 32) / 64;
	      int innerH = barH - 22 - 22;
	      drawSprite(27, barLeft, barY, Graphics.TOP | Graphics.LEFT, 0);
			for (int j = 0; j < width - 32; j+=16){
		       drawSprite(26, barLeft + j + 32, barY, Graphics.TOP | Graphics.LEFT, 0);
			}
	      drawSprite(28, barLeft + width, barY, Graphics.TOP | Graphics.LEFT, 0);

	      int bottomOffset = barH - 22;
	      drawSprite(21, barLeft, barY + bottomOffset, Graphics.TOP | Graphics.LEFT, 0);
			for (int j = 0; j < width - 32; j+=16){
		       drawSprite(20, barLeft + j + 32, barY + bottomOffset, Graphics.TOP | Graphics.LEFT, 0);
			}
	      drawSprite(22, barLeft + width, barY + bottomOffset, Graphics.TOP | Graphics.LEFT, 0);

	      // The current clip is saved here because setClip below narrows it for the highlight
	      // layer; it must be restored before the arrows are drawn or they would be cut off.
	      int oldClipX = clipX;
	      int oldClipY = clipY;
	      int oldClipW = clipW;
	      int oldClipH = clipH;

	     // the highlighted layer is clipped to the filled part of the bar
	     setClip(barLeft, barY < oldClipY ? oldClipY : barY, fillW, 45);
		
	      drawSprite(36, barLeft, barY, Graphics.TOP | Graphics.LEFT, 0);
			for (int j = 0; j < width - 32; j+=16){
		       drawSprite(35, barLeft + j + 32, barY, Graphics.TOP | Graphics.LEFT, 0);
			}
	      drawSprite(37, barLeft + width, barY, Graphics.TOP | Graphics.LEFT, 0);

	      drawSprite(30, barLeft, barY + bottomOffset, Graphics.TOP | Graphics.LEFT, 0);
			for (int j = 0; j < width - 32; j+=16){
		       drawSprite(29, barLeft + j + 32, barY + bottomOffset, Graphics.TOP | Graphics.LEFT, 0);
			}
	      drawSprite(31, barLeft + width, barY + bottomOffset, Graphics.TOP | Graphics.LEFT, 0);

	      setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	      if (menuItems[menuCursor] == 6)
	      {
	        // Arrow Y is the bar top plus half of (44 + innerH * 16); the shift binds after the
	        // addition, so with innerH = 2 this is barY + 38.
	        int arrowY = barY + (44 + (innerH << 4) >> 1);
	        // An arrow that would stick out past the left edge (11 pixels wide) is pinned to x = 0
	        // with a different anchor instead.
	        if (barLeft - 11 < 0)
	          drawSprite(2, 0, arrowY, Graphics.LEFT | Graphics.VCENTER, 0);
		    else
		      drawSprite(2, barLeft, arrowY, Graphics.HCENTER | Graphics.VCENTER, 0);
	        // Likewise the right arrow is pinned to the 240-pixel right edge when it would
	        // overflow.
	        if (barLeft + width + 32 + 11 > 240) {
	          drawSprite(2, 240, arrowY, Graphics.RIGHT | Graphics.VCENTER, 2);
		    }
	        else
	          drawSprite(2, barLeft + width + 32, arrowY, Graphics.HCENTER | Graphics.VCENTER, 2);
	      }
	    } else if (type == 1)
	    {
	      int barLeft = barX - padding;
	      int width = measureMenu() + (padding << 1);

		    drawSprite(36, barLeft, barY, Graphics.TOP | Graphics.LEFT, 0);
		    for (int j = 0; j < width - 32; j+=16){
		       drawSprite(35, barLeft + j + 32, barY, Graphics.TOP | Graphics.LEFT, 0);
		    }
		    drawSprite(37, barLeft + width, barY, Graphics.TOP | Graphics.LEFT, 0);

			int bottomOffset = barH - 22;
		    drawSprite(30, barLeft, barY + bottomOffset, Graphics.TOP | Graphics.LEFT, 0);
		    for (int j = 0; j < width - 32; j+=16){
   			   drawSprite(29, barLeft + j + 32, barY + bottomOffset, Graphics.TOP | Graphics.LEFT, 0);
		    }
    		drawSprite(31, barLeft + width, barY + bottomOffset, Graphics.TOP | Graphics.LEFT, 0);
	    }
	    else if (type == 0)
	    {
	      final int barLeft = barX - padding;
	      int width = measureMenu() + (padding << 1);
	      drawSprite(27, barLeft, barY, Graphics.TOP | Graphics.LEFT, 0);
			for (int j = 0; j < width - 32; j+=16){
		       drawSprite(26, barLeft + j + 32, barY, Graphics.TOP | Graphics.LEFT, 0);
			}
	      drawSprite(28, barLeft + width, barY, Graphics.TOP | Graphics.LEFT, 0);

	      int bottomOffset = barH - 22;
	      drawSprite(21, barLeft, barY + bottomOffset, Graphics.TOP | Graphics.LEFT, 0);
			for (int j = 0; j < width - 32; j+=16){
		       drawSprite(20, barLeft + j + 32, barY + bottomOffset, Graphics.TOP | Graphics.LEFT, 0);
			}
	      drawSprite(22, barLeft + width, barY + bottomOffset, Graphics.TOP | Graphics.LEFT, 0);
	    }
	    else if (type == 2)
	    {
	    int boxH = fontHeight(4) + (fontHeight(4) >> 1);
	    int boxW = barW + (boxH >> 1);
	    int boxX = 120 - (boxW >> 1);
	    int boxY = barY - fontHeight(4) - (fontHeight(4) >> 2);
	
	    // Filled body followed by three nested one-pixel outlines, each inset by one pixel.
	    screenGraphics.setColor(15159585);
	    screenGraphics.fillRect(boxX, boxY, boxW, boxH);
	
	    screenGraphics.setColor(3220504);
	    screenGraphics.drawRect(boxX, boxY, boxW - 1, boxH - 1);
	
	    screenGraphics.setColor(3220504);
	    screenGraphics.drawRect(boxX + 1, boxY + 1, boxW - 1 - 2, boxH - 1 - 2);
	
	    screenGraphics.setColor(3220504);
	    screenGraphics.drawRect(boxX + 2, boxY + 2, boxW - 1 - 4, boxH - 1 - 4);
	    }
	  }

	  private static int menuRowHeight()
	  {
	    int rowH = 44;
	    // Starts at 44 and grows in 16-pixel steps; the final 5 pixels are added on top, so the
	    // smallest result is 49.
	    if (fontHeight(3) >= 44) {
	      rowH += 16;
	    }
	    if (fontHeight(3) > rowH / 2) {
	      rowH += ((fontHeight(3) - rowH / 2) / 16 << 4);
	    }
	    return rowH + 5;
	  }

	
	  private static void drawPickerSlide(int world, boolean forward) {
	    pickerSlideTime += frameDelta;
	    if (pickerLocked) {
	      pickerBob = 0;
	    }
	    // Scroll step per frame is frameDelta * 240 * 1000 / 2^18; for example frameDelta = 50
	    // gives 12000000 >> 18 = 45 pixels.
	    int step = frameDelta * 240 * 1000 >> 10 >> 8;
	    // pickerBob holds a value shifted left by 20 bits in its high part; shifting right by 20
	    // gives the vertical bob in pixels.
	    int bobY = pickerBob >> 20;
	    int sideWorld;
	    if (forward) {
	      pickerSlideX += step;
	    } else {
	      pickerSlideX -= step;
	    }
	    int shownWorld = world;
	    sideWorld = world + (forward ? 1 : -1);
	    // Once the slide passes a full 240-pixel screen, the page change is committed and every
	    // offset resets, so the page now on screen becomes the current one.
	    if (absValue(pickerSlideX) > 239) {
	      if (forward) {
	        navigateNext();
	      } else {
	        navigatePrev();
	      }
	      pickerBobTime = 0;
	      bobY = 0;
	      pickerSlideX = 0;
	      pickerSlideTime = 0;
	      shownWorld = selectedWorld;
	      sideWorld = selectedWorld + (forward ? 1 : -1);
	    }
	    // sideWorld is the neighbouring page and wraps within 0..3 to match selectedWorld's four values.
	    if (sideWorld == 4) {
	      sideWorld = 0;
	    } else if (sideWorld < 0) {
	      sideWorld = 3;
	    }
	    if (22 + fontHeight(3) < 67 && widestWorldName < 240) {
	      drawString(3, texts[(shownWorld + 111)], 120 - pickerSlideX % 240, 22, Graphics.TOP | Graphics.HCENTER);
	    }
	    if (22 + fontHeight(3) < 67 && widestWorldName < 240) {
	      drawString(3, texts[(sideWorld + 111)], 120 - pickerSlideX % 240 + (forward ? 1 : -1) * 240, 22, Graphics.TOP | Graphics.HCENTER);
	    }
	    drawSprite(564, 120 - pickerSlideX % 240 + 76 - 131, bobY + 160 - 93, Graphics.TOP | Graphics.RIGHT, 0);
	    drawSprite(565, 120 - pickerSlideX % 240 + 76, bobY + 160 - 93 + 195, Graphics.BOTTOM | Graphics.RIGHT, 0);
	    
	    drawSprite(564, 120 - pickerSlideX % 240 + (forward ? 1 : -1) * 240 + 76 - 131, 67, Graphics.TOP | Graphics.RIGHT, 0);
	    drawSprite(565, 120 - pickerSlideX % 240 + (forward ? 1 : -1) * 240 + 76, 262, Graphics.BOTTOM | Graphics.RIGHT, 0);
	    drawSprite(561, 120 - pickerSlideX % 240, bobY + 160, Graphics.HCENTER | Graphics.VCENTER, 0);
	    drawSprite(561, 120 - pickerSlideX % 240 + (forward ? 1 : -1) * 240, 160, Graphics.HCENTER | Graphics.VCENTER, 0);
	    // The lock overlay is shown when actions are locked, when the page lies past unlockedWorld, or
	    // before any progress exists (unlockedWorld and reachedRow both zero).
	    if ((pickerLocked) || (unlockedWorld < shownWorld) || ((unlockedWorld == 0) && (reachedRow == 0))) {
	      drawSprite(562, 196 - pickerSlideX % 240, bobY + 160 - 46, Graphics.RIGHT, 0);
	      drawSprite(563, 196 - pickerSlideX % 240, bobY + 160 - 46 + 67 - 67, Graphics.LEFT, 0);
	    }
	    if ((pickerLocked) || (unlockedWorld < sideWorld) || ((unlockedWorld == 0) && (reachedRow == 0))) {
	      drawSprite(562, 196 - pickerSlideX % 240 + (forward ? 1 : -1) * 240, 114, Graphics.RIGHT, 0);
	      drawSprite(563, 196 - pickerSlideX % 240 + (forward ? 1 : -1) * 240, 114, Graphics.LEFT, 0);
	    }
	  }

	
	  private static void updatePickerBob() {
	    if (pickerLocked) {
	      return;
	    }
	    if (pickerBobTime < 1000) {
	      pickerBobTime += frameDelta;
	    }
	    // The sine table index wraps over 512 entries through & 0x1FF; pickerBobTime stops growing at
	    // 1000, which freezes the phase.
	    pickerBob = -sineTable[(pickerBobTime << 6) / 360 & 0x1FF] << 8;
	  }

	  private static void drawRowArrows()
	  {
	    boolean left = false;
	    boolean right = false;
	    if (selectedRow > 0) {
	      left = true;
	    }
	    if (selectedRow < 9) {
	      right = true;
	    }
	    drawSelectors(0, left, right, 10, 160, Graphics.LEFT | Graphics.VCENTER, 230, 160, Graphics.RIGHT | Graphics.VCENTER);
	  }

	
	  private static void navigateNext() {
	    switch (menuStack[menuDepth])
	    {
	    case 8: 
	      if (selectedRow < 10)
	      {
	        selectedRow += 1;
	        // bandSteps only counts steps that lie inside the band between bandMargin and 11 -
	        // bandMargin.
	        if ((selectedRow > bandMargin) && (selectedRow < 11 - bandMargin)) {
	          bandSteps += 1;
	        }
	        if (selectedRow == 0) {
	          rowKind = 0;
	        } else if (selectedRow % 5 == 0) {
	          rowKind = 2;
	        } else {
	          rowKind = 1;
	        }
	        if (rowKind == 2) {
	          rowKind = 1;
	          selectedRow = 5 == selectedRow ? selectedRow + 1 : selectedRow - 1;
	          return;
	        }
	      }
	      break;
	    case 11: 
	      {
	        // next is computed but never used; endingPage is reset to 0, so this branch always
	        // shows the first entry.
	        int next = endingPage + 1;
	        endingPage = 0;
	        showTextAt(screenTitle = texts[(68 + endingPage)], 69 + endingPage);
	        return;
	      }
	    case 12: 
	    case 13: 
	    case 14: 
	    case 15: 
	      helpPage = ((helpPage + 1) % 4);
	      showTextAt(texts[(95 + helpPage)], 96 + helpPage - 5);
	      break;
	    case 16: 
	      if (pickerSliding == 0)
	      {
	        pickerSliding = 1;
	      }
	      else
	      {
	        pickerSliding = 0;
	        selectedWorld = ((selectedWorld + 1) % 4);
	      }
	      break;
	    case 17: 
	      cardIndex = ((cardIndex + 1) % 14);
	      screenTitle = texts[110] + " " + "" + (cardIndex + 1) + "/" + 14;
	      // Bit cardIndex of stored value 12 selects which of the two image sets is shown for this
	      // card; 14 cards fit in the low 14 bits.
	      if ((readSaveInt(12) & 1 << cardIndex) == 0) {
	        showTextAt(screenTitle, 82 + cardIndex - 46);
	      } else {
	        showTextAt(screenTitle, 96 + cardIndex - 46);
	      }
	      break;
	    case 18: 
	      {
	        int next = storyPage + 1;
	        storyPage = 0;
	        showTextAt(screenTitle = texts[(66 + storyPage)], 73 + storyPage - 6);
	        return;
	      }
	    }
	  }

	  private static void navigatePrev()
	  {
	    switch (menuStack[menuDepth])
	    {
	    case 8: 
	      if (selectedRow > 0)
	      {
	        selectedRow -= 1;
	        // The bounds are one narrower than in navigateNext, so stepping back undoes exactly
	        // the increments made going forward.
	        if ((selectedRow >= bandMargin) && (selectedRow < 11 - bandMargin - 1)) {
	          bandSteps -= 1;
	        }
	        if (selectedRow == 0) {
	          rowKind = 0;
	        } else if (selectedRow % 5 == 0) {
	          rowKind = 2;
	        } else {
	          rowKind = 1;
	        }
	        if (rowKind == 2)
	        {
	          rowKind = 1;
	          selectedRow -= 1;
	        }
	      }
	      break;
	    case 12: 
	    case 13: 
	    case 14: 
	    case 15: 
	      // Decrement with wrap-around from 0 to 3.
	      helpPage = ((helpPage = helpPage - 1) < 0 ? 3 : helpPage);
	      showTextAt(texts[(95 + helpPage)], 96 + helpPage - 5);
	      break;
	    case 11: 
	      // Clamped at 0 rather than wrapped.
	      endingPage = ((endingPage = endingPage - 1) < 0 ? 0 : endingPage);
	      showTextAt(screenTitle = texts[(68 + endingPage)], 69 + endingPage);
	      break;
	    case 16: 
	      if (pickerSliding == 0) {
	        pickerSliding = 1;
	      } else {
	        pickerSliding = 0;
	        selectedWorld = ((selectedWorld = selectedWorld - 1) < 0 ? 3 : selectedWorld);
	      }
	      break;
	    case 17: 
	      cardIndex = ((cardIndex = cardIndex - 1) < 0 ? 13 : cardIndex);
	      screenTitle = texts[110] + " " + "" + (cardIndex + 1) + "/" + 14;
	      if ((readSaveInt(12) & 1 << cardIndex) == 0) {
	        showTextAt(screenTitle, 82 + cardIndex - 46);
	      } else {
	        showTextAt(screenTitle, 96 + cardIndex - 46);
	      }
	      break;
	    case 18: 
	      storyPage = ((storyPage = storyPage - 1) < 0 ? 0 : storyPage);
	      showTextAt(screenTitle = texts[(66 + storyPage)], 73 + storyPage - 6);
	      break;
	    }
	  }

	private static void setSplashStage(int stage) {
		splashStage = stage;
		switch (stage) {
		case 0:
			splashTimer = 0;
			break;
		case 1:
			splashTimer = 0;
			break;
		case 2:
			splashTimer = 0;
			slideActive = true;
			slideSecondHalf = true;
			break;
		case 3:
			slideActive = true;
			slideSecondHalf = false;
			slideOffset = 0;
			slideBgOffset = 0;
		}
	}

	
	  private static void recordLevelProgress()
	  {
	    if ((isValidLevel(selectedRow)) && (resultScore > readBestScore(selectedWorld, selectedRow))) {
	      // The record key is 32 + selectedWorld * 32 + toSlotIndex(row) * 4, the same layout
	      // readBestScore uses; for example selectedWorld 1, adjusted row 2 gives 72.
	      writeSaveInt(32 + (selectedWorld << 3 << 2) + (toSlotIndex(selectedRow) << 2), resultScore);
	    }
	    progressOutcome = 0;
	    if (selectedRow == reachedRow)
	    {
	        reachedRow += 1;
	        if (reachedRow == 0) {
	          rowKind = 0;
	        } else if (reachedRow % 5 == 0) {
	          rowKind = 2;
	        } else {
	          rowKind = 1;
	        }
	        if (rowKind == 2)
	        {
	          rowKind = 1;
	          reachedRow = 5 == reachedRow ? reachedRow + 1 : reachedRow - 1;
	        }
	        // Finishing row 9 advances unlockedWorld and resets progress; unlockedWorld is capped at 4,
	        // and progressOutcome tells the caller which case happened (1 = next level, 2 = all done).
	        if (selectedRow >= 9)
	        {
	          unlockedWorld += 1;
	          reachedRow = 0;
	          selectedRow = 0;
	          bandSteps = 0;
	          rowKind = 0;
	          progressOutcome = 1;
	          if (unlockedWorld + 1 > 4)
	          {
	            unlockedWorld = 4;
	            progressOutcome = 2;
	          }
	        }
	        // Progress is mirrored into saveData before saveOptions, presumably to persist it.
	        saveData[5] = ((byte)unlockedWorld);
	        saveData[6] = ((byte)reachedRow);
	        saveData[9] = ((byte)rowKind);
	      }
	    saveOptions();
	  }

	  private static void drawSelectors(int style, boolean showLeft, boolean showRight, int leftX, int leftY, int leftAnchor, int rightX, int rightY, int rightAnchor)
	  {
	    if (style == 1)
	    {
	    if (showLeft)
	    {
	      drawSprite(41, leftX, 160, leftAnchor, 0);
	      leftArrowHitX = leftX;
	      // The stored hit X is moved from the anchor point toward the arrow's centre; the 7 and
	      // 11 offsets match the two arrow sprites.
	      if (leftAnchor == (Graphics.LEFT | Graphics.VCENTER)) {
	        leftArrowHitX += 7;
	      } else if (leftAnchor == (Graphics.RIGHT | Graphics.VCENTER)) {
	        leftArrowHitX -= 7;
	      }
	      arrowsDrawnMask |= 4;
	    }
	    if (showRight)
	    {
	      drawSprite(41, rightX, 160, rightAnchor, 2);
	      rightArrowHitX = rightX;
	      if (rightAnchor == (Graphics.RIGHT | Graphics.VCENTER)) {
	        rightArrowHitX -= 7;
	      } else if (rightAnchor == (Graphics.LEFT | Graphics.VCENTER)) {
	        rightArrowHitX += 7;
	      }
	      arrowsDrawnMask |= 8;
	    }
	    } else {
	      if (showLeft)
	      {
	        drawSprite(2, leftX, 160, leftAnchor, 0);
	        leftArrowHitX = leftX;
	        if (leftAnchor == (Graphics.LEFT | Graphics.VCENTER)) {
	          leftArrowHitX += 7;
	        } else if (leftAnchor == (Graphics.RIGHT | Graphics.VCENTER)) {
	          leftArrowHitX -= 11;
	        }
	        arrowsDrawnMask |= 4;
	      }
	      if (showRight)
	      {
	        drawSprite(2, rightX, 160, rightAnchor, 2);
	        rightArrowHitX = rightX;
	        if (rightAnchor == (Graphics.RIGHT | Graphics.VCENTER)) {
	          rightArrowHitX -= 11;
	        } else if (rightAnchor == (Graphics.LEFT | Graphics.VCENTER)) {
	          rightArrowHitX += 11;
	        }
	        arrowsDrawnMask |= 8;
	      }
	    }
	  }

	  private static void drawScrollArrows(boolean showUp, boolean showDown)
	  {
	    int upSprite = 1;
	    int downSprite = 1;
	    if (isKeyHeld(131072)) {
	      upSprite = 3;
	    }
	    if (isKeyHeld(131074)) {
	      downSprite = 3;
	    }

	    if ((messageBoxShown) && ((inGame) || (!gameInProgress)))
	    {
	      if (showUp)
	      {
	        drawSprite(upSprite, 120, msgBoxY + 26, Graphics.BOTTOM | Graphics.HCENTER, 0);
	        arrowsDrawnMask |= 1;
	      }
	      if (showDown)
	      {
	        drawSprite(downSprite, 120, msgBoxY + msgBoxH - 26, Graphics.TOP | Graphics.HCENTER, 2);
	        arrowsDrawnMask |= 2;
	      }

	    }
	    else if (!(menuStack[menuDepth] == 0) && !(menuStack[menuDepth] == 1) && !(menuStack[menuDepth] == 2) && !(menuStack[menuDepth] == 4)) {
	      if (showUp)
	      {
	        drawSprite(upSprite, 120, getHeaderY() - 8, Graphics.BOTTOM | Graphics.HCENTER, 0);
	        // This call's result is discarded; it only repeats getHeaderY.
	        getHeaderY();
	        arrowsDrawnMask |= 1;
	      }
	      if (showDown)
	      {
	        drawSprite(downSprite, 120, getFooterY() + 8, Graphics.TOP | Graphics.HCENTER, 2);
	        arrowsDrawnMask |= 2;
	      }
	    }
	    else
	    {
	      if (showUp)
	      {
	        drawSprite(upSprite, 120, getHeaderY() - 5, Graphics.BOTTOM | Graphics.HCENTER, 0);
	        getHeaderY();
	        arrowsDrawnMask |= 1;
	      }
	      if (showDown)
	      {
	        drawSprite(downSprite, 120, getFooterY(), Graphics.TOP | Graphics.HCENTER, 2);
	        arrowsDrawnMask |= 2;
	      }
	    }
	  }

	  private static void drawPanelFrame(int x, int y, int width, int height)
	  {
	    screenGraphics.setColor(7690295);
	    screenGraphics.fillRect(7, y, 226, height);
	    // three nested outlines form the border
	    for (int i = 0; i < 3; i++)
	    {
	      screenGraphics.setColor(3220504);
	      screenGraphics.drawRect(i + 7, y + i, 225 - (i << 1), height - 1 - (i << 1));
	    }
	  }

	  private static void showPanelText(String text, int x, int y, int w, int h) {
	    panelTextW = w;
	    panelTextH = h;
	    panelTextX = x;
	    panelTextY = y;

	    layoutBox(3, text, panelTextX, panelTextY, panelTextW, panelTextH, 7, 7, 12, true);
	    setTextScrollMode(-1, true);
	  }

	
	  private static int getHeaderY()
	  {
	    if (confirmShowing) {
	      return 106;
	    }
	    switch (menuStack[menuDepth])
	    {
	    case 1: 
	    case 4: 
	      return 77 - 32 + fontHeight(4) + 8;
	    case 5: 
	    case 6: 
	    case 7: 
	      return 77;
	    case 17: 
	    case 18: 
	      return 77;
	    case 11: 
	      return 77;
	    case 12: 
	    case 13: 
	    case 14: 
	    case 15: 
	      return 77;
	    case 3: 
	      return 77;
	    }
	    // Fallback positions apply to menu types not listed above.
	    if ((!inGame) && (gameInProgress)) {
	      return 77 - 32 + fontHeight(4) + 8;
	    }
	    return 74 - 52;
	  }

	  private static int getFooterY()
	  {
	    if (confirmShowing) {
	      return 214;
	    }
	    switch (menuStack[menuDepth])
	    {
	    case 1: 
	    case 4: 
	      return 282;
	    case 5: 
	    case 6: 
	    case 7: 
	      return 243;
	    case 17: 
	    case 18: 
	      return 243;
	    case 11: 
	      return 243;
	    case 12: 
	    case 13: 
	    case 14: 
	    case 15: 
	      return 243;
	    case 3: 
	      return 243;
	    }
	    if ((!inGame) && (gameInProgress)) {
	      return 291;
	    }
	    return 325 - 27;
	  }

	
	  private static void startSelectedLevel()
	  {
	    // Difficulty is stored with an offset of 5, and the row is stored 1-based after
	    // toSlotIndex.
	    saveData[4] = ((byte)(5 + rowKind));
	    saveData[8] = ((byte)(toSlotIndex(selectedRow) + 1));
	    saveData[7] = ((byte)selectedWorld);
	    saveOptions();
	    startRequested = true;
	  }

	  // packs the label width into the high half and the font height into the low half
	  private static int statFieldSize(int field) {
	    if ((menuStack[menuDepth] == 5) || (menuStack[menuDepth] == 6))
	    {
	      int width = 0;
	      switch (field)
	      {
	      case 1: 
	        int seconds = readSaveInt(20) / 1000;
	        // Milliseconds are converted to m:ss, zero-padding seconds below 10; for example 75000
	        // ms becomes "1:15".
	        width = textWidth(4, "" + "" + seconds / 60 + ":" + (seconds % 60 >= 10 ? "" : "0") + seconds % 60);
	        break;
	      case 4: 
	        width = textWidth(4, "" + resultBonus);
	        break;
	      case 5: 
	        width = textWidth(4, formatGroupedNumber(resultScore, texts[89]));
	        break;
	      case 6: 
	        width = textWidth(4, formatGroupedNumber(readSaveInt(28 + (levelNumber << 2)), texts[89]));
	        break;
	      case 3: 
	        width = textWidth(4, formatGroupedNumber(resultTimeBonus, texts[89]));
	        break;
	      case 2: 
	        width = textWidth(4, "" + resultMoves);
	      }
	      // Returns the width in the high 16 bits; a menu type other than 5 or 6 returns a fixed
	      // packed constant.
	      return width << 16 | fontHeight(4);
	    }
	    return 3276849;
	  }

	  private static int fontForTag(int tag)
	  {
	    switch (tag)
	    {
	    case 1: 
	      return 3;
	    case 3: 
	      return 4;
	    case 4: 
	      return 3;
	    case 2: 
	      return 4;
	    }
	    return 3;
	  }

	
	  private static void drawItem(int sprite, int x, int y) {
	    if (slideActive) {
	      drawSprite(sprite, x + slideContentOffsetX, y, Graphics.TOP | Graphics.HCENTER, 0);
	    } else {
	      drawSprite(sprite, x, y, Graphics.TOP | Graphics.HCENTER, 0);
	    }
	  }

	  private static void startTransition(boolean backward, boolean unused) {
	    // Ignored while a transition is already running, so a repeated trigger does not restart
	    // replay.
	    if (!slideActive) {
	      slideOffset = 0;
	      slideBgOffset = 0;
	      slideActive = true;
	      slideBackward = backward;
	      slideSecondHalf = false;
	    }
	  }

	private static int readBestScore(int world, int row) {
		return readSaveInt(32 + (world << 3 << 2) + (toSlotIndex(row) << 2));
	}

	
	private static boolean isValidLevel(int row) {
		// Rows 0, 5 and 10 are dividers and never hold a record.
		return !(row == 0||row == 5||row == 10);
	}

	
	  private static int getSlotIndex()
	  {
	    // Eight slots per game mode.
	    return toSlotIndex(selectedRow) + 8 * selectedWorld;
	  }

	
	  private static void onOptionChanged(int option) {
	    if (option == 0) {
	      // Sounds are muted entirely when saveData[0] is zero.
	      if (saveData[0] == 0) {
	        return;
	      }
	      if (gameInProgress) {
	        if (playMode == 1) {
	          playSound(11, 0);
	        }
	        if (playMode == 2) {
	          playSound(9, 0);
	        }
	      } else {
	        menuMusicStarted = false;
	        playMenuMusic();
	      }
	    }
	  }

	
	  private static void playMenuMusic() {
	    // menuMusicStarted latches so the effect sound plays once until it is cleared.
	    if (menuMusicStarted) {
	      return;
	    }
	    playSound(4, 0);
	    menuMusicStarted = true;
	  }

    // Loads the sound resources once, then prepares the particle buffers and enters the game state.
    private static void startLoading() {
        shortTable[1757] = 2;
        stopSound();
        loadTextPage(3);
        loadImageGroup(3);
        if (!soundReady) {
            player = null;
            currentSound = -1;
            soundBankLoaded = new boolean[1];
            soundData = new byte[1][];
            for (int i = 0; i < 1; i++) {
                soundBankLoaded[0] = false;
            }
            soundReady = true;
        }
        // Sound data is read at most once per run; later calls go straight to the particle setup.
        if (!soundBankLoaded[0]) {
            short first = shortTable[1624];
            short count = shortTable[1623];
            int offset = intTable[first + 5];
            try {
                openStream("s", offset);
                for (int entry = first; entry < first + count; entry++) {
                    updateLoading(3, entry);
                    byte type = byteTable[entry + 1550];
                    int size = intTable[entry + 17];
                    switch (type) {
                        case 1:
                        case 11:
                            {
                                short slot = shortTable[entry + 1625];
                                // The slot index comes from the resource table, so two entries
                                // naming the same slot leave only the later one in memory.
                                soundData[slot] = new byte[size];
                                readBytes(0, size, soundData[slot]);
                                break;
                            }
                        default:
                            // entries of other types are skipped
                            for (long left = size; left > 0L; left -= input.skip(left)) {}
                            break;
                    }
                }
                // Set only after every entry was read; if any read throws, the flag stays false
                // and the whole sound block is read again on the next call.
                soundBankLoaded[0] = true;
            } catch (Exception e) {}
        }
        objectPoolA = new int[4000];
        objectPoolB = new int[4000];
        poolCursorA = 0;
        poolCursorB = 0;
        // Speeds below are scaled from a 32-pixel tile: each constant times tileWidth, shifted
        // right by 5. With tileWidth 32, particleSpread is 150 and particleGravity is 4; with
        // tileWidth 16 they halve to 75 and 2.
        particleSpread = 150 * tileWidth >> 5;
        particleGravity = 4 * tileWidth >> 5;
        resetFrameTimer();
        setGameState(9);
        if (!messageBoxShown) {
            setTextScrollMode(0, true);
        }
        levelEntered = true;
        menuMusicStarted = false;
    }

    /**
     * True when any of the bits in the constant mask are set in the given flags.
     */
    private static boolean isConfirmKey(int flags) {
        if (keyMatches(flags, 196616)) {
            return true;
        }
        return false;
    }

    private static void initGameMode(int mode) {
        switch (mode) {
            case 5:
                enterSceneMode(mode);
                setGameState(1);
                return;
            case 6:
                {
                    byte world = saveData[7];
                    // The level number packs the world into the bits above the low three, so world
                    // 1 with saveData[8] of 2 gives level 10.
                    levelNumber = (world << 3) + saveData[8];
                    effects = new Effect[25];
                    for (int i = 0; i < 25; i++) {
                        effects[i] = new Effect();
                    }
                    loadImageGroup(9);
                    loadTextPage(4);
                    switch (world) {
                        case 0:
                            pathDescBase = 21;
                            mapDescBase = 13;
                            break;
                        case 1:
                            pathDescBase = 37;
                            mapDescBase = 29;
                            break;
                        case 2:
                            pathDescBase = 53;
                            mapDescBase = 45;
                            break;
                        case 3:
                            pathDescBase = 69;
                            mapDescBase = 61;
                            break;
                        default:
                            break;
                    }
                    switch (world) {
                        case 0:
                            loadImageGroup(11);
                            goalOffsetIndex = 4;
                            worldInfo = loadBytes(6, 0, 14, null);
                            goalOverlaySprite = 829;
                            wallSprite = 779;
                            openTileAnimBase = 780;
                            stoneSprite = 796;
                            tileSetBase = 768;
                            decorSpriteBase = 797;
                            loadImageGroup(10);
                            blockSpriteBase = 760;
                            unlockEffectSprite = 810;
                            crackEffectSprite = 819;
                            goalSprite = 828;
                            break;
                        case 1:
                            loadImageGroup(13);
                            goalOffsetIndex = 6;
                            worldInfo = loadBytes(7, 0, 18, null);
                            goalOverlaySprite = 899;
                            wallSprite = 849;
                            openTileAnimBase = 850;
                            stoneSprite = 866;
                            tileSetBase = 838;
                            decorSpriteBase = 867;
                            loadImageGroup(12);
                            blockSpriteBase = 830;
                            unlockEffectSprite = 880;
                            crackEffectSprite = 889;
                            goalSprite = 898;
                            break;
                        case 2:
                            loadImageGroup(15);
                            goalOffsetIndex = 6;
                            worldInfo = loadBytes(8, 0, 18, null);
                            goalOverlaySprite = 969;
                            wallSprite = 919;
                            openTileAnimBase = 920;
                            stoneSprite = 936;
                            tileSetBase = 908;
                            decorSpriteBase = 937;
                            loadImageGroup(14);
                            blockSpriteBase = 900;
                            unlockEffectSprite = 950;
                            crackEffectSprite = 959;
                            goalSprite = 968;
                            break;
                        case 3:
                            loadImageGroup(17);
                            goalOffsetIndex = 6;
                            worldInfo = loadBytes(9, 0, 18, null);
                            goalOverlaySprite = 1031;
                            wallSprite = 989;
                            openTileAnimBase = 990;
                            stoneSprite = 998;
                            tileSetBase = 978;
                            decorSpriteBase = 999;
                            loadImageGroup(16);
                            blockSpriteBase = 970;
                            unlockEffectSprite = 1012;
                            crackEffectSprite = 1021;
                            goalSprite = 1030;
                            break;
                        default:
                            break;
                    }
                    int level;
                    displayedLevel = level = levelNumber;
                    lockTargets = 1;
                    // Each resource descriptor is three ints starting at intTable[29]. (level - 1)
                    // % 8 picks one of eight per-world resources, so levels 1 and 9 of a world
                    // share path and map data, and level 0 gives index -1.
                    introPath = loadBytes(intTable[29 + (pathDescBase + (level - 1) % 8) * 3], intTable[29 + ((pathDescBase + (level - 1) % 8) * 3 + 1)],
                            intTable[29 + ((pathDescBase + (level - 1) % 8) * 3 + 2)], null);
                    mapTileTypes = new byte[10000];
                    byte[] packed;
                    packed = loadBytes(intTable[29 + (mapDescBase + (level - 1) % 8) * 3], intTable[29 + ((mapDescBase + (level - 1) % 8) * 3 + 1)],
                            intTable[29 + ((mapDescBase + (level - 1) % 8) * 3 + 2)], null);
                    int length = packed.length;
                    int pos = 0;
                    int out = 0;
                    // run-length decoding: a byte with the high bit set gives a run count for the next byte
                    while (pos < length) {
                        // The mask keeps the head in 0..255 so the high-bit test works on Java's
                        // signed bytes.
                        int head = packed[pos + 0] & 0xff;
                        pos++;
                        int value = head;
                        int run = 1;
                        // Example: bytes 0x85 0x02 give five tiles of value 2, while a lone 0x03
                        // gives one tile of value 3. A run count of zero (0x80) writes nothing but
                        // still uses up the value byte.
                        if ((head & 0x80) == 128) {
                            run = head & 0x7f;
                            value = packed[pos + 0];
                            pos++;
                        }
                        // Output stops at 10000 tiles; extra runs are read and dropped, and a
                        // short stream leaves the remaining tiles at 0.
                        for (; run > 0 && out < 10000; out++, run--) {
                            mapTileTypes[out] = (byte) value;
                        }
                    }
                    levelTimes = loadInts(5, 0, 128, null);
                    cellPhase = new byte[196];
                    regionVisitDirs = new byte[196];
                    chainOrder = new byte[196];
                    connectionMasks = new byte[mapTileTypes.length];
                    mapCellValues = new short[mapTileTypes.length];
                    regionCells = new int[196];
                    regionCellFall = new int[196];
                    visitStamps = new int[mapTileTypes.length];
                    regionTable = new int[32];
                    nodes = new Node[mapTileTypes.length];
                    // levelNumber must be at least 1 here, or levelTimes is read at index -1.
                    levelTimeLeft = levelTimes[level - 1];
                    int bonusTotal = 0;
                    for (int cell = 0; cell < mapCellValues.length; cell++) {
                        int cost = 511;
                        switch (mapTileTypes[cell]) {
                            case 3:
                            case 4:
                                // Target tiles fall through to the plain-tile branch, so they also
                                // get a random colour and zero cost. lockTargets starts at 1, so
                                // it is one more than the number of these tiles.
                                lockTargets++;
                            case 1:
                            case 2:
                            case 15:
                                cost = 0;
                                mapCellValues[cell] = (short) randomColorBit();
                                break;
                            case 5:
                                mapCellValues[cell] = 0;
                                break;
                            case 6:
                                cost = 0;
                                mapCellValues[cell] = 4;
                                // Types 6 and 7 are rewritten to type 3 but do not raise
                                // lockTargets, because the increment sits only under cases 3 and
                                // 4.
                                mapTileTypes[cell] = 3;
                                break;
                            case 7:
                                cost = 0;
                                mapCellValues[cell] = (short) (randomColorBit() | 1 | 0x80);
                                mapTileTypes[cell] = 3;
                                break;
                            case 8:
                                // Bonus tiles become plain type 1. The value keeps 1 in the low
                                // bits and a bonus pattern from bit 8 up; types 12 to 14 count two
                                // or four bonuses, matching how many pattern bits they set.
                                mapCellValues[cell] = 257;
                                mapTileTypes[cell] = 1;
                                cost = 0;
                                bonusTotal++;
                                break;
                            case 9:
                                mapCellValues[cell] = 513;
                                mapTileTypes[cell] = 1;
                                cost = 0;
                                bonusTotal++;
                                break;
                            case 10:
                                mapCellValues[cell] = 1025;
                                mapTileTypes[cell] = 1;
                                cost = 0;
                                bonusTotal++;
                                break;
                            case 11:
                                mapCellValues[cell] = 2049;
                                mapTileTypes[cell] = 1;
                                cost = 0;
                                bonusTotal++;
                                break;
                            case 12:
                                mapCellValues[cell] = 769;
                                mapTileTypes[cell] = 1;
                                cost = 0;
                                bonusTotal += 2;
                                break;
                            case 13:
                                mapCellValues[cell] = 3073;
                                mapTileTypes[cell] = 1;
                                cost = 0;
                                bonusTotal += 2;
                                break;
                            case 14:
                                mapCellValues[cell] = 3841;
                                mapTileTypes[cell] = 1;
                                cost = 0;
                                bonusTotal += 4;
                                break;
                            // Type 17 takes cost 0 and falls into default, so its value is 0 but
                            // it stays passable. Every other unlisted type keeps cost 511.
                            case 17:
                                cost = 0;
                            default:
                                mapCellValues[cell] = 0;
                                break;
                        }
                        nodes[cell] = new Node();
                        nodes[cell].state = (short) cost;
                    }
                    // The bonus array is sized from the tile scan, so it has to be built after
                    // that loop.
                    elements = new Element[bonusTotal];
                    for (int i = 0; i < bonusTotal; i++) {
                        elements[i] = new Element();
                        elements[i].kind = 0;
                        elements[i].life = 0;
                    }
                    initMap(getImageWidth(stoneSprite), getImageHeight(stoneSprite));
                    enterRegion(18);
                    flingSpeed = 2000 * tileWidth >> 5;
                    arrowSpeed = 800 * tileWidth >> 5;
                    arrowAccel = 1000 * tileWidth >> 5;
                    scrollSpeed = 1300 * tileWidth >> 5;
                    scrollAccel = 10 * tileWidth >> 5;
                    maxScrollSpeed = 1500 * tileWidth >> 5;
                    tileFallSpeed = 2000 * tileWidth >> 5;
                    // The visible grid is the integer division of the view span by the tile size,
                    // so a partial column or row is not counted.
                    cursorCol = (startPixelX - regionLeftPx) / tileWidth;
                    cursorRow = (startPixelY - regionTopPx) / tileHeight;
                    initBoardLayout();
                    cameraCenterX = cameraX + panelX;
                    cameraCenterY = cameraY + panelY;
                    // The cursor is also kept in 24.8 fixed point; a pixel value of 10 is stored
                    // as 2560.
                    cameraFx = cameraCenterX << 8;
                    cameraFy = cameraCenterY << 8;
                    scrollVelocityX = 0;
                    scrollVelocityY = 0;
                    chainActive = false;
                    flyingBlockCount = 0;
                    corridorCell = 0;
                    openCharge = 0;
                    moveCharge = 0;
                    swapCharge = 0;
                    shuffleCharge = 0;
                    anyChargeFull = false;
                    openModeActive = false;
                    moveModeActive = false;
                    swapModeActive = false;
                    selectedItem = 0;
                    exitReached = false;
                    levelEndTime = 0;
                    secondAccumulator = panelY;
                    itemReadyBits = 0;
                    heldScrollKey = 0;
                    corridorWalk = false;
                    exitBurstPlayed = false;
                    timeLowBlinkOn = false;
                    goalOnScreen = false;
                    timeLowBlinkTime = 0;
                    score = 0;
                    blocksCleared = 0;
                    opensUsed = 0;
                    movesUsed = 0;
                    swapsUsed = 0;
                    shufflesUsed = 0;
                    specialCellsHit = 0;
                    longestChain = 0;
                    statMoves = 0;
                    locksOpened = 0;
                    clearObjectPools();
                    chainExists = false;
                    idleSeconds = 1;
                    blinkCounter = 0;
                    blinkDelay = 0;
                    bannerVisible = false;
                    cursorBoardX = 0;
                    cursorBoardY = 0;
                    lastTrailSpawnTime = 0;
                    lastChainTime = 0;
                    centerViewOn(cursorCol + regionCol, cursorRow + regionRow);
                    moveBoardCursor();
                    resetCursorBlink();
                    updateCursorScreen();
                    chargeItem(0);
                    resetFrameTimer();
                    playSound(9, 0);
                    setGameState(14);
                    achievementCount = 0;
                    cardIndex = 0;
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

    private static void setGameState(int newState) {
        previousGameState = gameState;
        gameState = newState;
        messageBoxShown = false;
        switch (gameState) {
            case 1:
                enterSceneMode(gameState);
                playMode = 1;
                if (isSaveFlagClear(2)) {
                    showObjectHint(objectCount);
                    return;
                }
                break;
            case 2:
                {
                    setTextScrollMode(0, true);
                    playMode = 2;
                    resetCursorBlink();
                    positionExitArrow();
                    // Only the first ten levels set a progress flag. The shift puts level 1 at bit
                    // 9 (512), level 2 at bit 10, and so on.
                    if ((saveData[7] << 3) + saveData[8] < 10) {
                        showHintOnce(512 << (saveData[7] << 3) + saveData[8] - 1);
                    }
                    // the time limit is scaled by the speed setting, clamped to 30..80
                    if (frameDelta < 30) {
                        // levelTimeLeft is taken as seconds and becomes milliseconds scaled by
                        // setting/40. Example: 60 seconds at setting 40 gives 60000; at setting 80
                        // it gives 120000. Values beyond the 30..80 range use the nearer bound.
                        levelTimeLeft = levelTimeLeft * 1000 * 30 / 40;
                    } else if (frameDelta > 80) {
                        levelTimeLeft = levelTimeLeft * 1000 * 80 / 40;
                    } else {
                        levelTimeLeft = levelTimeLeft * 1000 * frameDelta / 40;
                    }
                    // If the scaled time is zero or less, the raw seconds from levelTimes are used
                    // instead, with no millisecond scaling.
                    if (levelTimeLeft <= 0 && levelNumber > 0) {
                        levelTimeLeft = levelTimes[levelNumber - 1];
                    }
                    // levelTimeTotal keeps the starting amount so the result code can compare it with
                    // what is left.
                    levelTimeTotal = levelTimeLeft;
                    levelStartTime = playTime;
                    return;
                }
            case 9:
                // Entering state 9 builds the mode given by saveData[4]. Mode 6 ends by setting
                // state 14, so this switch is entered again in turn.
                initGameMode(saveData[4]);
                return;
            case ST_GAME_OVER1:
            case ST_GAME_OVER2:
                if (unlockedWorld == 1 && reachedRow == 10 && rowKind == 2) {
                    unlockAchievement(52);
                }
                if (unlockedWorld == 3 && reachedRow == 10 && rowKind == 2) {
                    unlockAchievement(53);
                }
                recordLevelProgress();
                showBanner(texts[25]);
                return;
            case 12:
                showMessageBox();
                break;
            case ST_LEVEL_COMPLETED:
                if (exitReached) {
                    recordLevelProgress();
                    return;
                }
                break;
            case 14:
                {
                    byte firstX = introPath[0];
                    byte firstY = introPath[1];
                    cameraX = clampColumnToMapX(firstX);
                    cameraY = clampRowToMapY(firstY);
                    // The path is stored as x,y byte pairs. A 10-byte path has 5 points and
                    // pathLength 4; the first point is the start and the second is the first move
                    // target.
                    pathLength = (introPath.length >> 1) - 1;
                    pathIndex = 0;
                    secondAccumulator = panelX + 2;
                    startFling(introPath[2], introPath[3], pathIndex == pathLength - 1);
                    return;
                }
            case 15:
                stateEnterTime = playTime;
                return;
            default:
                break;
        }
    }

    private static void drawFrame(int x, int y, int width, int height) {
        for (int i = 0; i < 3; i++) {
            screenGraphics.setColor(3220504);
            screenGraphics.drawRect(x + i, y + i, width - 1 - (i << 1), height - 1 - (i << 1));
        }
    }

    private static void showMessageBox() {
        msgBoxW = 180;
        // Centred on a 240x320 screen: a box 180 wide sits at x 30, and its vertical centring
        // leaves out the soft-key strip.
        msgBoxX = 240 - msgBoxW >> 1;
        msgBoxH = 213;
        msgBoxY = 320 - footerHeight - msgBoxH >> 1;
        layoutBox(3, messageText, msgBoxX, msgBoxY, msgBoxW, msgBoxH, 7, 7, 0, true);
        // When the text needs paging or scrolling, it is laid out again in a shorter box (52
        // pixels less, moved down 26) to leave room for the controls.
        if (topLine > 0 || textScroll > 0 || topLine < scrollLineCount - 1) {
            layoutBox(3, messageText, msgBoxX, msgBoxY + 10 + 16, msgBoxW, msgBoxH - 52, 7, 7, 0, true);
        }
        setTextScrollMode(-1, true);
        messageBoxShown = true;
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
        if ((readSaveInt(12) & 1 << id - 50) != 0) {
            return;
        }
        // The bit is written at queue time, so an id is never queued twice, even after the queue
        // entry is shown.
        achievementQueue[achievementCount] = id;
        achievementCount++;
        writeSaveInt(12, readSaveInt(12) | 1 << id - 50);
        // The queue is a ring of 15. A sixteenth unlock before any are shown overwrites slot 0.
        achievementCount %= 15;
    }

    private static void recordLevelResult(int levelScore, int bonus, int firstCount, int secondCount, int thirdCount, int fourthCount, int maxChain, int maxCombo, int moves, int secondsLeft, int accuracy) {
        // These counters are bytes, so repeated large additions wrap past 127 into negative values
        // and no longer meet the >= 5 checks.
        saveData[24] = (byte) (saveData[24] + firstCount);
        saveData[25] = (byte) (saveData[25] + secondCount);
        saveData[26] = (byte) (saveData[26] + thirdCount);
        saveData[27] = (byte) (saveData[27] + fourthCount);
        writeSaveInt(28, readSaveInt(28) + bonus);
        writeSaveInt(20, playTime - levelStartTime);
        resultMoves = moves;
        resultScore = levelScore;
        // Each remaining second is worth 50 points; 12 seconds gives 600.
        resultTimeBonus = secondsLeft * 50;
        resultBonus = bonus;
        if (resultMoves >= 12) {
            unlockAchievement(50);
        }
        if (levelScore >= 50000) {
            unlockAchievement(51);
        }
        if (unlockedWorld == 1 && reachedRow == 9) {
            unlockAchievement(52);
        }
        if (unlockedWorld == 3 && reachedRow == 9) {
            unlockAchievement(53);
        }
        if (selectedWorld == 2 && firstCount == 0 && secondCount == 0 && thirdCount == 0 && fourthCount == 0) {
            unlockAchievement(58);
        }
        if (saveData[24] >= 5) {
            unlockAchievement(54);
        }
        if (saveData[25] >= 5) {
            unlockAchievement(55);
        }
        if (saveData[26] >= 5) {
            unlockAchievement(56);
        }
        if (saveData[27] >= 5) {
            unlockAchievement(57);
        }
        if (readSaveInt(28) >= 2000) {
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
        // True when no more than half the limit was used. levelTimeTotal * 50 can overflow int for very
        // large limits.
        if (selectedWorld == 3 && levelTimeTotal - levelTimeLeft <= levelTimeTotal * 50 / 100) {
            unlockAchievement(59);
        }
    }

    private static void drawBorder() {
        for (int x = 0; x < 240; x += 45) {
            drawSprite(585, x, 320, Graphics.BOTTOM | Graphics.LEFT, 0);
        }
        for (int x = 0; x < 240; x += 16) {
            drawSprite(592, x, 303, Graphics.BOTTOM | Graphics.LEFT, 0);
        }
        drawSprite(588, 0, 246, Graphics.TOP | Graphics.LEFT, 0);
        drawSprite(590, 240, 246, Graphics.TOP | Graphics.RIGHT, 0);
        int left = 16;
        int right = 208;
        // The top edge is filled from both ends toward the middle, so an odd span overlaps at the
        // centre and needs no separate end piece.
        while (left <= 120) {
            drawSprite(593, left, 0, Graphics.TOP | Graphics.LEFT, 0);
            drawSprite(593, right, 0, Graphics.TOP | Graphics.LEFT, 0);
            left += 16;
            right -= 16;
        }
        int top = 16;
        int bottom = 230;
        // The sides are drawn the same way, with the left column at x 0 and the right at x 235.
        while (top < 160) {
            drawSprite(589, 0, top, Graphics.TOP | Graphics.LEFT, 0);
            drawSprite(589, 0, bottom, Graphics.TOP | Graphics.LEFT, 0);
            drawSprite(591, 235, top, Graphics.TOP | Graphics.LEFT, 0);
            drawSprite(591, 235, bottom, Graphics.TOP | Graphics.LEFT, 0);
            top += 16;
            bottom -= 16;
        }
        drawSprite(586, 0, 230, Graphics.TOP | Graphics.LEFT, 0);
        drawSprite(587, 224, 230, Graphics.TOP | Graphics.LEFT, 0);
        drawSprite(594, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
        drawSprite(595, 224, 0, Graphics.TOP | Graphics.LEFT, 0);
    }

    private static int toSlotIndex(int value) {
        // Values 1 to 4 map to 0 to 3, and from 5 upward one extra is subtracted, so 6 maps to 4.
        // A 5 becomes 3, the same as 4.
        if (value < 5) {
            return value - 1;
        }
        return value - 2;
    }

    private static void showModalMessage(String text, int id) {
        messageDuration = -1;
        messageStartTime = playTime;
        messageText = text;
        setGameState(12);
    }

    private static void closeMessage() {
        scrollVelocityX = 0;
        scrollVelocityY = 0;
        heldDirections = 0;
        // State is restored directly, not through setGameState, so the earlier state's entry steps do
        // not run again and previousGameState stays as it was.
        gameState = previousGameState;
        messageBoxShown = false;
        selectedItem = 0;
        messageDuration = -1;
        setTextScrollMode(0, true);
        resetKeys();
    }

    // True when none of the given bits is set in save slot 16; 4194307 stands for the current world's bit.
    private static boolean isSaveFlagClear(int mask) {
        int flags = readSaveInt(16);
        if (mask == 4194307) {
            // The chained conditions replace the marker with the bit for world 0 to 3: 32, 128, 64
            // or 256. For any other world the marker value itself is tested as the mask.
            int worldMask0 = saveData[7] == 0 ? 32 : mask;
            int worldMask2 = saveData[7] == 2 ? 64 : worldMask0;
            int worldMask1 = saveData[7] == 1 ? 128 : worldMask2;
            mask = saveData[7] == 3 ? 256 : worldMask1;
        }
        if ((flags & mask) == 0) {
            return true;
        }
        return false;
    }

  private static void showHintOnce(int flag) {
    int flags = readSaveInt(16);
    switch (flag) {
      default:
        break;
      case 4194307:
        blinkCounter = 0;
        blinkDelay = 0;
        flag = saveData[7] == 0 ? 32 : flag;
        flag = saveData[7] == 2 ? 64 : flag;
        flag = saveData[7] == 1 ? 128 : flag;
        flag = saveData[7] == 3 ? 256 : flag;
    }
    if ((flags & flag) == 0) {
      writeSaveInt(16, flags | flag);
      saveOptions();
      int i = 0;
      for (; i < 30; i++) {
        if (flag == (1 << i)) {
          break;
        }
      }
      String text = texts[i + 70];
      showModalMessage(text, -1);
    }
  }

  /**
   * Clears all objects
   */
  private static void clearObjectPools() {
    // Only the life field, offset 5, is zeroed. Every other field keeps its old value, so the pool
    // is emptied without clearing whole records.
    for (int i = 0; i < objectPoolA.length; i += 8) {
      objectPoolA[i + 5] = 0;
    }
    for (int i = 0; i < objectPoolB.length; i += 8) {
      objectPoolB[i + 5] = 0;
    }
  }

  /**
   * activeObjects is shared by spawnObject, updateObjects, moveObject and renderObjects, and each of
   * these works on whichever buffer it points to at that moment.
   */
  private static void setActiveList(int[] list) {
    activeObjects = list;
  }

  /**
   *  Inserts an object into active list.
   *  Each object takes 8 ints: x, y, dx, dy, kind, life, sprite, flags.
   */
  private static void spawnObject(int x, int y, int dx, int dy, int kind,
      int life, int sprite, int flags) {
    int idx;
    while (true) {
      // Kinds 4, 8, 64 and 512 go to objectPoolB through the poolCursorB cursor; every other kind
      // goes to objectPoolA through poolCursorA. Each cursor wraps at 500, so a new object
      // overwrites the oldest slot once 500 are in use.
      if (kind != 4 && kind != 8 && kind != 64 && kind != 512) {
        idx = poolCursorA;
        // The ++ result is taken modulo 500, so the cursor runs 0..499 and idx is always a valid
        // slot index.
        poolCursorA = ++poolCursorA % 500;
        activeObjects = objectPoolA;
        break;
      }
      idx = poolCursorB;
      poolCursorB = ++poolCursorB % 500;
      // A new kind-512 object first zeroes the life of every kind-512 and kind-64 record in
      // objectPoolB, so the live ones of those kinds are cleared before it is placed.
      if (kind == 512) {
        for (int i = 0; i < 500; i++) {
          if (objectPoolB[(i << 3) + 4] == 512
              || objectPoolB[(i << 3) + 4] == 64) {
            objectPoolB[(i << 3) + 5] = 0;
          }
        }
      }
      // A slot still holding a kind-512 record is skipped and the loop moves to the next objectPoolB
      // slot. If all 500 slots held kind 512 this would never end, so the earlier clearing pass is
      // what keeps the search bounded.
      if (objectPoolB[(idx << 3) + 4] != 512) {
        activeObjects = objectPoolB;
        break;
      }
    }
    // Every record is 8 ints wide: slot idx starts at int idx*8 and fields run x, y, dx, dy, kind,
    // life, sprite, flags, so field n of slot 3 is at index 24+n.
    for (int i = idx << 3, a = 0; a < 8; a++) {
      activeObjects[i++] = a == 0 ? x : a == 1 ? y : a == 2 ? dx : a == 3 ? dy
          : a == 4 ? kind : a == 5 ? life : a == 6 ? sprite : flags;
    }
  }

  private static void spawnWave(int x, int y, int sprite, int level) {
    // delaySteps grows as level falls below chainLength. Each step adds 100 to the life, so delaySteps = 3
    // gives a life of 1300.
    int delaySteps = chainLength - level;
    for (int j = 0; j < 16; j++) {
      // Positions are stored shifted left 10 bits, so 1 pixel = 1024 units. Each velocity
      // component is (particleSpread/2) - r % particleSpread; with a non-negative r it lies in the range
      // (-particleSpread/2, particleSpread/2].
      spawnObject(x << 10, y << 10, (particleSpread >> 1)
          - nextRandom() % particleSpread, (particleSpread >> 1) - nextRandom() % particleSpread, 0,
          1000 + delaySteps * 100, sprite, 0);
    }
  }

  private static void spawnBurst(int x, int y, int sprite) {
    for (int j = 0; j < 64; j++) {
      spawnObject(x << 10, y << 10, (particleSpread >> 1)
          - nextRandom() % particleSpread, (particleSpread >> 1) - nextRandom() % particleSpread, 2,
          1000, 512 + 62, 0);
    }
  }

  private static void spawnDrops(int x, int y, int sprite, int level) {
    int delaySteps = chainLength - level;
    for (int j = 0; j < 16; j++) {
      // Kind 1 uses dx as a countdown before it starts drifting; the life is |r % 1500|, which
      // lies between 0 and 1499.
      spawnObject(x << 10, y << 10, delaySteps * 100, 0, 1, absValue(nextRandom()
          % 1500), sprite, 0);
    }
  }

  /**
   * For kinds 4 and 8, dx packs the centre x in the upper 16 bits and the angle in the lower 16,
   * and dy packs the centre y and the radius the same way. moveObject unpacks these each frame.
   */
  private static void spawnMarkers(int x, int y, int span, int level, int kind) {
    orbitMarkersAlive = true;
    if (kind == 4) {
      // 16 markers at angle steps of 32 cover 512 units, a full turn if angles index the 512-entry
      // sine table. The 12 kind-8 markers below step by 42, which covers 504.
      for (int j = 0, a = 0; j < 16; j++, a += 32) {
        rotatePoint(x, y - span, x, y, a);
        spawnObject(rotatedX << 10, rotatedY << 10, x << 16 | a, y << 16 | span,
            4, 1000, 512 + 54, 0);
      }
      // orbit4Countdown and orbit8Countdown act as shared countdowns for their orbit groups. When one reaches
      // zero in moveObject, the record that drove it to zero is killed.
      orbit4Countdown = level << 4;
    }
    if (kind == 8) {
      for (int j = 0, a = 0; j < 12; j++, a += 42) {
        rotatePoint(x, y - span, x, y, a);
        spawnObject(rotatedX << 10, rotatedY << 10, x << 16 | a, y << 16 | span,
            8, 1000, blockSpriteBase + (nextRandom() & 3), 0);
      }
      orbit8Countdown = level * 12;
    }
  }

  private static void spawnPickup(int x, int y, int sprite, int kind) {
    int life = 600;
    switch (kind) {
      default:
        break;
      case 128:
        life = 300;
        break;
      case 64:
        life = 1200;
        break;
    }
    spawnObject(x << 10, y << 10, 1200, 0, kind, life, sprite, 0);
  }

  /**
   * Precondition: index is the start of a record in activeObjects. The return value is the remaining
   * shared limit, and callers store it back into orbit4Countdown or orbit8Countdown.
   */
  private static int moveObject(int index, int step, int speed, int limit) {
    // An orbiting record never runs out on its own life: the life is refilled to 1000 whenever it
    // drops, so only the shared limit ends it.
    if (activeObjects[index + 5] <= 0) {
      activeObjects[index + 5] = 1000;
    }
    // flags carries the angle advance with 8 fraction bits. It is wrapped at 131072 (512 << 8) so
    // that flags >> 8 stays within one turn.
    activeObjects[index + 7] += (step * speed >> 4);
    activeObjects[index + 7] %= 131072;
    rotatePoint(activeObjects[index + 2] >> 16, (activeObjects[index + 3] >> 16)
        - (activeObjects[index + 3] & 0xFFFF), activeObjects[index + 2] >> 16,
        activeObjects[index + 3] >> 16, (activeObjects[index + 2] & 0xFFFF)
            + (activeObjects[index + 7] >> 8));
    activeObjects[index] = rotatedX << 10;
    activeObjects[index + 1] = rotatedY << 10;
    // limit is decreased once per record per update. With 16 markers, the countdown therefore runs
    // about 16 times faster than the frame delta alone would give.
    if ((limit -= step) <= 0) {
      activeObjects[index + 5] = 0;
    }
    orbitMarkersAlive = true;
    return limit;
  }

  /**
   * delta is the elapsed time subtracted from each live record's life. A record is processed only
   * while its life is above 0, and a life at or below 0 marks the slot as free.
   */
  private static void updateObjects(int delta) {
    orbitMarkersAlive = false;
    for (int i = 0; i < activeObjects.length; i += 8) {
      if (activeObjects[i + 5] > 0) {
        activeObjects[i + 5] -= delta;
        switch (activeObjects[i + 4]) {
          default:
            continue;
          case 2:
            activeObjects[i] += (delta * activeObjects[i + 2]);
            activeObjects[i + 1] += delta * activeObjects[i + 3];
            continue;
          case 32:
          case 128:
            // This clamps the effective decay of kinds 32, 128 and 256 to between 10 and 80 per
            // call: a long frame decays the life by only 80, and a short one by at least 10.
            if (delta > 80) {
              activeObjects[i + 5] += delta;
              activeObjects[i + 5] -= 80;
            }
            if (delta < 10) {
              activeObjects[i + 5] += delta;
              activeObjects[i + 5] -= 10;
            }
            continue;
          case 256:
            if (delta > 80) {
              activeObjects[i + 5] += delta;
              activeObjects[i + 5] -= 80;
            }
            int life = activeObjects[i + 5];
            // Adding 128 to the index gives the quarter-turn-shifted (cosine) entry of the
            // 512-entry table. Masking with 0x1FF wraps the index, so any life or appTime value
            // stays in range.
            activeObjects[i] += delta * sineTable[life + (appTime >> 2) + 128 & 0x1FF]
                * activeObjects[i + 2] >> 15;
            activeObjects[i + 1] += delta * sineTable[life + (appTime >> 2) & 0x1FF]
                * activeObjects[i + 3] >> 15;
            continue;
          case 4:
            orbit4Countdown = moveObject(i, delta, 1500, orbit4Countdown);
            continue;
          case 8:
            orbit8Countdown = moveObject(i, delta, 500, orbit8Countdown);
            continue;
          case 0:
            // A kind-0 record whose life is over 1000 stays hidden and motionless until its life
            // has counted down to 1000. Rendering skips it the same way.
            if (activeObjects[i + 5] > 1000) {
              continue;
            }
            activeObjects[i] += delta * activeObjects[i + 2];
            activeObjects[i + 1] += delta * activeObjects[i + 3];
            // Gravity adds delta*particleGravity/16 to dy each update, so the fall speed grows over time.
            activeObjects[i + 3] += delta * particleGravity >> 4;
            continue;

          case 512:
            activeObjects[i + 7] += frameDelta * 60;
            // The angle is wrapped at 130816 = 511 << 8, which is one step short of a full
            // 512-unit turn.
            activeObjects[i + 7] %= 130816;
            rotatePoint(activeObjects[i] >> 10, activeObjects[i + 1] >> 10,
                activeObjects[i + 2] >> 10, activeObjects[i + 3] >> 10,
                activeObjects[i + 7] >> 8);
            activeObjects[i + 6] += frameDelta * 60;
            // The sprite field of kind 512 is reused as a timer. Once it passes 15 << 8, a kind-64
            // pickup is dropped at the rotated point and the timer resets.
            if (activeObjects[i + 6] >> 8 > 15) {
              spawnPickup(rotatedX + sceneScreenX, rotatedY + sceneScreenY, 512 + 62, 64);
              activeObjects[i + 6] = 0;
            }
            break;
          case 1:
            // The step is capped at 80 so that a long frame does not make a kind-1 record jump
            // far.
            final int step = delta > 80 ? 80 : delta;
            // While dx is positive, it counts down and the life is refunded by the same step. The
            // drop therefore holds still and does not age until dx is used up.
            if (activeObjects[i + 2] > 0) {
              activeObjects[i + 5] += step;
              activeObjects[i + 2] -= step;
              break;
            } else {
              // random direction as an index into the 512-entry sine table
              cosIndex = (sinIndex = (nextRandom() % 360 << 9)
                  / 360
                  & 0x1FF)
                  + 128
                  & 0x1FF;
              activeObjects[i] += step * sineTable[cosIndex]
                  * tileWidth >> 12;
              activeObjects[i + 1] += step * sineTable[sinIndex]
                  * tileWidth >> 12;
            }
            break;
        }

      }
    }
  }

  private static void renderObjects() {
    int frameOffset;
    final int noFrame = -1;
    int drawX, drawY, frame = noFrame;
    for (int i = 0; i < activeObjects.length; i += 8) {
      int life = activeObjects[i + 5];
      if (life > 0) {
        frame = noFrame;
        drawX = activeObjects[i] >> 10;
        drawY = activeObjects[i + 1] >> 10;
        switch (activeObjects[i + 4]) {
          default:
            break;
          case 2:
            // The frame offset grows from 0 toward 9 as the life falls from its starting value.
            // For example, a life of 500 out of 1000 gives frame +4, added to or subtracted from
            // the base sprite depending on kind.
            frameOffset = (1000 - life) * 9 / 1000;
            frame = (activeObjects[i + 6] - frameOffset);
            break;
          case 32:
            frameOffset = (600 - life) * 5 / 600;
            drawX -= cameraX;
            drawY -= cameraY;
            frame = (activeObjects[i + 6] - frameOffset);
            break;
          case 256:
            frameOffset = (800 - life) * 9 / 800;
            frame = (activeObjects[i + 6] - frameOffset);
            break;
          case 128:
            frameOffset = (300 - life) * 9 / 300;
            drawX -= cameraX;
            drawY -= cameraY;
            frame = (activeObjects[i + 6] + frameOffset);
            break;
          case 4:
            frameOffset = (1000 - life) * 18 / 1000;
            // Over its life this index runs 0..8 and then back down 8..0, so kind-4 sprites
            // animate forward and then in reverse.
            final int pingPong = frameOffset >= 9 ? 18 - frameOffset - 1 : frameOffset;
            frame = activeObjects[i + 6] + pingPong;
            break;
          case 0:
            if (activeObjects[i + 5] > 1000) {
              continue;
            }
            frameOffset = (1000 - life) * 9 / 1000;
            drawX -= cameraX;
            drawY -= cameraY;
            frame = (activeObjects[i + 6] + frameOffset);
            break;
          case 8:
            frame = activeObjects[i + 6];
            break;
          case 1:
            if (activeObjects[i + 2] > 0) {
              continue;
            }
            frameOffset = (1500 - life) * 9 / 1500;
            drawX -= cameraX;
            drawY -= cameraY;
            frame = (activeObjects[i + 6] + frameOffset);
            break;
          case 64:
            frameOffset = (1200 - life) * 9 / 1200;
            frame = activeObjects[i + 6] - frameOffset;
            break;
        }
        // Kinds that set no frame are not drawn.
        if (frame != noFrame) {
          drawSprite(frame, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER, 0);
        }
      }
    }
  }

  /**
   * Clears the object pools and sets up the given mode.
   */
  private static void enterSceneMode(int mode) {
    byte world = saveData[7];
    sceneMode = mode;
    clearObjectPools();
    activeObjects = objectPoolA;
    switch (sceneMode) {
      case 1:
      case 3:
        blinkCounter = 0;
        blinkDelay = 0;
        targetBlinkOn = false;
        flightActive = false;
        if (sceneMode == 1) {
          panelWidth = 230;
          panelHeight = 241;
          cursorMargin = 5;
          footerInsetX = 0;
          footerHeight = 57;
          // If the shadow image is smaller than the panel, the panel shrinks to fit it and is
          // centred on a 240-wide screen. The vertical case centres in 240 + 18.
          if (getImageWidth(sceneImage) >= panelWidth) {
            panelX = 5;
          } else {
            panelWidth = getImageWidth(sceneImage);
            panelX = (240 >> 1) - (panelWidth >> 1) - 5;
          }
          if (getImageHeight(sceneImage) >= panelHeight) {
            panelY = 5;
          } else {
            panelHeight = getImageHeight(sceneImage);
            panelY = (240 + 18) - panelHeight >> 1;
          }
        }
        halfCursorMargin = cursorMargin >> 1;
        halfPanelWidth = panelWidth >> 1;
        halfPanelHeight = panelHeight >> 1;
        // The camera bounds are stored shifted left 8 bits. Clamping the camera centre between
        // half the panel and image size minus half the panel keeps the view inside the image.
        cameraMaxFx = getImageWidth(sceneImage) - halfPanelWidth << 8;
        cameraMaxFy = getImageHeight(sceneImage) - halfPanelHeight << 8;
        cameraMinFx = halfPanelWidth << 8;
        cameraMinFy = halfPanelHeight << 8;
        cursorMinFx = 0;
        cursorMaxFx = panelWidth - cursorMargin << 8;
        cursorMinFy = halfCursorMargin << 8;
        cursorMaxFy = panelHeight - cursorMargin << 8;
        cameraCenterX = getImageWidth(sceneImage) >> 1;
        cameraCenterY = getImageHeight(sceneImage) >> 1;
        sceneScreenX = panelX + halfPanelWidth - cameraCenterX;
        sceneScreenY = panelY + halfPanelHeight - cameraCenterY;
        cursorBoardX = cameraCenterX;
        cursorBoardY = cameraCenterY;
        cursorScreenX = halfPanelWidth - (panelX) + 8;
        cursorScreenY = halfPanelHeight - panelY;
        cursorScreenY = halfPanelHeight - (panelY);
        cursorFx = cursorScreenX << 8;
        cursorFy = cursorScreenY << 8;
        cameraFx = cameraCenterX << 8;
        cameraFy = cameraCenterY << 8;
        scrollVelocityX = 0;
        scrollVelocityY = 0;
        sceneCursorSprite = 0;
        flightProgress = 65536;
        sceneDone = false;
        targetInRange = false;
        hintActive = false;
        bannerVisible = false;
        flyingObjectIndex = -1;
        targetBlinkTime = 0;
        heldDirections = 0;
        // This clamps cameraFx to [cameraMinFx, cameraMaxFx]. If the image is narrower than the panel,
        // cameraMaxFx < cameraMinFx and the result is cameraMaxFx.
        cameraFx = (cameraFx = cameraFx < cameraMinFx ? cameraMinFx : cameraFx) > cameraMaxFx ? cameraMaxFx
            : cameraFx;
        cameraFy = (cameraFy = cameraFy < cameraMinFy ? cameraMinFy : cameraFy) > cameraMaxFy ? cameraMaxFy
            : cameraFy;
        cameraCenterX = cameraFx >> 8;
        cameraCenterY = cameraFy >> 8;
        cursorScreenX = (cursorFx >> 8) + panelX;
        cursorScreenY = (cursorFy >> 8) + panelY;
        sceneScreenX = panelX + halfPanelWidth - cameraCenterX;
        sceneScreenY = panelY + halfPanelHeight - cameraCenterY;
        cursorBoardX = cursorScreenX - sceneScreenX;
        cursorBoardY = cursorScreenY - sceneScreenY;
        scrollSpeed = 1500 * tileWidth >> 5;
        maxScrollSpeed = 3000 * tileWidth >> 5;
        scrollAccel = 16 * tileWidth >> 5;
        break;
      case 5:
        loadImageGroup(4);
        switch (world) {
          case 0:
            loadImageGroup(5);
            objectTable = loadInts(1, 72, 120, null);
            panelIconTable = loadInts(1, 0, 72, null);
            sceneImage = 602;
            aimCursorImage = 608;
            targetOverlayImage = 609;
            break;
          case 1:
            loadImageGroup(7);
            objectTable = loadInts(3, 72, 120, null);
            panelIconTable = loadInts(3, 0, 72, null);
            sceneImage = 634;
            aimCursorImage = 640;
            targetOverlayImage = 641;
            break;
          case 2:
            loadImageGroup(6);
            objectTable = loadInts(2, 72, 120, null);
            panelIconTable = loadInts(2, 0, 72, null);
            sceneImage = 618;
            aimCursorImage = 624;
            targetOverlayImage = 625;
            break;
          case 3:
            loadImageGroup(8);
            objectTable = loadInts(4, 72, 120, null);
            panelIconTable = loadInts(4, 0, 72, null);
            sceneImage = 650;
            aimCursorImage = 656;
            targetOverlayImage = 657;
            break;
        }
        int i = 1, j = 0;
        objectsLoaded = true;
        // objectTable[0] is the region count. Each region then takes 3 ints: image id, x, y.
        objectCount = objectTable[0];
        objectsLeft = 0;
        // Four extra slots follow the regions: two sprite entries of 3 ints each, then two plain
        // rectangles of 4 ints each (x, y, width, height), read right after the region triples.
        actors = new Actor[objectCount + 4];
        for (; j < objectCount; j++) {
          actors[j] = new Actor();
          actors[j].x = objectTable[i+1];
          actors[j].y = objectTable[i+2];
          actors[j].width = getImageWidth(objectTable[i]);
          actors[j].height = getImageHeight(objectTable[i]);
          actors[j].image = objectTable[i];
          actors[j].active = true;
          actors[j].found = false;
          objectsLeft++;
          i += 3;
        }
        int offset = 1 + objectCount * 3;
        for (int k = objectCount; k < objectCount + 2; k++) {
          actors[k] = new Actor();
          actors[k].x = objectTable[offset+1];
          actors[k].y = objectTable[offset+2];
          actors[k].width = getImageWidth(objectTable[offset]);
          actors[k].height = getImageHeight(objectTable[offset]);
          actors[k].image = objectTable[offset];
          actors[k].active = true;
          actors[k].found = false;
          offset += 3;
        }
        for (int k = objectCount + 2; k < objectCount + 4; k++) {
          actors[k] = new Actor();
          actors[k].x = objectTable[offset];
          actors[k].y = objectTable[offset+1];
          actors[k].width = objectTable[offset+2];
          actors[k].height = objectTable[offset+3];
          actors[k].active = true;
          actors[k].found = false;
          offset += 4;
        }
        playSound(11, 0);
        break;
    }
  }

  private static int findObjectAt(int start, int end) {
    for (int i = start; i < end; i++) {
      if (!actors[i].found) {
        // Bounds are strict on every side, so a point lying exactly on an edge does not hit.
        if (cursorBoardX > actors[i].x
            && cursorBoardX < (actors[i].x + actors[i].width)
            && cursorBoardY > actors[i].y
            && cursorBoardY < (actors[i].y + actors[i].height)) {
          return i;
        }
      }
    }
    return -1;
  }

  private static boolean isInPanel(int x, int y) {
    if (!(x >= panelX && x <= (panelX + panelWidth)
        && y >= panelY && y <= (panelY + panelHeight))) {
      return false;
    }
    return true;
  }

  private static void showObjectHint(int count) {
    // flightProgress >> 8 >= 256 requires flightProgress to be at least 65536, the value enterSceneMode sets.
    if ((objectsLeft > 0 && !hintActive && (flightProgress >> 8) >= 256)) {
      if (!bannerVisible && !flightActive) {
        // The duration is 3,600,000, so the kind-512 record effectively lives until it is cleared.
        int i = 0, duration = 60 * 1000 * 60;
        for (; i < count; i++) {
          if (!actors[i].found) {
            hintTargetX = actors[i].x;
            hintTargetY = actors[i].y;
            hintCenterX = actors[i].x + (actors[i].width >> 1);
            hintCenterY = actors[i].y + (actors[i].height >> 1);
            cameraFx = hintTargetX << 8;
            cameraFy = hintTargetY << 8;
            break;
          }
        }
        // If every entity is removed, the values from the previous gesture are reused as they are.
        spawnObject(hintTargetX << 10, hintTargetY << 10, hintCenterX << 10, hintCenterY << 10, 512, duration, 0, 0);
        hintActive = true;
      }
    }
  }

    private static void handleSelection() {
        // A negative shot count or status 2 blocks all input here; status 8 blocks it only on the
        // last shot.
        if (objectsLeft < 0 || isSaveFlagClear(2)) {
            return;
        }
        if (objectsLeft == 0 && isSaveFlagClear(8)) {
            return;
        }
        // On the last shot with the target in range the shot is fired at the centre of the
        // reserved entity at objectCount+3, and objectsLeft drops to -1.
        if (objectsLeft == 0 && targetInRange) {
            int burstX = (actors[objectCount + 3].x + (actors[objectCount + 3].width >> 1)) + sceneScreenX;
            int burstY = (actors[objectCount + 3].y + (actors[objectCount + 3].height >> 1)) + sceneScreenY;
            sceneCursorSprite = 0;
            spawnBurst(burstX, burstY, 574);
            objectsLeft--;
            playSound(8, 1);
            return;
        }
        int i = findObjectAt(0, objectCount);
        // A new flight cannot start while the previous one is still animating.
        if (i != -1 && !flightActive) {
            flightStartX = actors[i].x + sceneScreenX;
            flightStartY = actors[i].y + sceneScreenY;
            // The control point is placed at the left edge in roughly one case of five, otherwise
            // at the right edge, so the arc bows in different directions.
            flightControlX = (nextRandom() % 5 == 0) ? panelX : panelX + panelWidth;
            flightControlY = halfPanelHeight - (actors[i].height << 1);
            // panelIconTable holds triples (image, x, y) with slot 0 for the background; entity i uses
            // triple i+1, offset from the panel origin at 96, 252.
            int iconOffset = 3 * (i + 1);
            flightEndX = 96 + panelIconTable[iconOffset + 1];
            flightEndY = 252 + panelIconTable[iconOffset + 2];
            flyingObjectIndex = i;
            hintActive = false;
            flightProgress = 0;
            flightImage = actors[i].image;
            // The entity leaves the board but stays visible so its panel icon is drawn once the
            // flight lands.
            actors[i].active = false;
            actors[i].found = true;
            objectsLeft--;
            // On reaching zero the cursor switches to aimCursorImage and no count message is shown.
            if (objectsLeft == 0) {
                sceneCursorSprite = aimCursorImage;
                return;
            }
            showBanner(replacePlaceholder(texts[88], objectsLeft + "", 1));
        }
    }

    private static boolean updateSceneFrame() {
        if (bannerVisible) {
            updateBannerVisibility();
        }
        if (sceneDone) {
            return false;
        }
        // Both steps scale with the elapsed frame time (divided by 32) so scrolling speed does not
        // depend on frame rate; the base step is capped at maxScrollSpeed but the acceleration
        // step is not.
        scrollStep = (scrollStep = frameDelta * scrollSpeed >> 5) > maxScrollSpeed ? maxScrollSpeed : scrollStep;
        scrollAccelStep = frameDelta * scrollAccel >> 5;
        if (hintActive) {
            activeObjects = objectPoolB;
            updateObjects(frameDelta);
        } else {
            activeObjects = objectPoolA;
            updateObjects(frameDelta);
            // flightProgress is kept with 8 extra bits, so its top part is the curve parameter;
            // the flight ends once that reaches 256, the end point of bezier.
            if (flightProgress >> 8 >= 256) {
                flightActive = false;
            } else {
                flightX = bezier(flightStartX, flightControlX, flightEndX, flightProgress >> 8);
                flightY = bezier(flightStartY, flightControlY, flightEndY, flightProgress >> 8);
                // For example, a frameDelta of 32 adds 1500, about 5.9 curve steps, so a flight
                // takes roughly 44 such frames.
                flightProgress += frameDelta * 1500 >> 5;
                flightActive = true;
            }
            if (flightActive) {
                // At least one trail particle is spawned per frame, plus one for every 128 units
                // of frame time, so long frames still leave a dense trail.
                int trailCount = 1 + (frameDelta >> 7);
                int k = 0;
                while (k < trailCount) {
                    // The offsets use particleSpread/4 and the velocities particleSpread, so particleSpread
                    // must be at least 4 or the modulo divides by zero; positions are shifted by
                    // 10 into the particle's fixed-point space.
                    spawnObject(flightX + nextRandom() % (particleSpread >> 2) << 10, flightY + nextRandom() % (particleSpread >> 2) << 10,
                            particleSpread / 2 - nextRandom() % particleSpread, particleSpread / 2 - nextRandom() % particleSpread, 256, 800, 574, 0);
                    k++;
                }
            }
            if (!flightActive) {
                // Mode 1 finishes only after objectsLeft has gone below zero, mode 3 as soon as it
                // reaches zero; once set, sceneDone makes every later update return false.
                if (sceneMode == 1 && objectsLeft <= -1 || sceneMode == 3 && objectsLeft <= 0) {
                    sceneDone = true;
                }
                if (flyingObjectIndex != -1) {
                    actors[flyingObjectIndex].found = true;
                    flyingObjectIndex = -1;
                    if (objectsLeft == 0) {
                        showHintOnce(8);
                    }
                }
            }
        }
        if (objectsLeft == 0 && playTime - targetBlinkTime > 300) {
            // The blink toggles only every 300 clock units while no shots remain, and is forced
            // off while a flight is animating.
            targetBlinkOn = !(flightActive || targetBlinkOn);
            targetBlinkTime = playTime;
        }
        // Continuous scrolling starts only after a key has been held for more than 10 clock units,
        // so a short tap moves the cursor just once.
        if (heldDirections > 0 && playTime - keyPressTime > 10) {
            moveSceneCursor(heldDirections);
        }
        // The camera is clamped to the min bound first, then to the max, so if the map is smaller
        // than the view the max bound wins.
        cameraFx = (cameraFx = cameraFx < cameraMinFx ? cameraMinFx : cameraFx) > cameraMaxFx ? cameraMaxFx : cameraFx;
        cameraFy = (cameraFy = cameraFy < cameraMinFy ? cameraMinFy : cameraFy) > cameraMaxFy ? cameraMaxFy : cameraFy;
        // The camera and cursor positions are stored with 8 fractional bits; shifting by 8 gives
        // whole pixels.
        cameraCenterX = cameraFx >> 8;
        cameraCenterY = cameraFy >> 8;
        cursorScreenX = (cursorFx >> 8) + panelX;
        cursorScreenY = (cursorFy >> 8) + panelY;
        // The board is placed so the camera point sits at the centre of the view.
        sceneScreenX = panelX + halfPanelWidth - cameraCenterX;
        sceneScreenY = panelY + halfPanelHeight - cameraCenterY;
        cursorBoardX = cursorScreenX - sceneScreenX;
        cursorBoardY = cursorScreenY - sceneScreenY;
        if (objectsLoaded && objectsLeft == 0) {
            // This checks only the single region entry just past the three reserved slots after
            // the regular entities.
            targetInRange = findObjectAt(objectCount + 2 - objectsLeft, objectCount + 3 - objectsLeft) != -1;
        }
        return true;
    }

    // Moves the cursor by the accelerating step; the camera follows once the cursor passes the view centre.
    private static void moveSceneCursor(int directions) {
        // Each axis uses its own accumulated acceleration, so horizontal and vertical speeds grow
        // independently while the keys are held.
        int stepX = scrollStep + scrollVelocityX;
        int stepY = scrollStep + scrollVelocityY;
        if ((directions & 1) != 0) {
            cursorFx -= stepX;
            // The camera moves only while the cursor is past the view centre in the direction of
            // travel, so near the map edges only the cursor moves.
            if (cursorFx < (halfPanelWidth << 8)) {
                cameraFx -= stepX;
            }
            scrollVelocityX += scrollAccelStep;
            // The cursor is clamped after the camera has already moved by the full step, so the
            // camera can move further than the cursor.
            cursorFx = cursorFx < cursorMinFx ? cursorMinFx : cursorFx;
        }
        if ((directions & 2) != 0) {
            cursorFx += stepX;
            if (cursorFx > (halfPanelWidth << 8)) {
                cameraFx += stepX;
            }
            scrollVelocityX += scrollAccelStep;
            cursorFx = cursorFx > cursorMaxFx ? cursorMaxFx : cursorFx;
        }
        if ((directions & 4) != 0) {
            cursorFy -= stepY;
            if (cursorFy < (halfPanelHeight << 8)) {
                cameraFy -= stepY;
            }
            scrollVelocityY += scrollAccelStep;
            cursorFy = cursorFy < cursorMinFy ? cursorMinFy : cursorFy;
        }
        if ((directions & 8) != 0) {
            cursorFy += stepY;
            if (cursorFy > (halfPanelHeight << 8)) {
                cameraFy += stepY;
            }
            scrollVelocityY += scrollAccelStep;
            cursorFy = cursorFy > cursorMaxFy ? cursorMaxFy : cursorFy;
        }
    }

    private static void drawScene() {
        drawBackground();
        setClip(panelX, panelY, panelWidth, panelHeight);
        drawSprite(sceneImage, sceneScreenX, sceneScreenY, Graphics.TOP | Graphics.LEFT, 0);
        // The entity at objectCount is drawn while shots remain and the one at objectCount+1
        // blinks on the last shot; regular entities are the indices below objectCount.
        if (objectsLeft >= 0) {
            drawSprite(actors[objectCount].image, actors[objectCount].x + sceneScreenX, actors[objectCount].y + sceneScreenY, Graphics.TOP | Graphics.LEFT, 0);
        }
        if (objectsLeft == 0 && targetBlinkOn) {
            drawSprite(actors[objectCount + 1].image, actors[objectCount + 1].x + sceneScreenX, actors[objectCount + 1].y + sceneScreenY, Graphics.TOP | Graphics.LEFT, 0);
        }
        int originX = sceneScreenX;
        int originY = sceneScreenY;
        int count = objectCount;
        int i = 0;
        while (i < count) {
            if (actors[i].active) {
                int x = actors[i].x + originX;
                int y = actors[i].y + originY;
                // An entity is drawn if any of its four corners lies inside the panel; one larger
                // than the panel on every side with all corners outside is skipped.
                if (isInPanel(x, y) || isInPanel(x + actors[i].width, y) || isInPanel(x, y + actors[i].height) || isInPanel(x + actors[i].width, y + actors[i].height)) {
                    drawSprite(actors[i].image, actors[i].x + originX, actors[i].y + originY, Graphics.TOP | Graphics.LEFT, 0);
                }
            }
            i++;
        }
        setClip(0, 0, 240, 320);
        if (bannerVisible) {
            drawCenteredText(bannerText, panelY + (panelHeight / 2));
        }
        drawBorder();
        drawSprite(598, 120, 275, Graphics.HCENTER | Graphics.VCENTER, 0);
        drawSprite(597, 120, 320, Graphics.BOTTOM | Graphics.HCENTER, 0);
        drawSprite(601, 73, 275, Graphics.HCENTER | Graphics.VCENTER, 4);
        drawSprite(601, 167, 275, Graphics.HCENTER | Graphics.VCENTER, 0);
        drawSprite(panelIconTable[0], 96 + panelIconTable[1], 252 + panelIconTable[2], Graphics.TOP | Graphics.LEFT, 0);
        int slot = 1;
        int iconOffset = 3;
        // Panel slots 1 to 5 match entities 0 to 4; an icon is hidden while its entity is in
        // flight.
        while (slot < 6) {
            if (actors[slot - 1].found && flyingObjectIndex != slot - 1) {
                drawSprite(panelIconTable[iconOffset], 96 + panelIconTable[iconOffset + 1], 252 + panelIconTable[iconOffset + 2], Graphics.TOP | Graphics.LEFT, 0);
            }
            slot++;
            iconOffset += 3;
        }
        if (objectsLeft <= 0) {
            drawSprite(600, 120, 306, Graphics.HCENTER | Graphics.VCENTER, 0);
        } else {
            drawSprite(599, 120, 306, Graphics.HCENTER | Graphics.VCENTER, 0);
            // The shot count image is chosen by offset from 576, so objectsLeft must lie within the
            // range of images that follow it.
            drawSprite(576 + (objectsLeft - 1), 120, 306, Graphics.HCENTER | Graphics.VCENTER, 0);
        }
        if (sceneCursorSprite == aimCursorImage) {
            drawSprite(sceneCursorSprite, cursorScreenX, cursorScreenY, Graphics.HCENTER | Graphics.VCENTER, 0);
            if (targetInRange) {
                drawSprite(targetOverlayImage, cursorScreenX, cursorScreenY, Graphics.HCENTER | Graphics.VCENTER, 0);
            }
        } else {
            drawSprite(sceneCursorSprite, cursorScreenX, cursorScreenY, Graphics.TOP | Graphics.LEFT, 0);
        }
        if (flightActive) {
            drawSprite(flightImage, flightX, flightY, Graphics.TOP | Graphics.LEFT, 0);
        }
        renderObjects();
    }

    // Quadratic Bezier interpolation between three values, t running from 0 to 256.
    private static int bezier(int start, int control, int end, int t) {
        // With t in 0..256 the weights (256-t)^2, 2t(256-t) and t^2 sum to 65536, so t=0 gives start
        // and t=256 gives end; for example start=0, control=100, end=200 at t=128 gives 100.
        return ((256 - t) * ((256 - t) * start >> 8) + (t << 1) * ((256 - t) * control >> 8) + t * (t * end >> 8)) >> 8;
    }

    // Rotates (px, py) around (ox, oy) using a 512-step sine table; the result goes to rotatedX/rotatedY.
    private static void rotatePoint(int px, int py, int ox, int oy, int angle) {
        // Masking with 511 makes any angle, negative ones included, wrap into the table range.
        sinIndex = angle & 511;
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

    private static void releaseBoardData() {
        freeTextPage(4);
        cellPhase = null;
        regionVisitDirs = null;
        chainOrder = null;
        introPath = null;
        worldInfo = null;
        mapTileTypes = null;
        connectionMasks = null;
        mapCellValues = null;
        regionCells = null;
        regionCellFall = null;
        visitStamps = null;
        regionTable = null;
        freeImageGroup(9);
        levelTimes = null;
        freeImageGroup(11);
        freeImageGroup(10);
        freeImageGroup(15);
        freeImageGroup(14);
        freeImageGroup(13);
        freeImageGroup(12);
        freeImageGroup(17);
        freeImageGroup(16);
        effects = null;
        elements = null;
        nodes = null;
    }

    private static void initBoardLayout() {
        panelX = 5;
        panelY = 5;
        panelWidth = 230;
        panelHeight = 241;
        cursorMargin = 5;
        footerInsetX = 0;
        footerHeight = 74;
        halfPanelWidth = panelWidth >> 1;
        halfPanelHeight = panelHeight >> 1;
        // A level smaller than the view is centred; a larger one starts at the top left edge.
        regionInsetX = panelWidth > regionPixelWidth ? (panelWidth - regionPixelWidth) >> 1 : 0;
        regionInsetY = panelHeight > regionPixelHeight ? (panelHeight - regionPixelHeight) >> 1 : 0;
        // cameraMaxFx is below cameraMinFx whenever the map is narrower than the view, in which case
        // updateSceneFrame pins the camera to the max value.
        cameraMaxFx = mapPixelWidth - halfPanelWidth << 8;
        cameraMaxFy = mapPixelHeight - halfPanelHeight << 8;
        cameraMinFx = halfPanelWidth << 8;
        cameraMinFy = halfPanelHeight << 8;
        cursorMinFx = tileWidth << 8;
        cursorMinFy = tileHeight << 8;
        cursorScreenX = (panelX + regionInsetX) + (cursorCol * tileWidth);
        cursorScreenY = (panelY + regionInsetY) + (cursorRow * tileHeight);
        cursorFx = (cursorScreenX - regionInsetX) << 8;
        cursorFy = (cursorScreenY - regionInsetY) << 8;
        itemSlot1X = 48;
        itemSlot2X = 96;
        itemSlot3X = 144;
        itemSlot4X = 192;
        itemSlotY = 275;
        int panelW = panelWidth;
        int panelH = panelHeight;
        // With a zero tile size the grid sizes keep their previous values to avoid division by
        // zero.
        if (tileWidth != 0 && tileHeight != 0) {
            // The grid covers the panel rounded up to whole tiles, plus one extra column and row
            // so a partly scrolled edge is still covered; for example 230 wide with 32-pixel tiles
            // gives 8 columns, 256 pixels.
            viewportPixelW = panelW / tileWidth * tileWidth;
            gridCols = panelW / tileWidth;
            if (viewportPixelW < panelW) {
                viewportPixelW += tileWidth;
                gridCols++;
            }
            viewportPixelW += tileWidth;
            gridCols++;
            viewportPixelH = panelH / tileHeight * tileHeight;
            gridRows = panelH / tileHeight;
            if (viewportPixelH < panelH) {
                viewportPixelH += tileHeight;
                gridRows++;
            }
            viewportPixelH += tileHeight;
            gridRows++;
        }
        positionExitArrow();
    }

    private static void resetCursorBlink() {
        cursorIdleSeconds = 0;
        cursorBlinkTime = playTime;
        cursorBlinkPhase = 0;
        cursorSprite = 702;
    }

    // Unpacks the level's size entry (rows, columns, map offsets) and fills the visible cells.
    private static void enterRegion(int regionId) {
        // Each size entry packs rows in bits 0-7, columns in 8-15, row offset in 16-23 and column
        // offset in 24-31; the entries are indexed from level 18.
        regionRows = regionTable[regionId - 18] & 0xFF;
        regionCols = (regionTable[regionId - 18] >> 8) & 0xFF;
        regionRow = (regionTable[regionId - 18] >> 16) & 0xFF;
        // An unsigned shift keeps the top byte positive even when bit 31 is set.
        regionCol = (regionTable[regionId - 18] >>> 24);
        regionPixelWidth = regionCols * tileWidth;
        regionPixelHeight = regionRows * tileHeight;
        cursorMaxFx = (regionPixelWidth - tileWidth) << 8;
        cursorMaxFy = (regionPixelHeight - tileHeight) << 8;
        regionLeftPx = regionCol * tileWidth;
        regionTopPx = regionRow * tileHeight;
        regionRightPx = regionLeftPx + regionPixelWidth;
        regionBottomPx = regionTopPx + regionPixelHeight;
        int flatIndex = 0;
        for (int y = 0; y < regionRows; y++) {
            for (int x = 0; x < regionCols; x++) {
                int cellIdx = clampedIndex(tileToMapX(x), tileToMapY(y));
                // If several tiles have type 16 or 17, the last one scanned sets the player
                // position.
                boolean isPlayerTile = mapTileTypes[cellIdx] == 17 || mapTileTypes[cellIdx] == 16;
                if (isPlayerTile) {
                    exitViewCol = x;
                    exitViewRow = y;
                }
                chainOrder[flatIndex] = 0;
                // The first row is filled from the data stream; the other rows take the stored
                // tile values.
                regionCells[flatIndex] = y == 0 ? randomColorBit() : mapCellValues[cellIdx];
                regionCellFall[flatIndex] = 0;
                flatIndex++;
            }
        }
        for (int j = 0; j < elements.length; j++) {
            elements[j].kind = 0;
            elements[j].life = 0;
        }
    }

    private static void handleBoardKeyPress(int keys) {
        if (flinging) {
            return;
        }
        if (keyMatches(keys, 44) && hasPowerUp(122880)) {
            useSelectedItem();
        }
        if (selectedItem > 0) {
            if (keyMatches(keys, 131076)) {
                // Item choices run 1 to 4 and wrap around in both directions; 0 means no item
                // selection is active.
                selectedItem = --selectedItem <= 0 ? 4 : selectedItem;
                updateItemHighlight();
                resetKeys();
            } else if (keyMatches(keys, 131078)) {
                selectedItem = ++selectedItem > 4 ? 1 : selectedItem;
                updateItemHighlight();
                resetKeys();
            } else if (keyMatches(keys, 131083)) {
                useSelectedItem();
                resetKeys();
            }
            return;
        }
        if (keyMatches(keys, 131083)) {
            heldScrollKey = 0;
            // A pending open, move or swap takes the confirm key first; otherwise it finishes a
            // drag when decoding is done.
            if (!applyPendingPowerUp()) {
                if (chainActive) {
                    endChain(true, true);
                } else {
                    startChain();
                }
            }
            return;
        }
        if (keyMatches(keys, 131106)) {
            togglePowerUp(2);
            return;
        }
        if (keyMatches(keys, 131102)) {
            togglePowerUp(4);
            return;
        }
        if (keyMatches(keys, 131104)) {
            togglePowerUp(8);
            return;
        }
        if (keyMatches(keys, 131108)) {
            togglePowerUp(16);
            return;
        }
        // Starting a scroll resets the acceleration on that axis and records the press time used
        // for the hold delay.
        if (keyMatches(keys, 131076)) {
            scrollVelocityX = 0;
            heldScrollKey = 131076;
            keyPressTime = playTime;
            scrollLeft(true);
        } else if (keyMatches(keys, 131078)) {
            scrollVelocityX = 0;
            heldScrollKey = 131078;
            keyPressTime = playTime;
            scrollRight(true);
        } else if (keyMatches(keys, 131072)) {
            scrollVelocityY = 0;
            heldScrollKey = 131072;
            keyPressTime = playTime;
            scrollUp(true);
        } else if (keyMatches(keys, 131074)) {
            scrollVelocityY = 0;
            heldScrollKey = 131074;
            keyPressTime = playTime;
            scrollDown(true);
        }
    }

    private static void handleBoardKeyRelease(int keys) {
        if (flinging) {
            return;
        }
        if (keyMatches(keys, 131072) || keyMatches(keys, 131074)) {
            scrollVelocityY = 0;
            heldScrollKey = 0;
        }
        if (keyMatches(keys, 131076) || keyMatches(keys, 131078)) {
            scrollVelocityX = 0;
            heldScrollKey = 0;
        }
    }

    private static boolean hasPowerUp(int flag) {
        // No power-up is available before level 5; later ones unlock at levels 6, 7 and 8.
        if (levelNumber < 5) {
            return false;
        }
        if (flag == 8192 && levelNumber < 5) {
            return false;
        }
        if (flag == 16384 && levelNumber < 6) {
            return false;
        }
        if (flag == 32768 && levelNumber < 7) {
            return false;
        }
        if (flag == 65536 && levelNumber < 8) {
            return false;
        }
        if ((readSaveInt(16) & flag) != 0) {
            return true;
        }
        return false;
    }

    private static boolean applyPendingPowerUp() {
        if (openModeActive) {
            int cellIdx = clampedIndex(tileToMapX(cursorCol), tileToMapY(cursorRow));
            // Only tiles of type 3 or 4 can be opened; on any other tile open mode stays armed,
            // but the key press is still consumed.
            if (mapTileTypes[cellIdx] == 3 || mapTileTypes[cellIdx] == 4) {
                byte openedType = mapTileTypes[cellIdx];
                mapTileTypes[cellIdx] = 1;
                openModeActive = false;
                slotBlinkOn = false;
                itemReadyBits |= 2;
                opensUsed++;
                spawnWave(tileToScreenX(cursorCol) + halfTileW, tileToScreenY(cursorRow) + halfTileH, (openedType == 3) ? unlockEffectSprite : crackEffectSprite, 0);
                spawnPickup(tileToScreenX(cursorCol) + halfTileW, tileToScreenY(cursorRow) + halfTileH, 747, 32);
                updateCellConnections(cellIdx);
                playSound(8, 1);
            }
            return true;
        }
        if (moveModeActive) {
            movesUsed++;
            moveModeActive = false;
            slotBlinkOn = false;
            itemReadyBits |= 4;
            endChain(false, true);
            return true;
        }
        if (swapModeActive) {
            // The first valid selection becomes the swap source; the second one completes the
            // swap.
            if (powerTileCol == -1 && powerTileRow == -1) {
                if (startChain()) {
                    powerTileCol = chainStartCol;
                    powerTileRow = chainStartRow;
                }
            } else if (startChain()) {
                int fromIdx = cellIndex(powerTileCol, powerTileRow);
                int toIdx = cellIndex(chainStartCol, chainStartRow);
                // Choosing the source tile again cancels the swap and sets item 3's charge to 20.
                if (powerTileCol == chainStartCol && powerTileRow == chainStartRow) {
                    swapCharge = 20;
                    swapModeActive = false;
                    slotBlinkOn = false;
                    resetCursorBlink();
                    // XOR with -1 inverts 65536, giving a mask that clears that flag.
                    setTileFlag(powerTileCol, powerTileRow, (65536 ^ -1));
                    return true;
                }
                // Tiles whose bits 3-6 match are not swapped, and swap mode stays active.
                if ((regionCells[fromIdx] & 120) == (regionCells[toIdx] & 120)) {
                    setTileFlag(chainStartCol, chainStartRow, (65536 ^ -1));
                    return true;
                }
                spawnPickup(tileToScreenX(powerTileCol) + halfTileW, tileToScreenY(powerTileRow) + halfTileH, 747, 32);
                spawnPickup(tileToScreenX(chainStartCol) + halfTileW, tileToScreenY(chainStartRow) + halfTileH, 747, 32);
                int swap = regionCells[fromIdx];
                regionCells[fromIdx] = regionCells[toIdx];
                regionCells[toIdx] = swap;
                swapModeActive = false;
                slotBlinkOn = false;
                itemReadyBits |= 8;
                swapsUsed++;
                resetCursorBlink();
                setTileFlag(chainStartCol, chainStartRow, (65536 ^ -1));
                setTileFlag(powerTileCol, powerTileRow, (65536 ^ -1));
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
        chainEndCol = cursorCol;
        chainEndRow = cursorRow;
        chainStartCol = chainEndCol;
        chainStartRow = chainEndRow;
    }

    private static void chargeItem(int flag) {
        // Only the low 7 bits select the item; a charge counts from its level unlock, and reaching
        // exactly 20 sets an achievement bit.
        switch (flag & 127) {
            case 8:
                if (hasPowerUp(65536)) {
                    shuffleCharge++;
                    itemReadyBits |= shuffleCharge == 20 ? 16 : 0;
                } else {
                    return;
                }
                break;
            case 16:
                if (hasPowerUp(8192)) {
                    openCharge++;
                    itemReadyBits |= openCharge == 20 ? 2 : 0;
                } else {
                    return;
                }
                break;
            case 32:
                if (hasPowerUp(16384)) {
                    moveCharge++;
                    itemReadyBits |= moveCharge == 20 ? 4 : 0;
                } else {
                    return;
                }
                break;
            case 64:
                if (hasPowerUp(32768)) {
                    swapCharge++;
                    itemReadyBits |= swapCharge == 20 ? 8 : 0;
                } else {
                    return;
                }
                break;
        }
        // Any item with at least 20 charges makes the combo available.
        anyChargeFull = shuffleCharge >= 20 || openCharge >= 20 || moveCharge >= 20 || swapCharge >= 20;
    }

    private static void moveDraggedPiece() {
        if (!moveModeActive || (powerTileCol == cursorCol && powerTileRow == cursorRow)) {
            return;
        }
        // The mask for the old position is cleared before the new position is set, so overlapping
        // tiles keep the flag.
        highlightNeighbors(powerTileCol, powerTileRow, (65536 ^ -1));
        powerTileCol = cursorCol;
        powerTileRow = cursorRow;
        highlightNeighbors(powerTileCol, powerTileRow, 65536);
    }

    // Power-up slots 2, 4, 8 and 16 each need a charge of 20 before they can be used.
    private static void togglePowerUp(int slot) {
        if (chainActive) {
            cancelChain();
        }

        switch (slot) {
            case 2:
                // The four power-ups exclude each other: each can start or cancel only while the
                // other modes are off.
                if (!moveModeActive && !swapModeActive && hasPowerUp(8192)) {
                    if (openModeActive) {
                        // Cancelling refills the charge to 20, so the power-up can be used again
                        // at once.
                        openCharge = 20;
                        openModeActive = false;
                        slotBlinkOn = false;
                        resetCursorBlink();
                        resetKeys();
                    } else if (openCharge >= 20) {
                        openCharge = 0;
                        selectedItem = 0;
                        openModeActive = true;
                        chargeItem(0);
                        resetKeys();
                        cancelChain();
                    } else {
                        messageText = "";
                        // Shows how many charge points are still needed, e.g. 20 - 13 = 7.
                        showModalMessage(messageText = replacePlaceholder(texts[32], "" + (20 - openCharge), 1), -1);
                    }
                }
                break;
            case 4:
                if (!openModeActive && !swapModeActive && hasPowerUp(16384)) {
                    if (moveModeActive) {
                        chainLength = 0;
                        moveCharge = 20;
                        moveModeActive = false;
                        slotBlinkOn = false;
                        highlightNeighbors(powerTileCol, powerTileRow, -65537);
                        resetKeys();
                    } else if (moveCharge >= 20) {
                        powerTileCol = -1;
                        powerTileRow = -1;
                        chainLength = 13;
                        moveCharge = 0;
                        selectedItem = 0;
                        moveModeActive = true;
                        chargeItem(0);
                        moveDraggedPiece();
                        resetKeys();
                        chainEndCol = cursorCol;
                        chainEndRow = cursorRow;
                        chainStartCol = chainEndCol;
                        chainStartRow = chainEndRow;
                        cancelChain();
                    } else {
                        messageText = "";
                        showModalMessage(messageText = replacePlaceholder(texts[33], "" + (20 - moveCharge), 1), -1);
                    }
                }
                break;
            case 8:
                if (!openModeActive && !moveModeActive && hasPowerUp(32768)) {
                    if (swapModeActive) {
                        swapCharge = 20;
                        swapModeActive = false;
                        slotBlinkOn = false;
                        cancelChain();
                        resetKeys();
                    } else if (swapCharge >= 20) {
                        powerTileCol = -1;
                        powerTileRow = -1;
                        swapCharge = 0;
                        swapModeActive = true;
                        selectedItem = 0;
                        chargeItem(0);
                        resetKeys();
                        cancelChain();
                    } else {
                        messageText = "";
                        showModalMessage(messageText = replacePlaceholder(texts[34], "" + (20 - swapCharge), 1), -1);
                    }
                }
                break;
            case 16:
                if (!openModeActive && !moveModeActive && !swapModeActive && hasPowerUp(65536)) {
                    if (shuffleCharge >= 20) {
                        // Slot 16 fires only once the level counts as complete; otherwise the
                        // charge is kept.
                        if (isBoardSettled()) {
                            shufflesUsed++;
                            shuffleCharge = 0;
                            selectedItem = 0;
                            chargeItem(0);
                            cancelChain();
                            startShuffle();
                            itemReadyBits |= 16;
                            resetKeys();
                        }
                    } else {
                        messageText = "";
                        showModalMessage(messageText = replacePlaceholder(texts[35], "" + (20 - shuffleCharge), 1), -1);
                    }
                }
                break;
            default:
                break;
        }
    }

    private static boolean useSelectedItem() {
        if (applyPendingPowerUp()) {
            return true;
        } else {
            if (selectedItem > 0 && selectedItem < 5) {
                // Cooldown values 1 to 4 map to keys 2, 4, 8 and 16, triggering the matching
                // power-up; any other value restarts at 1.
                togglePowerUp(2 << selectedItem - 1);
            } else {
                selectedItem = 1;
                updateItemHighlight();
            }

            return false;
        }
    }

    private static void updateItemHighlight() {
        // Cooldown 1, or any value outside 2 to 4, falls back to itemSlot1X.
        switch (selectedItem) {
            case 2:
                selectedItemX = itemSlot2X;
                break;
            case 3:
                selectedItemX = itemSlot3X;
                break;
            case 4:
                selectedItemX = itemSlot4X;
                break;
            default:
                selectedItemX = itemSlot1X;
        }
    }

    private static boolean startChain() {
        // The view cell is offset by the camera to reach the map cell.
        if (isMarkable(cursorCol + regionCol, cursorRow + regionRow)) {
            if (chainExists) {
                chainExists = false;

                // Clears direction bits and the path flag from rows 1 to regionRows-1 left over
                // from an aborted flood.
                for (int col = 0; col < regionCols; col++) {
                    for (int row = regionRows - 1; row > 0; row--) {
                        setTileFlag(col, row, -1966081);
                        setTileFlag(col, row, -65537);
                    }
                }
            }

            chainActive = true;
            cursorSprite = 704;
            chainStartCol = cursorCol;
            chainStartRow = cursorRow;
            chainLength = 0;
            // The starting cell gets the path flag 65536, which truncateChain and endChain
            // test.
            setTileFlag(chainStartCol, chainStartRow, 65536);
            return true;
        } else {
            return false;
        }
    }

    private static void endChain(boolean completed, boolean forced) {
        // True when the round completed but the cursor's cell is not flagged 65536, the path flag,
        // which blocks scoring.
        boolean notOnPath = completed && !hasCellFlag(cursorCol, cursorRow, 65536);
        // A chain scores only when it is at least 3 cells long and, for a completed round, the
        // cursor still sits on the path; in every case the path state is reset afterwards.
        if (chainLength >= 3 && !notOnPath) {

            lastChainTime = playTime;
            statMoves++;

            for (int col = 0; col < regionCols; col++) {
                for (int row = 0; row < regionRows; row++) {
                    // Bit 0x200000 is cleared from every cell before scoring so that no cell keeps
                    // it into the next round.
                    regionCells[row * regionCols + col] &= ~0x200000;
                }
            }

            // Keeps the longest chain seen so far.
            longestChain = chainLength > longestChain ? chainLength : longestChain;
            switch (chainTier(chainLength)) {
                case 1:
                    score += 250;
                    vibrate(70);
                    break;
                case 2:
                    // A tier-2 chain adds no bonus while the slot-4 power-up (moveModeActive) is
                    // active.
                    score += moveModeActive ? 0 : 500;
                    vibrate(150);
                    break;
                case 3:
                    score += 1000;
                    vibrate(350);
            }

            playSound(8, 1);
            // chainTier is taken from chainLength before the reset at the end of this method.
            revealArea(mapIndexOfView(chainEndCol, chainEndRow), chainTier(chainLength), completed);

            for (int col = 0; col < regionCols; col++) {
                // Row 0 is skipped, so only rows 1 to regionRows-1 are scanned for path cells.
                for (int row = regionRows - 1; row > 0; row--) {
                    if (hasCellFlag(col, row, 65536)) {
                        int index;
                        int imageId;
                        if ((imageId = cellImageId(index = row * regionCols + col)) != -1) {
                            spawnDrops(tileToScreenX(col) + halfTileW, tileToScreenY(row) + halfTileH, imageId, chainOrder[index]);
                        }

                        // Cells with bit 128 are not cleared; they lose bits 0x1f0081 (including
                        // the path flags) and count toward specialCellsHit instead.
                        if ((regionCells[index] & 128) != 0) {
                            regionCells[index] &= ~0x1f0081;
                            spawnWave(tileToScreenX(col) + halfTileW, tileToScreenY(row) + halfTileH, 734, chainOrder[index]);
                            specialCellsHit++;
                        } else {
                            chargeItem(regionCells[index]);
                            // Mask 2 marks a cleared cell; chargeItem receives the mask before it
                            // is overwritten.
                            regionCells[index] = 2;
                            blocksCleared++;
                            score += 50;
                            spawnPickup(tileToScreenX(col) + halfTileW, tileToScreenY(row) + halfTileH, 747, 32);
                            int mapIndex = clampedIndex(tileToMapX(col), tileToMapY(row));
                            // On a completed round, tile type 4 steps down to 3 and type 3 steps
                            // down to 1, one step per clear; reaching 1 counts a key.
                            if (mapTileTypes[mapIndex] == 4 && completed) {
                                mapTileTypes[mapIndex] = 3;
                                spawnWave(tileToScreenX(col) + halfTileW, tileToScreenY(row) + halfTileH, crackEffectSprite, chainOrder[index]);
                            } else if (mapTileTypes[mapIndex] == 3 && completed) {
                                mapTileTypes[mapIndex] = 1;
                                locksOpened++;
                                spawnWave(tileToScreenX(col) + halfTileW, tileToScreenY(row) + halfTileH, unlockEffectSprite, chainOrder[index]);
                            }
                        }
                    }
                }
            }

            sweepCells();

            idleSeconds = 0;
            scrollVelocityY = 0;
            scrollVelocityX = 0;
            heldScrollKey = 0;
            resetKeys();
            if (chainLength > 6) {
                // Chains of 7 to 18 pick labels 121 to 132 in turn (7 gives 121, 18 gives 132);
                // anything above 18 also uses 132.
                showBanner(texts[chainLength > 18 ? 132 : 121 + chainLength - 7]);
            }
        }

        chainActive = false;
        chainExists = false;
        cursorSprite = 702;
        chainLength = 0;
        cancelChain();
    }

    private static int cellImageId(int index) {
        // Mask bits 8, 16, 32 and 64 (within 124) choose the image; no bit or a mix of bits gives
        // -1 and no drops.
        switch (regionCells[index] & 124) {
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

    private static void spawnBonusArrows(int tileX, int tileY) {
        int index = viewIndexOfMap(tileX, tileY);

        // Any of bits 0x100 to 0x800 spawns one particle per set bit, then the cell is reset to
        // the cleared mask 2.
        if ((regionCells[index] & 0xF00) != 0) {
            if ((regionCells[index] & 0x100) != 0) {
                spawnBonusArrow(tileX, tileY, 256);
            }

            if ((regionCells[index] & 0x200) != 0) {
                spawnBonusArrow(tileX, tileY, 512);
            }

            if ((regionCells[index] & 0x800) != 0) {
                spawnBonusArrow(tileX, tileY, 2048);
            }

            if ((regionCells[index] & 0x400) != 0) {
                spawnBonusArrow(tileX, tileY, 1024);
            }

            regionCells[index] = 2;
        }

    }

    private static void spawnBonusArrow(int tileX, int tileY, int kind) {
        // Takes the first slot whose life is 0 or less; when every slot is busy the spawn is
        // silently dropped.
        for (int p = 0; p < elements.length; p++) {
            if (elements[p].life <= 0) {
                // Positions are fixed point with 8 fractional bits; life starts at 4 tile widths,
                // so a 16-pixel tile gives 64 << 8 = 16384.
                elements[p].posX = (tileX * tileWidth + halfTileW) << 8;
                elements[p].posY = (tileY * tileHeight + halfTileH) << 8;
                elements[p].kind = (short) kind;
                elements[p].accum = 0;
                elements[p].life = (tileWidth << 2) << 8;
                break;
            }
        }

    }

    private static void updateBonusArrows() {
        boolean changed = false;
        boolean spawnTrail = false;

        // Trail pickups are emitted at most once per tileWidth*50/16 clock units, e.g. 50 for a
        // 16-pixel tile.
        if (playTime - lastTrailSpawnTime > tileWidth * 50 >> 4) {
            spawnTrail = true;
            lastTrailSpawnTime = playTime;
        }

        for (int p = 0; p < elements.length; p++) {
            if (elements[p].kind > 0) {
                int tileX = (elements[p].posX >> 8) / tileWidth;
                int tileY = (elements[p].posY >> 8) / tileHeight;
                int mapIndex = clampedIndex(tileX, tileY);
                int viewX = tileX - regionCol;
                int viewY = tileY - regionRow;
                int viewCell;
                // Kind 2 is the fading state and does not touch cells; row 0 of the view is
                // excluded, as it is in the sweep.
                if (elements[p].kind != 2 && viewX >= 0 && viewX < regionCols && viewY > 0 && viewY < regionRows) {
                    switch (mapTileTypes[mapIndex]) {
                        case 1:
                            // Fall-through is deliberate: type 1 spawns effects, types 1, 3 and 4
                            // become 1, and all of these plus type 2 clear the view cell.
                            spawnBonusArrows(tileX, tileY);
                            // falls through
                        case 3:
                        case 4:
                            mapTileTypes[mapIndex] = 1;
                            // falls through
                        case 2:
                            viewCell = viewIndexOfMap(tileX, tileY);
                            regionCells[viewCell] = 2;
                            changed = true;
                    }

                    elements[p].accum += frameDelta * arrowAccel >> 5;
                    arrowStep = frameDelta * arrowSpeed >> 5;
                    arrowStep += elements[p].accum >> 8;
                    // Step size is capped at one tile per frame so a moving particle cannot skip a
                    // cell.
                    arrowStep = arrowStep >> 8 > tileWidth ? tileWidth << 8 : arrowStep;
                    // Once life is used up the particle switches to kind 2 and uses life as a
                    // sprite id counting 751 to 759, with accum reused as a timestamp.
                    if (elements[p].life < 0) {
                        elements[p].kind = 2;
                        elements[p].life = 751;
                        elements[p].accum = playTime;
                    }
                }

                boolean moved = false;
                switch (elements[p].kind) {
                    case 2:
                        // Advances one sprite frame every 50 clock units and catches up after a
                        // long frame; past 759 the slot is freed with kind 0.
                        while (playTime - elements[p].accum > 50) {
                            elements[p].accum += 50;
                            ++elements[p].life;
                            if (elements[p].life > 759) {
                                elements[p].life = 759;
                                elements[p].kind = 0;
                            }
                        }
                        break;
                    case 256:
                        elements[p].posY -= arrowStep;
                        elements[p].life -= arrowStep;
                        moved = true;
                        break;
                    case 512:
                        elements[p].posY += arrowStep;
                        elements[p].life -= arrowStep;
                        moved = true;
                        break;
                    case 1024:
                        elements[p].posX -= arrowStep;
                        elements[p].life -= arrowStep;
                        moved = true;
                        break;
                    case 2048:
                        elements[p].posX += arrowStep;
                        elements[p].life -= arrowStep;
                        moved = true;
                }

                if (moved && spawnTrail) {
                    spawnPickup(panelX + regionInsetX + (elements[p].posX >> 8), panelY + regionInsetY + (elements[p].posY >> 8), 751, 128);
                }
            }
        }

        if (changed) {
            sweepCells();
        }

    }

    private static void drawBonusArrows() {
        for (int p = 0; p < elements.length; p++) {
            if (elements[p].kind > 0) {
                int screenX = (elements[p].posX >> 8) - cameraX + regionInsetX + panelX;
                int screenY = (elements[p].posY >> 8) - cameraY + regionInsetY + panelY;
                switch (elements[p].kind) {
                    case 2:
                        drawSprite(elements[p].life, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER, 0);
                        break;
                    case 256:
                        drawSprite(728, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER, 0);
                        drawSprite(729, screenX, screenY - 6, Graphics.BOTTOM | Graphics.HCENTER, 0);
                        break;
                    case 512:
                        drawSprite(728, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER, 0);
                        drawSprite(729, screenX, screenY + 6, Graphics.TOP | Graphics.HCENTER, 2);
                        break;
                    case 1024:
                        drawSprite(728, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER, 0);
                        drawSprite(729, screenX - 6, screenY, Graphics.RIGHT | Graphics.VCENTER, 3);
                        break;
                    case 2048:
                        drawSprite(728, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER, 0);
                        drawSprite(729, screenX + 6, screenY, Graphics.LEFT | Graphics.VCENTER, 1);
                }
            }
        }

    }

    private static void sweepCells() {
        // The outer columns are skipped. Resetting col to 0 restarts the scan after an opening,
        // because the loop increment then moves it to 1; it repeats until a full pass opens
        // nothing.
        for (int col = 1; col < regionCols - 1; col++) {
            for (int row = regionRows - 1; row > 0; row--) {
                int mapIndex;
                if (mapTileTypes[mapIndex = clampedIndex(col + regionCol, row + regionRow)] == 1 && updateCellConnections(mapIndex)) {
                    // something opened up: scan the board again from the start
                    col = 0;
                    row = regionRows - 1;
                }

                computeConnectionMask(mapIndex);
            }
        }

    }

    private static boolean hasNeighbor(int index, int type) {
        int neighbor;
        // Neighbours are checked left, right, below, above by flat index only; left and right are
        // not bounded by the row, so they can wrap to the next or previous row.
        if ((neighbor = index - 1) >= 0 && mapTileTypes[neighbor] == type) {
            return true;
        } else if ((neighbor = index + 1) < mapCellCount && mapTileTypes[neighbor] == type) {
            return true;
        } else if ((neighbor = index + mapCols) < mapCellCount && mapTileTypes[neighbor] == type) {
            return true;
        } else {
            return (neighbor = index - mapCols) >= 0 && mapTileTypes[neighbor] == type;
        }
    }

    /**
     * Same order as hasNeighbor; returns the first matching index, or -1.
     */
    private static int findNeighbor(int index, int type) {
        int neighbor;
        if ((neighbor = index - 1) >= 0 && mapTileTypes[neighbor] == type) {
            return neighbor;
        } else if ((neighbor = index + 1) < mapCellCount && mapTileTypes[neighbor] == type) {
            return neighbor;
        } else if ((neighbor = index + mapCols) < mapCellCount && mapTileTypes[neighbor] == type) {
            return neighbor;
        } else {
            return (neighbor = index - mapCols) >= 0 && mapTileTypes[neighbor] == type ? neighbor : -1;
        }
    }

    private static void onCellRevealed(int index) {
        // Types 19 to 33 snapshot the view masks into mapCellValues, skipping the first row, last
        // row and last column, before the tile effect applies.
        if (mapTileTypes[index] > 18 && mapTileTypes[index] < 34) {
            int flatIndex = 0;

            for (int row = 0; row < regionRows; row++) {
                for (int col = 0; col < regionCols; col++) {
                    if (row != regionRows - 1 && col != regionCols - 1 && row != 0) {
                        int mapIndex = clampedIndex(tileToMapX(col), tileToMapY(row));
                        mapCellValues[mapIndex] = (short) regionCells[flatIndex];
                    }

                    flatIndex++;
                }
            }

            enterRegion(mapTileTypes[index]);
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
                if (mapTileTypes[target = index - mapCols] != 2 && mapCellValues[target] == 0) {
                    target = -1;
                }

                if (target == -1) {
                    if (mapTileTypes[target = index + mapCols] != 2 && mapCellValues[target] == 0) {
                        target = -1;
                    }

                    if (target == -1) {
                        if (mapTileTypes[target = index + 1] != 2 && mapCellValues[target] == 0) {
                            target = -1;
                        }

                        if (target == -1) {
                            if (mapTileTypes[target = index - 1] != 2 && mapCellValues[target] == 0) {
                                target = -1;
                            }
                        }
                    }
                }
            }

            // When no neighbour qualifies, target ends as index-1 even if it failed, and the
            // cursor is moved there regardless.
            cursorScreenX = panelX + regionInsetX + (target % mapCols - regionCol) * tileWidth;
            cursorScreenY = panelY + regionInsetY + (target / mapCols - regionRow) * tileHeight;
            // Sub-pixel position drops the scroll offset and keeps 8 fractional bits.
            cursorFx = cursorScreenX - regionInsetX << 8;
            cursorFy = cursorScreenY - regionInsetY << 8;
            cursorCol = target % mapCols - regionCol;
            cursorRow = target / mapCols - regionRow;
            corridorWalk = false;
            scrollVelocityY = 0;
            scrollVelocityX = 0;
            heldScrollKey = 0;
            resetKeys();
            startFling(cursorCol + regionCol, cursorRow + regionRow, true);
        } else if (hasNeighbor(index, 17)) {
            // Only the first press starts auto-solving; later presses are ignored until corridorWalk
            // is cleared. The walk's first leg starts on the next frame, before the reveal
            // overtakes the corridor it looks for.
            if (!corridorWalk) {
                corridorCell = index;
                corridorWalk = true;
            }
        } else if (hasNeighbor(index, 16) && !exitReached) {
            for (int col = 0; col < regionCols; col++) {
                for (int row = 0; row < regionRows; row++) {
                    regionCells[row * regionCols + col] &= ~0x200000;
                }
            }

            levelEndTime = playTime;
            exitReached = true;
            exitBurstPlayed = false;
            cursorFx = (goalCol - regionCol) * tileWidth << 8;
            cursorFy = (goalRow - regionRow) * tileHeight << 8;
            startFling(goalCol, goalRow, false);
        }

        spawnBonusArrows(index % mapCols, index / mapCols);
        if (isRevealable(index)) {
            markTileVisited(index);
            mapTileTypes[index] = 2;
        }

    }

    private static boolean isRevealable(int index) {
        // Types 8 to 34 except 16, plus type 1, can be revealed and become type 2 once visited.
        if (mapTileTypes[index] >= 8 && mapTileTypes[index] <= 34 && mapTileTypes[index] != 16 || mapTileTypes[index] == 1) {
            return true;
        }

        return false;
    }

    private static byte randomColorBit() {
        // Returns one of the bits 8, 16, 32 or 64 when nextRandom is non-negative, the same bits
        // cellImageId maps to images.
        return (byte) (1 << 3 + nextRandom() % 4);
    }

    private static boolean isBoardSettled() {
        // Needs at least 2000 clock units since the last scoring chain, no running cell timer, and
        // no idle cleared cell (mask 2).
        if (playTime - lastChainTime < 2000) {
            return false;
        } else {
            int index = 0;

            for (int row = 0; row < regionRows; row++) {
                for (int col = 0; col < regionCols; col++) {
                    if (regionCellFall[index] != 0 || regionCellFall[index] == 0 && regionCells[index] == 2) {
                        return false;
                    }

                    index++;
                }
            }

            return true;
        }
    }

    private static void startShuffle() {
        showBanner(texts[27]);

        for (int index = 0, row = 0; row < regionRows; ++row) {
            for (int col = 0; col < regionCols; ++col) {
                // Each cell gets a random phase in 0..127 for the intro when nextRandom is
                // non-negative.
                cellPhase[index] = (byte) (nextRandom() % 128);
                ++index;
            }
        }

        spawnMarkers(halfPanelWidth + (halfTileW >> 1), halfPanelHeight, 80, 2000, 8);
        setGameState(15);
    }

    private static void cancelChain() {
        truncateChain(chainStartCol, chainStartRow);
        setTileFlag(chainStartCol, chainStartRow, -65537);
    }

    // Follows the drawn path back from (x, y), clearing its flags; returns the number of steps.
    private static int truncateChain(int x, int y) {
        if (chainEndCol == x && chainEndRow == y) {
            return 0;
        } else {
            int curX = x;
            int curY = y;

            int steps = 0;
            // Each step follows one direction bit (131072 left, 262144 right, 524288 up, 1048576
            // down); a path cell with none of them loops on the same cell once its flag stays set,
            // so every path cell must carry one direction bit.
            while (hasCellFlag(curX, curY, FLAG_MARKED)) {
                int prevX = curX;
                int prevY = curY;
                ++steps;
                chainOrder[cellIndex(curX, curY)] = 0;
                if (hasCellFlag(curX, curY, FLAG_DIR_LEFT)) {
                    curX = curX - 1;
                } else if (hasCellFlag(curX, curY, FLAG_DIR_RIGHT)) {
                    curX = curX + 1;
                } else if (hasCellFlag(curX, curY, FLAG_DIR_UP)) {
                    curY = curY - 1;
                } else if (hasCellFlag(curX, curY, FLAG_DIR_DOWN)) {
                    curY = curY + 1;
                }

                // -65537 clears the path flag and -1966081 clears the four direction bits, which
                // ends the walk at this cell.
                setTileFlag(prevX, prevY, ~FLAG_MARKED);
                setTileFlag(prevX, prevY, ~FLAG_DIR_MASK);
            }

            // The end cell keeps the path flag so the caller can clear it separately.
            setTileFlag(x, y, FLAG_MARKED);
            return steps;
        }
    }

    private static boolean hasCellFlag(int x, int y, int flag) {
        if ((regionCells[cellIndex(x, y)] & flag) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * mapTileTypes is read through the clamped map index, while regionCells and regionCellFall are read
     * through the view index. The two indices differ, so they must not be swapped.
     */
    private static boolean isMarkable(int x, int y) {
        int index = clampedIndex(x, y);
        int viewIndex = viewIndexOfMap(x, y);
        if (regionCellFall[viewIndex] != 0) {
            return false;
        }
        // Types 0 and 5, and types 35 and above, can never be marked. The cell must also carry one
        // of the 0x78 bits.
        if (mapTileTypes[index] != 5 && mapTileTypes[index] < 35 && mapTileTypes[index] != 0 && (regionCells[viewIndex] & 0x0078) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets or clears one state bit on a view cell. Locked cells and cells in the first board row
     * (cellIdx < regionCols) are never changed.
     */
    private static void setTileFlag(int cellX, int cellY, int flag) {
        int cellIdx = cellIndex(cellX, cellY);
        if ((regionCellFall[cellIdx] != 0) || (cellIdx < regionCols)) {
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
                regionCells[cellIdx] &= flag;
                break;
            // The reveal bit is only set on a cell that carries at least one of the 0x78 bits. In
            // that case the cell is remembered as the last reveal.
            case 0x10000:
                if ((regionCells[cellIdx] & 0x0078) != 0) {
                    regionCells[cellIdx] |= flag;
                    chainEndCol = cellX;
                    chainEndRow = cellY;
                    return;
                }
                break;
            // Exclusive states: only one of these bits may be set at a time.
            case 0x20000:
            case 0x40000:
            case 0x80000:
            case 0x100000:
                // While moveModeActive is set, requests for the exclusive states are ignored.
                if (moveModeActive) {
                    return;
                }
                // Clearing the whole 0x1E0000 group first keeps at most one of the four exclusive
                // bits set.
                regionCells[cellIdx] &= ~0x1E0000;
                regionCells[cellIdx] |= flag;
                return;
            default:
                break;
        }
    }

    /**
     * Draws every live particle along an arc and advances it. All particles share one progress
     * value (flightProgress), so once it passes the limit the whole set is cleared together, not particle
     * by particle.
     */
    private static void drawFlyingBlocks() {
        if (flyingBlockCount <= 0) {
            return;
        }

        for (int p = 0; p < flyingBlockCount; p++) {
            short px = effects[p].x;
            short py = effects[p].y;
            int energy = effects[p].progress;

            // Particles follow an arc until the shared energy runs out; then all of them are cleared.
            if ((flightProgress >> 8) < 256) {
                flightX = bezier(px, px, px, energy >> 8);
                // Vertical path is blended from the start through a point two tiles above to a
                // point four tiles below, which gives the rise-then-fall arc.
                flightY = bezier(py, py - (tileHeight << 1), py + (tileHeight << 2), energy >> 8);
                flightProgress = energy + ((frameDelta * 2000) >> 5);
            } else {
                for (int q = 0; q < flyingBlockCount; q++) {
                    effects[q].x = 0;
                    effects[q].y = 0;
                }
                flyingBlockCount = 0;
                return;
            }

            effects[p].progress = flightProgress;
            // kind holds the flag bits 8, 16, 32 or 64 copied from the cell. They select blockSpriteBase
            // + 0 to + 3, and any other kind is skipped without drawing.
            switch (effects[p].kind) {
                case 8:
                    drawSprite(blockSpriteBase, flightX, flightY, Graphics.HCENTER | Graphics.VCENTER, 0);
                    break;
                case 16:
                    drawSprite(blockSpriteBase + 1, flightX, flightY, Graphics.HCENTER | Graphics.VCENTER, 0);
                    break;
                case 32:
                    drawSprite(blockSpriteBase + 2, flightX, flightY, Graphics.HCENTER | Graphics.VCENTER, 0);
                    break;
                case 64:
                    drawSprite(blockSpriteBase + 3, flightX, flightY, Graphics.HCENTER | Graphics.VCENTER, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reveals cells, recursing left, right and up with depth - 1, and walking down one row per
     * loop pass. Recursion stops at depth 0, and the walk stops once index leaves 0..mapCellCount-1.
     */
    private static void revealArea(int index, int depth, boolean flag) {
        for (; (index >= 0) && (index < mapCellCount); index += mapCols) {
            int col = (index % mapCols) - regionCol;
            int row = (index / mapCols) - regionRow;
            int cellIdx = (row * regionCols) + col;
            // When flag is set, tiles step down in two stages, 4 becomes 3 and 3 becomes 1. Only
            // the 3-to-1 step counts as a correct flag.
            if ((mapTileTypes[index] == 4) && flag) {
                mapTileTypes[index] = 3;
                spawnWave(tileToScreenX(col) + halfTileW, tileToScreenY(row) + halfTileH, crackEffectSprite, chainLength);
            } else if ((mapTileTypes[index] == 3) && flag) {
                mapTileTypes[index] = 1;
                spawnWave(tileToScreenX(col) + halfTileW, tileToScreenY(row) + halfTileH, unlockEffectSprite, chainLength);
                locksOpened++;
            }
            // Border cells of the view are skipped, so only interior cells score or change flags.
            if ((col > 0) && (col < (regionCols - 1)) && (row > 0) && (row < (regionRows - 1))) {
                int overlay;
                if ((overlay = cellImageId(cellIdx)) != -1) {
                    spawnDrops(tileToScreenX(col) + halfTileW, tileToScreenY(row) + halfTileH, overlay, chainLength);
                }
                int oldFlags = regionCells[cellIdx];
                longestChain += ((regionCells[cellIdx] == 4) ? 1 : 0);
                // The cell becomes plain revealed (2) when it is markable or was 4. Otherwise it
                // keeps its flags. longestChain above is read before this overwrite.
                regionCells[cellIdx] = ((!isMarkable(col + regionCol, row + regionRow) && (regionCells[cellIdx] != 4)) ? regionCells[cellIdx] : 2);
                // The combo update is given the flags from before the overwrite.
                chargeItem(oldFlags);
                if (((oldFlags & 0x80) != 0)) {
                    specialCellsHit++;
                }
                // With a narrow chainLength, a cell holding bit 0x80 is reset instead of revealed.
                // Bits 0x001F0081 are cleared and the tile goes back to type 3.
                if (((chainLength < 5) && ((oldFlags & 0x80) != 0))) {
                    regionCells[cellIdx] = oldFlags & ~0x001F_0081;
                    mapTileTypes[index] = 3;
                    spawnWave(tileToScreenX(col) + halfTileW, tileToScreenY(row) + halfTileH, 734, chainLength);
                } else if ((chainLength >= 5) && (regionCells[cellIdx] == 2)) {
                    spawnPickup(tileToScreenX(col) + halfTileW, tileToScreenY(row) + halfTileH, 747, 32);
                    flightProgress = 0;
                    short px = (short)(tileToCameraX(col) + halfTileW);
                    short py = (short)(tileToCameraY(row) + halfTileH);
                    // type keeps bits 2 to 6 of the old flags and becomes the particle kind drawn
                    // in drawFlyingBlocks.
                    byte type = (byte)(oldFlags & 0x007C);
                    // Spawn a particle unless one already sits at this spot.
                    if ((type != 2) && (flyingBlockCount < 25)) {
                        int pos;
                        for (pos = 0; (pos < flyingBlockCount); pos++) {
                            if ((effects[pos].x == px) && (effects[pos].y == py)) {
                                break;
                            }
                        }
                        if (pos >= flyingBlockCount) {
                            // The stored position gets random jitter added after the duplicate
                            // check. Because of this, later checks compare against jittered
                            // coordinates.
                            effects[flyingBlockCount].x = (short)(px + (nextRandom() % 16));
                            effects[flyingBlockCount].y = (short)(py + (nextRandom() % 16));
                            effects[flyingBlockCount].progress = 0;
                            effects[flyingBlockCount].kind = (type != 2) ? type : effects[flyingBlockCount].kind;
                            flyingBlockCount++;
                        }
                    }
                }
                // Each cell that ends as revealed adds 50 points.
                if (regionCells[cellIdx] == 2) {
                    blocksCleared++;
                    score += 50;
                }
            }
            if (depth == 0) {
                return;
            }
            revealArea(index - 1, depth - 1, flag);
            revealArea(index + 1, depth - 1, flag);
            revealArea(index - mapCols, depth - 1, flag);
            --depth;
        }
    }

    /**
     * Sets bit 0x200000 over the same cross-shaped area that revealArea walks. It stops as soon as
     * a cell falls outside the view rectangle.
     */
    private static void markArea(int index, int depth) {
        while ((index >= 0) && (index < mapCellCount)) {
            int col = (index % mapCols) - regionCol;
            int row = (index / mapCols) - regionRow;
            if ((col < 0) || (row < 0) || (row >= regionRows) || (col >= regionCols)) {
                return;
            }
            regionCells[(row * regionCols) + col] |= 0x200000;
            if (depth == 0) {
                return;
            }
            markArea((index - 1), depth - 1);
            markArea(index + 1, depth - 1);
            markArea(index - mapCols, depth - 1);
            index += mapCols;
            --depth;
        }
    }

    /**
     * Follows a chain of neighbours that share at least one 0x78 bit with the current cell. It
     * takes the first matching direction and records it in regionVisitDirs so the cell is not left
     * twice.
     */
    private static boolean connectRegion(int index) {
        int cur = index;
        // A chain longer than 3 steps sets chainExists. The caller then stops scanning and
        // returns the depth.
        if (++chainScanDepth > 3) {
            chainExists = true;
        }
        // Directions 8..11: up, down, left, right.
        for (int dir = 8; dir <= 11; dir++) {
            if (regionVisitDirs[cur] != 0) {
                continue;
            }
            int c = cur;
            int mask = regionCells[c] & 0x0078;
            int next = -1;
            int n;
            switch (dir) {
                case 8:
                    // Up and left moves must stay at index >= regionCols, so the first row is never
                    // entered, which matches setTileFlag.
                    if (((n = c - regionCols) >= regionCols) && ((regionCells[n] & mask) != 0)) {
                        next = n;
                    }
                    break;
                case 9:
                    if (((n = c + regionCols) < (regionCols * regionRows)) && ((regionCells[n] & mask) != 0)) {
                        next = n;
                    }
                    break;
                case 10:
                    --c;
                    if ((c >= regionCols) && ((regionCells[c] & mask) != 0)) {
                        next = c;
                    }
                    break;
                case 11:
                    ++c;
                    if ((c < (regionCols * regionRows)) && ((regionCells[c] & mask) != 0)) {
                        next = c;
                    }
                    break;
                default:
                    break;
            }
            n = next;
            if ((next != -1)) {
                regionVisitDirs[cur] = (byte)dir;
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
        if (chainExists) {
            return (chainScanDepth);
        }
        idleSeconds = 0;
        chainExists = false;
        for (r = 0, idx = 0; r < regionRows; r++) {
            for (c = 0; (c < regionCols); c++, idx++) {
                if (regionCellFall[idx] != 0) {
                    return 3;
                }
            }
        }
        for (c = 0; (c < regionCols); c++) {
            // Starts from each row from the bottom up to row 1, with regionVisitDirs cleared each time
            // so every start is traced independently.
            for (r = (regionRows - 1); (r > 0); r--) {
                for (int k = 0; (k < regionVisitDirs.length);) {
                    regionVisitDirs[k++] = 0;
                }
                int start = (r * regionCols) + c;
                chainScanDepth = 0;
                connectRegion(start);
                if (chainExists) {
                    return chainScanDepth;
                }
            }
        }
        // The dump string is built only for debug output and is not passed on here.
        if (isDebugOutput()) {
            String dump = "tab[] = {";
            for (r = 0, idx = 0; r < regionRows; r++) {
                for (c = 0; (c < regionCols); c++, idx++) {
                    dump = dump + new StringBuffer().append("").append(regionCells[idx]).toString() + ",";
                }
            }
            flushDump();
            resetDump();
        }
        return chainScanDepth;
    }

    private static boolean isDebugOutput() {
        return false;
    }

    private static void flushDump() {
    }

    private static void resetDump() {
    }

    /**
     * Per-frame update. It returns false only once the end summary has been shown; every other
     * path returns true.
     */
    private static boolean updateBoardFrame() {
        boolean scrolling = false;
        boolean scrollingX = false;

        // Speeds are per 32 time units, so scrollStep = scrollSpeed when frameDelta is 32.
        scrollStep = (frameDelta * scrollSpeed) >> 5;
        scrollAccelStep = (frameDelta * scrollAccel) >> 5;
        // The time bar is scaled to the share of time left. For example, halfPanelWidth 98,
        // levelTimeLeft 500 and levelTimeTotal 1000 give 50. levelTimeTotal must not be 0.
        timeBarFill = ((halfPanelWidth + 2) * levelTimeLeft) / levelTimeTotal;
        scrolling = camScrollingX;
        if (scrolling) {
            cameraX = interpolate(camFromX, camFromX, camToX, camToX, camScrollDistanceX >> 8, camScrollProgressX >> 8);
            // The camera glides along the X axis until camScrollProgressX reaches camScrollDistanceX. Both
            // values carry 8 fraction bits.
            scrolling = (camScrollingX = ((camScrollProgressX += (frameDelta * maxScrollSpeed) >> 5) < camScrollDistanceX));
        }
        scrollingX = scrolling;
        scrolling = camScrollingY;
        if (scrolling) {
            cameraY = interpolate(camFromY, camFromY, camToY, camToY, camScrollDistanceY >> 8, camScrollProgressY >> 8);
            scrolling = (camScrollingY = ((camScrollProgressY += (frameDelta * maxScrollSpeed) >> 5) < camScrollDistanceY));
        }
        if (scrollingX || scrolling) {
            updateCursorScreen();
            positionExitArrow();
        }
        revealWaveRunning = false;
        for (int cell = 0; cell < mapCellCount; cell++) {
            // Sprite states: 0xFF means done, 0x1FF means idle, and 0x3FF means just finished. Any
            // other positive value is animating and becomes 0x3FF after 250 time units.
            switch (nodes[cell].state) {
                case 0xFF:
                case 0x01FF:
                    break;
                case 0x03FF:
                    // Finished cell: start its free neighbours, diagonals only next to a started side.
                    nodes[cell].state = 0xFF;
                    boolean hasUp = false;
                    boolean hasDown = false;
                    boolean hasLeft = false;
                    boolean hasRight = false;
                    int left = cell - 1;
                    if (((left >= 0) && isRevealable(left))) {
                        nodes[left].state |= 2;
                        nodes[left].startTime = playTime;
                        hasLeft = true;
                    }
                    int right = cell + 1;
                    if (((right < mapCellCount) && isRevealable(right))) {
                        nodes[right].state |= 1;
                        nodes[right].startTime = playTime;
                        hasRight = true;
                    }
                    int down = cell + mapCols;
                    if (((down < mapCellCount) && isRevealable(down))) {
                        nodes[down].state |= 4;
                        nodes[down].startTime = playTime;
                        hasDown = true;
                    }
                    int up = cell - mapCols;
                    if (((up >= 0) && isRevealable(up))) {
                        nodes[up].state |= 8;
                        nodes[up].startTime = playTime;
                        hasUp = true;
                    }
                    int upLeft = cell - 1 - mapCols;
                    // A diagonal neighbour starts only if a neighbouring side cell also started,
                    // so the spread does not jump across corners.
                    if (((upLeft >= 0) && isRevealable(upLeft) && (hasLeft || hasUp))) {
                        nodes[upLeft].state |= 0x40;
                        nodes[upLeft].startTime = playTime;
                    }
                    int upRight = cell + 1 - mapCols;
                    if (((upRight >= 0) && isRevealable(upRight) && (hasRight || hasUp))) {
                        nodes[upRight].state |= 0x80;
                        nodes[upRight].startTime = playTime;
                    }
                    int downLeft = cell - 1 + mapCols;
                    if (((downLeft < mapCellCount) && isRevealable(downLeft) && (hasLeft || hasDown))) {
                        nodes[downLeft].state |= 0x20;
                        nodes[downLeft].startTime = playTime;
                    }
                    int downRight = cell + 1 + mapCols;
                    if (((downRight < mapCellCount) && isRevealable(downRight) && (hasRight || hasDown))) {
                        nodes[downRight].state |= 0x10;
                        nodes[downRight].startTime = playTime;
                    }
                    break;
                default:
                    if (nodes[cell].state > 0) {
                        revealWaveRunning = true;
                        if ((playTime - nodes[cell].startTime) > 250) {
                            nodes[cell].state = 0x03FF;
                            onCellRevealed(cell);
                        }
                    }
                    break;
            }
        }
        // Update both object lists.
        activeObjects = objectPoolA;
        updateObjects(frameDelta);
        activeObjects = objectPoolB;
        updateObjects(frameDelta);
        if (goalOnScreen && exitReached) {
            playGoalBurst();
        }
        if (playTime > 50) {
            if (exitArrowWobbleXOn) {
                exitArrowWobbleX += (frameDelta * 35) >> 5;
            } else {
                exitArrowWobbleX = 0;
            }
            if (exitArrowWobbleYOn) {
                exitArrowWobbleY += (frameDelta * 35) >> 5;
            } else {
                exitArrowWobbleY = 0;
            }
            wobbleTimer += (frameDelta * 45) >> 5;
        }
        updateBonusArrows();
        if (!corridorWalk) {
            moveBoardCursor();
            updateCursorScreen();
        }

        if (bannerVisible) {
            updateBannerVisibility();
        }

        if (updateFling()) {
            return true;
        }

        if (levelEndTime > 0) {
            // The end summary waits until all animation and particles are idle, the goal is met or
            // time has run out, and 4000 units have passed since levelEndTime.
            if (!revealWaveRunning && (flyingBlockCount <= 0) && ((exitReached && exitBurstPlayed) || (levelTimeLeft <= 0)) && ((playTime - levelEndTime) > 4000)) {
                String summary = texts[24];
                // The bonus is the percent of time left times 50. For example, 300 of 1000 gives
                // 30%, so the bonus is 1500. levelTimeTotal must not be 0.
                recordLevelResult(score + (((levelTimeLeft * 100) / levelTimeTotal) * 50), blocksCleared, opensUsed, movesUsed, swapsUsed, shufflesUsed, specialCellsHit, longestChain, statMoves, ((levelTimeLeft * 100) / levelTimeTotal), (locksOpened * 100) / lockTargets);
                summary = replacePlaceholder(summary, new StringBuffer().append("").append(displayedLevel).toString(), 1);
                showBanner(summary);
                return false;
            }
            return true;
        }
        validateBoard();
        secondAccumulator += frameDelta;
        // Every 1000 units of frameDelta, one unit (1000) is taken from levelTimeLeft. The first
        // tick that reaches 0 or below stores the clock in levelEndTime.
        if (secondAccumulator >= 1000) {
            secondAccumulator -= 1000;
            levelEndTime = (levelTimeLeft -= 1000) <= 0 ? playTime : levelEndTime;
            cursorIdleSeconds++;
            idleSeconds++;
            if (!orbitMarkersAlive) {
                // Only one itemReadyBits bit is handled per tick, in order 0x10, 0x08, 0x04, 0x02.
                if (((itemReadyBits & 0x10) != 0)) {
                    itemReadyBits &= 0xEF;
                    spawnMarkers(itemSlot4X, itemSlotY, 20, 1500, 4);
                } else if (((itemReadyBits & 0x08) != 0)) {
                    itemReadyBits &= 0xF7;
                    spawnMarkers(itemSlot3X, itemSlotY, 20, 1500, 4);
                } else if (((itemReadyBits & 0x04) != 0)) {
                    itemReadyBits &= 0xFB;
                    spawnMarkers(itemSlot2X, itemSlotY, 20, 1500, 4);
                } else if (((itemReadyBits & 0x02) != 0)) {
                    itemReadyBits &= 0xFD;
                    spawnMarkers(itemSlot1X, itemSlotY, 20, 1500, 4);
                }
            }
        }
        // Below 25% time left, timeLowBlinkOn toggles every 300 units.
        if ((((((levelTimeLeft * 100) / levelTimeTotal) < 25) && ((timeLowBlinkTime += frameDelta) > 300)))) {
            timeLowBlinkTime = 0;
            timeLowBlinkOn = !timeLowBlinkOn;
        }
        if (((cursorIdleSeconds > 10) && ((playTime - cursorBlinkTime) > 150))) {
            cursorBlinkTime = playTime;
            cursorBlinkPhase++;
            // cursorBlinkPhase alternates between 0 and 1, so the cursor sprite switches between 702 and
            // 703.
            cursorBlinkPhase = (cursorBlinkPhase == 2) ? 0 : cursorBlinkPhase;
            cursorSprite = 702 + cursorBlinkPhase;
        }
        for (int col = 0; col < regionCols; col++) {
            for (int row = 0; row < regionRows; row++) {
                advanceAnimPhase();
            }
        }
        // In auto-solve mode, this takes the first direction whose neighbour has overlay 17, then
        // walks along that run. Each further type-17 tile on the way is turned into 1, and the
        // walk stops where it ends. Returning early skips the board offset update below.
        if (corridorWalk) {
            if (corridorCell - 1 >= 0 && findNeighbor(corridorCell - 1, 17) != -1) {
                corridorCell--;
                while (corridorCell - 1 >= 0 && mapTileTypes[corridorCell - 1] == 17) {
                    corridorCell--;
                    mapTileTypes[corridorCell] = 1;
                }

                startFling(corridorCell % mapCols, corridorCell / mapCols, false);

            } else if (corridorCell + 1 < mapCellCount && findNeighbor(corridorCell + 1, 17) != -1) {
                corridorCell++;
                while (corridorCell + 1 < mapCellCount && mapTileTypes[corridorCell + 1] == 17) {
                    corridorCell++;
                    mapTileTypes[corridorCell] = 1;
                }

                startFling(corridorCell % mapCols, corridorCell / mapCols, false);
            } else if (corridorCell - mapCols >= 0 && findNeighbor(corridorCell - mapCols, 17) != -1) {
                corridorCell -= mapCols;
                while (corridorCell - mapCols >= 0 && mapTileTypes[corridorCell - mapCols] == 17) {
                    corridorCell -= mapCols;
                    mapTileTypes[corridorCell] = 1;
                }

                startFling(corridorCell % mapCols, corridorCell / mapCols, false);
            } else if (corridorCell + mapCols < mapCellCount && findNeighbor(corridorCell + mapCols, 17) != -1) {
                corridorCell += mapCols;
                while (corridorCell + mapCols < mapCellCount && mapTileTypes[corridorCell + mapCols] == 17) {
                    corridorCell += mapCols;
                    mapTileTypes[corridorCell] = 1;
                }

                startFling(corridorCell % mapCols, corridorCell / mapCols, false);
            }
            return true;
        }
        if ((heldScrollKey > 0) && ((playTime - keyPressTime) > 10)) {
            handleScrollKey(heldScrollKey, false);
        }
        // The board offset is recomputed from the camera position, base, panel and scroll each
        // frame.
        cursorBoardX = (cameraX + cursorScreenX) - panelX - regionInsetX;
        cursorBoardY = (cameraY + cursorScreenY) - panelY - regionInsetY;
        return true;
    }

    /**
     * Places the edge arrow for the side the cursor moved toward. The check runs left, right, up,
     * then down, and a side counts only when the cursor is on that border or back at its home
     * tile.
     */
    private static void positionExitArrow() {
        exitArrowWobbleXOn = true;
        exitArrowWobbleYOn = true;
        boolean aligned = false;
        if ((exitViewCol == goalCol - regionCol) && (exitViewRow == goalRow - regionRow)) {
            aligned = true;
        }
        if (((exitViewCol - cursorCol < 0) && ((exitViewCol == 0) || aligned))) {
            exitArrowX = panelX + regionInsetX + 27;
            exitArrowY = (tileToCameraY(exitViewRow)) + halfTileH;
            // If the target is off the panel, the arrow is clamped 11 pixels inside the edge (13
            // pixels for horizontal) and uses sprite 710. On the panel it uses 709 and clears the
            // matching cue flag.
            if (exitArrowY > (panelY + panelHeight)) {
                exitArrowY = ((panelY + panelHeight) - 11);
                exitArrowSprite = 710;
                exitArrowTransform = 3;
            } else {
                if (exitArrowY < panelY) {
                    exitArrowY = (panelY + 11);
                    exitArrowSprite = 710;
                    exitArrowTransform = 0;
                    // The early returns leave both cue flags true, so both arrow phases keep
                    // advancing.
                    return;
                }
                exitArrowSprite = 709;
                exitArrowTransform = 3;
                exitArrowWobbleYOn = false;
            }
        } else if (((exitViewCol - cursorCol >= 0) && ((exitViewCol == regionCols - 1) || aligned))) {
            // The arrow is kept 27 pixels inside the right edge. That edge is the panel edge when
            // there is no scroll offset, otherwise the edge of the scrolled board.
            exitArrowX = panelX + ((regionInsetX == 0) ? panelWidth : (regionInsetX + regionPixelWidth)) - 27;
            exitArrowY = (tileToCameraY(exitViewRow)) + halfTileH;
            if (exitArrowY > (panelY + panelHeight)) {
                exitArrowY = ((panelY + panelHeight) - 11);
                exitArrowSprite = 710;
                exitArrowTransform = 2;
            } else {
                if (exitArrowY < panelY) {
                    exitArrowY = (panelY + 11);
                    exitArrowSprite = 710;
                    exitArrowTransform = 1;
                    return;
                }
                exitArrowSprite = 709;
                exitArrowTransform = 1;
                exitArrowWobbleYOn = false;
            }
        } else if (((exitViewRow - cursorRow < 0) && ((exitViewRow == 0) || aligned))) {
            exitArrowY = (panelY + regionInsetY) + 27;
            exitArrowX = (tileToCameraX(exitViewCol)) + halfTileW;
            if (exitArrowX > (panelX + panelWidth)) {
                exitArrowX = ((panelX + panelWidth) - 13);
                exitArrowSprite = 710;
                exitArrowTransform = 1;
            } else {
                if (exitArrowX < panelX) {
                    exitArrowX = (panelX + 13);
                    exitArrowSprite = 710;
                    exitArrowTransform = 0;
                    return;
                }
                exitArrowSprite = 709;
                exitArrowTransform = 0;
                exitArrowWobbleXOn = false;
            }
        } else if (((exitViewRow - cursorRow >= 0) && ((exitViewRow == regionRows - 1) || aligned))) {
            exitArrowY = panelY + (regionInsetY == 0 ? panelHeight : (regionInsetY + regionPixelHeight)) - 27;
            exitArrowX = (tileToCameraX(exitViewCol)) + halfTileW;
            if (exitArrowX > (panelX + panelWidth)) {
                exitArrowX = ((panelX + panelWidth) - 13);
                exitArrowSprite = 710;
                exitArrowTransform = 2;
            } else {
                if (exitArrowX < panelX) {
                    exitArrowX = (panelX + 13);
                    exitArrowSprite = 710;
                    exitArrowTransform = 3;
                    return;
                }
                exitArrowSprite = 709;
                exitArrowTransform = 2;
                exitArrowWobbleXOn = false;
            }
        }
    }

	private static void cursorToPixels() {
		// coord = (cursor * tile size + tile offset), fixed point (x256)
		cursorFx = ((cursorCol * tileWidth) + halfTileW) << 8;
		cursorFy = ((cursorRow * tileHeight) + halfTileH) << 8;
	}

	private static void updateCursorScreen() {
		cursorScreenX = tileToCameraX(cursorCol);
		cursorScreenY = tileToCameraY(cursorRow);
	}

	private static boolean moveBoardCursor() {
		int mapX = ((cursorFx >> 8) / tileWidth) + regionCol;
		int mapY = ((cursorFy >> 8) / tileHeight) + regionRow;
		cursorCol = mapX - regionCol;
		cursorRow = mapY - regionRow;
		// A map value of 1 blocks the cursor; the move then returns false.
		if (mapCellValues[mapY * mapCols + mapX] != 1) {
			int movedCell = mapY * mapCols + mapX;
			// only tiles that are neither empty nor of the types 36..48
			if ((mapTileTypes[movedCell]) != 0 && ((mapTileTypes[movedCell]) < 36 || (mapTileTypes[movedCell]) > 48)) {

				if (isMarkable(mapX, mapY)) {
					int tileX = cursorCol;
					int tileY = cursorRow;

					if (!swapModeActive) {
						if (hasCellFlag(tileX, tileY, FLAG_MARKED)) {
							truncateChain(tileX, tileY);
						} else {
							// find a marked, unlinked neighbour of the same colour
							int dirFlag;
							// Bits 0x7c hold the block colour. Only neighbours of the same colour
							// can be linked.
							int cellColor = regionCells[cellIndex(tileX, tileY)] & 0x7c;

							// Neighbours are checked left, right, up, then down, and the first
							// marked one without a direction wins. That order decides the link
							// when there is more than one candidate.
							if (hasCellFlag(tileX - 1, tileY, FLAG_MARKED)
									&& !hasCellFlag(tileX - 1, tileY, FLAG_DIR_MASK)
									&& (regionCells[cellIndex(tileX - 1, tileY)] & 0x7c) == cellColor) {
								dirFlag = FLAG_DIR_LEFT;
							} else if (hasCellFlag(tileX + 1, tileY, FLAG_MARKED)
									&& !hasCellFlag(tileX + 1, tileY, FLAG_DIR_MASK)
									&& (regionCells[cellIndex(tileX + 1, tileY)] & 0x7c) == cellColor) {
								dirFlag = FLAG_DIR_RIGHT;
							} else if (hasCellFlag(tileX, tileY - 1, FLAG_MARKED)
									&& !hasCellFlag(tileX, tileY - 1, FLAG_DIR_MASK)
									&& (regionCells[cellIndex(tileX, tileY - 1)] & 0x7c) == cellColor) {
								dirFlag = FLAG_DIR_UP;
							} else if (hasCellFlag(tileX, tileY + 1, FLAG_MARKED)
									&& !hasCellFlag(tileX, tileY + 1, FLAG_DIR_MASK)
									&& (regionCells[cellIndex(tileX, tileY + 1)] & 0x7c) == cellColor) {
								dirFlag = FLAG_DIR_DOWN;
							} else {
								dirFlag = 0;
							}

							// tag the neighbour with the opposite direction and mark the block
							switch (dirFlag) {
							case FLAG_DIR_LEFT:
								setTileFlag(tileX - 1, tileY, FLAG_DIR_RIGHT);
								setTileFlag(tileX, tileY, FLAG_MARKED);
								break;
							case FLAG_DIR_RIGHT:
								setTileFlag(tileX + 1, tileY, FLAG_DIR_LEFT);
								setTileFlag(tileX, tileY, FLAG_MARKED);
								break;
							case FLAG_DIR_UP:
								setTileFlag(tileX, tileY - 1, FLAG_DIR_DOWN);
								setTileFlag(tileX, tileY, FLAG_MARKED);
								break;
							case FLAG_DIR_DOWN:
								setTileFlag(tileX, tileY + 1, FLAG_DIR_UP);
								setTileFlag(tileX, tileY, FLAG_MARKED);
								break;
							default:
								break;
							}
						}

						// follow the chain from the drag start and number its blocks
						int x = chainStartCol, y = chainStartRow;
						int linkNumber;

						// With moveModeActive the chain walk is skipped and the length is fixed at
						// 13.
						if (moveModeActive) {
							linkNumber = 13;
						} else {
							linkNumber = 1;
							// Walks from the drag start, numbering each marked cell from 1, until
							// the last revealed cell. A marked cell with no direction flag does
							// not move x or y, so the loop relies on every marked cell except the
							// last one carrying a direction.
							while (hasCellFlag(x, y, FLAG_MARKED) && (x != chainEndCol || y != chainEndRow)) {
								chainOrder[cellIndex(x, y)] = (byte) linkNumber;
								linkNumber++;

								if (hasCellFlag(x, y, FLAG_DIR_LEFT)) {
									x--;
								} else if (hasCellFlag(x, y, FLAG_DIR_RIGHT)) {
									x++;
								} else if (hasCellFlag(x, y, FLAG_DIR_UP)) {
									y--;
								} else if (hasCellFlag(x, y, FLAG_DIR_DOWN)) {
									y++;
								}
							}
						}

						// linkNumber ends one past the last number given, so chainLength is the number of
						// linked cells plus one.
						chainLength = linkNumber; // chain length

						for (int col = 0; col < regionCols; col++) {
							// Clears FLAG_SCANNED on every row except row 0.
							for (int row = regionRows - 1; row > 0; row--) {
								regionCells[row * regionCols + col] &= ~FLAG_SCANNED;
							}
						}

						// Chains below MIN_CHAIN_LINK give no bonus.
						if ((chainLength >= MIN_CHAIN_LINK) && !moveModeActive) {
							markArea(mapIndexOfView(chainEndCol, chainEndRow),
									chainTier(chainLength));
						}
					}
				}
				return true;
			}
		}
		return false;
	}

	private static int tileToScreenX(int tile) {
		return tileWidth * (regionCol + tile) + panelX + regionInsetX;
	}

	private static int tileToScreenY(int tile) {
		return tileHeight * (regionRow + tile) + panelY + regionInsetY;
	}

	private static int tileToMapX(int x) {
		return (x * tileWidth + regionLeftPx) / tileWidth;
	}

	private static int tileToMapY(int y) {
		return (y * tileHeight + regionTopPx) / tileHeight;
	}

	private static int tileToCameraX(int tileX) {
		return panelX + regionInsetX
				+ (((tileX + regionCol) * tileWidth) - cameraX);
	}

	private static int tileToCameraY(int tileY) {
		return panelY + regionInsetY
				+ (((tileY + regionRow) * tileHeight) - cameraY);
	}

	private static int viewToMapX(int viewX) {
		return viewX + regionCol;
	}

	private static int viewToMapY(int viewY) {
		return viewY + regionRow;
	}

	private static int mapIndexOfView(int viewX, int viewY) {
		return clampedIndex((regionCol + viewX), (regionRow + viewY));
	}

	/**
	 * Clamps into 0..mapCols-1 and 0..mapRows-1, so out-of-range map lookups read the edge
	 * cell instead of throwing.
	 */
	private static int clampedIndex(int tx, int ty) {
		tx = ((tx >= 0) ? tx : (0));
		ty = ((ty >= 0) ? ty : (0));
		tx = ((tx < mapCols) ? tx : (mapCols - 1));
		ty = ((ty < mapRows) ? ty : (mapRows - 1));
		return (tx) + (ty * mapCols);
	}

	private static int viewIndexOfMap(int mapX, int mapY) {
		return cellIndex((mapX - regionCol),
				(mapY - regionRow));
	}

	/**
	 * Same clamping for board coordinates: regionCols by regionRows rows, with regionRows used as the
	 * row count.
	 */
	private static int cellIndex(int tx, int ty) {
		tx = ((tx >= regionCols) ? (regionCols - 1) : tx);
		ty = ((ty >= regionRows) ? (regionRows - 1) : ty);
		tx = ((tx >= 0) ? tx : (0));
		ty = ((ty >= 0) ? ty : (0));
		return (tx) + (ty * regionCols);
	}

	// true if the point lies within one tile of the board panel
	private static boolean isNearViewport(int px, int py) {
		return (px > (panelX - tileWidth)
				&& px < (panelX + panelWidth) + tileWidth
				&& py > (panelY - tileHeight)
				&& py < (panelY + panelHeight) + tileHeight);
	}

	private static void drawTileSprite(int stateAndValue, int px, int py)
	{
		if (!isNearViewport(px, py))
				return;

		// Cells with any of these flags are drawn with a jitter of -1..1 px on each axis,
		// depending on the sign nextRandom returns.
		if ((stateAndValue & FLAG_MARKED) != 0 || (stateAndValue & FLAG_DIR_MASK) != 0 || (stateAndValue & FLAG_SCANNED) != 0) {
			// shake linked cells
			px += nextRandom() % 2;
			py += nextRandom() % 2;
		}

		// The switch matches the low 17 bits, so FLAG_MARKED (0x10000) is part of the key. That is
		// why the 655xx cases pick the marked sprites at blockSpriteBase+4..7.
		switch (stateAndValue & 0x1ffff) {
		case 4:
		case 5:
			drawSprite(stoneSprite, px, py, Graphics.HCENTER | Graphics.VCENTER, 0);
			break;
		case 8:
		case 137:
			drawSprite(blockSpriteBase, px, py, Graphics.HCENTER | Graphics.VCENTER, 0);
			break;
		case 16:
		case 145:
			drawSprite(blockSpriteBase + 1, px, py, Graphics.HCENTER | Graphics.VCENTER, 0);
			break;
		case 32:
		case 161:
			drawSprite(blockSpriteBase + 2, px, py, Graphics.HCENTER | Graphics.VCENTER, 0);
			break;
		case 64:
		case 193:
			drawSprite(blockSpriteBase + 3, px, py, Graphics.HCENTER | Graphics.VCENTER, 0);
			break;
		case 257:
			drawSprite(728, px, py, Graphics.HCENTER | Graphics.VCENTER, 0);
			drawSprite(729, px, py, Graphics.BOTTOM | Graphics.HCENTER, 0);
			break;
		case 513:
			drawSprite(728, px, py, Graphics.HCENTER | Graphics.VCENTER, 0);
			drawSprite(729, px, py, Graphics.TOP | Graphics.HCENTER, 2);
			break;
		case 769:
			drawSprite(728, px, py, Graphics.HCENTER | Graphics.VCENTER, 0);
			drawSprite(729, px, py, Graphics.BOTTOM | Graphics.HCENTER, 0);
			drawSprite(729, px, py, Graphics.TOP | Graphics.HCENTER, 2);
			break;
		case 1025:
			drawSprite(728, px, py, Graphics.HCENTER | Graphics.VCENTER, 0);
			drawSprite(729, px, py, Graphics.RIGHT | Graphics.VCENTER, 3);
			break;
		case 2049:
			drawSprite(728, px, py, Graphics.HCENTER | Graphics.VCENTER, 0);
			drawSprite(729, px, py, Graphics.LEFT | Graphics.VCENTER, 1);
			break;
		case 3073:
			drawSprite(728, px, py, Graphics.HCENTER | Graphics.VCENTER, 0);
			drawSprite(729, px, py, Graphics.RIGHT | Graphics.VCENTER, 3);
			drawSprite(729, px, py, Graphics.LEFT | Graphics.VCENTER, 1);
			break;
		case 3841:
			drawSprite(728, px, py, Graphics.HCENTER | Graphics.VCENTER, 0);
			drawSprite(729, px, py, Graphics.BOTTOM | Graphics.HCENTER, 0);
			drawSprite(729, px, py, Graphics.TOP | Graphics.HCENTER, 2);
			drawSprite(729, px, py, Graphics.RIGHT | Graphics.VCENTER, 3);
			drawSprite(729, px, py, Graphics.LEFT | Graphics.VCENTER, 1);
			break;
		case 65544:
		case 65673:
			drawSprite(blockSpriteBase + 4, px, py, Graphics.HCENTER | Graphics.VCENTER, 0);
			break;
		case 65552:
		case 65681:
			drawSprite(blockSpriteBase + 5, px, py, Graphics.HCENTER | Graphics.VCENTER, 0);
			break;
		case 65568:
		case 65697:
			drawSprite(blockSpriteBase + 6, px, py, Graphics.HCENTER | Graphics.VCENTER, 0);
			break;
		case 65600:
		case 65729:
			drawSprite(blockSpriteBase + 7, px, py, Graphics.HCENTER | Graphics.VCENTER, 0);
			break;
		default:
			break;
		}

		// Bit 0x80 adds an overlay sprite on top of any tile.
		if ((stateAndValue & 0x80) != 0) {
			drawSprite(596, px, py, Graphics.HCENTER | Graphics.VCENTER, 0);
		}
	}

	private static int advanceTile(int col, int row) {
		final int[] cells = regionCells;
		int cell = (row * regionCols) + col;
		int above = cell - regionCols;

		// an emptied cell (2) pulls the next tile down from above
		if (cells[cell] == 2) {
			// Scans upward from the cell above; the loop stops before index 0, so column 0 of the
			// top row is never a source. Setting index to 0 at the end of the body ends the loop
			// after the first cell that is neither empty nor still falling.
			for (int index = above; index > 0; index -= regionCols) {
				if ((cells[index] != 2)
						&& ((cells[index] <= 2) || (regionCellFall[index] == 0))) {
					if ((cells[index] & 0xf00) == 0
							&& (cells[index] & 0x80) == 0) {
						// Values of 2 or less, and odd values, are skipped so the scan keeps
						// looking higher for a tile that can drop.
						if (cells[index] <= 2 || (cells[index] & 1) != 0) {
							continue;
						}
						cells[cell] = cells[index];
						// The moved tile starts one tile height above its slot in fixed point
						// (x256) and falls as the timer counts up to 0. With a 16 px tile this is
						// -4096.
						regionCellFall[cell] = -(tileHeight << 8);
						// A plain value-4 tile landing above a 0 cell gets bit 0 set, turning it
						// into 5.
						if ((cells[cell] == 4) && (cells[cell + regionCols] == 0)) {
							cells[cell] |= 1;
						}
						cells[index] = 1;
						regionCellFall[index] = -(tileHeight << 8);

						// A source in the top row is refilled with a new random tile at once, so
						// the board never shows a hole at the top edge.
						if (index < regionCols) // upper row
						{
							cells[index] = randomColorBit();
							regionCellFall[index] = 0;
						}
					} else {
						// A source with bits in 0xf00 or 0x80 is left where it is, and the emptied
						// cell gets a fresh random tile instead.
						cells[cell] = randomColorBit();
						regionCellFall[cell] = -(tileHeight << 8);
					}
				}
				index = 0;
			}

		}
		if (regionCellFall[cell] != 0) {
			regionCellFall[cell] += fallStep;
			// A cell in state 1 turns back into an empty cell (2) once it has risen half a tile,
			// so the column above can refill it.
			if ((cells[cell] == 1)
					&& ((tileHeight + (regionCellFall[cell] >> 8)) >= (tileHeight >> 1))) {
				cells[cell] = 2;
				regionCellFall[cell] = 0;
			} else if (regionCellFall[cell] >= 0) {
				regionCellFall[cell] = 0;
			}
		}
		return cell;
	}

	private static void renderFrame() {
		int px, py, i, k;

		final int boardX = panelX, boardY = panelY;
		final int boardWidth = panelWidth, boardHeight = panelHeight;

		setClip(boardX, boardY, boardWidth, boardHeight);
		drawMapTiles(boardX, boardY);
		drawRevealOverlays();
		// The fall step for this frame scales with the frame time, so drop speed does not depend
		// on frame rate. With frameDelta 40 and tileFallSpeed 64 it is 80, about 0.3 px per frame.
		fallStep = frameDelta * tileFallSpeed >> 5;

		// board tiles, bottom row first
		px = panelX + regionInsetX + halfTileW - cameraX + regionLeftPx + tileWidth;
		// Draws from the bottom row up, because advanceTile moves tiles down within a column.
		// Going bottom first lets a tile move at most one slot per frame. The first and last
		// columns are skipped.
		for (int col = 1; col < (regionCols - 1); col++, px += tileWidth) {
			py = panelY + regionInsetY
					+ (regionRows - 1) * tileHeight + halfTileH - cameraY + regionTopPx;
			for (int row = regionRows - 1; row >= 0; row--, py -= tileHeight) {
				// Indices below regionCols (the top row) are advanced but never drawn.
				if ((i = advanceTile(col, row)) >= regionCols) {
					drawTileSprite((regionCells[i]),
							px, py + (regionCellFall[i] >> 8));
				}
			}

		}

		// chain direction arrows
		px = panelX + regionInsetX + halfTileW - cameraX + regionLeftPx + tileWidth;
		for (int col = 1; col < regionCols; col++, px += tileWidth) {
			py = panelY + regionInsetY + halfTileH - cameraY + regionTopPx;
			for (int row = 0; row < regionRows; row++, py += tileHeight) {
				int flag = regionCells[row * regionCols + col];
				// The sine value shifted right by 13 gives a small wobble for the arrows that
				// follows wobbleTimer.
				int wobble = sineTable[wobbleTimer & 0x1ff] >> 13;
				switch (flag & FLAG_DIR_MASK) {
				case FLAG_DIR_LEFT:
					drawSprite(705, px - halfTileW + wobble, py, Graphics.HCENTER | Graphics.VCENTER, 0);
					break;
				case FLAG_DIR_RIGHT:
					drawSprite(706, px + halfTileW + wobble, py, Graphics.HCENTER | Graphics.VCENTER, 0);
					break;
				case FLAG_DIR_UP:
					drawSprite(707, px, py - halfTileH + wobble, Graphics.HCENTER | Graphics.VCENTER, 0);
					break;
				case FLAG_DIR_DOWN:
					drawSprite(708, px, py + halfTileH + wobble, Graphics.HCENTER | Graphics.VCENTER, 0);
					break;
				default:
					break;
				}
			}

		}

		// map tiles around the board
		final int minX = tileToCameraX(0) + halfTileW;
		final int maxX = tileToCameraX(regionCols) + halfTileW;
		final int minY = tileToCameraY(0) + halfTileH;
		final int maxY = tileToCameraY(regionRows) + halfTileH;

		int gy = firstVisibleRow;
		py = firstVisibleRowY + halfTileH;
		// Draws map rows until 320 px of screen height is covered or the map ends. Rows left and
		// right of the board are filled outward from it.
		for (int dy = 0; (dy < 320) && (gy <= mapRows); dy += tileHeight, gy++) // rows
		{
			for (px = minX, i = regionCol; (px > 0) && (i >= 0);) {
				px -= tileWidth;
				i--;
				drawTileSprite(mapCellValues[clampedIndex(i, gy)], px, py);
				advanceAnimPhase();
			}

			for (px = maxX, i = regionCol + regionCols; (px < 240) && (i < mapCols);) {
				px += tileWidth;
				i++;
				drawTileSprite(mapCellValues[clampedIndex(i, gy)], px, py);
				advanceAnimPhase();
			}
			py += tileHeight;
		}

		px = minX;
		// Fills the map columns above and below the board, working outward from the board edges.
		for (int dx = 0, gx = regionCol; dx <= regionPixelWidth; px += tileWidth, dx += tileWidth, gx++) // cols
		{
			for (py = minY, k = regionRow; (py > panelY) && (k >= 0);) {
				py -= tileHeight;
				k--;
				drawTileSprite(mapCellValues[clampedIndex(gx, k)], px, py);
				advanceAnimPhase();
			}

			for (py = maxY, k = regionRow + regionRows; (py < panelY + panelHeight) && (k < mapRows);) {
				py += tileHeight;
				k++;
				drawTileSprite(mapCellValues[clampedIndex(gx, k)], px, py);
				advanceAnimPhase();
			}

		}

		drawFlyingBlocks();

		setClip(0, 0, 240, 320);

		goalOnScreen = isRectInView(goalLeft, goalRight, goalTop, goalBottom);

		if (goalOnScreen) {
			drawSprite(goalSprite, goalScreenX, goalScreenY, Graphics.HCENTER | Graphics.VCENTER, 0);
			if (exitReached) {
				int src = (goalOffsetIndex + 1) << 1;
				int dst = goalOffsetIndex << 1;
				int x = goalScreenX + worldInfo[dst] - worldInfo[src];
				int y = goalScreenY + worldInfo[dst + 1] - worldInfo[src + 1];

				drawSprite(goalOverlaySprite, x, y, Graphics.TOP | Graphics.LEFT, 0);
			}
		}

		if (!corridorWalk) {
			if (!exitReached && !flinging) {
				drawSprite(cursorSprite, cursorScreenX + halfTileW,
						cursorScreenY + halfTileH, Graphics.HCENTER | Graphics.VCENTER, 0);
			}

			// nextRandom is called twice just to advance the random sequence.
			nextRandom();
			nextRandom();
			if (openModeActive) {
				drawSprite(748, cursorScreenX + halfTileW,
						cursorScreenY + halfTileH, Graphics.HCENTER | Graphics.VCENTER, 0);
			} else if (moveModeActive) {
				drawSprite(749, cursorScreenX + halfTileW,
						cursorScreenY + halfTileH, Graphics.HCENTER | Graphics.VCENTER, 0);
			} else if (swapModeActive) {
				drawSprite(750,
						cursorScreenX + halfTileW, cursorScreenY + halfTileH, Graphics.HCENTER | Graphics.VCENTER, 0);
			}

			if ((!goalOnScreen) && !flinging) {
				drawSprite(exitArrowSprite, exitArrowX
						+ (sineTable[exitArrowWobbleX & 0x1ff] >> 13),
						exitArrowY
								+ (sineTable[exitArrowWobbleY & 0x1ff] >> 13),
						Graphics.HCENTER | Graphics.VCENTER, exitArrowTransform);
			}
		}

		// Objects are drawn in two passes: objectPoolA under the HUD buttons, objectPoolB over the
		// progress bar.
		activeObjects = objectPoolA;
		renderObjects();
		drawBonusArrows();
		drawBorder();

		if (hasPowerUp(8192)) {
			drawSprite(717, itemSlot1X, itemSlotY, Graphics.HCENTER | Graphics.VCENTER, 0);
		} else {
			drawSprite(719, itemSlot1X, itemSlotY, Graphics.HCENTER | Graphics.VCENTER, 0);
		}

		if (hasPowerUp(16384)) {
			drawSprite(720, itemSlot2X, itemSlotY, Graphics.HCENTER | Graphics.VCENTER, 0);
		} else {
			drawSprite(722, itemSlot2X, itemSlotY, Graphics.HCENTER | Graphics.VCENTER, 0);
		}

		if (hasPowerUp(32768)) {
			drawSprite(723, itemSlot3X, itemSlotY, Graphics.HCENTER | Graphics.VCENTER, 0);
		} else {
			drawSprite(725, itemSlot3X, itemSlotY, Graphics.HCENTER | Graphics.VCENTER, 0);
		}

		if (hasPowerUp(65536)) {
			drawSprite(714, itemSlot4X, itemSlotY, Graphics.HCENTER | Graphics.VCENTER, 0);
		} else {
			drawSprite(716, itemSlot4X, itemSlotY, Graphics.HCENTER | Graphics.VCENTER, 0);
		}

		// blink every 300 ms
		if ((playTime - slotBlinkTime) > 300) {
			slotBlinkTime = playTime;
			slotBlinkOn = !slotBlinkOn;
		}

		// gauges, 40 px for a value of 20
		int h;
		// A value of 20 fills the 40 px gauge; anything higher is capped. For example, 10 gives 20
		// px.
		h = openCharge * 40 / 20;
		if (h > 40) {
			h = 40;
		}
		// The gauge is drawn bottom-aligned: it moves down by 40-h and the source rectangle is
		// clipped to h rows.
		drawSpriteClipped(718, itemSlot1X - 20, itemSlotY - 20
				+ (40 - h), Graphics.TOP | Graphics.LEFT, 40, h, 0, 40 - h);

		h = moveCharge * 40 / 20;
		if (h > 40) {
			h = 40;
		}
		drawSpriteClipped(721, itemSlot2X - 20, itemSlotY - 20
				+ (40 - h), Graphics.TOP | Graphics.LEFT, 40, h, 0, 40 - h);

		h = swapCharge * 40 / 20;
		if (h > 40) {
			h = 40;
		}
		drawSpriteClipped(724, itemSlot3X - 20, itemSlotY - 20
				+ (40 - h), Graphics.TOP | Graphics.LEFT, 40, h, 0, 40 - h);

		h = shuffleCharge * 40 / 20;
		if (h > 40) {
			h = 40;
		}
		drawSpriteClipped(715, itemSlot4X - 20, itemSlotY - 20
				+ (40 - h), Graphics.TOP | Graphics.LEFT, 40, h, 0, 40 - h);

		if (slotBlinkOn) {
			if (openModeActive) {
				drawSprite(718, itemSlot1X, itemSlotY, Graphics.HCENTER | Graphics.VCENTER, 0);
			} else if (moveModeActive) {
				drawSprite(721, itemSlot2X, itemSlotY, Graphics.HCENTER | Graphics.VCENTER, 0);
			} else if (swapModeActive) {
				drawSprite(724, itemSlot3X, itemSlotY, Graphics.HCENTER | Graphics.VCENTER, 0);
			}

			if (anyChargeFull) {
				if (openCharge >= 20) {
					drawSprite(726, itemSlot1X, itemSlotY, Graphics.HCENTER | Graphics.VCENTER, 0);
				}

				if (moveCharge >= 20) {
					drawSprite(726, itemSlot2X, itemSlotY, Graphics.HCENTER | Graphics.VCENTER, 0);
				}

				if (swapCharge >= 20) {
					drawSprite(726, itemSlot3X, itemSlotY, Graphics.HCENTER | Graphics.VCENTER, 0);
				}

				if (shuffleCharge >= 20) {
					drawSprite(726, itemSlot4X, itemSlotY, Graphics.HCENTER | Graphics.VCENTER, 0);
				}
			}
		}

		if (selectedItem > 0) {
			drawSprite(727, selectedItemX, itemSlotY, Graphics.HCENTER | Graphics.VCENTER, 0);
		}

		for (i = 60; i < 180; i += 8) {
			drawSprite(713, i, 320, Graphics.BOTTOM | Graphics.HCENTER, 0);
		}
		drawSprite(711, 60, 320, Graphics.BOTTOM | Graphics.HCENTER, 0);
		drawSprite(712, 180, 320, Graphics.BOTTOM | Graphics.HCENTER, 0);

		int textY = 310 - (fontHeight(3) >> 1) + 2;
		drawString(3, formatGroupedNumber(score,
				texts[89]), 120, textY, Graphics.TOP | Graphics.HCENTER);

		// progress bar
		i = panelX + (halfPanelWidth >> 1);
		k = 246;
		drawSprite(730, i - 17, k, Graphics.LEFT | Graphics.VCENTER, 0);
		// One segment every 2 px. Segments below timeBarFill are lit, and all of them go dark while
		// timeLowBlinkOn is set.
		for (px = 0; px <= halfPanelWidth; px += 2) {
			drawSprite(732, i, k, Graphics.LEFT | Graphics.VCENTER, 0);
			if ((px < timeBarFill) && !timeLowBlinkOn) {
				drawSprite(733, i, k, Graphics.LEFT | Graphics.VCENTER, 0);
			}
			i += 2;
		}
		drawSprite(731, i, k, Graphics.LEFT | Graphics.VCENTER, 0);

		activeObjects = objectPoolB;
		renderObjects();

		if (bannerVisible) {
			drawCenteredText(bannerText, 160 - fontHeight(3) * 3 / 2
					- fontHeight(3) / 2);
		}
	}

	private static void updateBannerVisibility() {
		int st = gameState;
		// A message shows for 2000 clock units after showBanner, and never in the game-over or
		// level-completed states.
		bannerVisible = (st != ST_GAME_OVER1) && (st != ST_GAME_OVER2)
			&& (st != ST_LEVEL_COMPLETED)
			&& (playTime - bannerStartTime < 2000);
	}

	private static void showBanner(String str) {
		bannerText = str;
		bannerStartTime = playTime;
		bannerVisible = true;
	}

	// draws the text centred, each letter bobbing on the sine table
	private static void drawCenteredText(String s, int y) {
		int x = 120 - textWidth(3, s) / 2;
		int fontHeight = fontHeight(3);

		for (int i = 0; i < s.length(); i++) {
			String letter = s.substring(i, i + 1);
			// Each letter is 16 steps further along the sine table. The table is 512 entries long
			// (index & 0x1ff), and appTime moves the wave over time.
			int sineIndex = (appTime >> 1) + (i << 4);
			drawString(3, letter, x, y
					+ ((sineTable[sineIndex & 0x1ff] * fontHeight) >> 15),
					Graphics.TOP | Graphics.LEFT);
			x += textWidth(3, letter);
		}
	}

	private static void scrollLeft(boolean bBig) {
		resetCursorBlink();
		int iOldTileX = cursorCol;
		int iOldCursorFx = cursorFx;
		// The step is one tile in 24.8 fixed point for a big move, or else half of the base speed
		// plus the built-up speed, which grows by scrollAccelStep on every accepted step.
		cursorFx = cursorFx - (bBig ? (tileWidth << 8) : (scrollStep + scrollVelocityX >> 1));
		// The left edge is clamped to the limit itself, but the right edge is clamped to one tile
		// before its limit because the limit is exclusive.
		cursorFx = cursorFx < cursorMinFx ? cursorMinFx : cursorFx;
		// If the cursor cannot move to the new spot, the position is rolled back and the speed
		// does not build up.
		if (!moveBoardCursor()) {
			cursorFx = iOldCursorFx;
			return;
		}
		scrollToX(cursorFx);
		updateCursorScreen();
		scrollVelocityX += scrollAccelStep;
		// Pixel coordinates are only recomputed when the step really crossed into a new column.
		if (iOldTileX - cursorCol > 0) {
			cursorToPixels();
		}
		positionExitArrow();
		moveDraggedPiece();
	}

	private static void scrollRight(boolean bBig) {
		resetCursorBlink();
		int iOldTileX = cursorCol;
		int iOldCursorFx = cursorFx;
		cursorFx = cursorFx + (bBig ? (tileWidth << 8) : (scrollStep + scrollVelocityX >> 1));
		cursorFx =
			cursorFx >= cursorMaxFx ? (cursorMaxFx - (tileWidth << 8)) : cursorFx;
		if (!moveBoardCursor()) {
			cursorFx = iOldCursorFx;
			return;
		}
		scrollToX(cursorFx);
		updateCursorScreen();
		scrollVelocityX += scrollAccelStep;
		if (cursorCol - iOldTileX > 0) {
			cursorToPixels();
		}
		positionExitArrow();
		moveDraggedPiece();
	}

	private static void scrollUp(boolean bBig) {
		resetCursorBlink();
		int iOldTileY = cursorRow;
		int iOldCursorFy = cursorFy;
		cursorFy = cursorFy - (bBig ? (tileHeight << 8) : (scrollStep + scrollVelocityY >> 1));
		cursorFy = cursorFy < cursorMinFy ? cursorMinFy : cursorFy;
		if (!moveBoardCursor()) {
			cursorFy = iOldCursorFy;
			return;
		}
		scrollToY(cursorFy);
		updateCursorScreen();
		scrollVelocityY += scrollAccelStep;
		if (iOldTileY - cursorRow > 0) {
			cursorToPixels();
		}
		positionExitArrow();
		moveDraggedPiece();
	}

	private static void scrollDown(boolean bBig) {
		resetCursorBlink();
		int iOldTileY = cursorRow;
		int iOldCursorFy = cursorFy;
		cursorFy = cursorFy + (bBig ? (tileHeight << 8) : (scrollStep + scrollVelocityY >> 1));
		cursorFy =
			cursorFy >= cursorMaxFy ? (cursorMaxFy - (tileHeight << 8)) : cursorFy;
		if (!moveBoardCursor()) {
			cursorFy = iOldCursorFy;
			return;
		}
		scrollToY(cursorFy);
		updateCursorScreen();
		scrollVelocityY += scrollAccelStep;
		if (cursorRow - iOldTileY > 0) {
			cursorToPixels();
		}
		positionExitArrow();
		moveDraggedPiece();
	}

	private static void handleScrollKey(int iKey, boolean bBig) {
		// The big-step flag is ignored here, so keys always give small accelerating steps.
		if (iKey == 131076) {
			scrollLeft(false);
		} else if (iKey == 131078) {
			scrollRight(false);
		} else if (iKey == 131072) {
			scrollUp(false);
		} else if (iKey == 131074) {
			scrollDown(false);
		}
	}

	private static void drawRevealOverlays() {
		int iSprite = openTileAnimBase + tileAnimFrame;
		for (int iIndex = 0; iIndex < mapCellCount; iIndex++) {
			int iPlacementX =
				panelX +
				regionInsetX +
				((iIndex % mapCols) * tileWidth) -
				cameraX;
			int iPlacementY =
				panelY +
				regionInsetY +
				((iIndex / mapCols) * tileHeight) -
				cameraY;
			// Grows with the time passed since the cell's state last changed
			int iSize = ((playTime - nodes[iIndex].startTime) * tileWidth) / 250;
			// States of 0 and the full masks 255, 511 and 1023 draw no growing overlay.
			if (
				nodes[iIndex].state != 255 &&
				nodes[iIndex].state != 511 &&
				nodes[iIndex].state != 1023 &&
				nodes[iIndex].state != 0
			) {
				iSize = iSize > tileWidth ? tileWidth : iSize;
				// The bits are the edge neighbours (1 left, 2 right, 4 up, 8 down) and then the
				// corner neighbours (16 up-left, 32 up-right, 64 down-right, 128 down-left),
				// matching updateCellConnections. Edges draw strips and corners draw squares, each
				// anchored to its side.
				if ((nodes[iIndex].state & 4) != 0) {
					drawSpriteClipped(
						iSprite,
						iPlacementX,
						iPlacementY,
						Graphics.TOP | Graphics.LEFT,
						tileWidth,
						iSize,
						0,
						0
					);
				}
				if ((nodes[iIndex].state & 8) != 0) {
					drawSpriteClipped(
						iSprite,
						iPlacementX,
						iPlacementY + tileHeight,
						Graphics.BOTTOM | Graphics.LEFT,
						tileWidth,
						iSize,
						0,
						tileHeight - iSize
					);
				}
				if ((nodes[iIndex].state & 1) != 0) {
					drawSpriteClipped(
						iSprite,
						iPlacementX,
						iPlacementY,
						Graphics.TOP | Graphics.LEFT,
						iSize,
						tileHeight,
						0,
						0
					);
				}
				if ((nodes[iIndex].state & 2) != 0) {
					drawSpriteClipped(
						iSprite,
						iPlacementX + tileWidth,
						iPlacementY,
						Graphics.TOP | Graphics.RIGHT,
						iSize,
						tileHeight,
						tileWidth - iSize,
						0
					);
				}
				if ((nodes[iIndex].state & 16) != 0) {
					drawSpriteClipped(
						iSprite,
						iPlacementX,
						iPlacementY,
						Graphics.TOP | Graphics.LEFT,
						iSize,
						iSize,
						0,
						0
					);
				}
				if ((nodes[iIndex].state & 64) != 0) {
					drawSpriteClipped(
						iSprite,
						iPlacementX + tileWidth,
						iPlacementY + tileHeight,
						Graphics.BOTTOM | Graphics.RIGHT,
						iSize,
						iSize,
						tileWidth - iSize,
						tileHeight - iSize
					);
				}
				if ((nodes[iIndex].state & 32) != 0) {
					drawSpriteClipped(
						iSprite,
						iPlacementX + tileWidth,
						iPlacementY,
						Graphics.TOP | Graphics.RIGHT,
						iSize,
						iSize,
						tileWidth - iSize,
						0
					);
				}
				if ((nodes[iIndex].state & 128) != 0) {
					drawSpriteClipped(
						iSprite,
						iPlacementX,
						iPlacementY + tileHeight,
						Graphics.BOTTOM | Graphics.LEFT,
						iSize,
						iSize,
						0,
						tileHeight - iSize
					);
				}
			}
		}
	}

	/**
	 * Bits are only ever set here and never cleared. The return value and the startTime reset
	 * fire only when a new neighbour bit was added.
	 */
	private static boolean updateCellConnections(int iTileIndex) {
		short iOldState = nodes[iTileIndex].state;
		// Index arithmetic does not check for row wrap, so a cell at a row edge can take its left
		// or right neighbour from the row beside it.
		if (iTileIndex - 1 >= 0 && mapTileTypes[iTileIndex - 1] == 2) {
			nodes[iTileIndex].state |= 1;
		}
		if (iTileIndex + 1 < mapCellCount && mapTileTypes[iTileIndex + 1] == 2) {
			nodes[iTileIndex].state |= 2;
		}
		if (iTileIndex + mapCols < mapCellCount &&
			mapTileTypes[iTileIndex + mapCols] == 2
		) {
			nodes[iTileIndex].state |= 8;
		}
		if (iTileIndex - mapCols >= 0 &&
			mapTileTypes[iTileIndex - mapCols] == 2
		) {
			nodes[iTileIndex].state |= 4;
		}
		// A diagonal counts only when one of the two cells beside it is open, so a corner with
		// both sides blocked is left out.
		if (iTileIndex - 1 - mapCols >= 0 &&
			mapTileTypes[iTileIndex - 1 - mapCols] == 2 &&
			(isRevealable(iTileIndex - 1) ||
				isRevealable(iTileIndex - mapCols))
		) {
			nodes[iTileIndex].state |= 16;
		}
		if (iTileIndex + 1 - mapCols >= 0 &&
			mapTileTypes[iTileIndex + 1 - mapCols] == 2 &&
			(isRevealable(iTileIndex + 1) ||
				isRevealable(iTileIndex - mapCols))
		) {
			nodes[iTileIndex].state |= 32;
		}
		if (iTileIndex - 1 + mapCols < mapCellCount &&
			mapTileTypes[iTileIndex - 1 + mapCols] == 2 &&
			(isRevealable(iTileIndex - 1) ||
				isRevealable(iTileIndex + mapCols))
		) {
			nodes[iTileIndex].state |= 128;
		}
		if (iTileIndex + 1 + mapCols < mapCellCount &&
			mapTileTypes[1 + iTileIndex + mapCols] == 2 &&
			(isRevealable(iTileIndex + 1) ||
				isRevealable(iTileIndex + mapCols))
		) {
			nodes[iTileIndex].state |= 64;
		}
		nodes[iTileIndex].startTime =
		iOldState != nodes[iTileIndex].state
			? playTime
			: nodes[iTileIndex].startTime;
		return iOldState != nodes[iTileIndex].state;
	}

	private static void playGoalBurst() {
		if (exitReached) {
			if (!flinging && !exitBurstPlayed) {
				// Plays once per ready state, and only after any fling has ended. The horizontal
				// position is jittered by up to half a tile.
				spawnBurst(goalScreenX - nextRandom() % halfTileW, goalScreenY, 574);
				exitBurstPlayed = true;
			}
		}
	}

	/**
	 * The ranges are in map pixels and are tested against the camera window with both edges
	 * included.
	 */
	private static boolean isRectInView(
		int iStartX,
		int iEndX,
		int iStartY,
		int iEndY
	) {
		if (iEndX +
			regionInsetX +
			panelX >=
			cameraX &&
			iStartX + regionInsetX + panelX <= cameraX + viewportPixelW
		) {
			return (
				iEndY +
				regionInsetY +
				panelY >=
				cameraY &&
				iStartY +
				regionInsetY +
				panelY <=
				cameraY + viewportPixelH
			);
		} else {
			return false;
		}
	}

	/**
	 * The board is fixed at 100 by 100. This pass resolves the marker tile types into plain tiles,
	 * records the start, goal and regions, and builds the connection masks.
	 */
	private static void initMap(int iTileWidth, int iTileHeight) {
		tileAnimFrame = 0;
		tileAnimTime = playTime;
		tileWidth = iTileWidth;
		tileHeight = iTileHeight;
		halfTileW = tileWidth >> 1;
		halfTileH = tileHeight >> 1;
		mapCols = 100;
		mapRows = 100;
		mapPixelWidth = mapCols * tileWidth;
		mapPixelHeight = mapRows * tileHeight;
		mapCellCount = mapCols * mapRows;
		cameraX = 0;
		cameraY = 0;
		for (int iCell = 0; iCell < mapTileTypes.length; iCell++) {
			visitStamps[iCell] = 0;
			connectionMasks[iCell] = 0;
			if (mapTileTypes[iCell] == 2) {
				markTileVisited(iCell);
			}
			if (mapTileTypes[iCell] == 15) {
				startPixelX = (iCell % mapCols) * tileWidth;
				// This divides by mapRows where the column uses mapCols. The two match only
				// because the board is square.
				startPixelY = (iCell / mapRows) * tileHeight;
				mapTileTypes[iCell] = 2;
				markTileVisited(iCell);
			}
			if (mapTileTypes[iCell] == 16) {
				goalCol = iCell % mapCols;
				goalRow = iCell / mapRows;
				goalRight = (goalCol + 1) * tileWidth;
				goalLeft = (goalCol - 1) * tileWidth;
				goalBottom = (goalRow + 1) * tileHeight;
				goalTop = (goalRow - 1) * tileHeight;
				markTileVisited(iCell);
				// Marks the type-1 cells of the surrounding 3x3 block
				int iOffset = -mapCols - 1;
				for (int iDy = 0; iDy < 3; iDy++) {
					for (int iDx = 0; iDx < 3; iDx++) {
						if (mapTileTypes[iCell + iOffset + iDx] == 1 &&
							iCell + iOffset + iDx != iCell
						) {
							mapCellValues[iCell + iOffset + iDx] =
								1;
						}
					}
					iOffset += mapCols;
				}
			}
			// Types 18 to 33 open a region whose far corner is the first type-34 tile found within
			// the 14 by 14 block from this cell. Both markers become type 5.
			if (mapTileTypes[iCell] >= 18 && mapTileTypes[iCell] < 34) {
				if (!hasNeighbor(iCell, 17)) {
					int iTargetX = 0;
					int iTargetY = 0;
					int iY = 0;
					while (iY < 14) {
						int iX = 0;
						while (iX < 14) {
							if (mapTileTypes[iCell + (iY * mapCols) +
								iX] ==
								34
							) {
								mapTileTypes[iCell + (iY * mapCols) +
								iX] =
									5;
								iTargetX = (iCell + (iY * mapCols) +
								iX) %
								mapCols;
								iTargetY = (iCell + (iY * mapCols) +
								iX) /
								mapCols;
								iX = 14;
								iY = 14;
							}
							iX++;
						}
						iY++;
					}
					int iOriginX = iCell % mapCols;
					int iOriginY = iCell / mapCols;
					// Packs origin column, origin row, width and height of the region
					regionTable[mapTileTypes[iCell] - 18] =
						(iOriginX << 24) |
						(iOriginY << 16) |
						((iTargetX - iOriginX + 1) << 8) |
						(iTargetY - iOriginY + 1);
					mapTileTypes[iCell] = 5;
				} else {
					nodes[iCell].state = 0;
				}
			}
			computeConnectionMask(iCell);
		}
	}

	private static void markTileVisited(int iTileIndex) {
		// The game time is shifted above the 3-bit animation frame, and bit 0 is set so that a
		// visited cell is never zero.
		visitStamps[iTileIndex] = playTime << 5 | tileAnimFrame | 1;
	}

	private static void advanceAnimPhase() {
		// This catches up in steps of 100 time units, so a long stall moves several frames while
		// the phase stays on the 100-unit grid. The frame wraps through 0 to 7.
		while (playTime - tileAnimTime > 100) {
			tileAnimTime += 100;
			tileAnimFrame = ++tileAnimFrame & 7;
		}
	}

	private static int clampRowToBoardY(int iRow) {
		int iCenteredY = iRow * tileHeight + halfTileH - halfPanelHeight;
		iCenteredY = iCenteredY < regionTopPx ? regionTopPx : iCenteredY;
		iCenteredY = iCenteredY > regionBottomPx - panelHeight
			? regionBottomPx - panelHeight
			: iCenteredY;
		return iCenteredY + regionInsetY;
	}

	private static int clampColumnToBoardX(int iCol) {
		int iCenteredX = iCol * tileWidth + halfTileW - halfPanelWidth;
		iCenteredX = iCenteredX < regionLeftPx ? regionLeftPx : iCenteredX;
		iCenteredX = iCenteredX > regionRightPx - panelWidth
			? regionRightPx - panelWidth
			: iCenteredX;
		return iCenteredX + regionInsetX;
	}

	private static int clampColumnToMapX(int iCol) {
		int iCenteredX = iCol * tileWidth + halfTileW - halfPanelWidth;
		iCenteredX = iCenteredX < 0 ? 0 : iCenteredX;
		iCenteredX = iCenteredX > mapPixelWidth - panelWidth
			? mapPixelWidth - panelWidth
			: iCenteredX;
		return iCenteredX + regionInsetX;
	}

	private static int clampRowToMapY(int iRow) {
		int iCenteredY = iRow * tileHeight + halfTileH - halfPanelHeight;
		iCenteredY = iCenteredY < 0 ? 0 : iCenteredY;
		iCenteredY = iCenteredY > mapPixelHeight - panelHeight
			? mapPixelHeight - panelHeight
			: iCenteredY;
		return iCenteredY + regionInsetY;
	}

	private static void centerViewOn(int iTileX, int iTileY) {
		// The clamp functions already add regionInsetX/Y, so this adds it a second time, in the same
		// way startFling does for its centred target.
		cameraX = clampColumnToBoardX(iTileX) + regionInsetX;
		cameraY = clampRowToBoardY(iTileY) + regionInsetY;
	}

	private static boolean updateFling() {
		if (!flinging) {
			return false;
		}
		// Progress is kept in 24.8 fixed point and is capped at the full distance so the
		// interpolation never overshoots the target.
		flingProgress = flingProgress >> 8 > flingDistance ? flingDistance << 8 : flingProgress;
		flinging = flingProgress >> 8 < flingDistance - flingTolerance;
		cameraX = interpolate(
			camFromX,
			camFromX,
			camToX,
			camToX,
			flingDistance,
			flingProgress >> 8
		);
		cameraY = interpolate(
			camFromY,
			camFromY,
			camToY,
			camToY,
			flingDistance,
			flingProgress >> 8
		);
		// The progress step scales with the frame time, so the fling takes about the same wall
		// time whatever the frame rate.
		flingProgress += frameDelta * flingSpeed >> 5;
		if (!flinging) {
			positionExitArrow();
		}
		return flinging;
	}

	private static void startFling(int iTileX, int iTileY, boolean bCenter) {
		camFromX = cameraX;
		camFromY = cameraY;
		if (bCenter) {
			camToX = clampColumnToBoardX(iTileX) + regionInsetX;
			camToY = clampRowToBoardY(iTileY) + regionInsetY;
		} else {
			// Camera X target is the column center, clamped so the view stays inside the board
			// bounds and then shifted by the map offset; the Y target below is built the same way.
			camToX = clampColumnToMapX(iTileX);
			camToY = clampRowToMapY(iTileY);
		}
		// Shifting by 16 puts the deltas into 16.16 fixed point and the shift by 10 leaves a value
		// 64 times the pixel delta, so large camera moves can overflow here.
		int iDeltaX = (camFromX - camToX) << 16;
		int iDeltaY = (camFromY - camToY) << 16;
		int iMagX =
		((iDeltaX < 0 ? -iDeltaX : iDeltaX) >> 10);
		int iMagY =
		((iDeltaY < 0 ? -iDeltaY : iDeltaY) >> 10);
		int iMinMag = iMagX < iMagY ? iMagX : iMagY;
		int iMaxMag = iMagX < iMagY ? iMagY : iMagX;
		// Approximates the distance without a square root
		flingDistance = iMinMag * 441 + iMaxMag * 1007;
		// This lowers the estimate only when the larger delta is under sixteen times the smaller
		// one.
		flingDistance -= iMaxMag < (iMinMag << 4) ? iMaxMag * 40 : 0;
		flingDistance = flingDistance >> 16;
		// The fling stops once it is within one percent of the distance, and it also starts one
		// percent in, so it never creeps at either end.
		flingTolerance = flingDistance / 100;
		flingProgress = flingTolerance << 8;
		// With a zero distance nothing moves, and this also keeps updateFling from dividing by
		// zero inside interpolate.
		flinging = flingDistance != 0;
	}

	private static void drawMapTiles(int iOriginX, int iOriginY) {
		// The remainder of the scroll makes the first tile start partly off screen, so the scroll
		// moves smoothly below one tile.
		int iStartX = iOriginX - (cameraX - regionInsetX) % tileWidth;
		int iStartY;
		firstVisibleRowY = iStartY = iOriginY - (cameraY - regionInsetY) % tileHeight;
		firstVisibleCol = (cameraX - regionInsetX) / tileWidth;
		firstVisibleRow = (cameraY - regionInsetY) / tileHeight;
		// Fills the strips left of and above the map with the tile at index 0
		if (cameraX < regionInsetX) {
			int iX = iStartX - tileWidth;
			for (int iY = iStartY; iY < viewportPixelH; iY += tileHeight) {
				drawMapTile(0, iX, iY);
			}
		}
		if (cameraY < regionInsetY) {
			int iY = iStartY - tileHeight;
			for (int iX = iStartX; iX < viewportPixelW; iX += tileWidth) {
				drawMapTile(0, iX, iY);
			}
		}
		int iRow = firstVisibleRow;
		while (iStartY < viewportPixelH) {
			int iX = iStartX;
			int iColumn = firstVisibleCol;
			while (iX < viewportPixelW) {
				if (isNearViewport(iX, iStartY)) {
					drawMapTile(clampedIndex(iColumn, iRow), iX, iStartY);
				}
				iX += tileWidth;
				iColumn++;
			}
			iStartY += tileHeight;
			iRow++;
		}
		goalScreenX = panelX + regionInsetX + (goalCol * tileWidth + halfTileW) - cameraX;
		goalScreenY = panelY + regionInsetY + (goalRow * tileHeight + halfTileH) - cameraY;
	}

	private static void drawMapTile(int iTileIndex, int iPlacementX, int iPlacementY) {
		switch (mapTileTypes[iTileIndex]) {
		case 1:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			drawSprite(
				tileSetBase + 4,
				iPlacementX,
				iPlacementY,
				Graphics.TOP | Graphics.LEFT,
				0
			);
			break;

		case 2:
			drawOpenTile(iPlacementX, iPlacementY);
			break;

		case 16:
			drawOpenTile(iPlacementX, iPlacementY);
			break;

		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
			drawSprite(
				decorSpriteBase + (mapTileTypes[iTileIndex] - 36),
				iPlacementX,
				iPlacementY,
				Graphics.TOP | Graphics.LEFT,
				0
			);
			break;

		case 5:
			drawSprite(
				wallSprite,
				iPlacementX,
				iPlacementY,
				Graphics.TOP | Graphics.LEFT,
				0
			);
			break;

		case 4:
			drawSprite(
				tileSetBase + 6,
				iPlacementX,
				iPlacementY,
				Graphics.TOP | Graphics.LEFT,
				0
			);
			drawConnectors(iTileIndex, iPlacementX, iPlacementY);
			break;

		case 3:
			// Picks one of four sprites by the parity of column and row
			int iPosX = iTileIndex % mapCols;
			int iPosY = iTileIndex / mapCols;
			// The (even, even) position falls through to kind 0, so the four kinds tile in a 2 by
			// 2 checker.
			int iKind =
				iPosX % 2 == 1 && iPosY % 2 == 0
				? 1
				: iPosX % 2 == 0 && iPosY % 2 == 1
				? 2
				: iPosX % 2 == 1 && iPosY % 2 == 1
				? 3
				: 0;
			drawSprite(
				tileSetBase +
				7 +
				iKind,
				iPlacementX,
				iPlacementY,
				Graphics.TOP | Graphics.LEFT,
				0
			);
			drawConnectors(iTileIndex, iPlacementX, iPlacementY);
			break;

		default:
			drawSprite(
				tileSetBase + 5,
				iPlacementX,
				iPlacementY,
				Graphics.TOP | Graphics.LEFT,
				0
			);
			break;
		}
	}

	private static void drawOpenTile(int iPlacementX, int iPlacementY) {
		drawSprite(
			openTileAnimBase + tileAnimFrame,
			iPlacementX,
			iPlacementY,
			Graphics.TOP | Graphics.LEFT,
			0
		);
	}

	private static void drawConnectors(int iTileIndex, int iPlacementX, int iPlacementY) {
		int iCenterX = iPlacementX + halfTileW;
		int iCenterY = iPlacementY + halfTileH;
		if ((connectionMasks[iTileIndex] & 1) != 0) {
			drawSprite(
				tileSetBase,
				iCenterX,
				iCenterY -
				halfTileH,
				Graphics.HCENTER | Graphics.VCENTER,
				0
			);
		}
		if ((connectionMasks[iTileIndex] & 4) != 0) {
			drawSprite(
				tileSetBase + 1,
				iCenterX,
				iCenterY +
				halfTileH,
				Graphics.HCENTER | Graphics.VCENTER,
				0
			);
		}
		if ((connectionMasks[iTileIndex] & 8) != 0) {
			drawSprite(
				tileSetBase + 3,
				iCenterX -
				halfTileW,
				iCenterY,
				Graphics.HCENTER | Graphics.VCENTER,
				0
			);
		}
		if ((connectionMasks[iTileIndex] & 2) != 0) {
			drawSprite(
				tileSetBase + 2,
				iCenterX +
				halfTileW,
				iCenterY,
				Graphics.HCENTER | Graphics.VCENTER,
				0
			);
		}
	}

	private static void computeConnectionMask(int iTileIndex) {
		// Neighbours of type 1 or 2 set the bits 1 up, 2 right, 4 down and 8 left, and
		// drawConnectors reads them in that order.
		if (iTileIndex - 1 >= 0 && (
			mapTileTypes[iTileIndex - 1] == 1 ||
				mapTileTypes[iTileIndex - 1] == 2)) {
			connectionMasks[iTileIndex] |= 8;
		}
		if (iTileIndex + 1 < mapCellCount && (
			mapTileTypes[iTileIndex + 1] == 1 || mapTileTypes[iTileIndex + 1] == 2)) {
			connectionMasks[iTileIndex] |= 2;
		}
		if (iTileIndex + mapCols < mapCellCount && (
			mapTileTypes[iTileIndex + mapCols] == 1 ||
				mapTileTypes[iTileIndex + mapCols] == 2)) {
			connectionMasks[iTileIndex] |= 4;
		}
		if (iTileIndex - mapCols >= 0 &&
			(
			mapTileTypes[iTileIndex - mapCols] == 1 ||
				mapTileTypes[iTileIndex - mapCols] == 2)) {
			connectionMasks[iTileIndex] |= 1;
		}
	}

	// Starts a horizontal camera scroll towards the column of the given
	// fixed-point position; on slow frames the camera jumps there at once.
	private static boolean scrollToX(int iTargetX) {
		// The target comes in 24.8 fixed point and is reduced to a whole column index before
		// clamping, so only a change of column restarts the scroll.
		iTargetX >>= 8;
		iTargetX = iTargetX / tileWidth;
		iTargetX = clampColumnToBoardX(regionCol + iTargetX) + regionInsetX;
		// An unchanged target leaves any scroll already running as it is.
		if (iTargetX == camLastTargetX) {
			return false;
		}
		camLastTargetX = iTargetX;
		camFromX = cameraX;
		camToX = iTargetX;
		camScrollDistanceX = absValue(camFromX - camToX) << 8;
		// The distance is kept at one tile or more, so short moves still last a whole tile's worth
		// of progress.
		camScrollDistanceX = camScrollDistanceX < tileWidth << 8 ? tileWidth << 8 : camScrollDistanceX;
		camScrollProgressX = 0;
		// Below 160 ms per frame the scroll is animated from zero progress. Slower frames snap the
		// camera to the target, and camScrollingX comes out false.
		if (frameDelta < 160) {
			return camScrollingX = camScrollProgressX < camScrollDistanceX;
		}
		cameraX = camToX;
		camScrollProgressX = camScrollDistanceX;
		return camScrollingX = camScrollProgressX < camScrollDistanceX;
	}

	private static boolean scrollToY(int iTargetY) {
		iTargetY >>= 8;
		iTargetY = iTargetY / tileHeight;
		iTargetY = clampRowToBoardY(regionRow + iTargetY) + regionInsetY;
		if (iTargetY == camLastTargetY) {
			return false;
		}
		camLastTargetY = iTargetY;
		camFromY = cameraY;
		camToY = iTargetY;
		camScrollDistanceY = absValue(camFromY - camToY) << 8;
		camScrollDistanceY = camScrollDistanceY < tileHeight << 8 ? tileHeight << 8 : camScrollDistanceY;
		camScrollProgressY = 0;
		if (frameDelta < 160) {
			return camScrollingY = camScrollProgressY < camScrollDistanceY;
		}
		cameraY = camToY;
		camScrollProgressY = camScrollDistanceY;
		return camScrollingY = camScrollProgressY < camScrollDistanceY;
	}

	// Cubic interpolation through four control points in 16.16 fixed point
	private static int interpolate(int iP0, int iP1, int iP2, int iP3, int iRange, int iPos) {
		int iAcc = 1 << 16;
		// iT is the position as a 16.16 fraction of the range. The division runs first, so a range
		// above 65536 gives a zero step, and a zero range throws.
		int iT = iAcc / iRange * iPos;
		iAcc = iP1 * 2;
		iAcc += ((-iP0 + iP2) * iT);
		int iCoef = ((iP0 * 2) - (iP1 * 5) + (iP2 * 4) - (iP3));
		iCoef = ((iCoef * iT) >> 16);
		iAcc += iCoef * iT;
		iCoef = ((-iP0) + iP1 * 3 - iP2 * 3 + iP3);
		iCoef = ((iCoef * iT) >> 16) * iT >> 16;
		iAcc += iCoef * iT;
		// The terms were built at twice their size, with 2 * iP1 as the base, and this halves
		// them. updateBoardFrame and updateFling pass each end point twice, so the curve eases between
		// camFromX and camToX.
		iAcc >>= 1;
		return iP1 + (iAcc >> 16);
	}

}
