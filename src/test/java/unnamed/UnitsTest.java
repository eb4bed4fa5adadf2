package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UnitsTest {
	@Test
	public void theFirstCourseLoadsItsUnitsAndAClockOnTheWayAddsItsTime() throws Exception {
		Player.start();
		Player.toMainMenu();
		Player.newGame();
		final RaceController board = Player.engine().getBoard();
		int before = board.getSlotBalance();
		// the clock lies three cells to the left of the start
		Player.hold(Player.LEFT, 700);
		// The wait lets the pickup register before the clock is read.
		Thread.sleep(300);
		assertTrue(board.getSlotBalance() > before);
	}
}
