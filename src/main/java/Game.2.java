import com.mobile.engine.gfx.GameCanvas;
import com.mobile.engine.gfx.GameImage;
import java.io.IOException;

public final class Game extends GameCanvas implements Runnable {

   static AnimationSet titleAnimation;
   static AnimationSet countdownAnimation;
   static AnimationSet uiAnimation;
   static Sprite titleSprite;
   static Sprite countdownSprite;
   static Sprite uiSprite;
   static AnimationSet effectAnimation;
   static AnimationSet[] characterAnimations;
   static Sprite[] characterSprites;
   static Sprite fxOverlaySprite;
   static AnimationSet fxAnimation;
   static Sprite fxSprite;
   static Sprite propPlayer;
   static Sprite propHighlight;
   static Sprite propShadow;
   static Sprite pinTarget;
   static Sprite pinPlayer;
   static Sprite pinCheckpoint;
   static Sprite pinWarning;
   static Sprite pinFinish;
   static Sprite propMarker;
   static Sprite propFinish;
   static Sprite propIndicator;
   static AnimationSet propAnimation;
   static AnimationSet pinAnimation;
   static Sprite effectBoost;
   static Sprite pinLeader;
   static Sprite effectDust;
   static Sprite effectSpark;
   static Sprite effectSmoke;
   static String backgroundi;
   static AnimationSet playerAnimation;
   static AnimationSet rivalAnimation;
   static AnimationSet playerPaletteAnimation;
   static AnimationSet resultAnimation;
   static Sprite player;
   static Sprite rival;
   static Sprite resultSprite;
   static AnimationSet menuAnimation;
   static Sprite menuSprite;
   static AnimationSet bonusAnimation;
   static Sprite bonusSprite;
   static int startValue;
   static int raceTime;
   static long raceStartMillis;
   static int elapsedTicks;
   static int energy;
   static int maxEnergy;
   static int finishTimer;
   static boolean finished;
   static GameImage overlayImage;
   static byte[][] mapData;
   static GameImage[][] mapTiles;
   static int finishPosition;
   static int bestLap;
   static int lastLap;
   static int frameTimer;
   static int stateTimer;
   static boolean countdownDone;
   static int loadStep;
   static int loadCursor;
   static int viewCenterX;
   static int viewOffsetX;
   static int comboCount;
   static int cameraX;
   static GameImage trackPreview;
   static int[] checkpointTimes;
   static int pickupCount;
   static int[] trackXs;
   static int[] trackYs;
   static byte[] trackFlags;
   static byte[] trackTypes;
   static short[][][] trackShapes;
   static short[][] trackProfiles;
   static int[] trackOffsets;
   static int[][] trackPoints;
   static byte[] trackMarks;
   static short[][] roadsideLeft;
   static short[][] roadsideRight;
   static short[] roadsideLeftIds;
   static short[] roadsideRightIds;
   static byte[] roadsideTypes;
   static int[] opponentLaps;
   static int cameraY;
   static int cameraSegment;
   static int cameraSegmentPos;
   static int cameraProgress;
   static int cameraVelX;
   static int cameraVelY;
   static int cameraVelZ;
   static int horizonY;
   static int[] detre;
   static GameImage[] roadImages;
   static GameImage background;
   static GameImage backgrounds;
   static int leftScroll;
   static int leftScrollMax;
   static int rightScroll;
   static int rightScrollMax;
   static int endTimer;
   static GameImage[][] roadSlices;
   static byte sliceScale;
   static short[] roadSliceWidths;
   static int lastEvent;
   static int shakeX;
   static int shakeY;
   static boolean shaking;
   static int introDelay;
   static boolean skipIntro;
   static int[] racerSegments;
   static int[] racerPositions;
   static int[] racerLanes;
   static int[] opponentSpeeds;
   static int[] opponentTargets;
   static int[] opponentTimers;
   static int[] racerRanks;
   static int[] opponentStates;
   static int[] racerDistances;
   static int[] racerOrder;
   static short[] opponentFrames;
   static short[] opponentAngles;
   static Sprite[][] opponentTrails;
   static short[] opponentFlags;
   static Sprite[][] opponentShadows;
   static int[] racerScreenX;
   static int[] racerScreenY;
   static int[] racerScreenScale;
   static int[] sceneryX;
   static short[] sceneryY;
   static short[] sceneryIds;
   static int[] projectedX;
   static int[] projectedY;
   static int[] projectedScale;
   static Sprite shadowRacer;
   static int raceStat;
   static byte[][] resourceCache;
   static int trackSeed;
   static int gameMode;
   static final int[] racerTypes;
   static final int[] rivalTypes;
   static int primaryCredits;
   static int secondaryCredits;
   static int selectedCharacter;
   static int tickCount;
   static int playerRacerIndex;
   static int rivalRacerIndex;
   static int playerVariant;
   static int opponentCount;
   static Sprite[] opponentProps;
   static Sprite[] opponentPins;
   static Sprite[] opponentEffects;
   static Sprite[] opponentTrailEffects;
   static boolean pickupActive;
   static final int[][] characterStats;
   static final int[] rivalByStage;
   static final int[] playerCharacterByStage;
   static final int[][] opponentCharactersByStage;
   static final int[][] opponentSlotsByStage;
   static int characterStat;
   static int rivalVariant;
   static Sprite[] particles;
   static int boostedStartValue;
   static int normalStartValue;
   static int targetIndex;
   static int[] config;
   static int[] pickupIds;
   static int[] bonusIds;
   static Sprite[] opponents;
   static int[][] routeTable;
   static final int[] skyImageIds;
   static final int[] backgroundImageIds;
   static final int[] roadImageIds;
   static byte[] saveData;
   static byte[] characterVariants;
   static int stageIndex;
   static final int[] trackMusic;

