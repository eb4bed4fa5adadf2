/*
 * Plays course 1 to its goal and records its time, then runs the next course until name entry. The
 * name must reach the high-score table with that time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
	@Test
	public void aCourseIsSteeredToItsGoalThenTimeRunsOutAndTheNameGoesIntoTheTable() throws Exception {
		Player.start();
		Player.toMainMenu();
		Player.newGame();
		assertEquals(1, Player.engine().getBoard().getStage());
		// In-game music is the second sound id.
		assertEquals(2629, AudioBase.getInstance().cid);
		Player.steerToGoal();
		Player.continueTo(7);
		final RaceController board = Player.engine().getBoard();
		int score = board.getSlotTime(0);
		assertTrue(score > 0);

		Player.play();
		assertEquals(7, board.getStage());
		Player.continueTo(10);
		// On the name-entry state, KEY_2 gives the name "A". After the wait, FIRE confirms it.
		Player.press(Player.KEY_2);
		Thread.sleep(1200);
		Player.press(Player.FIRE);
		Player.waitForState(2);
		Player.waitForSubState(9);
		assertEquals(score, GameEngine.getScore(GameMenu.selectedLevel, 0));
		// Names sit at text id -4092 plus level * 10 plus slot, so slot 0 is -4092 + level * 10.
		assertEquals("A", GameEngine.getText(-4092 + GameMenu.selectedLevel * 10).toString());
	}
}
