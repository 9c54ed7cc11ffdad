/*
 * Plays board level 9 to its exit, then pages through the results, any earned cards and the
 * world-complete message to reach the world picker. Both the save bytes and the picker are
 * checked, so world 0 opens its finished row list while world 1 starts its first scene.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldUnlockTest {
    @Test
    public void finishingTheLastRowShowsItsRecordAndUnlocksTheNextWorldFromItsFirstRow() throws Exception {
        Game.toMainMenu();
        Game.startBoardLevel(9);
        Game.reachExit(false);
        byte[] options = (byte[]) Game.get("saveData");
        // Reaching the exit must have written save bytes 5 and 6 before any result page is turned.
        assertEquals(1, options[5]);
        assertEquals(0, options[6]);
        Game.turnResultPage();
        Game.waitFor(() -> Game.menu() == 6, 5000);
        // The score saved for world 0, row 9 must equal the result shown, and the two stat fields
        // must have the same size.
        assertEquals(Game.num("resultScore"), Game.call("readBestScore", 0, 9));
        assertEquals(Game.call("statFieldSize", 5), Game.call("statFieldSize", 6)); // Best shows that first record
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
        Game.closeMessage();
        // The picker may already sit on world 1 after unlocking, so LEFT is pressed only then, and
        // each wait also requires the slide to stop before FIRE.
        if (Game.num("selectedWorld") == 1) {
            Game.press(Game.LEFT);
        }
        Game.waitFor(() -> Game.num("selectedWorld") == 0 && Game.num("pickerSliding") == 0, 5000);
        Game.press(Game.FIRE); // world 0's rows, all done
        Game.waitFor(() -> Game.menu() == 8, 5000);
        Game.press(Game.BACK);
        Game.waitFor(() -> Game.menu() == 16, 5000);
        Game.press(Game.RIGHT);
        Game.waitFor(() -> Game.num("selectedWorld") == 1 && Game.num("pickerSliding") == 0, 5000);
        Game.press(Game.FIRE); // world 1 starts at its first row, the hidden-object scene
        Game.waitFor(() -> (Boolean) Game.get("inGame"), 20000);
        // Starting world 1 must have set save byte 4 to 5 and byte 8 to 0.
        assertEquals(5, options[4]);
        assertEquals(0, options[8]);
        Game.waitFor(() -> Game.num("gameState") == 1, 20000);
    }
}
