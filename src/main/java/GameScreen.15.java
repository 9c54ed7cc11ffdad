import java.io.DataInputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int pixels[];
	private static int readPosition;
	private static int readLength;
	private static byte iendChunk[] = "IEND".getBytes();
	private static byte idatChunk[] = "IDAT".getBytes();
	private static byte imageBuffer[] = new byte[80004];
	private static int imageSize;
	private static int gameState;
	private static int nextState;
	private static int menuSelection;
	private static int gameTime;
	private static int frameTime;
	private static byte loadStep;
	private static boolean paused;
	private static DataInputStream dis;
	private static boolean flags[] = new boolean[110];
	private static boolean running;
	private static int pressedKey;
	private static int releasedKey;
	private static int score;
	private static int level;
	private static short scoreTable[] = new short[250];
	private static int textOffset;
	private static int textLine;
	private static int scrollLine;
	private static int selectedItem;
	private static int itemCount;
	private static int pageIndex;
	private static boolean needsRepaint;
	private static boolean inMenu;
	private static boolean gameOver;
	private static int highScores[];
	private static int mapRightLimit;
	private static int mapBottomLimit;
	private static int mapLeftLimit;
	private static int mapTopLimit;
	private static int baseScrollSpeed;
	private static int scrollSpeedX;
	private static int scrollSpeedY;
	private static int scrollAcceleration;
	private static int accelX;
	private static int accelY;
	private static int visibleWidth;
	private static int visibleHeight;
	private static int screenOffsetX;
	private static int screenOffsetY;
	private static int viewCenterX;
	private static int viewCenterY;
	private static int tileIndexes[];
	private static int tileFrames[];
	private static int tileFlags[];
	private static int tileCol;
	private static int tileRow;
	private static int boundsLeft;
	private static int boundsTop;
	private static int boundsRight;
	private static int boundsBottom;
	private static int baseColumn;
	private static int baseRow;
	private static byte levelBytes[];
	private static byte tileTypes[];
	private static byte connectionMasks[];
	private static short neighborMarks[];
	private static int visitStamps[];
	private static int regions[];
	private static int mapOffsetX;
	private static int mapOffsetY;
	private static boolean ready;
	private static boolean readyPlayed;
	private static int flingSpeed;
	private static Cell sprites[];
	private static int tileWidth;
	private static int tileHeight;
	private static int boardOffX;
	private static int boardOffY;
	private static int boardColumns;
	private static int boardRows;
	private static int cellCount;
	private static int mapPixelWidth;
	private static int mapPixelHeight;
	private static int cameraOffsetX;
	private static int cameraOffsetY;
	private static int viewportWidth;
	private static int viewportHeight;
	private static int startX;
	private static int startY;
	private static int goalColumn;
	private static int goalRow;
	private static int firstTileY;
	private static int firstColumn;
	private static int firstRow;
	private static int goalScreenX;
	private static int goalScreenY;
	private static int animFrame;
	private static int lastAnimTime;
	private static int flingProgress;
	private static int flingDistance;
	private static boolean flinging;
	private static int moveFromX;
	private static int moveToX;
	private static int moveFromY;
	private static int moveToY;
	private static int flingTolerance;
	private static boolean scrollingX;
	private static boolean scrollingY;
	private static int scrollProgressX;
	private static int scrollDistanceX;
	private static int scrollProgressY;
	private static int scrollDistanceY;
	private static int lastTargetX;
	private static int lastTargetY;
	private static int tileSpriteBase;
	private static int blockSprite;
	private static int animSpriteBase;
	private static int decorSpriteBase;
	private static int goalRight;
	private static int goalLeft;
	private static int goalBottom;
	private static int goalTop;

	private static void scrollLeft(boolean bBig) {
		resetTimer();
		int iOldTileX = tileCol;
		int iOldAccelX = accelX;
		// The step is one tile in 24.8 fixed point for a big move, or else half of the base speed
		// plus the built-up speed, which grows by scrollAcceleration on every accepted step.
		accelX = accelX - (bBig ? (tileWidth << 8) : (baseScrollSpeed + scrollSpeedX >> 1));
		// The left edge is clamped to the limit itself, but the right edge is clamped to one tile
		// before its limit because the limit is exclusive.
		accelX = accelX < mapLeftLimit ? mapLeftLimit : accelX;
		// If the cursor cannot move to the new spot, the position is rolled back and the speed
		// does not build up.
		if (!moveCursor()) {
			accelX = iOldAccelX;
			return;
		}
		scrollToX(accelX);
		updateCursorScreen();
		scrollSpeedX += scrollAcceleration;
		// Pixel coordinates are only recomputed when the step really crossed into a new column.
		if (iOldTileX - tileCol > 0) {
			cursorToPixels();
		}
		positionCursor();
		moveDraggedPiece();
	}

	private static void scrollRight(boolean bBig) {
		resetTimer();
		int iOldTileX = tileCol;
		int iOldAccelX = accelX;
		accelX = accelX + (bBig ? (tileWidth << 8) : (baseScrollSpeed + scrollSpeedX >> 1));
		accelX =
			accelX >= mapRightLimit ? (mapRightLimit - (tileWidth << 8)) : accelX;
		if (!moveCursor()) {
			accelX = iOldAccelX;
			return;
		}
		scrollToX(accelX);
		updateCursorScreen();
		scrollSpeedX += scrollAcceleration;
		if (tileCol - iOldTileX > 0) {
			cursorToPixels();
		}
		positionCursor();
		moveDraggedPiece();
	}

	private static void scrollUp(boolean bBig) {
		resetTimer();
		int iOldTileY = tileRow;
		int iOldAccelY = accelY;
		accelY = accelY - (bBig ? (tileHeight << 8) : (baseScrollSpeed + scrollSpeedY >> 1));
		accelY = accelY < mapTopLimit ? mapTopLimit : accelY;
		if (!moveCursor()) {
			accelY = iOldAccelY;
			return;
		}
		scrollToY(accelY);
		updateCursorScreen();
		scrollSpeedY += scrollAcceleration;
		if (iOldTileY - tileRow > 0) {
			cursorToPixels();
		}
		positionCursor();
		moveDraggedPiece();
	}

	private static void scrollDown(boolean bBig) {
		resetTimer();
		int iOldTileY = tileRow;
		int iOldAccelY = accelY;
		accelY = accelY + (bBig ? (tileHeight << 8) : (baseScrollSpeed + scrollSpeedY >> 1));
		accelY =
			accelY >= mapBottomLimit ? (mapBottomLimit - (tileHeight << 8)) : accelY;
		if (!moveCursor()) {
			accelY = iOldAccelY;
			return;
		}
		scrollToY(accelY);
		updateCursorScreen();
		scrollSpeedY += scrollAcceleration;
		if (tileRow - iOldTileY > 0) {
			cursorToPixels();
		}
		positionCursor();
		moveDraggedPiece();
	}

	private static void handleScrollKey(int iKey, boolean iBig) {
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

	private static void drawCells() {
		int iTileOffset = animSpriteBase + animFrame;
		for (int iIndex = 0; iIndex < cellCount; iIndex++) {
			int iPlacementX =
				screenOffsetX +
				mapOffsetX +
				((iIndex % boardColumns) * tileWidth) -
				cameraOffsetX;
			int iPlacementY =
				screenOffsetY +
				mapOffsetY +
				((iIndex / boardColumns) * tileHeight) -
				cameraOffsetY;
			// Grows with the time passed since the cell's state last changed
			int iXy = ((gameTime - sprites[iIndex].frameCount) * tileWidth) / 250;
			// States of 0 and the full masks 255, 511 and 1023 draw no growing overlay.
			if (
				sprites[iIndex].state != 255 &&
				sprites[iIndex].state != 511 &&
				sprites[iIndex].state != 1023 &&
				sprites[iIndex].state != 0
			) {
				iXy = iXy > tileWidth ? tileWidth : iXy;
				// The bits are the edge neighbours (1 left, 2 right, 4 up, 8 down) and then the
				// corner neighbours (16 up-left, 32 up-right, 64 down-right, 128 down-left),
				// matching updateCellConnections. Edges draw strips and corners draw squares, each
				// anchored to its side.
				if ((sprites[iIndex].state & 4) != 0) {
					drawSpriteClipped(
						iTileOffset,
						iPlacementX,
						iPlacementY,
						20,
						tileWidth,
						iXy,
						0,
						0
					);
				}
				if ((sprites[iIndex].state & 8) != 0) {
					drawSpriteClipped(
						iTileOffset,
						iPlacementX,
						iPlacementY + tileHeight,
						36,
						tileWidth,
						iXy,
						0,
						tileHeight - iXy
					);
				}
				if ((sprites[iIndex].state & 1) != 0) {
					drawSpriteClipped(
						iTileOffset,
						iPlacementX,
						iPlacementY,
						20,
						iXy,
						tileHeight,
						0,
						0
					);
				}
				if ((sprites[iIndex].state & 2) != 0) {
					drawSpriteClipped(
						iTileOffset,
						iPlacementX + tileWidth,
						iPlacementY,
						24,
						iXy,
						tileHeight,
						tileWidth - iXy,
						0
					);
				}
				if ((sprites[iIndex].state & 16) != 0) {
					drawSpriteClipped(
						iTileOffset,
						iPlacementX,
						iPlacementY,
						20,
						iXy,
						iXy,
						0,
						0
					);
				}
				if ((sprites[iIndex].state & 64) != 0) {
					drawSpriteClipped(
						iTileOffset,
						iPlacementX + tileWidth,
						iPlacementY + tileHeight,
						40,
						iXy,
						iXy,
						tileWidth - iXy,
						tileHeight - iXy
					);
				}
				if ((sprites[iIndex].state & 32) != 0) {
					drawSpriteClipped(
						iTileOffset,
						iPlacementX + tileWidth,
						iPlacementY,
						24,
						iXy,
						iXy,
						tileWidth - iXy,
						0
					);
				}
				if ((sprites[iIndex].state & 128) != 0) {
					drawSpriteClipped(
						iTileOffset,
						iPlacementX,
						iPlacementY + tileHeight,
						36,
						iXy,
						iXy,
						0,
						tileHeight - iXy
					);
				}
			}
		}
	}

	/**
	 * Bits are only ever set here and never cleared. The return value and the frameCount reset
	 * fire only when a new neighbour bit was added.
	 */
	private static boolean updateCellConnections(int iTileIndex) {
		short iOldState = sprites[iTileIndex].state;
		// Index arithmetic does not check for row wrap, so a cell at a row edge can take its left
		// or right neighbour from the row beside it.
		if (iTileIndex - 1 >= 0 && tileTypes[iTileIndex - 1] == 2) {
			sprites[iTileIndex].state |= 1;
		}
		if (iTileIndex + 1 < cellCount && tileTypes[iTileIndex + 1] == 2) {
			sprites[iTileIndex].state |= 2;
		}
		if (iTileIndex + boardColumns < cellCount &&
			tileTypes[iTileIndex + boardColumns] == 2
		) {
			sprites[iTileIndex].state |= 8;
		}
		if (iTileIndex - boardColumns >= 0 &&
			tileTypes[iTileIndex - boardColumns] == 2
		) {
			sprites[iTileIndex].state |= 4;
		}
		// A diagonal counts only when one of the two cells beside it is open, so a corner with
		// both sides blocked is left out.
		if (iTileIndex - 1 - boardColumns >= 0 &&
			tileTypes[iTileIndex - 1 - boardColumns] == 2 &&
			(isOpenCell(iTileIndex - 1) ||
				isOpenCell(iTileIndex - boardColumns))
		) {
			sprites[iTileIndex].state |= 16;
		}
		if (iTileIndex + 1 - boardColumns >= 0 &&
			tileTypes[iTileIndex + 1 - boardColumns] == 2 &&
			(isOpenCell(iTileIndex + 1) ||
				isOpenCell(iTileIndex - boardColumns))
		) {
			sprites[iTileIndex].state |= 32;
		}
		if (iTileIndex - 1 + boardColumns < cellCount &&
			tileTypes[iTileIndex - 1 + boardColumns] == 2 &&
			(isOpenCell(iTileIndex - 1) ||
				isOpenCell(iTileIndex + boardColumns))
		) {
			sprites[iTileIndex].state |= 128;
		}
		if (iTileIndex + 1 + boardColumns < cellCount &&
			tileTypes[1 + iTileIndex + boardColumns] == 2 &&
			(isOpenCell(iTileIndex + 1) ||
				isOpenCell(iTileIndex + boardColumns))
		) {
			sprites[iTileIndex].state |= 64;
		}
		sprites[iTileIndex].frameCount =
		iOldState != sprites[iTileIndex].state
			? gameTime
			: sprites[iTileIndex].frameCount;
		return iOldState != sprites[iTileIndex].state;
	}

	private static void playReadySound() {
		if (ready) {
			if (!flinging && !readyPlayed) {
				// Plays once per ready state, and only after any fling has ended. The horizontal
				// position is jittered by up to half a tile.
				handleGameResults(goalScreenX - nextRandom() % boardOffX, goalScreenY, 574);
				readyPlayed = true;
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
			mapOffsetX +
			screenOffsetX >=
			cameraOffsetX &&
			iStartX + mapOffsetX + screenOffsetX <= cameraOffsetX + viewportWidth
		) {
			return (
				iEndY +
				mapOffsetY +
				screenOffsetY >=
				cameraOffsetY &&
				iStartY +
				mapOffsetY +
				screenOffsetY <=
				cameraOffsetY + viewportHeight
			);
		} else {
			return false;
		}
	}

	/**
	 * The board is fixed at 100 by 100. This pass resolves the marker tile types into plain tiles,
	 * records the start, goal and regions, and builds the connection masks.
	 */
	private static void initBoard(int iTileWidth, int iTileHeight) {
		animFrame = 0;
		lastAnimTime = gameTime;
		tileWidth = iTileWidth;
		tileHeight = iTileHeight;
		boardOffX = tileWidth >> 1;
		boardOffY = tileHeight >> 1;
		boardColumns = 100;
		boardRows = 100;
		mapPixelWidth = boardColumns * tileWidth;
		mapPixelHeight = boardRows * tileHeight;
		cellCount = boardColumns * boardRows;
		cameraOffsetX = 0;
		cameraOffsetY = 0;
		for (int iCell = 0; iCell < tileTypes.length; iCell++) {
			visitStamps[iCell] = 0;
			connectionMasks[iCell] = 0;
			if (tileTypes[iCell] == 2) {
				markTileVisited(iCell);
			}
			if (tileTypes[iCell] == 15) {
				startX = (iCell % boardColumns) * tileWidth;
				// This divides by boardRows where the column uses boardColumns. The two match only
				// because the board is square.
				startY = (iCell / boardRows) * tileHeight;
				tileTypes[iCell] = 2;
				markTileVisited(iCell);
			}
			if (tileTypes[iCell] == 16) {
				goalColumn = iCell % boardColumns;
				goalRow = iCell / boardRows;
				goalRight = (goalColumn + 1) * tileWidth;
				goalLeft = (goalColumn - 1) * tileWidth;
				goalBottom = (goalRow + 1) * tileHeight;
				goalTop = (goalRow - 1) * tileHeight;
				markTileVisited(iCell);
				// Marks the type-1 cells of the surrounding 3x3 block
				int iOffset = -boardColumns - 1;
				for (int iCounter1 = 0; iCounter1 < 3; iCounter1++) {
					for (int iCounter2 = 0; iCounter2 < 3; iCounter2++) {
						if (tileTypes[iCell + iOffset + iCounter2] == 1 &&
							iCell + iOffset + iCounter2 != iCell
						) {
							neighborMarks[iCell + iOffset + iCounter2] =
								1;
						}
					}
					iOffset += boardColumns;
				}
			}
			// Types 18 to 33 open a region whose far corner is the first type-34 tile found within
			// the 14 by 14 block from this cell. Both markers become type 5.
			if (tileTypes[iCell] >= 18 && tileTypes[iCell] < 34) {
				if (!isCellBlocked(iCell, 17)) {
					int iTargetX = 0;
					int iTargetY = 0;
					int iY = 0;
					while (iY < 14) {
						int iX = 0;
						while (iX < 14) {
							if (tileTypes[iCell + (iY * boardColumns) +
								iX] ==
								34
							) {
								tileTypes[iCell + (iY * boardColumns) +
								iX] =
									5;
								iTargetX = (iCell + (iY * boardColumns) +
								iX) %
								boardColumns;
								iTargetY = (iCell + (iY * boardColumns) +
								iX) /
								boardColumns;
								iX = 14;
								iY = 14;
							}
							iX++;
						}
						iY++;
					}
					int iOriginX = iCell % boardColumns;
					int iOriginY = iCell / boardColumns;
					// Packs origin column, origin row, width and height of the region
					regions[tileTypes[iCell] - 18] =
						(iOriginX << 24) |
						(iOriginY << 16) |
						((iTargetX - iOriginX + 1) << 8) |
						(iTargetY - iOriginY + 1);
					tileTypes[iCell] = 5;
				} else {
					sprites[iCell].state = 0;
				}
			}
			computeConnectionMask(iCell);
		}
	}

	private static void markTileVisited(int iTileIndex) {
		// The game time is shifted above the 3-bit animation frame, and bit 0 is set so that a
		// visited cell is never zero.
		visitStamps[iTileIndex] = gameTime << 5 | animFrame | 1;
	}

	private static void advanceAnimPhase() {
		// This catches up in steps of 100 time units, so a long stall moves several frames while
		// the phase stays on the 100-unit grid. The frame wraps through 0 to 7.
		while (gameTime - lastAnimTime > (int) 100) {
			lastAnimTime += (int) 100;
			animFrame = ++animFrame & 7;
		}
	}

	private static int clampRowToY(int iRow) {
		int iCenteredY = iRow * tileHeight + boardOffY - viewCenterY;
		iCenteredY = iCenteredY < boundsTop ? boundsTop : iCenteredY;
		iCenteredY = iCenteredY > boundsBottom - visibleHeight
			? boundsBottom - visibleHeight
			: iCenteredY;
		return iCenteredY + mapOffsetY;
	}

	private static int clampColumnToBoardX(int iCol) {
		int iCenteredX = iCol * tileWidth + boardOffX - viewCenterX;
		iCenteredX = iCenteredX < boundsLeft ? boundsLeft : iCenteredX;
		iCenteredX = iCenteredX > boundsRight - visibleWidth
			? boundsRight - visibleWidth
			: iCenteredX;
		return iCenteredX + mapOffsetX;
	}

	private static int clampColumnToMapX(int iCol) {
		int iCenteredX = iCol * tileWidth + boardOffX - viewCenterX;
		iCenteredX = iCenteredX < 0 ? 0 : iCenteredX;
		iCenteredX = iCenteredX > mapPixelWidth - visibleWidth
			? mapPixelWidth - visibleWidth
			: iCenteredX;
		return iCenteredX + mapOffsetX;
	}

	private static int clampRowToMapY(int iRow) {
		int iCenteredY = iRow * tileHeight + boardOffY - viewCenterY;
		iCenteredY = iCenteredY < 0 ? 0 : iCenteredY;
		iCenteredY = iCenteredY > mapPixelHeight - visibleHeight
			? mapPixelHeight - visibleHeight
			: iCenteredY;
		return iCenteredY + mapOffsetY;
	}

	private static void centerViewOn(int iTileX, int iTileY) {
		// The clamp functions already add mapOffset, so this adds it a second time, in the same
		// way startFling does for its centred target.
		cameraOffsetX = clampColumnToBoardX(iTileX) + mapOffsetX;
		cameraOffsetY = clampRowToY(iTileY) + mapOffsetY;
	}

	private static boolean updateFling() {
		if (!flinging) {
			return false;
		}
		// Progress is kept in 24.8 fixed point and is capped at the full distance so the
		// interpolation never overshoots the target.
		flingProgress = flingProgress >> 8 > flingDistance ? flingDistance << 8 : flingProgress;
		flinging = flingProgress >> 8 < flingDistance - flingTolerance;
		cameraOffsetX = interpolate(
			moveFromX,
			moveFromX,
			moveToX,
			moveToX,
			flingDistance,
			flingProgress >> 8
		);
		cameraOffsetY = interpolate(
			moveFromY,
			moveFromY,
			moveToY,
			moveToY,
			flingDistance,
			flingProgress >> 8
		);
		// The progress step scales with the frame time, so the fling takes about the same wall
		// time whatever the frame rate.
		flingProgress += frameTime * flingSpeed >> 5;
		if (!flinging) {
			positionCursor();
		}
		return flinging;
	}

	private static void startFling(int iTileX, int iTileY, boolean bCenter) {
		moveFromX = cameraOffsetX;
		moveFromY = cameraOffsetY;
		if (bCenter) {
			moveToX = clampColumnToBoardX(iTileX) + mapOffsetX;
			moveToY = clampRowToY(iTileY) + mapOffsetY;
		} else {
			// Camera X target is the column center, clamped so the view stays inside the board
			// bounds and then shifted by the map offset; the Y target below is built the same way.
			moveToX = clampColumnToMapX(iTileX);
			moveToY = clampRowToMapY(iTileY);
		}
		// Shifting by 16 puts the deltas into 16.16 fixed point and the shift by 10 leaves a value
		// 64 times the pixel delta, so large camera moves can overflow here.
		int iDeltaX = (moveFromX - moveToX) << 16;
		int iDeltaY = (moveFromY - moveToY) << 16;
		int iMagX = (int)
		((iDeltaX < 0 ? -iDeltaX : iDeltaX) >> 10);
		int iMagY = (int)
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

	private static void drawBoard(int iOriginX, int iOriginY) {
		// The remainder of the scroll makes the first tile start partly off screen, so the scroll
		// moves smoothly below one tile.
		int iStartX = iOriginX - (cameraOffsetX - mapOffsetX) % tileWidth;
		int iStartY;
		firstTileY = iStartY = iOriginY - (cameraOffsetY - mapOffsetY) % tileHeight;
		firstColumn = (cameraOffsetX - mapOffsetX) / tileWidth;
		firstRow = (cameraOffsetY - mapOffsetY) / tileHeight;
		// Fills the strips left of and above the map with the tile at index 0
		if (cameraOffsetX < mapOffsetX) {
			int iX = iStartX - tileWidth;
			for (int iY = iStartY; iY < viewportHeight; iY += tileHeight) {
				drawTile(0, iX, iY);
			}
		}
		if (cameraOffsetY < mapOffsetY) {
			int iY = iStartY - tileHeight;
			for (int iX = iStartX; iX < viewportWidth; iX += tileWidth) {
				drawTile(0, iX, iY);
			}
		}
		int iRow = firstRow;
		while (iStartY < viewportHeight) {
			int iX = iStartX;
			int iColumn = firstColumn;
			while (iX < viewportWidth) {
				if (isOnScreen(iX, iStartY)) {
					drawTile(cellIndexAt(iColumn, iRow), iX, iStartY);
				}
				iX += tileWidth;
				iColumn++;
			}
			iStartY += tileHeight;
			iRow++;
		}
		// The X position uses boardOffY as its half-tile, which matches only when tiles are
		// square.
		goalScreenX = screenOffsetX + mapOffsetX + (goalColumn * tileWidth + boardOffY) - cameraOffsetX;
		goalScreenY = screenOffsetY + mapOffsetY + (goalRow * tileHeight + boardOffY) - cameraOffsetY;
	}

	private static void drawTile(int iTileIndex, int iPlacementX, int iPlacementY) {
		switch (tileTypes[iTileIndex]) {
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
				tileSpriteBase + 4,
				iPlacementX,
				iPlacementY,
				20,
				0
			);
			break;

		case 2:
			drawCursorTile(iPlacementX, iPlacementY);
			break;

		case 16:
			drawCursorTile(iPlacementX, iPlacementY);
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
				decorSpriteBase + (tileTypes[iTileIndex] - 36),
				iPlacementX,
				iPlacementY,
				20,
				0
			);
			break;

		case 5:
			drawSprite(
				blockSprite,
				iPlacementX,
				iPlacementY,
				20,
				0
			);
			break;

		case 4:
			drawSprite(
				tileSpriteBase + 6,
				iPlacementX,
				iPlacementY,
				20,
				0
			);
			drawConnectors(iTileIndex, iPlacementX, iPlacementY);
			break;

		case 3:
			// Picks one of four sprites by the parity of column and row
			int iPosX = iTileIndex % boardColumns;
			int iPosY = iTileIndex / boardColumns;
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
				tileSpriteBase +
				7 +
				iKind,
				iPlacementX,
				iPlacementY,
				20,
				0
			);
			drawConnectors(iTileIndex, iPlacementX, iPlacementY);
			break;

		default:
			drawSprite(
				tileSpriteBase + 5,
				iPlacementX,
				iPlacementY,
				20,
				0
			);
			break;
		}
	}

	private static void drawCursorTile(int iPlacementX, int iPlacementY) {
		drawSprite(
			animSpriteBase + animFrame,
			iPlacementX,
			iPlacementY,
			20,
			0
		);
	}

	private static void drawConnectors(int iTileIndex, int iPlacementX, int iPlacementY) {
		int iCenterX = iPlacementX + boardOffX;
		int iCenterY = iPlacementY + boardOffY;
		if ((connectionMasks[iTileIndex] & 1) != 0) {
			drawSprite(
				tileSpriteBase,
				iCenterX,
				iCenterY -
				boardOffY,
				3,
				0
			);
		}
		if ((connectionMasks[iTileIndex] & 4) != 0) {
			drawSprite(
				tileSpriteBase + 1,
				iCenterX,
				iCenterY +
				boardOffY,
				3,
				0
			);
		}
		if ((connectionMasks[iTileIndex] & 8) != 0) {
			drawSprite(
				tileSpriteBase + 3,
				iCenterX -
				boardOffX,
				iCenterY,
				3,
				0
			);
		}
		if ((connectionMasks[iTileIndex] & 2) != 0) {
			drawSprite(
				tileSpriteBase + 2,
				iCenterX +
				boardOffX,
				iCenterY,
				3,
				0
			);
		}
	}

	private static void computeConnectionMask(int iTileIndex) {
		// Neighbours of type 1 or 2 set the bits 1 up, 2 right, 4 down and 8 left, and
		// drawConnectors reads them in that order.
		if (iTileIndex - 1 >= 0 && (
			tileTypes[iTileIndex - 1] == 1 ||
				tileTypes[iTileIndex - 1] == 2)) {
			connectionMasks[iTileIndex] |= 8;
		}
		if (iTileIndex + 1 < cellCount && (
			tileTypes[iTileIndex + 1] == 1 || tileTypes[iTileIndex + 1] == 2)) {
			connectionMasks[iTileIndex] |= 2;
		}
		if (iTileIndex + boardColumns < cellCount && (
			tileTypes[iTileIndex + boardColumns] == 1 ||
				tileTypes[iTileIndex + boardColumns] == 2)) {
			connectionMasks[iTileIndex] |= 4;
		}
		if (iTileIndex - boardColumns >= 0 &&
			(
			tileTypes[iTileIndex - boardColumns] == 1 ||
				tileTypes[iTileIndex - boardColumns] == 2)) {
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
		iTargetX = clampColumnToBoardX(baseColumn + iTargetX) + mapOffsetX;
		// An unchanged target leaves any scroll already running as it is.
		if (iTargetX == lastTargetX) {
			return false;
		}
		lastTargetX = iTargetX;
		moveFromX = cameraOffsetX;
		moveToX = iTargetX;
		scrollDistanceX = absValue(moveFromX - moveToX) << 8;
		// The distance is kept at one tile or more, so short moves still last a whole tile's worth
		// of progress.
		scrollDistanceX = scrollDistanceX < tileWidth << 8 ? tileWidth << 8 : scrollDistanceX;
		scrollProgressX = 0;
		// Below 160 ms per frame the scroll is animated from zero progress. Slower frames snap the
		// camera to the target, and scrollingX comes out false.
		if (frameTime < 160) {
			return scrollingX = scrollProgressX < scrollDistanceX;
		}
		cameraOffsetX = moveToX;
		scrollProgressX = scrollDistanceX;
		return scrollingX = scrollProgressX < scrollDistanceX;
	}

	private static boolean scrollToY(int iIValueY) {
		iIValueY >>= 8;
		iIValueY = iIValueY / tileHeight;
		iIValueY = clampRowToY(baseRow + iIValueY) + mapOffsetY;
		if (iIValueY == lastTargetY) {
			return false;
		}
		lastTargetY = iIValueY;
		moveFromY = cameraOffsetY;
		moveToY = iIValueY;
		scrollDistanceY = absValue(moveFromY - moveToY) << 8;
		scrollDistanceY = scrollDistanceY < tileHeight << 8 ? tileHeight << 8 : scrollDistanceY;
		scrollProgressY = 0;
		if (frameTime < 160) {
			return scrollingY = scrollProgressY < scrollDistanceY;
		}
		cameraOffsetY = moveToY;
		scrollProgressY = scrollDistanceY;
		return scrollingY = scrollProgressY < scrollDistanceY;
	}

	// Cubic interpolation through four control points in 16.16 fixed point
	private static int interpolate(int iP0, int iP0_1, int iP1, int iP1_1, int iRange, int iPos) {
		int iA = 1 << 16;
		// iB is the position as a 16.16 fraction of the range. The division runs first, so a range
		// above 65536 gives a zero step, and a zero range throws.
		int iB = iA / iRange * iPos;
		iA = iP0_1 * 2;
		iA += ((-iP0 + iP1) * iB);
		int iC1 = ((iP0 * 2) - (iP0_1 * 5) + (iP1 * 4) - (iP1_1));
		iC1 = ((iC1 * iB) >> 16);
		iA += iC1 * iB;
		iC1 = ((-iP0) + iP0_1 * 3 - iP1 * 3 + iP1_1);
		iC1 = ((iC1 * iB) >> 16) * iB >> 16;
		iA += iC1 * iB;
		// The terms were built at twice their size, with 2 * p0_1 as the base, and this halves
		// them. startFling and updateFling pass each end point twice, so the curve eases between
		// moveFrom and moveTo.
		iA >>= 1;
		return iP0_1 + (iA >> 16);
	}

}
