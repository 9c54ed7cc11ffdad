import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldUnlockTest {
    @Test
    public void finishingTheLastRowUnlocksTheNextWorld() throws Exception {
        Game.toMainMenu();
        Game.startBoardLevel(9);
        Game.reachExit(false);
        byte[] options = (byte[]) Game.get("saveData");
        assertEquals(1, options[5]);
        assertEquals(0, options[6]);
        Game.turnResultPage();
        Game.waitFor(() -> Game.menu() == 6, 5000);
        Game.turnResultPage();
        Game.waitFor(() -> Game.menu() == 16 || Game.menu() == 7, 5000);
        while (Game.menu() == 7) { // cards earned on the way
            Game.waitFor(() -> !(Boolean) Game.get("slideActive"), 5000);
            Game.press(Game.FIRE);
            Game.waitFor(() -> Game.menu() != 7 || !(Boolean) Game.get("slideActive"), 5000);
        }
        assertEquals(16, Game.menu());
        assertEquals(1, Game.num("unlockedWorld"));
        Game.waitFor(() -> (Boolean) Game.get("messageBoxShown"), 5000);
        assertTrue(((String) Game.get("messageText")).startsWith("World 1 done!"));
    }
}
