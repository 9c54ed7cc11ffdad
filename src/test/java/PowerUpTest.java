/*
 * Plays a board level until the open power-up is charged, then checks that arming it needs that
 * charge and spends it. It also checks that the armed power-up is used only on a locked cell of a
 * gate or door. The charge comes from chains that leave every gate shut, and the lock is picked
 * from the three gate lists after they are turned into region coordinates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PowerUpTest {
    @Test
    public void openIsChargedByGreenBlocksThenOpensOnlyALock() throws Exception {
        Game.toMainMenu();
        Game.startBoardLevel(6); // board level 5, the first with the open power-up
        Game.press(49); // '1' without charge: how much is missing is shown
        assertTrue((Boolean) Game.get("messageBoxShown"));
        assertFalse((Boolean) Game.get("openModeActive"));
        Game.press(Game.FIRE);
        Game.waitFor(() -> !(Boolean) Game.get("messageBoxShown"), 3000);

        // chains that open no gate, green where there are
        for (int i = 0; i < 60 && Game.num("openCharge") < 20; i++) {
            // chainAway(16) is tried first and chainAway(0) only when that returns false; the loop
            // ends at a charge of 20 or after 60 rounds.
            if (!Game.chainAway(16)) {
                Game.chainAway(0);
            }
        }
        Game.settle();
        assertFalse((Boolean) Game.get("exitReached"));
        Game.press(49);
        assertTrue((Boolean) Game.get("openModeActive"));
        assertEquals(0, Game.num("openCharge"));
        Game.moveTo(5, 9); // the start, open floor
        Game.press(Game.FIRE); // not on a lock: stays armed
        assertTrue((Boolean) Game.get("openModeActive"));
        int[] lock = null;
        for (int[][] gate : new int[][][] {Game.GATE1, Game.DOOR, Game.GATE3}) {
            for (int[] l : gate) {
                int col = l[0] - Game.num("regionCol");
                int row = l[1] - Game.num("regionRow");
                // Keeps the first cell that is still locked and strictly inside columns and rows 1
                // to 10 of the region. For example, a lock at 14,3 with the region at 10,0 gives
                // 4,3 and qualifies, and no later match replaces it.
                lock = lock == null && col > 0 && col < 11 && row > 0 && row < 11 && Game.lock(l) ? l : lock;
            }
        }
        // Precondition: at least one such lock exists; its cell is turned back into region
        // coordinates to step onto it.
        Game.moveTo(lock[0] - Game.num("regionCol"), lock[1] - Game.num("regionRow"));
        Game.press(Game.FIRE);
        assertFalse(Game.lock(lock));
        assertEquals(1, Game.num("opensUsed"));
        assertFalse((Boolean) Game.get("openModeActive"));
    }
}
