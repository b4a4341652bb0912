import static org.junit.Assert.*;

import org.junit.Test;

public class ItemsTest extends GameHost {
	@Test
	public void aBoughtItemIsUsedInTheNextRace() throws Exception {
		raceWithAnItem();
		// The first sight of an item explains it in a tip; '0' closes it.
		waitState(49);
		press(KEY_0);
		waitState(35);
		assertTrue(Game.itemSlotFilled[0]);
		assertEquals(0, Game.selectedItemSlot);
		press(FIRE);
		assertFalse(Game.itemSlotFilled[0]);
		assertEquals(0, Game.itemSlots[0]);
	}
}
