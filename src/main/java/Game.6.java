import com.a.a.a.h;
import com.a.a.a.i;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

public final class Game extends com.a.a.a.b implements Runnable {
   static short[][] indexTables;
   static int indexTableCount;
   static Sprite panelSprite;
   static Sprite iconSprite;
   static Sprite tintedSprite;
   static Actor resultActor;
   static Actor panelActor;
   static Actor iconActor;
   static int angleOffset;
   static Actor openingActor;
   static Sprite openingSprite;
   static Actor loadingActor;
   static Sprite loadingSprite;
   static Actor markerActor;
   static Sprite markerSprite;
   static Sprite[] carSprites;
   static Actor[] carActors;
   static String debugText;
   static Actor playerCar;
   static int transitionTarget;
   static int countdown;
   static long resultTimer;
   static int statusFlags;
   static int transitionEnd;
   static int transitionLevel;
   static int bannerTimer;
   static boolean cameraLocked;
   static i bannerImage;
   static boolean grayscalePending;
   static int[] pixelBuffer;
   static int cooldown;
   static int pendingBonus;
   static int bonusTimer;
   static int startDelay;
   static int introTimer;
   static boolean introActive;
   static int loadStep;
   static int panelY;
   static int panelX;
   static int cameraLag;
   static int cameraAngle;
   static byte initStep;
   static boolean firstFrame;
   static boolean resetOptions;
   static int frameTime;
   static i backgroundImage;
   static int[] optionValues;
   static boolean[] redrawFlags;
   static boolean raceOver;
   static int[] stats;
   static int totalScore;
   static int raceScore;
   static int[] segmentCurves;
   static int[] segmentHills;
   static int cameraPitch;
   static int cameraSegment;
   static int cameraSegmentOffset;
   static int cameraX;
   static int cameraShift;
   static int cameraHeight;
   static int curveBase;
   static int hillBase;
   static int panelSlideTimer;
   static int horizonY;
   static int backLayerX;
   static int backLayerY;
   static int frontLayerX;
   static int frontLayerY;
   static int horizonOffset;
   static int playerRank;
   static boolean shakeDisabled;
   static int totalLaps;
   static boolean resetRank;
   static byte[] mapBytes;
   static short mapIndexCount;
   static byte[] sceneryLanes;
   static byte[] sceneryTypes;
   static short[] sceneryPositions;
   static byte[] mapIndexSizes;
   static short[] mapIndexValues;
   static short[] mapIndexOffsets;
   static Sprite mapSprite;
   static int[] panelXs;
   static int[] panelYs;
   static int shakeDuration;
   static int shakeTimer;
   static int shakeDirX;
   static int shakeDirY;
   static int shakeSign;
   static int shakeStrength;
   static DataInputStream resourceStream;
   static short[] sineTable;
   static int menuPage;
   static int gameMode;
   static int tickCount;
   static int frameCount;
   static int opponentCount;
   static final int[][] upgradeTable;
   static final int[][] opponentLife;
   static final int[] levelThresholds;
   static final int[] playerCarByStage;
   static final int[][] opponentCars;
   static final int[][] opponentUpgrades;
   static final int[] rivalIndex;
   static int targetOpponent;
   static int experience;
   static int playerLevel;
   static Actor[] obstacles;
   static int modeParam;
   static h graphics;
   static int raceResult;
   static int[] trackParams;
   static Actor[] opponents;
   static short[] mapCache;
   static final int[] bonusSteps;
   static final int[] positionTable;
   static byte[] savedBytes;
   static int id;
   static int resultStep;
   static short unlockedMask;
   static int stage;
   static int stageGoal;
   static int stageProgress;

