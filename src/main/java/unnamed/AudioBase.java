/*
 * Keeps a single audio object, created on first request, and caches one player per sound resource.
 * The ids run from 2628 upward, and each player is built from the engine's resource bytes the
 * first time it is asked for. open() must run before prepare or getPlayer, because it allocates
 * the 64 cache slots. Subclasses supply playback itself.
 */
package unnamed;

public abstract class AudioBase {
	private static final int FIRST_SOUND = 2628;
	private static AudioBase instance;
	private GameEngine engine;
	private Object players[];
	protected boolean wavSupported;
	protected int cid = -1;
	protected int volume = 100;
	protected int loopCount = -1;

	public static AudioBase getInstance() {
		if (instance == null)
			instance = new SoundPlayer();
		return instance;
	}

	public final void init(GameEngine engine) {
		this.engine = engine;
	}

	public final void open() {
		players = new Object[64];
		cid = -1;
	}

	public final void preload(int count) {
		for (int i = 0; i < count; i++)
			prepare(FIRST_SOUND + i);
	}

	public void prepare(int id) {
		getPlayer(id);
	}

	protected final Object getPlayer(int id) {
		// Maps the id to a slot: 2628 goes to slot 0. Ids below 2628, or at 2692 and above, get
		// null and are never cached.
		int i = id - FIRST_SOUND;
		if (i < 0 || i >= players.length)
			return null;
		if (players[i] == null) {
			byte data[] = engine.readResource(id);
			// When the resource is missing, the slot stays null, so a later request reads the
			// resource again.
			if (data != null)
				players[i] = createPlayer(data);
		}
		return players[i];
	}

	public void setVolume(int v) {
		// Any negative value restores full volume, 100.
		volume = v < 0 ? 100 : v;
	}

	public final int getVolume() {
		return volume;
	}

	public final void fadeOut() {
		// The volume is captured first so it can be put back after the stop. From 100 the thread
		// sets 100, 90 … 10, about 40 ms apart, then stops and restores 100.
		final int start = volume;
		new Thread() {
			public void run() {
				for (int v = volume; v > 0; v -= 10) {
					setVolume(v);
					try {
						Thread.sleep(40);
					} catch (InterruptedException e) {
					}
				}
				stop();
				volume = start;
			}
		}.start();
	}

	public final void stop() {
		if (cid != -1)
			stop(cid);
	}

	protected abstract Object createPlayer(byte data[]);

	protected abstract void play(int id);

	protected abstract void stop(int id);

	protected abstract boolean isPlaying();

	public abstract void vibrate();
}
