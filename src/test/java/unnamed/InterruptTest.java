package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ea.sdk.SDKMIDlet;

import org.junit.Test;

public class InterruptTest {
	@Test
	public void hidingTheGameDuringACourseComesBackInThePauseMenu() throws Exception {
		Player.start();
		Player.toMainMenu();
		Player.newGame();
		Player.canvas.hideNotify();
		assertTrue(SDKMIDlet.a.a_3);
		Player.canvas.showNotify();
		assertFalse(SDKMIDlet.a.a_3);
		Player.waitForState(3);
		Player.choose(100);
		Player.waitForPlay();
		assertEquals(0, Player.engine().getBoard().getState());
	}
}