   // Runs one loading step per call; returns true once the last step has been run.
   private static boolean loadNextStep() throws IOException {
      // done is never changed, so only step 28 returns true; every other step returns false after
      // advancing loadStep.
      boolean done = true;
      int trackIndex;
      // Stages 6 and up reuse the tracks of stages 0 to 5, so stage 7 gives track 1. Other modes
      // take trackSeed modulo 13, so seed 30 gives track 4.
      if(gameMode == 1) {
         trackIndex = stageIndex;
         if(trackIndex > 5) {
            trackIndex -= 6;
         }
      } else {
         trackIndex = trackSeed % 13;
      }

      System.gc();
      // backgroundi holds the current step number as text, e.g. "13" during step 13.
      backgroundi = new StringBuffer().append(loadStep).toString();
      switch(loadStep) {
      case 1:
         {
            // -2 marks the end of the pickup and bonus lists, and step 4 stops at the first -2.
            // bonusIds is written only at indices it has, since it may be shorter than pickupIds.
            for(int i1 = 0; i1 < pickupIds.length; i1++) {
               if(i1 < bonusIds.length) {
                  bonusIds[i1] = -2;
               }
               pickupIds[i1] = -2;
            }

            pickupCount = 0;
            pickupActive = false;
            // The menu and any previous race are released before any later step allocates race
            // data.
            releaseMenu();
            resetControls();
            System.gc();
            releaseRaceResources();
            if(titleAnimation != null) {
               titleAnimation.release();
               titleAnimation = null;
            }

            titleSprite = null;
            if(menuAnimation != null) {
               menuAnimation.release();
               menuAnimation = null;
            }

            menuSprite = null;
            // In mode 1 the rival comes from the stage table and both variants are 0. Other modes
            // keep the earlier rivalRacerIndex and rivalVariant and take the player variant from
            // characterVariants.
            if(gameMode == 1) {
               playerRacerIndex = selectedCharacter;
               rivalRacerIndex = rivalByStage[stageIndex];
               playerVariant = 0;
               rivalVariant = 0;
            } else {
               playerRacerIndex = selectedCharacter;
               playerVariant = characterVariants[selectedCharacter];
            }

            // characterStat is column 3 of the selected character's row; raceStat reads the same
            // value again in step 13.
            characterStat = characterStats[selectedCharacter][3];
            setLoading(true);
            stateTimer = 0;
            countdownDone = false;
            break;
         }
      case 2:
         {
            // Per-racer arrays hold 9 entries and per-opponent arrays 8; releaseRaceResources
            // drops them all.
            opponentLaps = new int[8];
            racerSegments = new int[9];
            racerPositions = new int[9];
            racerLanes = new int[9];
            opponentSpeeds = new int[8];
            opponentTargets = new int[8];
            opponentTimers = new int[8];
            racerRanks = new int[9];
            opponentStates = new int[8];
            racerDistances = new int[9];
            racerOrder = new int[9];
            opponentFrames = new short[8];
            opponentAngles = new short[8];
            opponentTrails = new Sprite[8][10];
            opponentFlags = new short[8];
            opponentShadows = new Sprite[8][10];
            racerScreenX = new int[9];
            racerScreenY = new int[9];
            racerScreenScale = new int[9];
            // Credits are taken here, before step 26 reads primaryCredits. With 1 credit left it
            // drops to 0 here, so step 26 picks normalStartValue.
            if(primaryCredits > 0) {
               primaryCredits--;
            }

            if(secondaryCredits > 0) {
               secondaryCredits--;
            }

            viewCenterX = 120;
            viewOffsetX = 1460;
            endTimer = 0;
            targetIndex = -1;
            break;
         }
      case 3:
         loadTrackData(trackIndex);
         break;
      case 4:
         (bonusAnimation = new AnimationSet()).load("/bn");
         bonusAnimation.persistent = true;
         bonusAnimation.setAnchorPoint(0, 0);
         bonusSprite = new Sprite(19, -1, bonusAnimation, true);

         // Stops at the first -2 entry or at the end of pickupIds. Bonus ids sit 8 above their
         // frame index, so bonus id 12 preloads frame 4.
         for(int i1 = 0; i1 < pickupIds.length && pickupIds[i1] != -2; i1++) {
            preloadFrame(bonusSprite, pickupIds[i1]);
            if(i1 < bonusIds.length) {
               preloadFrame(bonusSprite, bonusIds[i1] - 8);
            }
         }

         preloadFrame(bonusSprite, 10);
         preloadFrame(bonusSprite, 11);

         // particles must have at least 32 slots.
         for(int i1 = 0; i1 < 32; i1++) {
            particles[i1] = new Sprite(5, 19, 0, null, true);
         }

         // The bonus set is released within this same step, so no later step may use
         // bonusAnimation or bonusSprite.
         if(bonusAnimation != null) {
            bonusAnimation.release();
            bonusAnimation = null;
            bonusSprite = null;
         }

         advanceProgress(6);
         break;
      case 5:
         {
            // In mode 1 the stage tables are indexed by stageIndex and the break below skips the
            // rest of this case. Other modes index them by saveData[7].
            if(gameMode == 1) {
               for(int i1 = 0; i1 < opponentCount; i1++) {
                  int i2 = opponentCharactersByStage[stageIndex][i1];
                  // Opponents take setup slots from 8 upward. A character's sprite id is its index
                  // plus 26, so character 13 gets 39.
                  setupOpponent(i1 + 8, opponentSlotsByStage[stageIndex][i1], opponentCharactersByStage[stageIndex][i1]);
                  characterAnimations[i2] = new AnimationSet();
                  characterAnimations[i2].load(new StringBuffer("/P").append(i2).toString());
                  characterAnimations[i2].setAnchorPoint(0, 0);
                  characterSprites[i2] = new Sprite(i2 + 26, 0, characterAnimations[i2], false);
               }

               // Stages 0, 3, 5 and 7 load one extra character set besides the opponents and the
               // player.
               switch(stageIndex) {
               case 0:
                  characterAnimations[3] = new AnimationSet();
                  characterAnimations[3].load("/P3");
                  characterAnimations[3].setAnchorPoint(0, 0);
                  characterSprites[3] = new Sprite(29, 0, characterAnimations[3], false);
                  break;
               case 3:
                  characterAnimations[13] = new AnimationSet();
                  characterAnimations[13].load("/P13");
                  characterAnimations[13].setAnchorPoint(0, 0);
                  characterSprites[13] = new Sprite(39, 0, characterAnimations[13], false);
                  break;
               case 5:
                  characterAnimations[4] = new AnimationSet();
                  characterAnimations[4].load("/P4");
                  characterAnimations[4].setAnchorPoint(0, 0);
                  characterSprites[4] = new Sprite(30, 0, characterAnimations[4], false);
                  break;
               case 7:
                  characterAnimations[3] = new AnimationSet();
                  characterAnimations[3].load("/P3");
                  characterAnimations[3].setAnchorPoint(0, 0);
                  characterSprites[3] = new Sprite(29, 0, characterAnimations[3], false);
                  break;
               default:
                  break;
               }

               int i1 = playerCharacterByStage[stageIndex];
               characterAnimations[i1] = new AnimationSet();
               characterAnimations[i1].load(new StringBuffer("/P").append(i1).toString());
               characterAnimations[i1].setAnchorPoint(0, 0);
               // Only in mode 1 is the player character's sprite created with the last argument
               // true.
               characterSprites[i1] = new Sprite(i1 + 26, 0, characterAnimations[i1], true);
               break;
            }

            for(int i1 = 0; i1 < opponentCount; i1++) {
               int i2 = opponentCharactersByStage[saveData[7]][i1];
               setupOpponent(i1 + 8, opponentSlotsByStage[saveData[7]][i1], i2);
               characterAnimations[i2] = new AnimationSet();
               characterAnimations[i2].load(new StringBuffer("/P").append(i2).toString());
               characterAnimations[i2].setAnchorPoint(0, 0);
               characterSprites[i2] = new Sprite(i2 + 26, 0, characterAnimations[i2], false);
            }

            int i1 = playerCharacterByStage[saveData[7]];
            characterAnimations[i1] = new AnimationSet();
            characterAnimations[i1].load(new StringBuffer("/P").append(i1).toString());
            characterAnimations[i1].setAnchorPoint(0, 0);
            characterSprites[i1] = new Sprite(i1 + 26, 0, characterAnimations[i1], false);
            break;
         }
      case 6:
         {
            try {
               openArchive("/rbp");
               // On any failure the stack trace is printed and loading goes on. background and
               // backgrounds then stay null, as step 1 cleared them.
               byte[] data = readEntry(backgroundImageIds[trackIndex]);
               background = GameImage.createImage(data, 0, data.length);
               closeArchive();
               background.getHeight();
               openArchive("/rsp");
               byte[] skyData = readEntry(skyImageIds[trackIndex]);
               (backgrounds = GameImage.createImage(skyData, 0, skyData.length)).getHeight();
               closeArchive();
            } catch (Exception e) {
               e.printStackTrace();
            }

            // detre is a work buffer for the slicing in step 8 and is freed again in step 9.
            detre = new int[1408];
            roadImages = new GameImage[2];
            // Two road images, each cut into at most 73 slices.
            roadSlices = new GameImage[2][73];
            loadCursor = 0;
            break;
         }
      case 7:
         openArchive("/rp");
         for(int i1 = 0; i1 < 2; i1++) {
            // Each track owns two consecutive entries, so road id 3 reads entries 6 and 7.
            // Collecting garbage after each image keeps only one raw buffer alive at a time.
            byte[] data = readEntry(roadImageIds[trackIndex] * 2 + i1);
            roadImages[i1] = GameImage.createImage(data, 0, data.length);
            System.gc();
         }

         closeArchive();
         break;
      case 8:
         sliceRoadImages();
         break;
      case 9:
         roadSliceWidths = new short[73];
         for(int i1 = 0; i1 < 73; i1++) {
            if(roadSlices[0][i1] != null) {
               // Widths are stored divided by sliceScale, so 96 at scale 2 gives 48. Slices that
               // were not made keep width 0.
               roadSliceWidths[i1] = (short)(roadSlices[0][i1].getWidth() / sliceScale);
            }
         }

         detre = null;
         System.gc();
         break;
      case 10:
         try {
            openArchive("/trprv");
            // Stages above 5 map onto preview entries 0 to 5 (stage 7 reads entry 1), matching
            // trackIndex.
            byte[] data = readEntry(stageIndex > 5 ? stageIndex - 5 - 1 : stageIndex);
            trackPreview = GameImage.createImage(data, 0, data.length);
            closeArchive();
         } catch (Exception e) {
            e.printStackTrace();
         }

         (propAnimation = new AnimationSet()).load("/prop");
         propAnimation.setAnchorPoint(0, 0);
         propPlayer = new Sprite(-1, 21, 0, propAnimation, true);
         propHighlight = new Sprite(-1, 21, 10, propAnimation, true);
         for(int i1 = 0; i1 < opponentCount; i1++) {
            // opponentProps, opponentEffects, opponentTrailEffects and opponentPins must hold at
            // least opponentCount entries.
            opponentProps[i1] = new Sprite(-1, 21, 0, propAnimation, true);
         }

         propShadow = new Sprite(-1, 21, 0, propAnimation, true);
         propMarker = new Sprite(-1, 21, 0, propAnimation, true);
         propIndicator = new Sprite(-1, 21, 0, propAnimation, true);
         propFinish = new Sprite(-1, 21, 21, propAnimation, true);
         (effectAnimation = new AnimationSet()).load("/efa");
         effectAnimation.setAnchorPoint(0, 0);
         effectBoost = new Sprite(-1, 20, -1, effectAnimation, true);
         effectSmoke = new Sprite(-1, 20, -1, effectAnimation, true);
         effectSpark = new Sprite(-1, 20, -1, effectAnimation, true);
         effectDust = new Sprite(-1, 20, -1, effectAnimation, true);
         for(int i1 = 0; i1 < opponentCount; i1++) {
            opponentEffects[i1] = new Sprite(-1, 20, -1, effectAnimation, true);
            opponentTrailEffects[i1] = new Sprite(-1, 20, -1, effectAnimation, true);
         }
         break;
      case 11:
         (countdownAnimation = new AnimationSet()).load("/cd0");
         countdownAnimation.setAnchorPoint(0, 2);
         (uiAnimation = new AnimationSet()).load("/ui");
         uiAnimation.setAnchorPoint(0, 0);
         uiSprite = new Sprite(16, -1, uiAnimation, false);
         (countdownSprite = new Sprite(15, 0, countdownAnimation, false)).setPosition(120, 160);
         break;
      case 12:
         (fxAnimation = new AnimationSet()).load("/xfc");
         fxAnimation.setAnchorPoint(0, 0);
         fxSprite = new Sprite(-1, 17, -1, fxAnimation, true);
         fxOverlaySprite = new Sprite(-1, 17, -1, fxAnimation, true);
         break;
      case 13:
         {
            (playerPaletteAnimation = new AnimationSet()).load(new StringBuffer("/grac").append(playerRacerIndex).toString());
            playerPaletteAnimation.selectVariant(playerVariant);
            (rivalAnimation = new AnimationSet()).load(new StringBuffer("/grac").append(rivalRacerIndex).toString());
            rivalAnimation.setAnchorPoint(rivalVariant, 0);
            (playerAnimation = new AnimationSet()).load(new StringBuffer("/rac").append(playerRacerIndex).toString());
            playerAnimation.frameParams = new int[5];
            playerAnimation.frameParams[0] = 0;
            playerAnimation.frameParams[1] = 0;
            playerAnimation.frameParams[2] = 0;
            playerAnimation.frameParams[3] = 0;
            playerAnimation.frameParams[4] = 0;
            playerAnimation.hasFrameParams = true;
            playerAnimation.setAnchorPoint(playerVariant, 0);
            if(playerPaletteAnimation != null) {
               playerPaletteAnimation.release();
               playerPaletteAnimation = null;
            }

            player = new Sprite(1, racerTypes[playerRacerIndex], 0, playerAnimation, true);
            rival = new Sprite(1, rivalTypes[rivalRacerIndex], 1, rivalAnimation, true);
            applyRacerStats(playerRacerIndex, player);
            // The player starts at position 1023 of the last segment (config[18] - 1), the end of
            // the lap just before segment 0.
            player.segment = config[18] - 1;
            player.segmentPos = 1023;
            player.lateral = 0;
            // The prev fields equal the current ones, so the first update sees no movement.
            player.prevSegment = player.segment;
            player.prevSegmentPos = player.segmentPos;
            player.prevLateral = player.lateral;
            player.speed = 0;
            Sprite.mode = 1;
            player.isPlayer = true;
            raceStat = characterStats[selectedCharacter][3];
            (shadowRacer = new Sprite(2, racerTypes[playerRacerIndex], 0, playerAnimation, true)).copyFrom(player);
            shadowRacer.stats[9] >>= 1;
            for(int i1 = 0; i1 < opponentCount; i1++) {
               opponents[i1].copyFrom(player);
               opponents[i1].stats[9] >>= 1;
            }

            System.gc();
            loadCursor = 0;
            break;
         }
      case 14:
         initRacers();
         break;
      case 15:
         (pinAnimation = new AnimationSet()).load("/pin");
         pinAnimation.setAnchorPoint(0, 0);
         pinPlayer = new Sprite(-1, 23, 0, pinAnimation, true);
         pinTarget = new Sprite(-1, 23, 0, pinAnimation, true);
         pinLeader = new Sprite(-1, 23, 0, pinAnimation, true);
         pinCheckpoint = new Sprite(-1, 23, 3, pinAnimation, true);
         pinFinish = new Sprite(-1, 23, 9, pinAnimation, true);
         pinWarning = new Sprite(-1, 23, 8, pinAnimation, true);
         for(int i1 = 0; i1 < opponentCount; i1++) {
            opponentPins[i1] = new Sprite(-1, 23, 4, pinAnimation, true);
         }
         break;
      case 22:
         System.gc();
         break;
      case 25:
         System.gc();
         break;
      case 26:
         cameraX = 0;
         cameraY = 0;
         cameraSegment = player.segment;
         // The camera starts 600 units back. From position 1023 it sits at 423 in the same
         // segment; from position 100 it lands at 524 of the previous segment.
         cameraSegmentPos = player.segmentPos - 600;
         cameraProgress = player.progress;
         cameraVelX = 0;
         cameraVelY = 0;
         cameraVelZ = 0;
         // the camera starts behind the player, wrapping into the previous segment
         if(cameraSegmentPos < 0) {
            cameraSegmentPos += 1024;
            if(--cameraSegment < 0) {
               cameraSegment += config[18];
            }
         }

         leftScroll = 0;
         rightScroll = 0;
         horizonY = 160;
         lastEvent = -1;
         // This reads the credit count after step 2 has already taken one.
         startValue = primaryCredits > 0 ? boostedStartValue : normalStartValue;
         shakeX = 0;
         shakeY = 0;
         shaking = false;
         cameraProgress = player.progress;
         raceTime = 0;
         Sprite.resetAll();
         resetCamera();
         raceStartMillis = 0L;
         // introDelay is 5 unless skipIntro is set.
         if(skipIntro) {
            introDelay = 0;
         } else {
            introDelay = 5;
         }

         for(int i1 = 0; i1 < checkpointTimes.length; i1++) {
            checkpointTimes[i1] = 0;
         }

         finished = false;
         finishTimer = 0;
         finishPosition = -1;
         bestLap = 0;
         lastLap = 0;
         break;
      case 27:
         // The added constants come to 43, so config[21] of 100 gives a left scroll limit of 143.
         leftScrollMax = config[21] + 42 + 32 - 31;
         rightScrollMax = config[22] + 42 + 32 - 31;
         leftScroll = 0;
         rightScroll = 0;
         Sprite.startAll();
         frameTimer = 0;
         stateTimer = 0;
         elapsedTicks = 0;
         // Energy and its maximum both begin at the start value chosen in step 26.
         maxEnergy = energy = startValue;
         comboCount = 0;
         break;
      case 28:
         // This step returns before loadStep++, so loadStep stays at 28 and any further call
         // repeats it. Steps with no case, such as 16 to 21, only advance loadStep.
         loadSound(trackMusic[trackIndex]);
         playSound(trackMusic[trackIndex], -1);
         loadSound(5);
         loadSound(6);
         return done;
      default:
         break;
      }

      loadStep++;
      return false;
   }

