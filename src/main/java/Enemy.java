import javax.microedition.lcdui.Graphics;

/**
 * kind 0 and kind 1 are the two enemy kinds with separate boxes, animation states and health slots.
 * dnaSequence is the AI mode: 0 idle, 1 alerted, 2 chasing, 11 and 15 going to a ray point, 17
 * dying, 18 dead.
 */
public final class Enemy extends Sprite
{

    public static int bossWait = 0;

    public static int evil = 0;

    /**
     * Rows are chosen by params[14] (Enemy.variant). Column 2 is compared with state as the attack
     * state, and damage is divided by difficulty. A volley of 32767 is out of practical reach, so
     * those rows never take the reload pause.
     */
    public static final short states_normal[][] = {
        /* range, aggro range, attack state, damage, reload delay, first shot delay, shots per volley */
        {300, 300, 10, 300,  100,  30, 32767},
        {160, 125, 10,  30,    5,  10,    6},
        {300, 300, 10, 150,   40,  40, 32767},
        {160, 187, 10,  30,    5,  10,    6},
        {180, 125, 10, 300,   70,   3, 32767},
        {180, 125, 10, 300,   70,   3, 32767},
        {160, 160, 10,  45,   12,  10,    6},
    };

    /**
     * Used when kind is 1. Column 0 is the search range; aggroRange still comes from
     * states_normal.
     */
    public static final short states_altern[][] = {
        /* range, aggro range, attack state, damage, reload delay, first shot delay, shots per volley */
        {200, 300, 0, 300,  100,  30, 32767},
        {200, 125, 0,  30,    5,  10,    6},
        {200, 300, 0, 150,   40,  40, 32767},
        {200, 187, 0,  30,    5,  10,    6},
        {200, 125, 0, 300,   70,   3, 32767},
        {200, 125, 0, 300,   70,   3, 32767},
        {200, 160, 0,  45,   12,  10,    6},
    };

    /**
     * Each entry is a direction index into Sprite.dirX and Sprite.dirY, and one leg is walked per
     * entry.
     */
    public static final byte NMSBehaviour[][] = {
        /* patrol direction sequences */
        {3, 7},
        {2, 6, 4, 0},
        {4, 0, 6, 2, 0, 4, 2, 6},
        {2, 4, 6, 0},
        {4, 2, 0, 6},
        {2, 4, 0, 6},
        {4, 2, 6, 0}
    };

    /**
     * burstIndex cycles through this for variants 1 and 3. A 0 entry makes that shot deal no
     * damage, so one shot in three is empty.
     */
    public static final byte NMSteps[] = {
        0, 1, 0
    };

    public static byte NMS[];

    public static short trajX[] = new short[6];

    public static short trajY[] = new short[6];

    public static short trailTimers[] = new short[6];

    public static int trailCount = 0;

    public static int range;

    public static int aggroRange;

    public static int variant;

    public static int selfMove;

    public static int selfMoveR;

    public static boolean holdPosition;

    public static boolean freeFirstShot = true;

    public short targetId;

    public int dnaSequence;

    public int rayMode;

    public byte patrolStep;

    /**
     * Random start position in the NMSteps cycle.
     */
    public int burstIndex = Math.abs(GameScreen.random.nextInt()) % 3;

    public int stunTicks = 0;

    public int sniperTick;

    public int holdTick = 0;

    public int calmTick = 0;

    public int espyTick;

    public int tiredness = 0;

    public int savedState[] = new int[13];

    public static final byte muzzleOffsetX[] = {
        0, 2, 4, 2, 0, -2, -4, -2
    };

    /**
     * aiData points at one of these arrays. Each holds target data for one enemy at a time, keyed
     * by spriteId in slot 2.
     */
    public static int linkData[] = new int[13];

    public static int rayData[] = new int[14];

    public static int aiData[];

    public boolean headingToBase;

    public static Sprite selectionMarker = null;

    public int restTick = -1;

    public int sweepTimer = -1;

    public int sweepStep;

    public int fallStep;

    public int lastAction;

    /**
     * Shots register in one of two 10-slot pools chosen by playTick parity.
     */
    public static Sprite pursuerPoolEven[];

    public static int pursuerCountEven = 0;

    public static Sprite pursuerPoolOdd[];

    public static int pursuerCountOdd = 0;

    static {
        byte defaults[] = {1, 1, 1};
        int sList[] = {
            99, 2147, 4450, 6496, 8797, 10842, 12886, 14673, 16460, 17990, 19520, 20793, 22065, 23082, 23842, 24601, 25105, 25352, 25600
        };
    }


    public final void start(boolean restore)
    {
        if (!restore) {
            this.flags |= 0x100000;
            this.flags |= 0x20;

            // animation packs a base state and a direction. Animation 13 gives state 10 and direction
            // 3; with flag bit 1 set the direction mirrors to 8 - 3 = 5.
            this.nextState = this.anim / 5 * 5;
            this.direction = this.anim - this.nextState;

            if ((this.flags & 1) == 1) this.direction = 8 - this.direction;

            this.dnaSequence = 0;

            // An enemy placed in its kind's attack state starts already in ray mode (rayMode
            // 1, headingToBase false) with a 30-tick hold. That state is 10 for kind 0 and 0 for kind 1.
            if ((this.nextState == 10 && this.kind == 0) || (this.nextState == 0 && this.kind == 1)) {
                this.dnaSequence = 2;
                this.nextState = this.kind == 1 ? 10 : 5;

                this.rayMode = 1;
                this.headingToBase = false;

                this.holdTick = 30;
            }

            this.targetId = -1;
            this.stage = 0;
            this.flags |= 0x400;

            this.targetX = this.posX;
            this.targetY = this.posY;
        }

        // sweepTimer 50 with sweepStep -8 lets fireSweep fire the first sweep shot on its first
        // eligible tick.
        if (this.kind == 1) {
            this.sweepStep = -8;
            this.sweepTimer = 50;
        }

        super.start(restore);

        // Health is read after super.start as an unsigned 16-bit value: params[5] for kind 1,
        // params[11] otherwise. draw uses the same slot as the full-bar value.
        if (!restore) this.health = this.kind == 1 ? this.params[5] & 0xffff : this.params[11] & 0xffff;

    }


    public final void saveState()
    {
        super.saveState();

        this.savedState[0] = this.rayMode;
        this.savedState[1] = this.dnaSequence;
        this.savedState[2] = this.targetId;
        this.savedState[3] = this.patrolStep;
        this.savedState[4] = this.sniperTick;
        this.savedState[5] = this.holdTick;
        this.savedState[6] = this.espyTick;
        this.savedState[7] = this.stunTicks;
        this.savedState[8] = this.calmTick;
        this.savedState[9] = this.targetId;
        this.savedState[10] = this.restTick;
        this.savedState[11] = this.tiredness;
        // headingToBase is stored as 1 or 0 so all state fits the int array, and restoreState reads slot
        // 12 back the same way.
        if (this.headingToBase) {
            this.savedState[12] = 1;
            return;
        }
        this.savedState[12] = 0;

    }


    public final void restoreState()
    {
        GameScreen.setTileFlags(this.posX, this.posY, this.posX, this.posY, 8, true);
        super.restoreState();

        this.rayMode = this.savedState[0];
        this.dnaSequence = this.savedState[1];
        this.targetId = (short)this.savedState[2];
        this.patrolStep = (byte)this.savedState[3];
        this.sniperTick = this.savedState[4];
        this.holdTick = this.savedState[5];
        this.espyTick = this.savedState[6];
        this.stunTicks = this.savedState[7];
        this.calmTick = this.savedState[8];
        this.targetId = (short)this.savedState[9];
        this.restTick = this.savedState[10];
        this.tiredness = this.savedState[11];

        if (this.savedState[12] == 1) this.headingToBase = true;
        else this.headingToBase = false;

        // A restored living enemy returns to layer 0.
        if (this.health > 0) this.stage = 0;

    }


    public final short[] getBounds()
    {
        // kind 0 uses a fixed box 20 wide and 32 tall standing on (x, y). The result is the shared
        // Sprite.lastBox, so read it before the next getBounds call on any sprite.
        if (this.kind == 0) {
            Sprite.lastBox[0] = (short)(this.posX - 10);
            Sprite.lastBox[2] = (short)(this.posX + 10);
            Sprite.lastBox[1] = (short)(this.posY - 32);
            Sprite.lastBox[3] = (short)(this.posY + 0);
        } else super.getBounds();

        return Sprite.lastBox;
    }


    public final boolean isVisibleToLeader()
    {
        // A true traceLine gives a hit point in Sprite.scratchPair (see scatterShot). This returns
        // true as soon as any of the four lines, mixing feet and a point 14 above, comes back
        // false, and false only when all four report a hit.
        if (!GameScreen.traceLine(Hero.leader.posX, Hero.leader.posY - 14, this.posX, this.posY - 14, 6, 55, Sprite.scratchPair)) return true;
        if (!GameScreen.traceLine(Hero.leader.posX, Hero.leader.posY, this.posX, this.posY, 6, 55, Sprite.scratchPair)) return true;
        if (!GameScreen.traceLine(Hero.leader.posX, Hero.leader.posY - 14, this.posX, this.posY, 6, 55, Sprite.scratchPair)) return true;
        if (!GameScreen.traceLine(Hero.leader.posX, Hero.leader.posY, this.posX, this.posY - 14, 6, 55, Sprite.scratchPair)) return true;

        return false;
    }


