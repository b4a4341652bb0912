/*
 * Main menu entry 5, reached by wrapping left, asks to quit (13). No returns to the menu, and Yes
 * ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class QuitTest extends GameHost {
	@Test
	public void noStaysAndYesEndsTheMidlet() throws Exception {
		toMainMenu();
		press(LEFT);
		assertEquals(5, Game.menuSelections[10]);
		press(FIRE);
		waitState(13);
		press(FIRE);
		waitState(12);
		press(FIRE);
		waitState(13);
		press(DOWN);
		press(FIRE);
		waitState(-1);
		waitFor(() -> !isAlive(), 5000);
	}

	static boolean isAlive() {
		// Scans every live thread's stack for Game.run, so the result turns false only once the
		// game loop has returned.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement frame : thread.getStackTrace()) {
				if (frame.getClassName().equals("Game") && frame.getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}
}
