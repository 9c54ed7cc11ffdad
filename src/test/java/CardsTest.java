import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CardsTest {
    @Test
    public void galleryShowsUnlockedCardsAsUnlocked() throws Exception {
        Game.toMainMenu();
        ((byte[]) Game.get("saveData"))[15] = 2; // card 2 unlocked
        Game.choose(3);
        assertEquals(17, Game.menu());
        String[] texts = (String[]) Game.get("texts");
        assertTrue(((String) Game.get("screenTitle")).endsWith(" 1/14"));
        assertEquals(texts[36], Game.get("layoutText"));
        Game.press(Game.RIGHT);
        Game.waitFor(() -> Game.num("cardIndex") == 1, 5000);
        assertTrue(((String) Game.get("screenTitle")).endsWith(" 2/14"));
        assertEquals(texts[51], Game.get("layoutText"));
        Game.waitFor(() -> !(Boolean) Game.get("slideActive"), 5000);
        Game.press(Game.RIGHT);
        Game.waitFor(() -> Game.num("cardIndex") == 2, 5000);
        assertEquals(texts[38], Game.get("layoutText"));
    }
}