    private void engage(short box[])
    {
        int yp = box[1] + 3;
        // yp is 3 below the top edge and xpad a quarter of (width - 6). For the 20-wide box xpad
        // is 3, so a cursor above yp counts only with x from box[0] + 4 to box[2] - 4.
        int xpad = box[2] - box[0] - 6 >> 2;

        if ((Hero.controlMode == 0) || (Hero.controlMode == 8)) {
            if (Hero.cursor.posY <= yp) {
                if ((Hero.cursor.posX - box[0] > xpad) && (box[2] - Hero.cursor.posX > xpad)) {
                    Hero.actionCode = (this.kind == 1) ? (byte)0 : (byte)4;

                    Hero.aimZone = 2;
                }
            } else {
                if (Hero.cursor.posY <= box[3] && box[2] > Hero.cursor.posX) {
                    Hero.actionCode = 0;

                    // For the kind 0 box, combo 3 covers cursor y from y - 28 to y - 17; anything
                    // lower in the box gives combo 4.
                    if ((Hero.cursor.posY <= (box[3] - 17)) && (Hero.cursor.posY > yp)) {
                        Hero.aimZone = 3;
                    } else Hero.aimZone = 4;
                }
            }

            // When the flag is consumed, action 0 becomes 2 and every action except 27 shows
            // cursor animation 2. Otherwise the cursor shows the action code itself.
            if (GameScreen.consumeFlag(262656, false)) {
                if (Hero.actionCode == 0) {
                    Hero.actionCode = 2;
                    Hero.cursor.switchAnim(2, true);
                    return;
                } else {
                    if (Hero.actionCode != 27) {
                        Hero.cursor.switchAnim(2, true);
                        return;
                    }
                }
            } else Hero.cursor.switchAnim(Hero.actionCode, true);
        }
    }


    public final boolean tryEngage()
    {
        short box[];

        // Hero.target is set on any cursor hit, even when this returns false below.
        if (!GameScreen.pointInBox(box = this.getBounds(), Hero.cursor.posX, Hero.cursor.posY)) return false;

        Hero.target = this;

        if (Hero.actionCode == 5 && this.kind == 1) {
            Hero.cursor.nextState = 1;
            Hero.cursor.mode = 0;

            return false;
        }

        Hero.aimZone = 1;

        // A true isVisibleToLeader gives action 5 for a kind 0 enemy within 30 of the leader. Otherwise
        // the cursor position in the box picks the action.
        if (isVisibleToLeader()) {
            if ((this.kind == 0) && (hitTest(Hero.leader.posX, Hero.leader.posY, 30))) Hero.actionCode = 5;
            else this.engage(box);

            return true;
        } else {
            Hero.actionCode = 1;
            return false;
        }
    }

    public final boolean runScript()
    {
        if (hitTest(this.targetX, this.targetY, 4)) {
            // Each record is 8 bytes: x at bytes 0-1 and y at bytes 2-3 as big-endian unsigned
            // pairs, the command at byte 4, a sprite index at byte 6 and a hold time at byte 7.
            byte segments[] = GameScreen.waypointPaths[this.params[10]];

            // While the enemy stands on its waypoint the hold counts down and the record's command
            // runs every tick. When the hold expires the next record is loaded.
            if (--this.timer < 0) {
                this.pathStep += 8;

                // Past the last record, a final command of 14 loops the script from the start; any
                // other command ends it by setting params[10] to -1. With 24 bytes, pathStep 24 checks
                // segments[20].
                if (this.pathStep >= segments.length) {
                    if (14 != segments[this.pathStep - 8 + 4]) {
                        this.params[10] = -1;

                        return true;
                    }
                    this.pathStep = 0;
                }

                this.targetX = (short)((segments[this.pathStep + 0] & 0xFF) << 8 | segments[this.pathStep + 0 + 1] & 0xFF);
                this.targetY = (short)((segments[this.pathStep + 2] & 0xFF) << 8 | segments[this.pathStep + 2 + 1] & 0xFF);
                this.timer = (short)(segments[this.pathStep + 7] & 0xFF);
            } else {
                this.pathCommand = segments[this.pathStep + 4];

                switch (this.pathCommand) {
                    case 0: {
                        if (this.kind != 1) {
                            this.nextState = 60;
                            this.direction = 4;
                        }

                        break;
                    }

                    case 1: {
                        this.nextState = this.kind == 1 ? 5 : 15;

                        break;
                    }

                    case 2: {
                        this.nextState = this.kind == 1 ? 10 : 5;

                        break;
                    }

                    case 3: {
                        // Returning false lets think fall through to the selfMove behaviours this
                        // tick.
                        return false;
                    }

                    case 4:
                    case 5: {
                        Sprite txt;

                        if ((txt = GameScreen.sprites[segments[this.pathStep + 6]]) != null) {
                            short txtbox[];

                            GameScreen.setTileFlags((txtbox = txt.getBounds())[0], txtbox[1], txtbox[2], txtbox[3], 16, this.pathCommand == 4);

                            if (this.pathCommand == 4) txt.stage = 9;
                            else txt.stage = 0;
                        }

                        break;
                    }

                    case 6: {
                        break;
                    }

                    case 7: {
                        this.dnaSequence = 0;
                        this.timer = 0;
                        this.patrolStep = 0;
                        this.sniperTick = 0;
                        this.targetX = this.posX;
                        this.targetY = this.posY;

                        this.delist();

                        break;
                    }

                    case 9: {
                        if (this.kind != 1) {
                            this.nextState = 1071;

                            if ((this.animFinished) && ((loadTargetInfo(false) == 0))) {
                                this.animFinished = false;
                                GameScreen.sprites[aiData[1]].switchAnim(16, true);
                            }
                        }

                        break;
                    }

                    case 10: {
                        this.stage = -1;
                        GameScreen.objectiveCheckPending = true;

                        break;
                    }

                    case 11: {
                        if (bossWait == 0) {
                            this.timer = 0;
                            this.nextState = this.kind == 1 ? 5 : 15;
                            GameScreen.addPathPoint(this.posX, this.posY, -1);

                            break;
                        }

                        // timer++ undoes this tick's countdown, so the record holds while bossWait
                        // is nonzero. bossWait is cleared here, so only later increments keep it
                        // waiting.
                        this.timer++;
                        this.nextState = this.kind == 1 ? 10 : 5;
                        bossWait = 0;

                        break;
                    }

                    default: {
                        this.nextState = this.kind == 1 ? 10 : 5;

                        break;
                    }

                }
            }
        } else {
            this.stepToward(this.targetX, this.targetY, null, true);
            // Off the waypoint, stepToward steers toward it. Unless command 1 is active, state is then
            // forced to 0 and pathCommand cleared.
            if (this.pathCommand != 1) {
                this.pathCommand = -1;
                this.nextState = 0;
            }
        }

        return true;
    }

