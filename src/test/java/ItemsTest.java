import static org.junit.Assert.*;

import org.junit.Test;

public class ItemsTest extends GameHost {
	@Test
	public void aBoughtItemIsUsedInTheNextRace() throws Exception {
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
		waitState(38);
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
