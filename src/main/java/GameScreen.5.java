import com.alcatelonetouchx.CanvasPlus;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.PlayerListener;

/**
 * Main game canvas. Nearly all state is static and shared by every instance.
 */
public final class GameScreen
        extends CanvasPlus
        implements Runnable, PlayerListener {
    public static int currentMidiSlot;

    public static byte gameState;
    public static Sprite attackUnit;

    /**
     * Head index of the draw chain in spriteList, or -1 when nothing is drawable.
     */
    public static short firstIndex = -1;
    public static Sprite bonusSprite;
    public static short[] queryBox;
    public static int elapsedTicks;
    public static int intensity;
    public static boolean frozen;

    /**
     * Number of entries in layers filled by the last buildDrawList.
     */
    public static int fadeStep;
    public static int pendingScreen;
    public static boolean isGameOver = false;
    public static short activeIndex;
    public static byte currentState = 8;
    public static boolean bossDefeated;

    public Display display;
    public static Sprite[] layers;
    public static Sprite bonusScreen;
    public static Sprite reserveSprite;
    public static Sprite heldSprite;
    public static Sprite[] sprites;
    public static short[] valueTable;
    public static short[] colStarts;
    public static short[] colOffsets;
    /**
     * spriteGrid[row][col] heads a chain linked through nextInCell. colOffsets holds each row's
     * top y and colStarts each column's left x.
     */
    public static Sprite[][] spriteGrid;
    public static Sprite[] spriteList;
    /**
     * keyBuffer[i] is the spriteList index drawn after spriteList[i], or -1 at the end.
     */
    public static short[] keyBuffer;

    public static short[] menuOffsets = new short[4];
    public static Vector activeSprites = new Vector(24);

    public static boolean aggressive;
    public static boolean alertFlag;
    public static boolean alerted;

    public static DataBank activeSound = null;

    public static int frameCounter = 0;
    public static int[] blockMap;
    public static int frameTick;
    public static int blockIndex;
    public static int menuCursor;

    public static final void buildDrawList() {
        // Only grid cells overlapping the area in menuOffsets are visited. The start cell is
        // clamped to 0 for areas beginning above or left of the grid.
        int startRow = (menuOffsets[1] - Viewport.halfHeight) / Viewport.cellHeight;
        if (startRow < 0) {
            startRow = 0;
        }

        int startCol = (menuOffsets[0] - Viewport.halfWidth) / Viewport.cellWidth;
        if (startCol < 0) {
            startCol = 0;
        }
        short colIndex = 0;
        short ocH = -1;
        short ocT = -1;
        short orH = -1;
        short orT = -1;
        short odH = -1;
        short odT = -1;
        short omH = -1;
        short omT = -1;
        short i = 0;
        // This count of entries in layers restarts at zero, so the array is refilled from the
        // front.
        GameScreen.fadeStep = 0;
        // The previous target is kept only if it is kind 0, the cursor is still inside its box, it
        // has health left and flag 8 is set. Otherwise targeting starts over for this pass.
        if ((Hero.target != null) && (Hero.target.kind == 0)) {
            if (pointInBox(Hero.target.getBox(), Hero.cursor.posX, Hero.cursor.posY)) {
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
        Hero.comboState = 1;
        // From here startRow walks down the rows. The scan stops at the first row starting below
        // the area, and each column loop stops at the first column starting past its right edge.
        while (startRow < colOffsets.length) {
            if (colOffsets[startRow] > menuOffsets[3] + Viewport.halfHeight) {
                break;
            }
            for (int col = startCol; col < colStarts.length; col++) {
                if (colStarts[col] > menuOffsets[2] + Viewport.halfWidth) {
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
                                && (pointInBox(cur.getBox(), Hero.leader.posX, Hero.leader.posY))) {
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
                                    if (pointInBox(cur.getBox(), active.posX, active.posY)) {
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
                                                && (pointInBox(cur.getBox(), trap.posX, trap.posY))) {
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
                                                    if (pointInBox(cur.getBox(), n.posX, n.posY)) {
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
                                            && (pointInBox(cur.getBox(), Hero.leader.posX, Hero.leader.posY))) {
                                        int idx = 3;
                                        for (; idx < 7; idx++) {
                                            if (cur.params[idx] >= 0) {
                                                sprites[cur.params[idx]].onMessage(3, cur.spriteId, cur.spriteId);
                                            }
                                        }
                                        if (cur.params[1] > -1) {
                                            sprites[cur.params[1]].onMessage(1, cur.spriteId, cur.spriteId);
                                        }

                                    }
                                    continue;
                                } else if (cur.kind == 70) {
                                    if ((0 == gameState) && (Hero.leader != null)) {
                                        if (((cur.flags & 0x10) == 16)
                                                && (pointInBox(cur.getBox(), Hero.leader.posX, Hero.leader.posY))) {
                                            // This fires only when every linked sprite in
                                            // params[4..7] has settled. Kind 58 always counts, and
                                            // kind 5 needs stage 1. Any other kind is cast to
                                            // Enemy and needs phase 18, so it must be an Enemy.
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
                                                        } else if (((Enemy) sprites[cur.params[idx]]).phase != 18) {
                                                            clear = false;
                                                        }
                                                    }
                                                }
                                            }

                                            if (clear) {
                                                sprites[cur.params[3]].onMessage(3, cur.spriteId, cur.spriteId);
                                            }
                                        }

                                    }
                                    continue;
                                } else if ((cur.kind == 46)
                                        && ((cur.flags & 0x8) != 0) && (cur.health > 0)) {
                                    // alerted is recomputed on each pass when a live cursor-near
                                    // kind 46 exists within distance 20. This method only ever
                                    // sets alertFlag. Kind 46 then falls through to targeting and
                                    // drawing.
                                    if (aggressive) {
                                        if (cur.health > 0) {
                                            alerted = false;
                                            for (int n = 0; n < activeSprites.size(); n++) {
                                                Sprite e = (Sprite) activeSprites.elementAt(n);
                                                if (e.kind == 46) {
                                                    if (((e.flags & 0x8) != 0) && (e.health > 0)) {
                                                        int dist = approxDistance(e.posX - Hero.cursor.posX, e.posY - Hero.cursor.posY);
                                                        if (dist < 20) {
                                                            alerted = true;
                                                            alertFlag = true;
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
                                    Hero u = Hero.leader;
                                    while (u != null) {
                                        // The hero box top is moved down 16 px, so only its lower
                                        // part counts. On contact the loop restarts from the
                                        // leader so every hero in the chain is hit. It leaves u
                                        // null, which also ends the outer walk.
                                        short[] box = u.getBox();
                                        box[1] = ((short) (box[1] + 16));
                                        if (boxesOverlap(cur.getBox(), box)) {
                                            if (u != Hero.leader) {
                                                u = Hero.leader;
                                            }
                                            for (; u != null; u = u.next) {
                                                u.shootAt(2);
                                                if (elapsedTicks != -1) {
                                                    changeState(u, -1);
                                                    setState((byte) 5, 35);
                                                }
                                                // Set-28 heroes switch to anim 3 and shift 8 px left
                                                // and 4 px down. The anim check keeps the shift from
                                                // repeating.
                                                if ((u.setId == 28) && (u.anim != 3)) {
                                                    u.setAnim(3);
                                                    u.posY = ((short) (u.posY + 4));
                                                    u.posX = ((short) (u.posX - 8));
                                                }
                                            }

                                        }
                                        if (u != null) {
                                            u = u.next;
                                        }

                                    }

                                } else if (cur.kind == 66) {
                                    // Anims 2 and 3 are left alone, so the switch to 2 happens
                                    // once while the leader stands in it.
                                    if ((cur.anim != 2) && (cur.anim != 3)
                                            && (Hero.leader != null)
                                            && (pointInBox(cur.getBox(), Hero.leader.posX, Hero.leader.posY))) {
                                        cur.anim = 2;
                                    }
                                } else if (cur.kind == 68) {
                                    if ((cur.anim != 2) && (cur.anim != 3)
                                            && (Hero.leader != null)
                                            && (pointInBox(cur.getBox(), Hero.leader.posX, Hero.leader.posY))) {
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
                                            // In this case a sprite is only picked in aggressive
                                            // mode with mode2 2, and never replaces an existing
                                            // target. This covers dead or unflagged kind 0/1, or
                                            // any sprite while frozen or while a target is held.
                                            if ((frozen) || (Hero.target != null) || (cur.kind == 0) || (cur.kind == 1)) {
                                                if (aggressive) {
                                                    if ((Hero.target == null) && (Hero.mode2 == 2)
                                                            && (pointInBox(cur.getBox(), Hero.cursor.posX, Hero.cursor.posY))) {
                                                        Hero.target = cur;
                                                    }
                                                }
                                            } else {
                                                short[] box = cur.getBox();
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
                                                            || ((Hero.velX2 == 0) && (Hero.velY2 == 0)))) {
                                                        byte dir = directionIndex(
                                                                8,
                                                                cx - Hero.cursor.posX,
                                                                cy - Hero.cursor.posY);
                                                        if ((Hero.cursor.posX < cx - 2)
                                                                || (Hero.cursor.posX > cx + 2)) {
                                                            int curX = Hero.cursor.posX;
                                                            Hero.cursor.posX = ((short) (curX
                                                                    + 3 * Sprite.dirX[dir]));
                                                        }
                                                        if ((Hero.cursor.posY < cy - 3)
                                                                || (Hero.cursor.posY > cy + 3)) {
                                                            int curY = Hero.cursor.posY;
                                                            Hero.cursor.posY = ((short) (curY
                                                                    + 3 * Sprite.dirY[dir]));
                                                        }
                                                    }
                                                }
                                                if (pointInBox(
                                                        cur.getBox(),
                                                        Hero.cursor.posX,
                                                        Hero.cursor.posY)) {
                                                    Hero.target = cur;
                                                }
                                            }
                                        } else {
                                            Enemy t = (Enemy) cur;
                                            short[] box = cur.getBox();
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
                                                int dx = box[0] + (box[2] - box[0]) / 2 + 5;
                                                int dy = box[1] + 2;
                                                int dirX = 0;
                                                int dirY = 0;
                                                if (Hero.cursor.nextState != 1) {
                                                    byte dir;
                                                    // This aims 29 px above the sprite when the cursor
                                                    // is more than 26 px above it, otherwise 12 px
                                                    // above.
                                                    if (Hero.cursor.posY < t.posY - 26) {
                                                        dir = directionIndex(
                                                                8,
                                                                t.posX - Hero.cursor.posX,
                                                                t.posY - 29 - Hero.cursor.posY);
                                                    } else {
                                                        dir = directionIndex(
                                                                8,
                                                                t.posX - Hero.cursor.posX,
                                                                t.posY - 12 - Hero.cursor.posY);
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
                                                            && (Hero.mode2 != 1)) {
                                                        cur.timer = 13;
                                                        Hero.cursor.posX = ((short) dx);
                                                        Hero.cursor.posY = ((short) dy);
                                                    }
                                                } else if (frameCounter % freq == 0) {
                                                    Hero.cursor.posX = ((short) (Hero.cursor.posX + dirX));
                                                    Hero.cursor.posY = ((short) (Hero.cursor.posY + dirY));
                                                }
                                                Hero.braking = true;
                                            }
                                            t.updateTargeting();
                                        }
                                    } else if ((cur.kind == 58) && (cur.stage == 1)
                                            && ((cur.flags & 0x400) == 1024)) {
                                        if (pointInBox(
                                                cur.getBox(),
                                                Hero.cursor.posX,
                                                Hero.cursor.posY)) {
                                            Hero.target = cur;
                                        }
                                    } else if ((cur.kind == 2) && (cur.health > 0)
                                            && ((cur.flags & 0x400) != 0)
                                            && ((cur.flags & 0x8) == 0)
                                            && (getTileFlags(Hero.cursor.posX, Hero.cursor.posY, true, 32) == 0)
                                            && (pointInBox(cur.getBox(), Hero.cursor.posX, Hero.cursor.posY))) {
                                        Hero.target = cur;
                                    }
                                    // Sprites without flag 0x4 go into layers in scan order and
                                    // stay out of the linked draw order.
                                    boolean bg = (cur.flags & 0x4) == 0;
                                    if (bg) {
                                        layers[GameScreen.fadeStep] = cur;
                                        GameScreen.fadeStep += 1;
                                    } else {
                                        // Bits are tested in the order 0x40, 0x80, 0x1000000, so a
                                        // sprite carrying several joins only the first matching
                                        // list. Every entry placed here gets its keyBuffer link
                                        // set, which the chaining at the end relies on.
                                        spriteList[colIndex] = cur;
                                        if ((cur.flags & 0x40) != 0) {
                                            // The 0x40 list is pushed at the head, so it runs in
                                            // reverse scan order. odT stays on the first sprite
                                            // pushed, which is the tail.
                                            if (odH < 0) {
                                                keyBuffer[colIndex] = -1;
                                                odT = colIndex;
                                                odH = odT;
                                            } else {
                                                keyBuffer[colIndex] = odH;
                                                odH = colIndex;
                                            }
                                        } else if ((cur.flags & 0x80) != 0) {
                                            // The 0x80 list is appended at the tail, keeping scan
                                            // order, and is chained last of all.
                                            if (omT < 0) {
                                                keyBuffer[colIndex] = -1;
                                                omT = colIndex;
                                                omH = omT;
                                            } else {
                                                keyBuffer[colIndex] = -1;
                                                keyBuffer[omT] = colIndex;
                                                omT = colIndex;
                                            }
                                        } else if ((cur.flags & 0x1000000) != 0) {
                                            if (orT < 0) {
                                                keyBuffer[colIndex] = -1;
                                                orT = colIndex;
                                                orH = orT;
                                            } else {
                                                keyBuffer[colIndex] = -1;
                                                keyBuffer[orT] = colIndex;
                                                orT = colIndex;
                                            }
                                        } else if (ocH < 0) {
                                            keyBuffer[colIndex] = -1;
                                            ocT = colIndex;
                                            ocH = ocT;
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
                                            short node = ocH;
                                            while ((node >= 0) && (yPos >= spriteList[node].posY)) {
                                                prev = node;
                                                node = keyBuffer[node];
                                            }
                                            keyBuffer[colIndex] = node;
                                            if (prev < 0) {
                                                ocH = colIndex;
                                            } else {
                                                keyBuffer[prev] = colIndex;
                                            }
                                            if (node < 0) {
                                                ocT = colIndex;
                                            }
                                        }
                                        colIndex += 1;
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
        // only a 0x40 list and a 0x80 list, keyBuffer[odT] is set to orH (-1), then to ocH (-1),
        // and finally to omH.
        GameScreen.firstIndex = -1;
        short nextRef = -1;
        if (odH != -1) {
            GameScreen.firstIndex = odH;
            nextRef = odT;
            keyBuffer[nextRef] = orH;
        }
        if (orH != -1) {
            if (GameScreen.firstIndex == -1) {
                GameScreen.firstIndex = orH;
            }
            nextRef = orT;
            keyBuffer[nextRef] = ocH;
        } else if (GameScreen.firstIndex != -1) {
            keyBuffer[nextRef] = ocH;
        }
        if (ocH != -1) {
            if (GameScreen.firstIndex == -1) {
                GameScreen.firstIndex = ocH;
            }
            keyBuffer[ocT] = omH;
        } else if (GameScreen.firstIndex != -1) {
            keyBuffer[nextRef] = omH;
        }

        if ((omH != -1) && (GameScreen.firstIndex == -1)) {
            GameScreen.firstIndex = omH;
        }
        Hero.cursor.flags &= 0xFFBFFFFF;
    }

    /**
     * This hits flag-8 sprites near d that have a clear line from d, and sets flag 128 on d first.
     * params[1] of 1 selects mask 1024 and range 200. Any other value selects mask 2303 and range
     * 55. Only cells overlapping the square 150 px around d are scanned, so sprites outside it are
     * missed even within 200.
     */
    public static final void applyAreaDamage(Sprite d) {
        d.flags |= 128;
        int mask;
        int distLimit;
        if (d.params[1] == 1) {
            mask = 1024;
            distLimit = 200;
        } else {
            mask = 2303;
            distLimit = 55;
        }
        // queryBox is shared scratch space, also used by applyAreaEffect. Indices 0 and 2 hold x,
        // 1 and 3 hold y.
        queryBox[0] = ((short) (d.posX - 150));
        queryBox[2] = ((short) (d.posX + 150));
        queryBox[1] = ((short) (d.posY - 150));
        queryBox[3] = ((short) (d.posY + 150));
        int startRow = queryBox[1] / Viewport.cellHeight;
        if (startRow < 0) {
            startRow = 0;
        }
        int startCol = queryBox[0] / Viewport.cellWidth;
        if (startCol < 0) {
            startCol = 0;
        }
        while (startRow < colOffsets.length) {
            if (colOffsets[startRow] > queryBox[3]) {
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
                        int ox = cur.posX - d.posX;
                        int oy = cur.posY - d.posY;
                        // Distance to kinds 2 and 0 is measured to a point 12 px above their
                        // position.
                        if ((cur.kind == 2) || (cur.kind == 0)) {
                            oy -= 12;
                        }
                        int dist = approxDistance(ox, oy);
                        if (dist < distLimit) {
                            // A false result from traceLine is taken as an open line, and only
                            // then is the sprite affected.
                            if ((!traceLine(d.posX, d.posY, cur.posX, cur.posY, 6, 55, blockMap))) {
                                // In the short-range case kind 14 is not hit. Its params[5] is set
                                // to -1 instead.
                                if ((cur.kind == 14) && (mask != 1024)) {
                                    cur.params[5] = -1;
                                } else {
                                    // Knock-back away from d, with 32, applies only when params[1]
                                    // is 0. Values other than 0 and 1 damage without it. An idle
                                    // hero, or kind 2 while flag 0 is set, is not launched.
                                    if (((d.params[1] == 0))) {
                                        boolean stunable = true;
                                        if ((cur.kind == 2) && (((Hero) cur).idleFlag)) {
                                            stunable = false;
                                        }
                                        if (stunable) {
                                            if ((((!isFlagSet(0))) || (cur.kind != 2))) {
                                                cur.launch(directionIndex(8, ox, oy), 32);
                                            }
                                        }
                                    }
                                    cur.hit(d, mask);
                                }
                            }
                        }
                        // Separately, live flagged kind 0 and 1 sprites within 150 and in line of
                        // sight get message 9, even beyond the damage range. dist already includes
                        // the 12 px offset for kind 0.
                        if ((dist < 150) && (cur.health > 0) && ((cur.kind == 0) || (cur.kind == 1))
                                && ((cur.flags & 8) == 8)) {
                            if (!traceLine(d.posX, d.posY, cur.posX, cur.posY, 6, 55, blockMap)) {
                                cur.onMessage(9, cur.spriteId, cur.spriteId);
                            }
                        }
                    }
                }
            }
            startRow++;
        }
    }

    /**
     * This hits flagged kind 2, 0 and 1 sprites whose position lies in d's box stretched 100 px
     * toward its facing. The stretch goes right when flag 0x1 is clear and left when it is set.
     * power reaches hit() unchanged, and flag 128 is set on d.
     */
    public static final void applyAreaEffect(Sprite d, int power) {
        d.flags |= 128;
        queryBox[0] = ((short) (d.posX - 150));
        queryBox[2] = ((short) (d.posX + 150));
        queryBox[1] = ((short) (d.posY - 150));
        queryBox[3] = ((short) (d.posY + 150));
        int startRow = queryBox[1] / Viewport.cellHeight;
        if (startRow < 0) {
            startRow = 0;
        }
        int startCol = queryBox[0] / Viewport.cellWidth;
        if (startCol < 0) {
            startCol = 0;
        }
        while (startRow < colOffsets.length) {
            if (colOffsets[startRow] > queryBox[3]) {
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
                        // getBox() fills Sprite.lastBox, which is then stretched in the facing direction
                        d.getBox();
                        // The box is rebuilt for each candidate because the stretch is applied in
                        // place to Sprite.lastBox. Reusing it would add another 100 px per sprite.
                        if ((d.flags & 0x1) == 0) {
                            short[] reach = Sprite.lastBox;
                            reach[2] = ((short) (reach[2] + 100));
                        } else {
                            short[] reach = Sprite.lastBox;
                            reach[0] = ((short) (reach[0] - 100));
                        }

                        if (pointInBox(Sprite.lastBox, cur.posX, cur.posY)) {
                            cur.hit(d, power);
                        }
                    }
                }
            }
            startRow++;
        }
    }

    /**
     * This runs when the canvas is hidden, and records what to resume. State 0 clears
     * pendingScreen and syncs the player stat, and state 30 resets the menu cursor. Otherwise a
     * nonnegative currentMidiSlot becomes pendingScreen.
     */
    public final void hideNotify() {
        isGameOver = true;
        GameScreen.frameTick = 0;
        if (currentState == 0) {
            pendingScreen = -1;
            syncPlayerStat();
        } else if (currentState == 30) {
            menuCursor = 0;
        } else if (currentMidiSlot >= 0) {
            pendingScreen = currentMidiSlot;
        }
    }

    /**
     * This undoes hideNotify's isGameOver and also clears bossDefeated and blockIndex. Both
     * methods zero frameTick, so timing restarts after an interruption.
     */
    public final void showNotify() {
        GameScreen.blockIndex = -1;
        isGameOver = false;
        bossDefeated = false;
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
}
