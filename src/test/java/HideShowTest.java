/*
 * Showing another screen over a race sets paused while gameState stays 35. Showing the game again
 * opens the pause menu (28) and clears paused.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class HideShowTest extends GameHost {
	@Test
	public void anInterruptionPausesAndTheRaceComesBackInThePauseMenu() throws Exception {
		toMainMenu();
		toRace();
		Display display = Display.getDisplay(KART1.instance);
		display.setCurrent(new Form("call"));
		waitFor(() -> Game.paused, 5000);
		// The extra wait shows the race keeps its state while hidden.
		Thread.sleep(300);
		assertEquals(35, Game.gameState);
		display.setCurrent(game);
		waitState(28);
		assertFalse(Game.paused);
	}
}
