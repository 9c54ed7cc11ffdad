/*
 * Drives text helpers directly through Game.call: wrapping checks line breaks against a measured
 * width, and glyph lookup checks positions in a hand-built shortTable.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextPathTest {
    @BeforeClass
    public static void boot() {
        Game.device();
    }

    @Test
    public void wrapTextBreaksAtTheWidth() {
        String word = "alpha";
        // The width is exactly two words plus a space, so the four words wrap as two per line
        // before the explicit newline starts a third line.
        int width = (Integer) Game.call("textWidth", 0, word + " " + word);
        Game.call("wrapText", 0, 0, "alpha alpha alpha alpha\nend", width, 300, false, false);
        // two wrapped lines and one after the break: lineOffsets holds each line's top and the end
        assertEquals(4, Game.num("lineCount"));
        int lineHeight = (Integer) Game.call("fontHeight", 0);
        assertEquals(3 * lineHeight, ((short[]) Game.get("lineOffsets"))[3]);
    }

    @Test
    public void glyphIndexIsThePositionInTheFontsCharacterList() {
        // The expected results fit font 3's list starting at cell 50 (a, b, c) and font 4's at
        // cell 53 (x, y), that is 50 plus the stored 0 and 3; 'a' is absent from font 4's list,
        // and the test expects 0 for it.
        short[] shortTable = new short[2322];
        shortTable[47] = 0;
        shortTable[48] = 3;
        shortTable[49] = 5;
        shortTable[50] = 'a';
        shortTable[51] = 'b';
        shortTable[52] = 'c';
        shortTable[53] = 'x';
        shortTable[54] = 'y';
        Game.set("shortTable", shortTable);
        assertEquals(2, Game.call("glyphIndex", 3, 'c'));
        assertEquals(1, Game.call("glyphIndex", 4, 'y'));
        assertEquals(0, Game.call("glyphIndex", 4, 'a'));
    }
}
