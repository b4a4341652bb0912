import com.game.engine.core.Frame;
import com.game.engine.core.Label;
import com.game.engine.core.Pool;
import com.game.engine.core.Racer;
import java.io.DataInputStream;
import java.lang.reflect.Array;
import java.util.Random;
import javax.microedition.media.Player;

/**
 * The game keeps its whole state in static fields shared by every instance. The static block below
 * sets the tables and starting values once, when the class is first used.
 */
public final class Game extends Racer implements Runnable {
    static short[][] tileGrid;
    static int frameTableSize;
    static int baseScale;
    static Sprite cloudImage;
    static Sprite effectLoader;
    static Sprite layerFront;
    static Sprite overlaySprite;
    static Sprite titleSprite;
    static Sprite menuSprite;
    static Animation cloudSprite;
    static Animation soundIcon;
    static Animation hudView;
    static Animation menuView;
    static Animation helpView;
    static int cameraYaw;
    static int subFrameCounter;
    static Sprite bgImages;
    static Animation backButton;
    static Sprite buttonFrame;
    static Animation nextButton;
    static Sprite buttonPanel;
    static Animation bossSprite;
    static Sprite buttonIcons;
    static Sprite[] buttonGroups;
    static Animation[] animBanks;
    static Animation statusIcon;
    static Sprite iconSheet;
    static Animation lockIcon;
    static Animation starIcon;
    static Animation confirmSprite;
    static Animation flagIcon;
    static Animation backdrop;
    static Animation cursorSprite;
    static Animation infoIcon;
    static Animation buttonSprite;
    static Animation keyIcon;
    static Animation lapIcon;
    static Animation medalIcon;
    static Animation confirmButton;
    static Sprite bgPack;
    static Sprite fgPack;
    static Animation arrowLeft;
    static Animation arrowRight;
    static Animation arrowUp;
    static Animation arrowDown;
    static Animation doneSprite;
    static String statusText;
    static long frameStartMillis;
    static byte[] currentFlags;
    static byte[] keyPressed;
    static long nextSpawnTime;
    static Sprite cardFront;
    static Sprite cardBack;
    static Sprite cardFrame;
    static Sprite cardShadow;
    static Sprite cardHighlight;
    static Animation player;
    static Animation stripTop;
    static Animation stripBottom;
    static Sprite levelPack;
    static Animation mainSprite;
    static Animation headerSprite;
    static Animation markerSprite;
    static Animation selectSprite;
    static Animation buttonSpriteAlt;
    static Animation creditsSprite;
    static Sprite mapLoader;
    static Animation mainSpriteAlt;
    static Animation optionAltSprite;
    static Animation optionCursor;
    static Sprite sidePane;
    static Animation stripMiddle;
    static int fuelLimit;
    static int boostTimer;
    static long elapsedTime;
    static int eventFlags;
    static int fuelMax;
    static int cursorRow;
    static int cursorCol;
    static boolean frameLock;
    static Frame logoImage;
    static boolean grayscaleRequested;
    static int[] pixelBuffer;
    static byte[][] frameData;
    static Frame[][] frameSets;
    static int cooldown;
    static int lastBonusStep;
    static int bonusTimer;
    static int bossHealth;
    static int crashTimer;
    static int physicsStep;
    static boolean fieldReady;
    static int loadStage;
    static int enemyCount;
    static int bulletCount;
    static int cameraX;
    static int baseOffset;
    static int missCount;
    static int gameState;
    static int lastKey;
    static int lastAction;
    static byte fadeLevel;
    static boolean firstFrame;
    static boolean fastForward;
    static boolean keepBuffer;
    static boolean isLoaded;
    static int lastFrameDelta;
    static Frame backgroundImage;
    static Frame logo;
    static int[] slotCounts;
    static boolean animReady;
    static boolean[] unlockFlags;
    static boolean bannerDone;
    static int[] posX;
    static boolean isRunning;
    static boolean animationsLoaded;
    static int bestTime;
    static byte[] cellMap;
    static int bonusPoints;
    static int[] trackPoints;
    static int[] trackOffsets;
    static byte[] trackTypes;
    static int trackLength;
    static int trackSegment;
    static boolean trackLoaded;
    static byte[] roadFlags;
    static short[][][] sceneryData;
    static short[][] sceneryLayers;
    static int[] sceneryCounts;
    static int[][] laneOffsets;
    static byte[] laneTypes;
    static short[][] curveTable;
    static short[][] hillTable;
    static short[] roadLeft;
    static short[] roadRight;
    static short[] roadTop;
    static short[] roadBottom;
    static short[] roadScale;
    static short[] roadColor;
    static byte[] segmentFlags;
    static short[] segmentStarts;
    static short[] segmentEnds;
    static int[] segmentColors;
    static int horizonY;
    static int horizonX;
    static int roadWidth;
    static int roadCurve;
    static int roadHill;
    static int viewDepth;
    static int drawDistance;
    static int playerZ;
    static int playerLane;
    static int playerSpeed;
    static int[] carPositions;
    static Frame[] carImages;
    static Frame skyImage;
    static Frame groundImage;
    static int lapCount;
    static int lapTime;
    static int bestLap;
    static int raceTime;
    static int racePosition;
    static Frame[][] carFrames;
    static byte weatherType;
    static short[] sceneStarts;
    static int sceneIndex;
    static int sceneCount;
    static int sceneOffset;
    static Animation hudAnimation;
    static int shakeX;
    static int shakeY;
    static int shakeTimer;
    static boolean shaking;
    static int messageTimer;
    static boolean messageVisible;
    static byte[] saveData;
    static short saveVersion;
    static byte[] recordData;
    static byte[] settingsData;
    static short[] recordTimes;
    static byte[] recordFlags;
    static short[] highScores;
    static short[] bestLapTimes;
    static Sprite fontSprite;
    static int[] opponentX;
    static int[] opponentY;
    static int[] opponentZ;
    static int[] opponentSpeed;
    static int[] opponentLane;
    static int[] opponentTarget;
    static int[] opponentState;
    static int[] opponentTimer;
    static int[] opponentFrame;
    static int[] opponentType;
    static short[] opponentGrip;
    static short[] opponentAccel;
    static Animation[][] opponentAnimations;
    static short[] opponentBoost;
    static Animation[][] effectAnimations;
    static int opponentCount;
    static int[] particleX;
    static int[] particleY;
    static int[] particleSpeedX;
    static int[] particleSpeedY;
    static short[] particleLife;
    static short[] particleType;
    static int[] pickupX;
    static int[] pickupY;
    static int[] pickupType;
    static Animation pickupAnimation;
    static int pickupCount;
    static int[] menuItems;
    static int menuX;
    static int menuY;
    static int menuWidth;
    static int menuHeight;
    static int menuScroll;
    static int menuSelection;
    static byte[][] soundData;
    static Player midiPlayer;
    static int currentSound;
    static DataInputStream dataStream;
    static int[] resourceOffsets;
    static int bytesRead;
    static String dataName;
    static short[] sineTable;
    static int soundChannel;
    static Sprite bgLoader;
    static Sprite bgLoaderAlt;
    static int loadProgress;
    static int frameSkip;
    static int tickCount;
    /**
     * Each static final field here has no initializer on its declaration. The static block must
     * assign it exactly once, or the class fails to compile. final fixes only the array reference:
     * the elements can still be written.
     */
    static final int[] rowSpriteIds;
    static final int[] rowShadowIds;
    static int scrollX;
    static int scrollY;
    static int scrollBase;
    static int shiftTotal;
    static int shiftStart;
    static int shiftOrigin;
    static int repeatCount;
    static int menuItemHeight;
    static Pool pool;
    static int slotCount;
    static Animation[] slotSprites;
    static Animation[] slotIcons;
    static Animation[] slotFrames;
    static Animation[] slotShadows;
    static boolean[] buttonPressed;
    static int[] buttonTimers;
    static boolean buttonHeld;
    static int pressedButton;
    static final int[][] carStats;
    static final int[][] trackTimes;
    static final int[] stageLimits;
    static final int[] experienceLevels;
    static final int[] startRows;
    static final int[] bonusPartIndex;
    static final int[][] actorIndexTable;
    static final int[][] actorSlotTable;
    static final int[] playerSlotIndex;
    static final int[][] cityTimes;
    static final int[][] coastTimes;
    static final int[][] desertTimes;
    static final int[][] forestTimes;
    static final int[][] canyonTimes;
    static final int[][] snowTimes;
    static final int[][] nightTimes;
    static final int[][] rainTimes;
    static final int[][] stormTimes;
    static int[] carPrices;
    static int[] upgradeRates;
    static int bestSpeedSet;
    static int shopPage;
    static int shopRow;
    static int shopSelection;
    static int buyIndex;
    static int carCapacity;
    static int shopScroll;
    static int focusIndex;
    static boolean demoMode;
    static Animation[] spritePool;
    static byte[] inputBuffer;
    static final int[] speedLevels;
    static final int[] speedSteps;
    static int baseSpeed;
    static int quarterSpeed;
    static int[] lapSplits;
    static int splitIndex;
    static int splitCount;
    static int screenWidth;
    static int screenOffset;
    static Pool mediaLoader;
    static long pauseStart;
    static Label statusLabel;
    static boolean paused;
    static boolean resumed;
    static long[] splitTimes;
    static int fpsFrames;
    static int fpsValue;
    private static long startMillis;
    static long lastTickMillis;
    private static boolean timingReady;
    static int pendingState;
    static int previousState;
    static String pendingMessage;
    static int selectedCar;
    static int difficulty;
    static int[] trackUnlocks;
    static int[] lapSlots;
    static int[] finishSlots;
    static Animation[] cpuCars;
    static int[] gridRows;
    static int[] gridColumns;
    static int[][] startGrid;
    static int startGridCount;
    static int replayIndex;
    static int[][] replayFrames;
    static short[] ghostTrail;
    static int ghostIndex;
    static boolean ghostEnabled;
    static final int[] rankValues;
    static int rankIndex;
    static final int[][] gearRatios;
    static final int[][] gearSteps;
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
    static int[] colorPalette;
    static final int[] keyMapPrimary;
    static final int[] colorSteps;
    static final int[] keyMapSecondary;
    static int dragStartX;
    static int dragStartY;
    static int drawFlags;
    static int frameCounter;
    static int[] labelWidths;
    static int[] labelOffsets;
    static int[][] neighborTable;
    static byte[] achievementState;
    static int achievementFlags;
    static int animFrame;
    static long lastTime;
    static int lastSlot;
    static boolean slotChanged;
    static boolean carPending;
    static boolean autoMode;
    static int dialogCode;
    static int dialogResult;
    static int id;
    static int busyFlag;
    static int countdown;
    static int countdownStep;
    static byte musicLevel;
    static byte effectsLevel;
    static short saveSlot;
    static int hudWidth;
    static final int[] boxLeft;
    static final int[] boxTop;
    static final int[] boxRight;
    static final int[] boxBottom;
    static int orbitX;
    static int orbitY;
    static int pathX;
    static int pathY;
    static int bgX;
    static int bgY;
    static int[] starX;
    static int[] starY;
    static boolean fireRequested;
    static boolean fireHeld;
    static int bgVy;
    static int bg2X;
    static int bg2Y;
    static int bg2Vy;
    static int scrollPhase;
    static byte[] digitBuffer;
    static int columnIndex;
    static int levelIndex;
    static boolean dirtyFlag;
    static int dropDistance;
    static int gaugeMax;
    static int gaugeValue;
    static int gaugeTimer;
    static final int[] tierCycle;
    static final int[] tierFlags;
    static long lastRandomTime;
    static Random random;

