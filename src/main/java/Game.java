import java.io.*;
import java.lang.reflect.Array;
import java.util.Random;
import javax.microedition.lcdui.*;
import javax.microedition.rms.*;
import javax.microedition.media.*;
import javax.microedition.enhance.MIDPHelper;


/**
 * Every member except the Canvas and Runnable callbacks is static, so screens, loaders and the
 * renderer share one set of fields and call each other directly; the instance only receives paint,
 * key, pointer and visibility callbacks and drives the frame loop.
 */
public final class Game extends Canvas implements Runnable {
    /**
     * For each text id, the tintedSprite frame ids of its glyphs. Startup reads them from "/cti":
     * a short count, one unsigned length byte per table, then all the shorts. drawText reads the
     * row named by its textId.
     */
    static short[][] indexTables;
    /**
     * Number of rows in indexTables, read as the first short of "/cti".
     */
    static int indexTableCount;
    /**
     * Scale for the rank table widths built in loadLevel: each row gets (30 or 20) * baseScale >>
     * 7. State 9 sets it to 40, so rows 0..2 get 9 and later rows 6.
     */
    static int baseScale;
    /**
     * Sprite sheet "/um", shared by the world map clouds and nodes (cloudSprite) and by the garage
     * marker and select sprites.
     */
    static Sprite cloudImage;
    /**
     * Countdown sheet "/cd0", built in loading step 11 and played by countdownSprite from intro
     * phase 2 on.
     */
    static Sprite countdownAnimation;
    /**
     * Race UI sheet "/ui". uiSprite shows frame 1 over the track after a won race and frame 0
     * after a lost one.
     */
    static Sprite uiAnimation;
    /**
     * Title panel sheet "/dl", loaded in startup step 7. panelActor is clipped to x 8..231 and
     * draws the title screen (state 11).
     */
    static Sprite panelSprite;
    /**
     * Sheet "/ht". htView draws the soft-key labels, the menu cursor frames and the runner on the
     * loading bar.
     */
    static Sprite iconSprite;
    /**
     * Glyph font for drawText, loaded from "/ct" in startup step 6. One colour is replaced before
     * first use.
     */
    static Sprite tintedSprite;
    static Racer cloudSprite;
    static Racer countdownSprite;
    static Racer uiSprite;
    static Racer panelActor;
    static Racer htView;
    /**
     * Constant heading added to cameraAngle and subtracted before the backgrounds scroll;
     * loadLevel resets it to 0.
     */
    static int angleOffset;
    static int subFrameCounter;
    static Sprite effectAnimation;
    static Racer openingActor;
    static Sprite openingSprite;
    /**
     * Logo animation played on the startup screen. Once initStep has passed 13 and the animation
     * has finished, the title sound choice (state 10) opens and logoSheet is released.
     */
    static Racer loadingActor;
    static Sprite logoSheet;
    /**
     * Pin sprite on frame 6 that updateScene uses for dialog panels and entry types 2 and 4;
     * scrollView sets its clip together with the player's.
     */
    static Racer bossSprite;
    static Sprite sceneImage;
    /**
     * Fifteen portrait sheets "/P0".."/P14", indexed by character. characterRacers holds the
     * matching Racer, built with id character + 26.
     */
    static Sprite[] characterAnimations;
    static Racer[] characterRacers;
    static Racer hitSprite;
    static Sprite fxAnimation;
    static Racer effectSprite;
    static Racer playerItemSprite;
    static Racer startSprite;
    /**
     * Pickup animation drawn at 120,192. Once it has finished, renderFrame marks as filled the
     * first slot that holds a nonzero item and is not yet filled.
     */
    static Racer itemIcon;
    /**
     * Popup backdrop for opponent attacks: frame 1 plays once after an attack ends and then
     * returns to frame 0.
     */
    static Racer backdrop;
    /**
     * HUD sprite on the "/pin" sheet that draws the header, life bars, lap number, position, score
     * digits, KO banner and minimap markers.
     */
    static Racer cursorSprite;
    static Racer infoIcon;
    static Racer buttonSprite;
    static Racer hintIcon;
    static Racer hudSprite;
    static Racer cursorIcon;
    static Racer itemIconSprite;
    static Sprite propAnimation;
    static Sprite pinAnimation;
    static Racer attackSprite;
    static Racer leaderSprite;
    static Racer playerHitSprite;
    static Racer playerHitFxSprite;
    static Racer doneSprite;
    /**
     * Text of the current loading step, or of the last caught exception message in startup.
     */
    static String debugText;
    /**
     * Start time of the current 66 ms frame slot in run.
     */
    static long frameStartMillis;
    /**
     * Input seen by the current frame: a copy of keyStates taken at the end of the previous paint.
     * 1 on the first held frame, larger while held, negative for one frame after release. Indices
     * come from toKeyIndex and run 0..14.
     */
    static byte[] currentFlags;
    /**
     * Live key counters written by the key and pointer callbacks: set to 1 on press and negated on
     * release. advanceFlags increments held keys and clears released ones.
     */
    static byte[] keyStates;
    /**
     * Time stamp of the current paint in milliseconds.
     */
    static long currentTime;
    static Sprite racerImage;
    static Sprite overlayImage;
    static Sprite playerPaletteAnimation;
    static Sprite resultAnimation;
    static Sprite cardHighlight;
    /**
     * The player's car. Its trackIndex and trackOffset place the camera and the first projected
     * row every frame.
     */
    static Racer player;
    /**
     * Overlay racer built from the rival index's "/grac" sheet, created alongside the player in
     * loading step 13.
     */
    static Racer playerRider;
    static Racer resultSprite;
    static Sprite levelPack;
    static Racer mainSprite;
    static Racer headerSprite;
    static Racer markerSprite;
    static Racer selectSprite;
    static Racer garageCursor;
    static Racer creditsSprite;
    static Sprite mmLoader;
    static Racer menuSprite;
    static Racer optionAltSprite;
    static Racer optionCursor;
    static Sprite bonusAnimation;
    static Racer bonusSprite;
    /**
     * Starting focalLength of a race: boostedStartValue (0) while primaryCredits is still
     * positive, otherwise normalStartValue (320).
     */
    static int startValue;
    static int raceCountdown;
    /**
     * Ticks counted after the race has finished, but only while the player's forwardSpeed is 0.
     * The result steps start once it passes 12288.
     */
    static long resultTimer;
    /**
     * Bits set by race code: 0x40 after a bonus payout, 0x20000 and 0x40000 when the pre-start
     * revving crosses the first gear speed upward or downward. Loading step 27 clears it.
     */
    static int dirtyFlags;
    /**
     * Target focalLength of the intro zoom; updateRace sets it to startValue each slow-motion
     * frame.
     */
    static int transitionEnd;
    /**
     * Projection numerator: a point at depth z is scaled by (focalLength << 12) / z, so 320 at
     * depth 1280 gives 1024, a quarter size.
     */
    static int focalLength;
    /**
     * Counts down by frameTime. While positive, updateRace draws a white panel that drops in while
     * above 12288 and slides out right while below 4096.
     */
    static int bannerTimer;
    /**
     * While false, updateRace adds cameraShift to cameraX2. State 37 clears it.
     */
    static boolean frameLock;
    /**
     * Mutable image: state 37 renders a road frame into it, the grayscale pass converts it in
     * place, and the white banner is sized by its width.
     */
    static Image logoImage;
    /**
     * Set to request the grayscale pass over logoImage on the next race frame; the pass clears it.
     */
    static boolean grayscalePending;
    /**
     * Shared ARGB scratch buffer of 10000 ints from initGame, used for road slices, the grayscale
     * pass and scaled images. drawScaledImage replaces it with a larger array when needed.
     */
    static int[] pixelBuffer;
    /**
     * Per image slot, four bytes (x offset, y offset, width, height) that describe the pixels in
     * imageTable.
     */
    static byte[][] frameData;
    static Image[][] frameSets;
    /**
     * Decremented each race frame while 0 or more; resetPhase sets it to 2 and loading step 26 to
     * -1.
     */
    static int cooldown;
    /**
     * Bonus amount waiting for bonusTimer to run out; it is then rounded up to a bonusSteps value
     * and paid into raceScore.
     */
    static int pendingBonus;
    static int bonusTimer;
    /**
     * Wait in ticks for state 39 before the player is put back at its last saved place.
     */
    static int stateDelay;
    /**
     * Counted down with frameTime in updateRace; the HUD and intro zoom wait until it is 0 or
     * less.
     */
    static int startDelay;
    /**
     * Intro slow-motion timer. While positive the race runs at a quarter of frameTime;
     * initGameValues sets it to 12288.
     */
    static int stateTimer;
    /**
     * True while stateTimer is still positive, which slows the race and blanks the HUD areas.
     */
    static boolean introActive;
    /**
     * Step index of the running loader (race, story, menu). drawProgress also uses it as the bar
     * position out of 28.
     */
    static int loadStage;
    /**
     * Shared counter: frames waited in states 8 and 26, and during a race the panel offset eased
     * toward cameraOffsetTargets.
     */
    static int loadCursor;
    /**
     * Camera height above the road; loading step 2 sets 120 and gear changes ease it toward
     * cameraBaseYTargets.
     */
    static int cameraBaseY;
    /**
     * Extra distance the camera trails behind its fixed 600 units. It shrinks each race frame, and
     * the intro pins it at 660 after easing in from 1460.
     */
    static int cameraLag;
    /**
     * Camera heading in sineTable steps, rebuilt each race frame from the segment's curve and the
     * player's offset.
     */
    static int cameraAngle;
    static int missCount;
    /**
     * Current screen. It also indexes stateTimes and stateColors (52 entries), and a negative
     * value ends the frame loop.
     */
    static int gameState;
    /**
     * The state before the last changeState; the yes/no dialog (state 45) returns to it.
     */
    static int returnState;
    /**
     * State that restartState goes to. changeState(state, action) sets it after the change, and
     * the pause menu and hub set it to come back.
     */
    static int lastAction;
    /**
     * Per-state step counter that changeState clears; startup runs steps 0..13 with it.
     */
    static byte initStep;
    /**
     * True on the first frame after changeState. Each screen clears it once its one-time setup has
     * run.
     */
    static boolean firstFrame;
    /**
     * Set by resumeGame and cleared at the end of paint, so only the first frame after a resume
     * uses the fixed frameTime of 273.
     */
    static boolean fastForward;
    /**
     * Copy of isLoaded taken at the end of each paint, so it is true during the frame that follows
     * a frame in which changeState ran.
     */
    static boolean keepBuffer;
    /**
     * Set by changeState and cleared at the end of paint.
     */
    static boolean isLoaded;
    /**
     * Frame length in 1/4096 s units. paint computes it from the real frame time, and updateRace
     * replaces it with 350, or a quarter of that in slow motion.
     */
    static int frameTime;
    /**
     * Full-screen image loaded by loadImage; currentPath names it, so changeState can skip
     * reloading the same file.
     */
    static Image backgroundImage;
    /**
     * Minimap image drawn at 14,49 during races, one chunk of "/trprv" per map.
     */
    static Image trackPreview;
    /**
     * Ten scratch counters for menus; slotCounts[0] also holds the sound cursor in state 10.
     */
    static int[] slotCounts;
    static boolean animReady;
    static boolean[] slotFlags;
    /**
     * True once the race has ended by laps or by a wreck; initGame starts it true.
     */
    static boolean raceFinished;
    /**
     * 22 race counters cleared when a race loads. stats[13] collects bonus rounding and pickup
     * amounts, and stats[16] gets the score of a won race.
     */
    static int[] stats;
    static boolean isRunning;
    /**
     * Chooses the speed factor 36 rather than 22 in render; initGame sets it true.
     */
    static boolean animationsLoaded;
    /**
     * Money balance spent in the shop and garage. It is saved as four bytes and clamped to
     * 0..999999 on load.
     */
    static int totalScore;
    static byte[] cellMap;
    /**
     * Points earned in the current race; added to totalScore when the result has been shown.
     */
    static int raceScore;
    /**
     * Heading change for each segment in sineTable steps (2048 make a full turn); renderFrame adds
     * one per row to bend the road.
     */
    static int[] trackCurve;
    /**
     * Pitch angle for each segment in the same units; the camera pitch eases toward it.
     */
    static int[] trackSlope;
    /**
     * One byte per segment: bits 2-3 count closed lanes on the left and bits 4-5 on the right.
     */
    static byte[] trackWalls;
    static int animCount;
    /**
     * activeActorCount as copied by loadLevel, used to size Racer.rankTable.
     */
    static int racerCount;
    static boolean levelLoaded;
    /**
     * Number of command records for each scenery shape.
     */
    static byte[] shapePartCounts;
    /**
     * For each shape, its list of command records: type 0 sets a colour (r,g,b), 1 draws a
     * rectangle, 2 a triangle and 3 a line. For types 2 and 3 each y value carries a row offset in
     * its top bits and a height in its low 13 bits.
     */
    static short[][][] trackShapes;
    /**
     * For each shape, point pairs read from the level, or null when its count is 0 or less.
     */
    static short[][] obstacleShapes;
    static int[] barrierOffsets;
    static int[][] barrierColors;
    static byte[] barrierSideFlags;
    static short[][] mapRowsA;
    static short[][] mapRowsB;
    /**
     * Bonus id for each segment, or -1; loadLevel lists the distinct ids in bonusIds.
     */
    static short[] eventType;
    static short[] eventData;
    static short[] rightObjects;
    static short[] eventExtra;
    /**
     * Sideways position of each segment's pickup.
     */
    static short[] trackEventX;
    /**
     * Pickup id for each segment, or -1 for none; the distinct ids are recorded in pickupIds.
     */
    static short[] trackEvents;
    /**
     * Roadside byte for each segment. The top two bits choose the kind (64 barriers, 128 walls,
     * 192 tunnel), bit 5 ends a join, bit 4 marks a tunnel entrance, bits 0-1 give the wall sides
     * and the low nibble the barrier index.
     */
    static byte[] roadsideTypes;
    /**
     * Scenery shape for each segment: bit 15 mirrors it, the low 15 bits index trackShapes, and
     * 0xffff means none.
     */
    static short[] sectionShapes;
    /**
     * Roadside board for each segment: bit 15 flips it to the left side, the rest indexes
     * boardColors and the banner sizes, and -1 means none.
     */
    static short[] roadsideBoards;
    /**
     * The track segment shown at each of the 8 projected rows.
     */
    static int[] segmentIds;
    /**
     * Camera pitch, eased toward the slope of the camera segment.
     */
    static int cameraPitch;
    /**
     * Segment that holds the camera; cameraSegmentOffset is the position inside it, 0..1023.
     */
    static int cameraSegment;
    static int cameraSegmentOffset;
    /**
     * Sideways camera position; renderFrame starts the road centre at -cameraX2.
     */
    static int cameraX2;
    static int cameraShift;
    /**
     * Camera lift, eased toward the player's airTime so that jumps raise the view.
     */
    static int cameraHeight;
    /**
     * Base heading added to the player's progress when the backgrounds scroll; slopeSum does the
     * same for their vertical place.
     */
    static int curveSum;
    static int slopeSum;
    /**
     * While positive, the camera base and the panel offset ease toward the targets of the current
     * gear over 6144 ticks.
     */
    static int gearShiftTimer;
    /**
     * Screen y of the horizon: 160 plus half of horizonOffset during races.
     */
    static int horizonScreenY;
    /**
     * Work copy of one road texture, 64 x 22 ARGB, used only while the road slices are built.
     */
    static int[] texturePixels;
    /**
     * Two road textures; even segments draw from pass 0 and odd segments from pass 1.
     */
    static Image[] roadImages;
    /**
     * Far background layer from "/rbp"; backgroundNear is the near layer from "/rsp".
     */
    static Image backgroundFar;
    static Image backgroundNear;
    /**
     * Horizontal scroll 0..239 of the far layer; nearScrollX is the same for the near layer.
     */
    static int farScrollX;
    static int farBackgroundY;
    static int nearScrollX;
    static int nearBackgroundY;
    static int horizonOffset;
    /**
     * For each texture, 73 one-line images for road widths 22, 30, ... 598.
     */
    static Image[][] roadSlices;
    /**
     * Lanes across the road; loadLevel sets 3.
     */
    static byte laneDivisions;
    /**
     * Width of one lane in each slice image, used to cut closed lanes out of a slice.
     */
    static short[] roadSliceWidths;
    static int laneWidth;
    static int activeLayers;
    static int layerMask;
    /**
     * Temporary racer for the overlay layer while loadRowImages bakes an opponent.
     */
    static Racer overlayRacer;
    /**
     * The player's place after the progress keys are sorted, or -1 before the first race frame.
     */
    static int playerPosition;
    /**
     * Ticks spent in the current intro phase; introPhase steps 0..7 through state 38, with phase 1
     * playing a scene.
     */
    static int introTimer;
    static int introPhase;
    /**
     * Hides track objects and speed effects and stops the shake.
     */
    static boolean effectsHidden;
    /**
     * The race ends once player.trackLap is greater than this.
     */
    static int finalLap;
    static boolean skipIntro;
    /**
     * Raw bytes of "/cf" after its first byte.
     */
    static byte[] mapBytes;
    /**
     * Number of text entries in "/cfi". mapIndexSizes gives each entry's glyph count and
     * mapIndexOffsets its start in frameIds.
     */
    static short mapIndexCount;
    /**
     * Scene script entry types read from "/ss"; 200 marks the end of a scene.
     */
    static byte[] sceneTypes;
    /**
     * Portrait index for each script entry; a negative value selects the centred text-only layout.
     */
    static byte[] sceneBanks;
    /**
     * Text entry for each script entry, or a negative value for none.
     */
    static short[] sceneTextStarts;
    static byte[] mapIndexSizes;
    /**
     * textFont glyph frame ids for all text entries, stored end to end.
     */
    static short[] frameIds;
    static short[] mapIndexOffsets;
    /**
     * Glyph font "/cfp" for scene text.
     */
    static Sprite textFont;
    /**
     * World x of each row edge relative to the camera; 9 entries, with the last being the far edge
     * of row 7. rowDepth and rowY hold depth and height.
     */
    static int[] rowX;
    static int[] rowDepth;
    static int[] rowY;
    /**
     * Direction vector of each row in 4.12 fixed point, used to step to the next row edge.
     */
    static int[] rowDirX;
    static int[] rowDirZ;
    static int[] rowDirY;
    /**
     * Projection scale of each row edge, 0 when the edge was not projected.
     */
    static int[] rowScale;
    /**
     * Free screen window for each row's scenery (top, left x, width), narrowed as walls cover
     * parts of the screen.
     */
    static int[] topEdge;
    static int[] xEdge;
    static int[] widthEdge;
    static short[] rowLeft;
    /**
     * Number of sprites queued for each row this frame; rowQueues holds up to 10 per row, sorted
     * far to near.
     */
    static short[] queueCounts;
    static Racer[][] rowQueues;
    static short[] rowRight;
    static Racer[][] opponentShadows;
    /**
     * Highest screen line the road has covered in this frame; backgrounds stop at it.
     */
    static int drawnTop;
    /**
     * Projected left edge x, y and width of each row edge; width 0 marks an edge that is not
     * drawn.
     */
    static int[] rowScreenX;
    static int[] rowScreenY;
    static int[] rowWidth;
    /**
     * Front colour (ARGB) of each roadside board kind.
     */
    static int[] boardColors;
    static short[] bannerWidths;
    static short[] bannerHeights;
    /**
     * Camera targets by gear: trail distance, base height and panel offset.
     */
    static int[] cameraLagTargets;
    static int[] cameraBaseYTargets;
    static int[] cameraOffsetTargets;
    static Racer shadowRacer;
    /**
     * Number of item slots of the chosen car, carStats column 3.
     */
    static int carSlotCount;
    /**
     * One 240 x 32 block of semi-transparent black that drawBackground draws ten times to darken
     * the screen.
     */
    static int[] dimOverlay;
    /**
     * Shake state: total duration, direction, current sign, strength and remaining ticks.
     */
    static int shakeDuration;
    static int shakeCountdown;
    static int shakeDirX;
    static int shakeDirY;
    static int shakeSign;
    static int shakeStrength;
    /**
     * MIDI bytes by sound id: 0 menu, 1..4 track music, 5 and 6 the loss and win music.
     */
    static byte[][] soundData;
    /**
     * Player of the music that is currently started; playMusic rebuilds it for each track.
     */
    static Player midiPlayer;
    static int currentSound;
    /**
     * Stream of the chunked data file that is open, or of the sine table during startup.
     */
    static DataInputStream dataStream;
    /**
     * Header of the open data file: [0] header length in bytes, [1..n] the chunk sizes.
     */
    static int[] chunkLengths;
    static int chunkCount;
    /**
     * Name of the open data file, used to reopen it when a seek goes backward.
     */
    static String dataName;
    /**
     * 2048 sine values in 4.12 fixed point from "/1_conv"; index 512 - a gives the cosine of a.
     */
    static short[] sineTable;
    static int overlayRow;
    static Sprite bgLoader;
    static Sprite bgLoaderAlt;
    /**
     * Map node and track choice outside story mode, taken modulo 13 as the track index.
     */
    static int selectedTrack;
    static int menuPage;
    /**
     * 1 for story mode, 5 when play starts from options entry 1.
     */
    static int gameMode;
    /**
     * Racer sprite type for each car index; rowShadowIds gives the overlay type.
     */
    static final int[] rowSpriteIds;
    static final int[] rowShadowIds;
    /**
     * Decremented by one each time a race loads; while it stays positive the race starts at
     * boostedStartValue.
     */
    static int primaryCredits;
    static int secondaryCredits;
    /**
     * Chosen car index 0..5, saved in byte 20 of the record.
     */
    static int selectedCharacter;
    static int shiftTotal;
    static int playerRacerIndex;
    static int rivalRacerIndex;
    static int playerVariant;
    static int menuItemHeight;
    static Font menuFont;
    /**
     * Opponents in the race: 5 normally, 3 for stages above 5.
     */
    static int activeActorCount;
    static Racer[] racerItemSprites;
    static Racer[] opponentPins;
    /**
     * Wreck effect for each opponent; when it has finished the opponent is deactivated.
     */
    static Racer[] wreckAnims;
    static Racer[] racerHitFxSprites;
    /**
     * The four HUD item slots: itemSlots holds item frame ids (0 is empty) and itemSlotFilled
     * marks slots that are shown.
     */
    static boolean[] itemSlotFilled;
    static int[] itemSlots;
    static boolean itemSlotsFull;
    /**
     * Item whose upgrade animation waits to play after the pickup animation, or -1.
     */
    static int upgradedItem;
    /**
     * Six values per car: column 2 adds life to opponents and shows as a stat, column 3 is the
     * item slot count, column 4 the price.
     */
    static final int[][] carStats;
    /**
     * Base life indexed [character][stage], 15 by 9.
     */
    static final int[][] opponentLife;
    /**
     * Two garage bar lengths per car: entries 2c and 2c + 1.
     */
    static final int[] carBars;
    /**
     * Experience needed for each level; every threshold reached adds 10 life to the player.
     */
    static final int[] levelThresholds;
    /**
     * Rival character for each story stage.
     */
    static final int[] rivalByStage;
    static final int[] playerCharacterByStage;
    /**
     * Character shown for each opponent, indexed [stage][opponent].
     */
    static final int[][] actorIndexTable;
    /**
     * Car sprite index of each opponent, indexed [stage][opponent].
     */
    static final int[][] opponentSlotsByStage;
    /**
     * For each stage, the opponent whose wreck ends the race in story mode.
     */
    static final int[] rivalSlots;
    static final int[][] stage0Speeds;
    static final int[][] stage1Speeds;
    static final int[][] stage2Speeds;
    static final int[][] stage3Speeds;
    static final int[][] stage4Speeds;
    static final int[][] stage5Speeds;
    static final int[][] stage6Speeds;
    static final int[][] stage7Speeds;
    static final int[][] stage8Speeds;
    /**
     * Price of each of the seven shop items.
     */
    static int[] itemPrices;
    static int[] itemScores;
    static int targetOpponent;
    static int experience;
    static int playerLevel;
    static int shopSelection;
    /**
     * HUD slot highlighted for use, or -1 for none.
     */
    static int selectedItemSlot;
    static int itemSlotCount;
    /**
     * First shop row of the two visible.
     */
    static int scrollTop;
    static int rivalVariant;
    /**
     * Saved flag: while set, the shop loader raises stage after the race the same way a win does.
     */
    static boolean demoMode;
    /**
     * The 32 track objects; enqueueSprite queues the active ones for drawing.
     */
    static Racer[] trackObjects;
    /**
     * Settings bytes; settings[3] indexes speedLevels.
     */
    static byte[] settings;
    static final int[] speedLevels;
    static final int[] speedSteps;
    static int baseSpeed;
    static int quarterSpeed;
    /**
     * Colour set for the current state in paint; menu loader step 11 fills it with blended
     * colours.
     */
    static int[] stateColors;
    static int splitIndex;
    static int boostedStartValue;
    static int normalStartValue;
    static int screenOffset;
    static Font systemFont;
    /**
     * Frames painted by run, driving the cloud frames on the map.
     */
    static long frameCount;
    /**
     * Target of all drawing: paint sets it each frame, and state 37 swaps it briefly for
     * logoImage.
     */
    static Graphics graphics;
    static boolean paused;
    static boolean running;
    /**
     * Milliseconds spent in each state.
     */
    static long[] stateTimes;
    /**
     * Frames painted, driving the spark pattern and the cursor animation in drawHud.
     */
    static int fpsFrames;
    /**
     * Milliseconds since the previous paint.
     */
    static int frameDelta;
    private static long lastFrameTime;
    /**
     * Sum of frameDelta, used to blink the title prompt.
     */
    static long totalTime;
    private static boolean showFps;
    /**
     * Last music started and its loop count, restarted on resume.
     */
    static int musicTrack;
    static int musicLoops;
    static String currentPath;
    /**
     * -1 while undecided, 1 for a won race, 0 for a lost one.
     */
    static int raceResult;
    /**
     * Music setting: 0 on, 1 off (playMusic returns at once).
     */
    static int soundSetting;
    /**
     * 28 shorts per track from the level chunk. Among them [4] slice scale, [5] and [6] the fog
     * widths, [7] fog start depth, [8] half the road width, [10]-[12] tunnel sizes, [13] board
     * distance, [14] board kinds, [15] shape count, [18] segment count, [21]-[24] background
     * offsets and divisors, [25]-[27] board shading.
     */
    static int[] config;
    /**
     * Distinct pickup ids of the level in order, with -2 marking free slots.
     */
    static int[] pickupIds;
    static int[] bonusIds;
    /**
     * Opponent racers, one per active opponent.
     */
    static Racer[] racers;
    static int[] racerDistances;
    static int[] sortedDistances;
    /**
     * Five speed lines as [angle, length jitter] pairs, randomised again each frame.
     */
    static int[][] speedLines;
    static int streakSkew;
    /**
     * Scroll x of the garage description text, reset once it reaches -330.
     */
    static int scrollOffset;
    /**
     * Baked ARGB pixels for each image slot; frameData holds their bounds.
     */
    static int[][] imageTable;
    static short[] mapCache;
    static int ghostIndex;
    /**
     * True while syncState runs; the splash waits for it to clear.
     */
    static boolean storageBusy;
    static final int[] bonusSteps;
    /**
     * -1 while hidden, otherwise the position of the KO banner, which grows 8 per frame until 350.
     */
    static int koBannerTimer;
    /**
     * Four gear speeds per car (shifted by 11 in applyRacerStats); column 3 also scales the HUD
     * speed.
     */
    static final int[][] gearRatios;
    static final int[][] gearSteps;
    /**
     * Per car top speed and acceleration, copied into Racer fields as fixed point.
     */
    static final int[] topSpeeds;
    static final int[] accelRates;
    /**
     * Per car shape values that applyRacerStats copies into shapeData.
     */
    static final int[] baseW;
    static final int[] baseH;
    static final int[] baseDelay;
    static final int[] attrDamage;
    static final int[] attrDefense;
    static final int[] attrSpeed;
    static final int[] attrLuck;
    static final int[] attrRange;
    static final int[] attrCost;
    /**
     * 21 ARGB colours read from the level: [0] above the far layer, [1] between the layers, [2]
     * and [3] fog for road slices, [4] the fog target, [5]/[6] ground, [7]/[8] speed lines, [9]
     * dialog box, [11]-[15] tunnel, [16]/[17] walls.
     */
    static int[] colorPalette;
    /**
     * Chunk index in "/rsp" for each track's near layer; backgroundImageIds indexes "/rbp" for the
     * far layer, and roadImageIds picks chunk pairs in "/rp".
     */
    static final int[] skyImageIds;
    static final int[] backgroundImageIds;
    static final int[] roadImageIds;
    /**
     * Origin of the current translation; setViewClip and clipRect subtract it.
     */
    static int viewX;
    static int viewY;
    /**
     * Render bits: 2 redraws the portrait header and 4 the wreck markers.
     */
    static int drawFlags;
    static int frameCounter;
    /**
     * Six x,y pairs, the starting point of the minimap marker for each map.
     */
    static int[] cursorPositions;
    /**
     * Nine triples (x, y, end y) for spark lines; each entry of sparkPatterns lists which triples
     * to draw.
     */
    static int[] sparkPoints;
    static int[][] sparkPatterns;
    /**
     * 23 cursor bytes, one for each menu id passed to cycleSelection.
     */
    static byte[] menuSelections;
    /**
     * Saved bits marking tips already shown and hints dismissed.
     */
    static int achievementFlags;
    /**
     * First text of the tip shown in state 49, or 0 for none.
     */
    static int tipTextId;
    /**
     * Time stamp from triggerEvent that state 49 turns into the time the tip stayed open.
     */
    static long lastTime;
    /**
     * Garage page: -1 the choice screen, 0 change car, 1 buy car.
     */
    static int garagePage;
    /**
     * Set when the garage is left; the hub then fires event 13.
     */
    static boolean selectionDone;
    /**
     * A car was picked on the change page and waits for a key 5 press.
     */
    static boolean carPending;
    /**
     * Set by state 45 when its yes entry was confirmed.
     */
    static boolean purchaseConfirmed;
    /**
     * mainSprite frame of the message box shown in the shop or garage, 0 for none.
     */
    static int dialogCode;
    static int dialogResult;
    /**
     * Current step of loadShopStep, 0..5.
     */
    static int shopLoadStep;
    /**
     * Result sequence step after a finished race.
     */
    static int resultStep;
    static int countdown;
    /**
     * Title animation frame, counted up to 11.
     */
    static int countdownStep;
    /**
     * Bit per car owned; car 0 starts owned and 63 means all six.
     */
    static byte ownedCars;
    /**
     * Bit per car that may be bought.
     */
    static byte earnedCars;
    /**
     * Saved bits; a won stage sets bits 1..n.
     */
    static short saveShort;
    /**
     * First text id of the tip on the loading screen.
     */
    static int loadingTipId;
    /**
     * Map node positions and label positions, one per map.
     */
    static final int[] mapNodeX;
    static final int[] mapNodeY;
    static final int[] mapLabelX;
    static final int[] mapLabelY;
    /**
     * Position and vertical drift of the two clouds that fly over the map.
     */
    static int sceneBgX;
    static int sceneBgY;
    static int sceneBgVy;
    static int sceneBg2X;
    static int sceneBg2Y;
    static int sceneBg2Vy;
    /**
     * Five drifting clouds on the map.
     */
    static int[] cloudX;
    static int[] cloudY;
    /**
     * Set when a map node is chosen; once its animation has finished, race loading begins.
     */
    static boolean fireRequested;
    /**
     * The map cursor is moving, for 10 frames.
     */
    static boolean cursorFlying;
    static int cursorX;
    static int cursorVx;
    static int cursorY;
    static int cursorVy;
    static int cursorSteps;
    /**
     * Six saved bytes, one variant per car, indexed by selectedCharacter.
     */
    static byte[] savedBytes;
    /**
     * Story progress; stages 6..8 reuse tracks 0..2, and it is saved in byte 10.
     */
    static int stage;
    /**
     * Current entry of the scene script.
     */
    static int sceneCursor;
    static boolean sceneDirty;
    static int forcedRedraw;
    /**
     * Slide-in offsets of the top and bottom portraits, lowered by 20 per frame.
     */
    static int slideLeft;
    static int slideRight;
    /**
     * Growing offset of the stage banner in scene entry type 5.
     */
    static int dropDistance;
    /**
     * Music id for each track index.
     */
    static final int[] trackMusic;
    /**
     * Music priority by id; playMusic keeps a playing track only if the new one has lower
     * priority.
     */
    static final int[] musicPriority;
    /**
     * Bytes consumed from dataStream, used by seekChunk to skip forward.
     */
    static long streamPos;
    static Random random;
    // [1] is the race score of a coin; [6] (coin) and [4] (item box) go to stats[13].
    static int[] pickupValues = {0, 10, 0, 0, 5, 0, 10};
    static int itemScore;
    static int boostMeter;
    static int boostMax;
    static int riderFrameOffset;
    static int viewShift;
    static boolean itemLocked;
    static int attackCount;