   private static void updateRace() {
      if (gameMode != 1 && gameMode != 5) {
         if (gameMode == 5 && targetOpponent != -1) {
            raceOver = playerCar.lap > totalLaps || opponents[targetOpponent].life == 0;
         } else {
            raceOver = playerCar.lap > totalLaps || playerCar.life == 0;
         }
      } else {
         // In modes 1 and 5 the race also ends when the stage's rival runs out of life.
         raceOver = playerCar.lap > totalLaps || playerCar.life == 0 || opponents[rivalIndex[stage]].life == 0;
      }

      // Every timer counts in these fixed units of 350 per tick. During the intro, introTimer
      // itself still drops by the full 350, but everything after it gets 350 / 4 = 87, so the race
      // runs at quarter speed.
      frameTime = 350;
      if (introTimer > 0) {
         introTimer -= frameTime;
         if (introTimer <= 0) {
            firstFrame = true;
            introActive = false;
         } else {
            frameTime /= 4;
            introActive = true;
         }
      }

      if (startDelay > 0) {
         startDelay -= frameTime;
         if (startDelay <= 0) {
            firstFrame = true;
         }
      }

      if (cooldown >= 0) {
         --cooldown;
      }

      if (bonusTimer > 0) {
         bonusTimer -= frameTime;
         if (bonusTimer <= 0) {
            int step;
            // Rounds the pending bonus up to the first step not below it, capped at the last step;
            // stats[13] collects the amount added by rounding up.
            for(step = 0; pendingBonus > bonusSteps[step] && step < bonusSteps.length - 1; ++step) {
            }

            raceScore += bonusSteps[step];
            stats[13] += bonusSteps[step] - pendingBonus;
            statusFlags |= 0x40;
            pendingBonus = 0;
         }
      }

      if (!introActive && countdown > 0) {
         countdown -= frameTime;
      }

      if (cameraLag > 0) {
         // At 350 per tick the lag shrinks by 70000 >> 12 = 17 and stops at zero.
         cameraLag -= frameTime * 200 >> 12;
         cameraLag = Math.max(cameraLag, 0);
      }

      int delta = frameTime;
      playerCar.steer(delta);
      playerCar.move(delta);

      for(int index = 0; index < opponentCount; ++index) {
         opponents[index].think(delta);
         opponents[index].move(delta);
      }

      // Always six entries. Above stage 5 there are only three opponents, so the last two slots
      // hold -1 and opponents 3 and 4 are never read.
      int[] progress = new int[]{playerCar.raceProgress, opponents[0].raceProgress, opponents[1].raceProgress, opponents[2].raceProgress, stage > 5 ? -1 : opponents[3].raceProgress, stage > 5 ? -1 : opponents[4].raceProgress};
      sortProgress(progress);

      for(int index = 0; index < opponentCount; ++index) {
         // A place is found by matching the progress value, so two cars with equal progress both
         // get the first matching place.
         for(int place = 0; place < progress.length; ++place) {
            if (progress[place] == opponents[index].raceProgress) {
               Actor.rankInfo[index][2] = place;
               break;
            }
         }
      }

      for(int place = 0; place < progress.length; ++place) {
         if (progress[place] == playerCar.raceProgress) {
            playerRank = place;
            break;
         }
      }

      for(int index = 0; index < 32; ++index) {
         obstacles[index].update();
      }

      playerCar.checkTrack();
      if (!playerCar.passive) {
         for(int index = 0; index < 32; ++index) {
            if (obstacles[index].active) {
               obstacles[index].beginCollision();

               for(int other = 0; other < opponentCount; ++other) {
                  if (opponents[other].active) {
                     obstacles[index].collide(opponents[other]);
                  }
               }
            }
         }

         for(int index = 0; index < opponentCount; ++index) {
            if (opponents[index].active) {
               opponents[index].checkTrack();
               opponents[index].beginCollision();

               for(int other = 0; other < opponentCount; ++other) {
                  if (other != index) {
                     opponents[index].collide(opponents[other]);
                  }
               }
            }
         }
      }

      horizonY = (horizonOffset >> 1) + 160;
      cameraShift = 0;
      // Eases the camera height toward the car by min(delta*5, 4096)/4096 of the gap: at 350 that
      // is 1750/4096, about 43% per tick, and about 11% at the intro's 87.
      cameraHeight += Math.min(Math.max(delta * 5, 0), 4096) * (playerCar.posY - cameraHeight) >> 12;
      cameraSegment = playerCar.segment;
      // The camera sits 600 units plus the current lag behind the car; segments are 1024 long, so
      // a negative offset wraps into the previous segment, and before segment 0 it wraps to the
      // last one using the trackParams[18] segment count.
      cameraSegmentOffset = playerCar.segmentOffset - (cameraLag + 600);
      // the camera trails the car; step back into the previous segment when needed
      if (cameraSegmentOffset < 0) {
         cameraSegmentOffset += 1024;
         --cameraSegment;
         if (cameraSegment < 0) {
            cameraSegment += trackParams[18];
         }

         cameraAngle = (-(segmentCurves[playerCar.segment] * playerCar.segmentOffset) >> 10) + angleOffset;
         // 512 is a quarter of the 2048-entry table, and the 0x7ff mask wraps any angle, negative
         // ones included, into range. Shifting by 10 stands for a full 1024-unit segment.
         cameraX = playerCar.posX - (sineTable[512 - cameraAngle & 0x7ff] << 10 >> 12)
               - (sineTable[512 - (cameraAngle + segmentCurves[playerCar.segment]) & 0x7ff] * playerCar.segmentOffset >> 12);
      } else {
         cameraAngle = (segmentCurves[playerCar.segment] * (1024 - playerCar.segmentOffset) >> 10) + angleOffset;
         cameraX = playerCar.posX - (sineTable[512 - cameraAngle & 0x7ff] * playerCar.segmentOffset >> 12);
      }

      if (!cameraLocked) {
         cameraX += cameraShift;
      }

      // Same easing for pitch: 350*3 = 1050, about 26% of the gap per tick.
      cameraPitch += Math.min(Math.max(delta * 3, 0), 4096) * (segmentHills[cameraSegment] - cameraPitch) >> 12;
      int curve = curveBase + (segmentCurves[playerCar.segment] * playerCar.segmentOffset >> 10);
      // The masked value 0..2047 is scaled to 0..239 pixels, so 1024 gives 120. Back and front
      // layers divide by different track values, so they scroll at different rates.
      backLayerX = ((curve - angleOffset << 7) / (trackParams[23] + 90) & 0x7ff) * 240 >> 11;
      frontLayerX = ((curve - angleOffset << 7) / (trackParams[24] + 90) & 0x7ff) * 240 >> 11;
      int hill = hillBase + (segmentHills[playerCar.segment] * playerCar.segmentOffset >> 10);
      // trackParams[23] and trackParams[24] must be non-zero, since both divide here and below.
      int backY = ((sineTable[512 - cameraPitch & 0x7ff] << 13) / trackParams[23] >> 12) + horizonOffset;
      int frontY = ((sineTable[512 - cameraPitch & 0x7ff] << 13) / trackParams[24] >> 12) + horizonOffset;
      // The constant part adds 42 + 32 - 28 = 46 to the track value.
      backLayerY = backY + (trackParams[21] + 42 + 32 - 28 + (hill << 2) / trackParams[23]);
      int frontBase = trackParams[22] + 42 + 32 - 28;
      frontLayerY = (hill << 2) / trackParams[24] + frontBase + frontY;
      if (!introActive && !shakeDisabled && shakeTimer > 0) {
         // Shake size falls linearly with the remaining time, and the sign flips every tick so the
         // screen jitters. shakeDuration must be non-zero.
         int amount = (shakeTimer * shakeStrength << 12) / shakeDuration;
         setScreenOffset((shakeDirX * amount >> 12) * shakeSign, (amount * shakeDirY >> 12) * shakeSign);
         shakeSign = -shakeSign;
         shakeTimer -= delta;
         if (shakeTimer <= 0) {
            setScreenOffset(0, 0);
         }
      }

      if (grayscalePending) {
         // turn the banner image to grey, a strip of rows at a time
         i image = bannerImage;
         h imageGraphics = image.at();
         // The strip height is however many full rows fit in pixelBuffer, so the buffer must hold
         // at least one row of the banner width.
         int rows = pixelBuffer.length / image.getWidth();
         int width = image.getWidth();
         int height = image.getHeight();
         int end = 0;

         for(int start = 0; start < height; start = end) {
            end += rows;
            if (end > height) {
               end = height;
            }

            image.a(pixelBuffer, 0, width, 0, start, width, end - start);

            for(int pixel = 0; pixel < (end - start) * width; ++pixel) {
               // Averages red, green and blue; the multiply by 4096 and shift by 12 cancel out, so
               // (30, 60, 90) gives 60. The written pixel has a zero top byte, so any alpha is
               // dropped.
               int gray = ((pixelBuffer[pixel] & 0xff) + (pixelBuffer[pixel] >> 8 & 0xff) + (pixelBuffer[pixel] >> 16 & 0xff)) / 3 * 4096 >> 12;
               pixelBuffer[pixel] = (gray << 16) + ((gray << 8) + gray);
            }

            imageGraphics.a(pixelBuffer, 0, width, 0, start, width, end - start, false);
         }

         grayscalePending = false;
      }

      drawTrack();
      if (bannerTimer > 0) {
         bannerTimer -= frameTime;
         resetClip();
         int slide = 0;
         int lift = 0;
         // In the last 4096 of the timer the banner slides right by up to 142 pixels, so 2048 left
         // gives 71. Above 12288 it is lifted by up to 60 pixels.
         if (bannerTimer < 4096) {
            slide = (4096 - bannerTimer) * 142 / 4096;
         } else if (bannerTimer > 12288) {
            lift = (bannerTimer - 12288) * 60 / 4096;
         }

         graphics.setColor(16777215);
         fillRect(slide + 98, 38 - lift, bannerImage.getWidth() + 4, 64);
         slide += 98;
         fillRect(slide, 38 - lift + 60 + 4, 74, 12);
      }

      if (panelSlideTimer > 0) {
         panelSlideTimer -= frameTime;
         if (panelSlideTimer < 0) {
            panelSlideTimer = 0;
         }

         int targetX = panelXs[playerCar.viewMode];
         // The remaining offset is scaled by panelSlideTimer / 6144, and the timer is clamped at
         // zero, so the panel lands exactly on its target.
         panelX = targetX + (panelX - targetX) * panelSlideTimer / 6144;
         int targetY = panelYs[playerCar.viewMode];
         panelY = targetY + (panelY - targetY) * panelSlideTimer / 6144;
      }

      if (raceOver) {
         if (raceResult == -1) {
            if (gameMode == 1 || gameMode == 5) {
               if (playerCar.lap > totalLaps && stage > 5) {
                  // Above stage 5, a finished race is won only if opponent 1 has been knocked out.
                  raceResult = opponents[1].life == 0 ? 1 : 0;
               } else if (playerCar.lap > totalLaps) {
                  // Otherwise a finished race is won unless opponent 0, 2 or 4 holds place 5, the
                  // last of six.
                  raceResult = Actor.rankInfo[0][2] != 5 && Actor.rankInfo[2][2] != 5 && Actor.rankInfo[4][2] != 5 ? 1 : 0;
               } else {
                  // Reached when the race ended without finishing, so the player wins only by
                  // still having life left.
                  raceResult = playerCar.life != 0 ? 1 : 0;
               }
            }

            playSound(raceResult == 1 ? 6 : 5, 1);
            resultActor.setAnimation(raceResult == 1 ? 1 : 0);
            if (raceResult == 1) {
               unlockNextStage();
               if (stage <= 5) {
                  // Sets bits 1 up to (stage+1)*3 below stage 3, and up to stage*2+5 from stage 3:
                  // stage 0 sets bits 1-3, and stage 5 sets bits 1-15.
                  for(int bit = 1; bit <= (stage < 3 ? (stage + 1) * 3 : stage * 2 + 5); ++bit) {
                     unlockedMask |= 1 << bit;
                  }
               }

               syncRecords(true);
            }
         }

         resetClip();
         graphics.setColor(0);
         int result = raceResult;
         drawActor(resultActor, 120, 160, false);
         if (playerCar.state == 0) {
            // Result steps start once resultTimer passes 12288. Each case returns before the timer
            // is advanced, and the timer only runs while the player car's state is 0.
            if (resultTimer > 12288L || resultTimer > 32768L) {
               switch(resultStep) {
               case 0:
                  if (gameMode == 1 && raceResult == 1) {
                     stageGoal = goalForLevel(stage * 3 + 2);
                     ++resultStep;
                     return;
                  }

                  resultStep += 2;
                  return;
               case 1:
                  drawHud();
                  showResultDetails();
                  return;
               case 2:
                  // The race score is stored in stats[16] only on a win, but it is always added to
                  // the total.
                  if (raceResult == 1) {
                     stats[16] = raceScore;
                  }

                  totalScore += raceScore;
                  syncRecords(true);
                  setState(27);
                  id = 0;
                  return;
               default:
                  return;
               }
            }

            resultTimer += (long)frameTime;
         }
      }

      setScreenOffset(0, 0);
      if (startDelay <= 0) {
         if (introActive) {
            // During the intro, black bars cover the top 42 and bottom 21 rows, since 299 + 21 =
            // 320.
            markDirty(0, 0, 240, 320);
            fillColorRect(0, 0, 0, 240, 42);
            fillColorRect(0, 0, 299, 240, 21);
         } else {
            drawHud();
         }
      }

      if (introActive && startDelay <= 0) {
         transitionEnd = transitionTarget;
         int gap = transitionEnd - transitionLevel;
         if (gap > 0) {
            // introActive is only true while introTimer is above zero, so the division is safe.
            // The level closes the gap in proportion to the time left and is clamped at the end
            // value.
            transitionLevel = gap * frameTime / introTimer + transitionLevel;
         }

         if (transitionLevel > transitionEnd) {
            transitionLevel = transitionEnd;
         }
      }

      // firstFrame is only seen as true for the single tick after it is set.
      firstFrame = false;
   }

