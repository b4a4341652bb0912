import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The first shop item costs 10 and goes into slot 0 as item 10. The third costs 50 and goes into
 * the next slot as item 17. FIRE clears the dialog between buys.
 */
public class ShopTest extends GameHost {
	@Test
	public void buysItemsIntoTheCarsSlotsForMoney() throws Exception {
		toHub();
		Game.totalScore = 100;
		openHubEntry(2, 42);
		confirm(42);
		assertEquals(47, Game.dialogCode);
		assertEquals(90, Game.totalScore);
		assertEquals(10, Game.itemSlots[0]);
		assertTrue(Game.itemSlotFilled[0]);
		press(FIRE);
		assertEquals(0, Game.dialogCode);
		press(DOWN);
		press(DOWN);
		confirm(42);
		assertEquals(40, Game.totalScore);
		assertEquals(17, Game.itemSlots[1]);
	}
}
