/*
 * On a first start, value 14 reads -1 until a language is chosen. Yes to the sound question sets
 * value 12 to 1, and the game passes state 1 on its way to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void firstStartAsksLanguageAndSoundThenReachesMainMenu() throws Exception {
		Player.start();
		Player.waitForState(5);
		assertEquals(-1, Player.engine().getValue(14));
		// FIRE picks the first language, 0.
		Player.press(Player.FIRE);
		Player.waitForState(0);
		assertEquals(0, Player.engine().getValue(14));
		Player.yes();
		assertEquals(1, Player.engine().getValue(12));
		Player.waitForState(1);
		Player.waitForState(2);
		Player.waitForSubState(0);
	}
}
