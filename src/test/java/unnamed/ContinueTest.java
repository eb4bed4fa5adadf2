/*
 * Plays course 1 to its goal, quits to the main menu from the pause menu, and exits. It then
 * restarts the game and continues, expecting stage 7 and the same slot-0 time from the record
 * store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {
	@Test
	public void thePauseMenuResumesAndQuitsAndTheNextStartContinuesTheSavedGame() throws Exception {
		Player.start();
		Player.toMainMenu();
		Player.newGame();
		Player.press(Player.SOFT_RIGHT);
		Player.waitForState(3);
		Player.choose(100);
		Player.waitForPlay();
		Player.steerToGoal();
		Player.continueTo(7);
		// Kept so the time can be compared after the restart.
		int score = Player.engine().getBoard().getSlotTime(0);

		Player.press(Player.SOFT_RIGHT);
		Player.waitForState(3);
		Player.choose(104);
		Player.yes();
		Player.waitForState(2);
		Player.waitForSubState(0);
		Player.choose(10);
		Player.yes();

		// the next start has only the record store to continue from
		Player.restart();
		// After the restart the sound question comes first, and it is answered yes.
		Player.waitForState(0);
		Player.yes();
		Player.waitForState(2);
		Player.waitForSubState(0);
		assertTrue(Player.engine().hasSavedGame());
		Player.choose(0);
		Player.play();
		assertEquals(7, Player.engine().getBoard().getStage());
		assertEquals(score, Player.engine().getBoard().getSlotTime(0));
	}
}
