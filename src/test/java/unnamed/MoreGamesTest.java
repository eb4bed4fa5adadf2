/*
 * Opens the catalogue from the main menu, moves to the second product, and opens its link, after
 * which the game quits.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ea.sdk.SDKMIDlet;

import org.junit.Test;

public class MoreGamesTest {
	@Test
	public void catalogueGoesBetweenProductsAndOpensTheLinkThenQuits() throws Exception {
		Player.start();
		Player.toMainMenu();
		Player.choose(5);
		Player.waitForSubState(1);
		Object catalogue = Player.field(GameMenu.class, "menuController").get(null);
		Player.press(Player.RIGHT);
		// RIGHT moves the selection from product 0 to 1.
		assertEquals(1, ((Integer) Player.field(PurchaseMenu.class, "selected").get(catalogue)).intValue());
		Player.press(Player.FIRE);
		assertEquals("http://localhost/mg/buy/game2", Player.field(PurchaseMenu.class, "selectedUrl").get(catalogue));
		// SOFT_LEFT opens the chosen link. The sleep gives the quit time to clear the instance.
		Player.press(Player.SOFT_LEFT);
		Thread.sleep(1000);
		assertNull(SDKMIDlet.a);
	}
}
