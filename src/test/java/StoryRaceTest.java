import static org.junit.Assert.*;

import org.junit.Test;

public class StoryRaceTest extends GameHost {
	@Test
	public void continuesTheStoryIntoARaceAtTheSavedStage() throws Exception {
		toMainMenu();
		Game.stage = 2;
		toRace();
		assertEquals(1, Game.gameMode);
		assertEquals(2, Game.stage);
		assertNotNull(Game.player);
		assertEquals(-1, Game.raceResult);
	}
}
