/*
 * Plays one board level through in stages inside a single emulator session, from the first chains
 * to the result pages and the gallery. The tests run in name order, and each starts from the state
 * the previous one left. A failure early on therefore leaves the later tests on the wrong screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardStageTest {
    /**
     * Starts the game and the board level once for all five tests.
     */
    @BeforeClass
    public static void play() throws Exception {
        Game.toMainMenu();
        Game.startBoardLevel();
    }

    /**
     * Counts map cells of tile type 2, which the tests use to see the reveal spread.
     */
    private static int openCells() {
        int open = 0;
        for (byte type : (byte[]) Game.get("mapTileTypes")) {
            open += type == 2 ? 1 : 0;
        }
        return open;
    }

    @Test
    public void a_chainOfTwoScoresNothing() throws Exception {
        // Two blocks are not enough: after a second nothing is cleared or scored, and the game
        // state stays 2.
        Game.chain(2);
        Thread.sleep(1000);
        assertEquals(0, Game.num("blocksCleared"));
        assertEquals(0, Game.num("score"));
        assertEquals(2, Game.num("gameState"));
    }

    @Test
    public void b_locksStopTheRevealUntilChainsBreakThem() throws Exception {
        int open = openCells();
        Game.chain(3);
        Game.waitFor(() -> Game.num("blocksCleared") == 3, 5000);
        assertTrue(Game.num("score") > 0);
        Game.waitFor(() -> openCells() > open, 5000);
        // Lets the reveal run on until the locks stop it before the count is taken.
        Thread.sleep(3000);
        int pocket = openCells();
        assertTrue(Game.lock(Game.GATE1[0]) && Game.lock(Game.GATE1[1]) && Game.lock(Game.GATE1[2])); // the first gate still shut
        while (!Game.breakLocks(Game.GATE1)) {
            // the board had no chain left and the level was started again: its gate is shut once more
        }
        Game.waitFor(() -> openCells() > pocket, 5000);
    }

    @Test
    public void c_breakingTheLocksOnTheWayToTheExitThroughTheSecondRoomCompletesTheLevel() throws Exception {
        Game.reachExit(true);
        byte[] options = (byte[]) Game.get("saveData");
        // Save bytes 32..35, read as one big-endian int, must be positive, and byte 6, the reached
        // row, has moved from 1 to 2.
        assertTrue(((options[32] & 255) << 24 | (options[33] & 255) << 16 | (options[34] & 255) << 8 | options[35] & 255) > 0);
        assertEquals(2, options[6]);
    }

    @Test
    public void d_resultPagesShowTheMovesMadeThenTheNewCardsThenTheRowScreenWithTheRecord() throws Exception {
        assertTrue(Game.num("resultScore") > 0);
        Game.press(Game.FIRE); // reveals the figures
        assertEquals(4, Game.num("statRevealIndex"));
        assertEquals(Game.moves, Game.num("resultMoves"));
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.menu() == 6, 5000);
        Game.turnResultPage();
        Game.waitFor(() -> Game.menu() == 7, 5000);
        String[] texts = (String[]) Game.get("texts");
        List<Object> cards = new ArrayList<>();
        // Reads each card page only after its slide has stopped, and waits again after each press.
        while (Game.menu() == 7) {
            Game.waitFor(() -> !(Boolean) Game.get("slideActive"), 5000);
            cards.add(Game.get("layoutText"));
            Game.press(Game.FIRE);
            Game.waitFor(() -> Game.menu() != 7 || !(Boolean) Game.get("slideActive"), 5000);
        }
        assertTrue(cards.contains(texts[50])); // twelve moves made
        assertEquals(8, Game.menu());
        // readBestScore(0, 1) must return this result's score.
        assertEquals(Game.num("resultScore"), Game.call("readBestScore", 0, 1));
        assertEquals(2, Game.num("reachedRow"));
    }

    @Test
    public void e_theGalleryShowsTheEarnedCardUnlocked() throws Exception {
        Game.press(Game.BACK);
        Game.waitFor(() -> Game.menu() == 16, 5000);
        Game.press(Game.BACK);
        Game.waitFor(() -> Game.menu() == 0, 5000);
        // Main menu item 3 opens the gallery, menu 17.
        Game.choose(3);
        assertEquals(17, Game.menu());
        assertEquals(((String[]) Game.get("texts"))[50], Game.get("layoutText")); // the first card, unlocked
    }
}
