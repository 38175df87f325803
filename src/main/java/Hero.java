/*
 * Runs the player's squad. Enlisted heroes form a chain through next and prev, headed by the
 * static leader, and static fields hold state the whole party shares, such as the cursor,
 * controlMode, stateFlags and the hold timers. In think, the hero at chainIndex 0 calls interact,
 * which runs handleControls while controlsActive and then acts on stateFlags. Every other hero
 * calls updateFollowing. Either call returns a step direction that think turns into velocity and
 * animation states for the hero and its bodySprite. tryMoveTo accepts or refuses orders,
 * attackTarget works out damage for victim.hit, and draw paints both sprites with their overlays.
 */
import javax.microedition.lcdui.Graphics;

public final class Hero extends Sprite
{
    /**
     * Stays -1 while no rappel sequence runs. think sets it to 0 in moveState 9 and raises it by
     * one per call, and advanceParty returns it to -1 once an animation finishes.
     */
    public static byte		rappelStep = -1;
    /**
     * Raised by one each time a key press starts a rappel sequence outside sniper play.
     */
    public static byte		phase = 0;

    public static Sprite cursor;
    public static Sprite target;
    public static Sprite indicator;
    public static Sprite lastActor;
    public static Sprite highlight;

    /**
     * While positive, handleControls freezes cursor motion and a confirm issues a command.
     * interact lowers it every 15 frames and resets the cursor when it reaches 0.
     */
    public static byte subPhase = -1;
    /**
     * Selects how handleControls reads input. 0 and 8 give normal orders, 1 marks targets for a
     * held approach with actionCode 5, and 2 steers the camera and fires in sniper play. Leaving 1
     * or 2 restores params[8] of the controlling hero.
     */
    public static byte controlMode;
    public static boolean controlsActive;
    public static byte cursorSpeedX;
    public static byte cursorSpeedY;
    /**
     * Set to 5 after a strike. interact counts it down, and tryMoveTo refuses orders while it is
     * positive.
     */
    public static byte chargeTicks;
    /**
     * True while controlMode 1 has the leader walking up to grabbedTarget. On arrival the leader
     * deals the power 5 close strike.
     */
    public static boolean holding;
    public static byte actionCode;
    /**
     * Copied from aimZone on each confirm. It picks the leader's damage against kind 0 enemies in
     * attackTarget.
     */
    public static byte shotZone;
    public static byte aimZone;
    /**
     * holdTime is -1 when no hold runs. interact starts it at 40, 20 or 10 frames for a grabbed
     * target, shows it in counters[10] while counting down, and finishes the grab once it drops
     * below 0. maxHoldTime keeps the starting value.
     */
    public static short maxHoldTime;
    public static short holdTime;
    /**
     * Direction chosen by tryMoveTo: the leader's direction for a plain move, or the reverse of
     * the target's params[7] so the hero faces the target. regroupFollowers, the throw in interact
     * and the line formation all read it.
     */
    private static byte facing;
    /**
     * Head of the party chain, or null when no hero is enlisted.
     */
    public static Hero leader;
    /**
     * Target of the last accepted order. tryMoveTo sets it even when that target is null.
     */
    public static Sprite grabbedTarget;

    /**
     * spriteId of the hero in each party slot. Bit 2048 is added when that hero dies.
     */
    public static short []slotSpriteIds = new short[4];
    /**
     * Two throwable stocks, indexed by projectile type 0 and 1. spawnProjectile spends them and
     * chooseCombatAnimation reads them.
     */
    public static int[]grenadeCounts = new int[2];
    public static int		partySize;
    public static int		nextSlot;
    /**
     * Bits for the leader's current order, acted on by interact in moveStates 3 and 1: 1 move, 4
     * and 8 throw, 64 grab and hold, 256 regroup, 512 engage, 1024 form a line, 8192 run a
     * command, 16384 pick up.
     */
    public static int 		stateFlags;
    /**
     * Set when a repeated move to the cursor is issued. On arrival it turns stateFlags into 512 so
     * the followers engage.
     */
    public static boolean	queuedMove = false;
    /**
     * Set by issueCommand. The first follower to reach its spot applies commandFlags and clears
     * it.
     */
    public static boolean	pendingCommand = false;
    public static boolean	fleeing;
    public static boolean	enemiesHoldFire;
    public static boolean	guarding;
    public static boolean	busy;
    public static int		teamMode;
    public static Sprite	pendingAction;
    public static boolean	actionQueued;
    public static byte		actionType;
    public static byte		actionIndex;
    public static Object	route;
    public static Object	team;

    /**
     * Sprite this hero will strike, read by interact and updateFollowing. handleControls clears it
     * for the leader, and for everyone when neither retreating nor regrouping.
     */
    public Sprite		pendingTarget;
    /**
     * Destination of the current walk. targetTile holds its region cells for findStepDirection.
     */
    public short[]		targetPos   = new short[2];
    public byte[]		targetTile  = new byte[2];
    /**
     * Chain links. The leader has prev null and the last hero has next null.
     */
    public Hero		next, prev;
    /**
     * Index into slotSpriteIds and the health strip position, -1 until enlisted. An unenlisted
     * hero takes a flat 50 per hit and its own strikes only show effects.
     */
    public int			partySlot;

    /**
     * Second sprite drawn with the hero and kept at the same position. Its states (61, 66, 71, 76,
     * 81, 91, 101) follow the hero's own state.
     */
    public Sprite		bodySprite;
    /**
     * Overlay shown instead of the body while the hero stands on tile type 4. draw clones it on
     * first need from the shared waterPipe template.
     */
    public Sprite		waterActor = null;
    public static Sprite waterPipe = null;
    public Sprite           healthBar;
    /**
     * Direction passed to the last spawnProjectile. think turns both sprites to it while the hero
     * is in state 35.
     */
    public int aimAngle = -1;
    /**
     * Per-hero movement state: 1 following an order, 2 walking to targetPos, 3 arrived, 4 walking
     * into a line, 5 holding it, 6 retreating, 9 rappelling, 11 item hand-off (not drawn).
     */
    public byte     moveState;
    /**
     * Holds partySlot, chainIndex and targetPos from saveState. restoreState reads back the
     * targetPos pair.
     */
    public int[]	savedState    = new int[4];

    /**
     * Sway counters for the idle drift in controlMode 2. They cycle from -4 or -8 up to 4 or 8.
     */
    private static short	swayX;
    private static short	swayY;
    /**
     * One-shot flag: it halves the cursor accumulators on the next handleControls call, which then
     * clears it.
     */
    public static boolean	braking = false;
    /**
     * Set by interactWithTarget for a kind 7 target. handleControls runs chooseCombatAnimation and
     * the room peek once the leader reaches targetPos.
     */
    public static boolean	grabPending = false;
    public static Sprite	lastLeader = null;
    /**
     * Enemies picked while frozen, one per follower. assignFollowers and recruitNearby hand them
     * out by index before the nearby targets.
     */
    public static Sprite[]	followSlots = new Sprite[3];
    // follower direction offsets, indexed by party size and chain position
    private static final byte[][] slotOffsets = {{0}, {0}, {0, 4}, {0, 3, 5}, {0, 2, 6, 4}};
    public static int		idleTimer;

    /**
     * Also caches the cells of the new position, which later findRegions and findStepDirection
     * calls read.
     */
    public final void setPosition(short posX, short posY)
    {
	super.setPosition(posX, posY);
	// The body layer is moved along so both sprites draw at the same spot.
	bodySprite.posX = posX;
	bodySprite.posY = posY;
        final byte[] bs = GameScreen.findRegions(this.posX, this.posY, null);
        cachedCells[0] = bs[0];
        cachedCells[1] = bs[1];
    }
    
    /**
     * Starts the hero, either restoring a saved one or fresh from its placed anim, then sets
     * health and the body state. The restore path creates no body sprite or health bar, so it
     * relies on ones made by an earlier fresh start. A restored living hero idles in state 0 and a
     * dead one shows 569.
     */
    public final void start(boolean restore)
    {
	this.partySlot = -1;
	if (restore)
	{
	    this.nextState = (this.health) != 0 ? 0 : 569;
	    this.prevState = -1;
	    this.bodySprite.posX = this.posX;
	    this.bodySprite.posY = this.posY;
	    this.inCover = false;
	} else
	{
	    // anim packs the state and direction as state * 5 + direction, so anim 47 gives state 45
	    // and direction 2. With flag bit 1 the direction is mirrored to 8 - 2 = 6.
	    this.nextState = (this.anim / 5 * 5);
	    this.direction = (byte)(this.anim - this.nextState);
	    if ((this.flags & 0x1) != 0)
		this.direction = (byte)(8 - this.direction);
	    this.bodySprite = GameScreen.heroBodySprite.cloneAt(this.posX, this.posY, 0, GameScreen.heroBodySprite.anim);
	    this.bodySprite.mode = 3;
	    this.stage = 0;
	    // Placed at x 1 just under the viewport. hit moves it to 97 + partySlot * 20 when it is
	    // shown.
	    this.healthBar = GameScreen.menuSprite.cloneAt((short)1, (short)(Viewport.top + Viewport.height), 0, 0);
	}
	super.start(restore);
	this.flags &= -65;
	// A hero started while lastActor is set inherits that actor's health. Otherwise it starts at
	// full health from params[6].
	if (lastActor != null)
	    this.health = lastActor.health;
	else
	    this.health = this.params[6];
	// Body state follows the hero's state: cover pose 45 gives 91, 50 gives 101, state 10 (set on
	// water tiles) gives 1, and anything else gives the idle 61.
	this.bodySprite.nextState = nextState == 45 ? 91 : nextState == 50 ? 101 : 
	    (nextState == 10) ? 1 : 61;
	this.bodySprite.changeState(this.bodySprite.nextState, this.direction);
	// params[7] of 1 marks a hero waiting to be recruited. think keeps such a hero in the cover
	// pose and lets it fire now and then, and enlist clears the mark.
	if (this.params[7] == 1) {
	    GameScreen.recruitableHero = this;
	    this.pendingTarget = null;
        }
    }

    public final void saveState()
    {
	super.saveState();
	this.savedState[0] = this.partySlot;
	this.savedState[1] = this.chainIndex;
	this.savedState[2] = this.targetPos[0];
	this.savedState[3] = this.targetPos[1];
    }

    public final void restoreState() {
	// Links are dropped before the base restore, so a restored hero belongs to no chain until it
	// is enlisted again.
	this.next = this.prev = null;
	super.restoreState();
	this.velY = this.velX = 0;
	this.targetPos[0] = (short)this.savedState[2];
	this.targetPos[1] = (short)this.savedState[3];
	// A hero whose stage is not -1 comes back at health 200. delist sets stage -1 for removed
	// heroes (unless the stage is 1), so those keep their saved health.
	if (this.stage != -1)
	    this.health = 200;
        pendingItemId = -1;
        wantsRelease = false;
    }

    /**
     * Adds this hero to the party. The first hero becomes leader and resets the shared cursor,
     * slot and stock state; later heroes are appended at the tail. Every hero then gets a party
     * slot, a chainIndex and a staggered moveTimer.
     */
    public final void enlist()
    {
	// Recruiting a waiting hero ends its waiting mode.
	if (GameScreen.recruitableHero == this) {
	    GameScreen.recruitableHero = null;
	    this.params[7] = 0;
	}
	if (leader == null) {
	    leader = this;
	    this.next = null;
	    this.prev = null;
	    slotSpriteIds[3] = -1;
	    slotSpriteIds[2] = -1;
	    slotSpriteIds[1] = -1;
	    slotSpriteIds[0] = -1;
	    cursor.nextState = 27;
	    cursor.setAnim(cursor.nextState);
	    // The cursor starts ahead of the new leader, at 48 times dirX and 144 times dirY of its
	    // facing.
	    cursor.posX = (short)(leader.posX + 48 * Sprite.dirX[leader.direction]);
	    cursor.posY = (short)(leader.posY + 144 * Sprite.dirY[leader.direction]);
	    // indicator and highlight are created once and reused by later leaders.
	    if (indicator == null)
		indicator = cursor.cloneAt(cursor.posX, cursor.posY, 8, cursor.nextState);
	    if (highlight == null)
		highlight = cursor.cloneAt(leader.posX, leader.posY, 8, 16);
	    cursorSpeedX = 0;
	    cursorSpeedY = 0;
	    grabbedTarget = null;
	    holding = false;
	    controlMode = (byte)this.params[8];
	    target = null;
	    stateFlags = 0;
	    grenadeCounts[0] = 0;
	    grenadeCounts[1] = 0;
	    partySize = 0;
	    nextSlot = 0;
	    GameScreen.paintStrip(0, 0, 0);
	} else {
	    // A hero that joins while the leader walks to or holds a line takes the same moveState.
	    if (leader.moveState == 4 || leader.moveState == 5)
		this.moveState = leader.moveState;
	    Hero last;
	    // Walks to the last member, so chain order is join order, which chainIndex and slotOffsets
	    // depend on.
	    for (last = leader; last.next != null; last = last.next) {}
	    last.next = this;
	    this.prev = last;
	    this.next = null;
	}
	// In sniper play followers take set 28 and state 9. Otherwise a hero already in state 9
	// keeps set 28, and the rest face the cursor in state 1.
	if (GameScreen.sniperMode) {
	    if (this != leader) {
		this.setId = 28;
		this.changeState(0, 0);
		this.moveState = 9;
	    } else {
		this.setId = 2;
		this.changeState(0, 0);
	    }
	} else if (!GameScreen.sniperMode && this.moveState == 9) {
	    this.setId = 28;
	    this.changeState(0, 0);
	} else {
	    this.direction = GameScreen.directionIndex(8, cursor.posX - this.posX, cursor.posY - this.posY);
	    this.changeState(this.nextState, this.direction);
	    this.moveState = 1;
	}
	// Every joiner's body starts in the idle state 61, facing the hero's direction.
	this.bodySprite.changeState(61, this.direction);
	this.flags |= 8;
	// slotSpriteIds has four entries, so at most four activations fit before the party empties and
	// nextSlot resets. partySlot also staggers moveTimer by 20 frames per slot.
	this.partySlot = nextSlot;
	this.chainIndex = partySize;
	slotSpriteIds[this.partySlot] = this.spriteId;
	nextSlot++;
	partySize++;
	this.moveTimer = this.partySlot * 20;
	this.hasRoute = false;
	this.pendingTarget = null;
	// The health strip slot is painted only when no lastActor is set.
	if (lastActor == null)
	    GameScreen.paintStrip(3, this.partySlot, this.health);
    }

    /**
     * Removes this hero from the party, but only when it is listed (flag 8) and bit 0x8000 of
     * flags is clear. When the leader leaves, its destination passes to the next hero, which
     * becomes leader. The chain is then relinked and chainIndex renumbered from 0.
     */
    public final void delist()
    {
	if ((this.flags & 8) != 0 && (this.flags & 0x8000) == 0) {
	    super.delist();
	    partySize--;
	    // Stage 1 is kept. Every other stage becomes -1, which restoreState later reads.
	    if (this.stage != 1)
		this.stage = -1;
	    if (this == leader) {
		stateFlags = 0;
		grabbedTarget = null;
		if (leader.next == null) {
		    // A last leader that leaves outside viewBox makes the camera move to its position
		    // before leader becomes null.
		    if (!GameScreen.pointInBox(GameScreen.viewBox, this.posX, this.posY))
			GameScreen.beginMoveTo(this.posX, this.posY, 4);
		    leader = null;
		} else {
		    leader.next.targetPos[0] = leader.targetPos[0];
		    leader.next.targetPos[1] = leader.targetPos[1];
		    leader.next.targetTile[0] = leader.targetTile[0];
		    leader.next.targetTile[1] = leader.targetTile[1];
		    leader = leader.next;
		    leader.hasRoute = false;
		}
	    }
	    // Unlinking happens after the leader handoff, so leader already points past this hero when
	    // the walk below renumbers.
	    if (this.next != null)
		this.next.prev = this.prev;
	    if (this.prev != null)
		this.prev.next = this.next;
	    Hero member = leader;
	    int index = 0;
	    for (; member != null; member = member.next)
		member.chainIndex = index++;
	    // The retreat ends once one hero is left.
	    if (partySize == 1)
		retreating = false;
	}
    }

