/*
 * Hiding the canvas must stop the music and, during a game, save the settings and freeze the
 * clock. Showing it again must resume the music, or open the pause menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class InterruptTest {
	@Test
	public void hiddenTheGameStopsTheMusicAndSavesAndShownItComesBackInThePauseMenu() throws Exception {
		Player.start();
		Player.toMainMenu();
		AudioBase audio = AudioBase.getInstance();
		Player.canvas.hideNotify();
		assertFalse(audio.isPlaying());
		Player.canvas.showNotify();
		assertTrue(audio.isPlaying());

		Player.newGame();
		// The store is deleted first, so finding it after the hide proves the hide saved it.
		RecordStore.deleteRecordStore("settings.dat");
		Player.canvas.hideNotify();
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("settings.dat"));
		// a pass that began before the hide ends first
		Thread.sleep(100);
		RaceController board = Player.engine().getBoard();
		int clock = board.getSlotBalance();
		Thread.sleep(1000);
		// The clock must not move during a whole second hidden.
		assertEquals(clock, board.getSlotBalance());
		Player.canvas.showNotify();
		// Showing the game again lands in pause-menu sub-state 5.
		Player.waitForState(3);
		Player.waitForSubState(5);
	}
}
