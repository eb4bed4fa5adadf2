/*
 * A fixed 240x320 full-screen canvas that turns platform key callbacks into bitmasks of pressed,
 * released and repeated keys, plus a 16-slot ring buffer of press and release events. pollInput,
 * run once per frame, folds the masks into keyState and drains the buffer into the current Screen.
 * paint hands drawing to that Screen through a Brush.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
	private static GameCanvas instance = null;
	private Brush g;
	public Screen scr;
	private int kinds[] = new int[16];
	private int codes[] = new int[16];
	private long times[] = new long[16];
	private int head, tail;
	private static int keyState, keysPressed, keysRepeated, inputLock, keysReleased;
	private boolean initialized;

	public final int getWidth() {
		return 240;
	}

	public final int getHeight() {
		return 320;
	}

	public GameCanvas() {
		instance = this;

        head = 0;
        tail = 0;
        initialized = false;
	}

	public final void pollInput() {
	    if (inputLock > 0)
	        inputLock--;

	    // Released bits are cleared before new presses are added. Released bits that were also
	    // pressed since the last poll are kept, so a key tapped between two polls shows in
	    // keyState for one poll and is cleared on the next.
	    keyState &= ~keysReleased;
	    keyState |= keysPressed;
	    keysReleased &= keysPressed;
	    keysPressed = 0;
	    keysRepeated = 0;
	    while (head != tail) {
	        int k = kinds[tail];
	        // Kinds 3 and 4 keep the raw code, but only kinds 1 and 2 reach the Screen.
	        int c = kinds[tail] == 3 || kinds[tail] == 4 ? codes[tail] : mapKey(codes[tail]);
	        if (++tail == 16) {
	            tail = 0;
	        }
	        if (k == 1)
	            scr.onKeyPressed(c);
	        if (k == 2)
	            scr.onKeyReleased(c);
	    }
	}

	private static int mapKey(int c) {
		if (c == -1)
			return 1;
		if (c == -2)
			return 2;
		if (c == -3)
			return 4;
		if (c == -4)
			return 8;
		if (c == -5)
			return 16;
		if (c == -6)
			return 32;
		if (c == -8)
			return 524288;
		if (c == -7)
			return 64;
		// Digits map to consecutive bits, e.g. '5' (53) gives 128 << 5 = 4096.
		if ((c >= 48) && (c <= 57))
			return 128 << c - 48;
		if (c == 42)
			return 131072;
		if (c == 35)
			return 262144;
		return 0;
	}

	public static void resetInput() {
	    inputLock = 0;
	    keyState = 0;
	    keysPressed = 0;
	    keysRepeated = 0;
	    keysReleased = 0;
	    // Setting head to tail empties the event buffer.
	    instance.head = instance.tail;
	}

	protected final void keyPressed(int c) {
	    if (inputLock > 0) return;
	    enqueue(1, c, System.currentTimeMillis() - SDKMIDlet.a.a_4);
	    keysPressed |= mapKey(c);
	}

	protected final void keyReleased(int c) {
	    if (inputLock > 0) return;
	    keysReleased |= mapKey(c);
	    enqueue(2, c, System.currentTimeMillis() - SDKMIDlet.a.a_4);
	}

	protected final void keyRepeated(int c) {
	    if (inputLock > 0) return;
	    keysRepeated |= mapKey(c);
	}

	private void enqueue(int type, int code, long time) {
	    kinds[head] = type;
	    codes[head] = code;
	    times[head] = time;
	    if (++head == 16) {
	        head = 0;
	    }
	    // When head catches tail the buffer is full, so the oldest event is dropped and at most 15
	    // stay queued.
	    if (head == tail) {
	        if (++tail == 16) {
	            tail = 0;
	        }
	    }
	}

	protected final void paint(Graphics g2) {
		if ((scr == null) || (g == null))
			return;
		if (SDKMIDlet.a.a_3)
			return;
		g.paint(g2);
		try {
			scr.draw(g);
		} catch (Exception e) {
		}
	}

	public final void init() {
		// Repeated calls do nothing after the first.
		if (initialized)
			return;
		scr = new GameEngine(this);
		scr.start();
		setFullScreenMode(true);
		g = DrawUtil.createPainter();
		initialized = true;
	}

	protected final void hideNotify() {
		AudioBase.getInstance().stop();
		SDKMIDlet.a.b();
	}

	protected final void showNotify() {
		SDKMIDlet.a.a();
	}
}