    /**
     * Position in the chain, 0 for the leader. It indexes slotOffsets, and think treats 0 as the
     * leader.
     */
    private int			chainIndex;

    /**
     * While set, standing followers switch to moveState 6, heroes move at half speed near the
     * leader, and strikes start from 40 base damage.
     */
    public static boolean	retreating;
    /**
     * Counts ticks in moveState 6. At 21 the slot behind the leader is recomputed.
     */
    private int			repathTimer;
    /**
     * Counts ticks toward the turns in moveStates 1 and 6, which happen each time it passes 50.
     * enlist staggers its start by party slot.
     */
    public int			moveTimer;

    /**
     * Counts handleControls calls. Retreating followers start re-picking targets once it passes 5.
     */
    private static int		tickCount = 0;

    /**
     * Wander offset of -1, 0 or 1, added to the slot direction in moveState 6. wanderStep flips
     * its direction at each end.
     */
    private int			wanderOffset;

    private int			wanderStep = 1;
    /**
     * Set when a regroup finds an enemy with dnaSequence 1 or 2. assignFollowers then runs without
     * the leader's own strike.
     */
    public static boolean               formationLocked = false;
    /**
     * Marks a member with its own destination. regroupFollowers stops at such a follower and
     * setPartyState skips it.
     */
    public boolean                      hasRoute = false;

    /**
     * Works out the damage this hero deals with the given power and passes it to victim.hit. Power
     * is actionCode for the leader, 2 for most follower strikes, 5 for the close strike at the end
     * of a held approach, and a random value in moveState 6. Hero.hit subtracts only the low byte
     * and also reads bits 1024 and 2048.
     */
    private void attackTarget(Sprite victim, int power)
    {
	if(victim == null)
            return;
	// In sniper play a kind 2 victim is not hit. The striking hero's health drops to 1 instead.
	if (GameScreen.sniperMode && victim.kind == 2)
	{
	    this.health = 1;
	    return;
	}
        // prevState asks think for a one-shot attack pose: 30 in controlMode 8, 20 otherwise.
        if(Hero.controlMode == 8)
            this.prevState = 30;
        else
            this.prevState = 20;
	// Base damage is 20, doubled to 40 while retreating or when flag 0x80000 is set. Kind 0
	// victims keep it only where no case below replaces it, and kind 1 victims never keep it.
	int damage = (20 << (!retreating && (this.flags & 0x80000) == 0 ? 0 : 1));
        // frameSlot cycles 0..3 with the frame, so each of the four party slots shows its hit
        // effect one frame in four. Heroes without a slot show it every time.
        int frameSlot = GameScreen.frameCounter & 3;
	// Any power other than 5 queues this hero for hit processing, plays a sound and may show the
	// hit effect. Power 5 does none of these.
	if (power != 5)
	{
	    Enemy.pushHitQueue(this);
	    GameScreen.playAudio(GameScreen.NONE);
	    if (frameSlot == this.partySlot || this.partySlot < 0)
                GameScreen.addEffectSlot(2,
                                   (short)(victim.posX - this.posX),
                                   (short)(victim.posY - this.posY),
                                   (this.posX << 16) + this.posY - 32);
	    // A hero without a party slot stops here after the effect, so its strikes deal no damage.
	    if (this.partySlot < 0)
		return;
	}
	if (victim.kind == 0)
        {
            int exposed = 0;
            // exposed marks an enemy in phase 0 or currently stunned; such targets take the larger
            // values below.
            if (0 == ((Enemy)victim).dnaSequence
                || 0 < ((Enemy)victim).stunTicks)
                exposed = 1;
            // Power picks the case: 5 is the close strike only the leader deals, 27 deals nothing,
            // and every other power depends on who strikes.
            switch (power)
            {
            case 5:
                if (this == leader)
                {
                    // 762 carries 250 in its low byte. It lacks bit 256, so in controlMode 2 the
                    // rule below replaces it with a plain 250.
                    damage = 762;
                    this.prevState = 40;
                    victim.engaged = true;
                    break;
                }
                return;
            case 27:
                damage = 0;
                break;
            default:
                if (leader == this)
                {
                    // shotZone 1 deals 0. Zone 2 deals 506, which takes 250 and keeps its value in
                    // controlMode 2 through bit 256. Zone 3 deals 250 to an exposed enemy and 100
                    // otherwise, and zone 4 deals 150 or 80. Any other zone keeps the base.
                    switch (shotZone)
                    {
                    case 1:
                        damage = 0;
                        break;
                    case 2:
                        damage = 506;
                        break;
                    case 3:
                        if (exposed != 0)
                        {
                            damage = 250;
                        } else if (this.moveState != 5
                                   && 0 == frameSlot)
                        {
                            damage = 100;
                        } else
                        {
                            damage = 100;
                        }
                        break;
                    case 4:
                        if (exposed != 0)
                        {
                            damage = 150;
                        } else if (this.moveState != 5
                                   && 0 == frameSlot)
                        {
                            damage = 80;
                        } else
                        {
                            damage = 80;
                        }
                        break;
                    default:
                        break;
                    }
                } else if (exposed != 0
                           && (stateFlags & 8192) != 0)
                {
                    damage = 250;
                } else
                {
                    damage = 10;
                }
                break;
            }
        }
	// In controlMode 2 any value without bit 256 becomes 250. Of the values above, only 506 (256 +
	// 250) keeps its own.
	if (2 == controlMode && 0 == (damage & 256))
            damage = 250;
	if (8 == controlMode && this == leader)
		damage = 100;
	// Kind 1 victims discard everything computed above. They take 100 from the leader in controlMode
	// 8, and 20 otherwise.
	if (victim.kind == 1)
	    if (8 == controlMode && this == leader)
		damage = 100;
	    else
		damage = 20;
	// Worked example: the leader in controlMode 0 with shotZone 4 hits an unstunned enemy with
	// nonzero dnaSequence for 80. In controlMode 2 the same strike becomes 250, because 80 lacks
	// bit 256.
	victim.hit(this, damage);
    }

    /**
     * Applies a hit to this hero. The hit is ignored when flag 0x8000 is set. It is also ignored
     * on a type 2 tile in state 45 when the line to the attacker is blocked and findTarget finds
     * something. Otherwise only a hit with bit 2048, with no attacker, or from outside the arc
     * isFacing covers reaches the health code.
     */
    public final void hit(Sprite attacker, int damage)
    {
	if ((this.flags & 0x8000) != 0 
	    || (GameScreen.getTileFlags(this.posX, this.posY, true, 2) == 2 
		&& attacker != null && GameScreen.traceLine(this.posX, this.posY, attacker.posX, attacker.posY, 5, 55, Sprite.scratchPair) && this.nextState == 45 && GameScreen.findTarget(this) != null))
        {
	    return;
        }
	// stateFlags is static, so a grab in progress (bit 64) makes every hit on any hero count as
	// 100.
	if ((this.stateFlags & 64) != 0)
	    damage = 100;
	// isFacing is true only in cover within one direction of lastDirection. A hit from that arc is
	// dropped unless it has bit 2048 or no attacker.
	if ((damage & 2048) == 2048
            || attacker == null
            || !isFacing(GameScreen.directionIndex(8, attacker.posX - this.posX, attacker.posY - this.posY)))
        {
	    // Retreating heroes answer an enemy hit: a listed attacker becomes the target and holding
	    // ends.
	    if (retreating && attacker != null && (attacker.kind == 0 || attacker.kind == 1))
	    {
		if ((attacker.flags & 8) != 0)
		    this.pendingTarget = attacker;
		holding = false;
	    }
	    // An unenlisted hero always takes 50 and turns on a listed attacker.
	    if (this.partySlot < 0)
	    {
		damage = 50;
		if (attacker != null && (attacker.flags & 8) != 0)
		    this.pendingTarget = attacker;
	    }
	    // Zero or negative damage deals nothing, and so does bit 1024. A non-positive hit still
	    // shows effect 3 in the water states 10 and 15, and effect 2 elsewhere.
	    if (damage <= 0 || (damage & 1024) == 1024)
            {
		if (damage <= 0)
                {
		    if (this.nextState == 15 || this.nextState == 10)
                        this.showHitEffect(3);
		    else
                        this.showHitEffect(2);
                }
		return;
	    }
	    // Game flag 0 blocks all damage.
	    if (this.health > 0 && !GameScreen.isFlagSet(0))
	    {
		// Only the low byte is taken, so 506 takes 250 and 100 takes 100.
		this.health -= damage & 255;
		// A timer of 20 makes draw show the overhead bar.
		this.timer = 20;
		if (this.health <= 0)
		{
		    this.health = 0;
		    // Death: prevState 567 plays the dying state in think, which afterwards turns into
		    // 569. A listed hero also marks its slot with 2048 and leaves the party. An unlisted
		    // one shows anim 57 and dies outright when flag 1024 is set.
		    this.prevState = 567;
		    GameScreen.queueMessage(54, (byte)0, 0);
		    if (this.partySlot >= 0)
		    {
			slotSpriteIds[this.partySlot] |= 2048;
			this.delist();
		    } else
		    {
			this.setAnim(57);
			if ((this.flags & 1024) != 0)
			    this.die(false);
		    }
		} else
		{
		    this.prevState = 25;
		    if (this.partySlot >= 0)
		    {
			// The strip bar sits at 97 + 20 per slot, so slot 2 is drawn at x 137, 16 below the
			// viewport bottom.
			this.healthBar.setPosition((short)(97 + this.partySlot * 20), 
						   (short)(16 + Viewport.height + Viewport.top));
			if (this.anim != 2 || this.animFinished)
			    this.healthBar.setAnim(2);
		    }
		    // moveState 8 suppresses the hit effect drawn 12 above the hero.
		    if (moveState != 8)
			GameScreen.addEffectSlot(0, this.posX, (short)(this.posY - 12), 0);
		}
		if (this.partySlot >= 0 && attacker != null)
                {
                    // counters[3] is raised when a listed hero is hit by an attacker.
                    GameScreen.counters[3] = 1;
		}
	    }
	}
    }

