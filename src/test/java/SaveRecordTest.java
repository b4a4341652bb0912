/*
 * Calls the private Game.syncState through reflection: true writes the fields to the record, and
 * false reads them back. Checks the byte layout, and that loading caps money at 999999 and
 * experience at 9999 and makes car 0 owned.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

public class SaveRecordTest extends GameHost {
	@Test
	public void theRecordKeepsItsLayoutAndTheLoaderClampsWhatItReadsBack() throws Exception {
		toMainMenu();
		Method syncState = Game.class.getDeclaredMethod("syncState", boolean.class);
		syncState.setAccessible(true);
		Game.ownedCars = 0;
		Game.earnedCars = 0b111;
		Game.totalScore = 1234567;
		Game.stage = 4;
		Game.demoMode = true;
		Game.experience = 12345;
		Game.achievementFlags = 0x01020304;
		Game.selectedCharacter = 3;
		Game.saveShort = 0x0305;
		assertTrue((Boolean) syncState.invoke(null, true));
		byte[] record = savedRecord();
		// Bytes 0 to 5: owned cars at byte 1 (0 here), earned cars 7 at byte 3, and saveShort
		// 0x0305 low byte first.
		assertArrayEquals(new byte[] {0, 0, 0, 7, 5, 3}, java.util.Arrays.copyOf(record, 6));
		// Bytes 6 to 20 run low byte first: money 1234567 as 87 d6 12 00, stage, demo flag,
		// experience 12345 as 39 30 00 00, the four flag bytes, then the character.
		assertArrayEquals(new byte[] {(byte) 0x87, (byte) 0xd6, 0x12, 0, 4, 1, 0x39, 0x30, 0, 0, 4, 3, 2, 1, 3},
				java.util.Arrays.copyOfRange(record, 6, 21));
		Game.stage = 0;
		Game.demoMode = false;
		Game.selectedCharacter = 0;
		Game.saveShort = 0;
		assertTrue((Boolean) syncState.invoke(null, false));
		// The fields cleared above can only come back through the load.
		assertEquals(1, Game.ownedCars);
		assertEquals(0b111, Game.earnedCars);
		assertEquals(999999, Game.totalScore);
		assertEquals(9999, Game.experience);
		assertEquals(0x01020304, Game.achievementFlags);
		assertEquals(4, Game.stage);
		assertTrue(Game.demoMode);
		assertEquals(3, Game.selectedCharacter);
		assertEquals(0x0305, Game.saveShort);
	}
}
