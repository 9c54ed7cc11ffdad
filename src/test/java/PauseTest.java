/*
 * Pauses a board level with BACK and again through the hide and show callbacks, checking that the
 * player is released and the level timer stops. It also checks that continue resumes play and that
 * quitting asks for confirmation before it returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void backOrHidingPausesContinueResumesAndQuitAsksThenLeaves() throws Exception {
        Game.toMainMenu();
        Game.startBoardLevel();
        Game.press(Game.BACK);
        Game.waitFor(() -> Game.menu() == 2 && !(Boolean) Game.get("inGame"), 5000);
        assertNull(Game.get("player"));
        int left = Game.num("levelTimeLeft");
        Thread.sleep(1500);
        // The time left is unchanged after 1.5 seconds, so the timer stood still while paused.
        assertEquals(left, Game.num("levelTimeLeft"));

        Game.choose(0); // continue
        Game.waitFor(() -> (Boolean) Game.get("inGame") && Game.num("levelTimeLeft") < left, 5000);
        assertEquals(2, Game.num("gameState"));

        // A hide followed by a show ends in the pause menu, not back in play.
        Game.call("hideNotify");
        Game.call("showNotify");
        Game.waitFor(() -> Game.menu() == 2 && !(Boolean) Game.get("inGame"), 5000);
        Game.choose(2); // quit to menu
        assertTrue((Boolean) Game.get("confirmShowing"));
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.menu() == 0 && !(Boolean) Game.get("gameInProgress"), 10000);
    }
}
