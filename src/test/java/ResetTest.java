/*
 * Marks progress in the save bytes and resets it from the options menu. It checks that every byte
 * from 4 to 159 is cleared while bytes 0 to 2 keep their values, and then that play starts with
 * nothing unlocked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResetTest {
    @Test
    public void resetClearsProgressAndKeepsOptions() throws Exception {
        Game.toMainMenu();
        // The writes below and the checks after the reset both use the array fetched here.
        byte[] options = (byte[]) Game.get("saveData");
        options[5] = 1; // a world unlocked, rows reached, a card and a record
        options[6] = 3;
        options[9] = 1;
        options[15] = 1;
        options[35] = 100;
        options[1] = 0;
        Game.choose(1);
        Game.choose(2); // reset progress
        assertTrue((Boolean) Game.get("confirmShowing"));
        Game.press(Game.FIRE);
        for (int i = 4; i < 160; i++) {
            assertEquals("byte " + i, 0, options[i]);
        }
        assertEquals(1, options[0]);
        // Byte 1 was set to 0 before the reset and is still 0 after it.
        assertEquals(0, options[1]);
        assertEquals(32, options[2]);

        Game.press(Game.BACK);
        Game.choose(0); // play: nothing unlocked, so the intro is shown
        Game.waitFor(() -> Game.menu() == 18, 5000);
        assertEquals(0, Game.num("unlockedWorld"));
        assertEquals(0, Game.num("reachedRow"));
    }
}