    /**
     * Reads the keys for the leader. It moves the cursor with acceleration and clamps, runs the
     * pan and the idle sway, and handles grab and pickup arrivals. It then switches on controlMode
     * to turn a confirm into targets or orders, and finally points the camera. interact calls it
     * before acting, so a pendingTarget set here is struck in the same step.
     */
    public final void handleControls()
    {
        int dx = 0, dy = 0;
        int speed = 20;
	// The leader has come within 8 of targetPos after a kind 7 order. Here the grab sequence
	// starts and the linked rooms are marked for peeking.
	if ((grabPending && this.hitTest(targetPos[0],
				    targetPos[1], 8))) {
	    if (grabbedTarget != null && grabbedTarget.kind == 7 && grabbedTarget.stage == 0)
            {
                chooseCombatAnimation();
		short slotIdx;
		// params[2] links a target to another sprite index. Up to two links are followed, each
		// only if it leads to a listed kind-6 sprite that is in roomList.
		if ((slotIdx = grabbedTarget.params[2]) >= 0)
                {
		    if (GameScreen.sprites[slotIdx].kind == 6
			&& GameScreen.roomList.contains(GameScreen.sprites[slotIdx]) && (GameScreen.sprites[slotIdx].flags & 8) != 0)
                    {
			GameScreen.sprites[slotIdx].flags |= 8192;
			GameScreen.peekRoom = GameScreen.sprites[slotIdx];
			if (GameScreen.peekRoom != null)
                        {
			    slotIdx = GameScreen.peekRoom.params[2];
                            GameScreen.peekNextRoom = null;
			    if (slotIdx >=  0
				&& GameScreen.sprites[slotIdx].kind == 6
				&& GameScreen.roomList.contains(GameScreen.sprites[slotIdx]) && (GameScreen.sprites[slotIdx].flags & 8) != 0)
                            {
				GameScreen.peekNextRoom = GameScreen.sprites[slotIdx];
				GameScreen.peekNextRoom.flags |= 8192;
			    }
			}
		    } else
			GameScreen.peekRoom = (GameScreen.peekNextRoom = null);
		}
		// peekDoor is set even when params[2] is negative and no room is peeked.
		GameScreen.peekDoor = grabbedTarget;
	    }
	    grabPending = false;
	}
	// Arriving at a pickup sets stateFlags to 16384, so interact puts the party into moveState 11.
	// wantsRelease keeps the party still until the item is released.
	if ((pickupPending && this.hitTest(targetPos[0], targetPos[1], 8)))
	{
	    stateFlags = 16384;
	    pickupPending = false;
	    wantsRelease = true;
	}
        cursor.advanceFrame();
        indicator.advanceFrame();
        --idleTimer;
        ++tickCount;
	boolean resetFlag = false;
	// cursorSpeedX and cursorSpeedY work here as horizontal and vertical velocity accumulators. Reversing
	// resets one to 0, and each held frame adds 3 until its magnitude reaches 14. The sequence 0,
	// 3, 6, 9, 12, 15 stops at 15, so a step tops out at 5 + 15 = 20.
	if (GameScreen.consumeFlag(260, resetFlag))
        {
	    dx = -5;
	    if (cursorSpeedX > 0)
		cursorSpeedX = 0;
	    if (cursorSpeedX > -14)
		cursorSpeedX -= 3;
        }
	if (GameScreen.consumeFlag(1032, resetFlag))
        {
	    dx = 5;
	    if (cursorSpeedX < 0)
		cursorSpeedX = 0;
	    if (cursorSpeedX < 14)
		cursorSpeedX += 3;
        }
	if (GameScreen.consumeFlag(65, resetFlag))
        {
	    dy = -5;
	    if (cursorSpeedY > 0)
		cursorSpeedY = 0;
	    if (cursorSpeedY > -14)
		cursorSpeedY -= 3;
        }
	if (GameScreen.consumeFlag(4098, resetFlag))
        {
	    dy = 5;
	    if (cursorSpeedY < 0)
		cursorSpeedY = 0;
	    if (cursorSpeedY < 14)
		cursorSpeedY += 3;
        }
	// panDirection > -1 is a pan set by issueCommand. While panDelay is -1 the pan steers toward
	// the cursor at up to 20 per frame. A positive panDelay holds it still and becomes -1 when
	// spent.
	if (panDirection > -1)
        {
            int offX = 0;
            int offY = 0;
	    if (panDelay == -1)
            {
		panDirection
                    = (GameScreen.directionIndex(8, cursor.posX - panX, cursor.posY - panY));
		speed = Math.min(GameScreen.approxDistance(cursor.posX - panX,
						     cursor.posY - panY), 20);
            }
	    // Direction 0 steps up and each later direction turns clockwise: 2 is right, 4 down and 6
	    // left. Odd directions are diagonal, at full speed on both axes.
	    if (panDirection == 0)
		offY = -speed;
	    if (panDirection == 1)
            {
		offX = speed;
		offY = -speed;
            }
	    if (panDirection == 2)
		offX = speed;
	    if (panDirection == 3)
            {
		offX = offY = speed;
            }
	    if (panDirection == 4)
		offY = speed;
	    if (panDirection == 5)
            {
		offX = -speed;
		offY = speed;
            }
	    if (panDirection == 6)
		offX = -speed;
	    if (panDirection == 7)
            {
		offX = offY = -speed;
            }
	    if (panDelay > 0)
            {
		offX = (offY = 0);
		if (--panDelay == 0)
		    panDelay = -1;
            }
	    int nextX = offX + panX;
	    int nextY = offY + panY;
	    // A pan that would leave viewBox stays put, clamped to the camera window, and pauses 20
	    // frames before steering again.
	    if (!GameScreen.pointInBox(GameScreen.viewBox, nextX, nextY))
            {
		panX = ((short)Math.max(panX, GameScreen.cameraX));
		panX
                    = ((short)Math.min(panX, GameScreen.cameraX + Viewport.width));
		panY = ((short)Math.max(panY, GameScreen.cameraY));
		panY
                    = ((short)Math.min(panY, GameScreen.cameraY + Viewport.height));
		panDelay = 20;
            } else
            {
		panX = (short)nextX;
		panY = (short)nextY;
            }
	    // The pan ends once steering brings it within 7 of the cursor.
	    if ((panDelay == -1
                 && 7 > (GameScreen.approxDistance(panX - cursor.posX,
					     panY - cursor.posY))))
            {
		panDirection = -1;
		panDelay = 0;
            }
        }
	if (GameScreen.sniperMode)
        {
	    if (GameScreen.consumeFlag(32, resetFlag)) {
		dx = -5;
		if (cursorSpeedX > 0)
		    cursorSpeedX = 0;
		if (cursorSpeedX > -14)
		    cursorSpeedX -= 3;
		dy = -5;
		if (cursorSpeedY > 0)
		    cursorSpeedY = 0;
		if (cursorSpeedY > -14)
		    cursorSpeedY -= 3;
	    }
	    if (GameScreen.consumeFlag(128, resetFlag)) {
		dx = 5;
		if (cursorSpeedX < 0)
		    cursorSpeedX = 0;
		if (cursorSpeedX < 14)
		    cursorSpeedX += 3;
		dy = -5;
		if (cursorSpeedY > 0)
		    cursorSpeedY = 0;
		if (cursorSpeedY > -14)
		    cursorSpeedY -= 3;
	    }
	    if (GameScreen.consumeFlag(2048, resetFlag)) {
		dx = -5;
		if (cursorSpeedX > 0)
		    cursorSpeedX = 0;
		if (cursorSpeedX > -14)
		    cursorSpeedX -= 3;
		dy = 5;
		if (cursorSpeedY < 0)
		    cursorSpeedY = 0;
		if (cursorSpeedY < 14)
		    cursorSpeedY += 3;
	    }
	    if (GameScreen.consumeFlag(8192, resetFlag)) {
		dx = 5;
		if (cursorSpeedX < 0)
		    cursorSpeedX = 0;
		if (cursorSpeedX < 14)
		    cursorSpeedX += 3;
		dy = 5;
		if (cursorSpeedY < 0)
		    cursorSpeedY = 0;
		if (cursorSpeedY < 14)
		    cursorSpeedY += 3;
	    }
	    // Key 16 sets steadyAim to 75 when it is -1 or below -2, and back to -1 otherwise.
	    if (GameScreen.consumeFlag(16, true)) {
		if ((GameScreen.steadyAim == -1
		     || GameScreen.steadyAim < -2))
		    GameScreen.steadyAim = 75;
		else
		    GameScreen.steadyAim = -1;
	    }
        }
	// Near a hostile the accumulators shift right by 4. Any positive speed drops to 0 and any
	// negative one to -1.
	if (GameScreen.hostileNearCursor) {
            cursorSpeedX >>= 4;
            cursorSpeedY >>= 4;
        }
	// A positive steadyAim shifts them by 3 instead, so 15 becomes 1 and -15 becomes -2.
	if (GameScreen.steadyAim > 0) {
            cursorSpeedX >>= 3;
            cursorSpeedY >>= 3;
        }
	// While braking on an enemy target, an up press is dropped unless the target's timer is 13 or
	// controlMode is 1. The accumulators are halved either way.
	if (braking)
        {
            if ((target != null
		 && target.kind == 0
		 && GameScreen.consumeFlag(65, resetFlag)
		 && target.timer != 13 && controlMode != 1))
		dy = 0;
	    cursorSpeedX >>= 1;
	    cursorSpeedY >>= 1;
        }
	// A held axis moves the base 5 plus its accumulator, so the third frame of holding right moves
	// 5 + 9 = 14. A released axis resets its accumulator.
	if(dx == 0)
            cursorSpeedX = 0;
	else
            dx = cursorSpeedX + dx;
        if(dy == 0)
            cursorSpeedY = 0;
        else
            dy = cursorSpeedY + dy;
	braking = false;
	// With no cursor motion in controlMode 2, the party's targets and stateFlags are cleared
	// before the scripted sway runs.
	if (dx == 0 && dy == 0) {
	    if (controlMode == 2) {
		regrouping = false;
		setAllTargets(null);
		stateFlags = 0;
		// steadyAim scripts small cursor motions while idle in controlMode 2. From -30 the cursor
		// moves up 12 for two frames, then down 13 for two frames, and settles at -1. -2 gives a
		// single 2-pixel sway. Values below -2 count down to -15 (held while viewHeld) and then
		// return to -1. -1 is a steady 1-pixel drift.
		if (GameScreen.steadyAim <= -1) {
		    if (GameScreen.steadyAim < -28) {
			dy = -12;
			GameScreen.steadyAim++;
		    } else if (GameScreen.steadyAim < -26) {
			dy = 13;
			GameScreen.steadyAim++;
			if (GameScreen.steadyAim == -26)
			    GameScreen.steadyAim = -1;
		    } else if (GameScreen.steadyAim == -2) {
			if (++swayX <= 0)
			    dx = -2;
			else {
			    dx = 2;
			    if (swayX > 4)
				swayX = -4;
			}
			if (++swayY <= 0)
			    dy = -2;
			else {
			    dy = 2;
			    if (swayY > 4)
				swayY = -4;
			}
			GameScreen.steadyAim = -1;
		    } else if (GameScreen.steadyAim < -2) {
			if (!GameScreen.viewHeld)
			    GameScreen.steadyAim--;
			if (GameScreen.steadyAim == -15)
			    GameScreen.steadyAim = -1;
		    } else if (GameScreen.steadyAim == -1) {
			if (++swayX <= 0)
			    dx = -1;
			else {
			    dx = 1;
			    if (swayX > 8)
				swayX = -8;
			}
			if (++swayY <= 0)
			    dy = -1;
			else {
			    dy = 1;
			    if (swayY > 8)
				swayY = -8;
			}
		    }
		}
	    }
        } else {
	    // Any cursor motion sets a negative steadyAim to -3, which the controlMode 2 idle branch
	    // then counts down to -15 and back to -1. It also clears chargeTicks.
	    if (GameScreen.steadyAim < 0)
		GameScreen.steadyAim = -3;
	    chargeTicks = 0;
        }
	if (GameScreen.sniperMode && GameScreen.viewHeld)
	    dx = (dy = 0);
	if (GameScreen.sniperMode
	    && GameScreen.teamWaveTime > 0
	    && dx != 0
	    && leader.next != null)
        {
	    // With a held key in sniper play, the cursor stays within 64 horizontally of the first
	    // follower.
	    if (dx + cursor.posX > leader.next.posX + 64)
		dx = leader.next.posX + 64 - cursor.posX;
	    else if (dx + cursor.posX < leader.next.posX - 64)
		dx = leader.next.posX - 64 - cursor.posX;
        }
	// Outside sniper play the cursor is frozen while the leader rappels.
	if (!GameScreen.sniperMode
	    && leader != null
	    && leader.moveState == 9)
	    dx = (dy = 0);
	if (subPhase > 0)
	    dx = (dy = 0);
	int x = dx + cursor.posX;
	int y = dy + cursor.posY;
	// Sniper play keeps x / 4 within 36..140 and y / 4 within 36..184. For x 600, x / 4 is 150, so
	// x becomes 560.
	if (GameScreen.sniperMode) {
	    if (x >> 2 > 140)
		x = 140 << 2;
	    else if (x >> 2 < 36)
		x = 36 << 2;
	    if (y >> 2 > 184)
		y = 184 << 2;
	    else if (y >> 2 < 36)
		y = 36 << 2;
	}
	// A move that leaves viewBox is dropped and the old position is clamped to the camera window.
	// In controlMode 2 a move must also stay within 350 of the leader with a clear line, or the
	// cursor stays put.
	if (!GameScreen.pointInBox(GameScreen.viewBox, x, y))
        {
	    cursor.posX = ((short)Math.max(cursor.posX, GameScreen.cameraX));
	    cursor.posX
                = ((short)Math.min(cursor.posX, GameScreen.cameraX + Viewport.width));
	    cursor.posY = ((short)Math.max(cursor.posY, GameScreen.cameraY));
	    cursor.posY
                = ((short)Math.min(cursor.posY,
				   GameScreen.cameraY + Viewport.height));
        } else if (controlMode != 2
		   || (leader.hitTest(x, y, 350)
		       && !GameScreen.traceLine(leader.posX, leader.posY,
				    x, y, 6, 55, Sprite.scratchPair))) {
            cursor.posX = (short)x;
            cursor.posY = (short)y;
	}
	// In sniper play the leader is moved onto the cursor, and the scope view is centred on it at
	// quarter scale.
	if (GameScreen.sniperMode && !GameScreen.viewHeld) {
            leader.posX = cursor.posX;
	    leader.posY = cursor.posY;
	    GameScreen.beginMoveTo(leader.posX, leader.posY, 1);
	    leader.updateCell();
	    GameScreen.scopeX = cursor.posX / 4 - 32;
	    GameScreen.scopeY = cursor.posY / 4 - 32;
	}
	// Enemies (kinds 0 and 1) and kind 44 always count as targets. Any other kind needs canAttack
	// and a clear line to the leader.
	boolean targetCheck = false;
	if (target != null) {
	    if (target.kind == 0 || target.kind == 1
		|| target.kind == 44)
		targetCheck = true;
	    else if (target.canAttack(this)
		     && !GameScreen.traceLine(target.posX, target.posY,
				  leader.posX, leader.posY, 6, 55, Sprite.scratchPair))
		targetCheck = true;
        }
	// Targets are cleared every call: only the leader's while retreating or regrouping, everyone's
	// otherwise. The leader keeps a target only if the switch below sets it again.
	if (retreating)
	    leader.pendingTarget = null;
	else if (!regrouping)
	    setAllTargets(null);
	else
	    leader.pendingTarget = null;
	switch (controlMode) {
	case 0:
	case 8:
	    if (GameScreen.frozen)
		updateCursor(false, 27);
	    // Key 16 enters controlMode 1 unless the party is in a line (moveState 4 or 5), the game
	    // is frozen or this hero has flag 0x80000.
	    if ((moveState != 5
		 && moveState != 4
		 && !GameScreen.frozen
		 && GameScreen.consumeFlag(16, true))
                && ((flags & 524288) == 0)) {
		controlMode = 1;
		GameScreen.paintStrip(7, 0, 0);
	    } else if (GameScreen.consumeFlag(262656, resetFlag)) {
		if (pendingItemId == -2) {
		    GameScreen.keyBits &= -262657;
		    pendingItemId = -1;
                }
		shotZone = aimZone;
		if (targetCheck) {
		    // During a hand-off (moveState 11), or while carrying an item, a confirm on a target
		    // puts the party back into moveState 1 and clears stateFlags, with no strike.
		    if (moveState == 11
			|| pendingItemId > -1) {
			setPartyState((byte)1);
			stateFlags = 0;
			break;
		    }
		    pendingTarget = target;
		    // Unless actionCode is 5, the whole party shares the target, and a zero actionCode on
		    // an enemy becomes 2. While retreating, or with the blocked cursor showing, only the
		    // leader takes it.
		    if (5 != actionCode)
                    {
			if (!retreating && cursor.nextState != 1) {
			    if (pendingTarget.kind != 0 && pendingTarget.kind != 1)
				setAllTargets(target);
			    else {
				if (actionCode == 0)
                                {
				    actionCode = 2;
				}
				setAllTargets(target);
			    }
			}
		    }
		} else if (subPhase > 0) {
		    issueCommand(true);
		    subPhase = -1;
		    cursor.setAnim(27);
		} else
		    interactWithTarget();
	    }
	    if (subPhase > 0) {
		cursor.nextState = 27;
		break;
	    }
	    if (!GameScreen.frozen)
		updateCursor(false, 27);
	    break;
	case 1:
	    actionCode = 5;
	    if (!GameScreen.frozen)
		updateCursor(false, 5);
	    // Pressing key 16 again, or any positive Enemy.evil, leaves controlMode 1. A running hold
	    // is dropped and the party returns to moveState 3.
	    if ((!GameScreen.frozen
		 && GameScreen.consumeFlag(16, true))
		|| Enemy.evil > 0)
            {
		controlMode = ((byte)this.params[8]);
		GameScreen.paintStrip(7, 0, 0);
		if (holding) {
		    holding = false;
		    setPartyState((byte)3);
		    indicator.flags &= -513;
		}
		break;
	    }
	    // Kind 1 enemies cannot be marked in this mode.
	    if (target != null && target.kind == 1)
		targetCheck = false;
	    if (targetCheck)
            {
		// The cursor shows 1 for enemies with flag 0x80000 and for non-enemy targets, and 9 for
		// other enemies.
		if (((target.flags & 524288) != 0
		     || (target.kind != 0 && target.kind != 1)))
                {
		    cursor.nextState = 1;
		} else {
                    cursor.nextState = 9;
		}
		// A confirm on a valid target starts a held approach if tryMoveTo accepts it, setting
		// stateFlags to 1 and holding.
		if (GameScreen.consumeFlag(262656, true)
		    && tryMoveTo(target.posX, target.posY)) {
		    stateFlags = 1;
		    holding = true;
		}
	    } else if (GameScreen.consumeFlag(262656, true))
		interactWithTarget();
	    // The indicator rides 12 above a live enemy being approached. When that enemy dies, or the
	    // held target is not an enemy, holding ends and the indicator hides.
	    if (holding) {
		if (grabbedTarget != null
		    && grabbedTarget.health > 0
		    && (grabbedTarget.kind == 0
			|| grabbedTarget.kind == 1)) {
		    indicator.posX = grabbedTarget.posX;
		    indicator.posY = (short)(grabbedTarget.posY - 12);
		    indicator.flags |= 512;
		    break;
		}
		holding = false;
		indicator.flags &= -513;
	    }
	    break;
	case 2:
	    cursor.nextState = 13;
	    GameScreen.counters[6] = 1;
	    // Leaving controlMode 2 recentres on the leader. cameraX is then clamped to 0..maxCameraX
	    // and cameraY to 0..maxCameraY.
	    if (GameScreen.consumeFlag(16384, true) && !GameScreen.sniperMode) {
		controlMode = ((byte)this.params[8]);
		cursor.posX = leader.posX;
		cursor.posY = leader.posY;
		GameScreen.beginMoveTo(cursor.posX, cursor.posY, 1);
		GameScreen.updatePathMovement();
		if (GameScreen.cameraX < 0)
		    GameScreen.cameraX = 0;
		else if (GameScreen.cameraX > GameScreen.maxCameraX)
		    GameScreen.cameraX = GameScreen.maxCameraX;
		if (GameScreen.cameraY < 0)
		    GameScreen.cameraY = 0;
		else if (GameScreen.cameraY > GameScreen.maxCameraY)
		    GameScreen.cameraY = GameScreen.maxCameraY;
		GameScreen.needsRedraw = true;
		GameScreen.counters[6] = 0;
	    } else if (GameScreen.sniperMode) {
		// A sniper shot needs recoil idle (-1) and the view not held. It sets leader.pendingTarget
		// to leader, which interact reads as a strike at the cursor, starts the recoil, and sets
		// steadyAim to -30 for the kick. A confirm during recoil sets popupKind 1.
		if (GameScreen.consumeFlag(262656, true)) {
		    if (GameScreen.recoilTick == -1 && !GameScreen.viewHeld)
                    {
			GameScreen.playAudio(5);
			leader.pendingTarget = leader;
			GameScreen.recoilTick = 1;
			GameScreen.steadyAim = -30;
		    } else if (GameScreen.recoilTick > 0)
                    {
			GameScreen.popupKind = 1;
		    }
		}
		if (GameScreen.viewHeld)
		    GameScreen.steadyAim = -1;
	    } else if (targetCheck
		       && GameScreen.consumeFlag(262656, true))
		leader.pendingTarget = target;
	    break;
	default:
	    break;
	}
	cursor.switchAnim(cursor.nextState, true);
	// controlMode 2 moves the camera straight to the cursor.
	if (controlMode == 2)
        {
	    GameScreen.beginMoveTo(cursor.posX, cursor.posY, 1);
	    return;
        }
	// Otherwise the camera aims at the midpoint of the leader and the cursor, or the pan point, at
	// most maxStep - 10 across. With the leader at x 100, the cursor at x 300 and maxStep 60, the
	// midpoint 200 is cut to 150.
	int maxLead = Viewport.maxStep - 10;
	if (panDirection > -1) {
	    x = leader.posX + panX >> 1;
	    y = leader.posY + panY >> 1;
        } else {
	    x = leader.posX + cursor.posX >> 1;
	    y = leader.posY + cursor.posY >> 1;
	}
	if (Math.abs(x - leader.posX) > maxLead)
	    x = leader.posX + (x > leader.posX ? maxLead : -maxLead);
	// Caps the target at edgeMargin - 32 below the leader. It is pushed further down by however
	// far the leader is past viewBox[3].
	if (leader.posY > y - Viewport.edgeMargin + 32) {
	    if (leader.posY > GameScreen.viewBox[3])
		y += leader.posY - GameScreen.viewBox[3];
        } else
	    y = leader.posY - 32 + Viewport.edgeMargin;
	// Without a pan the camera follows only when no cameraTarget holds it, such as the projectile
	// set by interact. A pan moves it in mode 3.
	if (panDirection < 0) {
	    if (GameScreen.cameraTarget == null)
            {
		GameScreen.beginMoveTo(x, y, 1);
		return;
	    }
	} else if (panDirection > -1)
        {
	    GameScreen.beginMoveTo(x, y, 3);
	}
    }

