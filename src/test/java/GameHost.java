/*
 * Base for the UI tests. Before each test it boots KART1 in a headless MicroEmulator and waits for
 * the Game canvas. It then plays by feeding key and pointer events to the emulator's display while
 * polling Game's static fields. The flow helpers chain: toMainMenu, toRace, finishRace, toSummary
 * and toHub each start where the previous one stops, and waitState ties every step to a gameState
 * number. Game's state is static, so tests set and read fields directly between inputs.
 */
import javax.microedition.lcdui.Display;

import org.junit.Before;

/** Starts KART1 in MicroEmulator as the README does (headless, in-memory record store) and plays it with keys and taps. */
public abstract class GameHost {
	/**
	 * Key codes handed to the host display; KEY_0 is the character code of '0'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_0 = 48;

	/**
	 * The canvas that startGame finds on the display.
	 */
	Game game;

	@Before
	public void startGame() throws Exception {
		// Set before the emulator starts, so no window opens.
		System.setProperty("java.awt.headless", "true");
		// The store kind comes from recordStore(), which subclasses override. Tap coordinates in
		// the tests assume the 240 by 320 screen.
		org.microemu.app.Headless.main(new String[] {"--rms", recordStore(), "--appclassloader", "system", "--resizableDevice", "240", "320", "KART1"});
		// startApp runs on the emulator's side, so this polls until the instance exists and the
		// Game is current.
		waitFor(() -> KART1.instance != null && Display.getDisplay(KART1.instance).getCurrent() instanceof Game, 10000);
		game = (Game) Display.getDisplay(KART1.instance).getCurrent();
	}

	/** The host's record store: "memory", or "file" to keep it across restarts. */
	String recordStore() {
		return "memory";
	}

