/*
 * Starts the game with the JAD's "Enable-Cheats: off" line rewritten to on, then checks that the
 * star key finishes a course only after the pause menu enables the cheat.
 */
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
		RaceController board = Player.engine().getBoard();
		// the cheat keys are off until the pause menu switches them on
		Player.press(Player.STAR);
		assertEquals(RaceController.STATE_IDLE, board.getState());
		Player.press(Player.SOFT_RIGHT);
		Player.waitForState(3);
		// Pause-menu item 106, switched right, turns on the engine's skip-intro flag.
		Player.select(106);
		Player.press(Player.RIGHT);
		assertTrue(Player.engine().isSkipIntro());
		Player.choose(100);
		Player.waitForPlay();
		// With the cheat on, star completes the race at once, and slot 0 then holds a time.
		Player.press(Player.STAR);
		assertEquals(RaceController.STATE_COMPLETE_RACE, board.getState());
		Player.continueTo(7);
		assertEquals(1, board.getStage());
		assertTrue(board.getSlotTime(0) > 0);
	}
}
