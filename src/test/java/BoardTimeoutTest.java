/*
 * Checks that a board level whose timer runs out ends without reaching the exit and leaves save
 * byte 6 at 1, and that after yes to the retry prompt the new attempt's timer counts down again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardTimeoutTest {
    @Test
    public void runningOutOfTimeLosesTheLevelAndTheRetriedLevelsTimeRuns() throws Exception {
        Game.toMainMenu();
        Game.startBoardLevel();
        // Shortens the wait for the time-out.
        Game.set("levelTimeLeft", 1500);
        Game.waitFor(() -> Game.num("gameState") == 13, 15000);
        assertFalse((Boolean) Game.get("exitReached"));
        Thread.sleep(1000);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.menu() == 10 && !(Boolean) Game.get("inGame"), 10000);
        assertEquals(1, ((byte[]) Game.get("saveData"))[6]);

        Game.press(Game.FIRE); // "Try again?": yes
        Game.waitFor(() -> Game.num("gameState") == 2, 20000);
        int left = Game.num("levelTimeLeft");
        Thread.sleep(2500);
        assertTrue(Game.num("levelTimeLeft") < left);
    }
}