	/** Waits until the condition holds, failing after the given milliseconds. */
	static void waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
		// Polls every 20 ms. On timeout the message names the state reached, which shows where a
		// flow stalled.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out in state " + Game.gameState);
			}
			Thread.sleep(20);
		}
	}

	static void waitState(int state) throws InterruptedException {
		// The long limit covers loaders and whole races.
		waitFor(() -> Game.gameState == state, 60000);
	}

	/** Holds the key for a few frames, then lets it go. */
	void press(int code) throws InterruptedException {
		hold(code, 200);
	}

	void hold(int code, long millis) throws InterruptedException {
		host().keyPressed(code);
		Thread.sleep(millis);
		host().keyReleased(code);
		// The pause after release lets the game see the release before the next input.
		Thread.sleep(200);
	}

	void tap(int x, int y) throws InterruptedException {
		host().pointerPressed(x, y);
		Thread.sleep(200);
		host().pointerReleased(x, y);
		Thread.sleep(200);
	}

	/** The host's display, which queues input events between frames as the emulator's keypad does. */
	static org.microemu.DisplayAccess host() {
		return org.microemu.MIDletBridge.getMIDletAccess(KART1.instance).getDisplayAccess();
	}

	/** Moves the stage hub's cursor right from its first entry and opens that entry. */
	void openHubEntry(int entry, int state) throws InterruptedException {
		for (int i = 0; i < entry; i++) {
			press(RIGHT);
		}
		press(FIRE);
		waitState(state);
	}

	/** Confirms the selection, answers Yes, and waits to be back in the given state. */
	void confirm(int state) throws InterruptedException {
		// The first FIRE raises the question (state 45), and the second answers it. The final
		// sleep lets the game settle before the caller checks the result.
		press(FIRE);
		waitState(45);
		press(FIRE);
		waitState(state);
		Thread.sleep(200);
	}

	/** Plays from the logo to the main menu, with music off (its default). */
	void toMainMenu() throws InterruptedException {
		// State 10 is the sound question; FIRE takes its default. State 12 is the main menu.
		waitState(10);
		press(FIRE);
		waitState(11);
		press(FIRE);
		waitState(12);
	}

	/** Continues the story from the main menu, skips the dialogue and waits for the race to run. */
	void toRace() throws InterruptedException {
		// FIRE on the main menu's first entry opens state 5, and FIRE there continues the story.
		press(FIRE);
		waitState(5);
		press(FIRE);
		skipStoryToRace();
	}

	/** Skips the story's dialogue, then the line before the race. */
	void skipStoryToRace() throws InterruptedException {
		// State 4 is the story dialogue, and LEFT_SOFT skips the rest of it.
		waitState(4);
		press(LEFT_SOFT);
		skipPreRaceLine();
		waitState(35);
	}

	/** Skips the line before the race, which is shortened to end at the first crossing of the line. */
	void skipPreRaceLine() throws InterruptedException {
		// State 38 is the line before the race. It waits for input once introPhase reaches 1.
		waitState(38);
		waitFor(() -> Game.introPhase == 1, 20000);
		// Set to 0 before the race starts so the race ends at its first crossing. Callers wanting
		// more laps set finalLap again after toRace.
		Game.finalLap = 0;
		press(LEFT_SOFT);
	}

	/** Races the given laps at the given stage; with the lap count at 0 the race ends at the first crossing. */
	void finishRace(int stage, int laps) throws InterruptedException {
		toMainMenu();
		// Set before toRace, so the race loads this stage.
		Game.stage = stage;
		toRace();
		// Set after toRace, because skipPreRaceLine has just put it to 0.
		Game.finalLap = laps;
		driveUntil(() -> Game.raceResult != -1);
	}

	/** Holds UP until the condition holds, closing each tip that comes up on the way. */
	void driveUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		int tips = 0;
		// Loops while the condition fails or a tip (state 49) shows, so it never returns with a
		// tip open.
		while (!condition.getAsBoolean() || Game.gameState == 49) {
			// A closed tip can be followed at once by the next one.
			if (Game.gameState == 49) {
				// More than 20 tips in a row counts as a stuck tip.
				if (++tips > 20) {
					throw new AssertionError("a tip does not close");
				}
				press(KEY_0);
				continue;
			}
			// UP stays held until the condition holds or a tip comes up, and is let go before the
			// tip is closed.
			host().keyPressed(UP);
			waitFor(() -> condition.getAsBoolean() || Game.gameState == 49, 60000);
			host().keyReleased(UP);
		}
	}

	/** Waits for the race summary, skipping the line after a won story race. */
	void toSummary() throws InterruptedException {
		// Only a won story race has the line after it. The line holds at resultStep 1 until
		// LEFT_SOFT skips it.
		if (Game.raceResult == 1) {
			waitFor(() -> Game.resultStep == 1, 20000);
			press(LEFT_SOFT);
		}
		waitState(47);
	}

	/** Loses a race (above stage 5 only a knocked-out rival wins it) and goes on to the stage hub. */
	void toHub() throws InterruptedException {
		// Stage 6 with 0 laps: the player crosses first but loses, so the hub comes up without a
		// tip in state 41.
		finishRace(6, 0);
		toSummary();
		press(LEFT_SOFT);
		waitState(41);
	}

	/** Buys the first item in the shop, then starts the next race. */
	void raceWithAnItem() throws InterruptedException {
		toHub();
		// Enough for the first shop item, which costs 10.
		Game.totalScore = 100;
		openHubEntry(2, 42);
		confirm(42);
		// FIRE closes the result dialog, and RIGHT_SOFT leaves the shop for the hub.
		press(FIRE);
		press(RIGHT_SOFT);
		waitState(41);
		// Two LEFTs move from the shop entry back to entry 0, which starts the next race.
		press(LEFT);
		press(LEFT);
		press(FIRE);
		waitState(4);
		press(LEFT_SOFT);
		skipPreRaceLine();
	}

	/** Reads the saved record back from the record store. */
	static byte[] savedRecord() throws Exception {
		// Opens the store without creating it, so a test that never saved fails here. The save is
		// the first record enumerated.
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("KART1", false);
		try {
			return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
		} finally {
			store.closeRecordStore();
		}
	}
}