    /**
     * Turns a confirm on a non-enemy into an order. A kind 7 target is handled only when
     * chargeTicks is 0 or less. Without flag 16 it just shows a message; with it, the leader is
     * sent to the cursor and grabPending is armed. Any other target goes through tryMoveTo and, if
     * accepted, chooseAction.
     */
    public static final void interactWithTarget()
    {
	if (target != null && target.kind == 7)
        {
	    if (chargeTicks <= 0)
            {
		if ((target.flags & 16) == 0)
                {
		    // params[12] names the message to show. Below 0 the default 70 is used.
		    if (target.params[12] >= 0)
			GameScreen.queueMessage(target.params[12], (byte)0, 0);
		    else
			GameScreen.queueMessage(70, (byte)0, 0);
		    return;
		}
		if (tryMoveTo(cursor.posX, cursor.posY))
		    stateFlags = 1;
		// The confirm bits are cleared so this confirm is not read again.
		GameScreen.keyBits &= -262657;
		// grabPending is armed only while no hold is running (holdTime below 0).
		if (holdTime < 0)
                {
		    grabPending = true;
		}
	    }
	} else if(tryMoveTo(cursor.posX, cursor.posY))
        {
	    chooseAction();
	}
    }

    /**
     * Puts the game into state 1 and picks focusActor's state from the grenade stocks and
     * grabbedTarget's params 14 (side) and 15. The outer choice is whether both stocks are empty,
     * only type 0 remains, only type 1 remains, or both remain. Inside it, a negative params[15]
     * and the side pick the state. For example, both stocks at 0 with params[15] 0 and side 4 give
     * 23. grabbedTarget must not be null.
     */
    public static final void chooseCombatAnimation()
    {
            GameScreen.setGameState((byte)1, -1);
	    GameScreen.counters[12] = 1;
	    short side = grabbedTarget.params[14];
	    short animSet = grabbedTarget.params[15];
	    int stock;
	    if ((stock = grenadeCounts[0] + grenadeCounts[1]) == 0)
            {
		if (animSet < 0)
		    GameScreen.focusActor.nextState = 45;
		else if (side == 4)
		    GameScreen.focusActor.nextState = 23;
		else
		    GameScreen.focusActor.nextState = 24;
	    } else if (stock == grenadeCounts[0])
            {
		if (animSet < 0)
                {
		    if (side == 2)
			GameScreen.focusActor.nextState = 35;
		    else
                        GameScreen.focusActor.nextState = 36;
		} else if (side == 4)
		    GameScreen.focusActor.nextState = 17;
		else if (side == 2)
		    GameScreen.focusActor.nextState = 16;
		else
		    GameScreen.focusActor.nextState = 18;
	    } else if (stock == grenadeCounts[1])
            {
		if (animSet < 0)
                {
		    if (side == 6)
			GameScreen.focusActor.nextState = 40;
		    else
                        GameScreen.focusActor.nextState = 41;
		} else if (side == 4)
		    GameScreen.focusActor.nextState = 17;
		else if (side == 6)
		    GameScreen.focusActor.nextState = 16;
		else
		    GameScreen.focusActor.nextState = 11;
	    } else if (animSet < 0)
            {
		if (side == 2)
                    GameScreen.focusActor.nextState = 29;
		else if (side == 6)
		    GameScreen.focusActor.nextState = 28;
		else
		    GameScreen.focusActor.nextState = 30;
	    } else if (side == 4)
		GameScreen.focusActor.nextState = 1;
	    else if (side == 2)
        	GameScreen.focusActor.nextState = 2;
	    else if (side == 6)
		GameScreen.focusActor.nextState = 0;
	    else
        	GameScreen.focusActor.nextState = 3;
	    GameScreen.focusActor.setAnim(GameScreen.focusActor.nextState);
    }

    /**
     * Sets cursor.nextState from what lies under the cursor: the target's kind, or the tile when
     * there is no target. With moving true it is called for an accepted order and also shows the
     * indicator with the chosen anim. Kind 0 and 1 targets also handle the frozen selection of
     * followSlots.
     */
    public static final void updateCursor(boolean moving, int anim)
    {
	int indicatorAnim = -1;
	if (target == null) {
	    if (GameScreen.frozen)
		cursor.nextState = 15;
	    else {
		// A leader with flag 0x80000 shows the blocked cursor 1 on plain updates and stops there.
		if (!moving && (leader.flags & 524288) != 0) {
		    cursor.nextState = 1;
		    return;
		}
		// An accepted order with no target shows indicator anim 26 and clears lastActor.
		if (moving) {
		    indicatorAnim = 26;
		    lastActor = null;
		} else
		    cursor.nextState = anim;
		byte tile;
		// Tile 16 shows 6. Tiles up to 4 keep the anim, with tile 2 showing 12, but a tile 4 above
		// cursorLimitY is blocked. Any other tile shows 1.
		if ((tile = GameScreen.getTileFlags(cursor.posX, cursor.posY, true, 55)) == 16)
		    cursor.nextState = 6;
		else if (tile <= 4
			 && (tile != 4 || cursor.posY - GameScreen.cameraY + Viewport.top >= GameScreen.cursorLimitY)) {
		    if (tile >= 2 && tile <= 2)
			cursor.nextState = 12;
		} else
		    cursor.nextState = 1;
	    }
	} else {
	    switch (target.kind) {
	    case 0:
	    case 1:
		if (GameScreen.frozen) {
		    cursor.nextState = 14;
		    // While frozen, confirming on an enemy toggles it in followSlots. A new pick fills the
		    // first free slot among the first partySize - 1, giving at most one per follower.
		    if (GameScreen.consumeFlag(262656, true) && partySize > 1) {
			int found = 0;
			for (int i4 = 0; i4 < 3; i4++) {
			    if (followSlots[i4] == target) {
				Enemy.selectionMarker.posX = 0;
				Enemy.selectionMarker.posY = 0;
				followSlots[i4] = null;
				found = 1;
			    }
			}
			if (found == 0) {
			    for (int i4 = 0; i4 < partySize - 1; i4++) {
				if (followSlots[i4] == null) {
				    followSlots[i4] = target;
				    if (Enemy.selectionMarker == null)
					Enemy.selectionMarker = cursor.cloneAt(target.posX, (short)(target.posY - 32), 4, 17);
				    break;
				}
			    }
			}
		    }
		    break;
		}
		// With an action set, the cursor shows that action. In mode 1 (actionCode 5), kind 1
		// enemies show blocked and set counters[19] to 3.
		if (actionCode != 5) {
		    cursor.nextState = actionCode;
		    break;
		}
		if (target.kind == 1) {
		    cursor.nextState = 1;
		    GameScreen.counters[19] = 3;
		    break;
		}
		cursor.nextState = actionCode;
		indicatorAnim = 9;
		break;
	    case 2:
		cursor.nextState = 8;
		break;
	    case 5:
		cursor.nextState = 7;
		break;
	    case 7:
		cursor.nextState = 6;
		break;
	    case 17:
	    case 61:
	    case 72:
	    case 80:
	    case 81:
		// These kinds show 0 when the leader has a clear line to them and 1 when it is blocked.
		// Kind 44 below tests a point 10 to its right.
		if (!GameScreen.traceLine(leader.posX, leader.posY, target.posX, target.posY, 6, 55, Sprite.scratchPair)) {
		    cursor.nextState = 0;
		    break;
		}
		cursor.nextState = 1;
		break;
	    case 19:
		cursor.nextState = 10;
		break;
	    case 20:
		cursor.nextState = 11;
		break;
	    case 44:
		if (!GameScreen.traceLine(leader.posX, leader.posY, target.posX + 10, target.posY, 6, 55, Sprite.scratchPair)) {
		    cursor.nextState = 0;
		    break;
		}
		cursor.nextState = 1;
		break;
	    case 57:
		cursor.nextState = 1;
		break;
	    case 58:
		// Kind 58 with flag 16 and a stage other than 1 shows 8 only in anims 16, 10 and 11. In
		// other anims it keeps the previous cursor state.
		if ((target.flags & 16) != 0 && target.stage != 1) {
		    if (target.anim != 16 && target.anim != 10 && target.anim != 11)
			break;
		    cursor.nextState = 8;
		    break;
		}
		cursor.nextState = 1;
		break;
	    case 60:
		cursor.nextState = 6;
		break;
	    default:
		cursor.nextState = anim;
		break;
	    }
	}
	// Frozen play shows 15 on anything but an enemy.
	if (GameScreen.frozen && target != null && target.kind != 0 && target.kind != 1)
	    cursor.nextState = 15;
	// Only a moving order shows the indicator, using the indicatorAnim chosen above. Otherwise the indicator
	// is hidden by clearing bit 512.
	if (moving && !GameScreen.frozen) {
	    if (indicatorAnim >= 0) {
		indicator.posX = cursor.posX;
		indicator.posY = cursor.posY;
		indicator.nextState = indicatorAnim;
		indicator.setAnim(indicatorAnim);
		indicator.flags |= 512;
		return;
	    }
	    indicator.flags &= -513;
	}
    }

    /**
     * Sets targetPos 12 along dir from the anchor. An unreachable anchor is replaced by the
     * leader's position. An unreachable point tries the opposite direction (dir + 4, masked to
     * 0..7) and then the hero's own position. Region cells are found with the leader's cached
     * cells.
     */
    public final void moveInDirection(int anchorX, int anchorY, byte dir)
    {
	if (GameScreen.findStepDirection(this, anchorX, anchorY, targetTile) < 0) {
	    anchorX = leader.posX;
	    anchorY = leader.posY;
        }
	int x = anchorX + 12 * Sprite.dirX[dir];
	int y = anchorY + 12 * Sprite.dirY[dir];
	if (GameScreen.findStepDirection(this, x, y, targetTile) < 0) {
	    x
		= anchorX + 12 * Sprite.dirX[dir + 4 & 7];
	    y
		= anchorY + 12 * Sprite.dirY[dir + 4 & 7];
	    if (GameScreen.findStepDirection(this, x, y, targetTile) < 0)
            {
		x = posX;
		y = posY;
	    }
        }
	this.targetPos[0] = (short)x;
	this.targetPos[1] = (short)y;
        final byte[] bs = GameScreen.findRegions(x, y, leader.cachedCells);
	this.targetTile[0] = bs[0];
	this.targetTile[1] = bs[1];
    }

    /**
     * Works like moveInDirection with no offset: an unreachable point keeps the hero where it is.
     */
    public final void moveTo(int x, int y)
    {
	if (GameScreen.findStepDirection(this, x, y, targetTile) < 0) {
	    x = this.posX;
	    y = this.posY;
	}
	this.targetPos[0] = (short)x;
	this.targetPos[1] = (short)y;
        final byte[] bs = GameScreen.findRegions(x, y, leader.cachedCells);
	this.targetTile[0] = bs[0];
	this.targetTile[1] = bs[1];
    }

