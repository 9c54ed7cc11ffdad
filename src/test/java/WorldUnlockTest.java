import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WorldUnlockTest {
    @Test
    public void finishingTheLastRowUnlocksTheNextWorld() throws Exception {
        Game.toMainMenu();
        Game.startBoardLevel(9);
        Game.reachExit();
        byte[] options = (byte[]) Game.get("saveData");
        assertEquals(1, options[5]);
        assertEquals(0, options[6]);
        Game.turnResultPage();
        Game.waitFor(() -> Game.menu() == 6, 5000);
        Game.turnResultPage();
        Game.waitFor(() -> Game.menu() == 16, 5000);
        assertEquals(1, Game.num("unlockedWorld"));
    }
}
