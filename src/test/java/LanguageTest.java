/*
 * Two tests in name order on one game: the first answers the first start's questions choosing the
 * third of three languages, and the second switches the language in the settings and checks the
 * menus and the stored setting.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first start's language question and the language setting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageTest extends GameTestBase {
    private static String newGame() {
        return label((MenuItem) get(game(), "newGameItem"));
    }

    @Test
    public void a_firstStartChoiceShowsGermanMenus() {
        waitFor(() -> hintMode() == 0, 10000);
        assertEquals(3, menu().items.size());
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitFor(() -> hintMode() == 1 && settled(), 30000);
        press(SOFT_RIGHT);
        waitFor(() -> menu() == get(game(), "mainMenu") && settled(), 10000);
        assertEquals("Neues Spiel", newGame());
    }

    @Test
    public void b_settingsSwitchesEveryMenuAndKeepsIt() throws Exception {
        choose("settingsItem");
        moveTo("languageItem");
        assertEquals("Deutsch", GameScreen2.strings[0]);
        press(RIGHT);
        assertEquals("English", GameScreen2.strings[0]);
        // The settings menu's first label is looked up through its index, so it shows the switch
        // reached menus already built.
        assertEquals("Volume", GameScreen2.strings[((Integer) get(menu().items.elementAt(0), "labelIndex"))]);
        assertEquals("New game", newGame());
        press(SOFT_RIGHT);
        waitFor(() -> menu() == get(game(), "mainMenu") && settled(), 5000);
        // The COMMON store keeps the choice: record 1's first byte is 0 after choosing English.
        RecordStore store = RecordStore.openRecordStore("COMMON", false);
        assertEquals(0, store.getRecord(1)[0]);
        store.closeRecordStore();
    }
}