   /**
    * Every field released here ends as null, and most are checked for null first, so it can also
    * run before any race exists. resourceCache, with at least 7 slots, and opponents, with at
    * least opponentCount sprites that each have an animation, are used without a check.
    */
   private static void releaseRaceResources() {
      int i1 = 0;
      stopMusic();
      for(int i2 = 1; i2 <= 4; i2++) {
         resourceCache[i2] = null;
      }

      resourceCache[5] = null;
      resourceCache[6] = null;
      overlayImage = null;
      if(playerAnimation != null) {
         playerAnimation.release();
         playerAnimation = null;
      }

      if(rivalAnimation != null) {
         rivalAnimation.release();
         rivalAnimation = null;
      }

      if(playerPaletteAnimation != null) {
         playerPaletteAnimation.release();
         playerPaletteAnimation = null;
      }

      if(resultSprite != null) {
         resultSprite.update();
         resultSprite = null;
      }

      if(uiSprite != null) {
         uiSprite.update();
         uiSprite = null;
      }

      if(uiAnimation != null) {
         uiAnimation.release();
         uiAnimation = null;
      }

      if(fxAnimation != null) {
         fxAnimation.release();
         fxAnimation = null;
      }

      if(fxSprite != null) {
         fxSprite.update();
         fxSprite = null;
      }

      if(countdownSprite != null) {
         countdownSprite.update();
         countdownSprite = null;
      }

      if(countdownAnimation != null) {
         countdownAnimation.release();
         countdownAnimation = null;
      }

      if(fxOverlaySprite != null) {
         fxOverlaySprite.update();
         fxOverlaySprite = null;
      }

      if(opponentShadows != null) {
         for(int i2 = 0; i2 < opponentShadows.length; i2++) {
            for(int i3 = 0; i3 < opponentShadows[i2].length; i3++) {
               opponentShadows[i2][i3] = null;
            }

            opponentShadows[i2] = null;
         }

         opponentShadows = null;
      }

      for(int i2 = 0; i2 < opponentCount; i2++) {
         if(opponents[i2] != null) {
            // Only the animation data is dropped; the opponent sprites stay in opponents, and step
            // 13 copies the player into them again.
            opponents[i2].animation.data = null;
         }
      }

      if(resultAnimation != null) {
         resultAnimation.release();
         resultAnimation = null;
      }

      if(uiSprite != null) {
         uiSprite.update();
         uiSprite = null;
      }

      opponentLaps = null;
      racerSegments = null;
      racerPositions = null;
      racerLanes = null;
      opponentSpeeds = null;
      opponentTargets = null;
      opponentTimers = null;
      racerRanks = null;
      opponentStates = null;
      racerDistances = null;
      racerOrder = null;
      opponentFrames = null;
      opponentAngles = null;
      opponentFlags = null;
      if(opponentTrails != null) {
         for(int i2 = 0; i2 < opponentTrails.length; i2++) {
            opponentTrails[i2] = null;
         }

         opponentTrails = null;
      }

      racerScreenX = null;
      racerScreenY = null;
      racerScreenScale = null;
      background = null;
      backgrounds = null;
      trackXs = null;
      trackYs = null;
      trackFlags = null;
      sceneryX = null;
      sceneryY = null;
      sceneryIds = null;
      roadSliceWidths = null;
      if(roadsideLeft != null) {
         for(int i2 = 0; i2 < roadsideLeft.length; i2++) {
            roadsideLeft[i2] = null;
         }

         roadsideLeft = null;
      }

      if(roadsideRight != null) {
         for(int i2 = 0; i2 < roadsideRight.length; i2++) {
            roadsideRight[i2] = null;
         }

         roadsideRight = null;
      }

      roadsideLeftIds = null;
      roadsideRightIds = null;
      roadsideTypes = null;
      if(roadSlices != null) {
         for(int i2 = 0; i2 < roadSlices.length; i2++) {
            if(roadSlices[i2] != null) {
               for(int i3 = 0; i3 < roadSlices[i2].length; i3++) {
                  roadSlices[i2][i3] = null;
               }
            }

            roadSlices[i2] = null;
         }

         roadSlices = null;
      }

      trackTypes = null;
      trackProfiles = null;
      if(trackShapes != null) {
         for(int i2 = 0; i2 < trackShapes.length; i2++) {
            if(trackShapes[i2] != null) {
               for(int i3 = 0; i3 < trackShapes[i2].length; i3++) {
                  trackShapes[i2][i3] = null;
               }

               trackShapes[i2] = null;
            }
         }

         trackShapes = null;
      }

      projectedX = null;
      projectedY = null;
      projectedScale = null;
      if(player != null) {
         player.update();
         player = null;
      }

      if(shadowRacer != null) {
         shadowRacer.update();
         shadowRacer = null;
      }

      if(Sprite.sharedCache != null) {
         for(int i2 = 0; i2 < Sprite.sharedCache.length; i2++) {
            Sprite.sharedCache[i2] = null;
         }

         Sprite.sharedCache = null;
      }

      if(mapData != null) {
         for(int i2 = 0; i2 < mapData.length; i2++) {
            mapData[i2] = null;
         }

         mapData = null;
      }

      if(mapTiles != null) {
         for(int i2 = 0; i2 < mapTiles.length; i2++) {
            mapTiles[i2] = null;
         }

         mapTiles = null;
      }

      if(routeTable != null) {
         for(; i1 < routeTable.length; i1++) {
            routeTable[i1] = null;
         }

         routeTable = null;
      }

      trackOffsets = null;
      trackMarks = null;
      trackPoints = null;
      System.gc();
   }

   /**
    * Covers the full 240 width from y 42 down to y 320 (42 + 278).
    */
   private static void clearPanel() {
      fillRoundRect(0, 42, 240, 278);
   }

}
