package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends AudioBase {
	SoundPlayer() {
		String ext[] = Manager.getSupportedContentTypes(null);
		for (int i = 0; i < ext.length; i++)
			if (ext[i].equals("audio/x-wav")) {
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
		String ext = null;
		switch (buf[0]) {
		case 35: // '#'
			ext = "audio/amr";
			break;

		case 82: // 'R'
			if (wavSupported)
				ext = "audio/x-wav";
			else
				ext = "audio/wav";
			break;
		case 77: // 'M'
			ext = "audio/midi";
			break;
		}
		if (ext == null)
			return null;

		Player p =  null;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(buf);
			p = Manager.createPlayer(bais, ext);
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
			if (p.getState() == 400)
				p.stop();
			if (p.getState() == 300)
				p.deallocate();
		} catch (Exception ex) {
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
		return ((Player) getPlayer(cid)).getState() == 400;
	}
}