    public final void think()
    {
        int stateVelocity;
        int speed;
        long runTime = System.currentTimeMillis();
        this.advanceFrame();

        // restTick counts the 50-tick pause started in approachOrFire after a full volley. At
        // 50, tiredness resets and firing can resume.
        if (this.restTick > -1) {
            this.restTick++;
            if (this.restTick == 50) {
                this.restTick = -1;
                this.tiredness = 0;
            }
        }

        if ((this.health > 0) && (GameScreen.boxesOverlap(GameScreen.viewBox, this.getBounds()))) {
            // Every living enemy overlapping viewBox adds to bossWait; those not idle and not
            // stunned also add to evil. Script command 11 reads and clears bossWait.
            Enemy.bossWait++;

            if ((this.dnaSequence != 0) && (this.stunTicks <= 0)) Enemy.evil++;
        }

        int direc = this.direction;

        // prevState holds a one-tick state queued by hit (hurt, block or death animation) and replaces
        // the AI for this tick.
        if (this.prevState >= 0) {
            this.nextState = this.prevState;
            this.prevState = -1;
        } else {
            // These statics are shared by every enemy and rewritten here each tick. pickTarget,
            // updateChase, approachOrFire and hit therefore read the values of whichever enemy
            // last ran this block.
            Enemy.selfMove = this.params[7] & 0xF;
            Enemy.selfMoveR = this.params[15] & 0x70;

            if (this.health > 0) {
                Enemy.variant = this.params[14];
                Enemy.range = (this.kind == 1) ? states_altern[variant][0] : states_normal[variant][0];
                // aggroRange always comes from states_normal, even for kind 1.
                Enemy.aggroRange = states_normal[variant][1];
                Enemy.holdPosition = selfMoveR == 96 || selfMove == 5 || ((this.flags & 0x80000) != 0);

                // Flag 0x80000 forces holdPosition with selfMove 1 and selfMoveR 96. Animation 49
                // skips the rest of the tick, including movement and changeState.
                if ((this.flags & 0x80000) == 524288) {
                    if (this.anim == 49) return;

                    Enemy.selfMove = 1;
                    Enemy.selfMoveR = 96;
                }

                if (this.stunTicks > 0) {
                    this.nextState = this.kind == 1 ? 10 : 5;
                    // A stunned enemy idles and turns one step every fourth tick, in a direction
                    // set by spriteId parity. A 200-tick stun gives 50 turns.
                    if (((--this.stunTicks) & 3) == 0) this.direction = Sprite.wrapDirection(this.direction, (this.spriteId & 1) != 0 ? 1 : -1);
                } else {
                    switch (this.dnaSequence) {
                        case 0: {
                            Sprite toTrack;

                            // A found target alerts this enemy and its links through message 9,
                            // which moves it to dnaSequence 1.
                            if ((toTrack = this.pickTarget()) != null) {
                                this.targetId = toTrack.spriteId;
                                onSignal(9, this.spriteId, this.spriteId);
                                break;
                            }

                            if (this.params[10] >= 0) {
                                if (this.kind == 1) {
                                    this.walkPath();
                                    break;
                                }

                                if (this.runScript()) break;
                            }

                            if (Enemy.selfMove == 4) {
                                this.nextState = (this.kind == 1) ? 10 : 5;
                                break;
                            }

                            if (Enemy.selfMove == 2) {
                                int m = (this.params[7] & 0x70) >> 4;

                                // The test is a post-decrement. A leg is chosen on the tick
                                // sniperTick reads exactly 0, which leaves it at -1 so later ticks
                                // walk to the shifted waypoint. On arrival the enemy waits 40
                                // ticks before the next leg.
                                if (this.sniperTick-- == 0) {
                                    // The row comes from bits 4-6 of params[7], and patrolStep
                                    // wraps to 0 after the row's last entry.
                                    byte dir = NMSBehaviour[m][this.patrolStep++];

                                    if (this.patrolStep >= NMSBehaviour[m].length) this.patrolStep = 0;

                                    if (Sprite.dirX[dir] < 0) this.targetX -= this.params[12];
                                    else if (Sprite.dirX[dir] > 0) this.targetX += this.params[12];

                                    if (Sprite.dirY[dir] < 0) {
                                        this.targetY -= this.params[13];
                                        break;
                                    }

                                    if (Sprite.dirY[dir] > 0) this.targetY += this.params[13];

                                    break;
                                }

                                if (this.sniperTick < 0) {
                                    if (hitTest(this.targetX, this.targetY, 4)) {
                                        this.nextState = (this.kind == 1) ? 10 : 5;
                                        this.sniperTick = 40;
                                        break;
                                    }

                                    this.direction = GameScreen.directionIndex(8, this.targetX - this.posX, this.targetY - this.posY);
                                    this.nextState = (this.kind == 1) ? 5 : 0;
                                }

                                break;
                            }

                            if ((this.kind != 1) && (Enemy.selfMove == 6)) {
                                this.nextState = 60;
                                this.direction = 4;
                                break;
                            }

                            if (Enemy.selfMove == 7) {
                                this.nextState = 1071;
                                if (loadTargetInfo(false) == 0) GameScreen.sprites[aiData[1]].switchAnim(16, true);
                                break;
                            }

                            if (Enemy.selfMove == 8) {
                                this.nextState = 1074;
                                break;
                            }

                            if (Enemy.selfMove == 9) {
                                this.nextState = 1079;
                                break;
                            }

                            this.nextState = this.kind == 1 ? 10 : 5;

                            break;
                        }

                        case 1: {
                            if (this.params[14] == 5) {
                                // Variant 5 skips the alert delay and goes to dnaSequence 2 once
                                // calmTick has run out. The rest of this case still runs this
                                // tick.
                                if (this.calmTick <= 0) {
                                    this.calmTick = 2 * GameScreen.difficulty;
                                    this.dnaSequence = 2;
                                    Hero.regrouping = true;
                                }
                            } else this.calmTick = 8 * GameScreen.difficulty;

                            this.nextState = (this.kind == 1) ? 10 : 5;

                            if (this.targetId >= 0) this.direction = GameScreen.directionIndex(8, GameScreen.sprites[this.targetId].posX - this.posX, GameScreen.sprites[this.targetId].posY - this.posY);

                            Hero.regrouping = true;
                            // sniperTick is the alert delay set by message 9 (3 * difficulty
                            // ticks). When it runs out, a ray target (kind 2) sends the enemy to
                            // its ray point unless rayMode is 3; otherwise it chases.
                            if (--this.sniperTick < 0) {
                                this.espyTick = states_normal[variant][5];

                                if ((this.loadTargetInfo(true) == 2) && (this.rayMode != 3)) {
                                    this.dnaSequence = 15;
                                    this.rayMode = 1;
                                    this.headingToBase = false;
                                    this.holdTick = 30;
                                } else {
                                    this.dnaSequence = 2;
                                    this.rayMode = 0;
                                    this.lastAction = -1;
                                }

                                Enemy.pushHitQueue(this);

                                Hero.regrouping = true;
                            }

                            break;
                        }

                        case 2: {
                            if (this.calmTick >= 0) this.calmTick--;

                            if (!GameScreen.sniperMode) this.updateChase();

                            break;
                        }

                        case 11:
                        case 15: {
                            Sprite toTrack;

                            this.loadTargetInfo(false);

                            // stepToward returns 1 only on arrival within 4 units of the ray
                            // destination.
                            if (this.stepToward(aiData[3], aiData[4], null, true) == 1) {
                                if (this.dnaSequence == 15) {
                                    // direction is set before each pickTarget call, first along the ray
                                    // direction and then opposite. A target found on the second
                                    // call replaces one from the first, and the chase point is 200
                                    // units along the ray direction.
                                    Sprite.probeIndex = aiData[7];
                                    this.direction = Sprite.probeIndex;

                                    if ((toTrack = this.pickTarget()) != null) this.targetId = toTrack.spriteId;

                                    this.direction = (Sprite.probeIndex + 4) % 8;

                                    if ((toTrack = this.pickTarget()) != null) this.targetId = toTrack.spriteId;

                                    this.targetX = (short)(aiData[3] + Sprite.dirX[Sprite.probeIndex] * 200);
                                    this.targetY = (short)(aiData[4] + Sprite.dirY[Sprite.probeIndex] * 200);
                                }

                                this.dnaSequence = 2;
                                this.nextState = (this.kind == 1) ? 10 : 5;
                                this.direction = aiData[7];

                                // Variant 5 drops the ray lock on arrival, so updateChase takes
                                // the free-chase branch.
                                if (Enemy.variant == 5) this.rayMode = 0;

                                break;
                            }

                            toTrack = this.pickTarget();
                            // selfMoveR 16 also leaves ray mode when a target is under 50 away
                            // with traceLine false.
                            if (Enemy.selfMoveR == 16 && toTrack != null) {
                                if (((GameScreen.approxDistance(toTrack.posX - this.posX, toTrack.posY - this.posY)) < 50) && (!GameScreen.traceLine(toTrack.posX, toTrack.posY, this.posX, this.posY, 6, 55, Sprite.scratchPair))) {
                                    this.rayMode = 0;
                                    this.dnaSequence = 2;
                                }
                            }

                            break;
                        }

                        default:
                            break;
                    }
                }
            } else {
                if (this.dnaSequence == 18) {
                    if (this.animFinished) {
                        for (int i = 0; i < 3; i++) {
                            if (this == Hero.followSlots[i]) {
                                Hero.followSlots[i] = null;
                                break;
                            }
                        }

                        // params[0] counts ticks after the death animation ends. Once it exceeds
                        // 126 the body is delisted and removed from corpses.
                        this.params[0]++;
                        if (this.params[0] > 126) {
                            this.delist();
                            Sprite.corpses.removeElement(this);
                        }

                        return;
                    }

                    return;
                }

                if (this.dnaSequence == 17) {
                    if ((8 == Hero.controlMode) && (!this.engaged) && (Hero.leader != null)) {
                        this.launch(GameScreen.directionIndex(8, this.posX - Hero.leader.posX, this.posY - Hero.leader.posY), 13);
                    }

                    // When the death animation finishes the body becomes dnaSequence 18, and
                    // linked sprites get messages 3, 1 and 2 in that order.
                    if (this.animFinished) {
                        GameScreen.objectiveCheckPending = true;
                        this.dnaSequence = 18;
                        this.engaged = false;
                        this.nextState = this.kind == 1 ? 17 : 547;
                        this.direction = 0;

                        this.flags |= 0x1000000;

                        this.notifyLinked(3, this.spriteId);
                        this.notifyLinked(1, this.spriteId);
                        this.notifyLinked(2, this.spriteId);
                    }

                    // A selfMoveR 32 body falls by fallStep per tick, set in hit, instead of
                    // being pushed out of walls.
                    if ((this.params[15] & 0x70) == 32) {
                        if (this.fallStep > 0) this.posY += this.fallStep;
                    } else this.pushOutOfWalls();
                }
            }
        }

        // static_x_action is the animation state actually shown and can differ from state. It is
        // 531 for a chasing kind 1 enemy with sweepTimer below 25, and 25 for a non-idle kind 0 enemy
        // at rest.
        int static_x_action = this.nextState;

        if (this.kind == 1) {
            if ((this.nextState == 10) && (this.dnaSequence == 2) && (this.sweepTimer < 25)) static_x_action = 531;
        } else if ((this.nextState == 5) && (this.dnaSequence != 0)) static_x_action = 25;

        // stateVelocity is 1 when nothing set velocity this tick, and velocity is then derived from state.
        // Run states give 3 on odd directions and 4 on even, walk states 2 and 1, and other states
        // do not move.
        if ((this.velX == 0) && (this.velY == 0)) stateVelocity = 1;
        else stateVelocity = 0;

        if ((stateVelocity != 0) && (static_x_action != 60)) {
            if (((this.nextState == 15) && (this.kind == 0)) || ((this.nextState == 5) && (this.kind == 1) && (this.dnaSequence != 0))) speed = (this.direction & 1) != 0 ? 3 : 4;
            else if (((this.nextState == 0) && (this.kind == 0)) || ((this.nextState == 5) && (this.kind == 1) && (this.dnaSequence == 0))) speed = (this.direction & 1) != 0 ? 2 : 1;
            else {
                speed = 0;
                // Other states turn at most one step per tick toward the wanted facing. From direc
                // 2 wanting 7, (7 - 2 + 8) & 7 = 5 > 4, so direction becomes 1.
                Sprite.probeIndex = this.direction - direc + 8 & 7;

                if (Sprite.probeIndex > 4) this.direction = direc - 1;
                else if (Sprite.probeIndex > 0) this.direction = direc + 1;

                this.direction &= 7;
            }

            this.velX = (byte)(Sprite.dirX[this.direction] * speed);
            this.velY = (byte)(Sprite.dirY[this.direction] * speed);
        }

        if (Enemy.variant == 5) {
            // Variant 5 moves one unit slower per axis, so 4 becomes 3; speeds of 1 are kept.
            if (this.velX > 1) this.velX--;
            else if (this.velX < -1) this.velX++;

            if (this.velY > 1) this.velY--;
            else if (this.velY < -1) this.velY++;
        }

        if ((this.velX != 0) || (this.velY != 0)) {
            if (Hero.leader == null) this.move(true, ((this.dnaSequence != 0) && (this.dnaSequence != 13) && (stateVelocity != 0)));
            else {
                // If the horizontal and the vertical step both land on tile flags of 4 or more
                // (mask 23), the enemy stays put and shows its idle pose.
                if (((GameScreen.getTileFlags(this.posX + this.velX, this.posY, true, 23)) >= 4) && ((GameScreen.getTileFlags(this.posX, this.posY + this.velY, true, 23)) >= 4)) {
                    if (this.kind == 1) static_x_action = 10;
                    else static_x_action = (this.sheltered) ? 30 : 5;

                } else this.move(true, ((this.dnaSequence != 0) && (this.dnaSequence != 13) && (stateVelocity != 0)));
            }

            // Velocity lasts one tick and is recomputed from state next tick.
            this.velY = 0;
            this.velX = 0;
        }

        if ((static_x_action == 60) && (this.kind == 0)) {
            // Animation 60 restarts only after it finishes and ignores direction.
            if (this.animFinished) this.setAnim(static_x_action);

        } else this.changeState(static_x_action, this.direction);

        if (GameScreen.debugMode) GameScreen.enemyAiTimeMs += System.currentTimeMillis() - runTime;

    }

