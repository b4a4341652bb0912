/*
 * Walks the pause menu (28). FIRE resumes. Entry 1 asks (29), where FIRE answers no and DOWN then
 * FIRE restarts via state 26. Entry 2 with yes ends the race through 27 to the summary.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest extends GameHost {
	@Test
	public void resumesRestartsAndQuitsARace() throws Exception {
		toMainMenu();
		toRace();
		press(LEFT_SOFT);
		waitState(28);
		assertEquals(35, Game.lastAction);
		press(FIRE);
		waitState(35);
		press(LEFT_SOFT);
		waitState(28);
		press(DOWN);
		press(FIRE);
		waitState(29);
		press(FIRE);
		waitState(28);
		press(FIRE);
		waitState(29);
		press(DOWN);
		press(FIRE);
		waitState(26);
		skipPreRaceLine();
		waitState(35);
		int money = Game.totalScore;
		// A race score of 100 would show in totalScore if quitting paid it out.
		Game.raceScore = 100;
		press(LEFT_SOFT);
		waitState(28);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitState(29);
		press(FIRE);
		waitState(27);
		waitState(47);
		assertEquals(money, Game.totalScore);
	}
}
