/*
 * Quits from the fifth pause entry after confirming. Checks that the game thread ends and the
 * saved record keeps stage 3 at byte 10.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitFromRaceTest extends GameHost {
	@Test
	public void savesAndEndsTheMidlet() throws Exception {
		toMainMenu();
		Game.stage = 3;
		toRace();
		press(LEFT_SOFT);
		waitState(28);
		for (int i = 0; i < 4; i++) {
			press(DOWN);
		}
		press(FIRE);
		waitState(29);
		press(DOWN);
		press(FIRE);
		waitState(-1);
		waitFor(() -> !QuitTest.isAlive(), 5000);
		assertEquals(3, savedRecord()[10]);
	}
}
