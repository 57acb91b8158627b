/*
 * Runs the emulated MIDlet on a daemon thread and inspects and drives GameScreen only through
 * reflection on its fields and methods. Tests read state with get, change it with set, invoke
 * private methods with call and send keys with press. The wait helpers poll those fields every 50
 * ms until a condition holds, or raise an AssertionError naming the current mode. Menu helpers
 * find items by the ids in itemMenuIds and step the cursor to them, so no test depends on screen
 * coordinates.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.BeforeClass;

/**
 * Starts GameMidlet in MicroEmulator's headless 240x320 device inside the test JVM (one game per
 * JVM: surefire forks a new JVM for each test class) and drives it the way a player does.
 */
public abstract class GameTestBase {
    /**
     * These are raw key codes handed straight to keyPressed. POUND and STAR are the character
     * codes of '#' and '*'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int POUND = 35, STAR = 42;

    @BeforeClass
    public static void startGame() throws Exception {
        startHost();
        // Allows twenty seconds, longer than the other waits, because this wait also covers the
        // emulator starting up.
        waitFor("the game thread", () -> get("canvasInstance") != null && (Integer) get("threadState") == 4, 20000);
    }

    static void startHost() {
        // Set before the emulator starts so that AWT never tries to open a window.
        System.setProperty("java.awt.headless", "true");
        // Runs the emulator on its own thread so the test thread stays free to poll and press
        // keys. The system class loader lets Class.forName in these helpers resolve the same
        // GameScreen class that the game runs.
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {
                "--device", "org/microemu/device/large/device.xml", "--appclassloader", "system",
                "--propertiesjad", "target/game-1.0.0.jad", "GameMidlet"}));
        // A daemon thread lets the JVM exit when the tests finish, even though the emulator thread
        // is still running.
        host.setDaemon(true);
        host.start();
    }

    static Field field(String name) throws Exception {
        // Looks the field up on every access. getDeclaredField also finds private fields, and
        // setAccessible lifts their access checks.
        Field f = Class.forName("GameScreen").getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) {
        try {
            // A null target works here only because every field read this way is static.
            return field(name).get(null);
        } catch (Exception e) {
            // Wraps reflection failures, including a misspelt field name, so tests need not
            // declare them.
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int mode() {
        return (Integer) get("currentMode");
    }

    static int[] stats() {
        return (int[]) get("stats");
    }

    /** Calls one of GameScreen's own methods, found by name and argument count. */
    static Object call(String name, Object... args) {
        try {
            for (Method m : Class.forName("GameScreen").getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    // The first method with a matching name and parameter count wins. Static
                    // methods get a null target, instance methods get the running canvas, and
                    // primitive arguments travel boxed through invoke.
                    return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : get("canvasInstance"), args);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Reached only when no method matched, which keeps it apart from an exception thrown by
        // the method itself.
        throw new IllegalArgumentException(name);
    }

    /** Holds a key for a few frames, as a finger does, then lets it go. */
    static void press(int keyCode) throws Exception {
        Object canvas = get("canvasInstance");
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
        // Sleeping 150 ms before and after the release gives the game loop time to see the key
        // held, then to see it gone.
        Thread.sleep(150);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, keyCode);
        Thread.sleep(150);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Checks first, so a condition that already holds returns without sleeping.
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (mode " + get("currentMode") + ")");
            }
            Thread.sleep(50);
        }
    }

    static void waitMode(int mode) throws Exception {
        waitFor("mode " + mode, () -> mode() == mode, 15000);
    }

    /** Waits until a menu loop shows a menu holding an item with this id. */
    static void waitMenuWith(int id) throws Exception {
        waitFor("a menu with item " + id, () -> {
            // Reads the fields afresh on every poll because the game thread changes them.
            short[] types = (short[]) get("itemMenuIds");
            int count = (Integer) get("menuItemCount");
            // Bounds the loop by both the count and the array length, and tolerates a null array
            // before any menu exists.
            for (int i = 0; types != null && i < count && i < types.length; i++) {
                // A menu that is closing can still hold its items, so closeRequested must be false
                // as well.
                if (types[i] == id && !(Boolean) get("closeRequested")) return true;
            }
            return false;
        }, 15000);
        // The list slides in and the menu loop takes its first turn.
        Thread.sleep(300);
    }

    /** Moves the menu cursor to the item with this id and confirms it. */
    static void choose(int id) throws Exception {
        waitMenuWith(id);
        short[] types = (short[]) get("itemMenuIds");
        // The search cannot run off the array because waitMenuWith above has already seen this id
        // among the items.
        int target = 0;
        while (types[target] != id) target++;
        while ((Integer) get("cursorIndex") != target) {
            // Steps one row at a time toward the target and rereads the cursor after each press.
            // For example, with the cursor on 0 and the target on 2, it presses DOWN twice.
            press((Integer) get("cursorIndex") < target ? DOWN : UP);
        }
        press(FIRE);
    }

    /** Chooses, in the menu on screen, the item whose label is the text with this id. */
    static void chooseLabel(int textId) throws Exception {
        // Labels are compared as char arrays from getText, the same form that itemNames holds.
        char[] label = (char[]) call("getText", textId);
        waitFor("a menu item labelled " + textId, () -> {
            char[][] names = (char[][]) get("itemNames");
            int count = (Integer) get("menuItemCount");
            for (int i = 0; names != null && i < count; i++) {
                if (java.util.Arrays.equals(names[i], label)) return true;
            }
            return false;
        }, 15000);
        char[][] names = (char[][]) get("itemNames");
        int i = 0;
        while (!java.util.Arrays.equals(names[i], label)) i++;
        // Turns the label's position into its menu id, then lets choose move the cursor.
        choose(((short[]) get("itemMenuIds"))[i]);
    }

    /** Makes this many of the game's 5637 ms ticks pass, by moving its last update time back. */
    static void passTicks(int ticks) {
        set("lastUpdateTime", (Long) get("lastUpdateTime") - ticks * 5637L);
    }

    /** Waits for a text dialog (mode 4) and pages through it to its end. */
    static void dismissDialog() throws Exception {
        waitMode(4);
        dismissDialogs();
    }

    /** Pages through every dialog that comes up until the screen stays without one. */
    static void dismissDialogs() throws Exception {
        // Runs at most 60 rounds. Each round either pages once with fire, or waits 400 ms and
        // returns if no dialog has come up, so a dialog that follows another is still caught.
        for (int i = 0; i < 60; i++) {
            if (mode() == 4) {
                press(FIRE);
            } else {
                Thread.sleep(400);
                if (mode() != 4) return;
            }
        }
    }

    /** From the main menu: a new game without the tutorial, on the game screen. */
    static void newGame() throws Exception {
        // Item 1 is new game, and item 1 of the question that follows declines the tutorial.
        choose(1);
        waitFor("the tutorial question", () -> mode() == 7, 15000);
        choose(1);
        waitMode(3);
    }

    /** From a fresh start: splash, loading, the first-run sound question (answered yes), main menu. */
    static void toMainMenu() throws Exception {
        waitMode(0);
        // Fire leaves the splash, and loading runs before the sound question.
        press(FIRE);
        waitFor("the first-run question", () -> mode() == 7, 20000);
        choose(0);
        // Waiting for exit, item 9, marks the main menu as shown.
        waitMenuWith(9);
    }
}
