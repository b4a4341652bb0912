import com.a.a.a.h;
import com.a.a.c.f;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

/**
 * Holds the shared game state in static fields, plus static helpers for drawing, track movement,
 * data loading and the save record.
 */
public final class Game extends com.a.a.a.b implements Runnable {
    static short[][] tileGrid;
    static Racer htView;
    static Racer iconC;
    static byte[] currentFlags;
    static Racer player;
    static int[] pixelBuffer;
    static byte[][] frameData;
    static int bestTime;
    static int counter;
    static DataInputStream dataStream;
    static int[] chunkLengths;
    static int chunkSize;
    static String dataName;
    static int bonusCounter;
    static int bestGrip;
    static boolean demoMode;
    static h graphics;
    static int frameCount3;
    static int[][] imageTable;
    static boolean storageBusy;
    static final int[] colorFade;
    static int viewX;
    static int viewY;
    static int achievementFlags;
    static int animFrame;
    static long lastTime;
    static byte savedOption;
    static byte savedSetting;
    static short saveShort;
    static byte[] savedBytes;
    static int levelIndex;
    static long bytesRead;

    /**
     * Draws image imageId scaled by origZoom (fixed point, 4096 = 1.0), mirrored by mirrorFlags
     * and, when fatness is nonzero, masked by it.
     */
    static void drawScaledImage(int imageId, int origZoom, int posX, int posY, int mirrorFlags, int fatness) {
        boolean _flip;
        if (fatness != 0) {
            _flip = true;
        } else {
            _flip = false;
        }
        int[] orig_rgb = imageTable[imageId];
        int zoom = origZoom;
        // Caps scaling at 2x (8192 in 4096-based fixed point), which also bounds the pixel buffer
        // size.
        if (zoom > 8192) {
            zoom = 8192;
        }
        int orig_width = (byte) frameData[imageId][2];
        int orig_height = (byte) frameData[imageId][3];
        int orig_xOffset = frameData[imageId][0];
        int orig_yOffset = frameData[imageId][1];
        int width = zoom * orig_width >> 12;
        int height = zoom * orig_height >> 12;
        int xOffset = zoom * orig_xOffset >> 12;
        int yOffset = zoom * orig_yOffset >> 12;
        // Sizes are read as signed bytes, so a stored size above 127 turns negative here and
        // nothing is drawn. A zoom of 0 gives width and height 0, so the loops never divide by it.
        if (width < 0 || height < 0) {
            return;
        }

        // Reallocates only when the buffer is too small, and because of the <= also on an exact
        // fit. The old array is dropped and collected first so the heap can reclaim it before the
        // larger one is requested.
        if (pixelBuffer.length <= width * height) {
            pixelBuffer = null;
            System.gc();
            pixelBuffer = new int[width * height];
        }
        int startK;
        int deltaK;
        int startL;
        int deltaL;
        // Bit 0 of mirrorFlags mirrors horizontally by filling columns right to left; bit 1 does
        // the same for rows.
        if ((mirrorFlags & 1) == 0) {
            startK = 0;
            deltaK = 1;
        } else {
            startK = width - 1;
            deltaK = -1;
        }

        if ((mirrorFlags & 2) == 0) {
            startL = 0;
            deltaL = 1;
        } else {
            startL = height - 1;
            deltaL = -1;
        }

        // nearest-neighbour scaling, writing rows and columns in mirrored order if requested
        for (int k = 0, _k = startL; k < height; k++, _k += deltaL) {
            for (int l = 0, _l = startK; l < width; l++, _l += deltaK) {
                // Maps each destination pixel back to the source around the image centre. At zoom
                // 2048 with orig_width 20, width is 10 and column l reads source column (l - 5) *
                // 2 + 10; the clamps below keep rounding at the edges inside the source.
                int imageX = ((l - (width >> 1) << 12) / zoom + (orig_width >> 1));
                int imageY = ((k - (height >> 1) << 12) / zoom + (orig_height >> 1));
                if (imageX < 0) {
                    imageX = 0;
                }
                if (imageX >= orig_width) {
                    imageX = orig_width - 1;
                }
                if (imageY < 0) {
                    imageY = 0;
                }
                if (imageY >= orig_height) {
                    imageY = orig_height - 1;
                }
                // A nonzero fatness is ANDed onto every copied source pixel.
                if (_flip) {
                    pixelBuffer[_l + _k * width] = orig_rgb[imageX + imageY * orig_width] & fatness;
                    continue;
                }
                pixelBuffer[_l + _k * width] = orig_rgb[imageX + imageY * orig_width];
            }
        }

        // The offsets use the same zoom, so the anchor stays at the same place relative to posX,
        // posY at any scale.
        int drawOffX = posX + xOffset;
        int drawOffY = posY + yOffset;

        graphics.i(drawOffX, drawOffY, width, height);
        graphics.a(pixelBuffer, 0, width, drawOffX, drawOffY, width, height, true);
    }

