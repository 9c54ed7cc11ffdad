import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Name order: a returns to the main menu that b starts from.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    /**
     * Static and never cleared, so the size check in a counts every vibrate since the proxy was
     * installed.
     */
    private static final List<Object> vibrations = new ArrayList<>();

    @BeforeClass
    public static void menu() throws Exception {
        Game.toMainMenu();
        // the emulator's device, with every vibrate call it gets written down
        Device device = DeviceFactory.getDevice();
        // Installed after the main menu is reached, so vibrations during start-up are not counted;
        // every call still reaches the real device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add(args[0]);
                    }
                    return method.invoke(device, args);
                }));
    }

    @Test
    public void a_vibrationIsGivenOnlyWhileItIsOn() throws Exception {
        Game.choose(1); // options
        Game.choose(1); // vibration off
        assertEquals(0, ((byte[]) Game.get("saveData"))[1]);
        Game.choose(1); // on again: the game vibrates once to show it
        assertEquals(1, ((byte[]) Game.get("saveData"))[1]);
        assertEquals(1, vibrations.size());
        // The single call passes 150; turning vibration off gave none.
        assertEquals(150, vibrations.get(0));
        Game.press(Game.BACK);
        Game.waitFor(() -> Game.menu() == 0, 5000);
    }

    @Test
    public void b_soundPlaysOnlyWhileItIsOn() throws Exception {
        Game.startBoardLevel();
        // Sound 9 is the level music, the same that must come back after unmuting.
        assertEquals(9, Game.num("currentSound"));
        assertNotNull(Game.get("player"));
        assertNotNull(Game.get("volumeControl")); // MicroEmulator's control keeps no level to read back

        Game.press(Game.BACK);
        Game.choose(1); // options
        Game.press(Game.FIRE); // the sound bar: select mutes
        assertEquals(0, ((byte[]) Game.get("saveData"))[0]);
        // Muting releases the player instead of pausing it.
        assertNull(Game.get("player"));
        Game.press(Game.BACK);
        Game.choose(0); // continue: the level music stays off
        Game.waitFor(() -> (Boolean) Game.get("inGame"), 5000);
        // Waits so that music restarted late would still be caught.
        Thread.sleep(500);
        assertNull(Game.get("player"));

        Game.press(Game.BACK);
        Game.choose(1);
        Game.press(Game.RIGHT); // the bar up to 8: sound on again, the level music restarts
        assertEquals(8, ((byte[]) Game.get("saveData"))[2]);
        // the game thread saves the options before it starts the music
        Game.waitFor(() -> Game.get("player") != null && Game.num("currentSound") == 9, 5000);
    }
}
