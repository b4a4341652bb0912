/*
 * Picking new game asks first (state 50), and RIGHT_SOFT returns with the money kept. FIRE wipes
 * money and stage and saves a 27-byte record with money bytes 6 to 9 and stage byte 10 at zero.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest extends GameHost {
	@Test
	public void wipesAndSavesTheProgressOnlyAfterYes() throws Exception {
		toMainMenu();
		Game.totalScore = 700;
		Game.stage = 4;
		press(FIRE);
		waitState(5);
		press(DOWN);
		press(FIRE);
		waitState(50);
		press(RIGHT_SOFT);
		waitState(5);
		assertEquals(700, Game.totalScore);
		press(FIRE);
		waitState(50);
		press(FIRE);
		waitState(6);
		assertEquals(0, Game.totalScore);
		assertEquals(0, Game.stage);
		byte[] record = savedRecord();
		assertEquals(27, record.length);
		assertEquals(0, record[6] | record[7] | record[8] | record[9]);
		assertEquals(0, record[10]);
		waitState(4);
	}
}
