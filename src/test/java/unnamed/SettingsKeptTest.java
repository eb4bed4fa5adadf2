package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SettingsKeptTest {
	@Test
	public void theLoadingStepOfTheNextStartReadsTheSettingsBack() throws Exception {
		Player.start();
		Player.toMainMenu();
		Player.choose(6);
		Player.waitForSubState(2);
		Player.select(203);
		Player.press(Player.RIGHT);
		assertEquals(0, Player.engine().getValue(13));
		Player.engine().unlock(0);
		Player.select(204);
		Player.press(Player.FIRE);
		Player.yes();

		GameEngine next = new GameEngine(Player.canvas);
		next.start();
		for (int step = 0; step <= 8; step++)
			next.update(step);
		assertEquals(0, next.getValue(13));
		assertEquals(0, next.getValue(14));
		assertEquals(1, next.getValue(12));
		assertFalse(next.isUnlocked(0));
	}
}
