/*
 * Opens the help and about screens from the main menu and checks that help pages turn both ways
 * and that the about text scrolls. Each test ends with back(), which waits for the main menu
 * again, so either test can run first after the one setup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScreensTest {
    @BeforeClass
    public static void menu() throws Exception {
        Game.toMainMenu();
    }

    /**
     * Returns to the main menu and waits up to five seconds for it.
     */
    private static void back() throws Exception {
        Game.press(Game.BACK);
        Game.waitFor(() -> Game.menu() == 0, 5000);
    }

    @Test
    public void helpPagesTurn() throws Exception {
        Game.choose(2);
        assertEquals(12, Game.menu());
        String title = (String) Game.get("screenTitle");
        Game.press(Game.RIGHT);
        Game.waitFor(() -> Game.num("helpPage") == 1, 5000);
        assertNotEquals(title, Game.get("screenTitle"));
        // The slide started by the first turn has to finish before LEFT is pressed.
        Game.waitFor(() -> !(Boolean) Game.get("slideActive"), 5000);
        Game.press(Game.LEFT);
        Game.waitFor(() -> Game.num("helpPage") == 0, 5000);
        back();
    }

    @Test
    public void aboutPageScrolls() throws Exception {
        Game.choose(4);
        assertEquals(3, Game.menu());
        assertTrue(Game.num("scrollLineCount") > 1);
        Game.press(Game.DOWN);
        // Scrolling may move either the top line or the text offset, so either counter above 0
        // passes.
        Game.waitFor(() -> Game.num("topLine") > 0 || Game.num("textScroll") > 0, 5000);
        back();
    }
}
