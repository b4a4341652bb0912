import static org.junit.Assert.*;

import org.junit.Test;

/**
 * At stage 7, dropping the stage rival's life to 0 ends the race at once as a win on lap 0. The
 * win line then holds at resultStep 1 until FIRE opens the summary.
 */
public class KnockOutRuleTest extends GameHost {
	@Test
	public void knockingOutTheStagesRivalEndsTheRaceWithAWin() throws Exception {
		toMainMenu();
		Game.stage = 7;
		toRace();
		Game.racers[Game.rivalSlots[7]].life = 0;
		waitFor(() -> Game.raceResult != -1, 10000);
		assertEquals(1, Game.raceResult);
		assertEquals(0, Game.player.trackLap);
		// The win line waits for FIRE before the summary.
		waitFor(() -> Game.resultStep == 1, 20000);
		// The pause shows the line does not move on by itself.
		Thread.sleep(500);
		assertEquals(1, Game.resultStep);
		press(FIRE);
		waitState(47);
	}
}
