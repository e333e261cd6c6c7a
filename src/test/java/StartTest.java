import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The first start asks the language, shows the logos, asks about sound, then shows the main menu. */
public class StartTest extends GameTestBase {
    @Test
    public void firstStartReachesMainMenu() {
        waitFor(() -> hintMode() == 0, 10000);
        press(FIRE);
        waitFor(() -> hintMode() == 1 && settled(), 30000);
        // Fire answers yes to the sound question, as the soundOn check shows.
        press(FIRE);
        waitFor(() -> menu() == get(game(), "mainMenu") && settled(), 10000);
        assertEquals(2, hintMode());
        assertSame(Boolean.TRUE, get(GameScreen2.class, "soundOn"));
    }
}
