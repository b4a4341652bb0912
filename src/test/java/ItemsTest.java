/*
 * Drives until an item box fills the first slot. FIRE then uses the item, emptying the slot and
 * setting its item to 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ItemsTest extends GameHost {
	@Test
	public void anItemBoxFillsASlotAndFireUsesTheItem() throws Exception {
		toMainMenu();
		toRace();
		// The whole race, for the boxes on the way.
		Game.finalLap = 5;
		driveUntil(() -> Game.itemSlotFilled[0]);
		assertEquals(0, Game.selectedItemSlot);
		press(FIRE);
		assertFalse(Game.itemSlotFilled[0]);
		assertEquals(0, Game.itemSlots[0]);
	}
}
