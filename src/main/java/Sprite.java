/*
 * Loads a sheet resource into one Image atlas per palette plus an ARGB copy of every module, then
 * draws modules from the selected palette's atlas. load must run before the other methods.
 * selectVariant picks the atlas that drawFrame and replaceColor use. release drops images and
 * pixels, so drawFrame then does nothing. frameSizes and framePositions outlive release, so module
 * sizes stay readable.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of framesPerPalette modules (small rectangles) in one or more palettes. Each palette has
 * its own atlas in image, and pixels[palette * framesPerPalette + module] holds the module's ARGB
 * rows, with 0 for every fully transparent pixel.
 */
public final class Sprite {

	/**
	 * Width then height of each module, two entries per module, shared by all palettes.
	 */
	byte[] frameSizes;
	int[][] pixels;
	int paletteIndex;
	int framesPerPalette;
	Image[] image;
	boolean keepLoaded;
	int[] frameParams;
	boolean hasFrameParams;
	/**
	 * x then y of each module in the atlas, the same for every palette.
	 */
	private int[] framePositions;

	/**
	 * Reads a sheet: u8 palette count, u16 module count, then x, y (u16) and w, h (u8) of each
	 * module, then per palette an s32 length and that many bytes of PNG.
	 */
	final void load(String name) {
		try {
			// A missing resource gives a null stream. The first read then throws, and the catch
			// below reports it with the name.
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
			int palettes = in.readUnsignedByte();
			int count = in.readUnsignedShort();
			framesPerPalette = count;
			frameSizes = new byte[count * 2];
			framePositions = new int[count * 2];
			for (int m = 0; m < count * 2; m += 2) {
				framePositions[m] = in.readUnsignedShort();
				framePositions[m + 1] = in.readUnsignedShort();
				// Fills frameSizes[m] and [m + 1], the width and height of module m / 2.
				in.readFully(frameSizes, m, 2);
			}
			image = new Image[palettes];
			pixels = new int[palettes * count][];
			for (int p = 0; p < palettes; p++) {
				byte[] png = new byte[in.readInt()];
				in.readFully(png);
				image[p] = Image.createImage(png, 0, png.length);
				for (int m = 0; m < count; m++) {
					int w = frameWidth(m);
					int h = frameHeight(m);
					int[] argb = new int[w * h];
					// A scanlength of w copies the module's rectangle row by row into argb.
					image[p].getRGB(argb, 0, w, framePositions[m * 2], framePositions[m * 2 + 1], w, h);
					for (int i = 0; i < argb.length; i++) {
						// Any pixel with alpha 0 becomes exactly 0, so transparency has one value;
						// 0x00ff00ff becomes 0.
						if ((argb[i] >>> 24) == 0) {
							argb[i] = 0;
						}
					}
					pixels[p * count + m] = argb;
				}
			}
			in.close();
		} catch (Exception e) {
			// Any read, short-data or PNG failure becomes an unchecked exception carrying the
			// resource name.
			throw new RuntimeException(name + ": " + e);
		}
	}

	/** n is not used. */
	final void buildImages(int palette, int n) {
		selectVariant(palette);
	}

	final void selectVariant(int palette) {
		// With no images, or a palette out of range, this falls back to 0. With two palettes, 2
		// gives 0.
		paletteIndex = image != null && palette > 0 && palette < image.length ? palette : 0;
	}

	final void release() {
		image = null;
		pixels = null;
	}

	final int frameWidth(int m) {
		// The mask keeps sizes 128 to 255 from turning negative.
		return frameSizes[m * 2] & 0xff;
	}

	final int frameHeight(int m) {
		return frameSizes[m * 2 + 1] & 0xff;
	}

	/**
	 * Transforms 0..3 are the values of the MIDP Sprite constants TRANS_NONE, TRANS_MIRROR_ROT180,
	 * TRANS_MIRROR and TRANS_ROT180, so they are passed to drawRegion unchanged.
	 */
	final void drawFrame(Graphics g, int m, int x, int y, int transform) {
		// After release, drawing is a no-op, even with a null Graphics.
		if (image == null) {
			return;
		}
		g.drawRegion(image[paletteIndex], framePositions[m * 2], framePositions[m * 2 + 1], frameWidth(m),
				frameHeight(m), transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** mode is not used. */
	final void drawFrameWithMode(Graphics g, int m, int x, int y, int transform, int mode) {
		drawFrame(g, m, x, y, transform);
	}

	/** Recolours from to the opaque colour to in the current palette. n is not used. */
	final void replaceColor(int from, int to, int n) {
		// from is compared exactly, alpha included, while to is always made fully opaque.
		to |= 0xff000000;
		for (int m = 0; m < framesPerPalette; m++) {
			recolour(pixels[paletteIndex * framesPerPalette + m], from, to);
		}
		Image atlas = image[paletteIndex];
		int w = atlas.getWidth();
		int h = atlas.getHeight();
		int[] argb = new int[w * h];
		// The atlas is read back and rebuilt from the changed pixels, so drawing shows the new
		// colour too.
		atlas.getRGB(argb, 0, w, 0, 0, w, h);
		recolour(argb, from, to);
		image[paletteIndex] = Image.createRGBImage(argb, w, h, true);
	}

	/**
	 * A null module array is skipped.
	 */
	private static void recolour(int[] argb, int from, int to) {
		for (int i = 0; argb != null && i < argb.length; i++) {
			if (argb[i] == from) {
				argb[i] = to;
			}
		}
	}

	// Nothing changes per frame.
	final void update() {
	}
}
