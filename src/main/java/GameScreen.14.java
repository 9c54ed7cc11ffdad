import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {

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

	private static int[] palette;
	private static int imageLength;
	private static byte[] idatTag = "IDAT".getBytes();
	private static byte[] readBuffer = new byte[4096];
	private static byte[] pngBuffer = new byte[80004];
	private static Player player;
	private static Font font = Font.getFont(64, 1, 8);
	private static int currentSound = -1;
	private static int queuedSound = -1;
	private static Graphics graphics = null;
	private static int keyStates;
	private static int keyPressed;
	private static int cameraY2;
	private static int clock;
	private static int frameDelta;
	private static short[] levelData;
	private static boolean soundEnabled;
	private static byte difficulty;
	private static String[] labels = new String[134];
	private static boolean[] eventSeen = new boolean[110];
	private static boolean keyUp;
	private static boolean keyDown;
	private static boolean keyLeft;
	private static boolean keyRight;
	private static boolean keyFire;
	private static boolean keySoftLeft;
	private static boolean keySoftRight;
	private static boolean keyStar;
	private static boolean keyPound;
	private static int menuIndex;
	private static int menuCount;
	private static int menuTop;
	private static int menuTimer;
	private static int optionIndex;
	private static int levelIndex;
	private static int levelCount;
	private static int unlockedLevels;
	private static int highScore;
	private static int lastScore;
	private static String inputText;
	private static int[] highScores;
	private static int gameState;
	private static int baseX;
	private static int baseY;
	private static int accelX;
	private static int accelY;
	private static int panelWidth;
	private static int panelHeight;
	private static int boardOffsetX;
	private static int boardOffsetY;
	private static int halfWidth;
	private static short[] sineTable;
	private static int[] activeList;
	private static int[] bufferA;
	private static int[] bufferB;
	private static int cursorTileX;
	private static int cursorTileY;
	private static int dragTargetX;
	private static int dragTargetY;
	private static int lastRevealX;
	private static int lastRevealY;
	private static int baseLevel;
	private static int cameraDistance;
	private static int cameraFov;
	private static int cameraRoll;
	private static int originRow;
	private static int decayRate;
	private static byte[] offsetTable;
	private static byte[] tileTypes;
	private static short[] markedTiles;
	private static int[] cellFlags;
	private static int[] cellTimers;
	private static byte[] chainOrder;
	private static boolean autoSolve;
	private static int bitCount2;
	private static int bitPosition;
	private static int boardPixelW;
	private static int boardCols;
	private static int blockType;
	private static int checksumA;
	private static int checksumB;
	private static int checksumC;
	private static int audioRate;
	private static int audioChannels;
	private static int audioBits;
	private static int audioPan;
	private static int animFrame;
	private static int animSprite;
	private static boolean audioMuted;
	private static int attackStat;
	private static int comboB;
	private static int comboC;
	private static int comboCount2;
	private static boolean connected;
	private static boolean downPressed;
	private static boolean authorized;
	private static boolean comboReady;
	private static int dragPixelA;
	private static int dragPixelB;
	private static int dragPixelC;
	private static int dragPixelD;
	private static int dragRow;
	private static int keyFlags;
	private static boolean blinkOn2;
	private static int cooldownTicks;
	private static int pendingX;
	private static int bonusCount;
	private static int dateDay;
	private static boolean bossActive;
	private static String clockLabel;
	private static int cursorSpriteId;
	private static boolean blinkOn3;
	private static int ageTimer;
	private static boolean fpsVisible;
	private static int fallSpeed;
	private static int tileWidth;
	private static int tileHeight;
	private static int boardOffX;
	private static int boardOffY;
	private static int gridColumns;
	private static int gridRows;
	private static int cameraOffsetX;
	private static int cameraOffsetY;
	private static int firstRowPixel;
	private static int firstRow;
	private static int arrowX2;
	private static int arrowY;
	private static boolean flinging;
	private static int bonusSprite;
	private static int blockSpriteBase;
	private static int animRepeat;
	private static int animReverse;
	private static int animPingPong;
	private static int animRandomStart;
	private static int animSpare;

	private static void cursorToPixels() {
		// coord = (cursor * tile size + tile offset), fixed point (x256)
		accelX = ((cursorTileX * tileWidth) + boardOffX) << 8;
		accelY = ((cursorTileY * tileHeight) + boardOffY) << 8;
	}

	private static void updateCursorScreen() {
		baseX = tileToCameraX(cursorTileX);
		baseY = tileToCameraY(cursorTileY);
	}

	private static boolean moveCursor() {
		int newX = ((accelX >> 8) / tileWidth) + cameraRoll;
		int newY = ((accelY >> 8) / tileHeight) + originRow;
		cursorTileX = newX - cameraRoll;
		cursorTileY = newY - originRow;
		// A map value of 1 blocks the cursor; the move then returns false.
		if (markedTiles[newY * gridColumns + newX] != 1) {
			int movedCell = newY * gridColumns + newX;
			// only tiles that are neither empty nor of the types 36..48
			if ((tileTypes[movedCell]) != 0 && ((tileTypes[movedCell]) < 36 || (tileTypes[movedCell]) > 48)) {

				if (isMarkable(newX, newY)) {
					int tileX = cursorTileX;
					int tileY = cursorTileY;

					if (!authorized) {
						if (hasFlag(tileX, tileY, FLAG_MARKED)) {
							revealCell(tileX, tileY);
						} else {
							// find a marked, unlinked neighbour of the same colour
							int dirFlag;
							// Bits 0x7c hold the block colour. Only neighbours of the same colour
							// can be linked.
							int cellColor = cellFlags[cellIndex(tileX, tileY)] & 0x7c;

							// Neighbours are checked left, right, up, then down, and the first
							// marked one without a direction wins. That order decides the link
							// when there is more than one candidate.
							if (hasFlag(tileX - 1, tileY, FLAG_MARKED)
									&& !hasFlag(tileX - 1, tileY, FLAG_DIR_MASK)
									&& (cellFlags[cellIndex(tileX - 1, tileY)] & 0x7c) == cellColor) {
								dirFlag = FLAG_DIR_LEFT;
							} else if (hasFlag(tileX + 1, tileY, FLAG_MARKED)
									&& !hasFlag(tileX + 1, tileY, FLAG_DIR_MASK)
									&& (cellFlags[cellIndex(tileX + 1, tileY)] & 0x7c) == cellColor) {
								dirFlag = FLAG_DIR_RIGHT;
							} else if (hasFlag(tileX, tileY - 1, FLAG_MARKED)
									&& !hasFlag(tileX, tileY - 1, FLAG_DIR_MASK)
									&& (cellFlags[cellIndex(tileX, tileY - 1)] & 0x7c) == cellColor) {
								dirFlag = FLAG_DIR_UP;
							} else if (hasFlag(tileX, tileY + 1, FLAG_MARKED)
									&& !hasFlag(tileX, tileY + 1, FLAG_DIR_MASK)
									&& (cellFlags[cellIndex(tileX, tileY + 1)] & 0x7c) == cellColor) {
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
						int x = dragTargetX, y = dragTargetY;
						int dir;

						// With downPressed the chain walk is skipped and the length is fixed at
						// 13.
						if (downPressed) {
							dir = 13;
						} else {
							dir = 1;
							// Walks from the drag start, numbering each marked cell from 1, until
							// the last revealed cell. A marked cell with no direction flag does
							// not move x or y, so the loop relies on every marked cell except the
							// last one carrying a direction.
							while (hasFlag(x, y, FLAG_MARKED) && (x != lastRevealX || y != lastRevealY)) {
								chainOrder[cellIndex(x, y)] = (byte) dir;
								dir++;

								if (hasFlag(x, y, FLAG_DIR_LEFT)) {
									x--;
								} else if (hasFlag(x, y, FLAG_DIR_RIGHT)) {
									x++;
								} else if (hasFlag(x, y, FLAG_DIR_UP)) {
									y--;
								} else if (hasFlag(x, y, FLAG_DIR_DOWN)) {
									y++;
								}
							}
						}

						// dir ends one past the last number given, so baseLevel is the number of
						// linked cells plus one.
						baseLevel = dir; // chain length

						for (int col = 0; col < boardCols; col++) {
							// Clears FLAG_SCANNED on every row except row 0.
							for (int row = blockType - 1; row > 0; row--) {
								cellFlags[row * boardCols + col] &= ~FLAG_SCANNED;
							}
						}

						// Chains below MIN_CHAIN_LINK give no bonus.
						if ((baseLevel >= MIN_CHAIN_LINK) && !downPressed) {
							markArea(viewIndex(lastRevealX, lastRevealY),
									chainBonus(baseLevel));
						}
					}
				}
				return true;
			}
		}
		return false;
	}

	private static int tileToScreenX(int tile) {
		return tileWidth * (cameraRoll + tile) + boardOffsetX + bitCount2;
	}

	private static int tileToScreenY(int tile) {
		return tileHeight * (originRow + tile) + boardOffsetY + bitPosition;
	}

	private static int screenToTileX(int x) {
		return (x * tileWidth + cameraDistance) / tileWidth;
	}

	private static int screenToTileY(int y) {
		return (y * tileHeight + cameraFov) / tileHeight;
	}

	private static int tileToCameraX(int tileX) {
		return boardOffsetX + bitCount2
				+ (((tileX + cameraRoll) * tileWidth) - cameraOffsetX);
	}

	private static int tileToCameraY(int tileY) {
		return boardOffsetY + bitPosition
				+ (((tileY + originRow) * tileHeight) - cameraOffsetY);
	}

	private static int viewToMapX(int gx) {
		return gx + cameraRoll;
	}

	private static int viewToMapY(int y) {
		return y + originRow;
	}

	private static int viewIndex(int viewX, int viewY) {
		return clampedIndex((cameraRoll + viewX), (originRow + viewY));
	}

	/**
	 * Clamps into 0..gridColumns-1 and 0..gridRows-1, so out-of-range map lookups read the edge
	 * cell instead of throwing.
	 */
	private static int clampedIndex(int tx, int ty) {
		int ticks = 0;
		tx = ((tx >= ticks) ? tx : (ticks));
		ty = ((ty >= ticks) ? ty : (ticks));
		tx = ((tx < gridColumns) ? tx : (gridColumns - 1));
		ty = ((ty < gridRows) ? ty : (gridRows - 1));
		return (tx) + (ty * gridColumns);
	}

	private static int mapIndexOfView(int viewX, int viewY) {
		return cellIndex((viewX - cameraRoll),
				(viewY - originRow));
	}

	/**
	 * Same clamping for board coordinates: boardCols by blockType rows, with blockType used as the
	 * row count.
	 */
	private static int cellIndex(int tx, int ty) {
		tx = ((tx >= boardCols) ? (boardCols - 1) : tx);
		ty = ((ty >= blockType) ? (blockType - 1) : ty);
		tx = ((tx >= 0) ? tx : (0));
		ty = ((ty >= 0) ? ty : (0));
		return (tx) + (ty * boardCols);
	}

	// true if the point lies within one tile of the board panel
	private static boolean isNearViewport(int px, int py) {
		return (px > (boardOffsetX - tileWidth)
				&& px < (boardOffsetX + panelWidth) + tileWidth
				&& py > (boardOffsetY - tileHeight)
				&& py < (boardOffsetY + panelHeight) + tileHeight);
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
			spawnMarkers(bonusSprite, px, py, 3, 0);
			break;
		case 8:
		case 137:
			spawnMarkers(blockSpriteBase, px, py, 3, 0);
			break;
		case 16:
		case 145:
			spawnMarkers(blockSpriteBase + 1, px, py, 3, 0);
			break;
		case 32:
		case 161:
			spawnMarkers(blockSpriteBase + 2, px, py, 3, 0);
			break;
		case 64:
		case 193:
			spawnMarkers(blockSpriteBase + 3, px, py, 3, 0);
			break;
		case 257:
			spawnMarkers(728, px, py, 3, 0);
			spawnMarkers(729, px, py, 33, 0);
			break;
		case 513:
			spawnMarkers(728, px, py, 3, 0);
			spawnMarkers(729, px, py, 17, 2);
			break;
		case 769:
			spawnMarkers(728, px, py, 3, 0);
			spawnMarkers(729, px, py, 33, 0);
			spawnMarkers(729, px, py, 17, 2);
			break;
		case 1025:
			spawnMarkers(728, px, py, 3, 0);
			spawnMarkers(729, px, py, 10, 3);
			break;
		case 2049:
			spawnMarkers(728, px, py, 3, 0);
			spawnMarkers(729, px, py, 6, 1);
			break;
		case 3073:
			spawnMarkers(728, px, py, 3, 0);
			spawnMarkers(729, px, py, 10, 3);
			spawnMarkers(729, px, py, 6, 1);
			break;
		case 3841:
			spawnMarkers(728, px, py, 3, 0);
			spawnMarkers(729, px, py, 33, 0);
			spawnMarkers(729, px, py, 17, 2);
			spawnMarkers(729, px, py, 10, 3);
			spawnMarkers(729, px, py, 6, 1);
			break;
		case 65544:
		case 65673:
			spawnMarkers(blockSpriteBase + 4, px, py, 3, 0);
			break;
		case 65552:
		case 65681:
			spawnMarkers(blockSpriteBase + 5, px, py, 3, 0);
			break;
		case 65568:
		case 65697:
			spawnMarkers(blockSpriteBase + 6, px, py, 3, 0);
			break;
		case 65600:
		case 65729:
			spawnMarkers(blockSpriteBase + 7, px, py, 3, 0);
			break;
		default:
			break;
		}

		// Bit 0x80 adds an overlay sprite on top of any tile.
		if ((stateAndValue & 0x80) != 0) {
			spawnMarkers(596, px, py, 3, 0);
		}
	}

	private static int advanceTile(int col, int row) {
		final int[] pcond = cellFlags;
		int cell = (row * boardCols) + col;
		int above = cell - boardCols;

		// an emptied cell (2) pulls the next tile down from above
		if (pcond[cell] == 2) {
			// Scans upward from the cell above; the loop stops before index 0, so column 0 of the
			// top row is never a source. Setting index to 0 at the end of the body ends the loop
			// after the first cell that is neither empty nor still falling.
			for (int index = above; index > 0; index -= boardCols) {
				if ((pcond[index] != 2)
						&& ((pcond[index] <= 2) || (cellTimers[index] == 0))) {
					if ((pcond[index] & 0xf00) == 0
							&& (pcond[index] & 0x80) == 0) {
						// Values of 2 or less, and odd values, are skipped so the scan keeps
						// looking higher for a tile that can drop.
						if (pcond[index] <= 2 || (pcond[index] & 1) != 0) {
							continue;
						}
						pcond[cell] = pcond[index];
						// The moved tile starts one tile height above its slot in fixed point
						// (x256) and falls as the timer counts up to 0. With a 16 px tile this is
						// -4096.
						cellTimers[cell] = -(tileHeight << 8);
						// A plain value-4 tile landing above a 0 cell gets bit 0 set, turning it
						// into 5.
						if ((pcond[cell] == 4) && (pcond[cell + boardCols] == 0)) {
							pcond[cell] |= 1;
						}
						pcond[index] = 1;
						cellTimers[index] = -(tileHeight << 8);

						// A source in the top row is refilled with a new random tile at once, so
						// the board never shows a hole at the top edge.
						if (index < boardCols) // upper row
						{
							pcond[index] = randomTileType();
							cellTimers[index] = 0;
						}
					} else {
						// A source with bits in 0xf00 or 0x80 is left where it is, and the emptied
						// cell gets a fresh random tile instead.
						pcond[cell] = randomTileType();
						cellTimers[cell] = -(tileHeight << 8);
					}
				}
				index = 0;
			}

		}
		if (cellTimers[cell] != 0) {
			cellTimers[cell] += decayRate;
			// A cell in state 1 turns back into an empty cell (2) once it has risen half a tile,
			// so the column above can refill it.
			if ((pcond[cell] == 1)
					&& ((tileHeight + (cellTimers[cell] >> 8)) >= (tileHeight >> 1))) {
				pcond[cell] = 2;
				cellTimers[cell] = 0;
			} else if (cellTimers[cell] >= 0) {
				cellTimers[cell] = 0;
			}
		}
		return cell;
	}

	private static void renderFrame() {
		int px, py, i, k;

		final int x1 = boardOffsetX, y1 = boardOffsetY;
		final int boardWidth = panelWidth, boardHeight = panelHeight;

		drawPanelFrame(x1, y1, boardWidth, boardHeight);
		drawVisibleTiles(x1, y1);
		drawCells();
		// The fall step for this frame scales with the frame time, so drop speed does not depend
		// on frame rate. With frameDelta 40 and fallSpeed 64 it is 80, about 0.3 px per frame.
		decayRate = frameDelta * fallSpeed >> 5;

		// board tiles, bottom row first
		px = boardOffsetX + bitCount2 + boardOffX - cameraOffsetX + cameraDistance + tileWidth;
		// Draws from the bottom row up, because advanceTile moves tiles down within a column.
		// Going bottom first lets a tile move at most one slot per frame. The first and last
		// columns are skipped.
		for (int col = 1; col < (boardCols - 1); col++, px += tileWidth) {
			py = boardOffsetY + bitPosition
					+ (blockType - 1) * tileHeight + boardOffY - cameraOffsetY + cameraFov;
			for (int row = blockType - 1; row >= 0; row--, py -= tileHeight) {
				// Indices below boardCols (the top row) are advanced but never drawn.
				if ((i = advanceTile(col, row)) >= boardCols) {
					drawTileSprite((cellFlags[i]),
							px, py + (cellTimers[i] >> 8));
				}
			}

		}

		// chain direction arrows
		px = boardOffsetX + bitCount2 + boardOffX - cameraOffsetX + cameraDistance + tileWidth;
		for (int col = 1; col < boardCols; col++, px += tileWidth) {
			py = boardOffsetY + bitPosition + boardOffY - cameraOffsetY + cameraFov;
			for (int row = 0; row < blockType; row++, py += tileHeight) {
				int flag = cellFlags[row * boardCols + col];
				// The sine value shifted right by 13 gives a small wobble for the arrows that
				// follows ageTimer.
				int wobble = sineTable[ageTimer & 0x1ff] >> 13;
				switch (flag & FLAG_DIR_MASK) {
				case FLAG_DIR_LEFT:
					spawnMarkers(705, px - boardOffX + wobble, py, 3, 0);
					break;
				case FLAG_DIR_RIGHT:
					spawnMarkers(706, px + boardOffX + wobble, py, 3, 0);
					break;
				case FLAG_DIR_UP:
					spawnMarkers(707, px, py - boardOffY + wobble, 3, 0);
					break;
				case FLAG_DIR_DOWN:
					spawnMarkers(708, px, py + boardOffY + wobble, 3, 0);
					break;
				default:
					break;
				}
			}

		}

		// map tiles around the board
		final int minX = tileToCameraX(0) + boardOffX;
		final int maxX = tileToCameraX(boardCols) + boardOffX;
		final int minY = tileToCameraY(0) + boardOffY;
		final int maxY = tileToCameraY(blockType) + boardOffY;

		int gy = firstRow;
		py = firstRowPixel + boardOffY;
		// Draws map rows until 320 px of screen height is covered or the map ends. Rows left and
		// right of the board are filled outward from it.
		for (int dy = 0; (dy < 320) && (gy <= gridRows); dy += tileHeight, gy++) // rows
		{
			for (px = minX, i = cameraRoll; (px > 0) && (i >= 0);) {
				px -= tileWidth;
				i--;
				drawTileSprite(markedTiles[clampedIndex(i, gy)], px, py);
				advanceAnimPhase();
			}

			for (px = maxX, i = cameraRoll + boardCols; (px < 240) && (i < gridColumns);) {
				px += tileWidth;
				i++;
				drawTileSprite(markedTiles[clampedIndex(i, gy)], px, py);
				advanceAnimPhase();
			}
			py += tileHeight;
		}

		px = minX;
		// Fills the map columns above and below the board, working outward from the board edges.
		for (int dx = 0, gx = cameraRoll; dx <= boardPixelW; px += tileWidth, dx += tileWidth, gx++) // cols
		{
			for (py = minY, k = originRow; (py > boardOffsetY) && (k >= 0);) {
				py -= tileHeight;
				k--;
				drawTileSprite(markedTiles[clampedIndex(gx, k)], px, py);
				advanceAnimPhase();
			}

			for (py = maxY, k = originRow + blockType; (py < boardOffsetY + panelHeight) && (k < gridRows);) {
				py += tileHeight;
				k++;
				drawTileSprite(markedTiles[clampedIndex(gx, k)], px, py);
				advanceAnimPhase();
			}

		}

		updateParticles();

		drawPanelFrame(0, 0, 240, 320);

		fpsVisible = isRectInView(animPingPong, animReverse, animSpare, animRandomStart);

		if (fpsVisible) {
			spawnMarkers(animRepeat, arrowX2, arrowY, 3, 0);
			if (audioMuted) {
				int src = (animFrame + 1) << 1;
				int dst = animFrame << 1;
				int x = arrowX2 + offsetTable[dst] - offsetTable[src];
				int y = arrowY + offsetTable[dst + 1] - offsetTable[src + 1];

				spawnMarkers(animSprite, x, y, 20, 0);
			}
		}

		if (!autoSolve) {
			if (!audioMuted && !flinging) {
				spawnMarkers(cursorSpriteId, baseX + boardOffX,
						baseY + boardOffY, 3, 0);
			}

			// nextRandom is called twice just to advance the random sequence.
			nextRandom();
			nextRandom();
			if (connected) {
				spawnMarkers(748, baseX + boardOffX,
						baseY, 3, 0);
			} else if (downPressed) {
				spawnMarkers(749, baseX + boardOffX,
						baseY + boardOffY, 3, 0);
			} else if (authorized) {
				spawnMarkers(750,
						baseX + boardOffX, baseY + boardOffY, 3, 0);
			}

			if ((!fpsVisible) && !flinging) {
				spawnMarkers(audioBits, audioRate
						+ (sineTable[checksumA & 0x1ff] >> 13),
						audioChannels
								+ (sineTable[checksumB & 0x1ff] >> 13),
						3, checksumC);
			}
		}

		// Objects are drawn in two passes: bufferA under the HUD buttons, bufferB over the
		// progress bar.
		activeList = bufferA;
		renderObjects();
		drawButtons();
		drawBorder();

		if (hasPowerUp(8192)) {
			spawnMarkers(717, dragPixelA, dragRow, 3, 0);
		} else {
			spawnMarkers(719, dragPixelA, dragRow, 3, 0);
		}

		if (hasPowerUp(16384)) {
			spawnMarkers(720, dragPixelB, dragRow, 3, 0);
		} else {
			spawnMarkers(722, dragPixelB, dragRow, 3, 0);
		}

		if (hasPowerUp(32768)) {
			spawnMarkers(723, dragPixelC, dragRow, 3, 0);
		} else {
			spawnMarkers(725, dragPixelC, dragRow, 3, 0);
		}

		if (hasPowerUp(65536)) {
			spawnMarkers(714, dragPixelD, dragRow, 3, 0);
		} else {
			spawnMarkers(716, dragPixelD, dragRow, 3, 0);
		}

		// blink every 300 ms
		if ((clock - keyFlags) > 300) {
			keyFlags = clock;
			blinkOn2 = !blinkOn2;
		}

		// gauges, 40 px for a value of 20
		int h;
		// A value of 20 fills the 40 px gauge; anything higher is capped. For example, 10 gives 20
		// px.
		h = attackStat * 40 / 20;
		if (h > 40) {
			h = 40;
		}
		// The gauge is drawn bottom-aligned: it moves down by 40-h and the source rectangle is
		// clipped to h rows.
		drawGauge(718, dragPixelA - 20, dragRow - 20
				+ (40 - h), 20, 40, h, 0, 40 - h);

		h = comboB * 40 / 20;
		if (h > 40) {
			h = 40;
		}
		drawGauge(721, dragPixelB - 20, dragRow - 20
				+ (40 - h), 20, 40, h, 0, 40 - h);

		h = comboC * 40 / 20;
		if (h > 40) {
			h = 40;
		}
		drawGauge(724, dragPixelC - 20, dragRow - 20
				+ (40 - h), 20, 40, h, 0, 40 - h);

		h = comboCount2 * 40 / 20;
		if (h > 40) {
			h = 40;
		}
		drawGauge(715, dragPixelD - 20, dragRow - 20
				+ (40 - h), 20, 40, h, 0, 40 - h);

		if (blinkOn2) {
			if (connected) {
				spawnMarkers(718, dragPixelA, dragRow, 3, 0);
			} else if (downPressed) {
				spawnMarkers(721, dragPixelB, dragRow, 3, 0);
			} else if (authorized) {
				spawnMarkers(724, dragPixelC, dragRow, 3, 0);
			}

			if (comboReady) {
				if (attackStat >= 20) {
					spawnMarkers(726, dragPixelA, dragRow, 3, 0);
				}

				if (comboB >= 20) {
					spawnMarkers(726, dragPixelB, dragRow, 3, 0);
				}

				if (comboC >= 20) {
					spawnMarkers(726, dragPixelC, dragRow, 3, 0);
				}

				if (comboCount2 >= 20) {
					spawnMarkers(726, dragPixelD, dragRow, 3, 0);
				}
			}
		}

		if (cooldownTicks > 0) {
			spawnMarkers(727, pendingX, dragRow, 3, 0);
		}

		for (i = 60; i < 180; i += 8) {
			spawnMarkers(713, i, 320, 33, 0);
		}
		spawnMarkers(711, 60, 320, 33, 0);
		spawnMarkers(712, 180, 320, 33, 0);

		int textY = 310 - (fontHeight(3) >> 1) + 2;
		drawText(3, formatGroupedNumber(bonusCount,
				labels[89]), 120, textY, 17);

		// progress bar
		i = boardOffsetX + (halfWidth >> 1);
		k = 246;
		spawnMarkers(730, i - 17, k, 6, 0);
		// One segment every 2 px. Segments below audioPan are lit, and all of them go dark while
		// blinkOn3 is set.
		for (px = 0; px <= halfWidth; px += 2) {
			spawnMarkers(732, i, k, 6, 0);
			if ((px < audioPan) && !blinkOn3) {
				spawnMarkers(733, i, k, 6, 0);
			}
			i += 2;
		}
		spawnMarkers(731, i, k, 6, 0);

		activeList = bufferB;
		renderObjects();

		if (bossActive) {
			drawCenteredText(clockLabel, 160 - fontHeight(3) * 3 / 2
					- fontHeight(3) / 2);
		}
	}

	private static void updateMessageVisibility() {
		int st = gameState;
		// A message shows for 2000 clock units after showMessage, and never in the game-over or
		// level-completed states.
		bossActive = (st != ST_GAME_OVER1) && (st != ST_GAME_OVER2)
			&& (st != ST_LEVEL_COMPLETED)
			&& (clock - dateDay < 2000);
	}

	private static void showMessage(String str) {
		clockLabel = str;
		dateDay = clock;
		bossActive = true;
	}

	// draws the text centred, each letter bobbing on the sine table
	private static void drawCenteredText(String s, int y) {
		int x = 120 - textWidth(3, s) / 2;
		int fontHeight = fontHeight(3);

		for (int i = 0; i < s.length(); i++) {
			String st = s.substring(i, i + 1);
			// Each letter is 16 steps further along the sine table. The table is 512 entries long
			// (index & 0x1ff), and cameraY2 moves the wave over time.
			int yOff = (cameraY2 >> 1) + (i << 4);
			drawText(3, st, x, y
					+ ((sineTable[yOff & 0x1ff] * fontHeight) >> 15),
					20);
			x += textWidth(3, st);
		}
	}

}
