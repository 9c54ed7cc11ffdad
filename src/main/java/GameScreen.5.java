import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static int[] pixels;
    private static int imageHeight;
    private static int imageWidth;
    private static byte[] idatTag;
    private static byte[] readBuffer;
    private static byte[] imageBuffer = new byte[80004];
    private static int bitCount;
    private static byte[] secondBuffer;
    private static int secondBufferLen;
    private static int scratchOffset;
    private static PlayerListener playerListener;
    private static Font largeFont;
    private static Font smallFont;
    private static int pendingIndex;
    private static int animationPhase;
    private static int animationSpeed;
    private static int clipRight;
    private static int animationOffset;
    private static boolean isAnimating;
    private static int elapsedTime;
    private static int frameCount;
    private static int viewX;
    private static int viewY;
    private static int viewOffset;
    private static int[] choiceCounts;
    private static byte[] config;
    private static short[] dataTable;
    private static boolean isSelectHeld;
    private static int selectedOption;
    private static String[] labels;
    private static Graphics viewPort;
    private static boolean busy;
    private static GameScreen instance;
    private static boolean idle;
    private static boolean confirmDialogOpen;
    private static boolean carryingTreasure;
    private static int[] itemCounts;
    private static int currentMenu;
    private static int lastIndex;
    private static int cursorCount;
    private static int screenMode;
    private static int comboTimer;
    private static int currentScore;
    private static int scrollOffset;
    private static int flingSeed;
    private static int cellSize;
    private static int flingStart;
    private static int flingDistance;
    private static int scrollVelocity;
    private static int scrollTimeAccumulator;
    private static int cursorY;
    private static int cursorX;
    private static String statusText;
    private static short[] pageInfo;
    private static int itemCount;
    private static int boxY;
    private static int textX;
    private static int textY;
    private static int pageIndex;
    private static int enemyAnimFrame;
    private static int enemyShootTimer;
    private static boolean hasBackground;
    private static int fadeInLevel;
    private static int fadeOutLevel;
    private static int maxItemWidth;

    private static int getIconSize(int n)
    {
        byte b = -1;
        switch (n)
        {
            case 2:
            case 5:
            case 7:
            case 10:
            case 11:
                b = 10;
                break;
            case 3:
            case 8:
                b = 8;
                break;
            case 6:
            case 9:
            case 23:
                b = 7;
                break;
            case 90:
                b = 6;
                break;
            case 101:
            case 119:
                b = 12;
                break;
            case 117:
                b = 9;
                break;
            case 118:
                b = 11;
                break;
        }
        // Any label index without an icon gives -1, and the caller then draws text instead.
        return ((b != -1) ? b : -1);
    }

    private static void drawSoftKeys(int n, int n2)
    {
        // While select is held, the soft keys are not drawn at all.
        if (isSelectHeld)
        {
            return;
        }
        int n3 = -1;
        int n4 = -1;
        // The upper 16 bits, when non-zero, carry an explicit sprite index plus one. Otherwise the
        // low 16 bits are a label index that getIconSize may map to an icon. For example,
        // 0x00030005 draws sprite 2.
        if (n != -1 && n >> 16 != 0)
        {
            n3 = (n >> 16) - 1;
        }
        if (n2 != -1 && n2 >> 16 != 0)
        {
            n4 = (n2 >> 16) - 1;
        }
        if (n3 == -1)
        {
            n3 = getIconSize(0xFFFF & n);
        }
        if (n4 == -1)
        {
            n4 = getIconSize(0xFFFF & n2);
        }
        if (n3 != -1)
        {
            drawSprite(n3, -8, 328, 36, 0);
            // Once a key is drawn as a sprite, its label text is suppressed by setting the value
            // to -1.
            n = -1;
        }
        if (n4 != -1)
        {
            drawSprite(n4, 248, 328, 40, 0);
            n2 = -1;
        }
        viewPort.setColor(16762940);
        if (n != -1)
        {
            drawString(3, labels[n], 3, 319, 36);
        }
        if (n2 != -1)
        {
            drawString(3, labels[n2], 237, 319, 40);
        }
    }

    private static void paintScreen()
    {
        fillArea(0, 0, 240, 320);
        if (carryingTreasure)
        {
            drawMenu();
            int n = textY;
            viewPort.setColor(16762940);
            drawLines(3, textX, n, scrollOffset >> 10);
            renderIfActive(pageIndex > 0 || scrollOffset > 0, pageIndex < itemCount - 1);
            drawSoftKeys(2, 3);
            return;
        }
        else if (confirmDialogOpen)
        {
            drawBackdrop();
            switch (enemyAnimFrame) {
                case 0:
                    viewPort.setColor(0);
                    viewPort.fillRect(0, 0, 240, 320);
                    drawSprite(557, 120, 160, Graphics.HCENTER | Graphics.VCENTER, 0);
                    // The splash shows on black, then on white, each for about 3000 ms of
                    // accumulated frame time. The animationOffset per frame advances the timer.
                    if ((enemyShootTimer += animationOffset) > 3000) {
                        setState(1);
                    }
                    break;
                case 1:
                    viewPort.setColor(16777215);
                    viewPort.fillRect(0, 0, 240, 320);
                    drawSprite(556, 120, 160, Graphics.HCENTER | Graphics.VCENTER, 0);
                    if ((enemyShootTimer += animationOffset) > 3000) {
                        setState(2);
                    }
                    break;
                case 2:
                    enemyShootTimer += animationOffset;
                    if (hasBackground)
                    {
                        drawHintArrows(fadeOutLevel);
                        advanceScroll();
                    }
                    else
                    {
                        drawHintArrows(0);
                    }
                    if (enemyShootTimer > 3000)
                    {
                        setState(3);
                    }
                    break;
                case 3:
                    if (hasBackground) {
                        drawHintArrows(fadeInLevel);
                        advanceScroll();
                    } else {
                        // With no background, the last stage ends by feeding a synthetic key press
                        // derived from dataTable[17].
                        GameScreen.instance.keyPressed(GameScreen.dataTable[17] - 50);
                    }
                    break;

                default:
                    break;
            }
            drawSoftKeys(101, -1);
            return;
        }
        idle = true;
        drawMenu();
        int n = getHeaderY();
        int leftKey = -1;
        boolean up = false;
        boolean down = false;
        int n2;
        if (currentMenu > 0)
        {
            n2 = 6;
        }
        else if (busy)
        {
            n2 = 9;
        }
        else
        {
            n2 = 8;
        }
        switch (screenMode)
        {
            case 0:
            {
                int n3;
                // The list is centred vertically only when all rows fit between the header and the
                // footer. Otherwise it starts at the header.
                if ((n3 = cursorCount * getFontHeight(3)) < getFooterY() - getHeaderY())
                {
                    n = getHeaderY() + (getFooterY() - getHeaderY() >> 1) - (n3 >> 1);
                }
                for (int comboTimer = GameScreen.comboTimer; comboTimer < cursorCount && comboTimer - GameScreen.comboTimer < currentScore; ++comboTimer)
                {
                    // Each menu entry takes four shorts starting at dataTable offset 0x6B7: type,
                    // argument, disabled flag and label index. Type 4 is an on/off toggle read
                    // from config[argument], and type 5 is a value shown with a width of
                    // maxItemWidth.
                    int n4 = itemCounts[comboTimer] << 2;
                    short b = dataTable[0x6B7 + n4];
                    short b2 = dataTable[0x6B7 + (n4 + 1)];
                    short b3 = dataTable[0x6B7 + (n4 + 2)];
                    short b4 = dataTable[0x6B7 + (n4 + 3)];
                    String str = labels[b4];
                    int n5 = 16762940;
                    if (b == 4)
                    {
                        String prefix = new StringBuffer().append(str).append(" : ").toString();
                        if (config[b2] == 1)
                        {
                            str = new StringBuffer().append(prefix).append(labels[10]).toString();
                        }
                        else
                        {
                            str = new StringBuffer().append(prefix).append(labels[11]).toString();
                        }
                    }
                    int textLeft = 120;
                    if (b == 5)
                    {
                        str = new StringBuffer().append(str).append(" : ").toString();
                        int labelWidth;
                        int valueX;
                        // For a type-5 row, the label and value are centred together as one block.
                        // textLeft is the centre of the label part, because the string is drawn
                        // with a horizontally centred anchor.
                        textLeft = (valueX = 120 - ((labelWidth = measureText(3, str)) + maxItemWidth >> 1) + labelWidth) - (labelWidth >> 1);
                        if (b2 == 0)
                        {
                            getFontHeight(3);
                        }
                        else
                        {
                            getFontHeight(3);
                        }
                    }
                    if (b3 == 1)
                    {
                        n5 = 5592405;
                    }
                    else if (comboTimer == lastIndex)
                    {
                        n5 = 14725967;
                        if (b == 4)
                        {
                            leftKey = 7;
                        }
                        else if (b == 5)
                        {
                            if (b2 == 0)
                            {
                                if (config[2] != 0)
                                {
                                    leftKey = 11;
                                }
                                else
                                {
                                    leftKey = 10;
                                }
                            }
                            else if (config[b2] != 0)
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
                    viewPort.setColor(n5);
                    drawString(3, str, textLeft, n, 17);
                    if ((b == 5 || b == 6) && comboTimer == lastIndex)
                    {
                        int labelWidth = measureText(3, new StringBuffer().append(labels[dataTable[0x6B7 + ((n4 >> 2 << 2) + 3)]]).append((b == 5) ? " : " : "").toString());
                        int valueWidth = (b == 5) ? maxItemWidth : 1;
                        int rowY = n;
                        int totalWidth = labelWidth + valueWidth + 2 + 3;
                        if (!isSelectHeld)
                        {
                            // selection arrows on both sides of the entry
                            int midY = rowY + (getFontHeight(3) >> 1);
                            int halfHeight = getFontHeight(3) >> 1;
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
                            if (!clamped || isAnimating)
                            {
                                viewPort.setColor(16762940);
                                earlyTerminate(left - 1, midY - halfHeight, left - arrowWidth, midY, left - 1, midY + halfHeight);
                                earlyTerminate(right + 1, midY - halfHeight, right + arrowWidth, midY, right + 1, midY + halfHeight);
                            }
                        }
                    }
                    n += getFontHeight(3);
                }
                if (comboTimer > 0)
                {
                    up = true;
                }
                // Down is shown while entries remain below the visible window of currentScore
                // rows.
                if (comboTimer < cursorCount - currentScore)
                {
                    down = true;
                }
                renderIfActive(up, down);
                drawSoftKeys(leftKey, n2);
                return;
            }
            case 1:
                viewPort.setColor(16762940);
                drawLines(3, 14, boxY, scrollOffset >> 10);
                renderIfActive(pageIndex > 0 || scrollOffset > 0, pageIndex < itemCount - 1);
                drawSoftKeys(-1, n2);
                return;
            case 2:
                drawLevelList();
                break;
            case 5:
            {
                int n16 = randomRowHeight();
                int n17;
                if ((n17 = cursorCount * n16) < getFooterY() - getHeaderY())
                {
                    n = getHeaderY() + (getFooterY() - getHeaderY() >> 1) - (n17 >> 1);
                }
                for (n17 = comboTimer; n17 < cursorCount && n17 - comboTimer < currentScore; ++n17)
                {
                    int n18 = itemCounts[n17] << 2;
                    short b4 = dataTable[0x6B7 + n18];
                    short b2;
                    if ((b2 = dataTable[0x6B7 + (n18 + 2)]) != 1 && n17 == lastIndex)
                    {
                        if (b4 != 4 && b4 != 5)
                        {
                            leftKey = 5;
                        }
                        else
                        {
                            leftKey = 7;
                        }
                    }
                    n18 >>= 2;
                    int n19 = n;
                    getHeaderY();
                    randomRowHeight();
                    int n20 = 32 + measureMenu();
                    int barHeight = 44;
                    // The bar height grows in 16-pixel steps so that tiled bar art stays aligned.
                    // It starts at 44 and gains 16 if the font is 44 or taller, then more whole
                    // 16-pixel steps while the font exceeds half the bar. The division truncates,
                    // so a small excess adds nothing.
                    if (getFontHeight(3) >= 44)
                    {
                        barHeight += 16;
                    }
                    if (getFontHeight(3) > barHeight >> 1)
                    {
                        barHeight += (getFontHeight(3) - (barHeight >> 1)) / 16 << 4;
                    }
                    int n21 = barHeight;
                    if (n18 == itemCounts[lastIndex])
                    {
                        drawTiledBar(120 - (n20 >> 1), n19, n20, n21, 1);
                    }
                    else
                    {
                        drawTiledBar(120 - (n20 >> 1), n19, n20, n21, 0);
                    }
                    if (dataTable[0x6B7 + (n18 << 2)] == 5)
                    {
                        if (maxItemWidth == 0)
                        {
                            // maxItemWidth is set only once, from the first type-5 bar drawn.
                            // Later layouts in mode 0 depend on it being non-zero.
                            maxItemWidth = n20;
                        }
                        drawTiledBar(120 - (n20 >> 1), n19, n20, n21, 5);
                        drawString(3, labels[22], 120, n19 + (randomRowHeight() - getFontHeight(3) >> 1), 17);
                    }
                    else
                    {
                        boolean isToggle = n18 == 6 || n18 == 8;
                        if (isToggle)
                        {
                            byte value = 0;
                            String separator = ": ";
                            switch (n18)
                            {
                                case 6:
                                    value = config[0];
                                    break;
                                case 8:
                                    value = config[1];
                                    break;
                                default:
                                    break;
                            }
                            String str2;
                            if (value == 0)
                            {
                                str2 = new StringBuffer().append(separator).append(labels[11]).toString();
                            }
                            else
                            {
                                str2 = new StringBuffer().append(separator).append(labels[10]).toString();
                            }
                            drawString(3, new StringBuffer().append(labels[dataTable[0x6B7 + ((n18 << 2) + 3)]]).append(str2).toString(),
                                    120, n19 + (randomRowHeight() - getFontHeight(3) >> 1), 17);
                        }
                        else
                        {
                            drawString(3, labels[dataTable[0x6B7 + ((n18 << 2) + 3)]], 120, n19 + (randomRowHeight() - getFontHeight(3) >> 1), 17);
                        }
                    }
                    n += randomRowHeight();
                }
                if (comboTimer > 0)
                {
                    up = true;
                }
                if (comboTimer < cursorCount - currentScore)
                {
                    down = true;
                }
                renderIfActive(up, down);
                drawSoftKeys(leftKey, n2);
                return;
            }
            default:
                break;
        }
    }

    private static void adjustSetting(int n, int n2)
    {
        if (n == 0)
        {
            byte b = config[2];
            // In the value 100 the setting toggles between off and full (64). Any other positive
            // value steps up by 8 and wraps past 64 to 0, and a negative value steps down and
            // wraps below 0 to 64.
            if (n2 == 100)
            {
                if (config[2] > 0)
                {
                    config[2] = 0;
                }
                else
                {
                    config[2] = 64;
                }
            }
            else if (n2 > 0)
            {
                if ((config[2] += 8) > 64)
                {
                    config[2] = 0;
                }
            }
            else if ((config[2] -= 8) < 0)
            {
                config[2] = 64;
            }
            // config[0] mirrors whether config[2] is non-zero.
            if (config[2] == 0)
            {
                config[0] = 0;
            }
            else
            {
                config[0] = 1;
            }
            // The action fires only when the level crosses between zero and non-zero, not on every
            // step.
            if ((config[2] == 0 && b != 0) || (config[2] != 0 && b == 0))
            {
                onKeyAction(2);
            }
            setBitCount(config[2]);
        }
    }

    private static boolean isScrollAtEnd() {
        // This is true while the eased scroll is still running, meaning its end time lies beyond
        // the current clip time.
        return (flingStart + cellSize) > clipRight;
    }

    private static void startScroll(int cellSize, int flingDistance) {
        // The eased scroll starts from the current offset, timed from clipRight. Any momentum is
        // cleared so the two modes do not mix.
        flingSeed = scrollOffset;
        flingStart = clipRight;
        GameScreen.flingDistance = flingDistance;
        GameScreen.cellSize = cellSize;
        scrollVelocity = 0;
    }

    private static void addScrollVelocity(int amount) {
        scrollVelocity += amount;
        // Adding momentum cancels the eased target, so updateScroll3 takes the velocity branch.
        flingDistance = 0;
    }

    private static void clampScroll() {
        if (scrollOffset < 0) {
            scrollOffset = 0;
        } else if (scrollOffset > (pageInfo[itemCount - 1] << 10)) {
            scrollOffset = (pageInfo[itemCount - 1] << 10);
        }
    }

    private static void updateScroll3() {
        if (statusText == null) {
            return;
        }
        if ((flingStart + cellSize) > clipRight && cellSize != 0) {
            // eased scroll: quadratic ease in and out over the scroll duration
            int n2;
            // Eased branch: the duration is cellSize and the elapsed time is clipRight -
            // flingStart. n2 is the time relative to the midpoint, and n is its absolute value.
            // For example, cellSize 200 and elapsed 50 give n2 = -50 and n = 50.
            int n = ((n2 = (clipRight - flingStart - (cellSize >> 1))) < 0) ? (-n2) : n2;

            // The curve is a parabola that reaches 0 at the start and at the end. With half = 100
            // and n = 50, n3 = 50 and n = 100 - 2500/100 = 75, which is negated to -75 before the
            // midpoint. That gives a progress of (-75+100)/200 of flingDistance.
            int n3 = (cellSize >> 1) - n;
            n = (cellSize >> 1) - (n3 * n3 / (cellSize >> 1));

            if (n2 < 0) {
                n = -n;
            }
            // Progress runs from 0 to cellSize and is scaled onto flingDistance, counted from the
            // offset saved at startScroll. The multiply happens before the divide, so a large
            // flingDistance times cellSize can overflow int.
            scrollOffset = flingSeed + (n + (cellSize >> 1)) * flingDistance / cellSize;
            return;
        }
        if (scrollVelocity != 0) {
            // momentum decays in 10 ms steps
            scrollTimeAccumulator += animationOffset;
            // The loop consumes whole 10 ms steps only. Any remainder stays in the accumulator for
            // the next frame, so the decay rate does not depend on frame timing.
            while (scrollTimeAccumulator > 10) {
                // flingSeed follows the live offset so that a later non-momentum frame resumes
                // from here rather than jumping back.
                flingSeed = scrollOffset += scrollVelocity;
                // Each 10 ms step keeps 920/1024 of the velocity, about 90%. Once the magnitude
                // drops below 10 (in 1/1024 units), the velocity snaps to zero so the decay ends
                // instead of creeping forever.
                if ((scrollVelocity = scrollVelocity * 920 >> 10) > -10 && scrollVelocity < 10) {
                    scrollVelocity = 0;
                }
                clampScroll();
                scrollTimeAccumulator -= 10;
            }
        } else {
            // Without momentum, the offset is placed directly at the seed plus the pending
            // distance. addScrollVelocity zeroes that distance once velocity takes over.
            scrollOffset = flingSeed + flingDistance;
        }
        clampScroll();
        // scrollOffset is fixed point with 10 fractional bits. pageIndex becomes the page whose
        // start row is at or below the whole part. pageInfo[i + 1] is read, so pageInfo must hold
        // itemCount + 1 entries. If no page matches, pageIndex keeps its old value.
        for (int i = 0; i < itemCount; ++i) {
            if (pageInfo[i] <= scrollOffset >> 10 && pageInfo[i + 1] > scrollOffset >> 10) {
                pageIndex = i;
                return;
            }
        }
    }

    private static void setCursorPosition(int n, boolean b) {
        if (b) {
            cursorX = n;
        }
        cursorY = n;
    }

    static {
        idatTag = "IDAT".getBytes();
        readBuffer = new byte[4096];
        secondBuffer = new byte[80004];
        playerListener = new PlayerEventListener();
        largeFont = Font.getFont(64, 1, 0);
        smallFont = Font.getFont(0, 0, 8);
        pendingIndex = -1;
        choiceCounts = new int[4];
        labels = new String[134];
        itemCounts = new int[8];
        pageInfo = new short[250];
    }
}
