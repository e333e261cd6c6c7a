import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundChannel {
    private Player player;
    private VolumeControl volumeControl;

    // Reads a clip as SoundPlayer reads a sound: byte type, ushort length, bytes
    public SoundChannel(DataInputStream stream, int volume, PlayerListener listener) throws IOException {
        byte type = stream.readByte();
        byte[] data = new byte[stream.readUnsignedShort()];
        stream.readFully(data);
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/" + SoundPlayer.mimeSubtypes[type]);
            player.realize();
            player.prefetch();
            player.addPlayerListener(listener);
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            setVolume(volume);
        } catch (Exception e) {
        }
    }

    // Plays the clip from its start
    public final void restart() {
        try {
            player.stop();
            player.setMediaTime(0);
            player.start();
        } catch (Exception e) {
        }
    }

    public final void setVolume(int level) {
        if (volumeControl != null) {
            volumeControl.setLevel(level);
        }
    }
}
