import com.alcatelonetouchx.CanvasPlus;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends CanvasPlus implements Runnable,PlayerListener {

    public static Sprite[] levelSprites;
    public static Sprite playerSprite;
    public static Sprite enemySprite;
    public static Sprite bgSprite;
    public static Sprite exitSprite;
    public static Sprite bossSprite;
    public static Sprite focusActor;
    public static Sprite attackUnit;
    public static Sprite menuSprite;
    public static Sprite markerSprite;
    public static Sprite cursorSprite;
    public static Sprite overlaySprite;
    public static int currentStage = 0;
    public static byte gameState;
    public static int cameraX3;
    public static boolean paused = false;
    public static Sprite[] sprites;
    public static Sprite focusSprite = null;
    public static byte activeLayer = -1;
    public static byte[][] frameData;
    public static short[][] boxData;
    public static byte[] frameCounts;
    public static byte[][] tileData;
    public static short[] angleTable;
    public static short[] frameIndexes;
    public static byte[] byteBuffer;
    public static byte[] animBytes;
    public static byte[][] animData;
    public static short cameraX;
    public static short cameraY2;
    public static short entityCount;
    public static short focusPixelX;
    public static short[] menuOffsets = new short[4];
    public static Vector enemyList = new Vector<>(20);
    public static Vector effectList = new Vector<>(8);
    public static Sprite bonusScreen;
    public static Sprite baseUnit;
    public static short[] colStarts;
    public static short[] colOffsets;
    public static Sprite[][] spriteGrid;
    public static Sprite[] spriteList;
    public static short[] keyBuffer;
    public static boolean isPaused;
    public static int elapsedTicks;
    public static boolean frozen;
    public static int[] levelScores;
    public static byte currentLevel3;
    public static int frameCounter = 0;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static boolean isGameOver = false;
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
    public static short[][] dataTable;
    public static byte[][][] compressedTiles;
    public static byte[][] tileAttributes;
    public static int frameTime = 0;
    public static int lastKey;
    public static int digitIndex;
    public static int cursorIndex;
    public static int selectedIndex;
    public static String appProperties[];
    public static String propertyKeys[];
    public static boolean demoMode2;
    public static int cursorX;
    public static int cursorY;
    public static long bestTimeMs;
    public static int animFrame;
    public static int flags;
    public static int targetIndex;
    public static int holdTicks;
    public static Image barImage;
    public static Graphics barGraphics;
    public static short highlightId;
    public static boolean aggressive;
    public static boolean inputEnabled;
    public static boolean isGameOver2;
    public static boolean alertActive;
    public static boolean menuOpen;
    public static short selectedType;
    private static Sprite savedSprite;
    private static Sprite previousSprite;
    private static Image cachedImage;
    public static Sprite bubbleSprite;
    public static byte leftAxis;
    public static byte popupKind;
    public static byte heldKey;
    public static byte pendingKey;
    public static boolean hasKeyFocus;
    public static int displayValue;
    public static int level;
    public static boolean canRecruit;
    public static int comboCount2;
    public static byte audioData[][], audioChannels[][], audioIds[];
    public static boolean[] enqueuedRegions;
    public static boolean[] clearedLevels;
    public static byte highScoreBytes[];
    public static int deltaX;
    public static int deltaY;
    public static int absStepX;
    public static int absStepY;
    public static int attempts;
    public static int cachedLayerId;
    public static int killCount2;
    public static boolean canContinue;
    public static boolean hasTarget;
    public static int[] counters;
    public static int dragDeltaX;
    public static int dragDeltaY;
    public static short[] dragPathX;
    public static short[] dragPathY;
    public static byte[] dragFlags;
    public static int hitIndex;
    public static int[] buttonSlots;
    public static int[] hitDamage;
    public static int[] effectQueue;
    public static boolean scrollLocked;
    public static int[] hudValues;
    public static int menuCursor;
    public static Image hudImage;
    public static Graphics hudGraphics;
    public static boolean bossDefeated;
    public static boolean demoMode;

    private static int pendingDx;
    private static int pendingDy;
    private static int remainX;
    private static int remainY;
    private static int stepDx;
    private static int stepDy;

    private static int stepCount2;

    public static final void resetState() {
        resetSession();
        Hero.busy = false;
        frozen = false;
        counters[15] = 0;
        counters[22] = -1;
        activeLayer = -1;
        Hero.pendingAction = null;
        aggressive = false;
        inputEnabled = true;
        isGameOver2 = false;
        alertActive = false;
        selectedType = -1;
        savedSprite = null;
        previousSprite = null;
        cachedImage = null;
        leftAxis = -1;
        popupKind = -1;
        heldKey = -1;
        pendingKey = -1;
        hasKeyFocus = false;
        holdTicks = 0;
        comboCount2 = 0;
        menuOpen = false;
        displayValue = 0;
        level = 0;
        canRecruit = false;
        targetIndex = -1;
        Hero.actionQueued = false;
        Hero.actionType = -1;
        Hero.actionIndex = -1;
        highlightId = -1;
        scrollLocked = false;

        // Visible play area below the top bar
        Viewport.top = 14;
        Viewport.left = 0;
        Viewport.width = 176;
        Viewport.height = 220 - Viewport.top - 15 - 1;
        Viewport.halfWidth = Viewport.width >> 1;
        Viewport.halfHeight = Viewport.height >> 1;

        sprites = null;
        animData = null;
        frameData = null;
        boxData = null;
        frameCounts = null;
        tileData = null;
        angleTable = null;
        frameIndexes = null;
        byteBuffer = null;
        animBytes = null;
        effectList.removeAllElements();
        effectList.trimToSize();
        bonusScreen = null;
        baseUnit = null;
        colStarts = null;
        colOffsets = null;
        spriteGrid = null;
        spriteList = null;
        keyBuffer = null;
        audioData = null;
        audioChannels = null;
        audioIds = null;
        enqueuedRegions = null;
        clearedLevels = null;
        highScoreBytes = null;
        currentStage = 0;
        Sprite.instanceCount = 0;
        Sprite.nextId = 0;
        Sprite.updateTick = 0;
        Hero.route = null;
        Hero.grabbedTarget = null;
        Hero.cursor = null;
        Overlay.activeIds[2] = -1;
        Overlay.queuedIds[2] = -1;
        Overlay.activeCount = 0;
        Overlay.queuedCount = 0;
        // Both overlay lists hold 10 slots.
        for (int i = 0; i < 10; i++) {
            Overlay.activeItems[i] = null;
            Overlay.queuedItems[i] = null;
        }
        Hero.cursor = null;
        Hero.team = null;
        playerSprite = null;
        enemySprite = null;
        exitSprite = null;
        bossSprite = null;
        attackUnit = null;
        menuSprite = null;
        focusActor = null;
        levelSprites = null;
        Sprite.sharedCache = null;
        Sprite.animTable = null;
        Sprite.frameTable = null;
        Sprite.moduleTable = null;
        backBuffer2 = null;
        backBuffer3 = null;
        compressedTiles = null;
        tileAttributes = null;
        tileRenderers[0] = null;
        tileRenderers[1] = null;
        DataBank.unload(1);
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                tileImages[i] = null;
            }
            tileImages = null;
        }
        hudImage = null;
        hudGraphics = null;
        if (audioClips != null) {
            for (int i = 0; i < audioClips.length; i++) {
                if (audioClips[i] != null) {
                    audioClips[i] = null;
                }
            }
            audioClips = null;
            DataBank.unload(0);
            DataBank.unload(0);
            DataBank.unload(0);
            DataBank.unload(0);
        }
        backBuffer = null;
        backGraphics = null;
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
        if (Hero.followerCount <= 0) {
            // No followers - instant game over
            changeState(Hero.leader, -1);
            return;
        }

        // elapsedTicks 3 hands over to the isPaused branch on the next call. That branch sets
        // elapsedTicks to 2 if every chained sprite is at stage 1, or to 0 otherwise.
        if (elapsedTicks == 3) {
            elapsedTicks = 0;
            isPaused = true;
            return;
        }

        if (elapsedTicks == 2) {
            bonusScreen = bonusScreen.nextInCell;

            if (bonusScreen != null) {
                // Skips units whose params[6] is negative.
                while (bonusScreen.params[6] < 0) {
                    bonusScreen = bonusScreen.nextInCell;
                }
                
                if (bonusScreen != baseUnit) {
                    counters[18] = baseUnit.params[3];
                }

                counters[4] = 0;
                bonusScreen.notifyLinked(4, bonusScreen.spriteId);


                if (cachedLayerId != 0) {
                    Sprite sprite = bonusScreen;

                    // Finds the first unit from here onward with a nonzero params[10]. A negative
                    // trigger there becomes a delay of 20.
                    while (sprite != null && sprite.params[10] == 0) {
                        sprite = sprite.nextInCell;
                    }

                    if (sprite != null) {
                        hasTarget = true;
                        counters[5] = sprite.params[7];
                        short trigger = sprite.params[10];
                        
                        if (!aggressive && bonusScreen != baseUnit && counters[5] != -1) {
                            setState((byte) 3, 
                                trigger < 0 ? 20 : (int) trigger);
                        }
                        
                        attempts = 0;
                    }
                }

                // Stored so the next pass checks the params[10] of the unit just left.
                cachedLayerId = bonusScreen.params[10];
                elapsedTicks = 0;

                // While baseUnit.params[9] is non-negative, the previous unit's params[9] is added
                // up. Otherwise the total restarts from the current unit.
                if (baseUnit.params[9] >= 0) {
                    if (bonusScreen.prevInCell != baseUnit) {
                        killCount2 += bonusScreen.prevInCell.params[9];
                    }
                } else {
                    killCount2 = bonusScreen.params[9];
                }

                if (!aggressive) {
                    hasKeyFocus = killCount2 >= 0;
                    queueSoundEffect(166, (byte) 0, 0);
                    saveGame(bonusScreen.prevInCell.params[6]);
                }
            }
        } else if (isPaused) {
            isPaused = false;
            elapsedTicks = 2;

            short index = bonusScreen.params[6];

            // Walks the chain through params[6] from the current unit. Any sprite at stage -1 ends
            // the game as a defeat. Any stage other than 1 keeps the turn from advancing.
            while (index >= 0 && sprites[index] != null) {
                int stage = sprites[index].stage;

                if (stage == -1) {
                    changeState(sprites[index], -1);
                    break;
                }

                if (stage != 1) {
                    elapsedTicks = 0;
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

            if (elapsedTicks == 2) {
                if (bonusScreen != baseUnit) {
                    bonusScreen.notifyLinked(1, bonusScreen.spriteId);
                    bonusScreen.notifyLinked(2, bonusScreen.spriteId);
                    bonusScreen.notifyLinked(3, bonusScreen.spriteId);
                    bonusScreen.notifyLinked(5, bonusScreen.spriteId);
                }

                // When every chained sprite has finished and no unit follows in the cell, the
                // level is won.
                if (bonusScreen.nextInCell == null) {
                    changeState(Hero.leader, 1);
                }
            }
        }
    }

    public static final void changeState(Sprite actor, int victory) { 
        if (actor != null) {
            dragDeltaX = 0;
            dragDeltaY = 0;
            // Runs before elapsedTicks is set to victory, so the pan towards the actor still
            // starts on a defeat. beginMoveTo ignores calls once elapsedTicks is -1.
            beginMoveTo(actor.posX, actor.posY, 4);
        }

        Hero.grabbedTarget = null;
        Hero.updatePending = false;
        // counters[15] is 1 only on a victory; a defeat and any other value both give 2.
        counters[15] = (victory == 1) ? 1 : 2;
        elapsedTicks = victory;
        canContinue = false;

        stopAudio(9);
        
        if (victory == 1) {
            updateScore();
            // Keeps only the best score per level.
            if (levelScores[currentLevel3] < hudValues[6]) levelScores[currentLevel3] = hudValues[6];
            
            // difficulty2 of 0 gives fontSize 0, 1 to 5 give 1, and 6 or more leave it unchanged.
            if (difficulty2 < 1) fontSize = 0;
            else if (difficulty2 < 6) fontSize = 1;
            if (difficulty2 < 2) bonusPending = true;
            
            // difficulty2 never drops and stays at most levelCount - 1. Winning level 2 of 10 from
            // difficulty 1 gives max(1, min(3, 9)) = 3.
            difficulty2 = (byte) Math.max(difficulty2, Math.min(currentLevel3 + 1, levelCount - 1));
            saveRecords();
            updateUnlocks();
            playAudio(16);
            setState((byte) 5, 20);
        } else if (victory == -1) {
            playAudio(15);
            // The delay before the end state is 5 when aggressive and 50 otherwise.
            if (aggressive) setState((byte) 5, 5);
            else setState((byte) 5, 50);
        }

        counters[6] = 0;
        counters[10] = 0;
        counters[2] = 0;

        if (aggressive) {
            isGameOver2 = true;
        }
    }

    public static final void loadResources2() {
        try {
            // Reads, in this order: the level count, one bonus value per level, the table count,
            // then each table's length followed by its entries.
            DataInputStream is = new DataInputStream("/c".getClass().getResourceAsStream("/c"));
            levelCount = readNumber(is, 1);
            bonusValues = new short[levelCount];
            for (int i = 0; i < levelCount; i++) bonusValues[i] = (short)readNumber(is, 1);
            int tc = readNumber(is, 3);
            dataTable = new short[tc][];
            for (int i = 0; i < tc; i++) {
                // Runs the collector before each table allocation so the arrays from earlier steps
                // can be reclaimed first.
                System.gc();
                int tl = readNumber(is, 3);
                dataTable[i] = new short[tl];
                for (int j = 0; j < tl; j++) dataTable[i][j] = (short)readNumber(is, 1);
            }
            is.close();
            int emptyProps = 0;
            for (int i = 0; i < propertyKeys.length; i++) {
                appProperties[i] = ((MIDlet)GloftR6VS.app).getAppProperty(propertyKeys[i]);
                // Blank or whitespace-only properties are stored as null and never count as "DEL".
                if (appProperties[i] == null || appProperties[i].trim().length() == 0) appProperties[i] = null;
                else if (appProperties[i].equals("DEL")) emptyProps++;
            }
            // demoMode is cleared only when every key reads "DEL". One missing or different value
            // leaves it as it was.
            if (emptyProps == propertyKeys.length) demoMode = false;
        } catch (Exception e) {}
    }

    public static final void syncPlayerStat() {
        if (bonusScreen != null && bonusScreen != baseUnit) {
            hudValues[7] = bonusScreen.params[7];
        } else {
            // 95 is used when there is no current unit or the current unit is the base one.
            hudValues[7] = 95;
        }
        counters[6] = 0;
        menuCursor = 0;
        enterState((byte) 30);
    }

    public static final void updatePathMovement() {
        if (cursorSprite != null) {
            cameraX = (short) (cursorSprite.posX - Viewport.halfWidth);
            cameraY2 = (short) (cursorSprite.posY - Viewport.halfHeight);

            // Unless bossDefeated, the camera stays within [0, entityCount] by [0, focusPixelX].
            if (!bossDefeated) {
                if (cameraX < 0) {
                    cameraX = 0;
                } else if (cameraX > entityCount) {
                    cameraX = entityCount;
                }

                if (cameraY2 < 0) {
                    cameraY2 = 0;
                } else if (cameraY2 > focusPixelX) {
                    cameraY2 = focusPixelX;
                }
            }

            // Keeps the cursor inside the visible rectangle after the camera moves.
            Hero.cursor.posX = (short) Math.max(cameraX, Hero.cursor.posX);
            Hero.cursor.posX = (short) Math.min(Hero.cursor.posX, cameraX + Viewport.width);
            Hero.cursor.posY = (short) Math.max(cameraY2, Hero.cursor.posY);
            Hero.cursor.posY = (short) Math.min(Hero.cursor.posY, cameraY2 + Viewport.height);
        } else if (dragDeltaY < dragDeltaX) {
            // These key masks skip the rest of the path and jump the camera to its final entry.
            if (consumeFlag(131072, true) || consumeFlag(262656, true)) {
                dragDeltaY = dragDeltaX - 1;
                cameraX = (short) (dragPathX[dragDeltaY] - Viewport.halfWidth);
                cameraY2 = (short) (dragPathY[dragDeltaY] - Viewport.halfHeight);
                hitIndex = -1;
                needsRedraw = true;
            }

            if (counters[5] == 0) {
                counters[16] = dragFlags[dragDeltaY];
            }

            deltaX = dragPathX[dragDeltaY] - Viewport.halfWidth - cameraX;
            deltaY = dragPathY[dragDeltaY] - Viewport.halfHeight - cameraY2;
            absStepX = Math.abs(deltaX);
            absStepY = Math.abs(deltaY);

            // The camera moves half the remaining distance per frame, then the larger axis is
            // capped at 20 with the ratio kept. Offsets of 100 and 40 halve to 50 and 20, then
            // scale to 20 and 8.
            if (absStepX > 1) absStepX >>= 1;
            if (absStepY > 1) absStepY >>= 1;

            if (absStepX >= absStepY) {
                if (absStepX > 20) {
                    absStepY = 20 * absStepY / absStepX;
                    absStepX = 20;
                }
            } else if (absStepY > 20) {
                absStepX = 20 * absStepX / absStepY;
                absStepY = 20;
            }

            if (deltaX < 0) deltaX = -absStepX;
            else deltaX = absStepX;

            if (deltaY < 0) deltaY = -absStepY;
            else deltaY = absStepY;

            setState((byte) 4, 0);

            cameraX += deltaX;
            cameraY2 += deltaY;

            // Clamping zeroes the delta, so a point the camera cannot reach counts as arrived once
            // the edge is hit.
            if (cameraX < 0) {
                cameraX = 0;
                deltaX = 0;
            } else if (cameraX > entityCount) {
                cameraX = entityCount;
                deltaX = 0;
            }

            if (cameraY2 < 0) {
                cameraY2 = 0;
                deltaY = 0;
            } else if (cameraY2 > focusPixelX) {
                cameraY2 = focusPixelX;
                deltaY = 0;
            }

            // On arrival at the last entry the path ends at once. At any other entry the camera
            // waits 15 frames before moving on. From the second-to-last entry it snaps straight to
            // the last one and ends in the same frame.
            if (deltaX == 0 && deltaY == 0) {
                if (hitIndex < 0) {
                    if (dragDeltaY == dragDeltaX - 1) {
                        hitIndex = 0;
                    } else {
                        hitIndex = 15;
                    }
                }

                if (hitIndex >= 0) {
                    if (hitIndex == 0) {
                        if (dragDeltaY == dragDeltaX - 2) {
                            dragDeltaY = dragDeltaX - 1;
                            cameraX = (short) (dragPathX[dragDeltaY] - Viewport.halfWidth);
                            cameraY2 = (short) (dragPathY[dragDeltaY] - Viewport.halfHeight);
                            hitIndex = -1;
                            needsRedraw = true;
                        }
                        advancePathStep();
                    }
                    --hitIndex;
                }
            }
        } else {
            dragDeltaY = 0;
            dragDeltaX = 0;

            // Pans over stepCount2 + 1 frames. When the count reaches 0, the step becomes the
            // remainder rounded toward zero to an even number, and it is applied on the following
            // frame. With j = 4 and remainX = 100, the step is 24: four frames cover 96 and a
            // fifth covers 4.
            if (stepCount2 >= 0) {
                pendingDx += stepDx;
                pendingDy += stepDy;
                remainX -= stepDx;
                remainY -= stepDy;
                stepCount2--;
                if (stepCount2 == 0) {
                    stepDx = (remainX / 2) << 1;
                    stepDy = (remainY / 2) << 1;
                }
            }

            if (pendingDx != 0) {
                pendingDx += cameraX;
                // In mode 2 the camera may overshoot the right edge by a view width plus 32 and
                // the bottom edge by 32.
                if (Hero.mode2 != 2) {
                    pendingDx = Math.min(entityCount, pendingDx);
                    pendingDx = Math.max(pendingDx, 0);
                } else {
                    pendingDx = Math.min(entityCount + Viewport.width + 32, pendingDx);
                    pendingDx = Math.max(pendingDx, 0);
                }
                cameraX = (short) pendingDx;
                pendingDx = 0;
            }

            if (pendingDy != 0) {
                pendingDy += cameraY2;
                if (Hero.mode2 != 2) {
                    pendingDy = Math.min(focusPixelX, pendingDy);
                    pendingDy = Math.max(pendingDy, 0);
                } else {
                    pendingDy = Math.min(focusPixelX + 32, pendingDy);
                    pendingDy = Math.max(pendingDy, 0);
                }
                cameraY2 = (short) pendingDy;
                pendingDy = 0;
            }
        }

        // Visible rectangle as left, top, right, bottom. isInView tests box-shaped sprites against
        // it.
        menuOffsets[0] = cameraX;
        menuOffsets[1] = cameraY2;
        menuOffsets[2] = (short) (cameraX + Viewport.width);
        menuOffsets[3] = (short) (cameraY2 + Viewport.height);
    }

    public static final void advancePathStep() {
        // Passing the last entry ends the path, clears it and sets state 0.
        if (++dragDeltaY >= dragDeltaX) {
            setState((byte) 0, 0);
            dragDeltaY = 0;
            dragDeltaX = 0;
        }
    }

    public static final void beginMoveTo(int x, int y, int j) {
        // Ignored after a defeat (elapsedTicks == -1), while a cursor sprite is being followed, or
        // when j <= 0. The target is the camera offset that centres (x, y) in the view.
        if (elapsedTicks != -1 && cursorSprite == null) {
            if (j > 0) {
                remainX = x - cameraX - Viewport.halfWidth;
                remainY = y - cameraY2 - Viewport.halfHeight;

                stepCount2 = j;
                // Rounds each step toward zero to an even number: 100 / 4 = 25, then 25 / 2 = 12,
                // then 12 << 1 = 24. Odd leftovers are handled by the final step in
                // updatePathMovement.
                stepDx = remainX / stepCount2 / 2 << 1;
                stepDy = remainY / stepCount2 / 2 << 1;
            }
        }
    }

    public static final void resetCounters() {
        counters[3] = 0;
        counters[20] = 0;
    }

    /**
     * Builds a camera path of at most 7 entries and clobbers deltaX/deltaY as scratch. The first
     * call stores the current view centre as entry 0 with flag -1, then recurses to add the real
     * point. Each later point is inserted just before the last entry, so that starting centre
     * always stays last. After two calls the path is [p1, p2, start].
     */
    public static final void addPathPoint(int x, int y, int flag) {
        if (gameState != 5 && dragDeltaX < 7) {
            int index;

            if (dragDeltaX == 0) {
                deltaX = x;
                deltaY = y;
                x = cameraX + Viewport.halfWidth;
                y = cameraY2 + Viewport.halfHeight;
                index = 0;
            } else {
                dragPathX[dragDeltaX] = dragPathX[dragDeltaX - 1];
                dragPathY[dragDeltaX] = dragPathY[dragDeltaX - 1];
                dragFlags[dragDeltaX] = dragFlags[dragDeltaX - 1];
                index = dragDeltaX - 1;
            }

            dragPathX[index] = (short) x;
            dragPathY[index] = (short) y;
            dragDeltaX++;

            if (dragDeltaX == 1) {
                dragFlags[index] = -1;
                addPathPoint(deltaX, deltaY, flag);
                return;
            }

            dragFlags[index] = (byte) flag;
        }
    }

    /**
     * Each slot array holds a count at index 0, then 10 triples of x, y and value starting at 1 +
     * 3i. A value of -1 marks a free slot. When all 10 are taken the entry is dropped.
     */
    public static final void addEffectSlot(int type, short x, short y, int value) {
        int[] slots;

        if (type == 0) {
            slots = buttonSlots;
        } else if (type == 3) {
            // Type 3 entries are ignored while a focus sprite is set.
            if (focusSprite != null) return;
            slots = effectQueue;
        } else {
            slots = hitDamage;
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
        if (sprite.kind != 50 && sprite.drawMode != 2) {
            int range = 16;

            if (sprite.kind == 55 || sprite.kind == 7) {
                range = 120;
            } else if (sprite.kind == 39) {
                range = 32;
            } else if (sprite.kind == 57 || sprite.kind == 60 || sprite.kind == 59) {
                return boxesOverlap(menuOffsets, sprite.getBox());
            }

            // With cameraX 100 and margin 16, posX must lie strictly between 68 and 292.
            if (sprite.posX <= cameraX - range - 16) return false;
            if (sprite.posX >= cameraX + Viewport.width + range) return false;
            if (sprite.posY <= cameraY2 - range) return false;
            if (sprite.posY >= cameraY2 + Viewport.height + range + 16) return false;

            return true;
        } else {
            return true;
        }
    }
}
