/*
 * Forces a NullPointerException during a frame by clearing a static field. It checks that the
 * engine switches to its error state, shows the exception in its dialog, and quits on the next
 * key.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ea.sdk.SDKMIDlet;

import org.junit.Test;

public class ErrorScreenTest {
	@Test
	public void anExceptionInAFrameShowsItsMessageAndTheNextKeyQuits() throws Exception {
		Player.start();
		Player.toMainMenu();
		// a fault in the next frame: the menu's text box is gone
		Player.choose(8);
		Player.waitForSubState(3);
		// Clears the help screen's text box, so handling the next key dereferences null.
		Player.field(GameMenu.class, "animation").set(null, null);
		Player.press(Player.DOWN);
		Player.waitFor("the error screen", new Player.Condition() {
			boolean met() throws Exception {
				// State -2 is the error screen.
				return ((Integer) Player.field(GameEngine.class, "state").get(Player.engine())).intValue() == -2;
			}
		});
		Animator dialog = (Animator) Player.field(GameEngine.class, "dialog").get(Player.engine());
		Image[] lines = (Image[]) Player.field(Animator.class, "lines").get(dialog);
		assertTrue(lines[0].toString(), lines[0].toString().indexOf("NullPointerException") >= 0);
		assertNotNull(SDKMIDlet.a);
		// Any key on the error screen ends the MIDlet, which clears the static instance.
		Player.press(Player.FIRE);
		assertNull(SDKMIDlet.a);
	}
}
