/*
 * Loads every sound from the resource "/s" into memory once. Indices below soundCount play through
 * a single Player, created on each call from the stored bytes; higher indices restart preloaded
 * SoundChannel objects. playMode gates the two paths: Player sounds play in modes 0 and 2,
 * channels in modes 1 and 2. The stored volume applies to both paths.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
	/**
	 * Indexed by each sound's type byte and prefixed with "audio/" to build the MIME type.
	 */
	public static final String[] mimeSubtypes = { "midi", "x-wav", "mpeg", "amr", "x-tone-seq", "x-smaf", "x-mid" };
	private static VolumeControl volumeControl;
	private static byte[][] soundData;
	private static byte[] soundTypes;
	private static Player player;
	private static int currentSound = -1;
	private static byte volume = 50;
	public static byte playMode = 2;
	private static SoundPlayer instance = new SoundPlayer();
	private static SoundChannel[] channels;
	private static byte soundCount;
	private static byte channelCount;

	public final void playerUpdate(Player source, String event, Object eventData) {
	}

	/**
	 * Stream layout: a sound-count byte; then for each sound a type byte, an unsigned-short length
	 * and that many bytes; then a channel-count byte followed by one record per channel, which
	 * SoundChannel reads itself. Any exception is swallowed, which can leave the arrays partly
	 * filled.
	 */
	public static void loadSounds() {
		try {
			DataInputStream stream = new DataInputStream(Main.instance.getClass().getResourceAsStream("/s"));
			soundData = new byte[soundCount = stream.readByte()][];
			soundTypes = new byte[soundCount];

			int i;
			for (i = 0; i < soundCount; ++i) {
				soundTypes[i] = stream.readByte();
				soundData[i] = new byte[stream.readUnsignedShort()];
				stream.readFully(soundData[i]);
			}

			channels = new SoundChannel[channelCount = stream.readByte()];

			for (i = 0; i < channelCount; ++i) {
				channels[i] = new SoundChannel(stream, volume, instance);
			}

			stream.close();
		} catch (Exception e) {
		}
	}

	public static void playSound(int sound, int loopCount) {
		// indices past the loaded sounds address the sound channels
		if (sound >= soundCount) {
			if (playMode == 1 || playMode == 2) {
				// Index soundCount + k restarts channel k.
				channels[sound - soundCount].restart();
				return;
			}
		} else {
			if (playMode != 0 && playMode != 2) {
				return;
			}

			// Passing -1 stops the current Player sound; when nothing is playing it returns
			// without work.
			if (sound == -1 && currentSound == -1) {
				return;
			}

			stopSound();
			if (sound == -1) {
				return;
			}

			byte[] data = soundData[sound];
			String mimeType = "audio/" + mimeSubtypes[soundTypes[sound]];
			InputStream input = new ByteArrayInputStream(data, 0, data.length);

			Player newPlayer = null;
			try {
				newPlayer = Manager.createPlayer(input, mimeType);
				input.close();
				newPlayer.realize();
				newPlayer.prefetch();
				newPlayer.addPlayerListener(instance);

				// wait until the player reports PREFETCHED
				while (newPlayer.getState() != Player.PREFETCHED) {
				}

				newPlayer.setLoopCount(loopCount);
				volumeControl = (VolumeControl) newPlayer.getControl("VolumeControl");
				// The stored volume is applied to each new player, since every call creates a
				// fresh one.
				volumeControl.setLevel(volume);
				newPlayer.start();
				player = newPlayer;
				currentSound = sound;
			} catch (Exception e) {
				if (newPlayer != null) {
					newPlayer.close();
				}
			}
		}

	}

	public static void stopSound() {
		if (currentSound >= 0 && player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}

			player.deallocate();
			player.close();
			player = null;
		}

		currentSound = -1;
	}

	public static void setVolume(int level) {
		// Stored so later players start at this level, and pushed to every channel.
		volume = (byte) level;
		if (player != null && volumeControl != null) {
			volumeControl.setLevel(level);
		}

		for (int i = 0; i < channelCount; ++i) {
			channels[i].setVolume(level);
		}

	}

	public static byte getVolume() {
		return volume;
	}
}
