/*
 * Checks Game's key bookkeeping. keyStates counts the frames a key is held and is 0 when up.
 * currentFlags goes negative briefly after a release, and soft keys clear themselves. It also
 * checks how the main menu cursor wraps.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class InputRulesTest extends GameHost {
	/**
	 * Character code of '#', kept at index 12 of keyStates and currentFlags.
	 */
	static final int KEY_POUND = 35;

	@Test
	public void keysCountHeldFramesReportReleasesOnceAndMoveTheMenuCursor() throws Exception {
		toMainMenu();
		host().keyReleased(KEY_POUND);
		Thread.sleep(200);
		assertEquals(0, Game.keyStates[12]);
		host().keyPressed(KEY_POUND);
		Thread.sleep(300);
		assertTrue(Game.keyStates[12] > 2);
		host().keyReleased(KEY_POUND);
		int lowest = 0;
		// Polls every 5 ms for about 200 ms, since the negative release value is gone by the
		// checks below.
		for (int i = 0; i < 40; i++) {
			lowest = Math.min(lowest, Game.currentFlags[12]);
			Thread.sleep(5);
		}
		assertTrue(lowest < 0);
		assertEquals(0, Game.keyStates[12]);
		assertEquals(0, Game.currentFlags[12]);

		// Soft keys release themselves after one frame.
		host().keyPressed(RIGHT_SOFT);
		Thread.sleep(300);
		assertEquals(0, Game.keyStates[14]);
		host().keyReleased(RIGHT_SOFT);
		// Releasing RIGHT_SOFT at the main menu leaves the game there.
		assertEquals(12, Game.gameState);

		// The main menu's cursor wraps and skips entry 1.
		assertEquals(0, Game.menuSelections[10]);
		// Cursor path: 0, RIGHT to 2 past entry 1, LEFT back to 0, LEFT wraps to 5, RIGHT wraps to
		// 0.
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
