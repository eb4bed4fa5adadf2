package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatsTest {
	@Test
	public void withCheatsOnInTheJadStarFinishesTheCourse() throws Exception {
		Player.start("Enable-Cheats: off", "Enable-Cheats: on");
		Player.toMainMenu();
		Player.newGame();
		Player.press(Player.STAR);
		assertEquals(6, Player.course());
		Player.press(Player.SOFT_RIGHT);
		Player.waitForState(3);
		Player.select(106);
		Player.press(Player.RIGHT);
		assertTrue(Player.engine().isSkipIntro());
		Player.choose(100);
		Player.waitForPlay();
		Player.press(Player.STAR);
		Player.continueTo(7);
		assertEquals(1, Player.engine().getBoard().getStage());
		assertTrue(Player.engine().getBoard().getSlotTime(0) > 0);
	}
}
