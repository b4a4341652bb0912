/*
 * Buys an item and starts a race, where a tip shows (49). A tap closes it and saves
 * achievementFlags at record bytes 16 to 19, low byte first. After a restart from the pause menu,
 * the tip stays closed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TipTest extends GameHost {
	@Test
	public void aTipShowsOnceClosesWithATapAndIsSaved() throws Exception {
		raceWithAnItem();
		waitState(49);
		int flags = Game.achievementFlags;
		tap(180, 117);
		waitState(35);
		byte[] record = savedRecord();
		assertEquals(flags, (record[16] & 0xff) | (record[17] & 0xff) << 8 | (record[18] & 0xff) << 16 | record[19] << 24);
		press(LEFT_SOFT);
		waitState(28);
		press(DOWN);
		press(FIRE);
		waitState(29);
		press(DOWN);
		press(FIRE);
		waitState(26);
		skipPreRaceLine();
		waitState(35);
		Thread.sleep(1000);
		assertEquals(35, Game.gameState);
	}
}