    public final int stepToward(int x1, int y1, byte steps[], boolean usePathfinding)
    {
        // Returns 1 on arrival within 4 units, 0 when a step direction was set, and -1 when none
        // exists.
        if (this.hitTest(x1, y1, 4)) {
            this.nextState = (this.kind == 1) ? 10 : 5;
            this.backDirection = -1;

            return 1;
        }

        if (usePathfinding) {
            if (steps == null) steps = GameScreen.findRegions(x1, y1, null);

            Sprite.probeIndex = GameScreen.findStepDirection(this, x1, y1, steps);
            this.backDirection = Sprite.probeIndex + 4 & 7;
        } else Sprite.probeIndex = GameScreen.directionIndex(8, x1 - this.posX, y1 - this.posY);

        if (Sprite.probeIndex >= 0) {
            this.direction = Sprite.probeIndex;
            this.nextState = (this.kind == 1) ? 5 : 15;

            return 0;
        } else {
            this.nextState = (this.kind == 1) ? 10 : 5;
            return -1;
        }

    }

    public static final void scatterShot(Sprite gun, int hitx, int hity)
    {
        System.out.println("The scatter is runs");

        // The muzzle is shifted sideways by muzzleOffsetX for the facing, from -4 to +4.
        int shotx = gun.posX + muzzleOffsetX[gun.direction];
        short shoty = gun.posY;

        int dist = GameScreen.approxDistance(hitx - shotx, hity - shoty);

        // A true traceLine shortens the shot to the first obstruction.
        if (GameScreen.traceLine(hitx, hity, shotx, shoty, 6, 55, Sprite.scratchPair)) {
            hitx = Sprite.scratchPair[0];
            hity = Sprite.scratchPair[1];

            dist = GameScreen.approxDistance(shotx - hitx, shoty - hity);
        }

        // The tracer packs the origin into one int, x in the high half and y in the low half, with
        // the top bit set.
        GameScreen.addEffectSlot(2, (short)(hitx - shotx >> 1), (short)(hity - shoty >> 1), (shotx << 16) + shoty | 0x80000000);

        Sprite nearestHero = null;

        for (int i = 0; i < GameScreen.activeSprites.size(); i++) {
            Sprite other;
            short box[];

            if (((other = (Sprite)GameScreen.activeSprites.elementAt(i)) == gun) || (other.health <= 0) || (!other.canAttack(gun))) continue;

            box = other.getBounds();

            if (!Sprite.lineIntersectsRect(shotx, shoty, hitx, hity, box[0], box[1], box[2], box[3])) continue;

            int dist2;

            dist2 = GameScreen.approxDistance(other.posX - shotx, other.posY - shoty);
            // Subtracting the box's larger side makes a big target count as nearer than its
            // centre.
            dist2 -= Math.max(box[3] - box[1], box[2] - box[0]);

            // Every non-hero on the segment nearer than the end is hit, and dist is not reduced,
            // so several can be hit. kind 44 takes 150; others take 30 / difficulty, which is 15
            // at difficulty 2.
            if (dist2 < dist) {
                if (other.kind == 44) other.hit(gun, 150);
                else other.hit(gun, 30 / GameScreen.difficulty);
            }
        }

        if (gun.kind != 2) {
            for (Hero other = Hero.leader; (other != null); other = other.next) {
                short box[];

                box = other.getBounds();

                if ((other.health <= 0) || !Sprite.lineIntersectsRect(shotx, shoty, hitx, hity, box[0], box[1], box[2], box[3])) continue;

                int dist2;

                dist2 = GameScreen.approxDistance(other.posX - shotx, other.posY - shoty);
                dist2 -= Math.max(box[3] - box[1], box[2] - box[0]);

                // Only the nearest hero on the segment is hit, because dist shrinks to each closer
                // match.
                if (dist2 < dist) {
                    dist = dist2;
                    nearestHero = other;
                }
            }
        }

        if (nearestHero != null) nearestHero.hit(gun, 30 / GameScreen.difficulty);
        else GameScreen.addEffectSlot(0, (short)hitx, (short)hity, 256);

    }


    public final int loadTargetInfo(boolean forceReload)
    {
        // params[8] below 0 means no target link and gives -1. Bit 0x400 selects a ray record;
        // otherwise params[8] is a sprite index.
        Sprite.scratch = this.params[8];

        Enemy.selfMove = this.params[7] & 0xF;
        Enemy.selfMoveR = this.params[15] & 0x70;

        if ((this.flags & 0x80000) == 524288) {
            Enemy.selfMove = 1;
            Enemy.selfMoveR = 96;
        }

        if (Sprite.scratch >= 0) {
            if (((Sprite.scratch & 0x400) == 1024) && (Sprite.scratch >= 0)) {
                aiData = rayData;
                // aiData is a one-entry cache shared by all enemies and keyed by spriteId in slot 2.
                // A call for another enemy, or forceReload, forces a reload.
                if ((aiData[2] != this.spriteId) || forceReload) {
                    aiData[0] = 2;

                    byte raw[] = GameScreen.actorParams;
                    // Ray records are 8 bytes indexed by the low byte, so params[8] 0x405 reads
                    // offset 40. Slots 5-6 hold the base, 3-4 base plus signed offset (the
                    // destination), 7 the direction, 10 facing, 11 idle state, and 12 and 13 the
                    // holds at destination and base.
                    int off = (Sprite.scratch & 0xFF) << 3;

                    aiData[2] = off;
                    aiData[5] = (raw[off + 0] & 0xFF) << 8 | raw[off + 0 + 1] & 0xFF;
                    aiData[6] = (raw[off + 2] & 0xFF) << 8 | raw[off + 2 + 1] & 0xFF;
                    Sprite.tmpDx = raw[off + 4];
                    Sprite.tmpDy = raw[off + 5];
                    Sprite.probeIndex = raw[off + 6];

                    aiData[3] = aiData[5] + Sprite.tmpDx;
                    aiData[4] = aiData[6] + Sprite.tmpDy;

                    aiData[7] = Sprite.probeIndex;
                    aiData[12] = 30;
                    aiData[13] = 30;

                    aiData[11] = (this.kind == 1) ? 10 : 5;

                    aiData[10] = Sprite.probeIndex;

                    if (Enemy.selfMoveR == 16) {
                        // For selfMoveR 16, a zero offset idles in state 30 (10 for kind 1).
                        // Otherwise facing follows the offset.
                        if (Sprite.tmpDx == 0 && Sprite.tmpDy == 0) aiData[11] = (this.kind == 1) ? 10 : 30;
                        else aiData[10] = GameScreen.directionIndex(8, Sprite.tmpDx, Sprite.tmpDy);
                    } else if (Enemy.selfMoveR == 32) {
                        aiData[12] = 10;
                        aiData[13] = 20;
                    } else if (Enemy.selfMoveR == 64) {
                        aiData[12] = 0;
                        aiData[13] = 20;
                    }

                    // spriteId is written last, replacing the offset stored in slot 2 above.
                    aiData[2] = this.spriteId;
                }

            } else {
                aiData = linkData;

                if ((aiData[2] != this.spriteId) || forceReload) {
                    Sprite ray = GameScreen.sprites[Sprite.scratch];

                    aiData[0] = 0;
                    aiData[1] = ray.spriteId;
                    aiData[2] = this.spriteId;
                }

            }

            return aiData[0];
        } else return -1;
    }


