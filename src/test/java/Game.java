import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Test helper: runs GameMidlet in MicroEmulator's headless mode and reaches GameScreen's statics. */
final class Game {
    private Game() {
    }

    /** Starts the emulator device only, with no MIDlet. */
    static void device() {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader"});
    }

    /** Starts the real GameMidlet and waits for its canvas. */
    static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
        waitFor(() -> get("instance") != null, 10000);
    }

    static Object get(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(String name, Object... args) {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(get("instance"), args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Presses and releases a raw MIDP key code on the canvas, as the host does. */
    static void press(int keyCode) throws InterruptedException {
        GameScreen screen = (GameScreen) get("instance");
        screen.keyPressed(keyCode);
        Thread.sleep(120);
        screen.keyReleased(keyCode);
        Thread.sleep(120);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }
}
