import static org.junit.Assert.*;

import org.junit.Test;

public class FinishRaceTest extends GameHost {
	@Test
	public void racesToTheLineThenShowsTheSummaryAndTheHub() throws Exception {
		finishRace(0);
		int result = Game.raceResult;
		int money = Game.totalScore;
		Game.raceScore = 25;
		waitState(47);
		assertEquals(money + 25, Game.totalScore);
		assertEquals(money + 25, savedRecord()[6]);
		press(LEFT_SOFT);
		waitState(41);
		assertEquals(result == 1 ? 1 : 0, Game.stage);
	}
}
