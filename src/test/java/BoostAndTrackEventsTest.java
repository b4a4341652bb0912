/*
 * Checks in a race that each boost gear step takes 1024 from the boost meter, and that track
 * events placed ahead take effect when reached.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BoostAndTrackEventsTest extends GameHost {
	@Test
	public void eachBoostStepCostsOneChargeAndEventsAheadTakeEffect() throws Exception {
		toMainMenu();
		toRace();
		Game.finalLap = 5;
		// Gears 2 and 3 each take 1024; when the boost runs out another 1024 keeps gear 3.
		Game.boostMeter = 5000;
		waitFor(() -> Game.player.gearState == 3 && Racer.boostTimer <= 0, 10000);
		assertEquals(5000 - 3 * 1024, Game.boostMeter);

		// On segments that end in 5, which hold no pickups: a jump event (positive, kind 5) spawns
		// nothing 20 segments on, and a kind 11 event (negative) slows the race.
		int length = Game.config[18];
		// Rounds the player's segment down to a multiple of ten and adds 25, so the event lands on
		// a segment ending in 5; index 37 gives 55, modulo the track length.
		int jump = (Game.player.trackIndex / 10 * 10 + 25) % length;
		Game.trackEvents[jump] = 5 << 12;
		Game.trackEvents[(jump + 10) % length] = (short) (11 << 12);
		// Drives on past both events until stateTimer turns positive.
		driveUntil(() -> Game.stateTimer > 0);
		for (Racer object : Game.trackObjects) {
			assertFalse(object.active && object.trackIndex == (jump + 20) % length);
		}
	}
}