    static {
        int[] flagInit = {0, 0, 1};
        frameSkip = 0;
        tickCount = 0;
        rowSpriteIds = new int[]{1, 3, 5, 7, 9, 11};
        rowShadowIds = new int[]{2, 4, 6, 8, 10, 12};
        scrollX = 0;
        scrollY = 0;
        scrollBase = 0;
        shiftTotal = 0;
        // shiftStart and shiftOrigin copy the value assigned to scrollBase just above. If
        // scrollBase gets a different starting value, keep that assignment above these two lines.
        shiftStart = scrollBase;
        shiftOrigin = scrollBase;
        repeatCount = 0;
        menuItemHeight = 15;
        pool = Pool.create(64, 0, 8);
        slotCount = 5;
        slotSprites = new Animation[5];
        // These sizes read slotCount, so slotCount must be assigned first. Otherwise it is still 0
        // and the arrays come out empty. slotSprites above uses a literal 5 instead, so it has to
        // be edited by hand if slotCount changes.
        slotIcons = new Animation[Game.slotCount];
        slotFrames = new Animation[Game.slotCount];
        slotShadows = new Animation[Game.slotCount];
        buttonPressed = new boolean[]{false, false, false, false};
        buttonTimers = new int[]{0, 0, 0, 0};
        buttonHeld = false;
        // Starts at -1 while all four buttonPressed entries are false. -1 cannot index
        // buttonTimers, so it never names button 0 by accident.
        pressedButton = -1;
        // Six rows of six values. hpMax, baseW, baseH, baseDelay, dropChances, the attr tables,
        // gearRatios and gearSteps also have six entries or rows, so an index valid in one is
        // valid in the others.
        carStats = new int[][]{{0, 140, 0, 3, 0, 100}, {0, 160, 50, 3, 0, 300}, {5, 180, 80, 3, 550, 400},
                {8, 200, 110, 4, 600, 600}, {10, 220, 145, 4, 750, 800}, {12, 240, 160, 4, 900, 1000}};
        // Fifteen rows, each with exactly nine columns, so one column index works for every row.
        trackTimes = new int[][]{{200, 0, 0, 290, 290, 0, 220, 230, 0}, {0, 0, 0, 0, 300, 320, 250, 0, 270},
                {220, 230, 0, 0, 0, 310, 0, 220, 260}, {0, 190, 290, 390, 0, 320, 0, 0, 850},
                {220, 0, 0, 0, 0, 0, 750, 0, 0}, {0, 0, 0, 0, 380, 0, 0, 800, 0}, {0, 0, 280, 300, 310, 0, 0, 0, 0},
                {0, 0, 280, 0, 320, 0, 0, 0, 0}, {0, 260, 240, 0, 0, 0, 0, 0, 0}, {0, 200, 0, 0, 0, 0, 0, 0, 0},
                {240, 320, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 300, 0, 330, 0, 0, 0}, {0, 0, 0, 0, 0, 450, 0, 0, 0},
                {0, 0, 230, 290, 0, 0, 0, 0, 0}, {300, 0, 0, 0, 0, 0, 0, 0, 0}};
        stageLimits = new int[]{20, 15, 25, 20, 30, 30, 40, 45, 50, 55, 55, 60};
        // Twenty thresholds in strictly ascending order, from 1 up to 34180. A search that stops
        // at the first value greater than a total relies on this order.
        experienceLevels = new int[]{1, 70, 230, 500, 900, 1450, 2170, 3070, 4160, 5460, 6990, 8760, 10780, 13070, 15620, 18470,
                21630, 25110, 28980, 34180};
        // startRows, bonusPartIndex and playerSlotIndex each have nine entries. This matches the
        // nine rows of actorIndexTable and actorSlotTable and the nine columns of each trackTimes
        // row.
        startRows = new int[]{0, 1, 1, 0, 2, 1, 2, 0, 1};
        bonusPartIndex = new int[]{1, 0, 0, 1, 2, 0, 2, 1, 0};
        // Rows 6 to 8 have only three real entries and are padded to width five with -1. Code
        // reading a row meets -1 after the last entry, and -1 is never a valid array index.
        // actorSlotTable below uses the same padding in the same places.
        actorIndexTable = new int[][]{{4, 0, 14, 2, 10}, {10, 2, 9, 3, 8}, {8, 6, 3, 7, 13}, {13, 0, 3, 6, 11}, {6, 1, 5, 0, 7},
                {3, 1, 12, 2, 11}, {1, 4, 0, -1, -1}, {0, 5, 2, -1, -1}, {1, 3, 2, -1, -1}};
        actorSlotTable = new int[][]{{3, 1, 2, 1, 1}, {4, 1, 2, 2, 3}, {2, 3, 3, 3, 2}, {2, 2, 3, 3, 2}, {4, 2, 4, 2, 3},
                {4, 3, 4, 3, 3}, {4, 3, 4, -1, -1}, {4, 3, 4, -1, -1}, {4, 3, 4, -1, -1}};
        playerSlotIndex = new int[]{2, 0, 2, 2, 2, 2, 1, 1, 1};
        // Each of these time tables has five rows of six values. Within a row the values never
        // rise from left to right, for example 79, 74, 69, 64, 60, 55.
        cityTimes = new int[][]{{79, 74, 69, 64, 60, 55}, {74, 69, 64, 60, 55, 50}, {94, 90, 84, 79, 74, 69},
                {84, 79, 74, 69, 64, 60}, {90, 84, 79, 74, 69, 64}};
        coastTimes = new int[][]{{101, 97, 91, 86, 81, 76}, {97, 91, 86, 81, 76, 71}, {81, 76, 71, 67, 62, 57},
                {86, 81, 76, 71, 67, 62}, {91, 86, 81, 76, 71, 67}};
        desertTimes = new int[][]{{104, 98, 93, 88, 83, 78}, {98, 93, 88, 83, 78, 73}, {108, 104, 98, 93, 88, 83},
                {88, 83, 78, 73, 69, 64}, {93, 88, 83, 78, 73, 69}};
        forestTimes = new int[][]{{100, 95, 90, 85, 80, 75}, {95, 90, 85, 80, 75, 70}, {115, 111, 105, 100, 95, 90},
                {105, 100, 95, 90, 85, 80}, {111, 105, 100, 95, 90, 85}};
        canyonTimes = new int[][]{{118, 112, 107, 102, 97, 92}, {112, 107, 102, 97, 92, 87}, {122, 118, 112, 107, 102, 97},
                {107, 102, 97, 92, 87, 82}, {102, 97, 92, 87, 82, 77}};
        snowTimes = new int[][]{{119, 114, 109, 104, 99, 94}, {114, 109, 104, 99, 94, 89}, {136, 132, 119, 114, 109, 104},
                {109, 104, 99, 94, 89, 84}, {132, 119, 114, 109, 104, 99}};
        // nightTimes, rainTimes and stormTimes start with identical values but are separate
        // arrays. Writing into one leaves the other two unchanged.
        nightTimes = new int[][]{{119, 114, 109, 104, 99, 94}, {136, 132, 119, 114, 109, 104}, {132, 119, 114, 109, 104, 99},
                {84, 79, 74, 69, 64, 60}, {90, 84, 79, 74, 69, 64}};
        rainTimes = new int[][]{{119, 114, 109, 104, 99, 94}, {136, 132, 119, 114, 109, 104}, {132, 119, 114, 109, 104, 99},
                {84, 79, 74, 69, 64, 60}, {90, 84, 79, 74, 69, 64}};
        stormTimes = new int[][]{{119, 114, 109, 104, 99, 94}, {136, 132, 119, 114, 109, 104}, {132, 119, 114, 109, 104, 99},
                {84, 79, 74, 69, 64, 60}, {90, 84, 79, 74, 69, 64}};
        // carPrices, upgradeRates and colorPalette are not final, unlike the nearby tables, so the
        // arrays themselves can be swapped out as well as their contents.
        carPrices = new int[]{10, 5, 50, 15, 15, 10, 40};
        upgradeRates = new int[]{25, 0, 0, 30, 0, 60, 0, 90, 0, 70, 30};
        bestSpeedSet = -1;
        shopPage = 0;
        shopRow = 0;
        shopSelection = -1;
        buyIndex = 0;
        carCapacity = 0;
        shopScroll = 0;
        focusIndex = 0;
        demoMode = false;
        spritePool = new Animation[32];
        inputBuffer = new byte[4];
        // speedLevels and speedSteps below both hold five entries in ascending order, so one index
        // selects a matching pair.
        speedLevels = new int[]{1024, 2560, 3072, 3584, 4096};
        int[] offsetsA = {0, -5, -10, -15, -20, 0, 10, 20, 30, 40, 0, 20, 40, 60, 80, 0, 20, 40, 60, 80, 0, 20, 40, 60, 80};
        int[] countsA = {3, 2, 5, 3, 6, 4, 3, 4, 5, 5, 6, 6, 3, 4, 5, 6, 6, 6, 3, 4, 5, 6, 6, 6};
        speedSteps = new int[]{24, 24, 36, 36, 48};
        // This chained assignment depends on speedLevels having been filled above. baseSpeed
        // becomes speedLevels[0] = 1024 and quarterSpeed becomes 1024 / 4 = 256. Moving this line
        // above the speedLevels assignment would throw a NullPointerException during class
        // initialization.
        quarterSpeed = (Game.baseSpeed = Game.speedLevels[0]) / 4;
        // lapSplits and splitTimes both hold 52 entries, so one split index is valid in both.
        lapSplits = new int[52];
        splitIndex = 0;
        splitCount = 0;
        screenWidth = 320;
        screenOffset = 0;
        int[] timesA = {8000, 4000, 2000};
        int[] scoresA = {5000, 10000, 25000};
        mediaLoader = Pool.create(0, 0, 8);
        int[] sizesC = {8, 6, 2, 6};
        pauseStart = 0L;
        statusLabel = null;
        paused = false;
        resumed = false;
        splitTimes = new long[52];
        fpsFrames = 0;
        fpsValue = 0;
        // This is taken when the class is first initialized, not when run() starts, so it also
        // counts any setup time before the loop.
        startMillis = System.currentTimeMillis();
        lastTickMillis = 0L;
        timingReady = false;
        pendingState = 0;
        previousState = -1;
        pendingMessage = null;
        selectedCar = -1;
        difficulty = 1;
        trackUnlocks = new int[28];
        // These start at -2, which differs from the -1 used elsewhere, so a test for -1 will not
        // match them.
        lapSlots = new int[]{-2, -2, -2, -2, -2, -2, -2};
        finishSlots = new int[]{-2, -2};
        cpuCars = new Animation[Game.slotCount];
        // With slotCount at 5, gridRows and gridColumns each hold 5 - 2 = 3 entries, while cpuCars
        // holds 5.
        gridRows = new int[Game.slotCount - 2];
        gridColumns = new int[Game.slotCount - 2];
        int[] dimsA = {5, 2};
        // Array.newInstance with dimensions {5, 2} builds the same shape as new int[5][2]. The
        // cast is needed because the call returns Object.
        startGrid = (int[][]) Array.newInstance(int.class, dimsA);
        startGridCount = 0;
        replayIndex = 0;
        replayFrames = new int[100][];
        ghostTrail = new short[64];
        ghostIndex = 0;
        ghostEnabled = false;
        // Sixteen values in strictly ascending order. rankIndex starts at -1, which is below index
        // 0.
        rankValues = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
        rankIndex = -1;
        gearRatios = new int[][]{{0, 70, 100, 170}, {0, 76, 105, 180}, {0, 85, 112, 200}, {0, 91, 125, 210}, {0, 98, 130, 230},
                {0, 105, 135, 240}};
        // The six rows hold the same numbers but are distinct arrays, so changing one row affects
        // no other.
        gearSteps = new int[][]{{0, 10, 20, 30, 40, 50, 60}, {0, 10, 20, 30, 40, 50, 60}, {0, 10, 20, 30, 40, 50, 60},
                {0, 10, 20, 30, 40, 50, 60}, {0, 10, 20, 30, 40, 50, 60}, {0, 10, 20, 30, 40, 50, 60}};
        dropChances = new int[]{60, 70, 40, 60, 30, 50};
        hpMax = new int[]{80, 190, 128, 128, 160, 180};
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
        keyMapPrimary = new int[]{0, 1, 2, 3, 4, 5, 0, 1, 2, 0, 4, 1, 1, 0, 1, 0, 0, 0};
        colorSteps = new int[]{0, 1, 2, 3, 4, 5, 5, 0, 1, 2, 4, 5, 1, 3, 1, 0, 0, 0};
        keyMapSecondary = new int[]{0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 2, 3, 0, 0, 0};
        dragStartX = 0;
        dragStartY = 0;
        drawFlags = 0;
        frameCounter = 0;
        labelWidths = new int[]{52, 56, 75, 52, 74, 56, 44, 55, 54, 53, 65, 57};
        // Twenty-seven entries, readable as nine groups of three in which the second value is
        // always -20 or -24.
        labelOffsets = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
                14, -20, 15};
        // Rows have different lengths, from two to five entries, so each row's own length has to
        // bound a loop over it.
        neighborTable = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        achievementState = new byte[23];
        achievementFlags = 0;
        animFrame = 0;
        lastTime = 0L;
        lastSlot = -1;
        slotChanged = false;
        carPending = false;
        autoMode = false;
        dialogCode = 0;
        dialogResult = 0;
        int[] xsA = {49, 119, 189, 49, 119, 189, 49, 119, 189};
        int[] ysA = {96, 96, 96, 171, 171, 171, 250, 250, 250};
        id = 0;
        busyFlag = 0;
        countdown = 0;
        countdownStep = 0;
        musicLevel = 1;
        effectsLevel = 1;
        saveSlot = 1;
        int[] thresholdsA = {0, 10000, 30000, 30000, 50000, 50000};
        int[] stepsA = {0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000,
                4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000};
        int[] colorsA = {10923183, 16711680, 14147953, 630737, 511322};
        hudWidth = 124;
        boxLeft = new int[]{52, 181, 176, 73, 74, 114};
        boxTop = new int[]{77, 61, 187, 182, 228, 122};
        boxRight = new int[]{52, 180, 177, 74, 64, 112};
        boxBottom = new int[]{54, 85, 160, 158, 254, 101};
        orbitX = 0;
        orbitY = 0;
        pathX = 0;
        pathY = 0;
        bgX = 0;
        bgY = 0;
        starX = new int[]{25, 440, 175, 86, 317};
        starY = new int[]{90, 110, 85, 93, 115};
        fireRequested = false;
        fireHeld = false;
        bgVy = 0;
        bg2X = 0;
        bg2Y = 0;
        bg2Vy = 0;
        scrollPhase = 0;
        byte[] fifteens = {15, 15, 15, 15, 15, 15, 15, 15, 15, 15};
        digitBuffer = new byte[6];
        byte[] weightsA = {4, 3, 5, 6, 6, 6, 4, 3, 5, 5, 6, 6, 2, 2, 3, 4, 5, 6, 2, 3, 5, 3, 6, 4};
        columnIndex = 0;
        levelIndex = 0;
        dirtyFlag = false;
        dropDistance = 0;
        // The gauge starts full: gaugeValue equals gaugeMax, both at 140.
        gaugeMax = 140;
        gaugeValue = 140;
        gaugeTimer = 0;
        // The values 1 to 4 repeat four times, giving 16 entries.
        tierCycle = new int[]{1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4};
        tierFlags = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        lastRandomTime = 0L;
        // The default constructor gives a different sequence on each run, so results cannot be
        // replayed from a fixed seed.
        random = new Random();
    }

    /**
     * Every field is static, so each construction replaces the shared currentFlags and keyPressed
     * arrays with new 15-byte arrays, and any earlier instance loses its input state.
     * changeState(1) runs before lastKey, lastAction and firstFrame are set. On the first
     * construction it therefore sees their class defaults: lastKey and lastAction are 0, not -1,
     * and firstFrame is false.
     */
    Game() {
        currentFlags = new byte[15];
        keyPressed = new byte[15];
        Game.changeState(1);
        lastKey = -1;
        lastAction = -1;
        firstFrame = true;
    }

}
