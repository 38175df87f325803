import javax.microedition.lcdui.Graphics;

/**
 * swap 0 and swap 1 select two enemy kinds with separate boxes, animation states and health slots.
 * dnaSequence is the AI mode: 0 idle, 1 alerted, 2 chasing, 11 and 15 going to a ray point, 17
 * dying, 18 dead.
 */
public final class Enemy extends Sprite
{

    public static int bossWait = 0;

    public static int evil = 0;

    /**
     * Rows are chosen by params[14] (Enemy.variant). Column 2 is compared with state as the attack
     * state, and damage is divided by difficulty3. A volley of 32767 is out of practical reach, so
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
     * Used when swap is 1. Column 0 is the search range; aggroRange still comes from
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

    public static boolean landMove;

    public static boolean freeFirstShot = true;

    public short leader;

    public int dnaSequence;

    public int lockoutTick;

    public byte patrolStep;

    /**
     * Random start position in the NMSteps cycle.
     */
    public int burstIndex = Math.abs(GameScreen.random.nextInt()) % 3;

    public int stunTicks = 0;

    public int sniperTick;

    public int chasingTick = 0;

    public int calmTick = 0;

    public int espyTick;

    public int tiredness = 0;

    public int savedState[] = new int[13];

    public static final byte speedCurve[] = {
        0, 2, 4, 2, 0, -2, -4, -2
    };

    /**
     * aiData points at one of these arrays. Each holds target data for one enemy at a time, keyed
     * by aiNum in slot 2.
     */
    public static int plasmaData[] = new int[13];

    public static int rayData[] = new int[14];

    public static int aiData[];

    public boolean canPass;

    public static Sprite tracked = null;

    public int respawnTick = -1;

    public int tasks = -1;

    /**
     * Shots register in one of two 10-slot pools chosen by currentStage parity.
     */
    public static Sprite pursuerPool[];

    public static int activePursuers = 0;

    public static Sprite pursuerPool2[];

    public static int activePursuers1 = 0;

    static {
        byte defaults[] = {1, 1, 1};
        int sList[] = {
            99, 2147, 4450, 6496, 8797, 10842, 12886, 14673, 16460, 17990, 19520, 20793, 22065, 23082, 23842, 24601, 25105, 25352, 25600
        };
    }


    public final void start(boolean init)
    {
        if (!init) {
            this.flags |= 0x100000;
            this.flags |= 0x20;

            // animation packs a base state and a direction. Animation 13 gives state 10 and revs
            // 3; with flag bit 1 set the direction mirrors to 8 - 3 = 5.
            this.state = this.animation / 5 * 5;
            this.revs = this.animation - this.state;

            if ((this.flags & 1) == 1) this.revs = 8 - this.revs;

            this.dnaSequence = 0;

            // An enemy placed in its kind's attack state starts already in ray mode (lockoutTick
            // 1, canPass false) with a 30-tick hold. That state is 10 for swap 0 and 0 for swap 1.
            if ((this.state == 10 && this.swap == 0) || (this.state == 0 && this.swap == 1)) {
                this.dnaSequence = 2;
                this.state = this.swap == 1 ? 10 : 5;

                this.lockoutTick = 1;
                this.canPass = false;

                this.chasingTick = 30;
            }

            this.leader = -1;
            this.layers = 0;
            this.flags |= 0x400;

            this.x2 = this.x;
            this.y2 = this.y;
        }

        // tasks 50 with cleanJumpState -8 lets handleIdle fire the first sweep shot on its first
        // eligible tick.
        if (this.swap == 1) {
            this.cleanJumpState = -8;
            this.tasks = 50;
        }

        super.start(init);

        // Health is read after super.start as an unsigned 16-bit value: params[5] for swap 1,
        // params[11] otherwise. draw uses the same slot as the full-bar value.
        if (!init) this.health = this.swap == 1 ? this.params[5] & 0xffff : this.params[11] & 0xffff;

    }


    public final void saveState()
    {
        super.saveState();

        this.savedState[0] = this.lockoutTick;
        this.savedState[1] = this.dnaSequence;
        this.savedState[2] = this.leader;
        this.savedState[3] = this.patrolStep;
        this.savedState[4] = this.sniperTick;
        this.savedState[5] = this.chasingTick;
        this.savedState[6] = this.espyTick;
        this.savedState[7] = this.stunTicks;
        this.savedState[8] = this.calmTick;
        this.savedState[9] = this.leader;
        this.savedState[10] = this.respawnTick;
        this.savedState[11] = this.tiredness;
        // canPass is stored as 1 or 0 so all state fits the int array, and restoreState reads slot
        // 12 back the same way.
        if (this.canPass) {
            this.savedState[12] = 1;
            return;
        }
        this.savedState[12] = 0;

    }


    public final void restoreState()
    {
        GameScreen.setFlag(this.x, this.y, this.x, this.y, 8, true);
        super.restoreState();

        this.lockoutTick = this.savedState[0];
        this.dnaSequence = this.savedState[1];
        this.leader = (short)this.savedState[2];
        this.patrolStep = (byte)this.savedState[3];
        this.sniperTick = this.savedState[4];
        this.chasingTick = this.savedState[5];
        this.espyTick = this.savedState[6];
        this.stunTicks = this.savedState[7];
        this.calmTick = this.savedState[8];
        this.leader = (short)this.savedState[9];
        this.respawnTick = this.savedState[10];
        this.tiredness = this.savedState[11];

        if (this.savedState[12] == 1) this.canPass = true;
        else this.canPass = false;

        // A restored living enemy returns to layer 0.
        if (this.health > 0) this.layers = 0;

    }


    public final short[] getBox()
    {
        // swap 0 uses a fixed box 20 wide and 32 tall standing on (x, y). The result is the shared
        // Sprite.box, so read it before the next getBox call on any sprite.
        if (this.swap == 0) {
            Sprite.box[0] = (short)(this.x - 10);
            Sprite.box[2] = (short)(this.x + 10);
            Sprite.box[1] = (short)(this.y - 32);
            Sprite.box[3] = (short)(this.y + 0);
        } else super.getBox();

        return Sprite.box;
    }


    public final boolean isBlocked()
    {
        // A true traceLine gives a hit point in Sprite.collision (see scatterShot). This returns
        // true as soon as any of the four lines, mixing feet and a point 14 above, comes back
        // false, and false only when all four report a hit.
        if (!GameScreen.traceLine(Hero.leader.x, Hero.leader.y - 14, this.x, this.y - 14, 6, 55, Sprite.collision)) return true;
        if (!GameScreen.traceLine(Hero.leader.x, Hero.leader.y, this.x, this.y, 6, 55, Sprite.collision)) return true;
        if (!GameScreen.traceLine(Hero.leader.x, Hero.leader.y - 14, this.x, this.y, 6, 55, Sprite.collision)) return true;
        if (!GameScreen.traceLine(Hero.leader.x, Hero.leader.y, this.x, this.y - 14, 6, 55, Sprite.collision)) return true;

        return false;
    }


    private void engage(short box[])
    {
        int yp = box[1] + 3;
        // yp is 3 below the top edge and xpad a quarter of (width - 6). For the 20-wide box xpad
        // is 3, so a cursor above yp counts only with x from box[0] + 4 to box[2] - 4.
        int xpad = box[2] - box[0] - 6 >> 2;

        if ((Hero.mode2 == 0) || (Hero.mode2 == 8)) {
            if (Hero.cursor.y <= yp) {
                if ((Hero.cursor.x - box[0] > xpad) && (box[2] - Hero.cursor.x > xpad)) {
                    Hero.actionCode = (this.swap == 1) ? (byte)0 : (byte)4;

                    Hero.nextCombo = 2;
                }
            } else {
                if (Hero.cursor.y <= box[3] && box[2] > Hero.cursor.x) {
                    Hero.actionCode = 0;

                    // For the swap 0 box, combo 3 covers cursor y from y - 28 to y - 17; anything
                    // lower in the box gives combo 4.
                    if ((Hero.cursor.y <= (box[3] - 17)) && (Hero.cursor.y > yp)) {
                        Hero.nextCombo = 3;
                    } else Hero.nextCombo = 4;
                }
            }

            // When the flag is consumed, action 0 becomes 2 and every action except 27 shows
            // cursor animation 2. Otherwise the cursor shows the action code itself.
            if (GameScreen.consumeFlag(262656, false)) {
                if (Hero.actionCode == 0) {
                    Hero.actionCode = 2;
                    Hero.cursor.setAnimIfChanged(2, true);
                    return;
                } else {
                    if (Hero.actionCode != 27) {
                        Hero.cursor.setAnimIfChanged(2, true);
                        return;
                    }
                }
            } else Hero.cursor.setAnimIfChanged(Hero.actionCode, true);
        }
    }


