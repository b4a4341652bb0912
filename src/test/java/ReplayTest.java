import static org.junit.Assert.*;

import org.junit.Test;

/**
 * After a lost stage 6 race, the hub's first entry loads (6) into the stage's story (4), keeping
 * stage 6 with demo mode off.
 */
public class ReplayTest extends GameHost {
	@Test
	public void aLostStageIsRetriedDirectly() throws Exception {
		toHub();
		press(FIRE);
		waitState(6);
		waitState(4);
		assertEquals(6, Game.stage);
		assertFalse(Game.demoMode);
	}
}
