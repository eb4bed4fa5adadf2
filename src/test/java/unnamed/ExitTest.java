/*
 * Chooses Exit twice: the first answer leaves the game running, the second quits it.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ea.sdk.SDKMIDlet;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitQuitsOnlyAfterYes() throws Exception {
		Player.start();
		Player.toMainMenu();
		Player.choose(10);
		Player.waitForDialog();
		// FIRE without UP first answers no. The overlay closes and the MIDlet stays alive.
		Player.press(Player.FIRE);
		assertFalse((Boolean) Player.field(GameMenu.class, "overlayVisible").get(null));
		assertNotNull(SDKMIDlet.a);
		Player.choose(10);
		Player.yes();
		assertNull(SDKMIDlet.a);
	}
}
