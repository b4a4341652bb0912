/*
 * At stage 2, forced lap counts decide the race. With opponent 0 leading, the player loses and
 * places 4. With opponent 1 leading, the player wins and the stage advances to 3.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RaceRulesTest extends GameHost {
	@Test
	public void placesFollowTrackProgressAndALeadingOpponentOfTheOtherTeamLoses() throws Exception {
		toMainMenu();
		Game.stage = 2;
		toRace();
		assertEquals(0, finishWithLeader(0));
		assertEquals(5, Racer.rankTable[0][2]);
		assertEquals(4, Game.playerPosition);
		waitState(47);
		press(LEFT_SOFT);
		waitState(41);
		// FIRE on the hub's first entry retries the stage through its story.
		press(FIRE);
		skipStoryToRace();
		assertEquals(1, finishWithLeader(1));
		assertEquals(5, Racer.rankTable[1][2]);
		toSummary();
		assertEquals(3, Game.stage);
	}

	/** Puts the given opponent two laps ahead, the others a lap behind, and the player over the line. */
	int finishWithLeader(int leader) throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			// Lap 3 puts the leader two laps ahead of the player's lap 1, and lap -1 puts the rest
			// behind.
			Game.racers[i].trackLap = i == leader ? 3 : -1;
		}
		// Gives the game frames to rank the new laps before the player crosses.
		Thread.sleep(300);
		Game.player.trackLap = 1;
		waitFor(() -> Game.raceResult != -1, 10000);
		return Game.raceResult;
	}
}
