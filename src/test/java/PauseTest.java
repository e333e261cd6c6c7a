/*
 * JUnit tests of the pause flow, run in name order, each one continuing from the state the
 * previous one left. Play starts from the main menu, soft-left pauses, and the tests check that
 * the player stops and resumes. Settings, about, restart, the interruption warning, the
 * orientation screen and both exit questions are then walked through, and each returns to the
 * pause menu until the last one leaves for the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu, the interruption screen and the orientation screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends GameTestBase {
    private static void pause() {
        press(SOFT_LEFT);
        // Pausing shows the pause menu in hint mode 5.
        waitFor(() -> menu() == get(game(), "pauseMenu") && settled(), 5000);
        assertEquals(5, hintMode());
    }

    private static void back(int softKey) {
        press(softKey);
        waitFor(() -> menu() == get(game(), "pauseMenu") && settled(), 5000);
    }

    @Test
    public void a_softLeftPausesAndResumeGoesOn() {
        toMainMenu(false);
        press(FIRE);
        startPlay();
        pause();
        // The player's y must not change during 300 ms of pause, and must change within 2 s of
        // resuming.
        int y = level().player.y;
        sleep(300);
        assertEquals(y, level().player.y);
        choose("resumeItem");
        assertSame(null, menu());
        waitFor(() -> level().player.y != y, 2000);
    }

    @Test
    public void b_settingsAndAboutReturnToPause() {
        pause();
        choose("settingsItem");
        assertEquals(6, hintMode());
        // Language can be changed only from the main menu's settings, not during a level.
        assertEquals(false, ((MenuItem) get(game(), "languageItem")).isVisible());
        back(SOFT_RIGHT);
        choose("aboutItem");
        assertEquals(3, hintMode());
        back(SOFT_RIGHT);
    }

    @Test
    public void c_restartReloadsTheLevel() {
        GameScreen before = level();
        choose("restartItem");
        // Restart builds a new level object. The test waits up to 20 s for it to reach state 1
        // while the game is in state 7, the same condition New game waits for.
        waitFor(() -> level() != before && level().state == 1 && (Byte) get(game(), "state") == 7, 20000);
    }

    @Test
    public void d_interruptionShowsWarningAndOkGoesBack() {
        startPlay();
        // Hiding the canvas during play shows the interruption warning (hint 31). Fire dismisses
        // it to the pause menu.
        game().hideNotify();
        assertEquals(31, hintMode());
        press(FIRE);
        waitFor(() -> menu() == get(game(), "pauseMenu") && settled(), 5000);
    }

    @Test
    public void e_narrowScreenShowsOrientationScreen() {
        // A screen taller than it is wide shows the orientation screen (127). Turning back to
        // landscape shows the interruption warning rather than resuming play.
        game().sizeChanged(240, 320);
        assertEquals(127, hintMode());
        game().sizeChanged(320, 240);
        assertEquals(31, hintMode());
        press(FIRE);
        waitFor(() -> menu() == get(game(), "pauseMenu") && settled(), 5000);
    }

    @Test
    public void f_exitDeclinedGoesBackToPause() {
        choose("exitItem");
        // Exit asks first, and declining returns to the pause menu in hint mode 5.
        assertEquals(-1, hintMode());
        back(SOFT_RIGHT);
        assertEquals(5, hintMode());
    }

    @Test
    public void g_mainMenuAsksThenLeavesTheLevel() {
        choose("mainMenuItem");
        assertEquals(-1, hintMode());
        press(FIRE);
        waitFor(() -> level() == null && menu() == get(game(), "mainMenu") && settled(), 5000);
    }
}