   private static void updateHelp() {
      if (firstFrame) {
         menuPage = 0;
         if (resetOptions) {
            optionValues[0] = 0;
         }

         redrawFlags[0] = true;
         firstFrame = false;
         markDirty(0, 0, 240, 320);
      }

      markDirty(0, 0, 240, 320);
      graphics.a(backgroundImage, 0, 0, 0);
      graphics.i(0, 0, 240, 320);
      fillColorRect(0, 0, 0, 240, 320);
      drawText(graphics, 12, 120, 54, 99, 3);

      for(int line = 0; line < 8; ++line) {
         if (menuPage * 8 + 13 + line <= 19) {
            drawText(graphics, menuPage * 8 + 13 + line, 120, line * 15 + 49 + 30, 99, 3);
         }
      }

      drawSoftKeys(1, -1);
      if (isKeyPressed(14)) {
         setState(12);
      }

      if (isKeyPressed(13) || isKeyPressed(5) || isKeyPressed(5)) {
         menuPage = (menuPage + 1) % 1;
      }

   }

   private static void updatePlayerLevel() {
      if (resetRank) {
         playerRank = 0;
      }

      // The level is the index of the first threshold above the experience. If every threshold is
      // reached, playerLevel keeps its old value.
      for(int index = 0; index < levelThresholds.length; ++index) {
         if (experience < levelThresholds[index]) {
            playerLevel = index;
            break;
         }
      }

   }

