/*
 * Entry point. On the first start it builds and shows a GameCanvas and starts its own thread.
 * Every 20 ms, unless a flag is set, that thread polls input, calls update with the milliseconds
 * since start, repaints and waits for the paint.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Display;

public final class GameMIDlet extends SDKMIDlet implements Runnable {
	private GameCanvas canvas;

	protected final void startApp() {
		// startApp is called again on resume, and this check keeps a second canvas and thread from
		// being made.
		if (canvas != null)
			return;
		a = this;
		DrawUtil.midletInstance = this;
		a_4 = System.currentTimeMillis();
		canvas = new GameCanvas();
		canvas.init();
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(this).start();
	}

	public final void run() {
		GameLifecycle game = (GameLifecycle) canvas.scr;
		while (a == this) {
			if (!a_3) {
				canvas.pollInput();
				game.update(System.currentTimeMillis() - a_4);
				canvas.repaint();
				canvas.serviceRepaints();
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	public final void a() {
		// After the base class's handling, the current screen is paused and then stopped.
		super.a();
		((GameLifecycle) canvas.scr).pause();
		((GameLifecycle) canvas.scr).stop();
	}

	public final void b() {
		super.b();
		((GameLifecycle) canvas.scr).resume();
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
	}
}
