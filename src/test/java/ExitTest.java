/*
 * Checks the quit prompt: Back on the main menu shows it and a second Back dismisses it, while
 * item 5 shows it again and Fire ends the game thread and clears its field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksThenClosesTheMidlet() throws Exception {
        Game.toMainMenu();
        Game.press(Game.BACK);
        assertTrue((Boolean) Game.get("confirmShowing"));
        Game.press(Game.BACK); // no
        assertFalse((Boolean) Game.get("confirmShowing"));
        assertEquals(0, Game.menu());

        Game.choose(5);
        assertTrue((Boolean) Game.get("confirmShowing"));
        // Taken before the yes, so the thread can still be joined after the field is cleared.
        Thread gameThread = (Thread) Game.get("gameThread");
        Game.press(Game.FIRE); // yes
        gameThread.join(5000);
        assertFalse(gameThread.isAlive());
        assertNull(Game.get("gameThread"));
    }
}
