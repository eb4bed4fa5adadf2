/*
 * With the JAD's MG_Impl line removed, the main menu must not contain command 5.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MoreGamesOffTest {
	@Test
	public void withoutMgImplTheMainMenuDoesNotOfferMoreGames() throws Exception {
		Player.start("MG_Impl: wap\n", "");
		Player.toMainMenu();
		ListMenu menu = (ListMenu) Player.field(GameMenu.class, "menu").get(null);
		// Each item takes 7 ints in itemData, with its command id at offset 1.
		for (int i = 0; i < menu.count; i++)
			assertFalse(menu.itemData[i * 7 + 1] == 5);
	}
}
