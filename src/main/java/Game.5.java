import com.game.engine.ui.Font;
import com.game.engine.ui.Graphics;
import com.game.engine.ui.Image;
import java.io.IOException;

public final class Game extends com.game.engine.ui.GameCanvas
    implements Runnable {

    static int lastSlot;
    static int carPrices[];

    static boolean demoMode;
    static int animFrame;
    static int dialogCode;
    static int gameState;
    static int levelIndex;
    static int carTier;
    static int bestTime;
    static int bonusCounter;
    static byte ownedCars;
    static int shopTicks;

    static byte menuSelection[];

    static final int carStats[][];

    private static void resetSlots() {
        for (int i = 0; i < 10; i++) {
            slotCounts[i] = 0;
            slotFlags[i] = false;
        }

        animReady = true;
    }

    private static void drawIntro() {
        graphics.setClip(0, 0, 240, 320);
        backdrop.drawFrame(graphics, 120, 160, 106);
        if (buttonSprite.id != 7) {
            buttonSprite.setAnimation(7);
        }
        drawSprite(buttonSprite, 180, 125, false);
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < 5; i += 1) {
            // Text ids run from animFrame to animFrame + 4, drawn at y 120, 135, ... 180.
            drawText(graphics,animFrame + i , 30, 120 + i * 15, 99, 20);
        }
        if (animFrame == 216 || animFrame == 221) {
            markerSprite.drawFrame(graphics, 120, 106, 41);
            // levelIndex 1 gives frame 78.
            markerSprite.drawFrame(graphics, 120, 106, levelIndex + 78 - 1);
        }
    }

    private static void updateMenu()
            throws IOException {
        if (playMode == 1 || demoMode) {
            int selected = cycleSelection(21, 2, 2, 1, 5);
            graphics.setColor(187, 102, 170);
            graphics.setClip(31, 81, 177, 150);
            graphics.fillRect(31, 81, 177, 150);
            mainSprite.drawFrame(graphics, 120, 160, 43);
            graphics.setColor(238, 238, 68);
            graphics.setClip(31, 81, 177, 150);
            graphics.setFont(dialogFrame);
            if (menuSelection[21] == 0) {
                graphics.drawString("\u5347\u7ea7\u3001\u79ef\u7d2f\u91d1\u5e01", 120, 221, 33);
            } else {
                // The second hint appears only when the chosen car's index is below levelIndex and
                // levelIndex is under 6.
                if (menuSelection[21] == 1 && bonusCounter < levelIndex && levelIndex < 6) {
                    graphics.drawString("\u5efa\u8bae\u6362\u66f4\u597d\u7684\u8f66", 120, 221, 33);
                }
            }
            drawSprite(buttonSprite2, 74, menuSelection[21] == 0 ? 142 : 173, false);
            // Confirmation is either -1 from cycleSelection or flag 13.
            if (selected == -1 || isFlagSet(13)) {
                if (menuSelection[21] == 1) {
                    if (carTier == 1) {
                        updateScoreLevel();
                        if (levelIndex > 8) {
                            switchState(8, 12);
                        } else {
                            changeState(6);
                            demoMode = false;
                        }
                    } else {
                        switchState(8, 12);
                    }
                } else {
                    // This lowers levelIndex by one. Loading step 5 raises it again while playMode
                    // is 1 or demoMode is set.
                    levelIndex--;
                    updateScoreLevel();
                    changeState(6);
                    demoMode = true;
                }
                syncState(true);
            }
        } else {
            updateScoreLevel();
            changeState(6);
            if (soundData[0] == null) {
                loadSound(0);
            }
            playMusic(0, -1);
        }
        if (isFlagSet(14)) {
            lastAction = gameState;
            changeState(41);
            clearFlags();
        }
        drawCounters(1, 2);
    }

    private static void drawBackground() {
        graphics.setClip(0, 0, 240, 320);
        // The same first 240x32 block of levelBuffer is drawn as 10 bands, filling 320 rows.
        // levelBuffer needs at least 7680 entries.
        for (int i = 0; i < 10; i++) {
            graphics.drawRGB(levelBuffer, 0, 240, 0, i * 32, 240, 32, true);
        }
    }

    private static void updateShop() throws IOException {
        if (firstFrame) {
            shopTicks = 0;
            firstFrame = false;
        }
        // selectionDone stays false unless this call confirms a car or backs out with flag 14.
        selectionDone = false;
        if (lastSlot == -1) {
            if (cycleSelection(20, 2, 2, 1, 5) == -1) {
                lastSlot = menuSelection[20];
            }
        } else if (lastSlot == 0) {
            // While a car is pending confirmation, the cursor is frozen. pick is 0 rather than -1,
            // so the choice cannot be re-made.
            int pick = !carPending ? cycleSelection(19, 6, 4, 3, 5) : 0;
            // only owned cars can be selected: skip the others in the direction of movement
            if (isFlagSet(3) && (ownedCars & 1 << menuSelection[19]) == 0) {
                while ((ownedCars & 1 << menuSelection[19]) == 0) {
                    menuSelection[19] -= 1;
                    if (menuSelection[19] < 0) {
                        menuSelection[19] = 5;
                    }
                }
            }
            while ((ownedCars & 1 << menuSelection[19]) == 0) {
                menuSelection[19] += 1;
                if (menuSelection[19] >= 6) {
                    menuSelection[19] = 0;
                }
            }
            if (isFlagSet(5) && carPending) {
                carPending = false;
                System.out.println("\u9009\u62e9\u8f66\u8f86ok");
                markerSprite.setAnimation(5);
                selectSprite.setAnimation(6);
                lastSlot = -1;
                selectionDone = true;
                clearFlags();
                return;
            } else {
                // A result of -1 from cycleSelection is treated as confirmation, the same as in
                // the menu.
                if ((ownedCars & 1 << menuSelection[19]) != 0 && pick == -1) {
                    bonusCounter = menuSelection[19];
                    // Column 3 of carStats is the car's slot count (1..4). Column 4 is its price.
                    carCapacity = carStats[bonusCounter][3];
                    carPending = true;
                }
            }
        } else {
            int pick = cycleSelection(19, 6, 4, 3, 5);
            // every car is already owned
            if (ownedCars == 63) {
                dialogCode = 73;
            }
            // This early return also stops the two skip loops below from running when all six low
            // bits are set, since they would never find an unowned car.
            if (dialogCode != 0) {
                if (isFlagSet(5)) {
                    dialogCode = 0;
                    lastSlot = -1;
                    clearFlags();
                }
                return;
            }
            // only cars not yet owned can be bought: skip the owned ones
            if (isFlagSet(3) && (ownedCars & 1 << menuSelection[19]) != 0) {
                // This mirrors the owned-car case: step backwards while flag 3 is set, otherwise
                // forwards, and wrap from 0 to 5 or from 6 to 0.
                while ((ownedCars & 1 << menuSelection[19]) != 0) {
                    menuSelection[19] -= 1;
                    if (menuSelection[19] < 0) {
                        menuSelection[19] = 5;
                    }
                }
            }
            while ((ownedCars & 1 << menuSelection[19]) != 0) {
                menuSelection[19] += 1;
                if (menuSelection[19] >= 6) {
                    menuSelection[19] = 0;
                }
            }
            if ((ownedCars & 1 << menuSelection[19]) == 0 && (unlockedCars & 1 << menuSelection[19]) != 0 && pick == -1) {
                changeState(45);
            }
            if ((ownedCars & 1 << menuSelection[19]) == 0 && (unlockedCars & 1 << menuSelection[19]) == 0 && pick == -1) {
                dialogCode = 72;
                clearFlags();
            }
            if (autoMode) {
                System.out.println("已购买");
                autoMode = false;
                // bestTime is spent as the balance. A purchase sets the car's bit so it is skipped
                // from then on.
                if (bestTime >= carStats[menuSelection[19]][4]) {
                    bestTime -= carStats[menuSelection[19]][4];
                    ownedCars |= 1 << menuSelection[19];
                    syncState(true);
                    dialogCode = 47;
                    clearFlags();
                } else {
                    dialogCode = 45;
                    clearFlags();
                }
            }
        }
        if (isFlagSet(14)) {
            // From the top choice, flag 14 leaves the shop. From a car list, it only returns to
            // the top choice and restores marker and select animations 5 and 6.
            if (lastSlot == -1) {
                lastAction = gameState;
                changeState(41);
                if (soundData[0] == null) {
                    loadSound(0);
                }
                playMusic(0, -1);
                clearFlags();
            } else {
                clearFlags();
                lastSlot = -1;
                markerSprite.setAnimation(5);
                selectSprite.setAnimation(6);
            }
            carPending = false;
            selectionDone = true;
        }
    }

    private static void updateSlots()
            throws IOException {
        // An open dialog blocks slot buying until flag 5 or 14 dismisses it.
        if (dialogCode != 0) {
            if (isFlagSet(5) || isFlagSet(14)) {
                dialogCode = 0;
                clearFlags();
            }
        } else {
            if (cycleSelection(16, 7, 2, 1, 5) == -1) {
                changeState(45);
            }
            // slotCount must be 1..4, or slotItems[slotCount - 1] falls outside the array.
            slotCount = carStats[bonusCounter][3];
            // clear the slots the current car does not have
            for (int i = 0; i < 4 - slotCount; i++) {
                slotItems[3 - i] = 0;
            }
            if (autoMode) {
                // A buy is attempted only while the car's last slot is empty. The item goes into
                // the first empty slot, and break stops after one purchase.
                if (slotItems[slotCount - 1] == 0) {
                    for (int i = 0; i < slotCount; i++) {
                        if (slotItems[i] == 0) {
                            if (bestTime >= carPrices[menuSelection[16]]) {
                                buttonPressed[i] = true;
                                // This maps item index to the stored id. Indices 0, 1 and 3 fall
                                // to the default, giving 10, 11 and 13.
                                switch (menuSelection[16]) {
                                    case 2:
                                        slotItems[i] = 17;
                                        break;
                                    case 4:
                                        slotItems[i] = 20;
                                        break;
                                    case 5:
                                        slotItems[i] = 14;
                                        break;
                                    case 6:
                                        slotItems[i] = 19;
                                        break;
                                    default:
                                        slotItems[i] = menuSelection[16] + 10;
                                        break;
                                }
                                buyIndex = 0;
                                dialogCode = 47;
                                bestTime -= carPrices[menuSelection[16]];
                                break;
                            } else {
                                dialogCode = 45;
                                clearFlags();
                            }
                        }
                    }
                } else {
                    dialogCode = 46;
                }
                autoMode = false;
            }
            if (isFlagSet(14)) {
                lastAction = gameState;
                changeState(41);
                if (soundData[0] == null) {
                    loadSound(0);
                }
                playMusic(0, -1);
                clearFlags();
            }
        }
    }

    private static void drawShop() {
        int itemWidth;
        int slot;
        if (dialogCode != 0) {
            Game.graphics.setColor(187, 102, 170);
            Game.graphics.setClip(31, 81, 177, 150);
            Game.graphics.fillRect(31, 81, 177, 150);
            Game.mainSprite.drawFrame(Game.graphics, 120, 160, dialogCode);
            if (buttonSprite.id != 8) {
                buttonSprite.setAnimation(8);
            }
            drawSprite(buttonSprite, 120, 214, false);
        } else {
            Game.graphics.drawImage(backgroundImage, 0, 0, 0);
            drawBackground();
            Game.mainSprite.drawFrame(Game.graphics, 120, 160, 4);
            Game.mainSprite.drawFrame(Game.graphics, 120, 160, 7);
            Game.mainSprite.drawFrame(Game.graphics, 120, 160, 15);
            // keep the selected item within the two visible rows
            if (menuSelection[16] - Game.scrollTop == 6) {
                Game.scrollTop = menuSelection[16] - 1;
            } else if (menuSelection[16] > Game.scrollTop + 1) {
                Game.scrollTop = Math.max(1, Game.scrollTop + 1);
            } else if (menuSelection[16] < Game.scrollTop) {
                Game.scrollTop = menuSelection[16];
            }
            Game.mainSprite.drawFrame(Game.graphics, 120, 220, 15);
            Game.mainSprite.drawFrame(Game.graphics, 120, 160, 66);
            drawSprite(headerSprite, 120, 160, false);
            slot = Game.scrollTop;
            while (slot < Game.scrollTop + 2) {
                if (slot == menuSelection[16]) {
                    Game.mainSprite.drawFrame(Game.graphics, 120, (slot - Game.scrollTop) * 60 + 160, 10);
                }
                // A row index of 7 reuses item 0's frame and price.
                Game.mainSprite.drawFrame(Game.graphics, 120, (slot - Game.scrollTop) * 60 + 160, (slot == 7 ? 0 : slot) + 16);
                drawNumber(Game.mainSprite,66, (slot - Game.scrollTop) * 60 + 168, carPrices[slot == 7 ? 0 : slot], 32);
                for (int k = 0; k < 3; k++) {
                    Game.graphics.setClip(0, 0, 240, 320);
                    // Each item owns three consecutive text ids starting at 134 + slot * 3. Item 0
                    // uses 134..136 and item 1 uses 137..139.
                    drawText(Game.graphics, k + 134 + slot * 3, 77, k * 15 + 134 + (slot - Game.scrollTop) * 60,  99, 20);
                }
                slot += 1;
            }
            Game.mainSprite.drawFrame(Game.graphics, 108, 304, 59);
            drawNumber(Game.mainSprite,143, 304, bestTime, 32);
            itemWidth = Game.mainSprite.spriteSheet.frameWidth(127);
            for (int i = 0; i < 4; i++) {
                Game.mainSprite.drawModule(Game.graphics, i * itemWidth + 97, 41, 127);
                // All four slot frames are drawn. Slots the car lacks get marker frame 7 instead
                // of an icon.
                if (i < slotCount) {
                    if (slotItems[i] != 0) {
                        propIcons.drawFrame(Game.graphics, i * itemWidth + 113, 58, slotItems[i]);
                    }
                } else {
                    markerSprite.drawFrame(Game.graphics, i * itemWidth + 97 + 16, 61, 7);
                }
            }
            drawCounters(1, -1);
        }
    }

    // loads the shop resources one step per call; returns false once done
    private static boolean advanceState() {
        boolean keepGoing = true;
        switch (loadStep) {
            case 0:
                // Step 0 releases the previous images before the new packs are loaded in later
                // steps, then requests collection.
                clearBuyState();
                for (int i = 0; i < 4; i++) {
                    buttonPressed[i] = false;
                    slotItems[i] = 0;
                }
                for (int i = 0; i < 15; i++) {
                    if (buttonGroupA[i] != null) {
                        buttonGroupA[i].release();
                        buttonGroupA[i] = null;
                    }
                }

                // bgPack is released here and rebuilt from "/prop" in step 3, so nothing may draw
                // propIcons in between.
                bgImages.release();
                bgPack.release();
                System.gc();
                break;
            case 1:
                levelPack = new Sprite();
                levelPack.load("/sh");
                levelPack.buildImages(0, 0);
                mainSprite = new Racer(-1, 22, -1, levelPack, true);
                headerSprite = new Racer(-1, 22, 3, levelPack, true);
                creditsSprite = new Racer(-1, 22, -1, levelPack, true);
                break;
            case 2:
                loadImage("/shbg");
                break;
            case 3:
                bgPack = new Sprite();
                bgPack.load("/prop");
                bgPack.buildImages(0, 3);
                propIcons = new Racer(-1, 21, 0, bgPack, true);
                break;
            case 4:
                cloudImage = new Sprite();
                cloudImage.load("/um");
                cloudImage.buildImages(0, 0);
                markerSprite = new Racer(-1, 13, 5, cloudImage, true);
                selectSprite = new Racer(-1, 13, 6, cloudImage, true);
                // buttonSprite2 is built from levelPack, so this step has to follow step 1.
                buttonSprite2 = new Racer(-1, 22, 4, levelPack, true);
                initColorTable(6);
                System.gc();
                break;
            case 5:
                // levelIndex is capped at 9. The menu sends levelIndex above 8 to state 8.
                if ((playMode == 1 || demoMode) && levelIndex < 9) {
                    levelIndex++;
                }
                syncState(true);
                updateScoreLevel();
                break;
        }
        if (++loadStep > 5) {
            changeState(47);
            keepGoing = false;
        }
        return keepGoing;
    }

    static Sprite cloudImage;
    static Sprite bgImages;
    static Sprite[] buttonGroupA;
    static Racer propIcons;
    static Racer backdrop;
    static Racer buttonSprite;
    static Sprite bgPack;
    static Sprite levelPack;
    static Racer mainSprite;
    static Racer headerSprite;
    static Racer markerSprite;
    static Racer selectSprite;
    static Racer buttonSprite2;
    static Racer creditsSprite;
    static int lastAction;
    static boolean firstFrame;
    static Image backgroundImage;
    static int[] slotCounts;
    static boolean animReady;
    static boolean[] slotFlags;
    static int[] levelBuffer;
    static byte[][] soundData;
    static int frameCount;
    static int tickCount;
    static Font dialogFrame;
    static boolean[] buttonPressed;
    static int[] slotItems;
    static int buyIndex;
    static int carCapacity;
    static Graphics graphics;
    static int playMode;
    static int scrollTop;
    static byte unlockedCars;
    static int loadStep;
    static int slotCount;
    static boolean selectionDone;
    static boolean carPending;
    static boolean autoMode;
}