    private static void stepActor(Racer racer, int direction) {
        // Levels above 5 reuse the six track layouts: level 6 maps to 0 and level 11 maps to 5.
        int _mapid = levelIndex > 5 ? levelIndex - 5 - 1 : levelIndex;
        int _step = 0;
        // Each case splits trackIndex 0..199 into ranges that pick a step code. Tests run top to
        // bottom and the first match wins, so in case 3 indices 133..156 take step 4. An index
        // outside every range leaves _step at 0, and the racer is not moved.
        switch (_mapid) {
            case 0:
                if (((racer.trackIndex < 35) && (racer.trackIndex >= 0)) || ((racer.trackIndex < 193) && (racer.trackIndex >= 178))) {
                    _step = 1;
                    break;
                }
                if (((racer.trackIndex < 117) && (racer.trackIndex >= 88)) || ((racer.trackIndex < 153) && (racer.trackIndex >= 138))) {
                    _step = 2;
                    break;
                }
                if ((racer.trackIndex < 78) && (racer.trackIndex >= 35)) {
                    _step = 3;
                    break;
                }
                if (((racer.trackIndex < 138) && (racer.trackIndex >= 130)) || ((racer.trackIndex < 167) && (racer.trackIndex >= 153))) {
                    _step = 4;
                    break;
                }
                if ((racer.trackIndex < 130) && (racer.trackIndex >= 117)) {
                    _step = 6;
                    break;
                }
                if ((racer.trackIndex < 88) && (racer.trackIndex >= 78)) {
                    _step = 7;
                    break;
                }
                if (((racer.trackIndex < 200) && (racer.trackIndex >= 193)) || ((racer.trackIndex < 178) && (racer.trackIndex >= 167))) {
                    _step = 8;
                    break;
                }
                break;
            case 1:
                if ((racer.trackIndex < 47) && (racer.trackIndex >= 0)) {
                    _step = 1;
                    break;
                }
                if (((racer.trackIndex < 111) && (racer.trackIndex >= 89)) || ((racer.trackIndex < 129) && (racer.trackIndex >= 121))) {
                    _step = 2;
                    break;
                }
                if (((racer.trackIndex < 51) && (racer.trackIndex >= 47)) || ((racer.trackIndex < 89) && (racer.trackIndex >= 82)) || ((racer.trackIndex < 148) && (racer.trackIndex >= 129))) {
                    _step = 3;
                    break;
                }
                if (((racer.trackIndex < 121) && (racer.trackIndex >= 114)) || ((racer.trackIndex < 181) && (racer.trackIndex >= 170))) {
                    _step = 4;
                    break;
                }
                if (((racer.trackIndex < 63) && (racer.trackIndex >= 51)) || ((racer.trackIndex < 82) && (racer.trackIndex >= 72))) {
                    _step = 5;
                    break;
                }
                if (((racer.trackIndex < 114) && (racer.trackIndex >= 111)) || ((racer.trackIndex < 170) && (racer.trackIndex >= 148)) || ((racer.trackIndex < 192) && (racer.trackIndex >= 181))) {
                    _step = 6;
                    break;
                }
                if ((racer.trackIndex < 72) && (racer.trackIndex >= 63)) {
                    _step = 7;
                    break;
                }
                if ((racer.trackIndex < 200) && (racer.trackIndex >= 192)) {
                    _step = 8;
                    break;
                }
                break;
            case 2:
                if (((racer.trackIndex < 29) && (racer.trackIndex >= 0)) || ((racer.trackIndex < 96) && (racer.trackIndex >= 79))) {
                    _step = 1;
                    break;
                }
                if ((racer.trackIndex < 133) && (racer.trackIndex >= 117)) {
                    _step = 2;
                    break;
                }
                if ((racer.trackIndex < 67) && (racer.trackIndex >= 29)) {
                    _step = 3;
                    break;
                }
                if ((racer.trackIndex < 200) && (racer.trackIndex >= 157)) {
                    _step = 4;
                    break;
                }
                if ((racer.trackIndex < 79) && (racer.trackIndex >= 67)) {
                    _step = 5;
                    break;
                }
                if ((racer.trackIndex < 157) && (racer.trackIndex >= 133)) {
                    _step = 6;
                    break;
                }
                if ((racer.trackIndex < 117) && (racer.trackIndex >= 96)) {
                    _step = 7;
                    break;
                }
                break;

            case 3:
                if ((racer.trackIndex < 11) && (racer.trackIndex >= 0)) {
                    _step = 1;
                    break;
                }
                if (((racer.trackIndex < 43) && (racer.trackIndex >= 31)) || ((racer.trackIndex < 101) && (racer.trackIndex >= 91)) || ((racer.trackIndex < 120) && (racer.trackIndex >= 111))) {
                    _step = 2;
                    break;
                }
                if ((racer.trackIndex < 91) && (racer.trackIndex >= 49)) {
                    _step = 3;
                    break;
                }
                if ((racer.trackIndex < 171) && (racer.trackIndex >= 120)) {
                    _step = 4;
                    break;
                }
                if ((racer.trackIndex < 25) && (racer.trackIndex >= 11)) {
                    _step = 5;
                    break;
                }
                if ((racer.trackIndex < 157) && (racer.trackIndex >= 133)) {
                    _step = 6;
                    break;
                }
                if (((racer.trackIndex < 49) && (racer.trackIndex >= 43)) || ((racer.trackIndex < 31) && (racer.trackIndex >= 25)) || ((racer.trackIndex < 111) && (racer.trackIndex >= 101))) {
                    _step = 7;
                    break;
                }
                if ((racer.trackIndex < 200) && (racer.trackIndex >= 171)) {
                    _step = 8;
                    break;
                }
                break;

            case 4:
                if (((racer.trackIndex < 24) && (racer.trackIndex >= 0)) || ((racer.trackIndex < 194) && (racer.trackIndex >= 185))) {
                    _step = 1;
                    break;
                }
                if (((racer.trackIndex < 58) && (racer.trackIndex >= 52)) || ((racer.trackIndex < 100) && (racer.trackIndex >= 92)) || ((racer.trackIndex < 145) && (racer.trackIndex >= 113))) {
                    _step = 2;
                    break;
                }
                if ((racer.trackIndex < 52) && (racer.trackIndex >= 36)) {
                    _step = 3;
                    break;
                }
                if (((racer.trackIndex < 113) && (racer.trackIndex >= 100)) || ((racer.trackIndex < 157) && (racer.trackIndex >= 145))) {
                    _step = 4;
                    break;
                }
                if ((racer.trackIndex < 36) && (racer.trackIndex >= 24)) {
                    _step = 5;
                    break;
                }
                if ((racer.trackIndex < 92) && (racer.trackIndex >= 58)) {
                    _step = 7;
                    break;
                }
                if (((racer.trackIndex < 200) && (racer.trackIndex >= 194)) || ((racer.trackIndex < 185) && (racer.trackIndex >= 157))) {
                    _step = 8;
                    break;
                }
                break;

            case 5:
                if (((racer.trackIndex < 37) && (racer.trackIndex >= 0)) || ((racer.trackIndex < 160) && (racer.trackIndex >= 154))) {
                    _step = 1;
                    break;
                }
                if ((racer.trackIndex < 113) && (racer.trackIndex >= 87)) {
                    _step = 2;
                    break;
                }
                if ((racer.trackIndex < 76) && (racer.trackIndex >= 46)) {
                    _step = 3;
                    break;
                }
                if (((racer.trackIndex < 154) && (racer.trackIndex >= 128)) || ((racer.trackIndex < 172) && (racer.trackIndex >= 166))) {
                    _step = 4;
                    break;
                }
                if ((racer.trackIndex < 46) && (racer.trackIndex >= 37)) {
                    _step = 5;
                    break;
                }
                if ((racer.trackIndex < 187) && (racer.trackIndex >= 172)) {
                    _step = 6;
                    break;
                }
                if (((racer.trackIndex < 87) && (racer.trackIndex >= 76)) || ((racer.trackIndex < 128) && (racer.trackIndex >= 113))) {
                    _step = 7;
                    break;
                }
                if (((racer.trackIndex < 200) && (racer.trackIndex >= 187)) || ((racer.trackIndex < 166) && (racer.trackIndex >= 160))) {
                    _step = 8;
                    break;
                }
                break;

        }
        // Step codes map to (dx, dy): 1 (-1,0), 2 (1,0), 3 (0,1), 4 (0,-1), 5 (-1,1), 6 (1,-1), 7
        // (1,1), 8 (-1,-1).
        switch (_step) {
            case 1:
                moveCursor(racer, direction, -1, 0);
                break;
            case 2:
                moveCursor(racer, direction, 1, 0);
                break;
            case 3:
                moveCursor(racer, direction, 0, 1);
                break;
            case 4:
                moveCursor(racer, direction, 0, -1);
                break;
            case 5:
                moveCursor(racer, direction, -1, 1);
                break;
            case 6:
                moveCursor(racer, direction, 1, -1);
                break;
            case 7:
                moveCursor(racer, direction, 1, 1);
                break;
            case 8:
                moveCursor(racer, direction, -1, -1);
                break;
        }
    }

