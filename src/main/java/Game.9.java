import com.a.a.a.g;
import com.a.a.a.h;
import com.a.a.a.i;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Random;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Game extends com.a.a.a.b implements Runnable {

	static short[][] tileGrid;
	static int baseScale;
	static Sprite cloudImage;
	static Racer loadingIcon;
	static int cameraYaw;
	static int subFrameCounter;
	static Sprite bgImages;
	static Racer menuRacer;
	static Sprite menuSheet;
	static Racer logoRacer;
	static Sprite logoSheet;
	static Racer bossSprite;
	static Sprite overlaySheet;
	static Sprite[] buttonSheets;
	static Racer[] buttonRacers;
	static Racer menuIcon;
	static Racer confirmButton;
	static Sprite bgPack;
	static Sprite fgPack;
	static Racer flagIcon;
	static Racer lapIcon;
	static Racer timeIcon;
	static Racer speedIcon;
	static Racer doneSprite;
	static String statusText;
	static byte[] currentFlags;
	static byte[] keyPressed;
	static Sprite levelPack;
	static Racer markerSprite;
	static int[] pixelBuffer;
	static byte[][] frameData;
	static i[][] frameSets;
	static int cooldown;
	static int physicsStep;
	static boolean fieldReady;
	static int stage;
	static int state;
	static int previousState;
	static int pendingState;
	static byte stateStep;
	static boolean stateEntered;
	static boolean repaintNeeded;
	static i backgroundImage;
	static int[] slotCounts;
	static boolean animReady;
	static boolean[] slotFlags;
	static boolean bannerDone;
	static int[] posX;
	static boolean isRunning;
	static boolean animationsLoaded;
	static int bestTime;
	static byte[] cellMap;
	static int[] curveOffsets;
	static int[] entityY;
	static byte[] entityType;
	static int animCount;
	static int levelCount;
	static boolean levelLoaded;
	static byte[] frameCountTable;
	static short[][][] animFrames;
	static short[][] animSheets;
	static int[] animDelays;
	static int[][] animIndex;
	static byte[] barFlags;
	static short[][] mapRowsA;
	static short[][] mapRowsB;
	static short[] eventType;
	static short[] eventData;
	static short[] eventFlags;
	static short[] eventExtra;
	static short[] sectionValues;
	static short[] sectionFlags;
	static byte[] dataBytes;
	static short[] sectionShapes;
	static short[] edgeIndex;
	static int gameCounter;
	static int[] texturePixels;
	static i[] spriteArray;
	static i[][] paletteFrames;
	static byte layerCount;
	static int layerWidth;
	static int activeLayers;
	static int layerMask;
	static boolean soundEnabled;
	static byte[] markerData;
	static int[] colorTable;
	static short[] colorStartA;
	static short[] colorStartB;
	static int[] startX;
	static int[] startY;
	static int[] startZ;
	static int[] levelBuffer;
	static byte[][] soundData;
	static Player midiPlayer;
	static int currentSound;
	static DataInputStream dataStream;
	static int[] chunkSizes;
	static int chunkCount;
	static String dataName;
	static int counter;
	static int counterMax;
	static int counterStep;
	static int activeActorCount;
	static Racer[] bonusRacers;
	static Racer[] menuRacers;
	static Racer[] effectRacers;
	static Racer[] hudRacers;
	static Racer[] trackRacers;
	static g mediaLoader;
	static h graphics;
	static int playingMusic;
	static int musicLoops;
	static String currentPath;
	static int selection;
	static int soundOption;
	static int[] config;
	static int[] sectionFlagIds;
	static int[] eventIds;
	static Racer[] cars;
	static int totalScore;
	static int[][] imageTable;
	static int[] colorPalette;
	static final int[] stageTable;
	static int titleX;
	static final int[] musicPriority;
	static long bytesRead;
	static Random random;

	/**
	 * Flags are cleared before switching, so keys still held in the old state do not fire in the
	 * new one. Each background is loaded only when currentPath shows it is not already loaded.
	 */
	static void changeState(int newState) {
		clearFlags();
		previousState = state;
		state = newState;
		stateStep = 0;
		stateEntered = true;
		repaintNeeded = true;
		System.out.println(new StringBuffer("State:").append(state).toString());
		switch (newState) {
		case 4: // '\004'
		case 34: // '"'
			if (currentPath == null || !currentPath.equals("/chbg"))
				loadImage("/chbg");
			break;

		case 7: // '\007'
		case 12: // '\f'
			if (currentPath == null || !currentPath.equals("/lgmm"))
				loadImage("/lgmm");
			break;
		}
	}

	/**
	 * A negative loopCount means 100 loops. soundOption 1 turns music off entirely. The track is
	 * played from the in-memory bytes in soundData.
	 */
	static void playMusic(int musicId, int loopCount) {
		if (loopCount < 0)
			loopCount = 100;
		if (soundOption == 1)
			return;
		try {
			// a higher-priority track that is still playing is not interrupted
			if (midiPlayer != null)
				if (midiPlayer.getState() == 400) {
					if (musicPriority[musicId] < musicPriority[currentSound])
						return;
					stopMusic();
				} else {
					stopMusic();
				}
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(soundData[musicId]);
			midiPlayer = Manager.createPlayer(byteArrayInputStream, "audio/midi");
			midiPlayer.au();
			midiPlayer.setLoopCount(loopCount);
			midiPlayer.start();
			playingMusic = musicId;
			musicLoops = loopCount;
			byteArrayInputStream.close();
		} catch (Exception ex) {
		}
	}

	static int randomRange(int low, int high) {
		// The result lies in [low, high), so randomRange(0, 5) gives 0..4. Equal bounds return
		// high.
		return high != low ? low + Math.abs(random.nextInt()) % (high - low) : high;
	}

	static void resetState() {
		state = -1;
	}

	private static void initColorTable(int dummy) {
		levelBuffer = null;
		levelBuffer = new int[7680];
		int colors[] = { 0x0, 0x7000000, 0x32000000, 0x4c000000, 0x65000000, 0x7f000000, 0x98000000, 0xb1000000 };
		for (int i = 0; i < levelBuffer.length; i++)
			levelBuffer[i] = colors[6];
	}

	static void initGameValues() {
		physicsStep = 0x3000;
		fieldReady = true;
		setMessage(2457, 1, 2, 4);
	}

	/**
	 * Reads must follow the file layout exactly, since any skipped or extra read shifts every
	 * later field. Any exception leaves the level partly built.
	 */
	private static void loadLevel(int chunkIndex) {
		try {
			loadData("/trp");
			seekChunk(chunkIndex);
			for (int k1 = 0; k1 < colorPalette.length; k1++)
				colorPalette[k1] = 0xff000000 | dataStream.readUnsignedByte() << 16
						| dataStream.readUnsignedByte() << 8 | dataStream.readUnsignedByte();
			for (int k1 = 0; k1 < config.length; k1++)
				config[k1] = dataStream.readShort();
			layerCount = 3;
			layerMask = 3;
			// With config[8] = 90 this gives 60. Mask 3 over 3 layers makes activeLayers 2.
			layerWidth = (config[8] * 2) / layerCount;
			activeLayers = 0;
			for (int k1 = 0; k1 < layerCount; k1++)
				if ((layerMask >> k1 & 1) == 1)
					activeLayers++;

			animCount = 0;
			if (config[20] > 0) {
				mapRowsA = new short[config[20]][];
				mapRowsB = new short[config[20]][];
				for (int k1 = 0; k1 < config[20]; k1++) {
					mapRowsA[k1] = new short[2];
					mapRowsA[k1][0] = 0;
					mapRowsA[k1][1] = 0;
					mapRowsB[k1] = new short[3];
					mapRowsB[k1][0] = 0;
					mapRowsB[k1][1] = 0;
					mapRowsB[k1][2] = 0;
				}

			}
			if (config[15] > 0) {
				frameCountTable = new byte[config[15]];
				animFrames = new short[config[15]][][];
				animSheets = new short[config[15]][];
				for (int k1 = 0; k1 < config[15]; k1++) {
					byte byte0 = dataStream.readByte();
					// A count of zero or less leaves animSheets[k1] null and reads nothing.
					if (byte0 > 0) {
						animSheets[k1] = new short[byte0 * 2];
						for (int l1 = 0; l1 < animSheets[k1].length; l1++)
							animSheets[k1][l1] = dataStream.readShort();

					}
					frameCountTable[k1] = dataStream.readByte();
					animFrames[k1] = new short[frameCountTable[k1]][];
					for (int l1 = 0; l1 < frameCountTable[k1]; l1++) {
						// the first byte selects the record layout
						byte i1 = dataStream.readByte();
						// The record sizes are: type 0 is 3 bytes, types 1 and 3 are 4 shorts,
						// type 2 is 6 shorts. Any other type leaves the entry null and reads
						// nothing more, which misaligns the stream.
						if (i1 == 0) {
							animFrames[k1][l1] = new short[4];
							animFrames[k1][l1][0] = (short) i1;
							animFrames[k1][l1][1] = (short) dataStream.readByte();
							animFrames[k1][l1][2] = (short) dataStream.readByte();
							animFrames[k1][l1][3] = (short) dataStream.readByte();
						} else if (i1 == 1) {
							animFrames[k1][l1] = new short[5];
							animFrames[k1][l1][0] = (short) i1;
							animFrames[k1][l1][1] = dataStream.readShort();
							animFrames[k1][l1][2] = dataStream.readShort();
							animFrames[k1][l1][3] = dataStream.readShort();
							animFrames[k1][l1][4] = dataStream.readShort();
						} else if (i1 == 2) {
							animFrames[k1][l1] = new short[7];
							animFrames[k1][l1][0] = (short) i1;
							animFrames[k1][l1][1] = dataStream.readShort();
							animFrames[k1][l1][2] = dataStream.readShort();
							animFrames[k1][l1][3] = dataStream.readShort();
							animFrames[k1][l1][4] = dataStream.readShort();
							animFrames[k1][l1][5] = dataStream.readShort();
							animFrames[k1][l1][6] = dataStream.readShort();
						} else if (i1 == 3) {
							animFrames[k1][l1] = new short[5];
							animFrames[k1][l1][0] = (short) i1;
							animFrames[k1][l1][1] = dataStream.readShort();
							animFrames[k1][l1][2] = dataStream.readShort();
							animFrames[k1][l1][3] = dataStream.readShort();
							animFrames[k1][l1][4] = dataStream.readShort();
						}
					}

				}

			}
			if (config[16] > 0) {
				animDelays = new int[config[15]];
				barFlags = new byte[config[15]];
				int ai[] = { config[15], 2 };
				animIndex = (int[][]) Array.newInstance(Integer.TYPE, ai);
			}
			sectionValues = new short[config[18]];
			Racer.levelLimits = new int[(levelCount = activeActorCount) + 1][];
			for (int k1 = 0; k1 < levelCount + 1; k1++)
				Racer.levelLimits[k1] = new int[3];

			for (int k1 = 0; k1 < levelCount + 1; k1++) {
				// The first three rows get 30 and the rest 20, scaled by baseScale/128. With
				// baseScale 256 that gives 60 and 40.
				Racer.levelLimits[k1][1] = (((k1 >= 3 ? 20 : 30) * baseScale) >> 7);
				Racer.levelLimits[k1][0] = Racer.levelLimits[k1][1];
				Racer.levelLimits[k1][2] = k1;
			}

			curveOffsets = new int[config[18]];
			entityY = new int[config[18]];
			entityType = new byte[config[18]];
			for (int k1 = 0; k1 < config[18]; k1++)
				curveOffsets[k1] = dataStream.readShort();

			for (int k1 = 0; k1 < config[18]; k1++)
				entityY[k1] = dataStream.readShort();

			for (int k1 = 0; k1 < config[18]; k1++)
				entityType[k1] = dataStream.readByte();

			sectionFlags = new short[config[18]];
			sectionShapes = new short[config[18]];
			edgeIndex = new short[config[18]];
			for (int k1 = 0; k1 < config[18]; k1++)
				sectionShapes[k1] = dataStream.readShort();

			dataBytes = new byte[config[18]];
			for (int k1 = 0; k1 < config[18]; k1++)
				dataBytes[k1] = dataStream.readByte();

			if (config[14] != 0) {
				colorTable = new int[config[14]];
				colorStartA = new short[config[14]];
				colorStartB = new short[config[14]];
				for (int k1 = 0; k1 < config[14]; k1++) {
					colorTable[k1] = 0xff000000 | dataStream.readByte() << 16 | dataStream.readByte() & 0xff00
							| dataStream.readByte() & 0xff;
					colorStartA[k1] = dataStream.readShort();
					colorStartB[k1] = dataStream.readShort();
				}

			} else {
				colorTable = null;
				colorStartA = null;
				colorStartB = null;
			}
			for (int k1 = 0; k1 < config[18]; k1++)
				edgeIndex[k1] = dataStream.readShort();

			for (int k1 = 0; k1 < config[18]; k1++) {
				sectionFlags[k1] = dataStream.readByte();
				sectionValues[k1] = dataStream.readShort();
				if (sectionFlags[k1] != -1) {
					// record the id in the first free (-2) slot unless it is already listed
					for (int l1 = 0; l1 < sectionFlagIds.length; l1++) {
						if (sectionFlagIds[l1] == sectionFlags[k1])
							break;
						if (sectionFlagIds[l1] == -2) {
							sectionFlagIds[l1] = sectionFlags[k1];
							break;
						}
					}

				}
			}

			eventType = new short[config[18]];
			eventData = new short[config[18]];
			eventFlags = new short[config[18]];
			eventExtra = new short[config[18]];
			for (int k1 = 0; k1 < config[18]; k1++) {
				eventType[k1] = dataStream.readByte();
				eventData[k1] = dataStream.readShort();
				eventFlags[k1] = dataStream.readByte();
				eventExtra[k1] = dataStream.readShort();
				if (eventType[k1] != -1) {
					// The same rule applies here: eventIds needs -2 for free slots, and ids beyond
					// its length are dropped.
					for (int l1 = 0; l1 < eventIds.length; l1++) {
						if (eventIds[l1] == eventType[k1])
							break;
						if (eventIds[l1] == -2) {
							eventIds[l1] = eventType[k1];
							break;
						}
					}

				}
			}

			frameSets = new i[config[20] + 100][];
			imageTable = new int[config[20] + 100][];
			frameData = new byte[config[20] + 100][];
			levelLoaded = true;
			cameraYaw = 0;
			subFrameCounter = 0;
			// The four starting slots are fixed and do not come from the level data.
			startX = new int[4];
			startX[0] = 660;
			startX[1] = 660;
			startX[2] = 655;
			startX[3] = 650;
			startY = new int[4];
			startY[0] = 120;
			startY[1] = 120;
			startY[2] = 155;
			startY[3] = 150;
			startZ = new int[4];
			startZ[0] = 0;
			startZ[1] = 0;
			startZ[2] = 10;
			startZ[3] = 20;
			closeStream();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	static void stopMusic() {
		try {
			midiPlayer.stop();
			midiPlayer.av();
			midiPlayer.close();
			midiPlayer = null;
		} catch (Exception exception) {
		}
	}

	private static void advanceFlags() {
		// keyPressed counts frames held and stops at 126, so the byte never overflows.
		// currentFlags takes the value from before this frame's update.
		for (int iterator = 0; iterator < 15; iterator++) {
			currentFlags[iterator] = keyPressed[iterator];
			if (keyPressed[iterator] == 0)
				continue;
			if (keyPressed[iterator] < 0)
				keyPressed[iterator] = 0;
			else if (keyPressed[iterator] < 126) {
				keyPressed[iterator]++;
				// Keys 13 and 14 are negated after one frame. A negative value is reported once
				// and reset to 0 on the next call.
				if (iterator >= 13)
					keyPressed[iterator] = (byte) (keyPressed[iterator] * -1);
			}
		}

	}

	private static void clearFlags() {
		for (int iterator = 0; iterator < 15; iterator++)
			currentFlags[iterator] = keyPressed[iterator] = 0;

	}

	private static void releaseResources() {
		if (bgPack != null) {
			bgPack.release();
			bgPack = null;
		}
		if (fgPack != null) {
			fgPack.release();
			fgPack = null;
		}
		if (bgImages != null) {
			bgImages.release();
			bgImages = null;
		}
		if (levelPack != null) {
			levelPack.release();
			levelPack = null;
		}
		for (int i = 0; i < 15; i++)
			if (buttonSheets[i] != null) {
				buttonSheets[i].release();
				buttonSheets[i] = null;
			}

		if (levelPack != null) {
			levelPack.release();
			levelPack.image = null;
			levelPack = null;
		}
		if (cloudImage != null) {
			cloudImage.release();
			cloudImage.image = null;
			cloudImage = null;
		}
		if (menuIcon != null)
			menuIcon = null;
		if (confirmButton != null)
			confirmButton = null;
		if (bgPack != null)
			bgPack = null;
		if (fgPack != null)
			fgPack = null;
		if (flagIcon != null)
			flagIcon = null;
		if (lapIcon != null)
			lapIcon = null;
		if (timeIcon != null)
			timeIcon = null;
		if (speedIcon != null)
			speedIcon = null;
		if (bossSprite != null)
			bossSprite.spriteSheet.image = null;
		if (markerSprite != null)
			markerSprite.spriteSheet.image = null;
		if (overlaySheet != null) {
			overlaySheet.release();
			overlaySheet = null;
		}
		if (doneSprite != null)
			doneSprite = null;
		if (doneSprite != null)
			doneSprite = null;
		if (doneSprite != null)
			doneSprite = null;
		for (int j = 0; j < trackRacers.length; j++) {
			if (trackRacers[j] != null)
				trackRacers[j] = null;
			if (j < cars.length && cars[j] != null)
				cars[j] = null;
			if (j < menuRacers.length && menuRacers[j] != null)
				menuRacers[j] = null;
			if (j < buttonRacers.length && buttonRacers[j] != null)
				buttonRacers[j] = null;
			if (j < hudRacers.length && hudRacers[j] != null)
				hudRacers[j] = null;
			if (j < effectRacers.length && effectRacers[j] != null)
				effectRacers[j] = null;
			if (j < bonusRacers.length && bonusRacers[j] != null)
				bonusRacers[j] = null;
		}

	}

	private static byte toSoundId(int eventCode) {
		byte byte0 = 0;
		// The sign of the event code is ignored. Unlisted codes map to 0, and several codes share
		// one sound.
		int i = Math.abs(eventCode);
		if (i == 1)
			byte0 = 1;
		else if (i == 3)
			byte0 = 3;
		else if (i == 4)
			byte0 = 4;
		else if (i == 2)
			byte0 = 2;
		else if (i == 35)
			byte0 = 12;
		else if (i == 42)
			byte0 = 11;
		else if (i == 48)
			byte0 = 6;
		else if (i == 49)
			byte0 = 7;
		else if (i == 50)
			byte0 = 1;
		else if (i == 51)
			byte0 = 8;
		else if (i == 52)
			byte0 = 3;
		else if (i == 53)
			byte0 = 5;
		else if (i == 54)
			byte0 = 4;
		else if (i == 55)
			byte0 = 9;
		else if (i == 56)
			byte0 = 2;
		else if (i == 57)
			byte0 = 10;
		else if (i == 6)
			byte0 = 13;
		else if (i == 7)
			byte0 = 14;
		else if (i == 5)
			byte0 = 5;
		return byte0;
	}

	private static boolean anyFlagSet() {
		// Only a one-frame negative value counts, and key 0 is never checked.
		for (int i = 1; i < 15; i++)
			if (currentFlags[i] < 0)
				return true;

		return false;
	}

	private static void restartState() {
		changeState(pendingState);
	}

	private static void drawTransition(int dummy) {
		graphics.i(0, 0, 240, 320);
		fillRect(0, 0, 0, 240, 320);
		if (stage == 0)
			titleX = 124;
		if (stage == 1)
			titleX += randomRange(0, 5) * 2;
		if (stage > 1) {
			for (int iterator = 0; iterator < 2; iterator++)
				drawText(graphics, titleX + iterator, 30, 106 + iterator * 15, 99, 20);

		}
		// The bar grows with stage; for example, stage 14 gives 120.
		int halfH = stage * 240 / 28;
		graphics.i(8, 0, 224, 320);
		graphics.f(85, 68, 0);
		graphics.h(0, 239, halfH, 4);
		graphics.f(119, 0, 0);
		graphics.h(0, 240, halfH, 2);
		drawSprite(loadingIcon, halfH, 240, true);
	}

	// Returns the position just after the n-th 0xC8 marker byte, or -1 when there is none.
	private static int findMarker(int markerIndex) {
		// Index 0 always means the start of the data.
		if (markerIndex == 0)
			return 0;
		int count = 0;
		for (int i = 0; i < markerData.length; i++)
			if ((markerData[i] & 0xff) == 200 && ++count == markerIndex)
				return i + 1;

		return -1;
	}

	private static void loadSound(int soundId) throws IOException {
		"".getClass();
		InputStream inputstream = MIDPHelper.h((new StringBuffer("/sfx")).append(soundId).toString());
		DataInputStream datainputstream = new DataInputStream(inputstream);
		try {
			// The buffer is sized from available() and filled by a single read.
			soundData[soundId] = new byte[datainputstream.available()];
			datainputstream.read(soundData[soundId]);
			datainputstream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private static void initGame() {
		totalScore = 0;
		syncState(false);
		Racer.levelLimits = null;
		physicsStep = 0;
		fieldReady = false;
		selection = -1;
		bannerDone = true;
		pixelBuffer = new int['\u2710'];
		bestTime = 0;
		isRunning = false;
		animationsLoaded = true;
		cellMap = new byte[28];
		for (int k = 0; k < cellMap.length; k++)
			cellMap[k] = 0;

		try {
			"".getClass();
			InputStream inputstream = MIDPHelper.h("/anim.bin");
			DataInputStream datainputstream = new DataInputStream(inputstream);
			Racer.palettes = new short[41][];
			Racer.polyData = new short[41][];
			Racer.polyOffsets = new short[41][];
			Racer.frameOffsets = new short[41][];
			Racer.frameIndices = new byte[41][];
			Racer.frameWidths = new byte[41][];
			Racer.frameAnchors = new byte[41][];
			// The loop reads sprite records until loadSpriteData returns false. There are 41 slots
			// per table.
			while (loadSpriteData(datainputstream)) {
			}
			datainputstream.close();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		posX = new int[22];
		slotCounts = new int[10];
		slotFlags = new boolean[10];
		animReady = true;
		soundEnabled = false;
		graphics.a(mediaLoader);
		statusText = (new StringBuffer()).append(totalScore).toString();
		logoSheet = new Sprite();
		logoSheet.load("/LG");
		logoSheet.setOrigin(0, 0);
		logoRacer = new Racer(25, 0, logoSheet, true);
		buttonSheets = new Sprite[15];
		buttonRacers = new Racer[15];
	}

	private static byte[] readChunk(int chunkIndex) {
		byte array[] = null;
		if (!seekChunk(chunkIndex)) {
			return null;
		} else {
			// seekChunk sums sizes up to and including chunkIndex, so entry 0 is the header length
			// and a chunk's own size sits one slot later. With sizes {10, 4, 6}, chunk 0 is 4
			// bytes at offset 10 and chunk 1 is 6 bytes at offset 14.
			int i = chunkSizes[chunkIndex + 1];
			array = new byte[i];
			try {
				dataStream.read(array);
				// bytesRead must track the stream position, or the next relative skip in seekChunk
				// lands in the wrong place.
				bytesRead += i;
			} catch (IOException _ex) {
			}
			return array;
		}
	}

	static void resetPhase() {
		cooldown = 2;
	}

	// Moves the data stream to the start of the given chunk, reopening it when the chunk lies behind.
	private static boolean seekChunk(int chunkIndex) {
		if (chunkIndex >= chunkCount)
			return false;
		long poffset = 0L;
		for (int j = 0; j < chunkIndex + 1; j++)
			poffset += chunkSizes[j];

		try {
			// A forward seek skips relative to the current position. A stream cannot rewind, so
			// reaching an earlier chunk means reopening the data and skipping from zero.
			if (poffset - bytesRead >= 0L) {
				dataStream.skip(poffset - bytesRead);
				bytesRead = poffset - bytesRead + bytesRead;
			} else {
				closeStream();
				loadData(dataName);
				dataStream.skip(poffset);
				bytesRead = poffset;
			}
			return true;
		} catch (IOException _ex) {
		}
		return false;
	}

	// Builds one mirrored, fog-blended scanline image per width from 22 to 600 in steps of 8.
	private static void buildPalettes() {
		for (int pass = 0; pass < 2; pass++) {
			// The texture is copied out before the image is dropped and collected, which frees
			// memory before the frames are built.
			spriteArray[pass].a(texturePixels, 0, 64, 0, 0, 64, 22);
			spriteArray[pass] = null;
			System.gc();
			int[] pixels = texturePixels;
			i[] imgs = paletteFrames[pass];
			int farColor = colorPalette[2];
			int nearColor = colorPalette[3];
			int nearLimit = config[5];
			int farLimit = config[6];
			int scale = config[4];
			int frame = 0;
			// Widths run 22, 30, ... 598, giving 73 frames, so paletteFrames[pass] needs at least
			// 73 slots. Every width fits within the 10000-entry pixelBuffer.
			for (int width = 22; width <= 600; width += 8) {
				int blend = 0;
				int fogColor = 0;
				if (width >= farLimit) {
					// The blend is 0..256 in 8-bit fixed point. The shift binds after the
					// subtraction, so with farLimit 400 and width 502: (102<<8)/200 = 130.
					blend = (width - farLimit << 8) / (600 - farLimit);
					fogColor = farColor;
				} else if (width <= nearLimit) {
					// Both operands are negative here, so the result is positive: 256 at width 22,
					// falling to 0 at nearLimit.
					blend = (width - nearLimit << 8) / (22 - nearLimit);
					fogColor = nearColor;
				}
				// This picks the texture row for this width. Division runs left to right, so with
				// width 22 and scale 100: 256000/22=11636, *21=244356, /100=2443, %22=1.
				int row = 256000 / width * 21 / scale % 22;
				int[] buffer = pixelBuffer;
				// This is the texel step in 8.8 fixed point. Half the width always spans the whole
				// 64-texel row; for width 64 the step is 512 (2 texels per pixel) over 32 pixels.
				// The other half is the mirror image.
				int step = 32768 / width;
				for (int line = 0; line <= 0; line++) {
					int pos = (row + line) % 22 * 64 << 8;
					int base = line * width;
					for (int x = 0; x < width >> 1; x++) {
						int color = pixels[pos >> 8];
						// The last texel of a row has no right neighbour in the same row, so it is
						// used unblended.
						if (((pos >> 8) + 1) % 64 != 0)
							color = blendColor(pixels[(pos >> 8) + 1], color, pos & 0xff);
						int shaded = blendColor(fogColor, color, blend);
						buffer[base + x] = shaded;
						buffer[width - x - 1 + base] = shaded;
						pos += step;
					}
				}
				imgs[frame] = i.a(pixelBuffer, width, 1, false);
				frame++;
			}
		}
	}

	private static void releaseLevel() {
		if (menuRacer != null)
			menuRacer = null;
		if (menuSheet != null) {
			menuSheet.release();
			menuSheet = null;
		}
		if (levelPack != null) {
			levelPack.release();
			levelPack = null;
		}
		backgroundImage = null;
		// Clearing the path makes the next changeState reload its background.
		currentPath = null;
		soundData[0] = null;
	}

}
