/*
 * After a lost stage 6 race, the hub opens the garage. Leaving the garage brings the shop tip
 * once, and closing it enters the shop. Hub entry 3 goes to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HubTest extends GameHost {
	@Test
	public void leadsToTheGarageTheShopAndTheMainMenu() throws Exception {
		toHub();
		assertEquals(0, Game.raceResult);
		assertEquals(6, Game.stage);
		openHubEntry(1, 43);
		// Back in the hub, the shop tip comes up once; closing it opens the shop.
		press(RIGHT_SOFT);
		waitState(49);
		press(KEY_0);
		waitState(42);
		press(RIGHT_SOFT);
		waitState(41);
		press(RIGHT);
		press(RIGHT);
		assertEquals(3, Game.menuSelections[14]);
		press(FIRE);
		waitState(12);
	}
}