    public final boolean tryEngage()
    {
        short box[];

        // Hero.target is set on any cursor hit, even when this returns false below.
        if (!GameScreen.pointInBox(box = this.getBox(), Hero.cursor.x, Hero.cursor.y)) return false;

        Hero.target = this;

        if (Hero.actionCode == 5 && this.NPC == 1) {
            Hero.cursor.state = 1;
            Hero.cursor.tableId = 0;

            return false;
        }

        Hero.nextCombo = 1;

        // A true isBlocked gives action 5 for an NPC 0 enemy within 30 of the leader. Otherwise
        // the cursor position in the box picks the action.
        if (isBlocked()) {
            if ((this.NPC == 0) && (isWithin(Hero.leader.x, Hero.leader.y, 30))) Hero.actionCode = 5;
            else this.engage(box);

            return true;
        } else {
            Hero.actionCode = 1;
            return false;
        }
    }

    public final boolean runScript()
    {
        if (isWithin(this.x2, this.y2, 4)) {
            // Each record is 8 bytes: x at bytes 0-1 and y at bytes 2-3 as big-endian unsigned
            // pairs, the command at byte 4, a sprite index at byte 6 and a hold time at byte 7.
            byte segments[] = GameScreen.animData[this.params[10]];

            // While the enemy stands on its waypoint the hold counts down and the record's command
            // runs every tick. When the hold expires the next record is loaded.
            if (--this.timer < 0) {
                this.step += 8;

                // Past the last record, a final command of 14 loops the script from the start; any
                // other command ends it by setting params[10] to -1. With 24 bytes, step 24 checks
                // segments[20].
                if (this.step >= segments.length) {
                    if (14 != segments[this.step - 8 + 4]) {
                        this.params[10] = -1;

                        return true;
                    }
                    this.step = 0;
                }

                this.x2 = (short)((segments[this.step + 0] & 0xFF) << 8 | segments[this.step + 0 + 1] & 0xFF);
                this.y2 = (short)((segments[this.step + 2] & 0xFF) << 8 | segments[this.step + 2 + 1] & 0xFF);
                this.timer = (short)(segments[this.step + 7] & 0xFF);
            } else {
                this.setTo = segments[this.step + 4];

                switch (this.setTo) {
                    case 0: {
                        if (this.swap != 1) {
                            this.state = 60;
                            this.revs = 4;
                        }

                        break;
                    }

                    case 1: {
                        this.state = this.swap == 1 ? 5 : 15;

                        break;
                    }

                    case 2: {
                        this.state = this.swap == 1 ? 10 : 5;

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

                        if ((txt = GameScreen.sprites[segments[this.step + 6]]) != null) {
                            short txtbox[];

                            GameScreen.setFlag((txtbox = txt.getBox())[0], txtbox[1], txtbox[2], txtbox[3], 16, this.setTo == 4);

                            if (this.setTo == 4) txt.layers = 9;
                            else txt.layers = 0;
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
                        this.x2 = this.x;
                        this.y2 = this.y;

                        this.delist();

                        break;
                    }

                    case 9: {
                        if (this.swap != 1) {
                            this.state = 1071;

                            if ((this.animFinished) && ((loadTargetInfo(false) == 0))) {
                                this.animFinished = false;
                                GameScreen.sprites[aiData[1]].setAnimIfChanged(16, true);
                            }
                        }

                        break;
                    }

                    case 10: {
                        this.layers = -1;
                        GameScreen.isPaused = true;

                        break;
                    }

                    case 11: {
                        if (bossWait == 0) {
                            this.timer = 0;
                            this.state = this.swap == 1 ? 5 : 15;
                            GameScreen.addPathPoint(this.x, this.y, -1);

                            break;
                        }

                        // timer++ undoes this tick's countdown, so the record holds while bossWait
                        // is nonzero. bossWait is cleared here, so only later increments keep it
                        // waiting.
                        this.timer++;
                        this.state = this.swap == 1 ? 10 : 5;
                        bossWait = 0;

                        break;
                    }

                    default: {
                        this.state = this.swap == 1 ? 10 : 5;

                        break;
                    }

                }
            }
        } else {
            this.aimAt(this.x2, this.y2, null, true);
            // Off the waypoint, aimAt steers toward it. Unless command 1 is active, state is then
            // forced to 0 and setTo cleared.
            if (this.setTo != 1) {
                this.setTo = -1;
                this.state = 0;
            }
        }

        return true;
    }

    public final void think()
    {
        int spd;
        int rev;
        long runTime = System.currentTimeMillis();
        this.advanceFrame();

        // respawnTick counts the 50-tick pause started in approachOrFire after a full volley. At
        // 50, tiredness resets and firing can resume.
        if (this.respawnTick > -1) {
            this.respawnTick++;
            if (this.respawnTick == 50) {
                this.respawnTick = -1;
                this.tiredness = 0;
            }
        }

        if ((this.health > 0) && (GameScreen.boxesOverlap(GameScreen.menuOffsets, this.getBox()))) {
            // Every living enemy overlapping menuOffsets adds to bossWait; those not idle and not
            // stunned also add to evil. Script command 11 reads and clears bossWait.
            Enemy.bossWait++;

            if ((this.dnaSequence != 0) && (this.stunTicks <= 0)) Enemy.evil++;
        }

        int direc = this.revs;

        // phase holds a one-tick state queued by hit (hurt, block or death animation) and replaces
        // the AI for this tick.
        if (this.phase >= 0) {
            this.state = this.phase;
            this.phase = -1;
        } else {
            // These statics are shared by every enemy and rewritten here each tick. pickTarget,
            // updateChase, approachOrFire and hit therefore read the values of whichever enemy
            // last ran this block.
            Enemy.selfMove = this.params[7] & 0xF;
            Enemy.selfMoveR = this.params[15] & 0x70;

            if (this.health > 0) {
                Enemy.variant = this.params[14];
                Enemy.range = (this.swap == 1) ? states_altern[variant][0] : states_normal[variant][0];
                // aggroRange always comes from states_normal, even for swap 1.
                Enemy.aggroRange = states_normal[variant][1];
                Enemy.landMove = selfMoveR == 96 || selfMove == 5 || ((this.flags & 0x80000) != 0);

                // Flag 0x80000 forces landMove with selfMove 1 and selfMoveR 96. Animation 49
                // skips the rest of the tick, including movement and setDirection.
                if ((this.flags & 0x80000) == 524288) {
                    if (this.animation == 49) return;

                    Enemy.selfMove = 1;
                    Enemy.selfMoveR = 96;
                }

                if (this.stunTicks > 0) {
                    this.state = this.swap == 1 ? 10 : 5;
                    // A stunned enemy idles and turns one step every fourth tick, in a direction
                    // set by aiNum parity. A 200-tick stun gives 50 turns.
                    if (((--this.stunTicks) & 3) == 0) this.revs = Sprite.rotate(this.revs, (this.aiNum & 1) != 0 ? 1 : -1);
                } else {
                    switch (this.dnaSequence) {
                        case 0: {
                            Sprite toTrack;

                            // A found target alerts this enemy and its links through message 9,
                            // which moves it to dnaSequence 1.
                            if ((toTrack = this.pickTarget()) != null) {
                                this.leader = toTrack.aiNum;
                                onMessage(9, this.aiNum, this.aiNum);
                                break;
                            }

                            if (this.params[10] >= 0) {
                                if (this.swap == 1) {
                                    this.walkPath();
                                    break;
                                }

                                if (this.runScript()) break;
                            }

                            if (Enemy.selfMove == 4) {
                                this.state = (this.swap == 1) ? 10 : 5;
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

                                    if (Sprite.dirX[dir] < 0) this.x2 -= this.params[12];
                                    else if (Sprite.dirX[dir] > 0) this.x2 += this.params[12];

                                    if (Sprite.dirY[dir] < 0) {
                                        this.y2 -= this.params[13];
                                        break;
                                    }

                                    if (Sprite.dirY[dir] > 0) this.y2 += this.params[13];

                                    break;
                                }

                                if (this.sniperTick < 0) {
                                    if (isWithin(this.x2, this.y2, 4)) {
                                        this.state = (this.swap == 1) ? 10 : 5;
                                        this.sniperTick = 40;
                                        break;
                                    }

                                    this.revs = GameScreen.directionIndex(8, this.x2 - this.x, this.y2 - this.y);
                                    this.state = (this.swap == 1) ? 5 : 0;
                                }

                                break;
                            }

                            if ((this.swap != 1) && (Enemy.selfMove == 6)) {
                                this.state = 60;
                                this.revs = 4;
                                break;
                            }

                            if (Enemy.selfMove == 7) {
                                this.state = 1071;
                                if (loadTargetInfo(false) == 0) GameScreen.sprites[aiData[1]].setAnimIfChanged(16, true);
                                break;
                            }

                            if (Enemy.selfMove == 8) {
                                this.state = 1074;
                                break;
                            }

                            if (Enemy.selfMove == 9) {
                                this.state = 1079;
                                break;
                            }

                            this.state = this.swap == 1 ? 10 : 5;

                            break;
                        }

                        case 1: {
                            if (this.params[14] == 5) {
                                // Variant 5 skips the alert delay and goes to dnaSequence 2 once
                                // calmTick has run out. The rest of this case still runs this
                                // tick.
                                if (this.calmTick <= 0) {
                                    this.calmTick = 2 * GameScreen.difficulty3;
                                    this.dnaSequence = 2;
                                    Hero.regrouping = true;
                                }
                            } else this.calmTick = 8 * GameScreen.difficulty3;

                            this.state = (this.swap == 1) ? 10 : 5;

                            if (this.leader >= 0) this.revs = GameScreen.directionIndex(8, GameScreen.sprites[this.leader].x - this.x, GameScreen.sprites[this.leader].y - this.y);

                            Hero.regrouping = true;
                            // sniperTick is the alert delay set by message 9 (3 * difficulty3
                            // ticks). When it runs out, a ray target (kind 2) sends the enemy to
                            // its ray point unless lockoutTick is 3; otherwise it chases.
                            if (--this.sniperTick < 0) {
                                this.espyTick = states_normal[variant][5];

                                if ((this.loadTargetInfo(true) == 2) && (this.lockoutTick != 3)) {
                                    this.dnaSequence = 15;
                                    this.lockoutTick = 1;
                                    this.canPass = false;
                                    this.chasingTick = 30;
                                } else {
                                    this.dnaSequence = 2;
                                    this.lockoutTick = 0;
                                    this.lastAction = -1;
                                }

                                Enemy.pushHitQueue(this);

                                Hero.regrouping = true;
                            }

                            break;
                        }

                        case 2: {
                            if (this.calmTick >= 0) this.calmTick--;

                            if (!GameScreen.aggressive) this.updateChase();

                            break;
                        }

                        case 11:
                        case 15: {
                            Sprite toTrack;

                            this.loadTargetInfo(false);

                            // aimAt returns 1 only on arrival within 4 units of the ray
                            // destination.
                            if (this.aimAt(aiData[3], aiData[4], null, true) == 1) {
                                if (this.dnaSequence == 15) {
                                    // revs is set before each pickTarget call, first along the ray
                                    // direction and then opposite. A target found on the second
                                    // call replaces one from the first, and the chase point is 200
                                    // units along the ray direction.
                                    Sprite.probeIndex = aiData[7];
                                    this.revs = Sprite.probeIndex;

                                    if ((toTrack = this.pickTarget()) != null) this.leader = toTrack.aiNum;

                                    this.revs = (Sprite.probeIndex + 4) % 8;

                                    if ((toTrack = this.pickTarget()) != null) this.leader = toTrack.aiNum;

                                    this.x2 = (short)(aiData[3] + Sprite.dirX[Sprite.probeIndex] * 200);
                                    this.y2 = (short)(aiData[4] + Sprite.dirY[Sprite.probeIndex] * 200);
                                }

                                this.dnaSequence = 2;
                                this.state = (this.swap == 1) ? 10 : 5;
                                this.revs = aiData[7];

                                // Variant 5 drops the ray lock on arrival, so updateChase takes
                                // the free-chase branch.
                                if (Enemy.variant == 5) this.lockoutTick = 0;

                                break;
                            }

                            toTrack = this.pickTarget();
                            // selfMoveR 16 also leaves ray mode when a target is under 50 away
                            // with traceLine false.
                            if (Enemy.selfMoveR == 16 && toTrack != null) {
                                if (((GameScreen.approxDistance(toTrack.x - this.x, toTrack.y - this.y)) < 50) && (!GameScreen.traceLine(toTrack.x, toTrack.y, this.x, this.y, 6, 55, Sprite.collision))) {
                                    this.lockoutTick = 0;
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
                    if ((8 == Hero.mode2) && (!this.engaged) && (Hero.leader != null)) {
                        this.launch(GameScreen.directionIndex(8, this.x - Hero.leader.x, this.y - Hero.leader.y), 13);
                    }

                    // When the death animation finishes the body becomes dnaSequence 18, and
                    // linked sprites get messages 3, 1 and 2 in that order.
                    if (this.animFinished) {
                        GameScreen.isPaused = true;
                        this.dnaSequence = 18;
                        this.engaged = false;
                        this.state = this.swap == 1 ? 17 : 547;
                        this.revs = 0;

                        this.flags |= 0x1000000;

                        this.notifyLinked(3, this.aiNum);
                        this.notifyLinked(1, this.aiNum);
                        this.notifyLinked(2, this.aiNum);
                    }

                    // A selfMoveR 32 body falls by rotations per tick, set in hit, instead of
                    // being pushed out of walls.
                    if ((this.params[15] & 0x70) == 32) {
                        if (this.rotations > 0) this.y += this.rotations;
                    } else this.pushOutOfWalls();
                }
            }
        }

        // static_x_action is the animation state actually shown and can differ from state. It is
        // 531 for a chasing swap 1 enemy with tasks below 25, and 25 for a non-idle swap 0 enemy
        // at rest.
        int static_x_action = this.state;

        if (this.swap == 1) {
            if ((this.state == 10) && (this.dnaSequence == 2) && (this.tasks < 25)) static_x_action = 531;
        } else if ((this.state == 5) && (this.dnaSequence != 0)) static_x_action = 25;

        // spd is 1 when nothing set velocity this tick, and velocity is then derived from state.
        // Run states give 3 on odd directions and 4 on even, walk states 2 and 1, and other states
        // do not move.
        if ((this.velX == 0) && (this.velY == 0)) spd = 1;
        else spd = 0;

        if ((spd != 0) && (static_x_action != 60)) {
            if (((this.state == 15) && (this.swap == 0)) || ((this.state == 5) && (this.swap == 1) && (this.dnaSequence != 0))) rev = (this.revs & 1) != 0 ? 3 : 4;
            else if (((this.state == 0) && (this.swap == 0)) || ((this.state == 5) && (this.swap == 1) && (this.dnaSequence == 0))) rev = (this.revs & 1) != 0 ? 2 : 1;
            else {
                rev = 0;
                // Other states turn at most one step per tick toward the wanted facing. From direc
                // 2 wanting 7, (7 - 2 + 8) & 7 = 5 > 4, so revs becomes 1.
                Sprite.probeIndex = this.revs - direc + 8 & 7;

                if (Sprite.probeIndex > 4) this.revs = direc - 1;
                else if (Sprite.probeIndex > 0) this.revs = direc + 1;

                this.revs &= 7;
            }

            this.velX = (byte)(Sprite.dirX[this.revs] * rev);
            this.velY = (byte)(Sprite.dirY[this.revs] * rev);
        }

        if (Enemy.variant == 5) {
            // Variant 5 moves one unit slower per axis, so 4 becomes 3; speeds of 1 are kept.
            if (this.velX > 1) this.velX--;
            else if (this.velX < -1) this.velX++;

            if (this.velY > 1) this.velY--;
            else if (this.velY < -1) this.velY++;
        }

        if ((this.velX != 0) || (this.velY != 0)) {
            if (Hero.leader == null) this.move(true, ((this.dnaSequence != 0) && (this.dnaSequence != 13) && (spd != 0)));
            else {
                // If the horizontal and the vertical step both land on tile flags of 4 or more
                // (mask 23), the enemy stays put and shows its idle pose.
                if (((GameScreen.getTileFlags(this.x + this.velX, this.y, true, 23)) >= 4) && ((GameScreen.getTileFlags(this.x, this.y + this.velY, true, 23)) >= 4)) {
                    if (this.swap == 1) static_x_action = 10;
                    else static_x_action = (this.animWaiting) ? 30 : 5;

                } else this.move(true, ((this.dnaSequence != 0) && (this.dnaSequence != 13) && (spd != 0)));
            }

            // Velocity lasts one tick and is recomputed from state next tick.
            this.velY = 0;
            this.velX = 0;
        }

        if ((static_x_action == 60) && (this.swap == 0)) {
            // Animation 60 restarts only after it finishes and ignores direction.
            if (this.animFinished) this.setAnim(static_x_action);

        } else this.setDirection(static_x_action, this.revs);

        if (GameScreen.debugMode) GameScreen.stallTimeMs += System.currentTimeMillis() - runTime;

    }

    public final int aimAt(int x1, int y1, byte steps[], boolean walkPath)
    {
        // Returns 1 on arrival within 4 units, 0 when a step direction was set, and -1 when none
        // exists.
        if (this.isWithin(x1, y1, 4)) {
            this.state = (this.swap == 1) ? 10 : 5;
            this.backDir = -1;

            return 1;
        }

        if (walkPath) {
            if (steps == null) steps = GameScreen.chooseTargets(x1, y1, null);

            Sprite.probeIndex = GameScreen.findStepDirection(this, x1, y1, steps);
            this.backDir = Sprite.probeIndex + 4 & 7;
        } else Sprite.probeIndex = GameScreen.directionIndex(8, x1 - this.x, y1 - this.y);

        if (Sprite.probeIndex >= 0) {
            this.revs = Sprite.probeIndex;
            this.state = (this.swap == 1) ? 5 : 15;

            return 0;
        } else {
            this.state = (this.swap == 1) ? 10 : 5;
            return -1;
        }

    }

    public static final void scatterShot(Sprite gun, int hitx, int hity)
    {
        System.out.println("The scatter is runs");

        // The muzzle is shifted sideways by speedCurve for the facing, from -4 to +4.
        int shotx = gun.x + speedCurve[gun.revs];
        short shoty = gun.y;

        int dist = GameScreen.approxDistance(hitx - shotx, hity - shoty);

        // A true traceLine shortens the shot to the first obstruction.
        if (GameScreen.traceLine(hitx, hity, shotx, shoty, 6, 55, Sprite.collision)) {
            hitx = Sprite.collision[0];
            hity = Sprite.collision[1];

            dist = GameScreen.approxDistance(shotx - hitx, shoty - hity);
        }

        // The tracer packs the origin into one int, x in the high half and y in the low half, with
        // the top bit set.
        GameScreen.addEffectSlot(2, (short)(hitx - shotx >> 1), (short)(hity - shoty >> 1), (shotx << 16) + shoty | 0x80000000);

        Sprite tracked = null;

        for (int i = 0; i < GameScreen.activeSprites.size(); i++) {
            Sprite other;
            short box[];

            if (((other = (Sprite)GameScreen.activeSprites.elementAt(i)) == gun) || (other.health <= 0) || (!other.canAttack(gun))) continue;

            box = other.getBox();

            if (!Sprite.clipSegment(shotx, shoty, hitx, hity, box[0], box[1], box[2], box[3])) continue;

            int dist2;

            dist2 = GameScreen.approxDistance(other.x - shotx, other.y - shoty);
            // Subtracting the box's larger side makes a big target count as nearer than its
            // centre.
            dist2 -= Math.max(box[3] - box[1], box[2] - box[0]);

            // Every non-hero on the segment nearer than the end is hit, and dist is not reduced,
            // so several can be hit. NPC 44 takes 150; others take 30 / difficulty3, which is 15
            // at difficulty3 2.
            if (dist2 < dist) {
                if (other.NPC == 44) other.hit(gun, 150);
                else other.hit(gun, 30 / GameScreen.difficulty3);
            }
        }

        if (gun.NPC != 2) {
            for (Hero other = Hero.leader; (other != null) && (other.health > 0); other = other.nextPlayable) {
                short box[];

                box = other.getBox();

                if (!Sprite.clipSegment(shotx, shoty, hitx, hity, box[0], box[1], box[2], box[3])) continue;

                int dist2;

                dist2 = GameScreen.approxDistance(other.x - shotx, other.y - shoty);
                dist2 -= Math.max(box[3] - box[1], box[2] - box[0]);

                // Only the nearest hero on the segment is hit, because dist shrinks to each closer
                // match.
                if (dist2 < dist) {
                    dist = dist2;
                    tracked = other;
                }
            }
        }

        if (tracked != null) tracked.hit(gun, 30 / GameScreen.difficulty3);
        else GameScreen.addEffectSlot(0, (short)hitx, (short)hity, 256);

    }


    public final int loadTargetInfo(boolean watchAllTargets)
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
                // aiData is a one-entry cache shared by all enemies and keyed by aiNum in slot 2.
                // A call for another enemy, or watchAllTargets, forces a reload.
                if ((aiData[2] != this.aiNum) || watchAllTargets) {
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

                    aiData[11] = (this.swap == 1) ? 10 : 5;

                    aiData[10] = Sprite.probeIndex;

                    if (Enemy.selfMoveR == 16) {
                        // For selfMoveR 16, a zero offset idles in state 30 (10 for swap 1).
                        // Otherwise facing follows the offset.
                        if (Sprite.tmpDx == 0 && Sprite.tmpDy == 0) aiData[11] = (this.swap == 1) ? 10 : 30;
                        else aiData[10] = GameScreen.directionIndex(8, Sprite.tmpDx, Sprite.tmpDy);
                    } else if (Enemy.selfMoveR == 32) {
                        aiData[12] = 10;
                        aiData[13] = 20;
                    } else if (Enemy.selfMoveR == 64) {
                        aiData[12] = 0;
                        aiData[13] = 20;
                    }

                    // aiNum is written last, replacing the offset stored in slot 2 above.
                    aiData[2] = this.aiNum;
                }

            } else {
                aiData = plasmaData;

                if ((aiData[2] != this.aiNum) || watchAllTargets) {
                    Sprite ray = GameScreen.sprites[Sprite.scratch];

                    aiData[0] = 0;
                    aiData[1] = ray.aiNum;
                    aiData[2] = this.aiNum;
                }

            }

            return aiData[0];
        } else return -1;
    }


    public final void draw(Graphics g)
    {
        // The enemy is drawn only when the boss is defeated, the tile lacks flag 32, or the tile
        // has flag 64.
        if ((GameScreen.bossDefeated) || ((GameScreen.getTileFlags(this.x, this.y, true, 32) == 0)) || ((GameScreen.getTileFlags(this.x, this.y, true, 64) != 0))) {
            if (this.swap == 0) {
                // swap 0 first draws a copy through GameScreen.activeSprite with the same
                // animation, table and flags.
                Sprite spr = GameScreen.activeSprite;

                spr.placeAt(this.animation, this.pose, this.x, this.y);
                spr.tableId = this.tableId;
                spr.flags = this.flags;
                spr.drawSprite(g, false);
            }

            this.drawSprite(g, false);
            int aid = 0;
            boolean doItHere = true;

            Sprite icon = GameScreen.bossSprite;

            if (this.health > 0) {
                // Icon priority is stunned, calm, selfMove 4, plasma link, variant 5, then waiting
                // on script command 2. With none of these, no icon is drawn.
                if (this.stunTicks > 0) aid = 1;
                else if (this.calmTick > 0) aid = 0;
                else if ((this.params[7] & 0xF) == 4) aid = 3;
                else if (this.loadTargetInfo(false) == 0 && this.params[7] != 7) aid = 2;
                else if (this.params[14] == 5) aid = 8;
                else if (this.setTo == 2 && this.timer >= 0) aid = 10;
                else doItHere = false;

                if (this.dnaSequence != 0 && this.params[7] != 3) {
                    int xx = this.x + 3 - 10 - GameScreen.camX + Viewport.left;
                    int yy = this.y - 40 - GameScreen.camY + Viewport.top + 5;

                    if (this.swap == 1) {
                        xx++;
                        yy -= 9;
                    }

                    int width;

                    if (this.health > 132) width = -16711936;
                    else if (this.health > 66) width = 14013549;
                    else width = 16711680;

                    int lifeIndex = this.swap == 1 ? 5 : 11;

                    // Fill is 20 * max(health, 10) / full health, so 100 of 300 fills 6 of 20. The
                    // colour steps above 132 and above 66.
                    GameScreen.drawDoubleBar(g, xx, yy, 20, 20 * Math.max(this.health, 10) / this.params[lifeIndex], width, -7829368);
                }

                if (doItHere) {
                    int ix = this.x;
                    int iy = this.y - 0;

                    if (this.swap == 1) {
                        ix += 3;
                        iy -= 9;
                    }

                    icon.placeAt(aid, GameScreen.currentStage, ix, iy);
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

        if ((GameScreen.aggressive)) return null;

        // landMove enemies search within aggroRange, others within range.
        int distance = landMove ? aggroRange : range;
        int spd;

        // An idle enemy with selfMove 4 goes straight to the pursuer pool.
        if ((spd = this.dnaSequence != 0 ? 1 : 0) != 0 || selfMove != 4) {

            Sprite prim, ray;

            // The search order is: plasma-linked sprite and remembered hero (alerted only),
            // activeIndex (variant 0), nearest hero, then targets when alerted or corpses when
            // idle, and last the pursuer pool.
            if ((spd != 0) && (loadTargetInfo(false) == 0) && ((ray = GameScreen.sprites[aiData[1]]).health > 0)) {
                if ((scoreTarget(ray, distance, 2, range) >= 0) && (this.params[7] != 7)) {
                    return ray;
                }
            }

            if ((spd != 0) && (this.leader >= 0) && ((ray = GameScreen.sprites[this.leader]).NPC == 2) && (ray.health > 0)) {
                // Without landMove the remembered hero is kept with no range check.
                if (!(landMove) || (scoreTarget(ray, distance, (spd != 0) ? 1 : 0, range) > 0)) {
                    return ray;
                }
            }

            if ((GameScreen.activeIndex > -1)) {
                ray = GameScreen.sprites[GameScreen.activeIndex];

                if ((Enemy.variant == 0) && (scoreTarget(ray, distance, 2, range) > 0)) {
                    return ray;
                }
            }

            Hero h = null;

            for (prim = Hero.leader; prim != null; prim = ((Hero)prim).nextPlayable) {
                if ((prim.health > 0) && ((((Hero)prim).mobility != 11) && (((Hero)prim).state != 15))) {
                    int scr = scoreTarget(prim, distance, (spd != 0) ? 1 : 0, range);

                    // An alerted enemy also takes a hero within 25 units that scoreTarget
                    // rejected.
                    if ((spd != 0) && (scr < 0)) {
                        scr = GameScreen.approxDistance(this.x - prim.x, this.y - prim.y);

                        if (scr > 25) scr = -1;
                    }

                    // The limit shrinks with each match, so the nearest qualifying hero wins.
                    // Heroes with mobility 11 or state 15 are skipped.
                    if ((scr >= 0) && (scr < distance)) {
                        distance = scr;
                        h = (Hero)prim;
                    }
                }
            }

            if (h != null) {
                return h;
            }

            if ((spd != 0)) {
                for (int i = 0; i < Sprite.targets.size(); i++) {
                    ray = (Sprite)Sprite.targets.elementAt(i);

                    if (scoreTarget(ray, distance, 1, range) >= 0) {
                        return ray;
                    }
                }

                return null;
            }

            for (int i = 0; i < Sprite.corpses.size(); i++) {
                ray = (Sprite)Sprite.corpses.elementAt(i);

                if (scoreTarget(ray, distance, 0, range) >= 0) {
                    return ray;
                }
            }

        }

        Sprite pool[];

        // read the pool that was filled on the other parity of the counter
        if ((GameScreen.currentStage & 1) != 0) {
            pool = pursuerPool;
            Sprite.scratch = activePursuers;
        } else {
            pool = pursuerPool2;
            Sprite.scratch = activePursuers1;
        }

        for (int i = 0; i < Sprite.scratch; i++) {
            Sprite ray = pool[i];

            // Pool entries are checked against a fixed 150 rather than this enemy's range.
            if (scoreTarget(ray, 150, 2, range) >= 0) {
                return ray;
            }
        }

        return null;
    }


    private void handleIdle(Sprite primTarg, int px, int py)
    {
        // Only swap 1 enemies come here. Nothing happens while calmTick is 10 or more.
        if (this.calmTick < 10) {
            if (primTarg != null) {
                px = primTarg.x;
                py = primTarg.y;
            }

            if (GameScreen.gameState == 0) {
                // Shots need gameState 0. tasks counts up to 50 and fires every tick while it
                // stays there.
                if (this.tasks < 50) this.tasks++;

                this.state = (this.swap == 1) ? 10 : 5;
                if (this.tasks == 50) {
                    int tx, ty;

                    // c / 2 is taken before the multiply. With px - x = 80, cleanJumpState -8
                    // gives px - 40 and 7 gives px + 30, so the sixteen shots sweep from half the
                    // gap short to three eighths beyond.
                    tx = px + this.cleanJumpState / 2 * (px - this.x) / 8;
                    ty = py + this.cleanJumpState / 2 * (py - this.y) / 8;

                    // After the sixteenth shot the sweep restarts at -8 and tasks drops to -1. The
                    // next volley then needs 51 more counting ticks in gameState 0.
                    if (++this.cleanJumpState == 8) {
                        this.cleanJumpState = -8;
                        this.tasks = -1;
                    }

                    GameScreen.playAudio(6);
                    Enemy.scatterShot(this, tx, ty);

                    this.state = (this.swap == 1) ? 0 : 5;
                }
            }

            this.revs = GameScreen.directionIndex(8, px - this.x, py - this.y);
        }
    }


    public final void updateChase()
    {
        Sprite primTarg = null;

        primTarg = this.pickTarget();

        if (primTarg != null) {
            this.leader = primTarg.aiNum;
            this.x2 = primTarg.x;
            this.y2 = primTarg.y;
        } else this.leader = -1;

        if ((this.calmTick < 0) && (primTarg != null) && (primTarg.NPC == 5)) {
            if (GameScreen.cursorSprite == null) GameScreen.cursorSprite = this;
            GameScreen.updateCursorTarget();
        }

        if ((this.swap == 0)) {
            // animWaiting follows tile flag 2 under a swap 0 enemy. It doubles hitscan damage and
            // replaces the idle pose with state 30.
            if (GameScreen.getTileFlags(this.x, this.y, true, 2) == 2) this.animWaiting = true;
            else this.animWaiting = false;
        }

        // lockoutTick 1 is ray mode: the enemy moves between the record's base (canPass true) and
        // its destination. It holds aiData[13] ticks at the base and aiData[12] at the destination
        // before switching.
        if ((this.lockoutTick == 1)) {
            loadTargetInfo(false);

            if (this.canPass) {
                if (!(this.isWithin(aiData[5], aiData[6], 4))) {
                    this.aimAt(aiData[5], aiData[6], null, false);

                    return;
                }

                // selfMoveR 32 clears flag 0x200 at the base and sets it at the destination.
                if (selfMoveR == 32) this.flags &= ~0x200;

                if (--this.chasingTick < 0) {
                    this.chasingTick = aiData[13];
                    this.canPass = false;
                }

                this.state = (this.animWaiting) ? 30 : aiData[11];

                if ((aiData[5] != aiData[3]) || (aiData[6] != aiData[4])) {
                    if ((primTarg != null)) {
                        this.revs = GameScreen.directionIndex(8, primTarg.x - this.x, primTarg.y - this.y);
                        return;
                    }

                    this.revs = aiData[10];
                    return;
                }

            } else if ((this.isWithin(aiData[3], aiData[4], 4))) {
                if (selfMoveR == 32) this.flags |= 0x200;

                if (--this.chasingTick < 0) {
                    this.chasingTick = aiData[12];
                    this.canPass = true;
                }

                if (primTarg != null && (!GameScreen.traceLine(primTarg.x, primTarg.y, aiData[3], aiData[4], 6, 55, Sprite.collision))) {
                    int direc;

                    // A visible target beyond aggroRange is replaced by a point aggroRange along
                    // the line, and that point is shot instead. At 250 away with aggroRange 125
                    // and dx 200, x2 = x + 100.
                    if ((direc = GameScreen.approxDistance(this.x - primTarg.x, this.y - primTarg.y)) > aggroRange) {
                        this.x2 = this.x + (primTarg.x - this.x) * aggroRange / direc;
                        this.y2 = this.y + (primTarg.y - this.y) * aggroRange / direc;
                        primTarg = null;
                    }

                    // selfMoveR 32 fires at a real target only if hasPositiveMotion accepts the
                    // direction to it.
                    if ((primTarg == null) || (selfMoveR != 32) || (GameScreen.hasPositiveMotion(4, primTarg.x - this.x, primTarg.y - this.y))) {
                        this.approachOrFire(primTarg, this.x2, this.y2);

                        return;
                    }

                } else {
                    // With no visible target, selfMoveR 64 shoots at a point 200 along the
                    // record's direction, and others idle facing that direction. selfMoveR 16 with
                    // a target leaves ray mode.
                    if ((selfMoveR == 64)) {
                        Sprite.probeIndex = aiData[7];

                        this.x2 = (short)(aiData[3] + Sprite.dirX[Sprite.probeIndex] * 200);
                        this.y2 = (short)(aiData[4] + Sprite.dirY[Sprite.probeIndex] * 200);

                        this.approachOrFire(null, this.x2, this.y2);

                        return;
                    } else {
                        this.state = (this.swap == 1) ? 10 : 5;
                        this.revs = aiData[7];

                        if ((selfMoveR == 16) && (primTarg != null)) {
                            this.lockoutTick = 0;

                            return;
                        }
                    }
                }
            } else this.aimAt(aiData[3], aiData[4], null, false);

            return;
        } else {
            // Outside ray mode the hero leader is the fallback target.
            if (primTarg == null) primTarg = Hero.leader;

            if (primTarg != null) {
                boolean allowBehindAttack = true, approachWith = false;

                if ((GameScreen.traceLine(primTarg.x, primTarg.y, this.x, this.y, 6, 55, Sprite.collision))) allowBehindAttack = false;

                Sprite.tmpDx = this.x - primTarg.x;
                Sprite.tmpDy = this.y - primTarg.y;

                // Shifts bind tighter than >, so variant 3 compares with aggroRange / 2. Variant 5
                // needs 8 or less and the rest aggroRange, and a blocked line also stops firing.
                if (Enemy.variant == 5 && GameScreen.approxDistance(Sprite.tmpDx, Sprite.tmpDy) > 8) allowBehindAttack = false;
                else if (Enemy.variant == 3 && GameScreen.approxDistance(Sprite.tmpDx, Sprite.tmpDy) > aggroRange >> 1) allowBehindAttack = false;
                else if (GameScreen.approxDistance(Sprite.tmpDx, Sprite.tmpDy) > aggroRange) allowBehindAttack = false;

                // blockMic keeps the range-and-line result from before the facing and Hero.lvl
                // checks, for the landMove shot below.
                boolean blockMic = allowBehindAttack;

                // A hero facing the enemy is not shot, except by variant 5. The enemy instead
                // paths to a point 30 behind the hero.
                if ((primTarg.NPC == 2) && ((Hero)primTarg).isFacing(GameScreen.directionIndex(8, Sprite.tmpDx, Sprite.tmpDy)) && (Enemy.variant != 5)) {
                    allowBehindAttack = false;
                    approachWith = true;
                }

                if (primTarg.NPC == 2) {
                    if ((Hero.lvl)) allowBehindAttack = false;
                }

                boolean al = false;

                // The enemy fires only when no tile bit above 0x7f is set here. The setFlag with
                // -128 on the next line covers those same bits and comes after this test.
                if (((allowBehindAttack) && ((this.lockoutTick == 1) || ((GameScreen.getTileFlags(this.x, this.y, true, 255) & ~0x7f) == 0)))) al = true;

                GameScreen.setFlag(this.x, this.y, this.x, this.y, -128, true);

                if ((al)) {
                    approachOrFire(primTarg, 0, 0);
                    return;
                }

                if ((landMove)) {
                    if (blockMic && primTarg != null) {
                        this.approachOrFire(null, primTarg.x, primTarg.y);
                        return;
                    }

                    if (this.swap == 1) {
                        this.state = 10;
                        return;
                    }

                    this.state = (this.animWaiting) ? 30 : 5;

                    return;
                }

                // Moving resets the first-shot delay.
                this.espyTick = states_normal[variant][5];

                short cur;
                Sprite.probeIndex = -1;

                if ((approachWith)) {
                    cur = (short)(primTarg.x + Sprite.dirX[primTarg.revs] * -1 * 30);
                    short cur2 = (short)(primTarg.y + Sprite.dirY[primTarg.revs] * -1 * 30);

                    Sprite.probeIndex = GameScreen.findStepDirection(this, cur, cur2, GameScreen.chooseTargets(cur, cur2, null));
                    this.backDir = Sprite.probeIndex + 4 & 7;
                }

                // Falls back to the hero itself when there is no step to the point behind. With no
                // path at all the enemy faces the hero and idles.
                if (Sprite.probeIndex < 0 || !(approachWith)) {
                    Sprite.probeIndex = GameScreen.findStepDirection(this, primTarg.x, primTarg.y, primTarg.cachedCells);
                    this.backDir = Sprite.probeIndex + 4 & 7;
                }

                if (Sprite.probeIndex < 0) {
                    this.revs = GameScreen.directionIndex(8, primTarg.x - this.x, primTarg.y - this.y);
                    this.backDir = -1;

                    if ((this.swap == 1)) {
                        this.state = 10;
                        return;
                    }

                    this.state = (this.animWaiting) ? 30 : 5;
                    return;
                }

                this.revs = Sprite.probeIndex;
                this.state = (this.swap == 1) ? 5 : 15;

            }
        }

    }


    public final void onMessage(int msg, int id1, int id2)
    {
        switch (msg) {
            case 1: {
                if (this.health <= 0) {
                    // A dead enemy only forwards message 1 to its links.
                    this.notifyLinked(1, id1);

                    return;
                }

                break;
            }

            case 5: {
                this.enlist();

                this.flags |= 0x200;

                // There is no break here. After registering, message 5 continues into the message
                // 3 handling.
                if ((this.loadTargetInfo(false) == -1) && (!(GameScreen.boxesOverlap(GameScreen.menuOffsets, this.getBox())))) {
                    // A path point is added only when there is no target link and the box lies
                    // outside menuOffsets.
                    GameScreen.addPathPoint(this.x, this.y, 72);
                }
            }

            case 3: {
                // Message 3 from anything but NPC 22 alerts like message 9. From NPC 22 the enemy
                // only links to its cell. Message 3 never reaches super.
                if ((GameScreen.sprites[id1].NPC != 22)) {
                    this.onMessage(9, this.aiNum, id2);
                } else {
                    this.enlist();
                    this.flags |= 0x200;
                    this.linkToCell();
                }

                break;
            }

            case 9: {
                // Only a living idle enemy is alerted. It joins corpses, which pickTarget also
                // searches, and waits 3 * difficulty3 ticks in dnaSequence 1. Its params[7]
                // becomes 1 unless it is 1, 3 or 7.
                if ((this.health > 0) && (this.dnaSequence == 0)) {
                    Sprite.corpses.addElement(this);

                    this.enlist();
                    this.flags |= 0x200;
                    this.linkToCell();

                    this.dnaSequence = 1;
                    this.sniperTick = (short)(3 * GameScreen.difficulty3);

                    if ((this.params[7] != 1) && (this.params[7] != 3) && (this.params[7] != 7)) {
                        this.params[7] = 1;
                    }
                }

                short tid;

                // Adopts the sender's leader when the sender is an NPC 0 or 1 enemy with that
                // leader in clear view. The message then goes to links, and super is not called.
                if ((GameScreen.sprites[id2].NPC == 0 || GameScreen.sprites[id2].NPC == 1) && (tid = ((Enemy)GameScreen.sprites[id2]).leader) != -1
                        && !GameScreen.traceLine(this.x, this.y, GameScreen.sprites[tid].x, GameScreen.sprites[tid].y, 6, 55, Sprite.collision)) {
                    this.leader = tid;
                }

                this.notifyLinked(msg, id1);

                return;
            }

            default:
                break;
        }

        if (msg != 3) super.onMessage(msg, id1, id2);

    }


    public final void hit(Sprite shottingSprite, int dmg)
    {
        // dmg carries flags above the low byte: 0x100, 0x200 knockback, 0x400 stun, 0x800. The low
        // byte is the amount.
        if ((this.health <= 0)) return;

        if (shottingSprite.NPC == this.NPC) return;

        byte revs = -1;

        boolean gib = false;

        // revs is a local marker here. It takes the tile flags, and becomes -127 when a hero
        // strike from a flag-2 tile goes through; the zero-damage effect below checks for that
        // value.
        if ((shottingSprite.NPC == 2) && ((Hero.mode2 == 0) || (Hero.mode2 == 8)) && ((revs = GameScreen.getTileFlags(this.x, this.y, true, 2)) == 2)
                && GameScreen.traceLine(this.x, this.y, Hero.leader.x, Hero.leader.y, 5, 55, Sprite.collision)) {
            // Against a swap 0 enemy not in its attack state, that strike becomes a fixed 80 with
            // no flag bits.
            if ((this.swap == 0) && ((states_normal[variant][2] != this.state))) {
                gib = true;
                dmg = 80;
            }

            revs = -127;
        }

        // The leader hitting from a flag-2 tile with traceLine true kills a swap 0 enemy outright,
        // unless the strike was already the 80.
        if ((shottingSprite == Hero.leader) && ((GameScreen.getTileFlags(Hero.leader.x, Hero.leader.y, true, 2)) == 2)
                && GameScreen.traceLine(Hero.leader.x, Hero.leader.y, this.x, this.y, 5, 55, Sprite.collision) && (!gib) && (this.swap == 0)) {
            this.health = 0;
        }

        for (int i = 0; i < 3; i++) {
            // Enemies held in Hero.followSlots die on any hit.
            if ((this == Hero.followSlots[i])) {
                this.health = 0;
            }
        }

        // A stunned enemy dies to any non-stun hit from the leader.
        if ((this.stunTicks > 0) && ((dmg & 0x400) != 1024) && (shottingSprite == Hero.leader)) this.health = 0;

        int oldRank;

        oldRank = this.dnaSequence;

        if ((shottingSprite.NPC == 2) && (this.leader < 0)) this.leader = shottingSprite.aiNum;

        // && binds tighter than ||. An enemy whose params[15] low nibble is 0 is alerted by any
        // hit, whoever the shooter.
        if ((shottingSprite.NPC == 2) && (Hero.mode2 != 2) && ((dmg & 0x200) != 512) || ((this.params[15] & 0xF) == 0)) {
            this.onMessage(9, this.aiNum, this.aiNum);
        }

        // Hits from NPC 14 are credited to the sprite in its params[6] for knockback and the hit
        // queue.
        if ((shottingSprite.NPC == 14)) shottingSprite = GameScreen.sprites[shottingSprite.params[6]];

        if ((dmg & 0x400) == 1024) {
            this.stunTicks = 200;

            if ((this.params[15] & 0x70) == 64) this.lockoutTick = 0;
        }

        if ((dmg & 0x200) == 512) {
            Sprite.probeIndex = GameScreen.directionIndex(8, this.x - shottingSprite.x, this.y - shottingSprite.y);
            this.launch(Sprite.probeIndex, 16);
        } else if ((shottingSprite.NPC == 2) && (Hero.mode2 == 2)) {
            // A hero hit while mode2 is 2 empties both pursuer pools; 10 matches their slot count
            // in pushHitQueue.
            activePursuers = 0;
            activePursuers1 = 0;

            for (int i = 0; i < 10; i++) {
                pursuerPool[i] = null;
                pursuerPool2[i] = null;
            }
        } else {
            Enemy.pushHitQueue(shottingSprite);
            Enemy.pushHitQueue(this);
        }

        int damage = dmg & 0xFF;
        boolean effectShown = false;

        // Variant 5 takes 300 from any non-stun hit by the leader.
        if ((this.params[14] == 5) && (shottingSprite == Hero.leader) && ((dmg & 0x400) != 1024)) damage = 300;

        if ((revs == -127) && (damage == 0)) {
            byte bdir = GameScreen.directionIndex(8, Hero.leader.x - this.x, Hero.leader.y - this.y);

            GameScreen.addEffectSlot(0, (short)(this.x + Sprite.dirX[bdir] * 15), (short)(this.y + Sprite.dirY[bdir] * 15), 256);
            effectShown = true;
        } else if (damage == 0) {
            this.shootAt(2);
            effectShown = true;
        }

        // Without 0x800, an enemy in state 30 with an obstruction under 30 units toward the
        // shooter blocks. It gets phase 30 and an impact at that point, but damage is still
        // applied.
        if (((dmg & 0x800) == 0) && (this.state == 30) && (this.swap == 0) && (GameScreen.traceLine(this.x, this.y, shottingSprite.x, shottingSprite.y, 4, 55, Sprite.collision))
                && ((GameScreen.approxDistance(Sprite.collision[0] - this.x, Sprite.collision[1] - this.y)) < 30)) {
            this.phase = 30;

            if (!effectShown) {
                GameScreen.addEffectSlot(0, (short)Sprite.collision[0], (short)Sprite.collision[1], 512);
                effectShown = true;
            }
        }

        if (((dmg & 0x800) != 0) && (this.swap == 1)) this.health = 0;

        if (!effectShown) GameScreen.addEffectSlot(0, this.x, (short)(this.y - 12), 0);

        // An enemy idle before the hit (dnaSequence 0) takes double. The amount is then scaled by
        // difficulty3 / 2 in integer maths: 30 on an idle enemy at difficulty3 4 removes 60 * 2 =
        // 120 health, and difficulty3 1 gives a factor of 0.
        if ((oldRank == 0)) damage <<= 1;

        int loss = damage * (GameScreen.difficulty3 / 2);

        this.health -= loss;

        if ((this.health <= 0)) {
            if ((GameScreen.cursorSprite == this)) GameScreen.cursorSprite = null;

            if ((this.params[14] == 5) && ((dmg & 0x200) != 512)) this.spawnProjectile(this.revs, this.x, this.y, this.aiNum, (byte)0, true);

            this.dnaSequence = 17;
            if ((this.swap == 1)) this.revs = 0;

            Sprite.corpses.addElement(this);

            this.layers = 1;

            GameScreen.deathCount++;

            GameScreen.setFlag(this.x, this.y, this.x, this.y, 8, true);

            this.calmTick = 0;

            if ((dmg & 0x100) != 0) {
                GameScreen.killStats[3]++;

                // The death animation follows the flags: 0x100 gives 553, 0x200 gives 551, and
                // anything else 549; swap 1 always uses 15.
                this.phase = (this.swap == 1) ? 15 : 553;
            } else if ((dmg & 0x200) != 0) {
                if ((oldRank == 0)) GameScreen.killStats[2]++;

                this.phase = (this.swap == 1) ? 15 : 551;
            } else if ((dmg & 0x64) != 0) this.phase = (this.swap == 1) ? 15 : 549;
            else this.phase = (this.swap == 1) ? 15 : 549;

            if ((this.params[15] & 0x70) == 32) {
                this.flags |= 0x200;
                this.y2 = this.y;

                // drop the body until it lands on a floor tile
                while ((GameScreen.getTileFlags(this.x, this.y2, true, 63)) >= 4) this.y2 += GameScreen.tileSize;

                // The body falls over 6 ticks, so a 96-unit drop gives 16 per tick in think.
                this.rotations = (this.y2 - this.y) / 6;

            }

            if ((dmg & 0x800) == 0) GameScreen.playAudio(1);

            if ((this.params[7] == 3)) GameScreen.changeState(this, 1);

        } else if ((this.swap != 1)) this.phase = 20;

    }


    public final boolean approachOrFire(Sprite gun, int hx, int hy)
    {
        if (this.swap == 1) {
            handleIdle(gun, hx, hy);

            return true;
        }

        // Heroes are not attacked outside the arena.
        if ((!(GameScreen.isInArena(this))) && (gun != null) && (gun.NPC == 2)) return false;

        // armor is the attack state, and batch is the damage divided by difficulty3: variant 2 at
        // difficulty3 2 deals 75.
        int armor = (this.swap == 1) ? states_altern[variant][2] : states_normal[variant][2];
        int batch = states_normal[variant][3] / GameScreen.difficulty3;

        short reload = states_normal[variant][4];
        short burst = states_normal[variant][6];

        if ((gun != null)) {
            hx = gun.x;
            hy = gun.y;

            if (gun.NPC == 2 && GameScreen.focusSprite != gun) {}
        } else if ((GameScreen.traceLine(this.x, this.y, hx, hy, 6, 55, Sprite.collision))) {
            hx = Sprite.collision[0];
            hy = Sprite.collision[1];
        }

        // After burst finished attack animations the enemy idles and starts the 50-tick
        // respawnTick pause.
        if (this.tiredness == burst) {
            if ((this.respawnTick == -1)) this.respawnTick = 0;

            this.state = (this.swap == 1) ? 10 : 5;
            this.setDirection(this.state, this.revs);

            return false;
        }

        // In the attack state the enemy waits for the animation to end, then counts one more shot.
        if (this.state == armor) {
            if (!this.animFinished) return true;
            else this.tiredness++;
        }

        this.revs = GameScreen.directionIndex(8, hx - this.x, hy - this.y);

        // espyTick counts down to the next shot and is capped at the reload delay. Reload 5 fires
        // at most every 6 ticks.
        if (this.espyTick > reload) this.espyTick = reload;

        if (--this.espyTick < 0) {
            this.espyTick = reload;
            this.state = armor;

            if (Enemy.variant != 5) {
                int abs;

                // Variants 1, 3 and 6 deal 2.5 times damage (30 becomes 75) when the hero is not
                // guarding and faces within one step of the enemy's facing; differences 1 and 7
                // both mean adjacent.
                if (gun != null && gun.NPC == 2 && !Hero.guarding && (variant == 1 || variant == 3 || variant == 6)
                        && ((abs = Math.abs(gun.revs - this.revs)) == 0 || abs == 1 || abs == 7)) {
                    batch = batch * 5 / 2;
                }

                NMS = Enemy.NMSteps;

                // findTarget may pass the shot to another sprite. If it returns none, no shot is
                // fired.
                if (gun != null && gun.NPC == 2 && (((Hero)gun).mobility == 5 || ((Hero)gun).mobility == 4 || ((Hero)gun).gun)
                        && GameScreen.traceLine(this.x, this.y, gun.x, gun.y, 4, 63, Sprite.collision)
                        && (!((Hero)gun).gun || GameScreen.traceLine(this.x, this.y, gun.x, gun.y, 5, 55, Sprite.collision))
                        && (gun = GameScreen.findTarget(gun)) == null) {
                    return false;
                }

                if (this.burstIndex >= NMS.length) this.burstIndex = 0;

                // freeFirstShot is static, so only the first variant 6 shot across all enemies
                // deals nothing.
                if ((Enemy.variant == 6) && (freeFirstShot)) {
                    batch = 0;
                    freeFirstShot = false;
                }

                if ((Enemy.variant == 1) || (Enemy.variant == 3)) {
                    if ((NMS[this.burstIndex++] == 0)) batch = 0;
                }

                // Impact and tracer effects are skipped on tiles with flags 96, unless
                // GameScreen.frozen is set.
                boolean isFalling = !GameScreen.frozen && GameScreen.getTileFlags(this.x, this.y, true, 96) != 0;

                if ((gun != null)) {
                    if ((this.animWaiting)) batch <<= 1;

                    gun.hit(this, batch);

                    Hero.stateFlags |= 0x200;
                    Hero.formationLocked = true;

                } else if (!isFalling) {
                    GameScreen.addEffectSlot(0, (short)hx, (short)hy, 512);
                }

                if (!isFalling) GameScreen.addEffectSlot(2, (short)(hx - this.x), (short)(hy - this.y), (this.x << 16) + this.y - 12);

                GameScreen.playAudio(-1);

                Enemy.pushHitQueue(this);

                return true;
            }

            // Variant 5 fires a projectile instead of a hitscan shot.
            this.spawnProjectile(this.revs, this.x, this.y, this.aiNum, (byte)0, true);
        } else {
            if (this.swap == 1) this.state = 10;
            else this.state = (this.animWaiting) ? 30 : 5;

            if (gun == null) return false;

            // Variant 2 leads its aim point toward the hero by half the gap per axis, with any
            // half over 8 becoming 15. A gap of 40 moves 15 and a gap of 6 moves 3. The delay
            // grows for far or moving targets, and a hero facing the enemy resets it to 30.
            if ((Enemy.variant == 2) && (this.espyTick < 30)) {
                if (((Hero)gun).isFacing(GameScreen.directionIndex(8, this.x - gun.x, this.y - gun.y))) this.espyTick = 30;
                else {
                    // The trail records at most six points, each with the delay at that moment.
                    if ((trailCount < 6)) {
                        Sprite.tmpDx = gun.x - this.x2;
                        Sprite.tmpDy = gun.y - this.y2;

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

                            this.x2 += Sprite.tmpDx;
                            this.y2 += Sprite.tmpDy;
                        }

                        trajX[trailCount] = (short)this.x2;
                        trajY[trailCount] = (short)(this.y2 - 12);

                        if ((this.espyTick > 12)) {
                            Sprite.tmpDx = gun.x - this.x;
                            Sprite.tmpDy = gun.y - this.y;

                            Sprite.tileX = Sprite.tmpDx < 0 ? -Sprite.tmpDx : Sprite.tmpDx;
                            Sprite.tileY = Sprite.tmpDy < 0 ? -Sprite.tmpDy : Sprite.tmpDy;

                            int highst;

                            if ((highst = Sprite.tileX < Sprite.tileY ? Sprite.tileY : Sprite.tileX) > 20 && (gun.velX != 0 || gun.velY != 0)) {
                                byte ang;

                                if (((ang = (byte)(gun.revs - this.revs + 8 & 7)) & 3) != 0) {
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


    public static final void pushHitQueue(Sprite ray)
    {
        // two pools alternate with the parity of the counter
        if (((GameScreen.currentStage & 1) == 0)) {
            // Each pool holds 10 entries, and further pushes are dropped.
            if ((activePursuers < 10)) pursuerPool[activePursuers++] = ray;

        } else if ((activePursuers1 < 10)) pursuerPool2[activePursuers1++] = ray;

    }


    public final void placeAt(int ani, int frame, int x, int y)
    {
        super.placeAt(ani, frame, x, y);

        // Animations 35 and 36 place the enemy as an already dead body. The contains check
        // prevents a second corpses entry.
        if ((this.animation == 35) || (this.animation == 36)) {
            this.health = 0;
            this.dnaSequence = 18;
            this.state = (this.swap == 1) ? 17 : 547;
            this.flags |= 0x1000000;
            if ((!Sprite.corpses.contains(this))) Sprite.corpses.addElement(this);

            this.layers = 1;
        }

    }

}