    public final void draw(Graphics g)
    {
        // The enemy is drawn only when the boss is defeated, the tile lacks flag 32, or the tile
        // has flag 64.
        if ((GameScreen.previewRunning) || ((GameScreen.getTileFlags(this.posX, this.posY, true, 32) == 0)) || ((GameScreen.getTileFlags(this.posX, this.posY, true, 64) != 0))) {
            if (this.kind == 0) {
                // kind 0 first draws a copy through GameScreen.defaultSprite with the same
                // animation, table and flags.
                Sprite spr = GameScreen.defaultSprite;

                spr.placeAt(this.anim, this.frameTick, this.posX, this.posY);
                spr.mode = this.mode;
                spr.flags = this.flags;
                spr.drawSprite(g, false);
            }

            this.drawSprite(g, false);
            int aid = 0;
            boolean showIcon = true;

            Sprite icon = GameScreen.iconSprite;

            if (this.health > 0) {
                // Icon priority is stunned, calm, selfMove 4, plasma link, variant 5, then waiting
                // on script command 2. With none of these, no icon is drawn.
                if (this.stunTicks > 0) aid = 1;
                else if (this.calmTick > 0) aid = 0;
                else if ((this.params[7] & 0xF) == 4) aid = 3;
                else if (this.loadTargetInfo(false) == 0 && this.params[7] != 7) aid = 2;
                else if (this.params[14] == 5) aid = 8;
                else if (this.pathCommand == 2 && this.timer >= 0) aid = 10;
                else showIcon = false;

                if (this.dnaSequence != 0 && this.params[7] != 3) {
                    int xx = this.posX + 3 - 10 - GameScreen.cameraX + Viewport.left;
                    int yy = this.posY - 40 - GameScreen.cameraY + Viewport.top + 5;

                    if (this.kind == 1) {
                        xx++;
                        yy -= 9;
                    }

                    int barColor;

                    if (this.health > 132) barColor = -16711936;
                    else if (this.health > 66) barColor = 14013549;
                    else barColor = 16711680;

                    int lifeIndex = this.kind == 1 ? 5 : 11;

                    // Fill is 20 * max(health, 10) / full health, so 100 of 300 fills 6 of 20. The
                    // colour steps above 132 and above 66.
                    GameScreen.drawDoubleBar(g, xx, yy, 20, 20 * Math.max(this.health, 10) / this.params[lifeIndex], barColor, -7829368);
                }

                if (showIcon) {
                    int ix = this.posX;
                    int iy = this.posY - 0;

                    if (this.kind == 1) {
                        ix += 3;
                        iy -= 9;
                    }

                    icon.placeAt(aid, GameScreen.playTick, ix, iy);
                    icon.draw(g);
                }
            }
        }

    }


    //
    // Aggro Searcher Procedure
    //
    public final Sprite pickTarget()
    {

        if ((GameScreen.sniperMode)) return null;

        // holdPosition enemies search within aggroRange, others within range.
        int distance = holdPosition ? aggroRange : range;
        int alerted;

        // An idle enemy with selfMove 4 goes straight to the pursuer pool.
        if ((alerted = this.dnaSequence != 0 ? 1 : 0) != 0 || selfMove != 4) {

            Sprite prim, candidate;

            // The search order is: plasma-linked sprite and remembered hero (alerted only),
            // activeIndex (variant 0), nearest hero, then targets when alerted or corpses when
            // idle, and last the pursuer pool.
            if ((alerted != 0) && (loadTargetInfo(false) == 0) && ((candidate = GameScreen.sprites[aiData[1]]).health > 0)) {
                if ((scoreTarget(candidate, distance, 2, range) >= 0) && (this.params[7] != 7)) {
                    return candidate;
                }
            }

            if ((alerted != 0) && (this.targetId >= 0) && ((candidate = GameScreen.sprites[this.targetId]).kind == 2) && (candidate.health > 0)) {
                // Without holdPosition the remembered hero is kept with no range check.
                if (!(holdPosition) || (scoreTarget(candidate, distance, (alerted != 0) ? 1 : 0, range) > 0)) {
                    return candidate;
                }
            }

            if ((GameScreen.activeIndex > -1)) {
                candidate = GameScreen.sprites[GameScreen.activeIndex];

                if ((Enemy.variant == 0) && (scoreTarget(candidate, distance, 2, range) > 0)) {
                    return candidate;
                }
            }

            Hero nearestHero = null;

            for (prim = Hero.leader; prim != null; prim = ((Hero)prim).next) {
                if ((prim.health > 0) && ((((Hero)prim).moveState != 11) && (prim.nextState != 15))) {
                    int scr = scoreTarget(prim, distance, (alerted != 0) ? 1 : 0, range);

                    // An alerted enemy also takes a hero within 25 units that scoreTarget
                    // rejected.
                    if ((alerted != 0) && (scr < 0)) {
                        scr = GameScreen.approxDistance(this.posX - prim.posX, this.posY - prim.posY);

                        if (scr > 25) scr = -1;
                    }

                    // The limit shrinks with each match, so the nearest qualifying hero wins.
                    // Heroes with moveState 11 or state 15 are skipped.
                    if ((scr >= 0) && (scr < distance)) {
                        distance = scr;
                        nearestHero = (Hero)prim;
                    }
                }
            }

            if (nearestHero != null) {
                return nearestHero;
            }

            if ((alerted != 0)) {
                for (int i = 0; i < Sprite.hostages.size(); i++) {
                    candidate = (Sprite)Sprite.hostages.elementAt(i);

                    if (scoreTarget(candidate, distance, 1, range) >= 0) {
                        return candidate;
                    }
                }

                return null;
            }

            for (int i = 0; i < Sprite.corpses.size(); i++) {
                candidate = (Sprite)Sprite.corpses.elementAt(i);

                if (scoreTarget(candidate, distance, 0, range) >= 0) {
                    return candidate;
                }
            }

        }

        Sprite pool[];

        // read the pool that was filled on the other parity of the counter
        if ((GameScreen.playTick & 1) != 0) {
            pool = pursuerPoolEven;
            Sprite.scratch = pursuerCountEven;
        } else {
            pool = pursuerPoolOdd;
            Sprite.scratch = pursuerCountOdd;
        }

        for (int i = 0; i < Sprite.scratch; i++) {
            Sprite candidate = pool[i];

            // Pool entries are checked against a fixed 150 rather than this enemy's range.
            if (scoreTarget(candidate, 150, 2, range) >= 0) {
                return candidate;
            }
        }

        return null;
    }


    private void fireSweep(Sprite primTarg, int px, int py)
    {
        // Only kind 1 enemies come here. Nothing happens while calmTick is 10 or more.
        if (this.calmTick < 10) {
            if (primTarg != null) {
                px = primTarg.posX;
                py = primTarg.posY;
            }

            if (GameScreen.gameState == 0) {
                // Shots need gameState 0. sweepTimer counts up to 50 and fires every tick while it
                // stays there.
                if (this.sweepTimer < 50) this.sweepTimer++;

                this.nextState = (this.kind == 1) ? 10 : 5;
                if (this.sweepTimer == 50) {
                    int tx, ty;

                    // c / 2 is taken before the multiply. With px - x = 80, sweepStep -8
                    // gives px - 40 and 7 gives px + 30, so the sixteen shots sweep from half the
                    // gap short to three eighths beyond.
                    tx = px + this.sweepStep / 2 * (px - this.posX) / 8;
                    ty = py + this.sweepStep / 2 * (py - this.posY) / 8;

                    // After the sixteenth shot the sweep restarts at -8 and sweepTimer drops to -1. The
                    // next volley then needs 51 more counting ticks in gameState 0.
                    if (++this.sweepStep == 8) {
                        this.sweepStep = -8;
                        this.sweepTimer = -1;
                    }

                    GameScreen.playAudio(6);
                    Enemy.scatterShot(this, tx, ty);

                    this.nextState = (this.kind == 1) ? 0 : 5;
                }
            }

            this.direction = GameScreen.directionIndex(8, px - this.posX, py - this.posY);
        }
    }


