import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PowerUpTest {
    @Test
    public void openNeedsAFullChargeAndOpensOnlyALock() throws Exception {
        Game.toMainMenu();
        Game.startBoardLevel(6); // board level 5, the first with the open power-up
        Game.press(49); // '1' without charge: how much is missing is shown
        assertTrue((Boolean) Game.get("messageBoxShown"));
        assertFalse((Boolean) Game.get("openModeActive"));
        Game.press(Game.FIRE);
        Game.waitFor(() -> !(Boolean) Game.get("messageBoxShown"), 3000);

        Game.set("openCharge", 20);
        Game.press(49);
        assertTrue((Boolean) Game.get("openModeActive"));
        assertEquals(0, Game.num("openCharge"));
        int col = Game.num("cursorCol");
        int row = Game.num("cursorRow");
        Game.press(Game.FIRE); // on floor: stays armed
        assertTrue((Boolean) Game.get("openModeActive"));
        for (; col < 8; col++) {
            Game.press(Game.RIGHT);
        }
        for (; row < 10; row++) {
            Game.press(Game.DOWN);
        }
        assertTrue(Game.lock(8, 10));
        Game.press(Game.FIRE);
        assertFalse(Game.lock(8, 10));
        assertEquals(1, Game.num("opensUsed"));
        assertFalse((Boolean) Game.get("openModeActive"));
    }
}
