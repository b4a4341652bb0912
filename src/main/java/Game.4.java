import com.game.engine.ui.GameImage;
import com.game.engine.ui.GraphicsContext;

public final class Game extends com.game.engine.ui.BaseCanvas implements Runnable
{

    static Racer[] animBanks;
    static Racer itemIcon;
    static Racer backdrop;
    static Racer buttonSprite;
    static Racer hintIcon;
    static Racer slotIcon;
    static Racer cursorIcon;
    static Racer confirmButton;
    static Racer popupImage;
    static Racer player;
    static int focalLength;
    static int cameraX;
    static int cameraDepth;
    static int trackAngle;
    static int currentState;
    static GameImage logo;
    static int[] curveOffsets;
    static int[] entityY;
    static byte[] entityType;
    static byte[] frameCountTable;
    static short[][][] animFrames;
    static int[] animDelays;
    static int[][] segmentFGColors;
    static byte[] barFlags;
    static short[] sectionFlags;
    static byte[] dataBytes;
    static short[] decorationIds;
    static short[] edgeIndex;
    static int[] segmentIds;
    static int heading;
    static int deltaY;
    static int cameraZ;
    static int cameraX2;
    static int viewHeight;
    static int horizonY;
    static GameImage backgroundFar;
    static GameImage backgroundNear;
    static int farScrollX;
    static int farBackgroundY;
    static int nearScrollX;
    static int nearBackgroundY;
    static int centerX;
    static GameImage[][] roadStripes;
    static byte laneDivisions;
    static short[] stripeInsets;
    static boolean effectsHidden;
    static int[] rowX;
    static int[] rowDepth;
    static int[] rowY;
    static int[] rowDirX;
    static int[] rowDirZ;
    static int[] rowDirY;
    static int[] rowScale;
    static int[] topEdge;
    static int[] xEdge;
    static int[] widthEdge;
    static short[] rowLeft;
    static short[] queueCounts;
    static Racer[][] rowSprites;
    static short[] rowRight;
    static int drawnTop;
    static int[] rowScreenX;
    static int[] rowScreenY;
    static int[] rowWidth;
    static int[] colorTable;
    static short[] bannerWidths;
    static short[] bannerHeights;
    static short[] sineTable;
    static int frameTick;
    static int activeActorCount;
    static boolean[] buttonPressed;
    static int[] buyOffer;
    static boolean inputLocked;
    static int buttonTime;
    static final int[][] actorIndexTable;
    static int buyIndex_field;
    static int carCapacity;
    static Racer[] trackObjects;
    static GraphicsContext graphics_field;
    static int frameCounter;
    static int[] config;
    static Racer[] cars;
    static int[][] speedLines;
    static int streakSkew;
    static int[] colorPalette;
    static final int[] presetValues;
    static int clipOffsetX;
    static int[] sparkPoints;
    static int[][] sparkPatterns;
    static int flags;
    static int pointFlashTime;
    static int levelProgress;


