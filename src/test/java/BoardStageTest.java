import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardStageTest {
    @BeforeClass
    public static void play() throws Exception {
        Game.toMainMenu();
        Game.startBoardLevel();
    }

    private static int openCells() {
        int open = 0;
        for (byte type : (byte[]) Game.get("mapTileTypes")) {
            open += type == 2 ? 1 : 0;
        }
        return open;
    }

    @Test
    public void a_chainOfTwoScoresNothing() throws Exception {
        Game.chain(2);
        Thread.sleep(1000);
        assertEquals(0, Game.num("blocksCleared"));
        assertEquals(0, Game.num("score"));
        assertEquals(2, Game.num("gameState"));
    }

    @Test
    public void b_chainsOfThreeScoreOpenTheMapAndReachingTheExitCompletesTheLevel() throws Exception {
        int open = openCells();
        Game.chain(3);
        Game.waitFor(() -> Game.num("blocksCleared") == 3, 5000);
        assertTrue(Game.num("score") > 0);
        Game.waitFor(() -> openCells() > open, 5000);
        Game.reachExit();
        byte[] options = (byte[]) Game.get("saveData");
        assertTrue(((options[32] & 255) << 24 | (options[33] & 255) << 16 | (options[34] & 255) << 8 | options[35] & 255) > 0);
        assertEquals(2, options[6]);
    }

    @Test
    public void c_resultPagesShowTheFiguresThenTheRowScreenShowsTheRecord() throws Exception {
        assertTrue(Game.num("resultScore") > 0);
        Game.press(Game.FIRE); // reveals the figures
        assertEquals(4, Game.num("statRevealIndex"));
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.menu() == 6, 5000);
        Game.turnResultPage();
        Game.waitFor(() -> Game.menu() == 8, 5000);
        assertEquals(Game.num("resultScore"), Game.call("readBestScore", 0, 1));
        assertEquals(2, Game.num("reachedRow"));
    }
}
