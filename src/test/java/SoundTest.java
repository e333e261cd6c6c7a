/*
 * JUnit tests, run in name order, of SoundPlayer as driven by the settings menu. Starting with
 * sound on, they check that menu music runs and that there are ten effect channels. They then
 * switch the sound mode between music and effects, watching the music id and whether channel 12's
 * Player is replaced. Finally each channel's volume control is swapped for a Recorder, so the
 * tests can see one volume change reach every channel and zero volume turn sound off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Sound and its settings: music, effect channels, mode and volume. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest extends GameTestBase {
    /** Records the level it is set to (MicroEmulator's MIDI volume control keeps none). */
    static class Recorder implements VolumeControl {
        /**
         * -1 shows that setLevel was never called.
         */
        int level = -1;

        public int setLevel(int level) {
            // The level is stored and returned as given, with no clamping.
            return this.level = level;
        }

        public int getLevel() {
            return level;
        }

        public void setMute(boolean mute) {
        }

        public boolean isMuted() {
            return false;
        }
    }

    private static Object[] channels() {
        return (Object[]) get(SoundPlayer.class, "channels");
    }

    private static Player channelPlayer(int id) {
        // Channel ids start at 4, so with ten channels the valid ids are 4 to 13.
        return (Player) get(channels()[id - 4], "player");
    }

    @Test
    public void a_menuMusicStartsWithSound() {
        toMainMenu(true);
        assertEquals(0, (int) (Integer) get(SoundPlayer.class, "currentSound"));
        // Sound id 0 is the menu music, and its Player must be running.
        assertEquals(Player.STARTED, ((Player) get(SoundPlayer.class, "player")).getState());
        assertEquals(10, channels().length);
    }

    @Test
    public void b_soundModeChoosesMusicOrEffects() {
        choose("settingsItem");
        moveTo("soundModeItem");
        // the select key's clip has played to its end: MicroEmulator closes it
        waitFor(() -> channelPlayer(12).getState() == Player.CLOSED, 3000);
        // This is the closed Player that selected channel 12. Whether it is replaced shows which
        // sound mode reloads effects.
        Player played = channelPlayer(12);
        press(RIGHT);
        assertEquals(0, SoundPlayer.playMode);
        assertEquals(0, (int) (Integer) get(SoundPlayer.class, "currentSound"));
        // Mode 0 keeps the music playing and leaves channel 12's Player as it was.
        assertSame(played, channelPlayer(12));
        press(RIGHT);
        assertEquals(1, SoundPlayer.playMode);
        // Mode 1 stops the music (-1) and gives channel 12 a new Player.
        assertEquals(-1, (int) (Integer) get(SoundPlayer.class, "currentSound"));
        assertNotSame(played, channelPlayer(12));
    }

    @Test
    public void c_volumeReachesEveryChannelAndZeroTurnsSoundOff() {
        Recorder[] recorders = new Recorder[channels().length];
        for (int i = 0; i < recorders.length; i++) {
            set(channels()[i], "volumeControl", recorders[i] = new Recorder());
        }
        moveTo("volumeItem");
        press(RIGHT);
        // One right press sets the volume to 75, and every channel must receive that exact level.
        assertEquals(75, SoundPlayer.getVolume());
        for (Recorder recorder : recorders) {
            assertEquals(75, recorder.getLevel());
        }
        for (int i = 0; i < 3; i++) {
            press(LEFT);
        }
        // Three left presses from 75 reach zero, which turns sound off and releases the music
        // Player.
        assertEquals(false, GameScreen2.soundOn);
        assertSame(null, get(SoundPlayer.class, "player"));
    }
}
