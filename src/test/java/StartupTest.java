/*
 * Boots the game, answers the confirmation prompt with FIRE, then waits for the splash to advance
 * and close and for a six-item main menu at depth 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test
    public void loadsAsksForSoundShowsTheSplashThenTheMainMenu() throws Exception {
        Game.start();
        Game.waitFor(() -> (Boolean) Game.get("confirmShowing"), 20000);
        byte[] options = (byte[]) Game.get("saveData");
        assertEquals(0, options[0]);

        // The same saveData array is checked again after the press, so the test relies on the game
        // changing its first byte from 0 to 1 in place.
        Game.press(Game.FIRE);
        assertEquals(1, options[0]);
        Game.waitFor(() -> Game.num("splashStage") == 1, 10000);
        Game.waitFor(() -> !(Boolean) Game.get("splashShowing"), 20000);
        Game.waitFor(() -> Game.menu() == 0, 5000);
        assertEquals(0, Game.num("menuDepth"));
        assertEquals(6, Game.num("menuItemCount"));
        assertTrue(((String[]) Game.get("texts"))[0].length() > 0);
    }
}
