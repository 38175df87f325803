import com.alcatelonetouchx.CanvasPlus;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends CanvasPlus implements Runnable, PlayerListener
{
    public static Sprite          levelSprites[];
    public static Sprite          playerSprite;
    public static Sprite          enemySprite;
    public static Sprite          bgSprite;
    public static Sprite          exitSprite;
    public static Sprite          bossSprite;
    public static Sprite          focusActor;
    public static Sprite          markerSprite;
    public static Sprite          activeSprite;
    public static Sprite          spareSprite;
    public static Sprite          defaultSprite;
    public static int             counterValue = 0;
    public static int             indexValue;
    public static boolean         toggleFlag = false;
    public static Sprite          sprites[];
    public static Hero            selectedHero = null;
    public static byte            activeLayer = -1;
    public static int             minTileX;
    public static int             maxTileX;
    public static int             minTileY;
    public static int             maxTileY;
    public static int             mapWidth;
    public static int             lives;

    // entity/level tile data
    public static int             charOffsets[];
    public static int             layerWidths[];
    public static int             layerOffsetX[];
    public static int             effectTimers[];
    public static byte            frameData[][];

    // tile pixel dimensions
    public static int             tileSize;
    public static int             tileShift;

    public static short           boxData[][];
    public static byte            frameCounts[];
    public static byte            tileData[][];
    public static short           angleTable[];
    public static short           frameIndexes[];
    public static byte            byteBuffer[];
    public static byte            animBytes[];
    public static byte            animData[][];
    public static byte            actorParams[];
    public static short           cameraX;
    public static short           cameraY2;
    public static short           entityCount;
    public static short           focusPixelX;
    public static Vector          objectList = new Vector<>(24);
    public static Sprite          targetSprite;
    public static Sprite          spriteGrid[][];
    public static byte            currentState = 8;
    public static DataBank        activeSound = null;
    public static byte            volumeMode;
    public static Image           backBuffer;
    public static Graphics        backGraphics;
    public static boolean         needsRedraw;
    public static Image           tileImages[];
    public static DataBank        audioClips[];
    public static DataBank        tileRenderers[] = new DataBank[2];
    public static byte            compressedTiles[][][];
    public static byte            tileAttributes[][];

    // raw stream and loading offsets
    public static int             dialogIndex      = 0;
    public static InputStream     resourceStream;
    public static DataInputStream dataStream;
    public static long            headerStampA;
    public static long            headerStampB;
    public static int             frameTime;
    public static int             auxIndex;
    public static byte            joystickState[];
    public static boolean         cutscene;
    public static int             delayTicks;
    public static int             blinkCounter;
    public static int             animEnd;
    public static int             killCount;
    public static int             hintIndex;
    public static int             animTick;
    public static byte            levelParams[][];
    public static int             flags;
    public static Image           barImage;
    public static Graphics        barGraphics;

    // gameplay flags / counters
    public static boolean         aggressive;
    public static boolean         enableHit;
    public static boolean         p_Backpack;
    public static boolean         p_ReturnMenuFlag;
    public static byte            difficultyLevel;
    public static short           hoverIndex;
    private static Sprite         arrowOrigin;
    private static Sprite         arrowSprite;
    private static Image          cachedImage;
    public static boolean         isGameOver3;
    public static int             activeCount;
    public static int             flags2[];
    public static byte            pendingEvent;
    public static boolean         isDirty;
    public static int             focusedEntity;
    public static int[][][]       frameIds;
    public static String[][][]    frameFileNames;
    public static short[][][]     frameOffsets;
    public static int             currentLevel;
    public static int             deathCount;
    public static short           collisionShapes[][][];
    public static int             inputLock;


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
    public static final int readNumber(DataInputStream in, int i) {
        try {
            if (i == 0) {
                return in.readByte();
            } else if (i == 1) {
                return in.readShort();
            } else if (i == 2) {
                return in.readInt();
            } else if (i == 3) {
                return in.readUnsignedByte();
            } else {
                return in.readUnsignedShort();
            }
        } catch (Throwable throwable) {
            // Any read failure, including end of stream, goes through rethrow$, so callers see it
            // as unchecked.
            throw rethrow$(throwable);
        }
    }
    
    /**
     * Reads a length prefix in the encoding picked by i, then that many bytes.
     */
    public static final byte[] readSizedBytes(DataInputStream in, int i) {
        return readByteArray(in, readNumber(in, i));
    }
    
    public static final byte[] readByteArray (DataInputStream in, int i) {
        try {
            // A negative length throws here and is passed on through rethrow$ like a read failure.
            byte[] array = new byte[i];
            in.read(array);
            return array;
        } catch (Throwable throwable) {
            throw rethrow$(throwable);
        }
    }
    

    /**
     * Before switching, this nulls the per-layer data at the current activeLayer index, so
     * selecting the layer that is already active also clears its own data.
     */
    public static final void selectLevel(int level) {
        if (activeLayer >= 0) {
            frameIds[activeLayer] = (int[][])null;
            frameFileNames[activeLayer] = (String[][])null;
            frameOffsets[activeLayer] = (short[][])null;
            compressedTiles[activeLayer] = (byte[][])null;
            tileAttributes[activeLayer] = null;
            frameData[activeLayer] = null;
        }
        activeLayer = (byte)level;
        minTileX = layerOffsetX[activeLayer];
        maxTileX = minTileX + charOffsets[activeLayer];
        minTileY = effectTimers[activeLayer];
        maxTileY = minTileY + layerWidths[activeLayer];
        // Bottom-right scroll limits in pixels. For maxTileX 40, tileShift 4 and Viewport.width
        // 176 this gives 640 - 176 = 464.
        entityCount  = (short)((maxTileX << tileShift) - Viewport.width);
        focusPixelX = (short)((maxTileY << tileShift) - Viewport.height);
    }
    
    /**
     * Index must be 0 or 1, since tileRenderers holds two. It uses the first file and first id of
     * that track of the active layer, so selectLevel has to run first.
     */
    public static final void initTrack(int index) {
        tileRenderers[index] = new DataBank();
        tileRenderers[index].load(frameFileNames[activeLayer][index][0]);
        tileRenderers[index].selectEntry(frameIds[activeLayer][index][0]);
        tileRenderers[index].prepare(1);
    }
    
    /**
     * One step per call: dialogIndex goes up by one and picks the step. Steps 2, 3, 6, 7 and 10
     * only collect garbage. Step 11 restarts the count at 0.
     */
    public static final void loadProgress(int layer, short sec, short level)
    {
        try {
            ++dialogIndex;
            // The renderers are dropped before the reload so their data can be collected first.
            if (dialogIndex == 1) {
                tileRenderers[0] = null;
                tileRenderers[1] = null;
                loadGameData();
                DataBank.clearCache(1);
                DataBank.releaseSlot(0);
                DataBank.releaseSlot(0);
                DataBank.releaseSlot(0);
                DataBank.releaseSlot(0);
                // activeLayer is still the old layer here because selectLevel only runs at step 4.
                // So clips 16, 5 and 19 are dropped only when leaving layer 0.
                for (int i = 0; i < audioClips.length; ++i)
                    if ((audioClips[i] != null) && (activeLayer == 0) && ((i == 16) || (i == 5) || (i == 19)))
                    {
                        audioClips[i] = null;
                    }
            } else if (dialogIndex == 4) {
                // Track 1 is built one call before track 0, the same order advanceLoading uses.
                selectLevel(layer);
                initTrack(1);
            } else if (dialogIndex == 5) {
                initTrack(0);
                DataBank.setLevel(1, (volumeMode == 5 ? 50 : 100));
            } else if (dialogIndex == 6 || dialogIndex == 7) {
            } else {
                if (dialogIndex == 8)
                {
                    // place the party at the start point and move the cursor along
                    placePlayer(sec, level);
                    int idx = 0;
                    Hero mnext = Hero.leader;
                    // The walk stops at the first hero with no health, so party members behind a
                    // dead one are not placed.
                    while (mnext != null && mnext.health > 0)
                    {
                        if (isDirty)
                        {
                            mnext.state = 28;
                            mnext.setAction(0, 0);
                            mnext.mode = 9;
                            Hero.updatePending = false;
                        }
                        else
                        {
                            mnext.state = 2;
                            Hero.setPartyState((byte)3);
                            mnext.setAction(0, 0);
                            mnext.stateTimer = 0;
                            Hero.updatePending = true;
                            // The cursor sits ahead of the leader in its facing direction. With
                            // dirX 1 it is 20 + 16 = 36 pixels to the right. The camera is then
                            // centred on it.
                            Hero.cursor.posX = (short)((int)Hero.leader.posX + (20 + 16 * Sprite.dirX[(int)Hero.leader.direction]));
                            Hero.cursor.posY = (short)((int)Hero.leader.posY + (30 + 48 * Sprite.dirY[(int)Hero.leader.direction]));
                            cameraX  = (short)((int)Hero.cursor.posX - Viewport.halfWidth);
                            cameraY2  = (short)((int)Hero.cursor.posY - Viewport.halfHeight);
                            beginMoveTo(Hero.leader.posX, Hero.leader.posY, 1);
                        }
                        if (isDirty)
                        {
                            // Parked heroes are spaced 40 pixels apart along x and updated once.
                            // Active ones are spaced 20 apart and updated 15 times so they settle
                            // into position.
                            mnext.setPosition((short)(sec + idx * 40), level);
                            mnext.update();
                        }
                        else
                        {
                            mnext.setPosition((short)(sec + idx * 20), level);
                            for (int i = 0; i < 15; ++i)
                                mnext.update();
                        }
                        mnext = mnext.next;
                        ++idx;
                    }
                    beginMoveTo(sec, level, 1);
                    updatePathMovement();
                    flags2[3] = 0;
                    flags2[15] = 0;
                    for (int i = 0; i < 2; ++i)
                        joystickState[i] = 0;
                }
                else if (dialogIndex == 9)
                {
                    for (int i = 0; i < GameScreen.sprites.length; ++i)
                    {
                        if (GameScreen.sprites[i] != null)
                            GameScreen.sprites[i].tickAction();
                    }
                }
                else if (dialogIndex == 11)
                {
                    // Resetting to 0 lets the next load start from step 1. The early return skips
                    // the System.gc() below.
                    dialogIndex = 0;
                    GameScreen.currentState = 0;
                    GameScreen.needsRedraw = true;
                    cutscene = false;
                    pendingEvent = -1;
                    if (focusedEntity > -1) {
                        GameScreen.sprites[focusedEntity].onMessage(1, 0, 0);
                    }
                    return;
                }
            }
            System.gc();
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("s_loadProgress is ").append(dialogIndex).toString());
        }
    }
    
    /**
     * Two black bands of height viewHeight / 20 move toward each other as dialogIndex grows.
     */
    public static final void drawLoadingBar(Graphics gfx) {
        gfx.setClip(Viewport.left, 0, Viewport.width, Viewport.height + Viewport.top);
        gfx.setColor(0);
        gfx.fillRect(Viewport.left, 0, Viewport.width, Viewport.top);
        int i = Viewport.height / 20;
        gfx.fillRect(Viewport.left, Viewport.top + i * dialogIndex, Viewport.width, i);
        // With viewHeight 190 the band height is 9. At dialogIndex 1 the bands sit at Cursor + 9
        // and Cursor + 180; by 10 and 11 they have met.
        gfx.fillRect(Viewport.left, Viewport.top + i * (20 - dialogIndex + 1), Viewport.width, i);
    }
    
    // Loads a level step by step; dialogIndex holds the progress and reaches 100 when done.
    public static final void advanceLoading(int id) {
        // Each call runs one stage and sets dialogIndex to the next stage's lower bound.
        // Exceptions are swallowed without advancing, so a failing stage runs again on the next
        // call, continuing from wherever the stream was left.
        try {
        if (dialogIndex < 1) {
            currentLevel = 0;
            deathCount = 0;
            activeSound = null;
            DataBank.clearCache(0);
            DataBank.clearCache(0);
            DataBank.clearCache(1);
            DataBank.clearCache(0);
            DataBank.clearCache(0);
            // Row id of levelParams supplies these three values.
            animEnd = levelParams[id][0];
            killCount = levelParams[id][1];
            hintIndex = levelParams[id][2];
            animTick = 0;
            flags = 0;
            // Level ids 1, 4, 6 and 10 use the tighter viewport settings. Only id 10 sets
            // isGameOver3.
            if (id == 1 || id == 4 || id == 6 || id == 10) {
                GameScreen.aggressive = true;
                Viewport.cellWidth = 60;
                Viewport.cellHeight = 60;
                Viewport.maxStep = 48;
                Viewport.edgeMargin = 48;
                // difficultyLevel is written only for these ids; other levels keep whatever value
                // it already had.
                GameScreen.difficultyLevel = 1;
                isGameOver3 = false;
                if (id == 10) {
                    isGameOver3 = ((true));
                }
            } else {
                GameScreen.aggressive = false;
                Viewport.cellWidth = 100;
                Viewport.cellHeight = 100;
                Viewport.maxStep = 96;
                Viewport.edgeMargin = 96;
            }
            GameScreen.enableHit = true;
            GameScreen.p_Backpack = false;
            GameScreen.p_ReturnMenuFlag   = false;
            GameScreen.hoverIndex         = (short)-1;
            GameScreen.arrowOrigin       = null;
            GameScreen.arrowSprite = null;
            cachedImage    = null;
            blinkCounter       = -1;
            Viewport.width = 176;
            Viewport.height = 190;
            backBuffer = null;
            backGraphics = null;
            barImage = null;
            barGraphics = null;
            resetState();
            System.gc();
            GameScreen.loadGameData();
            dialogIndex = 1;
        }
        else if (dialogIndex < 9) {
            loadAudio(-1);
            dialogIndex = 9;
        }
        else if (dialogIndex < 10) {
            if (GameScreen.aggressive) {
                // Aggressive levels take the header and layer table from "/ms" and switch to the
                // level file at the next stage. The others read everything from "/l" plus id + 1,
                // so id 0 reads "/l1".
                resourceStream = "/ms".getClass().getResourceAsStream("/ms");
            } else {
                resourceStream = "/l".getClass().getResourceAsStream (new StringBuffer().append("/l").append(id + 1).toString());   
            }
            dataStream  = new DataInputStream(resourceStream);
            dialogIndex = 10;
        }
        else if (dialogIndex < 12) {
            // These two longs are bit masks. Bit n of headerStampA decides whether image or audio
            // entry n is loaded, and headerStampB does the same for the tile entries.
            headerStampA      = dataStream.readLong();
            headerStampB      = dataStream.readLong();
            int n             = readNumber(dataStream, 2);
            compressedTiles       = new byte[n][][];
            tileAttributes      = new byte[n][];
            frameData      = new byte[n][];
            charOffsets          = new int[n];
            layerWidths          = new int[n];
            layerOffsetX          = new int[n];
            effectTimers          = new int[n];
            frameIds     = new int[n][2][];
            frameFileNames   = new String[n][2][];
            frameOffsets = new short[n][2][];
            // Arrays stay sized for all n layers, but only layer 0 is read; the slots of the other
            // layers stay empty.
            if (inputLock == -1) {
                n = 1;
            }
            for (int i = 0; i < n; i++) {
                layerOffsetX[i] = readNumber(dataStream, 1);
                effectTimers[i] = readNumber(dataStream, 1);
                charOffsets[i] = readNumber(dataStream, 1);
                layerWidths[i] = readNumber(dataStream, 1);
                int n6 = readNumber(dataStream, 1);
                readNumber(dataStream, 1);
                GameScreen.tileSize = n6;
                GameScreen.tileShift = 0;
                // tileSize must be a power of two or this loop does not end. 16 gives tileShift 4.
                // The last layer read sets both values for all layers.
                for (int n8 = 1; n8 != GameScreen.tileSize; n8 <<= 1) {
                    GameScreen.tileShift++;
                }
                compressedTiles[i]  = new byte[2][];
                int number2  = charOffsets[i] * layerWidths[i];
                // Plane 1 comes before plane 0 in the file.
                compressedTiles[i][1]      = readByteArray(dataStream, number2);
                compressedTiles[i][0]      = readByteArray(dataStream, number2);
                // Half a byte per tile, rounded up: a 5 by 3 layer has 15 tiles and needs 8 bytes.
                tileAttributes[i]      = readByteArray(dataStream, (number2 >> 1) + number2 % 2);
                readNumber(dataStream, 0);
                frameData[i] = readByteArray(dataStream, number2);
                // mapWidth and lives only grow here, tracking the furthest right and bottom edges
                // over all layers.
                if (GameScreen.mapWidth < (layerOffsetX[i] + charOffsets[i])) {
                    GameScreen.mapWidth = layerOffsetX[i] + charOffsets[i];
                }
                if (GameScreen.lives < (effectTimers[i] + layerWidths[i])) {
                    GameScreen.lives = (effectTimers[i] + layerWidths[i]);
                }
                readNumber(dataStream, 0);
                boolean boolean1 = (readNumber(dataStream, 0) == 1);
                if (boolean1) {
                    // Track 1 is stored before track 0.
                    for (int n9 = 1; n9 >= 0; --n9) {
                        int j = (readNumber(dataStream, 0));
                        frameIds[i][n9] = new int[j];
                        frameFileNames[i][n9] = new String[j];
                        for (int n10 = 0; n10 < j; ++n10) {
                            frameIds[i][n9][n10] = readNumber(dataStream, 0);
                            frameFileNames[i][n9][n10] = new StringBuffer().append("/").append(dataStream.readUTF()).append(".gli").toString();
                        }
                        // The stored size is in bytes; halving it gives the count of shorts, so 12
                        // gives 6.
                        int n5  = (readNumber(dataStream, 1) >> 1);
                        frameOffsets[i][n9] = new short[n5];
                        for (int n12 = 0; n12 < n5; ++n12) {
                            frameOffsets[i][n9][n12] = dataStream.readShort();
                        }
                    }
                }
                else {
                    // Without frame tables each track has one file with id 0, and frameOffsets
                    // stays null.
                    for (int n13 = 1; n13 >= 0; --n13) {
                        frameIds[i][n13] = new int[1];
                        frameIds[i][n13][0] = 0;
                        frameFileNames[i][n13] = new String[1];
                        frameFileNames[i][n13][0] = new StringBuffer().append("/").append(dataStream.readUTF()).append(".gli").toString();
                    }
                }
            }
            System.gc();
            dialogIndex = 12;
        }
        else if (dialogIndex < 15) {
            if (GameScreen.aggressive) {
                dataStream.close();
                dataStream = null;
                resourceStream = "/l".getClass().getResourceAsStream(new StringBuffer().append("/l").append(id + 1).toString());
                dataStream  = new DataInputStream(resourceStream);
            }
            Runtime.getRuntime().freeMemory();
            int n        = readNumber(dataStream, 1);
            GameScreen.sprites       = new Sprite[n];
            for (int n27 = 0; n27 < n; ++n27) {
                int number3  = readNumber(dataStream, 3);
                GameScreen.sprites[n27] = readSprite(n27, dataStream, number3);
                // If several sprites have kind 77, the last one read becomes bgSprite.
                if (GameScreen.sprites[n27].kind == 77) {
                    GameScreen.bgSprite = GameScreen.sprites[n27];
                }
            }
            System.gc();
            n             = readNumber(dataStream, 1);
            GameScreen.boxData      = new short[n][4];
            GameScreen.frameCounts       = new byte[n];
            GameScreen.tileData      = new byte[n][];
            for (int n28 = 0; n28 < n; ++n28) {
                int number4  = readNumber(dataStream, 3);
                GameScreen.tileData[n28] = new byte[number4];
                GameScreen.boxData[n28][0] = (short)readNumber(dataStream, 1);
                GameScreen.boxData[n28][1] = (short)readNumber(dataStream, 1);
                GameScreen.boxData[n28][2] = (short)readNumber(dataStream, 1);
                GameScreen.boxData[n28][3] = (short)readNumber(dataStream, 1);
            }
            n        = readNumber(dataStream, 1);
            GameScreen.angleTable       = new short[n];
            GameScreen.frameIndexes        = new short[n];
            GameScreen.byteBuffer        = new byte[n];
            GameScreen.animBytes       = new byte[n];
            for (int n30 = 0; n30 < n; ++n30) {
                readNumber(dataStream, 3);
                GameScreen.angleTable[n30] = (short)readNumber(dataStream, 1);
                GameScreen.frameIndexes[n30] = (short)readNumber(dataStream, 1);
                GameScreen.byteBuffer[n30] = (byte)readNumber(dataStream, 3);
                GameScreen.animBytes[n30] = (byte)readNumber(dataStream, 3);
            }
            // The counter is a byte, so this loop only ends when n is at most 127. Each entry b5
            // is listed under both of its tileData groups.
            for (byte b5 = 0; b5 < n; ++b5) {
                // An index out of range or a full group skips the rest of that entry instead of
                // failing the stage.
                try {
                    byte b6 = GameScreen.byteBuffer[b5];
                    GameScreen.tileData[b6][GameScreen.frameCounts[b6]] = b5;
                    GameScreen.frameCounts[b6]++;
                    byte b7 = GameScreen.animBytes[b5];
                    GameScreen.tileData[b7][GameScreen.frameCounts[b7]] = b5;
                    GameScreen.frameCounts[b7]++;
                } catch (Exception exx) {
                }
            }
            dialogIndex = 15;
        }
        else if (dialogIndex < 20) {
            readNumber(dataStream, 1);
            int n2  = (readNumber(dataStream, 1));
            GameScreen.animData      = new byte[n2][];
            for (int n32 = 0; n32 < n2; ++n32) {
                GameScreen.animData[n32] = readSizedBytes(dataStream, 1);
            }
            GameScreen.actorParams      = readSizedBytes(dataStream, 1);
            n2            = readNumber(dataStream, 3);
            GameScreen.collisionShapes     = new short[n2][][];
            for (int n34 = 0; n34 < n2; ++n34) {
                int number7  = readNumber(dataStream, 3);
                GameScreen.collisionShapes[n34] = new short[number7][];
                for (int n35 = 0; n35 < number7; ++n35) {
                    int number8  = readNumber(dataStream, 3) >> 1;
                    GameScreen.collisionShapes[n34][n35] = new short[number8];
                    for (int n36 = 0; n36 < number8; ++n36) {
                        GameScreen.collisionShapes[n34][n35][n36] = dataStream.readShort();
                    }
                }
            }
            GameScreen.loadTable(dataStream, false);
            // Only the references are dropped; this stream is not closed.
            dataStream = null;
            resourceStream = null;
            dialogIndex = 25;
        }
        else if (dialogIndex < 30) {
            // selectLevel first clears the slot at the old activeLayer index of the freshly loaded
            // arrays, so this stage expects activeLayer to be -1.
            selectLevel(0);
            initTrack(0);
            dialogIndex = 30;
        }
        else if (dialogIndex < 35) {
            initTrack(1);
            DataBank.setLevel(1, volumeMode == 5 ? 50 : 100);
            dialogIndex = 35;
        }
        else if (dialogIndex < 36) {
            dialogIndex = 36;
        }
        else if (dialogIndex < 41) {
            resourceStream = "/i".getClass().getResourceAsStream("/i");
            dataStream = new DataInputStream(resourceStream);
            dialogIndex = 41;
        }
        else if (dialogIndex < 45)
        {
            // Four idle calls, from 41 to 45, before the count is read.
            ++dialogIndex;
        }
        else if (dialogIndex < 46) {
            int n = readNumber(dataStream, 1);
            GameScreen.tileImages = new Image[n];
            GameScreen.audioClips = new DataBank[n];
            dialogIndex = 46;
        }
        else if (dialogIndex < 70) {
            // Progress runs from 46 to 70 over the entries. With 48 entries, 24 loads give 58. The
            // buffers and volume levels below are set only when an entry returns false. If all
            // tileImages.length entries load, dialogIndex reaches 70 here and the next call moves
            // on without them.
            dialogIndex = 46 + 24 * (++frameTime) / GameScreen.tileImages.length;
            if (!loadImageEntry(headerStampA, dataStream, true)) {
                dataStream = null;
                resourceStream = null;
                System.gc();
                frameTime       = 0;
                dialogIndex     = 70;
                backBuffer  = Image.createImage(176, 15);
                backGraphics = backBuffer.getGraphics();
                barImage  = Image.createImage(89, 13);
                barGraphics = barImage.getGraphics();
                DataBank.setLevel(0, volumeMode == 5 ? 45 : 90);
                DataBank.setLevel(0, volumeMode == 5 ? 45 : 90);
                DataBank.setLevel(0, volumeMode == 5 ? 45 : 90);
                DataBank.setLevel(0, (!GameScreen.aggressive) ? 90 : 120);
            }
        }
        else if (dialogIndex < 71) {
            resourceStream = "/b".getClass().getResourceAsStream("/b");
            dataStream = new DataInputStream(resourceStream);
            int n = readNumber(dataStream, 1);
            Sprite.imageIds = new int[n];
            Sprite.regionData = new byte[n][];
            Sprite.frameOffsets = new byte[n][];
            Sprite.frameIndices = new byte[n][];
            Sprite.animOffsets = new short[n][];
            Sprite.frameStarts = new short[n][];
            frameTime      = 0;
            dialogIndex = 71;
        }
        else if (dialogIndex < 95) {
            ++frameTime;
            // Same progress scheme over 71 to 95, using the count of Sprite tables.
            dialogIndex = 71 + 24 * frameTime / Sprite.imageIds.length;
            if (!loadTileEntry(headerStampB, dataStream, false)) {
                frameTime     = 0;
                dialogIndex = 95;
            }
        }
        else if (dialogIndex < 96) {
            GameScreen.levelSprites    = new Sprite[3];
            int n       = readNumber(dataStream, 1);
            for (int n49 = 0; n49 < n; ++n49) {
                System.gc();
                int number9  = readNumber(dataStream, 3);
                Sprite sprite = readSprite(-1, dataStream, number9);
                short kind = sprite.kind;
                if (kind == 13) {
                    GameScreen.playerSprite = sprite;
                } else if (kind == 15) {
                    Hero.cursor = sprite;
                } else if (kind == 8) {
                    GameScreen.enemySprite = sprite;
                } else if (kind == 23) {
                    GameScreen.exitSprite = sprite;
                } else if (kind == 18) {
                    GameScreen.bossSprite = sprite;
                } else if (kind == 14) {
                    short index = sprite.params[1];
                    // params[1] picks the slot; values of 3 or more are dropped. A negative value
                    // throws and fails the whole stage.
                    if (index < 3) {
                        GameScreen.levelSprites[index] = sprite;
                    }
                } else if (kind == 24) {
                    GameScreen.focusActor = sprite;
                } else if (kind == 4) {
                    GameScreen.activeSprite = sprite;
                } else if (kind == 31) {
                    GameScreen.defaultSprite = sprite;
                }
            }
            if (dataStream != null) {
                dataStream.close();
            }
            dataStream = null;
            resourceStream = null;
            dialogIndex = 96;
        }
        else {
            loadLevel();
            GameScreen.saveGame(-1);
            dialogIndex = 100;

            // In aggressive levels everyone behind the leader is parked, up to the first hero with
            // no health.
            if (GameScreen.aggressive)
            {
                for (Hero next = Hero.leader.next; next != null && next.health > 0; next = next.next)
                {
                    next.state = 28;
                    next.setAction(0, 0);
                    next.mode = 9;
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
    public static final boolean loadImageEntry(long l, DataInputStream dIS, boolean bImageMode) {
        try {
            System.gc();
            int n;
            if ((n  = readNumber(dIS, 3)) == 255) {
                return false;
            }
            int format = readNumber(dIS, 3);
            // Stored payload length, used only to skip the entry when its mask bit is clear.
            int n2   = readNumber(dIS, 4);
            // Java uses only the low 6 bits of a long shift count, so indexes 64 and above test
            // the same bits as index minus 64.
            if (bImageMode && 1L << n > l) {
                return false;
            }
            if ((1L << n & l) != 0L) {
                if (format == 1) {
                    GameScreen.audioClips[n] = new DataBank();
                    GameScreen.audioClips[n].read(dIS);
                    if (n <= 3) {
                        GameScreen.audioClips[n].prepare((n == 1 || n == 3) ? 0 : 0);
                    } else {
                        GameScreen.audioClips[n].prepare((n == 8 || n == 6) ? 0 : (n == 10 || n == 4)  ? 0 : (n == 29 || n == 27) ? ((!GameScreen.aggressive) ? 0 : 0) : (n == 23 || n == 17 || n == 26 || n == 21 || n == 25 || n == 9 || n == 16 || n == 5 || n == 7 || n == 20) ? 0 : 0);
                    }
                    // These clips are still read so the stream stays aligned, then dropped in
                    // aggressive levels.
                    if (GameScreen.aggressive && n <= 3) {
                        GameScreen.audioClips[n] = null;
                    }
                } else {
                    // Palette image: width, height, a palette of ARGB ints, then one palette index
                    // byte per pixel.
                    if (format == 5) {
                        int n6 = readNumber(dIS, 4);
                        int n7 = readNumber(dIS, 4);
                        int n8 = readNumber(dIS, 3);
                        int[] array2                     = new int[n8];
                        for (int i = 0; i < n8; ++i) {
                            array2[i] = readNumber(dIS, 2);
                        }
                        int n9               = n6  * n7;
                        byte[] array3        = readByteArray(dIS, n9);
                        int[] array4 = new int[n9];
                        for (int j = 0; j < n9; ++j) {
                            // Index bytes are signed, so a value of 128 or more indexes negative,
                            // throws, and ends the list through the catch.
                            array4[j]  = array2[array3[j]];
                        }
                        GameScreen.tileImages[n] = Image.createRGBImage(array4, n6, n7, true);
                    }
                    else {
                        int n12;
                        byte[] array6  = new byte[n12  = n2];
                        dIS.read(array6);
                        GameScreen.tileImages[n] = Image.createImage(array6, 0, array6.length);
                    }
                }
            } else {
                // A clear mask bit skips the payload and leaves both slots for this index empty.
                dIS.skipBytes(n2);
                GameScreen.audioClips[n] = null;
                GameScreen.tileImages[n] = null;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    
}
