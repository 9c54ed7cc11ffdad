import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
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

    private static int[] tempBuffer;

    private static int imageCount;

    private static int elapsedTime;

    // For PNG data
    private static byte[] tagIHDR = "IHDR".getBytes();

    private static byte[] tagIEND = "IEND".getBytes();

    private static byte[] tagIDAT = "IDAT".getBytes();

    private static short[][] grayPalettes;

    private static boolean grayPalettesLoaded = false;

    private static byte[] nameBuffer = new byte[4096];

    private static byte[] rgbData1 = new byte[80004];

    private static int bytesPerPixel1;

    private static boolean doublePixel;

    private static int imageWidth;

    private static int imageHeight;

    private static byte[] spriteBuffer = new byte[80004];

    private static Image[] images = new Image[1048];

    // Index of the sound that was started last
    private static int currentBgm;

    private static byte[][] sounds;

    // For sound
    private static PlayerListener mPlayerListener = new PlayerEventListener();

    // For sound
    private static Player mSound;

    // For sound
    private static VolumeControl vc;

    private static boolean soundActive = false;

    // Fonts
    private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                                            Font.SIZE_SMALL);

    // Fonts
    private static Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                                            Font.SIZE_MEDIUM);

    // Fonts
    private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                                            Font.SIZE_LARGE);

    private static Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                                            Font.SIZE_SMALL);

    // Font last set on a Graphics, and the frame it was set in
    private static int lastFontId = -1;

    private static int lastFontFrame = -1;

    private static Graphics graphics = null;

    // Clip
    private static int cx;

    private static int cy;

    private static int cw;

    private static int ch;

    // Timer
    private static int frameCount;

    private static int gameTime;

    private static int playTime;

    private static int deltaTime;

    private static boolean blinkOn;

    private static int lastBlinkTime;

    private static boolean sleeping;

    private static int rawTime;

    private static int prevTime;

    private static int sampleCount;

    private static int avgFrameInterval;

    private static int timeBase;

    private static int[] frameTimesR = new int[4];

    // Options: sound, vibration, volume
    private static byte[] saveData;

    private static byte[] byteTable;

    private static short[] shortTable;

    private static int[] intTable;

    private static boolean loadingActive;

    private static boolean gameStarted;

    private static DataInputStream fs;

    private static String[] resourceStr = new String[134];

    // Queued key events
    private static int[] keyEventCodes = new int[20];

    // Key input
    private static boolean[] keyData = new boolean[110];

    private static boolean[] keyEventPressed = new boolean[20];

    private static int keyEventCount = 0;

    private static boolean keyEventPending;

    private static Graphics bufferedGraphics;

    private static boolean menuActive;

    private static boolean gameRunning;

    public static boolean hidden;

    private static boolean needsRedraw;

    private static GameScreen instance;

    private static int lastKeyTime;

    private static Object lock = new Object();

    private static boolean autoPauseEnabled;

    private static boolean autoPauseSuppressed;

    private static int stateCounter;

    private static boolean resumePending;

    private static int lastTickTime;

    private static void drawSpriteClipped(int n, int x, int y, int align, int width, int height, int offsetX, int offsetY) {
        int dstX = x - anchorOffsetX(align, width);
        int dstY = y - anchorOffsetY(align, height);
        // Skips sprites that fall wholly off a 240x320 screen. The rest are intersected with the
        // current clip, drawn, and the clip restored from cx/cy/cw/ch.
        if (dstX >= 240 || dstY >= 320 || dstX + width < 0 || dstY + height < 0) {
            return;
        }
        int cnX = dstX;
        int cnY = dstY;
        int cnW = dstX + width;
        int cnH = dstY + height;
        if (cnX < cx) {
            cnX = cx;
        }
        if (cnY < cy) {
            cnY = cy;
        }
        if (cnW > cw + cx) {
            cnW = cw + cx;
        }
        if (cnH > ch + cy) {
            cnH = ch + cy;
        }
        bufferedGraphics.setClip(cnX, cnY, cnW - cnX, cnH - cnY);
        // Shifting by offsetX/offsetY puts the chosen sub-rectangle of the sprite under the
        // temporary clip. The anchor was already applied, so align 0 is passed.
        drawSprite(n, dstX - offsetX, dstY - offsetY, 0, 0);
        setClip();
    }

    private static void drawSprite(int n, int x, int y, int align, int transform) {
        int width = spriteWidth(n);
        int height = spriteHeight(n);
        // These transforms turn the sprite on its side
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int t = width;
            width = height;
            height = t;
        }
        int dstX = x - anchorOffsetX(align, width);
        int dstY = y - anchorOffsetY(align, height);
        int index = imageIndex(n, transform);
        bufferedGraphics.drawImage(images[index], dstX, dstY, 0);
    }

    private static void setVolume(int level) {
        if (mSound != null) {
            int volume;
            // Scales a 0..64 level to 0..100 percent: level 32 gives 3200 >> 6 = 50, level 64
            // gives 100. The << 8 >> 8 keeps the low 24 bits with sign, and the result is then
            // clamped to 0..100.
            if ((volume = level * 100 >> 6 << 8 >> 8) > 100) {
                volume = 100;
            } else if (volume < 0) {
                volume = 0;
            }
            vc = (VolumeControl) mSound.getControl("VolumeControl");
            vc.setLevel(volume);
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
                        mSound = Manager.createPlayer(new ByteArrayInputStream(sounds[soundId]), "audio/midi");
                        mSound.prefetch();
                        mSound.addPlayerListener(mPlayerListener);
                        setVolume(saveData[2]);
                        // loopCount 1 keeps the player default. 0 becomes -1, which MMAPI treats
                        // as looping forever.
                        if (loopCount != 1) {
                            if (loopCount == 0) {
                                loopCount = -1;
                            }
                            mSound.setLoopCount(loopCount);
                        }
                        mSound.start();
                    } catch (Exception e) {
                    }
                    break;
                case 11:
                    stopSound();
                    try {
                        mSound = Manager.createPlayer("device://tone");
                        mSound.realize();
                        ToneControl control = (ToneControl) mSound.getControl("ToneControl");
                        control.setSequence(sounds[soundId]);
                        setVolume(saveData[2]);
                        mSound.start();
                    } catch (Exception e) {
                    }
                    break;
                default:
                    break;
            }
            currentBgm = index;
        }
    }

    private static void stopSound() {
        // Does nothing unless currentBgm is set and soundActive is true. Failures while stopping
        // or closing are ignored.
        if (currentBgm != -1 && soundActive) {
            try {
                mSound.stop();
                mSound.close();
            } catch (Exception e) {
            }
            mSound = null;
            currentBgm = -1;
        }
    }

    private static int anchorOffsetX(int align, int width) {
        // Bit 1 centres horizontally and bit 8 anchors at the right edge. Centring wins when both
        // are set.
        if ((align & 1) != 0) {
            return (width >> 1);
        } else if ((align & 8) != 0) {
            return width;
        } else {
            return 0;
        }
    }

    private static int anchorOffsetY(int align, int height) {
        // Bit 2 centres vertically and bit 0x20 anchors at the bottom edge.
        if ((align & 2) != 0) {
            return (height >> 1);
        } else if ((align & 0x20) != 0) {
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
        Graphics g = bufferedGraphics;
        int id = fontId & 0x7f;
        // setFont is skipped when the same font was already set on the same Graphics in the same
        // frame.
        if (graphics != g || lastFontFrame != frameCount || lastFontId != id) {
            graphics = g;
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
                            y + byteTable[1032 + (shortTable[44 + (id - 3)] + glyph)], 20, 0);
                }
                // The advance width is read from the same table that textWidth sums, so measured
                // and drawn widths match.
                x += byteTable[shortTable[38 + (id - 3)] + glyph];
            }
            return;
        }
        bufferedGraphics.drawString(text, x, y, align);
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
                return font;
            case 1:
                return mediumFont;
            case 2:
                return largeFont;
            case 16:
                return plainFont;
            default:
                return null;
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
                return font.getHeight();
            case 1:
                return mediumFont.getHeight();
            case 2:
                return largeFont.getHeight();
            case 16:
                return plainFont.getHeight();
            default:
                return -1;
        }
    }

    private static void setClip(int x, int y, int w, int h) {
        cx = x;
        cy = y;
        cw = w;
        ch = h;
        setClip();
    }

    private static void setClip() {
        bufferedGraphics.setClip(cx, cy, cw, ch);
    }

    private static void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int t = x1;
            x1 = x2;
            x2 = t;
        }
        bufferedGraphics.fillRect(x1, y, x2 - x1, 1);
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

    private static void resetTimer() {
        frameCount = 0;
        sampleCount = 0;
        deltaTime = 0;
        playTime = 0;
        sleeping = false;
        gameTime = (int) System.currentTimeMillis() - timeBase;
        for (int i = 0; i < 4; i++) {
            frameTimesR[i] = 0;
        }
        blinkOn = true;
        lastBlinkTime = 0;
    }

    private static void updateTimer() {
        frameCount++;
        prevTime = gameTime;
        rawTime = (int) System.currentTimeMillis() - timeBase;
        int gap = rawTime - prevTime;
        // Shifts the window one slot left so index 3 can take the newest raw time.
        for (int i = 0; i < 3; i++) {
            frameTimesR[i] = frameTimesR[i + 1];
        }
        frameTimesR[3] = rawTime;
        if (sampleCount < 4) {
            sampleCount++;
        }
        if (sampleCount > 1) {
            // frameTimesR holds the last four raw times with the newest at index 3. With
            // sampleCount samples the oldest valid one is at 4 - sampleCount, and the difference
            // spans sampleCount - 1 intervals.
            avgFrameInterval = (rawTime - frameTimesR[4 - sampleCount]) / (sampleCount - 1);
        } else {
            avgFrameInterval = 0;
        }
        // Advance by the average frame interval, then pull a quarter of the way toward real time
        deltaTime = gameTime;
        gameTime += avgFrameInterval;
        gameTime += rawTime - gameTime >> 2;
        deltaTime = gameTime - deltaTime;
        // A jump of more than a second in real time, such as after a suspend, counts as one 10 ms
        // step, so game logic never leaps ahead.
        if (gap < -1000 || gap > 1000) {
            deltaTime = 10;
        }
        if (deltaTime < 0) {
            deltaTime = 0;
        }
        if (gameRunning) {
            playTime += deltaTime;
        }
        // Flips blinkOn about every 300 ms of smoothed game time.
        if (gameTime - lastBlinkTime > 300) {
            blinkOn = !blinkOn;
            lastBlinkTime = gameTime;
        }
    }

    private static void saveOptions() {
        saveRecord("ropt", saveData);
    }

    /**
     * Big-endian, so writeInt(o, 0x01020304) stores bytes 1,2,3,4 and readInt returns the same
     * value.
     */
    private static void writeInt(int offset, int data) {
        saveData[offset] = (byte) (data >> 24);
        saveData[offset + 1] = (byte) (data >> 16);
        saveData[offset + 2] = (byte) (data >> 8);
        saveData[offset + 3] = (byte) (data);
    }

    private static int readInt(int offset) {
        return ((saveData[offset] & 0xff) << 24) | ((saveData[offset + 1] & 0xff) << 16) | ((saveData[offset + 2] & 0xff) << 8) | ((saveData[offset + 3] & 0xff));
    }

    private static void checkTimer(int step, int value) {
        if (!loadingActive) {
            return;
        }
        updateTimer();
        if (gameTime - lastTickTime > 300) {
            waitForFrame();
            lastTickTime = gameTime;
        }
    }

    public final void hideNotify() {
        if (autoPauseEnabled && !autoPauseSuppressed) {
            // Sends the stored key code as a key press. showNotify sends the same one, so hiding
            // and showing toggle it as a pair.
            instance.keyPressed(shortTable[17] - 50);
        }
        stopSound();
        if (gameRunning) {
            pauseGame();
        }
        hidden = true;
    }

    public final void showNotify() {
        if (gameStarted && !menuActive) {
            resumePending = false;
            resumeGame();
        }
        // Clears key state so keys held while hidden do not stay down.
        resetKeys();
        needsRedraw = true;
        if (autoPauseEnabled && !autoPauseSuppressed) {
            instance.keyPressed(shortTable[17] - 50);
        }
        hidden = false;
    }

    private static byte[] loadRecord(String rsName) {
        RecordStore rs = null;
        byte[] d = null;
        try {
            rs = RecordStore.openRecordStore(rsName, false);
            // Only record 1 is used. Returns null when the store is missing or unreadable.
            d = rs.getRecord(1);
        } catch (Exception e) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return d;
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
        if (fs != null) {
            try {
                fs.close();
            } catch (Exception e) {
            }
            fs = null;
        }
    }

    private static void openStream(String fileName, long seek) {
        try {
            checkTimer(4, (int) seek);
            closeStream();
            DataInputStream d = new DataInputStream(instance.getClass().getResourceAsStream("/" + fileName));
            while (seek > 0) seek -= d.skip(seek);
            fs = d;
        } catch (Exception e) {
        }
    }

    /**
     * Loops until length bytes are read. A -1 end-of-stream result would keep this loop going.
     */
    private static void readStream(int offset, int length, byte[] b) throws IOException {
        while (length > 0) {
            int readSize = fs.read(b, offset, length);
            offset += readSize;
            length -= readSize;
        }
    }

    /**
     * Returns a buffer of the requested length even if opening or reading fails, so missing bytes
     * stay zero.
     */
    private static byte[] readStream(int fileIndex, int offset, int length, byte[] unused) {
        byte[] buf = new byte[length];
        try {
            openStream("b" + fileIndex, offset);
            readStream(0, length, buf);
            closeStream();
        } catch (IOException e) {
        }
        return buf;
    }

    private static int[] readStreamInt(int fileIndex, int offset, int length, int[] unused) {
        int[] code = new int[length >> 2];
        byte[] data = readStream(fileIndex, offset, length, null);
        // Packs big-endian groups of 4 bytes. length should be a multiple of 4, or the last
        // partial group overruns data.
        for (int j = 0; j < length; j += 4) {
            code[j >> 2] = ((data[j] & 255) << 24)
                + ((data[j + 1] & 255) << 16)
                + ((data[j + 2] & 255) << 8)
                + (data[j + 3] & 255);
        }
        return code;
    }

    private static void vibrate(int time) {
        if (saveData[1] != 0) {
            GameMidlet.display.vibrate(time);
        }
    }

    private static void clearLabels(int page) {
        // shortTable from 566 marks where each page's strings start. Page p covers indices [566+p]
        // up to but not including [566+p+1].
        for (int i = shortTable[page + 566]; i < shortTable[566 + (page + 1)]; i++) {
            resourceStr[i] = null;
        }
    }

    private static void loadLabels(int page) {
        // A page counts as loaded once its first string is non-null. Strings are read as UTF
        // entries from file "l" at offset intTable[page].
        if (resourceStr[shortTable[page + 566]] != null) {
            return;
        }
        try {
            openStream("l", intTable[page]);
            for (int i = shortTable[page + 566]; i < shortTable[566 + (page + 1)]; i++) {
                resourceStr[i] = fs.readUTF();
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
        keyEventCount = 0;
        for (int j = 0; j < 110; j++) {
            keyData[j] = false;
        }
    }

    public final void keyPressed(int n) {
        lastKeyTime = (int) System.currentTimeMillis();

        // Wakes any thread waiting on lock whenever a key is pressed.
        synchronized (lock) {
            lock.notifyAll();
        }

        // Accepts key codes from -50 to 59, stored shifted by +50 into the range 0..109.
        if (n + 50 >= 110 | n < -50) {
            return;
        }

        keyEventPending = true;
        // When the queue of 20 nears full, all queued events and key states are dropped rather
        // than overflowing.
        if (keyEventCount >= 19) {
            resetKeys();
        }

        n = n + 50;

        keyEventCodes[keyEventCount] = n;
        keyEventPressed[keyEventCount] = true;
        keyEventCount++;
    }

    public final void keyReleased(int n) {
        if (n + 50 >= 110 | n < -50) {
            return;
        }

        keyEventPending = true;
        if (keyEventCount >= 19) {
            resetKeys();
        }

        n = n + 50;

        keyEventCodes[keyEventCount] = n;
        keyEventPressed[keyEventCount] = false;
        keyEventCount++;
    }
}