    // Reads the chunk count and the variable-length (7 bits per byte) chunk sizes of a data file.
    private static void loadData(String s) {
        bytesRead = 0L;
        try {
            "".getClass();
            InputStream inputstream = MIDPHelper.h(s);
            chunkSize = (dataStream = new
                    DataInputStream(inputstream)).readUnsignedByte();
            bytesRead += 1L;
            int headerLength = 1;
            // Slot 0 will hold the header length in bytes: the count byte plus all size bytes.
            // Slots 1..chunkSize hold the sizes; they start at 0, so += builds them.
            Game.chunkLengths = new int[chunkSize + 1];
            int l = 0;
            while (l < chunkSize) {
                int i1 = 0;
                do {
                    int j = dataStream.readUnsignedByte() & 0xff;
                    headerLength++;
                    bytesRead += 1L;
                    // Each size is little-endian base-128. The low 7 bits of each byte are added
                    // at increasing shifts, and a clear top bit ends the number, so bytes 0x85
                    // 0x01 give 5 + (1 << 7) = 133.
                    Game.chunkLengths[1 + l] += (j & 0x7f) << i1 * 7;
                    i1++;
                    if ((j & 0x80) == 0) {
                        break;
                    }
                } while (true);
                l++;
            }
            Game.chunkLengths[0] = headerLength;
            // Set only after the whole header is read. On IOException dataName keeps its old
            // value, while chunkSize and chunkLengths may be partly filled.
            Game.dataName = s;
        } catch (IOException ioexception) {
        }
    }

