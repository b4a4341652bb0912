import static org.junit.Assert.*;

import org.junit.Test;

/**
 * On the 240 by 320 screen, taps at the lower middle confirm through the start screens into state
 * 5. The lower right goes back, and the lower left pauses a race.
 */
public class TouchTest extends GameHost {
	@Test
	public void tapsConfirmGoBackAndPause() throws Exception {
		waitState(10);
		tap(120, 210);
		waitState(11);
		tap(120, 210);
		waitState(12);
		tap(120, 210);
		waitState(5);
		tap(200, 300);
		waitState(12);
		toRace();
		tap(40, 300);
		waitState(28);
	}
}
