import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Main menu entries 3 and 4 open help (15) and about (16). FIRE does not leave help, and
 * RIGHT_SOFT goes back to a menu that keeps its cursor.
 */
public class HelpAndAboutTest extends GameHost {
	@Test
	public void opensHelpAndAboutAndGoesBack() throws Exception {
		toMainMenu();
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		waitState(15);
		press(FIRE);
		assertEquals(15, Game.gameState);
		press(RIGHT_SOFT);
		waitState(12);
		press(RIGHT);
		press(FIRE);
		waitState(16);
		press(RIGHT_SOFT);
		waitState(12);
	}
}
