import static org.junit.Assert.*;

import org.junit.Test;

/**
 * With 45 money, the third item (50) is refused with dialog 45. Three buys of the first item at 10
 * each leave 15, and a fourth is refused with 46 since the slots are full.
 */
public class ShopRulesTest extends GameHost {
	@Test
	public void theShopRefusesTooLittleMoneyAndFullSlots() throws Exception {
		toHub();
		Game.totalScore = 45;
		openHubEntry(2, 42);
		press(DOWN);
		press(DOWN);
		confirm(42);
		assertEquals(45, Game.dialogCode);
		assertEquals(45, Game.totalScore);
		assertFalse(Game.itemSlotFilled[0]);
		press(FIRE);
		press(UP);
		press(UP);
		for (int i = 0; i < 3; i++) {
			confirm(42);
			assertEquals(47, Game.dialogCode);
			press(FIRE);
		}
		assertEquals(15, Game.totalScore);
		confirm(42);
		assertEquals(46, Game.dialogCode);
		assertEquals(15, Game.totalScore);
	}
}
