/*
 * Checks the garage's refusals. Car 3, not earned, gives dialog 72. Car 2 at 550 with 500 money
 * gives 45 and changes nothing. With all six cars owned (mask 63), FIRE gives 73.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GarageRulesTest extends GameHost {
	@Test
	public void theGarageRefusesCarsNotEarnedNotAffordableOrAllOwned() throws Exception {
		toHub();
		Game.totalScore = 500;
		Game.ownedCars = 0b11;
		Game.earnedCars = 0b111;
		openHubEntry(1, 43);
		press(DOWN);
		press(FIRE);
		press(RIGHT);
		assertEquals(3, Game.menuSelections[19]);
		press(FIRE);
		assertEquals(72, Game.dialogCode);
		press(FIRE);
		press(FIRE);
		press(LEFT);
		assertEquals(2, Game.menuSelections[19]);
		confirm(43);
		assertEquals(45, Game.dialogCode);
		assertEquals(0b11, Game.ownedCars);
		assertEquals(500, Game.totalScore);
		press(FIRE);
		Game.ownedCars = 63;
		press(FIRE);
		assertEquals(73, Game.dialogCode);
	}
}
