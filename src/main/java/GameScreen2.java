/*
 * Runs the whole game shell on one thread. run() first lets the player pick a language if no
 * settings are saved, then loads the splash images, strings, graphics, level tables and saved
 * records, and spins gameLoop until stopped is set. gameLoop hands key input queued by keyPressed
 * either to the current ListMenu or to the GameScreen, and each frame is painted at once through
 * repaintNow. Screen changes go through layoutScreen, which sets targetScreen and the box sizes
 * that paint animates before it swaps currentScreen. onItemSelected reacts to a selection first by
 * the menu's hintMode and then by the chosen item's confirmAction, while the state byte decides
 * what paint draws and what the loop updates.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Acts as the FullCanvas and as the Runnable whose run() holds the whole life of the application,
 * so every frame, load and menu action happens on that one thread.
 */
public final class GameScreen2 extends FullCanvas implements Runnable {
    private Main app;
    /**
     * Set first thing in run(); the static helpers repaintNow and setProgress dereference it, so
     * they must not be called before run() has started.
     */
    private static GameScreen2 instance;
    static Graphics graphics;
    private GameScreen gameplay;
    /**
     * Selects what paint draws: -1 is a black screen, 0, 2 and 4 are the splash steps, 6 is menus,
     * and 7 is gameplay. The loop turns 8 into a level load and then changes it to 6 and 7.
     */
    private byte state = -1;
    private boolean stopped;
    /**
     * Slot 0 holds the current splash or exit-screen image and slot 1 the per-language title
     * image. Slots 2 to 32 are read in order from "/i" by loadAssets.
     */
    public static Image[] images = new Image[33];
    /**
     * Counts the splash steps that loadAssets has finished; it starts at -1, so after the five
     * steps it is 4.
     */
    private static byte loadProgress = -1;
    /**
     * Collects the keys typed between the pound key (35) and the star key (42); keyPressed
     * compares the sequence and then clears it.
     */
    private StringBuffer cheatBuffer = new StringBuffer(10);
    private boolean cheatEntry;
    private static boolean debugMode = false;
    /**
     * Frames per second during play; gameLoop uses 1000 / frameRate, which is 55 ms, as the frame
     * budget in state 7.
     */
    public static int frameRate = 18;
    /**
     * Frame rate used on menus and splash screens, which gives a 27 ms budget (1000 / 36).
     */
    private static int maxFps = 36;
    public static boolean soundOn;
    private byte musicTrack = 0;
    protected static boolean vibrateOn;
    /**
     * Soft-key action from keyPressed: 2 for code -6 and 4 for code -7, otherwise 0. gameLoop
     * treats 2 during play as a pause.
     */
    public int pendingAction;
    /**
     * Direction or fire bit from mapKeyToAction, for example 16 for up and 8 for fire.
     */
    public int pendingKey;
    /**
     * Set on key press and cleared on release. gameLoop clears it after one dispatch unless the
     * key may repeat.
     */
    private boolean inputPending = false;
    /**
     * The ListMenu being painted and given keys. It is null while a level runs (state 7), and
     * gameLoop and paint both branch on that.
     */
    private ListMenu currentScreen;
    /**
     * The screen to go back to when the warning or orientation screen is dismissed; hideNotify and
     * sizeChanged fill it in.
     */
    private ListMenu previousScreen;
    private ListMenu mainMenu;
    private ListMenu settingsMenu;
    private ListMenu pauseMenu;
    private ListMenu warningScreen;
    private ListMenu orientationScreen;
    private ListMenu highScoreScreen;
    private ListMenu levelSelectScreen;
    private MenuItem newGameItem;
    private MenuItem continueItem;
    private MenuItem levelItem;
    private MenuItem settingsItem;
    private MenuItem aboutItem;
    private MenuItem versionItem;
    private MenuItem scoresItem;
    private MenuItem resumeItem;
    private MenuItem restartItem;
    private MenuItem buyItem;
    private MenuItem volumeItem;
    private MenuItem soundModeItem;
    private MenuItem vibrateToggle;
    private MenuItem languageItem;
    private MenuItem resetItem;
    private MenuItem exitItem;
    private MenuItem mainMenuItem;
    private MenuItem selectButton;
    private MenuItem okItem;
    /**
     * Index into languageCodes and the suffix of the "/l" string resource. It is saved as the
     * first byte of the settings record.
     */
    private static byte languageIndex = 0;
    private byte languageCount = 0;
    /**
     * The language that was active when settings were opened from the main menu. Pressing OK
     * compares against it to know whether the title image must be reloaded.
     */
    private byte savedLanguage = 0;
    /**
     * One byte per language, read from the head of "/li"; TextRenderer.loadFont gets the entry for
     * the current language.
     */
    private byte[] languageCodes;
    public static String[] strings;
    public static String[] helpStrings;
    private static String gameTitle;
    private static String versionLabel;
    /**
     * While true, paint draws the loading bar over every screen. showNotify also reads it to spot
     * an interrupted level load.
     */
    private static boolean progressVisible = false;
    /**
     * Filled width of the bar in pixels, from 0 up to progressMaxWidth, as computed by
     * setProgress.
     */
    private static short progressWidth;
    private static short progressMaxWidth;
    /**
     * Index of the level to load next. It is -1 when no game is in progress and is saved as a
     * byte, so -1 survives a save and reload.
     */
    public static int selectedLevel = -1;
    public static int levelCount = 0;
    /**
     * Number of levels the player has reached; -1 means none yet. buildLevelMenu lists this many
     * entries, and a code typed on an info screen sets it to levelCount.
     */
    private static byte unlockedLevels = -1;
    private static int[] levelScores;
    private static boolean[] levelCleared;
    /**
     * True when the level was chosen from the level list. finishLevel then keeps selectedLevel and
     * goes back to the main menu instead of moving on to the next level.
     */
    public static boolean replaying;
    /**
     * Level list entry to preselect when the list is rebuilt, taken from the last level started
     * from the list.
     */
    private int lastLevel;
    /**
     * Diagonal shift of the tiled background, in pixels. paint steps it by 1 each frame and wraps
     * it at 24, the tile size.
     */
    private byte scrollOffset = 0;
    /**
     * Horizontal position of the strip image inside the menu box. paint bounces it between -width
     * and 320 - width.
     */
    private short scrollX = 0;
    private byte scrollSpeed = 10;
    private boolean demoBuild = false;
    private static final String[] localeTags = new String[] {"en-GB", "cs-CZ", "de-DE", "fr-FR", "it-IT", "es-ES"};
    /**
     * Time the buy-or-exit screen appeared, truncated to int. gameLoop ends the application 5000
     * ms later.
     */
    private int exitScreenTime;
    private static final String buildStamp = ("~||No_E61 05-03-2010 15:07".toUpperCase() + "|pixbuilder".toUpperCase()) + "|C2M";
    /**
     * Index 0 holds the settings record and index 1 the progress record, matching the setIndex
     * argument of saveRecords and loadRecords.
     */
    private static final String[] recordStoreNames = new String[] {"COMMON", "PLAYER"};
    /**
     * fadeIn and fadeOut mark a fade in progress. fadeLevel 0 to 7 is how far each 8-pixel band is
     * uncovered; paint draws it and steps it.
     */
    private static boolean fadeIn;
    private static boolean fadeOut;
    private static byte fadeLevel;
    /**
     * State of the 48-bit generator in nextRandomBits, seeded from the clock at class load.
     */
    private static long randomSeed = System.currentTimeMillis();
    /**
     * Colours for the frame border; drawFrame picks one with frameColorIndex >> 1, so each colour
     * lasts two calls.
     */
    private static final int[] frameColors = new int[] {7834004, 9808567, 11454165, 13034227};
    public static byte frameColorIndex = 0;
    public static byte frameColorStep = 1;
    /**
     * boxTop, boxWidth and boxHeight are the size the menu frame is drawn at now. The target
     * fields are where layoutScreen wants it, and the speed fields are the steps paint adds each
     * frame until it gets there.
     */
    private int boxTop;
    private int targetBoxTop;
    private int boxSpeedTop;
    private int boxWidth;
    private int boxHeight;
    private int targetBoxWidth;
    private int targetBoxHeight;
    private int boxSpeedW;
    private int boxSpeedH;
    /**
     * Screen that paint switches to once the box animation stops.
     */
    private ListMenu targetScreen;

    /**
     * Stores the MIDlet for reading application properties and for shutdown. All loading waits
     * until run() is started on its own thread.
     */
    public GameScreen2(Main midlet) {
        this.app = midlet;
        Main.instance = midlet;
    }

