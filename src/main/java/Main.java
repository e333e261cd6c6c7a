/*
 * Starts the game once by creating a GameScreen2, making it the current display and running it on
 * its own thread; vibrate reaches the display through the static instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {
    public static Main instance;
    private GameScreen2 screen;

    public static void vibrate(int ms) {
        Display.getDisplay(instance).vibrate(ms);
    }

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen2(this);
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
