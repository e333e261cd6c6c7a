/*
 * JUnit tests that drive the game's menus through simulated key presses, in name order, with state
 * carried from one test to the next. Only the first test resets to the main menu; most later tests
 * start from the main menu that the previous test returned to. The f test instead types its code
 * on the version screen that the e test leaves open. The menu flows covered are exit, settings
 * with a saved record and a reset, high scores, about, version, the unlock code and buy. Text
 * layout is checked through TextRenderer widths and wrapping, and the highlight is checked by
 * counting pixels in captured frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu, settings, high scores, about, version, buy and the menu codes, with the text rules the menus rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTestBase {
    /**
     * Each label is followed by a '|', so a two-item menu gives "A|B|", with a trailing bar. The
     * startsWith check on the title depends on that bar.
     */
    private static String shownText() {
        StringBuilder text = new StringBuilder();
        for (Object item : menu().items) {
            text.append(label((MenuItem) item)).append('|');
        }
        return text.toString();
    }

    @Test
    public void a_mainMenuMovesAndAsksBeforeExit() {
        toMainMenu(false);
        int first = menu().selectedIndex;
        press(DOWN);
        assertNotEquals(first, menu().selectedIndex);
        press(UP);
        assertEquals(first, menu().selectedIndex);
        // The first soft-right opens a question (hint mode -1) instead of exiting. The second
        // soft-right answers it and leaves the game on the main menu.
        press(SOFT_RIGHT);
        waitFor(() -> hintMode() == -1 && settled(), 5000);
        press(SOFT_RIGHT);
        waitFor(() -> menu() == get(game(), "mainMenu") && settled(), 5000);
    }

    @Test
    public void b_settingsSaveToRmsAndResetAsks() throws Exception {
        choose("settingsItem");
        assertEquals(6, hintMode());
        // Right, down, right, down, right changes the values of the first three settings rows in
        // turn.
        press(RIGHT);
        press(DOWN);
        press(RIGHT);
        press(DOWN);
        press(RIGHT);
        press(SOFT_RIGHT);
        waitFor(() -> menu() == get(game(), "mainMenu") && settled(), 5000);
        // The record is read only once the main menu is back. The first four bytes of record 1 in
        // the "COMMON" store must then hold the three changes.
        RecordStore store = RecordStore.openRecordStore("COMMON", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals("[0, 25, 0, 1]", Arrays.toString(Arrays.copyOf(record, 4)));

        // Setting a level other than -1 first is what lets the check below show the reset's
        // effect.
        GameScreen2.selectedLevel = 1;
        choose("settingsItem");
        choose("resetItem");
        // Reset asks first. Fire confirms it and returns to the settings menu, not the main menu.
        assertEquals(-1, hintMode());
        press(FIRE);
        waitFor(() -> menu() == get(game(), "settingsMenu") && settled(), 5000);
        assertEquals(-1, GameScreen2.selectedLevel);
        press(SOFT_RIGHT);
        waitFor(() -> menu() == get(game(), "mainMenu") && settled(), 5000);
    }

    @Test
    public void c_highScoreRowsEndAt270Pixels() {
        ((int[]) get(GameScreen2.class, "levelScores"))[0] = 12345;
        ((boolean[]) get(GameScreen2.class, "levelCleared"))[0] = true;
        // The score and cleared flag are set on level 0 before the menu is built, so only row 0
        // shows the star.
        choose("scoresItem");
        assertEquals(7, hintMode());
        assertEquals(GameScreen2.levelCount, menu().items.size());
        String perfect = label((MenuItem) menu().items.elementAt(0));
        assertTrue(perfect.endsWith("12345~ *~"));
        // Both a cleared row and an uncleared row must measure exactly 270 pixels in font 33, so
        // rows are padded to a common right edge.
        assertEquals(270, TextRenderer.textWidth(33, perfect));
        assertEquals(270, TextRenderer.textWidth(33, label((MenuItem) menu().items.elementAt(1))));
        press(SOFT_RIGHT);
        waitFor(() -> menu() == get(game(), "mainMenu") && settled(), 5000);
    }

    @Test
    public void d_wrapKeepsWordsWithinTheWidthAndBreaksAtBars() {
        // A double bar makes an empty line followed by "last". The lines before them, rejoined
        // with single spaces, must give back the help text. This holds only if wrap breaks the
        // text at spaces alone.
        String text = GameScreen2.helpStrings[0] + "||last";
        String[] lines = TextRenderer.wrap(text, 120, 1);
        for (String line : lines) {
            assertTrue(line, TextRenderer.textWidth(1, line) <= 120);
        }
        assertEquals("last", lines[lines.length - 1]);
        assertEquals("", lines[lines.length - 2]);
        assertEquals(GameScreen2.helpStrings[0], String.join(" ", Arrays.copyOf(lines, lines.length - 2)));
    }

    @Test
    public void e_aboutAndVersionWithDebugStamp() {
        choose("aboutItem");
        assertEquals(3, hintMode());
        assertTrue(shownText().startsWith(get(GameScreen2.class, "gameTitle") + "|"));
        assertTrue(shownText().replace('|', ' ').contains(GameScreen2.strings[56]));
        press(SOFT_RIGHT);
        waitFor(() -> menu() == get(game(), "mainMenu") && settled(), 5000);
        // This key sequence is typed at the main menu before opening Version, whose text must then
        // carry the PIXBUILDER stamp.
        type("#28453*");
        choose("versionItem");
        assertEquals(4, hintMode());
        assertTrue(shownText().startsWith(GameScreen2.strings[5] + " 1.0.0"));
        assertTrue(shownText().contains("PIXBUILDER"));
        // the stamp's open '~' highlights the stamp alone, the same in every frame
        int bottom = GameScreen2.images[1].getHeight();
        // This is the band one line of font 33 high at the bottom of image 1. Columns 0 to 311 of
        // that band must hold no highlight pixels.
        int top = bottom - TextRenderer.lineHeight(33);
        int highlighted = -1;
        for (int[] frame : frames(4)) {
            assertEquals(0, count(frame, 0, top, 312, bottom));
            int n = count(frame, 0, 0, 320, 240);
            // The highlighted pixel count must be positive and the same in all four frames.
            assertTrue(n > 0 && (highlighted < 0 || n == highlighted));
            highlighted = n;
        }
    }

    /** Pixels in the highlight colour within a rectangle of a frame. */
    private static int count(int[] frame, int left, int top, int right, int bottom) {
        // Frame pixels are masked to 24 bits so that alpha is ignored when they are compared with
        // the colour.
        int color = (Integer) get(TextRenderer.class, "highlightColor");
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                // Frames are row-major and 320 pixels wide, so pixel (x, y) is at index y * 320 +
                // x.
                n += (frame[y * 320 + x] & 0xFFFFFF) == color ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void f_unlockCodeOnVersion() {
        // This is typed while the version screen from the previous test is still shown. The byte
        // is unboxed and widened so it can be compared with levelCount.
        type("#865625*");
        assertEquals(GameScreen2.levelCount, (byte) (Byte) get(GameScreen2.class, "unlockedLevels"));
        press(SOFT_RIGHT);
        waitFor(() -> menu() == get(game(), "mainMenu") && settled(), 5000);
    }

    @Test
    public void g_buyAsksThenOpensTheUrl() {
        MenuItem buy = (MenuItem) get(game(), "buyItem");
        assertEquals(GameScreen2.strings[55], label(buy));
        choose("buyItem");
        assertEquals(-1, hintMode());
        // The question's first line must equal the first line of strings[57] wrapped at 304
        // pixels.
        assertEquals(TextRenderer.wrap(GameScreen2.strings[57], 304, 1)[0], ((String[]) get(menu().items.elementAt(0), "value"))[0]);
        press(FIRE);
        // Confirming stops the game, which leaves no level.
        waitFor(() -> (Boolean) get(game(), "stopped"), 5000);
        assertSame(null, level());
    }
}
