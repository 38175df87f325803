import com.alcatelonetouchx.CanvasPlus;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Nearly all state is static, so it is shared by every instance and outlives any one screen; field
 * initializers and the static block run once, in source order, when the class loads.
 */
public final class GameScreen extends CanvasPlus implements Runnable, PlayerListener {
   public static Sprite[] spriteTable;
   public static Sprite bgSprite;
   public static Sprite exitSprite;
   public static Sprite bossSprite;
   public static Sprite focusActor;
   public static Sprite attackUnit;
   public static Sprite menuSprite;
   public static Sprite bonusSprite;
   public static Sprite activeSprite;
   public static Sprite cursorSprite;
   public static Sprite defaultSprite;
   public static Sprite auxSprite;
   public static Sprite overlaySprite;
   public static int currentStage = 0;
   public static byte gameState;
   public static int stageProgress;
   public static boolean stageLoaded = false;
   public static Sprite[] sprites;
   public static Hero currentScreen = null;
   public static Sprite focusSprite = null;
   public static byte activeLayer = -1;
   public static int minTileX;
   public static int maxTileX;
   public static int minTileY;
   public static int maxTileY;
   public static int mapWidth;
   public static int lives;
   public static int[] charOffsets;
   public static int[] layerWidths;
   public static int[] layerOffsetX;
   public static int[] effectTimers;
   public static byte[][] frameData;
   public static int tileSize;
   public static int tileShift;
   public static short[][] boxData;
   public static byte[] frameIndices;
   public static byte[][] tileData;
   public static short[] angleTable;
   public static short[] frameIndexes;
   public static byte[] byteBuffer;
   public static byte[] animBytes;
   public static byte[][] animData;
   public static byte[] actorParams;
   public static short cameraX;
   public static short cameraY2;
   public static short entityCount;
   public static short focusPixelX;
   public static short[] menuOffsets = new short[4];
   /**
    * These capacities are only starting sizes; a Vector grows past them as elements are added.
    */
   public static Vector activeSprites = new Vector(24);
   public static Vector enemyList = new Vector(20);
   public static Vector effectList = new Vector(8);
   public static Sprite bonusScreen;
   public static Sprite baseUnit;
   public static short[] colStarts;
   public static short[] colOffsets;
   public static Sprite[][] spriteGrid;
   public static Sprite[] spriteList;
   public static short[] keyBuffer;
   public static short firstIndex = -1;
   public static boolean isPaused;
   public static int elapsedTicks;
   public static boolean frozen;
   public static Random random = new Random();
   public static byte currentState = 8;
   public static byte difficulty = 0;
   public static byte currentLevel2 = 0;
   public static DataBank[] dataBanks;
   public static DataBank activeSound = null;
   public static int[] levelScores;
   public static byte currentLevel3;
   public static int frameCounter = 0;
   public static Image backBuffer;
   public static Graphics backGraphics;
   public static boolean isGameOver = false;
   public static boolean soundEnabled = true;
   public static byte difficulty2 = 0;
   public static boolean bonusPending = false;
   public static byte fontSize = 2;
   public static boolean needsRedraw;
   public static Image backBuffer2;
   public static Graphics backBuffer3;
   public static int levelCount;
   public static short[] bonusValues;
   public static Image[] tileImages;
   public static DataBank[] audioClips;
   public static DataBank[] tileRenderers = new DataBank[2];
   /**
    * 64 is the starting capacity; the buffer grows when longer text is appended.
    */
   public static StringBuffer textBuffer = new StringBuffer(64);
   public static byte[] dataBytes;
   public static byte[] extStringData;
   public static short[] dataOffsets;
   public static short[] extStringOffsets;
   public static short[][] dataTable;
   public static int[] hitBoxSize = new int[2];
   public static byte[][][] compressedTiles;
   public static int bufferWidth;
   public static int bufferHeight;
   public static byte[][] tileAttributes;
   public static int dialogIndex = 0;
   public static Font hudFont = CanvasPlus.getFont(0, 0, 8);
   public static InputStream resourceStream;
   public static DataInputStream dataStream;
   public static long headerStampA;
   public static long headerStampB;
   public static int frameTime;
   public static int frameCounter2;
   public static long lastFpsTime;
   public static int chunkIndex;
   public static long freeMemoryKb;
   public static long pausedDuration;
   public static long freeMemoryKb2;
   public static int lastKey;
   public static byte blinkPhase;
   public static boolean autoStart;
   public static byte[] digitBuffer;
   public static int digitIndex;
   public static byte[] flags2;
   public static short[] menuItems;
   public static boolean cutscene;
   public static byte[][] resourceData;
   public static Image selectorImage;
   public static Image leftArrowImage;
   public static Image hudImage;
   public static int cursorIndex;
   public static String[] appProperties;
   /**
    * Blank final, so the static block must assign it exactly once.
    */
   public static final String[] propertyKeys;
   public static byte difficulty3;
   public static boolean debugMode;
   public static boolean demoMode2;
   public static long loadTimeMs;
   public static long stallTimeMs;
   public static long accumTimeMs;
   public static long allAiStat;
   public static long frameTimeMs;
   public static long actorDrawTime;
   public static long idleTimeMs;
   public static int cursorX;
   public static int cursorY;
   public static long gameTimeMs;
   public static long bestTimeMs;
   public static boolean forcedRefresh;
   public static int animTick2;
   public static int animStep2;
   public static int animFrame;
   public static int animEnd;
   public static int animTick;
   public static int comboCount;
   public static int killCount;
   public static int hintIndex;
   public static int blinkCounter;
   public static byte[][] levelParams;
   public static int flags;
   public static Image barImage;
   public static Graphics barGraphics;
   public static short activeIndex;
   public static boolean aggressive;
   public static boolean lockedInput;
   public static boolean isGameOver2;
   public static boolean alerted;
   public static boolean stageClear;
   public static boolean exitPending;
   public static byte difficultyLevel;
   public static byte alertTimer;
   public static short menuIndex;
   public static short submenuIndex;
   public static short hoverIndex;
   private static Sprite arrowOrigin;
   private static Sprite arrowSprite;
   private static Image cachedImage;
   public static Sprite bubbleSprite;
   public static int bossTimer;
   public static int bossPhase;
   public static byte leftAxis;
   public static byte popupKind;
   public static byte heldKey;
   public static byte cooldownTimer;
   public static boolean hasKeyFocus;
   public static int displayValue;
   public static int level;
   public static boolean canRecruit;
   public static boolean facingRight;
   public static short bonusX;
   public static short bonusY;
   public static int comboCount2;
   public static int hitCount;
   public static short[] queryBox;
   public static int pendingScreen;
   public Display display;
   public static long resumeTime;
   public static byte[][] layerBytes;
   public static byte[][] layerFlags;
   public static int gridColumns;
   public static int gridRows;
   public static byte[] cellStates;
   public static boolean[] visitedCells;
   public static boolean[] blockedCells;
   public static byte[] moveOrder;
   public static byte[] dirSearchCw;
   public static byte[] dirSearchCcw;
   public static byte[] dirSearchWideCw;
   public static byte[] dirSearchWideCcw;
   public static short pathStartX;
   public static short pathStartY;
   public static short pathEndX;
   public static short pathEndY;
   public static byte pathState;
   public static int scanX;
   public static int scanY;
   public static int scanWidth;
   public static int scanHeight;
   public static int scanStep;
   public static int scanCount;
   public static byte[][] imageData;
   public static byte[] pairBuffer;
   public static int attempts;
   public static int menuColumn;
   public static int cachedLayerId;
   public static int killCount2;
   public static boolean canContinue;
   private static int workX;
   private static int workY;
   private static int workWidth;
   private static int workHeight;
   private static int workColor;
   private static int workStep;
   private static int workCount;
   public static int activeMenu;
   public static int lastTouchY;
   public static boolean hasTarget;
   public static int[] counters;
   public static boolean showTargetInfo;
   public static int dragDeltaX;
   public static int dragDeltaY;
   public static short[] dragPathX;
   public static short[] dragPathY;
   public static byte[] dragFlags;
   public static int hitIndex;
   public static int[] buttonSlots;
   public static int[] hitDamage;
   public static int[] effectQueue;
   public static int comboTimer;
   public static int comboLevel;
   public static int bossPhaseIndex;
   public static int bossPathStep;
   /**
    * Blank final, assigned once in the static block.
    */
   public static final short[] bossPathTable;
   public static int frameCount;
   public static int lineStart;
   public static int lineEnd;
   public static int effectChannel;
   public static byte[] channelVolumes;
   private static int[] flakeDrift;
   private static int[] flakeY;
   private static int[] flakeBaseY;
   private static int[] flakeX;
   private static byte[] flakeType;
   private static int particleCount;
   private static boolean particlesActive;
   public static boolean vibrateEnabled;
   public static int flakeCount;
   public static int logoTick;
   public static int[] bandColors;
   public static int[] blockMap;
   public static int[] bandEdges;
   public static byte joystickState;
   public static short screenCenterX;
   public static short screenCenterY;
   public static boolean isDirty;
   public static int focusedEntity;
   public static int[][][] frameIds;
   public static String[][][] frameFileNames;
   public static short[][][] frameOffsets;
   public static int lastLevelIndex;
   public static boolean hasNetwork;
   public static Player[] audioPlayers;
   public static int currentSfxSlot;
   public static int currentMidiSlot;
   public static byte[][] midiData;
   public static int cachedLeft;
   public static int cachedRight;
   public static int cachedTop;
   public static int cachedBottom;
   public static Sprite[] layers;
   public static int fadeStep;
   public static int currentLevel;
   public static int deathCount;
   public static int animStep;
   public static int keyDownBits;
   public static int keyUpBits;
   /**
    * Blank final, assigned once in the static block.
    */
   public static final int[][] comboSequences;
   public static int heldKeys;
   public static int pendingEvent;
   public static short[] energyValues;
   public static int[] energyTimers;
   public static short[] energyCosts;
   public static boolean energyRefilled;
   public static short[][][] collisionShapes;
   public static short[][] mapData;
   public static int idleTicks;
   public static boolean layerVisible;
   public static Sprite[] layerSprites;
   public static int[] hudValues;
   public static int frameTick;
   public static int menuCursor;
   public static boolean hasSavedRecord;
   public static Image backBuffer4;
   public static Graphics backGraphics2;
   public static int offscreenWidth;
   public static Image backBuffer5;
   public static Graphics bufferGraphics;
   public static boolean bossDefeated;
   public static int inputLock;
   public static int bestScore;
   public static boolean demoMode;
   public static boolean flagAlpha;
   public static boolean flagBeta;
   public static byte inputMode;

