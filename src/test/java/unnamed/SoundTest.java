package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {
	@Test
	public void theTitleMusicStopsAndStartsWithTheSoundSwitch() throws Exception {
		Player.start();
		Player.toMainMenu();
		AudioBase audio = AudioBase.getInstance();
		assertEquals(2628, audio.cid);
		assertTrue(audio.isPlaying());
		Player.choose(6);
		Player.waitForSubState(2);
		Player.select(202);
		Player.press(Player.RIGHT);
		assertFalse(audio.isPlaying());
		Player.press(Player.RIGHT);
		assertTrue(audio.isPlaying());
	}
}
