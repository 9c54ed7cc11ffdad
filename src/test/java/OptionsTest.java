/*
 * Sets sound, volume and vibration from the options menu and checks the saved bytes after each
 * key. It then restarts the game and checks that vibration and the kept volume survive the
 * restart.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundVolumeAndVibrationAreSetAndKeptAcrossARestart() throws Exception {
        Game.toMainMenu();
        Game.choose(1);
        assertEquals(1, Game.menu());
        // The array is fetched once and checked after each key, so these asserts see only writes
        // made into this same array.
        byte[] options = (byte[]) Game.get("saveData");
        assertEquals(32, options[2]);

        Game.press(Game.FIRE); // the sound item: select mutes
        assertEquals(0, options[0]);
        assertEquals(0, options[2]);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        // From the muted 0, two steps up and one down is a net single step, which ends at 8 and
        // turns sound back on.
        Game.press(Game.LEFT);
        assertEquals(1, options[0]);
        assertEquals(8, options[2]);

        Game.choose(1); // vibration
        assertEquals(0, options[1]);
        Game.choose(1);
        assertEquals(1, options[1]);
        Game.choose(1);
        assertEquals(0, options[1]);

        Game.restart();
        Game.waitFor(() -> (Boolean) Game.get("confirmShowing"), 20000);
        assertEquals(0, ((byte[]) Game.get("saveData"))[1]);
        assertEquals(8, Game.num("savedVolume"));
        Game.press(Game.FIRE); // enabling sound restores the kept volume
        assertEquals(8, ((byte[]) Game.get("saveData"))[2]);
    }
}
