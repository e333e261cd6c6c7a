/*
 * Holds one clip's bytes and MIME type read from a stream and plays them through an MMAPI Player
 * built from those bytes. The constructor opens the player at once, and restart reopens it when
 * closed, then plays from the start. Exceptions in opening or playing are caught and ignored.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundChannel {
    private byte[] data;
    private String mimeType;
    private PlayerListener listener;
    private int volume;
    private Player player;
    private VolumeControl volumeControl;

    // Reads a clip as SoundPlayer reads a sound: byte type, ushort length, bytes
    public SoundChannel(DataInputStream stream, int volume, PlayerListener listener) throws IOException {
        // The type byte indexes SoundPlayer.mimeSubtypes, so it must be a valid index there.
        mimeType = "audio/" + SoundPlayer.mimeSubtypes[stream.readByte()];
        data = new byte[stream.readUnsignedShort()];
        stream.readFully(data);
        this.listener = listener;
        // The level is kept so open can apply it again to each player it builds.
        this.volume = volume;
        open();
    }

    private void open() {
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), mimeType);
            player.realize();
            player.prefetch();
            player.addPlayerListener(listener);
            // getControl returns null when the player offers no volume control, which setVolume
            // checks for.
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            setVolume(volume);
        } catch (Exception e) {
        }
    }

    // Plays the clip from its start
    public final void restart() {
        try {
            // MicroEmulator closes a MIDI player whose clip has played to its end
            if (player.getState() == Player.CLOSED) {
                open();
            }
            // Stopping and rewinding first makes a clip that is still playing start over instead
            // of carrying on.
            player.stop();
            player.setMediaTime(0);
            player.start();
        } catch (Exception e) {
        }
    }

    public final void setVolume(int level) {
        volume = level;
        if (volumeControl != null) {
            volumeControl.setLevel(level);
        }
    }
}