    /**
     * Busy-waits, yielding the thread, until the given number of milliseconds has passed; fades,
     * splash pauses and frame pacing all use it.
     */
    private static void sleep(int ms) {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() < start + (long) ms) {
            Thread.yield();
        }
    }

    /**
     * Whole application lifetime: language choice, asset loading, the sound prompt, the main loop,
     * and finally destroying the MIDlet.
     */
    public final void run() {
        instance = this;
        progressMaxWidth = 280;
        DataInputStream in;
        // With a settings record present, loading it now sets languageIndex, and only the language
        // codes are read from "/li". Without one, the player picks a language from a menu.
        if (GameScreen2.hasSaveRecord()) {
            // Reads only the settings record here; the progress record needs the level arrays,
            // which loadAssets creates.
            GameScreen2.loadRecords(0);
            in = new DataInputStream(this.getClass().getResourceAsStream("/li"));
            try {
                this.languageCount = in.readByte();
                this.languageCodes = new byte[this.languageCount];
                in.readFully(this.languageCodes);
            } catch (Exception exception) {
            }
        } else {
            // first start: let the player pick a language
            ListMenu menu = new ListMenu(0, 0, 320, 240, -1);
            in = new DataInputStream(this.getClass().getResourceAsStream("/li"));
            try {
                this.languageCount = in.readByte();
                this.languageCodes = new byte[this.languageCount];
                in.readFully(this.languageCodes);
            } catch (Exception exception) {
            }
            // After the codes, "/li" holds one picker image per language; readImage is called with
            // loadMask true so masked entries are kept.
            for (int i = 0; i < this.languageCount; ++i) {
                menu.addItem(new MenuItem((byte) 3, GameScreen2.readImage(in, 0, true)));
            }
            menu.leftButton = new MenuItem((byte) -1, null);
            menu.hintMode = 0;
            menu.listener = this;
            menu.layout();
            // Centres the list vertically; for example, a total height of 100 gives offsetY (240 -
            // 100) >> 1 = 70.
            menu.offsetY = 240 - menu.totalHeight >> 1;
            this.state = 6;
            this.currentScreen = menu;
            // Runs the loop only for the picker. Choosing an entry (hintMode 0 in onItemSelected)
            // sets languageIndex and stopped, which returns control here.
            this.gameLoop();
        }
        try {
            in.close();
        } catch (Exception exception) {
        }
        // Clears the flag that the picker set, so the main gameLoop call below can run.
        stopped = false;
        loadAssets();
        // Frees the last splash image once loading is done.
        images[0] = null;
        state = 6;
        // Builds the sound prompt; its buttons decide soundOn in case 1 of onItemSelected before
        // the main menu opens.
        ListMenu menu = new ListMenu(0, 0, 320, 240, 1);
        menu.addItem(new MenuItem(7));
        menu.leftButton = new MenuItem((byte) 3, images[3]);
        menu.rightButton = new MenuItem((byte) 3, images[4]);
        menu.hintMode = 1;
        menu.listener = this;
        menu.layout();
        menu.offsetY = 240 - menu.totalHeight >> 1;
        currentScreen = menu;
        // Makes the prompt the target while currentScreen is the main menu, so the frame grows in
        // from size 0 and paint then swaps to the prompt.
        layoutScreen(currentScreen);
        this.currentScreen = mainMenu;
        ListMenu.buttonSlideStep = 0;
        // A display that is not 320 wide is treated like a rotation, which brings up the
        // orientation screen.
        if (super.getWidth() != 320) {
            sizeChanged(240, 320);
        }
        gameLoop();
        // Reached after gameLoop stops, whether from Exit, the buy-or-exit screen timing out, or
        // openUrl.
        app.destroyApp(true);
        app.notifyDestroyed();
    }

    /**
     * Loads every resource in order, with the splash screens shown along the way and the progress
     * bar shown for the rest. The order matters: strings and the font come before any menu text,
     * and the level arrays come before the progress record is read.
     */
    private void loadAssets() {
        state = -1;
        repaintNow();
        loadStrings();
        TextRenderer.loadFont(languageCodes[languageIndex]);
        loadTitleImage();
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/i"));
        state = -1;
        // "/i" starts with the splash images that are shown one after another in images[0].
        images[0] = readImage(in, 0, false);
        for (int i = 0; i < 5; ++i) {
            ++state;
            // States 1 and 3 are not painted at all, so those steps neither fade nor load.
            if (state == 1 || state == 3) continue;
            fadeScreen(true);
            int start = (int) System.currentTimeMillis();
            // The last step (state 4) fades in without waiting or fading out and stays on screen,
            // behind the progress bar, while the rest loads.
            if (i != 4) {
                while ((int) System.currentTimeMillis() < start + 2000) {
                    GameScreen2.sleep(100);
                }
                fadeScreen(false);
            }
            // After the steps for states 0 and 2 the next splash image is read, so three images
            // are used from "/i" in total.
            if (state < 3) {
                images[0] = readImage(in, 0, false);
            }
            ++loadProgress;
        }
        setProgress(0);
        // Skips one more image record in "/i" (the one buildExitScreen reads later), so that the
        // next record lands in images[2].
        skipImages(in, 1);
        for (int i = 2; i < 33; ++i) {
            images[i] = readImage(in, 0, false);
            // The bar moves in steps of 1861 out of 102400; at i = 32 it reads 59552, which is
            // about 58 percent, or 162 of the 280 pixels.
            setProgress(i * 1861);
        }
        try {
            in.close();
        } catch (Exception exception) {
        }
        ResourceLoader.load();
        EffectSystem.load();
        try {
            in = new DataInputStream(this.getClass().getResourceAsStream("/d"));
            GameScreen.loadTables(in);
            // The level count that follows GameScreen's tables decides the size of the score and
            // cleared arrays. Those arrays must exist before resetRecords or loadRecords(1) runs.
            levelScores = new int[levelCount = in.readUnsignedShort()];
            levelCleared = new boolean[levelCount];
            in.close();
        } catch (Exception exception) {
        }
        GameScreen.initPalettes();
        // On a first start both stores are written with defaults; otherwise both are read back.
        // Reading record 0 again here restores settings that run() had already read.
        if (!GameScreen2.hasSaveRecord()) {
            GameScreen2.resetRecords();
            GameScreen2.saveRecords(0);
            GameScreen2.saveRecords(1);
        } else {
            GameScreen2.loadRecords(0);
            GameScreen2.loadRecords(1);
        }
        setProgress(81920);
        SoundPlayer.loadSounds();
        setProgress(97280);
        this.selectButton = new MenuItem((byte) 3, images[3]);
        this.okItem = new MenuItem((byte) 3, images[5]);
        this.buildLevelMenu();
        this.settingsMenu = new ListMenu(0, 0, 320, 240, 1);
        this.buildSettingsItems();
        this.settingsMenu.leftButton = this.selectButton;
        this.settingsMenu.rightButton = this.okItem;
        this.settingsMenu.hintMode = 6;
        this.settingsMenu.listener = this;
        this.settingsMenu.layout();
        this.newGameItem = new MenuItem(1);
        this.continueItem = new MenuItem(2);
        this.levelItem = new MenuItem(48);
        this.settingsItem = new MenuItem(3);
        this.aboutItem = new MenuItem(4);
        this.versionItem = new MenuItem(5);
        this.scoresItem = new MenuItem(23);
        this.exitItem = new MenuItem(6);
        // Continue appears only when the saved next level is a real level and not every level has
        // been reached yet.
        if (selectedLevel != -1 && selectedLevel < levelCount && unlockedLevels < levelCount) {
            this.continueItem.setVisible(true);
        } else {
            this.continueItem.setVisible(false);
        }
        this.mainMenu = new ListMenu(0, 0, 320, 240, 1);
        this.mainMenu.addItem(this.continueItem);
        this.mainMenu.addItem(this.newGameItem);
        this.mainMenu.addItem(this.levelItem);
        this.mainMenu.addItem(this.settingsItem);
        this.mainMenu.addItem(this.scoresItem);
        this.mainMenu.addItem(this.aboutItem);
        this.mainMenu.addItem(this.versionItem);
        // The optional buy item is placed before Exit. onSliderChanged counts on Exit always being
        // last when it rebuilds this tail.
        this.addBuyItem();
        // In the demo the level list is hidden, and a saved position past the second level is
        // reset to the first.
        if (this.demoBuild) {
            this.levelItem.setVisible(false);
            if (selectedLevel > 1) {
                selectedLevel = 0;
                this.continueItem.setVisible(false);
            }
        }
        this.mainMenu.addItem(this.exitItem);
        this.mainMenu.leftButton = this.selectButton;
        this.mainMenu.rightButton = this.okItem;
        this.mainMenu.hintMode = 2;
        this.mainMenu.listener = this;
        this.mainMenu.layout();
        this.resumeItem = new MenuItem(12);
        this.restartItem = new MenuItem(31);
        this.pauseMenu = new ListMenu(0, 0, 320, 240, 1);
        // The settings, about and exit items are the same objects as in the main menu, so
        // onItemSelected tells the two menus apart by hintMode (2 or 5), not by the item.
        this.pauseMenu.addItem(this.resumeItem);
        this.pauseMenu.addItem(this.restartItem);
        this.pauseMenu.addItem(this.settingsItem);
        this.pauseMenu.addItem(this.aboutItem);
        this.mainMenuItem = new MenuItem(28);
        this.pauseMenu.addItem(this.mainMenuItem);
        this.pauseMenu.addItem(this.exitItem);
        this.pauseMenu.leftButton = this.selectButton;
        this.pauseMenu.hintMode = 5;
        this.pauseMenu.listener = this;
        this.pauseMenu.layout();
        this.buildWarningScreen();
        this.buildOrientationScreen();
        // Prepares the off-screen background, which drawBackground tiles and paint scrolls behind
        // the menus.
        Background.init(240, 240);
        GameScreen2.drawBackground();
        setProgress(102400);
        // A negative value hides the bar once everything is loaded.
        setProgress(-1);
    }

    /**
     * Reads "/l" plus languageIndex: the version label, which gets the MIDlet-Version property
     * appended, the game title, the main strings and the help strings. If reading fails, the
     * previous values stay.
     */
    private void loadStrings() {
        DataInputStream in;
        try {
            in = new DataInputStream(this.getClass().getResourceAsStream("/l" + languageIndex));
            versionLabel = in.readUTF() + " " + app.getAppProperty("MIDlet-Version");
            gameTitle = in.readUTF();
            strings = GameScreen2.readStringArray(in);
            helpStrings = GameScreen2.readStringArray(in);
            in.close();
        } catch (Exception exception) {
        }
    }

    /**
     * Reads a short count, that many UTF strings, and then a short checksum. It returns null when
     * the checksum does not match or reading fails.
     */
    private static String[] readStringArray(DataInputStream in) {
        String[] arr = null;
        try {
            short i;
            arr = new String[i = in.readShort()];
            // sum of the first characters, compared against the stored checksum
            short checksum = 0;
            for (int j = 0; j < i; ++j) {
                arr[j] = in.readUTF();
                if (arr[j].length() <= 0) continue;
                // The short sum wraps on overflow. For example, "Ab" and "Cd" give 65 + 67 = 132,
                // and an empty string adds nothing.
                checksum += arr[j].charAt(0);
            }
            if (checksum != in.readShort()) {
                arr = null;
            }
        } catch (Exception exception) {
        }
        return arr;
    }

    /**
     * Decides demo or full mode from the C2M-Demo property. It adds a buy item to the main menu
     * only when a non-empty C2M-URL property exists for the current locale and C2M-BuySetup
     * contains "menu".
     */
    private void addBuyItem() {
        String key = ((MIDlet) app).getAppProperty("C2M-Demo");
        if (key == null || !key.equals("FULL_VERSION_KEY")) {
            demoBuild = true;
            // The property name ends in the locale tag for languageIndex, for example
            // "C2M-URL-de-DE" for index 2.
            String url = ((MIDlet) app).getAppProperty("C2M-URL-" + localeTags[languageIndex]);
            if (url != null && url.length() > 0) {
                String setup = ((MIDlet) app).getAppProperty("C2M-BuySetup");
                if (setup != null) {
                    if (setup.indexOf("menu") >= 0) {
                        this.buyItem = new MenuItem(55);
                        this.buyItem.font = 64;
                        this.mainMenu.addItem(this.buyItem);
                    }
                }
            }
        } else {
            this.demoBuild = false;
            String url = ((MIDlet) app).getAppProperty("C2M-URL-" + localeTags[languageIndex]);
            if (url != null && url.length() > 0) {
                String setup = ((MIDlet) app).getAppProperty("C2M-BuySetup");
                if (setup != null && setup.indexOf("menu") >= 0) {
                    // The full version labels the item with the locale's C2M-Label property, or
                    // with strings[53] when that property is missing.
                    String label = this.getLabel();
                    this.buyItem = new MenuItem((byte) 0, label);
                    this.buyItem.font = 64;
                    this.mainMenu.addItem(this.buyItem);
                }
            }
        }
    }

    /**
     * Returns the per-locale C2M-Label property in upper case, turning backslash-u escapes with
     * four hex digits into characters, or returns strings[53] when the property is missing or
     * empty.
     */
    private String getLabel() {
        String key = ((MIDlet) app).getAppProperty("C2M-Label-" + localeTags[languageIndex]);
        if (key == null || key.length() == 0) {
            return strings[53];
        }
        if (key.indexOf("\\u") >= 0) {
            // decode \\uXXXX escapes in the label
            StringBuffer buf = new StringBuffer(key);
            char[] code = new char[4];
            int j = 0;
            do {
                if (buf.charAt(j++) == '\\' && buf.charAt(j) == 'u') {
                    buf.getChars(j + 1, j + 5, code, 0);
                    buf.setCharAt(j - 1, (char) Integer.parseInt(new String(code), 16));
                    buf.delete(j, j + 5);
                }
            } while (j < buf.length());
            return buf.toString().toUpperCase();
        }
        return key.toUpperCase();
    }

    /**
     * Builds the buy-or-exit screen shown when the player confirms Exit. This happens only if a
     * buy URL exists and C2M-BuySetup contains "exit"; otherwise it sets stopped and returns the
     * current screen, so the application simply ends.
     */
    private ListMenu buildExitScreen() {
        String key = ((MIDlet) app).getAppProperty("C2M-Demo");
        String url = ((MIDlet) app).getAppProperty("C2M-URL-" + localeTags[languageIndex]);
        String setup = ((MIDlet) app).getAppProperty("C2M-BuySetup");
        if (url != null && url.length() > 0 && setup != null) {
            if (setup.indexOf("exit") >= 0) {
                String label = strings[55];
                if (key != null && key.equals("FULL_VERSION_KEY")) {
                    label = this.getLabel();
                }
                ListMenu menu = new ListMenu(0, 0, 320, 240, -1);
                MenuItem btnLeft = new MenuItem((byte) 1, label);
                MenuItem btnRight = new MenuItem((byte) 1, strings[6]);
                menu.leftButton = btnLeft;
                menu.rightButton = btnRight;
                // Its own left button targets the screen itself, but hintMode 15 sends both
                // buttons to case 15 in onItemSelected: the right one quits and the left one opens
                // the URL.
                menu.leftButton.target = menu;
                menu.listener = this;
                menu.hintMode = 15;
                menu.layout();
                try {
                    DataInputStream in;
                    // Reads the second image record of "/i", which loadAssets skipped, for paint
                    // to centre on the white hintMode 15 background.
                    GameScreen2.skipImages(in = new DataInputStream(this.getClass().getResourceAsStream("/i")), 1);
                    images[0] = GameScreen2.readImage(in, 0, false);
                    in.close();
                } catch (Exception e) {
                }
                // gameLoop compares against this to close the screen by itself after five seconds.
                this.exitScreenTime = (int) System.currentTimeMillis();
                return menu;
            }
            this.stopped = true;
            return this.currentScreen;
        }
        this.stopped = true;
        return this.currentScreen;
    }

    /**
     * Rebuilds the level list: one entry per reached level (for example, unlockedLevels 3 gives
     * entries numbered 1 to 3) or, before any level is reached, a message with only the OK button.
     */
    private void buildLevelMenu() {
        if (unlockedLevels >= 0) {
            this.levelSelectScreen = new ListMenu(0, 0, 320, 240, 1);
            for (int i = 0; i < unlockedLevels; ++i) {
                MenuItem item = new MenuItem((byte) 0, strings[35] + " " + (i + 1));
                this.levelSelectScreen.addItem(item);
            }
            this.levelSelectScreen.rightButton = this.okItem;
            this.levelSelectScreen.leftButton = this.selectButton;
        } else {
            this.levelSelectScreen = new ListMenu(0, 0, 320, 240, 1);
            String[] msg = TextRenderer.wrap(GameScreen2.strings[49], 304, 1);
            this.levelSelectScreen.addItem(new MenuItem((byte) 2, msg));
            this.levelSelectScreen.rightButton = this.okItem;
        }
        this.levelSelectScreen.hintMode = 9;
        this.levelSelectScreen.listener = this;
        this.levelSelectScreen.layout();
        // Moves the selection down lastLevel times so the last level chosen from the list is
        // highlighted again.
        if (unlockedLevels >= 0 && this.lastLevel <= unlockedLevels) {
            for (int i = 0; i < this.lastLevel; ++i) {
                this.levelSelectScreen.moveSelection(false);
            }
        }
    }

    /**
     * Builds the interruption notice shown after the canvas is hidden. In gameLoop, fire
     * (pendingKey 8) or action 8192 on hintMode 31 returns to previousScreen.
     */
    private void buildWarningScreen() {
        this.warningScreen = new ListMenu(0, 0, 320, 240, 1);
        String txt = strings[29];
        String[] msg = TextRenderer.wrap(txt, 304, 1);
        this.warningScreen.addStrings((byte) 2, msg);
        this.warningScreen.hintMode = 31;
        this.warningScreen.listener = this;
        this.warningScreen.layout();
        this.warningScreen.offsetY = 240 - this.warningScreen.totalHeight >> 1;
    }

    /**
     * Builds the notice shown while the display is not 320 wide, laid out for a 240-wide, 320-tall
     * display; paint skips the centring shift and fills black for hintMode 127.
     */
    private void buildOrientationScreen() {
        this.orientationScreen = new ListMenu(0, 0, 320, 240, -1);
        String txt = strings[30];
        String[] msg = TextRenderer.wrap(txt, 304, 1);
        this.orientationScreen.addStrings((byte) 2, msg);
        this.orientationScreen.offsetX = 120;
        // Centres the wrapped lines vertically in 320 pixels; for example, 4 lines of 16 pixels
        // give (320 - 64) >> 1 = 128.
        this.orientationScreen.offsetY = 320 - msg.length * TextRenderer.lineHeight(1) >> 1;
        this.orientationScreen.hintMode = 127;
        this.orientationScreen.listener = this;
        this.orientationScreen.layout();
    }

    /**
     * Creates the settings items in the order volume, sound mode, vibration, language and reset.
     * It is called again after a language change so that all labels pick up the new strings.
     */
    private void buildSettingsItems() {
        // MenuItem.tallyStrings is shared, and its first entry is overwritten with the current
        // language's text for the lowest volume step.
        String[] tally = MenuItem.tallyStrings;
        tally[0] = strings[22];
        this.volumeItem = new MenuItem((byte) 4, tally);
        this.volumeItem.setLabelIndex(17);
        this.settingsMenu.addItem(this.volumeItem);
        this.soundModeItem = new MenuItem((byte) 4, new String[]{strings[25], strings[26], strings[27]});
        this.soundModeItem.setLabelIndex(24);
        this.soundModeItem.optionIndex = SoundPlayer.playMode;
        this.settingsMenu.addItem(this.soundModeItem);
        this.vibrateToggle = new MenuItem((byte) 4, new int[]{22, 21});
        this.vibrateToggle.setLabelIndex(18);
        // Option 1 means vibration on, which matches onSliderChanged, where any non-zero value
        // turns it on.
        this.vibrateToggle.optionIndex = (byte) (vibrateOn ? 1 : 0);
        this.settingsMenu.addItem(this.vibrateToggle);
        int[] langLabels = new int[this.languageCount];
        for (int i = 1; i < this.languageCount; ++i) {
            langLabels[i] = 0;
        }
        this.languageItem = new MenuItem((byte) 4, langLabels);
        this.languageItem.optionIndex = languageIndex;
        this.languageItem.setLabelIndex(19);
        this.settingsMenu.addItem(this.languageItem);
        this.resetItem = new MenuItem(20);
        this.settingsMenu.addItem(this.resetItem);
    }

    /**
     * Puts the title image for languageIndex into images[1]. It skips the count byte, the language
     * codes, one picker image per language and then the title images of the earlier languages in
     * "/li".
     */
    private void loadTitleImage() {
        try {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/li"));
            int skip = in.readByte();
            in.skipBytes(skip);
            GameScreen2.skipImages(in, skip);
            GameScreen2.skipImages(in, languageIndex);
            images[1] = GameScreen2.readImage(in, 0, true);
            in.close();
        } catch (Exception exception) {
        }
    }

    /**
     * A one-item screen naming the level about to load. Its hintMode 8 makes paint leave out the
     * moving strip inside the frame.
     */
    private ListMenu buildLoadingScreen() {
        ListMenu menu = new ListMenu(0, 0, 320, 240, 1);
        MenuItem item = new MenuItem((byte) 0, strings[35] + " " + (selectedLevel + 1));
        item.setSecondary(strings[32]);
        menu.addItem(item);
        menu.hintMode = 8;
        menu.listener = this;
        menu.layout();
        menu.offsetY = 240 - menu.totalHeight >> 1;
        return menu;
    }

    /**
     * Reads one image record: a flag byte, where 0x80 means an empty slot and bit 2 means a count
     * of extra chunks follows. Then come length-prefixed image bytes and the chunks. A record with
     * bit 1 is skipped and returns null unless loadMask is true, and any read or decode error also
     * gives null.
     */
    private static Image readImage(DataInputStream in, int mode, boolean loadMask) {
        int size;
        byte flags;
        byte[] data;
        int j;
        byte xcount = 0;
        try {
            if (((flags = in.readByte()) & 0x80) != 0) {
                return null;
            }
            if ((flags & 2) != 0) {
                xcount = in.readByte();
            }
            if ((flags & 1) != 0 && !loadMask) {
                in.skipBytes(in.readUnsignedShort());
                for (int j2 = 0; j2 < xcount; ++j2) {
                    in.skipBytes(in.readUnsignedShort());
                }
                return null;
            }
            data = new byte[in.readShort()];
            in.readFully(data);
            // extra chunks after the image data
            for (j = 0; j < xcount; ++j) {
                if (j + 1 == 0) {
                    size = in.readUnsignedShort();
                    in.readFully(data, 41, size);
                    continue;
                }
                in.skipBytes(in.readUnsignedShort());
            }
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Moves past count image records of the same layout readImage reads, without creating images.
     * An empty-slot record uses only its flag byte, and a count of zero or less does nothing.
     */
    public static void skipImages(DataInputStream in, int count) {
        byte flags;
        if (count <= 0) {
            return;
        }
        int xcount = 0;
        for (int i = 0; i < count; ++i) {
            try {
                if (((flags = in.readByte()) & 0x80) != 0) {
                    continue;
                }
                xcount = 0;
                if ((flags & 2) != 0) {
                    xcount = in.readByte();
                }
                in.skipBytes(in.readUnsignedShort());
                for (int j = 0; j < xcount; ++j) {
                    in.skipBytes(in.readUnsignedShort());
                }
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Runs frame after frame until stopped: it dispatches pending input, updates gameplay or
     * carries out a level load, paints synchronously, and sleeps away what is left of the frame
     * budget.
     */
    private void gameLoop() {
        while (!this.stopped) {
            long time = System.currentTimeMillis();
            // Input is held back while the menu box is still animating, so keys act only on a
            // screen that has settled.
            if (this.inputPending && this.boxSpeedW == 0 && this.boxSpeedH == 0 && this.boxSpeedTop == 0) {
                if (this.currentScreen != null) {
                    if (this.currentScreen.hintMode != 31 || this.pendingKey != 8 && this.pendingAction != 8192) {
                        this.currentScreen.handleKey(this.pendingAction, this.pendingKey);
                    } else {
                        this.layoutScreen(this.previousScreen);
                        // The menu tune restarts when leaving the notice, except when going back
                        // to the pause menu during a level.
                        if (soundOn && !this.previousScreen.equals(this.pauseMenu)) {
                            SoundPlayer.playSound(0, -1);
                        }
                    }
                } else if (this.state == 7) {
                    if (this.gameplay.dialogShown) {
                        // While a dialog is up: pause, fire and action 8192 move it forward,
                        // action 4 skips it, and other keys go to the dialog itself.
                        if (this.pendingAction != 2 && this.pendingKey != 8 && this.pendingAction != 8192) {
                            if (this.pendingAction == 4) {
                                this.gameplay.skipDialog();
                            } else {
                                this.gameplay.dialog.handleKey(this.pendingAction, this.pendingKey);
                            }
                        } else {
                            this.pendingAction = 0;
                            this.pendingKey = 0;
                            this.gameplay.nextDialogStep();
                        }
                    }
                    // Pausing sets the pause menu as target with currentScreen on the main menu.
                    // The box is snapped to full size so paint swaps screens at once, without
                    // growing the frame.
                    if (this.pendingAction == 2 && !this.gameplay.transitionPending) {
                        this.pauseMenu.layout();
                        this.layoutScreen(this.pauseMenu);
                        ListMenu.buttonSlide = -20;
                        this.currentScreen = this.mainMenu;
                        this.boxWidth = this.targetBoxWidth;
                        this.boxHeight = this.targetBoxHeight;
                        this.boxTop = this.targetBoxTop;
                        this.state = 6;
                        SoundPlayer.stopSound();
                        GameScreen2.drawBackground();
                    } else {
                        this.gameplay.queueInput(this.pendingAction, this.pendingKey);
                    }
                }
                // Up, down and actions 1024 and 65536 stay pending while held only on mode-2
                // screens or while a dialog is up, so they repeat each frame; all other input acts
                // once per press.
                if (pendingKey == 16 || pendingKey == 32 || pendingAction == 1024 || pendingAction == 65536) {
                    if (this.currentScreen == null || this.currentScreen.mode != 2) {
                        this.inputPending = false;
                    }
                    if (this.gameplay != null && this.gameplay.dialogShown) {
                        this.inputPending = true;
                    }
                } else {
                    this.inputPending = false;
                }
            }
            switch (state) {
                case 7: {
                    this.gameplay.update();
                    break;
                }
                case 8: {
                    // Loading is shown as a menu screen, so state 6 is set before any painting.
                    // The loading screen is made the target with the box already at full size.
                    this.state = 6;
                    if (this.gameplay == null) {
                        this.fadeScreen(false);
                    }
                    this.layoutScreen(this.buildLoadingScreen());
                    this.boxWidth = this.targetBoxWidth;
                    this.boxHeight = this.targetBoxHeight;
                    this.boxTop = this.targetBoxTop;
                    this.fadeScreen(true);
                    GameScreen2.setProgress(0);
                    if (this.gameplay != null) {
                        // When restarting or moving to the next level, the old GameScreen is
                        // unloaded before a new one is created.
                        this.gameplay.unloadLevel(true, false);
                    }
                    this.gameplay = new GameScreen(this);
                    this.gameplay.startLevel(320, 240);
                    GameScreen2.drawBackground();
                    this.fadeScreen(false);
                    this.gameplay.refreshView();
                    SoundPlayer.stopSound();
                    GameScreen2.progressVisible = false;
                    this.state = 7;
                    this.currentScreen = null;
                    if (soundOn) {
                        // Picks tune 1, 2 or 3 at random for the level.
                        this.musicTrack = (byte) GameScreen2.randomRange(1, 3);
                        SoundPlayer.playSound(this.musicTrack, -1);
                    }
                    this.fadeScreen(true);
                    break;
                }
            }
            GameScreen2.repaintNow();
            // Ends the application five seconds after the buy-or-exit screen appeared, if the
            // player has not chosen anything.
            if (this.state == 6 && this.currentScreen != null && this.currentScreen.hintMode == 15 && (int) System.currentTimeMillis() >= this.exitScreenTime + 5000) {
                this.fadeScreen(false);
                this.stopped = true;
            }
            long end = System.currentTimeMillis();
            if (this.state == 7) {
                int delay;
                // The frame budget during play is 55 ms; for example, a frame that took 20 ms is
                // followed by a 35 ms sleep, and a frame over budget gets no sleep.
                if ((delay = (int) (1000 / frameRate - (end - time))) > 0) {
                    GameScreen2.sleep(delay);
                }
                continue;
            }
            int delay;
            if ((delay = (int) (1000 / maxFps - (end - time))) > 0) {
                GameScreen2.sleep(delay);
            }
        }
    }

    /**
     * If the canvas comes back while the loading bar was visible during a level, state 8 makes the
     * loop start the level load again.
     */
    protected final void showNotify() {
        if (progressVisible && this.gameplay != null) {
            this.state = 8;
        }
    }

    /**
     * On interruption it stops sound, turns a running level into the pause menu, and puts the
     * warning notice in front of the current screen, except on the language picker, the
     * orientation notice or the notice itself. The box is then snapped in place with no animation.
     */
    protected final void hideNotify() {
        if (soundOn) {
            SoundPlayer.stopSound();
        }
        if (this.gameplay != null) {
            this.currentScreen = this.pauseMenu;
            this.state = 6;
        }
        if (this.currentScreen != null && this.currentScreen.hintMode != 0
                && !this.currentScreen.equals(this.orientationScreen) && !this.currentScreen.equals(this.warningScreen)) {
            this.previousScreen = this.currentScreen;
            this.currentScreen = this.warningScreen;
        }
        if (this.currentScreen != null) {
            this.layoutScreen(this.currentScreen);
            this.boxWidth = this.targetBoxWidth;
            this.boxHeight = this.targetBoxHeight;
            this.boxTop = this.targetBoxTop;
            this.boxSpeedW = 0;
            this.boxSpeedH = 0;
            this.boxSpeedTop = 0;
            drawBackground();
        }
    }

    /**
     * While the display is not 320 wide, the orientation notice is shown, and the language picker
     * is kept as it is. Going back to 320 restores previousScreen and calls hideNotify, so the
     * player lands on the warning notice and confirms it to carry on.
     */
    protected final void sizeChanged(int w, int h) {
        if (w != 320) {
            if (this.currentScreen != null && this.currentScreen.hintMode == 0) {
                this.previousScreen = this.currentScreen;
                return;
            }
            if (this.currentScreen == null || !this.currentScreen.equals(this.orientationScreen)) {
                this.hideNotify();
                this.currentScreen = this.orientationScreen;
            }
        } else {
            this.currentScreen = this.previousScreen;
            this.hideNotify();
        }
    }

    /**
     * Draws the frame for the current state, then the loading bar, then the fade overlay. Calls
     * come through repaintNow, so each paint is finished before the loop goes on.
     */
    public final void paint(Graphics g) {
        graphics = g;
        TextRenderer.graphics = g;
        // each frame's texts begin plain: a '~' left open ends with the text that holds it
        TextRenderer.resetStyle();
        if (this.getWidth() != 320 && (this.currentScreen == null || this.currentScreen != this.orientationScreen)) {
            // Centres the 320-pixel layout on a wider or narrower display; for example, a width of
            // 360 shifts everything right by 20 pixels.
            graphics.translate(this.getWidth() - 320 >> 1, 0);
        }
        switch (this.state) {
            case -1: {
                if (graphics != null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 320, 240);
                    break;
                }
                break;
            }
            case 0: {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 320, 240);
                graphics.drawImage(images[0], 160, 120, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
            case 2: {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 320, 240);
                graphics.drawImage(images[0], 160, 120, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
            case 4: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 240);
                graphics.drawImage(images[0], 160, 120, Graphics.HCENTER | Graphics.VCENTER);
                // The final splash step shows its image on black with the title image at the top,
                // and the loading bar runs over it.
                graphics.drawImage(images[1], 160, 2, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case 6: {
                if (this.currentScreen.hintMode == 127) {
                    g.setColor(0);
                    g.fillRect(0, 0, this.getWidth(), this.getHeight());
                } else if (this.currentScreen.hintMode == 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, this.getWidth(), this.getHeight());
                    g.setColor(0x26516A);
                    // The language picker highlights the selected row with a 19-pixel bar, so
                    // entry 2 at offsetY 70 is filled from y = 108.
                    int selY = this.currentScreen.offsetY + this.currentScreen.selectedIndex * 19;
                    g.fillRect(0, selY, 320, 19);
                    g.setColor(0x3267DE);
                    for (int i = 0; i < 7; ++i) {
                        g.drawLine(9 - i, 230, 9 - i, 237 - i);
                        g.drawLine(i + 9, 230, i + 9, 237 - i);
                    }
                } else if (this.currentScreen.hintMode == 15) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, 320, 240);
                    g.setColor(0);
                    g.fillRect(0, 224, 320, 16);
                    g.drawImage(images[0], 160, 120, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    // The background image is drawn twice side by side and shifted up and left by
                    // scrollOffset, so it scrolls diagonally and wraps seamlessly every 24 pixels.
                    g.drawImage(Background.image, -this.scrollOffset, -this.scrollOffset, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(Background.image, -this.scrollOffset + Background.image.getWidth(), -this.scrollOffset, Graphics.TOP | Graphics.LEFT);
                    this.scrollOffset = (byte) (this.scrollOffset + 1);
                    if (this.scrollOffset >= 24) {
                        this.scrollOffset = 0;
                    }
                    for (int i = 0; i < 320; i += 24) {
                        g.drawImage(images[22], i, 240, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    // Moves each box dimension one step towards its target and clamps it when the
                    // step goes past, which also sets that speed to 0 so the animation ends.
                    this.boxWidth += this.boxSpeedW;
                    this.boxHeight += this.boxSpeedH;
                    this.boxTop += this.boxSpeedTop;
                    if (this.boxSpeedW > 0 && this.boxWidth > this.targetBoxWidth || this.boxSpeedW < 0 && this.boxWidth < this.targetBoxWidth) {
                        this.boxWidth = this.targetBoxWidth;
                        this.boxSpeedW = 0;
                    }
                    if (this.boxSpeedH > 0 && this.boxHeight > this.targetBoxHeight || this.boxSpeedH < 0 && this.boxHeight < this.targetBoxHeight) {
                        this.boxHeight = this.targetBoxHeight;
                        this.boxSpeedH = 0;
                    }
                    if (this.boxSpeedTop > 0 && this.boxTop > this.targetBoxTop || this.boxSpeedTop < 0 && this.boxTop < this.targetBoxTop) {
                        this.boxTop = this.targetBoxTop;
                        this.boxSpeedTop = 0;
                    }
                    // box animation finished: switch to the target screen
                    if (this.boxSpeedW == 0 && this.boxSpeedH == 0 && this.boxSpeedTop == 0 && !this.currentScreen.equals(this.targetScreen) && ListMenu.buttonSlide <= -18) {
                        if (this.currentScreen.hintMode == 1) {
                            // Screens with hintMode 1, such as the sound prompt, release their
                            // items when they are left.
                            this.currentScreen.releaseItems();
                        }
                        this.currentScreen = this.targetScreen;
                        GameScreen2.frameColorIndex = 0;
                        GameScreen2.frameColorStep = 1;
                        ListMenu.buttonSlideStep = 2;
                        this.boxTop = this.targetBoxTop;
                        this.boxHeight = this.targetBoxHeight;
                    }
                    int box_x = 320 - this.boxWidth >> 1;
                    int box_y = this.boxTop;
                    GameScreen2.drawFrame(g, box_x, box_y, this.boxWidth, this.boxHeight, -1);
                    if (this.currentScreen.hintMode != 8) {
                        g.setClip(box_x + 1, this.boxTop + 1, this.boxWidth - 2, this.boxHeight - 2);
                        Image img = images[9];
                        // Transform 2 is the mirror transform of MIDP's Sprite, so the strip is
                        // drawn mirrored while it moves right.
                        int transform = this.scrollSpeed > 0 ? 2 : 0;
                        for (int y = box_y; y < box_y + this.boxHeight; y += img.getHeight()) {
                            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, 20 + this.scrollX, y, Graphics.TOP | Graphics.LEFT);
                        }
                        g.setClip(0, 0, 320, 240);
                        int width = img.getWidth();
                        this.scrollX += this.scrollSpeed;
                        // Reverses the strip at either end; for example, with a 100-pixel-wide
                        // image it turns back at 220 and at -100.
                        if (this.scrollX >= 320 - width) {
                            this.scrollX = (short) (320 - width);
                            this.scrollSpeed = -10;
                        } else if (this.scrollX <= -width) {
                            this.scrollX = (short) (-width);
                            this.scrollSpeed = 10;
                        }
                    }
                }
                this.currentScreen.paintHeader(g);
                // Items are drawn only after the box has stopped, so the text never shows inside a
                // frame that is still growing.
                if (this.boxSpeedW == 0 && this.boxSpeedH == 0 && this.boxSpeedTop == 0) {
                    this.currentScreen.paintItems(g);
                }
                // The demo labels are drawn only when the screen has a header icon, at the icon's
                // height and in both top corners.
                if (this.currentScreen.iconIndex < 0 || !this.demoBuild) break;
                int iconHeight = images[this.currentScreen.iconIndex].getHeight();
                TextRenderer.resetStyle();
                TextRenderer.drawText(33, "DEMO", 8, iconHeight, Graphics.BOTTOM | Graphics.LEFT);
                TextRenderer.drawText(33, "DEMO", 312, iconHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
            case 7: {
                this.gameplay.paint(graphics, false);
            }
        }
        // progressWidth out of progressMaxWidth; for example, halfway gives 140 of the 280 pixels.
        if (progressVisible) {
            graphics.setColor(0x1E709F);
            graphics.fillRect(20, 224, progressMaxWidth, 10);
            graphics.setColor(0x69F0F8);
            graphics.fillRect(20, 224, progressWidth, 10);
        }
        if (fadeIn || fadeOut) {
            // At level 0 the screen is black. At higher levels each 8-pixel band keeps 8 -
            // fadeLevel black rows, so level 3 leaves 5 black rows in every 8.
            if (fadeLevel == 0) {
                g.setColor(0);
                g.fillRect(0, 0, 320, 240);
            } else {
                g.setColor(0);
                for (int i = 0; i < 240; i += 8) {
                    g.fillRect(0, i, 320, 8 - fadeLevel);
                }
            }
            // A fade in counts up from 0 and ends at 8, and a fade out counts down from 7 and ends
            // below 0, after which frames are drawn without an overlay.
            if ((fadeLevel = (byte) (fadeLevel + (fadeIn ? 1 : -1))) >= 8 || fadeLevel < 0) {
                fadeIn = false;
                fadeOut = false;
            }
        }
    }

    /**
     * Takes a value from 0 to 102400 and scales it to the bar width, or hides the bar when the
     * value is negative. It repaints at once so that loading steps show while the thread is busy.
     */
    public static void setProgress(int value) {
        if (value >= 0) {
            progressVisible = true;
            progressWidth = (short)(progressMaxWidth * value / 102400);
        } else {
            progressVisible = false;
        }
        GameScreen2.repaintNow();
    }

    /**
     * Queues a repaint and blocks until paint has run; this keeps drawing on the same timing as
     * the loop and the loaders.
     */
    private static void repaintNow() {
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Besides queuing the key for gameLoop, it collects digit codes typed between the pound key
     * and the star key and acts on a few fixed sequences when the star key ends them.
     */
    public final void keyPressed(int code) {
        if (code == 42 && this.cheatEntry) {
            String s = this.cheatBuffer.toString();
            if (s.equals("28453")) {
                debugMode = !debugMode;
            } else if (s.equals("946")) {
                if (this.gameplay != null) {
                    this.gameplay.handleCheat("946");
                }
            } else if (s.equals("3245")) {
                if (this.gameplay != null) {
                    this.gameplay.handleCheat("3245");
                }
            } else if (s.equals("34625") && this.gameplay != null) {
                this.gameplay.handleCheat("34625");
            }
            // The sequence that marks every level as reached only counts on the about or version
            // screen (hintMode 3 or 4), and it is saved at once.
            if (this.currentScreen != null && (this.currentScreen.hintMode == 3 || this.currentScreen.hintMode == 4) && s.equals("865625")) {
                unlockedLevels = (byte) levelCount;
                GameScreen2.saveRecords(1);
            }
            this.cheatEntry = false;
            this.cheatBuffer.setLength(0);
        } else if (!this.cheatEntry) {
            if (code == 35 && !this.cheatEntry) {
                this.cheatEntry = true;
            }
        } else {
            this.cheatBuffer.append((char)code);
        }
        int action;
        switch (code) {
            // The two soft-key codes become actions 4 and 2 and get no direction bit, because
            // mapKeyToAction returns 0 for them.
            case -7: {
                action = 4;
                break;
            }
            case -6: {
                action = 2;
                break;
            }
            default: {
                action = 0;
            }
        }
        this.pendingAction = action;
        this.pendingKey = this.mapKeyToAction(code);
        this.inputPending = true;
    }

    /**
     * Any release clears the pending input, which stops the repeats that gameLoop allows for held
     * up and down keys.
     */
    public final void keyReleased(int code) {
        if (this.state == 7) {
            this.mapKeyToAction(code);
        }
        this.pendingAction = 0;
        this.pendingKey = 0;
        this.inputPending = false;
    }

    /**
     * Handles a selection or button press on a ListMenu by the menu's hintMode, then carries out
     * the follow-up that the chosen item's confirmAction asks for.
     */
    public final void onItemSelected(ListMenu menu, MenuItem item) {
        switch (menu.hintMode) {
            case -1: {
                if (item.equals(menu.rightButton)) {
                    this.layoutScreen(menu.rightButton.target);
                    break;
                }
                // Yes/no dialogs go to their button's target. A left button with no target and
                // confirmAction 1 is the exit confirmation, which fades to the buy-or-exit screen
                // or, without one, stops the loop.
                if (menu.leftButton.target != null) {
                    this.layoutScreen(menu.leftButton.target);
                    break;
                }
                if (menu.leftButton.confirmAction == 1) {
                    this.fadeScreen(false);
                    this.currentScreen = this.buildExitScreen();
                    this.fadeScreen(true);
                    break;
                }
                break;
            }
            case 0: {
                languageIndex = (byte) menu.selectedIndex;
                menu.releaseItems();
                this.stopped = true;
                break;
            }
            case 1: {
                if (item.equals(menu.rightButton)) {
                    soundOn = false;
                } else {
                    soundOn = true;
                    SoundPlayer.playSound(0, -1);
                    // The volume slider has steps of 25, so a volume of 75 shows as option 3.
                    this.volumeItem.optionIndex = (byte) (SoundPlayer.getVolume() / 25);
                }
                this.layoutScreen(this.mainMenu);
                break;
            }
            case 7: {
                this.layoutScreen(this.mainMenu);
                break;
            }
            case 2: {
                if (item.equals(this.levelItem)) {
                    this.buildLevelMenu();
                    this.layoutScreen(this.levelSelectScreen);
                    break;
                }
                if (item.equals(this.newGameItem)) {
                    // Without a saved position the game starts at the first level at once. With
                    // one, a confirmation dialog whose yes button targets itself is shown, and
                    // confirmAction 5 then clears progress.
                    if (selectedLevel < 0 || unlockedLevels == -1) {
                        selectedLevel = 0;
                        unlockedLevels = 0;
                        this.state = 8;
                        ListMenu.buttonSlide = -20;
                    } else {
                        ListMenu dialog = this.buildDialog(0, 0, 320, 47, null, this.mainMenu);
                        dialog.leftButton.target = dialog;
                        this.layoutScreen(dialog);
                        this.targetScreen.leftButton.confirmAction = 5;
                    }
                    replaying = false;
                    break;
                }
                if (item.equals(this.continueItem)) {
                    this.state = 8;
                    replaying = false;
                    // Continue loads the highest reached level, which finishLevel keeps equal to
                    // the next level to play.
                    selectedLevel = unlockedLevels;
                    ListMenu.buttonSlide = -20;
                    break;
                }
                if (item.equals(this.scoresItem)) {
                    TextRenderer.resetStyle();
                    this.highScoreScreen = new ListMenu(0, 75, 320, 165, 1);
                    for (int i = 0; i < levelScores.length; ++i) {
                        // The asterisk for a cleared level sits between '~' style markers.
                        String asterisk = levelCleared[i] ? "~ *~" : " ";
                        String numStr = strings[35] + " " + (i + 1) + "|" + levelScores[i] + asterisk;
                        int sep = numStr.indexOf(124);
                        if (sep > 0) {
                            // right-align the score: gap marker followed by the gap width
                            String temp = numStr.substring(0, sep);
                            String disp = numStr.substring(sep + 1, numStr.length());
                            // The gap fills a 270-pixel line; for example, a left part 80 pixels
                            // wide and a score 40 pixels wide give a gap of 150, which is stored
                            // as a single character.
                            int diff = 270 - TextRenderer.textWidth(33, temp);
                            diff -= TextRenderer.textWidth(33, disp);
                            numStr = temp + '\u00b0' + (char) diff + disp;
                        }
                        MenuItem scoreItem = new MenuItem((byte) 1, numStr);
                        scoreItem.setFont(33);
                        this.highScoreScreen.addItem(scoreItem);
                    }
                    this.highScoreScreen.rightButton = this.okItem;
                    this.highScoreScreen.hintMode = 7;
                    // Mode 2 lets held up and down keys keep scrolling, as gameLoop allows.
                    this.highScoreScreen.mode = 2;
                    this.highScoreScreen.listener = this;
                    this.highScoreScreen.layout();
                    this.layoutScreen(this.highScoreScreen);
                    break;
                }
                if (item.equals(this.aboutItem)) {
                    ListMenu infoMenu = this.buildInfoScreen(this.mainMenu, (byte) 3);
                    this.layoutScreen(infoMenu);
                    break;
                }
                if (item.equals(this.versionItem)) {
                    ListMenu infoMenu = this.buildInfoScreen(this.mainMenu, (byte) 4);
                    this.layoutScreen(infoMenu);
                    break;
                }
                if (item.equals(this.settingsItem)) {
                    // From the main menu the language and reset items are shown; from the pause
                    // menu they are hidden.
                    this.savedLanguage = languageIndex;
                    this.languageItem.setVisible(true);
                    this.resetItem.setVisible(true);
                    this.settingsMenu.layout();
                    this.settingsMenu.offsetY = 240 - this.settingsMenu.totalHeight >> 1;
                    this.layoutScreen(this.settingsMenu);
                    break;
                }
                // The right soft button on the main menu also asks to exit.
                if (item.equals(this.exitItem) || item.equals(menu.rightButton)) {
                    this.layoutScreen(this.buildDialog(0, 0, 320, 15, null, this.mainMenu));
                    this.targetScreen.leftButton.confirmAction = 1;
                    break;
                }
                if (!item.equals(this.buyItem)) break;
                this.layoutScreen(this.buildDialog(0, 0, 320, 57, null, this.mainMenu));
                // The buy dialog's yes button targets the dialog itself, so the screen stays while
                // confirmAction 6 opens the URL.
                this.targetScreen.leftButton.target = this.targetScreen;
                this.targetScreen.leftButton.confirmAction = 6;
                break;
            }
            case 3:
            case 4: {
                this.layoutScreen(menu.rightButton.target);
                break;
            }
            case 5: {
                if (item.equals(this.resumeItem)) {
                    this.gameplay.refreshView();
                    this.state = 7;
                    this.currentScreen = null;
                    // Resuming restarts the level tune unless the game's own state is 2.
                    if (soundOn && this.gameplay.state != 2) {
                        SoundPlayer.playSound(this.musicTrack, -1);
                    }
                    break;
                }
                if (item.equals(this.aboutItem)) {
                    ListMenu infoMenu = this.buildInfoScreen(this.pauseMenu, (byte) 3);
                    this.layoutScreen(infoMenu);
                    break;
                }
                if (item.equals(this.settingsItem)) {
                    this.languageItem.setVisible(false);
                    this.resetItem.setVisible(false);
                    this.settingsMenu.layout();
                    this.settingsMenu.offsetY = 240 - this.settingsMenu.totalHeight >> 1;
                    this.layoutScreen(this.settingsMenu);
                    break;
                }
                if (item.equals(this.restartItem)) {
                    this.retryLevel();
                    break;
                }
                if (item.equals(this.exitItem)) {
                    this.layoutScreen(this.buildDialog(0, 0, 320, 15, null, this.pauseMenu));
                    this.targetScreen.leftButton.confirmAction = 1;
                    break;
                }
                if (!item.equals(this.mainMenuItem)) break;
                // Going back to the main menu from a level needs a confirmation whose yes button
                // leads to mainMenu; confirmAction 3 then unloads the level.
                this.layoutScreen(this.buildDialog(0, 0, 320, 16, this.mainMenu, this.pauseMenu));
                this.targetScreen.leftButton.confirmAction = 3;
                break;
            }
            case 6: {
                if (item.equals(this.okItem)) {
                    // OK saves the settings record and returns to the pause menu if a level is
                    // loaded, or to the main menu otherwise.
                    GameScreen2.saveRecords(0);
                    if (languageIndex != this.savedLanguage) {
                        this.loadTitleImage();
                    }
                    if (this.gameplay != null) {
                        this.layoutScreen(this.pauseMenu);
                        break;
                    }
                    this.layoutScreen(this.mainMenu);
                    break;
                }
                if (item.equals(this.resetItem)) {
                    this.layoutScreen(this.buildDialog(0, 0, 320, 15, this.settingsMenu, this.settingsMenu));
                    this.targetScreen.leftButton.confirmAction = 2;
                    break;
                }
                // Any other entry is a slider; selecting it steps its option and applies it like a
                // change from onSliderChanged.
                MenuItem sliderItem = (MenuItem) menu.items.elementAt(menu.selectedIndex);
                sliderItem.cycleOption(16384);
                this.onSliderChanged(sliderItem, sliderItem.optionIndex);
                break;
            }
            case 9: {
                if (item.equals(this.okItem)) {
                    this.layoutScreen(this.mainMenu);
                } else {
                    selectedLevel = menu.selectedIndex;
                    this.lastLevel = selectedLevel;
                    this.state = 8;
                    ListMenu.buttonSlide = -20;
                }
                // Both buttons mark the next level as replayed, so a level started from this list
                // does not move the saved position forward.
                replaying = true;
                break;
            }
            case 10: {
                this.layoutScreen(this.mainMenu);
                break;
            }
            case 11: {
                this.layoutScreen(this.mainMenu);
                break;
            }
            case 15: {
                if (item.equals(menu.rightButton)) {
                    this.stopped = true;
                    break;
                }
                this.openUrl(((MIDlet) app).getAppProperty("C2M-URL-" + localeTags[languageIndex]));
                break;
            }
            case 14: {
                if (item.equals(menu.rightButton)) {
                    this.layoutScreen(this.mainMenu);
                    break;
                }
                this.openUrl(((MIDlet) app).getAppProperty("C2M-URL-" + localeTags[languageIndex]));
            }
        }
        // follow-up action of the confirmed dialog
        switch (item.confirmAction) {
            case 2: {
                GameScreen2.resetRecords();
                // Reset clears the progress in memory, saves it, hides Continue and keeps the main
                // menu's selected row after the relayout.
                GameScreen2.saveRecords(1);
                int index = this.mainMenu.selectedIndex;
                this.continueItem.setVisible(false);
                this.mainMenu.layout();
                this.mainMenu.selectedIndex = index;
                break;
            }
            case 5: {
                // Progress is saved as empty before the first level is chosen as the one to load.
                selectedLevel = -1;
                unlockedLevels = -1;
                GameScreen2.saveRecords(1);
                this.continueItem.setVisible(false);
                this.mainMenu.layout();
                selectedLevel = 0;
                this.state = 8;
                ListMenu.buttonSlide = -20;
                break;
            }
            case 3: {
                // Unloads the paused level and drops the GameScreen; the menu tune starts again if
                // sound is on.
                this.gameplay.unloadLevel(true, true);
                this.gameplay = null;
                if (soundOn) {
                    SoundPlayer.playSound(0, -1);
                    break;
                }
                break;
            }
            case 6: {
                this.openUrl(((MIDlet) app).getAppProperty("C2M-URL-" + localeTags[languageIndex]));
            }
        }
    }

    /**
     * Applies a settings change at once: volume, sound mode, vibration, or language, which reloads
     * strings and rebuilds every screen with text that depends on the language.
     */
    public final void onSliderChanged(MenuItem slider, int value) {
        if (slider.equals(this.volumeItem)) {
            boolean oldSound = soundOn;
            if (value > 0) {
                // Each volume step is 25; for example, option 3 sets volume 75, and option 0 turns
                // sound off instead.
                SoundPlayer.setVolume(value * 25);
                soundOn = true;
            } else {
                soundOn = false;
            }
            if (soundOn && !oldSound) {
                // Music starts only outside a level when sound is switched on, and it stops
                // whenever sound is switched off.
                if (this.gameplay == null) {
                    SoundPlayer.playSound(0, -1);
                }
            } else if (!soundOn && oldSound) {
                SoundPlayer.stopSound();
            }
        } else if (slider.equals(this.soundModeItem)) {
            SoundPlayer.playMode = (byte) value;
            if (soundOn) {
                // Modes 0 and 2 play the menu tune, and any other mode stops sound.
                if (SoundPlayer.playMode != 0 && SoundPlayer.playMode != 2) {
                    SoundPlayer.stopSound();
                } else {
                    SoundPlayer.playSound(0, -1);
                }
            }
        } else if (slider.equals(this.vibrateToggle)) {
            if (vibrateOn = value != 0) {
                // Vibrates for 500 ms as feedback when vibration is turned on.
                Main.vibrate(500);
            } else {
                Main.vibrate(0);
            }
        }
        if (slider.equals(this.languageItem)) {
            byte oldLang = languageIndex;
            languageIndex = (byte) value;
            byte volumeIndex = this.volumeItem.optionIndex;
            byte newCode = this.languageCodes[languageIndex];
            byte oldCode = this.languageCodes[oldLang];
            // The font is reloaded only when the old or the new language code is 10 or 11.
            if (newCode == 10 || newCode == 11 || oldCode == 10 || oldCode == 11) {
                TextRenderer.loadFont(newCode);
            }
            this.loadStrings();
            this.settingsMenu.clearItems();
            this.buildSettingsItems();
            this.buildWarningScreen();
            this.buildOrientationScreen();
            // Restores the volume slider position, because the rebuilt item starts without one.
            this.volumeItem.optionIndex = volumeIndex;
            Vector items = this.mainMenu.items;
            // drop the exit item and, if present, the buy item before re-adding them
            if (((MenuItem) items.elementAt(items.size() - 2)).equals(this.buyItem)) {
                items.removeElementAt(items.size() - 1);
            }
            items.removeElementAt(items.size() - 1);
            this.addBuyItem();
            this.mainMenu.addItem(this.exitItem);
        }
    }

    /**
     * True only when the settings store can be opened and holds at least one record. Opening it
     * with create set to true makes an empty store on a first start.
     */
    private static boolean hasSaveRecord() {
        try {
            boolean has = false;
            RecordStore rs = RecordStore.openRecordStore(recordStoreNames[0], true);
            if (rs.getNumRecords() > 0) {
                has = true;
            }
            rs.closeRecordStore();
            return has;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Writes settings (set 0: language, volume, sound mode and vibration, 4 bytes) or progress
     * (set 1: next level and reached count as bytes, then a score int and a cleared flag for each
     * level) as record 1 of its store.
     */
    private static void saveRecords(int setIndex) {
        byte[] b = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(256);
            DataOutputStream out = new DataOutputStream(buffer);
            if (setIndex == 0) {
                out.writeByte(languageIndex);
                out.writeByte(SoundPlayer.getVolume());
                out.writeByte(SoundPlayer.playMode);
                out.writeBoolean(vibrateOn);
            } else {
                out.writeByte(selectedLevel);
                out.writeByte(unlockedLevels);
                for (int i = 0; i < levelScores.length; ++i) {
                    out.writeInt(levelScores[i]);
                    out.writeBoolean(levelCleared[i]);
                }
            }
            out.close();
            buffer.close();
            b = buffer.toByteArray();
        } catch (Exception exception) {
        }
        if (b != null) {
            try {
                RecordStore rs = RecordStore.openRecordStore(recordStoreNames[setIndex], true);
                // The first save adds the record, which becomes record 1; later saves overwrite
                // record 1.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(b, 0, b.length);
                } else {
                    rs.setRecord(1, b, 0, b.length);
                }
                rs.closeRecordStore();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Reads record 1 of the chosen store into a 256-byte buffer and decodes it in the layout
     * saveRecords writes. Set 1 needs levelScores and levelCleared to be allocated already.
     */
    private static void loadRecords(int setIndex) {
        // The buffer limits the progress record to 2 + 5 bytes per level, which is at most 50
        // levels. If the read fails, the buffer stays zeroed and the fields are read as zeros.
        byte[] b = new byte[256];
        try {
            RecordStore rs = RecordStore.openRecordStore(recordStoreNames[setIndex], true);
            rs.getRecord(1, b, 0);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
            if (setIndex == 0) {
                languageIndex = in.readByte();
                SoundPlayer.setVolume(in.readByte());
                SoundPlayer.playMode = in.readByte();
                vibrateOn = in.readBoolean();
            } else {
                selectedLevel = in.readByte();
                unlockedLevels = in.readByte();
                for (int i = 0; i < levelScores.length; ++i) {
                    levelScores[i] = in.readInt();
                    levelCleared[i] = in.readBoolean();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears progress in memory only; callers save it afterwards. The level arrays must already
     * exist.
     */
    private static void resetRecords() {
        selectedLevel = -1;
        unlockedLevels = -1;
        for (int i = 0; i < levelCleared.length; ++i) {
            levelCleared[i] = false;
            levelScores[i] = 0;
        }
    }

    /**
     * Restarts the current level: fades out, shows the pause menu frame at full size and sets
     * state 8 so that gameLoop reloads the level.
     */
    public final void retryLevel() {
        this.fadeScreen(false);
        this.state = 6;
        GameScreen2.drawBackground();
        this.currentScreen = this.pauseMenu;
        this.boxWidth = this.targetBoxWidth;
        this.boxHeight = this.targetBoxHeight;
        this.state = 8;
        ListMenu.buttonSlide = -20;
    }

    /**
     * Turns a key code into the direction or fire bit used for pendingKey. Soft keys, other keys
     * and codes that getGameAction rejects all give 0.
     */
    private int mapKeyToAction(int code) {
        if (code == -6 || code == -7) {
            return 0;
        }
        try {
            switch (this.getGameAction(code)) {
                case UP: {
                    return 16;
                }
                case LEFT: {
                    return 64;
                }
                case RIGHT: {
                    return 128;
                }
                case DOWN: {
                    return 32;
                }
                case FIRE: {
                    return 8;
                }
            }
        } catch (Exception exception) {
        }
        return 0;
    }

    /**
     * Called when a level ends. On success it keeps the best score, marks the next level as
     * reached and saves, then goes back to the menu, ends the demo, loads the next level or shows
     * the final message.
     */
    public final void finishLevel(boolean success) {
        this.fadeScreen(false);
        GameScreen2.drawBackground();
        this.state = 6;
        ListMenu.buttonSlide = 0;
        if (success) {
            levelScores[selectedLevel] = Math.max(levelScores[selectedLevel], GameScreen.totalScore);
            // For example, finishing level index 3 with unlockedLevels at 3 raises it to 4.
            if (selectedLevel >= unlockedLevels) {
                unlockedLevels = (byte) (selectedLevel + 1);
            }
            if (GameScreen.perfectBonus > 0) {
                levelCleared[selectedLevel] = true;
            }
            // Only play that moves forward advances selectedLevel; a level replayed from the list
            // keeps it.
            if (!replaying) {
                ++selectedLevel;
            }
            if (selectedLevel >= 0 && !replaying) {
                this.continueItem.setVisible(true);
                this.mainMenu.layout();
            }
            GameScreen2.saveRecords(1);
        }
        if (!success || replaying) {
            this.gameplay.unloadLevel(true, true);
            this.gameplay = null;
            this.layoutScreen(this.mainMenu);
            this.currentScreen = this.targetScreen;
            ListMenu.buttonSlide = -20;
            ListMenu.buttonSlideStep = 2;
            this.fadeScreen(true);
            if (soundOn) {
                SoundPlayer.playSound(0, -1);
            }
        } else if (selectedLevel >= 2 && this.demoBuild) {
            // end of the demo
            this.gameplay.unloadLevel(true, true);
            this.gameplay = null;
            this.boxWidth = 0;
            this.boxHeight = 0;
            ListMenu menu = new ListMenu(0, 75, 320, 165, 1);
            String msg = strings[58];
            TextRenderer.resetStyle();
            menu.addStrings((byte) 2, TextRenderer.wrap(msg, 304, 1));
            menu.wraps = false;
            menu.mode = 2;
            menu.leftButton = new MenuItem((byte) 1, strings[55]);
            menu.rightButton = new MenuItem((byte) 3, images[5]);
            menu.listener = this;
            menu.hintMode = 14;
            menu.layout();
            menu.offsetY = 240 - menu.totalHeight >> 1;
            this.layoutScreen(menu);
            this.currentScreen = this.targetScreen;
            ListMenu.buttonSlide = -20;
            ListMenu.buttonSlideStep = 2;
            this.continueItem.setVisible(false);
            this.mainMenu.layout();
            selectedLevel = -1;
            GameScreen2.saveRecords(1);
            if (soundOn) {
                SoundPlayer.playSound(0, -1);
            }
        } else if (selectedLevel < levelCount) {
            this.state = 8;
            this.layoutScreen(this.buildLoadingScreen());
            this.currentScreen = this.targetScreen;
            this.boxWidth = this.targetBoxWidth;
            this.boxHeight = this.targetBoxHeight;
            this.boxTop = this.targetBoxTop;
            ListMenu.buttonSlide = -20;
        } else {
            // all levels finished
            this.gameplay.unloadLevel(true, true);
            this.gameplay = null;
            this.boxWidth = 0;
            this.boxHeight = 0;
            ListMenu menu = new ListMenu(0, 75, 320, 165, 1);
            String msg = strings[50];
            TextRenderer.resetStyle();
            menu.addStrings((byte) 2, TextRenderer.wrap(msg, 304, 1));
            menu.wraps = false;
            menu.mode = 2;
            menu.leftButton = new MenuItem((byte) 3, images[3]);
            menu.listener = this;
            menu.hintMode = 11;
            menu.layout();
            menu.offsetY = 240 - menu.totalHeight >> 1;
            this.layoutScreen(menu);
            this.currentScreen = this.targetScreen;
            ListMenu.buttonSlide = -20;
            ListMenu.buttonSlideStep = 2;
            this.continueItem.setVisible(false);
            this.mainMenu.layout();
            selectedLevel = -1;
            GameScreen2.saveRecords(1);
            if (soundOn) {
                SoundPlayer.playSound(0, -1);
            }
        }
    }

    /**
     * Runs one full fade synchronously: eight frames 30 ms apart, so about 240 ms. A fade out ends
     * on a black frame, and a fade in paints one more clean frame at the end.
     */
    private void fadeScreen(boolean fadeInMode) {
        if (fadeInMode) {
            fadeIn = true;
            fadeOut = false;
            fadeLevel = 0;
        } else {
            fadeOut = true;
            fadeIn = false;
            fadeLevel = 7;
        }
        for (int i = 0; i < 8; ++i) {
            GameScreen2.repaintNow();
            GameScreen2.sleep(30);
        }
        if (fadeInMode) {
            GameScreen2.repaintNow();
        }
    }

    // 48-bit linear congruential generator
    private static int nextRandomBits(int bits) {
        // Uses the multiplier, increment and 48-bit mask of java.util.Random and returns the top
        // bits asked for.
        randomSeed = randomSeed * 25214903917L + 11L & 0xFFFFFFFFFFFFL;
        return (int) (randomSeed >>> 48 - bits);
    }

    public static int nextRandom() {
        // Returns a single random bit, 0 or 1.
        return GameScreen2.nextRandomBits(1);
    }

    public static int randomRange(int min, int max) {
        // Takes 31 random bits modulo the range size; for example, (1, 3) gives 1 plus a value
        // from 0 to 2.
        return min + GameScreen2.nextRandomBits(31) % (max - min + 1);
    }

    public static int round(double d) {
        // Rounds halves away from zero: 2.5 gives 3 and -2.5 gives -3.
        return d >= 0.0 ? (int) Math.floor(d + 0.5) : (int) Math.ceil(d - 0.5);
    }

    /**
     * Draws the menu frame with an animated outer border, a dark inner rectangle and a dark halo 1
     * pixel outside, plus a black fill when fill is 0 or more. Each call also moves the border
     * colour on.
     */
    public static void drawFrame(Graphics g, int x, int y, int width, int height, int fill) {
        g.setColor(frameColors[frameColorIndex >> 1]);
        g.drawLine(x + 1, y, x + width - 2, y);
        g.drawLine(x, y + 1, x, y + height - 2);
        g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
        g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        g.setColor(0x1C3B7F);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        g.drawLine(x + 1, y - 1, x + width - 2, y - 1);
        g.drawLine(x - 1, y + 1, x - 1, y + height - 2);
        g.drawLine(x + width, y + 1, x + width, y + height - 2);
        g.drawLine(x + 1, y + height, x + width - 2, y + height);
        g.drawLine(x, y, x, y);
        g.drawLine(x + width - 1, y, x + width - 1, y);
        g.drawLine(x, y + height - 1, x, y + height - 1);
        g.drawLine(x + width - 1, y + height - 1, x + width - 1, y + height - 1);
        if (fill >= 0) {
            g.setColor(0);
            g.fillRect(x + 2, y + 2, width - 4, height - 4);
        }
        // With step 1 the colours run 0,0,1,1,2,2,3,3; when the index reaches 8 the step becomes
        // 0, so the border stays on the first colour until paint resets the step on the next
        // screen change.
        GameScreen2.frameColorIndex = (byte)(GameScreen2.frameColorIndex + GameScreen2.frameColorStep);
        if (frameColorIndex >= 8) {
            GameScreen2.frameColorStep = 0;
            GameScreen2.frameColorIndex = 0;
        }
    }

    /**
     * Sets the target screen and box. The box is 310 pixels wide and 16 pixels taller than the
     * screen's visible rows, capped to the space between the title image and the bottom edge. Each
     * dimension then moves a ninth of the way per frame.
     */
    private void layoutScreen(ListMenu screen) {
        int bottom;
        this.targetScreen = screen;
        this.targetBoxWidth = 310;
        this.targetBoxHeight = screen.visibleHeight() + 16;
        int top = images[1].getHeight() + 4;
        // For example, a title 60 pixels high gives top 64 and at most 240 - 64 - 16 = 160 pixels;
        // a 100-pixel list gives a 116-pixel box with its top at 64 + 22 = 86.
        if (this.targetBoxHeight >= (bottom = 240 - top - 16)) {
            this.targetBoxHeight = bottom;
        }
        this.targetBoxTop = top + (bottom - this.targetBoxHeight >> 1);
        if (screen.hintMode != 3 && screen.hintMode != 4 && screen.hintMode != 7 && screen.hintMode != 11 && screen.hintMode != 14) {
            screen.offsetY = this.targetBoxTop + (this.targetBoxHeight - screen.visibleHeight() >> 1);
        } else {
            // Screens built at y 75 (info, scores and end messages) are moved so their text starts
            // 8 pixels inside the box.
            screen.offsetY = this.targetBoxTop + 8 - 75;
        }
        // A ninth of the distance per frame; for example, growing from 0 to 310 moves 34 pixels a
        // frame and arrives on the tenth frame by clamping.
        this.boxSpeedW = (this.targetBoxWidth - this.boxWidth) / 9;
        this.boxSpeedH = (this.targetBoxHeight - this.boxHeight) / 9;
        this.boxSpeedTop = (this.targetBoxTop - this.boxTop) / 9;
        ListMenu.buttonSlideStep = -2;
    }

    /**
     * Builds a yes/no dialog showing strings[stringIndex]. The yes and no buttons lead to
     * leftTarget and rightTarget through case -1 of onItemSelected, and callers then set the yes
     * button's confirmAction on targetScreen.
     */
    private ListMenu buildDialog(int x, int y, int width, int stringIndex, ListMenu leftTarget, ListMenu rightTarget) {
        ListMenu dialog = new ListMenu(0, 0, 320, 240, 1);
        String body = strings[stringIndex];
        String[] lines = TextRenderer.wrap(body, 304, 1);
        dialog.addItem(new MenuItem((byte) 2, lines));
        MenuItem yesItem = new MenuItem((byte) 3, images[3]);
        MenuItem noItem = new MenuItem((byte) 3, images[4]);
        yesItem.target = leftTarget;
        noItem.target = rightTarget;
        dialog.leftButton = yesItem;
        dialog.rightButton = noItem;
        dialog.listener = this;
        dialog.hintMode = -1;
        dialog.layout();
        dialog.offsetY = 240 - dialog.totalHeight >> 1;
        return dialog;
    }

    /**
     * Builds the about screen (type 3: title plus a buy line when a URL exists) or the version
     * screen (type 4: version label plus the build stamp once debug mode is on). Its OK button
     * leads back to parent.
     */
    private ListMenu buildInfoScreen(ListMenu parent, byte type) {
        ListMenu info = new ListMenu(0, 75, 320, 165, 1);
        String text = "";
        TextRenderer.resetStyle();
        if (type == 3) {
            text = GameScreen2.gameTitle;
            info.hintMode = 3;
            String demo = ((MIDlet) app).getAppProperty("C2M-Demo");
            String url = ((MIDlet) app).getAppProperty("C2M-URL-" + localeTags[languageIndex]);
            if (url != null && url.length() > 0) {
                if (demo != null && demo.equals("FULL_VERSION_KEY")) {
                    text = text + "||" + strings[54];
                } else {
                    text = text + "||" + strings[56];
                }
            }
        } else if (type == 4) {
            text = GameScreen2.versionLabel;
            info.hintMode = 4;
            if (GameScreen2.debugMode) {
                text = text + GameScreen2.buildStamp;
            }
        }
        String[] lines = TextRenderer.wrap(text, 304, 1);
        info.addStrings((byte) 2, lines);
        info.wraps = false;
        info.mode = 2;
        info.rightButton = new MenuItem((byte) 3, images[5]);
        info.rightButton.target = parent;
        info.listener = this;
        info.layout();
        return info;
    }

    /**
     * Fills the off-screen Background image with 24-pixel tiles of images[8]; paint then scrolls
     * that image behind the menus.
     */
    private static void drawBackground() {
        Graphics g = Background.graphics;
        for (int gy = 0; gy < Background.image.getHeight(); gy += 24) {
            for (int gx = 0; gx < Background.image.getWidth(); gx += 24) {
                g.drawImage(images[8], gx, gy, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Asks the platform to open the URL and then stops the loop, so the application closes whether
     * or not the request worked.
     */
    private void openUrl(String url) {
        try {
            ((MIDlet) app).platformRequest(url);
        } catch (Exception exception) {
        }
        this.stopped = true;
    }
}
