import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Continues the story at stage 2. Checks that the story and the pre-race line each wait for input,
 * and that the race then runs in gameMode 1 at stage 2 with a player and no result yet.
 */
public class StoryRaceTest extends GameHost {
	@Test
	public void continuesTheStoryIntoARaceAtTheSavedStage() throws Exception {
		toMainMenu();
		Game.stage = 2;
		press(FIRE);
		waitState(5);
		press(FIRE);
		waitState(4);
		// The story waits on each line: FIRE shows the next, the left soft key skips the rest.
		int line = Game.sceneCursor;
		// The wait shows the story does not move past a line by itself.
		Thread.sleep(500);
		assertEquals(4, Game.gameState);
		press(FIRE);
		assertEquals(line + 1, Game.sceneCursor);
		assertEquals(4, Game.gameState);
		press(LEFT_SOFT);
		waitState(38);
		// The line before the race waits for FIRE too.
		waitFor(() -> Game.introPhase == 1, 20000);
		// The same check for the line before the race.
		Thread.sleep(500);
		assertEquals(1, Game.introPhase);
		press(FIRE);
		waitState(35);
		assertEquals(1, Game.gameMode);
		assertEquals(2, Game.stage);
		assertNotNull(Game.player);
		assertEquals(-1, Game.raceResult);
	}
}
