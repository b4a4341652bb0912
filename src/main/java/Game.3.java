import com.game.engine.ui.BaseCanvas;
import com.game.engine.ui.Surface;

public final class Game extends BaseCanvas implements Runnable {
    static Racer[]    animBanks;
    static Racer      cursorSprite;
    static Racer      iconI;
    static Racer      player;

    static int        fuelLimit;
    static int        fuelMax;
    static int        cursorRow;
    static int        gameState;
    static boolean    firstFrame;
    static boolean    bannerDone;
    static boolean    animationsLoaded;

    static int        bonusPoints;
    static int        bannerStep;
    static int        alertState;
    static int        mode;
    static int        frameCount;
    static int        stageIndexCopy;
    static int        activeActorCount;

    static Racer[]    wreckAnims;

    static final int[] bonusPartIndex;

    static final int[][] actorIndexTable;
    static final int[] playerSlotIndex;

    static int stateValue;

    static Surface     graphics;

    static Racer[]    cars;

    static int messageTimer;

    static final int[][] frameParams;
    static int drawFlags;
    static int frameCounter;
    static int busyFlag;
    static int levelIndex;

    private static void render() {
        scrollView(0, 0);
        fillRelativeRect(0, 0, 240, 320);
        if (firstFrame) {
            drawFlags = 6;
            fuelMax = fuelLimit;
            cursorRow = fuelMax;
            firstFrame = false;
        }
        if (alertState == 1 || alertState == 2 || busyFlag == 1)
            drawFlags = 6;
        // Any dead car forces a redraw. If its wreck animation has finished, only the markers (4)
        // are redrawn; otherwise both the header and the markers (6) are.
        for (int index = 0; index < activeActorCount; ++index) {
            if (cars[index].life <= 0) {
                if (wreckAnims[index].finished)
                    drawFlags |= 4;
                else
                    drawFlags |= 6;
                break;
            }
        }
        // Bit 2: redraw the portrait header, bit 4: redraw the wreck markers
        if ((drawFlags & 2) != 0) {
            cursorSprite.drawFrame(graphics, 120, 160, 0);
            if (mode == 1) {
                animBanks[bonusPartIndex[levelIndex]].setClip(3, 4, 35, 30);
                animBanks[bonusPartIndex[levelIndex]].drawFrame(graphics, 20, 19, 0);
            }
            for (int index = 0; index < activeActorCount; ++index) {
                int slot = index + 1;
                // Picks the table column for each slot. With 5 actors, order 1,3,5,7,9 gives
                // columns 1,3,0,2,4. With 3 actors, order 0,2,4 gives columns 0,2,1.
                int order = activeActorCount == 5 ? index * 2 + 1 : index * 2;
                int column = activeActorCount == 5 ? order % 5 : order % 3;
                int bank = actorIndexTable[levelIndex][column];
                // Slot x positions: slot 1 is 55 and slot 2 is 90. With 3 actors, slot 3 is 186.
                // With 5 actors, slots 3–5 are 151, 186 and 221.
                int left = 20 + slot % 3 * 35;
                if (slot < 3 || activeActorCount != 3) {
                    if (slot >= 3)
                        left += 131;
                } else {
                    left += 166;
                }
                int top = 4;
                // The clip starts 17 px left of the anchor, so the 35 px window is centred on the
                // portrait.
                animBanks[bank].setClip(left - 17, top, 35, 30);
                animBanks[bank].drawFrame(graphics, left, 19, 0);
                animBanks[bank].resetClip();
            }
            graphics.setClip(0, 0, 240, 42);
            fillRect(11189196, 0, 0, 240, 3);
            fillRect(11189196, 0, 34, 240, 8);
            fillRect(11189196, 108, 1, 30, 40);
            fillRect(11189196, 0, 0, 3, 35);
            fillRect(11189196, 237, 0, 3, 35);
            graphics.setColor(6710937);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawLine(3, 1, '\u006c', 1);
            graphics.drawLine(3, 1, 3, '"');
            graphics.drawLine('\u0088', 1, 237, 1);
            graphics.drawLine(237, 1, 237, '"');
            graphics.drawLine('m', 3, 109, '"');
            graphics.drawLine(136, 3, 136, '"');
            graphics.setColor(3351108);
            graphics.drawLine(3, 2, 108, 2);
            graphics.drawLine(4, 1, 4, '"');
            graphics.drawLine('\u0088', 2, 237, 2);
            graphics.drawLine('\u00ec', 1, 236, '"');
            graphics.drawLine(108, 3, 108, '"');
            graphics.drawLine(137, 3, 137, '"');
        }
        cursorSprite.drawModule(graphics, 5, 35, 134);
        graphics.setColor(16711680);
        // Life is scaled to a 30 px bar, so 50 of 100 gives 15. maxLife must be nonzero.
        int barWidth = player.life * 30 / player.maxLife;
        graphics.fillArea(6, 36, barWidth, 5);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16711680);
        int left;
        int top;
        for (int index = 0; index < activeActorCount; ++index) {
            int base = activeActorCount == 5 ? 20 : 37;
            base += 5;
            base += index * 17;
            int shift = 0;
            // Bars alternate across the divide. With 5 actors even indices shift right; with 3
            // actors odd indices do.
            if (index % 2 != (activeActorCount == 5 ? 1 : 0))
                shift = 113;
            left = base + shift;
            top = 35;
            cursorSprite.drawModule(graphics, left, top, 134);
            left = left + 1;
            barWidth = cars[index].life * 30 / cars[index].maxLife;
            graphics.fillArea(left, 36, barWidth, 5);
        }
        graphics.setClip(0, 0, 240, 320);
        cursorSprite.drawModule(graphics, 108, 15, 135);
        if ((drawFlags & 4) != 0) {
            for (int index = 0; index < activeActorCount; ++index) {
                Racer wreck;
                if (cars[index].life <= 0) {
                    wreck = wreckAnims[index];
                    int base = activeActorCount == 5 ? 20 : 37;
                    base += index * 17;
                    int shift = 20;
                    if (index % 2 != (activeActorCount == 5 ? 1 : 0))
                        shift = 132;
                    left = base + shift;
                    top = 18;
                    drawSprite(wreck, left, top, false);
                }
                // A car is only deactivated here, once its wreck animation has finished and the
                // marker block ran.
                if (wreckAnims[index].finished && cars[index].active)
                    cars[index].active = false;
            }
        }
        if (alertState == 1) {
            if (iconI.id != 5)
                iconI.setFrame(5);
            Racer icon = iconI;
            int base = activeActorCount == 5 ? 20 : 37;
            // The alert icon uses the same slot layout as the wreck markers, at the player's slot.
            int slotLeft = base + playerSlotIndex[levelIndex] * 17;
            int shift = 20;
            if (playerSlotIndex[levelIndex] % 2 != (activeActorCount == 5 ? 1 : 0))
                shift = 132;
            left = slotLeft + shift;
            top = 18;
            drawSprite(icon, left, top, false);
        } else if (iconI.id != 3) {
            iconI.setFrame(3);
        }
        drawFlags = 6;
        if (player.trackLap > 0 && player.trackLap < 6)
            cursorSprite.drawFrame(graphics, 220, 65, 40 + player.trackLap);
        if (gameState == 35)
            cursorSprite.drawAnchored(graphics, 31, 278, 37 - bannerStep, 4);
        cursorSprite.drawAnchored(graphics, 26, 298, 1, 4);
        drawNumber(cursorSprite, 54, 298, bonusPoints, 10);
        int wreckedIndex = -1;
        for (int index = 0; index < activeActorCount; ++index) {
            if (cars[index].life == 0 && !wreckAnims[index].finished) {
                wreckedIndex = index;
                break;
            }
        }
        if (messageTimer >= 0 && wreckedIndex != -1) {
            Racer sprite = cursorSprite;
            Surface surface = graphics;
            int offset = messageTimer;
            // Clamped at 140, so one frame slides from −20 and the other from 260 until both stop
            // at 120.
            if (messageTimer > 140)
                offset = 140;
            left = offset - 20;
            sprite.drawFrame(surface, left, 160, 72 + actorIndexTable[levelIndex][wreckedIndex]);
            sprite = cursorSprite;
            surface = graphics;
            offset = messageTimer;
            if (messageTimer > 140)
                offset = 140;
            left = 260 - offset;
            top = 160;
            sprite.drawFrame(surface, left, top, 120);
        }
        // After passing 350 the timer parks at −1. It stays there, since only values of 0 or more
        // advance.
        if (messageTimer > 350)
            messageTimer = -1;
        if (messageTimer >= 0)
            messageTimer += 8;
        int speed = player.forwardSpeed;
        int factor;
        if (speed != 0) {
            if (animationsLoaded)
                factor = 36;
            else
                factor = 22;
            // Fixed-point scaling: the whole product is shifted right 12 bits after dividing by
            // 10. For example, 4096 × 36 / 10 = 14745, and shifted right 12 bits that gives 3.
            // With a factor of 22 it gives 9011, which becomes 2.
            speed = speed * factor / 10 >> 12;
        }
        // The divisor frameParams[stageIndexCopy][3] must be nonzero, or this throws
        // ArithmeticException.
        speed = speed * 16 / frameParams[stageIndexCopy][3];
        ++frameCounter;
        // frameCounter cycles from 0 up to the derived speed, then wraps.
        if (frameCounter > speed)
            frameCounter = 0;
        if (gameState == 35 && !bannerDone)
            cursorSprite.drawFrame(graphics, 0, 320, 112);
        // Cleared so the next frame redraws only when the checks above set the bits again.
        drawFlags = 0;
    }

}