    static {
        int[] flagInit = {0, 0, 1};
        menuPage = 0;
        gameMode = 0;
        rowSpriteIds = new int[]{1, 3, 5, 7, 9, 11};
        rowShadowIds = new int[]{2, 4, 6, 8, 10, 12};
        primaryCredits = 0;
        secondaryCredits = 0;
        selectedCharacter = 0;
        shiftTotal = 0;
        // playerRacerIndex and rivalRacerIndex copy the value assigned to selectedCharacter just above. If
        // selectedCharacter gets a different starting value, keep that assignment above these two lines.
        playerRacerIndex = selectedCharacter;
        rivalRacerIndex = selectedCharacter;
        playerVariant = 0;
        menuItemHeight = 15;
        menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        activeActorCount = 5;
        racerItemSprites = new Racer[5];
        // These sizes read activeActorCount, so activeActorCount must be assigned first. Otherwise it is still 0
        // and the arrays come out empty. racerItemSprites above uses a literal 5 instead, so it has to
        // be edited by hand if activeActorCount changes.
        opponentPins = new Racer[Game.activeActorCount];
        wreckAnims = new Racer[Game.activeActorCount];
        racerHitFxSprites = new Racer[Game.activeActorCount];
        itemSlotFilled = new boolean[]{false, false, false, false};
        itemSlots = new int[]{0, 0, 0, 0};
        itemSlotsFull = false;
        // Starts at -1 while all four itemSlotFilled entries are false. -1 cannot index
        // itemSlots, so it never names slot 0 by accident.
        upgradedItem = -1;
        // Six rows of six values. accelRates, baseW, baseH, baseDelay, topSpeeds, the attr tables,
        // gearRatios and gearSteps also have six entries or rows, so an index valid in one is
        // valid in the others.
        carStats = new int[][]{{0, 140, 0, 3, 0, 100}, {0, 160, 50, 3, 0, 300}, {5, 180, 80, 3, 550, 400},
                {8, 200, 110, 4, 600, 600}, {10, 220, 145, 4, 750, 800}, {12, 240, 160, 4, 900, 1000}};
        opponentLife = new int[][]{{200, 0, 0, 290, 290, 0, 220, 230, 0}, {0, 0, 0, 0, 300, 320, 250, 0, 270},
                {220, 230, 0, 0, 0, 310, 0, 220, 260}, {0, 190, 290, 390, 0, 320, 0, 0, 850},
                {220, 0, 0, 0, 0, 0, 750, 0, 0}, {0, 0, 0, 0, 380, 0, 0, 800, 0}, {0, 0, 280, 300, 310, 0, 0, 0, 0},
                {0, 0, 280, 0, 320, 0, 0, 0, 0}, {0, 260, 240, 0, 0, 0, 0, 0, 0}, {0, 200, 0, 0, 0, 0, 0, 0, 0},
                {240, 320, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 300, 0, 330, 0, 0, 0}, {0, 0, 0, 0, 0, 450, 0, 0, 0},
                {0, 0, 230, 290, 0, 0, 0, 0, 0}, {300, 0, 0, 0, 0, 0, 0, 0, 0}};
        carBars = new int[]{20, 15, 25, 20, 30, 30, 40, 45, 50, 55, 55, 60};
        levelThresholds = new int[]{1, 70, 230, 500, 900, 1450, 2170, 3070, 4160, 5460, 6990, 8760, 10780, 13070, 15620, 18470,
                21630, 25110, 28980, 34180};
        // rivalByStage, playerCharacterByStage and rivalSlots each have nine entries. This matches the
        // nine rows of actorIndexTable and opponentSlotsByStage and the nine columns of each opponentLife
        // row.
        rivalByStage = new int[]{0, 1, 1, 0, 2, 1, 2, 0, 1};
        playerCharacterByStage = new int[]{1, 0, 0, 1, 2, 0, 2, 1, 0};
        // Rows 6 to 8 have only three real entries and are padded to width five with -1. Code
        // reading a row meets -1 after the last entry, and -1 is never a valid array index.
        // opponentSlotsByStage below uses the same padding in the same places.
        actorIndexTable = new int[][]{{4, 0, 14, 2, 10}, {10, 2, 9, 3, 8}, {8, 6, 3, 7, 13}, {13, 0, 3, 6, 11}, {6, 1, 5, 0, 7},
                {3, 1, 12, 2, 11}, {1, 4, 0, -1, -1}, {0, 5, 2, -1, -1}, {1, 3, 2, -1, -1}};
        opponentSlotsByStage = new int[][]{{3, 1, 2, 1, 1}, {4, 1, 2, 2, 3}, {2, 3, 3, 3, 2}, {2, 2, 3, 3, 2}, {4, 2, 4, 2, 3},
                {4, 3, 4, 3, 3}, {4, 3, 4, -1, -1}, {4, 3, 4, -1, -1}, {4, 3, 4, -1, -1}};
        rivalSlots = new int[]{2, 0, 2, 2, 2, 2, 1, 1, 1};
        stage0Speeds = new int[][]{{79, 74, 69, 64, 60, 55}, {74, 69, 64, 60, 55, 50}, {94, 90, 84, 79, 74, 69},
                {84, 79, 74, 69, 64, 60}, {90, 84, 79, 74, 69, 64}};
        stage1Speeds = new int[][]{{101, 97, 91, 86, 81, 76}, {97, 91, 86, 81, 76, 71}, {81, 76, 71, 67, 62, 57},
                {86, 81, 76, 71, 67, 62}, {91, 86, 81, 76, 71, 67}};
        stage2Speeds = new int[][]{{104, 98, 93, 88, 83, 78}, {98, 93, 88, 83, 78, 73}, {108, 104, 98, 93, 88, 83},
                {88, 83, 78, 73, 69, 64}, {93, 88, 83, 78, 73, 69}};
        stage3Speeds = new int[][]{{100, 95, 90, 85, 80, 75}, {95, 90, 85, 80, 75, 70}, {115, 111, 105, 100, 95, 90},
                {105, 100, 95, 90, 85, 80}, {111, 105, 100, 95, 90, 85}};
        stage4Speeds = new int[][]{{118, 112, 107, 102, 97, 92}, {112, 107, 102, 97, 92, 87}, {122, 118, 112, 107, 102, 97},
                {107, 102, 97, 92, 87, 82}, {102, 97, 92, 87, 82, 77}};
        stage5Speeds = new int[][]{{119, 114, 109, 104, 99, 94}, {114, 109, 104, 99, 94, 89}, {136, 132, 119, 114, 109, 104},
                {109, 104, 99, 94, 89, 84}, {132, 119, 114, 109, 104, 99}};
        // stage6Speeds, stage7Speeds and stage8Speeds start with identical values but are separate
        // arrays. Writing into one leaves the other two unchanged.
        stage6Speeds = new int[][]{{119, 114, 109, 104, 99, 94}, {136, 132, 119, 114, 109, 104}, {132, 119, 114, 109, 104, 99},
                {84, 79, 74, 69, 64, 60}, {90, 84, 79, 74, 69, 64}};
        stage7Speeds = new int[][]{{119, 114, 109, 104, 99, 94}, {136, 132, 119, 114, 109, 104}, {132, 119, 114, 109, 104, 99},
                {84, 79, 74, 69, 64, 60}, {90, 84, 79, 74, 69, 64}};
        stage8Speeds = new int[][]{{119, 114, 109, 104, 99, 94}, {136, 132, 119, 114, 109, 104}, {132, 119, 114, 109, 104, 99},
                {84, 79, 74, 69, 64, 60}, {90, 84, 79, 74, 69, 64}};
        // itemPrices, itemScores and colorPalette are not final, unlike the nearby tables, so the
        // arrays themselves can be swapped out as well as their contents.
        itemPrices = new int[]{10, 5, 50, 15, 15, 10, 40};
        itemScores = new int[]{25, 0, 0, 30, 0, 60, 0, 90, 0, 70, 30};
        targetOpponent = -1;
        experience = 0;
        playerLevel = 0;
        shopSelection = -1;
        selectedItemSlot = 0;
        itemSlotCount = 0;
        scrollTop = 0;
        rivalVariant = 0;
        demoMode = false;
        trackObjects = new Racer[32];
        settings = new byte[4];
        speedLevels = new int[]{1024, 2560, 3072, 3584, 4096};
        int[] offsetsA = {0, -5, -10, -15, -20, 0, 10, 20, 30, 40, 0, 20, 40, 60, 80, 0, 20, 40, 60, 80, 0, 20, 40, 60, 80};
        int[] countsA = {3, 2, 5, 3, 6, 4, 3, 4, 5, 5, 6, 6, 3, 4, 5, 6, 6, 6, 3, 4, 5, 6, 6, 6};
        speedSteps = new int[]{24, 24, 36, 36, 48};
        // baseSpeed starts at speedLevels[0], 1024, and quarterSpeed at 256; applyRacerStats
        // recomputes both from settings[3].
        quarterSpeed = (Game.baseSpeed = Game.speedLevels[0]) / 4;
        // stateColors and stateTimes both hold 52 entries, so one split index is valid in both.
        stateColors = new int[52];
        splitIndex = 0;
        boostedStartValue = 0;
        normalStartValue = 320;
        screenOffset = 0;
        int[] timesA = {8000, 4000, 2000};
        int[] scoresA = {5000, 10000, 25000};
        systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int[] sizesC = {8, 6, 2, 6};
        frameCount = 0L;
        graphics = null;
        paused = false;
        running = false;
        stateTimes = new long[52];
        fpsFrames = 0;
        frameDelta = 0;
        // First stamp, so the first paint measures frameDelta from class loading.
        lastFrameTime = System.currentTimeMillis();
        totalTime = 0L;
        showFps = false;
        musicTrack = 0;
        // -1 here makes resumeGame pass -1 to playMusic, which turns it into 100 loops.
        musicLoops = -1;
        currentPath = null;
        raceResult = -1;
        soundSetting = 1;
        config = new int[28];
        // -2 marks a free slot; loadLevel fills slots with the level's distinct pickup ids in
        // order.
        pickupIds = new int[]{-2, -2, -2, -2, -2, -2, -2};
        bonusIds = new int[]{-2, -2};
        racers = new Racer[Game.activeActorCount];
        // With activeActorCount at 5, racerDistances and sortedDistances each hold 5 - 2 = 3 entries, while racers
        // holds 5.
        racerDistances = new int[Game.activeActorCount - 2];
        sortedDistances = new int[Game.activeActorCount - 2];
        int[] dimsA = {5, 2};
        speedLines = (int[][]) Array.newInstance(int.class, dimsA);
        streakSkew = 0;
        scrollOffset = 0;
        // 100 slots to begin with; loadLevel replaces it with config[20] + 100.
        imageTable = new int[100][];
        mapCache = new short[64];
        ghostIndex = 0;
        storageBusy = false;
        // Sixteen values in strictly ascending order. koBannerTimer starts at -1, which is below
        // 0, so no banner shows.
        bonusSteps = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
        koBannerTimer = -1;
        gearRatios = new int[][]{{0, 70, 100, 170}, {0, 76, 105, 180}, {0, 85, 112, 200}, {0, 91, 125, 210}, {0, 98, 130, 230},
                {0, 105, 135, 240}};
        gearSteps = new int[][]{{0, 10, 20, 30, 40, 50, 60}, {0, 10, 20, 30, 40, 50, 60}, {0, 10, 20, 30, 40, 50, 60},
                {0, 10, 20, 30, 40, 50, 60}, {0, 10, 20, 30, 40, 50, 60}, {0, 10, 20, 30, 40, 50, 60}};
        topSpeeds = new int[]{60, 70, 40, 60, 30, 50};
        accelRates = new int[]{80, 190, 128, 128, 160, 180};
        baseW = new int[]{500, 500, 500, 500, 500, 500};
        baseH = new int[]{850, 850, 750, 750, 750, 750};
        baseDelay = new int[]{2000, 2000, 2000, 2000, 2000, 2000};
        int[] widthsA = {2200, 2200, 2200, 2200, 2200, 2200};
        attrDamage = new int[]{86, 86, 86, 86, 86, 86};
        int[] heightsA = {80, 80, 80, 80, 80, 80};
        attrDefense = new int[]{75, 75, 75, 75, 75, 75};
        attrSpeed = new int[]{102, 102, 102, 102, 102, 102};
        attrLuck = new int[]{178, 178, 178, 178, 178, 178};
        int[] speedsA = {200, 200, 200, 200, 200, 200};
        attrRange = new int[]{226, 226, 226, 226, 226, 226};
        attrCost = new int[]{350, 350, 350, 350, 350, 350};
        colorPalette = new int[21];
        // Each of the three tables has 18 entries; the track index from loadNextStep stays below
        // 13.
        skyImageIds = new int[]{0, 1, 2, 3, 4, 5, 0, 1, 2, 0, 4, 1, 1, 0, 1, 0, 0, 0};
        backgroundImageIds = new int[]{0, 1, 2, 3, 4, 5, 5, 0, 1, 2, 4, 5, 1, 3, 1, 0, 0, 0};
        roadImageIds = new int[]{0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 2, 3, 0, 0, 0};
        viewX = 0;
        viewY = 0;
        drawFlags = 0;
        frameCounter = 0;
        // Six x,y pairs; moveCursor reads entries mapId * 2 and mapId * 2 + 1.
        cursorPositions = new int[]{52, 56, 75, 52, 74, 56, 44, 55, 54, 53, 65, 57};
        sparkPoints = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
                14, -20, 15};
        // Eight patterns; fpsFrames >> 1 & 7 moves to the next one every two frames.
        sparkPatterns = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        menuSelections = new byte[23];
        achievementFlags = 0;
        tipTextId = 0;
        lastTime = 0L;
        garagePage = -1;
        selectionDone = false;
        carPending = false;
        purchaseConfirmed = false;
        dialogCode = 0;
        dialogResult = 0;
        int[] xsA = {49, 119, 189, 49, 119, 189, 49, 119, 189};
        int[] ysA = {96, 96, 96, 171, 171, 171, 250, 250, 250};
        shopLoadStep = 0;
        resultStep = 0;
        countdown = 0;
        countdownStep = 0;
        // Car 0 starts owned and earned; syncState also forces 1 when a stored mask is 0.
        ownedCars = 1;
        earnedCars = 1;
        saveShort = 1;
        int[] thresholdsA = {0, 10000, 30000, 30000, 50000, 50000};
        int[] stepsA = {0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000,
                4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000};
        int[] colorsA = {10923183, 16711680, 14147953, 630737, 511322};
        // First loading tip; drawProgress adds a random even offset from 0 to 8 at step 1.
        loadingTipId = 124;
        mapNodeX = new int[]{52, 181, 176, 73, 74, 114};
        mapNodeY = new int[]{77, 61, 187, 182, 228, 122};
        mapLabelX = new int[]{52, 180, 177, 74, 64, 112};
        mapLabelY = new int[]{54, 85, 160, 158, 254, 101};
        sceneBgX = 0;
        sceneBgY = 0;
        sceneBgVy = 0;
        sceneBg2X = 0;
        sceneBg2Y = 0;
        sceneBg2Vy = 0;
        // Five map clouds drift left 1 px per frame and come back from the right.
        cloudX = new int[]{25, 440, 175, 86, 317};
        cloudY = new int[]{90, 110, 85, 93, 115};
        fireRequested = false;
        cursorFlying = false;
        cursorX = 0;
        cursorVx = 0;
        cursorY = 0;
        cursorVy = 0;
        cursorSteps = 0;
        byte[] fifteens = {15, 15, 15, 15, 15, 15, 15, 15, 15, 15};
        savedBytes = new byte[6];
        byte[] weightsA = {4, 3, 5, 6, 6, 6, 4, 3, 5, 5, 6, 6, 2, 2, 3, 4, 5, 6, 2, 3, 5, 3, 6, 4};
        stage = 0;
        sceneCursor = 0;
        sceneDirty = false;
        forcedRedraw = 0;
        // The gauge starts full: slideRight equals slideLeft, both at 140.
        slideLeft = 140;
        slideRight = 140;
        dropDistance = 0;
        // Tracks cycle through music ids 1..4.
        trackMusic = new int[]{1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4};
        // With every priority 0, playMusic never keeps an older track playing.
        musicPriority = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        streamPos = 0L;
        random = new Random();
    }

    /**
     * Every field is static, so each construction replaces the shared currentFlags and keyStates
     * arrays with new 15-byte arrays, and any earlier instance loses its input state.
     * changeState(1) runs before returnState, lastAction and firstFrame are set. On the first
     * construction it therefore sees their class defaults: returnState and lastAction are 0, not -1,
     * and firstFrame is false.
     */
    Game() {
        currentFlags = new byte[15];
        keyStates = new byte[15];
        Game.changeState(1);
        returnState = -1;
        lastAction = -1;
        firstFrame = true;
    }


   // Runs one loading step per call; returns true once the last step has been run.
   private static boolean loadNextStep() throws IOException {
      // done is never changed, so only step 28 returns true; every other step returns false after
      // advancing loadStage.
      boolean done = true;
      // Track chunk for the level, background, road and music loads below.
      int trackIndex;
      // Stages 6 and up reuse the tracks of stages 0 to 5, so stage 7 gives track 1. Other modes
      // take selectedTrack modulo 13, so 30 gives track 4.
      if(gameMode == 1) {
         trackIndex = stage;
         if(trackIndex > 5) {
            trackIndex -= 6;
         }
      } else {
         trackIndex = selectedTrack % 13;
      }

      // Every step starts with a collection, since most steps allocate large images.
      System.gc();
      // debugText holds the current step number as text, e.g. "13" during step 13.
      debugText = "" + loadStage;
      switch(loadStage) {
      case 1:
         {
            // Marks every pickup and bonus slot free; loadLevel in step 3 fills them again from
            // the new level.
            for(int i = 0; i < pickupIds.length; i++) {
               if(i < bonusIds.length) {
                  bonusIds[i] = -2;
               }
               pickupIds[i] = -2;
            }

            raceScore = 0;
            itemSlotsFull = false;
            // Drops menu sheets, the level pack and the previous race's sprites before anything
            // new is loaded.
            releaseResources();
            releaseLevel();
            System.gc();
            releaseRaceResources();
            if(cloudImage != null) {
               cloudImage.release();
               cloudImage = null;
            }

            cloudSprite = null;
            if(mmLoader != null) {
               mmLoader.release();
               mmLoader = null;
            }

            menuSprite = null;
            // In mode 1 the rival comes from the stage table and both variants are 0. Other modes
            // keep the earlier rivalRacerIndex and rivalVariant and take the player variant from
            // savedBytes.
            if(gameMode == 1) {
               playerRacerIndex = selectedCharacter;
               rivalRacerIndex = rivalByStage[stage];
               playerVariant = 0;
               rivalVariant = 0;
            } else {
               playerRacerIndex = selectedCharacter;
               playerVariant = savedBytes[selectedCharacter];
            }

            // itemSlotCount is column 3 of the selected character's row; carSlotCount reads the same
            // value again in step 13.
            itemSlotCount = carStats[selectedCharacter][3];
            // Saves progress before the heavy loading starts.
            syncState(true);
            stateTimer = 0;
            introActive = false;
            break;
         }
      case 2:
         {
            // Projection buffers: 8 rows, and 9 entries for arrays that hold row edges (the far
            // edge of row 7).
            segmentIds = new int[8];
            rowX = new int[9];
            rowDepth = new int[9];
            rowY = new int[9];
            rowDirX = new int[8];
            rowDirZ = new int[8];
            rowDirY = new int[8];
            rowScale = new int[9];
            topEdge = new int[8];
            xEdge = new int[9];
            widthEdge = new int[9];
            rowLeft = new short[8];
            queueCounts = new short[8];
            // Each row can queue up to 10 sprites for drawing.
            rowQueues = new Racer[8][10];
            rowRight = new short[8];
            opponentShadows = new Racer[8][10];
            rowScreenX = new int[9];
            rowScreenY = new int[9];
            rowWidth = new int[9];
            // Each race load uses up one of each credit.
            if(primaryCredits > 0) {
               primaryCredits--;
            }

            if(secondaryCredits > 0) {
               secondaryCredits--;
            }

            // Starting camera height and a long trail of 1460 that the intro brings down to 660.
            cameraBaseY = 120;
            cameraLag = 1460;
            horizonOffset = 0;
            raceResult = -1;
            break;
         }
      case 3:
         loadLevel(trackIndex);
         break;
      case 4:
         (bonusAnimation = new Sprite()).load("/bn");
         bonusAnimation.keepLoaded = true;
         bonusAnimation.buildImages(0, 0);
         bonusSprite = new Racer(19, -1, bonusAnimation, true);

         // Bakes the frames of each pickup id in the level and of the matching bonus id (shifted
         // down by 8); the loop ends at the first free -2 slot.
         for(int i = 0; i < pickupIds.length && pickupIds[i] != -2; i++) {
            loadSpriteFrames(bonusSprite, pickupIds[i]);
            if(i < bonusIds.length) {
               loadSpriteFrames(bonusSprite, bonusIds[i] - 8);
            }
         }

         // Animations 10 and 11 are baked for every level.
         loadSpriteFrames(bonusSprite, 10);
         loadSpriteFrames(bonusSprite, 11);

         // trackObjects must have at least 32 slots.
         for(int i = 0; i < 32; i++) {
            // All 32 track objects are created with sprite type 19 and no sheet.
            trackObjects[i] = new Racer(5, 19, 0, null, true);
         }

         // Once the frames are baked the sheet can go; the pixels stay in imageTable and
         // frameData.
         if(bonusAnimation != null) {
            bonusAnimation.release();
            bonusAnimation = null;
            bonusSprite = null;
         }

         initDimOverlay(6);
         break;
      case 5:
         {
            // In mode 1 the stage tables are indexed by stage and the break below skips the
            // rest of this case. Other modes index them by menuSelections[7].
            if(gameMode == 1) {
               for(int opponent = 0; opponent < activeActorCount; opponent++) {
                  int character = actorIndexTable[stage][opponent];
                  // Bakes each opponent's car and overlay into image slot opponent + 8 and builds
                  // its portrait.
                  loadRowImages(opponent + 8, opponentSlotsByStage[stage][opponent], actorIndexTable[stage][opponent]);
                  characterAnimations[character] = new Sprite();
                  characterAnimations[character].load("/P" + character);
                  characterAnimations[character].buildImages(0, 0);
                  characterRacers[character] = new Racer(character + 26, 0, characterAnimations[character], false);
               }

               // Some stages load one more portrait in addition to the line-up.
               switch(stage) {
               case 0:
                  characterAnimations[3] = new Sprite();
                  characterAnimations[3].load("/P3");
                  characterAnimations[3].buildImages(0, 0);
                  characterRacers[3] = new Racer(29, 0, characterAnimations[3], false);
                  break;
               case 3:
                  characterAnimations[13] = new Sprite();
                  characterAnimations[13].load("/P13");
                  characterAnimations[13].buildImages(0, 0);
                  characterRacers[13] = new Racer(39, 0, characterAnimations[13], false);
                  break;
               case 5:
                  characterAnimations[4] = new Sprite();
                  characterAnimations[4].load("/P4");
                  characterAnimations[4].buildImages(0, 0);
                  characterRacers[4] = new Racer(30, 0, characterAnimations[4], false);
                  break;
               case 7:
                  characterAnimations[3] = new Sprite();
                  characterAnimations[3].load("/P3");
                  characterAnimations[3].buildImages(0, 0);
                  characterRacers[3] = new Racer(29, 0, characterAnimations[3], false);
                  break;
               default:
                  break;
               }

               // The player's portrait for the stage is built last, with the final Racer flag
               // true.
               int playerCharacter = playerCharacterByStage[stage];
               characterAnimations[playerCharacter] = new Sprite();
               characterAnimations[playerCharacter].load("/P" + playerCharacter);
               characterAnimations[playerCharacter].buildImages(0, 0);
               characterRacers[playerCharacter] = new Racer(playerCharacter + 26, 0, characterAnimations[playerCharacter], true);
               break;
            }

            for(int opponent = 0; opponent < activeActorCount; opponent++) {
               int character = actorIndexTable[menuSelections[7]][opponent];
               loadRowImages(opponent + 8, opponentSlotsByStage[menuSelections[7]][opponent], character);
               characterAnimations[character] = new Sprite();
               characterAnimations[character].load("/P" + character);
               characterAnimations[character].buildImages(0, 0);
               characterRacers[character] = new Racer(character + 26, 0, characterAnimations[character], false);
            }

            int playerCharacter = playerCharacterByStage[menuSelections[7]];
            characterAnimations[playerCharacter] = new Sprite();
            characterAnimations[playerCharacter].load("/P" + playerCharacter);
            characterAnimations[playerCharacter].buildImages(0, 0);
            characterRacers[playerCharacter] = new Racer(playerCharacter + 26, 0, characterAnimations[playerCharacter], false);
            break;
         }
      case 6:
         {
            try {
               // Background images come from two chunked files: "/rbp" for the far layer and
               // "/rsp" for the near one, one complete image per chunk.
               loadData("/rbp");
               // On any failure the stack trace is printed and loading goes on. backgroundFar and
               // backgroundNear then stay null, as step 1 cleared them.
               byte[] data = readChunk(backgroundImageIds[trackIndex]);
               backgroundFar = Image.createImage(data, 0, data.length);
               closeStream();
               backgroundFar.getHeight();
               loadData("/rsp");
               byte[] skyData = readChunk(skyImageIds[trackIndex]);
               (backgroundNear = Image.createImage(skyData, 0, skyData.length)).getHeight();
               closeStream();
            } catch (Exception e) {
               e.printStackTrace();
            }

            // texturePixels is a work buffer for the slicing in step 8 and is freed again in step 9.
            texturePixels = new int[1408];
            // Two road textures, one for even and one for odd segments.
            roadImages = new Image[2];
            roadSlices = new Image[2][73];
            loadCursor = 0;
            break;
         }
      case 7:
         loadData("/rp");
         for(int i = 0; i < 2; i++) {
            // Road id r owns chunks 2r and 2r + 1 of "/rp".
            byte[] data = readChunk(roadImageIds[trackIndex] * 2 + i);
            roadImages[i] = Image.createImage(data, 0, data.length);
            System.gc();
         }

         closeStream();
         break;
      case 8:
         // Cuts both textures into 73 slice images; roadImages entries are released as they are
         // used.
         sliceRoadImages();
         break;
      case 9:
         roadSliceWidths = new short[73];
         for(int i = 0; i < 73; i++) {
            if(roadSlices[0][i] != null) {
               // Widths are stored divided by laneDivisions, so 96 at scale 2 gives 48. Slices that
               // were not made keep width 0.
               roadSliceWidths[i] = (short)(roadSlices[0][i].getWidth() / laneDivisions);
            }
         }

         texturePixels = null;
         System.gc();
         break;
      case 10:
         try {
            loadData("/trprv");
            // One preview chunk per map: stages 6..8 use chunks 0..2, the same folding stepActor
            // uses.
            byte[] data = readChunk(stage > 5 ? stage - 5 - 1 : stage);
            trackPreview = Image.createImage(data, 0, data.length);
            closeStream();
         } catch (Exception e) {
            e.printStackTrace();
         }

         (propAnimation = new Sprite()).load("/prop");
         propAnimation.buildImages(0, 0);
         playerItemSprite = new Racer(-1, 21, 0, propAnimation, true);
         startSprite = new Racer(-1, 21, 10, propAnimation, true);
         for(int i = 0; i < activeActorCount; i++) {
            // racerItemSprites, wreckAnims, racerHitFxSprites and opponentPins must hold at
            // least activeActorCount entries.
            racerItemSprites[i] = new Racer(-1, 21, 0, propAnimation, true);
         }

         itemIcon = new Racer(-1, 21, 0, propAnimation, true);
         hudSprite = new Racer(-1, 21, 0, propAnimation, true);
         itemIconSprite = new Racer(-1, 21, 0, propAnimation, true);
         cursorIcon = new Racer(-1, 21, 21, propAnimation, true);
         (effectAnimation = new Sprite()).load("/efa");
         effectAnimation.buildImages(0, 0);
         attackSprite = new Racer(-1, 20, -1, effectAnimation, true);
         doneSprite = new Racer(-1, 20, -1, effectAnimation, true);
         playerHitFxSprite = new Racer(-1, 20, -1, effectAnimation, true);
         playerHitSprite = new Racer(-1, 20, -1, effectAnimation, true);
         for(int i = 0; i < activeActorCount; i++) {
            wreckAnims[i] = new Racer(-1, 20, -1, effectAnimation, true);
            racerHitFxSprites[i] = new Racer(-1, 20, -1, effectAnimation, true);
         }
         break;
      case 11:
         (countdownAnimation = new Sprite()).load("/cd0");
         countdownAnimation.buildImages(0, 2);
         (uiAnimation = new Sprite()).load("/ui");
         uiAnimation.buildImages(0, 0);
         uiSprite = new Racer(16, -1, uiAnimation, false);
         (countdownSprite = new Racer(15, 0, countdownAnimation, false)).setPosition(120, 160);
         break;
      case 12:
         (fxAnimation = new Sprite()).load("/xfc");
         fxAnimation.buildImages(0, 0);
         effectSprite = new Racer(-1, 17, -1, fxAnimation, true);
         hitSprite = new Racer(-1, 17, -1, fxAnimation, true);
         break;
      case 13:
         {
            (playerPaletteAnimation = new Sprite()).load("/grac" + playerRacerIndex);
            playerPaletteAnimation.selectVariant(playerVariant);
            (overlayImage = new Sprite()).load("/grac" + rivalRacerIndex);
            overlayImage.buildImages(rivalVariant, 0);
            (racerImage = new Sprite()).load("/rac" + playerRacerIndex);
            // racerImage gets five zeroed frame parameters before its images are built.
            racerImage.frameParams = new int[5];
            racerImage.frameParams[0] = 0;
            racerImage.frameParams[1] = 0;
            racerImage.frameParams[2] = 0;
            racerImage.frameParams[3] = 0;
            racerImage.frameParams[4] = 0;
            racerImage.hasFrameParams = true;
            racerImage.buildImages(playerVariant, 0);
            if(playerPaletteAnimation != null) {
               playerPaletteAnimation.release();
               playerPaletteAnimation = null;
            }

            // player is built from the car sheet; playerRider uses the overlay row of the rival
            // index.
            player = new Racer(1, rowSpriteIds[playerRacerIndex], 0, racerImage, true);
            playerRider = new Racer(1, rowShadowIds[rivalRacerIndex], 1, overlayImage, true);
            applyRacerStats(playerRacerIndex, player);
            // The player starts in the last segment at offset 1023 on lap 0; the prev fields copy
            // this as the restore point used after a crash (state 39).
            player.trackIndex = config[18] - 1;
            player.trackOffset = 1023;
            player.trackLap = 0;
            player.prevTrackIndex = player.trackIndex;
            player.prevTrackOffset = player.trackOffset;
            player.prevTrackLap = player.trackLap;
            player.forwardSpeed = 0;
            Racer.thresholdIndex = 1;
            player.active = true;
            // carSlotCount repeats column 3 of the chosen car, as in step 1.
            carSlotCount = carStats[selectedCharacter][3];
            (shadowRacer = new Racer(2, rowSpriteIds[playerRacerIndex], 0, racerImage, true)).copyFrom(player);
            shadowRacer.shapeData[9] >>= 1;
            for(int i = 0; i < activeActorCount; i++) {
               racers[i].copyFrom(player);
               racers[i].shapeData[9] >>= 1;
            }

            System.gc();
            loadCursor = 0;
            break;
         }
      case 14:
         // Life depends on the opponent count, which initLife also resets from stage.
         initLife();
         break;
      case 15:
         (pinAnimation = new Sprite()).load("/pin");
         pinAnimation.buildImages(0, 0);
         cursorSprite = new Racer(-1, 23, 0, pinAnimation, true);
         backdrop = new Racer(-1, 23, 0, pinAnimation, true);
         leaderSprite = new Racer(-1, 23, 0, pinAnimation, true);
         infoIcon = new Racer(-1, 23, 3, pinAnimation, true);
         hintIcon = new Racer(-1, 23, 9, pinAnimation, true);
         buttonSprite = new Racer(-1, 23, 8, pinAnimation, true);
         for(int i = 0; i < activeActorCount; i++) {
            opponentPins[i] = new Racer(-1, 23, 4, pinAnimation, true);
         }
         break;
      case 22:
         System.gc();
         break;
      case 25:
         System.gc();
         break;
      case 26:
         // The camera is placed 600 units behind the player before the first frame.
         missCount = 0;
         cameraPitch = 0;
         cameraSegment = player.trackIndex;
         cameraSegmentOffset = player.trackOffset - 600;
         cameraX2 = player.lateralPos;
         cameraHeight = 0;
         curveSum = 0;
         slopeSum = 0;
         // the camera starts behind the player, wrapping into the previous segment
         if(cameraSegmentOffset < 0) {
            cameraSegmentOffset += 1024;
            if(--cameraSegment < 0) {
               cameraSegment += config[18];
            }
         }

         farScrollX = 0;
         nearScrollX = 0;
         horizonScreenY = 160;
         playerPosition = -1;
         startValue = primaryCredits > 0 ? boostedStartValue : normalStartValue;
         introTimer = 0;
         introPhase = 0;
         effectsHidden = false;
         cameraX2 = player.lateralPos;
         raceCountdown = 0;
         // Clears shared Racer state; resetPhase then sets cooldown to 2.
         Racer.resetRacers();
         resetPhase();
         resultTimer = 0L;
         // finalLap is 5 unless skipIntro is set.
         if(skipIntro) {
            finalLap = 0;
         } else {
            finalLap = 5;
         }

         // stats is cleared so the result only counts this race.
         for(int i = 0; i < stats.length; i++) {
            stats[i] = 0;
         }

         frameLock = false;
         bannerTimer = 0;
         cooldown = -1;
         pendingBonus = 0;
         bonusTimer = 0;
         break;
      case 27:
         // The backgrounds start at config[21] + 43 and config[22] + 43; updateRace later uses +
         // 46 plus pitch and hill terms.
         farBackgroundY = config[21] + 42 + 32 - 31;
         nearBackgroundY = config[22] + 42 + 32 - 31;
         farScrollX = 0;
         nearScrollX = 0;
         Racer.clearPending();
         startDelay = 0;
         stateTimer = 0;
         dirtyFlags = 0;
         // focalLength and transitionEnd both begin at the start value chosen in step 26.
         focalLength = transitionEnd = startValue;
         cameraAngle = 0;
         break;
      case 28:
         // This step returns before loadStage++, so loadStage stays at 28 and any further call
         // repeats it. Steps with no case, such as 16 to 21, only advance loadStage.
         loadSound(trackMusic[trackIndex]);
         playMusic(trackMusic[trackIndex], -1);
         // Sound ids 5 and 6 hold the loss and win music played at the end of the race.
         loadSound(5);
         loadSound(6);
         return done;
      default:
         break;
      }

      loadStage++;
      return false;
   }

   /**
    * Every field released here ends as null, and most are checked for null first, so it can also
    * run before any race exists. soundData, with at least 7 slots, and racers, with at
    * least activeActorCount sprites that each have an animation, are used without a check.
    */
   private static void releaseRaceResources() {
      int imageIndex = 0;
      // Music stops first, so the player no longer reads soundData.
      stopMusic();
      // Slot 0 is kept; the menus reload it only when it is null.
      for(int i = 1; i <= 4; i++) {
         soundData[i] = null;
      }

      soundData[5] = null;
      soundData[6] = null;
      logoImage = null;
      if(racerImage != null) {
         racerImage.release();
         racerImage = null;
      }

      if(overlayImage != null) {
         overlayImage.release();
         overlayImage = null;
      }

      if(playerPaletteAnimation != null) {
         playerPaletteAnimation.release();
         playerPaletteAnimation = null;
      }

      if(resultSprite != null) {
         resultSprite.release();
         resultSprite = null;
      }

      if(uiSprite != null) {
         uiSprite.release();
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

      if(effectSprite != null) {
         effectSprite.release();
         effectSprite = null;
      }

      if(countdownSprite != null) {
         countdownSprite.release();
         countdownSprite = null;
      }

      if(countdownAnimation != null) {
         countdownAnimation.release();
         countdownAnimation = null;
      }

      if(hitSprite != null) {
         hitSprite.release();
         hitSprite = null;
      }

      // Inner arrays are cleared before the outer one is dropped.
      if(opponentShadows != null) {
         for(int i = 0; i < opponentShadows.length; i++) {
            for(int j = 0; j < opponentShadows[i].length; j++) {
               opponentShadows[i][j] = null;
            }

            opponentShadows[i] = null;
         }

         opponentShadows = null;
      }

      for(int i = 0; i < activeActorCount; i++) {
         if(racers[i] != null) {
            // Only the animation data is dropped; the opponent sprites stay in racers, and step
            // 13 copies the player into them again.
            racers[i].spriteSheet.pixels = null;
         }
      }

      if(resultAnimation != null) {
         resultAnimation.release();
         resultAnimation = null;
      }

      if(uiSprite != null) {
         uiSprite.release();
         uiSprite = null;
      }

      segmentIds = null;
      rowX = null;
      rowDepth = null;
      rowY = null;
      rowDirX = null;
      rowDirZ = null;
      rowDirY = null;
      rowScale = null;
      topEdge = null;
      xEdge = null;
      widthEdge = null;
      rowLeft = null;
      queueCounts = null;
      rowRight = null;
      if(rowQueues != null) {
         for(int i = 0; i < rowQueues.length; i++) {
            rowQueues[i] = null;
         }

         rowQueues = null;
      }

      rowScreenX = null;
      rowScreenY = null;
      rowWidth = null;
      backgroundFar = null;
      backgroundNear = null;
      trackCurve = null;
      trackSlope = null;
      trackWalls = null;
      boardColors = null;
      bannerWidths = null;
      bannerHeights = null;
      roadSliceWidths = null;
      if(mapRowsA != null) {
         for(int i = 0; i < mapRowsA.length; i++) {
            mapRowsA[i] = null;
         }

         mapRowsA = null;
      }

      if(mapRowsB != null) {
         for(int i = 0; i < mapRowsB.length; i++) {
            mapRowsB[i] = null;
         }

         mapRowsB = null;
      }

      eventType = null;
      eventData = null;
      roadsideTypes = null;
      if(roadSlices != null) {
         for(int i = 0; i < roadSlices.length; i++) {
            if(roadSlices[i] != null) {
               for(int j = 0; j < roadSlices[i].length; j++) {
                  roadSlices[i][j] = null;
               }
            }

            roadSlices[i] = null;
         }

         roadSlices = null;
      }

      shapePartCounts = null;
      obstacleShapes = null;
      if(trackShapes != null) {
         for(int i = 0; i < trackShapes.length; i++) {
            if(trackShapes[i] != null) {
               for(int j = 0; j < trackShapes[i].length; j++) {
                  trackShapes[i][j] = null;
               }

               trackShapes[i] = null;
            }
         }

         trackShapes = null;
      }

      cameraLagTargets = null;
      cameraBaseYTargets = null;
      cameraOffsetTargets = null;
      if(player != null) {
         player.release();
         player = null;
      }

      if(shadowRacer != null) {
         shadowRacer.release();
         shadowRacer = null;
      }

      // rankTable is a static on Racer that loadLevel sizes per level.
      if(Racer.rankTable != null) {
         for(int i = 0; i < Racer.rankTable.length; i++) {
            Racer.rankTable[i] = null;
         }

         Racer.rankTable = null;
      }

      if(frameData != null) {
         for(int i = 0; i < frameData.length; i++) {
            frameData[i] = null;
         }

         frameData = null;
      }

      if(frameSets != null) {
         for(int i = 0; i < frameSets.length; i++) {
            frameSets[i] = null;
         }

         frameSets = null;
      }

      if(imageTable != null) {
         for(; imageIndex < imageTable.length; imageIndex++) {
            imageTable[imageIndex] = null;
         }

         imageTable = null;
      }

      barrierOffsets = null;
      barrierSideFlags = null;
      barrierColors = null;
      System.gc();
   }

   /**
    * Clips to the playfield below the 42-pixel header: rows 42..319, offset by the view origin.
    */
   private static void resetClip() {
      setViewClip(0, 42, 240, 278);
   }


    /**
     * Draws the race HUD: opponent portraits, life bars, wreck markers, lap number, place, score
     * and KO banner. Bit 2 of drawFlags redraws the portrait header and bit 4 the wreck markers;
     * the flags end at 0 after every call.
     */
    private static void render() {
        scrollView(0, 0);
        setViewClip(0, 0, 240, 320);
        // The first frame of a state redraws everything and starts the zoom at startValue.
        if (firstFrame) {
            drawFlags = 6;
            transitionEnd = startValue;
            focalLength = transitionEnd;
            firstFrame = false;
        }
        if (introPhase == 1 || introPhase == 2 || resultStep == 1)
            drawFlags = 6;
        // A wrecked opponent turns on the wreck markers; while its wreck animation still runs the
        // header is redrawn too.
        for (int index = 0; index < activeActorCount; ++index) {
            if (racers[index].life <= 0) {
                if (wreckAnims[index].finished)
                    drawFlags |= 4;
                else
                    drawFlags |= 6;
                break;
            }
        }
        // Bit 2: redraw the portrait header, bit 4: redraw the wreck markers
        if ((drawFlags & 2) != 0) {
            cursorSprite.drawAt(graphics, 120, 160, 0);
            if (gameMode == 1) {
                characterRacers[playerCharacterByStage[stage]].setClip(3, 4, 35, 30);
                characterRacers[playerCharacterByStage[stage]].drawAt(graphics, 20, 19, 0);
            }
            for (int index = 0; index < activeActorCount; ++index) {
                int slot = index + 1;
                // Portrait order: with 5 opponents index i shows column (2i + 1) % 5, so 0..4 give
                // 1, 3, 0, 2, 4; with 3 opponents it is 2i % 3, giving 0, 2, 1.
                int order = activeActorCount == 5 ? index * 2 + 1 : index * 2;
                int column = activeActorCount == 5 ? order % 5 : order % 3;
                int bank = actorIndexTable[stage][column];
                // Slots 1 and 2 sit left at x 55 and 90, later slots 131 px further right (166
                // with three opponents), around the gap at x 108..137.
                int left = 20 + slot % 3 * 35;
                if (slot < 3 || activeActorCount != 3) {
                    if (slot >= 3)
                        left += 131;
                } else {
                    left += 166;
                }
                int top = 4;
                characterRacers[bank].setClip(left - 17, top, 35, 30);
                characterRacers[bank].drawAt(graphics, left, 19, 0);
                characterRacers[bank].clearClip();
            }
            // Header frame: panels filled in one colour with a two-tone outline.
            graphics.setClip(0, 0, 240, 42);
            fillRect(11189196, 0, 0, 240, 3);
            fillRect(11189196, 0, 34, 240, 8);
            fillRect(11189196, 108, 1, 30, 40);
            fillRect(11189196, 0, 0, 3, 35);
            fillRect(11189196, 237, 0, 3, 35);
            graphics.setColor(6710937);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawLine(3, 1, 108, 1);
            graphics.drawLine(3, 1, 3, 34);
            graphics.drawLine(136, 1, 237, 1);
            graphics.drawLine(237, 1, 237, 34);
            graphics.drawLine(109, 3, 109, 34);
            graphics.drawLine(136, 3, 136, 34);
            graphics.setColor(3351108);
            graphics.drawLine(3, 2, 108, 2);
            graphics.drawLine(4, 1, 4, 34);
            graphics.drawLine(136, 2, 237, 2);
            graphics.drawLine(236, 1, 236, 34);
            graphics.drawLine(108, 3, 108, 34);
            graphics.drawLine(137, 3, 137, 34);
        }
        cursorSprite.drawImageFrame(graphics, 5, 35, 134);
        graphics.setColor(16711680);
        // The player's life bar is 30 px at full life: life 115 of 230 gives 15 px.
        int barWidth = player.life * 30 / player.maxLife;
        graphics.fillRect(6, 36, barWidth, 5);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16711680);
        int left;
        int top;
        for (int index = 0; index < activeActorCount; ++index) {
            // Opponent bar x: 25 (or 42 with three) plus 17 per index, moved 113 px right on every
            // other index.
            int base = activeActorCount == 5 ? 20 : 37;
            base += 5;
            base += index * 17;
            int shift = 0;
            if (index % 2 != (activeActorCount == 5 ? 1 : 0))
                shift = 113;
            left = base + shift;
            top = 35;
            cursorSprite.drawImageFrame(graphics, left, top, 134);
            left = left + 1;
            barWidth = racers[index].life * 30 / racers[index].maxLife;
            graphics.fillRect(left, 36, barWidth, 5);
        }
        graphics.setClip(0, 0, 240, 320);
        cursorSprite.drawImageFrame(graphics, 108, 15, 135);
        // Wreck markers go at the opponent's header slot, on y 18.
        if ((drawFlags & 4) != 0) {
            for (int index = 0; index < activeActorCount; ++index) {
                Racer wreck;
                if (racers[index].life <= 0) {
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
                // An opponent is deactivated only once its wreck animation has finished.
                if (wreckAnims[index].finished && racers[index].active)
                    racers[index].active = false;
            }
        }
        // In intro phase 1 the rival's pin uses frame 5; otherwise infoIcon goes back to frame 3.
        if (introPhase == 1) {
            if (infoIcon.id != 5)
                infoIcon.setFrame(5);
            Racer icon = infoIcon;
            int base = activeActorCount == 5 ? 20 : 37;
            int slotLeft = base + rivalSlots[stage] * 17;
            int shift = 20;
            if (rivalSlots[stage] % 2 != (activeActorCount == 5 ? 1 : 0))
                shift = 132;
            left = slotLeft + shift;
            top = 18;
            drawSprite(icon, left, top, false);
        } else if (infoIcon.id != 3) {
            infoIcon.setFrame(3);
        }
        drawFlags = 6;
        // Lap numbers 1..5 use frames 41..45.
        if (player.trackLap > 0 && player.trackLap < 6)
            cursorSprite.drawAt(graphics, 220, 65, 40 + player.trackLap);
        // The place uses frame 37 - playerPosition, so place 0 shows frame 37.
        if (gameState == 35)
            cursorSprite.drawFrameAt(graphics, 31, 278, 37 - playerPosition, 4);
        cursorSprite.drawFrameAt(graphics, 26, 298, 1, 4);
        // Score digits end at x 54, drawn from frame 10 upward.
        drawNumber(cursorSprite, 54, 298, raceScore, 10);
        int wreckedIndex = -1;
        // Finds the first opponent whose life is exactly 0 and whose wreck is still playing; the
        // KO banner shows its character.
        for (int index = 0; index < activeActorCount; ++index) {
            if (racers[index].life == 0 && !wreckAnims[index].finished) {
                wreckedIndex = index;
                break;
            }
        }
        if (koBannerTimer >= 0 && wreckedIndex != -1) {
            Racer sprite = cursorSprite;
            Graphics surface = graphics;
            // Both halves slide in from the sides: the offset grows 8 per frame and stops at 140,
            // so the name ends at x 120 and the label at x 120.
            int offset = koBannerTimer;
            if (koBannerTimer > 140)
                offset = 140;
            left = offset - 20;
            sprite.drawAt(surface, left, 160, 72 + actorIndexTable[stage][wreckedIndex]);
            sprite = cursorSprite;
            surface = graphics;
            offset = koBannerTimer;
            if (koBannerTimer > 140)
                offset = 140;
            left = 260 - offset;
            top = 160;
            sprite.drawAt(surface, left, top, 120);
        }
        // Past 350 the banner is hidden again.
        if (koBannerTimer > 350)
            koBannerTimer = -1;
        if (koBannerTimer >= 0)
            koBannerTimer += 8;
        // frameCounter counts up to a limit that grows with the player's speed and wraps to 0 past
        // it.
        int speed = player.forwardSpeed;
        int factor;
        if (speed != 0) {
            if (animationsLoaded)
                factor = 36;
            else
                factor = 22;
            speed = speed * factor / 10 >> 12;
        }
        // The divisor gearRatios[selectedCharacter][3] must be nonzero, or this throws
        // ArithmeticException.
        speed = speed * 16 / gearRatios[selectedCharacter][3];
        ++frameCounter;
        if (frameCounter > speed)
            frameCounter = 0;
        // The bottom bar shows only while racing and not yet finished.
        if (gameState == 35 && !raceFinished)
            cursorSprite.drawAt(graphics, 0, 320, 112);
        drawFlags = 0;
    }


    // main game renderer
    private static void renderFrame()
    {
        // Full road width in world units; config[8] is half of it.
        int roadWidth = config[8] << 1;
        int segment = cameraSegment;
        int angle = cameraAngle;
        // Pitch of the first row relative to the camera pitch.
        int turn = trackSlope[segment] - cameraPitch;
        // Coordinates relative to the camera: the road centre starts at -cameraX2 sideways and
        // -cameraSegmentOffset in depth.
        int x = -cameraX2;
        int z = -cameraSegmentOffset;
        int baseY = -cameraBaseY;
        // sineTable holds a full turn in 2048 entries (hence & 0x7ff) in 4.12 fixed point, and 512
        // - angle gives the cosine. playerLift is the player's lane offset scaled by the cosine at the
        // player's segment.
        int playerLift = player.trackOffset * sineTable[512 - (trackSlope[player.trackIndex] - cameraPitch) & 0x7ff] >> 12;
        // The first row starts lowered by the player's progress in its segment weighted by the
        // pitch term, by one more segment's worth when the camera sits in the previous segment,
        // and by cameraHeight.
        int y = baseY - ((player.trackIndex != cameraSegment
                ? playerLift + (sineTable[512 - (trackSlope[cameraSegment] - cameraPitch) & 0x7ff] << 10 >> 12)
                : playerLift) + cameraHeight);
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
            // scenery pass draws queueCounts[r] entries of rowQueues[r].
            queueCounts[row] = 0;
            // Each row edge moves by a quarter of the 4.12 direction vector: a dz of 4096 makes a
            // row 1024 deep, one segment.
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
            // Left road edge at this row's near end.
            int edgeX = x - config[8];
            x += dx >> 2;
            nextZ = z + (dz >> 2);
            nextY = (dy >> 2) + y;
            nextEdgeX = x - config[8];
            rowWidth[row] = 0;
            rowScale[row] = 0;
            // Edges nearer than depth 500 are not projected; a row that crosses 500 is cut there
            // by interpolation.
            if(nextZ >= 500)
            {
                // clip the row against the near plane
                if(z < 500)
                {
                    edgeX += (nextEdgeX - edgeX) * (500 - z) / (nextZ - z);
                    y += (nextY - y) * (500 - z) / (nextZ - z);
                    z = 500;
                }
                // Example: focalLength 320 at z 640 gives scale 2048, half of 4096, so widths and
                // heights are halved.
                int scale = (focalLength << 12) / z;
                int screenY = horizonScreenY - (y * scale >> 12);
                int screenX = (edgeX * scale >> 12) + 120;
                int projectedWidth = roadWidth * scale >> 12;
                // Rows narrower than 22 px are widened to 22 around their centre, the narrowest
                // slice; wider than 600 they are cut to 600, shifted by the camera's side
                // position.
                if(projectedWidth < 22)
                {
                    projectedWidth -= 22;
                    screenX += projectedWidth >> 1;
                    projectedWidth = 22;
                } else
                if(projectedWidth > 600)
                {
                    projectedWidth -= 600;
                    screenX += projectedWidth * cameraX2 / (config[8] << 1) + (projectedWidth >> 1);
                    projectedWidth = 600;
                }
                rowScreenX[row] = screenX;
                rowScreenY[row] = screenY;
                rowWidth[row] = projectedWidth;
                rowScale[row] = scale;
            }
            segment++;
            if(segment >= config[18])
                segment = 0;
            // The next row turns by the heading change of its segment.
            angle += trackCurve[segment];
            turn = trackSlope[segment] - cameraPitch;
            row++;
            y = nextY;
            z = nextZ;
        }
        // Entry 8 is the far edge of row 7; it is projected only when it lies beyond 500 and the
        // road still moves away.
        rowWidth[row] = 0;
        rowScale[row] = 0;
        if(nextZ >= 500 && dz > 0)
        {
            int scale = (focalLength << 12) / nextZ;
            int screenY = horizonScreenY - (nextY * scale >> 12);
            int screenX = (nextEdgeX * scale >> 12) + 120;
            int projectedWidth = roadWidth * scale >> 12;
            rowX[row] = x;
            rowDepth[row] = z;
            rowY[row] = y;
            if(projectedWidth < 22)
            {
                screenX += projectedWidth - 22 >> 1;
                projectedWidth = 22;
            }
            rowScreenX[row] = screenX;
            rowScreenY[row] = screenY;
            rowWidth[row] = projectedWidth;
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
        int rowSegment = cameraSegment;
        // drawnTop tracks the highest road scanline drawn; rows go near to far, so it only moves
        // up.
        drawnTop = 320;
        int top = 320;
        // left, width and right form the screen window still free for farther rows; walls narrow
        // it.
        int left = 0;
        int width = 240;
        graphics.setColor(0xff0000);
        resetClip();
        int joined = 0;
        int right = 240;
        for(int r = 0; r < 8; r++)
        {
            // A row is drawn only when both its near and far edges were projected.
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
                // Bits 2-3 and 4-5 of trackWalls count closed lanes on the left and right. When
                // they add up to laneDivisions or more, the road collapses to zero width at its
                // centre. Otherwise whole lanes are trimmed: w0 120 with 4 divisions and one lane
                // shut on each side gives laneX0 = x0 + 30 and laneW0 = 60.
                int leftLanes = trackWalls[rowSegment] >> 2 & 3;
                int rightLanes = trackWalls[rowSegment] >> 4 & 3;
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
                if(leftLanes != prevLeftLanes || rightLanes != prevRightLanes)
                {
                    joined = 0;
                }
                byte segFlags = roadsideTypes[rowSegment];
                // Rows starting above the header or ending below the screen are skipped but still
                // advance the segment.
                if(y0 >= 42 && y1 <= 320)
                {
                    int depth = rowDepth[r];
                    int fog;
                    if(depth > config[7])
                        fog = (depth - config[7] << 8) / (8192 - config[7]);
                    else
                        fog = 0;
                    int rightDone;
                    int leftDone;
                    // Kind 128 draws full-height walls beside the road from the top of the
                    // playfield down to drawnTop and narrows the free window for farther rows.
                    if((segFlags & 0xc0) == 128)
                    {
                        // walls along the road edges
                        if(joined == 0)
                        {
                            if((segFlags & 1) != 0)
                                leftWall = 1;
                            else
                                leftWall = 0;
                            rightWall = (segFlags & 2) != 0 ? 1 : 0;
                        }
                        // Even and odd segments alternate between two wall colours, fogged toward
                        // colorPalette[4].
                        int wallBase = (rowSegment & 1) == 0 ? colorPalette[16] : colorPalette[17];
                        int wallShade = blendColor(colorPalette[4], wallBase, fog);
                        graphics.setColor(wallShade);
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
                                // The first wall row of a join reaches to the screen edge.
                                if(joined == 0 || r == 0)
                                    from = 0;
                                if(from < left)
                                    from = left;
                                graphics.fillRect(from, 42, to - from, bottom - 42);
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
                                graphics.fillRect(from, 42, to - from, bottom - 42);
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
                    // A far edge lower than the near edge means the row faces away over a crest:
                    // only the top is recorded and nothing is drawn.
                    if(y0 < y1)
                    {
                        if(y0 < top)
                            top = y0 + 1;
                        topEdge[r] = top;
                    } else
                    if(y0 >= y1)
                    {
                        // line is the first scanline to draw, from the near edge upward, starting
                        // just above road already drawn.
                        int line;
                        if(y0 >= drawnTop)
                            line = drawnTop - 1;
                        else
                        if(y0 >= 320)
                            line = 41;
                        else
                            line = y0;
                        if(y1 < 42)
                            y1 = 42;
                        if(line >= y1 && widthEdge[r] > 0)
                        {
                            // Ground beside the road alternates between two colours per segment
                            // and is fogged like the walls.
                            int groundBase = (rowSegment & 1) == 0 ? colorPalette[5] : colorPalette[6];
                            int groundColor = blendColor(colorPalette[3], groundBase, fog);
                            int nextLeftEdge;
                            if((segFlags & 0xc0) == 64)
                            {
                                // barriers beside the road
                                int barrier = segFlags & 0xf;
                                // barrierOffsets gives the barrier's distance outside the lane edge in
                                // world units, scaled per row. barrierSideFlags bit 0 puts the barrier on
                                // the left and bit 1 on the right.
                                int barrierBase = barrierColors[barrier][rowSegment & 1];
                                int barrierColor = blendColor(colorPalette[4], barrierBase, fog);
                                int barrierOffset = barrierOffsets[barrier];
                                int nextScale = rowScale[r + 1];
                                int prevRightEdge;
                                if(joined == 0)
                                {
                                    leftWall = 0;
                                    rightWall = 0;
                                    byte barrierSides = barrierSideFlags[barrier];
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
                                    // Ground reaches 4 px inside the lane edge, so the road slices
                                    // overlap it.
                                    int innerMax = Math.max(inner0, inner1);
                                    if(innerMax > left)
                                    {
                                        if(innerMax > leftEdge)
                                        {
                                            graphics.setColor(groundColor);
                                            graphics.fillRect(wallX, y1, innerMax - wallX, y0 - y1);
                                        }
                                        graphics.setColor(barrierColor);
                                        if(leftEdge > left)
                                            graphics.fillTriangle(triX0, triY0, triX1, y1, wallX, triY2);
                                        if(wallX > left)
                                            graphics.fillRect(left, y1, wallX - left, y0 - y1);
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
                                            graphics.setColor(groundColor);
                                            if(innerMin < leftLimit)
                                                innerMin = leftLimit;
                                            graphics.fillRect(innerMin, y1, wallX - innerMin, y0 - y1);
                                        }
                                        graphics.setColor(barrierColor);
                                        if(prevRightEdge < right)
                                            graphics.fillTriangle(triX0, triY0, triX1, y1, wallX, triY2);
                                        if(wallX < right)
                                            graphics.fillRect(wallX, y1, right - wallX, y0 - y1);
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
                            // On a side with no barrier, plain ground fills from the window edge
                            // to 4 px inside the road.
                            if(leftDone == 0)
                            {
                                int groundRight = Math.min(Math.max(laneX0, laneX1) + 4, right);
                                if(left < groundRight)
                                {
                                    graphics.setColor(groundColor);
                                    graphics.fillRect(left, y1, groundRight - left, y0 - y1);
                                }
                            }
                            if(rightDone == 0)
                            {
                                int groundLeft = Math.max(Math.min(laneX0 + laneW0, laneX1 + laneW1) - 4, left);
                                if(right > groundLeft)
                                {
                                    graphics.setColor(groundColor);
                                    graphics.fillRect(groundLeft, y1, right - groundLeft, y0 - y1);
                                }
                            }
                            // road surface, one scanline at a time in 16.16 fixed point
                            int stepX = (x1 - x0 << 16) / (y1 - y0 - 1);
                            int stepW = (w1 - w0 << 16) / (y1 - y0 - 1);
                            // lineX and lineW start at the near edge and step back toward the far
                            // edge, one scanline per loop.
                            int lineX = (x0 << 16) + (line - y0) * stepX;
                            int lineW = (w0 << 16) + (line - y0) * stepW;
                            // A fully closed road draws no surface; drawnTop then jumps to the far
                            // edge.
                            if(leftLanes + rightLanes < laneDivisions)
                            {
                                Image[] stripes = roadSlices[rowSegment & 1];
                                while(line >= y1)
                                {
                                    int rowW = lineW >> 16;
                                    // (rowW - 22) >> 3 picks the slice made for that width: 22..29
                                    // give slice 0, 30..37 slice 1, up to slice 72 for 598 and
                                    // wider.
                                    int stripe = rowW - 22 >> 3;
                                    int stripeWidth = stripes[stripe].getWidth();
                                    // roadSliceWidths gives the per-lane inset for this image. Closed
                                    // lanes are cut from the source region, the image is centred
                                    // on the road, and the result is clipped to the row's window.
                                    int srcX = roadSliceWidths[stripe] * leftLanes;
                                    int destX = (lineX >> 16) - (stripeWidth - rowW >> 1) + srcX;
                                    int srcW = stripeWidth - (roadSliceWidths[stripe] * rightLanes + srcX);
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
                                        graphics.drawRegion(stripes[stripe], srcX, 0, srcW, 1, 0, destX, line, Graphics.TOP | Graphics.LEFT);
                                    line--;
                                    lineX -= stepX;
                                    lineW -= stepW;
                                }
                                drawnTop = line + 1;
                                leftEdge = nextLeftEdge;
                            } else
                            {
                                drawnTop = y1;
                                leftEdge = nextLeftEdge;
                            }
                        }
                    }
                }
                rowSegment++;
                if(rowSegment >= config[18])
                    rowSegment = 0;
                // Bit 5 ends a wall or barrier run, so the next row starts a new join.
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
        xEdge[8] = left;
        widthEdge[8] = width;

        // --- background layers ---
        int nearHeight = backgroundNear.getHeight();
        int nearBottom = nearBackgroundY + nearHeight;
        if(nearBottom > drawnTop)
        {
            nearHeight = drawnTop - nearBackgroundY;
            nearBottom = drawnTop;
        }
        // Backgrounds are drawn only when a window is left above the road.
        if(widthEdge[8] > 0)
        {
            resetClip();
            clipRect(xEdge[8] + viewX, 42, widthEdge[8] + viewX, 320);
            int farHeight = backgroundFar.getHeight();
            int farBottom = farBackgroundY + farHeight;
            if(farBottom > drawnTop)
            {
                farHeight = drawnTop - farBackgroundY;
                farBottom = drawnTop;
            }
            // Above the far layer the fill is colorPalette[0], between the layers colorPalette[1],
            // and below the near layer down to the road colorPalette[3].
            if(farBackgroundY > 42)
            {
                graphics.setColor(colorPalette[0]);
                graphics.fillRect(0, 42, 240, Math.min(farBackgroundY, drawnTop) - 42);
            }
            if(farBottom < nearBottom)
            {
                graphics.setColor(colorPalette[1]);
                fillArea(0, farBottom, 240, nearBottom - farBottom);
            } else
            {
                farHeight = nearBottom - farBackgroundY;
            }
            if(farHeight > 0)
            {
                // Each layer is drawn in two parts so it wraps around: scroll 40 puts columns
                // 0..199 at x 40 and 200..239 at x 0.
                graphics.drawRegion(backgroundFar, 0, 0, 240 - farScrollX, farHeight, 0, farScrollX, farBackgroundY, 0);
                graphics.drawRegion(backgroundFar, 240 - farScrollX, 0, farScrollX, farHeight, 0, 0, farBackgroundY, 0);
            }
            if(nearHeight > 0)
            {
                graphics.drawRegion(backgroundNear, 0, 0, 240 - nearScrollX, nearHeight, 0, nearScrollX, nearBackgroundY, 0);
                graphics.drawRegion(backgroundNear, 240 - nearScrollX, 0, nearScrollX, nearHeight, 0, 0, nearBackgroundY, 0);
            }
            if(nearBottom < drawnTop)
            {
                graphics.setColor(colorPalette[3]);
                graphics.fillRect(0, nearBottom, 240, drawnTop - nearBottom);
            }
        }

        // Track objects, active opponents and the player go into the row queues; the scenery pass
        // draws them with their rows.
        if(!effectsHidden)
        {
            for(int n = 0; n < 32; n++)
                enqueueSprite(trackObjects[n]);
        }
        for(int n = 0; n < activeActorCount; n++)
            if(racers[n].slot >= 0)
                enqueueSprite(racers[n]);
        enqueueSprite(player);

        // --- scenery, drawn back to front ---
        int prevLeft = 0;
        int prevRight = 0;
        int prevTop = 0;
        int roofPending = 0;
        // Speed lines lean by a tenth of the road's sideways drift over the first three rows.
        streakSkew = (rowX[3] - rowX[0]) / 10;
        for(int r = 7; r >= 0; r--)
        {
            resetClip();
            // Each row is clipped to the window recorded for it and above its top edge, so nearer
            // road covers farther scenery.
            clipRect(xEdge[r] + viewX, 42, widthEdge[r] + viewX, topEdge[r] - 42);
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
            byte rowFlags = roadsideTypes[seg];
            int roofBottom;
            int sideRight;
            int sideLeft;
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
                    roofBottom = horizonScreenY - ((config[10] + ry) * rScale >> 12);
                }
                // Between tunnel rows, the roof and side walls fill from this row's outline to the
                // farther row's outline kept in the prev values.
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
                    graphics.setColor(roofColor);
                    fillArea(sideLeft, roofBottom, sideRight - sideLeft, prevTop - roofBottom);
                    graphics.setColor(wallColor);
                    fillArea(sideLeft, prevTop, prevLeft - sideLeft, nextRowTop - prevTop);
                    fillArea(prevRight, prevTop, sideRight - prevRight, nextRowTop - prevTop);
                }
                if((rowFlags & 0x10) != 0)
                {
                    // tunnel entrance frame
                    int frameWidth = (sideRight - sideLeft) * config[12] >> 10;
                    int frameBase = rowScreenY[r];
                    int frameTop = roofBottom - (frameBase - roofBottom) * config[11] / config[10];
                    int frameColor = colorPalette[15];
                    if(fog > 0)
                        frameColor = blendColor(colorPalette[4], frameColor, fog);
                    graphics.setColor(frameColor);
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
                roofBottom = prevTop;
                sideRight = prevRight;
                sideLeft = prevLeft;
            }
            short decoration = sectionShapes[seg];
            // Shapes are drawn only beyond depth 500 and never on row 0.
            if((0xffff & decoration) != 65535 && rz > 500 && r != 0 && r < 15)
            {
                int mirrored;
                if((0x8000 & decoration) != 0)
                    mirrored = 1;
                else
                    mirrored = 0;
                int shape = decoration & 0x7fff;
                int color = 0;
                for(int part = 0; part < shapePartCounts[shape]; part++)
                {
                    short[] cmd = trackShapes[shape][part];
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
                        int screenTop = horizonScreenY - (rectTop * rScale >> 12);
                        int screenBottom = horizonScreenY - (rectBottom * rScale >> 12);
                        graphics.setColor(color);
                        fillArea(screenLeft, screenTop, (rectRight * rScale >> 12) + 120 - screenLeft, screenBottom - screenTop);
                    } else
                    if(cmd[0] == 2)
                    {
                        // triangle spanning rows
                        int rowA = (cmd[2] >> 14) + r;
                        int rowB = (cmd[4] >> 14) + r;
                        int rowC = r + (cmd[6] >> 14);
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
                                int screenYA = horizonScreenY - (yA * scaleA >> 12);
                                int screenYB = horizonScreenY - (yB * scaleB >> 12);
                                int screenYC = horizonScreenY - (yC * scaleC >> 12);
                                graphics.setColor(color);
                                fillTriangle(screenXA, screenYA, screenXB, screenYB, screenXC, screenYC);
                            }
                        }
                    } else
                    if(cmd[0] == 3)
                    {
                        // line spanning rows
                        int rowA = (cmd[2] >> 14) + r;
                        int rowB = r + (cmd[4] >> 14);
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
                                int screenYA = horizonScreenY - (yA * scaleA >> 12);
                                int screenYB = horizonScreenY - (yB * scaleB >> 12);
                                graphics.setColor(color);
                                graphics.drawLine(screenXA, screenYA, screenXB, screenYB);
                            }
                        }
                    }
                }
            }
            short banner = roadsideBoards[seg];
            {
                if(banner != -1 && rz > 500 && r < 7)
                {
                    // roadside board with a shaded side face
                    int flipped = (0x8000 & banner) != 0 ? 1 : 0;
                    int kind = banner & 0x7fff;
                    // The board stands config[13] outside the road edge; a flipped board goes on
                    // the left, its width laid toward the road.
                    int nearX = config[8] + config[13];
                    short bannerWidth = bannerWidths[kind];
                    if(flipped != 0)
                        nearX = -nearX - bannerWidth;
                    int farX = nearX + bannerWidth;
                    int leftX = ((rx + nearX) * rScale >> 12) + 120;
                    int rightX = ((rx + farX) * rScale >> 12) + 120;
                    int topY = horizonScreenY - ((bannerHeights[kind] + ry) * rScale >> 12);
                    int bottomY = horizonScreenY - (ry * rScale >> 12);
                    int nextScale = rowScale[r + 1];
                    int nextRowY = rowY[r + 1];
                    int nextTopY = horizonScreenY - ((bannerHeights[kind] + nextRowY) * nextScale >> 12);
                    int nextBottomY = horizonScreenY - (nextRowY * nextScale >> 12);
                    // The front face is blended config[25] of the way toward black; the side face
                    // toward white (config[27]) when it faces right and toward black (config[26])
                    // otherwise.
                    int frontColor = blendColor(boardColors[kind], 0, config[25]);
                    if(fog != 0)
                        frontColor = blendColor(colorPalette[4], frontColor, fog);
                    graphics.setColor(frontColor);
                    fillArea(leftX, topY, rightX - leftX, bottomY - topY);
                    int nextRightX = ((rowX[r + 1] + farX) * nextScale >> 12) + 120;
                    int nextLeftX = ((nearX + rowX[r + 1]) * nextScale >> 12) + 120;
                    // The side face is two triangles between this row and the next.
                    if(nextRightX > rightX)
                    {
                        int sideColor = blendColor(boardColors[kind], 16777215, config[27]);
                        if(fog != 0)
                            sideColor = blendColor(colorPalette[4], sideColor, fog);
                        graphics.setColor(sideColor);
                        fillTriangle(rightX, topY, nextRightX, nextTopY, rightX, bottomY);
                        fillTriangle(nextRightX, nextTopY, rightX, bottomY, nextRightX, nextBottomY);
                    } else
                    {
                        int sideColor = blendColor(boardColors[kind], 0, config[26]);
                        if(fog != 0)
                            sideColor = blendColor(colorPalette[4], sideColor, fog);
                        graphics.setColor(sideColor);
                        fillTriangle(nextLeftX, nextTopY, leftX, topY, nextLeftX, nextBottomY);
                        fillTriangle(leftX, topY, nextLeftX, nextBottomY, leftX, bottomY);
                    }
                }
                if(trackEvents[seg] >= 0 && rz > 500)
                {
                    Math.min(4096, (cameraLag + 600 << 12) / rz);
                }
                if(r <= 12)
                {
                    Racer[] sprites = rowQueues[r];
                    short count = queueCounts[r];
                    for(int k = 0; k < count; k++)
                        sprites[k].draw(graphics);
                }
            }
            // This row's tunnel outline becomes the one the next nearer row connects to.
            prevTop = roofBottom;
            prevRight = sideRight;
            prevLeft = sideLeft;
        }
        resetClip();

        // --- speed effects ---
        if(!effectsHidden && player.gearState > 1)
        {
            resetClip();
            clipRect(1, 43, 238, 276);
            // Five speed lines radiate from (120, horizonOffset + 170), starting 20 units out. Angles
            // use the same 2048-step turn, and lines with angles from 624 to 1416 take
            // colorPalette[7].
            for(int s = 0; s < 5; s++)
            {
                int dirX = sineTable[512 - speedLines[s][0] & 0x7ff] << 4;
                int dirY = sineTable[speedLines[s][0] & 0x7ff] << 4;
                int length = (60 - horizonOffset + speedLines[s][1]) / 10;
                if(speedLines[s][0] >= 624 && speedLines[s][0] <= 1416)
                    graphics.setColor(colorPalette[7]);
                else
                    graphics.setColor(colorPalette[8]);
                graphics.drawLine((dirX * 20 >> 12) + 120, horizonOffset + 170 + (dirY * 20 >> 12),
                        (dirX * length >> 12) + (streakSkew + 120), (dirY * length >> 12) + (horizonOffset + 170));
            }
            randomizeOffsets();
            // Above gear 2 sparks are added: fpsFrames picks a pattern, and each spark runs from
            // the car along a line through (120, 125) to screen y 320 minus its end value.
            if(player.gearState > 2)
            {
                int pattern = fpsFrames >> 1 & 7;
                int[] points = sparkPatterns[pattern];
                for(int p = 0; p < points.length; p++)
                {
                    int base = points[p] * 3;
                    int sx = sparkPoints[base] + player.offsetX - player.steerDir * 15;
                    int sy = sparkPoints[base + 1] + player.offsetY;
                    int ey = 320 - sparkPoints[base + 2];
                    int ex = sy == 125 ? sx : 120 - ((120 - sx << 12) / (125 - sy) * (125 - ey) >> 12);
                    graphics.setColor(14600869);
                    graphics.drawLine(sx, sy, ex, ey);
                }
            }
        }

        // --- HUD and overlays ---
        graphics.setClip(0, 0, 240, 320);
        // Minimap at 14,49, with one marker per active racer moved by stepActor.
        graphics.drawImage(trackPreview, 14, 49, Graphics.TOP | Graphics.LEFT);
        for(int n = 0; n < activeActorCount; n++)
            if(racers[n].active)
                stepActor(racers[n], n + 1);
        stepActor(player, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(268435455);
        // Pickup animation; once it has finished, the first slot holding an item that is not yet
        // filled is marked filled and selected.
        if(!itemSlotsFull)
        {
            if(player.itemType != -1 && !itemIcon.finished)
                drawSprite(itemIcon, 120, 192, true);
            if(itemIcon.finished)
            {
                for(int n = 0; n < itemSlotCount; n++)
                {
                    if(itemSlots[n] != 0 && !itemSlotFilled[n])
                    {
                        itemSlotFilled[n] = true;
                        selectedItemSlot = 0;
                        break;
                    }
                }
            }
        }
        // An opponent with an animId shows the attack popup: backdrop, black portrait box, then
        // either the attack effect (animId up to 16) or the opponent's own animation, each ending
        // by clearing animId and setting backdrop frame 1.
        for(int n = 0; n < activeActorCount; n++)
        {
            if(racers[n].animId != -1)
            {
                drawSprite(backdrop, 120, 160, true);
                if(backdrop.finished)
                {
                    graphics.setColor(0);
                    graphics.setClip(167, 57, 66, 69);
                    graphics.fillRect(167, 57, 66, 69);
                    graphics.setClip(0, 0, 240, 320);
                    if(attackSprite.id == 16)
                        attackSprite.setClip(167, 37, 66, 89);
                    else
                        attackSprite.setClip(167, 57, 66, 69);
                    if(racers[n].animId <= 16)
                    {
                        int portrait = actorIndexTable[stage][n];
                        characterRacers[portrait].drawAt(graphics, 200, 95, 0);
                        drawSprite(attackSprite, 200, 122, true);
                        if(attackSprite.finished)
                        {
                            racers[n].animId = -1;
                            backdrop.setFrame(1);
                        }
                    } else
                    {
                        int portrait = actorIndexTable[stage][n];
                        drawSprite(characterRacers[portrait], 200, 95, true);
                        if(characterRacers[portrait].finished)
                        {
                            racers[n].animId = -1;
                            backdrop.setFrame(1);
                        }
                    }
                }
            }
        }
        // An upgraded item plays its icon after the pickup animation, then clears upgradedItem.
        if(upgradedItem != -1 && !itemSlotsFull && itemIcon.finished)
        {
            drawSprite(itemIconSprite, 120, 192, true);
            if(itemIconSprite.finished)
                upgradedItem = -1;
        }
        // Backdrop frame 1 plays once more and then returns to frame 0.
        if(backdrop.id == 1)
        {
            drawSprite(backdrop, 120, 160, true);
            if(backdrop.finished)
                backdrop.setFrame(0);
        }
        // Filled slots are drawn 37 px apart, starting at y 152.
        for(int n = 0; n < itemSlotCount; n++)
        {
            graphics.setClip(0, 0, 240, 320);
            if(itemSlotFilled[n])
            {
                award:
                {
                    // In state 35 each listed offer sets its flag bit once, syncs and sets
                    // tipTextId. An offer whose bit is already set leaves through break award
                    // and skips the state change. Unlisted offers still reach the check below, so
                    // a tipTextId already nonzero switches the state.
                    if(gameState == 35)
                    {
                        // first use of an item unlocks its flag once
                        switch(itemSlots[n])
                        {
                        case 10:
                            if((achievementFlags & 1) == 0)
                            {
                                achievementFlags |= 1;
                                syncState(true);
                                tipTextId = 161;
                                break;
                            }
                            break award;

                        case 11:
                            if((achievementFlags & 2) == 0)
                            {
                                achievementFlags |= 2;
                                syncState(true);
                                tipTextId = 176;
                                break;
                            }
                            break award;

                        case 13:
                            if((achievementFlags & 8) == 0)
                            {
                                achievementFlags |= 8;
                                syncState(true);
                                tipTextId = 181;
                                break;
                            }
                            break award;

                        case 14:
                            if((achievementFlags & 0x10) == 0)
                            {
                                achievementFlags |= 0x10;
                                syncState(true);
                                tipTextId = 171;
                                break;
                            }
                            break award;

                        case 17:
                            if((achievementFlags & 0x4000) == 0)
                            {
                                achievementFlags |= 0x4000;
                                syncState(true);
                                tipTextId = 186;
                                break;
                            }
                            break award;

                        case 20:
                            if((achievementFlags & 4) == 0)
                            {
                                achievementFlags |= 4;
                                syncState(true);
                                tipTextId = 166;
                                break;
                            }
                            break award;

                        default:
                            break;
                        }
                        if(tipTextId != 0)
                            changeState(49);
                    }
                }
                hudSprite.drawAt(graphics, 218, n * 37 + 140 + 12, itemSlots[n]);
            }
        }
        if(selectedItemSlot != -1 && itemSlots[selectedItemSlot] != 0)
        {
            // The selected slot uses the frame 72 above its item id, with the cursor over it; the
            // button hint shows until achievementFlags bit 0x100000 is set.
            hudSprite.drawAt(graphics, 218, selectedItemSlot * 37 + 140 + 12, itemSlots[selectedItemSlot] + 82 - 10);
            drawSprite(cursorIcon, 218, selectedItemSlot * 37 + 140 + 12, false);
            if((achievementFlags & 0x100000) == 0)
            {
                if(buttonSprite.id != 8)
                    buttonSprite.setFrame(8);
                drawSprite(buttonSprite, 180, 152, false);
            }
        }
        // The hint for the second slot shows until a touch on slots 1..3 sets bit 0x200000.
        if(selectedItemSlot != -1 && itemSlots[1] != 0 && (achievementFlags & 0x200000) == 0)
            drawSprite(hintIcon, 180, 189, false);
        if(itemIcon.finished && !itemSlotFilled[0])
            player.itemType = -1;
    }


    /**
     * Clears the ten menu counters and flags and marks the menu ready.
     */
    private static void resetSlots() {
        for (int i = 0; i < 10; i++) {
            slotCounts[i] = 0;
            slotFlags[i] = false;
        }

        animReady = true;
    }

    /**
     * Draws the tip popup of state 49: backdrop frame 106, the button on frame 7, five text lines,
     * and for tips 216 and 221 the stage marker frames.
     */
    private static void drawIntro() {
        graphics.setClip(0, 0, 240, 320);
        backdrop.drawAt(graphics, 120, 160, 106);
        if (buttonSprite.id != 7) {
            buttonSprite.setFrame(7);
        }
        drawSprite(buttonSprite, 180, 125, false);
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < 5; i += 1) {
            // Text ids run from tipTextId to tipTextId + 4, drawn at y 120, 135, ... 180.
            drawText(graphics,tipTextId + i , 30, 120 + i * 15, 99, 20);
        }
        if (tipTextId == 216 || tipTextId == 221) {
            markerSprite.drawAt(graphics, 120, 106, 41);
            // stage 1 gives frame 78.
            markerSprite.drawAt(graphics, 120, 106, stage + 78 - 1);
        }
    }

    /**
     * Post-race menu (state 46). After a win or in demoMode it offers two entries in
     * menuSelections[21]; otherwise it goes straight to story loading (state 6) with the menu
     * music.
     */
    private static void updateMenu()
            throws IOException {
        if (raceResult == 1 || demoMode) {
            // Keys 2 and 1 move between the two entries, and a release of key 5 returns -1 to
            // confirm.
            int selected = cycleSelection(21, 2, 2, 1, 5);
            graphics.setColor(187, 102, 170);
            graphics.setClip(31, 81, 177, 150);
            graphics.fillRect(31, 81, 177, 150);
            mainSprite.drawAt(graphics, 120, 160, 43);
            graphics.setColor(238, 238, 68);
            graphics.setClip(31, 81, 177, 150);
            graphics.setFont(menuFont);
            if (menuSelections[21] == 0) {
                graphics.drawString("\u5347\u7ea7\u3001\u79ef\u7d2f\u91d1\u5e01", 120, 221, Graphics.HCENTER | Graphics.BOTTOM);
            } else {
                // The second hint appears only when the chosen car's index is below stage and
                // stage is under 6.
                if (menuSelections[21] == 1 && selectedCharacter < stage && stage < 6) {
                    graphics.drawString("\u5efa\u8bae\u6362\u66f4\u597d\u7684\u8f66", 120, 221, Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
            drawSprite(garageCursor, 74, menuSelections[21] == 0 ? 142 : 173, false);
            // Entry 1 continues: story mode goes to the next stage's loading (state 6), or to the
            // menu loader (8, returning to 12) after stage 8. Entry 0 lowers stage, sets demoMode
            // and reloads.
            if (selected == -1 || isFlagSet(13)) {
                if (menuSelections[21] == 1) {
                    if (gameMode == 1) {
                        updatePlayerLevel();
                        if (stage > 8) {
                            changeState(8, 12);
                        } else {
                            changeState(6);
                            demoMode = false;
                        }
                    } else {
                        changeState(8, 12);
                    }
                } else {
                    // This lowers stage by one. Loading step 5 raises it again while raceResult
                    // is 1 or demoMode is set.
                    stage--;
                    updatePlayerLevel();
                    changeState(6);
                    demoMode = true;
                }
                syncState(true);
            }
        } else {
            updatePlayerLevel();
            changeState(6);
            if (soundData[0] == null) {
                loadSound(0);
            }
            playMusic(0, -1);
        }
        // Key 14 leaves to the hub (state 41).
        if (isFlagSet(14)) {
            lastAction = gameState;
            changeState(41);
            clearFlags();
        }
        drawSoftKeys(1, 2);
    }

    private static void drawBackground() {
        graphics.setClip(0, 0, 240, 320);
        // The same first 240x32 block of dimOverlay is drawn as 10 bands, filling 320 rows.
        // dimOverlay needs at least 7680 entries.
        for (int i = 0; i < 10; i++) {
            graphics.drawRGB(dimOverlay, 0, 240, 0, i * 32, 240, 32, true);
        }
    }

    /**
     * Garage logic of state 43. Page -1 chooses between change and buy with menuSelections[20];
     * page 0 picks among owned cars and confirms with key 5; page 1 offers unowned cars that are
     * earned, asks in state 45 and pays carStats column 4 from totalScore.
     */
    private static void updateGarage() throws IOException {
        if (firstFrame) {
            shopSelection = 0;
            firstFrame = false;
        }
        selectionDone = false;
        if (garagePage == -1) {
            if (cycleSelection(20, 2, 2, 1, 5) == -1) {
                garagePage = menuSelections[20];
            }
        } else if (garagePage == 0) {
            // While a pick waits for confirmation the cursor stays still.
            int pick = !carPending ? cycleSelection(19, 6, 4, 3, 5) : 0;
            // only owned cars can be selected: skip the others in the direction of movement
            if (isFlagSet(3) && (ownedCars & 1 << menuSelections[19]) == 0) {
                // Moving back steps down past unowned cars, wrapping 0 to 5; the loop needs at
                // least one of bits 0..5 set in ownedCars.
                while ((ownedCars & 1 << menuSelections[19]) == 0) {
                    menuSelections[19] -= 1;
                    if (menuSelections[19] < 0) {
                        menuSelections[19] = 5;
                    }
                }
            }
            // Any other landing on an unowned car steps forward, wrapping at 6.
            while ((ownedCars & 1 << menuSelections[19]) == 0) {
                menuSelections[19] += 1;
                if (menuSelections[19] >= 6) {
                    menuSelections[19] = 0;
                }
            }
            if (isFlagSet(5) && carPending) {
                carPending = false;
                System.out.println("\u9009\u62e9\u8f66\u8f86ok");
                markerSprite.setFrame(5);
                selectSprite.setFrame(6);
                garagePage = -1;
                selectionDone = true;
                clearFlags();
                return;
            } else {
                // Releasing key 5 on an owned car selects it and sets its slot count; the next
                // first press of key 5 confirms.
                if ((ownedCars & 1 << menuSelections[19]) != 0 && pick == -1) {
                    selectedCharacter = menuSelections[19];
                    itemSlotCount = carStats[selectedCharacter][3];
                    carPending = true;
                }
            }
        } else {
            int pick = cycleSelection(19, 6, 4, 3, 5);
            // every car is already owned
            if (ownedCars == 63) {
                dialogCode = 73;
            }
            // A message box blocks input until key 5 closes it and returns to the page choice.
            // With all six bits set, code 73 returns before the skip loops below.
            if (dialogCode != 0) {
                if (isFlagSet(5)) {
                    dialogCode = 0;
                    garagePage = -1;
                    clearFlags();
                }
                return;
            }
            // only cars not yet owned can be bought: skip the owned ones
            if (isFlagSet(3) && (ownedCars & 1 << menuSelections[19]) != 0) {
                while ((ownedCars & 1 << menuSelections[19]) != 0) {
                    menuSelections[19] -= 1;
                    if (menuSelections[19] < 0) {
                        menuSelections[19] = 5;
                    }
                }
            }
            while ((ownedCars & 1 << menuSelections[19]) != 0) {
                menuSelections[19] += 1;
                if (menuSelections[19] >= 6) {
                    menuSelections[19] = 0;
                }
            }
            // An earned car that is not owned asks for confirmation (state 45); one not earned
            // shows message 72.
            if ((ownedCars & 1 << menuSelections[19]) == 0 && (earnedCars & 1 << menuSelections[19]) != 0 && pick == -1) {
                changeState(45);
            }
            if ((ownedCars & 1 << menuSelections[19]) == 0 && (earnedCars & 1 << menuSelections[19]) == 0 && pick == -1) {
                dialogCode = 72;
                clearFlags();
            }
            if (purchaseConfirmed) {
                System.out.println("已购买");
                purchaseConfirmed = false;
                // totalScore is spent as the balance. A purchase sets the car's bit so it is skipped
                // from then on.
                if (totalScore >= carStats[menuSelections[19]][4]) {
                    totalScore -= carStats[menuSelections[19]][4];
                    ownedCars |= 1 << menuSelections[19];
                    syncState(true);
                    dialogCode = 47;
                    clearFlags();
                } else {
                    dialogCode = 45;
                    clearFlags();
                }
            }
        }
        // Key 14 leaves the garage for the hub from the page choice, or returns to the page choice
        // from a page.
        if (isFlagSet(14)) {
            if (garagePage == -1) {
                lastAction = gameState;
                changeState(41);
                if (soundData[0] == null) {
                    loadSound(0);
                }
                playMusic(0, -1);
                clearFlags();
            } else {
                clearFlags();
                garagePage = -1;
                markerSprite.setFrame(5);
                selectSprite.setFrame(6);
            }
            carPending = false;
            selectionDone = true;
        }
    }

    /**
     * Item shop logic of state 42: seven items in menuSelections[16], bought into the first empty
     * slot of the car for itemPrices. Message codes: 47 bought, 45 too little money, 46 slots
     * full.
     */
    private static void updateSlots()
            throws IOException {
        if (dialogCode != 0) {
            if (isFlagSet(5) || isFlagSet(14)) {
                dialogCode = 0;
                clearFlags();
            }
        } else {
            if (cycleSelection(16, 7, 2, 1, 5) == -1) {
                changeState(45);
            }
            // carSlotCount must be 1..4, or itemSlots[carSlotCount - 1] falls outside the array.
            carSlotCount = carStats[selectedCharacter][3];
            // clear the slots the current car does not have
            for (int i = 0; i < 4 - carSlotCount; i++) {
                itemSlots[3 - i] = 0;
            }
            if (purchaseConfirmed) {
                // Buying needs the car's last slot to be empty.
                if (itemSlots[carSlotCount - 1] == 0) {
                    for (int i = 0; i < carSlotCount; i++) {
                        if (itemSlots[i] == 0) {
                            if (totalScore >= itemPrices[menuSelections[16]]) {
                                itemSlotFilled[i] = true;
                                // Menu items map to item frame ids: 0, 1 and 3 add 10 (10, 11,
                                // 13); 2 gives 17, 4 gives 20, 5 gives 14, 6 gives 19.
                                switch (menuSelections[16]) {
                                    case 2:
                                        itemSlots[i] = 17;
                                        break;
                                    case 4:
                                        itemSlots[i] = 20;
                                        break;
                                    case 5:
                                        itemSlots[i] = 14;
                                        break;
                                    case 6:
                                        itemSlots[i] = 19;
                                        break;
                                    default:
                                        itemSlots[i] = menuSelections[16] + 10;
                                        break;
                                }
                                selectedItemSlot = 0;
                                dialogCode = 47;
                                totalScore -= itemPrices[menuSelections[16]];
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
                purchaseConfirmed = false;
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

    /**
     * Draws the item shop: two rows from scrollTop, each with price and three text lines, then the
     * balance and the car's four slots, with locked ones marked by frame 7.
     */
    private static void drawShop() {
        int itemWidth;
        int item;
        if (dialogCode != 0) {
            Game.graphics.setColor(187, 102, 170);
            Game.graphics.setClip(31, 81, 177, 150);
            Game.graphics.fillRect(31, 81, 177, 150);
            Game.mainSprite.drawAt(Game.graphics, 120, 160, dialogCode);
            if (buttonSprite.id != 8) {
                buttonSprite.setFrame(8);
            }
            drawSprite(buttonSprite, 120, 214, false);
        } else {
            Game.graphics.drawImage(backgroundImage, 0, 0, 0);
            drawBackground();
            Game.mainSprite.drawAt(Game.graphics, 120, 160, 4);
            Game.mainSprite.drawAt(Game.graphics, 120, 160, 7);
            Game.mainSprite.drawAt(Game.graphics, 120, 160, 15);
            // keep the selected item within the two visible rows
            if (menuSelections[16] - Game.scrollTop == 6) {
                Game.scrollTop = menuSelections[16] - 1;
            } else if (menuSelections[16] > Game.scrollTop + 1) {
                Game.scrollTop = Math.max(1, Game.scrollTop + 1);
            } else if (menuSelections[16] < Game.scrollTop) {
                Game.scrollTop = menuSelections[16];
            }
            Game.mainSprite.drawAt(Game.graphics, 120, 220, 15);
            Game.mainSprite.drawAt(Game.graphics, 120, 160, 66);
            drawSprite(headerSprite, 120, 160, false);
            item = Game.scrollTop;
            while (item < Game.scrollTop + 2) {
                if (item == menuSelections[16]) {
                    Game.mainSprite.drawAt(Game.graphics, 120, (item - Game.scrollTop) * 60 + 160, 10);
                }
                // Entry 7 reuses item 0's frame and price.
                Game.mainSprite.drawAt(Game.graphics, 120, (item - Game.scrollTop) * 60 + 160, (item == 7 ? 0 : item) + 16);
                drawNumber(Game.mainSprite,66, (item - Game.scrollTop) * 60 + 168, itemPrices[item == 7 ? 0 : item], 32);
                for (int k = 0; k < 3; k++) {
                    Game.graphics.setClip(0, 0, 240, 320);
                    // Each item owns three consecutive text ids starting at 134 + item * 3. Item 0
                    // uses 134..136 and item 1 uses 137..139.
                    drawText(Game.graphics, k + 134 + item * 3, 77, k * 15 + 134 + (item - Game.scrollTop) * 60,  99, 20);
                }
                item += 1;
            }
            Game.mainSprite.drawAt(Game.graphics, 108, 304, 59);
            drawNumber(Game.mainSprite,143, 304, totalScore, 32);
            // The slot frames sit side by side from x 97, each frameWidth(127) wide.
            itemWidth = Game.mainSprite.spriteSheet.frameWidth(127);
            for (int i = 0; i < 4; i++) {
                Game.mainSprite.drawImageFrame(Game.graphics, i * itemWidth + 97, 41, 127);
                if (i < carSlotCount) {
                    if (itemSlots[i] != 0) {
                        playerItemSprite.drawAt(Game.graphics, i * itemWidth + 113, 58, itemSlots[i]);
                    }
                } else {
                    markerSprite.drawAt(Game.graphics, i * itemWidth + 97 + 16, 61, 7);
                }
            }
            drawSoftKeys(1, -1);
        }
    }

    // loads the shop resources one step per call; returns false once done
    private static boolean loadShopStep() {
        boolean keepGoing = true;
        // Step 0 clears the item slots and portraits and frees the effect and prop sheets; 1 loads
        // the "/sh" sheet; 2 its background; 3 the prop sheet again; 4 the "/um" sheet and the dim
        // overlay; 5 updates progress and saves.
        switch (shopLoadStep) {
            case 0:
                releaseLevel();
                for (int i = 0; i < 4; i++) {
                    itemSlotFilled[i] = false;
                    itemSlots[i] = 0;
                }
                for (int i = 0; i < 15; i++) {
                    if (characterAnimations[i] != null) {
                        characterAnimations[i].release();
                        characterAnimations[i] = null;
                    }
                }

                // propAnimation is released here and rebuilt from "/prop" in step 3, so nothing may draw
                // playerItemSprite in between.
                effectAnimation.release();
                propAnimation.release();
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
                propAnimation = new Sprite();
                propAnimation.load("/prop");
                propAnimation.buildImages(0, 3);
                playerItemSprite = new Racer(-1, 21, 0, propAnimation, true);
                break;
            case 4:
                cloudImage = new Sprite();
                cloudImage.load("/um");
                cloudImage.buildImages(0, 0);
                markerSprite = new Racer(-1, 13, 5, cloudImage, true);
                selectSprite = new Racer(-1, 13, 6, cloudImage, true);
                // garageCursor is built from levelPack, so this step has to follow step 1.
                garageCursor = new Racer(-1, 22, 4, levelPack, true);
                initDimOverlay(6);
                System.gc();
                break;
            case 5:
                // stage is capped at 9. The menu sends stage above 8 to state 8.
                if ((raceResult == 1 || demoMode) && stage < 9) {
                    stage++;
                }
                syncState(true);
                updatePlayerLevel();
                break;
        }
        // After step 5 the results screen (state 47) takes over.
        if (++shopLoadStep > 5) {
            changeState(47);
            keepGoing = false;
        }
        return keepGoing;
    }


   private static void updateRace() {
      // Story mode (1) and mode 5 also finish when the rival's life reaches 0; other modes end
      // when the laps run out or the player's life is 0.
      if (gameMode != 1 && gameMode != 5) {
         if (gameMode == 5 && targetOpponent != -1) {
            raceFinished = player.trackLap > finalLap || racers[targetOpponent].life == 0;
         } else {
            raceFinished = player.trackLap > finalLap || player.life == 0;
         }
      } else {
         raceFinished = player.trackLap > finalLap || player.life == 0 || racers[rivalSlots[stage]].life == 0;
      }

      // Every timer counts in these fixed units of 350 per tick. During the intro, stateTimer
      // itself still drops by the full 350, but everything after it gets 350 / 4 = 87, so the race
      // runs at quarter speed.
      frameTime = 350;
      if (stateTimer > 0) {
         stateTimer -= frameTime;
         if (stateTimer <= 0) {
            firstFrame = true;
            introActive = false;
         } else {
            frameTime /= 4;
            introActive = true;
         }
      }

      // startDelay also counts down, and firstFrame marks when it ends.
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
            // Rounds pendingBonus up to the nearest bonusSteps value: 30 becomes 50, adding 50 to
            // raceScore and the difference of 20 to stats[13]. Amounts above 50000 pay 50000.
            for(step = 0; pendingBonus > bonusSteps[step] && step < bonusSteps.length - 1; ++step) {
            }

            raceScore += bonusSteps[step];
            stats[13] += bonusSteps[step] - pendingBonus;
            dirtyFlags |= 0x40;
            pendingBonus = 0;
         }
      }

      if (!introActive && raceCountdown > 0) {
         raceCountdown -= frameTime;
      }

      // The trail shrinks by frameTime * 200 / 4096 per frame: 17 at frameTime 350.
      if (cameraLag > 0) {
         cameraLag -= frameTime * 200 >> 12;
         cameraLag = Math.max(cameraLag, 0);
      }

      int delta = frameTime;
      // Player physics, then each opponent's steering and coasting.
      player.stepPhysics(delta);
      player.coast(delta);

      for(int index = 0; index < activeActorCount; ++index) {
         racers[index].think(delta);
         racers[index].coast(delta);
      }

      // Six progress keys: the player and up to five opponents, with -1 for opponents 3 and 4
      // above stage 5 so they sort first.
      int[] progress = new int[]{player.progressKey, racers[0].progressKey, racers[1].progressKey, racers[2].progressKey, stage > 5 ? -1 : racers[3].progressKey, stage > 5 ? -1 : racers[4].progressKey};
      sortInts(progress);

      // After an ascending sort a racer's place is the index of its key, so a larger key gets a
      // larger place; rankTable[i][2] stores it.
      for(int index = 0; index < activeActorCount; ++index) {
         for(int place = 0; place < progress.length; ++place) {
            if (progress[place] == racers[index].progressKey) {
               Racer.rankTable[index][2] = place;
               break;
            }
         }
      }

      for(int place = 0; place < progress.length; ++place) {
         if (progress[place] == player.progressKey) {
            playerPosition = place;
            break;
         }
      }

      // Track objects finish their update before collisions are tested.
      for(int index = 0; index < 32; ++index) {
         trackObjects[index].updateEnd();
      }

      player.checkTrackHits();
      if (!player.crashed) {
         // Each active track object is tested against the player and each active opponent, then
         // each active opponent against the track, the player and the others; none of this runs
         // while the player is crashed.
         for(int index = 0; index < 32; ++index) {
            if (trackObjects[index].active) {
               trackObjects[index].collideWithPlayer();

               for(int other = 0; other < activeActorCount; ++other) {
                  if (racers[other].active) {
                     trackObjects[index].resolveCollision(racers[other]);
                  }
               }
            }
         }

         for(int index = 0; index < activeActorCount; ++index) {
            if (racers[index].active) {
               racers[index].checkTrackHits();
               racers[index].collideWithPlayer();

               for(int other = 0; other < activeActorCount; ++other) {
                  if (other != index) {
                     racers[index].resolveCollision(racers[other]);
                  }
               }
            }
         }
      }

      horizonScreenY = (horizonOffset >> 1) + 160;
      cameraShift = 0;
      // Camera lift closes min(5 * delta, 4096)/4096 of the gap to airTime: 1750/4096 at delta
      // 350.
      cameraHeight += Math.min(Math.max(delta * 5, 0), 4096) * (player.airTime - cameraHeight) >> 12;
      cameraSegment = player.trackIndex;
      // The camera sits 600 units plus the current lag behind the car; segments are 1024 long, so
      // a negative offset wraps into the previous segment, and before segment 0 it wraps to the
      // last one using the config[18] segment count.
      cameraSegmentOffset = player.trackOffset - (cameraLag + 600);
      // the camera trails the car; step back into the previous segment when needed
      if (cameraSegmentOffset < 0) {
         cameraSegmentOffset += 1024;
         --cameraSegment;
         if (cameraSegment < 0) {
            cameraSegment += config[18];
         }

         // Camera heading is the part of the segment turn still ahead of the player, plus
         // angleOffset, and the camera moves sideways back along it so it stays behind the car.
         cameraAngle = (-(trackCurve[player.trackIndex] * player.trackOffset) >> 10) + angleOffset;
         cameraX2 = player.lateralPos - (sineTable[512 - cameraAngle & 0x7ff] << 10 >> 12)
               - (sineTable[512 - (cameraAngle + trackCurve[player.trackIndex]) & 0x7ff] * player.trackOffset >> 12);
      } else {
         cameraAngle = (trackCurve[player.trackIndex] * (1024 - player.trackOffset) >> 10) + angleOffset;
         cameraX2 = player.lateralPos - (sineTable[512 - cameraAngle & 0x7ff] * player.trackOffset >> 12);
      }

      if (!frameLock) {
         cameraX2 += cameraShift;
      }

      // Pitch closes min(3 * delta, 4096)/4096 of the gap to the slope of the camera segment.
      cameraPitch += Math.min(Math.max(delta * 3, 0), 4096) * (trackSlope[cameraSegment] - cameraPitch) >> 12;
      int curve = curveSum + (trackCurve[player.trackIndex] * player.trackOffset >> 10);
      // Background scroll: heading so far times 128 divided by config[23] + 90 (far) or config[24]
      // + 90 (near), wrapped to 2048 steps and mapped to 0..239 px.
      farScrollX = ((curve - angleOffset << 7) / (config[23] + 90) & 0x7ff) * 240 >> 11;
      nearScrollX = ((curve - angleOffset << 7) / (config[24] + 90) & 0x7ff) * 240 >> 11;
      int hill = slopeSum + (trackSlope[player.trackIndex] * player.trackOffset >> 10);
      // config[23] and config[24] must be non-zero, since both divide here and below.
      int backY = ((sineTable[512 - cameraPitch & 0x7ff] << 13) / config[23] >> 12) + horizonOffset;
      int frontY = ((sineTable[512 - cameraPitch & 0x7ff] << 13) / config[24] >> 12) + horizonOffset;
      // Vertical place: the pitch term plus four times the hill progress divided by each layer's
      // divisor, plus the level offset + 46.
      farBackgroundY = backY + (config[21] + 42 + 32 - 28 + (hill << 2) / config[23]);
      int frontBase = config[22] + 42 + 32 - 28;
      nearBackgroundY = (hill << 2) / config[24] + frontBase + frontY;
      if (!introActive && !effectsHidden && shakeCountdown > 0) {
         // The shake amplitude falls linearly from shakeStrength to 0 over shakeDuration, and the
         // view jumps to the opposite side each frame.
         int amount = (shakeCountdown * shakeStrength << 12) / shakeDuration;
         scrollView((shakeDirX * amount >> 12) * shakeSign, (amount * shakeDirY >> 12) * shakeSign);
         shakeSign = -shakeSign;
         shakeCountdown -= delta;
         if (shakeCountdown <= 0) {
            scrollView(0, 0);
         }
      }

      if (grayscalePending) {
         // turn the banner image to grey, a strip of rows at a time
         Image image = logoImage;
         Graphics imageGraphics = image.getGraphics();
         // The image is converted in strips as tall as pixelBuffer can hold at the image width.
         int rows = pixelBuffer.length / image.getWidth();
         int width = image.getWidth();
         int height = image.getHeight();
         int end = 0;

         for(int start = 0; start < height; start = end) {
            end += rows;
            if (end > height) {
               end = height;
            }

            image.getRGB(pixelBuffer, 0, width, 0, start, width, end - start);

            for(int pixel = 0; pixel < (end - start) * width; ++pixel) {
               // Grey is the average of red, green and blue; the * 4096 >> 12 leaves it unchanged.
               int gray = ((pixelBuffer[pixel] & 0xff) + (pixelBuffer[pixel] >> 8 & 0xff) + (pixelBuffer[pixel] >> 16 & 0xff)) / 3 * 4096 >> 12;
               pixelBuffer[pixel] = (gray << 16) + ((gray << 8) + gray);
            }

            imageGraphics.drawRGB(pixelBuffer, 0, width, 0, start, width, end - start, false);
         }

         grayscalePending = false;
      }

      renderFrame();
      if (bannerTimer > 0) {
         bannerTimer -= frameTime;
         resetClip();
         int slide = 0;
         int lift = 0;
         // Banner motion: above 12288 it drops in from up to 60 px higher; below 4096 it slides
         // right by up to 142 px.
         if (bannerTimer < 4096) {
            slide = (4096 - bannerTimer) * 142 / 4096;
         } else if (bannerTimer > 12288) {
            lift = (bannerTimer - 12288) * 60 / 4096;
         }

         graphics.setColor(16777215);
         fillArea(slide + 98, 38 - lift, logoImage.getWidth() + 4, 64);
         slide += 98;
         fillArea(slide, 38 - lift + 60 + 4, 74, 12);
      }

      if (gearShiftTimer > 0) {
         gearShiftTimer -= frameTime;
         if (gearShiftTimer < 0) {
            gearShiftTimer = 0;
         }

         int baseYTarget = cameraBaseYTargets[player.gearState];
         // The remaining offset is scaled by gearShiftTimer / 6144, and the timer is clamped at
         // zero, so the panel lands exactly on its target.
         cameraBaseY = baseYTarget + (cameraBaseY - baseYTarget) * gearShiftTimer / 6144;
         int offsetTarget = cameraOffsetTargets[player.gearState];
         loadCursor = offsetTarget + (loadCursor - offsetTarget) * gearShiftTimer / 6144;
      }

      if (raceFinished) {
         if (raceResult == -1) {
            // Story mode and mode 5: above stage 5 finishing the laps wins only if opponent 1 is
            // wrecked. Otherwise the laps win while opponents 0, 2 and 4 are not in last place 5,
            // and a race ended by a wreck is won while the player still has life.
            if (gameMode == 1 || gameMode == 5) {
               if (player.trackLap > finalLap && stage > 5) {
                  raceResult = racers[1].life == 0 ? 1 : 0;
               } else if (player.trackLap > finalLap) {
                  raceResult = Racer.rankTable[0][2] != 5 && Racer.rankTable[2][2] != 5 && Racer.rankTable[4][2] != 5 ? 1 : 0;
               } else {
                  raceResult = player.life != 0 ? 1 : 0;
               }
            }

            // Win music 6 or loss music 5 plays once.
            playMusic(raceResult == 1 ? 6 : 5, 1);
            uiSprite.setFrame(raceResult == 1 ? 1 : 0);
            if (raceResult == 1) {
               unlockNextStage();
               if (stage <= 5) {
                  // A win on stages 0..5 sets saveShort bits 1..n, where n is 3(stage + 1) below
                  // stage 3 and 2 * stage + 5 from there: stage 1 sets bits 1..6 and stage 4 bits
                  // 1..13.
                  for(int bit = 1; bit <= (stage < 3 ? (stage + 1) * 3 : stage * 2 + 5); ++bit) {
                     saveShort |= 1 << bit;
                  }
               }

               syncState(true);
            }
         }

         resetClip();
         graphics.setColor(0);
         int result = raceResult;
         drawSprite(uiSprite, 120, 160, false);
         if (player.forwardSpeed == 0) {
            // Result steps start once resultTimer passes 12288. Each case returns before the timer
            // is advanced, and the timer only runs while the player car's forwardSpeed is 0.
            if (resultTimer > 12288L || resultTimer > 32768L) {
               switch(resultStep) {
               // Step 0 plays the stage's closing scene after a story win (step 1) or skips to
               // step 2; step 2 adds the score to the balance and goes to the shop loader.
               case 0:
                  if (gameMode == 1 && raceResult == 1) {
                     sceneCursor = findMarker(stage * 3 + 2);
                     ++resultStep;
                     return;
                  }

                  resultStep += 2;
                  return;
               case 1:
                  render();
                  updateScene();
                  return;
               case 2:
                  if (raceResult == 1) {
                     stats[16] = raceScore;
                  }

                  totalScore += raceScore;
                  syncState(true);
                  changeState(27);
                  shopLoadStep = 0;
                  return;
               default:
                  return;
               }
            }

            resultTimer += (long)frameTime;
         }
      }

      scrollView(0, 0);
      // During slow motion the header and bottom bar are blanked instead of drawn.
      if (startDelay <= 0) {
         if (introActive) {
            setViewClip(0, 0, 240, 320);
            fillRect(0, 0, 0, 240, 42);
            fillRect(0, 0, 299, 240, 21);
         } else {
            render();
         }
      }

      if (introActive && startDelay <= 0) {
         transitionEnd = startValue;
         int gap = transitionEnd - focalLength;
         if (gap > 0) {
            // introActive is only true while stateTimer is above zero, so the division is safe.
            // The level closes the gap in proportion to the time left and is clamped at the end
            // value.
            focalLength = gap * frameTime / stateTimer + focalLength;
         }

         if (focalLength > transitionEnd) {
            focalLength = transitionEnd;
         }
      }

      firstFrame = false;
   }

   /**
    * Help screen (state 15): title text 12 and text ids 13..19 on one page; key 14 returns to
    * options.
    */
   private static void updateHelp() {
      if (firstFrame) {
         menuPage = 0;
         if (keepBuffer) {
            slotCounts[0] = 0;
         }

         slotFlags[0] = true;
         firstFrame = false;
         setViewClip(0, 0, 240, 320);
      }

      setViewClip(0, 0, 240, 320);
      graphics.drawImage(backgroundImage, 0, 0, 0);
      graphics.setClip(0, 0, 240, 320);
      fillRect(0, 0, 0, 240, 320);
      drawText(graphics, 12, 120, 54, 99, 3);

      for(int line = 0; line < 8; ++line) {
         // Only ids up to 19 are shown, so the page has 7 lines.
         if (menuPage * 8 + 13 + line <= 19) {
            drawText(graphics, menuPage * 8 + 13 + line, 120, line * 15 + 49 + 30, 99, 3);
         }
      }

      drawSoftKeys(1, -1);
      if (isFlagSet(14)) {
         changeState(12);
      }

      if (isFlagSet(13) || isFlagSet(5) || isFlagSet(5)) {
         menuPage = (menuPage + 1) % 1;
      }

   }

   /**
    * Sets playerLevel from experience and, with skipIntro, puts the player in place 0.
    */
   private static void updatePlayerLevel() {
      if (skipIntro) {
         playerPosition = 0;
      }

      // The level is the index of the first threshold above experience: 100 gives 2 (past 1 and
      // 70). At or above the last threshold the level keeps its old value.
      for(int index = 0; index < levelThresholds.length; ++index) {
         if (experience < levelThresholds[index]) {
            playerLevel = index;
            break;
         }
      }

   }

   /**
    * Startup (state 2), one resource per frame while the logo plays: step 1 loads the save, 2 the
    * sine table, 4 closes its stream, 5 the text tables, 6 the font, 7 the title panel, 8 the HUD
    * icons, 10 the opening animation.
    */
   private static void updateStartup() {
      if (firstFrame) {
         backgroundImage = null;
         firstFrame = false;
         slotCounts[0] = 1;
      }

      fillRect(16777215, 0, 0, 240, 320);
      drawSprite(loadingActor, 120, 160, false);
      switch(initStep) {
      case 1:
         syncState(false);
         break;
      case 2:
         try {
            // The sine table is 2048 shorts read in order.
            InputStream stream = MIDPHelper.h("/1_conv");
            dataStream = new DataInputStream(stream);
            if (sineTable != null) {
               sineTable = null;
            }

            sineTable = new short[2048];

            for(int index = 0; index < 2048; ++index) {
               sineTable[index] = dataStream.readShort();
            }
            break;
         } catch (IOException e) {
            e.printStackTrace();
            break;
         }
      case 4:
         try {
            dataStream.close();
            dataStream = null;
            break;
         } catch (IOException e) {
            e.printStackTrace();
            break;
         }
      case 5:
         try {
            InputStream stream = MIDPHelper.h("/cti");
            DataInputStream input = new DataInputStream(stream);
            // "/cti" holds a table count, one unsigned length byte per table, then each table's
            // shorts.
            indexTableCount = input.readShort();
            indexTables = new short[indexTableCount][];

            for(int table = 0; table < indexTableCount; ++table) {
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
         tintedSprite.buildImages(0, 60);
         tintedSprite.replaceColor(-2187, 1052688, 1);
         break;
      case 7:
         try {
            panelSprite = new Sprite();
            panelSprite.load("/dl");
            panelSprite.buildImages(0, 0);
            panelActor = new Racer(0, -1, panelSprite, true);
            panelActor.setClip(8, 0, 224, 320);
            panelActor.setFrame(0);
            break;
         } catch (Exception e) {
            debugText = e.getMessage();
            break;
         }
      case 8:
         iconSprite = new Sprite();
         iconSprite.load("/ht");
         iconSprite.buildImages(0, 4);
         htView = new Racer(18, 3, iconSprite, true);
         break;
      case 10:
         openingSprite = new Sprite();
         openingSprite.load("/OP");

         try {
            openingSprite.buildImages(0, 20);
         } catch (Exception e) {
            debugText = e.getMessage();
         }

         openingActor = new Racer(24, -1, openingSprite, true);
         break;
      default:
         break;
      }

      // Steps 0..13 take 14 frames; after that the sound choice (state 10) opens once the logo
      // animation has finished.
      if (initStep <= 13) {
         ++initStep;
      } else if (loadingActor.finished) {
         changeState(10);
         logoSheet.release();
         loadingActor = null;
      }

   }

   /**
    * Story loading (state 6), one step per frame with a progress bar: it forces gameMode 1, sets
    * the opponent count from stage, loads the scene font and text, the scene script, the pin sheet
    * and portraits, then opens the stage's first scene (state 4).
    */
   private static void updateRaceLoading() {
      try {
         if (firstFrame) {
            loadStage = 0;
            firstFrame = false;
         }

         fillRect(0, 0, 0, 240, 320);
         drawProgress(28);
         switch(loadStage) {
         case 0:
            releaseResources();
            releaseLevel();
            System.gc();
            gameMode = 1;
            break;
         case 1:
            // Stages above 8 play stage 8.
            if (stage > 8) {
               stage = 8;
            }

            if (stage > 5) {
               activeActorCount = 3;
            } else {
               activeActorCount = 5;
            }
            break;
         case 2:
            textFont = new Sprite();
            textFont.load("/cfp");
            textFont.buildImages(0, 100);
            textFont.replaceColor(-1, 66069, 2);

            for(int index = 0; index < 64; ++index) {
               mapCache[index] = -1;
            }

            try {
               DataInputStream mapInput = new DataInputStream(MIDPHelper.h("/cf"));
               mapInput.readByte();
               // The rest of "/cf" after its first byte goes into mapBytes, sized by available().
               mapBytes = new byte[mapInput.available()];
               mapInput.readFully(mapBytes);
               mapInput.close();
               DataInputStream indexInput = new DataInputStream(MIDPHelper.h("/cfi"));
               mapIndexCount = indexInput.readShort();
               mapIndexSizes = new byte[mapIndexCount];
               mapIndexOffsets = new short[mapIndexCount];
               indexInput.readFully(mapIndexSizes);
               short total = 0;

               // Offsets are running totals of the sizes: sizes 3, 5, 2 give offsets 0, 3, 8 and
               // 10 ids in all.
               for(int index = 0; index < mapIndexCount; ++index) {
                  mapIndexOffsets[index] = total;
                  total += mapIndexSizes[index];
               }

               frameIds = new short[total];

               for(int index = 0; index < total; ++index) {
                  frameIds[index] = indexInput.readShort();
               }

               indexInput.close();
            } catch (IOException e) {
            }
            break;
         case 3:
            DataInputStream sceneryInput = new DataInputStream(MIDPHelper.h("/ss"));
            short count = sceneryInput.readShort();
            sceneTypes = new byte[count];
            sceneBanks = new byte[count];
            sceneTextStarts = new short[count];

            for(int index = 0; index < count; ++index) {
               sceneTextStarts[index] = sceneryInput.readShort();
               sceneBanks[index] = sceneryInput.readByte();
               sceneTypes[index] = sceneryInput.readByte();
            }

            sceneryInput.close();
            break;
         case 4:
            sceneImage = new Sprite();
            sceneImage.load("/pin");
            sceneImage.buildImages(0, 10);
            bossSprite = new Racer(-1, 23, 6, sceneImage, true);
            break;
         case 5:
            for(int index = 0; index < activeActorCount; ++index) {
               int car = actorIndexTable[stage][index];
               characterAnimations[car] = new Sprite();
               characterAnimations[car].load("/P" + car);
               characterAnimations[car].buildImages(0, 0);
               characterRacers[car] = new Racer(car + 26, 0, characterAnimations[car], false);
            }

            // Portrait 3 is loaded as well.
            characterAnimations[3] = new Sprite();
            characterAnimations[3].load("/P3");
            characterAnimations[3].buildImages(0, 0);
            characterRacers[3] = new Racer(29, 0, characterAnimations[3], false);
            int playerCarIndex = playerCharacterByStage[stage];
            characterAnimations[playerCarIndex] = new Sprite();
            characterAnimations[playerCarIndex].load("/P" + playerCarIndex);
            characterAnimations[playerCarIndex].buildImages(0, 0);
            characterRacers[playerCarIndex] = new Racer(playerCarIndex + 26, 0, characterAnimations[playerCarIndex], true);
            break;
         case 6:
            // Each stage owns three scenes; findMarker(stage * 3) starts at the first, and the
            // intro and result use stage * 3 + 1 and + 2.
            sceneCursor = findMarker(stage * 3);
            dropDistance = 0;
            changeState(4);
            break;
         default:
            break;
         }

         ++loadStage;
         debugText = String.valueOf(loadStage);
      } catch (IOException e) {
      }

   }

   private static void initLife() {
      // Player life is 230, or 680 on stage 0, plus 10 for each threshold reached: experience 250
      // passes 1, 70 and 230, so 260.
      player.life = 230;
      if (stage == 0) {
         player.life = 680;
      }

      for(int index = 0; index < levelThresholds.length; ++index) {
         if (experience >= levelThresholds[index]) {
            player.life += 10;
         }
      }

      player.maxLife = player.life;
      if (stage > 5) {
         activeActorCount = 3;
      } else {
         activeActorCount = 5;
      }

      for(int index = 0; index < activeActorCount; ++index) {
         int level;
         if (gameMode == 1) {
            level = stage;
         } else {
            // Outside mode 1, the opponent line-up comes from menuSelections[7] rather than the stage.
            level = menuSelections[7];
         }

         // Opponent life is the character's base for this level plus column 2 of its car: stage 0
         // opponent 0 is character 4 with car 3, so 220 + 110 = 330.
         int car = actorIndexTable[level][index];
         int upgrade = opponentSlotsByStage[level][index];
         if (opponentLife[car][level] != -1) {
            racers[index].life = opponentLife[car][level];
            racers[index].life += carStats[upgrade][2];
            racers[index].maxLife = racers[index].life;
         }
      }

      System.out.println("s_actorPlayerCar.m_life " + player.life);
   }


  /**
   * Scene player shared by the world map (state 4), the race intro (phase 1) and the result (step
   * 1). It draws the entry at sceneCursor and moves on when key 5 is released; a type-200 entry or
   * a first press of key 13 ends the scene.
   */
  private static void updateScene()
  {
    if (firstFrame)
    {
      firstFrame = false;
      sceneDirty = true;
    }

    if ((gameState == 35) && (raceFinished)) {
      bossSprite = new Racer(-1, 23, 6, pinAnimation, true);
    }
    else if (sceneImage == null)
    {
      (sceneImage = new Sprite()).load("/pin");
      sceneImage.buildImages(0, 10);
      bossSprite = new Racer(-1, 23, 6, sceneImage, true);
    }

    if (((sceneTypes[sceneCursor] & 0xFF) == 200) || (isFlagSet(13)))
    {
      // Ending a scene: the map starts story race loading through state 9 (which returns to 26); a
      // race advances resultStep or introPhase.
      if (gameState == 4)
      {
        gameMode = 1;
        changeState(9, 26);
      }
      else if (gameState == 35) {
        resultStep += 1;
      } else {
        introPhase += 1;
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
      // World map: background, two clouds flying in opposite directions, a frame that flashes, six
      // nodes (unlocked up to stage), the cursor and drifting clouds.
      if (gameState == 4)
      {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(backgroundImage, 0, 0, 0);

        // A cloud that has left the screen comes back at a random height with a new drift of
        // -10..9 per frame.
        if (sceneBgX < -240)
        {
          sceneBgX = randomRange(240, 480);
          sceneBgY = randomRange(0, 320);
          sceneBgVy = randomRange(-10, 10);
        }

        if (cloudImage == null)
        {
          (cloudImage = new Sprite()).load("/um");
          cloudImage.buildImages(0, 10);
          cloudSprite = new Racer(-1, 13, -1, cloudImage, false);
        }
        if (cloudSprite == null)
        {
          cloudSprite = new Racer(-1, 13, -1, cloudImage, false);
        }

        cloudSprite.drawAt(graphics, sceneBgX, sceneBgY, (int)(frameCount % 3L + 74L));
        sceneBgX -= 10;
        sceneBgY += sceneBgVy;

        if (sceneBg2X > 480)
        {
          sceneBg2X = randomRange(-480, -240);
          sceneBg2Y = randomRange(0, 320);
          sceneBg2Vy = randomRange(-10, 10);
        }

        cloudSprite.drawAt(graphics, sceneBg2X, sceneBg2Y, (int)(frameCount % 3L + 71L));
        sceneBg2X += 10;
        sceneBg2Y += sceneBg2Vy;

        // Frames 51..58 play during 8 frames out of every 50.
        int cycleFrame = (int)(frameCount % 50L);
        if (cycleFrame < 8) { cloudSprite.drawAt(graphics, 120, 160, 51 + cycleFrame);
        }
        for (int j = 0; j < 6; j++)
        {
          // Levels above stage show frame 9 + 2j; the others show 8 + 2j.
          if (j > stage)
          {
            cloudSprite.drawAt(graphics, 120, 160, 0 + j);
            cloudSprite.drawAt(graphics, mapLabelX[j], mapLabelY[j], 7);
            cloudSprite.drawAt(graphics, mapNodeX[j], mapNodeY[j], 9 + j * 2);
          }
          else
          {
            cloudSprite.drawAt(graphics, mapNodeX[j], mapNodeY[j], 8 + j * 2);
          }
        }

        if (cursorFlying)
        {
          cloudSprite.drawAt(graphics, cursorX, cursorY, 70);
          cursorX += cursorVx;
          cursorY += cursorVy;
          // The cursor flight lasts exactly 10 frames. After that the cursor sits on the path
          // point of selectedTrack.
          if (++cursorSteps >= 10)
          {
            cursorFlying = false;
            cursorSteps = 0;
          }
        }
        else {
          cloudSprite.drawAt(graphics, mapLabelX[selectedTrack], mapLabelY[selectedTrack], 70);
        }

        if (fireRequested)
        {
          drawSprite(cloudSprite, mapLabelX[selectedTrack], mapLabelY[selectedTrack], true);

          if (cloudSprite.finished)
          {
            fireRequested = false;
            loadStage = 0;
            changeState(26);
          }
        }

        for (int k = 0; k < 5; k++)
        {
          cloudSprite.drawFrameAt(graphics, cloudX[k], cloudY[k], 50, 6);
          cloudX[k] -= 1;

          if (cloudX[k] < -120)
          {
            cloudX[k] = randomRange(240, 480);
            cloudY[k] = randomRange(40, 150);
          }
        }
      }

      // Portraits slide in 20 px per frame from an offset of 140.
      if (slideLeft > 0) slideLeft -= 20; else
        slideLeft = 0;
      if (slideRight > 0) slideRight -= 20; else
        slideRight = 0;
      // Entry types: 1 a portrait at the top left with a panel, 2 the bossSprite animation, 3 a
      // portrait at the bottom right, 4 bossSprite with frame 119, 5 the stage banner sliding in 8
      // px per frame.
      if (sceneTypes[sceneCursor] == 1)
      {
        int bank = sceneBanks[sceneCursor];
        characterRacers[bank].tick();
        bossSprite.drawAt(graphics, 120 - slideLeft, 64, 87);
        characterRacers[bank].drawAt(graphics, 120 - slideLeft - 81, 50, 0);
      }

      else if (sceneTypes[sceneCursor] == 2)
      {
        drawSprite(bossSprite, 120, 160, false);
      }

      else if (sceneTypes[sceneCursor] == 3)
      {
        int bank = sceneBanks[sceneCursor];
        characterRacers[bank].tick();
        bossSprite.drawAt(graphics, slideRight + 120, 240, 87);
        characterRacers[bank].drawAt(graphics, slideRight + 40, 226, 0);
      }

      else if (sceneTypes[sceneCursor] == 4)
      {
        drawSprite(bossSprite, 120, 160, false);
        bossSprite.drawAt(graphics, 120, 160, 119);
      }
      else if (sceneTypes[sceneCursor] == 5)
      {
        if (dropDistance > 0)
        {
          // The banner halves meet at the centre once dropDistance passes 140; stages 6..8 use
          // frames 90..92 like stages 0..2.
          cloudSprite.drawAt(graphics, dropDistance > 140 ? 120 : dropDistance - 20, 160, 90 + (stage > 5 ? stage - 1 - 5 : stage));

          cloudSprite.drawAt(graphics, 140 + 120 - (dropDistance > 140 ? 140 : dropDistance), 160, 90 + (stage > 5 ? stage - 1 - 5 : stage));
        }

        if (dropDistance >= 0) dropDistance += 8;
      }
      graphics.setClip(0, 0, 240, 320);

      // Text shows once a portrait has finished sliding in: 12 glyphs per line at the centre
      // without a portrait bank, otherwise 10 per line at the top or bottom.
      if ((sceneTextStarts[sceneCursor] >= 0) && ((slideLeft == 0) || (slideRight == 0)))
      {
        int glyphCount = mapIndexSizes[sceneTextStarts[sceneCursor]];
        int firstGlyph = mapIndexOffsets[sceneTextStarts[sceneCursor]];

        for (int k = 0; k < glyphCount; k++) {
          if (sceneBanks[sceneCursor] < 0) {
            textFont.drawFrame(graphics, frameIds[(firstGlyph + k)], 36 + k % 12 * 14, 119 + k / 12 * 15, 0);
          } else
            textFont.drawFrame(graphics, frameIds[(firstGlyph + k)], 80 + k % 10 * 14, (sceneTypes[sceneCursor] == 1 ? 33 : 210) + k / 10 * 17, 0);
        }
      }
      sceneDirty = false;
    }

    drawSoftKeys(-1, 0);

    // Releasing key 5 moves to the next entry and resets the slides; after the last entry the map
    // goes to the menu loader and other callers advance introPhase.
    if (currentFlags[5] < 0)
    {
      bossSprite.setFrame(6);
      slideLeft = 140;
      slideRight = 140;

      if (++sceneCursor >= sceneTextStarts.length)
      {
        if (gameState == 4) {
          changeState(8, 12);
        } else
          introPhase += 1;
        if (sceneImage != null)
        {
          sceneImage.release();
          sceneImage = null;
        }
      }
    }
  }

  /**
   * New random angle 0..2047 and length jitter 0..49 for each of the five speed lines.
   */
  private static void randomizeOffsets()
  {
    for (int i = 0; i < 5; i++)
    {
      speedLines[i][0] = randomRange(0, 2048);
      speedLines[i][1] = randomRange(0, 50);
    }
  }

  /**
   * Closes the chunked stream and forgets its header; seekChunk reopens the file by dataName when
   * needed.
   */
  private static void closeStream()
  {
    try
    {
      dataStream.close();
      dataStream = null;
      chunkCount = 0;
      chunkLengths = null;
      System.gc();
    }
    catch (IOException e) {}
  }

  /**
   * Moves menuSelections[menuId] when a key is released: nextKey forward, prevKey back, wrapping
   * within count. Menu 10 skips entry 1 both ways, so forward from 0 lands on 2. Returns -1 when
   * key 5 was released since the last frame, else the current entry; confirmKey is not read.
   */
  private static int cycleSelection(int menuId, int count, int nextKey, int prevKey, int confirmKey)
  {
    if (keyStates[nextKey] < 0)
    {
      menuSelections[menuId] = ((byte)((menuSelections[menuId] + 1) % count));
      if ((menuId == 10) && (menuSelections[menuId] == 1)) menuSelections[menuId] = ((byte)(menuSelections[menuId] + 1));
    }
    if (keyStates[prevKey] < 0)
    {
      menuSelections[menuId] = ((byte)((menuSelections[menuId] + count - 1) % count));
      if ((menuId == 10) && (menuSelections[menuId] == 1)) menuSelections[menuId] = ((byte)(menuSelections[menuId] - 1));
    }
    return keyStates[5] < 0 ? -1 : menuSelections[menuId];
  }

  /**
   * Reads one value: 0 byte, 1 short, 2 int, 3 unsigned byte, anything else unsigned short;
   * returns 0 when the read fails.
   */
  private static int readValue(DataInputStream in, int type)
  {
    int value = 0;
    try
    {
      int code = type;
      switch (code)
      {
      case 0:
        value = in.readByte();
        break;
      case 1:
        value = in.readShort();
        break;
      case 2:
        value = in.readInt();
        break;
      case 3:
        value = in.readUnsignedByte();
        break;
      default:
        value = in.readUnsignedShort();
      }

    }
    catch (Exception e)
    {
      e.printStackTrace();
      value = 0;
    }
    return value;
  }

  /**
   * Stops input and music and blocks paint until resumeGame.
   */
  static void pauseGame()
  {
    paused = true;
    clearFlags();
    stopMusic();
  }

  /**
   * lastAction is set after the change, so a later restartState goes to action.
   */
  static void changeState(int state, int action)
  {
    changeState(state);
    lastAction = action;
    System.out.println("State:" + gameState);
  }

  /**
   * Builds one opponent: loads car sheet "/rac" + spriteIndex and overlay sheet "/grac" + block
   * for character kind, bakes both into imageTable[slot], creates racers[slot - 8] and frees the
   * sheets.
   */
  private static void loadRowImages(int slot, int spriteIndex, int kind)
  {
    // A -1 sprite index or kind loads nothing and leaves racers and imageTable untouched.
    if ((spriteIndex == -1) || (kind == -1)) {
      return;
    }

    overlayRow = 0;
    int spriteBlock = 0;
    int gracBlock = 0;

    // The character kind picks the overlay sheet, its row and the frame block: kind 4 gives row 1
    // of "/grac3" with block 4; kinds not listed use "/grac" + kind and block 0.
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
    racerImage.buildImages(0, 0);

    overlayImage = new Sprite();
    overlayImage.load("/grac" + gracBlock);
    overlayImage.keepLoaded = true;
    overlayImage.buildImages(overlayRow, 0);

    overlayRacer = new Racer(2, rowShadowIds[gracBlock], 0, overlayImage, true);

    // Slots start at 8. The car for slot s lives in racers[s - 8], while imageTable and frameData
    // are indexed by s itself.
    racers[(slot - 8)] = new Racer(2, rowSpriteIds[spriteIndex], 0, racerImage, true);
    racers[(slot - 8)].imageSlot = slot;
    racers[(slot - 8)].itemCount = kind;

    Racer racerA = racers[(slot - 8)];
    Racer racerB = overlayRacer;
    int[] boundsA = new int[4];
    int[] boundsB = new int[4];
    racerA.measure(boundsA, 8, 0, 0, 0);
    racerB.measure(boundsB, spriteBlock, 0, 0, 0);

    // Combined box: leftmost x, topmost y, widest width, and the two heights added together.
    int combinedX = Math.min(boundsA[0], boundsB[0]);
    int combinedY = Math.min(boundsA[1], boundsB[1]);
    int combinedWidth = Math.max(boundsA[2], boundsB[2]);
    int combinedHeight = boundsA[3] + boundsB[3];

    // car and overlay are baked together into one pixel buffer for this slot
    racerA.usesClip = false;
    imageTable[slot] = new int[combinedWidth * combinedHeight];
    racerA.renderInto(imageTable[slot], -combinedX, -boundsA[1], combinedWidth, boundsA[1] - boundsB[1], 8);
    racerB.renderInto(imageTable[slot], -combinedX, -combinedY, combinedWidth, spriteBlock);

    // frameData stores each value as a byte, so only -128..127 comes back unchanged.
    frameData[slot] = new byte[4];
    frameData[slot][0] = ((byte)combinedX);
    frameData[slot][1] = ((byte)combinedY);
    frameData[slot][2] = ((byte)combinedWidth);
    frameData[slot][3] = ((byte)combinedHeight);

    System.gc();

    // Only the baked pixels are kept; the sheets' pixel data is dropped.
    if (racers[(slot - 8)] != null) racers[(slot - 8)].spriteSheet.pixels = null;
    if (overlayRacer != null) { overlayRacer.spriteSheet.pixels = null;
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
    if (shadowRacer != null)
    {
      shadowRacer = null;
    }
    System.gc();
  }

  static void shake(int duration, int dirX, int dirY, int strength)
  {
    // A new shake replaces the current one only when the timer has run out or its priority is at
    // least as high. The timer starts at duration.
    if ((shakeCountdown <= 0) || (shakeStrength <= strength))
    {
      shakeDuration = duration;
      shakeDirX = dirX;
      shakeDirY = dirY;
      shakeStrength = strength;
      shakeSign = 1;
      shakeCountdown = duration;
    }
  }

  /**
   * Copies the car's table values into racer: top speed, acceleration, four gear speeds, eight
   * speed thresholds and twelve shape values; also sets baseSpeed from settings[3]. An exception
   * leaves the racer partly set.
   */
  private static void applyRacerStats(int racerIndex, Racer racer)
  {
    int i = 0;
    try
    {
      racer.reset(0, 0, 0, 0);

      // Stats become fixed point: top speed is shifted by 12, accel rate by 4 and gear speeds by
      // 11.
      racer.topSpeed = (topSpeeds[racerIndex] << 12);
      racer.accelRate = (accelRates[racerIndex] << 4);
      for (int gear = 0; gear < 4; gear++)
      {
        int ratio = gearRatios[racerIndex][gear];

        racer.gearSpeeds[gear] = (ratio << 11);
      }
      racer.speedThresholds = new int[8];
      racer.speedThresholds[0] = 0;
      for (; i < 7; i++)
      {
        // Thresholds step by 50 units: entry n is n * 50 * 4096 * 10 / 36, so entry 1 is 56888.
        racer.speedThresholds[(i + 1)] = ((((i + 1) * 50 << 12) * 10) / 36);
      }

      racer.shapeData = new short[12];
      // shapeData 0 and 1 are 10 times width and height: 5000 and 8500 for car 0.
      racer.shapeData[0] = ((short)(baseW[racerIndex] * 10 << 0));
      racer.shapeData[1] = ((short)(baseH[racerIndex] * 10 << 0));
      racer.shapeData[2] = ((short)(baseDelay[racerIndex] * 100));
      racer.itemTrack = racer.shapeData[2];
      racer.shapeData[4] = ((short)attrDamage[racerIndex]);
      racer.shapeData[5] = ((short)attrDefense[racerIndex]);
      racer.shapeData[6] = ((short)attrSpeed[racerIndex]);
      racer.shapeData[7] = ((short)attrLuck[racerIndex]);
      racer.shapeData[8] = ((short)attrRange[racerIndex]);
      racer.shapeData[9] = ((short)attrCost[racerIndex]);
      racer.shapeData[10] = 0;
      racer.shapeData[11] = 0;
      // settings[3] must be a valid index into speedLevels. quarterSpeed truncates, so 10 gives 2.
      baseSpeed = speedLevels[settings[3]];
      quarterSpeed = (baseSpeed / 4);
    }
    catch (Exception e) {}
  }

  // inserts the racer into its lane's draw queue, kept sorted by descending track offset
  private static void enqueueSprite(Racer racer)
  {
    int insertAt = 0;
    if (racer.active)
    {
      // Row index relative to the first visible row, wrapping past the last segment.
      int lane = racer.trackIndex - segmentIds[0];
      if (lane < 0) lane += config[18];
      // Only lanes 0..6 are always queued. Lane 7 takes a racer only while its offset is below
      // cameraSegmentOffset.
      if (((lane < 7) || ((lane == 7) && (racer.trackOffset < cameraSegmentOffset))) &&
        (racer.projectTo(lane)))
      {
        int count = queueCounts[lane];
        Racer[] queue = rowQueues[lane];
        // A full row of 10 sprites drops any more.
        if (count < queue.length)
        {
          // Insertion keeps a larger trackOffset first, so farther sprites in a row are drawn
          // before nearer ones.
          while (insertAt < count)
          {
            if (queue[insertAt].trackOffset < racer.trackOffset) { break;
            }
            insertAt++;
          }

          for (int m = count; m > insertAt; m--)
          {
            queue[m] = queue[(m - 1)];
          }

          queue[insertAt] = racer;

          queueCounts[lane] += 1;
        }
      }
    }
  }

  /**
   * Bakes every frame of one animation into imageTable slots starting at 18 plus its offset within
   * the sprite type, and stores each frame's bounds in frameData.
   */
  private static void loadSpriteFrames(Racer racer, int frame)
  {
    racer.setFrame(frame);
    int typeStart = Racer.frameOffsets[racer.spriteType][0];
    int idOffset = Racer.frameOffsets[racer.spriteType][racer.id] - typeStart;
    int firstEntry = Racer.frameOffsets[racer.spriteType][racer.id];
    int entryCount = Racer.frameOffsets[racer.spriteType][(racer.id + 1)] - firstEntry;
    for (int n = 0; n < entryCount; n++)
    {
      racer.frameIndex = (0xFF & Racer.frameIndices[racer.spriteType][(firstEntry + n)]);

      int slot = idOffset + 18 + n;

      int frameId = racer.frameIndex;
      int[] bounds = new int[4];

      racer.measure(bounds, frameId, 0, 0, 0);
      int boundX = bounds[0];
      int boundY = bounds[1];
      int boundWidth = bounds[2];
      int boundHeight = bounds[3];
      racer.usesClip = false;
      imageTable[slot] = new int[boundWidth * boundHeight];
      racer.renderInto(imageTable[slot], -boundX, -boundY, boundWidth, frameId);
      frameData[slot] = new byte[4];
      frameData[slot][0] = ((byte)boundX);
      frameData[slot][1] = ((byte)boundY);
      frameData[slot][2] = ((byte)boundWidth);
      frameData[slot][3] = ((byte)boundHeight);
      System.gc();
    }
  }

  /**
   * Minimap marker: at trackIndex 0..2 it is placed at the map's start, 1 px further left per
   * index. After that it moves 1 px in the given direction once per new trackIndex, tracked by
   * markerStep, and is drawn with frame 113 + markerIndex.
   */
  private static void moveCursor(Racer racer, int markerIndex, int dx, int dy)
  {
    int mapId = stage > 5 ? stage - 5 - 1 : stage;
    if (racer.trackIndex == 0)
    {
      racer.markerX = cursorPositions[(mapId * 2)];
      racer.markerY = cursorPositions[(mapId * 2 + 1)];
    }

    else if (racer.trackIndex == 1)
    {
      racer.markerX = (cursorPositions[(mapId * 2)] - 1);
      racer.markerY = cursorPositions[(mapId * 2 + 1)];
    }

    else if (racer.trackIndex == 2)
    {
      racer.markerX = (cursorPositions[(mapId * 2)] - 2);
      racer.markerY = cursorPositions[(mapId * 2 + 1)];
    }

    if ((dx > 0) && (racer.markerStep < racer.trackIndex))
    {
      racer.markerX += 1;
    }

    else if ((dx < 0) && (racer.markerStep < racer.trackIndex))
    {
      racer.markerX -= 1;
    }

    if ((dy > 0) && (racer.markerStep < racer.trackIndex))
    {
      racer.markerY += 1;
    }

    else if ((dy < 0) && (racer.markerStep < racer.trackIndex))
    {
      racer.markerY -= 1;
    }

    if (racer.trackIndex == 0)
    {
      racer.markerStep = -1;
    }

    if (((dx != 0) || (dy != 0)) && (racer.markerStep < racer.trackIndex))
    {
      racer.markerStep = racer.trackIndex;
    }

    cursorSprite.drawAt(graphics, racer.markerX, racer.markerY, markerIndex + 113);
  }

  static void drawNumber(Racer racer, int x, int y, int value, int baseFrame)
  {
    String digits = "" + value;
    // Digits are laid right to left, 7 px apart, so x marks the last digit. A minus sign gives
    // Character.digit -1 and so draws frame baseFrame - 1.
    for (int i = digits.length() - 1; i >= 0; i--)
    {
      racer.drawAt(graphics, x - (digits.length() - 1 - i) * 7, y, Character.digit(digits.charAt(i), 10) + baseFrame);
    }
  }

  /**
   * Places the sprite, advances one animation tick and draws it; calling it each frame plays the
   * animation.
   */
  static void drawSprite(Racer racer, int x, int y, boolean flip)
  {
    racer.setPosition(x, y);
    racer.tick();
    racer.render(graphics, flip);
  }

  /**
   * textId selects the indexTables row and perLine is glyphs per line; 0 or less means a single
   * line of up to 1024. Bit 1 centers each line on x, and bit 2 raises the text by 6 px.
   */
  private static void drawText(Graphics g, int textId, int x, int y, int perLine, int flags)
  {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();

    int glyphHeight = tintedSprite.frameHeight(0);

    int glyphCount = indexTables[textId].length;
    int penX = 0;
    if ((flags & 0x2) != 0) y -= 6;
    if (perLine <= 0) { perLine = 1024;
    }
    for (int i = 0; i < glyphCount; i++) {
      // At the start of each line its width is summed (glyph width + 1 each) so it can be centred.
      if (i % perLine == 0)
      {
        int lineWidth = 0;
        for (int j = i; j < Math.min(glyphCount, i + perLine); j++) {
          lineWidth += tintedSprite.frameWidth(indexTables[textId][j]) + 1;
        }
        if ((flags & 0x1) != 0) {
          penX = x - (lineWidth >> 1);
        } else {
          penX = x;
        }
      }
      short glyph = indexTables[textId][i];
      int glyphWidth = tintedSprite.frameWidth(glyph);

      // only glyphs inside the clip area are drawn
      boolean visible = (y + glyphHeight >= clipY) && (y <= clipY + clipHeight) && (penX + glyphWidth >= clipX) && (penX <= clipX + clipWidth);
      if (visible) {
        tintedSprite.drawFrame(g, glyph, penX, y, 0);
      }
      penX += glyphWidth;
      // Lines are 12 px apart.
      if ((perLine != 0) && ((i + 1) % perLine == 0)) y += 12;
    }
  }

  /**
   * Loads a full-screen image; currentPath changes only on success, so changeState can skip
   * reloading the same file.
   */
  private static void loadImage(String path)
  {
    try
    {
      backgroundImage = Image.createImage(path);
      currentPath = path;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Insertion sort, ascending and in place: {3, -1, 2} becomes {-1, 2, 3}.
   */
  public static void sortInts(int[] values)
  {
    for (int i = 1; i < values.length; i++) {
      int j = i;
      while ((j > 0) && (values[j] < values[(j - 1)]))
      {
        int tmp = values[j];
        values[j] = values[(j - 1)];
        values[(j - 1)] = tmp;
        j--;
      }
    }
  }

  /**
   * Restarts timing after a pause. fastForward makes the next frame use a fixed frameTime and, in
   * race states, open the pause menu; the last music resumes and the HUD redraws fully.
   */
  static void resumeGame()
  {
    firstFrame = true;
    fastForward = true;
    clearFlags();
    lastFrameTime = System.currentTimeMillis();
    playMusic(musicTrack, musicLoops);
    paused = false;
    drawFlags = 6;
  }

  /**
   * Fills a rectangle cut to the current clip by hand, and draws nothing for one wholly outside:
   * with clip x 0..239, x -10 and width 30 become x 0 and width 20.
   */
  private static void fillArea(int x, int y, int width, int height)
  {
    int clipLeft = graphics.getClipX();
    int clipRight = clipLeft + graphics.getClipWidth();
    int clipTop = graphics.getClipY();
    int clipBottom = clipTop + graphics.getClipHeight();
    if ((x >= clipRight) || (x + width < clipLeft)) return;
    if ((y >= clipBottom) || (y + height < clipTop)) { return;
    }
    if (x < clipLeft)
    {
      int shift = clipLeft - x;
      x += shift;
      width -= shift;
    }
    if (x + width >= clipRight) width -= x + width - clipRight;
    if (y < clipTop)
    {
      int shift = clipTop - y;
      y += shift;
      height -= shift;
    }
    if (y + height >= clipBottom) height -= y + height - clipBottom;
    graphics.fillRect(x, y, width, height);
  }

  /**
   * Sets both colour and clip to the rectangle before filling, so the clip stays on that rectangle
   * afterwards.
   */
  private static void fillRect(int color, int x, int y, int width, int height)
  {
    graphics.setColor(color);
    setViewClip(x, y, width, height);
    graphics.fillRect(x, y, width, height);
  }



    /**
     * Draws image imageId scaled by origZoom (fixed point, 4096 = 1.0), mirrored by mirrorFlags
     * and, when colorMask is nonzero, masked by it.
     */
    static void drawScaledImage(int imageId, int origZoom, int posX, int posY, int mirrorFlags, int colorMask) {
        boolean masked;
        if (colorMask != 0) {
            masked = true;
        } else {
            masked = false;
        }
        int[] srcPixels = imageTable[imageId];
        int zoom = origZoom;
        // Zoom is capped at 8192, twice the source size.
        if (zoom > 8192) {
            zoom = 8192;
        }
        int srcWidth = (byte) frameData[imageId][2];
        int srcHeight = (byte) frameData[imageId][3];
        int srcXOffset = frameData[imageId][0];
        int srcYOffset = frameData[imageId][1];
        // Scaled size and offsets: zoom 2048 turns a 20 x 30 image into 10 x 15.
        int width = zoom * srcWidth >> 12;
        int height = zoom * srcHeight >> 12;
        int xOffset = zoom * srcXOffset >> 12;
        int yOffset = zoom * srcYOffset >> 12;
        if (width < 0 || height < 0) {
            return;
        }

        // pixelBuffer is replaced when it is not strictly larger than the scaled image.
        if (pixelBuffer.length <= width * height) {
            pixelBuffer = null;
            System.gc();
            pixelBuffer = new int[width * height];
        }
        int startCol;
        int deltaCol;
        int startRow;
        int deltaRow;
        // Bit 0 of mirrorFlags flips horizontally and bit 1 vertically, by filling columns or rows
        // from the far end.
        if ((mirrorFlags & 1) == 0) {
            startCol = 0;
            deltaCol = 1;
        } else {
            startCol = width - 1;
            deltaCol = -1;
        }

        if ((mirrorFlags & 2) == 0) {
            startRow = 0;
            deltaRow = 1;
        } else {
            startRow = height - 1;
            deltaRow = -1;
        }

        // nearest-neighbour scaling, writing rows and columns in mirrored order if requested
        for (int k = 0, dstRow = startRow; k < height; k++, dstRow += deltaRow) {
            for (int l = 0, dstCol = startCol; l < width; l++, dstCol += deltaCol) {
                // Maps each destination pixel back to the source around the image centre. At zoom
                // 2048 with srcWidth 20, width is 10 and column l reads source column (l - 5) *
                // 2 + 10; the clamps below keep rounding at the edges inside the source.
                int imageX = ((l - (width >> 1) << 12) / zoom + (srcWidth >> 1));
                int imageY = ((k - (height >> 1) << 12) / zoom + (srcHeight >> 1));
                if (imageX < 0) {
                    imageX = 0;
                }
                if (imageX >= srcWidth) {
                    imageX = srcWidth - 1;
                }
                if (imageY < 0) {
                    imageY = 0;
                }
                if (imageY >= srcHeight) {
                    imageY = srcHeight - 1;
                }
                // A nonzero colorMask is ANDed onto every copied source pixel.
                if (masked) {
                    pixelBuffer[dstCol + dstRow * width] = srcPixels[imageX + imageY * srcWidth] & colorMask;
                    continue;
                }
                pixelBuffer[dstCol + dstRow * width] = srcPixels[imageX + imageY * srcWidth];
            }
        }

        int drawOffX = posX + xOffset;
        int drawOffY = posY + yOffset;

        graphics.setClip(drawOffX, drawOffY, width, height);
        // drawRGB is not clipped by every host, so only the part inside the screen is passed.
        int visibleX = Math.max(drawOffX, 0);
        int visibleY = Math.max(drawOffY, 0);
        int visibleWidth = Math.min(drawOffX + width, 240) - visibleX;
        int visibleHeight = Math.min(drawOffY + height, 320) - visibleY;
        if (visibleWidth > 0 && visibleHeight > 0) {
            graphics.drawRGB(pixelBuffer, (visibleY - drawOffY) * width + visibleX - drawOffX, width, visibleX, visibleY, visibleWidth, visibleHeight, true);
        }
    }

    private static void stepActor(Racer racer, int markerIndex) {
        // mapId folds stages 6..8 onto maps 0..2.
        int mapId = stage > 5 ? stage - 5 - 1 : stage;
        int stepCode = 0;
        // Each case splits trackIndex 0..199 into ranges that pick a step code. Tests run top to
        // bottom and the first match wins, so in case 3 indices 133..156 take step 4. An index
        // outside every range leaves stepCode at 0, and the racer is not moved.
        switch (mapId) {
            case 0:
                if (((racer.trackIndex < 35) && (racer.trackIndex >= 0)) || ((racer.trackIndex < 193) && (racer.trackIndex >= 178))) {
                    stepCode = 1;
                    break;
                }
                if (((racer.trackIndex < 117) && (racer.trackIndex >= 88)) || ((racer.trackIndex < 153) && (racer.trackIndex >= 138))) {
                    stepCode = 2;
                    break;
                }
                if ((racer.trackIndex < 78) && (racer.trackIndex >= 35)) {
                    stepCode = 3;
                    break;
                }
                if (((racer.trackIndex < 138) && (racer.trackIndex >= 130)) || ((racer.trackIndex < 167) && (racer.trackIndex >= 153))) {
                    stepCode = 4;
                    break;
                }
                if ((racer.trackIndex < 130) && (racer.trackIndex >= 117)) {
                    stepCode = 6;
                    break;
                }
                if ((racer.trackIndex < 88) && (racer.trackIndex >= 78)) {
                    stepCode = 7;
                    break;
                }
                if (((racer.trackIndex < 200) && (racer.trackIndex >= 193)) || ((racer.trackIndex < 178) && (racer.trackIndex >= 167))) {
                    stepCode = 8;
                    break;
                }
                break;
            case 1:
                if ((racer.trackIndex < 47) && (racer.trackIndex >= 0)) {
                    stepCode = 1;
                    break;
                }
                if (((racer.trackIndex < 111) && (racer.trackIndex >= 89)) || ((racer.trackIndex < 129) && (racer.trackIndex >= 121))) {
                    stepCode = 2;
                    break;
                }
                if (((racer.trackIndex < 51) && (racer.trackIndex >= 47)) || ((racer.trackIndex < 89) && (racer.trackIndex >= 82)) || ((racer.trackIndex < 148) && (racer.trackIndex >= 129))) {
                    stepCode = 3;
                    break;
                }
                if (((racer.trackIndex < 121) && (racer.trackIndex >= 114)) || ((racer.trackIndex < 181) && (racer.trackIndex >= 170))) {
                    stepCode = 4;
                    break;
                }
                if (((racer.trackIndex < 63) && (racer.trackIndex >= 51)) || ((racer.trackIndex < 82) && (racer.trackIndex >= 72))) {
                    stepCode = 5;
                    break;
                }
                if (((racer.trackIndex < 114) && (racer.trackIndex >= 111)) || ((racer.trackIndex < 170) && (racer.trackIndex >= 148)) || ((racer.trackIndex < 192) && (racer.trackIndex >= 181))) {
                    stepCode = 6;
                    break;
                }
                if ((racer.trackIndex < 72) && (racer.trackIndex >= 63)) {
                    stepCode = 7;
                    break;
                }
                if ((racer.trackIndex < 200) && (racer.trackIndex >= 192)) {
                    stepCode = 8;
                    break;
                }
                break;
            case 2:
                if (((racer.trackIndex < 29) && (racer.trackIndex >= 0)) || ((racer.trackIndex < 96) && (racer.trackIndex >= 79))) {
                    stepCode = 1;
                    break;
                }
                if ((racer.trackIndex < 133) && (racer.trackIndex >= 117)) {
                    stepCode = 2;
                    break;
                }
                if ((racer.trackIndex < 67) && (racer.trackIndex >= 29)) {
                    stepCode = 3;
                    break;
                }
                if ((racer.trackIndex < 200) && (racer.trackIndex >= 157)) {
                    stepCode = 4;
                    break;
                }
                if ((racer.trackIndex < 79) && (racer.trackIndex >= 67)) {
                    stepCode = 5;
                    break;
                }
                if ((racer.trackIndex < 157) && (racer.trackIndex >= 133)) {
                    stepCode = 6;
                    break;
                }
                if ((racer.trackIndex < 117) && (racer.trackIndex >= 96)) {
                    stepCode = 7;
                    break;
                }
                break;

            case 3:
                if ((racer.trackIndex < 11) && (racer.trackIndex >= 0)) {
                    stepCode = 1;
                    break;
                }
                if (((racer.trackIndex < 43) && (racer.trackIndex >= 31)) || ((racer.trackIndex < 101) && (racer.trackIndex >= 91)) || ((racer.trackIndex < 120) && (racer.trackIndex >= 111))) {
                    stepCode = 2;
                    break;
                }
                if ((racer.trackIndex < 91) && (racer.trackIndex >= 49)) {
                    stepCode = 3;
                    break;
                }
                if ((racer.trackIndex < 171) && (racer.trackIndex >= 120)) {
                    stepCode = 4;
                    break;
                }
                if ((racer.trackIndex < 25) && (racer.trackIndex >= 11)) {
                    stepCode = 5;
                    break;
                }
                if ((racer.trackIndex < 157) && (racer.trackIndex >= 133)) {
                    stepCode = 6;
                    break;
                }
                if (((racer.trackIndex < 49) && (racer.trackIndex >= 43)) || ((racer.trackIndex < 31) && (racer.trackIndex >= 25)) || ((racer.trackIndex < 111) && (racer.trackIndex >= 101))) {
                    stepCode = 7;
                    break;
                }
                if ((racer.trackIndex < 200) && (racer.trackIndex >= 171)) {
                    stepCode = 8;
                    break;
                }
                break;

            case 4:
                if (((racer.trackIndex < 24) && (racer.trackIndex >= 0)) || ((racer.trackIndex < 194) && (racer.trackIndex >= 185))) {
                    stepCode = 1;
                    break;
                }
                if (((racer.trackIndex < 58) && (racer.trackIndex >= 52)) || ((racer.trackIndex < 100) && (racer.trackIndex >= 92)) || ((racer.trackIndex < 145) && (racer.trackIndex >= 113))) {
                    stepCode = 2;
                    break;
                }
                if ((racer.trackIndex < 52) && (racer.trackIndex >= 36)) {
                    stepCode = 3;
                    break;
                }
                if (((racer.trackIndex < 113) && (racer.trackIndex >= 100)) || ((racer.trackIndex < 157) && (racer.trackIndex >= 145))) {
                    stepCode = 4;
                    break;
                }
                if ((racer.trackIndex < 36) && (racer.trackIndex >= 24)) {
                    stepCode = 5;
                    break;
                }
                if ((racer.trackIndex < 92) && (racer.trackIndex >= 58)) {
                    stepCode = 7;
                    break;
                }
                if (((racer.trackIndex < 200) && (racer.trackIndex >= 194)) || ((racer.trackIndex < 185) && (racer.trackIndex >= 157))) {
                    stepCode = 8;
                    break;
                }
                break;

            case 5:
                if (((racer.trackIndex < 37) && (racer.trackIndex >= 0)) || ((racer.trackIndex < 160) && (racer.trackIndex >= 154))) {
                    stepCode = 1;
                    break;
                }
                if ((racer.trackIndex < 113) && (racer.trackIndex >= 87)) {
                    stepCode = 2;
                    break;
                }
                if ((racer.trackIndex < 76) && (racer.trackIndex >= 46)) {
                    stepCode = 3;
                    break;
                }
                if (((racer.trackIndex < 154) && (racer.trackIndex >= 128)) || ((racer.trackIndex < 172) && (racer.trackIndex >= 166))) {
                    stepCode = 4;
                    break;
                }
                if ((racer.trackIndex < 46) && (racer.trackIndex >= 37)) {
                    stepCode = 5;
                    break;
                }
                if ((racer.trackIndex < 187) && (racer.trackIndex >= 172)) {
                    stepCode = 6;
                    break;
                }
                if (((racer.trackIndex < 87) && (racer.trackIndex >= 76)) || ((racer.trackIndex < 128) && (racer.trackIndex >= 113))) {
                    stepCode = 7;
                    break;
                }
                if (((racer.trackIndex < 200) && (racer.trackIndex >= 187)) || ((racer.trackIndex < 166) && (racer.trackIndex >= 160))) {
                    stepCode = 8;
                    break;
                }
                break;

        }
        // Step codes give directions: 1 left, 2 right, 3 down, 4 up, 5 down-left, 6 up-right, 7
        // down-right, 8 up-left.
        switch (stepCode) {
            case 1:
                moveCursor(racer, markerIndex, -1, 0);
                break;
            case 2:
                moveCursor(racer, markerIndex, 1, 0);
                break;
            case 3:
                moveCursor(racer, markerIndex, 0, 1);
                break;
            case 4:
                moveCursor(racer, markerIndex, 0, -1);
                break;
            case 5:
                moveCursor(racer, markerIndex, -1, 1);
                break;
            case 6:
                moveCursor(racer, markerIndex, 1, -1);
                break;
            case 7:
                moveCursor(racer, markerIndex, 1, 1);
                break;
            case 8:
                moveCursor(racer, markerIndex, -1, -1);
                break;
        }
    }

    // Reads the chunk count and the variable-length (7 bits per byte) chunk sizes of a data file.
    private static void loadData(String name) {
        streamPos = 0L;
        try {
            InputStream in = MIDPHelper.h(name);
            chunkCount = (dataStream = new
                    DataInputStream(in)).readUnsignedByte();
            streamPos += 1L;
            int headerLength = 1;
            // Slot 0 will hold the header length in bytes: the count byte plus all size bytes.
            // Slots 1..chunkCount hold the sizes; they start at 0, so += builds them.
            Game.chunkLengths = new int[chunkCount + 1];
            int chunk = 0;
            while (chunk < chunkCount) {
                int group = 0;
                do {
                    // Each size is little-endian base 128: bytes 0x85 0x01 give 5 + (1 << 7) =
                    // 133.
                    int sizeByte = dataStream.readUnsignedByte() & 0xff;
                    headerLength++;
                    streamPos += 1L;
                    Game.chunkLengths[1 + chunk] += (sizeByte & 0x7f) << group * 7;
                    group++;
                    if ((sizeByte & 0x80) == 0) {
                        break;
                    }
                } while (true);
                chunk++;
            }
            Game.chunkLengths[0] = headerLength;
            // Set only after the whole header is read. On IOException dataName keeps its old
            // value, while chunkCount and chunkLengths may be partly filled.
            Game.dataName = name;
        } catch (IOException e) {
        }
    }

    /**
     * True only when the key's copy is 1, the first frame it is seen held.
     */
    static final boolean isFlagSet(int flagIndex) {
        return currentFlags[flagIndex] == 1;
    }

    /**
     * Reads one sprite-set block into slot setId of the Racer tables. Returns false when the stream is
     * empty, when the id is the 255 end marker, or when reading throws; tables already filled stay
     * filled.
     */
    private static boolean loadSpriteData(DataInputStream in) {
        boolean loaded = false;
        try {
            if (in.available() > 0) {
                int setId = readValue(in, 3);
                if (setId != 255) {

                    int count = readValue(in, 4);
                    // Reads count tileRects entries of 4 shorts each.
                    Racer.tileRects[setId] = readShorts(in, count << 2);
                    count = readValue(in, 3);
                    Racer.polyOffsets[setId] = new short[count + 1];
                    int polyTotal = 0;
                    // Polygon entry n covers a read count times 4 shorts; polyOffsets holds the
                    // running totals.
                    for (int n = 1; n <= count; n++) {
                        polyTotal += readValue(in, 3) * 4;
                        Racer.polyOffsets[setId][n] = (short) polyTotal;
                    }

                    Racer.polyData[setId] = readShorts(in, polyTotal);
                    System.gc();
                    int frameEntries = readValue(in, 3);

                    Racer.frameOffsets[setId] = new short[frameEntries + 1];
                    int frameTotal = 0;
                    for (int n = 1; n <= frameEntries; n++) {
                        frameTotal += readValue(in, 3);
                        Racer.frameOffsets[setId][n] = (short) frameTotal;
                    }

                    // frameIndices and frameDurations take one byte per entry and frameAnchors two,
                    // all sized by the final frameTotal.
                    Racer.frameIndices[setId] = readBytes(in, frameTotal);
                    Racer.frameDurations[setId] = readBytes(in, frameTotal);
                    Racer.frameAnchors[setId] = readBytes(in, frameTotal << 1);
                    loaded = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loaded;
    }

    // Writes (save true) or reads the 27-byte save record.
    private static boolean syncState(boolean save) {
        boolean ok = false;
        storageBusy = true;
        byte data[] = new byte[27];
        RecordStore store = null;
        RecordEnumeration records = null;
        try {
            // Store "KART1" is created if missing, and only its first record is used.
            store = RecordStore.openRecordStore("KART1", true);
            records = store.enumerateRecords(null, null, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Record layout: [1] ownedCars, [3] earnedCars, [4..5] saveShort, [6..9] totalScore, [10] stage,
            // [11] demoMode, [12..15] experience, [16..19] achievementFlags, [20] selectedCharacter, [21..26]
            // savedBytes. Multi-byte ints are little-endian.
            if (save) {
                data[1] = ownedCars;
                data[3] = earnedCars;
                for (int i = 0; i < 2; i++) {
                    data[4 + i] = (byte) (saveShort >> (8 * i) & 255);
                }

                for (int i = 0; i < 4; i++) {
                    data[6 + i] = (byte) (totalScore >> (8 * i) & 255);
                }

                for (int i = 0; i < 4; i++) {
                    data[12 + i] = (byte) (experience >> (8 * i) & 255);
                }
                for (int i = 0; i < 4; i++) {
                    data[16 + i] = (byte) (achievementFlags >> (8 * i) & 255);
                }

                data[20] = ((byte) (selectedCharacter));
                for (int i = 0; i < 6; i++) {
                    data[21 + i] = savedBytes[i];
                }

                data[11] = demoMode ? (byte) 1 : (byte) 0;
                data[10] = (byte) stage;
                // The first record is overwritten, or added when the store is empty.
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
                ok = true;
            } else {

                // With no record, nextRecordId throws a RecordStoreException; loading then changes
                // nothing and returns false.
                data = store.getRecord(records.nextRecordId());

                ownedCars = data[1];
                earnedCars = data[3];
                if (ownedCars == 0) {
                    ownedCars = 1;
                }
                if (earnedCars == 0) {
                    earnedCars = 1;
                }

                // Bytes 5 and 4 are read high to low, rebuilding the little-endian short.
                saveShort = 0;
                for (int i = 0; i < 2; i++) {
                    saveShort = (short) (saveShort << 8);
                    saveShort = (short) (saveShort + (data[5 - i] & 255));
                }

                if (saveShort == 0) {
                    saveShort = 1;
                }

                totalScore = 0;
                // Bytes 9 down to 6 give totalScore: 0x10, 0x27, 0, 0 in bytes 6..9 read back as
                // 10000.
                for (int i = 0; i < 4; i++) {
                    totalScore <<= 8;
                    totalScore += data[9 - i] & 255;
                }

                // totalScore is clamped to 0..999999; experience below is only capped at 9999.
                if (totalScore < 0) {
                    totalScore = 0;
                }

                if (totalScore > 999999) {
                    totalScore = 999999;
                }

                // experience and achievementFlags are not cleared first. Four 8-bit shifts push all
                // 32 old bits out, so the previous value has no effect.
                for (int i = 0; i < 4; i++) {
                    experience <<= 8;
                    experience += data[15 - i] & 255;
                }

                if (experience > 9999) {
                    experience = 9999;
                }

                for (int i = 0; i < 4; i++) {
                    achievementFlags <<= 8;
                    achievementFlags += data[19 - i] & 255;
                }

                selectedCharacter = data[20];
                for (int i = 0; i < 6; i++) {
                    savedBytes[i] = data[21 + i];
                }

                stage = data[10];

                demoMode = data[11] == 1;
                // Bit 0 of saveShort is set after every load.
                saveShort |= 1;
                ok = true;
            }
        } catch (RecordStoreException e) {
            ;
        } finally {
            if (records != null) {
                records.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
            System.gc();
            storageBusy = false;
        }
        return ok;
    }

    /**
     * Returns a new array of length bytes filled by one read; on an exception the trace prints and
     * the array is returned as it is.
     */
    private static byte[] readBytes(DataInputStream in, int length) {
        byte bytes[] = new byte[length];
        try {
            in.read(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    // Blends color over bgColor by weight (0..256); result is opaque.
    private static int blendColor(int color, int bgColor, int weight) {
        if (weight > 0) {
            if (weight >= 256) {
                bgColor = color;
            } else {

                int mask = 16711680;
                int result = -16777216;
                for (int channel = 0; channel < 3; channel++) {
                    // Each channel is weighted, shifted back by 8 and masked after the shift. The
                    // mask drops the sign bits that appear when the red term reaches bit 31
                    // (0xFF0000 * 256 overflows int). Example: red 0xFF0000 over blue 0x0000FF at
                    // weight = 128 gives 0xFF7F007F.
                    result |= (color & mask) * weight + (bgColor & mask) * (256 - weight) >> 8 & mask;
                    mask >>= 8;
                }

                bgColor = result;
            }
        }
        return bgColor;
    }

    /**
     * Each event id owns one achievementFlags bit and fires only once; if the bit is already set,
     * the call returns without touching tipTextId or the state. Ids 1..11 save at once, while
     * 13..19 only set the bit in memory. Ids 1, 3 and 11 also stamp lastTime.
     */
    static void triggerEvent(int eventId) {
        switch (eventId) {
            case 1:
                if ((achievementFlags & 0x80) == 0) {
                    achievementFlags |= 0x80;
                    lastTime = System.currentTimeMillis();
                    syncState(true);
                    tipTextId = 201;
                } else {
                    return;
                }
                break;


            case 2:
                if ((achievementFlags & 0x40) == 0) {
                    achievementFlags |= 0x40;
                    syncState(true);
                    tipTextId = 211;
                } else {
                    return;
                }
                break;

            case 3:
                if ((achievementFlags & 0x100) == 0) {
                    achievementFlags |= 0x100;
                    lastTime = System.currentTimeMillis();
                    syncState(true);
                    tipTextId = 196;
                } else {
                    return;
                }
                break;


            case 8:
                if ((achievementFlags & 0x200) == 0) {
                    achievementFlags |= 0x200;
                    syncState(true);
                    tipTextId = 206;
                } else {
                    return;
                }
                break;


            case 10:
                if ((achievementFlags & 0x800) == 0) {
                    achievementFlags |= 0x800;
                    syncState(true);
                    tipTextId = 191;
                } else {
                    return;
                }
                break;

            case 11:
                if ((achievementFlags & 0x400) == 0) {
                    achievementFlags |= 0x400;
                    lastTime = System.currentTimeMillis();
                    syncState(true);
                    tipTextId = 196;
                } else {
                    return;
                }
                break;

            case 13:
                if ((achievementFlags & 0x1000) == 0) {
                    achievementFlags |= 0x1000;
                    tipTextId = 226;
                } else {
                    return;
                }
                break;

            case 14:
                if ((achievementFlags & 0x2000) == 0) {
                    achievementFlags |= 0x2000;
                    tipTextId = 216;
                } else {
                    return;
                }
                break;

            case 15:
                if ((achievementFlags & 0x80000) == 0) {
                    achievementFlags |= 0x80000;
                    tipTextId = 221;
                } else {
                    return;
                }
                break;

            case 16:
                if ((achievementFlags & 0x8000) == 0) {
                    achievementFlags |= 0x8000;
                    tipTextId = 221;
                } else {
                    return;
                }
                break;

            case 17:
                if ((achievementFlags & 0x10000) == 0) {
                    achievementFlags |= 0x10000;
                    tipTextId = 221;
                } else {
                    return;
                }
                break;

            case 18:
                if ((achievementFlags & 0x20000) == 0) {
                    achievementFlags |= 0x20000;
                    tipTextId = 221;
                } else {
                    return;
                }
                break;

            case 19:
                if ((achievementFlags & 0x40000) == 0) {
                    achievementFlags |= 0x40000;
                    tipTextId = 221;
                } else {
                    return;
                }
                break;

            // Unknown ids clear tipTextId, so no state change follows.
            default:
                tipTextId = 0;
        }

        if (tipTextId != 0) {
            changeState(49);
        }
    }

    /**
     * Clip in screen coordinates; subtracting the view origin undoes the translation set by
     * scrollView.
     */
    private static void setViewClip(int x, int y, int width, int height) {
        graphics.setClip(x - viewX, y - viewY, width, height);
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private static short[] readShorts(DataInputStream in, int length) {
        short values[] = new short[length];
        // Stops at the first failed read. The array always has the given length, with unread entries left
        // 0.
        for (int j = 0; j < length; j++) {
            try {
                values[j] = in.readShort();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }

        return values;
    }

    private static void drawHud(int x, int y, int gap) {
        graphics.setClip(0, 0, 240, 320);
        // The frame cycles through 7..10, advancing every two counts of fpsFrames. The second
        // frame cycles through 3..6 at x + gap and is drawn only for positive gap.
        htView.drawAt(graphics, x, y, 7 + (fpsFrames / 2) % 4);

        if (gap > 0) {
            htView.drawAt(graphics, x + gap, y, 3 + (fpsFrames / 2) % 4);
        }
    }

    /**
     * Intersects the clip with a screen rectangle, corrected for the view origin like setViewClip.
     */
    private static void clipRect(int x, int y, int width, int height) {
        graphics.clipRect(x - viewX, y - viewY, width, height);
    }

    /**
     * Fills 320 rows in 64 bands of 5 px, each 3 lower in red and 1 in green than the one above:
     * white at the top, (66, 192, 255) at the bottom. The bands depend only on their index.
     */
    private static void drawGradientBackground(int width, int height, int destX, int destY, int strips, int baseColor) {
        for (int i = 0; i < 64; i++) {
            int y = i * 5;
            graphics.setColor(255 - i * 3, 255 - i * 1, 255 - i * 0);
            setViewClip(0, y, 240, 5);
            graphics.fillRect(0, y, 240, 5);
        }
    }

    private static void scrollView(int x, int y) {
        // Only the change from the previous origin is passed to translate; viewX and viewY keep
        // the total. Both viewports then start at y 42 with height 278 minus graphics.getTranslateY().
        graphics.translate(x - viewX, y - viewY);
        viewX = x;
        viewY = y;

        player.setClip(0, 42, 240, 278 - graphics.getTranslateY());
        bossSprite.setClip(0, 42, 240, 278 - graphics.getTranslateY());
    }

    /**
     * Soft-key labels: rightFrame at the bottom right, leftFrame at the bottom left; a negative
     * frame leaves that side out.
     */
    private static void drawSoftKeys(int rightFrame, int leftFrame) {
        if (leftFrame >= 0) {
            htView.drawAt(graphics, 20, 306, leftFrame);
        }

        if (rightFrame >= 0) {
            htView.drawAt(graphics, 220, 306, rightFrame);
        }
    }


	/**
	 * Every change clears input, keeps the old state in returnState, resets initStep and
	 * firstFrame, and sets isLoaded so keepBuffer is true on the next frame. States 4/34 and 7/12
	 * need a background image, loaded only when a different one is current.
	 */
	static void changeState(int newState) {
		clearFlags();
		returnState = gameState;
		gameState = newState;
		initStep = 0;
		firstFrame = true;
		isLoaded = true;
		System.out.println("State:" + gameState);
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
	 * A negative loopCount means 100 loops. soundSetting 1 turns music off entirely. The track is
	 * played from the in-memory bytes in soundData.
	 */
	static void playMusic(int musicId, int loopCount) {
		if (loopCount < 0)
			loopCount = 100;
		if (soundSetting == 1)
			return;
		try {
			// a higher-priority track that is still playing is not interrupted
			if (midiPlayer != null)
				if (midiPlayer.getState() == Player.STARTED) {
					if (musicPriority[musicId] < musicPriority[currentSound])
						return;
					stopMusic();
				} else {
					stopMusic();
				}
			// A new player is built from the stored bytes for each start; the track and loop count
			// are kept for resume.
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(soundData[musicId]);
			midiPlayer = Manager.createPlayer(byteArrayInputStream, "audio/midi");
			midiPlayer.realize();
			midiPlayer.setLoopCount(loopCount);
			midiPlayer.start();
			musicTrack = musicId;
			musicLoops = loopCount;
			byteArrayInputStream.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns low..high-1, or high when the two are equal: randomRange(240, 480) gives 240..479.
	 */
	static int randomRange(int low, int high) {
		return high != low ? low + Math.abs(random.nextInt()) % (high - low) : high;
	}

	/**
	 * A negative state ends the frame loop in run, which then quits through KART1.instance.
	 */
	static void resetState() {
		gameState = -1;
	}

	// Called once when a race is won. The stage is raised by the post-race loader (state 27), the
	// cars are unlocked by the stage hub (state 41) and the win bits are set by the caller, so
	// nothing is left for it to do.
	static void unlockNextStage() {
	}

	/**
	 * Fills one 240 x 32 block with black at alpha 0x98, the seventh entry of colors; the argument
	 * is not read.
	 */
	private static void initDimOverlay(int dummy) {
		dimOverlay = null;
		dimOverlay = new int[7680];
		int colors[] = { 0x0, 0x7000000, 0x32000000, 0x4c000000, 0x65000000, 0x7f000000, 0x98000000, 0xb1000000 };
		for (int i = 0; i < dimOverlay.length; i++)
			dimOverlay[i] = colors[6];
	}

	/**
	 * Starts 12288 ticks (3 s) of intro slow motion and a shake of 2457 ticks.
	 */
	static void initGameValues() {
		stateTimer = 0x3000;
		introActive = true;
		shake(2457, 1, 2, 4);
	}

	private static void loadLevel(int chunkIndex) {
		// Reads the level chunk of "/trp" in order: 21 RGB colours, 28 config shorts, scenery
		// shapes, then per segment curve, slope, walls, shapes and roadside types, board colours
		// and sizes, board kinds, pickups and bonus events. It then sizes the image tables and
		// camera targets.
		try {
			loadData("/trp");
			seekChunk(chunkIndex);
			for (int i = 0; i < colorPalette.length; i++)
				colorPalette[i] = 0xff000000 | dataStream.readUnsignedByte() << 16
						| dataStream.readUnsignedByte() << 8 | dataStream.readUnsignedByte();
			for (int i = 0; i < config.length; i++)
				config[i] = dataStream.readShort();
			// Three lanes with mask 3: activeLayers counts the set bits among the first three,
			// giving 2, and laneWidth is a third of the full road width.
			laneDivisions = 3;
			layerMask = 3;
			laneWidth = (config[8] * 2) / laneDivisions;
			activeLayers = 0;
			for (int layer = 0; layer < laneDivisions; layer++)
				if ((layerMask >> layer & 1) == 1)
					activeLayers++;

			animCount = 0;
			if (config[20] > 0) {
				mapRowsA = new short[config[20]][];
				mapRowsB = new short[config[20]][];
				for (int row = 0; row < config[20]; row++) {
					mapRowsA[row] = new short[2];
					mapRowsA[row][0] = 0;
					mapRowsA[row][1] = 0;
					mapRowsB[row] = new short[3];
					mapRowsB[row][0] = 0;
					mapRowsB[row][1] = 0;
					mapRowsB[row][2] = 0;
				}

			}
			if (config[15] > 0) {
				shapePartCounts = new byte[config[15]];
				trackShapes = new short[config[15]][][];
				obstacleShapes = new short[config[15]][];
				for (int shape = 0; shape < config[15]; shape++) {
					byte pointCount = dataStream.readByte();
					// A count of zero or less leaves obstacleShapes[shape] null and reads nothing.
					if (pointCount > 0) {
						obstacleShapes[shape] = new short[pointCount * 2];
						for (int i = 0; i < obstacleShapes[shape].length; i++)
							obstacleShapes[shape][i] = dataStream.readShort();

					}
					shapePartCounts[shape] = dataStream.readByte();
					trackShapes[shape] = new short[shapePartCounts[shape]][];
					for (int part = 0; part < shapePartCounts[shape]; part++) {
						// the first byte selects the record layout
						byte type = dataStream.readByte();
						if (type == 0) {
							trackShapes[shape][part] = new short[4];
							trackShapes[shape][part][0] = (short) type;
							trackShapes[shape][part][1] = (short) dataStream.readByte();
							trackShapes[shape][part][2] = (short) dataStream.readByte();
							trackShapes[shape][part][3] = (short) dataStream.readByte();
						} else if (type == 1) {
							trackShapes[shape][part] = new short[5];
							trackShapes[shape][part][0] = (short) type;
							trackShapes[shape][part][1] = dataStream.readShort();
							trackShapes[shape][part][2] = dataStream.readShort();
							trackShapes[shape][part][3] = dataStream.readShort();
							trackShapes[shape][part][4] = dataStream.readShort();
						} else if (type == 2) {
							trackShapes[shape][part] = new short[7];
							trackShapes[shape][part][0] = (short) type;
							trackShapes[shape][part][1] = dataStream.readShort();
							trackShapes[shape][part][2] = dataStream.readShort();
							trackShapes[shape][part][3] = dataStream.readShort();
							trackShapes[shape][part][4] = dataStream.readShort();
							trackShapes[shape][part][5] = dataStream.readShort();
							trackShapes[shape][part][6] = dataStream.readShort();
						} else if (type == 3) {
							trackShapes[shape][part] = new short[5];
							trackShapes[shape][part][0] = (short) type;
							trackShapes[shape][part][1] = dataStream.readShort();
							trackShapes[shape][part][2] = dataStream.readShort();
							trackShapes[shape][part][3] = dataStream.readShort();
							trackShapes[shape][part][4] = dataStream.readShort();
						}
					}

				}

			}
			if (config[16] > 0) {
				barrierOffsets = new int[config[15]];
				barrierSideFlags = new byte[config[15]];
				int dims[] = { config[15], 2 };
				barrierColors = (int[][]) Array.newInstance(Integer.TYPE, dims);
			}
			trackEventX = new short[config[18]];
			// rankTable gets one row per opponent plus one; columns 0 and 1 hold the width from
			// baseScale and column 2 the place, starting at the row number.
			Racer.rankTable = new int[(racerCount = activeActorCount) + 1][];
			for (int row = 0; row < racerCount + 1; row++)
				Racer.rankTable[row] = new int[3];

			for (int row = 0; row < racerCount + 1; row++) {
				Racer.rankTable[row][1] = (((row >= 3 ? 20 : 30) * baseScale) >> 7);
				Racer.rankTable[row][0] = Racer.rankTable[row][1];
				Racer.rankTable[row][2] = row;
			}

			trackCurve = new int[config[18]];
			trackSlope = new int[config[18]];
			trackWalls = new byte[config[18]];
			for (int segment = 0; segment < config[18]; segment++)
				trackCurve[segment] = dataStream.readShort();

			for (int segment = 0; segment < config[18]; segment++)
				trackSlope[segment] = dataStream.readShort();

			for (int segment = 0; segment < config[18]; segment++)
				trackWalls[segment] = dataStream.readByte();

			trackEvents = new short[config[18]];
			sectionShapes = new short[config[18]];
			roadsideBoards = new short[config[18]];
			for (int segment = 0; segment < config[18]; segment++)
				sectionShapes[segment] = dataStream.readShort();

			roadsideTypes = new byte[config[18]];
			for (int segment = 0; segment < config[18]; segment++)
				roadsideTypes[segment] = dataStream.readByte();

			if (config[14] != 0) {
				boardColors = new int[config[14]];
				bannerWidths = new short[config[14]];
				bannerHeights = new short[config[14]];
				for (int banner = 0; banner < config[14]; banner++) {
					boardColors[banner] = 0xff000000 | dataStream.readByte() << 16 | dataStream.readByte() & 0xff00
							| dataStream.readByte() & 0xff;
					bannerWidths[banner] = dataStream.readShort();
					bannerHeights[banner] = dataStream.readShort();
				}

			} else {
				boardColors = null;
				bannerWidths = null;
				bannerHeights = null;
			}
			for (int segment = 0; segment < config[18]; segment++)
				roadsideBoards[segment] = dataStream.readShort();

			for (int segment = 0; segment < config[18]; segment++) {
				trackEvents[segment] = dataStream.readByte();
				trackEventX[segment] = dataStream.readShort();
				if (trackEvents[segment] != -1) {
					// record the id in the first free (-2) slot unless it is already listed
					for (int slot = 0; slot < pickupIds.length; slot++) {
						if (pickupIds[slot] == trackEvents[segment])
							break;
						if (pickupIds[slot] == -2) {
							pickupIds[slot] = trackEvents[segment];
							break;
						}
					}

				}
			}

			eventType = new short[config[18]];
			eventData = new short[config[18]];
			rightObjects = new short[config[18]];
			eventExtra = new short[config[18]];
			for (int segment = 0; segment < config[18]; segment++) {
				eventType[segment] = dataStream.readByte();
				eventData[segment] = dataStream.readShort();
				rightObjects[segment] = dataStream.readByte();
				eventExtra[segment] = dataStream.readShort();
				if (eventType[segment] != -1) {
					// The same rule applies here: bonusIds needs -2 for free slots, and ids beyond
					// its length are dropped.
					for (int slot = 0; slot < bonusIds.length; slot++) {
						if (bonusIds[slot] == eventType[segment])
							break;
						if (bonusIds[slot] == -2) {
							bonusIds[slot] = eventType[segment];
							break;
						}
					}

				}
			}

			// config[20] + 100 slots for baked images and their bounds.
			frameSets = new Image[config[20] + 100][];
			imageTable = new int[config[20] + 100][];
			frameData = new byte[config[20] + 100][];
			levelLoaded = true;
			angleOffset = 0;
			subFrameCounter = 0;
			// Camera targets per gear: trail 660/660/655/650, base height 120/120/155/150, panel
			// offset 0/0/10/20.
			cameraLagTargets = new int[4];
			cameraLagTargets[0] = 660;
			cameraLagTargets[1] = 660;
			cameraLagTargets[2] = 655;
			cameraLagTargets[3] = 650;
			cameraBaseYTargets = new int[4];
			cameraBaseYTargets[0] = 120;
			cameraBaseYTargets[1] = 120;
			cameraBaseYTargets[2] = 155;
			cameraBaseYTargets[3] = 150;
			cameraOffsetTargets = new int[4];
			cameraOffsetTargets[0] = 0;
			cameraOffsetTargets[1] = 0;
			cameraOffsetTargets[2] = 10;
			cameraOffsetTargets[3] = 20;
			closeStream();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Stops and frees the player; any exception, including no player, is ignored, and midiPlayer
	 * stays as it was.
	 */
	static void stopMusic() {
		try {
			midiPlayer.stop();
			midiPlayer.deallocate();
			midiPlayer.close();
			midiPlayer = null;
		} catch (Exception exception) {
		}
	}

	private static void advanceFlags() {
		// keyStates counts frames held and stops at 126, so the byte never overflows.
		// currentFlags takes the value from before this frame's update.
		for (int key = 0; key < 15; key++) {
			currentFlags[key] = keyStates[key];
			if (keyStates[key] == 0)
				continue;
			if (keyStates[key] < 0)
				keyStates[key] = 0;
			else if (keyStates[key] < 126) {
				keyStates[key]++;
				// Keys 13 and 14 are negated right after their first counted frame, so one press
				// reads 1 for one frame and negative on the next; they never count as held.
				if (key >= 13)
					keyStates[key] = (byte) (keyStates[key] * -1);
			}
		}

	}

	/**
	 * Forgets all held and released keys, so a press that caused a state change does not carry
	 * over.
	 */
	private static void clearFlags() {
		for (int key = 0; key < 15; key++)
			currentFlags[key] = keyStates[key] = 0;

	}

	/**
	 * Frees the menu, shop and race sheets and drops every racer and portrait reference; the
	 * shared 32-step loop clears the per-opponent arrays within their own lengths.
	 */
	private static void releaseResources() {
		if (propAnimation != null) {
			propAnimation.release();
			propAnimation = null;
		}
		if (pinAnimation != null) {
			pinAnimation.release();
			pinAnimation = null;
		}
		if (effectAnimation != null) {
			effectAnimation.release();
			effectAnimation = null;
		}
		if (levelPack != null) {
			levelPack.release();
			levelPack = null;
		}
		for (int i = 0; i < 15; i++)
			if (characterAnimations[i] != null) {
				characterAnimations[i].release();
				characterAnimations[i] = null;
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
		if (cursorIcon != null)
			cursorIcon = null;
		if (itemIconSprite != null)
			itemIconSprite = null;
		if (propAnimation != null)
			propAnimation = null;
		if (pinAnimation != null)
			pinAnimation = null;
		if (attackSprite != null)
			attackSprite = null;
		if (leaderSprite != null)
			leaderSprite = null;
		if (playerHitSprite != null)
			playerHitSprite = null;
		if (playerHitFxSprite != null)
			playerHitFxSprite = null;
		if (bossSprite != null)
			bossSprite.spriteSheet.image = null;
		if (markerSprite != null)
			markerSprite.spriteSheet.image = null;
		if (sceneImage != null) {
			sceneImage.release();
			sceneImage = null;
		}
		if (doneSprite != null)
			doneSprite = null;
		if (doneSprite != null)
			doneSprite = null;
		if (doneSprite != null)
			doneSprite = null;
		for (int j = 0; j < trackObjects.length; j++) {
			if (trackObjects[j] != null)
				trackObjects[j] = null;
			if (j < racers.length && racers[j] != null)
				racers[j] = null;
			if (j < opponentPins.length && opponentPins[j] != null)
				opponentPins[j] = null;
			if (j < characterRacers.length && characterRacers[j] != null)
				characterRacers[j] = null;
			if (j < racerHitFxSprites.length && racerHitFxSprites[j] != null)
				racerHitFxSprites[j] = null;
			if (j < wreckAnims.length && wreckAnims[j] != null)
				wreckAnims[j] = null;
			if (j < racerItemSprites.length && racerItemSprites[j] != null)
				racerItemSprites[j] = null;
		}

	}

	private static byte toKeyIndex(int keyCode) {
		byte keyIndex = 0;
		// The sign of the key code is ignored. Unlisted codes map to 0, and several codes share
		// one sound.
		int code = Math.abs(keyCode);
		if (code == 1)
			keyIndex = 1;
		else if (code == 3)
			keyIndex = 3;
		else if (code == 4)
			keyIndex = 4;
		else if (code == 2)
			keyIndex = 2;
		else if (code == 35)
			keyIndex = 12;
		else if (code == 42)
			keyIndex = 11;
		else if (code == 48)
			keyIndex = 6;
		else if (code == 49)
			keyIndex = 7;
		else if (code == 50)
			keyIndex = 1;
		else if (code == 51)
			keyIndex = 8;
		else if (code == 52)
			keyIndex = 3;
		else if (code == 53)
			keyIndex = 5;
		else if (code == 54)
			keyIndex = 4;
		else if (code == 55)
			keyIndex = 9;
		else if (code == 56)
			keyIndex = 2;
		else if (code == 57)
			keyIndex = 10;
		else if (code == 6)
			keyIndex = 13;
		else if (code == 7)
			keyIndex = 14;
		else if (code == 5)
			keyIndex = 5;
		return keyIndex;
	}

	/**
	 * True when any key 1..14 was released during the previous frame; index 0, where unmapped
	 * codes go, is not checked.
	 */
	private static boolean anyFlagSet() {
		for (int i = 1; i < 15; i++)
			if (currentFlags[i] < 0)
				return true;

		return false;
	}

	/**
	 * Goes to the state recorded in lastAction.
	 */
	private static void restartState() {
		changeState(lastAction);
	}

	/**
	 * Loading screen: two tip lines from step 2 on, and a bar loadStage/28 of the width with the
	 * runner at its end, so step 14 gives 120 px.
	 */
	private static void drawProgress(int dummy) {
		graphics.setClip(0, 0, 240, 320);
		fillRect(0, 0, 0, 240, 320);
		if (loadStage == 0)
			loadingTipId = 124;
		if (loadStage == 1)
			loadingTipId += randomRange(0, 5) * 2;
		if (loadStage > 1) {
			for (int line = 0; line < 2; line++)
				drawText(graphics, loadingTipId + line, 30, 106 + line * 15, 99, 20);

		}
		int barWidth = loadStage * 240 / 28;
		graphics.setClip(8, 0, 224, 320);
		graphics.setColor(85, 68, 0);
		graphics.fillRect(0, 239, barWidth, 4);
		graphics.setColor(119, 0, 0);
		graphics.fillRect(0, 240, barWidth, 2);
		drawSprite(htView, barWidth, 240, true);
	}

	// Returns the position just after the n-th 0xC8 marker byte, or -1 when there is none.
	private static int findMarker(int markerIndex) {
		if (markerIndex == 0)
			return 0;
		int count = 0;
		for (int i = 0; i < sceneTypes.length; i++)
			if ((sceneTypes[i] & 0xff) == 200 && ++count == markerIndex)
				return i + 1;

		return -1;
	}

	/**
	 * Reads the whole "/sfx" + id resource into soundData[soundId], sized by available().
	 */
	private static void loadSound(int soundId) throws IOException {
		InputStream resource = MIDPHelper.h("/sfx" + soundId);
		DataInputStream in = new DataInputStream(resource);
		try {
			soundData[soundId] = new byte[in.available()];
			in.read(soundData[soundId]);
			in.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * First-run setup (state 1): loads the save, allocates pixelBuffer, reads every sprite set of
	 * "/anim.bin" into the 41 Racer table slots until loadSpriteData returns false, allocates
	 * stats and the slot arrays, and starts the logo.
	 */
	private static void initGame() {
		streakSkew = 0;
		syncState(false);
		Racer.rankTable = null;
		stateTimer = 0;
		introActive = false;
		raceResult = -1;
		raceFinished = true;
		// The char constant has the value 10000, so pixelBuffer holds 10000 ints.
		pixelBuffer = new int['\u2710'];
		totalScore = 0;
		isRunning = false;
		animationsLoaded = true;
		cellMap = new byte[28];
		for (int k = 0; k < cellMap.length; k++)
			cellMap[k] = 0;

		try {
			InputStream resource = MIDPHelper.h("/anim.bin");
			DataInputStream in = new DataInputStream(resource);
			Racer.tileRects = new short[41][];
			Racer.polyData = new short[41][];
			Racer.polyOffsets = new short[41][];
			Racer.frameOffsets = new short[41][];
			Racer.frameIndices = new byte[41][];
			Racer.frameDurations = new byte[41][];
			Racer.frameAnchors = new byte[41][];
			while (loadSpriteData(in)) {
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		stats = new int[22];
		slotCounts = new int[10];
		slotFlags = new boolean[10];
		animReady = true;
		effectsHidden = false;
		graphics.setFont(systemFont);
		debugText = "" + streakSkew;
		logoSheet = new Sprite();
		logoSheet.load("/LG");
		logoSheet.buildImages(0, 0);
		loadingActor = new Racer(25, 0, logoSheet, true);
		characterAnimations = new Sprite[15];
		characterRacers = new Racer[15];
	}

	/**
	 * Returns the bytes of chunk chunkIndex, or null past the last chunk; streamPos moves past it.
	 */
	private static byte[] readChunk(int chunkIndex) {
		byte chunk[] = null;
		if (!seekChunk(chunkIndex)) {
			return null;
		} else {
			int length = chunkLengths[chunkIndex + 1];
			chunk = new byte[length];
			try {
				dataStream.read(chunk);
				// streamPos must track the stream position, or the next relative skip in seekChunk
				// lands in the wrong place.
				streamPos += length;
			} catch (IOException e) {
			}
			return chunk;
		}
	}

	static void resetPhase() {
		cooldown = 2;
	}

	// Moves the data stream to the start of the given chunk, reopening it when the chunk lies behind.
	private static boolean seekChunk(int chunkIndex) {
		if (chunkIndex >= chunkCount)
			return false;
		long offset = 0L;
		// Chunk n starts after the header and chunks 0..n-1: chunk 2 is at chunkLengths[0] + [1] +
		// [2].
		for (int j = 0; j < chunkIndex + 1; j++)
			offset += chunkLengths[j];

		try {
			// A forward move skips ahead; a backward move reopens the file by dataName.
			if (offset - streamPos >= 0L) {
				dataStream.skip(offset - streamPos);
				streamPos = offset - streamPos + streamPos;
			} else {
				closeStream();
				loadData(dataName);
				dataStream.skip(offset);
				streamPos = offset;
			}
			return true;
		} catch (IOException e) {
		}
		return false;
	}

	// Builds one mirrored, fog-blended scanline image per width from 22 to 600 in steps of 8.
	private static void sliceRoadImages() {
		for (int pass = 0; pass < 2; pass++) {
			roadImages[pass].getRGB(texturePixels, 0, 64, 0, 0, 64, 22);
			roadImages[pass] = null;
			System.gc();
			int[] pixels = texturePixels;
			Image[] imgs = roadSlices[pass];
			int farColor = colorPalette[2];
			int nearColor = colorPalette[3];
			int nearLimit = config[5];
			int farLimit = config[6];
			int scale = config[4];
			int frame = 0;
			// Widths run 22, 30, ... 598, giving 73 frames, so roadSlices[pass] needs at least
			// 73 slots. Every width fits within the 10000-entry pixelBuffer.
			for (int width = 22; width <= 600; width += 8) {
				int blend = 0;
				int fogColor = 0;
				// Slices at least config[6] wide blend toward colorPalette[2], and those at most
				// config[5] wide toward colorPalette[3], reaching full blend at 600 and 22.
				if (width >= farLimit) {
					blend = (width - farLimit << 8) / (600 - farLimit);
					fogColor = farColor;
				} else if (width <= nearLimit) {
					blend = (width - nearLimit << 8) / (22 - nearLimit);
					fogColor = nearColor;
				}
				// Texture row for this width: 256000 / width * 21 / config[4], modulo the 22 rows.
				int row = 256000 / width * 21 / scale % 22;
				int[] buffer = pixelBuffer;
				// Horizontal step in 8.8 fixed point: width 64 gives 512, two texels per pixel, so
				// the left half covers all 64 texels and is mirrored into the right half.
				int step = 32768 / width;
				for (int line = 0; line <= 0; line++) {
					int pos = (row + line) % 22 * 64 << 8;
					int base = line * width;
					for (int x = 0; x < width >> 1; x++) {
						int color = pixels[pos >> 8];
						if (((pos >> 8) + 1) % 64 != 0)
							color = blendColor(pixels[(pos >> 8) + 1], color, pos & 0xff);
						int shaded = blendColor(fogColor, color, blend);
						buffer[base + x] = shaded;
						buffer[width - x - 1 + base] = shaded;
						pos += step;
					}
				}
				imgs[frame] = Image.createRGBImage(pixelBuffer, width, 1, false);
				frame++;
			}
		}
	}

	/**
	 * Drops the opening animation, the level pack, the background image and the menu music bytes;
	 * currentPath is cleared so the next loadImage runs.
	 */
	private static void releaseLevel() {
		if (openingActor != null)
			openingActor = null;
		if (openingSprite != null) {
			openingSprite.release();
			openingSprite = null;
		}
		if (levelPack != null) {
			levelPack.release();
			levelPack = null;
		}
		backgroundImage = null;
		currentPath = null;
		soundData[0] = null;
	}


/**
 * Canvas that runs the whole game as one static state machine: gameState picks the screen and
 * paint runs one frame of it. Drawing assumes a 240x320 screen with the center at 120,160.
 */

  @Override
  public final void paint(Graphics target) { try {
    // Nothing runs before run() starts or while paused.
    if (!running || paused) return;
    frameDelta = (int)((currentTime = System.currentTimeMillis()) - lastFrameTime);
    lastFrameTime = currentTime;
    totalTime += (long) frameDelta;fpsFrames++;
    graphics = target;
    // frameTime is the frame time in 1/4096 second units, which all timers below use. For example
    // 50 ms gives (50 << 12) / 1000 = 204. Fast forward uses a fixed 273, about 67 ms.
    if (fastForward)
      frameTime = 273;
    else
      frameTime = (frameDelta << 12) / 1000;

    // In states 35 through 39, key 13 or fast forward opens the pause menu (28). lastAction
    // remembers where to return. Intro phase 1 and resultStep 1 block this.
    if (gameState >= 35 && gameState < 40 && introPhase != 1 && resultStep != 1 && (fastForward || isFlagSet(13))) {
      lastAction = gameState;
      changeState(28);
      clearFlags();
    }

    stateTimes[gameState] += (long) frameDelta;
    boolean wasFirstFrame = firstFrame;
    stateColors[gameState] = 0xffffff;
    graphics.setColor(stateColors[gameState]);
    switch (gameState) {
      case 0:
        // Splash takes three frames: clear to black, then syncState(true), then leave unless
        // storageBusy keeps it here.
        if (initStep == 0) {
          fillRect(0, 0, 0, 240, 320);
          initStep++;
          break;
        }
        if (initStep == 1) {
          syncState(true);
          initStep++;
          break;
        }
        if (!storageBusy)
          changeState(-1);
        break;

      // 4: world map and scenes.
      case 4:
        updateScene();
        break;

      case 6:
        updateRaceLoading();
        break;

      case 46:
        updateMenu();
        break;

      // 1: first-run setup, then the startup loader.
      case 1:
        initGame();
        soundData = new byte[7][];
        changeState(2);
        break;

      case 2:
        updateStartup();
        break;

      // 5: main menu with two entries in menuSelections[0]; entry 0 starts story loading (6) and
      // entry 1 asks before a new game (50). The screen redraws only when the cursor moved or the
      // menu animation is still running, and key 14 goes to options.
      case 5: {
        byte previous = menuSelections[0];
        if (firstFrame) {
          graphics.drawImage(backgroundImage, 0, 0, 0);
          if (menuSprite.finished) {
            optionCursor.setFrame(1);
            menuSprite.drawAt(graphics, 120, 160, 6);
            firstFrame = false;
          } else {
            drawSprite(menuSprite, 120, 160, false);
          }
        }
        if (menuSprite.finished)
          drawSprite(optionCursor, 72, menuSelections[0] != 0 ? 190 : 130, false);
        drawSoftKeys(1, 2);
        int selection = cycleSelection(0, 2, 2, 1, 5);
        if (previous != menuSelections[0]) firstFrame = true;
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

      // 50: confirmation before a new game; entry 0 wipes progress and saves, entry 1 returns to
      // the main menu.
      case 50: {
        byte previous = menuSelections[22];
        if (firstFrame) {
          graphics.drawImage(backgroundImage, 0, 0, 0);
          if (menuSprite.finished) {
            optionCursor.setFrame(1);
            slotCounts[7] = 0;
            menuSprite.drawAt(graphics, 120, 160, 26);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(255, 255, 119);
            graphics.setFont(menuFont);
            graphics.drawString("\u7ee7\u7eed\u4f1a\u5220\u9664\u5b58\u6863", 120, 128, Graphics.BOTTOM | Graphics.HCENTER);
            firstFrame = false;
          } else {
            drawSprite(menuSprite, 120, 160, false);
          }
        }
        if (menuSprite.finished)
          drawSprite(optionCursor, 72, menuSelections[22] != 0 ? 190 : 159, false);
        drawSoftKeys(1, 2);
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
            totalScore = 0;
            experience = 0;
            stage = 0;
            ownedCars = 1;
            earnedCars = 1;
            selectedCharacter = 0;
            achievementFlags = 0;
            syncState(true);
            changeState(6);
            break;
          case 1:
            changeState(5);
            break;
        }
        break;
      }

      // 12: options, six entries in menuSelections[10]: main menu, mode 5 play (44), sound (14),
      // help (15), a text screen (16) and quit (13).
      case 12:
        if (firstFrame) {
          resetSlots();
          firstFrame = false;
          initStep = 0;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(backgroundImage, 0, 0, 0);
        menuSprite.drawAt(graphics, 120, 160, menuSelections[10] + 0);
        drawSprite(optionAltSprite, 120, 160, false);
        graphics.setClip(0, 0, 240, 320);
        drawSoftKeys(-1, 2);
        if (cycleSelection(10, 6, 4, 3, 5) >= 0 && !isFlagSet(13))
          break;
        menuSprite.setFrame(2);
        switch (menuSelections[10]) {
          case 0:
            changeState(5);
            break;
          case 1:
            // Entry 1 starts play with gameMode 5. Elsewhere gameMode 1 alone picks the level-based
            // music track and the stage unlock path.
            gameMode = 5;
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

      // 16: fixed text screen; key 14 returns to options.
      case 16:
        if (firstFrame) {
          menuPage = 0;
          if (keepBuffer) slotCounts[0] = 0;
          slotFlags[0] = true;
          firstFrame = false;
          setViewClip(0, 0, 240, 320);
        }
        setViewClip(0, 0, 240, 320);
        graphics.drawImage(backgroundImage, 0, 0, 0);
        fillRect(0, 0, 0, 240, 320);
        drawText(graphics, 39, 120, 54, 99, 3);
        graphics.setColor(0xffff00);
        graphics.drawString("\u793a\u4f8b\u516c\u53f8\u4ee3\u7406\u53d1\u884c", 60, 100, 0);
        graphics.drawString("\u5BA2\u670D\u90AE\u7BB1:service@publisher.example", 60, 120, 0);
        drawSoftKeys(1, -1);
        if (isFlagSet(14))
          changeState(12);
        break;

      // 13: quit confirmation; entry 1 ends the game through state -1.
      case 13: {
        if (firstFrame) {
          if (slotCounts[1] >= 2)
            slotCounts[1] = 0;
          graphics.drawImage(backgroundImage, 0, 0, 0);
          if (menuSprite.finished) {
            menuSprite.drawAt(graphics, 120, 160, 8);
            firstFrame = false;
          } else {
            drawSprite(menuSprite, 120, 160, false);
          }
          optionCursor.setFrame(1);
        }
        if (menuSprite.finished)
          drawSprite(optionCursor, 87, menuSelections[9] != 0 ? 190 : 159, false);
        drawSoftKeys(1, 2);
        byte previous = menuSelections[9];
        int selection = cycleSelection(9, 2, 2, 1, 5);
        if (previous != menuSelections[9]) firstFrame = true;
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

      // 14: music on (entry 0, soundSetting 0) or off (entry 1), then back to options.
      case 14: {
        graphics.setClip(0, 0, 240, 320);
        if (firstFrame) {
          graphics.drawImage(backgroundImage, 0, 0, 0);
          if (menuSprite.finished) {
            slotFlags[0] = true;
            firstFrame = false;
            setViewClip(0, 0, 240, 320);
            menuSprite.drawAt(graphics, 120, 160, 7);
          } else {
            drawSprite(menuSprite, 120, 160, false);
          }
          optionCursor.setFrame(1);
        }
        if (menuSprite.finished)
          drawSprite(optionCursor, 87, menuSelections[11] != 0 ? 190 : 159, false);
        drawSoftKeys(1, 2);
        byte previous = menuSelections[11];
        int selection = cycleSelection(11, 2, 2, 1, 5);
        if (previous != menuSelections[11]) firstFrame = true;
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
        updateHelp();
        break;

      // 26: race loading. The first frame frees the last race and four more frames pass
      // (fastForward restarts the count); then loadNextStep runs once per frame until the intro
      // (state 38).
      case 26:
        if (firstFrame) {
          if (fastForward)
            loadCursor = 0;
          // the loading work is spread over several frames
          if (loadCursor == 0) {
            releaseRaceResources();
            System.gc();
            loadCursor++;
          }
          if (loadCursor == 1) {
            loadCursor++;
            break;
          }
          if (loadCursor == 2) {
            loadCursor++;
            break;
          }
          if (loadCursor == 3) {
            loadCursor++;
            break;
          }
          if (loadCursor == 4) {
            loadCursor++;
            break;
          }
          loadCursor = 0;
          firstFrame = false;
          loadStage = 0;
        }
        drawProgress(28);
        if (loadNextStep())
          changeState(38);
        break;

      case 27:
        loadShopStep();
        break;

      // 28: pause menu over a frozen race frame: resume, restart, sound, shop and quit. Entries 1,
      // 3 and 4 ask first in state 29.
      case 28:
        if (firstFrame) {
          renderFrame();
          render();

          slotCounts[0] = 0;
          slotFlags[0] = true;
          firstFrame = false;
          menuPage = 0;
          firstFrame = false;
          stopMusic();
        }
        setViewClip(0, 0, 240, 320);
        backdrop.drawAt(graphics, 120, 116, 106);
        setViewClip(0, 0, 240, 320);
        drawText(graphics, 57, 120, 80, 12, 3);
        drawText(graphics, 58, 120, 95, 12, 3);
        drawText(graphics, soundSetting + 59, 120, 110, 12, 3);
        drawText(graphics, 61, 120, 125, 12, 3);
        drawText(graphics, 62, 120, 140, 12, 3);
        if (cycleSelection(12, 5, 2, 1, 5) < 0 || isFlagSet(13)) {
          switch (menuSelections[12]) {
            case 0: {
              restartState();
              clearFlags();
              // With gameMode 1, levels 6 and up reuse the first six tracks, so stage 8 plays
              // trackMusic[2]. Other tiers use selectedTrack.
              int track = gameMode != 1 ? selectedTrack : stage <= 5 ? stage : stage - 6;
              playMusic(trackMusic[track], -1);
              break;
            }
            case 1:
              changeState(29);
              break;
            case 2:
              // Sound switches between 0 and 1; turning it off stops the music at once.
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
        // The cursor moves 15 px per entry from y 79.
        drawHud(75, menuSelections[12] * 15 + 79, 88);
        drawSoftKeys(-1, 2);
        break;

      // 29: confirm box; entry 0 returns to the pause menu and entry 1 carries out the pause
      // choice.
      case 29:
        if (firstFrame) {
          renderFrame();
          render();

          slotCounts[1] = 0;
          slotFlags[1] = true;
          firstFrame = false;
        }
        setViewClip(0, 0, 240, 320);
        graphics.setColor(colorPalette[9]);
        fillArea(40, 73, 160, 68);
        graphics.setColor(0xffffff);
        graphics.drawRect(40, 73, 159, 67);
        drawText(graphics, 4, 120, 94, 12, 3);
        drawText(graphics, 3, 120, 109, 12, 3);
        slotFlags[1] = false;
        if (cycleSelection(13, 2, 2, 1, 5) < 0 || isFlagSet(13)) {
          switch (menuSelections[13]) {
            case 0:
              changeState(28);
              break;
            case 1:
              // Entry 1 reloads the race (26), entry 3 goes to 27 with shopLoadStep cleared, and entry 4
              // goes back to state 0.
              switch (menuSelections[12]) {
                case 1:
                  changeState(26);
                  break;

                case 3:
                  changeState(27);
                  shopLoadStep = 0;
                  break;

                case 4:
                  changeState(0);
                  break;
              }
              break;
          }
        }
        drawHud(75, menuSelections[13] * 15 + 95, 88);
        drawSoftKeys(-1, 2);
        break;

      // 47: results with balance, level and experience; key 13 goes on to the hub in story mode
      // below stage 9, otherwise to the menu loader.
      case 47:
        drawGradientBackground(255, 255, 255, 41, 137, 204);
        mainSprite.drawAt(graphics, 120, 160, 51);
        if (raceResult != 1)
          mainSprite.drawAt(graphics, 120, 160, 52);
        creditsSprite.drawAt(graphics, 120, 160, 54);
        creditsSprite.drawAt(graphics, 120, 160, 56);
        creditsSprite.drawAt(graphics, 120, 160, 55);
        drawNumber(mainSprite, 210, 133, totalScore, 32);
        drawNumber(mainSprite, 177, 180, playerLevel, 32);
        drawNumber(mainSprite, 210, 226, experience, 32);
        if (isFlagSet(13)) {
          lastAction = gameState;
          if (gameMode == 1) {
            // For gameMode 1 below level 9 the player goes to the level menu (41). Sound slot 0 is
            // loaded first if it was dropped.
            if (stage < 9) {
              changeState(41);
              if (soundData[0] == null)
                loadSound(0);
              playMusic(0, -1);
            } else {
              changeState(8, 12);
            }
          } else {
            changeState(8, 12);
          }
          clearFlags();
        }
        drawSoftKeys(-1, 2);
        break;

      // 48: start banner over the race; state 35 begins when it finishes.
      case 48:
        renderFrame();
        render();
        drawBackground();
        slotCounts[0] = 0;
        slotFlags[0] = true;
        shake(1638, 1, 2, 4);
        graphics.setClip(0, 0, 240, 320);
        drawSprite(startSprite, 120, 160, true);
        if (startSprite.finished) {
          startSprite.setFrame(10);
          changeState(35);
          firstFrame = true;
        }
        break;

      // 41: stage hub with four entries: post-race menu (46), garage (43), item shop (42), and the
      // menu loader (8).
      case 41: {
        if (firstFrame) {
          firstFrame = false;
          playMusic(0, -1);
        }

        // This runs on every frame of the state. The bit ORs give the same masks when repeated.
        // For example stage 3 sets earnedCars bit 8 and fires event 16. Level 1 also unlocks
        // car bit 2.
        if (raceResult == 1 && stage < 6) {
          if (stage == 1)
            ownedCars = (byte) (ownedCars | 2);
          earnedCars = (byte) (earnedCars | 1 << stage);
          triggerEvent(stage + 14 - 1);
          syncState(true);
        }
        if (selectionDone)
          triggerEvent(13);
        byte previous = menuSelections[14];
        // Both key pairs move the cursor: 4/3 and 1/2.
        cycleSelection(14, 4, 4, 3, 5);
        int selection = cycleSelection(14, 4, 1, 2, 5);
        if (previous != menuSelections[14])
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
              changeState(8, 12);
              break;
            case 1:
              changeState(43);
              markerSprite.setFrame(5);
              selectSprite.setFrame(6);
              break;
          }
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
        drawSoftKeys(-1, 2);
        mainSprite.drawAt(graphics, 120, 160, menuSelections[14]);
        break;
      }

      // 42: item shop, logic then drawing.
      case 42:
        updateSlots();
        drawShop();
        break;

      // 43: garage screen; updateGarage runs after the drawing.
      case 43:
        graphics.drawImage(backgroundImage, 0, 0, 0);
        drawBackground();
        if (dialogCode != 0) {
          if (dialogCode != 72 && dialogCode != 73) {
            graphics.setColor(187, 102, 170);
            graphics.setClip(31, 81, 177, 150);
            graphics.fillRect(31, 81, 177, 150);
          }
          mainSprite.drawAt(graphics, 120, 160, dialogCode);
          if (buttonSprite.id != 8)
            buttonSprite.setFrame(8);
          drawSprite(buttonSprite, 120, 288, false);
        } else {
          if (garagePage == -1)
            mainSprite.drawAt(graphics, 120, 160, 6);
          else if (garagePage == 0)
            mainSprite.drawAt(graphics, 120, 160, 6);
          else
            mainSprite.drawAt(graphics, 120, 160, 5);
          if (garagePage == -1) {
            mainSprite.drawAt(graphics, 120, 160, 44);
            drawSprite(garageCursor, 74, menuSelections[20] != 0 ? 173 : 142, false);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(247, 255, 24);
            graphics.setFont(menuFont);
            if (menuSelections[20] == 0)
              graphics.drawString("\u66f4\u6362\u8f66\u8f86", 120, 318, Graphics.BOTTOM | Graphics.HCENTER);
            else
              graphics.drawString("\u8d2d\u4e70\u8f66\u8f86", 120, 318, Graphics.BOTTOM | Graphics.HCENTER);
          } else {
            // The marker animation plays first. Then the car card shows its frames, two bars from
            // carBars, carStats columns 2 and 3, and on the buy page the price and balance.
            if (!markerSprite.finished && markerSprite.id == 5) {
              drawSprite(selectSprite, 120, 160, false);
              drawSprite(markerSprite, 120, 160, false);
            } else {
              if (markerSprite.id == 5) {
                markerSprite.setFrame(2);
                selectSprite.setFrame(1);
              }
              markerSprite.drawAt(graphics, 120, 160, 83);
              markerSprite.drawAt(graphics, 120, 160, menuSelections[19] + 77);
              markerSprite.drawAt(graphics, 90, 201, 20);
              markerSprite.drawAt(graphics, 90, 219, 20);
              markerSprite.drawAt(graphics, 120, 160, menuSelections[19] + 84);
              graphics.setClip(0, 0, 240, 320);
              graphics.setColor(0xff0000);
              // stat bars of the selected car
              graphics.fillRect(105, 206, carBars[menuSelections[19] * 2], 5);
              graphics.fillRect(105, 224, carBars[menuSelections[19] * 2 + 1], 5);
              drawNumber(markerSprite, 137, 242, carStats[menuSelections[19]][2], 29);
              graphics.setClip(0, 0, 240, 320);
              drawNumber(markerSprite, 137, 259, carStats[menuSelections[19]][3], 29);
              graphics.setClip(0, 0, 240, 320);
              if (buttonSprite.id != 8)
                buttonSprite.setFrame(8);
              drawSprite(buttonSprite, 120, 288, false);
              if (garagePage == 1) {
                mainSprite.drawAt(graphics, 108, 80, 59);
                drawNumber(markerSprite, 143, 75, carStats[menuSelections[19]][4], 29);
                mainSprite.drawAt(graphics, 108, 304, 59);
                drawNumber(markerSprite, 148, 299, totalScore, 29);
              }
              // the car is neither unlocked nor earned
              if ((ownedCars & 1 << menuSelections[19]) == 0 && (earnedCars & 1 << menuSelections[19]) == 0)
                markerSprite.drawAt(graphics, 120, 106, 7);
            }
            if (markerSprite.id != 5) {
              drawSprite(selectSprite, 120, 160, false);
              drawSprite(markerSprite, 120, 160, false);
            }
            graphics.setClip(0, 0, 240, 320);
            // The car's description (text 155 + car) scrolls left 2 px per frame.
            drawText(graphics, menuSelections[19] + 155, scrollOffset + 230, 171, 99, 20);
            if (carPending) {
              mainSprite.drawAt(graphics, 120, 160, 58);
              mainSprite.drawAt(graphics, 120, 149, menuSelections[19] + 60);
            }
            if ((scrollOffset -= 2) <= -330)
              scrollOffset = 0;
          }
          drawSoftKeys(1, -1);
        }
        updateGarage();
        break;

      // 45: yes/no dialog over the previous state; entry 0 sets purchaseConfirmed and key 14
      // cancels, both returning to returnState.
      case 45:
        if (cycleSelection(18, 2, 2, 1, 5) == -1) {
          purchaseConfirmed = menuSelections[18] == 0;
          changeState(returnState);
        } else if (isFlagSet(14)) {
          changeState(returnState);
        }
        graphics.setColor(187, 102, 170);
        graphics.setClip(31, 81, 177, 150);
        graphics.fillRect(31, 81, 177, 150);
        mainSprite.drawAt(graphics, 120, 160, 42);
        drawSprite(garageCursor, 87, menuSelections[18] != 0 ? 190 : 159, false);
        break;

      // 10: sound choice at boot. slotCounts[0] is the cursor (0 on, 1 off); a release of key 5,
      // or key 13 on the frame after its press, keeps it as soundSetting and opens the title (11)
      // with the menu music.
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
        drawSoftKeys(-1, 2);
        slotFlags[0] = false;
        int choice;
        // With animReady, keys 1 and 2 switch the cursor and key 5 or 13 confirms; without it only
        // moving works.
        if (animReady == true){
          if (currentFlags[5]<0 || currentFlags[13]<0)
           choice = 2;
          else if (currentFlags[1] < 0) {
            if (slotCounts[0] == 0) {
              slotCounts[0] = 1;
            } else {
              slotCounts[0] = slotCounts[0] - 1;
            }
            slotFlags[0] = true;
            choice = slotCounts[0];
          } else if (currentFlags[2] < 0) {
            if (slotCounts[0] == 1) {
              slotCounts[0] = 0;
            } else {
              slotCounts[0] = slotCounts[0] + 1;
            }
            slotFlags[0] = true;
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
              slotFlags[0] = true;
              choice = slotCounts[0];
            } else if (currentFlags[2] < 0) {
              if (slotCounts[0] == 1) {
                slotCounts[0] = 0;
              } else {
                slotCounts[0] = slotCounts[0] + 1;
              }
              slotFlags[0] = true;
              choice = slotCounts[0];
            } else {
              choice = -1;
            }
        }

        if (choice == 2) {
          soundSetting = slotCounts[0];
          changeState(11);
          loadSound(0);
          playMusic(0, -1);
        }
        break;
      }

      // 11: title screen with a blinking prompt; any released key goes to the menu loader (8,
      // returning to 12) and frees the music.
      case 11:
            panelActor.drawAt(graphics, 120, 160, 11);

            panelActor.drawFrameAt(graphics, 120, 160, countdownStep, 5);
            setViewClip(0, 0, 240, 320);

            // blinking prompt
            if ((totalTime & (long) 511) <= 255L)
            drawText(graphics, 0, 120, 310, 12, 3);
            if (anyFlagSet()) {
            changeState(8, 12);

            stopMusic();
            soundData[0] = null;
            }
            if (countdownStep < 11)
            countdownStep++;
        break;

      // 8: menu loader. Step 12 loads the menu sheets, 14 the shop sheet and 22 the menu music; at
      // 28 it restarts state 12 with the music.
      case 8: {
        if (firstFrame) {
          releaseLevel();
          System.gc();
          loadStage = 0;
          firstFrame = false;
        }
        fillRect(0, 0, 0, 240, 320);
        drawProgress(28);
        System.gc();
        boolean loaded = false;
        // One step runs per frame and loadStage then goes up by one, so the steps run in number
        // order and not in case order. Steps 2, 9 and 10 step loadStage back to wait up to 12
        // frames, using loadCursor as the counter. Step 7 clears loadCursor between them.
        switch (loadStage) {
          case 3:
            dimOverlay = null;
            break;

          case 2:
            if (loadCursor < 12) {
              loadStage--;
              loadCursor++;
            }
            break;

          case 4:
            selectedTrack = 0;
            break;

          case 5:
            releaseResources();
            break;

          case 7:
            loadCursor = 0;
            break;

          case 9:
            if (loadCursor < 12) {
              loadStage--;
              loadCursor++;
            } else
              loadCursor = 0;
            break;

          case 10:
            if (loadCursor < 12) {
              loadStage--;
              loadCursor++;
            } else
              loadCursor = 0;
            break;

          case 14:
            levelPack = new Sprite();
            levelPack.load("/sh");
            levelPack.buildImages(0, 32);
            mainSprite = new Racer(-1, 22, -1, levelPack, true);
            break;
          case 12:
            cloudImage = new Sprite();
            cloudImage.load("/um");
            cloudImage.buildImages(0, 32);
            cloudSprite = new Racer(-1, 13, -1, cloudImage, false);

            mmLoader = new Sprite();
            mmLoader.load("/mm");
            mmLoader.buildImages(0, 32);
            menuSprite = new Racer(-1, 14, 2, mmLoader, true);
            optionAltSprite = new Racer(-1, 14, 0, mmLoader, true);
            optionCursor = new Racer(-1, 14, 1, mmLoader, true);
            break;

          case 19:
            Math.max(Math.max(Math.max(0, 12), 7), 16);
            break;

          case 22:
            loadSound(0);
            break;

          case 28:
            loaded = true;
            break;
          case 1:
            syncState(true);
            loadCursor = 0;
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
        debugText = loadStage + "";
        break;
      }
      // 9: sets the rank scale, frees the level and goes to lastAction.
      case 9:
        baseScale = 40;
        releaseLevel();
        restartState();
        break;
      // 33: frees the background sheets and, at step 28, records the car in menuSelections[2] and
      // goes to 44.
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
            menuSelections[2] = (byte) selectedCharacter;
            changeState(44);
            break;
        }
        loadStage++;
        drawProgress(28);
        break;

      // 49: tip popup. Key 6, or key 13 for tips from 216 on, closes it: tips below 216 go back to
      // the race, 226 opens the shop, and 216 and 221 the garage (change page on stage 1, buy page
      // otherwise).
      case 49:
        drawIntro();
        //暂停游戏
        if (isFlagSet(6) || tipTextId >= 216 && isFlagSet(13)) {
          if (tipTextId < 216) {
            changeState(35);
          } else if (tipTextId == 226) {
            changeState(42);
          } else if (tipTextId == 216 || tipTextId == 221) {
            if (stage == 1) {
              garagePage = 0;
            } else {
              garagePage = 1;
            }
            changeState(43);
          }
          tipTextId = 0;
          // lastTime becomes the time the tip stayed open, measured from the stamp set by
          // triggerEvent.
          if (lastTime != 0L)
            lastTime = System.currentTimeMillis() - lastTime;
        }
        break;

      // 35: race.
      case 35:
        updateRace();
        break;

      // 37: renders one road frame into logoImage, offset so the image's bottom centre lines up
      // with the screen's, then returns to the race.
      case 37: {
        Graphics screenGraphics;
        screenGraphics = graphics;
        graphics.setColor(0xffffff);
        graphics.setClip(0, 42, 240, 320 - 42);
        fillArea(0, 42, 240, 320 - 42); //遮盖屏幕
        graphics = logoImage.getGraphics();
        graphics.translate(-(120 - (logoImage.getWidth() / 2)), -(320 - logoImage.getHeight()));
        renderFrame();
        graphics.translate(120 - (logoImage.getWidth() / 2), 320 - (logoImage.getHeight()));
        graphics = screenGraphics;

        grayscalePending = false;
        frameLock = false;
        changeState(35);
        break;
      }

      // 39: black screen while stateDelay runs out, then the player is put back at its last saved
      // place.
      case 39:
        graphics.setColor(0);
        setViewClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
        // stateDelay counts down in ticks here. When it runs out, the player goes back to the
        // saved point with crash state and shared effects cleared.
        stateDelay -= frameTime;
        if (stateDelay < 0) {
          player.reset(player.prevTrackLap, player.prevTrackIndex, player.prevTrackOffset, 0);
          cameraX2 = player.lateralPos;
          player.crashed = false;
          player.spinning = false;
          player.spinTimer = 0;
          Racer.pendingTimer = 0;
          Racer.pendingItem = -1;
          Racer.resetRacers();
          restartState();
        }

        break;

      // 25: short wait, then race loading through state 9, which returns to 26.
      case 25:
        // With soundSetting above 0 and keepBuffer set on the first frame, the wait is 2048 ticks
        // (half a second). With soundSetting 0, countdown equals frameTime and reaches 0 on this
        // same frame.
        if(soundSetting>0 ){
          if(firstFrame){
            if(keepBuffer){
              firstFrame = false;
              countdown = 2048;
          }
        }
      }else {
        countdown = frameTime;
      }
        countdown -= frameTime;
        if (countdown <= 0 ) {
          loadCursor = 0;
          changeState(9, 26);
        }
        break;

      // 51: shows the rival's portrait with the finish effect, then returns to the race.
      case 51: {
        renderFrame();
        render();
        drawBackground();
        slotCounts[0] = 0;
        slotFlags[0] = true;
        // stage must index both rivalSlots and actorIndexTable, and the result must be a
        // valid characterRacers index.
        int bank = actorIndexTable[stage][rivalSlots[stage]];
        characterRacers[bank].clearClip();
        characterRacers[bank].drawAt(graphics, 120, 160, 0);
        drawSprite(doneSprite, 120, 160, true);
        if (doneSprite.finished)
          changeState(35);
        break;
      }

      // 38: race intro. The camera swings in, an optional scene plays, then the countdown and the
      // race (35); holding key 5 or 1 revs the engine meanwhile.
      case 38: {
        if(introPhase!=1)
          introTimer += frameTime;
        Racer.tickPending(frameTime);
        switch (introPhase) {
          case 0: {
            cameraLag = 660;
            // camera eases in over the first 6144 ticks
            int falloff = 4096 - (introTimer << 12) / 6144;
            // The trail eases from 1460 to 660 over 6144 ticks: halfway, falloff is 2048, its
            // square scaled is 1024, and 800 * 1024 >> 12 adds 200, giving 860.
            cameraLag += (800 * (falloff * falloff >> 12)) >> 12;
            cameraLag = Math.max(660, cameraLag);
            player.gearState = 0;
            // gameMode 1 enters phase 1 with sceneCursor taken from the level's stage data. Other
            // tiers skip to phase 2.
            if(introTimer > 6144 && gameMode == 1){

              sceneCursor = findMarker(stage * 3 + 1);
              resultStep = 0;
              introPhase++; 
              break;     
              } 
            else if (introTimer > 6144) {
              introPhase += 2;
            }
            break;
          }

          // Phase 1 holds while updateScene plays, and the scene advances introPhase.
          case 1:
            cameraLag = 660;

            introTimer = 0;

            break;
          case 2:
            cameraLag = 660;
            if (introTimer > 6144) {
              introTimer = 0;
              introPhase++;
            }
            break;

          case 3:
            cameraLag = 660;
            // 2457 ticks is about 0.6 s. Phase 5 also waits for countdownSprite to finish.
            if (introTimer > 2457) {
              introTimer = 0;
              introPhase++;
            }
            break;

          case 4:
            cameraLag = 660;
            if (introTimer > 2457) {
              introTimer = 0;
              introPhase++;
            }
            break;

          case 5:
            cameraLag = 660;
            if (introTimer > 2457 && countdownSprite.finished) {
              introTimer = 0;
              introPhase++;
            }
            break;
          case 6:
            player.gearState = 1;
            if (introTimer > 2457) {
              introTimer = 0;
              introPhase++;
            }
            break;
          case 7:
            player.forwardSpeed = 0;
            Racer.clearScores();
            changeState(35);
            dirtyFlags |= 0x40000;
            break;
        }
        renderFrame();
        render();
        if (introPhase == 1)
          updateScene();
        if (introPhase > 1) {
          resetClip();
          countdownSprite.tick();
          countdownSprite.draw(graphics);
          if (35 == gameState)
            countdownAnimation.update();
        }
        int previousSpeed = player.forwardSpeed;
        int topSpeed = player.gearSpeeds[1];
        // speed moves toward 150% of the limit while a key is held, else toward 0
        if (currentFlags[5] > 0 || currentFlags[1] > 0) {
          if (currentFlags[5] == 1 || currentFlags[1] == 1) {
            Racer.setPending(14, 4096, false, 10);
          }
          player.tickBob(frameTime);
          // Each frame closes min(3 * frameTime, 4096) / 4096 of the gap to 150% of
          // gearSpeeds[1]. With frameTime 204, speed 0 and a limit of 100, speed gains 612 * 150
          // >> 12 = 22. The cap at 4096 means a long frame lands on the target and does not pass
          // it.
          player.forwardSpeed += (Math.min(Math.max(frameTime * 3, 0), 4096) * ((topSpeed * 150 / 100 - player.forwardSpeed)) >> 12);
        } else {
          player.forwardSpeed += (Math.min(Math.max(frameTime * 3, 0), 4096) * (-player.forwardSpeed) >> 12);
        }

        // Crossing the first gear speed sets 0x20000 going up and 0x40000 going down.
        if (previousSpeed < topSpeed && player.forwardSpeed >= topSpeed)
          dirtyFlags |= 0x20000;
        else if (previousSpeed >= topSpeed && player.forwardSpeed < topSpeed)
          dirtyFlags |= 0x40000;
        break;
      }

    }
    System.currentTimeMillis();
    // A first press of key 12 hides the fps display.
    if (currentFlags[12] == 1)
      showFps = false;
    if (showFps) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0, 0, 0);
      int screenHeight = getHeight();
      graphics.fillRect(0, 0, 240, screenHeight);
      graphics.setColor(255, 255, 255);
      int delta = frameDelta == 0 ? 2 : frameDelta;
      System.gc();
      graphics.drawString("fps:" + (1000 / (delta)) + " mem:"
          + Runtime.getRuntime().freeMemory() / 1024L, 1, 0, Graphics.TOP | Graphics.LEFT);
    }
    // Input is copied last, so the next frame sees this frame's key events.
    advanceFlags();
    fastForward = false;
    keepBuffer = isLoaded;
    isLoaded = false;
    return;
  } catch (IOException e) { e.printStackTrace(); } }


	/**
	 * Touch release: maps the point to a key like pointerPressed and negates its count, as a key
	 * release would. Regions: the bottom strip for keys 13/14, a box at 160..200 x 105..130 for
	 * key 6, the lower centre for key 5, and the four HUD item slots for key 5 when filled.
	 */
	@Override
	protected final void pointerReleased(int x,int y) {
		int key=-1;
		// Later rectangles overwrite key, so the last match wins. The bottom strip splits at x=120
		// into keys 13 and 14.
		if (y>280) {
			key=((x<120) ? 13:14);
		}
		if (x>160&&y>105&&x<200&&y<130) {
			key=6;
		}
		if (x>100&&y>195&&x<140&&y<225) {
			key=5;
		}
		if (x>206&&y>138&&x<230&&y<165&&itemSlotFilled[0]) {
			key=5;
		}
		if (x>206&&y>177&&x<230&&y<201&&itemSlotFilled[1]) {
			key=5;
		}
		if (x>206&&y>214&&x<230&&y<238&&itemSlotFilled[2]) {
			key=5;
		}
		if (x>206&&y>251&&x<232&&y<275&&itemSlotFilled[3]) {
			key=5;
		}
		if (key>=0&&keyStates[key]>0) {
			keyStates[key]=(byte) -keyStates[key];
		}
	}

	/**
	 * Touch press: the same regions as pointerReleased; touching a filled item slot also selects
	 * it, and slots 1..3 set bit 0x200000 to hide the item hint.
	 */
	@Override
	protected final void pointerPressed(int x,int y) {
		int key=-1;
		if (y>280) {
			key=((x<120) ? 13:14);
		}
		if (x>160&&y>105&&x<200&&y<130) {
			key=6;
		}
		if (x>100&&y>195&&x<140&&y<225) {
			key=5;
		}
		if (x>206&&y>138&&x<230&&y<165&&itemSlotFilled[0]) {
			key=5;
			selectedItemSlot=0;
		}
		if (x>206&&y>177&&x<230&&y<201&&itemSlotFilled[1]) {
			key=5;
			selectedItemSlot=1;
			achievementFlags|=0x200000;
			if (selectedItemSlot==itemSlotFilled.length) {
				selectedItemSlot=0;
			} else if (!itemSlotFilled[selectedItemSlot]) {
				selectedItemSlot=0;
			}
		}
		if (x>206&&y>214&&x<230&&y<238&&itemSlotFilled[2]) {
			key=5;
			selectedItemSlot=2;
			achievementFlags|=0x200000;
			if (selectedItemSlot==itemSlotFilled.length) {
				selectedItemSlot=0;
			} else if (!itemSlotFilled[selectedItemSlot]) {
				selectedItemSlot=0;
			}
		}
		if (x>206&&y>251&&x<232&&y<275&&itemSlotFilled[3]) {
			key=5;
			selectedItemSlot=3;
			achievementFlags|=0x200000;
			if (selectedItemSlot==itemSlotFilled.length) {
				selectedItemSlot=0;
			} else if (!itemSlotFilled[selectedItemSlot]) {
				selectedItemSlot=0;
			}
		}
		// Counts the press like keyPressed: a released key restarts from 0, then becomes 1.
		if (key>=0&&keyStates[key]<=0) {
			if (keyStates[key]<0) {
				keyStates[key]=0;
			}
			if (keyStates[key]<126) {
				keyStates[key]++;
			}
		}
	}

	/**
	 * Starts the count at 1 unless the key is already held; codes map through toKeyIndex, so
	 * unknown codes all press key 0.
	 */
	@Override
	protected final void keyPressed(int keyCode) {
		byte key=toKeyIndex(keyCode);
		if (keyStates[key]<=0) {
			if (keyStates[key]<0) {
				keyStates[key]=0;
			}
			if (keyStates[key]<126) {
				keyStates[key]++;
			}
		}
	}

	/**
	 * Negates a held count, so advanceFlags shows the release for one frame.
	 */
	@Override
	protected final void keyReleased(int keyCode) {
		byte key=toKeyIndex(keyCode);
		if (keyStates[key]>0) {
			keyStates[key]=(byte) -keyStates[key];
		}
	}

	/**
	 * Frame loop: a repaint is forced and waited for, then the thread spins until the 66 ms slot
	 * is over; when gameState becomes negative the app quits.
	 */
	@Override
	public final void run() {
		setFullScreenMode(true);
		running=true;
		while (gameState>=0) {
			frameStartMillis=System.currentTimeMillis();
			if (!paused) {
				repaint();
				serviceRepaints();
				frameCount++;
			}
			// busy-wait until the 66 ms frame slot has passed
			while (System.currentTimeMillis()-frameStartMillis<66L) {
				;
			}
		}
		KART1.instance.quit();
	}

	/**
	 * Hiding the canvas stops input and music.
	 */
	@Override
	public final void hideNotify() {
		pauseGame();
		stopMusic();
	}

	/**
	 * Showing the canvas again restarts timing and the last music.
	 */
	@Override
	public final void showNotify() {
		resumeGame();
		playMusic(musicTrack,musicLoops);
	}


}
