/*
 * Wraps one MMAPI Player for a MIDI resource, which is created and prefetched up front. play and
 * stopAndRewind act only while Anubis.soundState is 1, and media errors never leave these methods.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import src.Anubis;

public final class MidiPlayer {
	public Player player;

	public MidiPlayer(String resource) {
		InputStream stream = this.getClass().getResourceAsStream(resource);

		try {
			this.player = Manager.createPlayer(stream, "audio/midi");
			if (this.player != null) {
				this.player.prefetch();
			}
		} catch (Exception e) {
		}

	}

	public final void play() {
		if (Anubis.soundState == 1) {
			if (this.player != null) {
				try {
					this.player.start();
				} catch (MediaException e) {
				}
			}

		}
	}

	public final void stop() {
		if (this.player != null && this.player.getState() == Player.STARTED) {
			try {
				this.player.stop();
			} catch (MediaException e) {
			}

		}
	}

	public final void rewind() {
		// Rewinding needs the PREFETCHED state, and stop leaves the player in that state, so
		// stopAndRewind must stop first. A negative media time is clamped to the start.
		if (this.player != null && this.player.getState() == Player.PREFETCHED) {
			try {
				this.player.setMediaTime(-1L);
			} catch (MediaException e) {
				e.printStackTrace();
			}

		}
	}

	public final void stopAndRewind() {
		if (Anubis.soundState == 1) {
			this.stop();
			this.rewind();
		}
	}
}
