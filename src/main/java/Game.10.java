import com.game.engine.ui.GameCanvas;
import com.game.engine.ui.GameFont;
import com.game.engine.ui.GameGraphics;
import com.game.engine.ui.GameImage;
import java.io.IOException;

/**
 * Canvas that runs the whole game as one static state machine: gameState picks the screen and
 * drawFrame runs one frame of it. Drawing assumes a 240x320 screen with the center at 120,160.
 */
public final class Game extends GameCanvas implements Runnable {
  static int baseScale;
  static Sprite cloudImage;
  static Sprite effectLoader;
  static Racer cloudSprite;
  static Racer soundClipB;
  static Racer cursorSprite;
  static Racer[] animBanks;
  static Racer startSprite;
  static Racer pauseSprite;
  static Racer hintSprite;
  static Racer doneSprite;
  static String statusText;
  static byte[] currentFlags;
  static long currentTime;
  static Racer player;
  static Sprite levelPack;
  static Racer mainSprite;
  static Racer markerSprite;
  static Racer selectSprite;
  static Racer garageCursor;
  static Racer creditsSprite;
  static Sprite mmLoader;
  static Racer mainSprite2;
  static Racer optionAltSprite;
  static Racer optionCursor;
  static int eventFlags;
  static boolean frameLock;
  static GameImage logoImage;
  static boolean grayscaleRequested;
  static int bossHealth;
  static int loadStage;
  static int enemyCount;
  static int cameraX;
  static int gameState;
  static int returnState;
  static int lastAction;
  static byte fadeLevel;
  static boolean firstFrame;
  static boolean fastForward;
  static boolean keepBuffer;
  static boolean isLoaded;
  static int frameTicks;
  static GameImage backgroundImage;
  static int[] slotCounts;
  static boolean animReady;
  static boolean[] flagsA;
  static int bestTime;
  static int storedTotal;
  static int cameraX2;
  static int introTimer;
  static int introPhase;
  static int[] levelBuffer;
  static byte[][] soundData;
  static Sprite bgLoader;
  static Sprite bgLoaderAlt;
  static int columnIndex;
  static int keepA;
  static int carTier;
  static int storedValue;
  static int stageIndex;
  static int storedCount;
  static int storedIndex;
  static int storedMode;
  static GameFont menuFont;
  static final int[][] carStats;
  static final int[] carBars;
  static final int[][] actorIndexTable;
  static final int[] playerSlotIndex;
  static int bestGrip;
  static int bestSpeed;
  static int[] stateColors;
  static GameGraphics graphics;
  static boolean paused;
  static boolean running;
  static long[] stateTimes;
  static int frameCount;
  static int frameDelta;
  private static long lastFrameTime;
  static long totalTime;
  private static boolean showFps;
  static int raceResult;
  static int soundSetting;
  static int scrollOffset;
  static boolean holdSplash;
  static int[] colorPalette;
  static byte[] menuSelections;
  static int progress;
  static int pauseItem;
  static long lastTime;
  static int lastSlot;
  static boolean carPending;
  static boolean showUnlock;
  static boolean optionEnabled;
  static int garagePanel;
  static int id;
  static int busyFlag;
  static int countdown;
  static int animFrame;
  static byte unlockedCars;
  static byte earnedCars;
  static int levelIndex;
  static int rivalValue;
  static final int[] musicTracks;

