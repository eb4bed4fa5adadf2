/*
 * Plays sound resources through the MIDP media API on top of AudioBase, which keeps the player
 * objects by id. The first byte of each buffer chooses the content type for its player. The cid
 * field holds the id of the sound currently started, or -1 when none is, and setVolume, stop and
 * isPlaying act only while it is set.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends AudioBase {
	SoundPlayer() {
		// A null protocol asks for every content type the device supports, and the loop then
		// checks them for "audio/x-wav".
		String types[] = Manager.getSupportedContentTypes(null);
		for (int i = 0; i < types.length; i++)
			if (types[i].equals("audio/x-wav")) {
				wavSupported = true;
				break;
			}
	}

	public final void setVolume(int volume) {
		super.setVolume(volume);

		if (cid == -1)
			return;

		Player player = (Player) getPlayer(cid);
		if (player == null)
			return;

		((VolumeControl) player.getControl("VolumeControl"))
				.setLevel(this.volume);
	}

	protected final Object createPlayer(byte buf[]) {
		String contentType = null;
		// AMR data starts with '#', RIFF WAV with 'R' and MIDI with 'M'; any other first byte
		// yields no player.
		switch (buf[0]) {
		case 35: // '#'
			contentType = "audio/amr";
			break;

		case 82: // 'R'
			if (wavSupported)
				contentType = "audio/x-wav";
			else
				contentType = "audio/wav";
			break;
		case 77: // 'M'
			contentType = "audio/midi";
			break;
		}
		if (contentType == null)
			return null;

		Player p =  null;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(buf);
			p = Manager.createPlayer(bais, contentType);
			bais.close();
		} catch (Exception ex) {
		}
		return p;
	}

	public final void prepare(int id) {
		super.prepare(id);
		try {
			((Player) getPlayer(id)).realize();
		} catch (Exception ex) {
		}
	}

	protected final void play(int id) {
		Object obj = getPlayer(id);
		if (obj == null)
			return;

		try {
			((Player) obj).setLoopCount(loopCount);
			((Player) obj).setMediaTime(0L);
		} catch (Exception ex) {
		}

		try {
			Player p = (Player) obj;
			p.start();
			((VolumeControl) p.getControl("VolumeControl"))
					.setLevel(getVolume());
			// cid is recorded only when start and the volume call succeed.
			cid = id;
		} catch (Exception ex) {
		}
	}

	protected final void stop(int id) {
		if (cid == -1)
			return;

		Player p = (Player) getPlayer(id);
		if (p == null)
			return;

		try {
			if (p.getState() == Player.STARTED)
				p.stop();
			// Deallocating a prefetched player releases its resources while it stays realized for
			// the next play.
			if (p.getState() == Player.PREFETCHED)
				p.deallocate();
		} catch (Exception ex) {
			// When stopping fails, cid keeps its value, so the sound still counts as current.
			return;
		}
		cid = -1;
	}

	public final void vibrate() {
		Display.getDisplay(DrawUtil.midletInstance).vibrate(500);
	}

	protected final boolean isPlaying() {
		if (cid == -1)
			return false;
		return ((Player) getPlayer(cid)).getState() == Player.STARTED;
	}
}