    /**
     * Sends the followers back to the leader and puts the leader into moveState 3. The walk stops
     * at the first follower that has its own route, so that follower and all behind it keep their
     * destinations.
     */
    public static final void regroupFollowers()
    {
	// The point 12 behind the leader's facing anchors the spread in the open case.
	short behindX = (short)(leader.posX - 12 * Sprite.dirX[leader.direction]);
	short behindY = (short)(leader.posY - 12 * Sprite.dirY[leader.direction]);
	byte leaderTile = GameScreen.getTileFlags(leader.posX, leader.posY, true, 63);
	for (Hero follower = leader.next;
	    follower != null && !follower.hasRoute;
	    follower = follower.next)
        {
	    // On tile types 2 and 3, each follower takes the first neighbouring spot 12 away that is
	    // also type 2 or 3, checking left, right, up, then down. All followers get the same spot,
	    // and one with no such spot is left unchanged.
	    if (leaderTile > 1 && leaderTile < 4)
            {
		short leaderX = leader.posX;
		short leaderY = leader.posY;
		byte tileLeft;
		byte tileRight;
		byte tileUp;
		byte tileDown;
		if ((tileLeft = GameScreen.getTileFlags(leaderX - 12, leaderY, true, 63)) > 1
		    && tileLeft < 4) {
		    follower.moveTo(leaderX - 12, leaderY);
		    follower.moveState = 2;
		} else if ((tileRight = GameScreen.getTileFlags(leaderX + 12, leaderY, true, 63)) > 1
			   && tileRight < 4) {
		    follower.moveTo(leaderX + 12, leaderY);
		    follower.moveState = 2;
		} else if ((tileUp = GameScreen.getTileFlags(leaderX, leaderY - 12, true, 63)) > 1
			   && tileUp < 4) {
		    follower.moveTo(leaderX, leaderY - 12);
		    follower.moveState = 2;
		} else if ((tileDown = GameScreen.getTileFlags(leaderX, leaderY + 12, true, 63)) > 1
			   && tileDown < 4) {
		    follower.moveTo(leaderX, leaderY + 12);
		    follower.moveState = 2;
		}
	    } else {
		// slotOffsets is indexed by party size, then by position. So partySize must stay
		// within 0..4 and chainIndex must stay below it.
		byte dir = Sprite.wrapDirection(facing, slotOffsets[partySize][follower.chainIndex]);
		follower.moveInDirection(behindX, behindY, dir);
		follower.moveState = 2;
	    }
        }
	leader.moveState = 3;
	indicator.flags &= -513;
    }

    /**
     * Throws a type 0 or 1 projectile toward aimX, aimY when stock allows, and returns the new
     * sprite or null. With queryInput false, the checks on the line, mode, frozen state and cursor
     * are skipped, as for the throws interact starts from stateFlags.
     */
    public final Sprite spawnProjectile(int angle, short aimX, short aimY, byte type, boolean queryInput)
    {
	int stockLeft = -1;
        // A shot is refused with sound 45 in any of these cases: the line is blocked and the
        // target is not an enemy, controlMode is 2, the game is frozen, or the cursor is the blocked
        // one.
        boolean bBlocked = GameScreen.traceLine(posX, posY, cursor.posX, cursor.posY, 6, 55, Sprite.scratchPair);
        boolean targetIsEnemy = target != null && (target.kind == 0 || target.kind == 1);
	if(queryInput && (bBlocked && !targetIsEnemy ||
           2 == controlMode || GameScreen.frozen || cursor.nextState == 1))
	    GameScreen.queueMessage(45, (byte)0, 0);
	else
        {
            int k = type - 0;
            // Types 0 and 1 draw from grenadeCounts. With game flag 2 set, the shot shows stockLeft 9
            // and costs nothing. For example, grenadeCounts[1] of 3 gives stockLeft 2 and leaves 2.
            if(k < 2 && grenadeCounts[0 + k] > 0)
            {
                if (GameScreen.isFlagSet(2))
                    stockLeft = 9;
                else
                    stockLeft = --grenadeCounts[0 + k];
            }
            if (stockLeft >= 0)
            {
		GameScreen.paintStrip(2, type, stockLeft);
		// When the line to the cursor is blocked but an enemy is targeted, the throw aims at that
		// enemy instead.
		if (targetIsEnemy && bBlocked)
                {
		    aimX = target.posX;
		    aimY = target.posY;
                }
                // prevState 35 makes think play the throw pose turned to aimAngle.
                this.prevState = 35;
		this.aimAngle = angle;
		// The last argument tells whether hitTest finds the aim point, shifted 12 down, within 10
		// of this hero.
		if (this.hitTest(aimX, aimY + 12, 10))
                    return super.spawnProjectile(angle, aimX, aimY, this.spriteId, type, true);
                else
                    return super.spawnProjectile(angle, aimX, aimY, this.spriteId, type, false);
            }
	}
	return null;
    }

    /**
     * Gives every party member the same pendingTarget. null clears them all.
     */
    public static final void setAllTargets(Sprite newTarget)
    {
	for (Hero member = leader;
	    member != null; member = member.next)
        {
            member.pendingTarget = newTarget;
	}
    }

    /**
     * Per-update step for one hero. A pending one-shot state in prevState is applied first and
     * ends the step. Otherwise both sprites advance, action states run to their end, and the
     * leader or follower logic returns a step direction. The rest of the method turns that
     * direction into velocity, cover and animation states for the hero and its body.
     */
    public final void think()
    {
	if (GameScreen.sniperMode) {
	    controlMode = 2;
	    grabPending = false;
	    actionCode = 0;
	}
	// prevState is a one-shot request, for example 25 for a hit, 20 or 30 for an attack, 35 for a
	// throw and 567 for dying. It replaces nextState, and this step returns without moving.
	if (this.prevState != -1 && this.nextState != this.prevState) {
	    this.nextState = (this.prevState);
	    this.changeState(this.nextState, this.direction);
	    if (this.nextState == 25) {
		this.bodySprite.nextState = 76;
		this.bodySprite.direction = this.direction;
		this.bodySprite.changeState(this.bodySprite.nextState, this.bodySprite.direction);
		return;
	    }
            if (this.nextState == 20
                || this.nextState == 30)
            {
                this.bodySprite.nextState = 71;
		this.bodySprite.direction = this.direction;
		this.bodySprite.changeState(this.bodySprite.nextState, this.bodySprite.direction);
		return;
	    }
	    // Other requests advance the body frame, and the throw turns both sprites to aimAngle.
	    if (this.nextState == 35) {
		this.changeState(this.nextState, this.aimAngle);
		this.bodySprite.changeState(this.bodySprite.nextState, this.aimAngle);
            } else
		this.bodySprite.advanceFrame();
	    return;
	}
	this.advanceFrame();
	this.bodySprite.advanceFrame();
	// A request is cleared only on the step after it was applied, so it shows for at least one
	// full step.
	this.prevState = -1;
	// States 20 through 567 play to their end before anything else runs. A dying hero is kept out
	// of walls meanwhile.
	if (!GameScreen.sniperMode
	    && this.nextState >= 20
	    && this.nextState <= 567) {
	    if (!this.animFinished) {
		if (this.nextState == 567) {
	     	    this.pushOutOfWalls();
		    this.bodySprite.posX = this.posX;
		    this.bodySprite.posY = this.posY;
		}
		return;
	    }
	    // A finished death becomes the lying state 569, gets flag 16777216, leaves the base party
	    // list and stops being recruitable.
	    if (this.nextState == 567) {
		this.nextState = 569;
		this.changeState(this.nextState, this.direction);
		this.flags |= 16777216;
		super.delist();
		if (GameScreen.recruitableHero == this)
		    GameScreen.recruitableHero = null;
		return;
	    }
        }
        // When a recruitable hero's animation ends, it asks for cover pose 45. It fires at
        // pendingTarget only when random.nextInt() % 10 is 9; the remainder ranges from -9 to 9,
        // so that is about one time in twenty.
        if (GameScreen.recruitableHero == this && this.animFinished)
        {
            this.prevState = 45;
            this.bodySprite.nextState = 91;
            this.bodySprite.changeState(this.bodySprite.nextState, this.bodySprite.direction);
            if (GameScreen.random.nextInt() % 10 > 8)
                this.attackTarget(this.pendingTarget, 2);
            return;
        }
	boolean isLeader = (chainIndex == 0);
	// On even frames the leader, and followers unless retreating, turn toward the cursor or the
	// held target when they have no route of their own.
	if ((isLeader || !retreating)
	    && 0 == (GameScreen.frameCounter & 1)) {
	    if (!hasRoute)
		this.direction
		    = GameScreen.directionIndex(8, ((holding && grabbedTarget != null) ? grabbedTarget.posX : cursor.posX) - this.posX, ((holding && grabbedTarget != null) ? grabbedTarget.posY : cursor.posY) - this.posY);
	    // A follower standing without the engage bit during a regroup re-checks for enemies with
	    // dnaSequence 1 or 2. Finding one locks the formation and keeps regrouping on; otherwise
	    // regrouping ends.
	    if (regrouping
		&& 0 == (stateFlags & 512)
		&& this != leader && moveState == 3) {
		regrouping = false;
		int i1 = GameScreen.activeSprites.size();
		for (int i2 = 0; i2 < i1; i2++) {
		    Sprite other;
		    if ((other
			 = (Sprite)GameScreen.activeSprites.elementAt(i2)) != null
			&& other.kind == 0
			&& (((Enemy)other).dnaSequence == 1
			    || ((Enemy)other).dnaSequence == 2)) {
			stateFlags |= 512;
			formationLocked = true;
			regrouping = true;
			break;
		    }
		}
	    }
	}
        int stepDir;
	if (isLeader)
	    stepDir = interact();
	else
	    stepDir = updateFollowing();
	// Walking into a line ends on arrival within 4 or when the point is unreachable. The hero then
	// holds the line (5), controlMode returns to 0 and the retreat ends.
	if (4 == (this.moveState)) {
	    if (hitTest(targetPos[0], targetPos[1],
			 4) || (stepDir = GameScreen.findStepDirection(this, targetPos[0], targetPos[1], targetTile)) < 0) {
		this.moveState = 5;
		controlMode = 0;
		GameScreen.counters[6] = 0;
		retreating = false;
		this.bodySprite.direction = this.facing;
	    }
	} else if (5 == (this.moveState)) {
	    if (-1 == this.prevState) {
		this.inCover = true;
		this.nextState = 45;
		this.bodySprite.nextState = 91;
	    } else {
		this.inCover = false;
		this.bodySprite.nextState = 61;
	    }
	} else if (9 == (this.moveState))
        {
	    // State 9 runs the rappelStep sequence. A new run starts only while rappelStep is
	    // negative: every 30 frames for followers in sniper play, or on key 4098 otherwise.
	    if (GameScreen.sniperMode && this != leader && GameScreen.frameCounter % 30 == 0)
            {
		if (rappelStep >= 0)
		    return;
		rappelStep = 0;
	    } else if (!GameScreen.sniperMode
		       && GameScreen.consumeFlag(4098, true))
            {
		GameScreen.playAudio(3);
		if (rappelStep >= 0)
		    return;
		rappelStep = 0;
		phase++;
	    }
	    if (rappelStep >= 0)
            {
		rappelStep++;
		advanceParty();
            }
	    return;
	}
	// Velocity is recomputed from scratch each step.
	velX = velY = 0;
	// No step is taken without a direction, with flag 0x80000 set, or in controlMode 2.
	if (stepDir >= 0
	    && 0 == (this.flags & 524288)
            && controlMode != 2)
        {
	    this.backDirection = (stepDir + 4) % 8;
	    this.bodySprite.direction = (byte)stepDir;
	    boolean reversing = false;
	    int turn;
	    // turn is the distance between facing and step direction. A distance of 3 to 5 means
	    // walking backwards, so direction 0 with step 4 uses body 81 instead of 66.
	    if (this.direction > stepDir)
		turn = this.direction - stepDir;
	    else
		turn = stepDir - this.direction;
	    if (turn > 2 && turn < 6)
		reversing = true;
	    if (!retreating
		&& (Hero.controlMode != 6))
            {
		// Outside a retreat or controlMode 6, the walk state is 10 on water tiles and 5 elsewhere.
		if (GameScreen.getTileFlags(this.posX, this.posY, true, 63) == 4)
                {
		    this.nextState = 10;
		    if (this.waterActor != null)
			this.waterActor.changeState(1, this.direction);
                } else
                {
		    this.nextState = 5;
		    this.bodySprite.nextState = (reversing ? 81 : 66);
		}
	    }
	    // A retreat halves speed. A retreating hero more than 50 from the leader drops its target,
	    // runs at full speed and repaths on its next retreat tick.
	    int speedShift = (retreating ? 1 : 0);
	    if (retreating
		&& GameScreen.approxDistance(leader.posX - this.posX, leader.posY - this.posY) > 50)
	    {
                this.pendingTarget = null;
		speedShift = 0;
		this.repathTimer = 20;
	    }
	    // Even directions step 5 and odd ones 4, each shifted right by speedShift.
	    int stepLength = (stepDir & 1) == 0 ? 5 : 4;
	    this.velX = (byte)(Sprite.dirX[stepDir] * stepLength >> speedShift);
	    this.velY = (byte)(Sprite.dirY[stepDir] * stepLength >> speedShift);
	    // A hero carrying an item while waiting to release it stands still.
	    if (Hero.pendingItemId >  -1
		&& Hero.wantsRelease)
            {
		this.velX = this.velY = 0;
            }
	    if (!this.move(false, true)) {
		velY = 0;
		velX = 0;
	    }
	    this.bodySprite.posX = this.posX;
	    this.bodySprite.posY = this.posY;
        }
	byte tile;
	// Standing still: tiles 2 and 3 give the cover pose in moveState 3, and water gives state 15
	// with cover. Elsewhere cover ends unless the hero is in a line. Without cover the hero idles
	// in state 0 with body 61.
	if (velX == 0 && velY == 0) {
	    this.bodySprite.direction = (byte)this.direction;
	    if ((tile = GameScreen.getTileFlags(this.posX, this.posY, true, 63)) > 1 && tile < 4) {
		if (this.moveState == 3 && -1 == this.prevState)
		{
		    this.inCover = true;
		    this.nextState = 45;
		    this.bodySprite.nextState = 91;
		}
	    } else if (tile == 4) {
		this.inCover = true;
		this.nextState = 15;
		if (this.waterActor != null)
		    this.waterActor.changeState(6, this.direction);
	    } else if (this.moveState != 4 && this.moveState != 5)
		this.inCover = false;
	    if (!this.inCover) {
		this.bodySprite.nextState = 61;
		this.nextState = 0;
	    }
	    this.backDirection = -1;
	}
	// A holding leader faces grabbedTarget in state 40.
	if (this.holding && isLeader) {
	    this.direction = GameScreen.directionIndex(8, grabbedTarget.posX - this.posX, grabbedTarget.posY - this.posY);
	    this.anim = -1;
	    this.changeState(40, this.direction);
        } else
	    this.changeState(this.nextState, this.direction);
	this.bodySprite.changeState(this.bodySprite.nextState, this.bodySprite.direction);
    }

    /**
     * While frozen, counters[19] becomes 2 when the cursor is over a picked enemy and 1 on any
     * other enemy cursor. It becomes 0 on the frozen non-enemy cursor 15.
     */
    public static final void updateHud() {
	if (GameScreen.frozen) {
	    if (cursor.nextState == 14) {
		for (int i1 = 0; i1 < 3; i1++) {
		    if (followSlots[i1] == null)
			GameScreen.counters[19] = 1;
		    else if ((GameScreen.pointInBox(followSlots[i1].getBounds(),
					  cursor.posX, cursor.posY)))
		    {
			GameScreen.counters[19] = 2;
			break;
		    }
		    else
			GameScreen.counters[19] = 1;
		}
	    } else if (cursor.nextState == 15)
		GameScreen.counters[19] = 0;
	}
    }

