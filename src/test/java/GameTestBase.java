import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts the game once per JVM under MicroEmulator without a window; keys, waits and field access. */
public abstract class GameTestBase {
    /**
     * 18 frames a second, about 55 ms each.
     */
    public static final int FRAME = 1000 / 18;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    @BeforeClass
    public static void startGame() {
        // The game is started only once per JVM. Later test classes carry on from whatever screen
        // the earlier ones left.
        if (Main.instance == null) {
            // startApp runs inside main() and returns; the game runs in GameScreen2's own thread.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "320", "240",
                    "Main", "--propertiesjad", "target/crates.jad"});
        }
        // The game thread makes GameScreen2 after main returns, so this waits for it.
        waitFor(() -> get(GameScreen2.class, "instance") != null, 10000);
    }

    public static GameScreen2 game() {
        return (GameScreen2) get(GameScreen2.class, "instance");
    }

    /** The menu shown, or null (in play). */
    public static ListMenu menu() {
        return (ListMenu) get(game(), "currentScreen");
    }

    public static int hintMode() {
        ListMenu m = menu();
        // -99 stands for no menu shown, so it never matches a real hint mode.
        return m == null ? -99 : m.hintMode;
    }

    /** True once the menu box has stopped moving and the target menu is shown. */
    public static boolean settled() {
        GameScreen2 g = game();
        return (Integer) get(g, "boxSpeedW") == 0 && (Integer) get(g, "boxSpeedH") == 0
                && (Integer) get(g, "boxSpeedTop") == 0 && get(g, "currentScreen") == get(g, "targetScreen");
    }

    /**
     * Presses a key and holds it until the game loop has taken it (it then clears inputPending; UP/DOWN on
     * scrolling screens repeat while held, so at most a second), then releases it and waits two frames.
     */
    public static void press(int code) {
        GameScreen2 g = game();
        g.keyPressed(code);
        long end = System.currentTimeMillis() + 1000;
        // Gives up after a second, so a key the loop never takes cannot stall the test.
        while ((Boolean) get(g, "inputPending") && System.currentTimeMillis() < end) {
            sleep(5);
        }
        g.keyReleased(code);
        // Two frames let the loop see the release before the next press.
        sleep(2 * FRAME);
    }

    /** Answers the first start's questions: the first language and sound on or off; waits for the main menu. */
    public static void toMainMenu(boolean sound) {
        // Hint mode 0 is the language question and 1 the sound question; the first language is
        // already selected.
        waitFor(() -> hintMode() == 0, 10000);
        press(FIRE);
        waitFor(() -> hintMode() == 1 && settled(), 30000);
        press(sound ? FIRE : SOFT_RIGHT);
        waitFor(() -> menu() == get(game(), "mainMenu") && settled(), 10000);
    }

    /** The level being played, or null. */
    public static GameScreen level() {
        return (GameScreen) get(game(), "gameplay");
    }

    /** From a level's start screen: OK, skips its help dialogs, and waits until the player runs. */
    public static void startPlay() {
        waitFor(() -> level() != null && level().state == 1 && (Byte) get(game(), "state") == 7, 20000);
        if (level().dialogShown) {
            press(FIRE);
        }
        press(FIRE);
        if (level().dialogShown) {
            press(SOFT_RIGHT);
        }
        waitFor(() -> level().state == GameScreen.STATE_PLAYING, 10000);
    }

    /** Moves down the shown menu to one of GameScreen2's items. */
    public static void moveTo(String item) {
        Object wanted = get(game(), item);
        // At most 12 presses. If the item is not reached, this returns with another item selected
        // and does not fail.
        for (int i = 0; i < 12 && menu().items.elementAt(menu().selectedIndex) != wanted; i++) {
            press(DOWN);
        }
    }

    /** Moves to one of GameScreen2's items, selects it and waits for the next screen. */
    public static void choose(String item) {
        moveTo(item);
        press(FIRE);
        // Entering play (no menu) also counts as arrived.
        waitFor(() -> menu() == null || settled(), 5000);
    }

    /** Types a code such as "#946*". */
    public static void type(String code) {
        for (int i = 0; i < code.length(); i++) {
            // Each character's value is sent as its key code.
            press(code.charAt(i));
        }
    }

    /** The text a menu item shows. */
    public static String label(MenuItem item) {
        int index = (Integer) get(item, "textIndex");
        // A negative text index means the item shows its value instead.
        return index >= 0 ? GameScreen2.strings[index] : String.valueOf(get(item, "value"));
    }

    /** The pixels of the next frames MicroEmulator's headless screen shows, as the game painted them. */
    public static int[][] frames(int count) {
        EmulatorContext context = (EmulatorContext) get(DeviceFactory.getDevice().getDeviceDisplay(), "context");
        DisplayComponent screen = context.getDisplayComponent();
        Vector<int[]> frames = new Vector<>();
        DisplayRepaintListener listener = image ->
                frames.add(((BufferedImage) ((J2SEMutableImage) image).getImage()).getRGB(0, 0, 320, 240, null, 0, 320));
        screen.addDisplayRepaintListener(listener);
        waitFor(() -> frames.size() >= count, 5000);
        screen.removeDisplayRepaintListener(listener);
        // Frames caught after the count is reached are dropped.
        return frames.subList(0, count).toArray(new int[0][]);
    }

    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // An AssertionError makes JUnit report a test failure rather than an error.
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads a field, private or not, of an object or (given a Class) a static one. */
    public static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        // getDeclaredField sees only fields declared on that exact class, not inherited ones.
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        // Needed to reach private fields.
        f.setAccessible(true);
        return f;
    }
}
