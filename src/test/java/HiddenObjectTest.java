/*
 * Runs one started scene through a hint and then through finding every object and hitting the
 * target, checking the state and save bytes the game ends with. The scene is started once for the
 * class, and name order runs the hint test first, so the second test works on the same scene.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HiddenObjectTest {
    @BeforeClass
    public static void play() throws Exception {
        Game.toMainMenu();
        Game.startScene();
    }

    @Test
    public void a_hintMarksAnUnfoundObjectAndItsTextShowsOnce() throws Exception {
        // Precondition: the bit worth 2 in the save integer read at 16 is set before the hint is
        // asked for.
        assertTrue(((Integer) Game.call("readSaveInt", 16) & 2) != 0);
        Game.press(-6);
        Game.waitFor(() -> (Boolean) Game.get("hintActive"), 3000);
        Object first = ((Object[]) Game.get("actors"))[0];
        // The hint has to land on the first actor, compared by its x.
        assertEquals(Game.field(first, "x"), Game.num("hintTargetX"));
        Thread.sleep(1000);
        assertFalse((Boolean) Game.get("messageBoxShown"));
    }

    @Test
    public void b_findingEveryObjectAndHittingTheTargetEndsTheStage() throws Exception {
        int count = Game.num("objectCount");
        for (int i = 0; i < count; i++) {
            Game.aimAt(i);
            Game.press(Game.FIRE);
            // Each hit leaves one fewer, so with count 4 the wait after i = 0 expects 3. The value
            // sits in its own local because the lambda can only capture effectively final
            // variables, and i is not one.
            int left = count - 1 - i;
            Game.waitFor(() -> Game.num("objectsLeft") == left && !(Boolean) Game.get("flightActive"), 5000);
        }
        Game.closeMessage();
        Game.aimAt(count + 2);
        Game.waitFor(() -> (Boolean) Game.get("targetInRange"), 2000);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.num("gameState") == 10, 10000);
        Thread.sleep(1000);
        Game.press(Game.FIRE);
        Game.waitFor(() -> !(Boolean) Game.get("inGame"), 10000);
        Game.closeMessage();
        assertFalse((Boolean) Game.get("gameInProgress"));
        assertEquals(8, Game.menu());
        assertEquals(1, ((byte[]) Game.get("saveData"))[6]);
    }
}
