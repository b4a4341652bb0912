import static org.junit.Assert.*;

import org.junit.Test;

public class InputRulesTest extends GameHost {
	static final int KEY_POUND = 35;

	@Test
	public void keysCountHeldFramesReportReleasesOnceAndMoveTheMenuCursor() throws Exception {
		toMainMenu();
		game.keyReleased(KEY_POUND);
		assertEquals(0, Game.keyStates[12]);
		game.keyPressed(KEY_POUND);
		assertEquals(1, Game.keyStates[12]);
		Thread.sleep(300);
		int held = Game.keyStates[12];
		assertTrue(held > 2);
		game.keyReleased(KEY_POUND);
		assertEquals(-held, Game.keyStates[12]);
		Thread.sleep(200);
		assertEquals(0, Game.keyStates[12]);
		assertEquals(0, Game.currentFlags[12]);

		// Soft keys release themselves after one frame.
		game.keyPressed(RIGHT_SOFT);
		Thread.sleep(300);
		assertEquals(0, Game.keyStates[14]);
		game.keyReleased(RIGHT_SOFT);
		assertEquals(12, Game.gameState);

		// The main menu's cursor wraps and skips entry 1.
		assertEquals(0, Game.menuSelections[10]);
		press(RIGHT);
		assertEquals(2, Game.menuSelections[10]);
		press(LEFT);
		assertEquals(0, Game.menuSelections[10]);
		press(LEFT);
		assertEquals(5, Game.menuSelections[10]);
		press(RIGHT);
		assertEquals(0, Game.menuSelections[10]);
	}
}