    /**
     * Leader logic for one step. It reads the controls, resolves the sniper strike, strikes
     * pendingTarget, handles the throw keys and subPhase, then acts on stateFlags by moveState. It
     * returns the direction to step, or -1 to stand.
     */
    public final int interact()
    {
	int stepDir = -1;
	if (controlsActive)
	    handleControls();
	if (GameScreen.sniperMode) {
	    // In sniper play, pendingTarget == leader marks a strike at the cursor. A kind-64
	    // sprite under the cursor absorbs the strike entirely.
	    if (pendingTarget == leader
		&& !GameScreen.viewHeld) {
		// Scans every sprite. A kind 64 sprite under the cursor takes the shot with no effect.
		Sprite actor = null;
		int spriteCount = GameScreen.sprites.length;
		boolean absorbed = false;
		for (int i4 = 0; i4 < spriteCount; i4++) {
		    actor = GameScreen.sprites[i4];
		    if (actor.kind == 64
			&& GameScreen.pointInBox(actor.getBounds(),
					   cursor.posX, cursor.posY)) {
			absorbed = true;
			break;
		    }
		}
		if (!absorbed) {
		    int hits = 0;
		    for (int i4 = 0; i4 < spriteCount; i4++) {
			short[] box;
			// Listed sprites of kinds 45, 46, 47 and 2, other than the leader, are hit when the
			// cursor falls in their bounds.
			if ((actor = GameScreen.sprites[i4]).kind == 46
			     || actor.kind == 47
			     || actor.kind == 45
			     || actor.kind == 2) {
			    if ((actor.flags & 8) != 0
				&& actor != leader) {
				box = actor.getBounds();
				if ((GameScreen.pointInBox(box,
						     cursor.posX,
						     cursor.posY)))
                                {
				    // In anim 16, kinds 46 and 47 have a small box from x to x + 5 and from y - 45
				    // to y - 39. A cursor inside it hits only kind 46; outside it, either kind is
				    // hit.
				    if ((actor.kind == 46
					 && actor.anim == 16) || (actor.kind == 47
					 && actor.anim == 16))
				    {
					short[] headBox;
					(headBox
					 = (new short[4]))[0]
					    = (actor.posX);
					(headBox)[1]
					    = ((short)(actor.posY - 45));
					(headBox)[2]
					    = ((short)(actor.posX + 5));
					(headBox)[3]
					    = ((short)(actor.posY - 39));
					if ((GameScreen.pointInBox(headBox,
							     cursor.posX,
							     cursor.posY)))
					{
					    if (actor.kind == 46) {
                                                attackTarget(actor, actionCode);
						GameScreen.addEffectSlot(0, cursor.posX, cursor.posY, 0);
					    }
					} else {
					    attackTarget(actor, actionCode);
					    GameScreen.addEffectSlot(0, cursor.posX, cursor.posY, 0);
					}
				    } else {
					// In other anims a kind 46 records the cursor offset and counts a hit,
					// creating the bubble once.
					if (actor.kind == 46)
                                        {
					    if (actor.kind == 46
						&& GameScreen.bubbleSprite == null)
                                            {
						// Flags 0: with flag 8 the bubble, a copy of this hostile, would be
						// listed as a live hostile and hold back the waves.
						GameScreen.bubbleSprite
						    = actor.cloneAt(actor.posX, actor.posY, 0, 0);
						GameScreen.bubbleSprite
						    .setId = 27;
					    }
					    // hitOffsetX and hitOffsetY hold the cursor position relative to the
					    // sprite, shifted by 8 and 43. On anim 24, a hitOffsetY below 25 is not
					    // counted.
					    GameScreen.hitOffsetX = ((short)(cursor.posX
							   - actor.posX + 8));
					    GameScreen.hitOffsetY
						= ((short)(cursor.posY - actor.posY + 43));
					    if (GameScreen.hitOffsetY < 25
						&& actor.anim == 24)
						continue;
					    hits++;
					    GameScreen.hitCount++;
					}
					attackTarget(actor, actionCode);
					if (actor.kind == 46 || actor.kind == 47)
					    GameScreen.addEffectSlot(0, cursor.posX, cursor.posY, 0);
				    }
				} else if (actor.kind == 46
					   && cursor.posY >= box[3] - 85
					   && cursor.posY <= box[3]) {
				    if (actor.nextState != 4) {
					actor.savedAnim = actor.anim;
					actor.prevState = actor.nextState;
					actor.nextState = 7;
				    }
				    actor.engaged = true;
				}
			    }
			}
		    }
		    if (hits > 0)
			GameScreen.shotHitCount = hits;
		}
		lastLeader = leader;
		// setAlert receives the last sprite the scan visited.
		if (GameScreen.shotHitCount > 0
		    || GameScreen.hitCount > 0) {
		    GameScreen.setAlert(actor, true);
                }
            }
	    pendingTarget = null;
	} else if (strikeWaitTicks > -1)
        {
	    // strikeWaitTicks counts up after a strike and returns to -1 after 8 frames. tryMoveTo refuses
	    // orders until then.
	    strikeWaitTicks++;
	    if (strikeWaitTicks > 7)
		strikeWaitTicks = -1;
        }
	// A target is struck unless the cursor is blocked or the game is frozen; otherwise message 45
	// refuses it. The strike starts strikeWaitTicks and sets chargeTicks to 5. An engage order
	// (512) keeps stateFlags; without one they are cleared. A walking leader stops either way.
	if (pendingTarget != null) {
	    if (cursor.nextState != 1
		&& !GameScreen.frozen) {
		this.attackTarget(pendingTarget,
			     this.actionCode);
		strikeWaitTicks = 0;
		if (moveState == 1)
		    moveState = 3;
		if ((stateFlags & 512) != 0)
                {
		    indicator.flags &= -513;
		    chargeTicks = 5;
		    grabbedTarget = null;
		} else {
		    if (moveState == 1)
			setPartyState((byte)3);
		    indicator.flags &= -513;
		    chargeTicks = 5;
		    stateFlags = 0;
		    grabbedTarget = null;
		}
	    } else
		GameScreen.queueMessage(45, (byte)0, 0);
        } else if (chargeTicks > 0)
	    chargeTicks--;
	if (GameScreen.sniperMode)
            return -1;
	// Keys 8192 and 2048 throw type 0 and type 1 at the cursor, cancelling the current order.
	if (GameScreen.consumeFlag(8192, true)) {
	    this.spawnProjectile(this.direction, cursor.posX, cursor.posY, (byte)0, true);
	    stateFlags = 0;
	    grabbedTarget = null;
        } else if(GameScreen.consumeFlag(2048, true))
        {
	    spawnProjectile(this.direction, cursor.posX, cursor.posY, (byte)1, true);
	    stateFlags = 0;
	    grabbedTarget = null;
	}
	// subPhase drops by one every 15 frames. At 0 the cursor resets and the special ends.
	if (subPhase > 0
	    && GameScreen.frameCounter > 0
	    && GameScreen.frameCounter % 15 == 0) {
	    subPhase--;
	    if (subPhase <= 0) {
		updateCursor(false, 27);
		GameScreen.deactivateSpecial();
	    }
	}
	// In moveState 3 (arrived), the first stateFlags bit found in this order is acted on: 64, 12,
	// 256, 8192, 1, 16384.
	switch (moveState) {
	case 3:
	    // A pendingItemId of -2 replays a confirm on the next handleControls call when there is a
	    // target.
	    if (pendingItemId == -2) {
		if (target != null)
		    GameScreen.keyBits |= 262656;
		else
		    pendingItemId = -1;
	    }
	    if (stateFlags != 0)
            {
		if ((stateFlags & 64) != 0) {
		    // The first pass starts the hold. Kind 5 lasts 40 frames and gives its linked sprite
		    // flag 16. Kinds 7 and 58 at stage 0 last 20, and other stage 0 targets last 10. The
		    // target joins corpses unless it is kind 7 or 60.
		    if (holdTime < 0
			&& grabbedTarget.kind != 20
			&& grabbedTarget.kind != 19)
                    {
			if(grabbedTarget.kind == 5) {
			    holdTime = maxHoldTime = 40;
                            if(grabbedTarget.params[12] >= 0)
				GameScreen.sprites[grabbedTarget.params[12]].flags
				    |= 16;
			} else if (grabbedTarget.stage == 0) {
			    if (grabbedTarget.kind == 7
				|| grabbedTarget.kind == 58) {
				holdTime = maxHoldTime = 20;
			    } else
				holdTime = maxHoldTime = 10;
			}
			if (grabbedTarget.kind != 7
			    && grabbedTarget.kind != 60)
			    Sprite.corpses.addElement
				(grabbedTarget);
		    } else if (--holdTime < 0)
                    {
			stateFlags &= -65;
			grabbedTarget.die(true);
			int noneChosen = 1;
			for (int i3 = 0; i3 < 3; i3++) {
			    if (followSlots[i3] != null)
				noneChosen = 0;
			}
			// Ending a kind 7 grab with no followSlots picked also clears bit 8192 and ends the
			// special.
			if (grabbedTarget.kind == 7
			    && noneChosen != 0) {
			    stateFlags &= -8193;
			    GameScreen.deactivateSpecial();
			}
			grabbedTarget = null;
			GameScreen.counters[10] = 0;
		    } else
			GameScreen.counters[10] = holdTime;
		} else if ((stateFlags & 12) != 0) {
		    // The throw lands 60 ahead of the arrival point along facing. It goes 32 higher when
		    // that point lies in direction 0 from the hero. A blocked line ends the throw at the
		    // point scratchPair reports.
		    short throwX = (short)(targetPos[0]
				   + 60 * Sprite.dirX[facing]);
		    short throwY = (short)(targetPos[1]
				   + 60 * Sprite.dirY[facing]);
		    byte throwDir;
		    if ((throwDir = GameScreen.directionIndex(8, throwX - this.posX, throwY - this.posY)) == 0)
			throwY = (short)(throwY - 32);
		    if (GameScreen.traceLine(targetPos[0], targetPos[1],
				 throwX, throwY, 6, 255, Sprite.scratchPair)) {
			throwX = (short)Sprite.scratchPair[0];
			throwY = (short)Sprite.scratchPair[1];
		    }
		    // The type is (stateFlags & 12) >> 3, so bit 8 throws type 1 and bit 4 alone throws
		    // type 0. The camera follows the projectile.
		    GameScreen.cameraTarget = spawnProjectile(throwDir, throwX, throwY, (byte)(0 + (stateFlags & 12) >> 3), false);
		    stateFlags &= -13;
		    setPartyState((byte)3);
		    // If bit 1 is still set, a repeat move waits 15 frames.
		    if ((stateFlags & 1) != 0)
			holdTime = 15;
		    // The cursor jumps to the landing point.
		    cursor.posX = throwX;
		    cursor.posY = throwY;
		} else if ((stateFlags & 256) != 0) {
		    stateFlags &= -257;
		    // During a regroup only the leader stops; otherwise every follower is sent back.
		    if (regrouping)
                        leader.moveState = 3;
		    else
                        regroupFollowers();
		} else if ((stateFlags & 8192) != 0) {
		    issueCommand(false);
		    stateFlags &= -8193;
		    // frameCounter moves up to the next multiple of 10, so 23 becomes 30 and 30 becomes
		    // 40.
		    GameScreen.frameCounter
			+= 10 - GameScreen.frameCounter % 10;
		} else if ((stateFlags & 1) != 0
			   && --holdTime < 0) {
		    if(tryMoveTo(cursor.posX, cursor.posY))
                    {
			stateFlags = 1;
			queuedMove = true;
                    }
		} else if ((stateFlags & 16384) != 0) {
		    Hero member;
		    for (member = leader;
			 member != null;
			 member = member.next)
			member.moveState = 11;
                }
            }
	    break;
	case 6:
	    moveState = 3;
	    break;
	// moveState 1 is an order in progress. In frozen play only a kind 7 grab keeps it moving.
	case 1:
	    if (GameScreen.frozen && (grabbedTarget == null
			   || grabbedTarget.kind != 7))
		break;
	    if ((stateFlags & 8192) != 0) {
		issueCommand(false);
		stateFlags &= -8193;
		GameScreen.frameCounter
		    += 10 - GameScreen.frameCounter % 10;
	    } else if (holding) {
		// A held approach walks to within 16 of grabbedTarget, then deals the power 5 close strike
		// and regroups.
		if (grabbedTarget != null
		    && !hitTest(grabbedTarget.posX,
					 grabbedTarget.posY, 16))
		{
		    stepDir = GameScreen.findStepDirection(this, grabbedTarget.posX, grabbedTarget.posY, grabbedTarget.cachedCells);
		} else
                {
		    stateFlags &= -2;
		    regroupFollowers();
		    indicator.flags &= -513;
		    this.attackTarget(grabbedTarget, 5);
		    holding = false;
		}
	    } else if (hitTest(targetPos[0], targetPos[1], 8)) {
		// Bit 1024 forms a line along grabbedTarget's edge. Each member gets the lineParams start
		// minus chainIndex steps, and the party moves in state 4. When the edge is too short, the
		// party just regroups.
		if ((stateFlags & 1024) != 0) {
		    if (canFormLine(grabbedTarget, facing)) {
			Hero member;
			for (member = leader; member != null; member = member.next) {
			    member.targetPos[0]
				= ((short)(lineParams[0] - member.chainIndex * lineParams[2]));
			    member.targetPos[1]
				= ((short)(lineParams[1] - member.chainIndex * lineParams[3]));
			    byte[] cells = GameScreen.findRegions(member.targetPos[0],
                                    member.targetPos[1], leader.cachedCells);
			    member.targetTile[0] = cells[0];
			    member.targetTile[1] = cells[1];
                        }
			// lastDirection is the side that isFacing treats as covered.
			lastDirection = facing;
			stateFlags &= -1025;
			setPartyState((byte)4);
		    } else {
			stateFlags &= -1026;
			regroupFollowers();
		    }
		} else
                {
		    stateFlags &= -2;
		    regroupFollowers();
                    // A queued repeat move ends in an engage order.
                    if(queuedMove)
                    {
                        stateFlags = 512;
                        queuedMove = false;
                    }
		}
	    } else if ((stepDir = GameScreen.findStepDirection(this, targetPos[0], targetPos[1], targetTile)) < 0) {
		stateFlags = 0;
		regroupFollowers();
	    }
	    break;
        default:
	    break;
	}
	return stepDir;
    }

