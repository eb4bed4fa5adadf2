/*
 * Changes options, unlocks an item, confirms item 204, quits, and restarts. The language, sound
 * and value 13 settings must come back from the record store, and unlock 0 must be gone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SettingsKeptTest {
	@Test
	public void theNextStartReadsTheSettingsBack() throws Exception {
		Player.start();
		Player.toMainMenu();
		Player.choose(6);
		Player.waitForSubState(2);
		// Item 202 sets sound value 12 to 0, and item 203 sets value 13 to 0.
		Player.select(202);
		Player.press(Player.RIGHT);
		Player.select(203);
		Player.press(Player.RIGHT);
		Player.engine().unlock(0);
		Player.select(204);
		Player.press(Player.FIRE);
		Player.yes();
		Player.press(Player.SOFT_RIGHT);
		Player.choose(10);
		Player.yes();

		Player.restart();
		// the language is kept: no language menu, the sound question comes first
		Player.waitForState(0);
		// Language 0 survived the restart.
		assertEquals(0, Player.engine().getValue(14));
		assertEquals(0, Player.engine().getValue(12));
		assertEquals(0, Player.engine().getValue(13));
		assertFalse(Player.engine().isUnlocked(0));
	}
}
