import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit asks, the demo's buy screen shows for five seconds, then the MIDlet ends. */
public class ExitTest extends GameTestBase {
    @Test
    public void exitAsksThenShowsBuyScreenThenEnds() {
        toMainMenu(false);
        choose("exitItem");
        // Hint mode -1 is the confirmation question.
        assertEquals(-1, hintMode());
        press(FIRE);
        // Hint mode 15 is the buy screen.
        waitFor(() -> hintMode() == 15, 5000);
        long shown = System.currentTimeMillis();
        waitFor(() -> (Boolean) get(game(), "stopped"), 10000);
        // Checks for 4500 rather than 5000 ms, leaving room for the 20 ms polling and the frame
        // timing around the switch.
        assertTrue(System.currentTimeMillis() - shown >= 4500);
    }
}