    /**
     * Follower logic for one step. Sniper play parks the party and runs the level-end check.
     * Otherwise the follower strikes or drops pendingTarget, then acts by moveState: following
     * prev, walking to targetPos, standing and engaging, or retreating around the leader. It
     * returns the step direction or -1.
     */
    public final int updateFollowing()
    {
	int stepDir = -1;
	if (GameScreen.sniperMode) {
            GameScreen.partyParked = true;
	    setPartyState((byte)9);
	    // Once anim 3 shows, the level ends and the hero teleports out. A hero at health 1 or less
	    // starts anim 3 and signals the sprite named in params[5] once.
	    if (this.anim == 3) {
		GameScreen.endLevel(this, -1);
		GameScreen.setGameState((byte)5, 0);
		this.health = 0;
		GameScreen.setTeleporting(true, this.posX, this.posY);
            }
            if (this.health <= 1 && this.anim != 3)
            {
		this.setAnim(3);
		if (this.params[5] > -1)
                {
		    GameScreen.sprites[this.params[5]].onSignal(1, this.spriteId, this.spriteId);
		    this.params[5] = -1;
		}
	    }
	    return -1;
	}
	if (pendingTarget != null
	    && !retreating && !GameScreen.frozen) {
	    // An engaged follower standing still strikes every 20 frames while its target is in the
	    // arena. Between strikes it asks for pose 0 unless it is in cover.
	    if (moveState == 3
		&& 0 != (stateFlags & 512)) {
		if (0 == GameScreen.frameCounter % 20) {
		    if (GameScreen.isInArena(pendingTarget))
			attackTarget(pendingTarget, 2);
		    chargeTicks = 0;
		} else if (!inCover)
                {
                    prevState = 0;
		}
	    } else {
		// Any other follower takes one shot if the line is clear and then lets the target go.
		if (!GameScreen.traceLine(posX, posY,
                                      pendingTarget.posX,
                                      pendingTarget.posY, 6, 55, Sprite.scratchPair))
		    attackTarget(pendingTarget, 2);
		chargeTicks = 5;
		hasRoute = false;
		pendingTarget = null;
	    }
	    if (pendingTarget != null
		&& pendingTarget.health <= 0) {
		hasRoute = false;
		pendingTarget = null;
	    }
	}
	// findNearestTarget returns null unless the game is frozen. So once tickCount passes 5, a
	// retreating follower keeps a target only in frozen play.
	if (retreating && tickCount > 5)
	    pendingTarget = findNearestTarget(pendingTarget);
	switch (moveState) {
	case 1:
	    // Following: the hero walks toward prev until within 16. While retreating, each time
	    // moveTimer passes 50 it faces its slot direction around the leader.
	    if ((GameScreen.frozen && (grabbedTarget == null
			    || grabbedTarget.kind != 7))
		|| hitTest(prev.posX, prev.posY, 16))
		break;
	    stepDir = GameScreen.findStepDirection(this, prev.posX, prev.posY, prev.cachedCells);
	    if (retreating && ++moveTimer > 50)
            {
		moveTimer = 0;
		this.direction
                    = (Sprite.wrapDirection((byte)leader.direction, slotOffsets[partySize][this.chainIndex]));
            }
	    break;
	case 2:
	    // The walk ends within 12 of targetPos or when it is unreachable. The first follower to
	    // arrive then applies a pending command: flag 4 sets the throw bits 12, flag 2 sets bit 4,
	    // and flag 1 sets the engage bit and calls recruitNearby.
	    if (!hitTest(targetPos[0], targetPos[1],
			  12)
		&& (stepDir = GameScreen.findStepDirection(this, targetPos[0], targetPos[1], targetTile)) >= 0)
		break;
	    moveState = 3;
	    hasRoute = false;
	    if (pendingCommand)
	    {
		if (commandFlags > 0) {
		    if ((commandFlags & 4) != 0)
			stateFlags |= 12;
		    if ((commandFlags & 2) != 0)
			stateFlags |= 4;
		    if ((commandFlags & 1) != 0) {
			stateFlags |= 512;
			recruitNearby();
		    }
		}
		pendingCommand = false;
	    }
	    break;
	case 3:
	    // A retreat moves a standing follower to moveState 6; the rest of this case still runs in
	    // this step.
	    if (retreating)
		moveState = 6;
	    // The engage bit hands out targets, and formationLocked skips the leader's own strike. If
	    // nothing is assigned, the engage ends and message 46 shows.
	    if ((stateFlags & 512) != 0) {
		if (formationLocked) {
		    if (!assignFollowers(false)) {
			stateFlags &= -513;
			formationLocked = false;
			GameScreen.queueMessage(46, (byte)0, 0);
		    }
		} else if ((!assignFollowers(true))) {
		    stateFlags &= -513;
		    GameScreen.queueMessage(46, (byte)0, 0);
		}
	    }
	    // During a regroup, a follower more than 120 from the leader walks back to its slot behind
	    // it.
	    if (regrouping
		&& (GameScreen.approxDistance(posX - leader.posX,
				  posY - leader.posY) > 120))
            {
		moveState = 2;
		moveInDirection(leader.posX - 12 * Sprite.dirX[leader.direction], leader.posY - 12 * Sprite.dirY[leader.direction], (Sprite.wrapDirection(facing, slotOffsets[partySize][chainIndex])));
	    }
	    break;
	case 6:
	    // Retreat with a target: within 135 and with a clear line, the follower strikes every
	    // second tick with power 1 + nextInt() % 4. Otherwise it chases, and drops a target it
	    // cannot reach or whose stage is 1.
	    if (pendingTarget != null && !holding)
            {
		if (GameScreen.approxDistance(pendingTarget.posX - posX,
                        pendingTarget.posY - posY) < 135 && !GameScreen.traceLine(posX, posY, pendingTarget.posX, pendingTarget.posY, 6, 55, Sprite.scratchPair))
                {
                    if(++strikeDelay >= 2)
                    {
			strikeDelay = 0;
			attackTarget(pendingTarget, 1 + GameScreen.random.nextInt() % 4);
                    }
		    this.direction = (GameScreen.directionIndex(8, pendingTarget.posX - this.posX, pendingTarget.posY - this.posY));
		} else if ((stepDir = GameScreen.findStepDirection(this, pendingTarget.posX, pendingTarget.posY, pendingTarget.cachedCells)) < 0)
		    pendingTarget = null;
		if (pendingTarget != null && pendingTarget.stage == 1)
		    pendingTarget = null;
	    } else {
		// Without a target, the wander offset moves through 1, 0, -1, 0, 1 each time moveTimer
		// passes 50.
		if (++moveTimer > 50)
                {
		    moveTimer = 0;
		    wanderOffset += wanderStep;
		    if (wanderOffset > 1 || wanderOffset < -1) {
			wanderOffset = 0;
			wanderStep = -wanderStep;
		    }
                }
	        int slotDir = Sprite.wrapDirection((byte)leader.bodySprite.direction, slotOffsets[partySize][chainIndex]);
		// Every 21 ticks the slot behind the leader is recomputed.
		if (++repathTimer > 20)
                {
		    repathTimer = 0;
		    moveInDirection(leader.posX - 12 * Sprite.dirX[leader.direction], leader.posY - 12 * Sprite.dirY[leader.direction], ((byte)slotDir));
		}
		// If the slot cannot be reached and prev is farther than 16, the follower walks toward
		// prev instead.
		if (!this.hitTest(targetPos[0], targetPos[1], 8)
		    && (stepDir = GameScreen.findStepDirection(this, this.targetPos[0], this.targetPos[1], this.targetTile)) < 0
		    && !hitTest(prev.posX, prev.posY, 16))
		    stepDir = GameScreen.findStepDirection(this, prev.posX, prev.posY, prev.cachedCells);
		byte wantedDir;
		// The follower turns one step per tick toward the slot direction plus wander, the short
		// way round. Facing 7 and wanting 1 gives a diff of -6, so it turns +1.
		if ((wantedDir = Sprite.wrapDirection(slotDir, wanderOffset)) != this.direction)
                {
		    int diff = wantedDir - this.direction;
		    int turn;
		    if (diff > 4 || diff < -4)
			turn = diff > 0 ? -1 : 1;
		    else
			turn = diff > 0 ? 1 : -1;
		    this.direction = Sprite.wrapDirection(this.direction, turn);
		}
	    }
	    break;
        default:
	    break;
        }
	return stepDir;
    }

    /**
     * Gives each follower in turn its chosen followSlots enemy or the next nearby target, stopping
     * at the first empty entry of targets. With strike true, this hero also strikes the first target.
     */
    public final boolean assignFollowers(boolean strike)
    {
	Sprite[] targets = GameScreen.findNearbyTargets();
	boolean assigned = false;
	int targetIndex = 0;
	if (strike && targets[0] != null
	    && leader != null)
        {
	    this.attackTarget(targets[0], 2);
	    assigned = true;
	}
	Hero follower = leader.next;
	// Each pass serves one follower and moves through targets only when the next entry exists. The
	// loop ends after the last follower or at an empty entry.
	while ((follower != null && targets[targetIndex] != null))
        {
            if ((follower.pendingTarget == null))
            {
                if (followSlots[targetIndex] != null)
                {
                    follower.pendingTarget = followSlots[targetIndex];
                } else if (targets[targetIndex + 1] != null)
                {
                    follower.pendingTarget = targets[++targetIndex];
                } else
		    follower.pendingTarget = targets[targetIndex];
	    }
	    follower.direction
		= (GameScreen.directionIndex(8, targets[targetIndex].posX - follower.posX, targets[targetIndex].posY - follower.posY));
	    // A follower still walking to its slot (moveState 2) drops the target. The others stand in
	    // moveState 3.
	    if (follower.moveState == 2)
		follower.pendingTarget = null;
	    else
		follower.moveState = 3;
	    follower.hasRoute = true;
	    follower = follower.next;
	    assigned = true;
	    regrouping = true;
	}
	return assigned;
    }

    /**
     * Collects up to four live, listed enemies in the arena that canAttack the first follower (or
     * the leader when it is alone) and have a clear line from it. It then gives them to the
     * followers as assignFollowers does, except that every follower is set standing.
     */
    public final void recruitNearby()
    {
	Sprite[] targets = new Sprite [4];
	short anchorX;
	short anchorY;
	int count = 0;
        Hero anchor;
	if ((anchor = leader.next) != null) {
	    anchorX = leader.next.posX;
	    anchorY = leader.next.posY;
	} else {
            anchor = leader;
	    anchorX = leader.posX;
	    anchorY = leader.posY;
        }
	// Enemies are taken in sprites order, so the first four found win.
	for (int i4 = 0; i4 < GameScreen.sprites.length; i4++) {
	    if (GameScreen.sprites[i4] != null
		&& GameScreen.sprites[i4].kind == 0
		&& (GameScreen.sprites[i4].health > 0
		    && (GameScreen.sprites[i4].flags & 8) != 0)
		&& GameScreen.isInArena(GameScreen.sprites[i4])
		&& count < 4
		&& GameScreen.sprites[i4].canAttack(anchor)
		&& !GameScreen.traceLine(anchorX, anchorY, GameScreen.sprites[i4].posX, GameScreen.sprites[i4].posY, 6, 55, Sprite.scratchPair))
		targets[count++] = GameScreen.sprites[i4];
        }
	int targetIndex = 0;
        Hero follower;
	for (follower = leader.next;
	    (follower != null
	     && targets[targetIndex] != null);
	    follower = follower.next)
        {
	    if (follower.pendingTarget == null)
            {
                if (followSlots[targetIndex] != null)
                {
                    follower.pendingTarget = followSlots[targetIndex];
		} else if (targets[targetIndex + 1] != null)
                {
                    follower.pendingTarget = targets[++targetIndex];
		} else
		    follower.pendingTarget = targets[targetIndex];
	    }
	    follower.direction
		= (GameScreen.directionIndex(8, targets[targetIndex].posX - follower.posX, targets[targetIndex].posY - follower.posY));
	    follower.moveState = 3;
	    follower.hasRoute = true;
	    regrouping = true;
        }
    }

    /**
     * Sends each member to one special actor, including the leader when includeLeader is true. The actor's
     * params give the facing, commandFlags, the pan direction, and whether the leader also walks
     * there.
     */
    public final void issueCommand(boolean includeLeader)
    {
	Sprite[] actors = GameScreen.findSpecialActors();
	int  actorIndex = 0;
	pendingCommand = false;
	Hero member
	    = leader.next;
	if (includeLeader)
	    member = leader;
	while ((member != null
		&& actors[actorIndex] != null))
        {
	    short actorX = actors[actorIndex].posX;
	    short actorY = actors[actorIndex].posY;
	    int i4;
	    int anchorY;
	    int destX;
	    // Reachability is tested from this hero. An unreachable actor is replaced by the leader's
	    // position.
	    if (GameScreen.findStepDirection(this, actorX, actorY, targetTile) < 0)
            {
		i4 = leader.posX;
		anchorY = leader.posY;
	    } else
            {
		i4 = actorX;
		anchorY = actorY;
	    }
	    this.commandFacing = actors[actorIndex].params[3];
	    byte dir = Sprite.wrapDirection((byte)this.commandFacing,
			      slotOffsets[partySize][member.chainIndex]);
            // The spot is one dirX, dirY unit from the anchor in the slot direction. If that spot
            // cannot be reached, the member is sent to this hero's position.
            destX = i4 + Sprite.dirX[dir];
            i4 = anchorY + Sprite.dirY[dir];
            if (GameScreen.findStepDirection(this, destX, i4,
                                      this.targetTile) < 0)
            {
                destX = this.posX;
                i4 = this.posY;
            }
            member.targetPos[0] = ((short)destX);
            member.targetPos[1] = ((short)i4);
            byte[] cells = GameScreen.findRegions(destX, i4, null);
            member.targetTile[0] = cells[0];
            member.targetTile[1] = cells[1];
	    // The leader is sent only when includeLeader is true. It walks in moveState 1 and the
	    // others in 2.
	    if (member == leader)
		leader.moveState = 1;
	    else
		member.moveState = 2;
	    pendingCommand = true;
	    member.hasRoute = true;
	    member = member.next;
	    // Each actor overwrites commandFlags and the pan, so the last actor processed sets them.
	    // The pan starts from the cursor with no delay.
	    commandFlags = (actors[actorIndex].params[4]);
	    panDirection
		= (actors[actorIndex].params[5]);
	    panDelay = 0;
	    panX = cursor.posX;
	    panY = cursor.posY;
	    // params[6] above 0 also sends the leader to its slot, 12 from the actor.
	    if (actors[actorIndex].params[6] > 0) {
		leader.moveInDirection(actors[actorIndex].posX, actors[actorIndex].posY, Sprite.wrapDirection((byte)this.commandFacing, slotOffsets[partySize][leader.chainIndex]));
		leader.moveState = 1;
	    }
	    actorIndex++;
	    // Message 162 is queued once per member sent.
	    GameScreen.queueMessage(162, (byte)0, 0);
        }
	indicator.flags &= -513;
	GameScreen.deactivateSpecial();
    }

    /**
     * In sniper play the marker is drawn only for heroes near the leader. Two lines one apart,
     * from x 82 (leader) or 94 to the last drawn sprite position, make a 2-wide stroke.
     */
    public final void drawMarker(Graphics g)
    {
        if (!GameScreen.sniperMode
            || GameScreen.viewHeld
            || (posX >= leader.posX - 32
                && posY - 30 >= leader.posY - 32
                && posX <= leader.posX + 32
                && posY - 60 <= leader.posY + 32))
        {
            int lineX = this == leader ? 82 : 94;
            // Uses the position of the sprite drawn last, so it must run right after drawSprite,
            // as draw does.
            int endX = Sprite.lastDrawX + 5;
            int endY = Sprite.lastDrawY;
            g.setColor(0);
            g.setClip(Viewport.left, Viewport.top, Viewport.width, Viewport.height);
            g.drawLine(lineX, 0, endX, endY);
            g.drawLine(lineX + 1, 0, endX + 1, endY);
        }
    }

