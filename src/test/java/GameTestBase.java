import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/** Starts the game once per JVM under MicroEmulator without a window; keys, waits and field access. */
public abstract class GameTestBase {
    public static final int FRAME = 1000 / 18;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            STAR = 42, HASH = 35;

    @BeforeClass
    public static void startGame() {
        if (Main.instance == null) {
            // startApp runs inside main() and returns; the game runs in GameScreen2's own thread.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "320", "240",
                    "Main", "--propertiesjad", "target/crates.jad"});
        }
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
        return m == null ? -99 : m.hintMode;
    }

    /** True once the menu box has stopped moving and the target menu is shown. */
    public static boolean settled() {
        GameScreen2 g = game();
        return (Integer) get(g, "scrollSpeedX") == 0 && (Integer) get(g, "boxSpeedH") == 0
                && (Integer) get(g, "scrollSpeedY") == 0 && get(g, "currentScreen") == get(g, "menuScreen");
    }

    /**
     * Presses a key and holds it until the game loop has taken it (it then clears inputPending; UP/DOWN on
     * scrolling screens repeat while held, so at most a second), then releases it and waits two frames.
     */
    public static void press(int code) {
        GameScreen2 g = game();
        g.keyPressed(code);
        long end = System.currentTimeMillis() + 1000;
        while ((Boolean) get(g, "inputPending") && System.currentTimeMillis() < end) {
            sleep(5);
        }
        g.keyReleased(code);
        sleep(2 * FRAME);
    }

    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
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
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