   // Loads both data banks from the "/f" resource on first call; later calls release bank data instead.
   public static final void loadGameData() {
      try {
         if (dataBanks != null) {
            DataBank.release(2);
            System.gc();
         } else {
            // The array is assigned before any reading, so if a load throws, dataBanks stays
            // non-null and the next call takes the release branch instead of loading again.
            dataBanks = new DataBank[2];
            dataBanks[0] = new DataBank();
            dataBanks[1] = new DataBank();
            // "/f".getClass() is String.class, and the leading slash makes the lookup start at the
            // classpath root, so the class used for the lookup does not change which resource is
            // found.
            DataInputStream stream = new DataInputStream("/f".getClass().getResourceAsStream("/f"));
            // Both banks read in turn from one stream, so bank 0 must load before bank 1; swapping
            // them would hand each bank the other's bytes.
            dataBanks[0].load(stream);
            dataBanks[0].init(2);
            dataBanks[1].load(stream);
            dataBanks[1].init(2);
            stream.close();
            DataBank.schedule(2, 60);
         }
      } catch (Exception e) {
      }

   }

   public GameScreen() {
      // Set before any drawing so the canvas size used later is the full-screen size.
      this.setFullScreenMode(true);
      // Four buffers of 4, 16, 64 and 256 bytes.
      imageData = new byte[4][];
      int size = 4;

      for(int index = 0; index < 4; ++index) {
         imageData[index] = new byte[size];
         // A shift by two multiplies by four; size ends at 1024 after the last pass but is not
         // stored.
         size <<= 2;
      }

   }