    public final void updateChase()
    {
        Sprite primTarg = null;

        primTarg = this.pickTarget();

        if (primTarg != null) {
            this.targetId = primTarg.spriteId;
            this.targetX = primTarg.posX;
            this.targetY = primTarg.posY;
        } else this.targetId = -1;

        if ((this.calmTick < 0) && (primTarg != null) && (primTarg.kind == 5)) {
            if (GameScreen.cameraTarget == null) GameScreen.cameraTarget = this;
            GameScreen.updatePathMovement();
        }

        if ((this.kind == 0)) {
            // sheltered follows tile flag 2 under a kind 0 enemy. It doubles hitscan damage and
            // replaces the idle pose with state 30.
            if (GameScreen.getTileFlags(this.posX, this.posY, true, 2) == 2) this.sheltered = true;
            else this.sheltered = false;
        }

        // rayMode 1 is ray mode: the enemy moves between the record's base (headingToBase true) and
        // its destination. It holds aiData[13] ticks at the base and aiData[12] at the destination
        // before switching.
        if ((this.rayMode == 1)) {
            loadTargetInfo(false);

            if (this.headingToBase) {
                if (!(this.hitTest(aiData[5], aiData[6], 4))) {
                    this.stepToward(aiData[5], aiData[6], null, false);

                    return;
                }

                // selfMoveR 32 clears flag 0x200 at the base and sets it at the destination.
                if (selfMoveR == 32) this.flags &= ~0x200;

                if (--this.holdTick < 0) {
                    this.holdTick = aiData[13];
                    this.headingToBase = false;
                }

                this.nextState = (this.sheltered) ? 30 : aiData[11];

                if ((aiData[5] != aiData[3]) || (aiData[6] != aiData[4])) {
                    if ((primTarg != null)) {
                        this.direction = GameScreen.directionIndex(8, primTarg.posX - this.posX, primTarg.posY - this.posY);
                        return;
                    }

                    this.direction = aiData[10];
                    return;
                }

            } else if ((this.hitTest(aiData[3], aiData[4], 4))) {
                if (selfMoveR == 32) this.flags |= 0x200;

                if (--this.holdTick < 0) {
                    this.holdTick = aiData[12];
                    this.headingToBase = true;
                }

                if (primTarg != null && (!GameScreen.traceLine(primTarg.posX, primTarg.posY, aiData[3], aiData[4], 6, 55, Sprite.scratchPair))) {
                    int dist;

                    // A visible target beyond aggroRange is replaced by a point aggroRange along
                    // the line, and that point is shot instead. At 250 away with aggroRange 125
                    // and dx 200, targetX = posX + 100.
                    if ((dist = GameScreen.approxDistance(this.posX - primTarg.posX, this.posY - primTarg.posY)) > aggroRange) {
                        this.targetX = this.posX + (primTarg.posX - this.posX) * aggroRange / dist;
                        this.targetY = this.posY + (primTarg.posY - this.posY) * aggroRange / dist;
                        primTarg = null;
                    }

                    // selfMoveR 32 fires at a real target only if hasPositiveMotion accepts the
                    // direction to it.
                    if ((primTarg == null) || (selfMoveR != 32) || (GameScreen.hasPositiveMotion(4, primTarg.posX - this.posX, primTarg.posY - this.posY))) {
                        this.approachOrFire(primTarg, this.targetX, this.targetY);

                        return;
                    }

                } else {
                    // With no visible target, selfMoveR 64 shoots at a point 200 along the
                    // record's direction, and others idle facing that direction. selfMoveR 16 with
                    // a target leaves ray mode.
                    if ((selfMoveR == 64)) {
                        Sprite.probeIndex = aiData[7];

                        this.targetX = (short)(aiData[3] + Sprite.dirX[Sprite.probeIndex] * 200);
                        this.targetY = (short)(aiData[4] + Sprite.dirY[Sprite.probeIndex] * 200);

                        this.approachOrFire(null, this.targetX, this.targetY);

                        return;
                    } else {
                        this.nextState = (this.kind == 1) ? 10 : 5;
                        this.direction = aiData[7];

                        if ((selfMoveR == 16) && (primTarg != null)) {
                            this.rayMode = 0;

                            return;
                        }
                    }
                }
            } else this.stepToward(aiData[3], aiData[4], null, false);

            return;
        } else {
            // Outside ray mode the hero leader is the fallback target.
            if (primTarg == null) primTarg = Hero.leader;

            if (primTarg != null) {
                boolean allowBehindAttack = true, approachWith = false;

                if ((GameScreen.traceLine(primTarg.posX, primTarg.posY, this.posX, this.posY, 6, 55, Sprite.scratchPair))) allowBehindAttack = false;

                Sprite.tmpDx = this.posX - primTarg.posX;
                Sprite.tmpDy = this.posY - primTarg.posY;

                // Shifts bind tighter than >, so variant 3 compares with aggroRange / 2. Variant 5
                // needs 8 or less and the rest aggroRange, and a blocked line also stops firing.
                if (Enemy.variant == 5 && GameScreen.approxDistance(Sprite.tmpDx, Sprite.tmpDy) > 8) allowBehindAttack = false;
                else if (Enemy.variant == 3 && GameScreen.approxDistance(Sprite.tmpDx, Sprite.tmpDy) > aggroRange >> 1) allowBehindAttack = false;
                else if (GameScreen.approxDistance(Sprite.tmpDx, Sprite.tmpDy) > aggroRange) allowBehindAttack = false;

                // blockMic keeps the range-and-line result from before the facing and Hero.enemiesHoldFire
                // checks, for the holdPosition shot below.
                boolean blockMic = allowBehindAttack;

                // A hero facing the enemy is not shot, except by variant 5. The enemy instead
                // paths to a point 30 behind the hero.
                if ((primTarg.kind == 2) && ((Hero)primTarg).isFacing(GameScreen.directionIndex(8, Sprite.tmpDx, Sprite.tmpDy)) && (Enemy.variant != 5)) {
                    allowBehindAttack = false;
                    approachWith = true;
                }

                if (primTarg.kind == 2) {
                    if ((Hero.enemiesHoldFire)) allowBehindAttack = false;
                }

                boolean al = false;

                // The enemy fires only when no tile bit above 0x7f is set here. The setTileFlags with
                // -128 on the next line covers those same bits and comes after this test.
                if (((allowBehindAttack) && ((this.rayMode == 1) || ((GameScreen.getTileFlags(this.posX, this.posY, true, 255) & ~0x7f) == 0)))) al = true;

                GameScreen.setTileFlags(this.posX, this.posY, this.posX, this.posY, -128, true);

                if ((al)) {
                    approachOrFire(primTarg, 0, 0);
                    return;
                }

                if ((holdPosition)) {
                    if (blockMic && primTarg != null) {
                        this.approachOrFire(null, primTarg.posX, primTarg.posY);
                        return;
                    }

                    if (this.kind == 1) {
                        this.nextState = 10;
                        return;
                    }

                    this.nextState = (this.sheltered) ? 30 : 5;

                    return;
                }

                // Moving resets the first-shot delay.
                this.espyTick = states_normal[variant][5];

                short cur;
                Sprite.probeIndex = -1;

                if ((approachWith)) {
                    cur = (short)(primTarg.posX + Sprite.dirX[primTarg.direction] * -1 * 30);
                    short cur2 = (short)(primTarg.posY + Sprite.dirY[primTarg.direction] * -1 * 30);

                    Sprite.probeIndex = GameScreen.findStepDirection(this, cur, cur2, GameScreen.findRegions(cur, cur2, null));
                    this.backDirection = Sprite.probeIndex + 4 & 7;
                }

                // Falls back to the hero itself when there is no step to the point behind. With no
                // path at all the enemy faces the hero and idles.
                if (Sprite.probeIndex < 0 || !(approachWith)) {
                    Sprite.probeIndex = GameScreen.findStepDirection(this, primTarg.posX, primTarg.posY, primTarg.cachedCells);
                    this.backDirection = Sprite.probeIndex + 4 & 7;
                }

                if (Sprite.probeIndex < 0) {
                    this.direction = GameScreen.directionIndex(8, primTarg.posX - this.posX, primTarg.posY - this.posY);
                    this.backDirection = -1;

                    if ((this.kind == 1)) {
                        this.nextState = 10;
                        return;
                    }

                    this.nextState = (this.sheltered) ? 30 : 5;
                    return;
                }

                this.direction = Sprite.probeIndex;
                this.nextState = (this.kind == 1) ? 5 : 15;

            }
        }

    }