    /**
     * When rappelStep reaches 1 the party plays anim 1. When a hero's animation finishes, it drops
     * 36 and the cursor moves up 18. While rappelStep is 3..8, the cursor moves down 9 per call.
     */
    public static final void advanceParty() {
	if (rappelStep == 1)
	    leader.setAnim(1);
	Hero follower = leader.next;
	// A lone leader drops 36 and lifts the cursor 18 when its anim 1 finishes, outside sniper
	// play.
	if (follower == null) {
	    if ((leader.anim == 1
		 && leader.animFinished)) {
		rappelStep = -1;
		if (!GameScreen.sniperMode) {
		    leader.setAnim(0);
		    leader.posY += 36;
		    leader.updateCell();
		    leader.bodySprite.posX = leader.posX;
		    leader.bodySprite.posY = leader.posY;
		    cursor.posY -= 18;
		}
	    }
        } else {
            // Visits every follower. Any finished animation ends the sequence and drops that
            // follower by 36, and drops the leader too outside sniper play.
            for (;;follower = follower.next) {
                if (rappelStep == 1)
                    follower.setAnim(1);
                if (follower.animFinished) {
                    rappelStep = -1;
                    if (!GameScreen.sniperMode) {
                        leader.setAnim(0);
                        leader.posY += 36;
                        leader.updateCell();
                        cursor.posY -= 18;
                    }
                    follower.setAnim(0);
                    follower.posY += 36;
                    follower.updateCell();
                }
                if (!GameScreen.sniperMode) {
                    leader.bodySprite.posX = leader.posX;
                    leader.bodySprite.posY = leader.posY;
                }
                follower.bodySprite.posX = follower.posX;
                follower.bodySprite.posY = follower.posY;
                if (follower.next == null)
                    break;
            }
        }
        // While rappelStep is 3 through 8, each call moves the cursor down 9.
        if (!GameScreen.sniperMode && rappelStep > 2 && rappelStep < 9)
            cursor.posY += 9;
    }

    /**
     * Paints the hero unless it is the leader in sniper play, it is in moveState 11, or it is
     * waiting to release a carried item. Tiles with bit 32 hide it unless previewRunning is set.
     * Drawing order is water overlay, leader highlight, overhead health bar, body, hero, then the
     * rappel marker.
     */
    public final void draw(Graphics graphics)
    {
	if ((!GameScreen.sniperMode
	    || this != leader)
	    && moveState != 11
	    && ((moveState == 11
		 || pendingItemId <= -1
		 || !wantsRelease))) {
            byte tile;
            if((((tile = GameScreen.getTileFlags(this.posX, this.posY, true, 63)) & 32) == 0 || GameScreen.previewRunning))
            {
                boolean isDraw = true;
                // The body is left out in state 40 after tick 0, in state 35 after tick 1, and
                // while the party is parked.
                if(nextState == 40 && frameTick > 0 || nextState == 35 && frameTick > 1 || GameScreen.partyParked)
                    isDraw = false;
                // standing in water: draw the water overlay instead of the body sprite
                if(tile == 4) {
                    isDraw = false;
                    if(waterActor == null) {
                        if(waterPipe != null)
                            waterActor = waterPipe.cloneAt(this.posX, this.posY, 0, 6);
                        else
                            System.out.println("@Error the actor Water_Pipe is not contain this level so not uesed the water phy!!!!");
                    }
                    if(waterActor != null) {
                        waterActor.setPosition(this.posX, this.posY);
                        if(GameScreen.gameState == 4 && 45 < this.anim && this.anim < 19)
                            waterActor.switchAnim(this.anim + 1 - 45, true);
                        waterActor.advanceFrame();
                        waterActor.drawSprite(graphics, false);
                    }
                }
		// The leader's highlight is raised 12 on water unless the leader is in state 15.
		if ((this == leader && leader.moveState != 9))
                {
		    this.highlight.posX = leader.posX;
		    this.highlight.posY = leader.posY;
		    if (tile == 4 && nextState != 15)
			this.highlight.posY -= 12;
		    this.highlight.advanceFrame();
		    this.highlight.drawSprite(graphics, false);
		}
		// timer is decremented before the test, so a hit's 20 shows the bar for 19 frames, and
		// only in gameState 0.
		if (this.timer > -1
		    && --this.timer > 0
		    && GameScreen.gameState == 0) {
		    int color;
		    // The colour changes with health, with thresholds above 132 and above 66, and red
		    // (16711680) below that. The fill is 20 * health / params[6], so 100 of 200 fills 10
		    // of 20.
		    if (health > 132)
			color = -16711936;
		    else if (health > 66)
			color = 14013549;
		    else
			color = 16711680;
		    GameScreen.drawDoubleBar(graphics,
				       posX - 10 - GameScreen.cameraX + Viewport.left,
				       posY - 40 - GameScreen.cameraY + Viewport.top,
				       20, 20 * health / params[6],
				       color, -7829368);
		}
                if (health > 0
                    && isDraw) {
                    bodySprite.drawSprite(graphics, false);
                }
		this.drawSprite(graphics, false);
		if (9 == moveState)
		this.drawMarker(graphics);
        }
	}
    }

    /**
     * Sets moveState for the leader, and for each follower without its own route while no regroup
     * runs. States 4 and 5 set inCover and every other state clears it.
     */
    public static final void setPartyState(byte state) {
	Hero member = leader;
	while (member != null) {
	    if (member == leader
		|| (!member.hasRoute
		    && !regrouping)) {
		member.moveState = state;
		member.inCover = (state == 4
			       || state == 5);
	    }
	    member = member.next;
	}
    }

    public static final void setMode(byte mode) {
	controlMode = mode;
	GameScreen.paintStrip(7, 0, 0);
    }

    /**
     * teamMode 1 parks the whole party the way sniper play does in updateFollowing.
     */
    public static final void applyTeamMode() {
	if (teamMode == 1) {
	    GameScreen.partyParked = true;
	    setPartyState((byte)9);
	}
    }

    /**
     * Sets stateFlags for a confirmed order by target kind. Bit 1 means move and bit 64 hold:
     * kinds 19 and 20 give 65, kind 7 adds 2 (67), kind 5 adds 16 (81), and kind 2 and kind 58 in
     * anim 10 or 11 add 32 (97). Kind 60 either starts a pickup or, while waiting to release, ends
     * the order and starts the hand-off.
     */
    private static void chooseAction() {
	stateFlags = 1;
	pickupPending = false;
	if (target != null)
        {
	    switch (target.kind) {
	    case 58:
		if (target.anim == 10
		    || target.anim == 11) {
		    stateFlags = 97;
		}
		break;
	    case 20:
	    case 19:
		stateFlags = 65;
		break;
	    case 7:
		stateFlags = 67;
		break;
	    case 2:
		stateFlags = 97;
		break;
	    case 5:
		stateFlags = 81;
		break;
	    case 60:
		if (target.anim == 0
		    && pendingItemId < 0) {
		    stateFlags = 1;
		    pickupPending = true;
		    pendingItemId = target.spriteId;
		} else if (wantsRelease)
                {
		    stateFlags = 0;
		    setPartyState((byte)11);
		}
		break;
	    default:
		break;
	    }
	}
    }

    /**
     * Validates an order for the leader toward x, y or toward target, writing targetPos,
     * targetTile and facing. It returns false while chargeTicks or strikeWaitTicks run, on a
     * blocked cursor in gameState 0, or when the spot is unreachable (message 45). On success it
     * shows the indicator, makes target the grabbedTarget, resets the hold and puts the party into
     * moveState 1.
     */
    public static final boolean tryMoveTo(short x, short y)
    {
        final byte[] bs;
	if (chargeTicks > 0)
	    return false;
	if (cursor.nextState == 1 && GameScreen.gameState == 0) {
	    GameScreen.queueMessage(45, (byte)0, 0);
	    return false;
	}
	if (target == null) {
            bs = GameScreen.findRegions(x, y, null);
	    if (GameScreen.findStepDirection(leader, x, y, bs) == -1) {
		GameScreen.queueMessage(45, (byte)0, 0);
		return false;
	    }
	    pickupPending = false;
	    // A plain move puts a carried item back to anim 0. While waiting to release, an item still
	    // in anim 0 blocks the move.
	    if (pendingItemId > -1 && !wantsRelease)
	    {
		GameScreen.sprites[pendingItemId].setAnim(0);
		pendingItemId = -1;
	    } else if (pendingItemId > -1
		       && wantsRelease
		       && GameScreen.sprites[pendingItemId].anim == 0)
                return false;
	    leader.targetPos[0] = x;
	    leader.targetPos[1] = y;
	    facing = (byte)leader.direction;
	} else {
            int reach;
	    switch (target.kind) {
	    case 60:
	    case 58:
	    case 7:
		// A kind 7 target that is already grabbed cannot be ordered again while both stocks are
		// empty; otherwise the case falls into kind 5.
		if (target.kind == 7 && target == grabbedTarget
		    && grenadeCounts[0] == 0 && grenadeCounts[1] == 0)
		    return false;
	    case 5:
		facing = (byte)target.params[7];
		if (target.kind == 7) {
		    // Kind 7 is approached from its params[7] side: 32 away for directions 0 and 4, and 16
		    // away otherwise.
		    reach = facing % 4 == 0 ? 32 : 16;
		    leader.targetPos[0]
			= ((short)(target.posX + reach * Sprite.dirX[facing]));
		    leader.targetPos[1]
			= ((short)(target.posY + reach * Sprite.dirY[facing]));
		    if (facing % 4 != 0)
			;
		} else {
		    // The other kinds refuse a target that is already grabbed and stand 16 away.
		    if (target == grabbedTarget)
			return false;
		    leader.targetPos[0]
			= ((short)(target.posX + 16 * Sprite.dirX[facing]));
		    leader.targetPos[1]
			= ((short)(target.posY + 16 * Sprite.dirY[facing]));
		}
		// facing is turned 4 steps so the hero faces the target.
		facing = Sprite.wrapDirection(facing, 4);
		break;
	    case 20:
            case 19:
		leader.targetPos[0] = target.posX;
		leader.targetPos[1] = target.posY;
		break;
	    default:
		leader.targetPos[0] = x;
		leader.targetPos[1] = y;
		break;
	    }
	    bs = GameScreen.findRegions(leader.targetPos[0],
                              leader.targetPos[1],
                              null);
	    if (GameScreen.findStepDirection(leader,
                                     leader.targetPos[0],
                                     leader.targetPos[1],
                                     bs) == -1) {
		leader.targetTile[0] = bs[0];
		leader.targetTile[1] = bs[1];
		GameScreen.queueMessage(45, (byte)0, 0);
		return false;
	    }
	}
	// strikeWaitTicks is checked after the path test, so an unreachable spot still shows message
	// 45 during the wait.
	if (Hero.strikeWaitTicks >  -1)
	    return false;
	updateCursor(true, cursor.nextState);
	// The target of a running hold leaves corpses when a new order starts.
	if (holdTime > 0)
	    Sprite.corpses.removeElement(grabbedTarget);
	grabbedTarget = target;
	GameScreen.counters[10] = 0;
	holdTime = -1;
	grabPending = false;
	setPartyState((byte)1);
	leader.targetTile[0] = bs[0];
	leader.targetTile[1] = bs[1];
	return true;
    }

    /**
     * -1 when idle. interact starts it at 0 on a strike and returns it to -1 after 8 frames.
     */
    public static byte strikeWaitTicks = -1;
    /**
     * Bits from a special actor's params[4]: 1 engage, 2 and 4 throw. They are applied when a
     * follower arrives.
     */
    public static short commandFlags = 0;
    public static short commandFacing = -1;
    /**
     * Pan direction 0..7, or -1 for none. panDelay counts a pause, and panX, panY hold the pan
     * point.
     */
    public static short panDirection = -1;
    public static byte panDelay = 0;
    public static short panX = -1;
    public static short panY = -1;
    /**
     * pickupPending marks a walk to a kind 60 item and wantsRelease a reached one. pendingItemId
     * holds the item's sprite index, -1 for none and -2 for a confirm to replay.
     */
    public static boolean pickupPending = false;
    public static boolean wantsRelease = false;
    public static short pendingItemId = -1;
    /**
     * While set, setPartyState leaves followers alone and handleControls clears only the leader's
     * target.
     */
    public static boolean regrouping = false;
    /**
     * True in the cover poses and line states. isFacing blocks hits from the covered arc only
     * while it is set.
     */
    public boolean inCover;
    /**
     * Start x, start y, step x and step y of the line that canFormLine computes.
     */
    public static short[] lineParams = new short[4];

    /**
     * Direction of the last formed line, used by isFacing.
     */
    private static byte lastDirection = -1;
    /**
     * Counts retreat ticks so a follower strikes every second one.
     */
    private int strikeDelay;

    /**
     * Spaces partySize members along the box edge selected by dirCode, starting half a step in
     * from the edge that side picks. For example, width 120, 3 members and side = 1 give a start of
     * 100 and a step of 40: 100, 60, 20. The edge needs at least 16 per member.
     */
    public static final boolean canFormLine(Sprite sprite, byte dirCode) {
	boolean fits = true;
	lineParams[1] = -1;
	lineParams[0] = -1;
	short[] box = sprite.getBounds();
	short side = sprite.params[4];
	int edgeLength;
	// A dirCode without bit 2 spreads members along the horizontal edge at the leader's target y;
	// with bit 2, along the vertical edge at the leader's target x. partySize must be above 0 for
	// the divisions.
	if ((dirCode & 2) == 0) {
	    edgeLength = box[2] - box[0];
	    lineParams[0] = ((short)((side > 0 ? box[2] : box[0]) - side * ((box[2] - box[0]) / partySize >> 1)));
	    lineParams[1] = leader.targetPos[1];
	    lineParams[2] = ((short)(side * (box[2] - box[0]) / partySize));
	    lineParams[3] = 0;
	} else {
	    edgeLength = box[3] - box[1];
	    lineParams[0] = leader.targetPos[0];
	    lineParams[1] = ((short)((side > 0 ? box[3] : box[1]) - side * ((box[3] - box[1]) / partySize >> 1)));
	    lineParams[2] = 0;
	    lineParams[3] = ((short)(side * (box[3] - box[1]) / partySize));
	}
	if (edgeLength < partySize * 16)
	    fits = false;
	return fits;
    }

    /**
     * With lastDirection 0, the covered directions are 7, 0 and 1. An attackDir of 7 is mapped to
     * -1 so it falls in range.
     */
    public final boolean isFacing(int attackDir) {
	int dir = (lastDirection == 0
		  && attackDir == 7) ? -1 : attackDir;
	return (inCover
		&& (dir <= lastDirection + 1
		    && dir >= lastDirection - 1));
    }

    /**
     * Searches only while frozen and returns null otherwise. Among live enemies whose params[14]
     * is at least the current best's, the lowest non-negative scoreTarget below 10000 wins. A
     * passed-in best is kept if nothing scores.
     */
    public final Sprite findNearestTarget(Sprite best) {
	if (!GameScreen.frozen)
	    return null;
	int bestScore = 10000;
	for (int i3 = 0; i3 < GameScreen.activeSprites.size(); i3++) {
	    Sprite candidate;
	    if (((candidate
		  = (Sprite)GameScreen.activeSprites.elementAt(i3)).kind
		 == 0
		 || candidate.kind == 1)
		&& candidate.health > 0
		&& (best == null
		     || best.params[14] <= candidate.params[14])) {
		int score;
		if ((score = scoreTarget(candidate, bestScore, 1, 135)) >= 0
		    && score < bestScore) {
		    bestScore = score;
		    best = candidate;
		}
	    }
	}
	return best;
    }

    /**
     * Decodes anim into state and direction as start does, then places the body with the walk
     * state 66 for state 5, or the idle 61 otherwise.
     */
    public final void placeAt(int ani, int frame, int x, int y) {
	super.placeAt(ani, frame, x, y);
	this.nextState = (byte)(anim / 5 * 5);
	this.direction = (byte)(anim - this.nextState);
	if ((this.flags & 0x1) != 0)
	    this.direction = (byte)(8 - this.direction);
	this.bodySprite.changeState(this.nextState == 5 ? 66 : 61, this.direction);
	this.bodySprite.placeAt(this.bodySprite.anim, frame, x, y);
    }
}
