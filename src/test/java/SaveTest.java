/*
 * Uses a file record store so progress survives a restart. It saves through the hub's main menu
 * entry, quits, clears the static fields and starts the MIDlet again.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

public class SaveTest extends GameHost {
	@Override
	String recordStore() {
		try {
			// Each run points user.home at a new temporary directory, so no earlier save is read.
			System.setProperty("user.home", Files.createTempDirectory("kart1").toString());
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		return "file";
	}

	@Test
	public void progressComesBackAfterARestart() throws Exception {
		toHub();
		Game.totalScore = 1234;
		Game.ownedCars = 0b101;
		// The menu loader saves on its way to the main menu.
		press(RIGHT);
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		waitState(12);
		press(LEFT);
		press(FIRE);
		waitState(13);
		press(DOWN);
		press(FIRE);
		waitFor(() -> !QuitTest.isAlive(), 5000);
		// Cleared so the next startApp builds a new Game. The reset fields can then only pass the
		// checks through the load.
		KART1.instance = null;
		Game.stage = 0;
		Game.totalScore = 0;
		Game.ownedCars = 1;
		startGame();
		toMainMenu();
		assertEquals(6, Game.stage);
		assertEquals(1234, Game.totalScore);
		assertEquals(0b101, Game.ownedCars);
	}
}
