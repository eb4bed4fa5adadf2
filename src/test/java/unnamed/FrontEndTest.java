/*
 * Checks the front-end menus in one game started once for the class. After each test the game is
 * walked back to the main menu, so tests can run in any order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class FrontEndTest {
	@BeforeClass
	public static void start() throws Exception {
		Player.start();
		Player.toMainMenu();
	}

	@After
	public void backToMainMenu() throws Exception {
		// Up to three SOFT_RIGHT presses back out of nested menus, stopping as soon as subState is
		// 0.
		for (int i = 0; i < 3 && ((Integer) Player.field(GameMenu.class, "subState").get(null)).intValue() != 0; i++)
			Player.press(Player.SOFT_RIGHT);
		Player.waitForSubState(0);
	}

	@Test
	public void optionsSwitchTheSoundOffAndOnAndResetDefaultsBehindDialog() throws Exception {
		AudioBase audio = AudioBase.getInstance();
		// The main menu plays the first sound id.
		assertEquals(2628, audio.cid);
		Player.choose(6);
		Player.waitForSubState(2);
		Player.select(202);
		// Item 202 toggles the sound. The first RIGHT sets value 12 to 0 and stops the music, the
		// second restarts it, and the third turns it off again.
		Player.press(Player.RIGHT);
		assertEquals(0, Player.engine().getValue(12));
		assertFalse(audio.isPlaying());
		Player.press(Player.RIGHT);
		assertTrue(audio.isPlaying());
		Player.press(Player.RIGHT);
		// Item 206, confirmed, restores the defaults, which puts value 12 back to 1.
		Player.choose(206);
		Player.yes();
		assertEquals(1, Player.engine().getValue(12));
		Player.press(Player.SOFT_RIGHT);
	}

	@Test
	public void optionsLanguageSwitchesTheTexts() throws Exception {
		Player.choose(6);
		Player.waitForSubState(2);
		Player.choose(208);
		Player.waitForSubState(12);
		// Item 1202 sets language value 14 to 1 (French texts). Item 1201 then restores English.
		Player.choose(1202);
		Player.waitForSubState(2);
		assertEquals(1, Player.engine().getValue(14));
		assertEquals("Nouvelle partie", GameEngine.getText(16).toString());
		Player.choose(208);
		Player.waitForSubState(12);
		Player.choose(1201);
		Player.waitForSubState(2);
		assertEquals("New Game", GameEngine.getText(16).toString());
		Player.press(Player.SOFT_RIGHT);
	}

	@Test
	public void customiseChangesPatternAndColour() throws Exception {
		Player.choose(3);
		Player.waitForSubState(11);
		Player.select(1101);
		// On the customise screen, RIGHT on item 1101 changes values 3 and 4 together.
		Player.press(Player.RIGHT);
		assertEquals(1, Player.engine().getValue(3));
		assertEquals(4, Player.engine().getValue(4));
		Player.select(1102);
		// LEFT on item 1102 sets value 1 to 16.
		Player.press(Player.LEFT);
		assertEquals(16, Player.engine().getValue(1));
		Player.press(Player.SOFT_RIGHT);
	}

	@Test
	public void highScoresShowEachTableLeftAndRight() throws Exception {
		// Adds a 900 scored by "A" to table 1 before the table screen opens.
		Player.engine().insertScore(1, 900, new Image("A"));
		Player.choose(4);
		Player.waitForSubState(9);
		ListMenu table = (ListMenu) Player.field(GameMenu.class, "menu").get(null);
		// RIGHT shows the Expert table with that entry first. Two LEFTs reach the empty Endless
		// table, which shows "---" and "0".
		Player.press(Player.RIGHT);
		assertEquals("Expert", title());
		assertEquals("A", table.images[0].toString());
		assertEquals("900", table.getItemImage(0).toString());
		Player.press(Player.LEFT);
		Player.press(Player.LEFT);
		assertEquals("Endless", title());
		assertEquals("---", table.images[0].toString());
		assertEquals("0", table.getItemImage(0).toString());
		Player.press(Player.SOFT_RIGHT);
	}

	@Test
	public void galleryShowsTheTextOfEachItemAndWhichAreUnlocked() throws Exception {
		Player.engine().unlock(1);
		Player.choose(7);
		Player.waitForSubState(8);
		// The first gallery item shows altFlag false. After RIGHT, unlocked item 1 sets it true.
		assertFalse((Boolean) Player.field(GameMenu.class, "altFlag").get(null));
		Player.press(Player.RIGHT);
		// Text 117 is compared with '|' replaced by spaces: Animator breaks lines at '|', and
		// text() joins them back with spaces.
		assertEquals(GameEngine.getText(117).toString().replace('|', ' '), text(box()));
		assertTrue((Boolean) Player.field(GameMenu.class, "altFlag").get(null));
		Player.press(Player.SOFT_RIGHT);
	}

	@Test
	public void helpShowsItsTextAndScrolls() throws Exception {
		Player.choose(8);
		Player.waitForSubState(3);
		Animator help = box();
		assertTrue(text(help).startsWith(GameEngine.getText(111).toString()));
		Player.press(Player.DOWN);
		// DOWN scrolls the help one line, and UP scrolls it back.
		assertEquals(1, Player.field(Animator.class, "top").get(help));
		Player.press(Player.UP);
		assertEquals(0, Player.field(Animator.class, "top").get(help));
		Player.press(Player.SOFT_RIGHT);
	}

	@Test
	public void aboutShowsTheJadVersion() throws Exception {
		Player.choose(9);
		Player.waitForSubState(4);
		String about = text(box());
		// The About text must include the version string from game.jad.
		assertTrue(about, about.indexOf("1.0.0") >= 0);
		Player.press(Player.SOFT_RIGHT);
	}

	private static Animator box() throws Exception {
		return (Animator) Player.field(GameMenu.class, "animation").get(null);
	}

	private static String title() throws Exception {
		return Player.field(GameMenu.class, "titleText").get(null).toString();
	}

	private static String text(Animator box) throws Exception {
		// Rebuilds the box's text by joining its wrapped lines with single spaces. This matches
		// the source only where it had single spaces or '|' at the breaks.
		Image[] lines = (Image[]) Player.field(Animator.class, "lines").get(box);
		String text = lines[0].toString();
		for (int i = 1; i < lines.length; i++)
			text += " " + lines[i];
		return text;
	}
}
