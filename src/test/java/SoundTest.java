import static org.junit.Assert.*;

import org.junit.Test;

/**
 * UP then FIRE at the sound question turns music on (soundSetting 0). The second option of the
 * sound menu, main menu entry 2, turns it off (1).
 */
public class SoundTest extends GameHost {
	@Test
	public void turnsMusicOnAtTheQuestionAndOffFromTheMenu() throws Exception {
		waitState(10);
		press(UP);
		press(FIRE);
		waitState(11);
		assertEquals(0, Game.soundSetting);
		press(FIRE);
		waitState(12);
		press(RIGHT);
		assertEquals(2, Game.menuSelections[10]);
		press(FIRE);
		waitState(14);
		press(DOWN);
		press(FIRE);
		waitState(12);
		assertEquals(1, Game.soundSetting);
	}
}
