import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SoundTest {
    @Test
    public void soundPlaysOnlyWhileItIsOn() throws Exception {
        Game.toMainMenu();
        Game.startBoardLevel();
        assertEquals(9, Game.num("currentSound"));
        assertNotNull(Game.get("player"));
        assertNotNull(Game.get("volumeControl")); // MicroEmulator's control keeps no level to read back

        Game.press(Game.BACK);
        Game.choose(1); // options
        Game.press(Game.FIRE); // the sound bar: select mutes
        assertEquals(0, ((byte[]) Game.get("saveData"))[0]);
        assertNull(Game.get("player"));
        Game.press(Game.BACK);
        Game.choose(0); // continue: the level music stays off
        Game.waitFor(() -> (Boolean) Game.get("inGame"), 5000);
        Thread.sleep(500);
        assertNull(Game.get("player"));

        Game.press(Game.BACK);
        Game.choose(1);
        Game.press(Game.RIGHT); // the bar up to 8: sound on again, the level music restarts
        assertEquals(8, ((byte[]) Game.get("saveData"))[2]);
        assertNotNull(Game.get("player"));
        assertEquals(9, Game.num("currentSound"));
    }
}
