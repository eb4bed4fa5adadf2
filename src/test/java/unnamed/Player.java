package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator (headless, in this JVM) and plays it through its keys. */
final class Player {
	/**
	 * Codes go straight to the canvas. The negatives are the arrow, fire and soft key codes, and
	 * the others are the characters '2', '5', '*' and '#'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int KEY_2 = 50, KEY_5 = 53, STAR = 42, POUND = 35;

	static GameCanvas canvas;

	static void start() throws Exception {
		start("", "");
	}

	/** Starts the game with the line jadLine of game.jad replaced. */
	static void start(String jadLine, String replacement) throws Exception {
		// A temporary copy is used so that game.jad itself is never changed.
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		String text = new String(java.nio.file.Files.readAllBytes(new File("game.jad").toPath()), "UTF-8");
		// With an empty jadLine, replace would insert the replacement between every character, so
		// the text is used as it is.
		w.write(jadLine.length() > 0 ? text.replace(jadLine, replacement) : text);
		w.close();
		// Headless mode must be set before the emulator starts.
		System.setProperty("java.awt.headless", "true");
		// The system class loader is used so that the game's statics and private fields are the
		// same classes the tests reach by reflection.
		Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "unnamed.GameMIDlet" });
		waitForCanvas();
	}

	/**
	 * Starts the game again after it quit, in the same emulator and so with its record store kept.
	 * A phone starts it in a new VM: the counts and the flag that the game keeps in statics from
	 * its last run are set back here as a new VM has them.
	 */
	static void restart() throws Exception {
		field(GameMenu.class, "initialized").set(null, Boolean.FALSE);
		field(FixedMath.class, "rectCount").set(null, Integer.valueOf(0));
		field(FixedMath.class, "vecCount").set(null, Integer.valueOf(0));
		field(FixedMath.class, "scratchCount").set(null, Integer.valueOf(0));
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitForCanvas();
	}

	private static void waitForCanvas() throws Exception {
		waitFor("the canvas", new Condition() {
			boolean met() {
				return SDKMIDlet.a != null && Display.getDisplay(SDKMIDlet.a).getCurrent() instanceof GameCanvas;
			}
		});
		canvas = (GameCanvas) Display.getDisplay(SDKMIDlet.a).getCurrent();
	}

	static abstract class Condition {
		abstract boolean met() throws Exception;
	}

	static void waitFor(String what, Condition c) throws Exception {
		// Waits give up after 60 s and poll every 20 ms.
		long end = System.currentTimeMillis() + 60000;
		while (!c.met()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	static void waitForState(final int state) throws Exception {
		waitFor("menu state " + state, new Condition() {
			boolean met() {
				return GameMenu.getState() == state;
			}
		});
	}

	static void waitForSubState(final int sub) throws Exception {
		waitFor("menu sub-state " + sub, new Condition() {
			boolean met() throws Exception {
				return ((Integer) field(GameMenu.class, "subState").get(null)).intValue() == sub;
			}
		});
	}

	static void press(int key) throws Exception {
		// the game ignores keys for a moment after a menu or message opens
		waitFor("the keys", new Condition() {
			boolean met() throws Exception {
				return engine() == null || ((Integer) field(GameEngine.class, "cooldown").get(engine())).intValue() <= 0;
			}
		});
		canvas.keyPressed(key);
		// The key is held for 60 ms, then 200 ms pass so the game handles it before the next step.
		Thread.sleep(60);
		canvas.keyReleased(key);
		Thread.sleep(200);
	}

	/** Waits until the yes/no dialog has slid in. */
	static void waitForDialog() throws Exception {
		waitFor("the dialog", new Condition() {
			boolean met() throws Exception {
				return ((Boolean) field(GameMenu.class, "overlayVisible").get(null)).booleanValue()
						&& ((Integer) field(GameMenu.class, "overlayTimer").get(null)).intValue() <= 0;
			}
		});
	}

	/** Answers the yes/no dialog with yes. */
	static void yes() throws Exception {
		waitForDialog();
		// The dialog opens on no: UP moves to yes and FIRE answers.
		press(UP);
		press(FIRE);
	}

	/** Moves the menu cursor down to the item with this command id and chooses it. */
	static void choose(int id) throws Exception {
		select(id);
		press(FIRE);
	}

	static void select(int id) throws Exception {
		final ListMenu menu = (ListMenu) field(GameMenu.class, "menu").get(null);
		waitFor("the menu", new Condition() {
			boolean met() {
				// itemData is only read once the layout is valid and an item is selected.
				return menu.layoutValid && menu.selected >= 0;
			}
		});
		int key = DOWN;
		// The search goes down first. If the cursor stops moving it turns back up, and it gives up
		// after 40 presses.
		for (int i = 0; i < 40 && menu.itemData[menu.selected * 7 + 1] != id; i++) {
			int before = menu.selected;
			press(key);
			if (menu.selected == before)
				key = UP;
		}
		if (menu.itemData[menu.selected * 7 + 1] != id)
			throw new AssertionError("no menu item " + id);
	}

	/** Plays from the first start (language menu) to the main menu. */
	static void toMainMenu() throws Exception {
		// This works for a first start only: state 5 is the language menu, 0 the sound question
		// and 2 the main menu.
		waitForState(5);
		press(FIRE);
		waitForState(0);
		yes();
		waitForState(2);
		waitForSubState(0);
	}

	/** The state of the course screen (2 loading, 3 ready, 6 playing, 7 course done, 8 game over, 10 name entry). */
	static int course() throws Exception {
		return ((Integer) field(GameScreen.class, "state").get(engine().getGameScene())).intValue();
	}

	/** Presses 5 through the loading and ready screens until the ball rolls. */
	static void play() throws Exception {
		waitFor("the course to start", new Condition() {
			boolean met() throws Exception {
				if (course() == 6 && engine().getBoard().getState() == 0)
					return true;
				// Each poll presses 5 once until the ball rolls.
				press(KEY_5);
				return false;
			}
		});
	}

	/** Steers the ball of course 1 up the strip to its goal cells. */
	static void steerToGoal() throws Exception {
		// Fixed timings of 13 rounds of 400 ms up and 400 ms left fit course 1 only.
		for (int i = 0; i < 13; i++) {
			hold(UP, 400);
			hold(LEFT, 400);
		}
	}

	static void hold(int key, int ms) throws Exception {
		canvas.keyPressed(key);
		Thread.sleep(ms);
		canvas.keyReleased(key);
	}

	/** Presses 5 through the messages until the course screen is in this state. */
	static void continueTo(final int state) throws Exception {
		waitFor("course state " + state, new Condition() {
			boolean met() throws Exception {
				if (course() == state)
					return true;
				press(KEY_5);
				return false;
			}
		});
	}

	/** Starts a new game from the main menu with the setup screen's values. */
	static void newGame() throws Exception {
		choose(2);
		waitForSubState(10);
		press(SOFT_LEFT);
		play();
	}

	static void waitForPlay() throws Exception {
		waitFor("the game screen", new Condition() {
			boolean met() throws Exception {
				return ((Integer) field(GameEngine.class, "state").get(engine())).intValue() == 1;
			}
		});
	}

	static GameEngine engine() {
		// This is null until the game screen exists, which press() allows for.
		return GameMenu.getScreen();
	}

	static Field field(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		// Needed for the private fields the tests read and set.
		f.setAccessible(true);
		return f;
	}
}
