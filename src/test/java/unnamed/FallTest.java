/*
 * On the hard setting, holding UP rolls the ball off the course until it falls below ground. The
 * test then waits for the ball to return, uncrashed, at its starting height.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FallTest {
	@Test
	public void onHardTheBallFallsOffTheEdgeAndComesBackOnTheCourse() throws Exception {
		Player.start();
		Player.toMainMenu();
		Player.choose(2);
		Player.waitForSubState(10);
		// Setup item 1003, moved right, sets value 11 to 1.
		Player.select(1003);
		Player.press(Player.RIGHT);
		assertEquals(1, Player.engine().getValue(11));
		Player.press(Player.SOFT_LEFT);
		Player.play();
		final RaceController board = Player.engine().getBoard();
		// Height of the ball at rest, which the return is compared against.
		final int ground = board.getCarZ();
		Player.canvas.keyPressed(Player.UP);
		Player.waitFor("the fall", new Player.Condition() {
			boolean met() {
				return board.getCar().crashed;
			}
		});
		Player.canvas.keyReleased(Player.UP);
		// A negative height shows the ball fell, not just a crash on the surface.
		assertTrue(board.getCarZ() < 0);
		Player.waitFor("the ball back on the course", new Player.Condition() {
			boolean met() {
				return board.getState() == 0 && !board.getCar().crashed && board.getCarZ() == ground;
			}
		});
		// X and y are 16.16 fixed point, and >> 16 keeps the whole cells. The ball must come back
		// with those within 4 of each other.
		assertTrue(Math.abs((board.getCarX() >> 16) - (board.getCarY() >> 16)) <= 4);
	}
}
