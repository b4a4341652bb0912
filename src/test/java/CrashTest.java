import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A crashed player passes through state 39 back to racing in state 35, with the crash cleared and
 * the same track segment kept.
 */
public class CrashTest extends GameHost {
	@Test
	public void aCrashedPlayerIsPutBackAfterABlackScreen() throws Exception {
		toMainMenu();
		toRace();
		int index = Game.player.trackIndex;
		Game.player.crashed = true;
		waitState(39);
		waitState(35);
		assertFalse(Game.player.crashed);
		assertEquals(index, Game.player.trackIndex);
	}
}
