import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;

/** Test helper: runs GameMidlet in MicroEmulator's headless mode and reaches GameScreen's statics. */
final class Game {
    /** GameScreen as the running MIDlet's class loader loaded it. */
    private static Class<?> screen = GameScreen.class;

    private Game() {
    }

    /** Starts the emulator device only, with no MIDlet. */
    static void device() {
        org.microemu.app.Headless.main(new String[0]);
    }

    /** Starts the real GameMidlet and waits for its canvas. */
    static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"GameMidlet"});
        // Null accepts any MIDlet as the one to attach to.
        attach(null);
    }

    /** Starts GameMidlet again in the same emulator, as a new MIDlet with fresh classes. */
    static void restart() throws Exception {
        // Remembered so attach waits for a different MIDlet.
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        // Common keeps its instance in a private static field.
        Field common = org.microemu.app.Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        ((org.microemu.app.Common) common.get(null)).initMIDlet(true);
        attach(old);
    }

    private static void attach(MIDlet old) throws Exception {
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != old, 10000);
        // Loaded through the MIDlet's own loader: GameScreen from the test loader would be another
        // class with its own statics.
        screen = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameScreen");
        waitFor(() -> get("instance") != null, 10000);
    }

    static Object get(String name) {
        try {
            // Looks only in GameScreen itself, not its superclasses, unlike call.
            Field f = screen.getDeclaredField(name);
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
            Field f = screen.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(String name, Object... args) {
        for (Class<?> c = screen; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first method with the name and argument count wins; overloads differing only
                // in types are not told apart.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(get("instance"), args);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Starts the game, accepts the first-run sound question and waits for the main menu. */
    static void toMainMenu() throws Exception {
        start();
        // The first-run sound question uses the confirm box; FIRE answers yes.
        waitFor(() -> (Boolean) get("confirmShowing"), 20000);
        press(FIRE);
        waitFor(() -> !(Boolean) get("splashShowing") && menu() == 0, 20000);
        Thread.sleep(1000); // the menu settles before the first key
    }

    /** The menu or screen on top of the menu stack. */
    static int menu() {
        int depth = num("menuDepth");
        // A depth of -1 means an empty stack.
        return depth < 0 ? -1 : ((int[]) get("menuStack"))[depth];
    }

    /** Moves the cursor of the current list to item position n and selects it. */
    static void choose(int n) throws Exception {
        // Gives up after ten DOWN presses.
        for (int i = 0; num("menuCursor") != n; i++) {
            if (i == 10) {
                throw new AssertionError("no item " + n + " in menu " + menu());
            }
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the main menu, with row 1 of world 0 reached, starts that board level and waits for play. */
    static void startBoardLevel() throws Exception {
        startBoardLevel(1);
    }

    /** From the main menu, with the given row of world 0 reached, starts its board level. */
    static void startBoardLevel(int row) throws Exception {
        byte[] options = (byte[]) get("saveData");
        // Writes straight into the game's live save array.
        options[6] = (byte) row; // reached row
        options[9] = 1; // row kind: board
        // A new level starts the count of scoring chains.
        moves = 0;
        choose(0);
        waitFor(() -> menu() == 16, 5000);
        closeMessage();
        press(FIRE);
        waitFor(() -> menu() == 8, 5000);
        // The row screen's hint appears only on row 1.
        if (row == 1) {
            closeMessage(); // the row screen's one-time hint
        }
        press(FIRE);
        closeMessage();
        waitFor(() -> num("gameState") == 2, 20000);
    }

    /** Waits for the one-time hint box and closes it. */
    static void closeMessage() throws Exception {
        waitFor(() -> (Boolean) get("messageBoxShown"), 10000);
        press(FIRE);
        waitFor(() -> !(Boolean) get("messageBoxShown"), 5000);
    }

    /**
     * Chains n blocks of one colour in a straight line: moves the cursor to the nearest such run of
     * plain blocks, presses fire, walks along it and presses fire again.
     */
    static void chain(int n) throws Exception {
        int[] cells = (int[]) get("regionCells");
        int cols = num("regionCols");
        int rows = num("regionRows");
        int col = num("cursorCol");
        int row = num("cursorRow");
        int best = -1;
        int bestDown = 0;
        int bestDistance = Integer.MAX_VALUE;
        // Starts at row 1 and column 1 and stops before the last column, skipping the border.
        for (int r = 1; r < rows; r++) {
            for (int c = 1; c < cols - 1; c++) {
                for (int down = 0; down < 2; down++) {
                    boolean ok = true;
                    for (int k = 0; k < n && ok; k++) {
                        int cc = c + k * (1 - down);
                        int rr = r + k * down;
                        // Blocks need equal whole cell values, nonzero bits under mask 120, and no
                        // lock.
                        ok = cc < cols - 1 && rr < rows && (cells[rr * cols + cc] & 120) != 0
                                && cells[rr * cols + cc] == cells[r * cols + c] && !lock(new int[] {cc + num("regionCol"), rr + num("regionRow")});
                    }
                    int distance = Math.abs(c - col) + Math.abs(r - row);
                    // The nearest start by Manhattan distance from the cursor; ties keep the first
                    // found.
                    if (ok && distance < bestDistance) {
                        best = r * cols + c;
                        bestDown = down;
                        bestDistance = distance;
                    }
                }
            }
        }
        if (best < 0) {
            throw new AssertionError("no run of " + n);
        }
        int[][] path = new int[n][];
        for (int k = 0; k < n; k++) {
            // down 0 walks right along a row, down 1 walks down a column.
            path[k] = new int[] {best % cols + k * (1 - bestDown), best / cols + k * bestDown};
        }
        walk(path);
    }

    /** Scoring chains made by these helpers since the board level started. */
    static int moves;

    /** Presses fire to close the chain being drawn, counting it when it scores. */
    static void closeChain() throws Exception {
        int score = num("score");
        press(FIRE);
        // A chain counts as a move only when the score rose.
        moves += num("score") > score ? 1 : 0;
    }

    /** Whether a chain may take the board cell at col, row: a block the cursor can reach. */
    static boolean chainable(int col, int row) {
        int cols = num("regionCols");
        // Region coordinates; isMarkable takes map coordinates, hence the offsets.
        return col > 0 && col < cols - 1 && row > 0 && row < num("regionRows") - 1
                && (Boolean) call("isMarkable", col + num("regionCol"), row + num("regionRow"));
    }

    /**
     * Chains three blocks of one colour (any colour for 0) that take in the board cell at col,
     * row, bent or straight; returns false when there are none.
     */
    static boolean chainThrough(int col, int row, int colour) throws Exception {
        int[][] path = pathThrough(col, row, colour);
        if (path != null) {
            walk(path);
        }
        return path != null;
    }

    /** Three blocks of one colour (any colour for 0) that take in the board cell at col, row, or null. */
    static int[][] pathThrough(int col, int row, int colour) {
        int[] cells = (int[]) get("regionCells");
        int cols = num("regionCols");
        int[][] steps = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        // An unchainable cell gives no steps, so null is returned.
        for (int[] a : chainable(col, row) ? steps : new int[0][]) {
            for (int[] b : steps) {
                for (int middle = 0; middle < 2; middle++) {
                    // the cell in the middle of the three, or at one end
                    int c1 = col + a[0], r1 = row + a[1];
                    int c2 = middle == 1 ? col + b[0] : c1 + b[0], r2 = middle == 1 ? row + b[1] : r1 + b[1];
                    int[][] path = middle == 1 ? new int[][] {{c1, r1}, {col, row}, {c2, r2}} : new int[][] {{col, row}, {c1, r1}, {c2, r2}};
                    // Rejects paths that return to a cell already on them; colours compare under
                    // mask 124.
                    boolean ok = !(c2 == col && r2 == row) && !(c2 == c1 && r2 == r1)
                            && (colour == 0 || (cells[row * cols + col] & 124) == colour);
                    for (int[] p : path) {
                        ok = ok && chainable(p[0], p[1]) && (cells[p[1] * cols + p[0]] & 124) == (cells[row * cols + col] & 124);
                    }
                    if (ok) {
                        return path;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Chains three blocks of one colour (any colour for 0) that run over no lock, from the left
     * of the room, so that no gate opens; returns false when there are none.
     */
    static boolean chainAway(int colour) throws Exception {
        settle();
        for (int i = 0; i < 100; i++) {
            // Scans a 10 by 10 area column by column from (1, 1), so left cells come first.
            int[][] path = pathThrough(1 + i / 10, 1 + i % 10, colour);
            for (int k = 0; path != null && k < 3; k++) {
                path = lock(new int[] {path[k][0] + num("regionCol"), path[k][1] + num("regionRow")}) ? null : path;
            }
            if (path != null) {
                walk(path);
                return true;
            }
        }
        return false;
    }

    /**
     * Chains three blocks through the cell at col, row, else through a cell below it or below a
     * neighbour, which drops new blocks around it, else the nearest three; returns false when
     * there are none.
     */
    static boolean chainNear(int col, int row) throws Exception {
        // First the cell and its two neighbours, from its row down to the bottom.
        for (int r = row; r < num("regionRows"); r++) {
            for (int c : new int[] {col, col - 1, col + 1}) {
                if (chainThrough(c, r, 0)) {
                    return true;
                }
            }
        }
        // Then rings with |dc| + |dr| = d, up to 29 cells away.
        for (int d = 1; d < 30; d++) {
            for (int c = col - d; c <= col + d; c++) {
                int dr = d - Math.abs(c - col);
                if (chainThrough(c, row - dr, 0) || dr > 0 && chainThrough(c, row + dr, 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Moves the cursor to the first cell, presses fire, moves through the others, presses fire. */
    static void walk(int[][] path) throws Exception {
        for (int i = 0; i < path.length; i++) {
            moveTo(path[i][0], path[i][1]);
            // Fire only at the first cell; moving on extends the chain, and closeChain ends it.
            if (i == 0) {
                press(FIRE);
            }
        }
        closeChain();
    }

    /** Moves the board cursor to the cell at col, row with the arrow keys, around cells it can't enter. */
    static void moveTo(int col, int row) throws Exception {
        for (int i = 0; i < 60; i++) {
            int c = num("cursorCol");
            int r = num("cursorRow");
            if (c == col && r == row) {
                return;
            }
            // Columns first, then rows.
            press(c != col ? (col < c ? LEFT : RIGHT) : row < r ? UP : DOWN);
            // When blocked with rows still to go, a vertical step tries to get round.
            if (num("cursorCol") == c && num("cursorRow") == r && r != row) {
                press(row < r ? UP : DOWN);
            }
        }
        throw new AssertionError("the cursor can't reach " + col + "," + row);
    }

    /** From the main menu on a fresh save, starts world 0's hidden-object scene and waits for play. */
    static void startScene() throws Exception {
        choose(0);
        waitFor(() -> menu() == 18, 5000);
        press(FIRE);
        closeMessage();
        press(FIRE);
        waitFor(() -> num("gameState") == 1 && (Boolean) get("inGame"), 20000);
        closeMessage();
    }

    static int field(Object object, String name) throws ReflectiveOperationException {
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(object);
    }

    /** Taps the arrows until the scene cursor lies inside actor i's box. */
    static void aimAt(int i) throws Exception {
        Object actor = ((Object[]) get("actors"))[i];
        int x = field(actor, "x");
        int y = field(actor, "y");
        int right = x + field(actor, "width");
        int bottom = y + field(actor, "height");
        for (int k = 0; k < 300; k++) {
            int cx = num("cursorBoardX");
            int cy = num("cursorBoardY");
            // Stops once the cursor is more than 2 pixels inside every edge; columns first.
            int key = cx <= x + 2 ? RIGHT : cx >= right - 2 ? LEFT : cy <= y + 2 ? DOWN : cy >= bottom - 2 ? UP : 0;
            if (key == 0) {
                return;
            }
            // Shorter holds than press, so each tap moves the cursor only a little.
            call("keyPressed", key);
            Thread.sleep(40);
            call("keyReleased", key);
            Thread.sleep(60);
        }
        throw new AssertionError("cursor did not reach actor " + i);
    }

    /** The locks of the shared board map (levels.txt, b10) as map cells, gate by gate. */
    static final int[][] GATE1 = {{44, 46}, {45, 46}, {46, 46}, {47, 46}}, DOOR = {{60, 41}},
            GATE3 = {{65, 41}, {65, 42}, {65, 43}};

    /**
     * Plays the shared board map to its exit: breaks a lock of the first gate, then the lock behind
     * the door of the second room, makes twelve moves there when twelve is set, breaks a lock of
     * the last gate, then confirms the summary and waits for the results. When the board has no
     * chain left on the way, the level is tried again and played from its start.
     */
    static void reachExit(boolean twelve) throws Exception {
        // Repeats until one run reaches the last gate without a retry.
        while (!toExit(twelve)) {
            // the board had no chain left and the level was started again: its gates are shut once more
        }
        waitFor(() -> num("gameState") == 13, 20000);
        Thread.sleep(1000);
        press(FIRE);
        waitFor(() -> menu() == 5 && !(Boolean) get("inGame"), 10000);
    }

    /** The play of reachExit up to the last gate; false when the level was tried again on the way. */
    private static boolean toExit(boolean twelve) throws Exception {
        if (!breakLocks(GATE1)) {
            return false;
        }
        // The camera reaches column 59 for the second room.
        waitFor(() -> num("regionCol") == 59 && !(Boolean) get("flinging"), 20000);
        if (!breakLocks(DOOR)) {
            return false;
        }
        // At most 40 chains, and only while the level is still being played.
        for (int tries = 0; twelve && moves < 12 && tries < 40 && playing(); tries++) {
            if (!chainAway(0)) {
                Thread.sleep(500); // no chain on the board just now: look again
                if (!chainAway(0)) { // none that keeps the gates shut, so no twelve moves on this board
                    tryAgain();
                    return false;
                }
            }
        }
        return breakLocks(GATE3);
    }

    /**
     * The player's way on from a board with no chain left: lets the level's time run out (the wait
     * shortened), answers "Try again?" with yes and waits for the new board. A level that has made
     * twelve moves is quit from the pause menu and started again from the row screen instead: its
     * time-out would earn card 50 with no page to show it, and the next level would not earn it again.
     */
    private static void tryAgain() throws Exception {
        if (moves >= 12) {
            press(BACK);
            waitFor(() -> menu() == 2 && !(Boolean) get("inGame"), 5000);
            choose(2); // quit to menu
            press(FIRE); // yes
            waitFor(() -> menu() == 0 && !(Boolean) get("gameInProgress"), 10000);
            choose(0);
            waitFor(() -> menu() == 16, 5000);
            press(FIRE);
            waitFor(() -> menu() == 8, 5000);
        } else {
            set("levelTimeLeft", 1000);
            waitFor(() -> num("gameState") == 13, 15000);
            Thread.sleep(1000);
            press(FIRE);
            waitFor(() -> menu() == 10 && !(Boolean) get("inGame"), 10000);
        }
        press(FIRE); // play the row, or "Try again?": yes
        waitFor(() -> num("gameState") == 2, 20000);
        // The new level starts the move count again.
        moves = 0;
    }

    /** Whether the level is still being played: the exit not reached, no summary shown. */
    static boolean playing() {
        return num("gameState") == 2 && !(Boolean) get("exitReached");
    }

    /**
     * Chains through and next to the given locks (map cells) until one of them is open, the level
     * has ended or the camera has left their room (a long reveal can break locks on its way). When
     * the board has no chain left, the level is tried again and false is returned.
     */
    static boolean breakLocks(int[]... locks) throws Exception {
        for (int tries = 0; tries < 80; tries++) {
            settle();
            // The first lock's column relative to the camera; outside it means the room was left.
            int col = locks[0][0] - num("regionCol");
            int row = locks[0][1] - num("regionRow");
            if (!playing() || col < 0 || col >= num("regionCols")) {
                return true;
            }
            boolean chained = false;
            for (int[] l : locks) {
                if (!lock(l)) {
                    return true;
                }
                // Once one chain is made, the other locks get none this round.
                chained = chained || chainThrough(l[0] - num("regionCol"), l[1] - num("regionRow"), 0);
            }
            if (!chained && !chainNear(col, row)) {
                Thread.sleep(500); // no chain on the board just now: look again
                if (!chainNear(col, row)) { // chainNear looks over the whole room
                    tryAgain();
                    return false;
                }
            }
        }
        throw new AssertionError("locks not broken");
    }

    /** Waits until no block falls or is missing, the reveal has stopped and the camera stands still. */
    static void settle() throws Exception {
        waitFor(() -> {
            int[] cells = (int[]) get("regionCells");
            int[] fall = (int[]) get("regionCellFall");
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] == 2 || fall[i] != 0) {
                    return false;
                }
            }
            return !(Boolean) get("flinging") && !(Boolean) get("corridorWalk") && !(Boolean) get("revealWaveRunning");
        }, 20000);
    }

    /** On a result page: the first fire shows every figure, the second turns the page. */
    static void turnResultPage() throws Exception {
        waitFor(() -> !(Boolean) get("slideActive"), 5000);
        press(FIRE);
        press(FIRE);
    }

    /** Whether the map cell at col, row is a lock (tile type 3 or 4). */
    static boolean lock(int[] cell) {
        // Map cells row-major, mapCols wide.
        int type = ((byte[]) get("mapTileTypes"))[cell[1] * num("mapCols") + cell[0]];
        return type == 3 || type == 4;
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    /** Presses and releases a raw MIDP key code on the canvas, as the host does. */
    static void press(int keyCode) throws InterruptedException {
        call("keyPressed", keyCode);
        // Holds and pauses long enough for the game thread to see the press and the release apart.
        Thread.sleep(120);
        call("keyReleased", keyCode);
        Thread.sleep(120);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The check runs at least once and is polled every 50 ms; its exceptions propagate.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }
}