    public final void onSignal(int signal, int source, int sender)
    {
        switch (signal) {
            case 1: {
                if (this.health <= 0) {
                    // A dead enemy only forwards message 1 to its links.
                    this.notifyLinked(1, source);

                    return;
                }

                break;
            }

            case 5: {
                this.enlist();

                this.flags |= 0x200;

                // There is no break here. After registering, message 5 continues into the message
                // 3 handling.
                if ((this.loadTargetInfo(false) == -1) && (!(GameScreen.boxesOverlap(GameScreen.viewBox, this.getBounds())))) {
                    // A path point is added only when there is no target link and the box lies
                    // outside viewBox.
                    GameScreen.addPathPoint(this.posX, this.posY, 72);
                }
            }

            case 3: {
                // Message 3 from anything but kind 22 alerts like message 9. From kind 22 the enemy
                // only links to its cell. Message 3 never reaches super.
                if ((GameScreen.sprites[source].kind != 22)) {
                    this.onSignal(9, this.spriteId, sender);
                } else {
                    this.enlist();
                    this.flags |= 0x200;
                    this.linkToCell();
                }

                break;
            }

            case 9: {
                // Only a living idle enemy is alerted. It joins corpses, which pickTarget also
                // searches, and waits 3 * difficulty ticks in dnaSequence 1. Its params[7]
                // becomes 1 unless it is 1, 3 or 7.
                if ((this.health > 0) && (this.dnaSequence == 0)) {
                    Sprite.corpses.addElement(this);

                    this.enlist();
                    this.flags |= 0x200;
                    this.linkToCell();

                    this.dnaSequence = 1;
                    this.sniperTick = 3 * GameScreen.difficulty;

                    if ((this.params[7] != 1) && (this.params[7] != 3) && (this.params[7] != 7)) {
                        this.params[7] = 1;
                    }
                }

                short tid;

                // Adopts the sender's targetId when the sender is a kind 0 or 1 enemy with that
                // target in clear view. The message then goes to links, and super is not called.
                if ((GameScreen.sprites[sender].kind == 0 || GameScreen.sprites[sender].kind == 1) && (tid = ((Enemy)GameScreen.sprites[sender]).targetId) != -1
                        && !GameScreen.traceLine(this.posX, this.posY, GameScreen.sprites[tid].posX, GameScreen.sprites[tid].posY, 6, 55, Sprite.scratchPair)) {
                    this.targetId = tid;
                }

                this.notifyLinked(signal, source);

                return;
            }

            default:
                break;
        }

        if (signal != 3) super.onSignal(signal, source, sender);

    }


    public final void hit(Sprite attacker, int dmg)
    {
        // dmg carries flags above the low byte: 0x100, 0x200 knockback, 0x400 stun, 0x800. The low
        // byte is the amount.
        if ((this.health <= 0)) return;

        if (attacker.kind == this.kind) return;

        byte tileType = -1;

        boolean fixedStrike = false;

        // tileType is a local marker here. It takes the tile flags, and becomes -127 when a hero
        // strike from a flag-2 tile goes through; the zero-damage effect below checks for that
        // value.
        if ((attacker.kind == 2) && ((Hero.controlMode == 0) || (Hero.controlMode == 8)) && ((tileType = GameScreen.getTileFlags(this.posX, this.posY, true, 2)) == 2)
                && GameScreen.traceLine(this.posX, this.posY, Hero.leader.posX, Hero.leader.posY, 5, 55, Sprite.scratchPair)) {
            // Against a kind 0 enemy not in its attack state, that strike becomes a fixed 80 with
            // no flag bits.
            if ((this.kind == 0) && ((states_normal[variant][2] != this.nextState))) {
                fixedStrike = true;
                dmg = 80;
            }

            tileType = -127;
        }

        // The leader hitting from a flag-2 tile with traceLine true kills a kind 0 enemy outright,
        // unless the strike was already the 80.
        if ((attacker == Hero.leader) && ((GameScreen.getTileFlags(Hero.leader.posX, Hero.leader.posY, true, 2)) == 2)
                && GameScreen.traceLine(Hero.leader.posX, Hero.leader.posY, this.posX, this.posY, 5, 55, Sprite.scratchPair) && (!fixedStrike) && (this.kind == 0)) {
            this.health = 0;
        }

        for (int i = 0; i < 3; i++) {
            // Enemies held in Hero.followSlots die on any hit.
            if ((this == Hero.followSlots[i])) {
                this.health = 0;
            }
        }

        // A stunned enemy dies to any non-stun hit from the leader.
        if ((this.stunTicks > 0) && ((dmg & 0x400) != 1024) && (attacker == Hero.leader)) this.health = 0;

        int oldSequence;

        oldSequence = this.dnaSequence;

        if ((attacker.kind == 2) && (this.targetId < 0)) this.targetId = attacker.spriteId;

        // && binds tighter than ||. An enemy whose params[15] low nibble is 0 is alerted by any
        // hit, whoever the shooter.
        if ((attacker.kind == 2) && (Hero.controlMode != 2) && ((dmg & 0x200) != 512) || ((this.params[15] & 0xF) == 0)) {
            this.onSignal(9, this.spriteId, this.spriteId);
        }

        // Hits from kind 14 are credited to the sprite in its params[6] for knockback and the hit
        // queue.
        if ((attacker.kind == 14)) attacker = GameScreen.sprites[attacker.params[6]];

        if ((dmg & 0x400) == 1024) {
            this.stunTicks = 200;

            if ((this.params[15] & 0x70) == 64) this.rayMode = 0;
        }

        if ((dmg & 0x200) == 512) {
            Sprite.probeIndex = GameScreen.directionIndex(8, this.posX - attacker.posX, this.posY - attacker.posY);
            this.launch(Sprite.probeIndex, 16);
        } else if ((attacker.kind == 2) && (Hero.controlMode == 2)) {
            // A hero hit while controlMode is 2 empties both pursuer pools; 10 matches their slot count
            // in pushHitQueue.
            pursuerCountEven = 0;
            pursuerCountOdd = 0;

            for (int i = 0; i < 10; i++) {
                pursuerPoolEven[i] = null;
                pursuerPoolOdd[i] = null;
            }
        } else {
            Enemy.pushHitQueue(attacker);
            Enemy.pushHitQueue(this);
        }

        int damage = dmg & 0xFF;
        boolean effectShown = false;

        // Variant 5 takes 300 from any non-stun hit by the leader.
        if ((this.params[14] == 5) && (attacker == Hero.leader) && ((dmg & 0x400) != 1024)) damage = 300;

        if ((tileType == -127) && (damage == 0)) {
            byte bdir = GameScreen.directionIndex(8, Hero.leader.posX - this.posX, Hero.leader.posY - this.posY);

            GameScreen.addEffectSlot(0, (short)(this.posX + Sprite.dirX[bdir] * 15), (short)(this.posY + Sprite.dirY[bdir] * 15), 256);
            effectShown = true;
        } else if (damage == 0) {
            this.showHitEffect(2);
            effectShown = true;
        }

        // Without 0x800, an enemy in state 30 with an obstruction under 30 units toward the
        // shooter blocks. It gets prevState 30 and an impact at that point, but damage is still
        // applied.
        if (((dmg & 0x800) == 0) && (this.nextState == 30) && (this.kind == 0) && (GameScreen.traceLine(this.posX, this.posY, attacker.posX, attacker.posY, 4, 55, Sprite.scratchPair))
                && ((GameScreen.approxDistance(Sprite.scratchPair[0] - this.posX, Sprite.scratchPair[1] - this.posY)) < 30)) {
            this.prevState = 30;

            if (!effectShown) {
                GameScreen.addEffectSlot(0, (short)Sprite.scratchPair[0], (short)Sprite.scratchPair[1], 512);
                effectShown = true;
            }
        }

        if (((dmg & 0x800) != 0) && (this.kind == 1)) this.health = 0;

        if (!effectShown) GameScreen.addEffectSlot(0, this.posX, (short)(this.posY - 12), 0);

        // An enemy idle before the hit (dnaSequence 0) takes double. The amount is then scaled by
        // difficulty / 2 in integer maths: 30 on an idle enemy at difficulty 4 removes 60 * 2 =
        // 120 health, and difficulty 1 gives a factor of 0.
        if ((oldSequence == 0)) damage <<= 1;

        this.health -= damage * (GameScreen.difficulty / 2);

        if ((this.health <= 0)) {
            if ((GameScreen.cameraTarget == this)) GameScreen.cameraTarget = null;

            if ((this.params[14] == 5) && ((dmg & 0x200) != 512)) this.spawnProjectile(this.direction, this.posX, this.posY, this.spriteId, (byte)0, true);

            this.dnaSequence = 17;
            if ((this.kind == 1)) this.direction = 0;

            // An enemy alerted by message 9 is listed already.
            if ((!Sprite.corpses.contains(this))) Sprite.corpses.addElement(this);

            this.stage = 1;

            GameScreen.deathCount++;

            GameScreen.setTileFlags(this.posX, this.posY, this.posX, this.posY, 8, true);

            this.calmTick = 0;

            if ((dmg & 0x100) != 0) {
                GameScreen.hudValues[3]++;

                // The death animation follows the flags: 0x100 gives 553, 0x200 gives 551, and
                // anything else 549; kind 1 always uses 15.
                this.prevState = (this.kind == 1) ? 15 : 553;
            } else if ((dmg & 0x200) != 0) {
                if ((oldSequence == 0)) GameScreen.hudValues[2]++;

                this.prevState = (this.kind == 1) ? 15 : 551;
            } else if ((dmg & 0x64) != 0) this.prevState = (this.kind == 1) ? 15 : 549;
            else this.prevState = (this.kind == 1) ? 15 : 549;

            if ((this.params[15] & 0x70) == 32) {
                this.flags |= 0x200;
                this.targetY = this.posY;

                // drop the body until it lands on a floor tile
                while ((GameScreen.getTileFlags(this.posX, this.targetY, true, 63)) >= 4) this.targetY += GameScreen.tileSize;

                // The body falls over 6 ticks, so a 96-unit drop gives 16 per tick in think.
                this.fallStep = (this.targetY - this.posY) / 6;

            }

            if ((dmg & 0x800) == 0) GameScreen.playAudio(1);

            if ((this.params[7] == 3)) GameScreen.endLevel(this, 1);

        } else if ((this.kind != 1)) this.prevState = 20;

    }


