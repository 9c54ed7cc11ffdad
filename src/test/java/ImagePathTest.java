/*
 * Feeds one image record through readImage and checks that it fills two image slots, the image and
 * a transposed copy. It then checks that findImage and getImageWidth reach both through an index
 * table.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class ImagePathTest {
    @BeforeClass
    public static void boot() {
        Game.device();
    }

    @Test
    public void imageRecordBecomesImageWithItsTransposedVariant() {
        Game.set("palettes", new short[][] {{0, (short) 0xF800}});
        // 3x2 image, palette 0, six pixels, one variant: transform code 1 (transpose + mirror)
        byte[] record = {0, 3, 0, 2, 0, 1, 1, 1, 0, 1, 0, 1, 1};
        Game.set("input", new DataInputStream(new ByteArrayInputStream(record)));
        // Loading at slot 10 fills slot 10 and its one variant at 11, and the returned 12 is one
        // past them.
        assertEquals(12, Game.call("readImage", 10));

        Image[] images = (Image[]) Game.get("images");
        assertEquals(3, images[10].getWidth());
        assertEquals(2, images[10].getHeight());
        assertEquals(2, images[11].getWidth());
        assertEquals(3, images[11].getHeight());

        short[] shortTable = new short[2322];
        shortTable[591 + 7] = 10;
        Game.set("shortTable", shortTable);
        // shortTable[591 + 7] holds 10, so findImage(7, 0) gives 10, variant 1 gives 11, and
        // getImageWidth(7) gives 3, the width of image 10.
        assertEquals(10, Game.call("findImage", 7, 0));
        assertEquals(11, Game.call("findImage", 7, 1));
        assertEquals(3, Game.call("getImageWidth", 7));
    }
}
