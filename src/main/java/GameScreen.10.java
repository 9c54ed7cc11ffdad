import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
  private static int[] palette;
  private static int frameCounter;
  private static int imageHeight;
  private static byte[] chunkTypePlte = "PLTE".getBytes();
  private static byte[] iendType = "IEND".getBytes();
  private static byte[] idatTag = "IDAT".getBytes();
  private static byte[] readBuffer = new byte[4096];
  private static byte[] imageBuffer = new byte[80004];
  private static boolean paused;
  private static int bufferedBytes;
  private static VolumeControl volumeControl;
  private static int cameraY2;
  private static int frameDelta;
  private static int delayTicks;
  private static int offsetY;
  private static int lives2;
  private static byte[] config;
  private static String[] labels = new String[134];
  private static boolean[] keyStates = new boolean[110];
  private static Graphics graphics2;
  private static int cursorX;
  private static int scrollOffset;
  private static String hintText;
  private static int camX;
  private static int camY;
  private static int camDeltaX;
  private static int camDeltaY;
  private static int baseX;
  private static int baseY;
  private static int mapOffsetX;
  private static int flashTimer;
  private static int limitX;
  private static int limitY;
  private static int minCamX;
  private static int minCamY;
  private static int mapRightLimit;
  private static int mapBottomLimit;
  private static int mapLeftLimit;
  private static int mapTopLimit;
  private static int layerCount;
  private static int layerIndex;
  private static int velocityX;
  private static int velocityY;
  private static int accelX;
  private static int accelY;
  private static int panelWidth;
  private static int panelHeight;
  private static int boardOffsetX;
  private static int boardOffsetY;
  private static int halfWidth;
  private static int halfHeight;
  private static int hintIndex;
  private static int footerHeight;
  private static short[] sineTable;
  private static int flashColor;
  private static int pauseMenuIndex;
  private static int[] activeList;
  private static int[] bufferA;
  private static int[] bufferB;
  private static int musicLoopStart;
  private static int musicLoopEnd;
  private static int areaWidth;
  private static int gravity;
  private static int bonusTimer;
  private static int coinTimer;
  private static int alpha;
  private static boolean animating;
  private static int inputDelay;
  private static int inputHeld;
  private static int blinkCounter;
  private static int blinkDelay;
  private static int cursorHits;
  private static int hintStep;
  private static int idleImage;
  private static int gestureState;
  private static int gestureTimer;
  private static int gestureDelta;
  private static int dragOffset;
  private static boolean dragging;
  private static boolean hasRegions;
  private static int actionType2;
  private static int cursorImage;
  private static int doubleTapTimer;
  private static int actionArg;
  private static int activeRegions;
  private static int activeIndex;
  private static boolean dragging2;
  private static boolean hoverHit;
  private static int shadowImage;
  private static int halfMargin;
  private static int lastBlinkTime;
  private static boolean blinkOn;
  private static int[] regionData;
  private static int[] extraData;
  private static Entity[] entities;
  private static int baseLevel;
  private static boolean bossActive;
  private static int cursorSpeed;
  private static int debugX;
  private static int debugY;
  private static boolean debugEnabled;
  private static int tileWidth;
  private static int cameraOffsetX;
  private static int cameraOffsetY;
  private static int animEase;

  private static void showStatus(int flag) {
    int flags = getSetting(16);
    switch (flag) {
      default:
        break;
      case 4194307:
        blinkCounter = 0;
        blinkDelay = 0;
        flag = config[7] == 0 ? 32 : flag;
        flag = config[7] == 2 ? 64 : flag;
        flag = config[7] == 1 ? 128 : flag;
        flag = config[7] == 3 ? 256 : flag;
    }
    if ((flags & flag) == 0) {
      setSetting(16, flags | flag);
      saveSettings();
      int i = 0;
      for (; i < 30; i++) {
        if (flag == (1 << i)) {
          break;
        }
      }
      String text = labels[i + 70];
      showText(text, -1);
    }
  }

  /**
   * Clears all objects
   */
  private static void resetTimers() {
    // Only the life field, offset 5, is zeroed. Every other field keeps its old value, so the pool
    // is emptied without clearing whole records.
    for (int i = 0; i < bufferA.length; i += 8) {
      bufferA[i + 5] = 0;
    }
    for (int i = 0; i < bufferB.length; i += 8) {
      bufferB[i + 5] = 0;
    }
  }

  /**
   * activeList is shared by spawnObject, updateObjects, moveObject and renderObjects, and each of
   * these works on whichever buffer it points to at that moment.
   */
  private static void setActiveList(int[] list) {
    activeList = list;
  }

  /**
   *  Inserts an object into active list.
   *  Each object takes 8 ints: x, y, dx, dy, kind, life, sprite, flags.
   */
  private static void spawnObject(int x, int y, int dx, int dy, int kind,
      int life, int sprite, int flags) {
    int idx;
    while (true) {
      // Kinds 4, 8, 64 and 512 go to bufferB through the musicLoopEnd cursor; every other kind
      // goes to bufferA through musicLoopStart. Each cursor wraps at 500, so a new object
      // overwrites the oldest slot once 500 are in use.
      if (kind != 4 && kind != 8 && kind != 64 && kind != 512) {
        idx = musicLoopStart;
        // The ++ result is taken modulo 500, so the cursor runs 0..499 and idx is always a valid
        // slot index.
        musicLoopStart = ++musicLoopStart % 500;
        activeList = bufferA;
        break;
      }
      idx = musicLoopEnd;
      musicLoopEnd = ++musicLoopEnd % 500;
      // A new kind-512 object first zeroes the life of every kind-512 and kind-64 record in
      // bufferB, so the live ones of those kinds are cleared before it is placed.
      if (kind == 512) {
        for (int i = 0; i < 500; i++) {
          if (bufferB[(i << 3) + 4] == 512
              || bufferB[(i << 3) + 4] == 64) {
            bufferB[(i << 3) + 5] = 0;
          }
        }
      }
      // A slot still holding a kind-512 record is skipped and the loop moves to the next bufferB
      // slot. If all 500 slots held kind 512 this would never end, so the earlier clearing pass is
      // what keeps the search bounded.
      if (bufferB[(idx << 3) + 4] != 512) {
        activeList = bufferB;
        break;
      }
    }
    // Every record is 8 ints wide: slot idx starts at int idx*8 and fields run x, y, dx, dy, kind,
    // life, sprite, flags, so field n of slot 3 is at index 24+n.
    for (int i = idx << 3, a = 0; a < 8; a++) {
      activeList[i++] = a == 0 ? x : a == 1 ? y : a == 2 ? dx : a == 3 ? dy
          : a == 4 ? kind : a == 5 ? life : a == 6 ? sprite : flags;
    }
  }

  private static void spawnWave(int x, int y, int sprite, int level) {
    // level2 grows as level falls below baseLevel. Each step adds 100 to the life, so level2 = 3
    // gives a life of 1300.
    int level2 = baseLevel - level;
    for (int j = 0; j < 16; j++) {
      // Positions are stored shifted left 10 bits, so 1 pixel = 1024 units. Each velocity
      // component is (areaWidth/2) - r % areaWidth; with a non-negative r it lies in the range
      // (-areaWidth/2, areaWidth/2].
      spawnObject(x << 10, y << 10, (areaWidth >> 1)
          - nextRandom() % areaWidth, (areaWidth >> 1) - nextRandom() % areaWidth, 0,
          1000 + level2 * 100, sprite, 0);
    }
  }

  private static void spawnBurst(int x, int y, int sprite) {
    for (int j = 0; j < 64; j++) {
      spawnObject(x << 10, y << 10, (areaWidth >> 1)
          - nextRandom() % areaWidth, (areaWidth >> 1) - nextRandom() % areaWidth, 2,
          1000, 512 + 62, 0);
    }
  }

  private static void spawnDrops(int x, int y, int sprite, int level) {
    int level2 = baseLevel - level;
    for (int j = 0; j < 16; j++) {
      // Kind 1 uses dx as a countdown before it starts drifting; the life is |r % 1500|, which
      // lies between 0 and 1499.
      spawnObject(x << 10, y << 10, level2 * 100, 0, 1, absValue(nextRandom()
          % 1500), sprite, 0);
    }
  }

  /**
   * For kinds 4 and 8, dx packs the centre x in the upper 16 bits and the angle in the lower 16,
   * and dy packs the centre y and the radius the same way. moveObject unpacks these each frame.
   */
  private static void spawnMarkers(int x, int y, int span, int level, int kind) {
    debugEnabled = true;
    if (kind == 4) {
      // 16 markers at angle steps of 32 cover 512 units, a full turn if angles index the 512-entry
      // sine table. The 12 kind-8 markers below step by 42, which covers 504.
      for (int j = 0, a = 0; j < 16; j++, a += 32) {
        rotatePoint(x, y - span, x, y, a);
        spawnObject(inputDelay << 10, inputHeld << 10, x << 16 | a, y << 16 | span,
            4, 1000, 512 + 54, 0);
      }
      // coinTimer and bonusTimer act as shared countdowns for their orbit groups. When one reaches
      // zero in moveObject, the record that drove it to zero is killed.
      coinTimer = level << 4;
    }
    if (kind == 8) {
      for (int j = 0, a = 0; j < 12; j++, a += 42) {
        rotatePoint(x, y - span, x, y, a);
        spawnObject(inputDelay << 10, inputHeld << 10, x << 16 | a, y << 16 | span,
            8, 1000, animEase + (nextRandom() & 3), 0);
      }
      bonusTimer = level * 12;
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
   * Precondition: index is the start of a record in activeList. The return value is the remaining
   * shared limit, and callers store it back into coinTimer or bonusTimer.
   */
  private static int moveObject(int index, int step, int speed, int limit) {
    // An orbiting record never runs out on its own life: the life is refilled to 1000 whenever it
    // drops, so only the shared limit ends it.
    if (activeList[index + 5] <= 0) {
      activeList[index + 5] = 1000;
    }
    // flags carries the angle advance with 8 fraction bits. It is wrapped at 131072 (512 << 8) so
    // that flags >> 8 stays within one turn.
    activeList[index + 7] += (step * speed >> 4);
    activeList[index + 7] %= 131072;
    rotatePoint(activeList[index + 2] >> 16, (activeList[index + 3] >> 16)
        - (activeList[index + 3] & 0xFFFF), activeList[index + 2] >> 16,
        activeList[index + 3] >> 16, (activeList[index + 2] & 0xFFFF)
            + (activeList[index + 7] >> 8));
    activeList[index] = inputDelay << 10;
    activeList[index + 1] = inputHeld << 10;
    // limit is decreased once per record per update. With 16 markers, the countdown therefore runs
    // about 16 times faster than the frame delta alone would give.
    if ((limit -= step) <= 0) {
      activeList[index + 5] = 0;
    }
    debugEnabled = true;
    return limit;
  }

  /**
   * delta is the elapsed time subtracted from each live record's life. A record is processed only
   * while its life is above 0, and a life at or below 0 marks the slot as free.
   */
  private static void updateObjects(int delta) {
    debugEnabled = false;
    for (int i = 0; i < activeList.length; i += 8) {
      if (activeList[i + 5] > 0) {
        activeList[i + 5] -= delta;
        switch (activeList[i + 4]) {
          default:
            continue;
          case 2:
            activeList[i] += (delta * activeList[i + 2]);
            activeList[i + 1] += delta * activeList[i + 3];
            continue;
          case 32:
          case 128:
            // This clamps the effective decay of kinds 32, 128 and 256 to between 10 and 80 per
            // call: a long frame decays the life by only 80, and a short one by at least 10.
            if (delta > 80) {
              activeList[i + 5] += delta;
              activeList[i + 5] -= 80;
            }
            if (delta < 10) {
              activeList[i + 5] += delta;
              activeList[i + 5] -= 10;
            }
            continue;
          case 256:
            if (delta > 80) {
              activeList[i + 5] += delta;
              activeList[i + 5] -= 80;
            }
            int aa = activeList[i + 5];
            // Adding 128 to the index gives the quarter-turn-shifted (cosine) entry of the
            // 512-entry table. Masking with 0x1FF wraps the index, so any life or camera value
            // stays in range.
            activeList[i] += delta * sineTable[aa + (cameraY2 >> 2) + 128 & 0x1FF]
                * activeList[i + 2] >> 15;
            activeList[i + 1] += delta * sineTable[aa + (cameraY2 >> 2) & 0x1FF]
                * activeList[i + 3] >> 15;
            continue;
          case 4:
            coinTimer = moveObject(i, delta, 1500, coinTimer);
            continue;
          case 8:
            bonusTimer = moveObject(i, delta, 500, bonusTimer);
            continue;
          case 0:
            // A kind-0 record whose life is over 1000 stays hidden and motionless until its life
            // has counted down to 1000. Rendering skips it the same way.
            if (activeList[i + 5] > 1000) {
              continue;
            }
            activeList[i] += delta * activeList[i + 2];
            activeList[i + 1] += delta * activeList[i + 3];
            // Gravity adds delta*gravity/16 to dy each update, so the fall speed grows over time.
            activeList[i + 3] += delta * gravity >> 4;
            continue;

          case 512:
            activeList[i + 7] += frameDelta * 60;
            // The angle is wrapped at 130816 = 511 << 8, which is one step short of a full
            // 512-unit turn.
            activeList[i + 7] %= 130816;
            rotatePoint(activeList[i] >> 10, activeList[i + 1] >> 10,
                activeList[i + 2] >> 10, activeList[i + 3] >> 10,
                activeList[i + 7] >> 8);
            activeList[i + 6] += frameDelta * 60;
            // The sprite field of kind 512 is reused as a timer. Once it passes 15 << 8, a kind-64
            // pickup is dropped at the rotated point and the timer resets.
            if (activeList[i + 6] >> 8 > 15) {
              spawnPickup(inputDelay + mapOffsetX, inputHeld + flashTimer, 512 + 62, 64);
              activeList[i + 6] = 0;
            }
            break;
          case 1:
            // The step is capped at 80 so that a long frame does not make a kind-1 record jump
            // far.
            final int w = delta > 80 ? 80 : delta;
            // While dx is positive, it counts down and the life is refunded by the same step. The
            // drop therefore holds still and does not age until dx is used up.
            if (activeList[i + 2] > 0) {
              activeList[i + 5] += w;
              activeList[i + 2] -= w;
              break;
            } else {
              // random direction as an index into the 512-entry sine table
              flashColor = (pauseMenuIndex = (nextRandom() % 360 << 9)
                  / 360
                  & 0x1FF)
                  + 128
                  & 0x1FF;
              activeList[i] += w * sineTable[flashColor]
                  * tileWidth >> 12;
              activeList[i + 1] += w * sineTable[pauseMenuIndex]
                  * tileWidth >> 12;
            }
            break;
        }

      }
    }
  }

  private static void renderObjects() {
    int j;
    final int c = -1;
    int xnew, ynew, d = c;
    for (int i = 0; i < activeList.length; i += 8) {
      int life = activeList[i + 5];
      if (life > 0) {
        xnew = activeList[i] >> 10;
        ynew = activeList[i + 1] >> 10;
        switch (activeList[i + 4]) {
          default:
            break;
          case 2:
            // The frame offset grows from 0 toward 9 as the life falls from its starting value.
            // For example, a life of 500 out of 1000 gives frame +4, added to or subtracted from
            // the base sprite depending on kind.
            j = (1000 - life) * 9 / 1000;
            d = (activeList[i + 6] - j);
            break;
          case 32:
            j = (600 - life) * 5 / 600;
            xnew -= cameraOffsetX;
            ynew -= cameraOffsetY;
            d = (activeList[i + 6] - j);
            break;
          case 256:
            j = (800 - life) * 9 / 800;
            d = (activeList[i + 6] - j);
            break;
          case 128:
            j = (300 - life) * 9 / 300;
            xnew -= cameraOffsetX;
            ynew -= cameraOffsetY;
            d = (activeList[i + 6] + j);
            break;
          case 4:
            j = (1000 - life) * 18 / 1000;
            // Over its life this index runs 0..8 and then back down 8..0, so kind-4 sprites
            // animate forward and then in reverse.
            final int u = j >= 9 ? 18 - j - 1 : j;
            d = activeList[i + 6] + u;
            break;
          case 0:
            if (activeList[i + 5] > 1000) {
              continue;
            }
            j = (1000 - life) * 9 / 1000;
            xnew -= cameraOffsetX;
            ynew -= cameraOffsetY;
            d = (activeList[i + 6] + j);
            break;
          case 8:
            d = activeList[i + 6];
            break;
          case 1:
            if (activeList[i + 2] > 0) {
              continue;
            }
            j = (1500 - life) * 9 / 1500;
            xnew -= cameraOffsetX;
            ynew -= cameraOffsetY;
            d = (activeList[i + 6] + j);
            break;
          case 64:
            j = (1200 - life) * 9 / 1200;
            d = activeList[i + 6] - j;
            break;
        }
        // Kinds that set no frame keep the value from the previous record, or -1 if none has set
        // one yet. Only the initial -1 suppresses drawing.
        if (d != c) {
          drawSprite(d, xnew, ynew, 3, 0);
        }
      }
    }
  }

  /**
   * Clears the object pools and sets up the given mode.
   */
  private static void enterMode(int mode) {
    byte th = config[7];
    actionType2 = mode;
    resetTimers();
    activeList = bufferA;
    switch (actionType2) {
      case 1:
      case 3:
        blinkCounter = 0;
        blinkDelay = 0;
        blinkOn = false;
        animating = false;
        if (actionType2 == 1) {
          panelWidth = 230;
          panelHeight = 241;
          hintStep = 5;
          hintIndex = 0;
          footerHeight = 57;
          // If the shadow image is smaller than the panel, the panel shrinks to fit it and is
          // centred on a 240-wide screen. The vertical case centres in 240 + 18.
          if (getImageWidth(shadowImage) >= panelWidth) {
            boardOffsetX = 5;
          } else {
            panelWidth = getImageWidth(shadowImage);
            boardOffsetX = (240 >> 1) - (panelWidth >> 1) - 5;
          }
          if (getImageHeight(shadowImage) >= panelHeight) {
            boardOffsetY = 5;
          } else {
            panelHeight = getImageHeight(shadowImage);
            boardOffsetY = (240 + 18) - panelHeight >> 1;
          }
        }
        halfMargin = hintStep >> 1;
        halfWidth = panelWidth >> 1;
        halfHeight = panelHeight >> 1;
        // The camera bounds are stored shifted left 8 bits. Clamping the camera centre between
        // half the panel and image size minus half the panel keeps the view inside the image.
        limitX = getImageWidth(shadowImage) - halfWidth << 8;
        limitY = getImageHeight(shadowImage) - halfHeight << 8;
        minCamX = halfWidth << 8;
        minCamY = halfHeight << 8;
        mapLeftLimit = 0;
        mapRightLimit = panelWidth - hintStep << 8;
        mapTopLimit = halfMargin << 8;
        mapBottomLimit = panelHeight - hintStep << 8;
        camX = getImageWidth(shadowImage) >> 1;
        camY = getImageHeight(shadowImage) >> 1;
        mapOffsetX = boardOffsetX + halfWidth - camX;
        flashTimer = boardOffsetY + halfHeight - camY;
        camDeltaX = camX;
        camDeltaY = camY;
        baseX = halfWidth - (boardOffsetX) + 8;
        baseY = halfHeight - boardOffsetY;
        baseY = halfHeight - (boardOffsetY);
        accelX = baseX << 8;
        accelY = baseY << 8;
        layerCount = camX << 8;
        layerIndex = camY << 8;
        velocityX = 0;
        velocityY = 0;
        cursorImage = 0;
        alpha = 65536;
        dragging2 = false;
        hoverHit = false;
        dragging = false;
        bossActive = false;
        activeIndex = -1;
        lastBlinkTime = 0;
        cursorHits = 0;
        // This clamps layerCount to [minCamX, limitX]. If the image is narrower than the panel,
        // limitX < minCamX and the result is limitX.
        layerCount = (layerCount = layerCount < minCamX ? minCamX : layerCount) > limitX ? limitX
            : layerCount;
        layerIndex = (layerIndex = layerIndex < minCamY ? minCamY : layerIndex) > limitY ? limitY
            : layerIndex;
        camX = layerCount >> 8;
        camY = layerIndex >> 8;
        baseX = (accelX >> 8) + boardOffsetX;
        baseY = (accelY >> 8) + boardOffsetY;
        mapOffsetX = boardOffsetX + halfWidth - camX;
        flashTimer = boardOffsetY + halfHeight - camY;
        camDeltaX = baseX - mapOffsetX;
        camDeltaY = baseY - flashTimer;
        cursorSpeed = 1500 * tileWidth >> 5;
        debugY = 3000 * tileWidth >> 5;
        debugX = 16 * tileWidth >> 5;
        break;
      case 5:
        loadImageGroup(4);
        switch (th) {
          case 0:
            loadImageGroup(5);
            regionData = loadTable(1, 72, 120, null);
            extraData = loadTable(1, 0, 72, null);
            shadowImage = 602;
            idleImage = 608;
            doubleTapTimer = 609;
            break;
          case 1:
            loadImageGroup(7);
            regionData = loadTable(3, 72, 120, null);
            extraData = loadTable(3, 0, 72, null);
            shadowImage = 634;
            idleImage = 640;
            doubleTapTimer = 641;
            break;
          case 2:
            loadImageGroup(6);
            regionData = loadTable(2, 72, 120, null);
            extraData = loadTable(2, 0, 72, null);
            shadowImage = 618;
            idleImage = 624;
            doubleTapTimer = 625;
            break;
          case 3:
            loadImageGroup(8);
            regionData = loadTable(4, 72, 120, null);
            extraData = loadTable(4, 0, 72, null);
            shadowImage = 650;
            idleImage = 656;
            doubleTapTimer = 657;
            break;
        }
        int i = 1, j = 0;
        hasRegions = true;
        // regionData[0] is the region count. Each region then takes 3 ints: image id, x, y.
        actionArg = regionData[0];
        activeRegions = 0;
        // Four extra slots follow the regions: two sprite entries of 3 ints each, then two plain
        // rectangles of 4 ints each (x, y, width, height), read right after the region triples.
        entities = new Entity[actionArg + 4];
        for (; j < actionArg; j++) {
          entities[j] = new Entity();
          entities[j].x = regionData[i+1];
          entities[j].y = regionData[i+2];
          entities[j].width = getImageWidth(regionData[i]);
          entities[j].height = getImageHeight(regionData[i]);
          entities[j].type = regionData[i];
          entities[j].active = true;
          entities[j].removed = false;
          activeRegions++;
          i += 3;
        }
        int ab = 1 + actionArg * 3;
        for (int j2 = actionArg; j2 < actionArg + 2; j2++) {
          entities[j2] = new Entity();
          entities[j2].x = regionData[ab+1];
          entities[j2].y = regionData[ab+2];
          entities[j2].width = getImageWidth(regionData[ab]);
          entities[j2].height = getImageHeight(regionData[ab]);
          entities[j2].type = regionData[ab];
          entities[j2].active = true;
          entities[j2].removed = false;
          ab += 3;
        }
        for (int j2 = actionArg + 2; j2 < actionArg + 4; j2++) {
          entities[j2] = new Entity();
          entities[j2].x = regionData[ab];
          entities[j2].y = regionData[ab+1];
          entities[j2].width = regionData[ab+2];
          entities[j2].height = regionData[ab+3];
          entities[j2].active = true;
          entities[j2].removed = false;
          ab += 4;
        }
        changeState(11, 0);
        break;
    }
  }

  private static int findRegionAt(int start, int end) {
    for (int i = start; i < end; i++) {
      if (!entities[i].removed) {
        // Bounds are strict on every side, so a point lying exactly on an edge does not hit.
        if (camDeltaX > entities[i].x
            && camDeltaX < (entities[i].x + entities[i].width)
            && camDeltaY > entities[i].y
            && camDeltaY < (entities[i].y + entities[i].height)) {
          return i;
        }
      }
    }
    return -1;
  }

  private static boolean isInPanel(int x, int y) {
    if (!(x >= boardOffsetX && x <= (boardOffsetX + panelWidth)
        && y >= boardOffsetY && y <= (boardOffsetY + panelHeight))) {
      return false;
    }
    return true;
  }

  private static void selectRegion(int count) {
    // alpha >> 8 >= 256 requires alpha to be at least 65536, the value enterMode sets.
    if ((activeRegions > 0 && !dragging && (alpha >> 8) >= 256)) {
      if (!bossActive && !animating) {
        // The duration is 3,600,000, so the kind-512 record effectively lives until it is cleared.
        int i = 0, j, k, l, duration = 60 * 1000 * 60;
        for (; i < count; i++) {
          if (!entities[i].removed) {
            gestureState = entities[i].x;
            gestureTimer = entities[i].y;
            gestureDelta = entities[i].x + (entities[i].width >> 1);
            dragOffset = entities[i].y + (entities[i].height >> 1);
            layerCount = gestureState << 8;
            layerIndex = gestureTimer << 8;
            break;
          }
        }
        // If every entity is removed, the values from the previous gesture are reused as they are.
        i = gestureState;
        j = gestureTimer;
        k = gestureDelta;
        l = dragOffset;
        spawnObject(i << 10, j << 10, k << 10, l << 10, 512, duration, 0, 0);
        dragging = true;
      }
    }
  }
}
