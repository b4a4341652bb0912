import static org.junit.Assert.*;

import org.junit.Test;

public class TipTest extends GameHost {
	@Test
	public void aTipShowsOnceClosesWithATapAndIsSaved() throws Exception {
		toHub();
		Game.totalScore = 100;
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		waitState(42);
		press(FIRE);
		waitState(45);
		press(FIRE);
		waitState(42);
		Thread.sleep(200);
		press(FIRE);
		press(RIGHT_SOFT);
		waitState(41);
		press(LEFT);
		press(LEFT);
		press(FIRE);
		waitState(4);
		press(LEFT_SOFT);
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
		waitState(35);
		Thread.sleep(1000);
		assertEquals(35, Game.gameState);
	}
}
