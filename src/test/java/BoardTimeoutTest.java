import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class BoardTimeoutTest {
    @Test
    public void runningOutOfTimeLosesTheLevel() throws Exception {
        Game.toMainMenu();
        Game.startBoardLevel();
        Game.set("levelTimeLeft", 1500);
        Game.waitFor(() -> Game.num("gameState") == 13, 15000);
        assertFalse((Boolean) Game.get("exitReached"));
        Thread.sleep(1000);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.menu() == 10 && !(Boolean) Game.get("inGame"), 10000);
        assertEquals(1, ((byte[]) Game.get("saveData"))[6]);
    }
}
