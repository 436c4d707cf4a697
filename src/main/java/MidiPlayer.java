/*
 * Loads six MIDI tracks into memory through one lazily created instance and plays them with the
 * Mobile Media API. A track index selects the same position in the byte arrays, the shared static
 * player table and the path list. play reuses a track's player or builds one from its bytes, and
 * records the index. getPlayingTrack reports that index only while its player is started, and
 * stopAll releases every player.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
	private ByteArrayInputStream stream;

	private byte[][] tracks;

	private static byte volume;

	static {
		volume = 50;
	}

	private MidiPlayer() {
		this.stream = null;

		String[] trackNames = trackPaths;
		this.tracks = new byte[trackNames.length][];

		for (byte idx = 0; idx < this.tracks.length; ++idx) {
			String resName = trackNames[idx];

			this.tracks[idx] = SubdirResourceLoader.getInstance().readResource(resName);
		}
	}

	public static MidiPlayer getInstance() {
		// If construction throws, instance stays null, so this call returns null and the next call
		// tries again.
		if (instance == null) {
			try {
				instance = new MidiPlayer();
			} catch (Exception e) {
				// midi init failure

			}
		}

		return instance;
	}

	public static void init() {
	}

	public final void stopAll() {
		if (players == null) {
			return;
		}

		this.stopped = true;

		try {
			for (int idx = 0; idx < 6; ++idx) {
				if (players[idx] != null) {
					players[idx].stop();
					players[idx].close();
					players[idx] = null;
				}
			}

		} catch (Exception ex) {
			// midi stop failure

		}
	}

	/**
	 * The result is a position usable with play, or -1 when no path matches.
	 */
	public static byte indexOf(String resName) {
		for (byte idx = 0; idx < trackPaths.length; ++idx) {
			if (resName.equals(trackPaths[idx])) {
				return idx;
			}
		}

		return -1;
	}

	public static int getPlayingTrack() {
		if (playingTrack != -1) {
			// A stale index is cleared, so a track that has finished or been stopped reads as -1.
			if (players[playingTrack] == null) {
				playingTrack = -1;
			} else if (players[playingTrack].getState() != Player.STARTED) {
				playingTrack = -1;
			}
		}

		return playingTrack;
	}

	public final void play(int index, boolean loop) {
		if (index < 0 || index >= this.tracks.length) {
			return;
		}

		try {
			if (players[index] != null) {
				if (players[index].getState() != Player.STARTED) {
					players[index].start();
					playingTrack = index;
				}

				return;
			}

		} catch (Exception ex) {
			// failed to start

			playingTrack = -1;
		}

		// Reached for a new track, or after restarting an existing player threw; that player is
		// then closed and rebuilt.
		try {
			if (players[index] != null) {
				players[index].stop();
				players[index].close();
				players[index] = null;
			}

			this.stream = new ByteArrayInputStream(this.tracks[index]);
			players[index] = Manager.createPlayer(stream, "audio/midi");

			if (loop) {
				// A loop count of -1 repeats the track indefinitely.
				players[index].setLoopCount(-1);
			}

			players[index].start();
			VolumeControl control;
			// Volume is set only when the player offers a volume control; the stored level is 50
			// on its 0 to 100 scale.
			if ((control = (VolumeControl) players[index]
					.getControl("javax.microedition.media.control.VolumeControl")) != null) {
				control.setLevel(volume);
			}
			this.stream = null;

			playingTrack = index;

		} catch (Exception ex) {
			// failed to create player

			playingTrack = -1;
		}
	}

	private static MidiPlayer instance;

	private static Player[] players = new Player[6];

	private static String[] trackPaths = { GameCanvas3.enterMusicFile, GameCanvas3.mainMusicFile,
			GameCanvas3.worldMusicA, GameCanvas3.worldMusicB, GameCanvas3.winMusicFile, GameCanvas3.loseMusicFile };
	private static int[] trackLengths = { 1000, 8000, 9000, 8000, 1000, 1000 };
	public boolean stopped = true;

	private static int playingTrack = -1;
}