    public final boolean approachOrFire(Sprite target, int hx, int hy)
    {
        if (this.kind == 1) {
            fireSweep(target, hx, hy);

            return true;
        }

        // Heroes are not attacked outside the arena.
        if ((!(GameScreen.isInArena(this))) && (target != null) && (target.kind == 2)) return false;

        // attackState is the attack state, and damage is the damage divided by difficulty: variant 2 at
        // difficulty 2 deals 75.
        int attackState = (this.kind == 1) ? states_altern[variant][2] : states_normal[variant][2];
        int damage = states_normal[variant][3] / GameScreen.difficulty;

        short reload = states_normal[variant][4];
        short burst = states_normal[variant][6];

        if ((target != null)) {
            hx = target.posX;
            hy = target.posY;

            if (target.kind == 2 && GameScreen.activeHint != target) {}
        } else if ((GameScreen.traceLine(this.posX, this.posY, hx, hy, 6, 55, Sprite.scratchPair))) {
            hx = Sprite.scratchPair[0];
            hy = Sprite.scratchPair[1];
        }

        // After burst finished attack animations the enemy idles and starts the 50-tick
        // restTick pause.
        if (this.tiredness == burst) {
            if ((this.restTick == -1)) this.restTick = 0;

            this.nextState = (this.kind == 1) ? 10 : 5;
            this.changeState(this.nextState, this.direction);

            return false;
        }

        // In the attack state the enemy waits for the animation to end, then counts one more shot.
        if (this.nextState == attackState) {
            if (!this.animFinished) return true;
            else this.tiredness++;
        }

        this.direction = GameScreen.directionIndex(8, hx - this.posX, hy - this.posY);

        // espyTick counts down to the next shot and is capped at the reload delay. Reload 5 fires
        // at most every 6 ticks.
        if (this.espyTick > reload) this.espyTick = reload;

        if (--this.espyTick < 0) {
            this.espyTick = reload;
            this.nextState = attackState;

            if (Enemy.variant != 5) {
                int abs;

                // Variants 1, 3 and 6 deal 2.5 times damage (30 becomes 75) when the hero is not
                // guarding and faces within one step of the enemy's facing; differences 1 and 7
                // both mean adjacent.
                if (target != null && target.kind == 2 && !Hero.guarding && (variant == 1 || variant == 3 || variant == 6)
                        && ((abs = Math.abs(target.direction - this.direction)) == 0 || abs == 1 || abs == 7)) {
                    damage = damage * 5 / 2;
                }

                NMS = Enemy.NMSteps;

                // findTarget may pass the shot to another sprite. If it returns none, no shot is
                // fired.
                if (target != null && target.kind == 2 && (((Hero)target).moveState == 5 || ((Hero)target).moveState == 4 || ((Hero)target).inCover)
                        && GameScreen.traceLine(this.posX, this.posY, target.posX, target.posY, 4, 63, Sprite.scratchPair)
                        && (!((Hero)target).inCover || GameScreen.traceLine(this.posX, this.posY, target.posX, target.posY, 5, 55, Sprite.scratchPair))
                        && (target = GameScreen.findTarget(target)) == null) {
                    return false;
                }

                if (this.burstIndex >= NMS.length) this.burstIndex = 0;

                // freeFirstShot is static, so only the first variant 6 shot across all enemies
                // deals nothing.
                if ((Enemy.variant == 6) && (freeFirstShot)) {
                    damage = 0;
                    freeFirstShot = false;
                }

                if ((Enemy.variant == 1) || (Enemy.variant == 3)) {
                    if ((NMS[this.burstIndex++] == 0)) damage = 0;
                }

                // Impact and tracer effects are skipped on tiles with flags 96, unless
                // GameScreen.frozen is set.
                boolean skipEffects = !GameScreen.frozen && GameScreen.getTileFlags(this.posX, this.posY, true, 96) != 0;

                if ((target != null)) {
                    if ((this.sheltered)) damage <<= 1;

                    target.hit(this, damage);

                    Hero.stateFlags |= 0x200;
                    Hero.formationLocked = true;

                } else if (!skipEffects) {
                    GameScreen.addEffectSlot(0, (short)hx, (short)hy, 512);
                }

                if (!skipEffects) GameScreen.addEffectSlot(2, (short)(hx - this.posX), (short)(hy - this.posY), (this.posX << 16) + this.posY - 12);

                GameScreen.playAudio(-1);

                Enemy.pushHitQueue(this);

                return true;
            }

            // Variant 5 fires a projectile instead of a hitscan shot.
            this.spawnProjectile(this.direction, this.posX, this.posY, this.spriteId, (byte)0, true);
        } else {
            if (this.kind == 1) this.nextState = 10;
            else this.nextState = (this.sheltered) ? 30 : 5;

            if (target == null) return false;

            // Variant 2 leads its aim point toward the hero by half the gap per axis, with any
            // half over 8 becoming 15. A gap of 40 moves 15 and a gap of 6 moves 3. The delay
            // grows for far or moving targets, and a hero facing the enemy resets it to 30.
            if ((Enemy.variant == 2) && (this.espyTick < 30)) {
                if (((Hero)target).isFacing(GameScreen.directionIndex(8, this.posX - target.posX, this.posY - target.posY))) this.espyTick = 30;
                else {
                    // The trail records at most six points, each with the delay at that moment.
                    if ((trailCount < 6)) {
                        Sprite.tmpDx = target.posX - this.targetX;
                        Sprite.tmpDy = target.posY - this.targetY;

                        if (!(Sprite.tmpDx == 0 && Sprite.tmpDy == 0)) {
                            Sprite.tileX = Sprite.tmpDx < 0 ? -Sprite.tmpDx : Sprite.tmpDx;
                            Sprite.tileY = Sprite.tmpDy < 0 ? -Sprite.tmpDy : Sprite.tmpDy;

                            if ((Sprite.tileX < Sprite.tileY ? Sprite.tileY : Sprite.tileX) > 20) this.espyTick++;

                            if (Sprite.tileX > 1) Sprite.tileX >>= 1;

                            if (Sprite.tileY > 1) Sprite.tileY >>= 1;

                            if (Sprite.tileX > 8) Sprite.tileX = 15;

                            if (Sprite.tileY > 8) Sprite.tileY = 15;

                            if (Sprite.tmpDx < 0) Sprite.tmpDx = -Sprite.tileX;
                            else Sprite.tmpDx = Sprite.tileX;

                            if (Sprite.tmpDy < 0) Sprite.tmpDy = -Sprite.tileY;
                            else Sprite.tmpDy = Sprite.tileY;

                            this.targetX += Sprite.tmpDx;
                            this.targetY += Sprite.tmpDy;
                        }

                        trajX[trailCount] = (short)this.targetX;
                        trajY[trailCount] = (short)(this.targetY - 12);

                        if ((this.espyTick > 12)) {
                            Sprite.tmpDx = target.posX - this.posX;
                            Sprite.tmpDy = target.posY - this.posY;

                            Sprite.tileX = Sprite.tmpDx < 0 ? -Sprite.tmpDx : Sprite.tmpDx;
                            Sprite.tileY = Sprite.tmpDy < 0 ? -Sprite.tmpDy : Sprite.tmpDy;

                            int highst;

                            if ((highst = Sprite.tileX < Sprite.tileY ? Sprite.tileY : Sprite.tileX) > 20 && (target.velX != 0 || target.velY != 0)) {
                                byte ang;

                                if (((ang = (byte)(target.direction - this.direction + 8 & 7)) & 3) != 0) {
                                    this.espyTick++;

                                    if ((ang & 1) != 0) this.espyTick++;

                                }

                                if ((highst > 80)) this.espyTick++;

                            }
                        }

                        if (this.espyTick > 30) this.espyTick = 30;

                        trailTimers[trailCount] = (short)this.espyTick;
                        trailCount++;
                    }
                }
            }
        }

        return false;
    }


    public static final void pushHitQueue(Sprite sprite)
    {
        // two pools alternate with the parity of the counter
        if (((GameScreen.playTick & 1) == 0)) {
            // Each pool holds 10 entries, and further pushes are dropped.
            if ((pursuerCountEven < 10)) pursuerPoolEven[pursuerCountEven++] = sprite;

        } else if ((pursuerCountOdd < 10)) pursuerPoolOdd[pursuerCountOdd++] = sprite;

    }


    public final void placeAt(int ani, int phase, int x, int y)
    {
        super.placeAt(ani, phase, x, y);

        // Animations 35 and 36 place the enemy as an already dead body. The contains check
        // prevents a second corpses entry.
        if ((this.anim == 35) || (this.anim == 36)) {
            this.health = 0;
            this.dnaSequence = 18;
            this.nextState = (this.kind == 1) ? 17 : 547;
            this.flags |= 0x1000000;
            if ((!Sprite.corpses.contains(this))) Sprite.corpses.addElement(this);

            this.stage = 1;
        }

    }

}