   private static void updateStartup() {
      if (firstFrame) {
         backgroundImage = null;
         firstFrame = false;
         optionValues[0] = 1;
      }

      fillColorRect(16777215, 0, 0, 240, 320);
      drawActor(loadingActor, 120, 160, false);
      // One init step runs per frame, so the loading animation keeps drawing between steps. Steps
      // not listed here do nothing.
      switch(initStep) {
      case 1:
         syncRecords(false);
         break;
      case 2:
         try {
            // The stream stays open after this step and is closed in step 4.
            InputStream stream = MIDPHelper.h("/1_conv");
            resourceStream = new DataInputStream(stream);
            if (sineTable != null) {
               sineTable = null;
            }

            sineTable = new short[2048];

            for(int index = 0; index < 2048; ++index) {
               sineTable[index] = resourceStream.readShort();
            }
            break;
         } catch (IOException e) {
            e.printStackTrace();
            break;
         }
      case 4:
         try {
            resourceStream.close();
            resourceStream = null;
            break;
         } catch (IOException e) {
            e.printStackTrace();
            break;
         }
      case 5:
         try {
            InputStream stream = MIDPHelper.h("/cti");
            DataInputStream input = new DataInputStream(stream);
            indexTableCount = input.readShort();
            indexTables = new short[indexTableCount][];

            for(int table = 0; table < indexTableCount; ++table) {
               // Table sizes are unsigned bytes, so 0 to 255 entries. All sizes come first in the
               // file, then all the entries.
               indexTables[table] = new short[input.readByte() & 0xff];
            }

            for(int table = 0; table < indexTableCount; ++table) {
               for(int entry = 0; entry < indexTables[table].length; ++entry) {
                  indexTables[table][entry] = input.readShort();
               }
            }

            input.close();
            break;
         } catch (IOException e) {
            break;
         }
      case 6:
         tintedSprite = new Sprite();
         tintedSprite.load("/ct");
         tintedSprite.prepare(0, 60);
         tintedSprite.replaceColor(-2187, 1052688, 1);
         break;
      case 7:
         try {
            panelSprite = new Sprite();
            panelSprite.load("/dl");
            panelSprite.prepare(0, 0);
            panelActor = new Actor(0, -1, panelSprite, true);
            panelActor.setClip(8, 0, 224, 320);
            panelActor.setAnimation(0);
            break;
         } catch (Exception e) {
            debugText = e.getMessage();
            break;
         }
      case 8:
         iconSprite = new Sprite();
         iconSprite.load("/ht");
         iconSprite.prepare(0, 4);
         iconActor = new Actor(18, 3, iconSprite, true);
         break;
      case 10:
         openingSprite = new Sprite();
         openingSprite.load("/OP");

         try {
            openingSprite.prepare(0, 20);
         } catch (Exception e) {
            debugText = e.getMessage();
         }

         openingActor = new Actor(24, -1, openingSprite, true);
         break;
      default:
         break;
      }

      // initStep stops at 14, then waits for the loading animation to finish before moving on and
      // releasing its sprite.
      if (initStep <= 13) {
         ++initStep;
      } else if (loadingActor.finished) {
         setState(10);
         loadingSprite.release();
         loadingActor = null;
      }

   }

