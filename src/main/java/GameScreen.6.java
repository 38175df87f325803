import com.alcatelonetouchx.CanvasPlus;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends CanvasPlus implements Runnable, PlayerListener {
    public static Sprite playerSprite;
    public static Sprite overlaySprite;
    public static Sprite focusActor;
    public static Sprite cursorSprite;
    public static Sprite markerSprite;
    public static int currentStage = 0;
    public static byte gameState;
    public static int subState;
    public static Sprite[] sprites;
    public static Hero currentScreen = null;
    public static byte activeLayer = -1;
    public static int minTileX;
    public static int maxTileX;
    public static int minTileY;
    public static int maxTileY;
    public static int mapWidth;
    public static int lives;
    public static int[] layerWidths;
    public static int[] layerHeights;
    public static int[] layerOffsetX;
    public static int[] layerOffsetY;
    public static byte[][] tileFlags;
    public static int tileSize;
    public static int tileShift;
    public static short[][] boxData;
    public static byte[] frameCounts;
    public static byte[][] tileData;
    public static short[] angleTable;
    public static short[] frameIndexes;
    public static byte[] byteBuffer;
    public static byte[] animBytes;
    public static byte[][] animData;
    public static byte[] actorParams;
    public static short cameraX;
    public static short cameraY2;
    public static short focusPixelX;
    public static Vector effectList = new Vector(8);
    public static Sprite bonusScreen;
    public static Sprite baseUnit;
    public static short[] colStarts;
    public static short[] colOffsets;
    public static Sprite[][] spriteGrid;
    public static Sprite[] spriteList;
    public static short[] keyBuffer;
    public static int elapsedTicks;
    public static int frameCounter = 0;
    public static boolean isGameOver = false;
    public static boolean soundEnabled = true;
    public static Image backBuffer2;
    public static Graphics backBuffer3;
    public static DataBank[] audioClips;
    public static int[] hitBoxSize = new int[2];
    public static int bufferWidth;
    public static int bufferHeight;
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static boolean aggressive;
    private static Sprite arrowOrigin;
    private static Sprite arrowSprite;
    private static Image cachedImage;
    public static int bossTimer;
    public static int bossPhase;
    public static long lastFrameTime;
    public static byte[][] audioData;
    public static byte[][] audioChannels;
    public static int queueTail;
    public static int loadCount;
    public static byte[] audioIds;
    public static boolean[] enqueuedRegions;
    public static boolean[] clearedLevels;
    public static byte[] highScoreBytes;
    public static byte[] directionOrderA;
    public static byte[] directionOrderB;
    public static byte[] diagDirsA;
    public static byte[] diagDirsB;
    public static short actorTileY;
    public static short actorTileX;
    public static short targetTileY;
    public static short targetTileX;
    public static byte chosenDirection;
    public static int deltaX;
    public static int deltaY;
    public static int neighborHead;
    public static int neighborTail;
    public static byte[][] bufferLevels;
    public static byte[] regionPair;
    public static int cachedLayerId;
    public static int killCount2;
    public static int[] counters;
    public static int chasePhase;
    public static boolean chaseActive;
    public static int[] hudValues;

    public final void run() {
        if (!isGameOver) {
            if (soundEnabled) {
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
            // When soundEnabled is false, the game exits instead of running a frame.
            exitGame();
        }
    }

    // Breadth-first pass from the next queued region, filling its distance and first-edge tables.
    private static void updateDistanceTable() {
        // Only one queued region is processed per call, so the whole table is built over several
        // calls after loadLevel queues every region.
        if (loadCount < queueTail) {
            byte nodeId = audioIds[loadCount];

            for (byte k = 0; k < boxData.length; ++k) {
                clearedLevels[k] = false;
                // Per source row, audioChannels holds the hop count (0 for itself, 127 meaning
                // unreached) and audioData holds the first edge to take (-1 meaning none).
                audioData[nodeId][k] = -1;
                if (nodeId == k) {
                    audioChannels[nodeId][k] = 0;
                } else {
                    audioChannels[nodeId][k] = 127;
                }
            }

            neighborHead = 0;
            neighborTail = 0;
            clearedLevels[nodeId] = true;
            enqueuedRegions[nodeId] = true;

            for (byte e = 0; e < frameCounts[nodeId]; ++e) {
                byte edgeIdx = tileData[nodeId][e];
                // An edge joins byteBuffer[e] and animBytes[e]; the neighbour is whichever end is
                // not the current region.
                byte neighbor = byteBuffer[edgeIdx] != nodeId ? byteBuffer[edgeIdx] : animBytes[edgeIdx];
                highScoreBytes[neighborTail++] = neighbor;
                clearedLevels[neighbor] = true;
                audioChannels[nodeId][neighbor] = 1;
                audioData[nodeId][neighbor] = edgeIdx;
                if (!enqueuedRegions[neighbor]) {
                    audioIds[queueTail++] = neighbor;
                    enqueuedRegions[neighbor] = true;
                }
            }

            while (neighborHead < neighborTail) {
                byte curNode = highScoreBytes[neighborHead++];
                for (byte j = 0; j < frameCounts[curNode]; ++j) {
                    byte edgeIdx = tileData[curNode][j];
                    byte neighbor = byteBuffer[edgeIdx] != curNode ? byteBuffer[edgeIdx] : animBytes[edgeIdx];
                    if (!clearedLevels[neighbor]) {
                        highScoreBytes[neighborTail++] = neighbor;
                        clearedLevels[neighbor] = true;
                        // A reached region is one hop further than its parent and inherits the
                        // parent's first edge. So audioData[nodeId][k] is always the edge leaving
                        // nodeId on a shortest hop path to k.
                        audioChannels[nodeId][neighbor] = (byte) (audioChannels[nodeId][curNode] + 1);
                        audioData[nodeId][neighbor] = audioData[nodeId][curNode];
                    }
                }
            }

            ++loadCount;
        }
    }

    // Picks the next direction (0..7) for the actor towards the target point, or -1 if none.
    public static final int findStepDirection(Sprite actor, int targetX, int targetY, byte[] excludedmanIds) {
        byte excluded0 = excludedmanIds == null ? -1 : excludedmanIds[0];
        byte excluded1 = excludedmanIds == null ? -1 : excludedmanIds[1];

        if (getRegionType(targetX, targetY, true, 23) > 4) {
            return -1;
        }
        
        short bestDist = 127;
        short bestTile = -1;
        byte bestCell = -1;
        byte bestManId = -1;
        
        for (int j = 0; j < actor.cachedCells.length; ++j) {
            if (actor.cachedCells[j] < 0) {
                continue;
            }
            short dist;
            // Takes the fewest hops from any region the actor occupies to either target region.
            // Negative cachedCells entries are unused slots.
            if (excluded0 >= 0 && (dist = audioChannels[actor.cachedCells[j]][excluded0]) < bestDist) {
                bestDist = dist;
                bestTile = audioData[actor.cachedCells[j]][excluded0];
                bestCell = actor.cachedCells[j];
                bestManId = excluded0;
            }
            
            if (excluded1 >= 0 && (dist = audioChannels[actor.cachedCells[j]][excluded1]) < bestDist) {
                bestDist = dist;
                bestTile = audioData[actor.cachedCells[j]][excluded1];
                bestCell = actor.cachedCells[j];
                bestManId = excluded0;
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
            targetX = angleTable[bestTile];
            targetY = frameIndexes[bestTile];
        }

        deltaX = targetX - headX;
        deltaY = targetY - headY;
        chosenDirection = GameScreen.directionIndex(8, deltaX, deltaY);
        targetTileX = (short) (targetX >> tileShift);
        targetTileY = (short) (targetY >> tileShift);
        if (targetTileX < minTileX || targetTileX >= maxTileX) {
            return -1;
        }
        if (targetTileY < minTileY || targetTileY >= maxTileY) {
            return -1;
        }
        
        actorTileX = (short) (headX >> tileShift);
        actorTileY = (short) (headY >> tileShift);
        
        if (targetTileX == actorTileX && targetTileY == actorTileY) {
            return chosenDirection;
        }
        
        int boxId = 0;
        short checkTileX = targetTileX;
        short checkTileY = targetTileY;
        short currentTile = bestTile;
        byte currentCell = bestCell;
        
        // The loop only ends through a break: when a crossing point on the path is blocked, or
        // when the target region is reached.
        while (bestDist > 0) {
            if (getRegionType(checkTileX, checkTileY, false, 23) > 4) {
                boxId = 1;
                break;
            }
            if (byteBuffer[currentTile] == currentCell) {
                currentCell = animBytes[currentTile];
            } else {
                currentCell = byteBuffer[currentTile];
            }
            if (currentCell == bestManId) {
                break;
            }
            currentTile = audioData[currentCell][bestManId];
            checkTileX = (short) (angleTable[currentTile] >> tileShift);
            checkTileY = (short) (frameIndexes[currentTile] >> tileShift);
        }

        // The direct route is blocked: search up to four levels of neighbouring regions for a detour.
        if (boxId != 0) {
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
                for (k1 = 0; k1 < frameCounts[currentCell]; ++k1) {
                    byte candidateTile = tileData[currentCell][k1];
                    short candidateX = angleTable[candidateTile];
                    short candidateY = frameIndexes[candidateTile];
                    targetTileX = (short) (candidateX >> tileShift);
                    targetTileY = (short) (candidateY >> tileShift);
                    if (getRegionType(targetTileX, targetTileY, false, 23) <= 4) {
                        byte otherCell = byteBuffer[candidateTile] != currentCell ? byteBuffer[candidateTile]
                                : animBytes[candidateTile];
                        // accumIdx / 16 is the grandparent slot two levels up, since each level
                        // multiplies slots by 4. A child equal to its grandparent is dropped so
                        // the search never steps straight back.
                        if (depth > 1 && bufferLevels[depth - 2][accumIdx / 16] == otherCell) {
                            otherCell = -1;
                        }
                        bufferLevels[depth][accumIdx] = otherCell;
                        if (bufferLevels[depth][accumIdx] == bestManId) {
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
                    byte bestIntermediate = audioData[bestCell][bufferLevels[depth][accumIdx]];
                    short bestStepX = angleTable[bestIntermediate];
                    short bestStepY = frameIndexes[bestIntermediate];
                    deltaX = bestStepX - headX;
                    deltaY = bestStepY - headY;
                    chosenDirection = GameScreen.directionIndex(8, deltaX, deltaY);
                    break;
                }

                while (k1 < 4) {
                    bufferLevels[depth][(idx << 2) + k1] = -1;
                    ++k1;
                }

                while (depth > 0 && ++idx < bufferLevels[depth - 1].length && bufferLevels[depth - 1][idx] == -1) {
                    for (k1 = 0; k1 < 4; ++k1) {
                        bufferLevels[depth][(idx << 2) + k1] = -1;
                    }
                }

                if (depth == 0 || idx >= bufferLevels[depth - 1].length || bufferLevels[depth - 1][idx] == -2) {
                    if (accumIdx < bufferLevels[depth].length) {
                        bufferLevels[depth][accumIdx] = -2;
                    }

                    ++depth;
                    // The search gives up after four levels, returning -1 with no direction.
                    if (depth >= 4) {
                        return -1;
                    }

                    idx = 0;
                    while (bufferLevels[depth - 1][idx] == -1) {
                        ++idx;
                        for (k1 = 0; k1 < 4; ++k1) {
                            bufferLevels[depth][(idx << 2) + k1] = -1;
                        }
                    }
                }
            } while ((currentCell = bufferLevels[depth - 1][idx]) >= 0);
        }

        // While the current animation runs (a kind-2 actor uses its inner sprite), the current
        // dir8 is kept for the first 5 frame ticks. Flag 33554432 forces one re-evaluation and is
        // cleared here.
        if (actor.kind == 2 ? !((Hero) actor).sprite.animFinished : !actor.animFinished) {
            if ((actor.flags & 33554432) == 0) {
                if (actor.kind == 2) {
                    if (((Hero) actor).sprite.frameTick < 5) {
                        return ((Hero) actor).sprite.dir8;
                    }
                } else if ((actor.kind == 0 || actor.kind == 1) && actor.frameTick < 5) {
                    return actor.dir8;
                }
            } else {
                actor.flags &= ~33554432;
            }
        }

        int diagonalStep = 0;
        if (targetTileX != actorTileX && targetTileY != actorTileY && (chosenDirection & 1) == 0) {
            diagonalStep = 1;
        }

        // The tables give direction offsets tried in order. The side is picked by testing the
        // direction rotated two steps (a quarter turn of 8).
        byte[] directions = hasPositiveMotion(chosenDirection + 2 & 7, deltaX,
                deltaY) ? (diagonalStep != 0 ? diagDirsA : directionOrderA)
                : (diagonalStep != 0 ? diagDirsB : directionOrderB);

        int baseFlagMask;
        if (actor.kind == 2) {
            // 55 tests bits 1, 2, 4, 16 and 32. 31 tests bits 1, 2, 4, 8 and 16. So only kinds
            // other than 2 are stopped by bit 8.
            baseFlagMask = 55;
        } else {
            baseFlagMask = 31;
        }

        boolean sameSlotHint = false;
        int directionCount = directions.length;
        int topStatus = 0;
        short bottomTileX = -1;
        short bottomTileY = -1;

        for (int k = 0; k < directionCount; ++k) {
            // Once three candidates have been tried, a bit-8 tile found straight ahead gets bit
            // 0x80 set (-128 as a byte) and the step is abandoned.
            if (k > 2 && topStatus != 0) {
                // Mark the tile that blocked the actor and give up for this step.
                int tileVal = layerOffsetX[activeLayer];
                // The bit is set on the tile flagged as blocking, in the active layer.
                tileFlags[activeLayer][bottomTileY * layerWidths[activeLayer] + bottomTileX
                        - tileVal] |= -128;
                return -1;
            }

            int combinedDirIdx = chosenDirection + directions[k] & 7;
            targetTileX = (short) (actorTileX + Sprite.dirX[combinedDirIdx]);
            targetTileY = (short) (actorTileY + Sprite.dirY[combinedDirIdx]);
            if (k == 0) {
                int tf = getRegionType(targetTileX, targetTileY, false, baseFlagMask);
                sameSlotHint = tf > 4;
                if ((actor.kind == 0 || actor.kind == 1) && 0 != (tf & 8)) {
                    topStatus = 1;
                    bottomTileX = targetTileX;
                    bottomTileY = targetTileY;
                }
            }

            // The direction equal to actor.slot is never returned from here.
            if (actor.slot != -1 && actor.slot == combinedDirIdx) {
                continue;
            }

            if (k == 0) {
                // The straight direction is taken at once only when it is even and its tile was
                // not blocked.
                if ((chosenDirection & 1) == 0 && !sameSlotHint) {
                    return chosenDirection;
                }
                continue;
            }

            int tf = getRegionType(targetTileX, targetTileY, false, baseFlagMask);
            if (tf <= 4) {
                // From the fourth candidate on, the first free tile wins.
                if (k >= 3) {
                    return (byte) combinedDirIdx;
                }

                if (sameSlotHint) {
                    final int nb1 = chosenDirection;
                    int offsetIdx = diagonalStep != 0 ? 1 : 2;
                    // With the straight tile blocked, an odd candidate also needs a further tile,
                    // taken from later in the order list, to read below 4. This reads directions[k
                    // + 1] or [k + 2], so the tables must be long enough.
                    int swirlDirIdx = nb1 + directions[k + offsetIdx] & 7;
                    short swirlX = (short) (actorTileX + Sprite.dirX[swirlDirIdx]);
                    short swirlY = (short) (actorTileY + Sprite.dirY[swirlDirIdx]);
                    if ((combinedDirIdx & 1) == 0
                            || getRegionType(swirlX, swirlY, false, baseFlagMask) < 4) {
                        return (byte) combinedDirIdx;
                    }
                    continue;
                }

                if (chosenDirection == actor.slot) {
                    return (byte) combinedDirIdx;
                }

                return chosenDirection;
            }

            if ((actor.kind == 0 || actor.kind == 1) && 0 != (tf & 8)) {
                topStatus = 1;
                bottomTileX = targetTileX;
                bottomTileY = targetTileY;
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
                }
            }
            rowIdx += layerWidths[activeLayer];
        }
    }

    // Returns the tile flags under the mask; tiles outside the map count as 7.
    public static final byte getRegionType(int x, int y, boolean inPixels, int mask) {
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
        // regionPair is one shared static array. Each call overwrites and returns it, so callers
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
        regionPair[0] = first;
        regionPair[1] = second;
        // With two regions known, drop the one the point has left; if it left the first, the
        // second is promoted.
        if (second >= 0) {
            if (!containsPoint(boxData[second], x, y)) {
                regionPair[1] = -1;
            } else if (!containsPoint(boxData[first], x, y)) {
                regionPair[0] = second;
                regionPair[1] = -1;
            }
        } else {
            if (first >= 0) {
                // With one region known, only its edge neighbours are tested. If none contains the
                // point, the old pair is returned unchanged.
                for (short s = 0; s < frameCounts[first]; s++) {
                    byte neighbor;
                    if (first != byteBuffer[tileData[first][s]]) {
                        neighbor = byteBuffer[tileData[first][s]];
                    } else {
                        neighbor = animBytes[tileData[first][s]];
                    }
                    if (containsPoint(boxData[neighbor], x, y)) {
                        if (containsPoint(boxData[first], x, y)) {
                            regionPair[1] = neighbor;
                            return regionPair;
                        }
                        regionPair[0] = neighbor;
                        return regionPair;
                    }
                }
                return regionPair;
            }
            // With no region known, every box is scanned and at most the first two matches are
            // kept.
            int count = 0;
            for (byte region = 0; region < boxData.length; region++) {
                if (containsPoint(boxData[region], x, y)) {
                    regionPair[count++] = region;
                    if (count >= 2) {
                        break;
                    }
                }
            }
        }
        return regionPair;
    }

    public static final void loadLevel() {
        if (aggressive) {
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
        backBuffer2 = Image.createImage(bufferWidth, bufferHeight);
        backBuffer3 = backBuffer2.getGraphics();

        hitBoxSize[0] = 8;
        hitBoxSize[1] = 8;
        cameraX = 0;
        cameraY2 = 0;

        setState((byte) 0, 0);
        cachedLayerId = -1;

        for (int i = 1; i <= 6; ++i) {
            hudValues[i] = 0;
        }

        // Ceiling division: 100 tiles of 16 px with cellWidth 176 gives 1599 / 176 + 1 = 10 cells.
        short numRows = (short) ((mapWidth * tileSize - 1) / Viewport.cellWidth + 1);
        short numCols = (short) ((lives * tileSize - 1) / Viewport.cellHeight + 1);
        colStarts = new short[numRows];
        colOffsets = new short[numCols];
        spriteGrid = new Sprite[numCols][numRows];

        for (int i = 0; i < colStarts.length; i++) {
            colStarts[i] = (short) (i * Viewport.cellWidth);
        }

        for (int i = 0; i < colOffsets.length; i++) {
            colOffsets[i] = (short) (i * Viewport.cellHeight);
        }

        spriteList = new Sprite[80];
        keyBuffer = new short[80];

        for (int j = 0; j < sprites.length; ++j) {
            if (sprites[j] != null) {
                try {
                    sprites[j].start(false);
                } catch (Exception e) {
                    // A failing start only logs the actor index; loading continues.
                    System.out.println("Actor ID is " + j);
                }

                if (aggressive && sprites[j].setId == 14 && audioClips[14] != null) {
                    sprites[j].placeAt(0, 0, 88, 104);
                    sprites[j].drawSprite(cachedImage.getGraphics(), true);
                    overlaySprite.placeAt(7, 0, 13, 219);
                    overlaySprite.drawSprite(cachedImage.getGraphics(), true);
                    // Dropping clip 14 makes this pre-render happen at most once.
                    audioClips[14] = null;
                    DataBank.clearEntry(0);
                }

                if (sprites[j].setId == 21 && Hero.waterPipe == null) {
                    Hero.waterPipe = sprites[j];
                }
            }
        }

        for (int k = 0; k < effectList.size(); ++k) {
            Sprite sp;
            short id;
            // params[8] names the next actor in the chain; a negative value marks a chain member
            // with no successor, which becomes baseUnit.
            if ((id = (sp = (Sprite) effectList.elementAt(k)).params[8]) >= 0) {
                sprites[id].prevInCell = sp;
                sp.nextInCell = sprites[id];
            } else {
                baseUnit = sp;
            }
        }

        // Trimming releases the list storage once the links are built.
        effectList.removeAllElements();
        effectList.trimToSize();

        // Walk back to the head of the chain, which becomes bonusScreen.
        while (baseUnit.prevInCell != null) {
            baseUnit = baseUnit.prevInCell;
        }

        bonusScreen = baseUnit;
        elapsedTicks = 3;
        if (baseUnit != null) {
            setState(baseUnit.params[11], 3);
        }

        // deltaX is reused as a temporary here; counters[13] is clamped to at least 0.
        deltaX = baseUnit.params[14];
        if (deltaX > 0) {
            counters[13] = deltaX;
        } else {
            counters[13] = 0;
        }
        counters[18] = 0;

        int length = boxData.length;
        int count = length;
        audioData = new byte[length][length];
        audioChannels = new byte[count][count];
        highScoreBytes = new byte[count];
        clearedLevels = new boolean[count];
        audioIds = new byte[count];
        enqueuedRegions = new boolean[count];
        // queueTail equal to the count means every region is already queued, and enqueuedRegions
        // blocks re-queueing.
        queueTail = count;
        loadCount = 0;
        // Every region starts queued for the distance table pass.
        for (byte idx = 0; idx < count; idx++) {
            audioIds[idx] = idx;
            enqueuedRegions[idx] = true;
        }

        chasePhase = 0;
        chaseActive = false;
        placePlayer(Hero.leader.posX, Hero.leader.posY);
        Hero.sideCounts[0] = baseUnit.params[2];
        Hero.sideCounts[1] = baseUnit.params[4];
        setSideCounts(2, 0, Hero.sideCounts[0]);
        setSideCounts(2, 1, Hero.sideCounts[1]);
        if (baseUnit.params[6] >= 0) {
            sprites[baseUnit.params[6]].onMessage(1, 0, 0);
        }

        if (baseUnit.params[9] > 0) {
            killCount2 = baseUnit.params[9];
        }

        hudValues[7] = bonusScreen.params[7];
        hudValues[8] = bonusScreen.params[11];
        hudValues[9] = bonusScreen.params[12];
        // Mode 6 survives a level load; any other mode is taken from the leader.
        if (Hero.mode2 != 6) {
            Hero.mode2 = (byte) Hero.leader.params[8];
        }

        if (aggressive) {
            arrowOrigin = Hero.cursor.placeAt(Hero.leader.posX, Hero.leader.posY, 8, 27);
            bossTimer = Hero.leader.posX / 4 - 32;
            bossPhase = Hero.leader.posY / 4 - 32;
        }

        arrowSprite = Hero.cursor.placeAt(Hero.leader.posX, Hero.leader.posY, 8, 18);
    }

    public static final void placePlayer(short x, short y) {
        Hero.leader.posX = x;
        Hero.leader.posY = y;
        // The cursor sits 16 px ahead horizontally and 48 px vertically in the leader's facing
        // direction. The camera follows the cursor, not the leader.
        Hero.cursor.posX = (short) (Hero.leader.posX + 16 * Sprite.dirX[Hero.leader.dir8]);
        Hero.cursor.posY = (short) (Hero.leader.posY + 48 * Sprite.dirY[Hero.leader.dir8]);
        cameraX = (short) (Hero.cursor.posX - Viewport.halfWidth);
        cameraY2 = (short) (Hero.cursor.posY - Viewport.halfHeight);
        Hero.leader.updateMovement();
    }
}