    // main game renderer
    private static void renderFrame()
    {
        int roadWidth = config[8] << 1;
        int segment = deltaY;
        int angle = trackAngle;
        int turn = entityY[segment] - heading;
        int x = -cameraX2;
        int z = -cameraZ;
        int baseY = -cameraX;
        // sineTable holds a full turn in 2048 entries (hence & 0x7ff) in 4.12 fixed point, and 512
        // - a gives the cosine. playerLift is the player's lane offset scaled by the cosine at the
        // player's segment.
        int playerLift = player.laneOffset * sineTable[512 - (entityY[player.trackSegment] - heading) & 0x7ff] >> 12;
        // When the player is on a different segment from the camera, the camera segment's cosine,
        // scaled to at most 1024, is added to the lift before the view height.
        int y = baseY - ((player.trackSegment != deltaY
                ? playerLift + (sineTable[512 - (entityY[deltaY] - heading) & 0x7ff] << 10 >> 12)
                : playerLift) + viewHeight);
        int row = 0;
        int dz = 0;
        int nextEdgeX = 0;
        int nextZ = 0;
        int nextY = 0;

        // --- project the 8 visible road rows ---
        while(row < 8)
        {
            rowLeft[row] = 0;
            rowRight[row] = 0;
            // These counts are cleared every frame before sprites are queued further down. The
            // scenery pass draws queueCounts[r] entries of rowSprites[r].
            queueCounts[row] = 0;
            int dx = -sineTable[512 - angle & 0x7ff];
            dz = sineTable[angle & 0x7ff] * sineTable[turn & 0x7ff] >> 12;
            short dy = sineTable[512 - turn & 0x7ff];
            segmentIds[row] = segment;
            rowX[row] = x;
            rowDepth[row] = z;
            rowY[row] = y;
            rowDirX[row] = dx;
            rowDirZ[row] = dz;
            rowDirY[row] = dy;
            int edgeX = x - config[8];
            // Each row advances a quarter of its segment's direction vector. rowX, rowDepth and
            // rowY keep the row's near end, and after the loop index 8 receives the far end of row
            // 7.
            x += dx >> 2;
            nextZ = z + (dz >> 2);
            nextY = (dy >> 2) + y;
            nextEdgeX = x - config[8];
            rowWidth[row] = 0;
            rowScale[row] = 0;
            // Rows wholly nearer than depth 500 keep width and scale 0, and the road pass skips
            // them. A row that crosses 500 has its start moved onto that plane by linear
            // interpolation; for example, z 300 and nextZ 1300 keep 20% of the step.
            if(nextZ >= 500)
            {
                // clip the row against the near plane
                if(z < 500)
                {
                    edgeX += (nextEdgeX - edgeX) * (500 - z) / (nextZ - z);
                    y += (nextY - y) * (500 - z) / (nextZ - z);
                    z = 500;
                }
                // The perspective scale is in 4.12 fixed point. z is at least 500 here, so the
                // division cannot fail. Screen x is centred on 120, half of the 240 px width.
                int scale = (focalLength << 12) / z;
                int screenY = horizonY - (y * scale >> 12);
                int screenX = (edgeX * scale >> 12) + 120;
                int screenWidth = roadWidth * scale >> 12;
                // Rows narrower than 22 px are widened to 22 around their old centre, so width 10
                // becomes 22 with screenX moved 6 px left. The stripe lookup below depends on this
                // minimum.
                if(screenWidth < 22)
                {
                    screenWidth -= 22;
                    screenX += screenWidth >> 1;
                    screenWidth = 22;
                } else
                if(screenWidth > 600)
                {
                    // Rows wider than 600 px are cut to 600. The cut is split half and half plus a
                    // part proportional to cameraX2 over the full road width, so with cameraX2 at
                    // 0 the row is trimmed evenly on both sides.
                    screenWidth -= 600;
                    screenX += screenWidth * cameraX2 / (config[8] << 1) + (screenWidth >> 1);
                    screenWidth = 600;
                }
                rowScreenX[row] = screenX;
                rowScreenY[row] = screenY;
                rowWidth[row] = screenWidth;
                rowScale[row] = scale;
            }
            segment++;
            if(segment >= config[18])
                segment = 0;
            angle += curveOffsets[segment];
            turn = entityY[segment] - heading;
            row++;
            y = nextY;
            z = nextZ;
        }
        // Row 8 gets a projected end only when it lies beyond the near plane and is still
        // receding. Otherwise its width stays 0, and row 7 is not drawn because the road pass
        // needs both ends of a row. Unlike the loop, no 600 px cap applies here. The row arrays
        // need at least 9 entries.
        rowWidth[row] = 0;
        rowScale[row] = 0;
        if(nextZ >= 500 && dz > 0)
        {
            int scale = (focalLength << 12) / nextZ;
            int screenY = horizonY - (nextY * scale >> 12);
            int screenX = (nextEdgeX * scale >> 12) + 120;
            int screenWidth = roadWidth * scale >> 12;
            rowX[row] = x;
            rowDepth[row] = z;
            rowY[row] = y;
            if(screenWidth < 22)
            {
                screenX += screenWidth - 22 >> 1;
                screenWidth = 22;
            }
            rowScreenX[row] = screenX;
            rowScreenY[row] = screenY;
            rowWidth[row] = screenWidth;
            rowScale[row] = scale;
        }
        resetClip();

        // --- draw road ---
        int prevLeftLanes = 0;
        int prevRightLanes = 0;
        int leftEdge = 0;
        int rightEdge = 0;
        int leftWall = 0;
        int rightWall = 0;
        int rowSegment = deltaY;
        // The road is drawn nearest row first. drawnTop is the highest scanline already painted
        // and only moves up. left and width bound the horizontal window that walls have not yet
        // covered. Each row stores its window in topEdge, xEdge and widthEdge so the scenery pass
        // can clip against it.
        drawnTop = 320;
        int top = 320;
        int left = 0;
        int width = 240;
        graphics_field.setColor(0xff0000);
        resetClip();
        int joined = 0;
        int right = 240;
        for(int r = 0; r < 8; r++)
        {
            if(rowWidth[r] != 0 && rowWidth[r + 1] != 0)
            {
                topEdge[r] = top;
                xEdge[r] = left;
                widthEdge[r] = width;
                int x0 = rowScreenX[r];
                int y0 = rowScreenY[r];
                int w0 = rowWidth[r];
                int x1 = rowScreenX[r + 1];
                int y1 = rowScreenY[r + 1];
                int w1 = rowWidth[r + 1];
                // Bits 2-3 and 4-5 of entityType count closed lanes on the left and right. When
                // they add up to laneDivisions or more, the road collapses to zero width at its
                // centre. Otherwise whole lanes are trimmed: w0 120 with 4 divisions and one lane
                // shut on each side gives laneX0 = x0 + 30 and laneW0 = 60.
                int leftLanes = entityType[rowSegment] >> 2 & 3;
                int rightLanes = entityType[rowSegment] >> 4 & 3;
                int laneX0;
                int laneX1;
                int laneW1;
                int laneW0;
                if(leftLanes <= 0 && rightLanes <= 0)
                {
                    laneW1 = w1;
                    laneW0 = w0;
                    laneX1 = x1;
                    laneX0 = x0;
                } else
                {
                    int closedLanes = leftLanes + rightLanes;
                    if(closedLanes >= laneDivisions)
                    {
                        laneX0 = x0 + (w0 >> 1);
                        laneX1 = x1 + (w1 >> 1);
                        laneW1 = 0;
                        laneW0 = 0;
                    } else
                    {
                        int laneWidth0 = w0 / laneDivisions;
                        int laneWidth1 = w1 / laneDivisions;
                        int cut0 = laneWidth0 * leftLanes;
                        int cut1 = laneWidth1 * leftLanes;
                        laneX0 = x0 + cut0;
                        laneX1 = x1 + cut1;
                        laneW1 = w1 - (laneWidth1 * rightLanes + cut1);
                        laneW0 = w0 - (laneWidth0 * rightLanes + cut0);
                    }
                }
                // A change in closed lanes starts a new wall or barrier run, so sides and edges
                // are recomputed for this row.
                if(leftLanes != prevLeftLanes || rightLanes != prevRightLanes)
                {
                    joined = 0;
                }
                // The top two bits choose the side treatment: 128 is walls (bit 0 left, bit 1
                // right), 64 is barriers (the low nibble is the barrier kind) and 192 is tunnel.
                // Bit 0x20 ends the current run after this row, and 0x10 marks a tunnel entrance.
                byte segFlags = dataBytes[rowSegment];
                // Only rows inside the play area, from y 42 to 320, are painted.
                if(y0 >= 42 && y1 <= 320)
                {
                    int depth = rowDepth[r];
                    int fog;
                    // Fog is 0 up to depth config[7] and rises linearly to 256 at depth 8192. For
                    // example, config[7] 4096 and depth 6144 give 128.
                    if(depth > config[7])
                        fog = (depth - config[7] << 8) / (8192 - config[7]);
                    else
                        fog = 0;
                    int rightDone;
                    int leftDone;
                    if((segFlags & 0xc0) == 128)
                    {
                        // walls along the road edges
                        if(joined == 0)
                        {
                            // Wall sides are read only at the start of a run and kept for the
                            // joined rows that follow.
                            if((segFlags & 1) != 0)
                                leftWall = 1;
                            else
                                leftWall = 0;
                            rightWall = (segFlags & 2) != 0 ? 1 : 0;
                        }
                        // Even and odd segments alternate colours.
                        int wallBase = (rowSegment & 1) == 0 ? colorPalette[16] : colorPalette[17];
                        int wallShade = blendColor(colorPalette[4], wallBase, fog);
                        graphics_field.setColor(wallShade);
                        int bottom = drawnTop;
                        if(leftWall != 0)
                        {
                            int from;
                            int to;
                            if(laneX0 < laneX1)
                            {
                                from = laneX0;
                                to = laneX1;
                            } else
                            {
                                if(laneX0 > left)
                                {
                                    widthEdge[r] += xEdge[r] - laneX0;
                                    xEdge[r] = laneX0;
                                }
                                from = laneX1;
                                to = laneX0;
                            }
                            if(to > right)
                                to = right;
                            if(to > left)
                            {
                                // The first row of a run, or the nearest row, extends the wall to
                                // the screen edge. Later rows only fill the gap up to the wall
                                // already drawn nearer. Each wall is painted from y 42 down to
                                // drawnTop and then narrows the window for farther rows.
                                if(joined == 0 || r == 0)
                                    from = 0;
                                if(from < left)
                                    from = left;
                                graphics_field.fillRect(from, 42, to - from, bottom - 42);
                                width = left - to + width;
                                left = to;
                            }
                            leftDone = 1;
                        } else
                        {
                            leftDone = 0;
                        }
                        if(rightWall != 0)
                        {
                            int from = laneX0 + laneW0;
                            int to = laneX1 + laneW1;
                            if(to > from)
                            {
                                if(from < right)
                                    widthEdge[r] = from - xEdge[r];
                            } else
                            {
                                int swap = from;
                                from = to;
                                to = swap;
                            }
                            if(from < left)
                                from = left;
                            if(from < right)
                            {
                                if(joined == 0 || r == 0)
                                    to = 240;
                                if(to > right)
                                    to = right;
                                graphics_field.fillRect(from, 42, to - from, bottom - 42);
                                width = from - left;
                            }
                            rightDone = 1;
                        } else
                        {
                            rightDone = 0;
                        }
                        joined = 1;
                    } else
                    {
                        leftDone = 0;
                        rightDone = 0;
                    }
                    right = left + width;
                    // When the far end projects lower than the near end, the surface faces away
                    // from the camera and is not painted. Only this row's scenery clip top is
                    // tightened.
                    if(y0 < y1)
                    {
                        if(y0 < top)
                            top = y0 + 1;
                        topEdge[r] = top;
                    } else
                    if(y0 >= y1)
                    {
                        int line;
                        // Painting starts at the row's near end, but never on or below a scanline
                        // that a nearer row already covered.
                        if(y0 >= drawnTop)
                            line = drawnTop - 1;
                        else
                        if(y0 >= 320)
                            line = 41;
                        else
                            line = y0;
                        if(y1 < 42)
                            y1 = 42;
                        // Skip when the row is fully hidden or the walls have closed the window.
                        if(line >= y1 && widthEdge[r] > 0)
                        {
                            int groundBase = (rowSegment & 1) == 0 ? colorPalette[5] : colorPalette[6];
                            int groundColor = blendColor(colorPalette[3], groundBase, fog);
                            int nextLeftEdge;
                            if((segFlags & 0xc0) == 64)
                            {
                                // barriers beside the road
                                int barrier = segFlags & 0xf;
                                // animDelays gives the barrier's distance outside the lane edge in
                                // world units, scaled per row. barFlags bit 0 puts the barrier on
                                // the left and bit 1 on the right.
                                int barrierBase = segmentFGColors[barrier][rowSegment & 1];
                                int barrierColor = blendColor(colorPalette[4], barrierBase, fog);
                                int barrierOffset = animDelays[barrier];
                                int nextScale = rowScale[r + 1];
                                int prevRightEdge;
                                // At the start of a run the near-end edges come from this row. On
                                // joined rows they carry over from the previous row's far end.
                                if(joined == 0)
                                {
                                    leftWall = 0;
                                    rightWall = 0;
                                    byte barrierSides = barFlags[barrier];
                                    int offset0 = rowScale[r] * barrierOffset >> 12;
                                    if((barrierSides & 1) != 0)
                                    {
                                        leftEdge = laneX0 - offset0;
                                        leftWall = 1;
                                    }
                                    if((barrierSides & 2) != 0)
                                    {
                                        prevRightEdge = laneX0 + laneW0 + offset0;
                                        rightWall = 1;
                                    } else
                                    {
                                        prevRightEdge = rightEdge;
                                    }
                                    joined = 1;
                                } else
                                {
                                    prevRightEdge = rightEdge;
                                }
                                int offset1 = barrierOffset * nextScale >> 12;
                                int leftLimit = 0;
                                if(leftWall != 0)
                                {
                                    nextLeftEdge = laneX1 - offset1;
                                    int inner0 = laneX0 + 4;
                                    int inner1 = laneX1 + 4;
                                    int triX0;
                                    int triY0;
                                    int triY2;
                                    int wallX;
                                    int triX1;
                                    // If the barrier edge moves inward with distance, its slanted
                                    // face is a triangle between the near and far edges. When the
                                    // near edge lies outside the window, the point where the slant
                                    // crosses the window edge is found by linear interpolation.
                                    // Otherwise the far edge bounds a plain rectangle.
                                    if(nextLeftEdge > leftEdge)
                                    {
                                        if(leftEdge < left)
                                        {
                                            triY0 = (y0 - y1) * (left - nextLeftEdge) / (leftEdge - nextLeftEdge) + y1 + 1;
                                            triX0 = left;
                                        } else
                                        {
                                            triX0 = leftEdge;
                                            triY0 = y0;
                                        }
                                        triY2 = y1;
                                        wallX = triX0;
                                        triX1 = nextLeftEdge;
                                        leftEdge = nextLeftEdge;
                                    } else
                                    {
                                        if(nextLeftEdge < left)
                                            wallX = left;
                                        else
                                            wallX = nextLeftEdge;
                                        triY0 = y0;
                                        triY2 = y0;
                                        triX1 = wallX;
                                        triX0 = leftEdge;
                                    }
                                    // Ground reaches 4 px past the lane edge. The road scanlines
                                    // painted later in this row go over that strip.
                                    int innerMax = Math.max(inner0, inner1);
                                    if(innerMax > left)
                                    {
                                        if(innerMax > leftEdge)
                                        {
                                            graphics_field.setColor(groundColor);
                                            graphics_field.fillRect(wallX, y1, innerMax - wallX, y0 - y1);
                                        }
                                        graphics_field.setColor(barrierColor);
                                        if(leftEdge > left)
                                            graphics_field.fillTriangle(triX0, triY0, triX1, y1, wallX, triY2);
                                        if(wallX > left)
                                            graphics_field.fillRect(left, y1, wallX - left, y0 - y1);
                                    }
                                    leftDone = 1;
                                    leftLimit = Math.max(laneX0, laneX1);
                                } else
                                {
                                    nextLeftEdge = leftEdge;
                                }
                                if(rightWall != 0)
                                {
                                    rightEdge = laneX1 + laneW1 + offset1;
                                    int inner0 = laneX0 + laneW0 - 4;
                                    int inner1 = laneX1 + laneW1 - 4;
                                    int triX0;
                                    int triY0;
                                    int triY2;
                                    int wallX;
                                    int triX1;
                                    if(rightEdge < prevRightEdge)
                                    {
                                        if(prevRightEdge > right)
                                        {
                                            triY0 = (y0 - y1) * (right - rightEdge) / (prevRightEdge - rightEdge) + y1 + 1;
                                            triX0 = right;
                                        } else
                                        {
                                            triY0 = y0;
                                            triX0 = prevRightEdge;
                                        }
                                        triY2 = y1;
                                        prevRightEdge = rightEdge;
                                        wallX = triX0;
                                        triX1 = rightEdge;
                                    } else
                                    {
                                        if(rightEdge > right)
                                            wallX = right;
                                        else
                                            wallX = rightEdge;
                                        triY0 = y0;
                                        triY2 = y0;
                                        triX1 = wallX;
                                        triX0 = prevRightEdge;
                                    }
                                    int innerMin = Math.min(inner0, inner1);
                                    if(innerMin < right)
                                    {
                                        if(innerMin < prevRightEdge)
                                        {
                                            graphics_field.setColor(groundColor);
                                            // The right-hand ground never starts left of the left
                                            // barrier's inner edge.
                                            if(innerMin < leftLimit)
                                                innerMin = leftLimit;
                                            graphics_field.fillRect(innerMin, y1, wallX - innerMin, y0 - y1);
                                        }
                                        graphics_field.setColor(barrierColor);
                                        if(prevRightEdge < right)
                                            graphics_field.fillTriangle(triX0, triY0, triX1, y1, wallX, triY2);
                                        if(wallX < right)
                                            graphics_field.fillRect(wallX, y1, right - wallX, y0 - y1);
                                    }
                                    rightDone = 1;
                                } else
                                {
                                    rightEdge = prevRightEdge;
                                }
                            } else
                            {
                                nextLeftEdge = leftEdge;
                            }
                            // Sides with no wall or barrier get plain ground from the window edge
                            // to 4 px inside the road edge.
                            if(leftDone == 0)
                            {
                                int groundRight = Math.min(Math.max(laneX0, laneX1) + 4, right);
                                if(left < groundRight)
                                {
                                    graphics_field.setColor(groundColor);
                                    graphics_field.fillRect(left, y1, groundRight - left, y0 - y1);
                                }
                            }
                            if(rightDone == 0)
                            {
                                int groundLeft = Math.max(Math.min(laneX0 + laneW0, laneX1 + laneW1) - 4, left);
                                if(right > groundLeft)
                                {
                                    graphics_field.setColor(groundColor);
                                    graphics_field.fillRect(groundLeft, y1, right - groundLeft, y0 - y1);
                                }
                            }
                            // road surface, one scanline at a time in 16.16 fixed point
                            int stepX = (x1 - x0 << 16) / (y1 - y0 - 1);
                            int stepW = (w1 - w0 << 16) / (y1 - y0 - 1);
                            int lineX = (x0 << 16) + (line - y0) * stepX;
                            int lineW = (w0 << 16) + (line - y0) * stepW;
                            if(leftLanes + rightLanes < laneDivisions)
                            {
                                GameImage[] stripes = roadStripes[rowSegment & 1];
                                while(line >= y1)
                                {
                                    int rowW = lineW >> 16;
                                    // There is one stripe image per 8 px band of road width,
                                    // starting at 22 px. The projection clamps every row to at
                                    // least 22 px, so the index is never negative. Widths 22 to 29
                                    // use image 0, 46 uses image 3, and a 600 px row needs image
                                    // 72.
                                    int stripe = rowW - 22 >> 3;
                                    int stripeWidth = stripes[stripe].getWidth();
                                    // stripeInsets gives the per-lane inset for this image. Closed
                                    // lanes are cut from the source region, the image is centred
                                    // on the road, and the result is clipped to the row's window.
                                    int srcX = stripeInsets[stripe] * leftLanes;
                                    int destX = (lineX >> 16) - (stripeWidth - rowW >> 1) + srcX;
                                    int srcW = stripeWidth - (stripeInsets[stripe] * rightLanes + srcX);
                                    int overLeft = destX - xEdge[r];
                                    if(overLeft < 0)
                                    {
                                        srcW += overLeft;
                                        srcX -= overLeft;
                                        destX = xEdge[r];
                                    }
                                    int overRight = xEdge[r] + widthEdge[r] - (destX + srcW);
                                    if(overRight < 0)
                                        srcW += overRight;
                                    if(srcW > 0)
                                        graphics_field.drawRegion(stripes[stripe], srcX, 0, srcW, 1, 0, destX, line, 20);
                                    line--;
                                    lineX -= stepX;
                                    lineW -= stepW;
                                }
                                // drawnTop moves to the topmost scanline painted, which hides
                                // farther rows behind crests.
                                drawnTop = line + 1;
                                leftEdge = nextLeftEdge;
                            } else
                            {
                                // With every lane closed no surface is drawn, but the row still
                                // counts as covering up to y1.
                                drawnTop = y1;
                                leftEdge = nextLeftEdge;
                            }
                        }
                    }
                }
                rowSegment++;
                if(rowSegment >= config[18])
                    rowSegment = 0;
                if((segFlags & 0x20) != 0)
                {
                    joined = 0;
                    prevLeftLanes = leftLanes;
                    prevRightLanes = rightLanes;
                } else
                {
                    prevLeftLanes = leftLanes;
                    prevRightLanes = rightLanes;
                }
            } else
            {
                rowSegment++;
                if(rowSegment >= config[18])
                    rowSegment = 0;
            }
        }
        // Index 8 keeps the window still open after all rows; the background layers use it.
        xEdge[8] = left;
        widthEdge[8] = width;

        // --- background layers ---
        int nearHeight = backgroundNear.getHeight();
        int nearBottom = nearBackgroundY + nearHeight;
        // Background layers are cut at drawnTop so they never paint over the road.
        if(nearBottom > drawnTop)
        {
            nearHeight = drawnTop - nearBackgroundY;
            nearBottom = drawnTop;
        }
        if(widthEdge[8] > 0)
        {
            resetClip();
            clipRect(xEdge[8] + clipOffsetX, 42, widthEdge[8] + clipOffsetX, 320);
            int farHeight = backgroundFar.getHeight();
            int farBottom = farBackgroundY + farHeight;
            if(farBottom > drawnTop)
            {
                farHeight = drawnTop - farBackgroundY;
                farBottom = drawnTop;
            }
            // colorPalette[0] fills above the far layer, colorPalette[1] between the far and near
            // layers, and colorPalette[3] from the near layer down to drawnTop.
            if(farBackgroundY > 42)
            {
                graphics_field.setColor(colorPalette[0]);
                graphics_field.fillRect(0, 42, 240, Math.min(farBackgroundY, drawnTop) - 42);
            }
            if(farBottom < nearBottom)
            {
                graphics_field.setColor(colorPalette[1]);
                fillArea(0, farBottom, 240, nearBottom - farBottom);
            } else
            {
                farHeight = nearBottom - farBackgroundY;
            }
            if(farHeight > 0)
            {
                // The layer wraps horizontally. With farScrollX 60, image columns 0 to 179 go to x
                // 60 to 239 and columns 180 to 239 go to x 0 to 59. This relies on a 240 px wide
                // image and a scroll between 0 and 240.
                graphics_field.drawRegion(backgroundFar, 0, 0, 240 - farScrollX, farHeight, 0, farScrollX, farBackgroundY, 0);
                graphics_field.drawRegion(backgroundFar, 240 - farScrollX, 0, farScrollX, farHeight, 0, 0, farBackgroundY, 0);
            }
            if(nearHeight > 0)
            {
                graphics_field.drawRegion(backgroundNear, 0, 0, 240 - nearScrollX, nearHeight, 0, nearScrollX, nearBackgroundY, 0);
                graphics_field.drawRegion(backgroundNear, 240 - nearScrollX, 0, nearScrollX, nearHeight, 0, 0, nearBackgroundY, 0);
            }
            if(nearBottom < drawnTop)
            {
                graphics_field.setColor(colorPalette[3]);
                graphics_field.fillRect(0, nearBottom, 240, drawnTop - nearBottom);
            }
        }

        // Track objects are queued only while effects are shown, and cars with a negative slot are
        // never queued. The player is queued last.
        if(!effectsHidden)
        {
            for(int n = 0; n < 32; n++)
                enqueueSprite(trackObjects[n]);
        }
        for(int n = 0; n < activeActorCount; n++)
            if(cars[n].slot >= 0)
                enqueueSprite(cars[n]);
        enqueueSprite(player);

        // --- scenery, drawn back to front ---
        int prevLeft = 0;
        int prevRight = 0;
        int prevTop = 0;
        int roofPending = 0;
        // This is the lateral drift across the first rows, added to the far end of the speed lines
        // below.
        streakSkew = (rowX[3] - rowX[0]) / 10;
        // Scenery is drawn farthest row first. Each row is clipped to the window and top its road
        // row left open, so nearer road and walls hide it.
        for(int r = 7; r >= 0; r--)
        {
            resetClip();
            clipRect(xEdge[r] + clipOffsetX, 42, widthEdge[r] + clipOffsetX, topEdge[r] - 42);
            int seg = segmentIds[r];
            int rx = rowX[r];
            int rz = rowDepth[r];
            int ry = rowY[r];
            int rScale = rowScale[r];
            int fog;
            if(rz > config[7])
                fog = (rz - config[7] << 8) / (8192 - config[7]);
            else
                fog = 0;
            byte rowFlags = dataBytes[seg];
            int roofBottom;
            int sideRight;
            int sideLeft;
            // In tunnel rows the nearest row covers the whole screen from y 42. Other rows project
            // the tunnel height config[10] above the road.
            if(rowFlags != 0 && (rowFlags & 0xc0) == 192)
            {
                // tunnel section
                if(r == 0)
                {
                    sideLeft = 0;
                    sideRight = 240;
                    roofBottom = 42;
                } else
                {
                    sideLeft = rowScreenX[r];
                    sideRight = sideLeft + rowWidth[r];
                    roofBottom = horizonY - ((config[10] + ry) * rScale >> 12);
                }
                // roofPending was set by the farther row when that row was tunnel interior. Only
                // then are the roof and side walls between that row and this one filled. The prev
                // values come from that farther row.
                if(roofPending != 0)
                {
                    int wallColor;
                    int roofColor;
                    if((seg & 1) == 0)
                    {
                        wallColor = colorPalette[11];
                        roofColor = colorPalette[13];
                    } else
                    {
                        wallColor = colorPalette[12];
                        roofColor = colorPalette[14];
                    }
                    if(fog > 0)
                    {
                        wallColor = blendColor(colorPalette[4], wallColor, fog);
                        roofColor = blendColor(colorPalette[4], roofColor, fog);
                    }
                    int nextRowTop = rowScreenY[r + 1];
                    graphics_field.setColor(roofColor);
                    fillArea(sideLeft, roofBottom, sideRight - sideLeft, prevTop - roofBottom);
                    graphics_field.setColor(wallColor);
                    fillArea(sideLeft, prevTop, prevLeft - sideLeft, nextRowTop - prevTop);
                    fillArea(prevRight, prevTop, sideRight - prevRight, nextRowTop - prevTop);
                }
                // An entrance draws a frame config[12]/1024 of the tunnel width on each side. It
                // extends above the roof by config[11], in the same height units as config[10]. It
                // clears roofPending so the nearer row outside gets no interior.
                if((rowFlags & 0x10) != 0)
                {
                    // tunnel entrance frame
                    int frameWidth = (sideRight - sideLeft) * config[12] >> 10;
                    int frameBase = rowScreenY[r];
                    int frameTop = roofBottom - (frameBase - roofBottom) * config[11] / config[10];
                    int frameColor = colorPalette[15];
                    if(fog > 0)
                        frameColor = blendColor(colorPalette[4], frameColor, fog);
                    graphics_field.setColor(frameColor);
                    fillArea(sideLeft - frameWidth, frameTop, frameWidth, frameBase - frameTop);
                    fillArea(sideRight, frameTop, frameWidth, frameBase - frameTop);
                    fillArea(sideLeft, frameTop, sideRight - sideLeft, roofBottom - frameTop);
                    roofPending = 0;
                } else
                {
                    roofPending = 1;
                }
            } else
            {
                // Outside tunnels the previous row's edges carry over unchanged.
                roofBottom = prevTop;
                sideRight = prevRight;
                sideLeft = prevLeft;
            }
            short decoration = decorationIds[seg];
            // 0xffff means no decoration. The top bit mirrors the shape about the row's x, and the
            // low 15 bits select the shape. The nearest row and rows at or within depth 500 are
            // skipped.
            if((0xffff & decoration) != 65535 && rz > 500 && r != 0 && r < 15)
            {
                int mirrored;
                if((0x8000 & decoration) != 0)
                    mirrored = 1;
                else
                    mirrored = 0;
                int shape = decoration & 0x7fff;
                int color = 0;
                for(int part = 0; part < frameCountTable[shape]; part++)
                {
                    // Command 0 sets an RGB colour from cmd[1..3]. Command 1 is a rectangle on
                    // this row with x offset cmd[1], base height cmd[2], width cmd[3] and height
                    // cmd[4]. Commands 2 and 3 are a triangle and a line whose points may sit on
                    // farther rows.
                    short[] cmd = animFrames[shape][part];
                    if(cmd[0] == 0)
                    {
                        // set color
                        color = cmd[3] + (cmd[2] << 8) + (cmd[1] << 16);
                        if(fog != 0)
                            color = blendColor(colorPalette[4], color, fog);
                    } else
                    if(cmd[0] == 1)
                    {
                        // rectangle in this row
                        int rectRight;
                        int rectLeft;
                        if(mirrored != 0)
                        {
                            rectRight = -cmd[1] + rx;
                            rectLeft = rectRight - cmd[3];
                        } else
                        {
                            rectLeft = cmd[1] + rx;
                            rectRight = cmd[3] + rectLeft;
                        }
                        int rectBottom = cmd[2] + ry;
                        int rectTop = cmd[4] + rectBottom;
                        int screenLeft = (rectLeft * rScale >> 12) + 120;
                        int screenTop = horizonY - (rectTop * rScale >> 12);
                        int screenBottom = horizonY - (rectBottom * rScale >> 12);
                        graphics_field.setColor(color);
                        fillArea(screenLeft, screenTop, (rectRight * rScale >> 12) + 120 - screenLeft, screenBottom - screenTop);
                    } else
                    if(cmd[0] == 2)
                    {
                        // triangle spanning rows
                        int rowA = (cmd[2] >> 14) + r;
                        int rowB = (cmd[4] >> 14) + r;
                        int rowC = r + (cmd[6] >> 14);
                        // In each point's height word, the bits from 14 up give a row offset and
                        // the low 13 bits the height, so 0x4064 means one row farther at height
                        // 100. Triangles need every point before row 8. A point on a row that was
                        // not projected (scale 0) drops the shape.
                        if(rowA < 8 && rowB < 8 && rowC < 8)
                        {
                            int scaleA = rowScale[rowA];
                            int scaleB = rowScale[rowB];
                            int scaleC = rowScale[rowC];
                            if(scaleA != 0 && scaleB != 0 && scaleC != 0)
                            {
                                int heightA = cmd[2] & 0x1fff;
                                int yA = rowY[rowA] + heightA;
                                int heightB = cmd[4] & 0x1fff;
                                int yB = rowY[rowB] + heightB;
                                int heightC = cmd[6] & 0x1fff;
                                int yC = rowY[rowC] + heightC;
                                int xA;
                                int xB;
                                int xC;
                                if(mirrored != 0)
                                {
                                    xA = -cmd[1] + rowX[rowA];
                                    int offsetB = -cmd[3];
                                    xB = rowX[rowB] + offsetB;
                                    xC = -cmd[5] + rowX[rowC];
                                } else
                                {
                                    xA = cmd[1] + rowX[rowA];
                                    short offsetB = cmd[3];
                                    xB = rowX[rowB] + offsetB;
                                    xC = cmd[5] + rowX[rowC];
                                }
                                int screenXA = (xA * scaleA >> 12) + 120;
                                int screenXB = (xB * scaleB >> 12) + 120;
                                int screenXC = (xC * scaleC >> 12) + 120;
                                int screenYA = horizonY - (yA * scaleA >> 12);
                                int screenYB = horizonY - (yB * scaleB >> 12);
                                int screenYC = horizonY - (yC * scaleC >> 12);
                                graphics_field.setColor(color);
                                fillTriangle(screenXA, screenYA, screenXB, screenYB, screenXC, screenYC);
                            }
                        }
                    } else
                    if(cmd[0] == 3)
                    {
                        // line spanning rows
                        int rowA = (cmd[2] >> 14) + r;
                        int rowB = r + (cmd[4] >> 14);
                        // Lines may reach row 8, which holds the far end of row 7.
                        if(rowA <= 8 && rowB <= 8)
                        {
                            int scaleA = rowScale[rowA];
                            int scaleB = rowScale[rowB];
                            if(scaleA != 0 && scaleB != 0)
                            {
                                int heightA = cmd[2] & 0x1fff;
                                int yA = rowY[rowA] + heightA;
                                int heightB = cmd[4] & 0x1fff;
                                int yB = rowY[rowB] + heightB;
                                int xA;
                                int xB;
                                if(mirrored != 0)
                                {
                                    xA = -cmd[1] + rowX[rowA];
                                    xB = -cmd[3] + rowX[rowB];
                                } else
                                {
                                    xA = cmd[1] + rowX[rowA];
                                    xB = cmd[3] + rowX[rowB];
                                }
                                int screenXA = (xA * scaleA >> 12) + 120;
                                int screenXB = (xB * scaleB >> 12) + 120;
                                int screenYA = horizonY - (yA * scaleA >> 12);
                                int screenYB = horizonY - (yB * scaleB >> 12);
                                graphics_field.setColor(color);
                                graphics_field.drawLine(screenXA, screenYA, screenXB, screenYB);
                            }
                        }
                    }
                }
            }
            short banner = edgeIndex[seg];
            scenery:
            {
                // The roadside board sits config[13] beyond the road's half width config[8], and
                // the top bit flips it to the left side at the same gap. It needs row r + 1, so
                // row 7 is skipped.
                if(banner != -1 && rz > 500)
                {
                    if(r >= 7)
                        break scenery;
                    // roadside board with a shaded side face
                    int flipped = (0x8000 & banner) != 0 ? 1 : 0;
                    int kind = banner & 0x7fff;
                    int nearX = config[8] + config[13];
                    short bannerWidth = bannerWidths[kind];
                    if(flipped != 0)
                        nearX = -nearX - bannerWidth;
                    int farX = nearX + bannerWidth;
                    int leftX = ((rx + nearX) * rScale >> 12) + 120;
                    int rightX = ((rx + farX) * rScale >> 12) + 120;
                    int topY = horizonY - ((bannerHeights[kind] + ry) * rScale >> 12);
                    int bottomY = horizonY - (ry * rScale >> 12);
                    int nextScale = rowScale[r + 1];
                    int nextRowY = rowY[r + 1];
                    int nextTopY = horizonY - ((bannerHeights[kind] + nextRowY) * nextScale >> 12);
                    int nextBottomY = horizonY - (nextRowY * nextScale >> 12);
                    // The front face goes through blendColor with black at weight config[25]. If
                    // the board's far edge projects further right than its near edge, the right
                    // side face shows, blended with white at weight config[27]. Otherwise the left
                    // face shows, blended with black at weight config[26].
                    int frontColor = blendColor(colorTable[kind], 0, config[25]);
                    if(fog != 0)
                        frontColor = blendColor(colorPalette[4], frontColor, fog);
                    graphics_field.setColor(frontColor);
                    fillArea(leftX, topY, rightX - leftX, bottomY - topY);
                    int nextRightX = ((rowX[r + 1] + farX) * nextScale >> 12) + 120;
                    int nextLeftX = ((nearX + rowX[r + 1]) * nextScale >> 12) + 120;
                    if(nextRightX > rightX)
                    {
                        int sideColor = blendColor(colorTable[kind], 16777215, config[27]);
                        if(fog != 0)
                            sideColor = blendColor(colorPalette[4], sideColor, fog);
                        graphics_field.setColor(sideColor);
                        fillTriangle(rightX, topY, nextRightX, nextTopY, rightX, bottomY);
                        fillTriangle(nextRightX, nextTopY, rightX, bottomY, nextRightX, nextBottomY);
                    } else
                    {
                        int sideColor = blendColor(colorTable[kind], 0, config[26]);
                        if(fog != 0)
                            sideColor = blendColor(colorPalette[4], sideColor, fog);
                        graphics_field.setColor(sideColor);
                        fillTriangle(nextLeftX, nextTopY, leftX, topY, nextLeftX, nextBottomY);
                        fillTriangle(leftX, topY, nextLeftX, nextBottomY, leftX, bottomY);
                    }
                }
                if(sectionFlags[seg] >= 0 && rz > 500)
                {
                    Math.min(4096, (cameraDepth + 600 << 12) / rz);
                }
                // The row's sprites are drawn after its scenery and under the same clip.
                if(r <= 12)
                {
                    Racer[] sprites = rowSprites[r];
                    short count = queueCounts[r];
                    for(int k = 0; k < count; k++)
                        sprites[k].draw(graphics_field);
                }
            }
            prevTop = roofBottom;
            prevRight = sideRight;
            prevLeft = sideLeft;
        }
        resetClip();

        // --- speed effects ---
        if(!effectsHidden && player.stage > 1)
        {
            resetClip();
            clipRect(1, 43, 238, 276);
            // Five speed lines radiate from (120, centerX + 170), starting 20 units out. Angles
            // use the same 2048-step turn, and lines with angles from 624 to 1416 take
            // colorPalette[7].
            for(int s = 0; s < 5; s++)
            {
                int dirX = sineTable[512 - speedLines[s][0] & 0x7ff] << 4;
                int dirY = sineTable[speedLines[s][0] & 0x7ff] << 4;
                int length = (60 - centerX + speedLines[s][1]) / 10;
                if(speedLines[s][0] >= 624 && speedLines[s][0] <= 1416)
                    graphics_field.setColor(colorPalette[7]);
                else
                    graphics_field.setColor(colorPalette[8]);
                graphics_field.drawLine((dirX * 20 >> 12) + 120, centerX + 170 + (dirY * 20 >> 12),
                        (dirX * length >> 12) + (streakSkew + 120), (dirY * length >> 12) + (centerX + 170));
            }
            randomizeOffsets();
            if(player.stage > 2)
            {
                // The spark pattern changes every second frame and cycles through 8 patterns.
                int pattern = frameCounter >> 1 & 7;
                int[] points = sparkPatterns[pattern];
                for(int p = 0; p < points.length; p++)
                {
                    // sparkPoints holds triples: start x, start y, and end y measured up from 320.
                    int base = points[p] * 3;
                    int sx = sparkPoints[base] + player.offsetX - player.steerDir * 15;
                    int sy = sparkPoints[base + 1] + player.offsetY;
                    int ey = 320 - sparkPoints[base + 2];
                    // The end x lies on the line from (120, 125) through the start point. For
                    // example, start (100, 200) with end y 250 gives x 87. A start on y 125 gives
                    // a vertical line instead, which also keeps the divisor from being zero.
                    int ex = sy == 125 ? sx : 120 - ((120 - sx << 12) / (125 - sy) * (125 - ey) >> 12);
                    graphics_field.setColor(14600869);
                    graphics_field.drawLine(sx, sy, ex, ey);
                }
            }
        }

        // --- HUD and overlays ---
        graphics_field.setClip(0, 0, 240, 320);
        graphics_field.drawImage(logo, 14, 49, 20);
        // Cars are stepped in order with ids from 1; the player is id 0.
        for(int n = 0; n < activeActorCount; n++)
            if(cars[n].active)
                stepActor(cars[n], n + 1);
        stepActor(player, 0);
        graphics_field.setClip(0, 0, 240, 320);
        graphics_field.setColor(268435455);
        if(!inputLocked)
        {
            if(player.itemType != -1 && !itemIcon.finished)
                drawSprite(itemIcon, 120, 192, true);
            // Once the item icon finishes, the first offered slot not yet pressed is marked, at
            // most one per frame, and the cursor returns to slot 0.
            if(itemIcon.finished)
            {
                for(int n = 0; n < carCapacity; n++)
                {
                    if(buyOffer[n] != 0 && !buttonPressed[n])
                    {
                        buttonPressed[n] = true;
                        buyIndex_field = 0;
                        break;
                    }
                }
            }
        }
        for(int n = 0; n < activeActorCount; n++)
        {
            if(cars[n].animId != -1)
            {
                drawSprite(backdrop, 120, 160, true);
                if(backdrop.finished)
                {
                    graphics_field.setColor(0);
                    graphics_field.setClip(167, 57, 66, 69);
                    graphics_field.fillRect(167, 57, 66, 69);
                    graphics_field.setClip(0, 0, 240, 320);
                    // A popup with id 16 gets a taller box reaching up to y 37.
                    if(popupImage.id == 16)
                        popupImage.setBounds(167, 37, 66, 89);
                    else
                        popupImage.setBounds(167, 57, 66, 69);
                    // An animId up to 16 shows a fixed portrait with the popup animation on top;
                    // larger ids play the portrait animation instead. Either way the car's animId
                    // is cleared when the animation finishes.
                    if(cars[n].animId <= 16)
                    {
                        int portrait = actorIndexTable[levelProgress][n];
                        animBanks[portrait].drawAt(graphics_field, 200, 95, 0);
                        drawSprite(popupImage, 200, 122, true);
                        if(popupImage.finished)
                        {
                            cars[n].animId = -1;
                            backdrop.setFrame(1);
                        }
                    } else
                    {
                        int portrait = actorIndexTable[levelProgress][n];
                        drawSprite(animBanks[portrait], 200, 95, true);
                        if(animBanks[portrait].finished)
                        {
                            cars[n].animId = -1;
                            backdrop.setFrame(1);
                        }
                    }
                }
            }
        }
        if(buttonTime != -1 && !inputLocked && itemIcon.finished)
        {
            drawSprite(confirmButton, 120, 192, true);
            if(confirmButton.finished)
                buttonTime = -1;
        }
        if(backdrop.id == 1)
        {
            drawSprite(backdrop, 120, 160, true);
            if(backdrop.finished)
                backdrop.setFrame(0);
        }
        for(int n = 0; n < carCapacity; n++)
        {
            graphics_field.setClip(0, 0, 240, 320);
            if(buttonPressed[n])
            {
                award:
                {
                    // In state 35 each listed offer sets its flag bit once, syncs and starts
                    // pointFlashTime. An offer whose bit is already set leaves through break award
                    // and skips the state change. Unlisted offers still reach the check below, so
                    // a pointFlashTime already nonzero switches the state.
                    if(currentState == 35)
                    {
                        // first use of an item unlocks its flag once
                        switch(buyOffer[n])
                        {
                        case 10:
                            if((flags & 1) == 0)
                            {
                                flags |= 1;
                                syncState(true);
                                pointFlashTime = 161;
                                break;
                            }
                            break award;

                        case 11:
                            if((flags & 2) == 0)
                            {
                                flags |= 2;
                                syncState(true);
                                pointFlashTime = 176;
                                break;
                            }
                            break award;

                        case 13:
                            if((flags & 8) == 0)
                            {
                                flags |= 8;
                                syncState(true);
                                pointFlashTime = 181;
                                break;
                            }
                            break award;

                        case 14:
                            if((flags & 0x10) == 0)
                            {
                                flags |= 0x10;
                                syncState(true);
                                pointFlashTime = 171;
                                break;
                            }
                            break award;

                        case 17:
                            if((flags & 0x4000) == 0)
                            {
                                flags |= 0x4000;
                                syncState(true);
                                pointFlashTime = 186;
                                break;
                            }
                            break award;

                        case 20:
                            if((flags & 4) == 0)
                            {
                                flags |= 4;
                                syncState(true);
                                pointFlashTime = 166;
                                break;
                            }
                            break award;

                        default:
                            break;
                        }
                        if(pointFlashTime != 0)
                            changeState(49);
                    }
                }
                // Slots are 37 px apart, starting at y 152.
                slotIcon.drawAt(graphics_field, 218, n * 37 + 140 + 12, buyOffer[n]);
            }
        }
        if(buyIndex_field != -1 && buyOffer[buyIndex_field] != 0)
        {
            // The selected slot is drawn with its icon frame moved on by 72.
            slotIcon.drawAt(graphics_field, 218, buyIndex_field * 37 + 140 + 12, buyOffer[buyIndex_field] + 82 - 10);
            drawSprite(cursorIcon, 218, buyIndex_field * 37 + 140 + 12, false);
            // Flag bits 0x100000 and 0x200000 hide the button and the hint respectively.
            if((flags & 0x100000) == 0)
            {
                if(buttonSprite.id != 8)
                    buttonSprite.setFrame(8);
                drawSprite(buttonSprite, 180, 152, false);
            }
        }
        if(buyIndex_field != -1 && buyOffer[1] != 0 && (flags & 0x200000) == 0)
            drawSprite(hintIcon, 180, 189, false);
        // Clears the player's item once the icon has finished and slot 0 is not pressed.
        if(itemIcon.finished && !buttonPressed[0])
            player.itemType = -1;
    }
}