   static {
      CanvasPlus.getFont(0, 1, 16);
      CanvasPlus.getFont(0, 1, 0);
      frameTime = 0;
      frameCounter2 = 0;
      // Starts at class-load time, so the first interval measured from it includes any start-up
      // delay.
      lastFpsTime = System.currentTimeMillis();
      chunkIndex = 0;
      freeMemoryKb = 0L;
      pausedDuration = 0L;
      // Holds the total heap size, not free memory, shifted right by 10 to turn bytes into
      // kilobytes, e.g. 2,097,152 bytes becomes 2048.
      freeMemoryKb2 = Runtime.getRuntime().totalMemory() >> 10;
      digitBuffer = new byte[400];
      digitIndex = 0;
      flags2 = new byte[2];
      menuItems = new short[2];
      int[] colorTable = new int[]{16711680, 16777215, 65280, 16776960};
      cutscene = false;
      // Has the same length as propertyKeys below.
      appProperties = new String[4];
      propertyKeys = new String[]{"URL-SCDA", "URL-ASP3", "URL-BBRK", "URL-OPERATOR"};
      difficulty3 = 2;
      debugMode = false;
      demoMode2 = false;
      loadTimeMs = 0L;
      stallTimeMs = 0L;
      accumTimeMs = 0L;
      allAiStat = 0L;
      frameTimeMs = 0L;
      actorDrawTime = 0L;
      idleTimeMs = 0L;
      cursorX = 0;
      cursorY = 0;
      gameTimeMs = 0L;
      bestTimeMs = 0L;
      forcedRefresh = false;
      // Eleven rows of three values; the last four rows are identical, so any lookup by row has to
      // stay below 11.
      levelParams = new byte[][]{{22, 30, 0}, {22, 40, 30}, {22, 50, 30}, {23, 10, 30}, {23, 20, 30}, {23, 30, 30}, {23, 40, 30}, {23, 50, 30}, {23, 50, 30}, {23, 50, 30}, {23, 50, 30}};
      flags = 0;
      activeIndex = -1;
      aggressive = false;
      lockedInput = false;
      isGameOver2 = false;
      alerted = false;
      stageClear = false;
      exitPending = false;
      difficultyLevel = 1;
      alertTimer = 25;
      menuIndex = 0;
      submenuIndex = 0;
      hoverIndex = -1;
      arrowOrigin = null;
      arrowSprite = null;
      cachedImage = null;
      bubbleSprite = null;
      bossTimer = 0;
      bossPhase = 0;
      leftAxis = -1;
      popupKind = -1;
      heldKey = -1;
      cooldownTimer = -1;
      hasKeyFocus = false;
      displayValue = 0;
      level = 0;
      canRecruit = false;
      facingRight = false;
      bonusX = 0;
      bonusY = 0;
      comboCount2 = 0;
      hitCount = 0;
      queryBox = new short[4];
      pendingScreen = -1;
      dirSearchCw = new byte[]{0, 1, 7, 2, 6, 3, 5};
      dirSearchCcw = new byte[]{0, 7, 1, 6, 2, 5, 3};
      dirSearchWideCw = new byte[]{0, 1, 2, 7, 6, 3, 5};
      dirSearchWideCcw = new byte[]{0, 7, 6, 1, 2, 5, 3};
      pairBuffer = new byte[2];
      attempts = 0;
      menuColumn = 1;
      cachedLayerId = -1;
      killCount2 = -1;
      canContinue = false;
      activeMenu = -1;
      lastTouchY = -1;
      hasTarget = false;
      // Twenty-five counters; an index of 25 or more throws.
      counters = new int[25];
      showTargetInfo = true;
      dragDeltaX = 0;
      dragDeltaY = 0;
      dragPathX = new short[8];
      dragPathY = new short[8];
      dragFlags = new byte[8];
      hitIndex = -1;
      // buttonSlots, hitDamage and effectQueue all have 31 entries; keep their lengths equal if
      // one index is used across them.
      buttonSlots = new int[31];
      hitDamage = new int[31];
      effectQueue = new int[31];
      bossPhaseIndex = 0;
      bossPathStep = 0;
      bossPathTable = new short[]{37, 67, 2, 30, 54, 39, 50, 1, 86, 26, 118, 34, 100, 0, 118, 0, 118, 34, 175, 8, 133, 60, 175, 81, 143, 94, 172, 126, 124, 122, 124, 174, 93, 135, 71, 173, 61, 127, 4, 153, 40, 100, 37, 67, 0, 93, 0, 81, 37, 67};
      frameCount = 1;
      lineStart = 0;
      lineEnd = 0;
      effectChannel = 0;
      channelVolumes = new byte[12];
      // The five flake arrays all hold 120 entries, while flakeCount starts at 20; any count used
      // to index them must stay at or below 120.
      flakeDrift = new int[120];
      flakeY = new int[120];
      flakeBaseY = new int[120];
      flakeX = new int[120];
      flakeType = new byte[120];
      particlesActive = false;
      vibrateEnabled = true;
      flakeCount = 20;
      logoTick = -1;
      bandColors = new int[]{3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
      bandEdges = new int[2];
      joystickState = -1;
      isDirty = false;
      focusedEntity = -1;
      // -2 matches neither -1 nor any non-negative index, so the first comparison against either
      // always finds a difference.
      lastLevelIndex = -2;
      hasNetwork = false;
      currentSfxSlot = -1;
      currentMidiSlot = -1;
      // Ten layer slots; every entry starts null.
      layers = new Sprite[10];
      currentLevel = 0;
      deathCount = 0;
      animStep = 0;
      keyDownBits = 0;
      keyUpBits = 0;
      // Rows have different lengths (7, 7, 7, 6, 8, 8) and each starts with 1, so code walking a
      // row must use that row's own length.
      comboSequences = new int[][]{{1, 256, 1024, 128, 1024, 1024, 128}, {1, 2048, 2048, 1024, 4096, 128, 64}, {1, 64, 64, 256, 2048, 2048, 1024}, {1, 65, 65, 4098, 4098, 260}, {1, 1024, 256, 64, 4096, 4096, 256, 1024}, {1, 64, 64, 64, 16, 16, 1024, 256}};
      pendingEvent = 0;
      // energyValues, energyTimers and energyCosts have different lengths (17, 9, 4) and cannot
      // share one index range.
      energyValues = new short[17];
      energyTimers = new int[9];
      energyCosts = new short[4];
      energyRefilled = false;
      idleTicks = -1;
      layerVisible = true;
      int[] countTable = new int[]{0, 4, 4, 4, 6, 6, 6, 6, 4, 4, 4, 4, 4, 4, 5, 1, 6, 2, 5, 1, 1, 1, 1, 9, 4, 8, 6, 4, 4, 9, 6, 11, 4, 5, 4, 9};
      hudValues = new int[11];
      menuCursor = -1;
      hasSavedRecord = true;
      backBuffer4 = null;
      inputLock = 0;
      bestScore = 0;
      demoMode = true;
      flagAlpha = false;
      flagBeta = false;
      inputMode = 0;
   }
}
