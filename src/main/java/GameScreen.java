import com.alcatelonetouchx.CanvasPlus;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static, so it is shared by every instance and outlives any one screen; field
 * initializers and the static block run once, in source order, when the class loads.
 */
public final class GameScreen extends CanvasPlus implements Runnable, PlayerListener {
   public static Sprite[] spriteTable;
   public static Sprite bgSprite;
   public static Sprite heroBodySprite;
   public static Sprite particleSprite;
   public static Sprite focusActor;
   public static Sprite iconSprite;
   public static Sprite menuSprite;
   public static Sprite peekRoom;
   public static Sprite peekNextRoom;
   public static Sprite peekDoor;
   public static Sprite defaultSprite;
   public static Sprite cameraTarget;
   public static Sprite overlaySprite;
   public static int playTick = 0;
   public static byte gameState;
   public static int stageProgress;
   public static boolean stateEntered = false;
   public static Sprite[] sprites;
   public static Hero recruitableHero = null;
   public static Sprite activeHint = null;
   public static byte activeLayer = -1;
   public static int minTileX;
   public static int maxTileX;
   public static int minTileY;
   public static int maxTileY;
   public static int mapWidth;
   public static int mapHeight;
   public static int[] layerWidths;
   public static int[] layerHeights;
   public static int[] layerOffsetX;
   public static int[] layerOffsetY;
   public static byte[][] tileFlags;
   public static int tileSize;
   public static int tileShift;
   public static short[][] boxData;
   public static byte[] regionEdgeCounts;
   public static byte[][] regionEdges;
   public static short[] edgeX;
   public static short[] edgeY;
   public static byte[] edgeRegionA;
   public static byte[] edgeRegionB;
   public static byte[][] waypointPaths;
   public static byte[] actorParams;
   public static short cameraX;
   public static short cameraY;
   public static short maxCameraX;
   public static short maxCameraY;
   public static short[] viewBox = new short[4];
   /**
    * These capacities are only starting sizes; a Vector grows past them as elements are added.
    */
   public static Vector activeSprites = new Vector(24);
   public static Vector roomList = new Vector(20);
   public static Vector objectiveList = new Vector(8);
   public static Sprite currentObjective;
   public static Sprite firstObjective;
   public static short[] colStarts;
   public static short[] rowStarts;
   /**
    * spriteGrid[row][col] heads a chain linked through nextInCell. rowStarts holds each row's
    * top y and colStarts each column's left x.
    */
   public static Sprite[][] spriteGrid;
   public static Sprite[] spriteList;
   /**
    * drawNext[i] is the spriteList index drawn after spriteList[i], or -1 at the end.
    */
   public static short[] drawNext;
   /**
    * Head index of the draw chain in spriteList, or -1 when nothing is drawable.
    */
   public static short firstIndex = -1;
   public static boolean objectiveCheckPending;
   public static int missionStatus;
   public static boolean frozen;
   public static Random random = new Random();
   public static byte currentState = 8;
   public static byte introPage = 0;
   public static byte previousState = 0;
   public static DataBank[] fontBanks;
   public static DataBank logoBank = null;
   public static int[] levelScores;
   public static byte levelIndex;
   public static int frameCounter = 0;
   public static Image stripImage;
   public static Graphics stripGraphics;
   public static boolean isHidden = false;
   public static boolean keepRunning = true;
   public static byte maxUnlockedLevel = 0;
   public static boolean bonusPending = false;
   public static byte unlockNoticesShown = 2;
   public static boolean needsRedraw;
   public static Image tileBuffer;
   public static Graphics tileBufferGraphics;
   public static int levelCount;
   public static short[] bonusValues;
   public static Image[] spriteImages;
   public static DataBank[] spriteBanks;
   public static DataBank[] tileRenderers = new DataBank[2];
   /**
    * 64 is the starting capacity; the buffer grows when longer text is appended.
    */
   public static StringBuffer textBuffer = new StringBuffer(64);
   public static byte[] stringData;
   public static byte[] extStringData;
   public static short[] stringOffsets;
   public static short[] extStringOffsets;
   public static short[][] spriteTemplates;
   public static int[] hitBoxSize = new int[2];
   public static byte[][][] compressedTiles;
   public static int bufferWidth;
   public static int bufferHeight;
   public static byte[][] tileAttributes;
   public static int loadPercent = 0;
   public static Font hudFont = CanvasPlus.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static InputStream resourceStream;
   public static DataInputStream dataStream;
   public static long imageEntryMask;
   public static long spriteEntryMask;
   public static int loadEntryCount;
   public static int fpsFrames;
   public static long lastFpsTime;
   public static int fps;
   public static long freeMemoryKb;
   public static long shownFreeMemoryKb;
   public static long totalMemoryKb;
   public static int lastKey;
   public static byte blinkPhase;
   public static boolean panelRedrawPending;
   public static byte[] digitBuffer;
   public static int digitIndex;
   public static byte[] messageTimers;
   public static short[] messageIds;
   public static boolean messagePosted;
   public static byte[][] resourceData;
   public static Image slotImage;
   public static Image leftArrowImage;
   public static Image rightArrowImage;
   public static int cursorIndex;
   public static String[] appProperties;
   /**
    * Blank final, so the static block must assign it exactly once.
    */
   public static final String[] propertyKeys;
   public static byte difficulty;
   public static boolean debugMode;
   public static boolean showFps;
   public static long teamAiTimeMs;
   public static long enemyAiTimeMs;
   public static long accumTimeMs;
   public static long allAiStat;
   public static long mapDrawTimeMs;
   public static long actorDrawTime;
   public static long otherDrawTimeMs;
   public static int actorDrawCount;
   public static int moduleDrawCount;
   public static long menuLoadTimeMs;
   public static long levelLoadTimeMs;
   public static boolean forcedRefresh;
   public static int typedLineTick;
   public static int typedLineChars;
   public static int typedLineId;
   public static int typedLineEnd;
   public static int waveTextId;
   public static int clockHours;
   public static int clockMinutes;
   public static int clockSeconds;
   public static int clockFrames;
   public static byte[][] startClocks;
   public static int countdownElapsed;
   public static Image barImage;
   public static Graphics barGraphics;
   public static short activeIndex;
   public static boolean sniperMode;
   public static boolean lockedInput;
   public static boolean viewHeld;
   public static boolean hostileNearCursor;
   public static boolean bubbleShown;
   public static boolean exitPending;
   public static byte difficultyLevel;
   public static byte alertTimer;
   public static short hitOffsetX;
   public static short hitOffsetY;
   public static short steadyAim;
   private static Sprite arrowOrigin;
   private static Sprite arrowSprite;
   private static Image cachedImage;
   public static Sprite bubbleSprite;
   public static int scopeX;
   public static int scopeY;
   public static byte recoilTick;
   public static byte popupKind;
   public static byte teamWaveTime;
   public static byte cooldownTimer;
   public static boolean countdownActive;
   public static int bonusScore;
   public static int civilianHits;
   public static boolean canRecruit;
   public static boolean bonusMission;
   public static short bonusX;
   public static short bonusY;
   public static int shotHitCount;
   public static int hitCount;
   public static short[] queryBox;
   public static int pendingSound;
   public Display display;
   public static long lastFrameTime;
   public static byte[][] regionFirstEdge;
   public static byte[][] regionHops;
   public static int regionQueueTail;
   public static int regionQueueHead;
   public static byte[] regionQueue;
   public static boolean[] regionQueued;
   public static boolean[] regionReached;
   public static byte[] searchQueue;
   public static byte[] dirSearchCw;
   public static byte[] dirSearchCcw;
   public static byte[] dirSearchWideCw;
   public static byte[] dirSearchWideCcw;
   public static short pathStartRow;
   public static short pathStartCol;
   public static short pathEndRow;
   public static short pathEndCol;
   public static byte stepDirection;
   public static int scanX;
   public static int scanY;
   public static int scanWidth;
   public static int scanHeight;
   public static int scanStep;
   public static int scanCount;
   public static byte[][] detourLevels;
   public static byte[] pairBuffer;
   public static int attempts;
   public static int boxGrowStep;
   public static int cachedLayerId;
   public static int timeLimit;
   public static boolean campaignComplete;
   private static int panDeltaX;
   private static int panDeltaY;
   private static int panRemainingX;
   private static int panRemainingY;
   private static int panStepX;
   private static int panStepY;
   private static int panFrames;
   public static int hintTextId;
   public static int hintArrow;
   public static boolean hasTarget;
   public static int[] counters;
   public static boolean showTargetInfo;
   public static int cameraPathLength;
   public static int cameraPathIndex;
   public static short[] cameraPathX;
   public static short[] cameraPathY;
   public static byte[] cameraPathFlags;
   public static int pathWaitTicks;
   public static int[] impactSlots;
   public static int[] tracerSlots;
   public static int[] effectQueue;
   public static int viewOffsetX;
   public static int viewOffsetY;
   public static int scanLineY;
   public static int scanLineTicks;
   /**
    * Blank final, assigned once in the static block.
    */
   public static final short[] flashShape;
   public static int frameCount;
   public static int revealLimit;
   public static int revealEnd;
   public static int revealLineStart;
   /**
    * This array also serves as appendNumber's 12-byte digit scratch area.
    */
   public static byte[] numberScratch;
   private static int[] streakX;
   private static int[] flakeY;
   private static int[] flakeBaseY;
   private static int[] flakeX;
   private static byte[] flakeType;
   private static int particleCount;
   private static boolean particlesActive;
   public static boolean snowMoving;
   public static int flakeCount;
   public static int logoTick;
   public static int[] bandColors;
   public static int[] traceEnd;
   /**
    * Pairs of edge insets; the array is non-null only from logoTick 10 until the transition ends.
    */
   public static int[] bandEdges;
   public static byte nextLayer;
   public static short arrivalX;
   public static short arrivalY;
   public static boolean partyParked;
   public static int arrivalSprite;
   public static int[][][] trackPalettes;
   public static String[][][] trackFiles;
   public static short[][][] frameOffsets;
   public static int lastStripText;
   public static boolean soundOn;
   public static Player[] audioPlayers;
   public static int currentSfxSlot;
   public static int currentMidiSlot;
   public static byte[][] midiData;
   public static int cachedLeft;
   public static int cachedRight;
   public static int cachedTop;
   public static int cachedBottom;
   public static Sprite[] layers;
   /**
    * Number of entries in layers filled by the last buildDrawList.
    */
   public static int layerCount;
   public static int civiliansLost;
   public static int deathCount;
   public static int keyBits;
   public static int keyDownBits;
   public static int keyUpBits;
   /**
    * Blank final, assigned once in the static block.
    */
   public static final int[][] comboSequences;
   public static int cheatFlags;
   public static int reloadCount;
   public static short[] checkpointValues;
   public static int[] checkpointHud;
   public static short[] checkpointSlots;
   public static boolean checkpointSaved;
   public static short[][][] cutsceneScripts;
   public static short[][] cutscenePaths;
   public static int cutsceneTick;
   public static boolean cutsceneDone;
   public static Sprite[] layerSprites;
   public static int[] hudValues;
   public static int frameTick;
   public static int blockIndex;
   public static int menuCursor;
   public static boolean hasSavedRecord;
   public static Image slotBackground;
   public static Graphics slotBackgroundGraphics;
   public static int textScroll;
   public static Image previewImage;
   public static Graphics previewGraphics;
   public static boolean previewRunning;
   public static int inputLock;
   public static int bestScore;
   public static boolean demoMode;
   public static boolean continueUnlocked;
   public static boolean bonusUnlocked;
   public static byte difficultyChoices;
   public static int waveCount;
   public static int escapedCount;
   public static int penalty;
   public static int reward;
   public static int cursorLimitY;

   // Loads both data banks from the "/f" resource on first call; later calls release bank data instead.
   public static final void loadGameData() {
      try {
         if (fontBanks != null) {
            DataBank.release(2);
            System.gc();
         } else {
            // The array is assigned before any reading, so if a load throws, fontBanks stays
            // non-null and the next call takes the release branch instead of loading again.
            fontBanks = new DataBank[2];
            fontBanks[0] = new DataBank();
            fontBanks[1] = new DataBank();
            // "/f".getClass() is String.class, and the leading slash makes the lookup start at the
            // classpath root, so the class used for the lookup does not change which resource is
            // found.
            DataInputStream stream = new DataInputStream("/f".getClass().getResourceAsStream("/f"));
            // Both banks read in turn from one stream, so bank 0 must load before bank 1; swapping
            // them would hand each bank the other's bytes.
            fontBanks[0].load(stream);
            fontBanks[0].prepare(2);
            fontBanks[1].load(stream);
            fontBanks[1].prepare(2);
            stream.close();
            DataBank.setLevel(2, 60);
         }
      } catch (Exception e) {
      }

   }

   public GameScreen() {
      // Set before any drawing so the canvas size used later is the full-screen size.
      this.setFullScreenMode(true);
      // Four buffers of 4, 16, 64 and 256 bytes.
      detourLevels = new byte[4][];
      int size = 4;

      for(int index = 0; index < 4; ++index) {
         detourLevels[index] = new byte[size];
         // A shift by two multiplies by four; size ends at 1024 after the last pass but is not
         // stored.
         size <<= 2;
      }

   }

   static {
      CanvasPlus.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
      CanvasPlus.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      loadEntryCount = 0;
      fpsFrames = 0;
      // Starts at class-load time, so the first interval measured from it includes any start-up
      // delay.
      lastFpsTime = System.currentTimeMillis();
      fps = 0;
      freeMemoryKb = 0L;
      shownFreeMemoryKb = 0L;
      // Holds the total heap size, not free memory, shifted right by 10 to turn bytes into
      // kilobytes, e.g. 2,097,152 bytes becomes 2048.
      totalMemoryKb = Runtime.getRuntime().totalMemory() >> 10;
      digitBuffer = new byte[400];
      digitIndex = 0;
      messageTimers = new byte[2];
      messageIds = new short[2];
      int[] colorTable = new int[]{16711680, 16777215, 65280, 16776960};
      messagePosted = false;
      // Has the same length as propertyKeys below.
      appProperties = new String[4];
      propertyKeys = new String[]{"URL-SCDA", "URL-ASP3", "URL-BBRK", "URL-OPERATOR"};
      difficulty = 2;
      debugMode = false;
      showFps = false;
      teamAiTimeMs = 0L;
      enemyAiTimeMs = 0L;
      accumTimeMs = 0L;
      allAiStat = 0L;
      mapDrawTimeMs = 0L;
      actorDrawTime = 0L;
      otherDrawTimeMs = 0L;
      actorDrawCount = 0;
      moduleDrawCount = 0;
      menuLoadTimeMs = 0L;
      levelLoadTimeMs = 0L;
      forcedRefresh = false;
      // Eleven rows of three values; the last four rows are identical, so any lookup by row has to
      // stay below 11.
      startClocks = new byte[][]{{22, 30, 0}, {22, 40, 30}, {22, 50, 30}, {23, 10, 30}, {23, 20, 30}, {23, 30, 30}, {23, 40, 30}, {23, 50, 30}, {23, 50, 30}, {23, 50, 30}, {23, 50, 30}};
      countdownElapsed = 0;
      activeIndex = -1;
      sniperMode = false;
      lockedInput = false;
      viewHeld = false;
      hostileNearCursor = false;
      bubbleShown = false;
      exitPending = false;
      difficultyLevel = 1;
      alertTimer = 25;
      hitOffsetX = 0;
      hitOffsetY = 0;
      steadyAim = -1;
      arrowOrigin = null;
      arrowSprite = null;
      cachedImage = null;
      bubbleSprite = null;
      scopeX = 0;
      scopeY = 0;
      recoilTick = -1;
      popupKind = -1;
      teamWaveTime = -1;
      cooldownTimer = -1;
      countdownActive = false;
      bonusScore = 0;
      civilianHits = 0;
      canRecruit = false;
      bonusMission = false;
      bonusX = 0;
      bonusY = 0;
      shotHitCount = 0;
      hitCount = 0;
      queryBox = new short[4];
      pendingSound = -1;
      dirSearchCw = new byte[]{0, 1, 7, 2, 6, 3, 5};
      dirSearchCcw = new byte[]{0, 7, 1, 6, 2, 5, 3};
      dirSearchWideCw = new byte[]{0, 1, 2, 7, 6, 3, 5};
      dirSearchWideCcw = new byte[]{0, 7, 6, 1, 2, 5, 3};
      pairBuffer = new byte[2];
      attempts = 0;
      boxGrowStep = 1;
      cachedLayerId = -1;
      timeLimit = -1;
      campaignComplete = false;
      hintTextId = -1;
      hintArrow = -1;
      hasTarget = false;
      // Twenty-five counters; an index of 25 or more throws.
      counters = new int[25];
      showTargetInfo = true;
      cameraPathLength = 0;
      cameraPathIndex = 0;
      cameraPathX = new short[8];
      cameraPathY = new short[8];
      cameraPathFlags = new byte[8];
      pathWaitTicks = -1;
      // impactSlots, tracerSlots and effectQueue all have 31 entries; keep their lengths equal if
      // one index is used across them.
      impactSlots = new int[31];
      tracerSlots = new int[31];
      effectQueue = new int[31];
      scanLineY = 0;
      scanLineTicks = 0;
      flashShape = new short[]{37, 67, 2, 30, 54, 39, 50, 1, 86, 26, 118, 34, 100, 0, 118, 0, 118, 34, 175, 8, 133, 60, 175, 81, 143, 94, 172, 126, 124, 122, 124, 174, 93, 135, 71, 173, 61, 127, 4, 153, 40, 100, 37, 67, 0, 93, 0, 81, 37, 67};
      frameCount = 1;
      revealLimit = 0;
      revealEnd = 0;
      revealLineStart = 0;
      numberScratch = new byte[12];
      // The five flake arrays all hold 120 entries, while flakeCount starts at 20; any count used
      // to index them must stay at or below 120.
      streakX = new int[120];
      flakeY = new int[120];
      flakeBaseY = new int[120];
      flakeX = new int[120];
      flakeType = new byte[120];
      particlesActive = false;
      snowMoving = true;
      flakeCount = 20;
      logoTick = -1;
      bandColors = new int[]{3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
      traceEnd = new int[2];
      bandEdges = new int[2];
      nextLayer = -1;
      partyParked = false;
      arrivalSprite = -1;
      // -2 matches neither -1 nor any non-negative index, so the first comparison against either
      // always finds a difference.
      lastStripText = -2;
      soundOn = false;
      currentSfxSlot = -1;
      currentMidiSlot = -1;
      // Ten layer slots; every entry starts null.
      layers = new Sprite[10];
      civiliansLost = 0;
      deathCount = 0;
      keyBits = 0;
      keyDownBits = 0;
      keyUpBits = 0;
      // Rows have different lengths (7, 7, 7, 6, 8, 8) and each starts with 1, so code walking a
      // row must use that row's own length.
      comboSequences = new int[][]{{1, 256, 1024, 128, 1024, 1024, 128}, {1, 2048, 2048, 1024, 4096, 128, 64}, {1, 64, 64, 256, 2048, 2048, 1024}, {1, 65, 65, 4098, 4098, 260}, {1, 1024, 256, 64, 4096, 4096, 256, 1024}, {1, 64, 64, 64, 16, 16, 1024, 256}};
      reloadCount = 0;
      // checkpointValues, checkpointHud and checkpointSlots have different lengths (17, 9, 4) and cannot
      // share one index range.
      checkpointValues = new short[17];
      checkpointHud = new int[9];
      checkpointSlots = new short[4];
      checkpointSaved = false;
      cutsceneTick = -1;
      cutsceneDone = true;
      int[] countTable = new int[]{0, 4, 4, 4, 6, 6, 6, 6, 4, 4, 4, 4, 4, 4, 5, 1, 6, 2, 5, 1, 1, 1, 1, 9, 4, 8, 6, 4, 4, 9, 6, 11, 4, 5, 4, 9};
      hudValues = new int[11];
      menuCursor = -1;
      hasSavedRecord = true;
      slotBackground = null;
      inputLock = 0;
      bestScore = 0;
      demoMode = true;
      continueUnlocked = false;
      bonusUnlocked = false;
      difficultyChoices = 0;
   }

    public final void paint(Graphics g) {
        switch (currentState) {
            case 0:
                render(g);
                break;
            case 2:
                drawMainMenu(g);
                break;
            case 6:
                fillBlack(g, 0, 0, 176, 220);
                break;
            case 8:
                if (!drawStageTransition(g)) {
                    fillScreen(g, 0x0, false);
                    System.out.println("Start Paint LOGO !");
                    // logoBank is non-null only between the load at logoTick -1 and the release
                    // at logoTick 21, so painting state 8 before or after that window skips the
                    // logo.
                    if (logoBank != null)
                        logoBank.draw(g, 0, 18, 92, 0);
                }
                break;
            case 9:
                drawLoadingBar(g);
                break;
            case 10:
                drawSpriteAt(g, 88, 110, 1, 0, 0, 0);
                drawProgressBar(g, 38, 180, 100, 10, loadPercent, 3431020, 9290478);
                break;
            case 11:
                drawSpriteAt(g, 88, 110, 1, 0, 0, 0);
                drawProgressBar(g, 38, 180, 100, 10, loadPercent, 3431020, 9290478);
                break;
            case 12:
                drawSlots(g);
                break;
            case 15:
                fillBlack(g, 0, 0, 176, 220);
                if (introPage == 0) {
                    drawEntity(g, 88, 80, 0, 0, 0);
                    drawWrappedText(g, 1054, 0, 18, 95, 140, 100, 16, Graphics.TOP | Graphics.HCENTER, 32, 0, -1);
                    break;
                }
                // For introPage 1–3 the id is 1050 + introPage, so introPage 2 gives 1052.
                // introPage 0 uses 1054 instead.
                drawWrappedText(g, 1050 + 1 + introPage - 1, 0, 13, 28, 150, 160, 16, Graphics.TOP | Graphics.HCENTER, 32, 0, -1);
                break;
            case 16:
                fillBlack(g, 0, 0, 176, 220);
                drawText(g, 1045, 88, 110, Graphics.TOP | Graphics.HCENTER, 16, 0);
                drawSoftKeys(g, 29, 30);
                break;
            case 17:
                drawSpriteAt(g, 88, 110, 1, 0, 0, 0);
                // blinking prompt
                if (frameTick % 10 < 6)
                    drawText(g, 1024, 88, 205, Graphics.TOP | Graphics.HCENTER, 16, 0);
                break;
            case 18:
                drawLevelSelect(g);
                break;
            case 19:
                fillBlack(g, 0, 0, 176, 220);
                drawText(g, 1033, 88, 6, Graphics.TOP | Graphics.HCENTER, 16, 0);
                // Score rows start at y 43 and are 14 px apart. The last row is pushed down an
                // extra 5 px to set it apart.
                int rowY = 43;
                for (int j = 0; j < levelScores.length; j++) {
                    if (j == levelScores.length - 1)
                        rowY += 5;
                    drawText(g, 184 + j, 24, rowY, Graphics.TOP | Graphics.LEFT, 16, 0);
                    // digitIndex is zeroed before each appendNumber, and id -2 is then drawn.
                    // The same sequence is used for every number drawn this way.
                    digitIndex = 0;
                    appendNumber(levelScores[j]);
                    drawText(g, -2, 152, rowY, Graphics.TOP | Graphics.RIGHT, 16, 0);
                    rowY += 14;
                }
                drawSoftKeys(g, -1, 26);
                break;
            case 20:
                fillBlack(g, 0, 0, 176, 220);
                drawText(g, 19, 88, 6, Graphics.TOP | Graphics.HCENTER, 16, 0);
                // menuCursor is kept at 0 or 1 by update state 20, so this draws id 164 or 165.
                drawWrappedText(g, 164 + menuCursor, 0, 11, 36, 154, 160, 16, Graphics.TOP | Graphics.HCENTER, 16, 0, -1);
                g.setClip(0, 0, 176, 220);
                g.setColor(9290478);
                g.fillTriangle(5, 110, 8, 107, 8, 113);
                g.fillTriangle(171, 110, 168, 107, 168, 113);
                drawSoftKeys(g, -1, 26);
                break;
            case 21:
                fillBlack(g, 0, 0, 176, 220);
                drawText(g, 1035, 88, 6, Graphics.TOP | Graphics.HCENTER, 16, 0);
                drawTimedFrame(g, 1050, 8, 36, 160, 146, 12, Graphics.TOP | Graphics.HCENTER, 4, 0, 16, 0);
                g.setClip(0, 0, 176, 220);
                drawSoftKeys(g, -1, 26);
                break;
            case 22:
            case 23:
            case 31:
            case 32:
                fillBlack(g, 0, 0, 176, 220);
                drawText(g, 28, 88, 117, Graphics.TOP | Graphics.HCENTER, 16, 0);
                drawSoftKeys(g, 29, 30);
                break;
            case 24:
                fillBlack(g, 0, 0, 176, 220);
                if (levelIndex != 10)
                    drawWrappedText(g, 174 + levelIndex, 0, 0, 73, 172, 30, 10, Graphics.TOP | Graphics.HCENTER, 16, 0, -1);
                g.setClip(0, 0, 176, 220);
                drawText(g, 184 + levelIndex, 88, 53, Graphics.TOP | Graphics.HCENTER, 16, 0);
                drawText(g, 27, 88, 140, Graphics.TOP | Graphics.HCENTER, 16, 0);
                drawProgressBar(g, 38, 180, 100, 10, loadPercent, 3431020, 9290478);
                break;
            case 25:
            case 28:
            case 29:
                if (frameTick < 0)
                    fillBlack(g, 0, 0, 176, 220);
                drawResultPanel(g);
                break;
            case 26:
                fillBlack(g, 0, 0, 176, 220);
                drawText(g, 82, 88, 6, Graphics.TOP | Graphics.HCENTER, 16, 0);
                g.setColor(16777215);
                g.drawLine(10, 140, 166, 140);
                drawSoftKeys(g, 94, 26);
                for (int j = 0; j < 6; j++)
                    drawText(g, 83 + j, 16, (j == 5) ? 154 : (36 + 20 * j), Graphics.TOP | Graphics.LEFT, 16, 0);
                // rows are revealed one by one as frameTick advances
                int i = frameTick / 5 + 1;
                if (i > 6)
                    i = 6;
                for (int k = 0; k < i; k++) {
                    digitIndex = 0;
                    appendNumber(hudValues[1 + k]);
                    // Row 6 sits below the divider at y 140, at y 154, and is right-aligned at x
                    // 162 instead of 123.
                    drawText(g, -2, (k == 5) ? 162 : 123, (k == 5) ? 154 : (36 + 20 * k), Graphics.TOP | Graphics.RIGHT, 16, 1);
                    int points = 0;
                    // The points column is -hudValues[1] for row 1, ×50 for row 2, ×100 for row 3
                    // and ×1000 for rows 4 and 5. For example, hudValues[3] = 4 gives 400. Row 6
                    // has no points column.
                    switch (k + 1) {
                        case 1:
                            points = 0 - hudValues[1];
                            break;
                        case 2:
                            points = hudValues[2] * 50;
                            break;
                        case 3:
                            points = hudValues[3] * 100;
                            break;
                        case 4:
                        case 5:
                            points = hudValues[k + 1] * 1000;
                            break;
                    }
                    if (k + 1 != 6) {
                        digitIndex = 0;
                        appendNumber(points);
                        drawText(g, -2, 162, 36 + 20 * k, Graphics.TOP | Graphics.RIGHT, 16, 1);
                    }
                }
                break;
            case 27:
                fillBlack(g, 0, 0, 176, 220);
                drawText(g, 1048, 88, 6, Graphics.TOP | Graphics.HCENTER, 16, 0);
                drawWrappedText(g, 1049, 0, 8, 84, 160, 80, 12, Graphics.TOP | Graphics.HCENTER, 16, 0, -1);
                g.setClip(0, 0, 176, 220);
                drawSoftKeys(g, 94, -1);
                break;
            case 30:
                render(g);
                // The game is drawn first, then the top 44 px and the band from y 160 are blacked
                // out to frame the pause panel.
                fillBlack(g, 0, 0, 176, 44);
                fillBlack(g, 0, 160, 176, 46);
                g.setClip(0, 0, 176, 220);
                g.setColor(103, 129, 154);
                g.drawLine(0, 162, 176, 162);
                g.setColor(103, 129, 154);
                g.drawLine(0, 42, 176, 42);
                drawStripes(g, 0, 44, 176, 116, 10066329, 0);
                i = hudValues[7];
                if (i == 0)
                    i = -1;
                drawWrappedText(g, i, 0, 1, 166, 174, 36, 10, Graphics.TOP | Graphics.HCENTER, 32, 0, -1);
                drawPauseMenu(g);
                drawSoftKeys(g, 25, -1);
                break;
            case 34:
                // A negative frameTick clears the whole screen and counts up, so the full clear
                // happens only until it reaches 0.
                if (frameTick < 0) {
                    frameTick++;
                    fillBlack(g, 0, 0, 176, 220);
                }
                drawSpriteAt(g, 43, 110, 1, 0, 0, 1);
                fillBlack(g, 65, 0, 111, 220);
                g.setClip(0, 0, 176, 220);
                g.setColor(1927317);
                g.drawLine(65, 0, 65, 220);
                drawSoftKeys(g, 25, 26);
                drawEntity(g, 88, 216, 4, 0, 0);
                int textId = 0;
                for (int l = 0; l < 3; l++) {
                    if (l == 0) {
                        // Row 0 uses 1037 when soundOn is set and 1039 otherwise. Row 1 maps
                        // difficulty 1, 2 and 4 to 1044, 1043 and 1042.
                        textId = 1037 + (!soundOn ? 2 : 0);
                    } else if (l == 1) {
                        if (difficulty == 1) {
                            textId = 1044;
                        } else if (difficulty == 2) {
                            textId = 1043;
                        } else if (difficulty == 4) {
                            textId = 1042;
                        }
                    } else {
                        textId = 1038;
                    }
                    int fontStyle;
                    int palette;
                    // The highlighted row gets a filled bar and the alternate text style. The
                    // marker entity sits 5 px below the text line (points * 16 + 91 against points * 16 +
                    // 86).
                    if (menuCursor != l) {
                        fontStyle = 8 + 8;
                        palette = 0;
                        drawEntity(g, 65, l * 16 + 15 * 6 + 1, 3, 1, 0);
                    } else {
                        fontStyle = 8 + 8 + 1;
                        palette = 1;
                        g.setColor(2171169);
                        g.setClip(0, 0, 176, 220);
                        g.fillRect(66, l * 16 + 86 - 2, 111, 15);
                        drawEntity(g, 65, l * 16 + 15 * 6 + 1, 3, 0, 0);
                    }
                    g.setClip(0, 0, 176, 220);
                    drawText(g, textId, 78, l * 16 + 86, Graphics.TOP | Graphics.LEFT, fontStyle, palette);
                }
                break;
            case 33:
                fillBlack(g, 0, 0, 176, 220);
                drawText(g, 31, 88, 6, Graphics.TOP | Graphics.HCENTER, 16, 0);
                drawText(g, 44, 88, 110, Graphics.HCENTER | Graphics.VCENTER, 16, 0);
                drawSoftKeys(g, 29, 30);
                break;
        }
        if (debugMode)
            drawDebugInfo(g);
        if (showFps)
            drawFps(g);
        // callSerially queues this object's run() on the event thread after the current paint
        // completes, so every paint schedules the next cycle.
        display.callSerially(this);
    }

    /**
     * The clip is left narrowed to the filled rectangle. Callers that draw outside it afterwards
     * reset the clip to the full 176×220 screen.
     */
    public static final void fillBlack(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        g.setColor(0);
        g.fillRect(x, y, width, height);
    }

    public static final void drawSoftKeys(Graphics g, int leftTextId, int rightTextId) {
        drawText(g, leftTextId, 0, 208, Graphics.TOP | Graphics.LEFT, 16, 0);
        drawText(g, rightTextId, 176, 208, Graphics.TOP | Graphics.RIGHT, 16, 0);
    }

    public static final void drawProgressBar(Graphics g, int x, int y, int width, int height, int value, int fillColor, int borderColor) {
        // Width is (value + 1) percent of width. For example, loadPercent 49 with width = 100 gives a 50
        // px fill. The outline sits 2 px outside the fill area.
        value = (value + 1) * width / 100;
        g.setColor(borderColor);
        g.drawRect(x - 2, y - 2, width + 3, height + 3);
        g.setColor(fillColor);
        g.fillRect(x, y, value, height);
    }

    // Per-frame logic for the current state; key masks are passed to consumeFlag
    public static final void update() {
        int keyHandled = 0;
        frameCounter++;
        // Wrapping keeps the counter bounded: it runs 1..10001 and then restarts at 0.
        if (frameCounter > 10000)
            frameCounter = 0;
        // These toggles are read before the state switch, so they work in every state.
        if (consumeFlag(32768, true))
            debugMode = !debugMode;
        if (consumeFlag(16384, true))
            showFps = !showFps;
        // Any exception ends the frame's logic here and is swallowed. The remaining steps,
        // including the pendingSound playback below, are skipped for that frame.
        try {
            updateKeys();
            switch (currentState) {
                case 0:
                    if (gameState != 3 && consumeFlag(131072, true)) {
                        openPauseMenu();
                        break;
                    }
                    // Level music restarts only after a pause and once cutscenePaths exists. Levels with
                    // no case here (6, and 9 and up) start no track.
                    if (stateEntered && gameState == 4 && cutscenePaths != null) {
                        stateEntered = false;
                        switch (levelIndex) {
                            case 0:
                                playAudio(19);
                                break;
                            case 1:
                            case 5:
                                playAudio(20);
                                break;
                            case 2:
                            case 3:
                            case 4:
                                playAudio(21);
                                break;
                            case 7:
                            case 8:
                                playAudio(22);
                                break;
                        }
                    }
                    updateGame();
                    updateFps();
                    break;
                case 1:
                    if (campaignComplete) {
                        setState((byte) 27);
                    } else {
                        loadPercent = 0;
                        setState((byte) 24);
                    }
                    break;
                case 2:
                    if (stateEntered) {
                        stateEntered = false;
                        playAudio(17);
                    }
                    updateMenu();
                    break;
                case 3:
                    currentState = 1;
                    break;
                case 5:
                    releaseAudio();
                    loadResources();
                    // missionStatus 1 routes to the results screen (state 26) instead of the main
                    // menu.
                    if (missionStatus == 1) {
                        setState((byte) 26);
                        break;
                    }
                    setState((byte) 2);
                    playAudio(17);
                    menuCursor = 0;
                    break;
                case 6:
                    stopAudio(9);
                    loadGame();
                    updateGame();
                    break;
                case 7:
                    releaseAudio();
                    keepRunning = false;
                    break;
                case 8:
                    // The logo runs on logoTick: -1 loads the bank from resource "/g", 0–20
                    // display it, 21 drops it and loads the shared resources, and 22 moves to
                    // state 15.
                    if (logoTick == -1) {
                        DataInputStream stream = new DataInputStream("/g".getClass().getResourceAsStream("/g"));
                        logoBank = new DataBank();
                        logoBank.load(stream);
                        logoBank.setPalette(0);
                        DataBank.setLevel(0, 90);
                        stream.close();
                        System.out.println("LOGO LOAD SUCCESSED!");
                    } else if (logoTick == 21) {
                        logoBank = null;
                        DataBank.release(0);
                        loadConfig();
                        loadResources();
                    } else if (logoTick > 21) {
                        setState((byte) 15);
                    }
                    logoTick++;
                    break;
                case 9:
                    loadProgress(nextLayer, arrivalX, arrivalY);
                    break;
                case 10:
                    handleAssets(true);
                    // The exit test needs loadPercent to land exactly on 100, so this state must
                    // be entered with an even value no greater than 100. Setting -2 makes the
                    // trailing += 2 leave 0 for the next state.
                    if (loadPercent == 100) {
                        loadPercent = -2;
                        setState((byte) 12);
                    }
                    loadPercent += 2;
                    break;
                case 11:
                    handleAssets(false);
                    // The check comes before the step, so a full bar is painted for one frame
                    // before leaving. The step of 10 is clamped to 100, so the >= test always
                    // fires.
                    if (loadPercent >= 100) {
                        loadResources();
                        inputLock = -1;
                        loadPercent = 0;
                        setState((byte) 2);
                    }
                    loadPercent += 10;
                    if (loadPercent >= 100)
                        loadPercent = 100;
                    break;
                case 12:
                    if (stateEntered) {
                        stateEntered = false;
                        playAudio(17);
                    }
                    updateSlots();
                    frameTick++;
                    break;
                case 15:
                    // The timeline raises introPage to 1 after 20 ticks, 2 after 40 and 3 after
                    // 60, then leaves for state 16 at tick 81. Paint state 15 picks its frame from
                    // this value.
                    if (frameTick > 80) {
                        setState((byte) 16);
                    } else if (frameTick > 60) {
                        introPage = 3;
                    } else if (frameTick > 40) {
                        introPage = 2;
                    } else if (frameTick > 20) {
                        introPage = 1;
                    }
                    frameTick++;
                    break;
                case 16:
                    // The key chosen here sets soundOn, which later picks the label shown in
                    // option row 0.
                    if (consumeFlag(393728, true)) {
                        soundOn = true;
                        keyHandled = 1;
                    } else if (consumeFlag(65536, true)) {
                        soundOn = false;
                        keyHandled = 1;
                    }
                    if (keyHandled != 0) {
                        playAudio(0);
                        setState((byte) 17);
                    }
                    break;
                case 17:
                    if (soundOn && stateEntered) {
                        stateEntered = false;
                        playAudio(17);
                    }
                    // The menu is entered only when clearFlags reports true, with the cursor
                    // reset. Otherwise frameTick advances and drives the blinking prompt in paint.
                    if (clearFlags())
                        setState((byte) 2);
                    else {
                        frameTick++;
                        break;
                    }
                    menuCursor = 0;
                    break;
                case 18:
                    // The cursor wraps within 0..maxUnlockedLevel inclusive, so maxUnlockedLevel = 3 gives
                    // four selectable levels.
                    if (consumeFlag(5130, true)) {
                        menuCursor++;
                        if (menuCursor > maxUnlockedLevel)
                            menuCursor = 0;
                        break;
                    }
                    if (consumeFlag(325, true)) {
                        menuCursor--;
                        if (menuCursor < 0)
                            menuCursor = maxUnlockedLevel;
                        break;
                    }
                    if (consumeFlag(393728, true)) {
                        // The chosen cursor becomes the level index used by loading, music and the
                        // labels at 184 + level.
                        levelIndex = (byte) menuCursor;
                        loadPercent = 0;
                        setState((byte) 24);
                        stopAudio(9);
                        playAudio(0);
                        break;
                    }
                    if (consumeFlag(65536, true)) {
                        menuCursor = 0;
                        setState((byte) 2);
                    }
                    break;
                case 19:
                case 21:
                    if (consumeFlag(65536, true)) {
                        setState((byte) 2);
                        playAudio(0);
                    }
                    break;
                case 20:
                    // Back does not end the frame, so cursor keys are still read in the same
                    // update.
                    if (consumeFlag(65536, true)) {
                        setState(previousState);
                        playAudio(0);
                    }
                    if (consumeFlag(1032, true)) {
                        menuCursor++;
                        if (menuCursor > 1)
                            menuCursor = 0;
                        break;
                    }
                    if (consumeFlag(260, true)) {
                        menuCursor--;
                        if (menuCursor < 0)
                            menuCursor = 1;
                    }
                    break;
                case 22:
                    if (consumeFlag(393728, true)) {
                        maxUnlockedLevel = 0;
                        // Confirming wipes every level score and maxUnlockedLevel, then saves and
                        // recomputes unlocks before returning to state 34.
                        for (int m1 = 0; m1 < levelScores.length; m1++)
                            levelScores[m1] = 0;
                        saveRecords();
                        updateUnlocks();
                        keyHandled = 1;
                    } else if (consumeFlag(65536, true)) {
                        keyHandled = 1;
                    }
                    if (keyHandled != 0) {
                        setState((byte) 34);
                        playAudio(0);
                    }
                    break;
                case 23:
                    if (consumeFlag(393728, true)) {
                        setState((byte) 7);
                        keyHandled = 1;
                    } else if (consumeFlag(65536, true)) {
                        setState(previousState);
                        frameTick = 0;
                        keyHandled = 1;
                    }
                    if (keyHandled != 0)
                        playAudio(0);
                    break;
                case 24:
                    // releaseAudio runs only on the first tick of loading. loadPercent is not
                    // advanced in this method, and the state leaves only when it equals exactly
                    // 100.
                    if (loadPercent == 0)
                        releaseAudio();
                    advanceLoading(levelIndex);
                    if (loadPercent == 100) {
                        bestScore = 0;
                        loadPercent = 0;
                        updateGame();
                        needsRedraw = true;
                        messagePosted = false;
                        // messageTimers must hold at least two entries; both are cleared before the
                        // level's intro screen.
                        for (int m1 = 0; m1 < 2; m1++)
                            messageTimers[m1] = 0;
                        setState((byte) 25);
                    }
                    break;
                case 25:
                    if (stateEntered) {
                        stateEntered = false;
                        playAudio(18);
                    }
                    if (consumeFlag(393728, true)) {
                        previewRunning = false;
                        previewImage = null;
                        previewGraphics = null;
                        // When missionStatus is 3, three extra game updates run before play starts.
                        if (missionStatus == 3) {
                            keyBits |= 0x40200;
                            updateGame();
                            updateGame();
                            updateGame();
                            stopAudio(9);
                        }
                        needsRedraw = true;
                        counters[7] = 1;
                        counters[8] = 1;
                        // Only level 0 starts without a target; the pause menu's resume applies
                        // the same rule.
                        if (levelIndex == 0) {
                            hasTarget = false;
                        } else {
                            hasTarget = true;
                        }
                        setState((byte) 0);
                    }
                    frameTick++;
                    break;
                case 26:
                    if (consumeFlag(393728, true)) {
                        // While fewer than six rows are revealed, confirm only completes the
                        // reveal. Once all rows show, level 11 goes to the score table (state 19)
                        // and every other level goes to state 3.
                        if (frameTick / 5 + 1 < 6) {
                            frameTick = 100;
                        } else if (levelIndex == 11) {
                            setState((byte) 19);
                        } else {
                            setState((byte) 3);
                        }
                        keyHandled = 1;
                    } else if (consumeFlag(65536, true)) {
                        setState((byte) 31);
                        keyHandled = 1;
                    }
                    if (keyHandled != 0)
                        playAudio(0);
                    frameTick++;
                    break;
                case 27:
                    if (consumeFlag(393728, true)) {
                        setState((byte) 21);
                        playAudio(0);
                    }
                    break;
                case 28:
                    if (consumeFlag(393728, true)) {
                        previewRunning = false;
                        previewImage = null;
                        previewGraphics = null;
                        setState((byte) 5);
                    }
                    frameTick++;
                    break;
                case 29:
                    if (consumeFlag(393728, true)) {
                        previewRunning = false;
                        previewImage = null;
                        previewGraphics = null;
                        setState((byte) 33);
                    }
                    frameTick++;
                    break;
                case 30:
                    // The pause menu has six entries, 0..5, and wraps at both ends.
                    if (consumeFlag(5130, true)) {
                        menuCursor++;
                        if (menuCursor >= 6)
                            menuCursor = 0;
                        break;
                    }
                    if (consumeFlag(325, true)) {
                        menuCursor--;
                        if (menuCursor < 0)
                            menuCursor = 5;
                        break;
                    }
                    if (consumeFlag(393728, true)) {
                        switch (menuCursor) {
                            case 0:
                                panelRedrawPending = true;
                                if (levelIndex == 0) {
                                    hasTarget = false;
                                } else {
                                    hasTarget = true;
                                }
                                setState((byte) 0);
                                break;
                            case 1:
                                setState((byte) 32);
                                break;
                            case 2:
                                setState((byte) 31);
                                break;
                            case 3:
                                menuCursor = 0;
                                setState((byte) 20);
                                break;
                            case 4:
                                soundOn = !soundOn;
                                break;
                            case 5:
                                setState((byte) 23);
                                break;
                        }
                        playAudio(0);
                    }
                    break;
                case 31:
                case 32:
                    if (consumeFlag(393728, true)) {
                        // States 31 and 32 share input handling. Confirm leads to state 5 with
                        // missionStatus cleared (31) or to state 6 (32), and back returns to
                        // previousState.
                        if (31 == currentState) {
                            missionStatus = 0;
                            setState((byte) 5);
                        } else if (currentState == 32) {
                            setState((byte) 6);
                        }
                        keyHandled = 1;
                    } else if (consumeFlag(65536, true)) {
                        setState(previousState);
                        keyHandled = 1;
                    }
                    if (keyHandled != 0)
                        playAudio(0);
                    break;
                case 33:
                    if (consumeFlag(393728, true)) {
                        setState((byte) 6);
                        keyHandled = 1;
                    } else if (consumeFlag(65536, true)) {
                        setState((byte) 5);
                        keyHandled = 1;
                    }
                    if (keyHandled != 0)
                        playAudio(0);
                    break;
                case 34:
                    // The cursor wraps within the three rows 0..2. Entries 0 and 1 change settings
                    // in place, and entry 2 goes to state 22.
                    if (consumeFlag(325, true)) {
                        if (--menuCursor < 0)
                            menuCursor = 2;
                        break;
                    }
                    if (consumeFlag(5130, true)) {
                        if (++menuCursor > 2)
                            menuCursor = 0;
                        break;
                    }
                    if (consumeFlag(393728, true)) {
                        if (menuCursor == 0) {
                            soundOn = !soundOn;
                            break;
                        }
                        if (menuCursor == 1) {
                            // Option 1 cycles difficulty by difficultyChoices: mode 0 always sets 2; mode
                            // 1 XORs with 6, swapping 2 and 4 (2^6=4, 4^6=2); any other mode
                            // halves it, running 4 → 2 → 1 → 4, because 0 is replaced by 4.
                            if (difficultyChoices == 0) {
                                difficulty = 2;
                                break;
                            }
                            if (difficultyChoices == 1) {
                                difficulty = (byte) (difficulty ^ 0x6);
                                break;
                            }
                            difficulty = (byte) (difficulty >> 1);
                            if (difficulty == 0)
                                difficulty = 4;
                            break;
                        }
                        setState((byte) 22);
                        break;
                    }
                    if (consumeFlag(65536, true))
                        setState((byte) 2);
                    break;
            }
            // Sound requested during the state logic plays once the state switch has finished. A
            // negative value means nothing is pending.
            if (pendingSound >= 0) {
                playAudio(pendingSound);
                pendingSound = -1;
            }
        } catch (Exception e) {
        }
    }

    public static final void updateFps() {
      fpsFrames++;
      // fps is the number of calls made in the last window of just over a second, for
      // example 30 calls giving 30. The window restarts from the moment of the reset.
      if(System.currentTimeMillis() - lastFpsTime > 1000L) {
         fps = fpsFrames;
         fpsFrames = 0;
         lastFpsTime = System.currentTimeMillis();
         // hudValues[1] counts whole seconds spent with no modal state and stops at 999.
         if(gameState <= 0 && hudValues[1] < 999) {
            hudValues[1] = hudValues[1] + 1;
         }
      }

   }

    public static final void setGameState(byte newState, int progress) {
      // A new state is taken only if it is at least as high as the current one, so a lower state
      // cannot override a higher one. State 0 is always accepted and clears the per-state
      // counters.
      if(newState >= gameState || newState == 0) {
         if(newState == 0) {
            counters[4] = 0;
            counters[16] = -1;
            counters[5] = -1;
            counters[21] = -1;
            counters[21] = -1;
            counters[3] = 0;
            paintStrip(7, 0, 0);
         }

         // counters[12] survives only when entering state 1.
         if(newState != 1) {
            counters[12] = 0;
         }

         gameState = newState;
         stageProgress = progress;
         counters[7] = 1;
         counters[8] = 1;
      }
   }

    public static final void setOverlay(boolean show) {
      if(!show) {
         // Closing always runs. Opening below happens only when an attack unit exists.
         frozen = show;
         Hero.grabbedTarget = null;
         if(peekRoom != null) {
            // Flag 8192 marks the unit for one think in the enemy loop below, after which the flag
            // is cleared.
            peekRoom.flags |= 8192;
         }

         if(peekNextRoom != null) {
            peekNextRoom.flags |= 8192;
         }

         if(peekDoor != null) {
            // The cursor takes the bonus sprite's position before the sprite reference is dropped.
            Hero.cursor.posX = peekDoor.posX;
            Hero.cursor.posY = peekDoor.posY;
            buildDrawList();
            peekDoor = null;
         }

         cameraTarget = null;
         Hero.controlMode = (byte)Hero.leader.params[8];
      } else if(peekRoom != null) {
         playAudio(4);
         frozen = show;
         Hero.grabbedTarget = null;
         cameraTarget = Hero.cursor;
         Hero.controlMode = 0;
      }

      counters[12] = 0;
      needsRedraw = true;
      panelRedrawPending = true;

      for(int i = 0; i < roomList.size(); ++i) {
         Sprite enemy;
         // Enemies with the char-literal flag set, or without flag 8, are delisted here.
         if(((enemy = (Sprite)roomList.elementAt(i)).flags & '耀') != 0 || (enemy.flags & 8) == 0) {
            enemy.delist();
         } else if((enemy.flags & 8192) != 0) {
            enemy.think();
            enemy.flags &= -8193;
         }
      }

   }

    public static final void drawFrame(Graphics graphics, int offsetY) {
      graphics.setClip(Viewport.left, Viewport.top, Viewport.width, Viewport.height);
      graphics.setColor(2351661);
      // Brackets are 20 pixels long and sit 3 pixels inside the viewport. offsetY moves only the
      // top edge down.
      drawCorner(graphics, Viewport.left + 3, Viewport.top + 3 + offsetY, 20, 0);
      drawCorner(graphics, Viewport.left + 3, Viewport.top + Viewport.height - 3, 20, 1);
      drawCorner(graphics, Viewport.left + Viewport.width - 3, Viewport.top + 3 + offsetY, 20, 2);
      drawCorner(graphics, Viewport.left + Viewport.width - 3, Viewport.top + Viewport.height - 3, 20, 3);
      int left = Viewport.left + 1;
      int centerX = Viewport.left + Viewport.halfWidth;
      int right = Viewport.left + Viewport.width - 1;
      int top = Viewport.top + 1;
      int centerY = Viewport.top + Viewport.halfHeight;
      int bottom = Viewport.top + Viewport.height - 1;
      // arrows pointing outwards on each side
      graphics.fillTriangle(left, centerY, left + 5, centerY + 6, left + 5, centerY - 6);
      graphics.fillTriangle(right, centerY, right - 5, centerY + 6, right - 5, centerY - 6);
      graphics.fillTriangle(centerX, top + offsetY, centerX - 6, top + 5 + offsetY, centerX + 6, top + 5 + offsetY);
      graphics.fillTriangle(centerX, bottom, centerX - 6, bottom - 5, centerX + 6, bottom - 5);
   }

    // corner: 0 top-left, 1 bottom-left, 2 top-right, 3 bottom-right
    public static final void drawCorner(Graphics g, int x, int y, int size, int corner) {
      switch(corner) {
      case 0:
         g.fillRect(x, y, size, 2);
         g.fillRect(x, y, 2, size);
         return;
      case 1:
         g.fillRect(x, y, size, 2);
         g.fillRect(x, y - size, 2, size + 2);
         return;
      case 2:
         g.fillRect(x - size, y, size, 2);
         g.fillRect(x, y, 2, size + 2);
         return;
      case 3:
         g.fillRect(x - size, y, size, 2);
         g.fillRect(x, y - size, 2, size + 2);
      default:
      }
   }

    public static final void updateGame() {
      long start = System.currentTimeMillis();
      if(debugMode) {
         accumTimeMs = 0L;
      }

      boolean skipThink = false;
      // Any non-zero state makes the frame modal. skipThink starts true, so sprites and heroes do
      // not think this frame unless the case clears it.
      if(gameState != 0) {
         skipThink = true;
         Hero.controlsActive = false;
         switch(gameState) {
         case 1: {
            Sprite focus = focusActor;
            short skill = -1;
            short cid = 1;
            if(frozen && peekDoor != null) {
               skill = peekDoor.params[14];
               cid = peekDoor.params[15];
            } else if(Hero.grabbedTarget != null && Hero.grabbedTarget.kind == 7) {
               skill = Hero.grabbedTarget.params[14];
               cid = Hero.grabbedTarget.params[15];
            }

            // -1 means waiting for input. The first key in this chain that matches wins, and skill
            // limits which key is allowed; -1 allows any. animOffset is added to focus.nextState to pick
            // the animation.
            if(stageProgress == -1) {
               int animOffset = 0;
               if(consumeFlag(65, true) && (skill == -1 || skill == 0)) {
                  Hero.stateFlags = 8258;
                  animOffset = 1;
               } else if(consumeFlag(260, true) && (skill == -1 || skill == 6) && focus.nextState != 18 && focus.nextState != 24 && focus.nextState != 45 && focus.nextState != 36) {
                  Hero.stateFlags = 8270;
                  if(focus.nextState == 0) {
                     animOffset = 5;
                  } else if(focus.nextState == 9) {
                     animOffset = 4;
                  } else if(focus.nextState == 28) {
                     animOffset = 4;
                  } else if(focus.nextState == 40) {
                     animOffset = 3;
                  } else {
                     animOffset = 2;
                  }
               } else if(consumeFlag(1032, true) && (skill == -1 || skill == 2) && focus.nextState != 11 && focus.nextState != 24 && focus.nextState != 45) {
                  Hero.stateFlags = 8262;
                  if(focus.nextState == 0) {
                     animOffset = 7;
                  } else if(focus.nextState == 2) {
                     animOffset = 5;
                  } else if(focus.nextState == 16) {
                     animOffset = 4;
                  } else if(focus.nextState == 3) {
                     animOffset = 4;
                  } else if(focus.nextState == 29) {
                     animOffset = 4;
                  } else if(focus.nextState == 35) {
                     animOffset = 3;
                  } else {
                     animOffset = 2;
                  }
               } else if(consumeFlag(4098, true) && cid > 0 && (skill == -1 || skill == 4)) {
                  if(focus.nextState == 0) {
                     animOffset = 6;
                  } else if(focus.nextState == 16) {
                     animOffset = 5;
                  } else if(focus.nextState == 9) {
                     animOffset = 5;
                  } else if(focus.nextState == 23) {
                     animOffset = 3;
                  } else if(focus.nextState == 3) {
                     animOffset = 4;
                  } else if(focus.nextState == 24) {
                     animOffset = 2;
                  } else {
                     animOffset = 3;
                  }

                  if(Hero.grabbedTarget != null) {
                     Hero.grabbedTarget.notifyLinked(1, Hero.grabbedTarget.spriteId, false);
                  }
                  setOverlay(!frozen);
               } else if(consumeFlag(262656, true)) {
                  Hero.grabbedTarget = null;
                  Hero.stateFlags = 0;
                  Hero.setPartyState((byte)1);
                  if(focus.nextState == 0) {
                     animOffset = 8;
                  } else if(focus.nextState == 1) {
                     animOffset = 7;
                  } else if(focus.nextState == 2) {
                     animOffset = 6;
                  } else if(focus.nextState == 16) {
                     animOffset = 6;
                  } else if(focus.nextState == 17) {
                     animOffset = 5;
                  } else if(focus.nextState == 9) {
                     animOffset = 6;
                  } else if(focus.nextState == 10) {
                     animOffset = 5;
                  } else if(focus.nextState == 23) {
                     animOffset = 4;
                  } else if(focus.nextState == 3) {
                     animOffset = 5;
                  } else if(focus.nextState == 24) {
                     animOffset = 3;
                  } else if(focus.nextState == 28) {
                     animOffset = 6;
                  } else if(focus.nextState == 29) {
                     animOffset = 5;
                  } else if(focus.nextState == 30) {
                     animOffset = 4;
                  } else if(focus.nextState == 35) {
                     animOffset = 4;
                  } else if(focus.nextState == 36) {
                     animOffset = 3;
                  } else if(focus.nextState == 40) {
                     animOffset = 4;
                  } else if(focus.nextState == 41) {
                     animOffset = 3;
                  } else if(focus.nextState == 45) {
                     animOffset = 2;
                  } else {
                     animOffset = 4;
                  }
               }

               if(animOffset != 0) {
                  focus.setAnim((byte)(focus.nextState + animOffset));
               }

               // Once the animation changes, five more frames pass before the counter reaches 0
               // and the game returns to state 0.
               if(focus.nextState != focus.anim) {
                  stageProgress = 5;
               }
               break;
            }

            if(--stageProgress == 0) {
               setGameState((byte)0, 0);
            }
            break;
         }
         case 2:
            if(!consumeFlag(262656, true)) {
               --stageProgress;
               if(stageProgress >= 0) {
                  break;
               }
            }

            setGameState((byte)0, 0);
            if(sniperMode && messageIds[1] == 75) {
               canRecruit = true;
            }

            if(messageIds[1] == 58) {
               queueMessage(75, (byte)1, 0);
            } else if(messageIds[1] == 61) {
               queueMessage(74, (byte)1, 0);
            }
            break;
         case 3:
            if(!consumeFlag(131072, true) && !sniperMode) {
               if(consumeFlag(262656, true)) {
                  if(attempts >= 7 && counters[5] > 0) {
                     boxGrowStep = -1;
                  } else {
                     closeMessage();
                  }
               }
            } else {
               setGameState((byte)0, 0);
            }

            if(boxGrowStep == 0) {
               closeMessage();
               boxGrowStep = 1;
            }
            break;
         case 4:
            if(cutscenePaths != null) {
               // Holding the key fast-forwards all remaining path ticks in one frame. This is
               // allowed only outside state 0, or after 12 ticks have passed.
               if(consumeFlag(262656, true) && (currentState != 0 || cutsceneTick > 12)) {
                  while(!cutsceneDone) {
                     updatePaths(cutscenePaths, cutsceneTick++);
                  }
               } else {
                  updatePaths(cutscenePaths, cutsceneTick++);
               }

               if(cutsceneDone) {
                  // Either of these flags restarts the sequence from tick 0 and stays in this
                  // state instead of finishing it.
                  if(bestScore == 1) {
                      cutsceneTick = 0;
                      cutsceneDone = false;
                      break;
                  }
                  if (previewRunning) {
                      cutsceneTick = 0;
                      cutsceneDone = false;
                      break;
                  }
                  // The actor is captured before cameraTarget is cleared, because it is still
                  // needed below.
                  Sprite actor = cameraTarget;
                  cutsceneTick = -1;
                  setGameState((byte)0, -1);
                  cameraTarget = null;
                  cutscenePaths = null;
                  if(!sniperMode) {
                     if(currentState == 0) {
                        Hero.stateFlags = 0;
                        Hero.grabbedTarget = null;
                        if(Hero.leader.moveState != 9) {
                           Hero.regroupFollowers();
                        }

                        if(!partyParked) {
                           moveCameraTo(Hero.leader.posX, Hero.leader.posY);
                        }

                        Hero.indicator.flags &= -513;

                        Hero member;
                        for(member = Hero.leader; member != null; member = member.next) {
                           member.setPosition(member.posX, member.posY);
                        }

                        buildDrawList();
                        needsRedraw = true;
                     } else {
                        // Clearing skipThink lets the sprites run on the frame where the sequence
                        // finishes.
                        skipThink = false;
                     }

                     actor.die(true);
                  }

                  actor.notifyLinked(3, actor.spriteId);
                  if(actor.params[8] > 0) {
                     saveGame(-1);
                  }

                  if(sniperMode) {
                     actor.die(true);
                     if(currentState == 0) {
                        setTeleporting(false, (short)0, (short)0);
                     }

                     skipThink = false;
                  }
               }
            }
            break;
         case 5:
            if(stageProgress <= 0) {
               if(missionStatus == 1) {
                  if(consumeFlag(393728, true)) {
                     if(levelIndex == 0 && unlockNoticesShown == 0 && counters[15] == 1) {
                        counters[15] = 11;
                        unlockNoticesShown = 1;
                     } else if(levelIndex == 5 && unlockNoticesShown < 2 && counters[15] == 1) {
                        counters[15] = 12;
                        unlockNoticesShown = 2;
                     } else if(levelIndex == 1 && bonusPending && counters[15] == 1) {
                        counters[15] = 10;
                        bonusPending = false;
                     } else {
                        // At level 10, with bonusMission set and counters[15] at 1, the first press
                        // only clears bonusMission. A second press is needed to advance.
                        if(levelIndex != 10 || !bonusMission || counters[15] != 1) {
                           hudValues[7] = firstObjective.params[10];
                           hudValues[9] = 32;
                           ++levelIndex;
                           if(levelIndex == levelCount) {
                              campaignComplete = true;
                           }

                           // After level 10 the run ends: state is reset and resources are
                           // reloaded before the screen changes.
                           if(levelIndex == 11) {
                              unloadLevel();
                              loadResources();
                              setState((byte)19);
                              return;
                           }

                           setState((byte)28);
                           return;
                        }

                        bonusMission = false;
                     }
                  }
               } else if(2 != currentState) {
                  if(Hero.partySize == 0 && Hero.lastActor == null) {
                     hudValues[7] = 117;
                  } else {
                     hudValues[7] = currentObjective.params[11];
                  }

                  hudValues[9] = 31;
                  setState((byte)29);
                  return;
               }

               counters[2] = 0;
            } else if(consumeFlag(393728, true) && stageProgress < 20 && stageProgress > 0) {
               stageProgress = 0;
            }

            // The countdown drops by 2 each frame. While it stays above 20, the sprites run only
            // on frames where it ends in 1 modulo 5, which is once every five frames. Starting
            // from 30 this gives 28, 26 (sprites run), 24, 22, 20.
            stageProgress -= 2;
            if(stageProgress > 20 && stageProgress % 5 == 1) {
               skipThink = false;
            }
            break;
         case 6:
            // In this state stageProgress holds the key mask to wait for, not a timer.
            if(consumeFlag(stageProgress, false)) {
               setGameState((byte)0, 0);
               skipThink = false;
            }
            break;
         default:
            break;
         }
      } else {
         Hero.controlsActive = true;
      }

      if(!skipThink) {
         // These tallies are cleared before any sprite thinks, so they cover one frame only.
         Enemy.trailCount = 0;
         Enemy.evil = 0;

         int index;
         for(index = 0; index < activeSprites.size(); ++index) {
            Sprite sprite;
            if(((sprite = (Sprite)activeSprites.elementAt(index)).flags & '耀') != 0 || (sprite.flags & 8) == 0) {
               sprite.delist();
               // Stepping the index back makes the loop check this slot again after delist. Kinds
               // 6 and 10 are not stepped back.
               if(sprite.kind != 6 && sprite.kind != 10) {
                  --index;
               }

               if((sprite.flags & '耀') != 0) {
                  sprite.unlinkFromCell();
               }
            } else {
               // An exception from one sprite is printed and the loop moves on, so one faulty
               // sprite does not stop the frame.
               try {
                  sprite.think();
               } catch (Exception ex) {
                  ex.printStackTrace();
               }
            }
         }

         long aiStart = System.currentTimeMillis();

         // The walk stops at the first member with no health, so members after a dead one do not
         // think.
         for(Hero member = Hero.leader; member != null && member.health > 0; member = member.next) {
            member.think();
         }

         if(recruitableHero != null) {
            recruitableHero.think();
         }

         if(debugMode) {
            teamAiTimeMs = System.currentTimeMillis() - aiStart;
         }

         updateDistanceTable();
      }

      if(frozen) {
         if(consumeFlag(16, true)) {
            setOverlay(false);
         }

         if(consumeFlag(128, true) && peekDoor != null) {
            forcedRefresh = true;
            // forcedRefresh stays true only for the duration of this close.
            peekDoor.die(true);
            Hero.stateFlags |= 8192;
            setOverlay(false);
            forcedRefresh = false;
         }

         if(peekRoom != null) {
            // The cursor area is the attack unit's box shrunk by 10 on each side, for example
            // (0,0,100,80) becomes (10,10,90,70). It is then grown to take in the menu box. The
            // order is left, top, right, bottom.
            short[] bounds = new short[4];
            short[] box = peekRoom.getBounds();
            bounds[0] = (short)(box[0] + 10);
            bounds[1] = (short)(box[1] + 10);
            bounds[2] = (short)(box[2] - 10);
            bounds[3] = (short)(box[3] - 10);
            if(peekNextRoom != null) {
               short[] menuBox = peekNextRoom.getBounds();
               if(bounds[0] > menuBox[0]) {
                  bounds[0] = menuBox[0];
               }

               if(bounds[1] > menuBox[1]) {
                  bounds[1] = menuBox[1];
               }

               if(bounds[2] < menuBox[2]) {
                  bounds[2] = menuBox[2];
               }

               if(bounds[3] < menuBox[3]) {
                  bounds[3] = menuBox[3];
               }
            }

            // keep the cursor inside the allowed area
            if(!pointInBox(bounds, Hero.cursor.posX, Hero.cursor.posY)) {
               Hero.cursor.posX = (short)Math.max(Hero.cursor.posX, bounds[0]);
               Hero.cursor.posX = (short)Math.min(Hero.cursor.posX, bounds[2]);
               Hero.cursor.posY = (short)Math.max(Hero.cursor.posY, bounds[1]);
               Hero.cursor.posY = (short)Math.min(Hero.cursor.posY, bounds[3]);
            }
         }

         Hero.updateHud();
      }

      buildDrawList();
      updatePathMovement();
      if(!skipThink) {
         advanceStep();
         ++playTick;
         // The vectors are trimmed once every 512 frames.
         if((playTick & 511) == 0) {
            activeSprites.trimToSize();
            Sprite.corpses.trimToSize();
         }

         // pursuerCountEven and pursuerCountOdd are cleared on alternate frames.
         if((playTick & 1) == 0) {
            Enemy.pursuerCountEven = 0;
         } else {
            Enemy.pursuerCountOdd = 0;
         }
      }

      if(debugMode) {
         // This is per-frame time with the stall time and the AI time taken out.
         accumTimeMs += System.currentTimeMillis() - start - enemyAiTimeMs - teamAiTimeMs;
         allAiStat = System.currentTimeMillis() - start;
      }
   }

    // Ends the message of state 3; setGameState clears the panel texts in counters.
    public static final void closeMessage() {
      setGameState((byte)0, 0);
   }

    // Pans the camera to centre (x, y); updatePathMovement applies the step.
    public static final void moveCameraTo(int x, int y) {
      beginMoveTo(x, y, 1);
   }

    public static final Sprite findTarget(Sprite actor) {
      Sprite s;
      for(int index = 0; index < activeSprites.size(); ++index) {
         // The first match in list order is returned, not the nearest one. The approximate
         // distance must be under 60.
         if((s = (Sprite)activeSprites.elementAt(index)) != null && (s.kind == 57 || s.kind == 72 || s.kind == 80 || s.kind == 81 || s.kind == 75) && s.health > 0 && (s.flags & 8) != 0 && approxDistance(actor.posX - s.posX, actor.posY - s.posY) < 60) {
            return s;
         }
      }

      return null;
   }

    public static final void replaceTiles(int x1, int y1, int x2, int y2, int from, int to) {
      int startX = x1 >> tileShift;
      int startY = y1 >> tileShift;
      int endX = x2 >> tileShift;
      int endY = y2 >> tileShift;
      // Pixel coordinates become tile indices by shifting with tileShift; with a shift of 4, x 35
      // gives tile 2. The start offset is relative to the stored part of the layer: layerOffsetY
      // holds its first row, layerOffsetX its first column and layerWidths its row stride.
      int offset = (startY - layerOffsetY[activeLayer]) * layerWidths[activeLayer] + startX - layerOffsetX[activeLayer];
      int x = startX;

      for(int y = startY; y <= endY; offset += layerWidths[activeLayer]) {
         int tmpOffset = offset;

         for(x = startX; x <= endX; ++x) {
            if(x >= minTileX && x < maxTileX && y >= minTileY && y < maxTileY) {
               // tileFlags holds signed bytes, so only a from value in -128..127 can ever match.
               // The to value is cut to its low 8 bits.
               if(tileFlags[activeLayer][tmpOffset] == from) {
                  tileFlags[activeLayer][tmpOffset++] = (byte)to;
               } else {
                  ++tmpOffset;
               }
            } else {
               ++tmpOffset;
            }
         }

         ++y;
      }

   }

    public static final Sprite[] findNearbyTargets() {
      Sprite[] candidates = new Sprite[4];
      int fill = 0;
      Sprite sprite;
      short x;
      short y;
      // Line of sight is traced from the second party member when there is one, otherwise from the
      // leader.
      if((sprite = Hero.leader.next) != null) {
         x = sprite.posX;
         y = sprite.posY;
      } else {
         x = Hero.leader.posX;
         y = Hero.leader.posY;
      }

      for(int index = 0; index < activeSprites.size(); ++index) {
         // Only the first four qualifying sprites are kept, in list order. Unused slots stay null.
         // traceLine must return false for a sprite to count.
         if((sprite = (Sprite)activeSprites.elementAt(index)) != null && sprite.kind == 0 && sprite.health > 0 && (sprite.flags & 8) != 0 && isInArena(sprite) && sprite.canAttack(Hero.leader) && !traceLine(x, y, sprite.posX, sprite.posY, 6, 55, traceEnd) && fill < 4) {
            candidates[fill++] = sprite;
         }
      }

      return candidates;
   }

    public static final boolean isInArena(Sprite sprite) {
      // The bounds are inclusive: x from cameraX to cameraX + 176, and y from cameraY + 20 to
      // cameraY + 220.
      return sprite.posX < cameraX - 0?false:(sprite.posX > cameraX + 176 + 0?false:(sprite.posY < cameraY + 20?false:sprite.posY <= cameraY + 220 + 0));
   }

    public static final Sprite[] findSpecialActors() {
      // There is room for four kind-40 sprites, so the list must not hold more than that.
      Sprite[] out = new Sprite[4];
      int fill = 0;

      for(int index = 0; index < activeSprites.size(); ++index) {
         Sprite sprite;
         if((sprite = (Sprite)activeSprites.elementAt(index)) != null && sprite.kind == 40) {
            out[fill++] = sprite;
         }
      }

      return out;
   }

    public static final void deactivateSpecial() {
      for(int i = 0; i < activeSprites.size(); ++i) {
         Sprite sprite;
         if((sprite = (Sprite)activeSprites.elementAt(i)) != null && sprite.kind == 40) {
            sprite.flags &= -9;
            sprite.flags &= -513;
            // Clearing flag 8 and setting this flag makes the next updateGame pass delist the
            // sprite and unlink it from its cell.
            sprite.flags |= '耀';
         }
      }

   }

    public static final int countFrames(int textId, int flags, int perFrame) {
        if(textId == -1) {
           return 0;
        } else {
           if((flags & 1) != 0) {
              perFrame = 16;
           }

           int index = textId;
           short[] offsets;
           // Ids with any bit of 0x8400 set read the extended table, using only their low 10 bits
           // as the index.
           if((textId & 0x8400) != 0) {
              offsets = extStringOffsets;
              index = textId & 1023;
           } else {
              offsets = stringOffsets;
           }

           short begin = offsets[index];
           int length;
           // The frame count is rounded up: length times 6 divided by perFrame. A length of 10 at
           // 16 per frame gives 60 / 16, which is 3 remainder 12, so 4 frames. The table needs an
           // entry at index + 1. perFrame must be non-zero unless flag bit 1 forces it to 16.
           int frames = (length = offsets[index + 1] - 1 - begin) * 6 / perFrame;
           if(length * 6 % perFrame > 0) {
              frames += 1;
           }

           return frames;
        }
     }

    /**
     * Draws the status bar at the top.
     */
    public static final void drawStatusBar(Graphics g) {
        // The bar is drawn only in state 0 during gameState 0 or 1.
        if (currentState == 0 && (gameState == 0 || gameState == 1)) {
            g.setClip(0, 0, 176, 220);
            g.setColor(0x345A6C);
            g.fillRect(0, 0, 87, 13);
            g.setColor(0x8DC2EE);
            g.drawLine(0, 13, 176, 13);

            // The old value is compared before the decrement, so the clock advances and the cached
            // bar redraws once every 10 frames (9 down to 0). Nothing counts down in gameState 1.
            if (gameState == 0 && clockFrames-- == 0) {
                clockFrames = 9;
                barGraphics.setColor(0x345A6C);
                barGraphics.fillRect(0, 0, 8, 13);
                barGraphics.setColor(0x1B3039);
                barGraphics.fillTriangle(0, 0, 7, 0, 7, 7);
                barGraphics.fillRect(7, 0, 82, 13);
                barGraphics.setColor(0x345A6C);
                barGraphics.fillTriangle(82, 0, 89, 0, 89, 7);

                // The carry chain runs 59 to 0 into the next field, and the top field wraps after
                // 23. For example, 23, 59, 59 becomes 0, 0, 0 on the next tick.
                clockSeconds++;
                if (clockSeconds > 59) {
                    clockSeconds = 0;
                    clockMinutes++;
                }
                if (clockMinutes > 59) {
                    clockMinutes = 0;
                    clockHours++;
                }
                if (clockHours > 23) {
                    clockHours = 0;
                }
                if (cooldownTimer > 0) {
                    cooldownTimer--;
                }
                digitIndex = 0;
                if (clockHours < 10) {
                    appendNumber(0);
                }
                appendNumber(clockHours);
                appendString(167);
                if (clockMinutes < 10) {
                    appendNumber(0);
                }
                appendNumber(clockMinutes);
                appendString(167);
                if (clockSeconds < 10) {
                    appendNumber(0);
                }
                appendNumber(clockSeconds);
                drawText(barGraphics, -2, 9, 1, Graphics.TOP | Graphics.LEFT, 33, 0);
            }
            // The cached bar image is drawn every frame even when it was not redrawn.
            g.drawImage(barImage, 87, 0, Graphics.TOP | Graphics.LEFT);

            if (steadyAim > 0) {
                if (!viewHeld) {
                    steadyAim--;
                }
                // Setting -2 stops the countdown from re-triggering; negative values skip it.
                if (steadyAim == 0) {
                    steadyAim = -2;
                }
            }

            if (countdownActive) {
                short spriteIndex;
                // -1 in params[6] means no sprite. The short-circuit keeps sprites[-1] from being
                // read.
                boolean hasBonus = (spriteIndex = currentObjective.params[6]) != -1 && sprites[spriteIndex].kind == 5;
                int remaining;
                // remaining is the remaining count to the target. The target is firstObjective.params[9]
                // in sniperMode, otherwise timeLimit. Below 30 enables the blinking highlight;
                // at zero or less the burst below fires.
                boolean nearZero = (remaining = (sniperMode ? firstObjective.params[9] : timeLimit) - countdownElapsed) < 30;
                int textAnim = sniperMode ? 0 : nearZero ? 2 : 1;

                // clockFrames is 9 only on the frame it was just reset above, so countdownElapsed grows once
                // per clock tick, not once per frame.
                if (!viewHeld && gameState == 0 && clockFrames == 9) {
                    countdownElapsed++;
                }

                if (gameState == 0 && remaining <= 0) {
                    if (!sniperMode && hasBonus) {
                        // The nine spawns sit around the 176x220 screen centre (+88, +110): one in
                        // the centre and two diagonal rings at offsets of 70 and 30.
                        sprites[spriteIndex].spawnProjectile(0, (short)(cameraX + 88), (short)(cameraY + 110), (short)5, (byte)0, true);
                        sprites[spriteIndex].spawnProjectile(0, (short)(cameraX + 88 + 70), (short)(cameraY + 110 + 70), (short)5, (byte)0, true);
                        sprites[spriteIndex].spawnProjectile(0, (short)(cameraX + 88 - 70), (short)(cameraY + 110 - 70), (short)5, (byte)0, true);
                        sprites[spriteIndex].spawnProjectile(0, (short)(cameraX + 88 + 70), (short)(cameraY + 110 - 70), (short)5, (byte)0, true);
                        sprites[spriteIndex].spawnProjectile(0, (short)(cameraX + 88 - 70), (short)(cameraY + 110 + 70), (short)5, (byte)0, true);
                        sprites[spriteIndex].spawnProjectile(0, (short)(cameraX + 88 + 30), (short)(cameraY + 110 + 30), (short)5, (byte)0, true);
                        sprites[spriteIndex].spawnProjectile(0, (short)(cameraX + 88 - 30), (short)(cameraY + 110 - 30), (short)5, (byte)0, true);
                        sprites[spriteIndex].spawnProjectile(0, (short)(cameraX + 88 + 30), (short)(cameraY + 110 - 30), (short)5, (byte)0, true);
                        sprites[spriteIndex].spawnProjectile(0, (short)(cameraX + 88 - 30), (short)(cameraY + 110 + 30), (short)5, (byte)0, true);
                    }

                    if (bonusMission) {
                        endLevel(Hero.leader, 1);
                    } else {
                        endLevel(Hero.leader, -1);
                    }
                } else if (!viewHeld && gameState == 0) {
                    digitIndex = 0;
                    appendNumber(remaining);
                    digitBuffer[digitIndex++] = 0x7F;
                    digitBuffer[digitIndex++] = 0x31;
                    // The -1 end marker is stored without advancing digitIndex.
                    digitBuffer[digitIndex] = -1;

                	// Blink the highlighted colour while close to zero
                	if (!nearZero || frameCounter % 4 != 0) {
                        // Together with the test above, the highlight style 2 shows on one frame
                        // in four.
                        textAnim = sniperMode ? 0 : 1;
                    }

                    // The returned x is where the second number starts.
                    int labelX = drawText(g, -2, 88, 18, Graphics.TOP | Graphics.HCENTER, 35, textAnim);
                    digitIndex = 0;
                    appendNumber(clockFrames);
                    drawText(g, -2, labelX, 23, Graphics.TOP | Graphics.LEFT, 33, textAnim);
                }

                if (sniperMode) {
                    digitIndex = 0;
                    appendString(170);
                    appendNumber(bonusScore);
                    drawText(g, -2, 4, 0, Graphics.TOP | Graphics.LEFT, 32, 0);
                }

                // counters[11] takes priority over counters[9]. Both tick down only while
                // viewHeld is false. The counters[9] text shows on 8 of every 10 frames.
                if (counters[11] > 0) {
                    if (!viewHeld) {
                        counters[11]--;
                        int alertAnim = civilianHits > 1 ? 2 : 1;
                        digitIndex = 0;
                        appendString(172);
                        drawText(g, -2, 88, 190, Graphics.TOP | Graphics.HCENTER, 33, alertAnim);
                    }
                } else if (counters[9] > 0 && !viewHeld) {
                    counters[9]--;
                    if (frameCounter % 10 < 8) {
                        digitIndex = 0;
                        appendString(86);
                        drawText(g, -2, 88, 190, Graphics.TOP | Graphics.HCENTER, 33, 1);
                    }
                }
            }
        }
    }


    /** Initializes the viewport and centres the camera on the cursor. */
    public static final void initViewport() {
		Viewport.top = 50;
		Viewport.left = 0;
		Viewport.width = 176;
		Viewport.height = 64;
		// 176 and 64 give half sizes of 88 and 32.
		Viewport.halfWidth = Viewport.width >> 1;
	    Viewport.halfHeight = Viewport.height >> 1;
		bufferWidth  = Viewport.width;
		bufferHeight = Viewport.height;

        // The camera is centred on the cursor only when cutscenePaths is null.
        if (cutscenePaths == null) {
            cameraX  = (short)(Hero.cursor.posX - Viewport.halfWidth);
            cameraY = (short)(Hero.cursor.posY - Viewport.halfHeight);
            beginMoveTo(Hero.cursor.posX, Hero.cursor.posY, 1);
        }
    }


    /**
     * Render the tile map.
     */
    public static final void drawTiles(Graphics g, int startX, int startY, int endX, int endY) {
        g.setClip(Viewport.left, Viewport.top, Viewport.width, Viewport.height);
        // This is the screen pixel of the first tile. For example, startX 3, tileSize 16 and
        // cameraX 40 give 8.
        int originX = startX * tileSize - cameraX + Viewport.left;
        int originY = startY * tileSize - cameraY + Viewport.top;
        for (int row = startY; row < endY; row++) {

            int drawX = originX;
            // Columns include endX while rows stop before endY.
            for (int col = startX; col <= endX; col++) {
                int index;
                if (col >= minTileX && col < maxTileX && row >= minTileY && row < maxTileY) {
                    // The row and column are shifted by the layer's origin and flattened with its
                    // row stride. For example, with row 5, origin row 2, stride 40, col 7 and
                    // origin col 3, the index is 3*40 + 4 = 124.
                    index = (row - layerOffsetY[activeLayer]) * layerWidths[activeLayer]
                        + col - layerOffsetX[activeLayer];
                } else {
                    index = -1;
                }
                // Out-of-bounds cells, and cells flagged 0x20 before previewRunning, are painted
                // black instead of drawn.
                if (index < 0 || (!previewRunning && (tileFlags[activeLayer][index] & 0x20) != 0)) {
                    g.setColor(0);
                    g.fillRect(drawX, originY, tileSize, tileSize);
                } else {
                    // Flip attributes are packed two cells per byte, so cells 6 and 7 share byte
                    // 3.
                    byte attrByte = tileAttributes[activeLayer][index >> 1];
                    // Layer 1 is drawn first so layer 0 lands on top. An empty layer 1 is blacked
                    // out first, so layer 0 never draws over the previous frame.
                    for (int layer = 1; layer >= 0; layer--) {
                        byte tile;
                        if ((tile = compressedTiles[activeLayer][layer][index]) != -1) {
                            // A byte of -1 marks an empty slot, so tile id 255 can never be drawn.
                            // The mask turns the signed byte into 0..255.
                            int tileId = tile & 0xFF;
                            int flip = 0;
                            // Mask bits per cell: an even index uses the high nibble, an odd one
                            // the low. Layer 1 takes the upper pair and layer 0 the lower. For
                            // example, even index on layer 0 gives 1 << 5, and mask >> 1 tests bit
                            // 4; odd index on layer 1 gives 1 << 3.
                            int mask = 1 << 5 - ((index & 1) << 2) + (layer << 1);
                            if ((attrByte & mask) != 0) {
                                flip = 1;
                            }
                            if ((attrByte & (mask >> 1)) != 0) {
                                flip |= 2;
                            }
                            tileRenderers[layer].draw(g, tileId & 0xFF, drawX, originY, flip);
                        } else if (layer > 0) {
                            g.setColor(0);
                            g.fillRect(drawX, originY, tileSize, tileSize);
                        }
                    }
                }
                drawX += tileSize;
            }
            originY += tileSize;
        }
    }


    /**
     * Draw direction arrows for spawn indicators and key tracking.
     */
    public static final void drawDirectionArrows(Graphics g) {
        if (!viewHeld) {
            short playerX = Hero.cursor.posX;
            short playerY = Hero.cursor.posY;
            for (int i = 0; i < activeSprites.size(); i++) {
                Sprite sprite;
                // Only kind 46 sprites with flag 0x8 and a spriteId count. The target point is 21
                // above the sprite, and the arrow shows once it is more than 32 away horizontally
                // or 45 vertically.
                if ((sprite = (Sprite)activeSprites.elementAt(i)).kind == 46 && (sprite.flags & 0x8) != 0 && sprite.spriteId > -1 && (approxDistance(playerX - sprite.posX, 0) > 32
                    || approxDistance(0, playerY - sprite.posY + 21) > 45)) {
                    byte dir = directionIndex(8, sprite.posX - playerX, sprite.posY - 21 - playerY);
                    int dist = 30;
                    // Even direction indices sit 40 from the origin, odd ones 30.
                    if (dir == 0 || dir == 2 || dir == 4 || dir == 6) {
                        dist = 40;
                    }
                    arrowSprite.mode = 0;
                    // While cooldown is positive the arrow is drawn on odd frames only.
                    if (sprite.cooldown > 0) {
                        if (frameCounter % 2 != 0) {
                            arrowSprite.setAnim(28 + dir);
                            arrowSprite.posX = (short)(arrowOrigin.posX + Sprite.dirX[dir] * dist);
                            arrowSprite.posY = (short)(arrowOrigin.posY + Sprite.dirY[dir] * dist);
                            arrowSprite.drawSprite(g, true);
                        }
                    } else {
                        arrowSprite.setAnim(28 + dir);
                        arrowSprite.posX = (short)(arrowOrigin.posX + Sprite.dirX[dir] * dist);
                        arrowSprite.posY = (short)(arrowOrigin.posY + Sprite.dirY[dir] * dist);
                        arrowSprite.drawSprite(g, true);
                    }
                }
            }

            // This needs a held key and a follower of the leader. The distance test shifts y by
            // 20, but the direction does not.
            if (teamWaveTime > -1 && Hero.leader.next != null && approxDistance(playerX - Hero.leader.next.posX, playerY - Hero.leader.next.posY + 20) > 32) {
                byte dir = directionIndex(8, Hero.leader.next.posX - playerX, Hero.leader.next.posY - playerY);
                int dist = 30;
                if (dir == 0 || dir == 2 || dir == 4 || dir == 6) {
                    dist = 40;
                }
                arrowSprite.mode = 1;
                arrowSprite.setAnim(28 + dir);
                arrowSprite.posX = (short)(arrowOrigin.posX + Sprite.dirX[dir] * dist);
                arrowSprite.posY = (short)(arrowOrigin.posY + Sprite.dirY[dir] * dist);
                arrowSprite.drawSprite(g, true);
            }
        }
    }




    /**
     * Shows or hides the alert bubble.
     */
    public static final void setAlert(Sprite actor, boolean show) {
        bubbleShown = show;
        if (show) {
            // Each show restarts the full 25-frame timer.
            alertTimer = 25;
        }
    }


    /**
     * Teleport the player (activate/deactivate teleport mode).
     */
    public static final void setTeleporting(boolean teleport, short x, short y) {
        // Cursor, leader and camera are all snapped together, so the camera centres on the new
        // spot at once.
        if (teleport) {
            viewHeld = true;
            Hero.cursor.posX = x;
            Hero.cursor.posY = y;
            Hero.leader.posX = x;
            Hero.leader.posY = y;
            cameraX = (short)(Hero.cursor.posX - Viewport.halfWidth);
            cameraY = (short)(Hero.cursor.posY - Viewport.halfHeight);
            Hero.leader.updateCell();
        } else {
            if (viewHeld) {
                scopeX = 56;
                scopeY = 78;
                counters[6] = 1;
                // Cell 56, 78 maps to pixel 352, 440 (times 4, plus 128).
                Hero.cursor.posX = (short)((scopeX << 2) + 128);
                Hero.cursor.posY = (short)((scopeY << 2) + 128);

                beginMoveTo(Hero.cursor.posX, Hero.cursor.posY, 1);
                updatePathMovement();

                // The leader copies the cursor only after the path step, so it takes the cursor's
                // position as it stands then.
                Hero.leader.posX = Hero.cursor.posX;
                Hero.leader.posY = Hero.cursor.posY;
                Hero.leader.updateCell();
            }
            viewHeld = false;
        }
    }


    /**
     * Draw the combat indicator (damage/alert bubble).
     */
    public static final void drawCombatIndicator(Graphics g) {
        if (bubbleShown) {
            // The bubble sits left of the cell past column 68, otherwise to the right. For
            // example, 56, 78 gives 146, 142.
            int bx = scopeX > 68 ? scopeX - 30 : scopeX + 90;
            int by = scopeY + 64;

            bubbleSprite.setPosition((short)bx, (short)by);
            // The first matching test wins, so hitCount outranks shotHitCount and both outrank
            // hitOffsetY.
            if (hitCount > 1) {
                bubbleSprite.setAnim(10);
            } else if (shotHitCount > 1) {
                bubbleSprite.setAnim(8);
            } else if (hitOffsetY < 5) {
                bubbleSprite.setAnim(9);
            } else if (hitOffsetY < 25) {
                bubbleSprite.setAnim(7);
            } else {
                bubbleSprite.setAnim(11);
            }

            g.setClip(0, 0, 176, 220);
            g.setColor(0x345A6C);
            g.fillRect(bx - 25, by - 44, 40, 45);
            g.setColor(0x8DC2EE);
            g.drawRect(bx - 25, by - 44, 40, 45);
            bubbleSprite.drawSprite(g, true);

            // The pre-decrement means a timer of 25 gives 24 visible frames. Bit 1 blinks the dot
            // two frames on and two off. At zero the bubble and both counts are cleared.
            if (--alertTimer > 0) {
                if ((alertTimer & 2) != 0) {
                    g.setColor(0xff0000);
                    if (!exitPending) {
                        // Each range draws one dot and returns, so at most one dot is painted per
                        // frame.
                        if (hitOffsetY < 5) {
                            g.fillArc(bx - 8, by - 36, 5, 5, 0, 360);
                            return;
                        }
                        if (hitOffsetY < 25) {
                            if (hitOffsetX < 5) {
                                g.fillArc(bx - 18, by - 32, 5, 5, 0, 360);
                                return;
                            }
                            if (hitOffsetX < 11) {
                                g.fillArc(bx - 4, by - 28, 5, 5, 0, 360);
                                return;
                            }
                            g.fillArc(bx + 1, by - 34, 5, 5, 0, 360);
                            return;
                        }
                        if (hitOffsetX < 5) {
                            g.fillArc(bx - 3, by - 14, 5, 5, 0, 360);
                            return;
                        }
                        g.fillArc(bx + 9, by - 16, 5, 5, 0, 360);
                    }
                }
            } else {
                hitCount = 0;
                shotHitCount = 0;
                bubbleShown = false;
                exitPending = false;
            }
        }
    }


    /**
     * Draw markers pointing toward enemies outside the visible area.
     */
    public static final void drawEnemyMarkers(Graphics g) {
        // Markers are drawn on odd frames only, so they flicker.
        if (Hero.leader != null && frameCounter % 2 != 0) {
            short playerX = Hero.leader.posX;
            short playerY = Hero.leader.posY;

            for (int i = 0; i < activeSprites.size(); i++) {
                Sprite enemy;
                // A kind of 0 is taken to be an Enemy, and the cast below relies on it.
                if ((enemy = (Sprite)activeSprites.elementAt(i)).kind == 0 && (enemy.flags & 0x8) != 0 && getTileFlags(enemy.posX, enemy.posY, true, 96) == 0) {
                    if (((Enemy)enemy).dnaSequence == 1 || ((Enemy)enemy).dnaSequence == 2) {
                        if (!isInArena(enemy)) {
                            byte dir = directionIndex(8, enemy.posX - playerX, enemy.posY - playerY);
                            arrowSprite.setAnim(18 + dir);
                            // The marker sits 75 from the viewport centre in world coordinates,
                            // which is (88, 32) for this viewport.
                            arrowSprite.posX = (short)(cameraX + Viewport.halfWidth + Sprite.dirX[dir] * 75);
                            arrowSprite.posY = (short)(cameraY + Viewport.halfHeight + Sprite.dirY[dir] * 75);
                            arrowSprite.drawSprite(g, false);
                        }
                    }
                }
            }
        }
    }


    public static final void buildDrawList() {
        // Only grid cells overlapping the area in viewBox are visited. The start cell is
        // clamped to 0 for areas beginning above or left of the grid.
        int startRow = (viewBox[1] - Viewport.halfHeight) / Viewport.cellHeight;
        if (startRow < 0) {
            startRow = 0;
        }

        int startCol = (viewBox[0] - Viewport.halfWidth) / Viewport.cellWidth;
        if (startCol < 0) {
            startCol = 0;
        }
        short listSize = 0;
        short depthHead = -1;
        short depthTail = -1;
        short corpseHead = -1;
        short corpseTail = -1;
        short underHead = -1;
        short underTail = -1;
        short overHead = -1;
        short overTail = -1;
        short i = 0;
        // This count of entries in layers restarts at zero, so the array is refilled from the
        // front.
        GameScreen.layerCount = 0;
        // The previous target is kept only if it is kind 0, the cursor is still inside its box, it
        // has health left and flag 8 is set. Otherwise targeting starts over for this pass.
        if ((Hero.target != null) && (Hero.target.kind == 0)) {
            if (pointInBox(Hero.target.getBounds(), Hero.cursor.posX, Hero.cursor.posY)) {
                if ((Hero.target.health <= 0) || ((Hero.target.flags & 8) == 0)) {
                    Hero.target = null;
                }
            } else {
                Hero.target = null;
            }
        } else {
            Hero.target = null;
        }
        Hero.actionCode = 27;
        Hero.aimZone = 1;
        // From here startRow walks down the rows. The scan stops at the first row starting below
        // the area, and each column loop stops at the first column starting past its right edge.
        while (startRow < rowStarts.length) {
            if (rowStarts[startRow] > viewBox[3] + Viewport.halfHeight) {
                break;
            }
            for (int col = startCol; col < colStarts.length; col++) {
                if (colStarts[col] > viewBox[2] + Viewport.halfWidth) {
                    break;
                }
                Sprite s = spriteGrid[startRow][col];
                // The walk advances before cur is handled, so branches below that unlink cur from
                // this cell chain do not cut it short.
                while (s != null) {
                    Sprite cur = s;
                    s = s.nextInCell;
                    // Kinds 22 and 74 are neither triggered nor drawn.
                    if (cur.kind == 22) {
                        continue;
                    }
                    if (cur.kind == 21) {
                        if (((cur.flags & 0x10) == 16) && (Hero.leader != null)
                                && (pointInBox(cur.getBounds(), Hero.leader.posX, Hero.leader.posY))) {
                            cur.die(true);
                        }
                    } else {
                        if (cur.kind == 71) {
                            // Once the sprite at activeIndex stands inside it, this notifies
                            // linked sprites in the order 5, 1, 3, 2, 9, 4 and removes itself, so
                            // it fires once.
                            if ((0 == gameState) && (activeIndex > -1)) {
                                if (((cur.flags & 0x10) == 16)) {
                                    Sprite active = sprites[activeIndex];
                                    if (pointInBox(cur.getBounds(), active.posX, active.posY)) {
                                        cur.notifyLinked(5, cur.spriteId);
                                        cur.notifyLinked(1, cur.spriteId);
                                        cur.notifyLinked(3, cur.spriteId);
                                        cur.notifyLinked(2, cur.spriteId);
                                        cur.notifyLinked(9, cur.spriteId);
                                        cur.notifyLinked(4, cur.spriteId);
                                        cur.die(true);
                                        cur.unlinkFromCell();
                                    }
                                }

                            }
                        } else {
                            if (cur.kind == 74) {
                                continue;
                            }
                            if (cur.kind == 73) {
                                // This is checked only every 10th frame. Any active sprite of kind
                                // 58, 0 or 1 inside the box fires it once.
                                if (((cur.flags & 0x10) == 16)
                                        && (frameCounter % 10 == 0)) {
                                    boolean contact = false;
                                    for (i = 0; i < activeSprites.size(); i++) {
                                        Sprite trap = (Sprite) activeSprites.elementAt(i);
                                        if (((trap.kind == 58) || (trap.kind == 0) || (trap.kind == 1))
                                                && (pointInBox(cur.getBounds(), trap.posX, trap.posY))) {
                                            contact = true;
                                            break;
                                        }
                                    }
                                    if (contact) {
                                        cur.notifyLinked(1, cur.spriteId);
                                        cur.notifyLinked(2, cur.spriteId);

                                        cur.delist();
                                        cur.unlinkFromCell();
                                    }
                                }
                                continue;
                            } else {
                                if (cur.kind == 11) {
                                    try {
                                        if ((0 == gameState) && (Hero.leader != null)) {
                                            if ((cur.flags & 0x10) == 16) {
                                                boolean contact = false;
                                                Hero n = Hero.leader;
                                                for (; n != null; n = n.next) {
                                                    if (pointInBox(cur.getBounds(), n.posX, n.posY)) {
                                                        contact = true;
                                                        break;
                                                    }
                                                }
                                                if (contact) {
                                                    // A linked sprite of kind 40 sets the hero state
                                                    // flags to 8192 before the same notify-and-remove
                                                    // sequence as kind 71.
                                                    if ((cur.params[1] > -1) && (sprites[cur.params[1]].kind == 40)) {
                                                        Hero.stateFlags = 8192;
                                                    }
                                                    cur.notifyLinked(5, cur.spriteId);
                                                    cur.notifyLinked(1, cur.spriteId);
                                                    cur.notifyLinked(3, cur.spriteId);
                                                    cur.notifyLinked(2, cur.spriteId);
                                                    cur.notifyLinked(9, cur.spriteId);
                                                    cur.notifyLinked(4, cur.spriteId);
                                                    cur.die(true);
                                                    cur.unlinkFromCell();
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                    continue;
                                } else if (cur.kind == 69) {
                                    // This trigger is not removed. It messages params[3..6], then
                                    // params[1], on every frame the leader stands in it. Negative
                                    // entries are skipped.
                                    if ((0 == gameState) && (Hero.leader != null)
                                            && ((cur.flags & 0x10) == 16)
                                            && (pointInBox(cur.getBounds(), Hero.leader.posX, Hero.leader.posY))) {
                                        int idx = 3;
                                        for (; idx < 7; idx++) {
                                            if (cur.params[idx] >= 0) {
                                                sprites[cur.params[idx]].onSignal(3, cur.spriteId, cur.spriteId);
                                            }
                                        }
                                        if (cur.params[1] > -1) {
                                            sprites[cur.params[1]].onSignal(1, cur.spriteId, cur.spriteId);
                                        }

                                    }
                                    continue;
                                } else if (cur.kind == 70) {
                                    if ((0 == gameState) && (Hero.leader != null)) {
                                        if (((cur.flags & 0x10) == 16)
                                                && (pointInBox(cur.getBounds(), Hero.leader.posX, Hero.leader.posY))) {
                                            // This fires only when every linked sprite in
                                            // params[4..7] has settled. Kind 58 always counts, and
                                            // kind 5 needs stage 1. Any other kind is cast to
                                            // Enemy and needs dnaSequence 18, so it must be an Enemy.
                                            // params[3] is indexed without a check and must be
                                            // valid. It fires on every frame the condition holds.
                                            boolean clear = true;
                                            int idx = 4;
                                            for (; idx < 8; idx++) {
                                                if (cur.params[idx] >= 0) {
                                                    if (sprites[cur.params[idx]].kind != 58) {
                                                        if (sprites[cur.params[idx]].kind == 5) {
                                                            if (sprites[cur.params[idx]].stage != 1) {
                                                                clear = false;
                                                            }
                                                        } else if (((Enemy) sprites[cur.params[idx]]).dnaSequence != 18) {
                                                            clear = false;
                                                        }
                                                    }
                                                }
                                            }

                                            if (clear) {
                                                sprites[cur.params[3]].onSignal(3, cur.spriteId, cur.spriteId);
                                            }
                                        }

                                    }
                                    continue;
                                } else if ((cur.kind == 46)
                                        && ((cur.flags & 0x8) != 0) && (cur.health > 0)) {
                                    // hostileNearCursor is recomputed on each pass when a live cursor-near
                                    // kind 46 exists within distance 20. This method only ever
                                    // sets lockedInput. Kind 46 then falls through to targeting and
                                    // drawing.
                                    if (sniperMode) {
                                        if (cur.health > 0) {
                                            hostileNearCursor = false;
                                            for (int n = 0; n < activeSprites.size(); n++) {
                                                Sprite e = (Sprite) activeSprites.elementAt(n);
                                                if (e.kind == 46) {
                                                    if (((e.flags & 0x8) != 0) && (e.health > 0)) {
                                                        int dist = approxDistance(e.posX - Hero.cursor.posX, e.posY - Hero.cursor.posY);
                                                        if (dist < 20) {
                                                            hostileNearCursor = true;
                                                            lockedInput = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            if ((cur.kind == 49) || (cur.kind == 75)
                                    || (cur.kind == 84) || (cur.kind == 40)) {
                                // these kinds are neither targeted nor drawn here
                            } else {
                                if (cur.kind == 65) {
                                    Hero hero = Hero.leader;
                                    while (hero != null) {
                                        // The hero box top is moved down 16 px, so only its lower
                                        // part counts. On contact the loop restarts from the
                                        // leader so every hero in the chain is hit. It leaves hero
                                        // null, which also ends the outer walk.
                                        short[] box = hero.getBounds();
                                        box[1] = ((short) (box[1] + 16));
                                        if (boxesOverlap(cur.getBounds(), box)) {
                                            if (hero != Hero.leader) {
                                                hero = Hero.leader;
                                            }
                                            for (; hero != null; hero = hero.next) {
                                                hero.showHitEffect(2);
                                                if (missionStatus != -1) {
                                                    endLevel(hero, -1);
                                                    setGameState((byte) 5, 35);
                                                }
                                                // Set-28 heroes switch to anim 3 and shift 8 px left
                                                // and 4 px down. The anim check keeps the shift from
                                                // repeating.
                                                if ((hero.setId == 28) && (hero.anim != 3)) {
                                                    hero.setAnim(3);
                                                    hero.posY = ((short) (hero.posY + 4));
                                                    hero.posX = ((short) (hero.posX - 8));
                                                }
                                            }

                                        }
                                        if (hero != null) {
                                            hero = hero.next;
                                        }

                                    }

                                } else if (cur.kind == 66) {
                                    // Anims 2 and 3 are left alone, so the switch to 2 happens
                                    // once while the leader stands in it.
                                    if ((cur.anim != 2) && (cur.anim != 3)
                                            && (Hero.leader != null)
                                            && (pointInBox(cur.getBounds(), Hero.leader.posX, Hero.leader.posY))) {
                                        cur.anim = 2;
                                    }
                                } else if (cur.kind == 68) {
                                    if ((cur.anim != 2) && (cur.anim != 3)
                                            && (Hero.leader != null)
                                            && (pointInBox(cur.getBounds(), Hero.leader.posX, Hero.leader.posY))) {
                                        cur.anim = 2;
                                    }
                                } else if (cur.kind == 42) {
                                    continue;
                                }
                                if ((cur.flags & 0x200) != 0) {
                                    // A sprite takes the cursor only at stage 0 with flag 0x400.
                                    // It never does so while the hero flees, for kind 2, or when
                                    // the tile under the cursor has flag 32.
                                    boolean mapped = (cur.stage == 0)
                                            && ((cur.flags & 0x400) == 1024);
                                    if (Hero.fleeing) {
                                        mapped = false;
                                    }
                                    if ((Hero.leader != null)
                                            && (mapped)
                                            && (cur.kind != 2)
                                            && (getTileFlags(Hero.cursor.posX, Hero.cursor.posY, true, 32) == 0)) {
                                        if (((cur.kind != 0) && (cur.kind != 1)) || ((cur.flags & 0x8) == 0) || (cur.health <= 0)) {
                                            // In this case a sprite is only picked in sniperMode
                                            // mode with controlMode 2, and never replaces an existing
                                            // target. This covers dead or unflagged kind 0/1, or
                                            // any sprite while frozen or while a target is held.
                                            if ((frozen) || (Hero.target != null) || (cur.kind == 0) || (cur.kind == 1)) {
                                                if (sniperMode) {
                                                    if ((Hero.target == null) && (Hero.controlMode == 2)
                                                            && (pointInBox(cur.getBounds(), Hero.cursor.posX, Hero.cursor.posY))) {
                                                        Hero.target = cur;
                                                    }
                                                }
                                            } else {
                                                short[] box = cur.getBounds();
                                                // For these kinds the cursor is pulled toward a
                                                // point 5 px below the box centre. It moves 3 times
                                                // the direction step in one of 8 directions, on
                                                // every 3rd frame or whenever the hero is still. The
                                                // 2 px (x) and 3 px (y) dead band stops it shaking
                                                // around that point. Example: a box spanning x
                                                // 10..30 and y 40..60 gives the point (20, 55).
                                                if (((cur.kind == 17) || (cur.kind == 7) || ((cur.kind == 58)
                                                        && ((cur.anim == 10) || (cur.anim == 11))) || (cur.kind == 20)
                                                        || (cur.kind == 19) || (cur.kind == 61) || (cur.kind == 5))) {
                                                    int cx = (box[2] - box[0]) / 2 + box[0];
                                                    int cy = (box[3] - box[1]) / 2 + box[1] + 5;
                                                    if ((cur.kind == 7)) {
                                                        // Kind 7 gets a catch area 10 px wider on each side
                                                        // and 5 px taller at top and bottom. The centre was
                                                        // taken before, so it does not move.
                                                        box[0] -= 10;
                                                        box[1] -= 5;
                                                        box[2] += 10;
                                                        box[3] += 5;
                                                    }
                                                    if ((!frozen)
                                                            && (pointInBox(box, Hero.cursor.posX, Hero.cursor.posY))
                                                            && ((frameCounter % 3 == 0)
                                                            || ((Hero.cursorSpeedX == 0) && (Hero.cursorSpeedY == 0)))) {
                                                        byte dir = directionIndex(
                                                                8,
                                                                cx - Hero.cursor.posX,
                                                                cy - Hero.cursor.posY);
                                                        if ((Hero.cursor.posX < cx - 2)
                                                                || (Hero.cursor.posX > cx + 2)) {
                                                            Hero.cursor.posX = ((short) (Hero.cursor.posX
                                                                    + 3 * Sprite.dirX[dir]));
                                                        }
                                                        if ((Hero.cursor.posY < cy - 3)
                                                                || (Hero.cursor.posY > cy + 3)) {
                                                            Hero.cursor.posY = ((short) (Hero.cursor.posY
                                                                    + 3 * Sprite.dirY[dir]));
                                                        }
                                                    }
                                                }
                                                if (pointInBox(
                                                        cur.getBounds(),
                                                        Hero.cursor.posX,
                                                        Hero.cursor.posY)) {
                                                    Hero.target = cur;
                                                }
                                            }
                                        } else {
                                            Enemy enemy = (Enemy) cur;
                                            short[] box = cur.getBounds();
                                            if (pointInBox(
                                                    box,
                                                    Hero.cursor.posX,
                                                    Hero.cursor.posY)) {
                                                if (Hero.target == null) {
                                                    Hero.target = cur;
                                                }
                                            }
                                            // The box is widened by 5 px on each side only after
                                            // the target test. The pull therefore continues
                                            // slightly outside the box that caught the cursor.
                                            box[0] -= 5;
                                            box[2] += 5;
                                            if (((Hero.target != null) && (Hero.target != cur))
                                                    || (frozen)
                                                    || (!pointInBox(
                                                            box,
                                                            Hero.cursor.posX,
                                                            Hero.cursor.posY))) {
                                                // Losing the cursor, yielding to another target or
                                                // being frozen restarts the pull at full speed next
                                                // time.
                                                cur.timer = 0;
                                            } else {
                                                // The snap point is the box centre plus 5 px right,
                                                // 2 px below the top. The widening is symmetric, so
                                                // the centre matches the unwidened box.
                                                int snapX = box[0] + (box[2] - box[0]) / 2 + 5;
                                                int snapY = box[1] + 2;
                                                int dirX = 0;
                                                int dirY = 0;
                                                if (Hero.cursor.nextState != 1) {
                                                    byte dir;
                                                    // This aims 29 px above the sprite when the cursor
                                                    // is more than 26 px above it, otherwise 12 px
                                                    // above.
                                                    if (Hero.cursor.posY < enemy.posY - 26) {
                                                        dir = directionIndex(
                                                                8,
                                                                enemy.posX - Hero.cursor.posX,
                                                                enemy.posY - 29 - Hero.cursor.posY);
                                                    } else {
                                                        dir = directionIndex(
                                                                8,
                                                                enemy.posX - Hero.cursor.posX,
                                                                enemy.posY - 12 - Hero.cursor.posY);
                                                    }
                                                    dirX = Sprite.dirX[dir];
                                                    dirY = Sprite.dirY[dir];
                                                }
                                                // Pull speed falls as timer grows. At 0–3 the cursor
                                                // moves a doubled direction step every frame, and at
                                                // 4–7 a single step every frame. From 8 up it moves
                                                // a single step every second frame. timer stops
                                                // counting at 12, and 13 marks a snap past every
                                                // threshold.
                                                int freq = 2;
                                                if (cur.timer < 4) {
                                                    freq = 1;
                                                    dirX <<= 1;
                                                    dirY <<= 1;
                                                } else if (cur.timer < 8) {
                                                    freq = 1;
                                                }
                                                if (cur.timer < 12) {
                                                    cur.timer++;
                                                }
                                                if (consumeFlag(65, false)) {
                                                    if ((Hero.target == cur)
                                                            && (Hero.controlMode != 1)) {
                                                        cur.timer = 13;
                                                        Hero.cursor.posX = ((short) snapX);
                                                        Hero.cursor.posY = ((short) snapY);
                                                    }
                                                } else if (frameCounter % freq == 0) {
                                                    Hero.cursor.posX = ((short) (Hero.cursor.posX + dirX));
                                                    Hero.cursor.posY = ((short) (Hero.cursor.posY + dirY));
                                                }
                                                Hero.braking = true;
                                            }
                                            enemy.tryEngage();
                                        }
                                    } else if ((cur.kind == 58) && (cur.stage == 1)
                                            && ((cur.flags & 0x400) == 1024)) {
                                        if (pointInBox(
                                                cur.getBounds(),
                                                Hero.cursor.posX,
                                                Hero.cursor.posY)) {
                                            Hero.target = cur;
                                        }
                                    } else if ((cur.kind == 2) && (cur.health > 0)
                                            && ((cur.flags & 0x400) != 0)
                                            && ((cur.flags & 0x8) == 0)
                                            && (getTileFlags(Hero.cursor.posX, Hero.cursor.posY, true, 32) == 0)
                                            && (pointInBox(cur.getBounds(), Hero.cursor.posX, Hero.cursor.posY))) {
                                        Hero.target = cur;
                                    }
                                    // Sprites without flag 0x4 go into layers in scan order and
                                    // stay out of the linked draw order.
                                    boolean bg = (cur.flags & 0x4) == 0;
                                    if (bg) {
                                        layers[GameScreen.layerCount] = cur;
                                        GameScreen.layerCount += 1;
                                    } else {
                                        // Bits are tested in the order 0x40, 0x80, 0x1000000, so a
                                        // sprite carrying several joins only the first matching
                                        // list. Every entry placed here gets its drawNext link
                                        // set, which the chaining at the end relies on.
                                        spriteList[listSize] = cur;
                                        if ((cur.flags & 0x40) != 0) {
                                            // The 0x40 list is pushed at the head, so it runs in
                                            // reverse scan order. underTail stays on the first sprite
                                            // pushed, which is the tail.
                                            if (underHead < 0) {
                                                drawNext[listSize] = -1;
                                                underTail = listSize;
                                                underHead = underTail;
                                            } else {
                                                drawNext[listSize] = underHead;
                                                underHead = listSize;
                                            }
                                        } else if ((cur.flags & 0x80) != 0) {
                                            // The 0x80 list is appended at the tail, keeping scan
                                            // order, and is chained last of all.
                                            if (overTail < 0) {
                                                drawNext[listSize] = -1;
                                                overTail = listSize;
                                                overHead = overTail;
                                            } else {
                                                drawNext[listSize] = -1;
                                                drawNext[overTail] = listSize;
                                                overTail = listSize;
                                            }
                                        } else if ((cur.flags & 0x1000000) != 0) {
                                            if (corpseTail < 0) {
                                                drawNext[listSize] = -1;
                                                corpseTail = listSize;
                                                corpseHead = corpseTail;
                                            } else {
                                                drawNext[listSize] = -1;
                                                drawNext[corpseTail] = listSize;
                                                corpseTail = listSize;
                                            }
                                        } else if (depthHead < 0) {
                                            drawNext[listSize] = -1;
                                            depthTail = listSize;
                                            depthHead = depthTail;
                                        } else {
                                            // Depth list, kept sorted by ascending posY so lower
                                            // sprites come later in the chain. A sprite equal in y
                                            // to ones already present goes after them, so scan
                                            // order breaks ties.
                                            short prev = -1;
                                            int yPos = cur.posY;
                                            // Kinds 2 and 7 sort as if 2 px higher. Example: a
                                            // kind-2 sprite at y 100 goes ahead of sprites already
                                            // listed at y 99 or 100.
                                            if ((cur.kind == 2) || (cur.kind == 7)) {
                                                yPos -= 2;
                                            }
                                            short node = depthHead;
                                            while ((node >= 0) && (yPos >= spriteList[node].posY)) {
                                                prev = node;
                                                node = drawNext[node];
                                            }
                                            drawNext[listSize] = node;
                                            if (prev < 0) {
                                                depthHead = listSize;
                                            } else {
                                                drawNext[prev] = listSize;
                                            }
                                            if (node < 0) {
                                                depthTail = listSize;
                                            }
                                        }
                                        listSize += 1;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            startRow++;
        }
        // Join the four lists as 0x40, then 0x1000000, then depth-sorted, then 0x80, and store the
        // head in firstIndex. -1 ends the chain, and firstIndex stays -1 when nothing was placed.
        // An empty list is skipped by linking the previous nonempty tail past it. Example: with
        // only a 0x40 list and a 0x80 list, drawNext[underTail] is set to corpseHead (-1), then to depthHead (-1),
        // and finally to overHead.
        GameScreen.firstIndex = -1;
        short nextRef = -1;
        if (underHead != -1) {
            GameScreen.firstIndex = underHead;
            nextRef = underTail;
            drawNext[nextRef] = corpseHead;
        }
        if (corpseHead != -1) {
            if (GameScreen.firstIndex == -1) {
                GameScreen.firstIndex = corpseHead;
            }
            nextRef = corpseTail;
            drawNext[nextRef] = depthHead;
        } else if (GameScreen.firstIndex != -1) {
            drawNext[nextRef] = depthHead;
        }
        if (depthHead != -1) {
            if (GameScreen.firstIndex == -1) {
                GameScreen.firstIndex = depthHead;
            }
            drawNext[depthTail] = overHead;
        } else if (GameScreen.firstIndex != -1) {
            drawNext[nextRef] = overHead;
        }

        if ((overHead != -1) && (GameScreen.firstIndex == -1)) {
            GameScreen.firstIndex = overHead;
        }
        Hero.cursor.flags &= 0xFFBFFFFF;
    }

    /**
     * This hits flag-8 sprites near source that have a clear line from source, and sets flag 128 on source first.
     * params[1] of 1 selects power 1024 and range 200. Any other value selects power 2303 and range
     * 55. Only cells overlapping the square 150 px around source are scanned, so sprites outside it are
     * missed even within 200.
     */
    public static final void applyAreaDamage(Sprite source) {
        source.flags |= 128;
        int power;
        int distLimit;
        if (source.params[1] == 1) {
            power = 1024;
            distLimit = 200;
        } else {
            power = 2303;
            distLimit = 55;
        }
        // queryBox is shared scratch space, also used by applyAreaEffect. Indices 0 and 2 hold x,
        // 1 and 3 hold y.
        queryBox[0] = ((short) (source.posX - 150));
        queryBox[2] = ((short) (source.posX + 150));
        queryBox[1] = ((short) (source.posY - 150));
        queryBox[3] = ((short) (source.posY + 150));
        int startRow = queryBox[1] / Viewport.cellHeight;
        if (startRow < 0) {
            startRow = 0;
        }
        int startCol = queryBox[0] / Viewport.cellWidth;
        if (startCol < 0) {
            startCol = 0;
        }
        while (startRow < rowStarts.length) {
            if (rowStarts[startRow] > queryBox[3]) {
                break;
            }
            for (int col = startCol; col < colStarts.length; col++) {
                if (colStarts[col] > queryBox[2]) {
                    break;
                }
                Sprite s = spriteGrid[startRow][col];
                while (s != null) {
                    Sprite cur = s;
                    s = s.nextInCell;
                    if ((cur.flags & 0x8) != 0) {
                        int ox = cur.posX - source.posX;
                        int oy = cur.posY - source.posY;
                        // Distance to kinds 2 and 0 is measured to a point 12 px above their
                        // position.
                        if ((cur.kind == 2) || (cur.kind == 0)) {
                            oy -= 12;
                        }
                        int dist = approxDistance(ox, oy);
                        if (dist < distLimit) {
                            // A false result from traceLine is taken as an open line, and only
                            // then is the sprite affected.
                            if ((!traceLine(source.posX, source.posY, cur.posX, cur.posY, 6, 55, traceEnd))) {
                                // In the short-range case kind 14 is not hit. Its params[5] is set
                                // to -1 instead.
                                if ((cur.kind == 14) && (power != 1024)) {
                                    cur.params[5] = -1;
                                } else {
                                    // Knock-back away from source, with 32, applies only when params[1]
                                    // is 0. Values other than 0 and 1 damage without it. An idle
                                    // hero, or kind 2 while flag 0 is set, is not launched.
                                    if (((source.params[1] == 0))) {
                                        boolean stunable = true;
                                        if ((cur.kind == 2) && (((Hero) cur).inCover)) {
                                            stunable = false;
                                        }
                                        if (stunable) {
                                            if ((((!isFlagSet(0))) || (cur.kind != 2))) {
                                                cur.launch(directionIndex(8, ox, oy), 32);
                                            }
                                        }
                                    }
                                    cur.hit(source, power);
                                }
                            }
                        }
                        // Separately, live flagged kind 0 and 1 sprites within 150 and in line of
                        // sight get message 9, even beyond the damage range. dist already includes
                        // the 12 px offset for kind 0.
                        if ((dist < 150) && (cur.health > 0) && ((cur.kind == 0) || (cur.kind == 1))
                                && ((cur.flags & 8) == 8)) {
                            if (!traceLine(source.posX, source.posY, cur.posX, cur.posY, 6, 55, traceEnd)) {
                                cur.onSignal(9, cur.spriteId, cur.spriteId);
                            }
                        }
                    }
                }
            }
            startRow++;
        }
    }

    /**
     * This hits flagged kind 2, 0 and 1 sprites whose position lies in source's box stretched 100 px
     * toward its facing. The stretch goes right when flag 0x1 is clear and left when it is set.
     * power reaches hit() unchanged, and flag 128 is set on source.
     */
    public static final void applyAreaEffect(Sprite source, int power) {
        source.flags |= 128;
        queryBox[0] = ((short) (source.posX - 150));
        queryBox[2] = ((short) (source.posX + 150));
        queryBox[1] = ((short) (source.posY - 150));
        queryBox[3] = ((short) (source.posY + 150));
        int startRow = queryBox[1] / Viewport.cellHeight;
        if (startRow < 0) {
            startRow = 0;
        }
        int startCol = queryBox[0] / Viewport.cellWidth;
        if (startCol < 0) {
            startCol = 0;
        }
        while (startRow < rowStarts.length) {
            if (rowStarts[startRow] > queryBox[3]) {
                break;
            }
            for (int col = startCol; col < colStarts.length; col++) {
                if (colStarts[col] > queryBox[2]) {
                    break;
                }
                Sprite s = spriteGrid[startRow][col];
                while (s != null) {
                    Sprite cur = s;
                    s = s.nextInCell;
                    if (((cur.kind == 2) || (cur.kind == 0) || (cur.kind == 1))
                            && ((cur.flags & 0x8) != 0)) {
                        // getBounds() fills Sprite.lastBox, which is then stretched in the facing direction
                        source.getBounds();
                        // The box is rebuilt for each candidate because the stretch is applied in
                        // place to Sprite.lastBox. Reusing it would add another 100 px per sprite.
                        if ((source.flags & 0x1) == 0) {
                            Sprite.lastBox[2] = ((short) (Sprite.lastBox[2] + 100));
                        } else {
                            Sprite.lastBox[0] = ((short) (Sprite.lastBox[0] - 100));
                        }

                        if (pointInBox(Sprite.lastBox, cur.posX, cur.posY)) {
                            cur.hit(source, power);
                        }
                    }
                }
            }
            startRow++;
        }
    }

    /**
     * This runs when the canvas is hidden, and records what to resume. State 0 clears
     * pendingSound and opens the pause menu, and state 30 resets the menu cursor. Otherwise a
     * nonnegative currentMidiSlot becomes pendingSound.
     */
    public final void hideNotify() {
        isHidden = true;
        GameScreen.frameTick = 0;
        if (currentState == 0) {
            pendingSound = -1;
            openPauseMenu();
        } else if (currentState == 30) {
            menuCursor = 0;
        } else if (currentMidiSlot >= 0) {
            pendingSound = currentMidiSlot;
        }
    }

    /**
     * This undoes hideNotify's isHidden and also clears previewRunning and blockIndex. Both
     * methods zero frameTick, so timing restarts after an interruption.
     */
    public final void showNotify() {
        GameScreen.blockIndex = -1;
        isHidden = false;
        previewRunning = false;
        GameScreen.frameTick = 0;
    }

    /**
     * Showing this canvas through setCurrent leads MIDP to call showNotify on it.
     */
    public final void restoreDisplay() {
        System.gc();
        display = Display.getDisplay(GloftR6VS.instance);
        display.setCurrent(this);
    }

    /**
     * Records are saved before destroyApp(true), which ends the application unconditionally.
     */
    public static final void exitGame() {
        saveRecords();
        GloftR6VS.instance.destroyApp(true);
    }

    public final void run() {
        if (!isHidden) {
            if (keepRunning) {
                try {
                    update();
                    Thread.yield();
                    // Busy-waits so frames are at least 50 ms apart, about 20 per second. An
                    // exception in update is swallowed and the frame still repaints.
                    while (System.currentTimeMillis() - lastFrameTime < 50L)
                        ;
                    lastFrameTime = System.currentTimeMillis();
                } catch (Exception ignored) {
                }

                repaint();
                return;
            }
            // When keepRunning is false, the game exits instead of running a frame.
            exitGame();
        }
    }

    // Breadth-first pass from the next queued region, filling its distance and first-edge tables.
    private static void updateDistanceTable() {
        // Only one queued region is processed per call, so the whole table is built over several
        // calls after loadLevel queues every region.
        if (regionQueueHead < regionQueueTail) {
            byte nodeId = regionQueue[regionQueueHead];

            for (byte k = 0; k < boxData.length; ++k) {
                regionReached[k] = false;
                // Per source row, regionHops holds the hop count (0 for itself, 127 meaning
                // unreached) and regionFirstEdge holds the first edge to take (-1 meaning none).
                regionFirstEdge[nodeId][k] = -1;
                if (nodeId == k) {
                    regionHops[nodeId][k] = 0;
                } else {
                    regionHops[nodeId][k] = 127;
                }
            }

            scanStep = 0;
            scanCount = 0;
            regionReached[nodeId] = true;
            regionQueued[nodeId] = true;

            for (byte e = 0; e < regionEdgeCounts[nodeId]; ++e) {
                byte edgeIdx = regionEdges[nodeId][e];
                // An edge joins edgeRegionA[e] and edgeRegionB[e]; the neighbour is whichever end is
                // not the current region.
                byte neighbor = edgeRegionA[edgeIdx] != nodeId ? edgeRegionA[edgeIdx] : edgeRegionB[edgeIdx];
                searchQueue[scanCount++] = neighbor;
                regionReached[neighbor] = true;
                regionHops[nodeId][neighbor] = 1;
                regionFirstEdge[nodeId][neighbor] = edgeIdx;
                if (!regionQueued[neighbor]) {
                    regionQueue[regionQueueTail++] = neighbor;
                    regionQueued[neighbor] = true;
                }
            }

            while (scanStep < scanCount) {
                byte curNode = searchQueue[scanStep++];
                for (byte j = 0; j < regionEdgeCounts[curNode]; ++j) {
                    byte edgeIdx = regionEdges[curNode][j];
                    byte neighbor = edgeRegionA[edgeIdx] != curNode ? edgeRegionA[edgeIdx] : edgeRegionB[edgeIdx];
                    if (!regionReached[neighbor]) {
                        searchQueue[scanCount++] = neighbor;
                        regionReached[neighbor] = true;
                        // A reached region is one hop further than its parent and inherits the
                        // parent's first edge. So regionFirstEdge[nodeId][k] is always the edge leaving
                        // nodeId on a shortest hop path to k.
                        regionHops[nodeId][neighbor] = (byte) (regionHops[nodeId][curNode] + 1);
                        regionFirstEdge[nodeId][neighbor] = regionFirstEdge[nodeId][curNode];
                    }
                }
            }

            ++regionQueueHead;
        }
    }

    // Picks the next direction (0..7) for the actor towards the target point, or -1 if none.
    public static final int findStepDirection(Sprite actor, int targetX, int targetY, byte[] targetCells) {
        byte targetCell0 = targetCells == null ? -1 : targetCells[0];
        byte targetCell1 = targetCells == null ? -1 : targetCells[1];

        if (getTileFlags(targetX, targetY, true, 23) > 4) {
            return -1;
        }
        
        short bestDist = 127;
        short bestEdge = -1;
        byte bestCell = -1;
        byte bestTargetCell = -1;
        
        for (int j = 0; j < actor.cachedCells.length; ++j) {
            if (actor.cachedCells[j] < 0) {
                continue;
            }
            short dist;
            // Takes the fewest hops from any region the actor occupies to either target region.
            // Negative cachedCells entries are unused slots.
            if (targetCell0 >= 0 && (dist = regionHops[actor.cachedCells[j]][targetCell0]) < bestDist) {
                bestDist = dist;
                bestEdge = regionFirstEdge[actor.cachedCells[j]][targetCell0];
                bestCell = actor.cachedCells[j];
                bestTargetCell = targetCell0;
            }
            
            if (targetCell1 >= 0 && (dist = regionHops[actor.cachedCells[j]][targetCell1]) < bestDist) {
                bestDist = dist;
                bestEdge = regionFirstEdge[actor.cachedCells[j]][targetCell1];
                bestCell = actor.cachedCells[j];
                bestTargetCell = targetCell1;
            }
        }
        
        // 127 is the unreached marker, so no path exists.
        if (bestDist == 127) {
            return -1;
        }
        
        short headX = actor.posX;
        short headY = actor.posY;

        // When the target is in another region, the actor first heads for the point of the first
        // edge on the path.
        if (bestDist > 0) {
            targetX = edgeX[bestEdge];
            targetY = edgeY[bestEdge];
        }

        scanWidth = targetX - headX;
        scanHeight = targetY - headY;
        stepDirection = GameScreen.directionIndex(8, scanWidth, scanHeight);
        pathEndCol = (short) (targetX >> tileShift);
        pathEndRow = (short) (targetY >> tileShift);
        if (pathEndCol < minTileX || pathEndCol >= maxTileX) {
            return -1;
        }
        if (pathEndRow < minTileY || pathEndRow >= maxTileY) {
            return -1;
        }
        
        pathStartCol = (short) (headX >> tileShift);
        pathStartRow = (short) (headY >> tileShift);
        
        if (pathEndCol == pathStartCol && pathEndRow == pathStartRow) {
            return stepDirection;
        }
        
        int blocked = 0;
        short checkTileX = pathEndCol;
        short checkTileY = pathEndRow;
        short currentEdge = bestEdge;
        byte currentCell = bestCell;
        
        // The loop only ends through a break: when a crossing point on the path is blocked, or
        // when the target region is reached.
        while (bestDist > 0) {
            if (getTileFlags(checkTileX, checkTileY, false, 23) > 4) {
                blocked = 1;
                break;
            }
            if (edgeRegionA[currentEdge] == currentCell) {
                currentCell = edgeRegionB[currentEdge];
            } else {
                currentCell = edgeRegionA[currentEdge];
            }
            if (currentCell == bestTargetCell) {
                break;
            }
            currentEdge = regionFirstEdge[currentCell][bestTargetCell];
            checkTileX = (short) (edgeX[currentEdge] >> tileShift);
            checkTileY = (short) (edgeY[currentEdge] >> tileShift);
        }

        // The direct route is blocked: search up to four levels of neighbouring regions for a detour.
        if (blocked != 0) {
            currentCell = bestCell;
            int depth = 0;
            int idx = 0;

            do {
                // Slot idx at one level owns child slots idx*4 to idx*4+3 at the next level. This
                // relies on a region having at most four edges. -1 marks an empty or pruned slot
                // and -2 marks the end of a level.
                int accumIdx = idx << 2;
                int found = 0;
                int k1;
                for (k1 = 0; k1 < regionEdgeCounts[currentCell]; ++k1) {
                    byte candidateTile = regionEdges[currentCell][k1];
                    short candidateX = edgeX[candidateTile];
                    short candidateY = edgeY[candidateTile];
                    pathEndCol = (short) (candidateX >> tileShift);
                    pathEndRow = (short) (candidateY >> tileShift);
                    if (getTileFlags(pathEndCol, pathEndRow, false, 23) <= 4) {
                        byte otherCell = edgeRegionA[candidateTile] != currentCell ? edgeRegionA[candidateTile]
                                : edgeRegionB[candidateTile];
                        // accumIdx / 16 is the grandparent slot two levels up, since each level
                        // multiplies slots by 4. A child equal to its grandparent is dropped so
                        // the search never steps straight back.
                        if (depth > 1 && detourLevels[depth - 2][accumIdx / 16] == otherCell) {
                            otherCell = -1;
                        }
                        detourLevels[depth][accumIdx] = otherCell;
                        if (detourLevels[depth][accumIdx] == bestTargetCell) {
                            found = 1;
                            break;
                        }
                        ++accumIdx;
                    }
                }

                if (found != 0) {
                    // Dividing by 4 per level walks back to the depth-0 slot, which is the
                    // neighbour of bestCell that starts the detour.
                    while (depth > 0) {
                        accumIdx /= 4;
                        --depth;
                    }
                    // The detour steers toward the first edge from bestCell to that neighbour. For
                    // example, slot 9 at depth 2 becomes 9/4 = 2, then 2/4 = 0.
                    byte bestIntermediate = regionFirstEdge[bestCell][detourLevels[depth][accumIdx]];
                    short bestStepX = edgeX[bestIntermediate];
                    short bestStepY = edgeY[bestIntermediate];
                    scanWidth = bestStepX - headX;
                    scanHeight = bestStepY - headY;
                    stepDirection = GameScreen.directionIndex(8, scanWidth, scanHeight);
                    break;
                }

                while (k1 < 4) {
                    detourLevels[depth][(idx << 2) + k1] = -1;
                    ++k1;
                }

                while (depth > 0 && ++idx < detourLevels[depth - 1].length && detourLevels[depth - 1][idx] == -1) {
                    for (k1 = 0; k1 < 4; ++k1) {
                        detourLevels[depth][(idx << 2) + k1] = -1;
                    }
                }

                if (depth == 0 || idx >= detourLevels[depth - 1].length || detourLevels[depth - 1][idx] == -2) {
                    if (accumIdx < detourLevels[depth].length) {
                        detourLevels[depth][accumIdx] = -2;
                    }

                    ++depth;
                    // The search gives up after four levels, returning -1 with no direction.
                    if (depth >= 4) {
                        return -1;
                    }

                    idx = 0;
                    while (detourLevels[depth - 1][idx] == -1) {
                        ++idx;
                        for (k1 = 0; k1 < 4; ++k1) {
                            detourLevels[depth][(idx << 2) + k1] = -1;
                        }
                    }
                }
            } while ((currentCell = detourLevels[depth - 1][idx]) >= 0);
        }

        // While the current animation runs (a kind-2 actor uses its bodySprite), the current
        // direction is kept for the first 5 frame ticks. Flag 33554432 forces one re-evaluation and is
        // cleared here.
        if (actor.kind == 2 ? !((Hero) actor).bodySprite.animFinished : !actor.animFinished) {
            if ((actor.flags & 33554432) == 0) {
                if (actor.kind == 2) {
                    if (((Hero) actor).bodySprite.frameTick < 5) {
                        return ((Hero) actor).bodySprite.direction;
                    }
                } else if ((actor.kind == 0 || actor.kind == 1) && actor.frameTick < 5) {
                    return actor.direction;
                }
            } else {
                actor.flags &= ~33554432;
            }
        }

        int diagonalStep = 0;
        if (pathEndCol != pathStartCol && pathEndRow != pathStartRow && (stepDirection & 1) == 0) {
            diagonalStep = 1;
        }

        // The tables give direction offsets tried in order. The side is picked by testing the
        // direction rotated two steps (a quarter turn of 8).
        byte[] directions = hasPositiveMotion(stepDirection + 2 & 7, scanWidth,
                scanHeight) ? (diagonalStep != 0 ? dirSearchWideCw : dirSearchCw)
                : (diagonalStep != 0 ? dirSearchWideCcw : dirSearchCcw);

        int baseFlagMask;
        if (actor.kind == 2) {
            // 55 tests bits 1, 2, 4, 16 and 32. 31 tests bits 1, 2, 4, 8 and 16. So only kinds
            // other than 2 are stopped by bit 8.
            baseFlagMask = 55;
        } else {
            baseFlagMask = 31;
        }

        boolean straightBlocked = false;
        int directionCount = directions.length;
        int markTile = 0;
        short markTileX = -1;
        short markTileY = -1;

        for (int k = 0; k < directionCount; ++k) {
            // Once three candidates have been tried, a bit-8 tile found straight ahead gets bit
            // 0x80 set (-128 as a byte) and the step is abandoned.
            if (k > 2 && markTile != 0) {
                // Mark the tile that blocked the actor and give up for this step.
                // The bit is set on the tile flagged as blocking, in the active layer.
                tileFlags[activeLayer][(markTileY - layerOffsetY[activeLayer]) * layerWidths[activeLayer]
                        + markTileX - layerOffsetX[activeLayer]] |= -128;
                return -1;
            }

            int combinedDirIdx = stepDirection + directions[k] & 7;
            pathEndCol = (short) (pathStartCol + Sprite.dirX[combinedDirIdx]);
            pathEndRow = (short) (pathStartRow + Sprite.dirY[combinedDirIdx]);
            if (k == 0) {
                int tf = getTileFlags(pathEndCol, pathEndRow, false, baseFlagMask);
                straightBlocked = tf > 4;
                if ((actor.kind == 0 || actor.kind == 1) && 0 != (tf & 8)) {
                    markTile = 1;
                    markTileX = pathEndCol;
                    markTileY = pathEndRow;
                }
            }

            // The direction equal to actor.backDirection is never returned from here.
            if (actor.backDirection != -1 && actor.backDirection == combinedDirIdx) {
                continue;
            }

            if (k == 0) {
                // The straight direction is taken at once only when it is even and its tile was
                // not blocked.
                if ((stepDirection & 1) == 0 && !straightBlocked) {
                    return stepDirection;
                }
                continue;
            }

            int tf = getTileFlags(pathEndCol, pathEndRow, false, baseFlagMask);
            if (tf <= 4) {
                // From the fourth candidate on, the first free tile wins.
                if (k >= 3) {
                    return combinedDirIdx;
                }

                if (straightBlocked) {
                    int offsetIdx = diagonalStep != 0 ? 1 : 2;
                    // With the straight tile blocked, an odd candidate also needs a further tile,
                    // taken from later in the order list, to read below 4. This reads directions[k
                    // + 1] or [k + 2], so the tables must be long enough.
                    int swirlDirIdx = stepDirection + directions[k + offsetIdx] & 7;
                    short swirlX = (short) (pathStartCol + Sprite.dirX[swirlDirIdx]);
                    short swirlY = (short) (pathStartRow + Sprite.dirY[swirlDirIdx]);
                    if ((combinedDirIdx & 1) == 0
                            || getTileFlags(swirlX, swirlY, false, baseFlagMask) < 4) {
                        return combinedDirIdx;
                    }
                    continue;
                }

                if (stepDirection == actor.backDirection) {
                    return combinedDirIdx;
                }

                return stepDirection;
            }

            if ((actor.kind == 0 || actor.kind == 1) && 0 != (tf & 8)) {
                markTile = 1;
                markTileX = pathEndCol;
                markTileY = pathEndRow;
            }
        }

        return -1;
    }

    // Applies the mask to the tiles inside the box, shrunk by 4 pixels on each side.
    public static final void setBoxFlags(short[] box, int mask, boolean clear) {
        // The 4-pixel inset keeps a box that only touches a tile edge from flagging that tile.
        // With tileSize 16, box 0..32 covers tiles 0..1 instead of 0..2.
        setTileFlags(box[0] + 4, box[1] + 4, box[2] - 4, box[3] - 4, mask, clear);
    }

    // Sets (or clears, when clear is true) the mask bits on every tile covering the pixel rectangle.
    public static final void setTileFlags(int left, int top, int right, int bottom, int mask, boolean clear) {
        int tileX = left >> tileShift;
        int tileY = top >> tileShift;
        int endX = right >> tileShift;
        int endY = bottom >> tileShift;
        int rowIdx = (tileY - layerOffsetY[activeLayer]) * layerWidths[activeLayer] + tileX - layerOffsetX[activeLayer];
        int startX = tileX;
        if (clear) {
            // Clearing inverts the mask and ANDs it, so only the mask bits are removed.
            mask ^= 0xffffffff;
        }
        for (; tileY <= endY; tileY++) {
            int idx = rowIdx;
            // Right and bottom are inclusive; tiles outside the map bounds are not written.
            for (int x = startX; x <= endX; x++) {
                if (x >= minTileX && x < maxTileX && tileY >= minTileY && tileY < maxTileY) {
                    if (clear) {
                        tileFlags[activeLayer][idx++] &= mask;
                    } else {
                        tileFlags[activeLayer][idx++] |= mask;
                    }
                } else {
                    idx++;
                }
            }
            rowIdx += layerWidths[activeLayer];
        }
    }

    // Returns the tile flags under the mask; tiles outside the map count as 7.
    public static final byte getTileFlags(int x, int y, boolean inPixels, int mask) {
        if (inPixels) {
            x >>= tileShift;
            y >>= tileShift;
        }
        if (x >= minTileX && x < maxTileX && y >= minTileY && y < maxTileY) {
            int idx = (y - layerOffsetY[activeLayer]) * layerWidths[activeLayer] + x - layerOffsetX[activeLayer];
            return (byte) (tileFlags[activeLayer][idx] & mask);
        }
        // 7 is above 4, so callers testing "> 4" treat off-map points as blocked whatever the
        // mask.
        return 7;
    }

    // Updates the (up to two) regions that contain the point, starting from the previous pair.
    public static final byte[] findRegions(int x, int y, byte[] current) {
        // pairBuffer is one shared static array. Each call overwrites and returns it, so callers
        // must copy it before calling again.
        byte first;
        byte second;
        if (current == null) {
            first = -1;
            second = -1;
        } else {
            first = current[0];
            second = current[1];
        }
        pairBuffer[0] = first;
        pairBuffer[1] = second;
        // With two regions known, drop the one the point has left; if it left the first, the
        // second is promoted.
        if (second >= 0) {
            if (!pointInBox(boxData[second], x, y)) {
                pairBuffer[1] = -1;
            } else if (!pointInBox(boxData[first], x, y)) {
                pairBuffer[0] = second;
                pairBuffer[1] = -1;
            }
        } else {
            if (first >= 0) {
                // With one region known, only its edge neighbours are tested. If none contains the
                // point, the old pair is returned unchanged.
                for (short s = 0; s < regionEdgeCounts[first]; s++) {
                    byte neighbor;
                    if (first != edgeRegionA[regionEdges[first][s]]) {
                        neighbor = edgeRegionA[regionEdges[first][s]];
                    } else {
                        neighbor = edgeRegionB[regionEdges[first][s]];
                    }
                    if (pointInBox(boxData[neighbor], x, y)) {
                        if (pointInBox(boxData[first], x, y)) {
                            pairBuffer[1] = neighbor;
                            return pairBuffer;
                        }
                        pairBuffer[0] = neighbor;
                        return pairBuffer;
                    }
                }
                return pairBuffer;
            }
            // With no region known, every box is scanned and at most the first two matches are
            // kept.
            int count = 0;
            for (byte region = 0; region < boxData.length; region++) {
                if (pointInBox(boxData[region], x, y)) {
                    pairBuffer[count++] = region;
                    if (count >= 2) {
                        break;
                    }
                }
            }
        }
        return pairBuffer;
    }

    public static final void loadLevel() {
        if (sniperMode) {
            // Adding tileSize and masking with ~(tileSize - 1) rounds down to a multiple of a
            // power-of-two tileSize, leaving at least one spare tile. For example, 176 + 16 gives
            // 192, and 220 + 32 = 252 gives 240.
            bufferWidth = 64 + tileSize & ~(tileSize - 1);
            bufferHeight = 64 + 2 * tileSize & ~(tileSize - 1);
            cachedImage = Image.createImage(176, 220);
        } else {
            bufferWidth = Viewport.width + tileSize & ~(tileSize - 1);
            bufferHeight = Viewport.height + 2 * tileSize & ~(tileSize - 1);
        }

        // Collects garbage before the large back-buffer allocation.
        System.gc();
        tileBuffer = Image.createImage(bufferWidth, bufferHeight);
        tileBufferGraphics = tileBuffer.getGraphics();

        hitBoxSize[0] = 8;
        hitBoxSize[1] = 8;
        cameraX = 0;
        cameraY = 0;

        setGameState((byte) 0, 0);
        cachedLayerId = -1;

        for (int i = 1; i <= 6; ++i) {
            hudValues[i] = 0;
        }

        // Ceiling division: 100 tiles of 16 px with cellWidth 176 gives 1599 / 176 + 1 = 10 cells.
        short columnCount = (short) ((mapWidth * tileSize - 1) / Viewport.cellWidth + 1);
        short rowCount = (short) ((mapHeight * tileSize - 1) / Viewport.cellHeight + 1);
        colStarts = new short[columnCount];
        rowStarts = new short[rowCount];
        spriteGrid = new Sprite[rowCount][columnCount];

        for (int i = 0; i < colStarts.length; i++) {
            colStarts[i] = (short) (i * Viewport.cellWidth);
        }

        for (int i = 0; i < rowStarts.length; i++) {
            rowStarts[i] = (short) (i * Viewport.cellHeight);
        }

        spriteList = new Sprite[80];
        drawNext = new short[80];

        for (int j = 0; j < sprites.length; ++j) {
            if (sprites[j] != null) {
                try {
                    sprites[j].start(false);
                } catch (Exception e) {
                    // A failing start only logs the actor index; loading continues.
                    System.out.println("Actor ID is " + j);
                }

                if (sniperMode && sprites[j].setId == 14 && spriteBanks[14] != null) {
                    sprites[j].placeAt(0, 0, 88, 104);
                    sprites[j].drawSprite(cachedImage.getGraphics(), true);
                    menuSprite.placeAt(7, 0, 13, 219);
                    menuSprite.drawSprite(cachedImage.getGraphics(), true);
                    // Dropping clip 14 makes this pre-render happen at most once.
                    spriteBanks[14] = null;
                    DataBank.release(0);
                }

                if (sprites[j].setId == 21 && Hero.waterPipe == null) {
                    Hero.waterPipe = sprites[j];
                }
            }
        }

        for (int k = 0; k < objectiveList.size(); ++k) {
            Sprite sp;
            short id;
            // params[8] names the next actor in the chain; a negative value marks a chain member
            // with no successor, which becomes firstObjective.
            if ((id = (sp = (Sprite) objectiveList.elementAt(k)).params[8]) >= 0) {
                sprites[id].prevInCell = sp;
                sp.nextInCell = sprites[id];
            } else {
                firstObjective = sp;
            }
        }

        // Trimming releases the list storage once the links are built.
        objectiveList.removeAllElements();
        objectiveList.trimToSize();

        // Walk back to the head of the chain, which becomes currentObjective.
        while (firstObjective.prevInCell != null) {
            firstObjective = firstObjective.prevInCell;
        }

        currentObjective = firstObjective;
        missionStatus = 3;
        if (firstObjective != null) {
            startTypedLines(firstObjective.params[11], 3);
        }

        // scanWidth is reused as a temporary here; counters[13] is clamped to at least 0.
        scanWidth = firstObjective.params[14];
        if (scanWidth > 0) {
            counters[13] = scanWidth;
        } else {
            counters[13] = 0;
        }
        counters[18] = 0;

        int count = boxData.length;
        regionFirstEdge = new byte[count][count];
        regionHops = new byte[count][count];
        searchQueue = new byte[count];
        regionReached = new boolean[count];
        regionQueue = new byte[count];
        regionQueued = new boolean[count];
        // regionQueueTail equal to the count means every region is already queued, and regionQueued
        // blocks re-queueing.
        regionQueueTail = count;
        regionQueueHead = 0;
        // Every region starts queued for the distance table pass.
        for (byte idx = 0; idx < count; idx++) {
            regionQueue[idx] = idx;
            regionQueued[idx] = true;
        }

        cutsceneTick = 0;
        cutsceneDone = false;
        placePlayer(Hero.leader.posX, Hero.leader.posY);
        Hero.grenadeCounts[0] = firstObjective.params[2];
        Hero.grenadeCounts[1] = firstObjective.params[4];
        paintStrip(2, 0, Hero.grenadeCounts[0]);
        paintStrip(2, 1, Hero.grenadeCounts[1]);
        if (firstObjective.params[6] >= 0) {
            sprites[firstObjective.params[6]].onSignal(1, 0, 0);
        }

        if (firstObjective.params[9] > 0) {
            timeLimit = firstObjective.params[9];
        }

        hudValues[7] = currentObjective.params[7];
        hudValues[8] = currentObjective.params[11];
        hudValues[9] = currentObjective.params[12];
        // Mode 6 survives a level load; any other mode is taken from the leader.
        if (Hero.controlMode != 6) {
            Hero.controlMode = (byte) Hero.leader.params[8];
        }

        if (sniperMode) {
            arrowOrigin = Hero.cursor.cloneAt(Hero.leader.posX, Hero.leader.posY, 8, 27);
            scopeX = Hero.leader.posX / 4 - 32;
            scopeY = Hero.leader.posY / 4 - 32;
        }

        arrowSprite = Hero.cursor.cloneAt(Hero.leader.posX, Hero.leader.posY, 8, 18);
    }

    public static final void placePlayer(short x, short y) {
        Hero.leader.posX = x;
        Hero.leader.posY = y;
        // The cursor sits 16 px ahead horizontally and 48 px vertically in the leader's facing
        // direction. The camera follows the cursor, not the leader.
        Hero.cursor.posX = (short) (Hero.leader.posX + 16 * Sprite.dirX[Hero.leader.direction]);
        Hero.cursor.posY = (short) (Hero.leader.posY + 48 * Sprite.dirY[Hero.leader.direction]);
        cameraX = (short) (Hero.cursor.posX - Viewport.halfWidth);
        cameraY = (short) (Hero.cursor.posY - Viewport.halfHeight);
        Hero.leader.updateCell();
    }

    public static final void unloadLevel() {
        resetSession();
        Hero.busy = false;
        frozen = false;
        counters[15] = 0;
        counters[22] = -1;
        activeLayer = -1;
        Hero.pendingAction = null;
        sniperMode = false;
        lockedInput = true;
        viewHeld = false;
        hostileNearCursor = false;
        steadyAim = -1;
        arrowOrigin = null;
        arrowSprite = null;
        cachedImage = null;
        recoilTick = -1;
        popupKind = -1;
        teamWaveTime = -1;
        cooldownTimer = -1;
        countdownActive = false;
        countdownElapsed = 0;
        shotHitCount = 0;
        bubbleShown = false;
        bonusScore = 0;
        civilianHits = 0;
        canRecruit = false;
        waveTextId = -1;
        Hero.actionQueued = false;
        Hero.actionType = -1;
        Hero.actionIndex = -1;
        activeIndex = -1;
        partyParked = false;

        // Visible play area below the top bar
        Viewport.top = 14;
        Viewport.left = 0;
        Viewport.width = 176;
        Viewport.height = 220 - Viewport.top - 15 - 1;
        Viewport.halfWidth = Viewport.width >> 1;
        Viewport.halfHeight = Viewport.height >> 1;

        sprites = null;
        waypointPaths = null;
        tileFlags = null;
        boxData = null;
        regionEdgeCounts = null;
        regionEdges = null;
        edgeX = null;
        edgeY = null;
        edgeRegionA = null;
        edgeRegionB = null;
        objectiveList.removeAllElements();
        objectiveList.trimToSize();
        currentObjective = null;
        firstObjective = null;
        colStarts = null;
        rowStarts = null;
        spriteGrid = null;
        spriteList = null;
        drawNext = null;
        regionFirstEdge = null;
        regionHops = null;
        regionQueue = null;
        regionQueued = null;
        regionReached = null;
        searchQueue = null;
        playTick = 0;
        Sprite.spawnCount = 0;
        Sprite.casualtyCount = 0;
        Sprite.recruitCount = 0;
        Hero.route = null;
        Hero.grabbedTarget = null;
        Hero.cursor = null;
        Enemy.linkData[2] = -1;
        Enemy.rayData[2] = -1;
        Enemy.pursuerCountEven = 0;
        Enemy.pursuerCountOdd = 0;
        // Both pursuer pools hold 10 slots.
        for (int i = 0; i < 10; i++) {
            Enemy.pursuerPoolEven[i] = null;
            Enemy.pursuerPoolOdd[i] = null;
        }
        Hero.cursor = null;
        Hero.team = null;
        bgSprite = null;
        heroBodySprite = null;
        focusActor = null;
        iconSprite = null;
        peekRoom = null;
        peekNextRoom = null;
        menuSprite = null;
        spriteTable = null;
        Sprite.imageIds = null;
        Sprite.animOffsets = null;
        Sprite.frameOffsets = null;
        Sprite.regionData = null;
        tileBuffer = null;
        tileBufferGraphics = null;
        compressedTiles = null;
        tileAttributes = null;
        tileRenderers[0] = null;
        tileRenderers[1] = null;
        DataBank.release(1);
        if (spriteImages != null) {
            for (int i = 0; i < spriteImages.length; i++) {
                spriteImages[i] = null;
            }
            spriteImages = null;
        }
        previewImage = null;
        previewGraphics = null;
        if (spriteBanks != null) {
            for (int i = 0; i < spriteBanks.length; i++) {
                if (spriteBanks[i] != null) {
                    spriteBanks[i] = null;
                }
            }
            spriteBanks = null;
            DataBank.release(0);
            DataBank.release(0);
            DataBank.release(0);
            DataBank.release(0);
        }
        stripImage = null;
        stripGraphics = null;
        barImage = null;
        barGraphics = null;
        // Every level reference has been dropped by this point, so a collection here can reclaim
        // it before the next load.
        System.gc();
    }

    public static final void advanceStep() {
        if (gameState == 5) {
            return;
        }
        
        // Check if active hero list is empty
        if (Hero.partySize <= 0) {
            // No followers - instant game over
            endLevel(Hero.leader, -1);
            return;
        }

        // missionStatus 3 hands over to the objectiveCheckPending branch on the next call. That branch sets
        // missionStatus to 2 if every chained sprite is at stage 1, or to 0 otherwise.
        if (missionStatus == 3) {
            missionStatus = 0;
            objectiveCheckPending = true;
            return;
        }

        if (missionStatus == 2) {
            currentObjective = currentObjective.nextInCell;

            if (currentObjective != null) {
                // Skips units whose params[6] is negative, up to the last unit.
                while (currentObjective.params[6] < 0 && currentObjective.nextInCell != null) {
                    currentObjective = currentObjective.nextInCell;
                }
                
                if (currentObjective != firstObjective) {
                    counters[18] = firstObjective.params[3];
                }

                counters[4] = 0;
                currentObjective.notifyLinked(4, currentObjective.spriteId);


                if (cachedLayerId != 0) {
                    Sprite sprite = currentObjective;

                    // Finds the first unit from here onward with a nonzero params[10]. A negative
                    // trigger there becomes a delay of 20.
                    while (sprite != null && sprite.params[10] == 0) {
                        sprite = sprite.nextInCell;
                    }

                    if (sprite != null) {
                        hasTarget = true;
                        counters[5] = sprite.params[7];
                        short trigger = sprite.params[10];
                        
                        if (!sniperMode && currentObjective != firstObjective && counters[5] != -1) {
                            setGameState((byte) 3, 
                                trigger < 0 ? 20 : trigger);
                        }
                        
                        attempts = 0;
                    }
                }

                // Stored so the next pass checks the params[10] of the unit just left.
                cachedLayerId = currentObjective.params[10];
                missionStatus = 0;

                // While firstObjective.params[9] is non-negative, the previous unit's params[9] is added
                // up. Otherwise the total restarts from the current unit.
                if (firstObjective.params[9] >= 0) {
                    if (currentObjective.prevInCell != firstObjective) {
                        timeLimit += currentObjective.prevInCell.params[9];
                    }
                } else {
                    timeLimit = currentObjective.params[9];
                }

                if (!sniperMode) {
                    countdownActive = timeLimit >= 0;
                    queueMessage(166, (byte) 0, 0);
                    saveGame(currentObjective.prevInCell.params[6]);
                }
            }
        } else if (objectiveCheckPending) {
            objectiveCheckPending = false;
            missionStatus = 2;

            short index = currentObjective.params[6];

            // Walks the chain through params[6] from the current unit. Any sprite at stage -1 ends
            // the game as a defeat. Any stage other than 1 keeps the turn from advancing.
            while (index >= 0 && sprites[index] != null) {
                int stage = sprites[index].stage;

                if (stage == -1) {
                    endLevel(sprites[index], -1);
                    break;
                }

                if (stage != 1) {
                    missionStatus = 0;
                }

                // Safe check before chaining
                if (sprites[index].params.length < 6) {
                    break;
                }

                index = sprites[index].params[6];

                if (index >= sprites.length) {
                    break;
                }
            }

            if (missionStatus == 2) {
                if (currentObjective != firstObjective) {
                    currentObjective.notifyLinked(1, currentObjective.spriteId);
                    currentObjective.notifyLinked(2, currentObjective.spriteId);
                    currentObjective.notifyLinked(3, currentObjective.spriteId);
                    currentObjective.notifyLinked(5, currentObjective.spriteId);
                }

                // When every chained sprite has finished and no unit follows in the cell, the
                // level is won.
                if (currentObjective.nextInCell == null) {
                    endLevel(Hero.leader, 1);
                }
            }
        }
    }

    public static final void endLevel(Sprite actor, int outcome) { 
        if (actor != null) {
            cameraPathLength = 0;
            cameraPathIndex = 0;
            // Runs before missionStatus is set to outcome, so the pan towards the actor still
            // starts on a defeat. beginMoveTo ignores calls once missionStatus is -1.
            beginMoveTo(actor.posX, actor.posY, 4);
        }

        Hero.grabbedTarget = null;
        Hero.controlsActive = false;
        // counters[15] is 1 only on a victory; a defeat and any other value both give 2.
        counters[15] = (outcome == 1) ? 1 : 2;
        missionStatus = outcome;
        campaignComplete = false;

        stopAudio(9);
        
        if (outcome == 1) {
            updateScore();
            // Keeps only the best score per level.
            if (levelScores[levelIndex] < hudValues[6]) levelScores[levelIndex] = hudValues[6];
            
            // maxUnlockedLevel of 0 gives unlockNoticesShown 0, 1 to 5 give 1, and 6 or more leave it unchanged.
            if (maxUnlockedLevel < 1) unlockNoticesShown = 0;
            else if (maxUnlockedLevel < 6) unlockNoticesShown = 1;
            if (maxUnlockedLevel < 2) bonusPending = true;
            
            // maxUnlockedLevel never drops and stays at most levelCount - 1. Winning level 2 of 10 from
            // maxUnlockedLevel 1 gives max(1, min(3, 9)) = 3.
            maxUnlockedLevel = (byte) Math.max(maxUnlockedLevel, Math.min(levelIndex + 1, levelCount - 1));
            saveRecords();
            updateUnlocks();
            playAudio(16);
            setGameState((byte) 5, 20);
        } else if (outcome == -1) {
            playAudio(15);
            // The delay before the end state is 5 in sniperMode and 50 otherwise.
            if (sniperMode) setGameState((byte) 5, 5);
            else setGameState((byte) 5, 50);
        }

        counters[6] = 0;
        counters[10] = 0;
        counters[2] = 0;

        if (sniperMode) {
            viewHeld = true;
        }
    }

    public static final void loadConfig() {
        try {
            // Reads, in this order: the level count, one bonus value per level, the table count,
            // then each table's length followed by its entries.
            DataInputStream is = new DataInputStream("/c".getClass().getResourceAsStream("/c"));
            levelCount = readNumber(is, 1);
            bonusValues = new short[levelCount];
            for (int i = 0; i < levelCount; i++) bonusValues[i] = (short)readNumber(is, 1);
            int tableCount = readNumber(is, 3);
            spriteTemplates = new short[tableCount][];
            for (int i = 0; i < tableCount; i++) {
                // Runs the collector before each table allocation so the arrays from earlier steps
                // can be reclaimed first.
                System.gc();
                int tableLength = readNumber(is, 3);
                spriteTemplates[i] = new short[tableLength];
                for (int j = 0; j < tableLength; j++) spriteTemplates[i][j] = (short)readNumber(is, 1);
            }
            is.close();
            int delCount = 0;
            for (int i = 0; i < propertyKeys.length; i++) {
                appProperties[i] = GloftR6VS.instance.getAppProperty(propertyKeys[i]);
                // Blank or whitespace-only properties are stored as null and never count as "DEL".
                if (appProperties[i] == null || appProperties[i].trim().length() == 0) appProperties[i] = null;
                else if (appProperties[i].equals("DEL")) delCount++;
            }
            // demoMode is cleared only when every key reads "DEL". One missing or different value
            // leaves it as it was.
            if (delCount == propertyKeys.length) demoMode = false;
        } catch (Exception e) {}
    }

    public static final void openPauseMenu() {
        if (currentObjective != null && currentObjective != firstObjective) {
            hudValues[7] = currentObjective.params[7];
        } else {
            // 95 is used when there is no current unit or the current unit is the base one.
            hudValues[7] = 95;
        }
        counters[6] = 0;
        menuCursor = 0;
        setState((byte) 30);
    }

    public static final void updatePathMovement() {
        if (cameraTarget != null) {
            cameraX = (short) (cameraTarget.posX - Viewport.halfWidth);
            cameraY = (short) (cameraTarget.posY - Viewport.halfHeight);

            // Unless previewRunning, the camera stays within [0, maxCameraX] by [0, maxCameraY].
            if (!previewRunning) {
                if (cameraX < 0) {
                    cameraX = 0;
                } else if (cameraX > maxCameraX) {
                    cameraX = maxCameraX;
                }

                if (cameraY < 0) {
                    cameraY = 0;
                } else if (cameraY > maxCameraY) {
                    cameraY = maxCameraY;
                }
            }

            // Keeps the cursor inside the visible rectangle after the camera moves.
            Hero.cursor.posX = (short) Math.max(cameraX, Hero.cursor.posX);
            Hero.cursor.posX = (short) Math.min(Hero.cursor.posX, cameraX + Viewport.width);
            Hero.cursor.posY = (short) Math.max(cameraY, Hero.cursor.posY);
            Hero.cursor.posY = (short) Math.min(Hero.cursor.posY, cameraY + Viewport.height);
        } else if (cameraPathIndex < cameraPathLength) {
            // These key masks skip the rest of the path and jump the camera to its final entry.
            if (consumeFlag(131072, true) || consumeFlag(262656, true)) {
                cameraPathIndex = cameraPathLength - 1;
                cameraX = (short) (cameraPathX[cameraPathIndex] - Viewport.halfWidth);
                cameraY = (short) (cameraPathY[cameraPathIndex] - Viewport.halfHeight);
                pathWaitTicks = -1;
                needsRedraw = true;
            }

            if (counters[5] == 0) {
                counters[16] = cameraPathFlags[cameraPathIndex];
            }

            scanWidth = cameraPathX[cameraPathIndex] - Viewport.halfWidth - cameraX;
            scanHeight = cameraPathY[cameraPathIndex] - Viewport.halfHeight - cameraY;
            scanStep = Math.abs(scanWidth);
            scanCount = Math.abs(scanHeight);

            // The camera moves half the remaining distance per frame, then the larger axis is
            // capped at 20 with the ratio kept. Offsets of 100 and 40 halve to 50 and 20, then
            // scale to 20 and 8.
            if (scanStep > 1) scanStep >>= 1;
            if (scanCount > 1) scanCount >>= 1;

            if (scanStep >= scanCount) {
                if (scanStep > 20) {
                    scanCount = 20 * scanCount / scanStep;
                    scanStep = 20;
                }
            } else if (scanCount > 20) {
                scanStep = 20 * scanStep / scanCount;
                scanCount = 20;
            }

            if (scanWidth < 0) scanWidth = -scanStep;
            else scanWidth = scanStep;

            if (scanHeight < 0) scanHeight = -scanCount;
            else scanHeight = scanCount;

            setGameState((byte) 4, 0);

            cameraX += scanWidth;
            cameraY += scanHeight;

            // Clamping zeroes the delta, so a point the camera cannot reach counts as arrived once
            // the edge is hit.
            if (cameraX < 0) {
                cameraX = 0;
                scanWidth = 0;
            } else if (cameraX > maxCameraX) {
                cameraX = maxCameraX;
                scanWidth = 0;
            }

            if (cameraY < 0) {
                cameraY = 0;
                scanHeight = 0;
            } else if (cameraY > maxCameraY) {
                cameraY = maxCameraY;
                scanHeight = 0;
            }

            // On arrival at the last entry the path ends at once. At any other entry the camera
            // waits 15 frames before moving on. From the second-to-last entry it snaps straight to
            // the last one and ends in the same frame.
            if (scanWidth == 0 && scanHeight == 0) {
                if (pathWaitTicks < 0) {
                    if (cameraPathIndex == cameraPathLength - 1) {
                        pathWaitTicks = 0;
                    } else {
                        pathWaitTicks = 15;
                    }
                }

                if (pathWaitTicks >= 0) {
                    if (pathWaitTicks == 0) {
                        if (cameraPathIndex == cameraPathLength - 2) {
                            cameraPathIndex = cameraPathLength - 1;
                            cameraX = (short) (cameraPathX[cameraPathIndex] - Viewport.halfWidth);
                            cameraY = (short) (cameraPathY[cameraPathIndex] - Viewport.halfHeight);
                            pathWaitTicks = -1;
                            needsRedraw = true;
                        }
                        advancePathStep();
                    }
                    --pathWaitTicks;
                }
            }
        } else {
            cameraPathIndex = 0;
            cameraPathLength = 0;

            // Pans over panFrames + 1 frames. When the count reaches 0, the step becomes the
            // remainder rounded toward zero to an even number, and it is applied on the following
            // frame. With beginMoveTo's steps = 4 and panRemainingX = 100, the step is 24: four frames cover 96 and a
            // fifth covers 4.
            if (panFrames >= 0) {
                panDeltaX += panStepX;
                panDeltaY += panStepY;
                panRemainingX -= panStepX;
                panRemainingY -= panStepY;
                panFrames--;
                if (panFrames == 0) {
                    panStepX = (panRemainingX / 2) << 1;
                    panStepY = (panRemainingY / 2) << 1;
                }
            }

            if (panDeltaX != 0) {
                panDeltaX += cameraX;
                // In mode 2 the camera may overshoot the right edge by a view width plus 32 and
                // the bottom edge by 32.
                if (Hero.controlMode != 2) {
                    panDeltaX = Math.min(maxCameraX, panDeltaX);
                    panDeltaX = Math.max(panDeltaX, 0);
                } else {
                    panDeltaX = Math.min(maxCameraX + Viewport.width + 32, panDeltaX);
                    panDeltaX = Math.max(panDeltaX, 0);
                }
                cameraX = (short) panDeltaX;
                panDeltaX = 0;
            }

            if (panDeltaY != 0) {
                panDeltaY += cameraY;
                if (Hero.controlMode != 2) {
                    panDeltaY = Math.min(maxCameraY, panDeltaY);
                    panDeltaY = Math.max(panDeltaY, 0);
                } else {
                    panDeltaY = Math.min(maxCameraY + 32, panDeltaY);
                    panDeltaY = Math.max(panDeltaY, 0);
                }
                cameraY = (short) panDeltaY;
                panDeltaY = 0;
            }
        }

        // Visible rectangle as left, top, right, bottom. isInView tests box-shaped sprites against
        // it.
        viewBox[0] = cameraX;
        viewBox[1] = cameraY;
        viewBox[2] = (short) (cameraX + Viewport.width);
        viewBox[3] = (short) (cameraY + Viewport.height);
    }

    public static final void advancePathStep() {
        // Passing the last entry ends the path, clears it and sets state 0.
        if (++cameraPathIndex >= cameraPathLength) {
            setGameState((byte) 0, 0);
            cameraPathIndex = 0;
            cameraPathLength = 0;
        }
    }

    public static final void beginMoveTo(int x, int y, int steps) {
        // Ignored after a defeat (missionStatus == -1), while a cursor sprite is being followed, or
        // when steps <= 0. The target is the camera offset that centres (x, y) in the view.
        if (missionStatus != -1 && cameraTarget == null) {
            if (steps > 0) {
                panRemainingX = x - cameraX - Viewport.halfWidth;
                panRemainingY = y - cameraY - Viewport.halfHeight;

                panFrames = steps;
                // Rounds each step toward zero to an even number: 100 / 4 = 25, then 25 / 2 = 12,
                // then 12 << 1 = 24. Odd leftovers are handled by the final step in
                // updatePathMovement.
                panStepX = panRemainingX / panFrames / 2 << 1;
                panStepY = panRemainingY / panFrames / 2 << 1;
            }
        }
    }

    public static final void resetCounters() {
        counters[3] = 0;
        counters[20] = 0;
    }

    /**
     * Builds a camera path of at most 7 entries and clobbers scanWidth/scanHeight as scratch. The first
     * call stores the current view centre as entry 0 with flag -1, then recurses to add the real
     * point. Each later point is inserted just before the last entry, so that starting centre
     * always stays last. After two calls the path is [p1, p2, start].
     */
    public static final void addPathPoint(int x, int y, int flag) {
        if (gameState != 5 && cameraPathLength < 7) {
            int index;

            if (cameraPathLength == 0) {
                scanWidth = x;
                scanHeight = y;
                x = cameraX + Viewport.halfWidth;
                y = cameraY + Viewport.halfHeight;
                index = 0;
            } else {
                cameraPathX[cameraPathLength] = cameraPathX[cameraPathLength - 1];
                cameraPathY[cameraPathLength] = cameraPathY[cameraPathLength - 1];
                cameraPathFlags[cameraPathLength] = cameraPathFlags[cameraPathLength - 1];
                index = cameraPathLength - 1;
            }

            cameraPathX[index] = (short) x;
            cameraPathY[index] = (short) y;
            cameraPathLength++;

            if (cameraPathLength == 1) {
                cameraPathFlags[index] = -1;
                addPathPoint(scanWidth, scanHeight, flag);
                return;
            }

            cameraPathFlags[index] = (byte) flag;
        }
    }

    /**
     * Each slot array holds a count at index 0, then 10 triples of x, y and value starting at 1 +
     * 3i. A value of -1 marks a free slot. When all 10 are taken the entry is dropped.
     */
    public static final void addEffectSlot(int type, short x, short y, int value) {
        int[] slots;

        if (type == 0) {
            slots = impactSlots;
        } else if (type == 3) {
            // Type 3 entries are ignored while a focus sprite is set.
            if (activeHint != null) return;
            slots = effectQueue;
        } else {
            slots = tracerSlots;
        }

        for (int i = 0; i < 10; i++) {
            if (slots[i * 3 + 3] == -1) {
                slots[i * 3 + 1] = x;
                slots[i * 3 + 2] = y;
                slots[i * 3 + 3] = value;
                slots[0]++;
                return;
            }
        }
    }

    /**
     * Kind 50 and draw mode 2 always count as visible. Kinds 57, 59 and 60 use their box. Other
     * kinds get a margin of 16, 32 for kind 39, or 120 for kinds 55 and 7. The left and bottom
     * edges get 16 more.
     */
    public static final boolean isInView(Sprite sprite) {
        if (sprite.kind != 50 && sprite.mode != 2) {
            int range = 16;

            if (sprite.kind == 55 || sprite.kind == 7) {
                range = 120;
            } else if (sprite.kind == 39) {
                range = 32;
            } else if (sprite.kind == 57 || sprite.kind == 60 || sprite.kind == 59) {
                return boxesOverlap(viewBox, sprite.getBounds());
            }

            // With cameraX 100 and margin 16, posX must lie strictly between 68 and 292.
            if (sprite.posX <= cameraX - range - 16) return false;
            if (sprite.posX >= cameraX + Viewport.width + range) return false;
            if (sprite.posY <= cameraY - range) return false;
            if (sprite.posY >= cameraY + Viewport.height + range + 16) return false;

            return true;
        } else {
            return true;
        }
    }

	static {
		firstIndex = -1;
		currentState = 8;
	}

	public static final void render(Graphics graphics) {
		viewOffsetX = cameraX - Viewport.left;
		viewOffsetY = cameraY - Viewport.top;
		long startTime = System.currentTimeMillis();
		if (sniperMode) {
			graphics.drawImage(cachedImage, 0, 0, 0);
			// Adding 32 centres on the 64 px window, then the result is clamped to the 176x220
			// screen.
			arrowOrigin.posX = (short) (scopeX + 32);
			arrowOrigin.posY = (short) (scopeY + 32);
			if (arrowOrigin.posX < 0) {
				arrowOrigin.posX = 0;
			}
			if (arrowOrigin.posX > 176) {
				arrowOrigin.posX = 176;
			}
			if (arrowOrigin.posY < 0) {
				arrowOrigin.posY = 0;
			}
			if (arrowOrigin.posY > 220) {
				arrowOrigin.posY = 220;
			}
			if (!viewHeld) {
				Viewport.top = scopeY;
				Viewport.left = scopeX;
				Viewport.width = 64;
				Viewport.height = 64;
				Viewport.halfWidth = Viewport.width >> 1;
				Viewport.halfHeight = Viewport.height >> 1;
				// + binds tighter than &, so this rounds 64 plus one tile down to a tile multiple,
				// which needs tileSize to be a power of two. For example, tileSize 16 gives 80 and
				// 32 gives 96.
				bufferWidth = 64 + tileSize & ~(tileSize - 1);
				bufferHeight = 64 + 2 * tileSize & ~(tileSize - 1);
			}
			if (recoilTick > 0) {
				int popupX = scopeX;
				if (popupX < 0) {
					popupX = 3;
				}
				int popupY = scopeY - 20;
				// If the popup would sit above y 15, it moves 10 px below the window instead.
				if (popupY < 15) {
					popupY = scopeY + 64 + 10;
				}
				if (popupKind > 0) {
					drawWrappedText(graphics, 0, 0, popupX, popupY, 100, 64, 10, Graphics.TOP | Graphics.LEFT, 16, 0, -1);
				}
				// After 16 frames the counter is set to -1, which ends the popup.
				if (recoilTick > 15) {
					recoilTick = -1;
					popupKind = -1;
				} else {
					recoilTick++;
					if (!menuSprite.animFinished) {
						menuSprite.anim = 18;
						menuSprite.frameTick = recoilTick - 1;
						menuSprite.posX = 145;
						menuSprite.posY = 160;
						menuSprite.advanceFrame();
					} else {
						menuSprite.placeAt(18, 0, 145, 160);
					}
				}
			} else {
				menuSprite.animFinished = false;
				menuSprite.placeAt(18, 0, 145, 160);
			}
			menuSprite.drawSprite(graphics, true);
			if (!lockedInput) {
				drawStatusBar(graphics);
				// Returning here skips the world, sprites and HUD for this frame.
				return;
			}
		}
		if ((sniperMode) && viewHeld && gameState != 5) {
			initViewport();
			// visible tile range, rounding towards negative infinity
			int tileLeft = cameraX / tileSize;
			// For example, cameraX -5 with tileSize 16 divides to 0 and becomes -1.
			if (cameraX < 0 && cameraX % tileSize != 0) {
				tileLeft--;
			}
			int tileRight = tileLeft + Viewport.width / tileSize;
			int tileTop = cameraY / tileSize;
			if (cameraY < 0 && cameraY % tileSize != 0) {
				tileTop--;
			}
			// One extra row is added so that a partly visible bottom row is still drawn.
			int tileBottom = tileTop + (Viewport.height / tileSize + 1);
			int viewTop = Viewport.top;
			menuSprite.placeAt(17, 0, 96, viewTop + Viewport.height + 13);
			menuSprite.drawSprite(graphics, true);
			graphics.setColor(9290478);
			graphics.drawLine(0, viewTop + Viewport.height + 13, 176, viewTop + Viewport.height + 13);
			drawTiles(graphics, tileLeft, tileTop, tileRight, tileBottom);
			menuSprite.placeAt(17, 0, 96, viewTop);
			menuSprite.drawSprite(graphics, true);
			if (viewHeld && waveTextId > -1 && gameState == 0) {
				graphics.setClip(0, 130, 176, 30);
				graphics.setColor(17, 51, 51);
				graphics.fillRect(0, 130, 176, 29);
				graphics.setColor(9290478);
				graphics.drawLine(0, 130, 176, 130);
				graphics.drawLine(0, 159, 220, 159);
				drawWrappedText(graphics, waveTextId, 0, 0, 130, 176, 30, 13, Graphics.HCENTER | Graphics.VCENTER, 32, 0, -1);
			}
		} else
		if (sniperMode) {
			if (currentState == 30) {
				return;
			}
			if (gameState != 2 && gameState != 3 && gameState != 5) {
				paintScroll(graphics);
			}
		} else
		if (!sniperMode) {
			paintScroll(graphics);
		}
		if (debugMode) {
			mapDrawTimeMs = System.currentTimeMillis() - startTime;
			// Restarting the clock makes actorDrawTime cover only the sprite section.
			startTime = System.currentTimeMillis();
		}
		if (!previewRunning) {
			graphics.setClip(Viewport.left, Viewport.top, Viewport.width, Viewport.height);
		}
		// walk the linked list of active sprites
		for (short index = firstIndex; index >= 0; index = drawNext[index]) {
			Sprite sprite;
			if (isInView(sprite = spriteList[index])) {
				if (sniperMode && gameState != 2 && gameState != 5) {
					sprite.draw(graphics);
				} else
				if (!sniperMode) {
					sprite.draw(graphics);
				}
			}
		}

		if (Enemy.selectionMarker != null) {
			for (int slot = 0; slot < 3; slot++) {
				if (Hero.followSlots[slot] != null) {
					Enemy.selectionMarker.posX = Hero.followSlots[slot].posX;
					Enemy.selectionMarker.posY = (short) (Hero.followSlots[slot].posY - 32);
					if (getTileFlags(Enemy.selectionMarker.posX, Enemy.selectionMarker.posY, true, 32) == 0) {
						Enemy.selectionMarker.advanceFrame();
						Enemy.selectionMarker.draw(graphics);
					}
				} else {
					// With no follower, the marker is parked at 0,0.
					Enemy.selectionMarker.posX = 0;
					Enemy.selectionMarker.posY = 0;
				}
			}

		}
		if (frozen && peekRoom != null) {
			for (int pass = 0; pass < 2; pass++) {
				short box[] = new short[4];
				if (pass == 0 && peekRoom == null) {
					continue;
				}
				if (pass == 0) {
					box = peekRoom.getBounds();
				}
				if (pass == 1 && peekNextRoom == null) {
					continue;
				}
				if (pass == 1) {
					box = peekNextRoom.getBounds();
				}
				box[3] += 16;
				graphics.setClip(Viewport.left, Viewport.top, Viewport.width, Viewport.height);
				int left = box[0] - cameraX > 0 ? box[0] - cameraX : 0;
				int top = box[1] - cameraY > 0 ? box[1] - cameraY : 0;
				int right = box[2] - cameraX;
				int bottom = box[3] - cameraY;
				int lineX = left;
				int lineY = top;
				graphics.setStrokeStyle(Graphics.DOTTED);
				// dotted scanlines over the box with a moving highlighted line
				do {
					if (lineY >= bottom + top) {
						break;
					}
					if (lineY == scanLineY) {
						graphics.setColor(255);
					} else {
						graphics.setColor(136);
					}
					graphics.drawLine(lineX, lineY, right, lineY);
					lineY += 2;
					scanLineTicks++;
					if (scanLineTicks % 30 == 1) {
						scanLineY += 2;
					}
					if (scanLineY > bottom + top) {
						scanLineTicks = 0;
						scanLineY = 0;
					}
					// Alternates the start between left and left+1 on every row. For example, left
					// 10 gives 11, then 10, then 11, which staggers the dots.
					lineX = (left << 1) + 1 - lineX;
				} while (true);
			}

			graphics.setStrokeStyle(Graphics.SOLID);
		}
		if (Hero.controlsActive && Hero.leader != null && Hero.leader.moveState != 8
				&& Hero.leader.moveState != 9 && !sniperMode) {
			if ((Hero.indicator.flags & 0x200) != 0) {
				Hero.indicator.drawSprite(graphics, false);
			}
			Hero.cursor.drawSprite(graphics, false);
		}
		if (debugMode) {
			actorDrawTime = System.currentTimeMillis() - startTime;
		}
		long hudStart = System.currentTimeMillis();
		if ((sniperMode) && Hero.lastLeader == Hero.leader) {
			graphics.setClip(scopeX, scopeY, 64, 64);
			graphics.setColor(0xffffff);
			graphics.fillRect(scopeX, scopeY, 64, 64);
			// Clearing lastLeader limits this white fill to one frame.
			Hero.lastLeader = null;
		}
		drawHud(graphics);
		if (!sniperMode) {
			drawEnemyMarkers(graphics);
		}
		if (sniperMode) {
			if (steadyAim > -1 && !viewHeld) {
				graphics.setClip(0, 0, 176, 220);
				// MIDP setColor uses only the low 24 bits, so the sign bits do not matter.
				graphics.setColor(-10411548);
				graphics.fillRect(scopeX, scopeY + 64 + 5, 64, 5);
				graphics.setColor(-16728077);
				// Multiplying before dividing keeps precision. steadyAim 75 fills all 64 px, and
				// 30 gives 25 px.
				graphics.fillRect(scopeX, scopeY + 64 + 5, 64 * steadyAim / 75, 5);
			}
			if (counters[4] <= 0 && !viewHeld) {
				drawCombatIndicator(graphics);
			}
			if (counters[4] <= 0) {
				drawDirectionArrows(graphics);
			}
		}
		resetCounters();
		if (panelRedrawPending) {
			counters[7] = 1;
			panelRedrawPending = false;
		}
		if (frozen || counters[19] == 3) {
			int textId = 49;
			if (Hero.partySize > 1) {
				textId = 47;
				int hasFollower = 0;
				for (int slot = 0; slot < 3; slot++) {
					if (Hero.followSlots[slot] != null) {
						hasFollower = 1;
						break;
					}
				}

				if (hasFollower != 0) {
					textId = 49;
				}
				if (counters[19] > 0 && counters[19] == 2) {
					textId = 48;
				}
			}
			// This message shows once, because counters[19] is cleared.
			if (counters[19] == 3 && !frozen) {
				textId = 50;
				counters[19] = 0;
			}
			// Uses 10 px per unit from countFrames plus 5. For example, 2 gives 25.
			int barHeight = countFrames(textId, 0, Viewport.width - 2) * 10 + 5;
			graphics.setClip(0, 0, 176, barHeight);
			graphics.setColor(0x335566);
			graphics.fillRect(0, 0, 176, barHeight);
			graphics.setColor(0xcdf0f8);
			graphics.drawLine(0, barHeight - 2, 176, barHeight - 2);
			drawWrappedText(graphics, textId, 0, 0, 0, Viewport.width, barHeight, 10, Graphics.TOP | Graphics.HCENTER, 0, 0, 4);
			if (frozen) {
				drawFrame(graphics, barHeight - (Viewport.top + 3));
			}
		}
		otherDrawTimeMs = System.currentTimeMillis() - hudStart;
	}

	public static final void drawSpriteList(int queue[], Sprite sprite, int count, Graphics graphics, boolean drawFlag) {
		// queue[0] holds the number of live entries, followed by (x, y, action<<8 | frame) triples
		if (queue[0] > 0) {
			for (int j = 0; j < count; j++) {
				int base = j * 3;
				int x = queue[base + 1];
				int y = queue[base + 2];
				int anim;
				if ((anim = queue[base + 3]) != -1) {
					sprite.placeAt((anim & 0xff00) >> 8, anim & 0xff, x, y);
					sprite.drawSprite(graphics, drawFlag);
					sprite.advanceFrame();
					queue[base + 3]++;
					if (!sprite.animFinished) {
						continue;
					}
					// A finished animation frees its slot and lowers the live count. Finishing one
					// on effectQueue raises panelRedrawPending, which is consumed after the HUD pass.
					queue[base + 3] = -1;
					sprite.animFinished = false;
					queue[0]--;
					if (queue == effectQueue) {
						panelRedrawPending = true;
					}
				}
			}

		}
	}

	public static final void startTypedLines(int from, int length) {
		typedLineId = from;
		typedLineEnd = length + typedLineId;
		typedLineTick = 0;
		typedLineChars = 0;
	}
	
	public static final void drawTypedLine(Graphics graphics) {
		// typedLineTick also advances in the test below, so it rises by two per call and the step runs
		// on every third call.
		typedLineTick++;
		int textY = Viewport.top + Viewport.height - 12;
		if (typedLineId >= 0) {
			int length = 0;
			int index = typedLineId;
			short offsets[];
			// Either bit picks the second offset table. The low ten bits are then the index, and
			// that table needs an entry at index+1. typedLineId keeps the bit for the next entries.
			if ((typedLineId & 0x8400) != 0) {
				offsets = extStringOffsets;
				index &= 0x3ff;
			} else {
				offsets = stringOffsets;
			}
			if (offsets != null) {
				length = offsets[index + 1] - offsets[index];
			}
			if (++typedLineTick % 6 == 0) {
				typedLineChars++;
				// Once the whole string is shown, the step goes negative to hold it for ten steps.
				// The next entry starts when the step climbs back to 0.
				if (typedLineChars > length) {
					typedLineChars = -10;
				} else if (0 == typedLineChars && ++typedLineId >= typedLineEnd) {
					// Passing -1 stops the sequence. typedLineEnd is exclusive.
					startTypedLines(-1, 0);
				}
			}
			if (typedLineId >= 0) {
				int step = typedLineChars;
				if (typedLineChars < 0) {
					// A negative step stands for the full string, so a limit of 400 is passed
					// instead.
					step = 400;
				}
				// The first pass sits one pixel lower and is overdrawn by the second.
				drawTextLine(graphics, typedLineId, 0, step, 6, textY + 1, Graphics.TOP | Graphics.LEFT, 0, 3, -1);
				int cursorX = drawTextLine(graphics, typedLineId, 0, step, 5, textY, Graphics.TOP | Graphics.LEFT, 0, 0, -1);
				// blinking cursor after the text
				if (typedLineTick % 6 < 3) {
					graphics.setColor(0xffffff);
					graphics.fillRect(cursorX, textY, 10, 12);
				}
			}
		}
	}

    /**
     * This draws the HUD for one frame. It also advances blink, flash and message counters,
     * consumes hit entries and may adjust attempts, so call it once per frame.
     */
    public static final void drawHud(Graphics graphics) {
        drawSpriteList(impactSlots, bgSprite, 10, graphics, false);
        int weather;
        if ((weather = counters[13]) > 0) {
            graphics.setClip(Viewport.left, Viewport.top, Viewport.width, Viewport.height);
            // Only value 2 draws anything; value 1 only sets the clip.
            if (weather != 1 && weather == 2) {
                drawSnow(graphics);
            }
        }
        // In states 28 and 29 only the button sprites and weather are drawn.
        if (currentState != 28 && currentState != 29) {
            graphics.setClip(Viewport.left, Viewport.top, Viewport.width, Viewport.height);
            if (gameState == 0 && levelIndex == 0) {
                drawTypedLine(graphics);
            }
            graphics.setClip(Viewport.left, Viewport.top, Viewport.width, Viewport.height);
            for (int index = 0; index < Enemy.trailCount; index++) {
                short radius;
                if ((radius = Enemy.trailTimers[index]) > 0) {
                    // left and top are the camera-relative top-left of the circle's bounding box.
                    int left = Enemy.trajX[index] - viewOffsetX - radius;
                    int top = Enemy.trajY[index] - viewOffsetY - radius;
                    // Above radius 12 the crosshair spans the circle. Smaller radii get a red
                    // circle with a fixed 24 px cross.
                    if (radius > 12) {
                        graphics.setColor(65280);
                        graphics.drawArc(left, top, radius + radius, radius + radius, 0, 360);
                        graphics.drawLine(left, top + radius, left + radius + radius, top + radius);
                        graphics.drawLine(left + radius, top, left + radius, top + radius + radius);
                    } else {
                        graphics.setColor(16711680);
                        graphics.drawArc(left, top, radius + radius, radius + radius, 0, 360);
                        int crossLeft = Enemy.trajX[index] - viewOffsetX - 12;
                        int crossTop = Enemy.trajY[index] - viewOffsetY - 12;
                        graphics.drawLine(crossLeft, crossTop + 12, crossLeft + 12 + 12, crossTop + 12);
                        graphics.drawLine(crossLeft + 12, crossTop, crossLeft + 12, crossTop + 12 + 12);
                    }
                }
            }
            graphics.setClip(Viewport.left, Viewport.top, Viewport.width, Viewport.height);
            graphics.setColor(-5583668);
            // This toggles on every call, so it flips once per drawn frame.
            if (blinkPhase == 2) {
                blinkPhase = 5;
            } else {
                blinkPhase = 2;
            }
            // tracerSlots[0] counts pending entries. Slots of three start at index 1 and hold dx, dy
            // and a packed word: x in bits 16..30, y in the low 16 bits, and bit 31 as a flag. A
            // packed value of -1 marks a free slot. The array needs at least 31 elements.
            if (tracerSlots[0] > 0) {
                for (int slot = 0; slot < 10; slot++) {
                    int base = slot * 3;
                    if (tracerSlots[base + 3] != -1) {
                        int dx = tracerSlots[base + 1];
                        int dy = tracerSlots[base + 2];
                        int absX = Math.abs(dx);
                        int absY = Math.abs(dy);
                        int min = Math.min(absX, absY);
                        // The length is about max + 3/8·min and is never below the true length.
                        // For dx=30, dy=40 it is 30+40-15-7+3 = 51, against a true 50. A zero
                        // length skips drawing, so the divisions below never divide by zero.
                        int length;
                        // approximate length of the (dx, dy) vector
                        if ((length = absX + absY - (min >> 1) - (min >> 2) + (min >> 3)) != 0) {
                            int x1;
                            int y1;
                            int x2;
                            int y2;
                            if ((tracerSlots[base + 3] & 0x80000000) != 0 && 2 == blinkPhase) {
                                x1 = ((tracerSlots[base + 3] & 0x7fff0000) >> 16) - viewOffsetX + dx;
                                y1 = (tracerSlots[base + 3] & 0xffff) - viewOffsetY + dy;
                                x2 = x1 + dx;
                                y2 = y1 + dy;
                            } else {
                                int scaledX = dx * 20;
                                int scaledY = dy * 20;
                                x2 = (x1 = ((tracerSlots[base + 3] & 0x7fff0000) >> 16) + scaledX * blinkPhase / length - viewOffsetX) + scaledX / length;
                                y2 = (y1 = (tracerSlots[base + 3] & 0xffff) + scaledY * blinkPhase / length - viewOffsetY) + scaledY / length;
                            }
                            graphics.drawLine(x1, y1, x2, y2);
                        }
                        // Each entry is consumed on the frame it is drawn, so a hit shows for one
                        // frame only.
                        tracerSlots[0]--;
                        tracerSlots[base + 3] = -1;
                    }
                }
            }
            // && binds before ||, so sniperMode with gameState 5 is enough on its own.
            if (counters[6] > 0 && gameState <= 0 || sniperMode && gameState == 5) {
                menuSprite.placeAt(16, 0, Viewport.left + Viewport.halfWidth, Viewport.top + Viewport.halfHeight);
                if (!viewHeld) {
                    menuSprite.drawSprite(graphics, true);
                }
                if (!sniperMode) {
                    graphics.setClip(Viewport.left, Viewport.top, Viewport.width, Viewport.height);
                }
            }
            int iconX = Viewport.width - 25;
            int countX = Viewport.width - 18;
            if (counters[18] > 0 && !sniperMode) {
                // digitBuffer is shared, so digitIndex is reset before each composed message.
                digitIndex = 0;
                appendString(125);
                appendNumber(Sprite.casualtyCount);
                drawText(graphics, -2, Viewport.halfWidth, Viewport.top + 4, Graphics.TOP | Graphics.HCENTER, 0, 2);
                menuSprite.placeAt(15, 0, iconX, Viewport.top + 2);
                menuSprite.drawSprite(graphics, true);
                // The buffer starts with a single code before the remaining count.
                digitBuffer[0] = 23;
                digitIndex = 1;
                appendNumber(Sprite.spawnCount - Sprite.casualtyCount);
                drawText(graphics, -2, countX, 24, Graphics.TOP | Graphics.HCENTER, 0, 0);
            } else {
                int size;
                if ((size = Sprite.hostages.size()) > 0 && gameState != 4 && gameState != 3 && gameState != 5 && !sniperMode) {
                    if (size > 3) {
                        digitIndex = 0;
                        appendString(66);
                        digitBuffer[digitIndex++] = 127;
                        appendNumber(size);
                        drawText(graphics, -2, Viewport.halfWidth, Viewport.top + 4, Graphics.TOP | Graphics.HCENTER, 0, 0);
                    } else {
                        int barX = Viewport.width - 20 + 4;
                        // At most three bars are drawn, right to left, 24 px apart. Larger counts
                        // take the text branch above.
                        for (int unitIndex = 0; unitIndex < size; unitIndex++) {
                            menuSprite.placeAt(15, 0, barX, Viewport.top + 16);
                            menuSprite.drawSprite(graphics, true);
                            Sprite unit = (Sprite) Sprite.hostages.elementAt(unitIndex);
                            graphics.setClip(Viewport.left, Viewport.top, Viewport.width, Viewport.height);
                            graphics.setColor(-67426304);
                            // params[8] must be non-zero. For example, health 50 of 100 gives a 12
                            // px bar.
                            int barHeight = 24 * unit.health / unit.params[8];
                            graphics.fillRect(barX + 16 - 7, Viewport.top + 2 + 24 - barHeight, 4, barHeight);
                            graphics.setColor(-7829368);
                            graphics.drawRect(barX + 16 - 7, Viewport.top + 2, 4, 24);
                            barX -= 24;
                        }
                    }
                }
            }
            if (counters[10] > 0) {
                // The counter is cleared once the target is gone, so the bar stops without further
                // checks.
                if (Hero.target == null) {
                    counters[10] = 0;
                } else {
                    if (Hero.target.kind == 58) {
                        showTargetInfo = false;
                    } else {
                        showTargetInfo = true;
                    }
                    // Hero.maxHoldTime must be non-zero. For example, holdTime 10 of 30 gives a 10
                    // px fill of a 30 px bar.
                    drawBar(graphics, Hero.target.posX - viewOffsetX - 20, Hero.target.posY - viewOffsetY - 35, 30, 30 * Hero.holdTime / Hero.maxHoldTime, -67426304);
                }
            }
            if (counters[20] > 0) {
                digitIndex = 0;
                appendNumber(counters[20]);
                drawText(graphics, -2, 78, Viewport.top + 10, Graphics.TOP | Graphics.LEFT, 1, 0);
            }
            if (counters[12] > 0) {
                focusActor.posX = (short) (Viewport.halfWidth + Viewport.left);
                focusActor.posY = (short) (Viewport.halfHeight + Viewport.top);
                focusActor.advanceFrame();
                focusActor.drawSprite(graphics, true);
            }
            if (counters[3] > 0) {
                fillScreen(graphics, 16711680, true);
            }
            if (counters[4] > 0 && gameState != 4 && gameState != 3 && gameState != 5) {
                graphics.setClip(0, 80, 176, 40);
                graphics.setColor(17, 51, 51);
                graphics.fillRect(0, 81, 176, 39);
                graphics.setColor(9290478);
                graphics.drawLine(0, 80, 176, 80);
                graphics.drawLine(0, 119, 220, 119);
                digitIndex = 0;
                if (messageIds[1] == 75) {
                    appendString(75);
                    if (!sniperMode) {
                        appendNumber(Sprite.activeCount);
                    }
                } else if (messageIds[1] == 74) {
                    appendNumber(Sprite.pendingBombs);
                    digitBuffer[digitIndex++] = 127;
                    // Text 65 is used for more than one pending item and text 74 otherwise.
                    if (Sprite.pendingBombs > 1) {
                        appendString(65);
                    } else {
                        appendString(74);
                    }
                } else {
                    appendString(messageIds[1]);
                }
                if (messageIds[1] != 75 && messageIds[1] != 74) {
                    drawWrappedText(graphics, messageIds[1], 0, 0, 80, 176, 40, 13, Graphics.HCENTER | Graphics.VCENTER, 32, 0, -1);
                } else {
                    if (messageIds[1] == 75 && sniperMode) {
                        // In sniperMode, the buffer is rebuilt from scratch, replacing the text
                        // composed above.
                        digitIndex = 0;
                        if (canRecruit) {
                            appendString(75);
                            appendNumber(firstObjective.params[5] - civilianHits);
                        } else {
                            appendString(76);
                        }
                    }
                    drawText(graphics, -2, 88, 94, Graphics.TOP | Graphics.HCENTER, 32, sniperMode ? 2 : 1);
                }
            }
            // The short-circuit decrements messageTimers[0] only when it is positive and gameState is not
            // 1. The message shows once the count is below 20.
            if (messageTimers[0] > 0 && gameState != 1 && (--messageTimers[0] < 20 && Hero.leader != null)) {
                String message = getString(messageIds[0]);
                hudFont.stringWidth(message);
                hudFont.getHeight();
                graphics.setColor(16777215);
                graphics.setColor(0);
                if (bonusMission && (messageIds[0] == 1028 || messageIds[0] == 1029 || messageIds[0] == 1027)) {
                    drawText(graphics, messageIds[0], 135, 20, Graphics.TOP | Graphics.LEFT, 1, 0);
                } else {
                    graphics.fillRect(0, 175, 176, 15);
                    drawText(graphics, messageIds[0], 2, 175, Graphics.TOP | Graphics.LEFT, 0, 1);
                }
                // This must come before the bottom-strip block below, which reads counters[7] on
                // the same frame.
                counters[7] = 1;
            }
            if (counters[2] > 0) {
                if (counters[2] > 1) {
                    fillScreen(graphics, 16777215, false);
                } else {
                    graphics.setClip(0, 0, Viewport.width, Viewport.height);
                    graphics.setColor(16777215);
                    graphics.fillArc(34, 27, 110, 110, 0, 360);
                    int pos = 2;
                    // Vertices are read as a strip: each pass steps back two shorts so a triangle
                    // starts on the last vertex of the one before. Every triangle after the first
                    // uses four new shorts. The table length must be 4n+2 to stay in bounds. For
                    // example, length 10 gives triangles from shorts 0..5 and 4..9, and the loop
                    // stops at 10.
                    while (pos < flashShape.length) {
                        pos -= 2;
                        graphics.fillTriangle(flashShape[pos++], flashShape[pos++], flashShape[pos++], flashShape[pos++], flashShape[pos++], flashShape[pos++]);
                    }
                }
                // The counter keeps rising, so the shape shows only on the frame it equals 1.
                // Later frames get the white fill.
                counters[2]++;
            }
            // stageProgress acts as a timer here. At 20 or above nothing is drawn. From 19 to 1 the
            // stripes and text slide in. At 0 or below the panel is complete.
            if (counters[15] == 1) {
                // For example, levelIndex=0 selects text 33.
                int levelTextId = 32 + levelIndex + 1;
                if (stageProgress <= 0) {
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(2039606);
                    graphics.fillRect(0, 84, 176, 50);
                    if (bonusMission) {
                        digitIndex = 0;
                        appendNumber(bonusScore);
                        appendString(1031);
                        drawText(graphics, -2, 88, 116, Graphics.TOP | Graphics.HCENTER, 32, 0);
                        digitIndex = 0;
                        appendNumber(hudValues[3]);
                        appendString(1030);
                        drawText(graphics, -2, 88, 102, Graphics.TOP | Graphics.HCENTER, 32, 0);
                        drawText(graphics, 1032, 88, 88, Graphics.TOP | Graphics.HCENTER, 1, 0);
                    } else {
                        drawText(graphics, 32, 88, 88, Graphics.TOP | Graphics.HCENTER, 1, 0);
                        drawText(graphics, levelTextId, 88, 106, Graphics.TOP | Graphics.HCENTER, 1, 0);
                    }
                    graphics.fillRect(0, 0, 176, 30);
                    graphics.setColor(-9993830);
                    graphics.drawLine(0, 28, 176, 28);
                    drawText(graphics, 77, 88, 7, Graphics.TOP | Graphics.HCENTER, 0, 1);
                    // updateScore runs only on the frame where stageProgress equals 0.
                    if (stageProgress == 0) {
                        updateScore();
                    }
                    // Icons appear one per tick as stageProgress goes negative, capped at attempts.
                    int iconCount = attempts;
                    if (attempts > Math.abs(stageProgress)) {
                        iconCount = Math.abs(stageProgress);
                    }
                    // Subtraction binds before the shift, so this centres the row. For example, 4
                    // icons give (176-44)>>1 = 66.
                    int startX = 176 - 11 * iconCount >> 1;
                    if (!bonusMission) {
                        for (int icon = 0; icon < iconCount; icon++) {
                            menuSprite.placeAt(43, 0, startX + icon * 12, 120);
                            menuSprite.drawSprite(graphics, true);
                        }
                    }
                } else if (stageProgress < 20) {
                    graphics.setClip(0, 0, 176, 220);
                    // For example, stageProgress=19 gives 15 px and stageProgress=10 gives 150 px.
                    int stripeWidth = (20 - stageProgress) * 15;
                    for (int row = 0; row < 50; row += 2) {
                        graphics.setColor(55, 52, 73);
                        graphics.drawLine(0, 84 + row, stripeWidth + row, 84 + row);
                        graphics.setColor(31, 31, 54);
                        graphics.drawLine(176 - stripeWidth - 18 + row, 84 + row + 1, 176, 84 + row + 1);
                    }
                    if (bonusMission) {
                        digitIndex = 0;
                        appendNumber(bonusScore);
                        appendString(1031);
                        // The text starts above its resting row and reaches it when stageProgress hits
                        // 0. For example, stageProgress=10 lifts it by 42 px.
                        drawText(graphics, -2, 88, 84 - stageProgress * 84 / 20 + 32, Graphics.TOP | Graphics.HCENTER, 32, 0);
                        digitIndex = 0;
                        appendNumber(hudValues[3]);
                        appendString(1030);
                        drawText(graphics, -2, 88, 102 + stageProgress * 84 / 20, Graphics.TOP | Graphics.HCENTER, 32, 0);
                    } else {
                        drawText(graphics, 32, 88, 84 - stageProgress * 84 / 20, Graphics.TOP | Graphics.HCENTER, 1, 0);
                        drawText(graphics, levelTextId, 88, 102 + stageProgress * 84 / 20, Graphics.TOP | Graphics.HCENTER, 1, 0);
                    }
                }
            } else if (counters[15] >= 10 && counters[15] <= 12) {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(2039606);
                graphics.fillRect(0, 84, 176, 50);
                graphics.fillRect(0, 0, 176, 30);
                graphics.setColor(-9993830);
                graphics.drawLine(0, 28, 176, 28);
                drawText(graphics, 77, 88, 7, Graphics.TOP | Graphics.HCENTER, 0, 1);
                int textId = 0;
                if (counters[15] == 10) {
                    textId = 1033;
                } else if (counters[15] == 11) {
                    textId = 1033;
                } else if (counters[15] == 12) {
                    textId = 1033;
                }
                // Java's % keeps the sign, so this holds only while stageProgress is negative, for
                // remainders -5..-9. The text is shown for half of each 10-tick cycle.
                if (stageProgress % 10 < -4) {
                    drawText(graphics, textId, 88, 106, Graphics.TOP | Graphics.HCENTER, 1, 2);
                }
            }
            if (gameState != 4 && gameState != 3) {
                // The saved stripImage is restored over the bottom strip once, then the request is
                // cleared.
                if (counters[7] > 0) {
                    graphics.setClip(Viewport.left, Viewport.top + Viewport.height, 176, 16);
                    if (!sniperMode) {
                        graphics.drawImage(stripImage, Viewport.left, Viewport.top + Viewport.height, Graphics.TOP | Graphics.LEFT);
                        graphics.setColor(0);
                        graphics.drawLine(0, 219, 176, 219);
                    }
                    counters[7] = 0;
                }
            } else {
                if (counters[5] > 0) {
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(0);
                    if (attempts > 1) {
                        graphics.fillRect(17, 76, 142, 8 * (attempts - 1));
                        graphics.setColor(-9993830);
                        int bottom = 76 + 8 * (attempts - 1);
                        graphics.drawLine(17, 76, 17, bottom);
                        graphics.drawLine(158, 76, 158, bottom);
                        graphics.drawLine(17, bottom, 158, bottom);
                    }
                    graphics.setColor(17, 51, 51);
                    graphics.fillRect(17, 62, 142, 15);
                    graphics.setColor(132, 206, 238);
                    graphics.drawRect(17, 62, 141, 15);
                    drawText(graphics, 43, 88, 64, Graphics.TOP | Graphics.HCENTER, 0, 1);
                }
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                if (counters[21] <= 0 && counters[16] <= 0) {
                    graphics.fillRect(0, 0, 176, 15);
                    graphics.setColor(-9993830);
                    graphics.drawLine(0, 15, 176, 15);
                } else {
                    graphics.fillRect(0, 0, 176, 30);
                    graphics.setColor(-9993830);
                    graphics.drawLine(0, 28, 176, 28);
                }
                int bottomTextId = -1;
                if (counters[16] > 0) {
                    bottomTextId = counters[16];
                    drawText(graphics, 77, 88, 7, Graphics.TOP | Graphics.HCENTER, 0, 1);
                } else if (counters[5] > 0) {
                    drawText(graphics, 77, 88, 1, Graphics.TOP | Graphics.HCENTER, 0, 1);
                    // Painting changes attempts here: it is capped at 6 when it reaches 7 or more,
                    // then raised by twice boxGrowStep.
                    if (attempts >= 7) {
                        attempts = 6;
                        drawWrappedText(graphics, counters[5], 0, 18, 76, 140, 46, 10, Graphics.HCENTER | Graphics.VCENTER, 0, 0, -1);
                    } else if (attempts < 0) {
                        boxGrowStep = 0;
                    }
                    attempts += boxGrowStep << 1;
                } else if (counters[21] > 0) {
                    bottomTextId = counters[21];
                    drawText(graphics, 77, 88, 7, Graphics.TOP | Graphics.HCENTER, 0, 1);
                } else if (cutscenePaths == null || cutsceneTick > 12) {
                    drawText(graphics, 77, 88, 1, Graphics.TOP | Graphics.HCENTER, 0, 1);
                }
                // bottomTextId stays -1 when neither counters[16] nor counters[21] supplies a
                // text.
                paintStrip(8, 0, bottomTextId);
                graphics.setClip(0, 0, 176, 220);
                if (!sniperMode) {
                    if (counters[21] <= 0 && counters[16] <= 0) {
                        if (counters[5] > 0) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 205, 176, 15);
                            graphics.setColor(-9993830);
                            graphics.drawLine(0, 205, 176, 205);
                        } else {
                            graphics.drawImage(stripImage, 0, Viewport.height + Viewport.top, Graphics.TOP | Graphics.LEFT);
                            graphics.setColor(0);
                            graphics.drawLine(0, 219, 176, 219);
                        }
                    } else {
                        int panelTop = Viewport.top + Viewport.height - 15;
                        graphics.setColor(0);
                        graphics.fillRect(0, panelTop, 176, 30);
                        graphics.setColor(-9993830);
                        graphics.drawLine(0, panelTop, 176, panelTop);
                        drawWrappedText(graphics, bottomTextId, 0, 4, panelTop, Viewport.width - 8, 30, 10, Graphics.HCENTER | Graphics.VCENTER, 0, 1, -1);
                    }
                }
                menuSprite.placeAt(7, 0, 13, 218);
                menuSprite.drawSprite(graphics, true);
            }
            // This is hidden in state 5 while stageProgress is negative.
            if (gameState != 4 && gameState != 3 && counters[8] > 0 && (gameState != 5 || stageProgress >= 0)) {
                drawStatusBar(graphics);
            }
            if (gameState != 4 && gameState != 3 && counters[23] > 0 && hasTarget) {
                int arrowFrame = 0;
                int textOffset = 0;
                int arrowOffsetX = 0;
                int arrowOffsetY = 0;
                // Any other value leaves frame 0 and no text offset.
                switch (hintArrow) {
                    case 0:
                        arrowFrame = 5;
                        textOffset = 30;
                        arrowOffsetX = 1;
                        arrowOffsetY = 8;
                        break;
                    case 7:
                        arrowFrame = 11;
                        textOffset = 30;
                        arrowOffsetX = 6;
                        arrowOffsetY = 13;
                        break;
                    case 9:
                        arrowFrame = 10;
                        textOffset = 30;
                        arrowOffsetX = 6;
                        arrowOffsetY = 13;
                        break;
                    default:
                        break;
                }
                int lineCount = countFrames(hintTextId, 0, Viewport.width - textOffset - 2);
                // only shown while the hero is below the message box
                if (Hero.leader.posY > viewBox[1] + 13 * lineCount + 10) {
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(3364198);
                    graphics.fillRect(Viewport.left, 0, Viewport.width, 13 * lineCount + 3);
                    graphics.setColor(13496568);
                    graphics.drawRect(Viewport.left, 0, Viewport.width - 1, 13 * lineCount + 3);
                    drawWrappedText(graphics, hintTextId, 0, Viewport.left + 2 + textOffset, 0, Viewport.width - 2 - textOffset, 13 * lineCount + 3, 12, Graphics.HCENTER | Graphics.VCENTER, 0, 0, 4);
                    if (hintArrow != -1) {
                        arrowSprite.setAnim(arrowFrame);
                        // The addition binds before the shift. For example, 30+6 gives 18.
                        arrowSprite.posX = (short) (textOffset + arrowOffsetX >> 1);
                        arrowSprite.posY = (short) (hintArrow != 0 ? (13 * lineCount + 3 + arrowOffsetY >> 1) - 3 : (13 * lineCount + 3 >> 1) + 8);
                        arrowSprite.drawSprite(graphics, true);
                    }
                }
            }
        }
    }

    /**
     * This draws only the frame counter at the top-left.
     */
    public static final void drawFps(Graphics graphics) {
        graphics.setColor(255);
        graphics.setFont(hudFont);
        graphics.drawString("F:" + fps, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * This draws the profiling overlay. frameCount is incremented first, so the averages below
     * never divide by zero on the first call.
     */
    public static final void drawDebugInfo(Graphics graphics) {
        ++frameCount;
        freeMemoryKb = Runtime.getRuntime().freeMemory() / 1024L;
        shownFreeMemoryKb = freeMemoryKb;
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(255);
        graphics.setFont(hudFont);
        graphics.drawString("MEM:" + shownFreeMemoryKb + "/" + totalMemoryKb, 4, 20, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("FPS:" + fps, 88, 20, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("Team AI: " + teamAiTimeMs, 4, 40, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("Terro AI: " + enemyAiTimeMs, 88, 40, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("All AI:" + allAiStat, 4, 60, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("Map:" + mapDrawTimeMs, 88, 60, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("ActorDraw:" + actorDrawTime, 4, 80, Graphics.TOP | Graphics.LEFT);
        // The Actors and Modules figures are running totals divided by frames drawn, giving
        // per-frame averages.
        graphics.drawString("Actors:" + actorDrawCount / frameCount, 88, 80, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("OtherDraw:" + otherDrawTimeMs, 4, 100, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("Modules:" + moduleDrawCount / frameCount, 4, 120, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("Key:" + lastKey, 88, 120, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("load menu:" + menuLoadTimeMs, 4, 140, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("load level:" + levelLoadTimeMs, 4, 160, Graphics.TOP | Graphics.LEFT);
        // The value is cleared after display, so each frame shows only what accumulated since the
        // last one.
        enemyAiTimeMs = 0L;
    }

    private static final int MAX_BANDS = 8;
    private static final int POINTS_PER_BAND = 20;



    /*
===========================================================================
 drawWrappedText
 Word-wraps a string into the box (left, top, width, height), offset
 vertically by scrollY.  Returns true once the last line lies above
 the box, false when the text runs past its bottom.
===========================================================================
*/
    public static final boolean drawWrappedText(Graphics g, int textId, int scrollY, int left, int top, int width, int height, int lineHeight, int alignment, int fontStyle, int defaultPalette, int highlightPalette)
    {
        if (textId == -1) {
            return true;
        }
        int textIndex = textId;
        byte[] bytes;
        short[] offsets;
        if ((textId & 0x8400) != 0 ) {
            bytes        = extStringData;
            offsets    = extStringOffsets;
            textIndex      = textId & 0x3ff;
        } else {
            bytes        = stringData;
            offsets    = stringOffsets;
        }

        int  textStart  = offsets[textIndex];
        // lastByte is the entry's last byte, one before the next entry's start, so the loop also
        // reaches that byte; size is its index.
        int  lastByte = (offsets[textIndex + 1]) - 1;
        int  size   = lastByte - textStart;
        int  yOffset        = 0;
        int  numLines       = 0;
        int  lineWidth       = 0;
        int  breakIndex           = 0;
        int  centerY           = 0;
        int  lastWordEnd    = 0;
        int  xOffset        = 0x0;
        int  prevLineStart   = -1;
        int  prevLineEnd    = -1;

        g.setClip(left, top, width, height);
        if ((alignment & 1) != 0) {
                xOffset =  width >>1;
        } else if ((alignment & 8) != 0) {
                xOffset  = width;
        }
        // Vertical centring starts half the box down, and each line then lifts the block by half a
        // line height.
        if ((alignment & 0x42) != 0){
            centerY = height >> 1;
        }
        for (int index = 0; index <= lastByte - textStart; index++) {
            byte ch = bytes[textStart + index];
            boolean lineBreak = false;
            // Byte 127 records a break point, -2 forces a new line at once, and -1 ends the text,
            // with its line ending after it.
            if (ch == 127) {
                breakIndex = index;
            }
            if (ch == -2) {
                breakIndex = index;
                lineBreak = true;
            } else {
                lineWidth +=  charWidth(ch, fontStyle, highlightPalette);
            }
            if (lineWidth >= width) {
                lineBreak = true;
            }
            if (!lineBreak && ch == -1) {
                lineBreak = true;
                breakIndex = index + 1;
            }
            if (lineBreak) {
                // If there has been no break point since the line started, the word is cut at the
                // current byte instead.
                if (breakIndex < lastWordEnd) {
                    breakIndex = index;
                }
                yOffset =  scrollY + top + centerY + numLines * lineHeight;
                if (centerY != 0) {
                    yOffset -= lineHeight >> 1;
                    centerY -= lineHeight >> 1;
                }
                // While centring, each line is drawn only at the next break, one line higher and
                // another half line up unless the text has ended, so it picks up the upward shift
                // that every later line adds.
                if ((centerY != 0) && (prevLineStart != -1)) {
                    int prevLineY = yOffset - lineHeight;
                    if (breakIndex < size) {
                        prevLineY -= lineHeight >> 1;
                    }
                    if (prevLineY >= top) {
                        drawTextLine(g, textId, prevLineStart, prevLineEnd,  xOffset + left,  prevLineY, alignment, fontStyle, defaultPalette, highlightPalette);
                    }
                }
                if (yOffset > top + height) {
                    return false;
                }
                prevLineStart = lastWordEnd;
                prevLineEnd = breakIndex;
                // While centring, only the final line (breakIndex reaching size) is drawn at once; the
                // others wait for the deferred draw above. The lineHeight margin still draws a
                // line that lies partly above top.
                if ((yOffset + lineHeight >= top) && ((breakIndex >= size) || (centerY == 0))) {
                    drawTextLine(g, textId, lastWordEnd, breakIndex,  xOffset + left,  yOffset, alignment, fontStyle, defaultPalette, highlightPalette);
                }
                lastWordEnd = breakIndex + 1;
                // Reading resumes after the break byte through the loop's index++, and lineWidth
                // restarts for the new line.
                index = breakIndex;
                lineWidth = 0;
                numLines++;
            }
        }
        // Returns true only when the last line lies wholly above top, for example once scrollY
        // has scrolled the text out.
        return  yOffset + lineHeight < top;
    }

    /*
===========================================================================
 drawScrolledText
 Word-wraps a string into the box and reveals it step by step: every
 highlightPalette frames the reveal moves on to the next word
 (revealLimit / revealEnd / revealLineStart keep the progress), and a white
 cursor block is drawn after the revealed text.
 Returns 0 once the whole text is shown, 1 or -1 while revealing.
===========================================================================
*/
    public static final int drawScrolledText(Graphics g, int textId, int scrollY, int posX, int posY, int width, int height, int lineHeight, int alignment, int fontStyle, int defaultPalette, int highlightPalette)
    {
        if (textId == -1) {
            return 1;
        }
        int caretX          = 0;
        int textIndex         = textId;
        byte[] bytes;
        short[] offsets;
        if ((textId & 0x8400) != 0) {
            bytes           = extStringData;
            offsets         = extStringOffsets;
            textIndex         = textId & 0x3ff;
        } else {
            bytes           = stringData;
            offsets         = stringOffsets;
        }
        int  textStart      = offsets[textIndex];
        int  lastByte         = offsets[textIndex + 1] - 1;
        int  textLength     = lastByte - textStart;
        int  lineLength     = 0;
        int  lastIndex      = 0;
        int  lastWordEnd    = 0x0;
        int  numLines       = 0;
        int  xOffset        = 0x0;
        int  centerY        = 0;
        int  prevLineStart   = -1;
        int  prevLineEnd    = -1;
        g.setClip(posX, posY, width, height);

        if ((alignment & 1) != 0) {
            xOffset = width >>1;
        } else if ((alignment & 8) != 0) {
            xOffset = width;
        }
        if ((alignment & 0x42) != 0) {
            centerY = height >>1;
        }
        int  yOffset        = 0;
        // revealLimit, revealEnd and revealLineStart carry the reveal over between calls; nothing in
        // this method resets them for a new text.
        boolean revealStop  = false;
        int  nextIndex      = 0;
        while (nextIndex <= lastByte - textStart) {
            byte ch = bytes[textStart + nextIndex];
            boolean lineBreak = false;
            if (ch == 127 || ch == -1) {
                lastIndex = nextIndex;
                // Break bytes past revealLimit are not revealed yet, so the reveal stops here.
                if (nextIndex > revealLimit) {
                    yOffset = posY + centerY + numLines * lineHeight - scrollY;
                    if (yOffset + lineHeight > posY + height) {
                        // Returns 1 when the line holding the reveal point would cross the bottom
                        // edge.
                        return 1;
                    }
                    // highlightPalette is the reveal period in frames and must not be 0, since it
                    // is a modulo divisor. Only on those frames does revealLimit move on to this
                    // break byte.
                    if (frameTick % highlightPalette == 0) {
                        if (revealEnd < revealLineStart) {
                            revealEnd = revealLineStart;
                        } else {
                            revealEnd = revealLimit;
                        }
                        revealLimit = nextIndex;
                    }
                    revealStop = true;
                } else if (nextIndex > revealEnd && revealEnd < revealLimit) {
                    revealStop = true;
                }
            }
            if (ch == -2) {
                lineBreak = true;
                lastIndex = nextIndex;
            } else {
                lineLength += charWidth(ch, fontStyle, -1);
            }
            if (!revealStop) {
                if (lineLength >= width) {
                    lineBreak = true;
                }
                if (!lineBreak && ch == -1) {
                    lineBreak = true;
                    lastIndex = nextIndex + 1;
                }
            }
            if (lineBreak) {
                revealStop = false;
                if (lastIndex < lastWordEnd) {
                    lastIndex = nextIndex;
                }
                yOffset = posY + centerY + numLines * lineHeight - scrollY;
                if (centerY != 0) {
                    yOffset -= lineHeight >> 1;
                    centerY -= lineHeight >>1;
                }
                if (centerY != 0 && prevLineStart != -1) {
                    int prevLineY = yOffset - lineHeight;
                    if (lastIndex < textLength) {
                        prevLineY -= lineHeight >> 1;
                    }
                    if (prevLineY >= posY) {
                        caretX = drawTextLine(g, textId, prevLineStart, prevLineEnd, posX + xOffset, prevLineY, alignment, fontStyle, defaultPalette, -1);
                    }
                }
                if (yOffset > posY + height) {
                    return -1;
                }
                prevLineStart = lastWordEnd;
                prevLineEnd = lastIndex;
                if (yOffset + lineHeight >= posY && (lastIndex >= textLength || centerY == 0)) {
                    caretX = drawTextLine(g, textId, lastWordEnd, lastIndex, posX + xOffset, yOffset, alignment, fontStyle, defaultPalette, -1);
                }
                // revealLineStart keeps the start of the current line; the partial draw and the
                // caret check below read it.
                revealLineStart = lastWordEnd = lastIndex + 1;
                nextIndex = lastIndex;
                lineLength = 0;
                numLines++;
            }
            if (!revealStop || lineBreak) {
                nextIndex++;
                continue;
            }
            // The reveal stops inside this line: draw the revealed part and quit.
            if (revealLimit < lastWordEnd) {
                revealLimit = nextIndex;
            }
            yOffset = posY + centerY + numLines * lineHeight - scrollY;
            if (centerY != 0) {
                yOffset -= lineHeight >> 1;
            }
            // Inside the revealed line, the drawn end grows by two bytes per call, counted from
            // the line start held in revealLineStart.
            revealEnd += 2;
            caretX = drawTextLine(g, textId, revealLineStart, revealEnd, posX + xOffset, yOffset, alignment, fontStyle, defaultPalette, -1);
            break;
        }
        // While still revealing, the caret is drawn steadily without blinking.
        if (revealLineStart < lastByte - textStart) {
            g.setColor(0xFFFFFF);
            g.fillRect(caretX, yOffset, 8, 12);
            if (yOffset + lineHeight < posY) {
                return 1;
            }
            return -1;
        }
        // Once the text is fully shown, the caret blinks, visible 6 frames out of every 10.
        if (frameTick % 10 < 6) {
            g.setColor(0xFFFFFF);
            g.fillRect(caretX, yOffset, 8, 12);
        }
        return 0;
    }

    private static int charWidth(byte ch, int fontStyle, int overridePalette) {
        int spacing = 1;
        DataBank font;
        if ((fontStyle & 0x10) != 0) {
            font      = fontBanks[1];
            if ((fontStyle & 1) != 0) {
                spacing = 2;
            }
        } else {
            font = fontBanks[0];
        }

        if (ch >= 0 && ch < 127) {
            return font.glyphWidth(glyphIndex(ch, fontStyle), overridePalette) + spacing;
        }
        // Bytes outside 0..126, such as the break and end codes, count as 4 pixels with no
        // spacing.
        return 4;
    }

    private static int glyphIndex(byte ch, int mode) {
        // '.' and '0' take glyphs 123 and 124 whenever mode bit 1 is set, before the range shift
        // below.
        if ((ch == '.' || ch == '0') && (mode & 1) != 0) {
            return ch == '.' ? 123 : 124;
        }
        // With mode bit 1, codes below 36 move to another glyph range: code 26 becomes 94, or 110
        // when bits 1 and 2 are both set.
        if (ch < '$' && (mode & 1) != 0) {
            if ((mode & 3) == 3) {
                return ch + 84;
            }
            return ch + 68;
        }
        if (ch == '1' && (mode & 3) == 3) {
            return 120;
        }
        return ch;
    }

    /*
===========================================================================
 getString
 Look up entry #textId in the string table, return it as a Java String.
 Codes 0..25 become 'A'..'Z', codes 36..50 become '!'..'/', anything else
 becomes a space.
===========================================================================
*/
    public static final String getString(int textId) {
        char ch;
        int i;

        // Empties the buffer whatever its length.
        GameScreen.textBuffer.delete(0, GameScreen.textBuffer.length());
        // An id outside the table returns the emptied buffer.
        if (textId >= 0 && textId < GameScreen.stringOffsets.length) {
            int index = GameScreen.stringOffsets[textId];
            // Bytes are copied until the -1 terminator; without one, the read runs on into later
            // entries.
            for (i = -1; GameScreen.stringData[index] != i; index += 1) {
                byte b = GameScreen.stringData[index];
                if (b >= 0 && b <= 25)       ch = (char)('A' + b);
                else if (b >= 36 && b <= 50) ch = (char)('!' + (b - 36));
                else                         ch = ' ';
                GameScreen.textBuffer.append(ch);
            }
        }
        return GameScreen.textBuffer.toString();
    }

    /*
===========================================================================
 appendNumber
 Convert integer n to encoded decimal digits (digit + 26), append them
 to digitBuffer followed by a 0xFF terminator.
===========================================================================
*/
    public static final void appendNumber(int n) {
        int neg = 0;
        if (n < 0) {
            // The minus sign is stored as byte 48 ('0'), which lies outside the digit codes
            // 26..35.
            neg = '0';
            n   = -n;
        }
        // numberScratch is used as a 12-byte scratch area filled from the end. For example, -305
        // gives 48, 29, 26, 31 (pos 8, 4 bytes copied), followed by the -1 terminator.
        int pos = 12;
        while (n >= 10) {
            GameScreen.numberScratch[--pos] = (byte)(n % 10 + 26);
            n /= 10;
        }
        GameScreen.numberScratch[--pos] = (byte)(n + 26);
        if (neg != 0) {
            GameScreen.numberScratch[--pos] = (byte) neg;
        }
        System.arraycopy(GameScreen.numberScratch, pos,
                GameScreen.digitBuffer, GameScreen.digitIndex, 12 - pos);
        GameScreen.digitIndex += (12 - pos);
        // digitIndex stays on the terminator, so the next append overwrites it.
        GameScreen.digitBuffer[GameScreen.digitIndex] = -1;
    }

    /*
===========================================================================
 appendString
 Copy a string, terminator included, into digitBuffer at digitIndex;
 digitIndex is left on the copied terminator.
===========================================================================
*/
    public static final void appendString(int textId) {
        int length;
        if ((textId & 0x8400) != 0) {
            int key = textId & 0x3ff;
            // length counts the terminator, which is copied too.
            length  = extStringOffsets[key + 1] - extStringOffsets[key];
            System.arraycopy(extStringData, extStringOffsets[key],
                    digitBuffer, digitIndex, length);
        } else {
            length = stringOffsets[textId + 1] - stringOffsets[textId];
            System.arraycopy(stringData, stringOffsets[textId],
                    digitBuffer, digitIndex, length);
        }
        // Stepping back one byte leaves digitIndex on the copied terminator, so the next append
        // overwrites it.
        digitIndex += --length;
    }

    /*
===========================================================================
 drawText
 Convenience wrapper: draw the whole string without highlighting.
===========================================================================
*/
    public static final int drawText(Graphics graphics, int textId,
                                     int x, int y,
                                     int align, int fontID, int palette) {


        // 400 only caps the range, since drawing stops at the string's -1 terminator. palette
        // is passed on as the default palette.
        return drawTextLine(graphics, textId, 0, 400, x, y,
                align, fontID, palette, -1);
    }

    /*
===========================================================================
 drawTextLine
 Render the bytes [strStart, strEnd) of a string with the bitmap fonts.

 PARAMETERS
   textId    string id.  -2 = digitBuffer, -1 = nothing to draw.
             Ids with a bit of 0x8400 set use the extra string table
             (index in the low 10 bits).
   strStart  byte offset to start of drawing within the string.
   strEnd    byte offset to stop at (forced to 400 for digitBuffer).
   x, y      origin in the back-buffer; x is adjusted for alignment.
   align     0x01 centres the text on x, 0x08 right-aligns it.
   fontStyle 0x10 selects font bank 1 (0x01 then widens the spacing).
   highlightPalette  -1 = normal; otherwise digits are drawn with this
             palette and shifted to the highlighted glyphs.
 Returns the x position after the last glyph.
===========================================================================
*/
    public static final int drawTextLine(Graphics g,
                                         int  textId,
                                         int  strStart,
                                         int  strEnd,
                                         int  x,
                                         int  y,
                                         int  align,
                                         int  fontStyle,
                                         int  defaultPalette,
                                         int  highlightPalette) {
        if (textId == -1) return x;

        byte[]  bytes;
        short[] offsets = null;
        if (textId == -2) {
            bytes  = digitBuffer;
            // digitBuffer has no offsets table, so only the -1 terminator written by appendNumber
            // or appendString ends the draw.
            strEnd = 400;
        } else if ((textId & 0x8400) != 0) {
            bytes   = extStringData;
            offsets = extStringOffsets;
            textId &= 0x3ff;
        } else {
            bytes   = stringData;
            offsets = stringOffsets;
        }

        if (offsets != null) {
            // The offsets turn string-relative positions into indices in the shared byte array.
            strStart += offsets[textId];
            strEnd   += offsets[textId];
        }

        // ---- Guard: nothing to draw if data is null -------------------------
        if (bytes == null) {
            return x;
        }

        // ---- Glyph spacing and font bank select ----------------------------
        int  spacing = 1;
        DataBank bank;
        if ((fontStyle & 0x10) != 0) {
            bank = fontBanks[1];
            if ((fontStyle & 0x01) != 0) spacing = 2;
        } else {
            bank = fontBanks[0];
        }

        // ---- Alignment: measure total width and shift x origin -------------
        int xPos = x;
        if ((align & 9) != 0) {
            int totalW = 0;
            for (int index = strStart; index < strEnd; index++) {
                if (bytes[index] == -1) break;
                totalW += charWidth(bytes[index],fontStyle,highlightPalette);
            }
            if ((align & 1) != 0) {
                // Centring rounds the half width up: a 37-pixel line starts 19 pixels left of x.
                xPos -= (totalW + 1) >> 1;
            } else {
                xPos -= totalW;
            }
        }

        // ---- Select the default palette before the char loop ---------------
        bank.setPalette(defaultPalette);

        // ---- Character render loop -----------------------------------------
            int glyph;
            for (int n = strStart; n < strEnd; n++) {

            if (bytes[n] == -1) break;

            glyph= glyphIndex(bytes[n], fontStyle);
            if (highlightPalette > -1) {
                // Digit codes 26..35 get the highlight palette and move 84 glyphs on; every other
                // glyph switches back to the default palette.
                if (glyph >= 26 && glyph <= 35) {
                    bank.setPalette(highlightPalette);
                    glyph += 84;
                } else {
                    bank.setPalette(defaultPalette);
                }
            }

          if (glyph >= 0 && glyph < bank.glyphCount) {
                bank.draw(g, glyph, xPos, y, 0);
                xPos += bank.glyphWidth(glyph, highlightPalette) + spacing;
                continue;
            }
                // A glyph index outside the bank advances 4 pixels with no spacing.
                xPos += 4;
            }

        // One extra spacing is added after the last glyph; drawScrolledText uses the result as the
        // caret x.
        return xPos + spacing;

}

    public static final void fillScreen(Graphics g, int color, boolean viewportOnly) {
        g.setColor(color);
        if (viewportOnly) {
            g.setClip(Viewport.left, Viewport.top, Viewport.width,
                    Viewport.height);
            g.fillRect(Viewport.left, Viewport.top, Viewport.width,  Viewport.height);
        } else {
            // When viewportOnly is false, 176 x 220 covers the whole screen.
            g.setClip(0, 0, 176, 220);
            g.fillRect(0, 0, 176, 220);
        }
    }

    /*
===========================================================================
 drawDoubleBar
 2-pixel high bar: w2 pixels in c2 as background, the first w1 pixels
 drawn over it in c1.
===========================================================================
*/
    public static final void drawDoubleBar(Graphics g,
                                           int x, int y, int w2, int w1,
                                           int c1, int c2) {
        g.setClip(Viewport.left, Viewport.top, Viewport.width,
                Viewport.height);
        // The background is drawn first, so the c1 part drawn second stays visible.
        g.setColor(c2);
        g.fillRect(x, y, w2, 2);
        g.setColor(c1);
        g.fillRect(x, y, w1, 2);
    }

    /*
===========================================================================
 drawBar
 4-pixel high bar: the first w1 pixels filled with (fillColor), the full
 width w2 outlined in grey.
===========================================================================
*/
    public static final void drawBar(Graphics g,
                                     int x, int y, int w2, int w1,
                                     int fillColor) {
        g.setClip(Viewport.left, Viewport.top, Viewport.width,
                Viewport.height);
        g.setColor(fillColor);
        g.fillRect(x, y, w1, 4);
        g.setColor(0xFF888888);
        // drawRect spans w2 + 1 by 5 pixels and is drawn after the fill, so its top row overwrites
        // the fill's first row.
        g.drawRect(x, y, w2, 4);
    }

    /**
     * Falling streak particles over the viewport. The first call only seeds
     * the particle positions; later calls move them (while snowMoving),
     * draw the background sprite at every other particle and draw a short
     * diagonal line for each particle whose type is not 0.
     */
    private static void drawSnow(Graphics g) {
        Random rng = new Random();
        int i;


            // Positions are kept in world coordinates, with the camera offset added, and converted
            // back when drawn.
            if (!particlesActive) {
                for (i = 0; i < flakeCount; i++) {
                    streakX[i] = (i << 3);
                   flakeY[i] = (rng.nextInt() % 100) * Viewport.height / 100;
                    flakeX[i] = Math.abs(rng.nextInt()) % 100 * Viewport.width / 100 + cameraX;
                   flakeBaseY[i] = Math.abs(rng.nextInt()) % 100 * Viewport.height / 100 + cameraY;
                   // nextInt() % 6 can be negative, so types run from -5 to 5, and only type 0
                   // draws no streak.
                   flakeType[i] = (byte) (rng.nextInt() % 6);
                }
                particlesActive = true;
            } else {
                // Each frame respawns one particle's sprite position; flakeCount must not be 0
                // here, since it is a modulo divisor.
                i = fpsFrames % flakeCount;
                flakeX[i] = Math.abs(rng.nextInt()) % 100 * Viewport.width / 100 + cameraX;
                flakeBaseY[i] = Math.abs(rng.nextInt()) % 100 * Viewport.height / 100 + cameraY;
                g.setColor(0x427B7B);
                if (snowMoving && particleCount <= 1) {
                    particleCount = 20 + (rng.nextInt() % 80);
                }


                for (i = 0; i < flakeCount; i++) {
                    if (snowMoving) {
                        if (flakeType[i] == 0) {
                            flakeY[i] += 45;
                            streakX[i] -= 18;
                        } else {
                            flakeY[i] += 47;
                            streakX[i] -= 18;
                        }
                        // This wraps each value into the viewport band measured from the camera.
                        // Adding height first handles values up to one height below it.
                        flakeY[i] = ((flakeY[i] - cameraY) + Viewport.height) % Viewport.height + cameraY;
                        flakeBaseY[i] = ((flakeBaseY[i] - cameraY) + Viewport.height) % Viewport.height + cameraY;
                        streakX[i] = ((streakX[i] - cameraX) + Viewport.width) % Viewport.width + cameraX;
                        flakeX[i] = ((flakeX[i] - cameraX) + Viewport.width) % Viewport.width + cameraX;
                    }
                    try {

                        if (particleSprite != null && i % 2 == 0) {
                            // Sprites are placed at every other particle, with the frame chosen
                            // from fpsFrames % 3.
                            particleSprite.placeAt(0, fpsFrames % 3, flakeX[i], flakeBaseY[i]);
                            particleSprite.draw(g);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                            if (flakeType[i] != 0) {
                                g.setClip(0, 0, Viewport.width, Viewport.height);
                                // The streak runs 7 pixels left and 13 down from the particle, in
                                // screen coordinates.
                                g.drawLine(streakX[i] - cameraX, flakeY[i] - cameraY, (streakX[i] - cameraX) - 7, (flakeY[i] - cameraY) + 13);
                            }


                }


            }

    }

    /**
     * Pre-generates the wipe geometry.
     * <p>
     * The wipe consists of 8 bands of 20 rows each. For each row two random
     * edges are chosen, offset by the band index and by a parabola that is
     * smallest in the middle row; drawBands() then pushes them outwards.
     * </p>
     */
    private static void buildBands() {
        // The array holds 320 ints: one left/right pair per row, with the bands stored one after
        // another.
        bandEdges = new int[MAX_BANDS * POINTS_PER_BAND * 2];
        for (int i = 0, l = 0; l < MAX_BANDS; l++) {
            for (int j = 0; j < POINTS_PER_BAND; j++) {
                // f = (j - 10)^2 gives 100 at row 0, 0 at row 10 and 81 at row 19, so the middle
                // row reaches furthest out.
                int f = j - 10;
                if (f < 0) {
                    f = -f;
                }
                f = f * f;
                // These are the left and right insets for one row. For example, band 2, row 5
                // gives 25 + 40 + 0..49.
                bandEdges[i++] = f + (POINTS_PER_BAND * l) + Math.abs(random.nextInt() % 50);
                bandEdges[i++] = f + (POINTS_PER_BAND * l) + Math.abs(random.nextInt() % 50);
            }
        }
    }

    /**
     * Draws the first bands of the stage transition effect.
     *
     * @param g        canvas graphics context
     * @param bandNum  number of bands to draw
     * @param animStep animation phase used to scale the lines
     */
    private static void drawBands(Graphics g, int bandNum, int animStep) {
        int n = 0;
        int x1, x2;
        for (int l = 0; l < bandNum; l++) {
            g.setColor(bandColors[l]);
            for (int k = 0; k < POINTS_PER_BAND; k++) {
                x1 = bandEdges[n++] - (animStep * 10);
                // Both edges move outward by animStep * 10, and a row is skipped once they cross.
                // All bands share rows 100..119, so later bands overdraw earlier ones. bandNum
                // must not exceed 8 or the length of bandColors.
                x2 = (176 - bandEdges[n++] + (animStep * 10));
                if (x2 >= x1) {
                    g.drawLine(x1, 100 + k, x2, 100 + k);
                }
            }
        }
    }




    /**
     * Main routine for the stage transition.
     * <p>
     * Depending on {@link #logoTick} the screen is cleared to black and the
     * wipe bands are drawn with a changing spread. Returns {@code false}
     * once the animation is complete.
     * </p>
     *
     * @param g current graphics context
     * @return {@code true} while the transition is in progress
     */
    private static boolean drawStageTransition(Graphics g) {
        // Schedule: at tick 10 the screen is cleared and the bands are built. Ticks 11..14 draw 2,
        // 4, 6 and 8 bands with animStep 14, 10, 6 and 2. Ticks 15..18 draw 2..8 bands with
        // animStep 2..8. Tick 19 only clears, and anything above 19 finishes. Below 10 nothing is
        // drawn, and this method never changes logoTick.
        if (logoTick == 10) {
            fillScreen(g, 0, false);
        }
        if (logoTick == 10) {
            buildBands();
        }
        if (logoTick >= 11 && logoTick <= 19) {
            fillScreen(g, 0, false);
        }
        if (logoTick >= 11 && logoTick <= 14) {
            int bandCount = (logoTick - 10) << 1;
            drawBands(g, bandCount, 2 * (9 - bandCount));
        }
        if (logoTick >= 15 && logoTick <= 18) {
            int bandCount = (logoTick - 14) << 1;
            drawBands(g, bandCount, bandCount);
        }
        if (logoTick > 19) {
            // The edges are dropped once the transition is finished; a new run rebuilds them at
            // tick 10.
            bandEdges = null;
            fillScreen(g, 0, false);
            return false;
        }
        return true;
    }

    /*
===========================================================================
 traceLine
 Sub-step line trace from (x0,y0) to (x1,y1) in fixed point, stepping
 roughly twice per tile and sampling getTileFlags() at each step.

 RETURNS  true  if a sample gave flags > thresh; pass[] then holds the
                point one step before it, in pixels.
          false if the full line was clear; pass[0]=x1, pass[1]=y1.
===========================================================================
*/
    public static final boolean traceLine(int x0, int y0,
                                          int x1, int y1,
                                          int thresh,
                                          int mask,
                                          int[] pass) {
        // scanWidth and scanHeight stay in the statics after the call.
        GameScreen.scanWidth  = x1 - x0;
        GameScreen.scanHeight  = y1 - y0;
        // This gives about two samples per tile along the longer axis, plus one. For example, with
        // tileShift 4, dx 40 and dy 10: max(2, 0) << 1 = 4, so there are 5 steps.
        int steps = Math.max(Math.abs(GameScreen.scanWidth) >> GameScreen.tileShift, Math.abs(GameScreen.scanHeight) >> GameScreen.tileShift) << 1;
        steps++;
        // Coordinates and deltas must stay below 2^19 in magnitude, or the << 12 overflows.
        pass[0]   = x0 << 12;   // fixed-point shift: pixel << 12
        pass[1]   = y0 << 12;
        int sx     = (GameScreen.scanWidth << 12) / steps;
        int sy     = (GameScreen.scanHeight << 12) / steps;
        // The sample runs one step ahead of pass, so pass is the last point before a hit. The
        // start and the first step are never sampled, and the last sample lands on (x1, y1).
        int tx     = pass[0] + sx;
        int ty     = pass[1] + sy;

        for (int j = 0; j < steps - 1; j++) {
            tx += sx;
            ty += sy;
            pass[0] += sx;
            pass[1] += sy;
            if (getTileFlags(tx >> 12,ty >> 12, true, mask) > thresh) {
                pass[0] >>= 12;   // convert back to pixel
                pass[1] >>= 12;
                return true;
            }
        }
        // On a clear path the exact end point is reported, not the truncated fixed-point sum.
        pass[0] = x1;
        pass[1] = y1;
        return false;
    }

    /*
===========================================================================
 pointInBox
 Return true if pixel (x,y) lies inside or on the edge of box [l,t,r,b].
===========================================================================
*/
    public static final boolean pointInBox(short[] coord, int x, int y) {
        // Edges are inclusive: x == coord[2] still counts as inside.
        if (x < coord[0]) return false;  // left
        if (x > coord[2]) return false;  // right
        if (y < coord[1]) return false;  // top
        if (y > coord[3]) return false;  // bot
        return true;
    }

    /*
===========================================================================
 boxesOverlap
 Return true if two axis-aligned boxes [l,t,r,b] overlap.
===========================================================================
*/
    public static final boolean boxesOverlap(short[] a, short[] b) {
        // Touching edges count as overlap, because the tests are strict.
        if (a[2] < b[0]) return false;
        if (a[0] > b[2]) return false;
        if (a[3] < b[1]) return false;
        if (a[1] > b[3]) return false;
        return true;
    }

    /*
===========================================================================
 directionIndex
 Compute a direction index from (dx, dy) using a fixed-point tangent.

 shift  8 gives indices 0..7, any other value gives 0..11.
 A zero vector returns 8.  With dx == 0, dy < 0 returns 0 and dy > 0
 returns shift >> 1.
===========================================================================
*/
    public static final byte directionIndex(int shift, int dx, int dy) {
        // Indices run clockwise from up, with screen y growing down. With shift 8 they are 0 up, 2
        // right, 4 down and 6 left; with shift 12 the same four are 0, 3, 6 and 9.
        if (dx == 0) {
            if (dy == 0) return 8;
            if (dy > 0) return (byte)(shift >> 1);
            return 0;
        }
        if (dy == 0) {
            if (dx > 0) return (byte)(shift >> 2);
            return (byte)((shift >> 1) + (shift >> 2));
        }
        // Fixed-point tangent: |dy/dx| << shift
        int ratio = (Math.abs(dy) << shift) / Math.abs(dx);

        if (shift == 8) {
            if (ratio < 0x6a) {                    // < tan 22.5 degrees
                return dx > 0 ? (byte)2 : (byte)6;
            } else if (ratio < 0x26a) {        // < tan 67.5 degrees
                if (dx > 0) return dy > 0 ? (byte)3 : (byte)1;
                else        return dy < 0 ? (byte)7 : (byte)5;
            } else {
                return dy > 0 ? (byte)4 : (byte)0;
            }
        } else {
            // These limits fit shift 12: 0xfff / 4096 is about 1 (tan 45 degrees) and 0x3bb6 /
            // 4096 is about 3.73 (tan 75 degrees).
            if (ratio < 0x320) {
                return dx > 0 ? (byte)3 : (byte)9;
            } else if (ratio < 0xfff) {
                if (dx > 0) return dy > 0 ? (byte)4 : (byte)2;
                else        return dy < 0 ? (byte)10 : (byte)8;
            } else if (ratio < 0x3bb6) {
                if (dx > 0) return dy > 0 ? (byte)5 : (byte)1;
                else        return dy < 0 ? (byte)11 : (byte)7;
            } else {
                return dy > 0 ? (byte)6 : (byte)0;
            }
        }
    }

    /*
===========================================================================
 hasPositiveMotion
 Return true if (dx, dy), weighted by the signs of direction table entry
 `frame` (Sprite.dirX / Sprite.dirY), has a positive sum.
===========================================================================
*/
    public static final boolean hasPositiveMotion(int frame, int dx, int dy) {
        // Only the sign of each table entry matters, and a 0 entry drops that axis. A zero sum
        // returns false.
        if (Sprite.dirX[frame] < 0) {
            dx = -dx;
        } else if (Sprite.dirX[frame] == 0) {
            dx = 0;
        }
        if (Sprite.dirY[frame] < 0) {
            dy = -dy;
        } else if (Sprite.dirY[frame] == 0) {
            dy = 0;
        }
        return dx + dy > 0;
    }


    // Approximate length of the vector (dx, dy) without a square root.
    public static final int approxDistance(int dx, int dy)
    {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int m  = Math.min(ax, ay);
        // Works out to max + 3/8 * min with shifts instead of a root, so it reads a little high.
        // For dx=30, dy=40, m=30 gives 70 - 15 - 7 + 3 = 51, against an exact length of 50.
        return ax + ay - (m >> 1) - (m >> 2) + (m >> 3);
    }
    
    /**
     * The selector picks the encoding: 0 signed byte, 1 signed short, 2 int, 3 unsigned byte, and
     * any other value an unsigned short.
     */
    public static final int readNumber(DataInputStream in, int encoding) {
        try {
            if (encoding == 0) {
                return in.readByte();
            } else if (encoding == 1) {
                return in.readShort();
            } else if (encoding == 2) {
                return in.readInt();
            } else if (encoding == 3) {
                return in.readUnsignedByte();
            } else {
                return in.readUnsignedShort();
            }
        } catch (Throwable throwable) {
            // Any read failure, including end of stream, goes through rethrow, so callers see it
            // as unchecked.
            throw rethrow(throwable);
        }
    }
    
    /**
     * Reads a length prefix in the given encoding, then that many bytes.
     */
    public static final byte[] readSizedBytes(DataInputStream in, int encoding) {
        return readByteArray(in, readNumber(in, encoding));
    }
    
    public static final byte[] readByteArray (DataInputStream in, int length) {
        try {
            // A negative length throws here and is passed on through rethrow like a read failure.
            byte[] array = new byte[length];
            in.readFully(array);
            return array;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Errors and unchecked exceptions go on as they are; anything else is wrapped unchecked.
    private static RuntimeException rethrow(Throwable throwable) {
        if (throwable instanceof Error) {
            throw (Error)throwable;
        }
        if (throwable instanceof RuntimeException) {
            return (RuntimeException)throwable;
        }
        return new RuntimeException(throwable.toString());
    }
    

    /**
     * Before switching, this nulls the per-layer data at the current activeLayer index, so
     * selecting the layer that is already active also clears its own data.
     */
    public static final void selectLayer(int layer) {
        if (activeLayer >= 0) {
            trackPalettes[activeLayer] = null;
            trackFiles[activeLayer] = null;
            frameOffsets[activeLayer] = null;
            compressedTiles[activeLayer] = null;
            tileAttributes[activeLayer] = null;
            tileFlags[activeLayer] = null;
        }
        activeLayer = (byte)layer;
        minTileX = layerOffsetX[activeLayer];
        maxTileX = minTileX + layerWidths[activeLayer];
        minTileY = layerOffsetY[activeLayer];
        maxTileY = minTileY + layerHeights[activeLayer];
        // Bottom-right scroll limits in pixels. For maxTileX 40, tileShift 4 and Viewport.width
        // 176 this gives 640 - 176 = 464.
        maxCameraX  = (short)((maxTileX << tileShift) - Viewport.width);
        maxCameraY = (short)((maxTileY << tileShift) - Viewport.height);
    }
    
    /**
     * Index must be 0 or 1, since tileRenderers holds two. It uses the first file and first id of
     * that track of the active layer, so selectLayer has to run first.
     */
    public static final void initTrack(int index) {
        tileRenderers[index] = new DataBank();
        tileRenderers[index].load(trackFiles[activeLayer][index][0]);
        tileRenderers[index].setPalette(trackPalettes[activeLayer][index][0]);
        tileRenderers[index].prepare(1);
    }
    
    /**
     * One step per call: loadPercent goes up by one and picks the step. Steps 2, 3, 6, 7 and 10
     * only collect garbage. Step 11 restarts the count at 0.
     */
    public static final void loadProgress(int layer, short startX, short startY)
    {
        try {
            ++loadPercent;
            // The renderers are dropped before the reload so their data can be collected first.
            if (loadPercent == 1) {
                tileRenderers[0] = null;
                tileRenderers[1] = null;
                loadGameData();
                DataBank.release(1);
                DataBank.release(0);
                DataBank.release(0);
                DataBank.release(0);
                DataBank.release(0);
                // activeLayer is still the old layer here because selectLayer only runs at step 4.
                // So clips 16, 5 and 19 are dropped only when leaving layer 0.
                for (int i = 0; i < spriteBanks.length; ++i)
                    if ((spriteBanks[i] != null) && (activeLayer == 0) && ((i == 16) || (i == 5) || (i == 19)))
                    {
                        spriteBanks[i] = null;
                    }
            } else if (loadPercent == 4) {
                // Track 1 is built one call before track 0, the same order advanceLoading uses.
                selectLayer(layer);
                initTrack(1);
            } else if (loadPercent == 5) {
                initTrack(0);
                DataBank.setLevel(1, (levelIndex == 5 ? 50 : 100));
            } else if (loadPercent == 6 || loadPercent == 7) {
            } else {
                if (loadPercent == 8)
                {
                    // place the party at the start point and move the cursor along
                    placePlayer(startX, startY);
                    int idx = 0;
                    Hero member = Hero.leader;
                    // The walk stops at the first hero with no health, so party members behind a
                    // dead one are not placed.
                    while (member != null && member.health > 0)
                    {
                        if (partyParked)
                        {
                            member.setId = 28;
                            member.changeState(0, 0);
                            member.moveState = 9;
                            Hero.controlsActive = false;
                        }
                        else
                        {
                            member.setId = 2;
                            Hero.setPartyState((byte)3);
                            member.changeState(0, 0);
                            member.moveTimer = 0;
                            Hero.controlsActive = true;
                            // The cursor sits ahead of the leader in its facing direction. With
                            // dirX 1 it is 20 + 16 = 36 pixels to the right. The camera is then
                            // centred on it.
                            Hero.cursor.posX = (short)(Hero.leader.posX + (20 + 16 * Sprite.dirX[Hero.leader.direction]));
                            Hero.cursor.posY = (short)(Hero.leader.posY + (30 + 48 * Sprite.dirY[Hero.leader.direction]));
                            cameraX  = (short)(Hero.cursor.posX - Viewport.halfWidth);
                            cameraY  = (short)(Hero.cursor.posY - Viewport.halfHeight);
                            beginMoveTo(Hero.leader.posX, Hero.leader.posY, 1);
                        }
                        if (partyParked)
                        {
                            // Parked heroes are spaced 40 pixels apart along x and updated once.
                            // Active ones are spaced 20 apart and updated 15 times so they settle
                            // into position.
                            member.setPosition((short)(startX + idx * 40), startY);
                            member.think();
                        }
                        else
                        {
                            member.setPosition((short)(startX + idx * 20), startY);
                            for (int i = 0; i < 15; ++i)
                                member.think();
                        }
                        member = member.next;
                        ++idx;
                    }
                    beginMoveTo(startX, startY, 1);
                    updatePathMovement();
                    counters[3] = 0;
                    counters[15] = 0;
                    for (int i = 0; i < 2; ++i)
                        messageTimers[i] = 0;
                }
                else if (loadPercent == 9)
                {
                    for (int i = 0; i < GameScreen.sprites.length; ++i)
                    {
                        if (GameScreen.sprites[i] != null)
                            GameScreen.sprites[i].tickAction();
                    }
                }
                else if (loadPercent == 11)
                {
                    // Resetting to 0 lets the next load start from step 1. The early return skips
                    // the System.gc() below.
                    loadPercent = 0;
                    GameScreen.currentState = 0;
                    GameScreen.needsRedraw = true;
                    messagePosted = false;
                    nextLayer = -1;
                    if (arrivalSprite > -1) {
                        GameScreen.sprites[arrivalSprite].onSignal(1, 0, 0);
                    }
                    return;
                }
            }
            System.gc();
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("s_loadProgress is ").append(loadPercent).toString());
        }
    }
    
    /**
     * Two black bands of height Viewport.height / 20 move toward each other as loadPercent grows.
     */
    public static final void drawLoadingBar(Graphics gfx) {
        gfx.setClip(Viewport.left, 0, Viewport.width, Viewport.height + Viewport.top);
        gfx.setColor(0);
        gfx.fillRect(Viewport.left, 0, Viewport.width, Viewport.top);
        int bandHeight = Viewport.height / 20;
        gfx.fillRect(Viewport.left, Viewport.top + bandHeight * loadPercent, Viewport.width, bandHeight);
        // With height 190 the band height is 9. At loadPercent 1 the bands sit at top + 9
        // and top + 180; by 10 and 11 they have met.
        gfx.fillRect(Viewport.left, Viewport.top + bandHeight * (20 - loadPercent + 1), Viewport.width, bandHeight);
    }
    
    // Loads a level step by step; loadPercent holds the progress and reaches 100 when done.
    public static final void advanceLoading(int id) {
        // Each call runs one stage and sets loadPercent to the next stage's lower bound.
        // Exceptions are swallowed without advancing, so a failing stage runs again on the next
        // call, continuing from wherever the stream was left.
        try {
        if (loadPercent < 1) {
            civiliansLost = 0;
            deathCount = 0;
            logoBank = null;
            DataBank.release(0);
            DataBank.release(0);
            DataBank.release(1);
            DataBank.release(0);
            DataBank.release(0);
            // Row id of startClocks supplies these three values.
            clockHours = startClocks[id][0];
            clockMinutes = startClocks[id][1];
            clockSeconds = startClocks[id][2];
            clockFrames = 0;
            countdownElapsed = 0;
            unloadLevel();
            // Level ids 1, 4, 6 and 10 use the tighter viewport settings. Only id 10 sets
            // bonusMission.
            if (id == 1 || id == 4 || id == 6 || id == 10) {
                GameScreen.sniperMode = true;
                Viewport.cellWidth = 60;
                Viewport.cellHeight = 60;
                Viewport.maxStep = 48;
                Viewport.edgeMargin = 48;
                // difficultyLevel is written only for these ids; other levels keep whatever value
                // it already had.
                GameScreen.difficultyLevel = 1;
                bonusMission = false;
                if (id == 10) {
                    bonusMission = ((true));
                }
            } else {
                GameScreen.sniperMode = false;
                Viewport.cellWidth = 100;
                Viewport.cellHeight = 100;
                Viewport.maxStep = 96;
                Viewport.edgeMargin = 96;
            }
            GameScreen.lockedInput = true;
            GameScreen.bubbleShown = false;
            GameScreen.exitPending   = false;
            GameScreen.steadyAim         = -1;
            GameScreen.arrowOrigin       = null;
            GameScreen.arrowSprite = null;
            cachedImage    = null;
            typedLineId       = -1;
            Viewport.width = 176;
            Viewport.height = 190;
            stripImage = null;
            stripGraphics = null;
            barImage = null;
            barGraphics = null;
            System.gc();
            GameScreen.loadGameData();
            loadPercent = 1;
        }
        else if (loadPercent < 9) {
            loadAudio(-1);
            loadPercent = 9;
        }
        else if (loadPercent < 10) {
            if (GameScreen.sniperMode) {
                // Aggressive levels take the header and layer table from "/ms" and switch to the
                // level file at the next stage. The others read everything from "/l" plus id + 1,
                // so id 0 reads "/l1".
                resourceStream = "/ms".getClass().getResourceAsStream("/ms");
            } else {
                resourceStream = "/l".getClass().getResourceAsStream (new StringBuffer().append("/l").append(id + 1).toString());   
            }
            dataStream  = new DataInputStream(resourceStream);
            loadPercent = 10;
        }
        else if (loadPercent < 12) {
            // These two longs are bit masks. Bit n of imageEntryMask decides whether image or audio
            // entry n is loaded, and spriteEntryMask does the same for the tile entries.
            imageEntryMask      = dataStream.readLong();
            spriteEntryMask      = dataStream.readLong();
            int n             = readNumber(dataStream, 2);
            compressedTiles       = new byte[n][][];
            tileAttributes      = new byte[n][];
            tileFlags      = new byte[n][];
            layerWidths          = new int[n];
            layerHeights          = new int[n];
            layerOffsetX          = new int[n];
            layerOffsetY          = new int[n];
            trackPalettes     = new int[n][2][];
            trackFiles   = new String[n][2][];
            frameOffsets = new short[n][2][];
            // Arrays stay sized for all n layers, but only layer 0 is read; the slots of the other
            // layers stay empty.
            if (inputLock == -1) {
                n = 1;
            }
            for (int i = 0; i < n; i++) {
                layerOffsetX[i] = readNumber(dataStream, 1);
                layerOffsetY[i] = readNumber(dataStream, 1);
                layerWidths[i] = readNumber(dataStream, 1);
                layerHeights[i] = readNumber(dataStream, 1);
                int layerTileSize = readNumber(dataStream, 1);
                readNumber(dataStream, 1);
                GameScreen.tileSize = layerTileSize;
                GameScreen.tileShift = 0;
                // tileSize must be a power of two or this loop does not end. 16 gives tileShift 4.
                // The last layer read sets both values for all layers.
                for (int size = 1; size != GameScreen.tileSize; size <<= 1) {
                    GameScreen.tileShift++;
                }
                compressedTiles[i]  = new byte[2][];
                int tileCount  = layerWidths[i] * layerHeights[i];
                // Plane 1 comes before plane 0 in the file.
                compressedTiles[i][1]      = readByteArray(dataStream, tileCount);
                compressedTiles[i][0]      = readByteArray(dataStream, tileCount);
                // Half a byte per tile, rounded up: a 5 by 3 layer has 15 tiles and needs 8 bytes.
                tileAttributes[i]      = readByteArray(dataStream, (tileCount >> 1) + tileCount % 2);
                readNumber(dataStream, 0);
                tileFlags[i] = readByteArray(dataStream, tileCount);
                // mapWidth and mapHeight only grow here, tracking the furthest right and bottom edges
                // over all layers.
                if (GameScreen.mapWidth < (layerOffsetX[i] + layerWidths[i])) {
                    GameScreen.mapWidth = layerOffsetX[i] + layerWidths[i];
                }
                if (GameScreen.mapHeight < (layerOffsetY[i] + layerHeights[i])) {
                    GameScreen.mapHeight = (layerOffsetY[i] + layerHeights[i]);
                }
                readNumber(dataStream, 0);
                boolean hasFrameTables = (readNumber(dataStream, 0) == 1);
                if (hasFrameTables) {
                    // Track 1 is stored before track 0.
                    for (int track = 1; track >= 0; --track) {
                        int fileCount = (readNumber(dataStream, 0));
                        trackPalettes[i][track] = new int[fileCount];
                        trackFiles[i][track] = new String[fileCount];
                        for (int file = 0; file < fileCount; ++file) {
                            trackPalettes[i][track][file] = readNumber(dataStream, 0);
                            trackFiles[i][track][file] = new StringBuffer().append("/").append(dataStream.readUTF()).append(".gli").toString();
                        }
                        // The stored size is in bytes; halving it gives the count of shorts, so 12
                        // gives 6.
                        int offsetCount  = (readNumber(dataStream, 1) >> 1);
                        frameOffsets[i][track] = new short[offsetCount];
                        for (int offset = 0; offset < offsetCount; ++offset) {
                            frameOffsets[i][track][offset] = dataStream.readShort();
                        }
                    }
                }
                else {
                    // Without frame tables each track has one file with id 0, and frameOffsets
                    // stays null.
                    for (int track = 1; track >= 0; --track) {
                        trackPalettes[i][track] = new int[1];
                        trackPalettes[i][track][0] = 0;
                        trackFiles[i][track] = new String[1];
                        trackFiles[i][track][0] = new StringBuffer().append("/").append(dataStream.readUTF()).append(".gli").toString();
                    }
                }
            }
            System.gc();
            loadPercent = 12;
        }
        else if (loadPercent < 15) {
            if (GameScreen.sniperMode) {
                dataStream.close();
                dataStream = null;
                resourceStream = "/l".getClass().getResourceAsStream(new StringBuffer().append("/l").append(id + 1).toString());
                dataStream  = new DataInputStream(resourceStream);
            }
            Runtime.getRuntime().freeMemory();
            int n        = readNumber(dataStream, 1);
            GameScreen.sprites       = new Sprite[n];
            for (int spriteIndex = 0; spriteIndex < n; ++spriteIndex) {
                int recordSize  = readNumber(dataStream, 3);
                GameScreen.sprites[spriteIndex] = readSprite(spriteIndex, dataStream, recordSize);
                // If several sprites have kind 77, the last one read becomes particleSprite.
                if (GameScreen.sprites[spriteIndex].kind == 77) {
                    GameScreen.particleSprite = GameScreen.sprites[spriteIndex];
                }
            }
            System.gc();
            n             = readNumber(dataStream, 1);
            GameScreen.boxData      = new short[n][4];
            GameScreen.regionEdgeCounts       = new byte[n];
            GameScreen.regionEdges      = new byte[n][];
            for (int region = 0; region < n; ++region) {
                int edgeCount  = readNumber(dataStream, 3);
                GameScreen.regionEdges[region] = new byte[edgeCount];
                GameScreen.boxData[region][0] = (short)readNumber(dataStream, 1);
                GameScreen.boxData[region][1] = (short)readNumber(dataStream, 1);
                GameScreen.boxData[region][2] = (short)readNumber(dataStream, 1);
                GameScreen.boxData[region][3] = (short)readNumber(dataStream, 1);
            }
            n        = readNumber(dataStream, 1);
            GameScreen.edgeX       = new short[n];
            GameScreen.edgeY        = new short[n];
            GameScreen.edgeRegionA        = new byte[n];
            GameScreen.edgeRegionB       = new byte[n];
            for (int edge = 0; edge < n; ++edge) {
                readNumber(dataStream, 3);
                GameScreen.edgeX[edge] = (short)readNumber(dataStream, 1);
                GameScreen.edgeY[edge] = (short)readNumber(dataStream, 1);
                GameScreen.edgeRegionA[edge] = (byte)readNumber(dataStream, 3);
                GameScreen.edgeRegionB[edge] = (byte)readNumber(dataStream, 3);
            }
            // The counter is a byte, so this loop only ends when n is at most 127. Each entry edge
            // is listed under both of its regionEdges groups.
            for (byte edge = 0; edge < n; ++edge) {
                // An index out of range or a full group skips the rest of that entry instead of
                // failing the stage.
                try {
                    byte regionA = GameScreen.edgeRegionA[edge];
                    GameScreen.regionEdges[regionA][GameScreen.regionEdgeCounts[regionA]] = edge;
                    GameScreen.regionEdgeCounts[regionA]++;
                    byte regionB = GameScreen.edgeRegionB[edge];
                    GameScreen.regionEdges[regionB][GameScreen.regionEdgeCounts[regionB]] = edge;
                    GameScreen.regionEdgeCounts[regionB]++;
                } catch (Exception exx) {
                }
            }
            loadPercent = 15;
        }
        else if (loadPercent < 20) {
            readNumber(dataStream, 1);
            int count  = (readNumber(dataStream, 1));
            GameScreen.waypointPaths      = new byte[count][];
            for (int path = 0; path < count; ++path) {
                GameScreen.waypointPaths[path] = readSizedBytes(dataStream, 1);
            }
            GameScreen.actorParams      = readSizedBytes(dataStream, 1);
            count            = readNumber(dataStream, 3);
            GameScreen.cutsceneScripts     = new short[count][][];
            for (int script = 0; script < count; ++script) {
                int pathCount  = readNumber(dataStream, 3);
                GameScreen.cutsceneScripts[script] = new short[pathCount][];
                for (int path = 0; path < pathCount; ++path) {
                    int pointCount  = readNumber(dataStream, 3) >> 1;
                    GameScreen.cutsceneScripts[script][path] = new short[pointCount];
                    for (int point = 0; point < pointCount; ++point) {
                        GameScreen.cutsceneScripts[script][path][point] = dataStream.readShort();
                    }
                }
            }
            GameScreen.loadTable(dataStream, false);
            dataStream.close();
            dataStream = null;
            resourceStream = null;
            loadPercent = 25;
        }
        else if (loadPercent < 30) {
            // selectLayer first clears the slot at the old activeLayer index of the freshly loaded
            // arrays, so this stage expects activeLayer to be -1.
            selectLayer(0);
            initTrack(0);
            loadPercent = 30;
        }
        else if (loadPercent < 35) {
            initTrack(1);
            DataBank.setLevel(1, levelIndex == 5 ? 50 : 100);
            loadPercent = 35;
        }
        else if (loadPercent < 36) {
            loadPercent = 36;
        }
        else if (loadPercent < 41) {
            resourceStream = "/i".getClass().getResourceAsStream("/i");
            dataStream = new DataInputStream(resourceStream);
            loadPercent = 41;
        }
        else if (loadPercent < 45)
        {
            // Four idle calls, from 41 to 45, before the count is read.
            ++loadPercent;
        }
        else if (loadPercent < 46) {
            int n = readNumber(dataStream, 1);
            GameScreen.spriteImages = new Image[n];
            GameScreen.spriteBanks = new DataBank[n];
            loadEntryCount = 0;
            loadPercent = 46;
        }
        else if (loadPercent < 70) {
            // Progress runs from 46 to 70 over the entries and the end marker. With 47 entries, 24
            // loads give 58. Only the call that reads the end marker reaches 70, so the buffers
            // and volume levels below, set when an entry returns false, are always made.
            loadPercent = 46 + 24 * (++loadEntryCount) / (GameScreen.spriteImages.length + 1);
            if (!loadImageEntry(imageEntryMask, dataStream, true)) {
                dataStream.close();
                dataStream = null;
                resourceStream = null;
                System.gc();
                loadEntryCount       = 0;
                loadPercent     = 70;
                stripImage  = Image.createImage(176, 15);
                stripGraphics = stripImage.getGraphics();
                barImage  = Image.createImage(89, 13);
                barGraphics = barImage.getGraphics();
                DataBank.setLevel(0, levelIndex == 5 ? 45 : 90);
                DataBank.setLevel(0, levelIndex == 5 ? 45 : 90);
                DataBank.setLevel(0, levelIndex == 5 ? 45 : 90);
                DataBank.setLevel(0, (!GameScreen.sniperMode) ? 90 : 120);
            }
        }
        else if (loadPercent < 71) {
            resourceStream = "/b".getClass().getResourceAsStream("/b");
            dataStream = new DataInputStream(resourceStream);
            int n = readNumber(dataStream, 1);
            Sprite.imageIds = new int[n];
            Sprite.regionData = new byte[n][];
            Sprite.frameOffsets = new byte[n][];
            Sprite.frameIndices = new byte[n][];
            Sprite.animOffsets = new short[n][];
            Sprite.frameStarts = new short[n][];
            loadEntryCount      = 0;
            loadPercent = 71;
        }
        else if (loadPercent < 95) {
            ++loadEntryCount;
            // Same progress scheme over 71 to 95, using the count of Sprite tables.
            loadPercent = 71 + 24 * loadEntryCount / (Sprite.imageIds.length + 1);
            if (!loadSpriteSetEntry(spriteEntryMask, dataStream, false)) {
                loadEntryCount     = 0;
                loadPercent = 95;
            }
        }
        else if (loadPercent < 96) {
            GameScreen.spriteTable    = new Sprite[3];
            int n       = readNumber(dataStream, 1);
            for (int templateIndex = 0; templateIndex < n; ++templateIndex) {
                System.gc();
                int recordSize  = readNumber(dataStream, 3);
                Sprite sprite = readSprite(-1, dataStream, recordSize);
                short kind = sprite.kind;
                if (kind == 13) {
                    GameScreen.bgSprite = sprite;
                } else if (kind == 15) {
                    Hero.cursor = sprite;
                } else if (kind == 8) {
                    GameScreen.heroBodySprite = sprite;
                } else if (kind == 23) {
                    GameScreen.focusActor = sprite;
                } else if (kind == 18) {
                    GameScreen.iconSprite = sprite;
                } else if (kind == 14) {
                    short index = sprite.params[1];
                    // params[1] picks the slot; values of 3 or more are dropped. A negative value
                    // throws and fails the whole stage.
                    if (index < 3) {
                        GameScreen.spriteTable[index] = sprite;
                    }
                } else if (kind == 24) {
                    GameScreen.menuSprite = sprite;
                } else if (kind == 4) {
                    GameScreen.defaultSprite = sprite;
                } else if (kind == 31) {
                    GameScreen.overlaySprite = sprite;
                }
            }
            if (dataStream != null) {
                dataStream.close();
            }
            dataStream = null;
            resourceStream = null;
            loadPercent = 96;
        }
        else {
            loadLevel();
            GameScreen.saveGame(-1);
            loadPercent = 100;

            // In sniper levels everyone behind the leader is parked, up to the first hero with
            // no health.
            if (GameScreen.sniperMode)
            {
                for (Hero next = Hero.leader.next; next != null && next.health > 0; next = next.next)
                {
                    next.setId = 28;
                    next.changeState(0, 0);
                    next.moveState = 9;
                }
            }
        }
        } catch (Exception ec) {

        }
        System.gc();
    }
    
    /**
     * Reads one entry and returns false at the list end marker 255, at an index above the mask in
     * image mode, or on any exception. Callers treat false as the end of the list.
     */
    public static final boolean loadImageEntry(long mask, DataInputStream in, boolean stopAboveMask) {
        try {
            System.gc();
            int entry;
            if ((entry  = readNumber(in, 3)) == 255) {
                return false;
            }
            int format = readNumber(in, 3);
            // Stored payload length, used only to skip the entry when its mask bit is clear.
            int payloadLength   = readNumber(in, 4);
            // Java uses only the low 6 bits of a long shift count, so indexes 64 and above test
            // the same bits as index minus 64.
            if (stopAboveMask && 1L << entry > mask) {
                return false;
            }
            if ((1L << entry & mask) != 0L) {
                if (format == 1) {
                    GameScreen.spriteBanks[entry] = new DataBank();
                    GameScreen.spriteBanks[entry].load(in);
                    if (entry <= 3) {
                        GameScreen.spriteBanks[entry].prepare((entry == 1 || entry == 3) ? 0 : 0);
                    } else {
                        GameScreen.spriteBanks[entry].prepare((entry == 8 || entry == 6) ? 0 : (entry == 10 || entry == 4)  ? 0 : (entry == 29 || entry == 27) ? ((!GameScreen.sniperMode) ? 0 : 0) : (entry == 23 || entry == 17 || entry == 26 || entry == 21 || entry == 25 || entry == 9 || entry == 16 || entry == 5 || entry == 7 || entry == 20) ? 0 : 0);
                    }
                    // These clips are still read so the stream stays aligned, then dropped in
                    // sniper levels.
                    if (GameScreen.sniperMode && entry <= 3) {
                        GameScreen.spriteBanks[entry] = null;
                    }
                } else {
                    // Palette image: width, height, a palette of ARGB ints, then one palette index
                    // byte per pixel.
                    if (format == 5) {
                        int width = readNumber(in, 4);
                        int height = readNumber(in, 4);
                        int paletteSize = readNumber(in, 3);
                        int[] palette                     = new int[paletteSize];
                        for (int i = 0; i < paletteSize; ++i) {
                            palette[i] = readNumber(in, 2);
                        }
                        int pixelCount               = width  * height;
                        byte[] indexes        = readByteArray(in, pixelCount);
                        int[] argb = new int[pixelCount];
                        for (int j = 0; j < pixelCount; ++j) {
                            // Index bytes are read unsigned, so a palette may hold up to 256 colours.
                            argb[j]  = palette[indexes[j] & 0xff];
                        }
                        GameScreen.spriteImages[entry] = Image.createRGBImage(argb, width, height, true);
                    }
                    else {
                        byte[] pngData  = new byte[payloadLength];
                        in.readFully(pngData);
                        GameScreen.spriteImages[entry] = Image.createImage(pngData, 0, pngData.length);
                    }
                }
            } else {
                // A clear mask bit skips the payload and leaves both slots for this index empty.
                in.skipBytes(payloadLength);
                GameScreen.spriteBanks[entry] = null;
                GameScreen.spriteImages[entry] = null;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    

    static final int FILL_STRIP = 6;

    public static final int NONE = -1;

	/**
	 * Reads one bank entry into the Sprite tables at the entry's id. mask is a bitmask of ids
	 * to keep; other entries are skipped and their slots cleared. Returns false at the 255 end
	 * marker, on any read error, or when stopAboveMask is set and the id's bit exceeds the whole
	 * mask (mask 6 with id 3 gives 8 > 6).
	 */
	public static final boolean loadSpriteSetEntry(long mask, DataInputStream in, boolean stopAboveMask)
	{
		try
		{
			int setIndex;
			if ((setIndex = readNumber(in, 3)) == 255) {
				return false;
			}
			int payloadLength = readNumber(in, 4);
			// Ids must stay below 64, because a long shift uses only the low six bits of its
			// distance.
			long bit = 1L << setIndex;
			if ((stopAboveMask) && (bit > mask)) {
				return false;
			}
			if ((bit & mask) != 0L)
			{
				Sprite.imageIds[setIndex] = readNumber(in, 1);
				int regionCount = readNumber(in, 4);
				// Region data is kept only while this bank's spriteBanks slot is empty; otherwise
				// its bytes are skipped.
				if (spriteBanks[Sprite.imageIds[setIndex]] == null) {
					Sprite.regionData[setIndex] = readByteArray(in, regionCount << 2);
				} else {
					Sprite.regionData[setIndex] = null;
					in.skipBytes(regionCount << 2);
				}
				int frames = readNumber(in, 4);
				Sprite.frameStarts[setIndex] = new short[frames + 1];
				int frameBytes = 0;
				// Running byte offsets, with entry 0 at 0 and sizes read in 4-byte units. Example:
				// sizes 2 and 3 give 0, 8, 20, and 20 bytes of frame data are read. Totals above
				// 32767 do not fit the shorts.
				for (int frame = 1; frame <= frames; frame++)
				{
					frameBytes += (readNumber(in, 3) << 2);
					Sprite.frameStarts[setIndex][frame] = ((short)frameBytes);
				}
				Sprite.frameOffsets[setIndex] = readByteArray(in, frameBytes);
				System.gc();
				int anims = readNumber(in, 4);
				Sprite.animOffsets[setIndex] = new short[anims + 1];
				int animBytes = 0;
				// The same running sums for animations, counted in plain bytes.
				for (int anim = 1; anim <= anims; anim++)
				{
					animBytes += readNumber(in, 3);
					Sprite.animOffsets[setIndex][anim] = ((short)animBytes);
				}
				Sprite.frameIndices[setIndex] = readByteArray(in, animBytes);
			}
			else
			{
				in.skipBytes(payloadLength);
				Sprite.regionData[setIndex] = null;
				Sprite.frameStarts[setIndex] = null;
				Sprite.frameOffsets[setIndex] = null;
				Sprite.animOffsets[setIndex] = null;
				Sprite.frameIndices[setIndex] = null;
			}
			return true;
		}
		catch (Exception localException) {}
		return false;
	}

    /**
     * Builds one sprite from a record of bytesLeft bytes. Fields not flagged in fieldMask come from
     * spriteTemplates[row], laid out as flags, setId, anim, four hitBox values, then params. The bytes
     * left after the fixed fields are read as two-byte parameter overrides.
     */
    public static final Sprite readSprite(int id, DataInputStream in, int bytesLeft)
    {
        Sprite sprite;
        int row = readNumber(in, 3);
        int fieldMask = readNumber(in, 3);
        // The counter charges one byte per width-3 read and two per width-1 read, so it must match
        // the record layout or the override count is off.
        bytesLeft -= 2;
        short spriteFlags;
        // Any bit from 7 up selects explicit flags. Bit 6 selects an explicit anim and bit 5 an
        // explicit hitBox.
        if ((fieldMask & 0xFFFFFF80) != 0)
        {
            spriteFlags = (short)readNumber(in, 1);
            bytesLeft -= 2;
        }
        else
        {
            spriteFlags = spriteTemplates[row][0];
        }
        // Bit 0x1000 is tested first, so a sprite with both bits becomes a Hero.
        if ((spriteFlags & 0x1000) != 0) {
            sprite = new Hero();
        } else if ((spriteFlags & 0x100) != 0) {
            sprite = new Enemy();
        } else {
            sprite = new Sprite();
        }
        sprite.spriteId = ((short)id);
        sprite.flags = (spriteFlags & 0xFFFF);
        sprite.setId = ((byte)spriteTemplates[row][1]);
        if ((fieldMask & 0x40) != 0)
        {
            sprite.anim = ((byte)readNumber(in, 3));
            bytesLeft--;
        }
        else
        {
            sprite.anim = ((byte)spriteTemplates[row][2]);
        }
        sprite.hitBox = new short[4];
        if ((fieldMask & 0x20) != 0)
        {
            sprite.hitBox[0] = ((short)readNumber(in, 1));
            sprite.hitBox[1] = ((short)readNumber(in, 1));
            sprite.hitBox[2] = ((short)readNumber(in, 1));
            sprite.hitBox[3] = ((short)readNumber(in, 1));
            bytesLeft -= 8;
        }
        else
        {
            sprite.hitBox[0] = spriteTemplates[row][3];
            sprite.hitBox[1] = spriteTemplates[row][4];
            sprite.hitBox[2] = spriteTemplates[row][5];
            sprite.hitBox[3] = spriteTemplates[row][6];
        }
        sprite.posX = ((short)readNumber(in, 1));
        sprite.posY = ((short)readNumber(in, 1));
        bytesLeft -= 4;

        int count = spriteTemplates[row].length - 7;
        sprite.params = new short[count];
        System.arraycopy(spriteTemplates[row], 7, sprite.params, 0, count);
        count = bytesLeft >> 1;
        // Each override packs the parameter index in bits 11-14, the value in bits 0-10 and the sign in bit 15
        for (int n = 0; n < count; n++)
        {
            // Example: 0x8805 sets params[1] to -5. The index can reach 15, so params must be long
            // enough for every index the data uses. Values run from -2047 to 2047.
            int override = (short)readNumber(in, 1);
            int paramIndex = (override & 0x7800) >> 11;
            sprite.params[paramIndex] = ((short)((override & 0x7FF) >> 0));
            if ((override & 0xFFFF8000) != 0) {
                sprite.params[paramIndex] = ((short)-sprite.params[paramIndex]);
            }
        }
        // kind is read after the overrides, so an override of index 0 changes it. The row must
        // hold at least one parameter.
        sprite.kind = sprite.params[0];

        return sprite;
    }


    /**
     * Draws one part of the top strip, chosen by part, and nothing at all while sniperMode is
     * set. Every path that leaves through break also redraws item 7 and sets counters[7]. Case 6
     * and an unchanged case 5 or 8 return before that.
     */
    public static final void paintStrip(int part, int slot, int value)
    {
        if (sniperMode) {
            return;
        }
        switch (part)
        {
            case 0:
                stripGraphics.setColor(9290478);
                stripGraphics.drawLine(0, 0, 176, 0);
                stripGraphics.setColor(3431020);
                stripGraphics.fillRect(0, 1, 176, 14);
                menuSprite.placeAt(5, 0, 62, 16);
                menuSprite.drawSprite(stripGraphics,true);
                menuSprite.placeAt(4, 0, 77, 16);
                menuSprite.drawSprite(stripGraphics,true);

                menuSprite.placeAt(6, 0, 37, 16);
                menuSprite.drawSprite(stripGraphics,true);
                menuSprite.placeAt(4, 0, 52, 16);
                menuSprite.drawSprite(stripGraphics,true);
                break;

            case 2:
                if (activeHint == null)
                {
                    if (difficulty == 4)
                    {
                        // The shown value is capped at 8 when difficulty is 4 and at 2 when it is
                        // 1.
                        if (value > 8) {
                            value = 8;
                        }
                    }
                    else {
                        if (difficulty == 1) {
                            if (value > 2) {
                                value = 2;
                            }
                        }
                    }
                    if (slot == 0)
                        menuSprite.placeAt(4, value, 77, 16);
                    else {
                        menuSprite.placeAt(4, value, 52, 16);
                    }
                    menuSprite.drawSprite(stripGraphics,true);
                }
                break;

            case 3:
                if (activeHint == null)
                {
                    if (value > 0)
                    {
                        // Health picks one of four icons: above 180, above 132, above 66, or the
                        // lowest. Slots sit 20 pixels apart from x 97. A slot with no health gets
                        // icon 3 unless its index is negative.
                        if (value > 180)
                            menuSprite.placeAt(1, 0, 97 + slot * 20, 16);
                        else if (value > 132)
                            menuSprite.placeAt(40, 0, 97 + slot * 20, 16);
                        else if (value > 66)
                            menuSprite.placeAt(41, 0, 97 + slot * 20, 16);
                        else {
                            menuSprite.placeAt(42, 0, 97 + slot * 20, 16);
                        }

                        menuSprite.drawSprite(stripGraphics,true);

                    }
                    else if (slot > -1)
                    {
                        menuSprite.placeAt(3, 0, 97 + slot * 20, 16);
                        menuSprite.drawSprite(stripGraphics,true);
                    }
                }
                break;

            case 5:
                // Redraws only when the value changes; otherwise it returns and skips item 7.
                if (value != lastStripText)
                {
                    lastStripText = value;
                    // This clears the strip and leaves the clip on the top 15 rows for the drawing
                    // below.
                    paintStrip(FILL_STRIP, 0, 0);
                    stripGraphics.setColor(0xFF67819A);
                    stripGraphics.drawLine(0, 1, 176, 1);
                    drawText(stripGraphics, value, Viewport.halfWidth, 2, Graphics.TOP | Graphics.HCENTER, 0, 1);
                    break;
                }
                return;

            case 6:
                stripGraphics.setClip(0, 0, 176, 15);
                stripGraphics.setColor(value);
                stripGraphics.fillRect(0, 0, 176, 15);
                return;

            case 7:
                // -2 forces the next case 5 or 8 to redraw, as long as no caller passes -2.
                lastStripText = -2;

                paintStrip(0, 0, 0);
                paintStrip(9, 0, 0);

                paintStrip(2, 0, Hero.grenadeCounts[0]);
                paintStrip(2, 1, Hero.grenadeCounts[1]);
                slot = Hero.nextSlot;
                while (--slot >= 0)
                {
                    // Bit 11 is cleared from the slot entry to get the sprite index.
                    Hero hero = (Hero)sprites[(Hero.slotSpriteIds[slot] & 0xFFFFF7FF)];
                    paintStrip(3, hero.partySlot, hero.health);
                }
                break;


            case 8:
                if (value != lastStripText)
                {

                    paintStrip(FILL_STRIP, 0, 0);
                    stripGraphics.setColor(0xFF67819A);
                    stripGraphics.drawLine(0, 1, 176, 1);
                    lastStripText = value;
                    drawText(stripGraphics, value, Viewport.halfWidth, 2, Graphics.TOP | Graphics.HCENTER, 0, 1);
                    break;
                }
                return;

            case 9:
                if (Hero.controlMode == 0) {
                    menuSprite.placeAt(37, 0, 1, 16);
                } else if (Hero.controlMode == 8) {
                    menuSprite.placeAt(38, 0, 1, 16);
                }
                else if (Hero.controlMode == 1) {
                    menuSprite.placeAt(39, 0, 1, 16);
                }
                menuSprite.drawSprite(stripGraphics,true);
            // Case 9 falls through to here and then to the common item-7 redraw.
            default:
                break;
        }
        menuSprite.placeAt(7, 0, 12, 15);
        menuSprite.drawSprite(stripGraphics,true);
        counters[7] = 1;
    }



	/**
	 * Queues a message on the given channel; channel 1 also changes state and plays a matching sound.
	 * 
	 * @param textId Text id of the message.
	 * @param channel Message channel.
	 * @param extraTime Extra duration added to the base of 20.
	 */
	public static final void queueMessage(int textId, byte channel, int extraTime)
	{
		if (!frozen)
		{
			if (channel == 1) {
                // On channel 1, a new effect is ignored while counters[4] is set and the channel
                // timer still runs.
                if (counters[4] > 0) {
                    if (messageTimers[channel] > 0)
                        return;
                }
                counters[4] = 1;
                setGameState((byte) 2, 20 + extraTime);
				int soundId = NONE;
				// Ids without a case keep NONE, which playAudio ignores.
				switch( textId )
				{
                    case 60:
					case 81:
						soundId = 12;
						break;
                    case 61:
                    case 78:
						soundId = 11;
						break;
                    case 62:
                    case 63:
						// A grab is flagged only for a kind-7 target with negative holdTime; the
						// sound plays either way.
						if (Hero.target != null)
						if (Hero.target.kind == 7)
							if(Hero.holdTime < 0)
						{
                                Hero.grabPending = true;
                        }
						soundId = 10;
						break;
                    case 64:
						soundId = 14;
						break;
                    case 67:
                    case 68:
                    case 69:
						soundId = 13;
						break;
				}
				playAudio(soundId);
			}
			else
			{
                // Other channels are blocked only while messagePosted is set and the channel has time left.
                if ((messagePosted) && (messageTimers[channel] > 0)) {
					return;
				}
                messagePosted = true;
            }
			// The timer is a byte, so 20 + extraTime must stay at most 127. A larger value turns
			// negative, and the > 0 checks then treat the channel as idle.
			messageTimers[channel] = (byte)(20 + extraTime);
			messageIds[channel] = ((short)textId);
		}
	}

	/**
	 * A negative argument loads resource /s: a count byte, then that many sized entries. The first
	 * 9 become realized WAV players in slots 0-8 and the rest are kept as MIDI bytes, so the count
	 * must be at least 9. An argument of 9 or more builds a MIDI player for that entry in slot 9.
	 * Errors are swallowed, keeping whatever was already loaded.
	 */
	public static final void loadAudio(int track)
	{
		DataInputStream in = null;
		try
		{
			if (track > -1)
			{
				System.gc();
				ByteArrayInputStream midiStream = new ByteArrayInputStream(midiData[(track - 9)]);
				// A previous player 9 is not closed here; playAudio stops it first.
				audioPlayers[9] = Manager.createPlayer(midiStream, "audio/midi");
				audioPlayers[9].realize();
				// The listener lets playerUpdate clear currentMidiSlot when the track ends or
				// stops.
				audioPlayers[9].addPlayerListener(GloftR6VS.screen);
			}
			else
			{
				in = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
				int count = in.readUnsignedByte();
				audioPlayers = new Player[10];
				midiData = new byte[count - 9][];
				for (int entry = 0; entry < count; entry++)
				{
					int size = readNumber(in, 1);
					if (entry < 9)
					{
						byte[] wavData = new byte[size];
						in.readFully(wavData);
						ByteArrayInputStream wavStream = new ByteArrayInputStream(wavData);
						audioPlayers[entry] = Manager.createPlayer(wavStream, "audio/x-wav");
						audioPlayers[entry].realize();
					}
					else
					{
						midiData[(entry - 9)] = new byte[size];
						in.readFully(midiData[(entry - 9)]);
					}
					System.gc();
				}
				in.close();
			}
		}
		catch (Exception localException)
		{
			// A read or a player that failed above skipped the close.
			if (in != null)
				try
				{
					in.close();
				}
				catch (Exception e) {}
		}
		System.gc();
	}

	/**
	 * Audio needs loadAudio(-1) again after this before anything plays.
	 */
	public static final void releaseAudio()
	{
		if (audioPlayers != null)
		{
			stopAudio(currentSfxSlot);
			stopAudio(9);
			for (int i = 0; i < audioPlayers.length; i++)
			{
				if (null != audioPlayers[i]) {
					audioPlayers[i].close();
				}
				audioPlayers[i] = null;
			}
			audioPlayers = null;
			midiData = null;
			System.gc();
		}
	}

	/**
	 * Nothing plays unless soundOn is set, and negative ids are ignored. Errors, including a
	 * bank not yet loaded, are swallowed.
	 */
	public static final void playAudio(int id)
	{
		try
		{
			if (!soundOn) {
				return;
			}
			if (id < 0) {
				return;
			}
			// The track is reloaded when none is loaded, a higher slot is
			// asked for, or a lower one is asked for while the current track is not playing.
			// Asking for the current slot again does nothing.
			if (id >= 9)
			{
				// Slots from 9 on are MIDI tracks loaded on demand into player 9
				if (audioPlayers[9] == null || id > currentMidiSlot
						|| id < currentMidiSlot && audioPlayers[9].getState() != Player.STARTED)
				{
					stopAudio(9);
					loadAudio(id);
					audioPlayers[9].start();
					currentMidiSlot = id;
					return;
				}
			}
			else if (id > currentSfxSlot
					|| id <= currentSfxSlot && audioPlayers[currentSfxSlot].getState() != Player.STARTED)
			{
				// A higher sound slot always cuts in, but an equal or lower one waits until the
				// current sound stops. With no current sound (-1) the first test is true, so index
				// -1 is never read.
				stopAudio(currentSfxSlot);
				audioPlayers[id].start();
				currentSfxSlot = id;
			}
		}
		catch (Exception localException) {}
	}

	public final void playerUpdate(Player player, String event, Object eventData)
	{
		try
		{
			// An end or stop marks no track current, so the next request reloads it.
			if ((event == PlayerListener.END_OF_MEDIA) || (event == PlayerListener.STOPPED)) {
				currentMidiSlot = -1;
			}
		}
		catch (Exception localException) {}
	}

	public static final void stopAudio(int slot)
	{
		try
		{
			if (slot < 0) {
				return;
			}
			if (audioPlayers == null) {
				return;
			}
			if (audioPlayers[slot] == null) {
				return;
			}
			// The MIDI player is closed and dropped, so the next play rebuilds it. Sound players
			// are only deallocated and stay in their slots for reuse.
			if (slot == 9)
			{
				try
				{
					if (audioPlayers[slot].getState() == Player.STARTED) {
						audioPlayers[slot].stop();
					}
				}
				catch (MediaException localMediaException) {}
				audioPlayers[slot].close();
				audioPlayers[slot] = null;
				currentMidiSlot = -1;
				System.gc();
			}
			else
			{
				audioPlayers[slot].deallocate();
				currentSfxSlot = -1;
			}
		}
		catch (Exception localException) {}
	}
	
	public static final void paintScroll(Graphics g)
	{
		// Java division truncates toward zero, so a negative camera needs one step down to reach
		// the floor. With tileSize 16, cameraX -5 gives 0, which is corrected to -1.
		int startX = cameraX / tileSize;
		if ((cameraX < 0) && (cameraX % tileSize != 0)) {
			startX--;
		}
		int endX = startX + Viewport.width / tileSize;
		
		int startY = cameraY / tileSize;
		if ((cameraY < 0) && (cameraY % tileSize != 0)) {
			startY--;
		}
		int endY = startY + (Viewport.height / tileSize + 1);
		

        if (needsRedraw) {
            needsRedraw = false;
			paintTiles(tileBufferGraphics, startX, startY, endX, endY);
            cachedLeft = startX;
            cachedTop = startY;
            cachedRight = endX;
            cachedBottom = endY;
		}
		

        // Only the columns that scrolled into view are painted, then the cached range moves. The
        // row pass below uses the new column range, so a diagonal scroll leaves no gap.
        if (cachedLeft != startX) {
            if (cachedLeft < startX) {
				int x1 = cachedRight + 1;
				int x2 = endX;
                paintTiles(tileBufferGraphics, x1, startY, x2, endY);
                cachedLeft = startX;
                cachedRight = endX;
			}
			else {
				int x1 = startX;
                int x2 = cachedLeft - 1;
                paintTiles(tileBufferGraphics, x1, startY, x2, endY);
                cachedLeft = startX;
                cachedRight = endX;
			}
		}
		

        if (cachedTop != startY) {
            if (cachedTop < startY) {
				int y1 = cachedBottom + 1;
				int y2 = endY;
                paintTiles(tileBufferGraphics, startX, y1, endX, y2);
                cachedTop = startY;
                cachedBottom = endY;
			}
			else {
				int y1 = startY;
                int y2 = cachedTop - 1;
                paintTiles(tileBufferGraphics, startX, y1, endX, y2);
                cachedTop = startY;
                cachedBottom = endY;
			}
		}
		

        // Adding the buffer size before % keeps the position non-negative for cameras down to
        // minus one buffer size. A far edge smaller than the near edge means the view wraps, and
        // it is blitted in two or four pieces. Example: bufferWidth 192, cameraX 180 and width 176
        // give bufX 180 and bufX2 164.
        int bufX = (cameraX + bufferWidth) % bufferWidth;
        int bufY = (cameraY + bufferHeight) % bufferHeight;
        int bufX2 = (cameraX + Viewport.width) % bufferWidth;
        int bufY2 = (cameraY + Viewport.height) % bufferHeight;
		if (bufX2 > bufX) {
			if (bufY2 > bufY) {

                drawBackgroundTile(g, bufX, bufY, Viewport.width, Viewport.height, Viewport.left, Viewport.top);

            }
			else {

                drawBackgroundTile(g, bufX, bufY, Viewport.width, Viewport.height - bufY2, Viewport.left, Viewport.top);

                drawBackgroundTile(g, bufX, 0, Viewport.width, bufY2, Viewport.left, Viewport.top + Viewport.height - bufY2);

            }

        } else if (bufY2 > bufY) {

            drawBackgroundTile(g, bufX, bufY, Viewport.width - bufX2, Viewport.height, Viewport.left, Viewport.top);

            drawBackgroundTile(g, 0, bufY, bufX2, Viewport.height, Viewport.left + Viewport.width - bufX2, Viewport.top);

        } else {

            drawBackgroundTile(g, bufX, bufY, Viewport.width - bufX2, Viewport.height - bufY2, Viewport.left, Viewport.top);

            drawBackgroundTile(g, bufX, 0, Viewport.width - bufX2, bufY2, Viewport.left, Viewport.top + Viewport.height - bufY2);

            drawBackgroundTile(g, 0, bufY, bufX2, Viewport.height - bufY2, Viewport.left + Viewport.width - bufX2, Viewport.top);

            drawBackgroundTile(g, 0, 0, bufX2, bufY2, Viewport.left + Viewport.width - bufX2, Viewport.top + Viewport.height - bufY2);
		}
	}

    /**
     * Paints tiles startX..endX and startY..endY inclusive into the wrapping back buffer, then the
     * layers over the same range. Tiles outside the min/max bounds are black.
     */
    public static final void paintTiles(Graphics g, int startX, int startY, int endX, int endY)
    {
        // firstBufX holds the buffer x of the first column. Positions wrap by a single subtraction, so
        // each step must be at most one buffer size.
        int firstBufX = (startX * tileSize + bufferWidth) % bufferWidth;
        int bufY = (startY * tileSize + bufferHeight) % bufferHeight;

        for (int y = startY; y <= endY; y++)
        {
            int bufX = firstBufX;
            for (int x = startX; x <= endX; x++)
            {
                int tileIndex;

                if ((x < minTileX) || (x >= maxTileX) || (y < minTileY) || (y >= maxTileY))
                {
                    tileIndex = -1;
                }
                else
                {
                    // This is a row-major index into the active layer, shifted by the layer's
                    // origin. Example: origin x 2, y 1, row width 40 and tile (5, 3) give 2 * 40 +
                    // 3 = 83.
                    tileIndex = (y - layerOffsetY[activeLayer]) * layerWidths[activeLayer] + x - layerOffsetX[activeLayer];
                }

                // While frozen, only tiles with bit 0x40 set are shown. Bit 0x20 hides a tile
                // unless previewRunning is on.
                if ((frozen)
                        && (tileIndex != -1)
                        && ((tileFlags[activeLayer][tileIndex] & 0x40) == 0))
                {
                    tileIndex = -1;
                }
                g.setClip(bufX, bufY, tileSize, tileSize);
                if ((tileIndex >= 0) && ((previewRunning) || ((tileFlags[activeLayer][tileIndex] & 0x20) == 0))) {
                    int flipBits = tileAttributes[activeLayer][(tileIndex >> 1)];
                    // Layer 1 is drawn before layer 0, so layer 0 covers it. An empty layer-1 cell
                    // is filled black, while an empty layer-0 cell leaves layer 1 showing.
                    for (int layer = 1; layer >= 0; layer--)
                    {
                        byte t;

                        if ((t = compressedTiles[activeLayer][layer][tileIndex]) != -1)
                        {
                            int tileId = t & 0xFF;
                            g.setClip(bufX, bufY, tileSize, tileSize);
                            // Two flip bits per layer, packed two tiles to a byte
                            int transform = 0;
                            // The shift is 5, minus 4 for an odd tile, plus 2 per layer. Even
                            // tiles use the high nibble, odd tiles the low one, and layer 1 sits
                            // above layer 0. Example: an odd tile on layer 1 tests bit 3 for flag
                            // 1 and bit 2 for flag 2.
                            int flipMask = 1 << 5 - ((tileIndex & 0x1) << 2) + (layer << 1);
                            if ((flipBits & flipMask) != 0) {
                                transform = 1;
                            }
                            if ((flipBits & flipMask >> 1) != 0) {
                                transform |= 2;
                            }
                            tileRenderers[layer].draw(g, tileId, bufX, bufY, transform);
                        } else if(layer > 0){
                        	  g.setColor(0);
                              g.fillRect(bufX, bufY, tileSize, tileSize);
                          
                      }  
                    }
                } else {
                    g.setColor(0);
                    g.fillRect(bufX, bufY, tileSize, tileSize);
                }
                if ((bufX += tileSize) >= bufferWidth) {
                    bufX -= bufferWidth;
                }
            }
            if ((bufY += tileSize) >= bufferHeight) {
                bufY -= bufferHeight;
            }
        }
        paintLayers(g, startX, startY, endX, endY);
    }

    /**
     * Copies the buffer rectangle at (srcX, srcY) to (dstX, dstY). It clips to the target and
     * offsets the whole image so the source corner lands there.
     */
    public static final void drawBackgroundTile(Graphics g, int srcX, int srcY, int width, int height, int dstX, int dstY) {
        g.setClip(dstX, dstY, width, height);
        g.drawImage(tileBuffer, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
    }

	/**
	 * Redraws the first layerCount layers over the tile range just painted. startX..endY are inclusive tile
	 * bounds; rawSrc* are world pixels and src* the same point in the wrapped buffer.
	 */
	public static final void paintLayers(Graphics g, int startX, int startY, int endX, int endY) {
		int wrapSize;
        int srcX = (startX * tileSize + bufferWidth) % bufferWidth;
        int srcY = (startY * tileSize + bufferHeight) % bufferHeight;
        int rawSrcX = startX * tileSize;
        int rawSrcY = startY * tileSize;
        int visibleW = (endX - startX + 1) * tileSize;
        int visibleH = (endY - startY + 1) * tileSize;
        // The back buffer wraps around, so a region may need up to four clipped passes
		if (srcX + visibleW > bufferWidth) {
			if (srcY + visibleH > bufferHeight) {
                g.setClip(srcX, srcY, bufferWidth - srcX, bufferHeight - srcY);
                for (int i = 0; i < layerCount; i++) {
                    layers[i].drawInRect(g, rawSrcX, rawSrcY, srcX, srcY, bufferWidth - srcX, bufferHeight - srcY);
                }
                g.setClip(0, srcY, srcX + visibleW - bufferWidth, bufferHeight - srcY);
                for (int i = 0; i < layerCount; i++) {
                    layers[i].drawInRect(g, rawSrcX + bufferWidth - srcX, rawSrcY, 0, srcY, srcX + visibleW - bufferWidth, bufferHeight - srcY);
                }
                g.setClip(srcX, 0, bufferWidth - srcX, srcY + visibleH - bufferHeight);
                for (int i = 0; i < layerCount; i++) {
                    layers[i].drawInRect(g, rawSrcX, rawSrcY + bufferHeight - srcY, srcX, 0, bufferWidth - srcX, srcY + visibleH - bufferHeight);
                }
                g.setClip(0, 0, srcX + visibleW - bufferWidth, srcY + visibleH - bufferHeight);
                for (int i = 0; i < layerCount; i++) {
                    layers[i].drawInRect(g, rawSrcX + bufferWidth - srcX, rawSrcY + bufferHeight - srcY, 0, 0, srcX + visibleW - bufferWidth, srcY + visibleH - bufferHeight);
                }
			} else {
                g.setClip(srcX, srcY, bufferWidth - srcX, visibleH);
                for (int i = 0; i < layerCount; i++) {
                    layers[i].drawInRect(g, rawSrcX, rawSrcY, srcX, srcY, bufferWidth - srcX, visibleH);
                }
                // This is the width that wrapped to the left edge, and wrapStart is the world x where
                // that part starts.
                wrapSize = srcX + visibleW - bufferWidth;
                int wrapStart = rawSrcX + (bufferWidth - srcX);
                g.setClip(0, srcY, wrapSize, visibleH);
                for (int i = 0; i < layerCount; i++) {
                    layers[i].drawInRect(g, wrapStart, rawSrcY, 0, srcY, wrapSize, visibleH);
                }
            }
		} else {
			if (srcY + visibleH > bufferHeight) {
                g.setClip(srcX, srcY, visibleW, bufferHeight - srcY);
                for (int i = 0; i < layerCount; i++) {
                    layers[i].drawInRect(g, rawSrcX, rawSrcY, srcX, srcY, visibleW, bufferHeight - srcY);
                }
                // Here wrapSize holds the height that wrapped to the top edge, and wrapStart the world y
                // where that part starts.
                wrapSize = srcY + visibleH - bufferHeight;
                int wrapStart = rawSrcY + (bufferHeight - srcY);
                g.setClip(srcX, 0, visibleW, wrapSize);
                for (int i = 0; i < layerCount; i++) {
                    layers[i].drawInRect(g, rawSrcX, wrapStart, srcX, 0, visibleW, wrapSize);
                }
            } else {
                g.setClip(srcX, srcY, visibleW, visibleH);
                for (int i = 0; i < layerCount; i++) {
                    layers[i].drawInRect(g, rawSrcX, rawSrcY, srcX, srcY, visibleW, visibleH);
                }
            }
		}
	}
	

  /**
   * Record 1 of store "RECORD" holds one byte (maxUnlockedLevel), then levelCount + 1 ints, then one
   * boolean. If the store is missing, scores stay zero. A read failure leaves whatever was read so
   * far.
   */
  public static final void loadRecords() {
    levelScores = new int[levelCount + 1];
    String[] storeNames;
    if((storeNames = RecordStore.listRecordStores()) != null) {
      boolean found = false;

      int index;
      for(index = 0; index < storeNames.length; ++index) {
        if(storeNames[index].compareTo("RECORD") == 0) {
          found = true;
          break;
        }
      }

      if(found) {
        try {
          RecordStore store;
          byte[] record = (store = RecordStore.openRecordStore("RECORD", false)).getRecord(1);
          store.closeRecordStore();
          DataInputStream input;
          maxUnlockedLevel = (input = new DataInputStream(new ByteArrayInputStream(record))).readByte();
          updateUnlocks();
          index = 0;

          while(true) {
            if(index < levelScores.length) {
              levelScores[index] = input.readInt();
              ++index;
              continue;
            }

            hasSavedRecord = input.readBoolean();
            input.close();
            break;
          }
        } catch (Exception ex) {
          return;
        }
      }
    }
  }

  public static final void saveRecords() {
    if(levelScores != null) {
      try {
        ByteArrayOutputStream buffer;
        DataOutputStream output;
        output = new DataOutputStream(buffer = new ByteArrayOutputStream());
        // The write order must match loadRecords exactly.
        output.writeByte(maxUnlockedLevel);

        int index;
        for(index = 0; index < levelScores.length; ++index) {
          output.writeInt(levelScores[index]);
        }

        output.writeBoolean(hasSavedRecord);
        byte[] data = buffer.toByteArray();
        RecordStore store;
        // A new store gets its first record as id 1, which loadRecords reads back.
        if((store = RecordStore.openRecordStore("RECORD", true)).getNumRecords() < 1) {
          store.addRecord(data, 0, data.length);
        } else {
          store.setRecord(1, data, 0, data.length);
        }

        buffer.close();
        output.close();
        store.closeRecordStore();
      } catch (Exception ex) {
      }

    }
  }

  /**
   * attempts is 1 unless on level 0 before any reload. Then it is 3 to 5. Example: 3 deaths and
   * hudValues[1] 250 give 4 + 1 - 1 = 4.
   */
  public static final void updateLayout() {
    byte value = 1;
    if(civiliansLost == 0 && reloadCount == 0) {
      value = 4;
      if(deathCount < 10) {
        ++value;
      }

      if(hudValues[1] > 200) {
        --value;
      }
    }

    attempts = value;
  }

  public static final void updateScore() {
    hudValues[5] = Hero.partySize;
    if(sniperMode) {
      civiliansLost = civilianHits;
      hudValues[4] = bonusScore;
    }

    int rateLow = 50;
    int rateHigh = 100;
    int rateUnit = 1000;
    // difficulty 4 halves every rate, and 1 doubles them.
    if(difficulty == 4) {
      rateLow = 25;
      rateHigh = 50;
      rateUnit = 500;
    } else if(difficulty == 1) {
      rateLow = 100;
      rateHigh = 200;
      rateUnit = 2000;
    }

    // Score = -h1 + h2*rateLow + h3*rateHigh + (h4 + h5)*rateUnit, floored at 0. Example at
    // default rates: h1 300, h2 10, h3 2, h4 1, h5 3 give 4400.
    hudValues[6] = 0;
    hudValues[6] -= hudValues[1];
    hudValues[6] += hudValues[2] * rateLow + hudValues[3] * rateHigh;
    hudValues[6] += hudValues[5] * rateUnit;
    hudValues[6] += hudValues[4] * rateUnit;
    hudValues[6] = Math.max(hudValues[6], 0);
    updateLayout();
  }

  /**
   * Only a first press records lastKey. Bits gather until updateKeys.
   */
  public final void keyPressed(int keyCode) {
    lastKey = keyCode;
    keyDownBits |= keyToMask(keyCode);
  }

  public final void keyRepeated(int keyCode) {
    keyDownBits |= keyToMask(keyCode);
  }

  public final void keyReleased(int keyCode) {
    keyUpBits |= keyToMask(keyCode);
  }

  public static final void updateKeys() {
    // keys pressed and released within the same frame stay down for one more update
    int tapped = keyDownBits & keyUpBits;
    // A fresh press of any key in 0x6174f drops every held bit in 0x154f first: game actions 1 to
    // 4 and keypad 2, 4, 6, 8. A newer key therefore replaces older ones instead of combining with
    // them.
    if((keyDownBits & 0x6174f) != 0) {
      keyBits &= ~0x154f;
    }

    keyBits |= keyDownBits;
    keyBits &= ~keyUpBits;
    keyBits |= tapped;
    keyDownBits = 0;
    keyUpBits = tapped;
  }

  /**
   * Positive and negative codes give the same bit. Unknown keys give 0 and are ignored.
   */
  public static final int keyToMask(int keyCode) {
    switch (keyCode) {
      case -7:
      case 7:
        return 65536;
      case -6:
      case 6:
        return 131072;
      case -5:
      case 5:
        return 262144;
      case -4:
      case 4:
        return 8;
      case -3:
      case 3:
        return 4;
      case -2:
      case 2:
        return 2;
      case -1:
      case 1:
        return 1;
      case KEY_POUND:
        return 32768;
      case KEY_STAR:
        return 16384;
      case KEY_NUM0:
        return 16;
      case KEY_NUM1:
        return 32;
      case KEY_NUM2:
        return 64;
      case KEY_NUM3:
        return 128;
      case KEY_NUM4:
        return 256;
      case KEY_NUM5:
        return 512;
      case KEY_NUM6:
        return 1024;
      case KEY_NUM7:
        return 2048;
      case KEY_NUM8:
        return 4096;
      case KEY_NUM9:
        return 8192;
      default:
        return 0;
    }
  }

  /**
   * True if any bit of mask is set. All of them are cleared only when resetFlag is true.
   */
  public static final boolean consumeFlag(int mask, boolean resetFlag) {
    boolean set;
    if((set = (keyBits & mask) != 0) && resetFlag) {
      keyBits &= ~mask;
    }

    return set;
  }

  public static final boolean clearFlags() {
    if(keyBits != 0) {
      keyBits = 0;
      return true;
    } else {
      return false;
    }
  }

  public static final void toggleFlag(int idx) {
    if(isFlagSet(idx)) {
      cheatFlags &= ~(1 << idx);
    } else if(idx == 7) {
      // Index 7 replaces all bits with the value 7 (bits 0, 1 and 2) instead of setting bit 7.
      cheatFlags = idx;
    } else {
      cheatFlags |= 1 << idx;
    }

  }

  public static final boolean isFlagSet(int idx) {
    return (cheatFlags & 1 << idx) != 0;
  }

  public static final void updateCombos(int keys) {
    if(keys != 0) {
      // element 0 of each sequence holds the position of the next expected key
      for(int i = 0; i < comboSequences.length; ++i) {
        // Each sequence's element 0 must start at 1. A wrong key resets it to 1 without counting
        // as the first key, and one key may advance several sequences.
        int step = comboSequences[i][0];
        if((keys & comboSequences[i][step]) != 0) {
          ++step;
          if(step == comboSequences[i].length) {
            if(i == 3) {
              // Sequence 3 unlocks up to the last level. Sequences 0 to 2 also toggle their own
              // cheatFlags bit.
              maxUnlockedLevel = (byte)(levelCount - 1);
              bonusUnlocked = true;
              continueUnlocked = true;
            } else if(i == 2) {
              Hero.grenadeCounts[0] = 4;
              Hero.grenadeCounts[1] = 4;
              paintStrip(2, 0, Hero.grenadeCounts[0]);
              paintStrip(2, 1, Hero.grenadeCounts[1]);
            } else if(i == 4) {
              endLevel(Hero.leader, 1);
            } else if(i == 5) {
              endLevel(Hero.leader, -1);
            }

            if(i < 3) {
              toggleFlag(i);
              queueMessage(71, (byte)1, 0);
            }

            step = 1;
          }
        } else {
          step = 1;
        }

        comboSequences[i][0] = step;
      }

    }
  }

  /**
   * Copies the live state into checkpointValues, checkpointHud and checkpointSlots. A negative spriteIndex
   * saves no linked sprite. spriteIndex is reused as the loop counter once stored.
   */
  public static final void saveGame(int spriteIndex) {
    if(spriteIndex >= 0) {
      scanCount = sprites[spriteIndex].params[3];
      if(scanCount >= 0) {
        sprites[scanCount].flags |= 16;
        sprites[scanCount].flags |= 512;
        sprites[scanCount].linkToCell();
      }
    }

    checkpointValues[11] = (short)civiliansLost;
    checkpointValues[0] = (short)spriteIndex;
    checkpointValues[1] = (short)Hero.partySize;
    checkpointValues[2] = currentObjective.spriteId;
    checkpointValues[6] = (short)Sprite.recruitCount;
    checkpointValues[7] = (short)Hero.grenadeCounts[0];
    checkpointValues[8] = (short)Hero.grenadeCounts[1];
    checkpointValues[9] = (short)Sprite.casualtyCount;
    if(cameraTarget != null) {
      checkpointValues[10] = cameraTarget.spriteId;
    } else {
      checkpointValues[10] = -1;
    }

    checkpointValues[15] = (short)countdownElapsed;
    checkpointValues[16] = (short)timeLimit;
    // hudValues[1..9] goes to checkpointHud[0..8].
    System.arraycopy(hudValues, 1, checkpointHud, 0, 2 * 4 + 1);
    System.arraycopy(Hero.slotSpriteIds, 0, checkpointSlots, 0, 4);
    checkpointSaved = true;

    for(spriteIndex = 0; spriteIndex < sprites.length; ++spriteIndex) {
      if(sprites[spriteIndex] != null) {
        sprites[spriteIndex].saveState();
      }
    }

  }

  public static final void loadGame() {
    // Does nothing until saveGame has filled the snapshot. resetSession must run first so the
    // sprite lists are empty before restoreState repopulates them.
    if(checkpointSaved) {
      resetSession();
      if(sniperMode) {
        countdownActive = false;
        civilianHits = 0;
        bonusScore = 0;
        shotHitCount = 0;
        bubbleShown = false;
        countdownElapsed = 0;
        difficultyLevel = 1;
        canRecruit = false;
        viewHeld = false;
      }

      Hero.regrouping = false;
      Hero.pendingItemId = -1;
      Hero.holdTime = -1;
      activeIndex = -1;

      // The grid is emptied before restoreState so that sprites relink into clean cells.
      for(int row = 0; row < spriteGrid.length; ++row) {
        for(int col = 0; col < spriteGrid[row].length; ++col) {
          spriteGrid[row][col] = null;
        }
      }

      for(int index = 0; index < sprites.length; ++index) {
        if(sprites[index] != null) {
          sprites[index].restoreState();
        }
      }

      // cheatFlags is zeroed while heroes are respawned and restored afterwards, so the respawn runs
      // with no flags set.
      int savedHeldKeys = cheatFlags;
      cheatFlags = 0;

      for(Hero member = Hero.leader; member != null; member = member.next) {
        member.unlinkFromCell();
      }

      Hero.leader = null;

      // A negative slot is empty, and bit 0x800 marks a hero removed from play. The sprite index
      // is always slot & ~0x800. Marked slots are respawned here too, then taken out by the next
      // loop.
      for(int index = 0; index < checkpointSlots.length; ++index) {
        short slot;
        if((slot = checkpointSlots[index]) >= 0) {
          Hero hero;
          (hero = (Hero)sprites[slot & ~0x800]).unlinkFromCell();
          hero.flags |= 0x208;
          hero.flags &= ~0x8400;
          hero.start(true);
          hero.direction = 0;
        }
      }

      // slots marked with 0x800 are removed from play
      for(int index = 0; index < checkpointSlots.length; ++index) {
        short slot;
        if((slot = checkpointSlots[index]) > 0 && (slot & 0x800) == 2048) {
          Hero hero = (Hero)sprites[slot & ~0x800];
          hero.hit(null, 200);
          hero.flags |= 0x1000000;
          activeSprites.removeElement(hero);
        }
      }

      // Hero.leader was nulled above and is read here, so at least one respawned slot must have
      // set it again.
      if(Hero.leader.moveState != 9) {
        Hero.regroupFollowers();
      }

      if(Hero.lastActor == null) {
        Hero.controlMode = (byte)Hero.leader.params[8];
      }

      cheatFlags = savedHeldKeys;
      ++reloadCount;
      currentObjective = sprites[checkpointValues[2]];
      missionStatus = 0;
      Sprite.casualtyCount = checkpointValues[9];
      civiliansLost = checkpointValues[11];
      countdownElapsed = checkpointValues[15];
      timeLimit = checkpointValues[16];
      Sprite.recruitCount = checkpointValues[6];
      Hero.grenadeCounts[0] = checkpointValues[7];
      Hero.grenadeCounts[1] = checkpointValues[8];
      paintStrip(2, 0, Hero.grenadeCounts[0]);
      paintStrip(2, 1, Hero.grenadeCounts[1]);
      System.arraycopy(checkpointSlots, 0, Hero.slotSpriteIds, 0, 4);
      // checkpointHud[k] holds hudValues[k + 1], so this costs 2000 from the value copied back to
      // hudValues[6], only on the first reload. hudValues[1] is saved but not copied back.
      if(reloadCount == 1) {
        checkpointHud[5] -= 2000;
      }

      System.arraycopy(checkpointHud, 1, hudValues, 2, 2 * 4);
      if(!sniperMode && Hero.leader != null && Hero.leader.moveState == 9) {
        Hero.cursor.posX = (short)(Hero.leader.posX + 20 + 16 * Sprite.dirX[Hero.leader.direction]);
        Hero.cursor.posY = (short)(Hero.leader.posY + 30 + 48 * Sprite.dirY[Hero.leader.direction]);
        cameraX = (short)(Hero.cursor.posX - Viewport.halfWidth);
        cameraY = (short)(Hero.cursor.posY - Viewport.halfHeight);
      } else {
        Hero.cursor.posX = (short)(Hero.leader.posX + 48 * Sprite.dirX[Hero.leader.direction]);
        Hero.cursor.posY = (short)(Hero.leader.posY + 144 * Sprite.dirY[Hero.leader.direction]);
        cameraX = (short)(Hero.leader.posX - Viewport.halfWidth);
        cameraY = (short)(Hero.leader.posY - Viewport.halfHeight);
      }

      // Keeps the camera within 0..maxCameraX horizontally and 0..maxCameraY vertically.
      if(cameraX < 0) {
        cameraX = 0;
      } else if(cameraX > maxCameraX) {
        cameraX = maxCameraX;
      }

      if(cameraY < 0) {
        cameraY = 0;
      } else if(cameraY > maxCameraY) {
        cameraY = maxCameraY;
      }

      counters[3] = 0;
      counters[15] = counters[3];
      counters[4] = counters[15];
      counters[16] = -1;
      counters[5] = counters[16];
      counters[21] = -1;
      needsRedraw = true;
      currentState = 0;
      setGameState((byte)0, 0);
      messagePosted = false;

      for(int index = 0; index < 2; ++index) {
        messageTimers[index] = 0;
      }

      // cameraTarget was nulled by resetSession and is only restored when a valid id was saved and
      // the bonus screen is not the anchor.
      if(currentObjective == firstObjective) {
        currentObjective = firstObjective.nextInCell;
      } else if(checkpointValues[10] >= 0) {
        cameraTarget = sprites[checkpointValues[10]];
      }

      attempts = 0;
      boxGrowStep = 1;
      counters[5] = currentObjective.params[7];
      cachedLayerId = currentObjective.params[10];
      setGameState((byte)3, -30);
      Enemy.pursuerCountEven = 0;
      Enemy.pursuerCountOdd = 0;
    }

  }

  public static final void resetSession() {
    Sprite.activeCount = 0;
    Sprite.pendingBombs = 0;
    counters[2] = 0;
    impactSlots[0] = 0;
    tracerSlots[0] = 0;
    effectQueue[0] = 0;

    // Element 0 of each list is its count, and the ten slots start at index 3 in steps of 3. Each
    // array needs at least 31 entries.
    for(int index = 0; index < 10; ++index) {
      impactSlots[index * 3 + 3] = -1;
      tracerSlots[index * 3 + 3] = -1;
      effectQueue[index * 3 + 3] = -1;
    }

    cameraTarget = null;
    cutsceneTick = -1;
    cutscenePaths = null;
    activeHint = null;
    recruitableHero = null;
    Hero.nextSlot = 0;
    Hero.leader = null;
    Hero.lastActor = null;
    Hero.retreating = false;
    frozen = false;
    activeSprites.removeAllElements();
    roomList.removeAllElements();
    Sprite.hostages.removeAllElements();
    Sprite.corpses.removeAllElements();
    System.gc();
    // The lists are emptied before trimming so their backing arrays shrink to nothing.
    activeSprites.trimToSize();
    roomList.trimToSize();
    Sprite.hostages.trimToSize();
    Sprite.corpses.trimToSize();
    cameraPathLength = 0;
    cameraPathIndex = cameraPathLength;
    Enemy.trailCount = 0;
    Hero.lastLeader = null;
    counters[23] = -1;
    alertTimer = -1;
    bubbleShown = false;
  }

  public static final void updatePaths(short[][] paths, int time) {
    for(int index = 0; index < paths.length; ++index) {
      updatePath(paths[index], time);
    }

  }

  // path[0] is the sprite index, followed by keyframes of time, x, y and flags
  private static void updatePath(short[] path, int time) {
    if((path[0] & 0x8000) == 0) {
      Sprite sprite = sprites[path[0]];

      int current = -1;
      int next = -1;
      for(int frame = 1; frame < path.length; frame += 4) {
        if(time < path[frame + 0]) {
          next = frame;
          break;
        }

        current = frame;
      }

      short frameFlags;
      if(((frameFlags = path[current + 3]) & 0x4000) != 0) {
        sprite.unlinkFromCell();
        return;
      }

      if((frameFlags & 0x8000) != 0) {
        sprite.flags &= ~0x200;
      } else {
        sprite.flags |= 0x200;
        if((sprite.flags & 0x8000) != 0) {
          sprite.linkToCell();
        }
      }

      if((frameFlags & 0x2000) != 0) {
        sprite.flags |= 1;
      } else {
        sprite.flags &= ~1;
      }

      int posX = sprite.posX;
      int posY = sprite.posY;
      if((sprite.flags & 0x20) != 0 && next > 0) {
        // Covers 1/(ticks left) of the remaining distance per call, with integer division.
        // Example: x 100, target 160, 3 ticks left gives +20. The divisor is always positive
        // because next was chosen with time below its keyframe time.
        posX += (path[next + 1] - posX) / (path[next + 0] - time);
        posY += (path[next + 2] - posY) / (path[next + 0] - time);
      }

      // Only the low byte of the keyframe flags is passed on, together with the ticks elapsed
      // since that keyframe.
      sprite.placeAt(path[current + 3] & 0xff, time - path[current + 0], posX, posY);
      sprite.updateCell();
      if(sprite.kind == 22) {
        if(next < 0) {
          cutsceneDone = true;
          return;
        }

        // Two keyframes at most one tick apart force a full redraw for kind-22 sprites.
        if(path[next + 0] - path[current + 0] <= 1) {
          needsRedraw = true;
          return;
        }
      }
    }
  }

  public static final void updateMenu() {
    ++frameTick;
    if(loadEntryCount % 30 == 0) {
      System.gc();
    }

    if(inputLock == 0) {
      updateCombos(keyBits);
      if(consumeFlag(5130, true)) {
        ++menuCursor;
      } else if(consumeFlag(325, true)) {
        --menuCursor;
      }
    }

    int itemCount = demoMode ? 9 : 8;
    if(!continueUnlocked) {
      --itemCount;
    }

    if(!bonusUnlocked) {
      --itemCount;
    }

    // The cursor reaches every drawn row and wraps at both ends.
    int lastItem = itemCount - 1;
    if(menuCursor < 0) {
      menuCursor = lastItem;
    } else if(menuCursor > lastItem) {
      menuCursor = 0;
    }

    if(consumeFlag(393728, true)) {
      // menu entries map to ids from 1027 up; hidden entries shift the ones after them
      int itemId;
      if(menuCursor == 0) {
        itemId = continueUnlocked ? 1028 : 1027;
      } else if(menuCursor == 1) {
        if(!continueUnlocked) {
          itemId = demoMode ? 1030 : 1032;
        } else {
          itemId = 1029;
        }
      } else if(menuCursor == 2) {
        if(!continueUnlocked) {
          itemId = demoMode ? 1032 : 1033;
        } else {
          itemId = demoMode ? 1030 : (bonusUnlocked ? 1031 : 1032);
        }
      } else {
        itemId = bonusUnlocked ? 1031 : (continueUnlocked ? 1032 : 1033);
        itemId = demoMode ? itemId : itemId + 1;
        itemId += menuCursor - 3;
      }

      int action;
      switch (action = itemId - 1027) {
        case 0:
        case 2:
          menuCursor = 0;
          setState((byte)18);
          break;
        case 1:
          levelIndex = maxUnlockedLevel;
          loadPercent = 0;
          setState((byte)24);
          stopAudio(9);
          playAudio(0);
          break;
        case 3:
          setState((byte)10);
          break;
        case 4:
          levelIndex = 10;
          loadPercent = 0;
          setState((byte)24);
          stopAudio(9);
          playAudio(0);
          break;
        case 5:
          menuCursor = 0;
          setState((byte)34);
          break;
        case 6:
          setState((byte)19);
          break;
        case 7:
          menuCursor = 0;
          setState((byte)20);
          break;
        case 8:
          setState((byte)21);
          break;
        case 9:
          setState((byte)23);
          break;
        default:
          break;
      }

      if(action != 0) {
        stopAudio(9);
        playAudio(0);
      }
    }

    // All input is consumed every frame, whether used or not.
    keyBits = 0;
  }

  /**
   * Each call runs one loading stage and advances loadPercent, so it must be called until it
   * reaches 82. A failed stage leaves loadPercent unchanged and is retried next call.
   */
  public static final void handleAssets(boolean loading) {
    if(loading) {
      try {
        if(loadPercent != 0) {
          if(loadPercent < 30) {
            hasSavedRecord = false;
            saveRecords();
            DataInputStream input = new DataInputStream("".getClass().getResourceAsStream("/ad"));
            // Layout of "/ad": a one-byte count, then count two-byte end offsets. Each entry spans
            // one byte more than the bytes kept, so offsets 0 and 120 keep 119 bytes.
            int count = readNumber(input, 1);
            int[] offsets = new int[count + 1];
            offsets[0] = 0;

            int index;
            for(index = 1; index < count + 1; ++index) {
              offsets[index] = readNumber(input, 2);
            }

            resourceData = new byte[count][];

            for(index = 0; index < count; ++index) {
              resourceData[index] = new byte[offsets[index + 1] - offsets[index] - 1];
              readNumber(input, 0);
              resourceData[index] = readByteArray(input, offsets[index + 1] - offsets[index] - 1);
            }

            input.close();
            loadPercent = 32;
            return;
          }

          if(loadPercent < 40) {
            slotImage = Image.createImage(resourceData[0], 0, resourceData[0].length);
            loadPercent = 42;
            return;
          }

          if(loadPercent < 50) {
            leftArrowImage = Image.createImage(resourceData[4], 0, resourceData[4].length);
            loadPercent = 52;
            return;
          }

          if(loadPercent < 60) {
            rightArrowImage = Image.createImage(resourceData[5], 0, resourceData[5].length);
            loadPercent = 62;
            return;
          }

          if(loadPercent < 70) {
            cursorIndex = 0;
            slotBackground = null;
            slotBackground = Image.createImage(176, 220);
            slotBackgroundGraphics = slotBackground.getGraphics();
            loadPercent = 72;
            return;
          }

          if(loadPercent < 80) {
            drawBackground(slotBackgroundGraphics);
            loadPercent = 82;
          }
        }

        return;
      } catch (Exception ex) {
        ex.printStackTrace();
        return;
      }
    }

    // Unloading 2 or less drops the first six entries, so resourceData needs at least six.
    // Unloading below 30 drops everything.
    if(loadPercent <= 2) {
      stopAudio(9);

      for(int index = 0; index < 6; ++index) {
        resourceData[index] = null;
      }

      loadPercent = 15;
    } else if(loadPercent < 30) {
      resourceData = null;
      slotImage = null;
      leftArrowImage = null;
      rightArrowImage = null;
      slotBackground = null;
      slotBackgroundGraphics = null;
      loadPercent = 35;
    } else if(loadPercent >= 90) {
      System.gc();
      return;
    }

  }

  public static final void fillStrip(Graphics graphics, int color, int top, int height) {
    // The clip is left at the strip, so later drawing must reset it.
    graphics.setClip(0, top, 176, height);
    graphics.setColor(color);
    graphics.fillRect(0, top, 176, height);
  }

		public static final void drawSlots(Graphics graphics) {
      fillStrip(graphics, 0, 0, 220);
      if(cursorIndex != 3) {
         graphics.drawImage(slotBackground, 0, 0, 0);
      }

      // Subtraction binds before >>, so this centres the image on the 176-pixel width.
      graphics.drawImage(slotImage, 176 - slotImage.getWidth() >> 1, 0, 0);
      if(cursorIndex < 3 || cursorIndex > 4) {
         drawWrappedText(graphics, 1055 + cursorIndex, 0, 176 - slotImage.getWidth() >> 1, slotImage.getHeight() + 3 + 0, slotImage.getWidth(), 220 - slotImage.getHeight(), 10, Graphics.HCENTER, 32, 0, -1);
      }

      boolean hasLink = appProperties[cursorIndex] != null && !appProperties[cursorIndex].equals("DEL");
      // The box blinks, shown on 5 of every 9 frames.
      if(hasLink && frameCounter % 9 < 5) {
         byte boxX;
         if(cursorIndex == 3) {
            boxX = 30;
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(16711680);
            graphics.fillRect(boxX, 170, 116, 20);
            drawWrappedText(graphics, 1070, 0, boxX, 174, 116, 20, 10, Graphics.HCENTER, 32, 0, -1);
         } else if(cursorIndex < 3) {
            boxX = 55;
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(16711680);
            graphics.fillRect(boxX, 100, 66, 30);
            drawWrappedText(graphics, 1071, 0, boxX, 104, 66, 30, 10, Graphics.HCENTER, 32, 0, -1);
         }
      }

      // the arrows shift by one pixel to animate
      int arrowShift = frameCounter % 9 < 4 ? 1 : 0;
      graphics.setClip(0, 0, 176, 220);
      graphics.drawImage(leftArrowImage, 0 + arrowShift, 100, 0);
      graphics.drawImage(rightArrowImage, 176 - rightArrowImage.getWidth() - arrowShift - 1, 100, 0);
      drawText(graphics, 26, 176, 208, Graphics.TOP | Graphics.RIGHT, 16, 0);
      drawText(graphics, hasLink?25:95, 0, 208, Graphics.TOP | Graphics.LEFT, 16, 0);
    }

	/**
	 * Left and right cycle cursorIndex through 0 to 3, wrapping at both ends. Each move redraws
	 * the backdrop and decodes the selector image for the new slot.
	 */
	public static final void updateSlots() {
      if(consumeFlag(260, true)) {
         --cursorIndex;
         if(cursorIndex < 0) {
            cursorIndex = 3;
         }

         drawBackground(slotBackgroundGraphics);
         slotImage = Image.createImage(resourceData[cursorIndex], 0, resourceData[cursorIndex].length);

      } else if(consumeFlag(1032, true)) {
         ++cursorIndex;
         if(cursorIndex == 4) {
            cursorIndex = 0;
         }

         drawBackground(slotBackgroundGraphics);
         slotImage = Image.createImage(resourceData[cursorIndex], 0, resourceData[cursorIndex].length);

      } else if(consumeFlag(393728, true)) {
         // Only a slot whose property is present and not "DEL" opens its link. Platform failures
         // are ignored.
         if(appProperties[cursorIndex] != null && !appProperties[cursorIndex].equals("DEL")) {
            try {
               GloftR6VS.instance.platformRequest(appProperties[cursorIndex]);
            } catch (Exception e) {
               ;
            }
         }

      } else if(consumeFlag(65536, true)) {
         playAudio(0);
         setState((byte)11);
      }
    }

	/**
	 * Draws a 176x220 gradient mirrored about row 110. Each row is painted at the top and again at
	 * 220 - row, so the halves meet in the middle. Colours are 8.8 fixed point, and 1792 is 7 <<
	 * 8.
	 */
	public static final void drawBackground(Graphics graphics) {
      int red = cursorIndex == 5?1792:0;
      int blue = cursorIndex == 5?0:1792;
      // The step spreads the change over 110 rows. For blue it is (64768 - 1792) / 110 = 572,
      // giving 250 at row 110. Only one channel changes: cursorIndex 5 ramps red, any other value
      // ramps blue.
      int redStep = (39168 - red) / 110;
      int blueStep = (64768 - blue) / 110;
      int row = 0;
      graphics.setClip(0, 0, 176, 220);

      for(int lastRow = 110; row <= lastRow; ++row) {
         graphics.setColor(red >> 8, 0, blue >> 8);
         graphics.fillRect(0, row, 176, 1);
         graphics.fillRect(0, 220 - row, 176, 1);
         if(cursorIndex == 5) {
            red += redStep;
         } else {
            blue += blueStep;
         }
      }

	}

	/**
	 * Resets the per-state counters. A textScroll of 999 marks a text scroll that has not
	 * started yet. A frameTick of -1 makes the menu screens clear to black on their first frame.
	 */
	public static final void setState(byte state) {
      System.gc();
      inputLock = 0;
      keyBits = 0;
      previousState = currentState;
      currentState = state;
      Hero.controlsActive = false;
      textScroll = 999;
      revealLimit = 0;
      frameTick = -1;
      previewRunning = false;
      stateEntered = true;
      revealEnd = 0;
      revealLineStart = 0;

   }

	/**
	 * Fills the rectangle with a gradient from fromColor to toColor. Direction 1 draws horizontal
	 * lines from top to bottom; any other value draws vertical lines from left to right. Height
	 * (direction 1) or width (otherwise) must be nonzero, because every channel step divides by
	 * it.
	 */
	private static void fillGradient(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor, int step, int direction) {
      if(previewRunning == false || frameTick % 1 == 0) {
         // A step of zero or less would never advance the loop, so it is clamped to 1.
         if(step <= 0) {
            step = 1;
         }

         // colour channels are kept in 16.16 fixed point
         int red = fromColor & 16711680;
         int green = (fromColor & '\uff00') << 8;
         int blue = (fromColor & 255) << 16;
         int targetRed = toColor & 16711680;
         int targetGreen = (toColor & '\uff00') << 8;
         int targetBlue = (toColor & 255) << 16;
         int right = x + width;
         int bottom = y + height;
         int pos;
         if(direction == 1) {
            // When step > 1, skipped rows keep this flat fill of fromColor. The other direction
            // has no pre-fill, so skipped columns keep whatever was drawn there before.
            graphics.setColor(fromColor);
            graphics.fillRect(x, y, width, height);
            // For 0x000000 to 0xFF0000 over height 10, the red step is 0xFF0000 / 10 = 1671168,
            // about 25 levels per row after the shift by 16.
            int redStep = (targetRed - red) / height;
            int greenStep = (targetGreen - green) / height;
            int blueStep = (targetBlue - blue) / height;

            for(pos = y; pos < bottom; pos += step) {
               graphics.setColor(red >> 16, green >> 16, blue >> 16);
               graphics.drawLine(x, pos, right, pos);
               red += step * redStep;
               green += step * greenStep;
               blue += step * blueStep;
            }
         } else {
            int redStep = (targetRed - red) / width;
            int greenStep = (targetGreen - green) / width;
            // From here targetBlue holds the per-column blue step, not the target colour.
            targetBlue = (targetBlue - blue) / width;

            for(pos = x; pos < right; pos += step) {
               graphics.setColor(red >> 16, green >> 16, blue >> 16);
               graphics.drawLine(pos, y, pos, bottom);
               red += step * redStep;
               green += step * greenStep;
               blue += step * targetBlue;
            }
         }

      }
    }

	/**
	 * Scrolls text by speed on each call. The first call starts at height + speed * delay, e.g. 20
	 * + 2 * 10 = 40, so the first draw uses 38. The offset restarts whenever drawWrappedText returns
	 * true. Speed 0 pins it at 0, and textId -1 draws nothing.
	 */
	private static void drawTimedFrame(Graphics graphics, int textId, int x, int y, int width, int height, int lineSpacing, int alignment, int speed, int delay, int fontStyle, int palette) {
      if(textId != -1) {
         if(0 == speed) {
            textScroll = 0;
         } else {
            if(textScroll == 999) {
               textScroll = height + speed * delay;
            }
            textScroll -= speed;
         }

         if(drawWrappedText(graphics, textId, textScroll, x, y, width, height, lineSpacing, alignment, fontStyle, palette, -1)) {
            textScroll = height + speed * delay;
         }

      }
    }

	/**
	 * Starts the offset at 0 and adds increment each time drawScrolledText returns 1 or more. Speed
	 * 0 keeps it at 0.
	 */
	private static void drawCountedFrame(Graphics graphics, int textId, int x, int y, int width, int height, int lineSpacing, int alignment, int speed, int increment, int fontStyle, int palette) {
      if(textId != -1) {
         if(0 == speed) {
            textScroll = 0;
         } else if(textScroll == 999) {
            textScroll = 0;
         }

         if(drawScrolledText(graphics, textId, textScroll, x, y, width, height, lineSpacing, alignment, fontStyle, palette, 1) >= 1) {
            textScroll += increment;
         }

      }
    }

	private static void drawStripes(Graphics graphics, int x, int y, int width, int height, int color, int style) {
		if(previewRunning == false || frameTick % 2 == 0) {
         for(int lineY = y; lineY < y + height; lineY += 2) {
            graphics.setColor(color);
            graphics.drawLine(x, lineY, x + width, lineY);
         }

      }
    }

	public static final void drawSpriteAt(Graphics graphics, int x, int y, int spriteIndex, int frame, int flags, int mode) {
      // Index -1 is not allowed here, unlike drawEntity.
      Sprite sprite = layerSprites[spriteIndex];
      sprite.flags = flags;
      sprite.mode = mode;
      drawEntity(graphics, x, y, spriteIndex, frame, flags);
    }

	/**
	 * A spriteIndex of -1 selects overlaySprite. Every call advances that sprite's frameTick.
	 */
	public static final void drawEntity(Graphics graphics, int x, int y, int spriteIndex, int frame, int flags) {
		if(previewRunning == false || frameTick % 2 == 0) {
         Sprite sprite;
         if(spriteIndex == -1) {
            sprite = overlaySprite;
         } else {
            sprite = layerSprites[spriteIndex];
         }

         sprite.flags = flags;
         // Frame 0 of set 17 clears the whole screen to black. It is drawn only while frameTick is
         // at most 1 and is skipped entirely after that.
         if(sprite.setId == 17 && frame == 0) {
            if(frameTick > 1) {
               return;
            }

            graphics.setClip(0, 0, 176, 220);
            // setColor ignores the top byte, so this is plain black.
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 176, 220);
         }

         sprite.placeAt(frame, ++sprite.frameTick, x, y);
         sprite.drawSprite(graphics, true);
      }
    }

	/**
	 * The buffer is created once, at the first width and height passed in. Later calls reuse it
	 * even if they pass a different size. The translation centres the viewport inside it.
	 */
	public static final void renderScreen(Graphics graphics, int x, int y, int width, int height, boolean direct) {
      if(previewImage == null) {
         previewImage = Image.createImage(width, height);
         previewGraphics = previewImage.getGraphics();
         previewGraphics.translate(-(Viewport.left + (Viewport.width - width) / 2), -(Viewport.top + (Viewport.height - height) / 2));
      }

      if(missionStatus == 1 || missionStatus == -1) {
         gameState = 4;
      }

      // Until the next setState, drawEntity, drawStripes and fillGradient's caller paths then draw
      // only on even frameTick values.
      previewRunning = true;
      updateGame();
      if(!direct) {
         render(previewGraphics);
         graphics.drawImage(previewImage, x, y, Graphics.TOP | Graphics.LEFT);
      } else {
         render(graphics);
      }

    }

	public static final void drawMainMenu(Graphics graphics) {
		if(frameTick < 0) {
         ++frameTick;
         fillBlack(graphics, 0, 0, 176, 220);
      }

      drawSpriteAt(graphics, 43, 110, 1, 0, 0, 1);
      fillBlack(graphics, 65, 0, 111, 220);
      graphics.setClip(0, 0, 176, 220);
      graphics.setColor(1927317);
      graphics.drawLine(65, 0, 65, 220);
      drawSoftKeys(graphics, 25, -1);
      drawEntity(graphics, 88, 216, 4, 0, 0);
      // Eight entries, nine in demo mode, and one fewer for each flag that is off, so 6 to 9 rows.
      int itemCount = demoMode?9:8;
      if(!continueUnlocked) {
         --itemCount;
      }

      if(!bonusUnlocked) {
         --itemCount;
      }

      // Centres the 16-pixel rows: 8 items give (220 - 128) >> 1 = 46.
      int top = 220 - itemCount * 16 >> 1;
      int iconY = top + 5;

      for(int item = 0; item < itemCount; ++item) {
         int textId;
         if(item == 0) {
            textId = continueUnlocked?1028:1027;
         } else if(item == 1) {
            if(!continueUnlocked) {
               textId = demoMode?1030:1032;
            } else {
               textId = 1029;
            }
         } else if(item == 2) {
            if(!continueUnlocked) {
               textId = demoMode?1032:1033;
            } else {
               textId = demoMode?1030:(bonusUnlocked?1031:1032);
            }
         } else {
            textId = (bonusUnlocked?1031:(continueUnlocked?1032:1033)) + (demoMode?0:1) + item - 3;
         }

         int fontId;
         boolean highlighted;
         if(menuCursor != item) {
            fontId = 16;
            highlighted = false;
            drawEntity(graphics, 65, item * 16 + iconY, 3, 1, 0);
         } else {
            fontId = 17;
            highlighted = true;
            graphics.setColor(2171169);
            graphics.setClip(0, 0, 176, 220);
            graphics.fillRect(66, item * 16 + top - 2, 111, 15);
            drawEntity(graphics, 65, item * 16 + iconY, 3, 0, 0);
         }

         // In demo mode, entry 1030 is always highlighted. When a saved record exists, a marker
         // blinks between x 35 and x 33.
         if(demoMode && textId == 1030) {
            highlighted = true;
            if(hasSavedRecord) {
               drawEntity(graphics, frameTick % 5 < 3?35:33, item * 16 + top + 2, 2, 0, 0);
            }
         }

         graphics.setClip(0, 0, 176, 220);
         drawText(graphics, textId, 78, item * 16 + top, Graphics.TOP | Graphics.LEFT, fontId, highlighted?1:0);
      }

    }

	public static final void drawLevelSelect(Graphics graphics) {
		if(frameTick < 0) {
         ++frameTick;
         fillBlack(graphics, 0, 0, 176, 220);
      }

      drawSpriteAt(graphics, 43, 110, 1, 0, 0, 1);
      fillBlack(graphics, 65, 0, 111, 220);
      graphics.setClip(0, 0, 176, 220);
      graphics.setColor(1927317);
      graphics.drawLine(65, 0, 65, 220);
      drawEntity(graphics, 88, 216, 4, 0, 0);

      // One row per unlocked level, so 184 + maxUnlockedLevel must be a valid text id.
      for(int item = 0; item <= maxUnlockedLevel; ++item) {
         int textId = 184 + item;
         int fontId;
         boolean highlighted;
         if(menuCursor != item) {
            fontId = 16;
            highlighted = false;
            drawEntity(graphics, 65, item * 16 + 40, 3, 1, 0);
         } else {
            fontId = 17;
            highlighted = true;
            graphics.setColor(2171169);
            graphics.setClip(0, 0, 176, 220);
            graphics.fillRect(66, item * 16 + 35 - 2, 111, 15);
            drawEntity(graphics, 65, item * 16 + 40, 3, 0, 0);
         }

         graphics.setClip(0, 0, 176, 220);
         drawText(graphics, textId, 78, item * 16 + 35, Graphics.TOP | Graphics.LEFT, fontId, highlighted?1:0);
      }

      drawSoftKeys(graphics, 25, 26);
    }

	public static final void drawPauseMenu(Graphics graphics) {
      graphics.setClip(0, 0, 176, 220);

      for(int tab = 0; tab < 6; ++tab) {
         int textId = 16 + tab;
         // Without network, tab 4 shows text 22 instead of 20.
         if(!soundOn && tab == 4) {
            textId += 2;
         }

         int highlight;
         if(menuCursor != tab) {
            highlight = 0;
         } else {
            highlight = 1;
         }
         // Each label is centred on x 88.
         drawText(graphics, textId, 88, tab * 16 + 56, Graphics.TOP | Graphics.HCENTER, 16, highlight);
      }

    }

	/**
	 * Reads one table: a short byte length, a short entry count, then the bytes. Each entry ends
	 * with a -1 byte, and entry i spans offsets[i] up to offsets[i + 1]. On any exception the
	 * fields keep their old values. For the secondary table that means null, since it is cleared
	 * first.
	 */
	public static final void loadTable(DataInputStream stream, boolean primary) {
      if(!primary) {
         extStringData = null;
         extStringOffsets = null;
      }

      try {
         short length = stream.readShort();
         short count = stream.readShort();
         byte[] bytes = new byte[length];
         // The extra slot gives the last entry an end offset, set to length below.
         short[] offsets = new short[count + 1];
         stream.readFully(bytes);
         short index = 0;
         short entry = 1;
         offsets[index] = 0;

         // every -1 byte ends an entry; the next one starts right after it
         for(index = 0; index < length - 1; ++index) {
            // The scan stops before the last byte, so a final terminator opens no entry past the
            // end. More than count - 1 inner terminators overrun offsets. Offsets are shorts, so a
            // table must stay under 32768 bytes.
            if(bytes[index] == -1) {
               offsets[entry] = (short)(index + 1);
               ++entry;
            }
         }

         offsets[count] = length;
         if(!primary) {
            extStringData = bytes;
            extStringOffsets = offsets;
         } else {
            stringData = bytes;
            stringOffsets = offsets;
         }
      } catch (Exception e) {
         ;
      }
	}

	public static final void loadResources() {
      try {
         loadGameData();
         DataInputStream stream = new DataInputStream("/t".getClass().getResourceAsStream("/t"));
         // Both tables come from one stream, primary first, so the call order follows the file
         // layout.
         loadTable(stream, true);
         loadTable(stream, false);
         stream.close();
         String version;
         if((version = GloftR6VS.instance.getAppProperty("MIDlet-Version")) != null) {
            int pos = extStringOffsets[26];

            // put the digits of the MIDlet version into the version string
            while(extStringData[pos] != -1) {
               // The marker is the bytes 23, 49, 23. Digits go to pos, pos + 2 and pos + 4 as 26 +
               // digit, so "1.2.3" gives 27, 28 and 29. A version of major and minor alone ("1.2")
               // leaves the third digit as it is. If the entry's -1 arrives before any marker, the
               // text is left unchanged.
               if(extStringData[pos] == 23 && extStringData[pos + 1] == 49 && extStringData[pos + 2] == 23) {
                  extStringData[pos] = (byte)(26 + (version.charAt(0) - 48));
                  extStringData[pos + 2] = (byte)(26 + (version.charAt(2) - 48));
                  if(version.length() > 4) {
                     extStringData[pos + 4] = (byte)(26 + (version.charAt(4) - 48));
                  }
                  break;
               }

               ++pos;
            }
         }

		 if(!particlesActive) {
            drawSnow(null);
		 }
         Enemy.pursuerPoolEven = new Sprite[10];
         Enemy.pursuerPoolOdd = new Sprite[10];
         loadAudio(-1);
         loadRecords();
         stream = new DataInputStream("/m".getClass().getResourceAsStream("/m"));
         // The file opens with two 64-bit masks, which are passed to the image and tile loaders
         // below.
         long imageMask = stream.readLong();
         long tileMask = stream.readLong();
         layerSprites = new Sprite[readNumber(stream, 1)];

         for(int index = 0; index < layerSprites.length; ++index) {
            int size = readNumber(stream, 3);
            layerSprites[index] = readSprite(index, stream, size);
         }

         stream.close();
         stream = new DataInputStream("/o".getClass().getResourceAsStream("/o"));
         spriteImages = new Image[readNumber(stream, 1)];
         spriteBanks = new DataBank[spriteImages.length];

         while(loadImageEntry(imageMask, stream, false)) {
            ;
         }

         // The five Sprite arrays are parallel, so each takes the length of imageIds.
         Sprite.imageIds = new int[readNumber(stream, 1)];
         Sprite.regionData = new byte[Sprite.imageIds.length][];
         Sprite.frameOffsets = new byte[Sprite.imageIds.length][];
         Sprite.frameIndices = new byte[Sprite.imageIds.length][];
         Sprite.frameStarts = new short[Sprite.imageIds.length][];
         Sprite.animOffsets = new short[Sprite.imageIds.length][];

         while(loadSpriteSetEntry(tileMask, stream, true)) {
            ;
         }

         stream.close();
         DataBank.setLevel(0, 90);
         DataBank.setLevel(0, sniperMode?120:90);
         System.gc();


      } catch (Exception e) {
         // A failure is only printed, and whatever was already loaded stays in place.
         e.printStackTrace();
      }
	}

	public static final void drawResultPanel(Graphics graphics) {
      drawEntity(graphics, 88, 105, -1, 0, 0);
      drawEntity(graphics, 88, 105, -1, 1, 0);
      fillGradient(graphics, 0, 21, 83, 10, 6292822, 12846083, 1, 0);
      fillGradient(graphics, -3, 129, 181, 16, 12846083, 1639573, 1, 0);
      fillGradient(graphics, 0, 145, 176, 48, 1511244, 1639573, 1, 1);
      graphics.setColor(16724736);
      graphics.fillTriangle(132, 141, 128, 136, 136, 136);
      graphics.setColor(16777215);
      graphics.drawLine(0, 21, 83, 21);
      graphics.drawLine(0, 31, 83, 31);
      graphics.drawLine(-3, 129, 181, 129);
      graphics.drawLine(-3, 145, 181, 145);
      graphics.drawLine(97, 129, 97, 145);
      renderScreen(graphics, 83, 14, 90, 78, false);
      graphics.drawRect(83, 14, 90, 78);
      graphics.setColor(0);
      graphics.fillRect(0, 209, 176, 11);
      graphics.fillRect(0,0, 176, 10);
      menuSprite.placeAt(7, 0, 13, 219);
      menuSprite.drawSprite(graphics, true);
      drawText(graphics, hudValues[9], 6, 131, Graphics.TOP | Graphics.LEFT, 32, 0);
      drawText(graphics, hudValues[8], 3, 20, Graphics.TOP | Graphics.LEFT, 32, 0);
      drawText(graphics, 126, 113, 131, Graphics.TOP | Graphics.HCENTER, 32, 0);
      drawText(graphics, 127, 155, 131, Graphics.TOP | Graphics.HCENTER, 32, 0);
      int textId = hudValues[7];
      // A zero becomes -1, which drawCountedFrame treats as no text.
      if(textId == 0) {
         textId = -1;
      }

      drawCountedFrame(graphics, textId, 4, 148, 168, 43, 10, Graphics.TOP | Graphics.LEFT, 2, 20, 32, 0);
	}

	/**
	 * Recomputed from scratch, so lowering maxUnlockedLevel clears the flags again. Level 1 sets
	 * continueUnlocked and difficultyChoices 1, level 2 adds bonusUnlocked, and levels above 5 set difficultyChoices 2.
	 */
	public static final void updateUnlocks() {
      continueUnlocked = false;
      bonusUnlocked = false;
      difficultyChoices = 0;
      if(maxUnlockedLevel > 0) {
         difficultyChoices = 1;
         continueUnlocked = true;
      }

      if(maxUnlockedLevel > 1) {
         bonusUnlocked = true;
      }

      if(maxUnlockedLevel > 5) {
         difficultyChoices = 2;
      }

	}

}
