/*
 * Buys car 2, earned but not owned, on the garage's second page. Its 550 price leaves 50, the
 * owned mask gains bit 2, and save bytes 1 and 6 hold both values.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BuyCarTest extends GameHost {
	@Test
	public void buysAnEarnedCarAndSavesIt() throws Exception {
		toHub();
		Game.totalScore = 600;
		Game.ownedCars = 0b11;
		Game.earnedCars = 0b111;
		openHubEntry(1, 43);
		press(DOWN);
		press(FIRE);
		assertEquals(1, Game.garagePage);
		assertEquals(2, Game.menuSelections[19]);
		confirm(43);
		assertEquals(47, Game.dialogCode);
		assertEquals(50, Game.totalScore);
		assertEquals(0b111, Game.ownedCars);
		byte[] record = savedRecord();
		assertEquals(0b111, record[1]);
		assertEquals(50, record[6] & 0xff);
	}
}
