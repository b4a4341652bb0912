import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The game loop runs from start, and the sound question's default leaves soundSetting at 1.
 */
public class StartTest extends GameHost {
	@Test
	public void startsAndReachesTheMainMenu() throws Exception {
		assertTrue(Game.running);
		toMainMenu();
		assertEquals(1, Game.soundSetting);
	}
}
