import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen
  extends GameCanvas
  implements Runnable
{
	  private static int[] intData;
	  private static int readBuffer;
	  private static int bufferedBytes;
	  private static byte[] iendType = "IEND".getBytes();
	  private static byte[] idatTag = "IDAT".getBytes();
	  private static byte[] chunkBuffer = new byte[4096];
	  private static boolean paused;
	  private static Image[] imageCache = new Image[1048];
	  private static int imageCounter;
	  private static PlayerListener playerListener = new PlayerEventListener();
	  private static Player musicPlayer;
	  private static Font font2 = Font.getFont(0, 0, 8);
	  private static int clipLeft;
	  private static int clipTop;
	  private static int clipWidth;
	  private static int clipHeight;
	  private static int frameDelta;
	  private static boolean isAnimating;
	  private static boolean gameOver;
	  private static int[] choiceCounts = new int[4];
	  private static byte[] config;
	  private static byte[] backupData;
	  private static int[] join;
	  private static String[] labels = new String[134];
	  private static int[] counters = new int[20];
	  private static Graphics graphics2;
	  private static boolean active = false;
	  private static boolean busy;
	  private static boolean gameActive;
	  private static boolean dirty;
	  private static boolean carryingTreasure;
	  private static int stateCounter;
	  private static int[] menuTypes = new int[5];
	  private static int[] itemCounts = new int[8];
	  private static int currentMenu;
	  private static int currentItem;
	  private static int subState;
	  private static int menuSelected;
	  private static int animCounter;
	  private static int nextMenuCol;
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
	  private static int enemyAnimFrame;
	  private static int enemyShootTimer;
	  private static int bulletX;
	  private static int messageX;
	  private static int messageY;
	  private static int messageWidth;
	  private static int messageHeight;
	  private static int endModeX;
	  private static int endModeY;
	  private static int explosionFrame;
	  private static int leftArrowX;
	  private static int pickupX;
	  private static int drawFlags;
	  private static int bgOffset;
	  private static int animTimer;
	  private static boolean endShown;
	  private static int menuOffset;
	  private static String creditsText;
	  private static boolean actionLocked;
	  private static boolean hasBackground;
	  private static int replayLength;
	  private static int replayIndex;
	  private static int iconState;
	  private static boolean isTransitioning;
	  private static boolean isReverse;
	  private static int maxHeight;
	  private static int chunkOffset;
	  private static int dialogY;
	  private static int boxHeight2;
	  private static boolean collisionEnabled;
	  private static int statCount;
	  private static int actionValue;
	  private static int actionTarget;
	  private static int actionDelay;
	  private static short[] sineTable;

	  private static void drawTiledBar(final int aX, final int aY, final int bW, final int bH, final int type)
	  {
	    // The padding is dropped to zero when the menu plus padding on both sides would reach the
	    // 240-pixel screen width; otherwise the bar is widened by menuOffset on each side.
	    int offset = measureMenu() + menuOffset << 1 >= 240 ? 0 : menuOffset;
	    if (type == 5)
	    {
	      int offsetL = aX - offset;
	      int width = measureMenu() + (offset << 1);
	      // Width of the highlighted part of the bar scales config[2] over 0..64 of the full bar
	      // plus its 32-pixel end cap; for example config[2] = 32 with width 200 gives 32 * 232 /
	      // 64 = 116 pixels.
	      int tempX = config[2] * (width + 32) / 64;
	      int innerH = bH - 22 - 22;
	      drawSprite(27, offsetL, aY, 20, 0);
			for (int j = 0; j < width - 32; j+=16){
		       drawSprite(26, offsetL + j + 32, aY, 20, 0);
			}
	      drawSprite(28, offsetL + width, aY, 20, 0);

	      int offsetB = bH - 22;
	      drawSprite(21, offsetL, aY + offsetB, 20, 0);
			for (int j = 0; j < width - 32; j+=16){
		       drawSprite(20, offsetL + j + 32, aY + offsetB, 20, 0);
			}
	      drawSprite(22, offsetL + width, aY + offsetB, 20, 0);

	      // The current clip is saved here because setClip below narrows it for the highlight
	      // layer; it must be restored before the arrows are drawn or they would be cut off.
	      int olx = clipLeft;
	      int oly = clipTop;
	      int olw = clipWidth;
	      int olh = clipHeight;

	     // the highlighted layer is clipped to the filled part of the bar
	     setClip(offsetL, aY < oly ? oly : aY, tempX, 45);
		
	      drawSprite(36, offsetL, aY, 20, 0);
			for (int j = 0; j < width - 32; j+=16){
		       drawSprite(35, offsetL + j + 32, aY, 20, 0);
			}
	      drawSprite(37, offsetL + width, aY, 20, 0);

	      drawSprite(30, offsetL, aY + offsetB, 20, 0);
			for (int j = 0; j < width - 32; j+=16){
		       drawSprite(29, offsetL + j + 32, aY + offsetB, 20, 0);
			}
	      drawSprite(31, offsetL + width, aY + offsetB, 20, 0);

	      setClip(olx, oly, olw, olh);
	      if (itemCounts[currentItem] == 6)
	      {
	        // Arrow Y is the bar top plus half of (44 + innerH * 16); the shift binds after the
	        // addition, so with innerH = 2 this is aY + 38.
	        int arrowY = aY + (44 + (innerH << 4) >> 1);
	        // An arrow that would stick out past the left edge (11 pixels wide) is pinned to x = 0
	        // with a different anchor instead.
	        if (offsetL - 11 < 0)
	          drawSprite(2, 0, arrowY, 6, 0);
		    else
		      drawSprite(2, offsetL, arrowY, 3, 0);
	        // Likewise the right arrow is pinned to the 240-pixel right edge when it would
	        // overflow.
	        if (offsetL + width + 32 + 11 > 240) {
	          drawSprite(2, 240, arrowY, 10, 2);
		    }
	        else
	          drawSprite(2, offsetL + width + 32, arrowY, 3, 2);
	      }
	    } else if (type == 1)
	    {
	      int offsetL = aX - offset;
	      int width = measureMenu() + (offset << 1);

		    drawSprite(36, offsetL, aY, 20, 0);
		    for (int j = 0; j < width - 32; j+=16){
		       drawSprite(35, offsetL + j + 32, aY, 20, 0);
		    }
		    drawSprite(37, offsetL + width, aY, 20, 0);

			int offsetB = bH - 22;
		    drawSprite(30, offsetL, aY + offsetB, 20, 0);
		    for (int j = 0; j < width - 32; j+=16){
   			   drawSprite(29, offsetL + j + 32, aY + offsetB, 20, 0);
		    }
    		drawSprite(31, offsetL + width, aY + offsetB, 20, 0);
	    }
	    else if (type == 0)
	    {
	      final int offsetL = aX - offset;
	      int width = measureMenu() + (offset << 1);
	      drawSprite(27, offsetL, aY, 20, 0);
			for (int j = 0; j < width - 32; j+=16){
		       drawSprite(26, offsetL + j + 32, aY, 20, 0);
			}
	      drawSprite(28, offsetL + width, aY, 20, 0);

	      int offsetB = bH - 22;
	      drawSprite(21, offsetL, aY + offsetB, 20, 0);
			for (int j = 0; j < width - 32; j+=16){
		       drawSprite(20, offsetL + j + 32, aY + offsetB, 20, 0);
			}
	      drawSprite(22, offsetL + width, aY + offsetB, 20, 0);
	    }
	    else if (type == 2)
	    {
	    // Box height, width and Y are jittered with nextRandom values, so this style is drawn at a
	    // slightly different size each call.
	    int Width = nextRandom(4) + (nextRandom(4) >> 1);
	    int W1 = bW + (Width >> 1);
	    int W = 120 - (W1 >> 1);
	    int H = aY - nextRandom(4) - (nextRandom(4) >> 2);
	
	    // Filled body followed by three nested one-pixel outlines, each inset by one pixel.
	    graphics2.setColor(15159585);
	    graphics2.fillRect(W, H, W1, Width);
	
	    graphics2.setColor(3220504);
	    graphics2.drawRect(W, H, W1 - 1, Width - 1);
	
	    graphics2.setColor(3220504);
	    graphics2.drawRect(W + 1, H + 1, W1 - 1 - 2, Width - 1 - 2);
	
	    graphics2.setColor(3220504);
	    graphics2.drawRect(W + 2, H + 2, W1 - 1 - 4, Width - 1 - 4);
	    }
	  }

	  private static int randomRowHeight()
	  {
	    int i = 44;
	    // Starts at 44 and grows in 16-pixel steps; the final 5 pixels are added on top, so the
	    // smallest result is 49.
	    if (nextRandom(3) >= 44) {
	      i += 16;
	    }
	    if (nextRandom(3) > i / 2) {
	      i += ((nextRandom(3) - i / 2) / 16 << 4);
	    }
	    return i + 5;
	  }
	
	  private static void scrollBackground(int paramInt, boolean paramBoolean) {
	    endModeY += frameDelta;
	    if (actionLocked) {
	      bgOffset = 0;
	    }
	    // Scroll step per frame is frameDelta * 240 * 1000 / 2^18; for example frameDelta = 50
	    // gives 12000000 >> 18 = 45 pixels.
	    int i = frameDelta * 240 * 1000 >> 10 >> 8;
	    // bgOffset holds a value shifted left by 20 bits in its high part; shifting right by 20
	    // gives the vertical bob in pixels.
	    int j = bgOffset >> 20;
	    int k;
	    if (paramBoolean) {
	      endModeX += i;
	    } else {
	      endModeX -= i;
	    }
	    int m = paramInt;
	    k = paramInt + (paramBoolean ? 1 : -1);
	    // Once the slide passes a full 240-pixel screen, the page change is committed and every
	    // offset resets, so the page now on screen becomes the current one.
	    if (absValue(endModeX) > 239) {
	      if (paramBoolean) {
	        navigateNext();
	      } else {
	        navigatePrev();
	      }
	      animTimer = 0;
	      j = 0;
	      endModeX = 0;
	      endModeY = 0;
	      m = gameMode;
	      k = gameMode + (paramBoolean ? 1 : -1);
	    }
	    // k is the neighbouring page and wraps within 0..3 to match gameMode's four values.
	    if (k == 4) {
	      k = 0;
	    } else if (k < 0) {
	      k = 3;
	    }
	    if (22 + nextRandom(3) < 67 && maxHeight < 240) {
	      drawLabel(3, labels[(m + 111)], 120 - endModeX % 240, 22, 17);
	    }
	    if (22 + nextRandom(3) < 67 && maxHeight < 240) {
	      drawLabel(3, labels[(k + 111)], 120 - endModeX % 240 + (paramBoolean ? 1 : -1) * 240, 22, 17);
	    }
	    drawSprite(564, 120 - endModeX % 240 + 76 - 131, j + 160 - 93, 24, 0);
	    drawSprite(565, 120 - endModeX % 240 + 76, j + 160 - 93 + 195, 40, 0);
	    
	    drawSprite(564, 120 - endModeX % 240 + (paramBoolean ? 1 : -1) * 240 + 76 - 131, 67, 24, 0);
	    drawSprite(565, 120 - endModeX % 240 + (paramBoolean ? 1 : -1) * 240 + 76, 262, 40, 0);
	    drawSprite(561, 120 - endModeX % 240, j + 160, 3, 0);
	    drawSprite(561, 120 - endModeX % 240 + (paramBoolean ? 1 : -1) * 240, 160, 3, 0);
	    // The lock overlay is shown when actions are locked, when the page lies past bestLevel, or
	    // before any progress exists (bestLevel and enemyY both zero).
	    if ((actionLocked) || (bestLevel < m) || ((bestLevel == 0) && (enemyY == 0))) {
	      drawSprite(562, 196 - endModeX % 240, j + 160 - 46, 8, 0);
	      drawSprite(563, 196 - endModeX % 240, j + 160 - 46 + 67 - 67, 4, 0);
	    }
	    if ((actionLocked) || (bestLevel < k) || ((bestLevel == 0) && (enemyY == 0))) {
	      drawSprite(562, 196 - endModeX % 240 + (paramBoolean ? 1 : -1) * 240, 114, 8, 0);
	      drawSprite(563, 196 - endModeX % 240 + (paramBoolean ? 1 : -1) * 240, 114, 4, 0);
	    }
	  }
	
	  private static void updateScroll() {
	    if (actionLocked) {
	      return;
	    }
	    if (animTimer < 1000) {
	      animTimer += frameDelta;
	    }
	    // The sine table index wraps over 512 entries through & 0x1FF; animTimer stops growing at
	    // 1000, which freezes the phase.
	    bgOffset = -sineTable[(animTimer << 6) / 360 & 0x1FF] << 8;
	  }


	  private static void drawArrows()
	  {
	    boolean left = false;
	    boolean right = false;
	    if (rowIndex > 0) {
	      left = true;
	    }
	    if (rowIndex < 9) {
	      right = true;
	    }
	    drawSelectors(0, left, right, 10, 160, 6, 230, 160, 10);
	  }
	
	  private static void navigateNext() {
	    switch (menuTypes[currentMenu])
	    {
	    case 8: 
	      if (rowIndex < 10)
	      {
	        rowIndex += 1;
	        // enemyVelY only counts steps that lie inside the band between enemyHealth and 11 -
	        // enemyHealth.
	        if ((rowIndex > enemyHealth) && (rowIndex < 11 - enemyHealth)) {
	          enemyVelY += 1;
	        }
	        if (rowIndex == 0) {
	          difficulty = 0;
	        } else if (rowIndex % 5 == 0) {
	          difficulty = 2;
	        } else {
	          difficulty = 1;
	        }
	        if (difficulty == 2) {
	          difficulty = 1;
	          rowIndex = 5 == rowIndex ? rowIndex + 1 : rowIndex - 1;
	          return;
	        }
	      }
	      break;
	    case 11: 
	      {
	        // next is computed but never used; bonusIndex is reset to 0, so this branch always
	        // shows the first entry.
	        int next = bonusIndex + 1;
	        bonusIndex = 0;
	        drawS(creditsText = labels[(68 + bonusIndex)], 69 + bonusIndex);
	        return;
	      }
	    case 12: 
	    case 13: 
	    case 14: 
	    case 15: 
	      animFrame2 = ((animFrame2 + 1) % 4);
	      drawS(labels[(95 + animFrame2)], 96 + animFrame2 - 5);
	      break;
	    case 16: 
	      if (explosionFrame == 0)
	      {
	        explosionFrame = 1;
	      }
	      else
	      {
	        explosionFrame = 0;
	        gameMode = ((gameMode + 1) % 4);
	      }
	      break;
	    case 17: 
	      cardIndex = ((cardIndex + 1) % 14);
	      creditsText = labels[110] + " " + "" + (cardIndex + 1) + "/" + 14;
	      // Bit cardIndex of stored value 12 selects which of the two image sets is shown for this
	      // card; 14 cards fit in the low 14 bits.
	      if ((loadValue(12) & 1 << cardIndex) == 0) {
	        drawS(creditsText, 82 + cardIndex - 46);
	      } else {
	        drawS(creditsText, 96 + cardIndex - 46);
	      }
	      break;
	    case 18: 
	      {
	        int next = bossTimer + 1;
	        bossTimer = 0;
	        drawS(creditsText = labels[(66 + bossTimer)], 73 + bossTimer - 6);
	        return;
	      }
	    }
	  }

	  private static void navigatePrev()
	  {
	    switch (menuTypes[currentMenu])
	    {
	    case 8: 
	      if (rowIndex > 0)
	      {
	        rowIndex -= 1;
	        // The bounds are one narrower than in navigateNext, so stepping back undoes exactly
	        // the increments made going forward.
	        if ((rowIndex >= enemyHealth) && (rowIndex < 11 - enemyHealth - 1)) {
	          enemyVelY -= 1;
	        }
	        if (rowIndex == 0) {
	          difficulty = 0;
	        } else if (rowIndex % 5 == 0) {
	          difficulty = 2;
	        } else {
	          difficulty = 1;
	        }
	        if (difficulty == 2)
	        {
	          difficulty = 1;
	          rowIndex -= 1;
	        }
	      }
	      break;
	    case 12: 
	    case 13: 
	    case 14: 
	    case 15: 
	      // Decrement with wrap-around from 0 to 3.
	      animFrame2 = ((animFrame2 = animFrame2 - 1) < 0 ? 3 : animFrame2);
	      drawS(labels[(95 + animFrame2)], 96 + animFrame2 - 5);
	      break;
	    case 11: 
	      // Clamped at 0 rather than wrapped.
	      bonusIndex = ((bonusIndex = bonusIndex - 1) < 0 ? 0 : bonusIndex);
	      drawS(creditsText = labels[(68 + bonusIndex)], 69 + bonusIndex);
	      break;
	    case 16: 
	      if (explosionFrame == 0) {
	        explosionFrame = 1;
	      } else {
	        explosionFrame = 0;
	        gameMode = ((gameMode = gameMode - 1) < 0 ? 3 : gameMode);
	      }
	      break;
	    case 17: 
	      cardIndex = ((cardIndex = cardIndex - 1) < 0 ? 13 : cardIndex);
	      creditsText = labels[110] + " " + "" + (cardIndex + 1) + "/" + 14;
	      if ((loadValue(12) & 1 << cardIndex) == 0) {
	        drawS(creditsText, 82 + cardIndex - 46);
	      } else {
	        drawS(creditsText, 96 + cardIndex - 46);
	      }
	      break;
	    case 18: 
	      bossTimer = ((bossTimer = bossTimer - 1) < 0 ? 0 : bossTimer);
	      drawS(creditsText = labels[(66 + bossTimer)], 73 + bossTimer - 6);
	      break;
	    }
	  }

	private static void setState(int paramInt) {
		enemyAnimFrame = paramInt;
		switch (paramInt) {
		case 0:
			enemyShootTimer = 0;
			break;
		case 1:
			enemyShootTimer = 0;
			break;
		case 2:
			enemyShootTimer = 0;
			hasBackground = true;
			isTransitioning = true;
			break;
		case 3:
			hasBackground = true;
			isTransitioning = false;
			replayIndex = 0;
			replayLength = 0;
		}
	}
	
	  private static void onLevelStep()
	  {
	    if ((isValidLevel(rowIndex)) && (actionValue > readRecord(gameMode, rowIndex))) {
	      // The record key is 32 + gameMode * 32 + adjustIndex(row) * 4, the same layout
	      // readRecord uses; for example gameMode 1, adjusted row 2 gives 72.
	      recordScore(32 + (gameMode << 3 << 2) + (adjustIndex(rowIndex) << 2), actionValue);
	    }
	    bulletX = 0;
	    if (rowIndex == enemyY)
	    {
	        enemyY += 1;
	        if (enemyY == 0) {
	          difficulty = 0;
	        } else if (enemyY % 5 == 0) {
	          difficulty = 2;
	        } else {
	          difficulty = 1;
	        }
	        if (difficulty == 2)
	        {
	          difficulty = 1;
	          enemyY = 5 == enemyY ? enemyY + 1 : enemyY - 1;
	        }
	        // Finishing row 9 advances bestLevel and resets progress; bestLevel is capped at 4,
	        // and bulletX tells the caller which case happened (1 = next level, 2 = all done).
	        if (rowIndex >= 9)
	        {
	          bestLevel += 1;
	          enemyY = 0;
	          rowIndex = 0;
	          enemyVelY = 0;
	          difficulty = 0;
	          bulletX = 1;
	          if (bestLevel + 1 > 4)
	          {
	            bestLevel = 4;
	            bulletX = 2;
	          }
	        }
	        // Progress is mirrored into config before commitFrame, presumably to persist it.
	        config[5] = ((byte)bestLevel);
	        config[6] = ((byte)enemyY);
	        config[9] = ((byte)difficulty);
	      }
	    commitFrame();
	  }

	  private static void drawSelectors(int style, boolean showLeft, boolean showRight, int leftX, int leftY, int leftAnchor, int rightX, int rightY, int rightAnchor)
	  {
	    if (style == 1)
	    {
	    if (showLeft)
	    {
	      drawSprite(41, leftX, 160, leftAnchor, 0);
	      leftArrowX = leftX;
	      // The stored hit X is moved from the anchor point toward the arrow's centre; the 7 and
	      // 11 offsets match the two arrow sprites.
	      if (leftAnchor == 6) {
	        leftArrowX += 7;
	      } else if (leftAnchor == 10) {
	        leftArrowX -= 7;
	      }
	      drawFlags |= 4;
	    }
	    if (showRight)
	    {
	      drawSprite(41, rightX, 160, rightAnchor, 2);
	      pickupX = rightX;
	      if (rightAnchor == 10) {
	        pickupX -= 7;
	      } else if (rightAnchor == 6) {
	        pickupX += 7;
	      }
	      drawFlags |= 8;
	    }
	    } else {
	      if (showLeft)
	      {
	        drawSprite(2, leftX, 160, leftAnchor, 0);
	        leftArrowX = leftX;
	        if (leftAnchor == 6) {
	          leftArrowX += 7;
	        } else if (leftAnchor == 10) {
	          leftArrowX -= 11;
	        }
	        drawFlags |= 4;
	      }
	      if (showRight)
	      {
	        drawSprite(2, rightX, 160, rightAnchor, 2);
	        pickupX = rightX;
	        if (rightAnchor == 10) {
	          pickupX -= 11;
	        } else if (rightAnchor == 6) {
	          pickupX += 11;
	        }
	        drawFlags |= 8;
	      }
	    }
	  }


	  private static void drawButtons(boolean showLeft, boolean showRight)
	  {
	    int upSprite = 1;
	    int downSprite = 1;
	    if (isKeyHeld(131072)) {
	      upSprite = 3;
	    }
	    if (isKeyHeld(131074)) {
	      downSprite = 3;
	    }

	    if ((collisionEnabled) && ((gameActive) || (!busy)))
	    {
	      if (showLeft)
	      {
	        drawSprite(upSprite, 120, dialogY + 26, 33, 0);
	        drawFlags |= 1;
	      }
	      if (showRight)
	      {
	        drawSprite(downSprite, 120, dialogY + boxHeight2 - 26, 17, 2);
	        drawFlags |= 2;
	      }

	    }
	    else if (!(menuTypes[currentMenu] == 0) && !(menuTypes[currentMenu] == 1) && !(menuTypes[currentMenu] == 2) && !(menuTypes[currentMenu] == 4)) {
	      if (showLeft)
	      {
	        drawSprite(upSprite, 120, getHeaderY() - 8, 33, 0);
	        // This call's result is discarded; it only repeats getHeaderY and its nextRandom draw.
	        getHeaderY();
	        drawFlags |= 1;
	      }
	      if (showRight)
	      {
	        drawSprite(downSprite, 120, getFooterY() + 8, 17, 2);
	        drawFlags |= 2;
	      }
	    }
	    else
	    {
	      if (showLeft)
	      {
	        drawSprite(upSprite, 120, getHeaderY() - 5, 33, 0);
	        getHeaderY();
	        drawFlags |= 1;
	      }
	      if (showRight)
	      {
	        drawSprite(downSprite, 120, getFooterY(), 17, 2);
	        drawFlags |= 2;
	      }
	    }
	  }

	  private static void drawPanelFrame(int i2, int j2, int k2, int l)
	  {
	    graphics2.setColor(7690295);
	    graphics2.fillRect(7, j2, 226, l);
	    // three nested outlines form the border
	    for (int b = 0; b < 3; b++)
	    {
	      graphics2.setColor(3220504);
	      graphics2.drawRect(b + 7, j2 + b, 225 - (b << 1), l - 1 - (b << 1));
	    }
	  }

	  private static void showMessage(String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
	    messageWidth = paramInt3;
	    messageHeight = paramInt4;
	    messageX = paramInt1;
	    messageY = paramInt2;

	    layoutBox(3, paramString, messageX, messageY, messageWidth, messageHeight, 7, 7, 12, true);
	    setCursorPosition(-1, true);
	  }
	
	  private static int getHeaderY()
	  {
	    if (carryingTreasure) {
	      return 106;
	    }
	    switch (menuTypes[currentMenu])
	    {
	    case 1: 
	    case 4: 
	      return 77 - 32 + nextRandom(4) + 8;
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
	    if ((!gameActive) && (busy)) {
	      return 77 - 32 + nextRandom(4) + 8;
	    }
	    return 74 - 52;
	  }

	  private static int getFooterY()
	  {
	    if (carryingTreasure) {
	      return 214;
	    }
	    switch (menuTypes[currentMenu])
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
	    if ((!gameActive) && (busy)) {
	      return 291;
	    }
	    return 325 - 27;
	  }

	
	  private static void saveState()
	  {
	    // Difficulty is stored with an offset of 5, and the row is stored 1-based after
	    // adjustIndex.
	    config[4] = ((byte)(5 + difficulty));
	    config[8] = ((byte)(adjustIndex(rowIndex) + 1));
	    config[7] = ((byte)gameMode);
	    commitFrame();
	    dirty = true;
	  }

	  // packs the label width into the high half and the font height into the low half
	  private static int buildStatLabel(int paramInt) {
	    if ((menuTypes[currentMenu] == 5) || (menuTypes[currentMenu] == 6))
	    {
	      int i = 0;
	      switch (paramInt)
	      {
	      case 1: 
	        int j = loadValue(20) / 1000;
	        // Milliseconds are converted to m:ss, zero-padding seconds below 10; for example 75000
	        // ms becomes "1:15".
	        i = textWidth(4, "" + "" + j / 60 + ":" + (j % 60 >= 10 ? "" : "0") + j % 60);
	        break;
	      case 4: 
	        i = textWidth(4, "" + actionTarget);
	        break;
	      case 5: 
	        i = textWidth(4, formatGroupedNumber(actionValue, labels[89]));
	        break;
	      case 6: 
	        i = textWidth(4, formatGroupedNumber(readRecord(gameMode, rowIndex), labels[89]));
	        break;
	      case 3: 
	        i = textWidth(4, formatGroupedNumber(actionDelay, labels[89]));
	        break;
	      case 2: 
	        i = textWidth(4, "" + statCount);
	      }
	      // Returns the width in the high 16 bits; a menu type other than 5 or 6 returns a fixed
	      // packed constant.
	      return i << 16 | nextRandom(4);
	    }
	    return 3276849;
	  }

	  private static int getLetterSpacing(int paramInt)
	  {
	    switch (paramInt)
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
	
	  private static void drawItem(int paramInt1, int paramInt2, int paramInt3) {
	    if (hasBackground) {
	      drawSprite(paramInt1, paramInt2 + iconState, paramInt3, 17, 0);
	    } else {
	      drawSprite(paramInt1, paramInt2, paramInt3, 17, 0);
	    }
	  }

	  private static void startTransition(boolean paramBoolean1, boolean paramBoolean2) {
	    // Ignored while a transition is already running, so a repeated trigger does not restart
	    // replay.
	    if (!hasBackground) {
	      replayIndex = 0;
	      replayLength = 0;
	      hasBackground = true;
	      isReverse = paramBoolean1;
	      isTransitioning = false;
	    }
	  }

	private static int readRecord(int gameMode2, int rowIndex2) {
		return loadValue(32 + (gameMode2 << 3 << 2) + (adjustIndex(rowIndex2) << 2));
	}
	
	private static boolean isValidLevel(int rowIndex2) {
		// Rows 0, 5 and 10 are dividers and never hold a record.
		return !(rowIndex2 == 0||rowIndex2 == 5||rowIndex2 == 10);
	}
	
	  private static int getSlotIndex()
	  {
	    // Eight slots per game mode.
	    return adjustIndex(rowIndex) + 8 * gameMode;
	  }
	
	  private static void onKeyAction(int paramInt) {
	    if (paramInt == 0) {
	      // Sounds are muted entirely when config[0] is zero.
	      if (config[0] == 0) {
	        return;
	      }
	      if (busy) {
	        if (chunkOffset == 1) {
	          playSound(11, 0);
	        }
	      } else {
	        endShown = false;
	        playEffect();
	      }
	      if (chunkOffset == 2) {
	        playSound(9, 0);
	      }
	    }
	  }
	
	  private static void playEffect() {
	    // endShown latches so the effect sound plays once until onKeyAction clears it.
	    if (endShown) {
	      return;
	    }
	    playSound(4, 0);
	    endShown = true;
	  }

}