    static final boolean isFlagSet(int i) {
        // Only a byte of exactly 1 counts as set.
        return currentFlags[i] == 1;
    }

    /**
     * Reads one sprite-set block into slot i of the Racer tables. Returns false when the stream is
     * empty, when the id is the 255 end marker, or when reading throws; tables already filled stay
     * filled.
     */
    private static boolean loadSpriteData(DataInputStream datainputstream) {
        boolean flag = false;
        try {
            if (datainputstream.available() > 0) {
                int i = readValue(datainputstream, 3);
                if (i != 255) {

                    int k = readValue(datainputstream, 4);
                    // Reads k palette entries of 4 shorts each.
                    Racer.palettes[i] = readShorts(datainputstream, k << 2);
                    k = readValue(datainputstream, 3);
                    // Offset tables start at 0 and hold running totals, so entry n spans
                    // offsets[n] to offsets[n + 1]. The totals are stored as short and must stay
                    // within 32767.
                    Racer.polyOffsets[i] = new short[k + 1];
                    int i1 = 0;
                    for (int j1 = 1; j1 <= k; j1++) {
                        // Each count is multiplied by 4, and the final total sizes polyData.
                        i1 += readValue(datainputstream, 3) * 4;
                        Racer.polyOffsets[i][j1] = (short) i1;
                    }

                    Racer.polyData[i] = readShorts(datainputstream, i1);
                    System.gc();
                    int l = readValue(datainputstream, 3);

                    Racer.frameOffsets[i] = new short[l + 1];
                    int j = 0;
                    for (int k1 = 1; k1 <= l; k1++) {
                        j += readValue(datainputstream, 3);
                        Racer.frameOffsets[i][k1] = (short) j;
                    }

                    // frameIndices and frameWidths take one byte per entry and frameAnchors two,
                    // all sized by the final frame total j.
                    Racer.frameIndices[i] = readBytes(datainputstream, j);
                    Racer.frameWidths[i] = readBytes(datainputstream, j);
                    Racer.frameAnchors[i] = readBytes(datainputstream, j << 1);
                    flag = true;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return flag;
    }

    // Writes (flag true) or reads the 27-byte save record.
    private static boolean syncState(boolean flag) {
        boolean flag1 = false;
        // storageBusy stays true for the whole call and is cleared in finally, even when an
        // exception escapes.
        storageBusy = true;
        byte _data[] = new byte[27];
        f recordstore = null;
        com.a.a.c.c recordenumeration = null;
        try {
            recordstore = f.a("KART1", true);
            recordenumeration = recordstore.a(null, null, false);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        try {
            // Record layout: [1] savedOption, [3] savedSetting, [10] levelIndex, [11] demoMode,
            // [12..15] bestGrip, [16..19] achievementFlags, [20] bonusCounter, [21..26]
            // savedBytes. Multi-byte ints are little-endian.
            if (flag) {
                _data[1] = savedOption;
                _data[3] = savedSetting;
                for (int i = 0; i < 2; i++) {
                    _data[5 + i] = (byte) (saveShort >> (8 * i) & 255);
                }

                for (int j = 0; j < 4; j++) {
                    _data[6 + j] = (byte) (bestTime >> (8 * j) & 255);
                }

                for (int k = 0; k < 4; k++) {
                    _data[12 + k] = (byte) (bestGrip >> (8 * k) & 255);
                }
                for (int k = 0; k < 4; k++) {
                    _data[16 + k] = (byte) (achievementFlags >> (8 * k) & 255);
                }

                _data[20] = ((byte) (bonusCounter));
                for (int k = 0; k < 6; k++) {
                    _data[21 + k] = savedBytes[k];
                }

                _data[11] = demoMode ? (byte) 1 : (byte) 0;
                _data[10] = (byte) levelIndex;
                // Overwrites the first record when one exists and otherwise adds one, so once a
                // record exists later saves reuse it.
                if (recordenumeration.aB()) {
                    recordstore.a(recordenumeration.aA(), _data, 0, _data.length);
                } else {
                    recordstore.e(_data, 0, _data.length);
                }
                flag1 = true;
            } else {

                _data = recordstore.B(recordenumeration.aA());

                savedOption = _data[1];
                savedSetting = _data[3];
                // A zero byte is replaced by 1 for both settings.
                if (savedOption == 0) {
                    savedOption = 1;
                }
                if (savedSetting == 0) {
                    savedSetting = 1;
                }

                saveShort = 0;
                for (int l = 0; l < 2; l++) {
                    saveShort = (short) ((int) saveShort << 8);
                    saveShort = (short) (saveShort + (_data[7 - l] & 255));
                }

                if (saveShort == 0) {
                    saveShort = 1;
                }

                bestTime = 0;
                for (int i1 = 0; i1 < 4; i1++) {
                    bestTime <<= 8;
                    bestTime += _data[9 - i1] & 255;
                }

                // bestTime is clamped to 0..999999; bestGrip below is only capped at 9999.
                if (bestTime < 0) {
                    bestTime = 0;
                }

                if (bestTime > 999999) {
                    bestTime = 999999;
                }

                // bestGrip and achievementFlags are not cleared first. Four 8-bit shifts push all
                // 32 old bits out, so the previous value has no effect.
                for (int j1 = 0; j1 < 4; j1++) {
                    bestGrip <<= 8;
                    bestGrip += _data[15 - j1] & 255;
                }

                if (bestGrip > 9999) {
                    bestGrip = 9999;
                }

                for (int k1 = 0; k1 < 4; k1++) {
                    achievementFlags <<= 8;
                    achievementFlags += _data[19 - k1] & 255;
                }

                bonusCounter = _data[20];
                for (int l1 = 0; l1 < 6; l1++) {
                    savedBytes[l1] = _data[21 + l1];
                }

                levelIndex = _data[10];

                demoMode = _data[11] == 1;
                // saveShort is always odd after loading.
                saveShort |= 1;
                flag1 = true;
            }
        } catch (com.a.a.c.g recordstoreexception) {
            ;
        } finally {
            if (recordenumeration != null) {
                recordenumeration.destroy();
            }
            if (recordstore != null) {
                try {
                    recordstore.aI();
                } catch (com.a.a.c.g recordstoreexception1) {
                }
            }
            System.gc();
            storageBusy = false;
        }
        return flag1;
    }

    private static byte[] readBytes(DataInputStream datainputstream, int i) {
        byte abyte0[] = new byte[i];
        try {
            // A single read may return fewer bytes than requested; the rest stay 0. Errors are
            // printed, not thrown.
            datainputstream.read(abyte0);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return abyte0;
    }

    // Blends color over bgColor with weight i (0..256); result is opaque.
    private static int blendColor(int color, int bgColor, int i) {
        // Weights at or below 0 return bgColor unchanged, and weights at or above 256 return color
        // unchanged, alpha included. Only the mixed case forces alpha to 0xFF.
        if (i > 0) {
            if (i >= 256) {
                bgColor = color;
            } else {

                int _bitmask = 16711680;
                int _result = -16777216;
                for (int _i = 0; _i < 3; _i++) {
                    // Each channel is weighted, shifted back by 8 and masked after the shift. The
                    // mask drops the sign bits that appear when the red term reaches bit 31
                    // (0xFF0000 * 256 overflows int). Example: red 0xFF0000 over blue 0x0000FF at
                    // i = 128 gives 0xFF7F007F.
                    _result |= (color & _bitmask) * i + (bgColor & _bitmask) * (256 - i) >> 8 & _bitmask;
                    _bitmask >>= 8;
                }

                bgColor = _result;
            }
        }
        return bgColor;
    }

    /**
     * Each event id owns one achievementFlags bit and fires only once; if the bit is already set,
     * the call returns without touching animFrame or the state. Ids 1..11 save at once, while
     * 13..19 only set the bit in memory. Ids 1, 3 and 11 also stamp lastTime.
     */
    static void triggerEvent(int i) {
        switch (i) {
            case 1:
                if ((achievementFlags & 0x80) == 0) {
                    achievementFlags |= 0x80;
                    lastTime = System.currentTimeMillis();
                    // The save runs after the bit is set, so the stored record includes it.
                    syncState(true);
                    animFrame = 201;
                } else {
                    return;
                }
                break;


            case 2:
                if ((achievementFlags & 0x40) == 0) {
                    achievementFlags |= 0x40;
                    syncState(true);
                    animFrame = 211;
                } else {
                    return;
                }
                break;

            case 3:
                if ((achievementFlags & 0x100) == 0) {
                    achievementFlags |= 0x100;
                    lastTime = System.currentTimeMillis();
                    syncState(true);
                    animFrame = 196;
                } else {
                    return;
                }
                break;


            case 8:
                if ((achievementFlags & 0x200) == 0) {
                    achievementFlags |= 0x200;
                    syncState(true);
                    animFrame = 206;
                } else {
                    return;
                }
                break;


            // The bits do not follow id order: id 10 uses 0x800 and id 11 uses 0x400.
            case 10:
                if ((achievementFlags & 0x800) == 0) {
                    achievementFlags |= 0x800;
                    syncState(true);
                    animFrame = 191;
                } else {
                    return;
                }
                break;

            case 11:
                if ((achievementFlags & 0x400) == 0) {
                    achievementFlags |= 0x400;
                    lastTime = System.currentTimeMillis();
                    syncState(true);
                    animFrame = 196;
                } else {
                    return;
                }
                break;

            case 13:
                if ((achievementFlags & 0x1000) == 0) {
                    achievementFlags |= 0x1000;
                    animFrame = 226;
                } else {
                    return;
                }
                break;

            case 14:
                if ((achievementFlags & 0x2000) == 0) {
                    achievementFlags |= 0x2000;
                    animFrame = 216;
                } else {
                    return;
                }
                break;

            case 15:
                if ((achievementFlags & 0x80000) == 0) {
                    achievementFlags |= 0x80000;
                    animFrame = 221;
                } else {
                    return;
                }
                break;

            case 16:
                if ((achievementFlags & 0x8000) == 0) {
                    achievementFlags |= 0x8000;
                    animFrame = 221;
                } else {
                    return;
                }
                break;

            case 17:
                if ((achievementFlags & 0x10000) == 0) {
                    achievementFlags |= 0x10000;
                    animFrame = 221;
                } else {
                    return;
                }
                break;

            case 18:
                if ((achievementFlags & 0x20000) == 0) {
                    achievementFlags |= 0x20000;
                    animFrame = 221;
                } else {
                    return;
                }
                break;

            case 19:
                if ((achievementFlags & 0x40000) == 0) {
                    achievementFlags |= 0x40000;
                    animFrame = 221;
                } else {
                    return;
                }
                break;

            // Unknown ids clear animFrame, so no state change follows.
            default:
                animFrame = 0;
        }

        if (animFrame != 0) {
            changeState(49);
        }
    }

    private static void fillRelativeRect(int x, int y, int width, int height) {
        // Converts world coordinates to view coordinates by subtracting the current view origin.
        graphics.i(x - viewX, y - viewY, width, height);
    }

    static void drawRegion(int src_x, int src_y, int width, int height, int dst_x, int dst_y) {
        graphics.e(src_x, src_y, width, height, dst_x, dst_y);
    }

    private static short[] readShorts(DataInputStream datainputstream, int i) {
        short aword0[] = new short[i];
        // Stops at the first failed read. The array always has length i, with unread entries left
        // 0.
        for (int j = 0; j < i; j++) {
            try {
                aword0[j] = datainputstream.readShort();
            } catch (Exception exception) {
                exception.printStackTrace();
                break;
            }
        }

        return aword0;
    }

    private static void drawHud(int i, int y, int j) {
        graphics.i(0, 0, 240, 320);
        // The frame cycles through 7..10, advancing every two counts of frameCount3. The second
        // frame cycles through 3..6 at x + j and is drawn only for positive j.
        htView.drawFrame(graphics, i, y, 7 + (frameCount3 / 2) % 4);

        if (j > 0) {
            htView.drawFrame(graphics, i + j, y, 3 + (frameCount3 / 2) % 4);
        }
    }

    private static void drawRelativeRect(int x, int y, int width, int height) {
        graphics.e(x - viewX, y - viewY, width, height);
    }

    private static void drawGradientBackground(int width, int height, int destX, int destY, int strips, int baseColor) {
        // The parameters are ignored. 64 strips of 5 rows cover 320 rows, fading from (255, 255,
        // 255) to (66, 192, 255) at strip 63.
        for (int i = 0; i < 64; i++) {
            int y = i * 5;
            graphics.f(255 - i * 3, 255 - i * 1, 255 - i * 0);
            fillRelativeRect(0, y, 240, 5);
            graphics.h(0, y, 240, 5);
        }
    }

    private static void scrollView(int i, int j) {
        // Only the change from the previous origin is passed to translate; viewX and viewY keep
        // the total. Both viewports then start at y 42 with height 278 minus graphics.ar().
        graphics.translate(i - viewX, j - viewY);
        viewX = i;
        viewY = j;

        player.setViewport(0, 42, 240, 278 - graphics.ar());
        iconC.setViewport(0, 42, 240, 278 - graphics.ar());
    }

    private static void drawCounters(int i, int j) {
        // A negative frame index skips that counter.
        if (j >= 0) {
            htView.drawFrame(graphics, 20, 306, j);
        }

        if (i >= 0) {
            htView.drawFrame(graphics, 220, 306, i);
        }
    }

}
