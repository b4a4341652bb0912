/*
 * Loads /rac0, two palettes of 136 modules. Checks palette selection, recolouring of one palette
 * only and release. Then bakes a racer's car into a buffer and checks /sh module sizes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SpriteTest extends GameHost {
	@Test
	public void loadsEveryPaletteSelectsRecoloursAndReleases() throws Exception {
		toMainMenu();
		Sprite sheet = new Sprite();
		sheet.load("/rac0");
		assertEquals(136, sheet.framesPerPalette);
		assertEquals(2 * 136, sheet.pixels.length);
		assertEquals(8, sheet.frameWidth(135));
		assertEquals(8 * 8, sheet.pixels[136 + 135].length);
		int first = sheet.pixels[0][0];
		int second = sheet.pixels[136][0];
		assertNotEquals(first, second);
		// Palette 2 is out of range with two palettes, so selection falls back to 0.
		sheet.buildImages(2, 0);
		assertEquals(0, sheet.paletteIndex);
		sheet.selectVariant(1);
		assertEquals(1, sheet.paletteIndex);
		// Only palette 1's copy changes, and the new colour is made fully opaque.
		sheet.replaceColor(second, 0x123456, 1);
		assertEquals(0xff123456, sheet.pixels[136][0]);
		assertEquals(first, sheet.pixels[0][0]);
		sheet.release();
		assertNull(sheet.pixels);
		// Sizes survive release, and drawFrame returns before touching the null Graphics.
		assertEquals(8, sheet.frameHeight(0));
		sheet.drawFrame(null, 0, 0, 0, 0);

		// A car's frame copied four rows lower into a pixel buffer, as a race bakes a rival's car,
		// keeps its last row.
		Sprite car = new Sprite();
		car.load("/rac0");
		car.keepLoaded = true;
		car.buildImages(0, 0);
		Racer racer = new Racer(2, Game.rowSpriteIds[0], 0, car, true);
		int[] bounds = new int[4];
		racer.measure(bounds, 8, 0, 0, 0);
		// The buffer is four rows taller than the frame, so the frame drawn four rows down ends in
		// its last row.
		int[] pixels = new int[bounds[2] * (bounds[3] + 4)];
		racer.renderInto(pixels, -bounds[0], 4 - bounds[1], bounds[2], 0, 8);
		assertNotEquals(0, pixels[pixels.length - 1]);

		Sprite slots = new Sprite();
		slots.load("/sh");
		assertEquals(32, slots.frameWidth(127));
		assertEquals(32, slots.frameHeight(127));
	}
}
