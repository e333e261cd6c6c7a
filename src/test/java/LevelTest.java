/*
 * Tests in name order walk one game from level 0 through game over, retry, leaving, a new game, a
 * perfect finish, continue and the demo's end, each starting where the one before left off. Typed
 * codes drive play: #3245* starts the caught effect on effect track 9, and #946* finishes with
 * every crate collected. Waits poll the level's state, the game's state 7 and whether the menu box
 * has settled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Levels and the level codes: game over, retry, leave, new game, summary, next level, demo end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest extends GameTestBase {
    private static ActorTrack caught() {
        return EffectSystem.tracks[9];
    }

    /** Plays the level and finishes it with every crate collected (code 946). */
    private static void finishWithCode() {
        startPlay();
        type("#946*");
        waitFor(() -> level().state == 2, 5000);
    }

    @Test
    public void a_caughtEffectEndsInGameOver() {
        toMainMenu(false);
        press(FIRE);
        startPlay();
        // The caught track must be active right after the code is typed, before the level ends.
        type("#3245*");
        assertTrue(caught().isActive());
        waitFor(() -> level().state == GameScreen.STATE_ENDED, 10000);
        // The ended level has reached caughtStage 2 and the track has stopped.
        assertEquals(2, (byte) (Byte) get(level(), "caughtStage"));
        assertTrue(!caught().isActive());
    }

    @Test
    public void b_okRetriesTheLevel() {
        GameScreen ended = level();
        press(FIRE);
        waitFor(() -> level() != ended && level().state == 1 && (Byte) get(game(), "state") == 7, 20000);
        assertEquals(0, GameScreen2.selectedLevel);
        // A retry keeps level 0 and restores a stock of 3.
        assertEquals(3, (short) (Short) get(level(), "stock"));
    }

    @Test
    public void c_softRightLeavesForMainMenu() {
        startPlay();
        type("#3245*");
        waitFor(() -> level().state == GameScreen.STATE_ENDED, 10000);
        press(SOFT_RIGHT);
        waitFor(() -> level() == null && menu() == get(game(), "mainMenu") && settled(), 10000);
    }

    @Test
    public void d_newGameAsksWhenProgressExists() {
        press(FIRE);
        waitFor(() -> hintMode() == -1 && settled(), 5000);
        // The question's first item holds the first line of string 47 wrapped to 304 pixels; FIRE
        // confirms and starts at level 0.
        assertEquals(TextRenderer.wrap(GameScreen2.strings[47], 304, 1)[0], ((String[]) get(menu().items.elementAt(0), "value"))[0]);
        press(FIRE);
        waitFor(() -> level() != null && level().state == 1, 20000);
        assertEquals(0, GameScreen2.selectedLevel);
    }

    @Test
    public void e_perfectSummaryThenOkLoadsNextLevel() {
        finishWithCode();
        waitFor(() -> EffectSystem.tracks[14].isActive(), 10000);
        // A perfect finish sets effect track 14 running and a bonus of 10000; the first FIRE
        // closes the summary dialog and the second loads level 1.
        assertEquals(10000, GameScreen.perfectBonus);
        waitFor(() -> level().dialogShown, 10000);
        press(FIRE);
        GameScreen first = level();
        press(FIRE);
        waitFor(() -> level() != first && level().state == 1 && (Byte) get(game(), "state") == 7, 20000);
        assertEquals(1, GameScreen2.selectedLevel);
        // The finished level's score and cleared flag are stored under index 0.
        assertEquals(GameScreen.totalScore, ((int[]) get(GameScreen2.class, "levelScores"))[0]);
        assertTrue(((boolean[]) get(GameScreen2.class, "levelCleared"))[0]);
    }

    @Test
    public void f_continueGoesBackToTheReachedLevel() {
        startPlay();
        // SOFT_LEFT pauses; the FIRE after choosing the main menu item answers its confirmation.
        press(SOFT_LEFT);
        waitFor(() -> menu() == get(game(), "pauseMenu") && settled(), 5000);
        choose("mainMenuItem");
        press(FIRE);
        waitFor(() -> level() == null && menu() == get(game(), "mainMenu") && settled(), 5000);
        assertTrue(((MenuItem) get(game(), "continueItem")).isVisible());
        choose("continueItem");
        waitFor(() -> level() != null && level().state == 1 && (Byte) get(game(), "state") == 7, 20000);
        assertEquals(1, GameScreen2.selectedLevel);
    }

    @Test
    public void g_demoEndsAfterTheSecondLevel() {
        finishWithCode();
        press(FIRE);
        press(FIRE);
        // Finishing the demo's second level shows the screen with hint mode 14 and no level; back
        // at the main menu, continue is hidden.
        waitFor(() -> hintMode() == 14 && settled(), 10000);
        assertEquals(null, level());
        press(SOFT_RIGHT);
        waitFor(() -> menu() == get(game(), "mainMenu") && settled(), 10000);
        assertTrue(!((MenuItem) get(game(), "continueItem")).isVisible());
    }

    @Test
    public void h_lowerScoreOnAReplayKeepsTheBest() {
        int best = ((int[]) get(GameScreen2.class, "levelScores"))[0];
        press(FIRE);
        startPlay();
        short time = (Short) get(level(), "timeLeft");
        // Lets the time left drop by more than one before finishing; the replay's total must then
        // be below the stored best, which stays unchanged.
        waitFor(() -> (Short) get(level(), "timeLeft") < time - 1, 5000);
        type("#946*");
        waitFor(() -> level().state == 2 && level().dialogShown, 20000);
        press(FIRE);
        GameScreen replay = level();
        press(FIRE);
        waitFor(() -> level() != replay, 20000);
        assertTrue(GameScreen.totalScore < best);
        assertEquals(best, ((int[]) get(GameScreen2.class, "levelScores"))[0]);
    }
}
