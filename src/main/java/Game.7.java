import com.a.a.a.h;
import com.a.a.a.i;
import java.io.DataInputStream;
import java.io.IOException;

public final class Game
  extends com.a.a.a.b
  implements Runnable
{
  static short[][] tileGrid;
  static Sprite cloudImage;
  static Sprite fontSprite;
  static Racer cloudSprite;
  static Racer bossSprite;
  static Sprite sceneImage;
  static Racer[] animBanks;
  static Racer cursorSprite;
  static Sprite fgPack;
  static byte[] currentFlags;
  static byte[] keyPressed;
  static Sprite racerImage;
  static Sprite overlayImage;
  static byte[][] frameData;
  static int loadStage;
  static int gameState;
  static int lastAction;
  static boolean flagH;
  static boolean fastForward;
  static i backgroundImage;
  static boolean bannerDone;
  static int[] laneOrigin;
  static int cameraAltitude;
  static Racer overlaySprite;
  static int scenesDone;
  static byte[] sceneTypes;
  static byte[] sceneBanks;
  static short[] sceneStarts;
  static byte[] textLengths;
  static short[] frameIds;
  static short[] frameStarts;
  static Sprite textFont;
  static short[] queueCounts;
  static Racer[][] laneQueues;
  static Racer extraSprite;
  static int messageType;
  static int messageTimer2;
  static int messageX;
  static int messageY;
  static int messageActive;
  static int messagePriority;
  static DataInputStream dataStream;
  static int[] chunkOffsets;
  static int chunkCount;
  static int overlayRow;
  static int columnIndex;
  static int carTier;
  static final int[] rowSpriteIds;
  static final int[] overlaySpriteIds;
  static int scratchCount;
  static int scratchIndex;
  static int scratchValue;
  static int currentKind;
  static byte[] settings;
  static final int[] speedTable;
  static int baseSpeed;
  static int quarterSpeed;
  static long frameCount;
  static h graphics;
  static boolean paused;
  private static long lastFrameMillis;
  static int musicTrack;
  static int musicMode;
  static String currentPath;
  static int[] config;
  static Racer[] cars;
  static int[][] driftOffsets;
  static int[][] imageTable;
  static final int[][] frameParams;
  static final int[] dropChances;
  static final int[] hpMax;
  static final int[] baseW;
  static final int[] baseH;
  static final int[] baseDelay;
  static final int[] attrDamage;
  static final int[] attrDefense;
  static final int[] attrSpeed;
  static final int[] attrLuck;
  static final int[] attrRange;
  static final int[] attrCost;
  static final int[] extraTable;
  static int drawFlags;
  static int[] cursorPositions;
  static byte[] selections;
  static int bannerSteps;
  static final int[] orbitX;
  static final int[] orbitY;
  static final int[] pathX;
  static final int[] pathY;
  static int bgX;
  static int bgY;
  static int bgVy;
  static int bg2X;
  static int bg2Y;
  static int bg2Vy;
  static int[] cloudX;
  static int[] cloudY;
  static boolean fireRequested;
  static boolean cursorFlying;
  static int cursorX;
  static int cursorVx;
  static int cursorY;
  static int cursorVy;
  static int cursorSteps;
  static int levelIndex;
  static int sceneIndex;
  static boolean sceneDirty;
  static int forcedRedraw;
  static int slideLeft;
  static int slideRight;
  static int dropDistance;

  private static void updateScene()
  {
    // A pending resume forces one full redraw.
    if (flagH)
    {
      flagH = false;
      sceneDirty = true;
    }

    if ((gameState == 35) && (bannerDone)) {
      bossSprite = new Racer(-1, 23, 6, fgPack, true);
    }
    else if (sceneImage == null)
    {
      (sceneImage = new Sprite()).load("/pin");
      sceneImage.setSpan(0, 10);
      bossSprite = new Racer(-1, 23, 6, sceneImage, true);
    }

    // Scene type 200 or flag 13 ends the sequence. The pin sheet is released, so the next run
    // loads it again.
    if (((sceneTypes[sceneIndex] & 0xFF) == 200) || (isFlagSet(13)))
    {
      if (gameState == 4)
      {
        carTier = 1;
        changeState(9, 26);
      }
      else if (gameState == 35) {
        bannerSteps += 1;
      } else {
        scenesDone += 1;
      }
      if (sceneImage != null)
      {
        sceneImage.release();
        sceneImage = null;
      }
    } else {
      sceneDirty = true;
    }

    if ((sceneDirty) || (forcedRedraw != 0))
    {
      if (gameState == 4)
      {
        graphics.i(0, 0, 240, 320);
        graphics.a(backgroundImage, 0, 0, 0);

        // The background sprite moves left 10 px a frame and respawns to the right once it is past
        // -240.
        if (bgX < -240)
        {
          bgX = randomRange(240, 480);
          bgY = randomRange(0, 320);
          bgVy = randomRange(-10, 10);
        }

        if (cloudImage == null)
        {
          (cloudImage = new Sprite()).load("/um");
          cloudImage.setSpan(0, 10);
          cloudSprite = new Racer(-1, 13, -1, cloudImage, false);
        }
        if (cloudSprite == null)
        {
          cloudSprite = new Racer(-1, 13, -1, cloudImage, false);
        }

        cloudSprite.drawFrame(graphics, bgX, bgY, (int)(frameCount % 3L + 74L));
        bgX -= 10;
        bgY += bgVy;

        if (bg2X > 480)
        {
          bg2X = randomRange(-480, -240);
          bg2Y = randomRange(0, 320);
          bg2Vy = randomRange(-10, 10);
        }

        cloudSprite.drawFrame(graphics, bg2X, bg2Y, (int)(frameCount % 3L + 71L));
        bg2X += 10;
        bg2Y += bg2Vy;

        // Frames 51 to 58 play during the first 8 of every 50 frames.
        int i = (int)(frameCount % 50L);
        if (i < 8) { cloudSprite.drawFrame(graphics, 120, 160, 51 + i);
        }
        for (int j = 0; j < 6; j++)
        {
          // Levels above levelIndex show frame 9 + 2j; the others show 8 + 2j.
          if (j > levelIndex)
          {
            cloudSprite.drawFrame(graphics, 120, 160, 0 + j);
            cloudSprite.drawFrame(graphics, pathX[j], pathY[j], 7);
            cloudSprite.drawFrame(graphics, orbitX[j], orbitY[j], 9 + j * 2);
          }
          else
          {
            cloudSprite.drawFrame(graphics, orbitX[j], orbitY[j], 8 + j * 2);
          }
        }

        if (cursorFlying)
        {
          cloudSprite.drawFrame(graphics, cursorX, cursorY, 70);
          cursorX += cursorVx;
          cursorY += cursorVy;
          // The cursor flight lasts exactly 10 frames. After that the cursor sits on the path
          // point of columnIndex.
          if (++cursorSteps >= 10)
          {
            cursorFlying = false;
            cursorSteps = 0;
          }
        }
        else {
          cloudSprite.drawFrame(graphics, pathX[columnIndex], pathY[columnIndex], 70);
        }

        if (fireRequested)
        {
          drawSprite(cloudSprite, pathX[columnIndex], pathY[columnIndex], true);

          // The state change waits until the animation on the cursor point has finished.
          if (cloudSprite.finished)
          {
            fireRequested = false;
            loadStage = 0;
            changeState(26);
          }
        }

        for (int k = 0; k < 5; k++)
        {
          cloudSprite.drawAlpha(graphics, cloudX[k], cloudY[k], 50, 6);
          cloudX[k] -= 1;

          if (cloudX[k] < -120)
          {
            cloudX[k] = randomRange(240, 480);
            cloudY[k] = randomRange(40, 150);
          }
        }
      }

      // Slides shrink by 20 a frame, so from 140 they reach 0 after 7 frames.
      if (slideLeft > 0) slideLeft -= 20; else
        slideLeft = 0;
      if (slideRight > 0) slideRight -= 20; else
        slideRight = 0;
      if (sceneTypes[sceneIndex] == 1)
      {
        int i = sceneBanks[sceneIndex];
        animBanks[i].advanceFrame();
        bossSprite.drawFrame(graphics, 120 - slideLeft, 64, 87);
        animBanks[i].drawFrame(graphics, 120 - slideLeft - 81, 50, 0);
      }

      else if (sceneTypes[sceneIndex] == 2)
      {
        drawSprite(bossSprite, 120, 160, false);
      }

      else if (sceneTypes[sceneIndex] == 3)
      {
        int i = sceneBanks[sceneIndex];
        animBanks[i].advanceFrame();
        bossSprite.drawFrame(graphics, slideRight + 120, 240, 87);
        animBanks[i].drawFrame(graphics, slideRight + 40, 226, 0);
      }

      else if (sceneTypes[sceneIndex] == 4)
      {
        drawSprite(bossSprite, 120, 160, false);
        bossSprite.drawFrame(graphics, 120, 160, 119);
      }
      else if (sceneTypes[sceneIndex] == 5)
      {
        if (dropDistance > 0)
        {
          // Levels above 5 fold back to start from 0, so level 7 uses frame 90 + 1. The two halves
          // meet at x 120 once dropDistance reaches 140.
          cloudSprite.drawFrame(graphics, dropDistance > 140 ? 120 : dropDistance - 20, 160, 90 + (levelIndex > 5 ? levelIndex - 1 - 5 : levelIndex));

          cloudSprite.drawFrame(graphics, 140 + 120 - (dropDistance > 140 ? 140 : dropDistance), 160, 90 + (levelIndex > 5 ? levelIndex - 1 - 5 : levelIndex));
        }

        // A negative dropDistance freezes the drop.
        if (dropDistance >= 0) dropDistance += 8;
      }
      graphics.i(0, 0, 240, 320);

      // Text waits until a slide has finished. Unbanked scenes lay 12 glyphs per row from
      // (36,119), 14 px apart with rows 15 px apart, so glyph 13 sits at (50,134). Banked scenes
      // use 10 glyphs per row and 17 px rows.
      if ((sceneStarts[sceneIndex] >= 0) && ((slideLeft == 0) || (slideRight == 0)))
      {
        int i = textLengths[sceneStarts[sceneIndex]];
        int j = frameStarts[sceneStarts[sceneIndex]];

        for (int k = 0; k < i; k++) {
          if (sceneBanks[sceneIndex] < 0) {
            textFont.drawTile(graphics, frameIds[(j + k)], 36 + k % 12 * 14, 119 + k / 12 * 15, 0);
          } else
            textFont.drawTile(graphics, frameIds[(j + k)], 80 + k % 10 * 14, (sceneTypes[sceneIndex] == 1 ? 33 : 210) + k / 10 * 17, 0);
        }
      }
      sceneDirty = false;
    }

    drawCounters(-1, 0);

    // Flag 5 advances the scene. Resetting both slides to 140 replays the slide-in for the next
    // scene.
    if (currentFlags[5] < 0)
    {
      bossSprite.setFrame(6);
      slideLeft = 140;
      slideRight = 140;

      if (++sceneIndex >= sceneStarts.length)
      {
        if (gameState == 4) {
          changeState(8, 12);
        } else
          scenesDone += 1;
        if (sceneImage != null)
        {
          sceneImage.release();
          sceneImage = null;
        }
      }
    }
  }

  private static void randomizeOffsets()
  {
    for (int i = 0; i < 5; i++)
    {
      driftOffsets[i][0] = randomRange(0, 2048);
      driftOffsets[i][1] = randomRange(0, 50);
    }
  }

  private static void closeStream()
  {
    try
    {
      // If close throws, the stream and the chunk table are left as they were.
      dataStream.close();
      dataStream = null;
      chunkCount = 0;
      chunkOffsets = null;
      System.gc();
    }
    catch (IOException localIOException) {}
  }

  private static int cycleSelection(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    if (keyPressed[paramInt3] < 0)
    {
      selections[paramInt1] = ((byte)((selections[paramInt1] + 1) % paramInt2));
      // Selection 10 never rests on value 1. Up from 0 jumps to 2, and down from 2 lands on 0.
      if ((paramInt1 == 10) && (selections[paramInt1] == 1)) selections[paramInt1] = ((byte)(selections[paramInt1] + 1));
    }
    if (keyPressed[paramInt4] < 0)
    {
      // Adding count - 1 instead of subtracting 1 keeps the remainder non-negative. With 4
      // choices, 0 steps back to 3.
      selections[paramInt1] = ((byte)((selections[paramInt1] + paramInt2 - 1) % paramInt2));
      if ((paramInt1 == 10) && (selections[paramInt1] == 1)) selections[paramInt1] = ((byte)(selections[paramInt1] - 1));
    }
    // Key 5 returns -1 whatever the arrows did. Pressing both arrows in one frame cancels out.
    return keyPressed[5] < 0 ? -1 : selections[paramInt1];
  }

  private static int readValue(DataInputStream paramDataInputStream, int paramInt)
  {
    int i = 0;
    try
    {
      int j = paramInt;
      // Type codes are 0 byte, 1 short, 2 int, 3 unsigned byte; any other code reads an unsigned
      // short.
      switch (j)
      {
      case 0:
        i = paramDataInputStream.readByte();
        break;
      case 1:
        i = paramDataInputStream.readShort();
        break;
      case 2:
        i = paramDataInputStream.readInt();
        break;
      case 3:
        i = paramDataInputStream.readUnsignedByte();
        break;
      default:
        i = paramDataInputStream.readUnsignedShort();
      }

    }
    catch (Exception localException)
    {
      // A failed read returns 0, which callers cannot tell apart from a stored zero.
      localException.printStackTrace();
      i = 0;
    }
    return i;
  }

  static void pauseGame()
  {
    paused = true;
    clearFlags();
    stopMusic();
  }

  static void changeState(int paramInt1, int paramInt2)
  {
    // The one-argument change runs before lastAction is updated, so it still sees the previous
    // action.
    changeState(paramInt1);
    lastAction = paramInt2;
    System.out.println("State:" + gameState);
  }

  private static void loadRowImages(int slot, int spriteIndex, int kind)
  {
    // A -1 sprite index or kind loads nothing and leaves cars and imageTable untouched.
    if ((spriteIndex == -1) || (kind == -1)) {
      return;
    }

    overlayRow = 0;
    int spriteBlock = 0;
    int gracBlock = 0;

    // kind picks the overlay sheet ("/grac" + gracBlock), the overlay frame to bake, and whether
    // row 1 of that sheet is used. Kinds above 14 use kind itself as the sheet number, with frame
    // 0.
    switch (kind) {
    case 0:
      spriteBlock = 4;
      gracBlock = 1;
      break;
    case 1:
      spriteBlock = 4;
      gracBlock = 0;
      break;
    case 2:
      spriteBlock = 4;
      gracBlock = 2;
      break;
    case 3:
      spriteBlock = 4;
      gracBlock = 3;
      break;
    case 4:
      overlayRow = 1;
      spriteBlock = 4;
      gracBlock = 3;
      break;
    case 5:
      spriteBlock = 13;
      gracBlock = 0;
      break;
    case 6:
      overlayRow = 1;
      spriteBlock = 13;
      gracBlock = 2;
      break;
    case 7:
      spriteBlock = 13;
      gracBlock = 5;
      break;
    case 8:
      spriteBlock = 4;
      gracBlock = 4;
      break;
    case 9:
      spriteBlock = 4;
      gracBlock = 5;
      break;
    case 10:
      spriteBlock = 13;
      gracBlock = 2;
      break;
    case 11:
      spriteBlock = 13;
      gracBlock = 3;
      break;
    case 12:
      overlayRow = 1;
      spriteBlock = 4;
      gracBlock = 0;
      break;
    case 13:
      spriteBlock = 13;
      gracBlock = 1;
      break;
    case 14:
      spriteBlock = 13;
      gracBlock = 4;break;
    default:
      spriteBlock = 0;
      gracBlock = kind;
    }

    racerImage = new Sprite();
    racerImage.load("/rac" + spriteIndex);
    racerImage.keepLoaded = true;
    racerImage.setSpan(0, 0);

    overlayImage = new Sprite();
    overlayImage.load("/grac" + gracBlock);
    overlayImage.keepLoaded = true;
    overlayImage.setSpan(overlayRow, 0);

    overlaySprite = new Racer(2, overlaySpriteIds[gracBlock], 0, overlayImage, true);

    // Slots start at 8. The car for slot s lives in cars[s - 8], while imageTable and frameData
    // are indexed by s itself.
    cars[(slot - 8)] = new Racer(2, rowSpriteIds[spriteIndex], 0, racerImage, true);
    cars[(slot - 8)].cameraMode = slot;
    cars[(slot - 8)].itemCount = kind;

    Racer racerA = cars[(slot - 8)];
    Racer racerB = overlaySprite;
    int[] boundsA = new int[4];
    int[] boundsB = new int[4];
    racerA.measure(boundsA, 8, 0, 0, 0);
    racerB.measure(boundsB, spriteBlock, 0, 0, 0);

    int combinedX = Math.min(boundsA[0], boundsB[0]);
    int combinedY = Math.min(boundsA[1], boundsB[1]);
    int combinedWidth = Math.max(boundsA[2], boundsB[2]);
    // The car is drawn below the overlay, so the heights add up and the width is the larger of the
    // two. Both images land in one buffer of width times summed height.
    int combinedHeight = boundsA[3] + boundsB[3];

    // car and overlay are baked together into one pixel buffer for this slot
    racerA.clipEnabled = false;
    imageTable[slot] = new int[combinedWidth * combinedHeight];
    racerA.renderIntoShifted(imageTable[slot], -combinedX, -boundsA[1], combinedWidth, boundsA[1] - boundsB[1], 8);
    racerB.renderInto(imageTable[slot], -combinedX, -combinedY, combinedWidth, spriteBlock);

    // Bounds are kept as signed bytes, so each value reads back unchanged only within -128..127.
    frameData[slot] = new byte[4];
    frameData[slot][0] = ((byte)combinedX);
    frameData[slot][1] = ((byte)combinedY);
    frameData[slot][2] = ((byte)combinedWidth);
    frameData[slot][3] = ((byte)combinedHeight);

    System.gc();

    // After baking, the sheet pixels are dropped, and only imageTable[slot] still holds this
    // image.
    if (cars[(slot - 8)] != null) cars[(slot - 8)].spriteSheet.pixels = null;
    if (overlaySprite != null) { overlaySprite.spriteSheet.pixels = null;
    }
    if (racerImage != null)
    {
      racerImage.release();
      racerImage = null;
    }
    if (overlayImage != null)
    {
      overlayImage.release();
      overlayImage = null;
    }
    if (extraSprite != null)
    {
      extraSprite = null;
    }
    System.gc();
  }

  static void setMessage(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    // A new message replaces the current one only when the timer has run out or its priority is at
    // least as high. The timer starts at the type value.
    if ((messageTimer2 <= 0) || (messagePriority <= paramInt4))
    {
      messageType = paramInt1;
      messageX = paramInt2;
      messageY = paramInt3;
      messagePriority = paramInt4;
      messageActive = 1;
      messageTimer2 = paramInt1;
    }
  }

  /**
   * Any exception stops setup part way and is swallowed, which leaves the racer partly filled.
   */
  private static void initSprite(int paramInt, Racer paramRacer)
  {
    int i = 0;
    try
    {
      paramRacer.reset(0, 0, 0, 0);

      // Stats become fixed point: top speed is shifted by 12, lap count by 4 and gear speeds by
      // 11.
      paramRacer.topSpeed = (dropChances[paramInt] << 12);
      paramRacer.lapCount = (hpMax[paramInt] << 4);
      for (int k = 0; k < 4; k++)
      {
        int j = frameParams[paramInt][k];

        paramRacer.gearSpeeds[k] = (j << 11);
      }
      paramRacer.speedThresholds = new int[8];
      paramRacer.speedThresholds[0] = 0;
      for (; i < 7; i++)
      {
        // Thresholds step by 50 and are scaled by 10/36 after the shift. For i = 0, (50 << 12) *
        // 10 / 36 = 56888. Index 0 stays 0.
        paramRacer.speedThresholds[(i + 1)] = ((((i + 1) * 50 << 12) * 10) / 36);
      }

      // Index 3 is never written and stays 0.
      paramRacer.shapeData = new short[12];
      paramRacer.shapeData[0] = ((short)(baseW[paramInt] * 10 << 0));
      paramRacer.shapeData[1] = ((short)(baseH[paramInt] * 10 << 0));
      paramRacer.shapeData[2] = ((short)(baseDelay[paramInt] * 100));
      paramRacer.shapeLimit = paramRacer.shapeData[2];
      paramRacer.shapeData[4] = ((short)attrDamage[paramInt]);
      paramRacer.shapeData[5] = ((short)attrDefense[paramInt]);
      paramRacer.shapeData[6] = ((short)attrSpeed[paramInt]);
      paramRacer.shapeData[7] = ((short)attrLuck[paramInt]);
      paramRacer.shapeData[8] = ((short)attrRange[paramInt]);
      paramRacer.shapeData[9] = ((short)attrCost[paramInt]);
      paramRacer.shapeData[10] = 0;
      paramRacer.shapeData[11] = 0;
      // settings[3] must be a valid index into speedTable. quarterSpeed truncates, so 10 gives 2.
      baseSpeed = speedTable[settings[3]];
      quarterSpeed = (baseSpeed / 4);
    }
    catch (Exception localException) {}
  }

  // inserts the racer into its lane's draw queue, kept sorted by descending track offset
  private static void enqueueSprite(Racer paramRacer)
  {
    int k = 0;
    if (paramRacer.active)
    {
      // The lane index wraps around config[18]. With a count of 32, trackIndex 2 and origin 30
      // give 2 - 30 + 32 = 4.
      int i = paramRacer.trackIndex - laneOrigin[0];
      if (i < 0) i += config[18];
      // Only lanes 0..6 are always queued. Lane 7 takes a racer only while its offset is below
      // cameraAltitude.
      if (((i < 7) || ((i == 7) && (paramRacer.trackOffset < cameraAltitude))) &&
        (paramRacer.acceptsLane(i)))
      {
        int j = queueCounts[i];
        Racer[] arrayOfRacer = laneQueues[i];
        // A full queue drops the racer without any error.
        if (j < arrayOfRacer.length)
        {
          // The scan stops at the first smaller offset, so equal offsets keep their arrival order.
          // Inserting 5 into [9, 5, 2] gives [9, 5, 5, 2].
          while (k < j)
          {
            if (arrayOfRacer[k].trackOffset < paramRacer.trackOffset) { break;
            }
            k++;
          }

          for (int m = j; m > k; m--)
          {
            arrayOfRacer[m] = arrayOfRacer[(m - 1)];
          }

          arrayOfRacer[k] = paramRacer;

          queueCounts[i] += 1;
        }
      }
    }
  }

  private static void loadSpriteFrames(Racer paramRacer, int paramInt)
  {
    paramRacer.setFrame(paramInt);
    int i = Racer.frameOffsets[paramRacer.spriteType][0];
    int j = Racer.frameOffsets[paramRacer.spriteType][paramRacer.id] - i;
    int k = Racer.frameOffsets[paramRacer.spriteType][paramRacer.id];
    int m = Racer.frameOffsets[paramRacer.spriteType][(paramRacer.id + 1)] - k;
    for (int n = 0; n < m; n++)
    {
      paramRacer.frameNum = (0xFF & Racer.frameIndices[paramRacer.spriteType][(k + n)]);

      // Each frame is stored at slot 18 plus its position in the type's frame list, counted from
      // the type's first entry.
      int i2 = j + 18 + n;

      int i1 = paramRacer.frameNum;
      int[] arrayOfInt = new int[4];

      paramRacer.measure(arrayOfInt, i1, 0, 0, 0);
      int i3 = arrayOfInt[0];
      int i4 = arrayOfInt[1];
      int i5 = arrayOfInt[2];
      int i6 = arrayOfInt[3];
      paramRacer.clipEnabled = false;
      imageTable[i2] = new int[i5 * i6];
      paramRacer.renderInto(imageTable[i2], -i3, -i4, i5, i1);
      frameData[i2] = new byte[4];
      frameData[i2][0] = ((byte)i3);
      frameData[i2][1] = ((byte)i4);
      frameData[i2][2] = ((byte)i5);
      frameData[i2][3] = ((byte)i6);
      System.gc();
    }
  }

  private static void moveCursor(Racer paramRacer, int paramInt1, int paramInt2, int paramInt3)
  {
    // Levels fold as in the drop frames: 6 maps to 0 and 7 maps to 1.
    int i = levelIndex > 5 ? levelIndex - 5 - 1 : levelIndex;
    if (paramRacer.trackIndex == 0)
    {
      paramRacer.markerX = cursorPositions[(i * 2)];
      paramRacer.markerY = cursorPositions[(i * 2 + 1)];
    }

    else if (paramRacer.trackIndex == 1)
    {
      paramRacer.markerX = (cursorPositions[(i * 2)] - 1);
      paramRacer.markerY = cursorPositions[(i * 2 + 1)];
    }

    else if (paramRacer.trackIndex == 2)
    {
      paramRacer.markerX = (cursorPositions[(i * 2)] - 2);
      paramRacer.markerY = cursorPositions[(i * 2 + 1)];
    }

    // Each axis nudges the marker by one pixel only while markerStep is below trackIndex. The
    // first move raises markerStep, so the nudge happens once.
    if ((paramInt2 > 0) && (paramRacer.markerStep < paramRacer.trackIndex))
    {
      paramRacer.markerX += 1;
    }

    else if ((paramInt2 < 0) && (paramRacer.markerStep < paramRacer.trackIndex))
    {
      paramRacer.markerX -= 1;
    }

    if ((paramInt3 > 0) && (paramRacer.markerStep < paramRacer.trackIndex))
    {
      paramRacer.markerY += 1;
    }

    else if ((paramInt3 < 0) && (paramRacer.markerStep < paramRacer.trackIndex))
    {
      paramRacer.markerY -= 1;
    }

    if (paramRacer.trackIndex == 0)
    {
      paramRacer.markerStep = -1;
    }

    if (((paramInt2 != 0) || (paramInt3 != 0)) && (paramRacer.markerStep < paramRacer.trackIndex))
    {
      paramRacer.markerStep = paramRacer.trackIndex;
    }

    cursorSprite.drawFrame(graphics, paramRacer.markerX, paramRacer.markerY, paramInt1 + 113);
  }

  static void drawNumber(Racer paramRacer, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    String str = "" + paramInt3;
    // Digits are laid right to left, 7 px apart, so x marks the last digit. A minus sign gives
    // Character.digit -1 and so draws frame paramInt4 - 1.
    for (int i = str.length() - 1; i >= 0; i--)
    {
      paramRacer.drawFrame(graphics, paramInt1 - (str.length() - 1 - i) * 7, paramInt2, Character.digit(str.charAt(i), 10) + paramInt4);
    }
  }

  static void drawSprite(Racer paramRacer, int paramInt1, int paramInt2, boolean paramBoolean)
  {
    paramRacer.setPosition(paramInt1, paramInt2);
    paramRacer.tick();
    paramRacer.draw(graphics, paramBoolean);
  }

  /**
   * paramInt1 selects the tileGrid row and paramInt4 is glyphs per line; 0 or less means a single
   * line of up to 1024. Bit 1 centers each line on paramInt2, and bit 2 raises the text by 6 px.
   */
  private static void drawText(h paramH, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    int i = paramH.an();
    int j = paramH.ao();
    int k = paramH.am();
    int m = paramH.al();

    int n = fontSprite.height(0);

    int i1 = tileGrid[paramInt1].length;
    int i2 = 0;
    if ((paramInt5 & 0x2) != 0) paramInt3 -= 6;
    if (paramInt4 <= 0) { paramInt4 = 1024;
    }
    for (int i3 = 0; i3 < i1; i3++) {
      if (i3 % paramInt4 == 0)
      {
        int i4 = 0;
        for (int i5 = i3; i5 < Math.min(i1, i3 + paramInt4); i5++) {
          // The line width counts one extra pixel per glyph on top of the measured widths.
          i4 += fontSprite.widthOf(tileGrid[paramInt1][i5]) + 1;
        }
        if ((paramInt5 & 0x1) != 0) {
          i2 = paramInt2 - (i4 >> 1);
        } else {
          i2 = paramInt2;
        }
      }
      short i6 = tileGrid[paramInt1][i3];
      int i7 = fontSprite.widthOf(i6);

      // only glyphs inside the clip area are drawn
      boolean bool = (paramInt3 + n >= j) && (paramInt3 <= j + m) && (i2 + i7 >= i) && (i2 <= i + k);
      if (bool) {
        fontSprite.drawTile(paramH, i6, i2, paramInt3, 0);
      }
      i2 += i7;
      // Each wrapped line moves 12 px down.
      if ((paramInt4 != 0) && ((i3 + 1) % paramInt4 == 0)) paramInt3 += 12;
    }
  }

  private static void loadImage(String paramString)
  {
    try
    {
      backgroundImage = i.i(paramString);
      currentPath = paramString;
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  /**
   * This is an insertion sort in place. Equal values keep their order, and arrays of length 0 or 1
   * are left unchanged.
   */
  public static void sortInts(int[] paramArrayOfInt)
  {
    for (int i = 1; i < paramArrayOfInt.length; i++) {
      int j = i;
      while ((j > 0) && (paramArrayOfInt[j] < paramArrayOfInt[(j - 1)]))
      {
        int k = paramArrayOfInt[j];
        paramArrayOfInt[j] = paramArrayOfInt[(j - 1)];
        paramArrayOfInt[(j - 1)] = k;
        j--;
      }
    }
  }

  static void resumeGame()
  {
    flagH = true;
    fastForward = true;
    clearFlags();
    // The frame timer restarts from now.
    lastFrameMillis = System.currentTimeMillis();
    playMusic(musicTrack, musicMode);
    paused = false;
    drawFlags = 6;
  }

  private static void clipRect(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    int i = graphics.an();
    int j = i + graphics.am();
    int k = graphics.ao();
    int m = k + graphics.al();
    // Rectangles wholly outside the current clip return without drawing; the rest are trimmed to
    // it. Against a clip starting at 0, x -5 with width 20 becomes x 0 with width 15.
    if ((paramInt1 >= j) || (paramInt1 + paramInt3 < i)) return;
    if ((paramInt2 >= m) || (paramInt2 + paramInt4 < k)) { return;
    }
    if (paramInt1 < i)
    {
      int n = i - paramInt1;
      paramInt1 += n;
      paramInt3 -= n;
    }
    if (paramInt1 + paramInt3 >= j) paramInt3 -= paramInt1 + paramInt3 - j;
    if (paramInt2 < k)
    {
      int n = k - paramInt2;
      paramInt2 += n;
      paramInt4 -= n;
    }
    if (paramInt2 + paramInt4 >= m) paramInt4 -= paramInt2 + paramInt4 - m;
    graphics.h(paramInt1, paramInt2, paramInt3, paramInt4);
  }

  private static void fillRect(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    graphics.setColor(paramInt1);
    fillRelativeRect(paramInt2, paramInt3, paramInt4, paramInt5);
    graphics.h(paramInt2, paramInt3, paramInt4, paramInt5);
  }
}
