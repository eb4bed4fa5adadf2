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
		for (int i = 0; i < 3 && ((Integer) Player.field(GameMenu.class, "subState").get(null)).intValue() != 0; i++)
			Player.press(Player.SOFT_RIGHT);
		Player.waitForSubState(0);
	}

	@Test
	public void optionsSwitchSoundAndResetDefaultsBehindDialog() throws Exception {
		Player.choose(6);
		Player.waitForSubState(2);
		Player.select(202);
		Player.press(Player.RIGHT);
		assertEquals(0, Player.engine().getValue(12));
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
		Player.choose(1202);
		Player.waitForSubState(2);
		assertEquals(1, Player.engine().getValue(14));
		assertEquals("Nouvelle partie", GameEngine.getScoreText(16).toString());
		Player.choose(208);
		Player.waitForSubState(12);
		Player.choose(1201);
		Player.waitForSubState(2);
		assertEquals("New Game", GameEngine.getScoreText(16).toString());
		Player.press(Player.SOFT_RIGHT);
	}

	@Test
	public void customiseChangesPatternAndColour() throws Exception {
		Player.choose(3);
		Player.waitForSubState(11);
		Player.select(1101);
		Player.press(Player.RIGHT);
		assertEquals(1, Player.engine().getValue(3));
		assertEquals(4, Player.engine().getValue(4));
		Player.select(1102);
		Player.press(Player.LEFT);
		assertEquals(16, Player.engine().getValue(1));
		Player.press(Player.SOFT_RIGHT);
	}

	@Test
	public void highScoresGoLeftAndRightBetweenTables() throws Exception {
		Player.choose(4);
		Player.waitForSubState(9);
		Player.press(Player.RIGHT);
		assertEquals(1, GameMenu.selectedLevel);
		Player.press(Player.LEFT);
		Player.press(Player.LEFT);
		assertEquals(2, GameMenu.selectedLevel);
		Player.press(Player.SOFT_RIGHT);
	}

	@Test
	public void galleryShowsTheTextOfEachItem() throws Exception {
		Player.choose(7);
		Player.waitForSubState(8);
		Player.press(Player.RIGHT);
		assertEquals(GameEngine.getScoreText(117).toString().replace('|', ' '), text((Animator) Player.field(GameMenu.class, "animation").get(null)));
		assertFalse((Boolean) Player.field(GameMenu.class, "altFlag").get(null));
		Player.press(Player.SOFT_RIGHT);
	}

	@Test
	public void aboutShowsTheJadVersion() throws Exception {
		Player.choose(9);
		Player.waitForSubState(4);
		String about = text((Animator) Player.field(GameMenu.class, "animation").get(null));
		assertTrue(about, about.indexOf("1.0.0") >= 0);
		Player.press(Player.SOFT_RIGHT);
	}

	private static String text(Animator box) throws Exception {
		Image[] lines = (Image[]) Player.field(Animator.class, "lines").get(box);
		String text = lines[0].toString();
		for (int i = 1; i < lines.length; i++)
			text += " " + lines[i];
		return text;
	}
}