   private static void updateRaceLoading() {
      try {
         if (firstFrame) {
            loadStep = 0;
            firstFrame = false;
         }

         fillColorRect(0, 0, 0, 240, 320);
         drawProgress(28);
         switch(loadStep) {
         case 0:
            freeResources();
            resetRace();
            System.gc();
            gameMode = 1;
            break;
         case 1:
            // Stages above 8 are clamped to 8, and stages above 5 race three opponents instead of
            // five.
            if (stage > 8) {
               stage = 8;
            }

            if (stage > 5) {
               opponentCount = 3;
            } else {
               opponentCount = 5;
            }
            break;
         case 2:
            mapSprite = new Sprite();
            mapSprite.load("/cfp");
            mapSprite.prepare(0, 100);
            mapSprite.replaceColor(-1, 66069, 2);

            for(int index = 0; index < 64; ++index) {
               mapCache[index] = -1;
            }

            try {
               DataInputStream mapInput = new DataInputStream(MIDPHelper.h("/cf"));
               mapInput.readByte();
               // Skips one leading byte, then relies on available() reporting the whole rest of
               // the file.
               mapBytes = new byte[mapInput.available()];
               mapInput.readFully(mapBytes);
               mapInput.close();
               DataInputStream indexInput = new DataInputStream(MIDPHelper.h("/cfi"));
               mapIndexCount = indexInput.readShort();
               mapIndexSizes = new byte[mapIndexCount];
               mapIndexOffsets = new short[mapIndexCount];
               indexInput.readFully(mapIndexSizes);
               short total = 0;

               // Offsets are the running sum of sizes: sizes 3, 5, 2 give offsets 0, 3, 8 and a
               // total of 10. The sum is a short, so it must stay below 32768.
               for(int index = 0; index < mapIndexCount; ++index) {
                  mapIndexOffsets[index] = total;
                  total += mapIndexSizes[index];
               }

               mapIndexValues = new short[total];

               for(int index = 0; index < total; ++index) {
                  mapIndexValues[index] = indexInput.readShort();
               }

               indexInput.close();
            } catch (IOException e) {
            }
            break;
         case 3:
            DataInputStream sceneryInput = new DataInputStream(MIDPHelper.h("/ss"));
            short count = sceneryInput.readShort();
            sceneryLanes = new byte[count];
            sceneryTypes = new byte[count];
            sceneryPositions = new short[count];

            // Each scenery record is 4 bytes: a short position, a type byte and a lane byte.
            for(int index = 0; index < count; ++index) {
               sceneryPositions[index] = sceneryInput.readShort();
               sceneryTypes[index] = sceneryInput.readByte();
               sceneryLanes[index] = sceneryInput.readByte();
            }

            sceneryInput.close();
            break;
         case 4:
            markerSprite = new Sprite();
            markerSprite.load("/pin");
            markerSprite.prepare(0, 10);
            markerActor = new Actor(-1, 23, 6, markerSprite, true);
            break;
         case 5:
            for(int index = 0; index < opponentCount; ++index) {
               int car = opponentCars[stage][index];
               carSprites[car] = new Sprite();
               carSprites[car].load("/P" + car);
               carSprites[car].prepare(0, 0);
               carActors[car] = new Actor(car + 26, 0, carSprites[car], false);
            }

            // Car 3 is always loaded. The player's car is loaded last and is the only one built
            // with the true flag.
            carSprites[3] = new Sprite();
            carSprites[3].load("/P3");
            carSprites[3].prepare(0, 0);
            carActors[3] = new Actor(29, 0, carSprites[3], false);
            int playerCarIndex = playerCarByStage[stage];
            carSprites[playerCarIndex] = new Sprite();
            carSprites[playerCarIndex].load("/P" + playerCarIndex);
            carSprites[playerCarIndex].prepare(0, 0);
            carActors[playerCarIndex] = new Actor(playerCarIndex + 26, 0, carSprites[playerCarIndex], true);
            break;
         case 6:
            stageGoal = goalForLevel(stage * 3);
            stageProgress = 0;
            setState(4);
            break;
         default:
            break;
         }

         ++loadStep;
         debugText = String.valueOf(loadStep);
      } catch (IOException e) {
      }

   }

   private static void initLife() {
      playerCar.life = 230;
      if (stage == 0) {
         playerCar.life = 680;
      }

      // Adds 10 life per threshold reached, so stage 1 with three thresholds passed gives 260.
      for(int index = 0; index < levelThresholds.length; ++index) {
         if (experience >= levelThresholds[index]) {
            playerCar.life += 10;
         }
      }

      playerCar.maxLife = playerCar.life;
      if (stage > 5) {
         opponentCount = 3;
      } else {
         opponentCount = 5;
      }

      for(int index = 0; index < opponentCount; ++index) {
         int level;
         if (gameMode == 1) {
            level = stage;
         } else {
            // Outside mode 1, the opponent line-up comes from savedBytes[7] rather than the stage.
            level = savedBytes[7];
         }

         int car = opponentCars[level][index];
         int upgrade = opponentUpgrades[level][index];
         // -1 in opponentLife leaves that opponent's life as it was.
         if (opponentLife[car][level] != -1) {
            opponents[index].life = opponentLife[car][level];
            opponents[index].life += upgradeTable[upgrade][2];
            opponents[index].maxLife = opponents[index].life;
         }
      }

      System.out.println("s_actorPlayerCar.m_life " + playerCar.life);
   }

}
