/*
 * Finishes a one-lap race at stage 0. Then checks that the summary adds the race score to the
 * money and saves it at record byte 6.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FinishRaceTest extends GameHost {
	@Test
	public void racesToTheLineThenShowsTheSummaryAndTheHub() throws Exception {
		finishRace(0, 1);
		int result = Game.raceResult;
		int money = Game.totalScore;
		// The coins taken on the way make the race score.
		assertTrue(Game.raceScore > 0);
		toSummary();
		assertEquals(money + Game.raceScore, Game.totalScore);
		assertEquals(money + Game.raceScore, savedRecord()[6]);
		// A win (result 1) moves stage to 1; a loss leaves it at 0.
		assertEquals(result == 1 ? 1 : 0, Game.stage);
		press(LEFT_SOFT);
		// After a win the hub opens with a tip.
		waitFor(() -> Game.gameState == 41 || Game.gameState == 49, 10000);
	}
}