  @Override
  public final void drawFrame(GameGraphics target) throws IOException {
    // Nothing runs while stopped or paused, so lastFrameTime is left alone too. The first frame
    // after resuming then gets the whole paused gap as its frameDelta.
    if (!running || paused) return;
    // frameDelta is wall-clock milliseconds since the previous frame. currentTime is assigned in
    // the same expression, so lastFrameTime and currentTime agree.
    frameDelta = (int)((currentTime = System.currentTimeMillis()) - lastFrameTime);
    lastFrameTime = currentTime;
    totalTime += (long) frameDelta;frameCount++;
    graphics = target;
    // frameTicks is the frame time in 1/4096 second units, which all timers below use. For example
    // 50 ms gives (50 << 12) / 1000 = 204. Fast forward uses a fixed 273, about 67 ms.
    if (fastForward)
      frameTicks = 273;
    else
      frameTicks = (frameDelta << 12) / 1000;

    // In states 35 through 39, key 13 or fast forward opens the pause menu (28). lastAction
    // remembers where to return. Intro phase 1 and busyFlag 1 block this.
    if (gameState >= 35 && gameState < 40 && introPhase != 1 && busyFlag != 1 && (fastForward || isFlagSet(13))) {
      lastAction = gameState;
      changeState(28);
      clearFlags();
    }

    // gameState must be a valid index into stateTimes and stateColors.
    stateTimes[gameState] += (long) frameDelta;
    boolean flag = firstFrame;
    stateColors[gameState] = 0xffffff;
    graphics.setColor(stateColors[gameState]);
    switch (gameState) {
      case 0:
        // Splash takes three frames: clear to black, then syncState(true), then leave unless
        // holdSplash keeps it here.
        if (fadeLevel == 0) {
          fillRect(0, 0, 0, 240, 320);
          fadeLevel++;
          break;
        }
        if (fadeLevel == 1) {
          syncState(true);
          fadeLevel++;
          break;
        }
        if (!holdSplash)
          changeState(-1);
        break;

      case 4:
        updateScene();
        break;

      case 6:
        updateTitle();
        break;

      case 46:
        updateMenu();
        break;

      case 1:
        initGame();
        // Seven empty sound slots are created here. Later code checks slot 0 for null before
        // loading it.
        soundData = new byte[7][];
        changeState(2);
        break;

      case 2:
        loadAssets();
        break;

      case 5: {
        // The selection is read before cycleSelection so a change can be seen. A change sets
        // firstFrame, and that makes the background redraw on the next frame.
        byte byte0 = menuSelections[0];
        if (firstFrame) {
          graphics.drawImage(backgroundImage, 0, 0, 0);
          if (mainSprite2.finished) {
            optionCursor.setFrame(1);
            mainSprite2.drawPart(graphics, 120, 160, 6);
            firstFrame = false;
          } else {
            drawSprite(mainSprite2, 120, 160, false);
          }
        }
        if (mainSprite2.finished)
          drawSprite(optionCursor, 72, menuSelections[0] != 0 ? 190 : 130, false);
        drawCounters(1, 2);
        // A result of zero or more with key 13 unset means the player is still choosing, and only
        // key 14 (back) is handled. A negative result or key 13 acts on menuSelections[0].
        int selection = cycleSelection(0, 2, 2, 1, 5);
        if (byte0 != menuSelections[0]) firstFrame = true;
        if (selection >= 0 && !isFlagSet(13)) {
          if (isFlagSet(14))
            changeState(12);
          break;
        }
        switch (menuSelections[0]) {
          case 0:
            changeState(6);
            break;
          case 1:
            changeState(50);
            break;
        }
        break;
      }

      case 50: {
        byte previous = menuSelections[22];
        if (firstFrame) {
          graphics.drawImage(backgroundImage, 0, 0, 0);
          if (mainSprite2.finished) {
            optionCursor.setFrame(1);
            slotCounts[7] = 0;
            mainSprite2.drawPart(graphics, 120, 160, 26);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColorRgb(255, 255, 119);
            graphics.setFont(menuFont);
            graphics.drawString("\u7ee7\u7eed\u4f1a\u5220\u9664\u5b58\u6863", 120, 128, 33);
            firstFrame = false;
          } else {
            drawSprite(mainSprite2, 120, 160, false);
          }
        }
        if (mainSprite2.finished)
          drawSprite(optionCursor, 72, menuSelections[22] != 0 ? 190 : 159, false);
        drawCounters(1, 2);
        // Same pattern as state 5. Confirming item 0 wipes the stored progress and writes it out
        // with syncState(true) before the title is shown.
        int selection = cycleSelection(22, 2, 2, 1, 5);
        if (previous != menuSelections[22]) firstFrame = true;
        if (selection >= 0 && !isFlagSet(13)) {
          if (isFlagSet(14))
            changeState(5);
          break;
        }
        switch (menuSelections[22]) {
          case 0:
            // new game: reset the saved progress
            bestTime = 0;
            bestGrip = 0;
            levelIndex = 0;
            unlockedCars = 1;
            earnedCars = 1;
            stageIndex = 0;
            progress = 0;
            syncState(true);
            changeState(6);
            break;
          case 1:
            changeState(5);
            break;
        }
        break;
      }

      case 12:
        if (firstFrame) {
          resetSlots();
          firstFrame = false;
          fadeLevel = 0;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(backgroundImage, 0, 0, 0);
        mainSprite2.drawPart(graphics, 120, 160, menuSelections[10] + 0);
        drawSprite(optionAltSprite, 120, 160, false);
        graphics.setClip(0, 0, 240, 320);
        drawCounters(-1, 2);
        // Six-entry menu. The drawn part index equals the selection, so the art for parts 0 to 5
        // must stay in menu order.
        if (cycleSelection(10, 6, 4, 3, 5) >= 0 && !isFlagSet(13))
          break;
        mainSprite2.setFrame(2);
        switch (menuSelections[10]) {
          case 0:
            changeState(5);
            break;
          case 1:
            // Entry 1 starts play with carTier 5. Elsewhere carTier 1 alone picks the level-based
            // music track and the stage unlock path.
            carTier = 5;
            changeState(44);
            break;
          case 2:
            changeState(14);
            break;
          case 3:
            changeState(15);
            break;
          case 4:
            changeState(16);
            break;
          case 5:
            changeState(13);
            break;
        }
        break;

      case 16:
        if (firstFrame) {
          keepA = 0;
          if (keepBuffer) slotCounts[0] = 0;
          flagsA[0] = true;
          firstFrame = false;
          fillRelativeRect(0, 0, 240, 320);
        }
        fillRelativeRect(0, 0, 240, 320);
        graphics.drawImage(backgroundImage, 0, 0, 0);
        fillRect(0, 0, 0, 240, 320);
        drawText(graphics, 39, 120, 54, 99, 3);
        graphics.setColor(0xffff00);
        graphics.drawString("\u793a\u4f8b\u516c\u53f8\u4ee3\u7406\u53d1\u884c", 60, 100, 0);
        graphics.drawString("\u5BA2\u670D\u90AE\u7BB1:service@publisher.example", 60, 120, 0);
        drawCounters(1, -1);
        if (isFlagSet(14))
          changeState(12);
        break;

      case 13: {
        if (firstFrame) {
          // slotCounts[1] is brought back to a value below 2 before this two-entry dialog uses it.
          if (slotCounts[1] >= 2)
            slotCounts[1] = 0;
          graphics.drawImage(backgroundImage, 0, 0, 0);
          if (mainSprite2.finished) {
            mainSprite2.drawPart(graphics, 120, 160, 8);
            firstFrame = false;
          } else {
            drawSprite(mainSprite2, 120, 160, false);
          }
          optionCursor.setFrame(1);
        }
        if (mainSprite2.finished)
          drawSprite(optionCursor, 87, menuSelections[9] != 0 ? 190 : 159, false);
        drawCounters(1, 2);
        byte byte1 = menuSelections[9];
        int selection = cycleSelection(9, 2, 2, 1, 5);
        if (byte1 != menuSelections[9]) firstFrame = true;
        // Entry 1 confirms and calls changeState(-1). Entry 0 returns to the main menu.
        if (selection < 0 || isFlagSet(13)) {
          if (menuSelections[9] == 1)
            changeState(-1);
          else {
            changeState(12);
          }
          break;
        }
        if (isFlagSet(14))
          changeState(12);
        break;
      }

      case 14: {
        graphics.setClip(0, 0, 240, 320);
        if (firstFrame) {
          graphics.drawImage(backgroundImage, 0, 0, 0);
          if (mainSprite2.finished) {
            flagsA[0] = true;
            firstFrame = false;
            fillRelativeRect(0, 0, 240, 320);
            mainSprite2.drawPart(graphics, 120, 160, 7);
          } else {
            drawSprite(mainSprite2, 120, 160, false);
          }
          optionCursor.setFrame(1);
        }
        if (mainSprite2.finished)
          drawSprite(optionCursor, 87, menuSelections[11] != 0 ? 190 : 159, false);
        drawCounters(1, 2);
        byte byte2 = menuSelections[11];
        int selection = cycleSelection(11, 2, 2, 1, 5);
        if (byte2 != menuSelections[11]) firstFrame = true;
        // soundSetting 0 means music plays and 1 means it is stopped. The pause menu toggle (state
        // 28) relies on the same two values.
        if (selection < 0 || isFlagSet(13))
          switch (menuSelections[11]) {
            case 0:
              soundSetting = 0;
              playMusic(0, -1);
              changeState(12);
              break;

            case 1:
              soundSetting = 1;
              stopMusic();
              changeState(12);
              break;
          }
        if (isFlagSet(14))
          changeState(12);
        break;
      }

      case 15:
        drawMenu();
        break;

      case 26:
        if (firstFrame) {
          // Fast forward restarts the spread-out loading from step 0.
          if (fastForward)
            enemyCount = 0;
          // the loading work is spread over several frames
          if (enemyCount == 0) {
            prepareAssets();
            System.gc();
            enemyCount++;
          }
          if (enemyCount == 1) {
            enemyCount++;
            break;
          }
          if (enemyCount == 2) {
            enemyCount++;
            break;
          }
          if (enemyCount == 3) {
            enemyCount++;
            break;
          }
          if (enemyCount == 4) {
            enemyCount++;
            break;
          }
          enemyCount = 0;
          firstFrame = false;
          loadStage = 0;
        }
        drawTransition(28);
        if (isTransitionDone())
          changeState(38);
        break;

      case 27:
        updateExtras();
        break;

      case 28:
        if (firstFrame) {
          renderFrame();
          render();

          slotCounts[0] = 0;
          flagsA[0] = true;
          firstFrame = false;
          keepA = 0;
          firstFrame = false;
          stopMusic();
        }
        fillRelativeRect(0, 0, 240, 320);
        pauseSprite.drawPart(graphics, 120, 116, 106);
        fillRelativeRect(0, 0, 240, 320);
        drawText(graphics, 57, 120, 80, 12, 3);
        drawText(graphics, 58, 120, 95, 12, 3);
        // soundSetting + 59 picks text 59 or 60, so those two texts must stay in the same order as
        // the setting values.
        drawText(graphics, soundSetting + 59, 120, 110, 12, 3);
        drawText(graphics, 61, 120, 125, 12, 3);
        drawText(graphics, 62, 120, 140, 12, 3);
        // Entries 1, 3 and 4 all go to the confirm dialog (29). That dialog reads
        // menuSelections[12] again to decide what to do.
        if (cycleSelection(12, 5, 2, 1, 5) < 0 || isFlagSet(13)) {
          switch (menuSelections[12]) {
            case 0: {
              restartState();
              clearFlags();
              // With carTier 1, levels 6 and up reuse the first six tracks, so levelIndex 8 plays
              // musicTracks[2]. Other tiers use columnIndex.
              int track = carTier != 1 ? columnIndex : levelIndex <= 5 ? levelIndex : levelIndex - 6;
              playMusic(musicTracks[track], -1);
              break;
            }
            case 1:
              changeState(29);
              break;
            case 2:
              // Toggles between 0 and 1. Turning sound back on does not restart music here;
              // resuming (entry 0) calls playMusic.
              soundSetting = (soundSetting + 1) % 2;
              if (soundSetting == 1)
                stopMusic();
              break;
            case 3:
              changeState(29);
              break;
            case 4:
              changeState(29);
              break;
          }
        }
        // Rows are 15 pixels apart starting at y 80, so the cursor sits at 79 + 15 per entry.
        drawHud(75, menuSelections[12] * 15 + 79, 88);
        drawCounters(-1, 2);
        break;

      case 29:
        if (firstFrame) {
          renderFrame();
          render();

          slotCounts[1] = 0;
          flagsA[1] = true;
          firstFrame = false;
        }
        fillRelativeRect(0, 0, 240, 320);
        graphics.setColor(colorPalette[9]);
        clipRect(40, 73, 160, 68);
        graphics.setColor(0xffffff);
        graphics.drawBox(40, 73, 159, 67);
        drawText(graphics, 4, 120, 94, 12, 3);
        drawText(graphics, 3, 120, 109, 12, 3);
        flagsA[1] = false;
        if (cycleSelection(13, 2, 2, 1, 5) < 0 || isFlagSet(13)) {
          switch (menuSelections[13]) {
            case 0:
              changeState(28);
              break;
            case 1:
              // Entry 1 reloads the race (26), entry 3 goes to 27 with id cleared, and entry 4
              // goes back to state 0.
              switch (menuSelections[12]) {
                case 1:
                  changeState(26);
                  break;

                case 3:
                  changeState(27);
                  id = 0;
                  break;

                case 4:
                  changeState(0);
                  break;
              }
              break;
          }
        }
        drawHud(75, menuSelections[13] * 15 + 95, 88);
        drawCounters(-1, 2);
        break;

      case 47:
        drawGradientBackground(255, 255, 255, 41, 137, 204);
        mainSprite.drawPart(graphics, 120, 160, 51);
        if (raceResult != 1)
          mainSprite.drawPart(graphics, 120, 160, 52);
        creditsSprite.drawPart(graphics, 120, 160, 54);
        creditsSprite.drawPart(graphics, 120, 160, 56);
        creditsSprite.drawPart(graphics, 120, 160, 55);
        drawNumber(mainSprite, 210, 133, bestTime, 32);
        drawNumber(mainSprite, 177, 180, bestSpeed, 32);
        drawNumber(mainSprite, 210, 226, bestGrip, 32);
        if (isFlagSet(13)) {
          lastAction = gameState;
          if (carTier == 1) {
            // For carTier 1 below level 9 the player goes to the level menu (41). Sound slot 0 is
            // loaded first if it was dropped.
            if (levelIndex < 9) {
              changeState(41);
              if (soundData[0] == null)
                loadSound(0);
              playMusic(0, -1);
            } else {
              transitionTo(8, 12);
            }
          } else {
            transitionTo(8, 12);
          }
          clearFlags();
        }
        drawCounters(-1, 2);
        break;

      case 48:
        renderFrame();
        render();
        drawBackground();
        slotCounts[0] = 0;
        flagsA[0] = true;
        animateTransition(1638, 1, 2, 4);
        graphics.setClip(0, 0, 240, 320);
        drawSprite(startSprite, 120, 160, true);
        if (startSprite.finished) {
          // The start animation is parked on frame 10 before play. firstFrame is set so state 35
          // starts fresh.
          startSprite.setFrame(10);
          changeState(35);
          firstFrame = true;
        }
        break;

      case 41: {
        if (firstFrame) {
          firstFrame = false;
          playMusic(0, -1);
        }

        // This runs on every frame of the state. The bit ORs give the same masks when repeated.
        // For example levelIndex 3 sets earnedCars bit 8 and fires event 16. Level 1 also unlocks
        // car bit 2.
        if (raceResult == 1 && levelIndex < 6) {
          if (levelIndex == 1)
            unlockedCars = (byte) (unlockedCars | 2);
          earnedCars = (byte) (earnedCars | 1 << levelIndex);
          triggerEvent(levelIndex + 14 - 1);
          syncState(true);
        }
        if (carPending)
          triggerEvent(13);
        byte byte3 = menuSelections[14];
        // Two calls with different step arguments move the same selection. Only the second result
        // decides confirmation.
        cycleSelection(14, 4, 4, 3, 5);
        int selection = cycleSelection(14, 4, 1, 2, 5);
        // A new entry restarts the scrolling text from its start.
        if (byte3 != menuSelections[14])
          scrollOffset = 0;
        if (selection == -1 || isFlagSet(13)) {
          switch (menuSelections[14]) {
            case 0:
              changeState(46);
              break;
            case 2:
              changeState(42);
              break;
            case 3:
              transitionTo(8, 12);
              break;
            case 1:
              changeState(43);
              markerSprite.setFrame(5);
              selectSprite.setFrame(6);
              break;
          }
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
        drawCounters(-1, 2);
        mainSprite.drawPart(graphics, 120, 160, menuSelections[14]);
        break;
      }

      case 42:
        updateStageSelect();
        drawStageSelect();
        break;

      case 43:
        graphics.drawImage(backgroundImage, 0, 0, 0);
        drawBackground();
        if (garagePanel != 0) {
          // Panels 72 and 73 are drawn without the colored backing box.
          if (garagePanel != 72 && garagePanel != 73) {
            graphics.setColorRgb(187, 102, 170);
            graphics.setClip(31, 81, 177, 150);
            graphics.fillBox(31, 81, 177, 150);
          }
          mainSprite.drawPart(graphics, 120, 160, garagePanel);
          if (hintSprite.currentFrame != 8)
            hintSprite.setFrame(8);
          drawSprite(hintSprite, 120, 288, false);
        } else {
          if (lastSlot == -1)
            mainSprite.drawPart(graphics, 120, 160, 6);
          else if (lastSlot == 0)
            mainSprite.drawPart(graphics, 120, 160, 6);
          else
            mainSprite.drawPart(graphics, 120, 160, 5);
          if (lastSlot == -1) {
            mainSprite.drawPart(graphics, 120, 160, 44);
            drawSprite(garageCursor, 74, menuSelections[20] != 0 ? 173 : 142, false);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColorRgb(247, 255, 24);
            graphics.setFont(menuFont);
            if (menuSelections[20] == 0)
              graphics.drawString("\u66f4\u6362\u8f66\u8f86", 120, 318, 33);
            else
              graphics.drawString("\u8d2d\u4e70\u8f66\u8f86", 120, 318, 33);
          } else {
            // Frame 5 is the opening animation of the car view. When it finishes, the sprites
            // switch to frames 2 and 1 and the car details are drawn.
            if (!markerSprite.finished && markerSprite.currentFrame == 5) {
              drawSprite(selectSprite, 120, 160, false);
              drawSprite(markerSprite, 120, 160, false);
            } else {
              if (markerSprite.currentFrame == 5) {
                markerSprite.setFrame(2);
                selectSprite.setFrame(1);
              }
              markerSprite.drawPart(graphics, 120, 160, 83);
              markerSprite.drawPart(graphics, 120, 160, menuSelections[19] + 77);
              markerSprite.drawPart(graphics, 90, 201, 20);
              markerSprite.drawPart(graphics, 90, 219, 20);
              markerSprite.drawPart(graphics, 120, 160, menuSelections[19] + 84);
              graphics.setClip(0, 0, 240, 320);
              graphics.setColor(0xff0000);
              // stat bars of the selected car
              graphics.fillBox(105, 206, carBars[menuSelections[19] * 2], 5);
              graphics.fillBox(105, 224, carBars[menuSelections[19] * 2 + 1], 5);
              drawNumber(markerSprite, 137, 242, carStats[menuSelections[19]][2], 29);
              graphics.setClip(0, 0, 240, 320);
              drawNumber(markerSprite, 137, 259, carStats[menuSelections[19]][3], 29);
              graphics.setClip(0, 0, 240, 320);
              if (hintSprite.currentFrame != 8)
                hintSprite.setFrame(8);
              drawSprite(hintSprite, 120, 288, false);
              if (lastSlot == 1) {
                mainSprite.drawPart(graphics, 108, 80, 59);
                drawNumber(markerSprite, 143, 75, carStats[menuSelections[19]][4], 29);
                mainSprite.drawPart(graphics, 108, 304, 59);
                drawNumber(markerSprite, 148, 299, bestTime, 29);
              }
              // the car is neither unlocked nor earned
              if ((unlockedCars & 1 << menuSelections[19]) == 0 && (earnedCars & 1 << menuSelections[19]) == 0)
                markerSprite.drawPart(graphics, 120, 106, 7);
            }
            if (markerSprite.currentFrame != 5) {
              drawSprite(selectSprite, 120, 160, false);
              drawSprite(markerSprite, 120, 160, false);
            }
            graphics.setClip(0, 0, 240, 320);
            // The ticker moves 2 pixels per frame from x 230 to x -100, then wraps. That is 165
            // frames per pass.
            drawText(graphics, menuSelections[19] + 155, scrollOffset + 230, 171, 99, 20);
            if (showUnlock) {
              mainSprite.drawPart(graphics, 120, 160, 58);
              mainSprite.drawPart(graphics, 120, 149, menuSelections[19] + 60);
            }
            if ((scrollOffset -= 2) <= -330)
              scrollOffset = 0;
          }
          drawCounters(1, -1);
        }
        updateGarage();
        break;

      case 45:
        if (cycleSelection(18, 2, 2, 1, 5) == -1) {
          // Only entry 0 enables the option. Key 14 returns without changing it.
          optionEnabled = menuSelections[18] == 0;
          changeState(returnState);
        } else if (isFlagSet(14)) {
          changeState(returnState);
        }
        graphics.setColorRgb(187, 102, 170);
        graphics.setClip(31, 81, 177, 150);
        graphics.fillBox(31, 81, 177, 150);
        mainSprite.drawPart(graphics, 120, 160, 42);
        drawSprite(garageCursor, 87, menuSelections[18] != 0 ? 190 : 159, false);
        break;

      case 10: {
        if (firstFrame) {
          firstFrame = false;
          slotCounts[0] = soundSetting;
        }
        fillRect(0, 0, 0, 240, 320);
        drawText(graphics, 1, 120, 130, 12, 3);
        drawText(graphics, 3, 120, 160, 12, 3);
        drawText(graphics, 4, 120, 190, 12, 3);
        drawHud(87, slotCounts[0] != 0 ? 190 : 159, 67);
        drawCounters(-1, 2);
        flagsA[0] = false;
        int choice;
        // Keys 5 and 13 confirm only once animReady is set. Without it, up and down still move the
        // choice.
        if (animReady == true){
          if (currentFlags[5]<0 || currentFlags[13]<0)
           choice = 2;
          else if (currentFlags[1] < 0) {
            // Keys 1 and 2 move the choice up and down, wrapping between 0 and 1. A flag value
            // below zero is what triggers it here.
            if (slotCounts[0] == 0) {
              slotCounts[0] = 1;
            } else {
              slotCounts[0] = slotCounts[0] - 1;
            }
            flagsA[0] = true;
            choice = slotCounts[0];
          } else if (currentFlags[2] < 0) {
            if (slotCounts[0] == 1) {
              slotCounts[0] = 0;
            } else {
              slotCounts[0] = slotCounts[0] + 1;
            }
            flagsA[0] = true;
            choice = slotCounts[0];
          } else {
            choice = -1;
          }
        } else {
            
            if (currentFlags[1] < 0) {
              if (slotCounts[0] == 0) {
                slotCounts[0] = 1;
              } else {
                slotCounts[0] = slotCounts[0] - 1;
              }
              flagsA[0] = true;
              choice = slotCounts[0];
            } else if (currentFlags[2] < 0) {
              if (slotCounts[0] == 1) {
                slotCounts[0] = 0;
              } else {
                slotCounts[0] = slotCounts[0] + 1;
              }
              flagsA[0] = true;
              choice = slotCounts[0];
            } else {
              choice = -1;
            }
        }

        // Confirming stores the 0/1 choice as soundSetting, then loads and starts the title music.
        if (choice == 2) {
          soundSetting = slotCounts[0];
          changeState(11);
          loadSound(0);
          playMusic(0, -1);
        }
        break;
      }

      case 11:
            cursorSprite.drawPart(graphics, 120, 160, 11);

            cursorSprite.drawPartStep(graphics, 120, 160, animFrame, 5);
            fillRelativeRect(0, 0, 240, 320);

            // blinking prompt
            if ((totalTime & (long) 511) <= 255L)
            drawText(graphics, 0, 120, 310, 12, 3);
            if (anyFlagSet()) {
            transitionTo(8, 12);

            stopMusic();
            // Sound slot 0 is dropped on leaving. Later code reloads it when it sees null.
            soundData[0] = null;
            }
            // The intro animation stops at frame 11.
            if (animFrame < 11)
            animFrame++;
        break;

      case 8: {
        if (firstFrame) {
          releaseLevel();
          System.gc();
          loadStage = 0;
          firstFrame = false;
        }
        fillRect(0, 0, 0, 240, 320);
        drawTransition(28);
        System.gc();
        boolean loaded = false;
        // One step runs per frame and loadStage then goes up by one, so the steps run in number
        // order and not in case order. Steps 2, 9 and 10 step loadStage back to wait up to 12
        // frames, using enemyCount as the counter. Step 7 clears enemyCount between them.
        switch (loadStage) {
          case 3:
            levelBuffer = null;
            break;

          case 2:
            if (enemyCount < 12) {
              loadStage--;
              enemyCount++;
            }
            break;

          case 4:
            columnIndex = 0;
            break;

          case 5:
            releaseResources();
            break;

          case 7:
            enemyCount = 0;
            break;

          case 9:
            if (enemyCount < 12) {
              loadStage--;
              enemyCount++;
            } else
              enemyCount = 0;
            break;

          case 10:
            if (enemyCount < 12) {
              loadStage--;
              enemyCount++;
            } else
              enemyCount = 0;
            break;

          case 14:
            levelPack = new Sprite();
            levelPack.load("/sh");
            levelPack.loadFrames(0, 32);
            mainSprite = new Racer(-1, 22, -1, levelPack, true);
            break;
          case 12:
            cloudImage = new Sprite();
            cloudImage.load("/um");
            cloudImage.loadFrames(0, 32);
            cloudSprite = new Racer(-1, 13, -1, cloudImage, false);

            mmLoader = new Sprite();
            mmLoader.load("/mm");
            mmLoader.loadFrames(0, 32);
            mainSprite2 = new Racer(-1, 14, 2, mmLoader, true);
            optionAltSprite = new Racer(-1, 14, 0, mmLoader, true);
            optionCursor = new Racer(-1, 14, 1, mmLoader, true);
            break;

          case 19:
            Math.max(Math.max(Math.max(0, 12), 7), 16);
            break;

          case 22:
            loadSound(0);
            break;

          // Only step 28 ends loading. It skips the loadStage increment, so a leftover value does
          // not run the steps again.
          case 28:
            loaded = true;
            break;
          case 1:
            syncState(true);
            enemyCount = 0;
            break;
          case 11:
            for (int i = 0; i < stateColors.length; i++)
              stateColors[i] = blendColor(0xff0000, 0xffffff, i + 128);
            break;
        }
        if (loaded) {
          // every loading stage is done
          playMusic(0, -1);
          clearFlags();
          lastAction = 12;
          restartState();
          break;
        }
        loadStage++;
        // The stage number is kept as text for display.
        statusText = loadStage + "";
        break;
      }
      case 9:
        baseScale = 40;
        releaseLevel();
        restartState();
        break;
      case 33:
        switch (loadStage) {
          case 1:
            if (bgLoader != null) {
              bgLoader.release();
              bgLoader = null;
            }
            if (bgLoaderAlt != null) {
              bgLoaderAlt.release();
              bgLoaderAlt = null;
            }
            System.gc();
            break;

          case 28:
            menuSelections[2] = (byte) stageIndex;
            changeState(44);
            break;
        }
        // loadStage still goes up after changeState(44), so stage 28 is reached once per pass.
        loadStage++;
        drawTransition(28);
        break;

      case 49:
        pauseGame();
        //暂停游戏
        if (isFlagSet(6) || pauseItem >= 216 && isFlagSet(13)) {
          if (pauseItem < 216) {
            changeState(35);
          } else if (pauseItem == 226) {
            changeState(42);
          } else if (pauseItem == 216 || pauseItem == 221) {
            if (levelIndex == 1) {
              lastSlot = 0;
            } else {
              lastSlot = 1;
            }
            changeState(43);
          }
          pauseItem = 0;
          // Subtracting from now swaps lastTime between a duration and a start time. An elapsed
          // 30000 ms here becomes a start time of now minus 30000, so the paused time is left out.
          if (lastTime != 0L)
            lastTime = System.currentTimeMillis() - lastTime;
        }
        break;

      case 35:
        updateFrame();
        break;

      case 37: {
        GameGraphics h1;
        h1 = graphics;
        graphics.setColor(0xffffff);
        graphics.setClip(0, 42, 240, 320 - 42);
        // The play area below y 42 is drawn over before the frame is captured.
        clipRect(0, 42, 240, 320 - 42); //遮盖屏幕
        // The frame is rendered into logoImage, shifted so the image covers the bottom-centered
        // part of the screen. For a 200x100 image the shift is (-20, -220). It is shifted back
        // before the screen graphics are restored, because the translate applies to the image's
        // context.
        graphics = logoImage.getGraphics();
        graphics.translate(-(120 - (logoImage.getWidth() / 2)), -(320 - logoImage.getHeight()));
        renderFrame();
        graphics.translate(120 - (logoImage.getWidth() / 2), 320 - (logoImage.getHeight()));
        graphics = h1;

        grayscaleRequested = false;
        frameLock = false;
        changeState(35);
        break;
      }

      case 39:
        graphics.setColor(0);
        fillRelativeRect(0, 0, 240, 320);
        graphics.fillBox(0, 0, 240, 320);
        // bossHealth counts down in ticks here. When it runs out, the player goes back to the
        // saved point with crash state and shared effects cleared.
        bossHealth -= frameTicks;
        if (bossHealth < 0) {
          player.placeAt(player.savedX, player.savedY, player.savedZ, 0);
          cameraX2 = player.trackPosition;
          player.crashed = false;
          player.falling = false;
          player.crashTimer = 0;
          Racer.activeEffects = 0;
          Racer.targetIndex = -1;
          Racer.resetAll();
          restartState();
        }

        break;

      case 25:
        // With soundSetting above 0 and keepBuffer set on the first frame, the wait is 2048 ticks
        // (half a second). With soundSetting 0, countdown equals frameTicks and reaches 0 on this
        // same frame.
        if(soundSetting>0 ){
          if(firstFrame){
            if(keepBuffer){
              firstFrame = false;
              countdown = 2048;
          }
        }
      }else {
        countdown = frameTicks;
      }
        countdown -= frameTicks;
        if (countdown <= 0 ) {
          enemyCount = 0;
          transitionTo(9, 26);
        }
        break;

      case 51: {
        renderFrame();
        render();
        drawBackground();
        slotCounts[0] = 0;
        flagsA[0] = true;
        // levelIndex must index both playerSlotIndex and actorIndexTable, and the result must be a
        // valid animBanks index.
        int bank = actorIndexTable[levelIndex][playerSlotIndex[levelIndex]];
        animBanks[bank].reset();
        animBanks[bank].drawPart(graphics, 120, 160, 0);
        drawSprite(doneSprite, 120, 160, true);
        if (doneSprite.finished)
          changeState(35);
        break;
      }

      case 38: {
        // Phase 1 holds the timer at 0 while updateScene runs.
        if(introPhase!=1)
          introTimer += frameTicks;
        Racer.advanceAll(frameTicks);
        switch (introPhase) {
          case 0: {
            cameraX = 660;
            // camera eases in over the first 6144 ticks
            int falloff = 4096 - (introTimer << 12) / 6144;
            cameraX += (800 * (falloff * falloff >> 12)) >> 12;
            cameraX = Math.max(660, cameraX);
            player.mode = 0;
            // carTier 1 enters phase 1 with rivalValue taken from the level's stage data. Other
            // tiers skip to phase 2.
            if(introTimer > 6144 && carTier == 1){

              rivalValue = stageValue(levelIndex * 3 + 1);
              busyFlag = 0;
              introPhase++; 
              break;     
              } 
            else if (introTimer > 6144) {
              introPhase += 2;
            }
            break;
          }

          case 1:
            cameraX = 660;

            introTimer = 0;

            break;
          case 2:
            cameraX = 660;
            if (introTimer > 6144) {
              introTimer = 0;
              introPhase++;
            }
            break;

          case 3:
            cameraX = 660;
            // 2457 ticks is about 0.6 s. Phase 5 also waits for soundClipB to finish.
            if (introTimer > 2457) {
              introTimer = 0;
              introPhase++;
            }
            break;

          case 4:
            cameraX = 660;
            if (introTimer > 2457) {
              introTimer = 0;
              introPhase++;
            }
            break;

          case 5:
            cameraX = 660;
            if (introTimer > 2457 && soundClipB.finished) {
              introTimer = 0;
              introPhase++;
            }
            break;
          case 6:
            player.mode = 1;
            if (introTimer > 2457) {
              introTimer = 0;
              introPhase++;
            }
            break;
          case 7:
            player.speed = 0;
            Racer.finishIntro();
            changeState(35);
            // The intro ends with speed zeroed and the below-limit event bit raised.
            eventFlags |= 0x40000;
            break;
        }
        renderFrame();
        render();
        if (introPhase == 1)
          updateScene();
        if (introPhase > 1) {
          drawTrack();
          soundClipB.update();
          soundClipB.draw(graphics);
          if (35 == gameState)
            effectLoader.update();
        }
        int previousSpeed = player.speed;
        int topSpeed = player.speedLimits[1];
        // speed moves toward 150% of the limit while a key is held, else toward 0
        if (currentFlags[5] > 0 || currentFlags[1] > 0) {
          // A flag value of 1 spawns the effect once. Higher values keep accelerating without it.
          if (currentFlags[5] == 1 || currentFlags[1] == 1) {
            Racer.spawnEffect(14, 4096, false, 10);
          }
          player.accelerate(frameTicks);
          // Each frame closes min(3 * frameTicks, 4096) / 4096 of the gap to 150% of
          // speedLimits[1]. With frameTicks 204, speed 0 and a limit of 100, speed gains 612 * 150
          // >> 12 = 22. The cap at 4096 means a long frame lands on the target and does not pass
          // it.
          player.speed += (Math.min(Math.max(frameTicks * 3, 0), 4096) * ((topSpeed * 150 / 100 - player.speed)) >> 12);
        } else {
          player.speed += (Math.min(Math.max(frameTicks * 3, 0), 4096) * (-player.speed) >> 12);
        }

        // Crossing the limit upward sets bit 0x20000. Falling back under it sets 0x40000.
        if (previousSpeed < topSpeed && player.speed >= topSpeed)
          eventFlags |= 0x20000;
        else if (previousSpeed >= topSpeed && player.speed < topSpeed)
          eventFlags |= 0x40000;
        break;
      }

    }
    System.currentTimeMillis();
    // Flag value 1 on key 12 turns the overlay off. Nothing in this method turns it back on.
    if (currentFlags[12] == 1)
      showFps = false;
    if (showFps) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColorRgb(0, 0, 0);
      int screenHeight = graphics.getTarget().getHeight();
      graphics.fillBox(0, 0, 240, screenHeight);
      graphics.setColorRgb(255, 255, 255);
      // A zero delta is replaced with 2 so the division cannot fail, and the overlay then shows
      // 500 fps.
      int delta = frameDelta == 0 ? 2 : frameDelta;
      System.gc();
      graphics.drawString("fps:" + (1000 / (delta)) + " mem:"
          + Runtime.getRuntime().freeMemory() / 1024L, 1, 0, 20);
    }
    advanceFlags();
    // Fast forward lasts one frame. keepBuffer takes isLoaded from this frame and isLoaded is
    // cleared, so keepBuffer is true only on the frame after isLoaded was set.
    fastForward = false;
    keepBuffer = isLoaded;
    isLoaded = false;
    return;
  }

}
