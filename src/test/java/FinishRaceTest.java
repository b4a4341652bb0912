import static org.junit.Assert.*;

import org.junit.Test;

public class FinishRaceTest extends GameHost {
	@Test
	public void racesToTheLineThenShowsTheSummaryAndTheHub() throws Exception {
		finishRace(0);
		int result = Game.raceResult;
		int money = Game.totalScore;
		waitState(47);
		assertTrue(Game.totalScore >= money);
		press(LEFT_SOFT);
		waitState(41);
		assertEquals(result == 1 ? 1 : 0, Game.stage);
	}
}
