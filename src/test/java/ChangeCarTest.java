/*
 * With cars 0 and 3 owned, RIGHT on the garage's first page skips to car 3. FIRE marks it pending,
 * and a second FIRE selects it, closes the garage and sets four item slots.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ChangeCarTest extends GameHost {
	@Test
	public void picksAnOwnedCarAndItsSlotCount() throws Exception {
		toHub();
		Game.ownedCars = 0b1001;
		openHubEntry(1, 43);
		press(FIRE);
		assertEquals(0, Game.garagePage);
		press(RIGHT);
		assertEquals(3, Game.menuSelections[19]);
		press(FIRE);
		assertTrue(Game.carPending);
		press(FIRE);
		assertFalse(Game.carPending);
		assertEquals(-1, Game.garagePage);
		assertEquals(3, Game.selectedCharacter);
		assertEquals(4, Game.itemSlotCount);
	}
}
