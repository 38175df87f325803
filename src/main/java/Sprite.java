/*
 * Sprites of many kinds share this class: each has a position, a hit box, a per-kind params array
 * and an animation read from static tables indexed by setId, and may sit in a per-cell list rooted
 * in GameScreen.spriteGrid and in a GameScreen list. start prepares a sprite once its fields are
 * filled, think runs per-tick behaviour by kind and then moves it, and draw renders the current
 * frame. Sprites act on each other through ids held in params: notifyLinked signals the sprite at
 * params[signal], and onSignal reacts and passes the signal on. saveState and restoreState
 * snapshot and reset a sprite, the latter ending in start(true).
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	// input masks indexed by params[6] of a kind-28 trigger
	public static int[] categoryMasks = { 16384, 16, 128, 262656, 2048, 8192 };
	/**
	 * Counts sprites of kinds 38 and 47 started without flag 32768, and kind-58 sprites started
	 * with flag 1024 outside anims 10 and 11. think lowers it when a kind-58 sprite's escorts are
	 * gone, and a count of 0 then selects message 81 instead of 60.
	 */
	public static int activeCount = 0;
	/**
	 * Raised only on a first start (restore false) of a kind-58 sprite with flag 1024, so
	 * restoring a snapshot does not count it again.
	 */
	public static int spawnCount = 0;
	/**
	 * Counts kind-58 sprites killed through hit. die ends the level once it reaches 10 while
	 * counters[18] is positive, and think sets it to exactly 10 when civilian hits run out.
	 */
	public static int casualtyCount = 0;
	public int backDirection = -1;
	/**
	 * Number of kind-5 sprites started with flag 1024 that have not yet died. Each die call on
	 * kind 5 lowers it, and a positive remainder after a success picks message 61 rather than 78.
	 */
	public static int pendingBombs = 0;
	/**
	 * Raised each time die recruits a living kind-2 hero that has no party slot.
	 */
	public static int recruitCount = 0;
	/**
	 * Eight directions clockwise from index 0, which points to negative y (up on screen): 2 is +x,
	 * 4 is +y and 6 is -x, and the odd indices are the diagonals. Index 8 is no motion, and
	 * wrapDirection keeps indices in 0..7.
	 */
	public static final int[] dirX = { 0, 1, 1, 1, 0, -1, -1, -1, 0 };
	public static final int[] dirY = { -1, -1, 0, 1, 1, 1, 0, -1, 0 };
	/**
	 * Kind-5 and kind-58 sprites that have died, each added once by die.
	 */
	public static Vector corpses = new Vector(5);
	/**
	 * Kind-58 sprites in anim 10 or 11, gathered by onSignal, onSignalForced and restoreState; die
	 * and think remove them again.
	 */
	public static Vector hostages = new Vector(3);
	/**
	 * imageIds[setId] selects the entry in GameScreen.spriteBanks or GameScreen.spriteImages that
	 * drawSprite and drawInRect use.
	 */
	public static int[] imageIds;
	/**
	 * regionData[setId] gives 4 bytes per image part (x, y, width, height) for sets drawn from a
	 * plain Image.
	 */
	public static byte[][] regionData;
	/**
	 * frameOffsets[setId] holds 4-byte part entries: part index, transform bits, signed x offset
	 * and signed y offset from the sprite position.
	 */
	public static byte[][] frameOffsets;
	/**
	 * The range frameStarts[setId][f] up to frameStarts[setId][f + 1] holds the frameOffsets
	 * entries that make up frame f, stepped by 4.
	 */
	public static short[][] frameStarts;
	/**
	 * frameIndices[setId][animOffsets[setId][anim] + frameTick] is the frame shown on that tick,
	 * read as an unsigned byte.
	 */
	public static byte[][] frameIndices;
	/**
	 * animOffsets[setId][anim + 1] minus animOffsets[setId][anim] is the number of ticks in an
	 * animation, so each anim needs an entry after it.
	 */
	public static short[][] animOffsets;
	public int setId;
	/**
	 * Palette index passed to the atlas on each draw. Kinds 0 and 58 take it from params[5]
	 * (negatives become 0), kind 46 uses 1, and other kinds use 0.
	 */
	public int mode;
	public int anim;
	/**
	 * Animation a kind-46 sprite returns to when its aiming state 4 ends without a target.
	 */
	public int savedAnim;
	public int frameTick;
	/**
	 * Frame number inside frameStarts for the current tick, recomputed whenever frameTick changes.
	 */
	public int frame;
	/**
	 * True only on the tick in which advanceFrame wraps the animation back to tick 0, so checks of
	 * it in think see a single finished tick.
	 */
	public boolean animFinished;
	/**
	 * Per-sprite data whose meaning depends on kind. Many slots hold sprite ids for
	 * GameScreen.sprites, and slot n is where notifyLinked looks for the target of signal n. After
	 * start, params[0] is -127.
	 */
	public short[] params;
	/**
	 * Left, top, right and bottom. With flag 32 clear, start adds the position once so the box
	 * becomes absolute; with flag 32 set it stays relative, and getBounds adds the position on
	 * each call.
	 */
	public short[] hitBox;
	public short spriteId;
	public short kind;
	/**
	 * Bit set read across the class: 1 mirrors horizontally, 2 flips vertically, 8 marks
	 * membership in a GameScreen list, 32 keeps hitBox relative, 512 asks for a grid cell, 32768
	 * marks the sprite as out of its cell list, 262144 drains health each tick, 1048576 enables
	 * walkPath, 2097152 lets canAttack return true, and 33554432 records a region change seen by
	 * updateCell.
	 */
	public int flags;
	public short posX;
	public short posY;
	/**
	 * Per-tick displacement in pixels that think adds to the position when the sprite is not on a
	 * path; as bytes they hold -128 to 127.
	 */
	public byte velX;
	public byte velY;
	/**
	 * Tick counter reused by kinds 46 and 47 for walking distances and pauses.
	 */
	public int waitTicks = 0;
	/**
	 * Per-kind counter, -1 by default: aiming and shot delays for kind 46, the countdown of kind
	 * 49, hint ticks for kind 51, pause and direction for kind 59, swing phase for kind 65, and
	 * draw ticks for the icon of kind 58 in stage 1.
	 */
	public short timer = -1;
	public boolean engaged = false;
	/**
	 * Per-kind counter: kind 57 shows its health bar while it counts down from 20, kind 59
	 * replaces tiles while it rises from -30, and kind 46 holds 1 while aiming.
	 */
	public byte cooldown = -1;
	/**
	 * State numbers of the kind-46 behaviour in think (1 to 7). For kind 14, nextState instead
	 * counts down the flight ticks of a thrown projectile, and kind 58 uses it as an animation
	 * base.
	 */
	public int prevState;
	public int nextState;
	public int direction;
	/**
	 * 0 while active. die acts only in stage 0 and moves most kinds to 1, while failures set -1;
	 * kind 7 stays 0 after a failed die.
	 */
	public int stage;
	public int health;
	public boolean sheltered = false;
	/**
	 * The two region bytes from GameScreen.findRegions at the last update, compared by updateCell
	 * to detect a change.
	 */
	public byte[] cachedCells = new byte[2];
	/**
	 * Row and column of the spriteGrid cell whose list holds this sprite. start computes them by
	 * integer division: for example posY 100 with cellHeight 40 gives row 2.
	 */
	public byte cellRow;
	public byte cellCol;
	/**
	 * Links of the doubly linked list of sprites in one grid cell; the head has prevInCell null
	 * and is stored in GameScreen.spriteGrid.
	 */
	public Sprite prevInCell;
	public Sprite nextInCell;
	/**
	 * Scratch statics shared by every sprite. scoreTarget, launch, move, pushOutOfWalls, hit and
	 * draw overwrite them, so their values only hold until the next such call.
	 */
	public static int tmpDx;
	public static int tmpDy;
	public static int tileX;
	public static int tileY;
	public static int scratch;
	/**
	 * Index of the direction being probed in pushOutOfWalls.
	 */
	public static int probeIndex;
	/**
	 * Receives the trace result from GameScreen.traceLine in scoreTarget.
	 */
	public static int[] scratchPair = new int[2];
	/**
	 * Snapshot of nine fields, written by saveState and read back by restoreState in the same
	 * order.
	 */
	public int[] stateSnapshot = new int[9];
	/**
	 * Saved params slots: 0 and 1 always, 2 for the path index params[10], and 3 and 4 for the
	 * kind-specific slots of kinds 0, 1 and 2.
	 */
	public short[] savedParams = new short[5];
	/**
	 * Path-following state, allocated by the first saveState that sees flag 1048576 and reused
	 * afterwards.
	 */
	public int[] savedExtra;
	/**
	 * The array most recently returned by getBounds.
	 */
	public static short[] lastBox = new short[4];
	/**
	 * Byte offset of the current 8-byte record in the waypoint path; -8 makes the first step of
	 * walkPath land on record 0.
	 */
	public int pathStep;
	/**
	 * Byte 4 of the current waypoint record: kind 1 walks with state 5 when it is 1 and with state
	 * 10 otherwise. Kind 46 reuses it as a wait counter at its post.
	 */
	public byte pathCommand;
	/**
	 * Ticks of movement left in the current path segment; segmentLeft is the number of idle ticks
	 * that follow it.
	 */
	public short segmentTicks = 0;
	public byte segment;
	public short segmentLeft = 0;
	/**
	 * End point of the current path segment, or the landing point of a thrown projectile.
	 */
	public int targetX;
	public int targetY;
	/**
	 * Per-tick step toward targetX and targetY, in 1/256 pixel units.
	 */
	public int stepDx;
	public int stepDy;
	/**
	 * Sub-pixel remainder carried between walkPath ticks, kept in 0..255 by masking.
	 */
	public int fracX = 0;
	public int fracY = 0;
	/**
	 * Screen position of the last part placed by drawSprite, kept after the call.
	 */
	public static int lastDrawX;
	public static int lastDrawY;

	/**
	 * Kind 6 clears box flag 32 over its bounds. Kind 7 in stage 0 snaps its hitBox to whole
	 * tiles: with tileSize 16, a left edge of 20 becomes (20 + 8) >> 4 << 4 = 16, and a right edge
	 * of 40 becomes ((40 - 8) >> 4 << 4) + 15 = 47. Snapping again leaves 16 and 47 unchanged, so
	 * calling this every tick is stable. Tile flag 16 is then cleared over the box, less one pixel
	 * on the right and bottom.
	 */
	public final void tickAction() {
		switch (this.kind) {
			case 6:
				GameScreen.setBoxFlags(this.getBounds(), 32, false);
				break;
			case 7:
				if (this.stage == 0) {
					this.flags |= 64;
					this.hitBox[0] = (short) ((this.hitBox[0] + (GameScreen.tileSize >> 1) >> GameScreen.tileShift)
							<< GameScreen.tileShift);
					this.hitBox[1] = (short) ((this.hitBox[1] + (GameScreen.tileSize >> 1) >> GameScreen.tileShift)
							<< GameScreen.tileShift);
					this.hitBox[2] = (short) ((this.hitBox[2] - (GameScreen.tileSize >> 1) >> GameScreen.tileShift)
							<< GameScreen.tileShift);
					this.hitBox[2] += GameScreen.tileSize - 1;
					this.hitBox[3] = (short) ((this.hitBox[3] - (GameScreen.tileSize >> 1) >> GameScreen.tileShift)
							<< GameScreen.tileShift);
					this.hitBox[3] += GameScreen.tileSize - 1;
					GameScreen.setTileFlags(hitBox[0], hitBox[1], hitBox[2] - 1, hitBox[3] - 1, 16, false);
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Going through here keeps the grid cell and the region cache in step with the new position.
	 */
	public void setPosition(short x, short y) {
		this.posX = x;
		this.posY = y;
		this.updateCell();
	}

	/**
	 * Finishes setting up a sprite whose kind, flags, params, hitBox and position are already set.
	 * With restore false it also makes hitBox absolute and sets health and mode. Both paths reset
	 * velocity, restart the current animation, seed cachedCells, enlist with flag 8, compute the
	 * grid cell and link it, then apply per-kind setup. restoreState calls it with restore true
	 * after copying the snapshot back.
	 */
	public void start(boolean restore) {
		if (!restore) {
			// walkPath adds 8 before reading, so -8 starts the path at record 0.
			this.pathStep = -8;
			this.prevState = -1;
			// Done only on a first start, because a restore would add the position a second time
			// to an already absolute box.
			if ((this.flags & 32) == 0) {
				this.hitBox[0] += this.posX;
				this.hitBox[2] += this.posX;
				this.hitBox[1] += this.posY;
				this.hitBox[3] += this.posY;
			}
			// Kind 57 gets 2400, kinds 72, 80 and 81 get 20, and every other kind gets 100; kinds
			// 17, 55 and 58 overwrite this from params[8] below.
			if (this.kind == 57) {
				this.health = 2400;
			} else if (this.kind != 72 && this.kind != 81 && this.kind != 80) {
				if (this.kind == 61) {
					this.health = 100;
				} else {
					this.health = 100;
				}
			} else {
				this.health = 20;
			}
			if ((this.flags & 1024) != 0) {
				this.stage = 0;
			}
			// Kinds 0 and 58 take their palette from params[5]; for example -1 becomes 0.
			if (this.kind != 0 && this.kind != 58) {
				this.mode = 0;
			} else {
				this.mode = params[5];
				if (this.mode < 0) {
					this.mode = 0;
				}
			}
		}
		// Restarts the current animation at tick 0. An exception from the table lookups is
		// printed, and setup continues.
		try {
			this.setAnim(this.anim);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.waitTicks = 0;
		this.velX = 0;
		this.velY = 0;
		// Seeding cachedCells here means the first updateCell reports a region change only if the
		// sprite has really moved into another region.
		byte[] cells = GameScreen.findRegions(this.posX, this.posY, null);
		this.cachedCells[0] = cells[0];
		this.cachedCells[1] = cells[1];
		if ((this.flags & 8) != 0) {
			this.enlist();
		}
		// Grid cell by integer division: posX 250 with cellWidth 80 gives column 3.
		this.cellRow = (byte) (this.posY / Viewport.cellHeight);
		this.cellCol = (byte) (this.posX / Viewport.cellWidth);
		// Kind 10 and sprites marked 32768 stay out of the cell lists even with flag 512.
		if ((this.flags & 512) != 0 && this.kind != 10 && (this.flags & 32768) == 0) {
			this.linkToCell();
		}
		// Cases fall through: 38 and 47 also run the block of 46 and then set flag 2097152 like
		// cases 0, 1, 2 and 45. All three end with timer -1, cooldown 0, no velocity and engaged
		// false.
		switch (this.kind) {
			case 38:
			case 47:
				if (this.kind == 47) {
					this.mode = 0;
				}
				this.cooldown = 0;
				this.timer = 0;
				this.velX = 0;
				this.velY = 0;
				this.waitTicks = 0;
				this.timer = -1;
				this.engaged = false;
				// Kinds 38 and 47 count toward activeCount; kind 46 enters below and does not.
				if ((this.flags & 32768) == 0) {
					++activeCount;
				}
			case 46:
				if (this.kind == 46) {
					this.mode = 1;
				}
				this.cooldown = 0;
				this.timer = 0;
				this.velX = 0;
				this.velY = 0;
				this.waitTicks = 0;
				this.timer = -1;
				this.engaged = false;
				// The first state number of the kind-46 behaviour in think.
				this.nextState = this.params[6];
			case 0:
			case 1:
			case 2:
			case 45:
				this.flags |= 2097152;
				break;
			case 5:
			case 44:
				this.flags |= 2097152;
				this.health = 100;
				// Only kind 5 with flag 1024 counts as a pending bomb; kind 44 just gets the
				// attack flag and 100 health.
				if (this.kind == 5 && 0 != (this.flags & 1024)) {
					++pendingBombs;
				}
				break;
			// Same tile snapping as in tickAction.
			case 7:
				if (this.stage == 0) {
					this.flags |= 64;
					this.hitBox[0] = (short) ((this.hitBox[0] + (GameScreen.tileSize >> 1) >> GameScreen.tileShift)
							<< GameScreen.tileShift);
					this.hitBox[1] = (short) ((this.hitBox[1] + (GameScreen.tileSize >> 1) >> GameScreen.tileShift)
							<< GameScreen.tileShift);
					this.hitBox[2] = (short) ((this.hitBox[2] - (GameScreen.tileSize >> 1) >> GameScreen.tileShift)
							<< GameScreen.tileShift);
					this.hitBox[2] += GameScreen.tileSize - 1;
					this.hitBox[3] = (short) ((this.hitBox[3] - (GameScreen.tileSize >> 1) >> GameScreen.tileShift)
							<< GameScreen.tileShift);
					this.hitBox[3] += GameScreen.tileSize - 1;
					GameScreen.setTileFlags(hitBox[0], hitBox[1], hitBox[2] - 1, hitBox[3] - 1, 16, false);
				}
				break;
			case 17:
				// A restored sprite already in stage 1 puts tile flag 6 back on its tile; a fresh
				// one with flag 1024 clears it.
				if (restore && this.stage == 1) {
					GameScreen.setTileFlags(this.posX, this.posY, this.posX, this.posY,
							6, true);
				} else {
					if ((this.flags & 1024) != 0) {
						GameScreen.setTileFlags(this.posX, this.posY, this.posX, this.posY,
								6, false);
					}
				}
				this.flags |= 2097152;
				// Kind 17 takes its health from params[8], whatever the kind table above set.
				this.health = this.params[8];
				break;
			case 22:
				// Kind 22 follows a waypoint path whenever params[10] is 0 or more.
				this.flags |= 1048576;
				break;
			case 51:
				this.flags |= 128;
				break;
			case 55:
			case 58:
				this.flags |= 2097152;
				// Kinds 55 and 58 with flag 16 also follow a waypoint path.
				if ((this.flags & 16) != 0) {
					this.flags |= 1048576;
				}
				this.health = this.params[8];
				if (this.kind == 58) {
					if ((this.flags & 1024) != 0) {
						// Sprites in anim 10 or 11 are kept out of activeCount and ones with flag
						// 32768 out of hudValues[4], and spawnCount is only raised on a first
						// start.
						if (this.anim != 10 && this.anim != 11) {
							Sprite.activeCount++;
						}
						if ((this.flags & 32768) == 0) {
							GameScreen.hudValues[4]++;
						}
						if (!restore) {
							++spawnCount;
						}
					}
					// Example: anim 7 gives direction 2; mirrored, it becomes 6.
					if (this.kind == 58) {
						this.direction = this.anim % 5;
					}
					if ((this.flags & 1) != 0) {
						this.direction = 8 - this.direction;
					}
				}
				break;
			// Kinds 57, 61, 72, 80 and 81 choose their standing animation from health, so a
			// restored dead sprite comes back in its destroyed animation: for example kind 57
			// shows anim 1 while alive and anim 2 at 0 or below.
			case 57:
				if (this.health > 0) {
					this.setAnim(1);
				} else if (this.health <= 0) {
					this.setAnim(2);
				}
				if (restore && this.stage == 1) {
					GameScreen.setTileFlags(this.posX, this.posY, this.posX, this.posY,
							6, true);
				} else {
					if ((this.flags & 1024) != 0) {
						GameScreen.setTileFlags(this.posX, this.posY, this.posX, this.posY,
								6, false);
					}
				}
				this.flags |= 2097152;
				break;
			case 59:
				// The kind-59 case of think raises cooldown by one per tick while it is below -1,
				// so the first 29 ticks replace tiles in the sprite's bounds before it starts
				// moving.
				this.cooldown = -30;
				break;
			case 61:
				if (this.health > 0) {
					this.setAnim(3);
				} else if (this.health <= 0) {
					this.setAnim(2);
				}
				if (restore && this.stage == 1) {
					GameScreen.setTileFlags(this.posX, this.posY, this.posX, this.posY,
							6, true);
				} else {
					if ((this.flags & 1024) != 0) {
						GameScreen.setTileFlags(this.posX, this.posY, this.posX, this.posY,
								6, false);
					}
				}
				this.flags |= 2097152;
				break;
			case 72:
				if (this.health > 0) {
					this.setAnim(1);
				} else if (this.health <= 0) {
					this.setAnim(2);
				}
				this.flags |= 2097152;
				break;
			case 80:
				if (this.health > 0) {
					this.setAnim(2);
				} else if (this.health <= 0) {
					this.setAnim(1);
				}
				this.flags |= 2097152;
				break;
			case 81:
				if (this.health > 0) {
					this.setAnim(2);
				} else if (this.health <= 0) {
					this.setAnim(1);
				}
				this.flags |= 2097152;
				break;
			default:
				break;
		}
		// While params[0] stays negative, notifyLinked never finds a target for signal 0.
		this.params[0] = -127;
	}

	/**
	 * Copies the fields that restoreState puts back. savedParams[1] is written only when params
	 * has more than one slot, the path state only while flag 1048576 is set, and the extra slots
	 * only for kinds 0, 1 (params[9] and params[7]) and 2 (params[7]).
	 */
	public void saveState() {
		this.stateSnapshot[0] = this.anim;
		this.stateSnapshot[1] = this.mode;
		this.stateSnapshot[2] = this.flags;
		this.stateSnapshot[3] = this.posX;
		this.stateSnapshot[4] = this.posY;
		this.stateSnapshot[5] = this.nextState;
		this.stateSnapshot[6] = this.direction;
		this.stateSnapshot[7] = this.stage;
		this.stateSnapshot[8] = this.health;
		this.savedParams[0] = this.params[0];
		if (this.params.length > 1) {
			this.savedParams[1] = this.params[1];
		}
		if ((this.flags & 1048576) != 0) {
			this.savedParams[2] = this.params[10];
			if (this.savedExtra == null) {
				// Allocated once, on the first save that needs it, and reused by later saves.
				this.savedExtra = new int[12];
			}
			this.savedExtra[0] = this.pathStep;
			this.savedExtra[1] = this.pathCommand;
			this.savedExtra[2] = this.segmentTicks;
			this.savedExtra[3] = this.segment;
			this.savedExtra[4] = this.segmentLeft;
			this.savedExtra[5] = this.targetX;
			this.savedExtra[6] = this.targetY;
			this.savedExtra[7] = this.stepDx;
			this.savedExtra[8] = this.stepDy;
			this.savedExtra[9] = this.fracX;
			this.savedExtra[10] = this.fracY;
		}
		if (this.kind != 0 && this.kind != 1) {
			if (this.kind == 2) {
				this.savedParams[3] = this.params[7];
			}
			return;
		}
		this.savedParams[3] = this.params[9];
		this.savedParams[4] = this.params[7];
	}

	/**
	 * A sprite linked in a cell (flag 512 without 32768) leaves its list, and the cell links are
	 * dropped, so that linkToCell inside start(true) can insert it afresh. Kind 10 is never in the
	 * grid.
	 */
	public void restoreState() {
		if (this.kind != 10) {
			if ((this.flags & (512 | 32768)) == 512) {
				this.unlinkFromCell();
			}
			this.nextInCell = null;
			this.prevInCell = null;
		}
		this.anim = this.stateSnapshot[0];
		this.mode = this.stateSnapshot[1];
		this.flags = this.stateSnapshot[2];
		this.posX = (short) this.stateSnapshot[3];
		this.posY = (short) this.stateSnapshot[4];
		this.nextState = this.stateSnapshot[5];
		this.direction = this.stateSnapshot[6];
		this.stage = this.stateSnapshot[7];
		this.params[0] = this.savedParams[0];
		if (this.params.length > 1) {
			this.params[1] = this.savedParams[1];
		}
		// flags now come from the snapshot, so after a saveState this branch runs only when that
		// save also saw flag 1048576 and filled savedExtra.
		if ((this.flags & 1048576) != 0) {
			this.params[10] = this.savedParams[2];
			this.pathStep = this.savedExtra[0];
			this.pathCommand = (byte) this.savedExtra[1];
			this.segmentTicks = (short) this.savedExtra[2];
			this.segment = (byte) this.savedExtra[3];
			this.segmentLeft = (short) this.savedExtra[4];
			this.targetX = this.savedExtra[5];
			this.targetY = this.savedExtra[6];
			this.stepDx = this.savedExtra[7];
			this.stepDy = this.savedExtra[8];
			this.fracX = this.savedExtra[9];
			this.fracY = this.savedExtra[10];
		} else {
			// Without a saved path the walk is reset, so a later walkPath starts again at record
			// 0.
			this.pathStep = -8;
			this.segmentTicks = 0;
			this.segmentLeft = 0;
		}
		if (this.kind != 0 && this.kind != 1) {
			if (this.kind == 2) {
				this.params[7] = this.savedParams[3];
			}
		} else {
			this.params[9] = this.savedParams[3];
			this.params[7] = this.savedParams[4];
		}
		this.timer = -1;
		// Health is restored before start, which picks the animation of kinds 57, 61, 72, 80 and
		// 81 from it, and again after, because start gives kinds 17, 55 and 58 their health from
		// params[8].
		this.health = this.stateSnapshot[8];
		this.start(true);
		this.health = this.stateSnapshot[8];
		// restoreState does not pass through onSignal, so an enlisted kind-58 sprite in stage 0
		// showing anim 10 or 11 is put back into hostages here.
		if (this.kind == 58 && this.stage == 0 && (this.flags & 8) != 0 && this.params[15] != 1
				&& (this.anim == 10 || this.anim == 11)) {
			Sprite.hostages.addElement(this);
		}
	}

	/**
	 * Builds a fresh sprite of the same kind and set at (x, y), with only the given flags and
	 * animation, then runs start(false). params and hitBox are copied into new arrays, so the
	 * clone can change them without touching this sprite; with flag 32 clear, start adds the new
	 * position to the copied box. The clone's spriteId is -1.
	 */
	public final Sprite cloneAt(short x, short y, int flags, int newAnim) {
		Sprite clone;
		(clone = new Sprite()).spriteId = -1;
		clone.kind = this.kind;
		clone.flags |= flags;
		clone.setId = this.setId;
		clone.anim = newAnim;
		clone.direction = this.direction;
		clone.posX = x;
		clone.posY = y;
		int len;
		if ((len = this.params.length) > 0) {
			clone.params = new short[len];
			System.arraycopy(this.params, 0, clone.params, 0, len);
		}
		clone.hitBox = new short[4];
		System.arraycopy(this.hitBox, 0, clone.hitBox, 0, 4);
		clone.start(false);
		return clone;
	}

	/**
	 * Sets flag 8 and adds the sprite to one list by kind: kind 6 to roomList (also clearing box
	 * flag 32 over its bounds), kind 10 to objectiveList, and every other kind to activeSprites.
	 * The contains check keeps a sprite from being added twice.
	 */
	public void enlist() {
		this.flags |= 8;
		Vector v;
		if (this.kind == 6) {
			v = GameScreen.roomList;
			GameScreen.setBoxFlags(this.getBounds(), 32, false);
		} else if (this.kind == 10) {
			v = GameScreen.objectiveList;
		} else {
			v = GameScreen.activeSprites;
		}
		if (!v.contains(this)) {
			v.addElement(this);
		}
	}

	/**
	 * Reverses enlist. For kind 6 it also sets box flags 64 and 32 over its bounds, ends the
	 * frozen state and asks for a redraw.
	 */
	public void delist() {
		this.flags &= ~8;
		if (this.kind == 6) {
			GameScreen.setBoxFlags(this.getBounds(), 64, true);
			GameScreen.setBoxFlags(this.getBounds(), 32, true);
			if (GameScreen.frozen) {
				GameScreen.frozen = false;
			}
			GameScreen.needsRedraw = true;
			GameScreen.roomList.removeElement(this);
		} else if (this.kind == 10) {
			GameScreen.objectiveList.removeElement(this);
		} else {
			GameScreen.activeSprites.removeElement(this);
		}
	}

	/**
	 * Pushes the sprite at the head of its cell's list. A sprite with either link set, or already
	 * the head, is taken as linked and not inserted again, so repeated calls are harmless; flag
	 * 32768 is cleared either way.
	 */
	public final void linkToCell() {
		Sprite head = GameScreen.spriteGrid[this.cellRow][this.cellCol];
		if (this.nextInCell == null && this.prevInCell == null && this != head) {
			this.nextInCell = head;
			this.prevInCell = null;
			if (head != null) {
				head.prevInCell = this;
			}
			GameScreen.spriteGrid[this.cellRow][this.cellCol] = this;
		}
		this.flags &= ~32768;
	}

	/**
	 * Splices the sprite out of its cell list and sets flag 32768. cellRow and cellCol must still
	 * name the cell it was linked in, which is why updateCell unlinks before changing them. A
	 * second call finds no links and no longer finds the sprite at the head, so it only sets the
	 * flag again.
	 */
	public final void unlinkFromCell() {
		Sprite prev = this.prevInCell;
		Sprite next = this.nextInCell;
		this.prevInCell = null;
		this.nextInCell = null;
		if (next != null) {
			next.prevInCell = prev;
		}
		if (prev != null) {
			prev.nextInCell = next;
		} else {
			if (this == GameScreen.spriteGrid[this.cellRow][this.cellCol]) {
				GameScreen.spriteGrid[this.cellRow][this.cellCol] = next;
			}
		}
		this.flags |= 32768;
	}

	/**
	 * Does nothing unless stage is 0, so a second call after the stage has changed is a no-op. For
	 * kinds 5, 7, 58 and 74, success chooses between two outcomes.
	 */
	public final void die(boolean success) {
		if (this.stage == 0) {
			GameScreen.objectiveCheckPending = true;
			switch (this.kind) {
				// A living kind-2 hero without a party slot is recruited: it is enlisted, signals
				// 3 and moves to stage 1. Any other kind-2 call sets stage -1.
				case 2:
					if (((Hero) this).partySlot < 0 && this.health > 0) {
						recruitCount++;
						this.flags &= ~1024;
						this.enlist();
						this.notifyLinked(3, this.spriteId);
						this.stage = 1;
						GameScreen.queueMessage(67 + ((Hero) this).partySlot - 1, (byte) 1, 0);
						return;
					}
					this.stage = -1;
					return;
				// Kind 5 is added to corpses and leaves the pending count whichever the outcome.
				case 5:
					{
						if (!corpses.contains(this)) {
							corpses.addElement(this);
						}
						this.flags &= ~1024;
						--pendingBombs;
						// Success stops the health drain (flag 262144) and sends signals 5, 2, 1,
						// 3 and 9 to its links; message 61 means bombs remain, and 78 means none
						// do.
						if (success) {
							this.flags &= ~262144;
							this.stage = 1;
							this.anim = 1;
							this.notifyLinked(5, this.spriteId);
							this.notifyLinked(2, this.spriteId);
							this.notifyLinked(1, this.spriteId);
							this.notifyLinked(3, this.spriteId);
							this.notifyLinked(9, this.spriteId);
							if (pendingBombs > 0) {
								GameScreen.queueMessage(61, (byte) 1, 0);
								return;
							}
							GameScreen.queueMessage(78, (byte) 1, 0);
							return;
						}
						// Failure is a detonation: one blast at the position in the sprite's
						// direction, and three more offset by random amounts of -29 to 29 on each
						// axis, since nextInt() % 30 keeps the sign. The sprite in params[9] also
						// fails, the camera is released and the level ends.
						this.stage = -1;
						this.flags |= 32768;
						this.spawnProjectile(this.direction, this.posX, this.posY, this.kind, (byte) 0, true);
						this.spawnProjectile(0,
								(short) (this.posX + GameScreen.random.nextInt() % 30),
								(short) (this.posY + GameScreen.random.nextInt() % 30),
								this.kind, (byte) 0, true);
						this.spawnProjectile(0,
								(short) (this.posX + GameScreen.random.nextInt() % 30),
								(short) (this.posY + GameScreen.random.nextInt() % 30),
								this.kind, (byte) 0, true);
						this.spawnProjectile(0,
								(short) (this.posX + GameScreen.random.nextInt() % 30),
								(short) (this.posY + GameScreen.random.nextInt() % 30),
								this.kind, (byte) 0, true);
						if (this.params[9] >= 0) {
							GameScreen.sprites[this.params[9]].die(false);
						}
						GameScreen.cameraTarget = null;
						GameScreen.endLevel(this, -1);
						return;
					}
				case 7:
					{
						// A failed kind 7 keeps stage 0, so die can run for it again; success
						// moves it to stage 1.
						this.stage = success ? 1 : 0;
						this.unlinkFromCell();
						this.notifyLinked(5, this.spriteId);
						if (success) {
							// With forcedRefresh set, signal 1 goes through the immediate variant
							// and signal 4 is not sent.
							if (GameScreen.forcedRefresh) {
								this.notifyLinked(1, this.spriteId, GameScreen.forcedRefresh);
							} else {
								this.notifyLinked(1, this.spriteId);
							}
							this.notifyLinked(2, this.spriteId);
							this.notifyLinked(8, this.spriteId);
							this.notifyLinked(9, this.spriteId);
							if (!GameScreen.forcedRefresh) {
								this.notifyLinked(4, this.spriteId);
							}
							this.notifyLinked(3, this.spriteId);
							GameScreen.playAudio(9);
						}
						// The animation steps one up on success and one down on failure, and tile
						// flag 16 is set or cleared over the bounds to match.
						this.anim += success ? 1 : -1;
						short[] box;
						GameScreen.setTileFlags((box = this.getBounds())[0], box[1], box[2], box[3], 16, success);
						this.setAnim(this.anim);
						return;
					}
				case 11:
				case 71:
					// A params[10] other than -1 is stored in counters[21] before game state 3 is
					// entered.
					if (this.params[10] != -1) {
						GameScreen.counters[21] = this.params[10];
						GameScreen.setGameState((byte) 3, 20);
					}
					this.flags &= ~1024;
					this.stage = 1;
					return;
				case 57:
					// Kind 57 activates the sprite in params[6] the way signal 1 does, then falls
					// through to set tile flag 6 like kind 17.
					if (this.params[6] > -1) {
						GameScreen.sprites[this.params[6]].enlist();
						GameScreen.sprites[this.params[6]].flags |= 512;
						GameScreen.sprites[this.params[6]].linkToCell();
						GameScreen.sprites[this.params[6]].move(false, false);
						Hero.stateFlags = 8192;
					}
				case 17:
					GameScreen.setTileFlags(this.posX, this.posY, this.posX, this.posY, 6, true);
					break;
				case 19:
				case 20:
					{
						// Kind 19 gives id 0 and kind 20 id 1, which choose both the message and
						// the grenade slot.
						int id = this.kind - 19;
						this.unlinkFromCell();
						this.stage = 1;
						GameScreen.queueMessage(62 + id, (byte) 1, 0);
						// A pickup adds 2, capped at 4. difficulty 4 doubles both values and 1
						// halves them. Example: 3 held plus 2 gives 5, capped to 4.
						int maxAmmo = 4;
						int ammoRestore = 2;
						if (GameScreen.difficulty == 4) {
							ammoRestore = 4;
							maxAmmo = 8;
						} else if (GameScreen.difficulty == 1) {
							ammoRestore = 1;
							maxAmmo = 2;
						}
						Hero.grenadeCounts[0 + id] += ammoRestore;
						if (Hero.grenadeCounts[0 + id] > maxAmmo) {
							Hero.grenadeCounts[0 + id] = maxAmmo;
						}
						GameScreen.paintStrip(2, 0 + id, Hero.grenadeCounts[0 + id]);
						this.notifyLinked(1, this.spriteId);
						return;
					}
				case 21:
					// Kind 21 saves the game under its own id, and its stage stays 0.
					this.flags &= ~16;
					this.flags &= ~8;
					GameScreen.queueMessage(166, (byte) 0, 0);
					GameScreen.saveGame(this.spriteId);
					return;
				// Kinds 22, 44 and 55 share the common ending below with kinds 17 and 57.
				case 22:
				case 44:
				case 55:
					break;
				case 49:
					this.flags &= ~1024;
					this.stage = 1;
					return;
				case 58:
					{
						if (!corpses.contains(this)) {
							corpses.addElement(this);
						}
						// hudValues[4] and civiliansLost change only while that counter is still
						// positive, so it never drops below 0.
						if (!success && GameScreen.hudValues[4] > 0) {
							GameScreen.hudValues[4]--;
							GameScreen.civiliansLost++;
						}
						// Success sends signals 1, 3 and 9, turns the sprite to state 4 facing
						// direction 0, and counts it in hudValues[4].
						if (success) {
							this.notifyLinked(1, this.spriteId);
							this.notifyLinked(3, this.spriteId);
							this.notifyLinked(9, this.spriteId);
							this.stage = 1;
							if (this.kind == 58) {
								this.nextState = 4;
								this.direction = 0;
								this.setAnim(this.nextState);
							}
							GameScreen.hudValues[4]++;
						} else {
							// Failure pushes the body out of walls twice and plays the anim picked
							// by changeState(526). That is base 14 with bit 0x200, so direction 2
							// gives anim 15 and direction 6 gives anim 14 mirrored, the two
							// animations placeAt treats as dead.
							this.stage = -1;
							this.pushOutOfWalls();
							this.pushOutOfWalls();
							if (this.kind == 58) {
								this.changeState(526, this.direction);
							}
							// The level ends when params[15] is 1, or when ten casualties have
							// been counted with counters[18] positive. Otherwise a death outside
							// viewBox, unless cooldown is -127, adds a path point marked 57.
							if (this.params[15] == 1) {
								GameScreen.endLevel(this, -1);
							} else if (GameScreen.counters[18] > 0 && casualtyCount >= 10) {
								GameScreen.endLevel(this, -1);
							} else if (this.cooldown != -127
									&& !GameScreen.pointInBox(GameScreen.viewBox, this.posX, this.posY)) {
								GameScreen.addPathPoint(this.posX, this.posY, 57);
							}
						}
						// Both outcomes then clear engaged, send signal 2, leave hostages and
						// enlist the sprite.
						this.engaged = false;
						this.notifyLinked(2, this.spriteId);
						Sprite.hostages.removeElement(this);
						this.enlist();
						return;
					}
				case 74:
					// Kind 74 sets box flags 7 over its bounds on success; think clears them every
					// tick while the sprite is listed.
					if (success) {
						GameScreen.setBoxFlags(this.getBounds(), 7, true);
						return;
					}
					return;
				default:
					return;
			}
			// Common ending for kinds 17, 57, 22, 44 and 55.
			this.flags &= ~1024;
			this.stage = 1;
			return;
		}
	}

	/**
	 * Applies one hit to a living sprite; the low byte of power is the damage. Bit 1024 makes the
	 * reactions of kinds 58, 5, 46, 47, 45 and 61 ignore the damage. Bit 2048 kills kind 58
	 * (without 1024) and kind 5 at once. The first block is skipped while GameScreen flag 1 is
	 * set. The second block, for kinds 55, 17, 72, 80, 81, 75, 57, 61 and 44, runs regardless of
	 * that flag.
	 */
	public void hit(Sprite attacker, int power) {
		if (this.health > 0) {
			// Kept in scratch so the branches below can test its bits; for example power 0x14 is
			// 20 damage with no flag bits.
			Sprite.scratch = power;
			int damage = power & 0xff;
			if (!GameScreen.isFlagSet(1)) {
				// Kind 58 loses the full damage only while params[11] is 10 and params[10] is 0 or
				// more. Otherwise each hit costs a fixed 4, so 100 health lasts 25 hits.
				if (this.kind == 58) {
					if ((Sprite.scratch & 1024) != 1024) {
						if ((Sprite.scratch & 3072) == 0) {
							GameScreen.addEffectSlot(0, this.posX, (short) (this.posY - 12), 0);
						}
						if (this.params[11] == 10 && this.params[10] >= 0) {
							this.health -= damage;
						} else {
							this.health -= 4;
						}
						if ((Sprite.scratch & 2048) == 2048) {
							this.health = 0;
						}
					}
					if (this.health <= 0) {
						// A sprite in stage 1 or with flag 65536 is put back to stage 0 first,
						// because die only acts in stage 0.
						if (this.stage == 1 || (this.flags & 65536) == 65536) {
							this.stage = 0;
							if (this.kind == 58) {
								this.anim -= 0;
							}
							this.flags &= ~65536;
						}
						this.flags |= 16777216;
						++casualtyCount;
						this.die(false);
						this.engaged = false;
					} else {
						this.engaged = true;
					}
				} else if (this.kind == 5) {
					// Kind 5 is destroyed by any hit without bit 1024; with 1024 it still fails
					// when bit 2048 is set.
					if ((Sprite.scratch & 1024) != 1024) {
						this.health = 0;
					}
					if (this.health <= 0 || 0 != (Sprite.scratch & 2048)) {
						this.die(false);
					}
				} else if (this.kind == 46) {
					if ((Sprite.scratch & 1024) != 1024) {
						this.health = 0;
						this.cooldown = 0;
						GameScreen.playAudio(1);
						// 262160 & 0xff is 16, so this tests for anim 16. Command 262181 plays
						// anim 37, and the sprite in params[7] gets command 11.
						if (this.anim == (262160 & 0xff)) {
							this.sendCommand(262181, true);
							short target;
							if ((target = this.params[7]) != -1 && GameScreen.sprites[target] != null) {
								GameScreen.sprites[target].sendCommand(11, false);
							}
						} else {
							// Command 131104 plays anim 32, mirrored when the sprite was moving
							// left.
							this.sendCommand(131104, this.velX < 0);
						}
					}
				} else if (this.kind == 47) {
					if ((Sprite.scratch & 1024) != 1024) {
						if (this.health > 0) {
							// Only the first hit while alive counts in civilianHits. counters[11]
							// or counters[14] is set to 20, by whether a kind-46 sprite made the
							// hit.
							++GameScreen.civilianHits;
							if (attacker.kind == 46) {
								GameScreen.counters[11] = 20;
							} else {
								GameScreen.counters[14] = 20;
							}
							// A hero's hit sends nothing. Any other attacker sends signal 1 if the
							// sprite was engaged and signal 3 if it was not.
							if (attacker.kind != 2) {
								if (this.engaged) {
									this.notifyLinked(1, this.spriteId);
								} else {
									this.notifyLinked(3, this.spriteId);
								}
							}
						}
						this.health = 0;
						// The reaction animation is the low byte of each command. It is 12 from
						// anim 11, facing the attacker when that is in anim 28, 37 or 9 for a hero
						// attacker, and 15 or 3 otherwise. Each branch returns before the block
						// below.
						if (this.anim == 11) {
							if (attacker.kind != 2 && attacker.anim == (131100 & 0xff)) {
								this.sendCommand(65548, this.posX < attacker.posX);
								return;
							}
							this.sendCommand(262156, this.velX < 0);
							return;
						}
						if (attacker.kind == 2) {
							if (this.anim == (262160 & 0xff)) {
								this.sendCommand(262181, this.velX < 0);
								return;
							}
							this.sendCommand(262153, this.velX < 0);
							return;
						}
						if (this.anim == (262159 & 0xff)) {
							this.sendCommand(262159, this.velX < 0);
							return;
						}
						this.sendCommand(131075, this.velX < 0);
						return;
					}
				} else if (this.kind == 45 && (Sprite.scratch & 1024) != 1024) {
					this.health = 0;
					this.setAnim(2);
				}
			}
			// This block runs after the one above unless that block returned.
			if (this.kind != 55 && this.kind != 17) {
				if (this.kind != 72 && this.kind != 81 && this.kind != 80) {
					if (this.kind == 75) {
						// nextInt() % 4 lies in -3..3, with 0 raised to 1, so up to three puffs
						// appear within range; a kind-1 attacker always gives three within 9
						// pixels.
						int fx = GameScreen.random.nextInt() % 4;
						int range = 20;
						if (fx == 0) {
							fx = 1;
						}
						if (attacker.kind == 1) {
							fx = 3;
							range = 10;
						}
						for (int i = 0; i < fx; i++) {
							GameScreen.addEffectSlot(0,
									(short) (this.posX + GameScreen.random.nextInt() % range),
									(short) (this.posY + GameScreen.random.nextInt() % range),
									1024);
						}
					} else if (this.kind == 57) {
						// Kind 57 takes the full damage and shows its bar for a cooldown of 20
						// draws; its puffs appear around a point 30 pixels above its base.
						this.health -= damage;
						this.cooldown = 20;
						int fx = GameScreen.random.nextInt() % 4;
						int range = 25;
						if (fx == 0) {
							fx = 1;
						}
						if (attacker.kind == 1) {
							fx = 3;
							range = 10;
						}
						for (int i = 0; i < fx; i++) {
							GameScreen.addEffectSlot(0,
									(short) (this.posX + GameScreen.random.nextInt() % range),
									(short) (this.posY - 30 + GameScreen.random.nextInt() % range),
									1024);
						}
						// At 0 or below it sets flag 64, loses flag 1024, shows anim 2, dies with
						// success and repaints the visible tiles with itself as the only layer.
						if (this.health <= 0) {
							this.flags |= 64;
							this.flags &= ~1024;
							this.setAnim(2);
							this.die(true);
							this.updateRegion();
							return;
						}
					} else if (this.kind == 61) {
						if ((Sprite.scratch & 1024) != 1024) {
							// Kind 61 loses a fixed 400 per hit, so its starting 100 health ends
							// with the first hit that lacks bit 1024.
							this.health -= 400;
							this.cooldown = 20;
							if (this.health <= 0) {
								this.flags &= ~1024;
								this.setAnim(0);
								this.die(true);
								this.updateRegion();
								return;
							}
						}
					} else if (this.kind == 44) {
						this.health -= damage;
						// Kind 44 changes to anim 1 only once health is below 0, not at exactly 0.
						if (this.health < 0) {
							this.setAnim(1);
							this.flags |= 64;
							this.flags &= ~1024;
						}
					}
				} else {
					// Kinds 72, 80 and 81 start with 20 health, so for example a single 20-damage
					// hit destroys them.
					this.health -= damage;
					if (this.health <= 0) {
						this.flags |= 64;
						this.flags &= ~1024;
						if (this.kind == 72) {
							this.setAnim(0);
						} else if (this.kind == 80) {
							this.setAnim(0);
						} else if (this.kind == 81) {
							this.setAnim(0);
						}
						this.die(true);
						return;
					}
				}
			} else {
				// Kinds 55 and 17 take full damage and set cooldown to 120. On death the sprite
				// leaves its list and explodes. Kind 55 adds three more blasts at random offsets,
				// ends the level and clears the wave text, while kind 17 just leaves its cell.
				this.health -= damage;
				this.cooldown = 120;
				if (this.health <= 0) {
					this.delist();
					this.spawnProjectile(0, this.posX, this.posY, this.kind, (byte) 0, true);
					if (this.kind == 55) {
						this.spawnProjectile(0,
								(short) (this.posX + GameScreen.random.nextInt() % 30),
								(short) (this.posY + GameScreen.random.nextInt() % 30),
								this.kind, (byte) 0, true);
						this.spawnProjectile(0,
								(short) (this.posX + GameScreen.random.nextInt() % 30),
								(short) (this.posY + GameScreen.random.nextInt() % 30),
								this.kind, (byte) 0, true);
						this.spawnProjectile(0,
								(short) (this.posX + GameScreen.random.nextInt() % 30),
								(short) (this.posY + GameScreen.random.nextInt() % 30),
								this.kind, (byte) 0, true);
						GameScreen.endLevel(this, -1);
						GameScreen.waveTextId = -1;
					} else {
						this.unlinkFromCell();
					}
					this.die(true);
					return;
				}
			}
		}
	}

	// forwards a signal to the sprite linked in params[signal]
	public final void notifyLinked(int signal, int source) {
		short target;
		// The target must be inside params, non-negative and different from source. onSignal
		// forwards with the same source, so a chain that loops back to the sprite that started it
		// stops there.
		if (signal < this.params.length && (target = this.params[signal]) >= 0 && source != target) {
			GameScreen.sprites[target].onSignal(signal, source, this.spriteId);
			// A signal-1 link is cleared after use, so each sprite sends signal 1 through it at
			// most once.
			if (signal == 1) {
				this.params[signal] = -1;
			}
		}
	}

	/**
	 * Variant used for signal 1 with an immediate flag. A target of kind 22 or 51 handles it with
	 * onSignalForced when immediate is true; otherwise it passes the signal straight on through
	 * its own links without reacting. Other targets always get onSignalForced. Unlike the
	 * two-argument form, this one keeps the link in params[signal].
	 */
	public final void notifyLinked(int signal, int source, boolean immediate) {
		short target;
		if (signal < this.params.length && (target = this.params[signal]) >= 0 && source != target) {
			if (GameScreen.sprites[target].kind == 22 || GameScreen.sprites[target].kind == 51) {
				if (immediate) {
					GameScreen.sprites[target].onSignalForced(signal, source, this.spriteId, immediate);
					return;
				}
				GameScreen.sprites[target].notifyLinked(signal, source, immediate);
				return;
			}
			GameScreen.sprites[target].onSignalForced(signal, source, this.spriteId, immediate);
		}
	}

	/**
	 * Reacts to a signal and then, for every signal but 3, forwards it through the sprite's own
	 * link in params[signal]. Signal 1 activates the sprite, 2 and 8 deactivate it, 3 sets flag 16
	 * and activates some kinds, 4 adds a path point, 5 calls die(true), and 9 starts a health
	 * drain or a path. Some kinds return early and forward nothing.
	 */
	public void onSignal(int signal, int source, int sender) {
		switch (signal) {
			case 1:
				{
					// A hero is recruited through die(true) and also signals 3.
					if (this.kind == 2) {
						this.die(true);
						this.notifyLinked(3, this.spriteId);
					} else {
						// Kind 22 becomes the camera target. With a script index in params[7], it
						// moves to the view centre and starts that cutscene in game state 4.
						if (this.kind == 22) {
							GameScreen.cameraTarget = this;
							if (GameScreen.sniperMode) {
								GameScreen.setTeleporting(true, this.posX, this.posY);
								GameScreen.beginMoveTo(GameScreen.cameraTarget.posX, GameScreen.cameraTarget.posY, 1);
								GameScreen.updatePathMovement();
							}
							short scriptIndex;
							if ((scriptIndex = this.params[7]) >= 0) {
								this.posX = (short) (GameScreen.cameraX + Viewport.halfWidth);
								this.posY = (short) (GameScreen.cameraY + Viewport.halfHeight);
								GameScreen.cutscenePaths = GameScreen.cutsceneScripts[scriptIndex];
								GameScreen.cutsceneTick = 0;
								GameScreen.setGameState((byte) 4, -1);
								GameScreen.cutsceneDone = false;
								Hero member = Hero.leader;
								// Script rows hold a sprite id in column 0 and a start position in
								// columns 2 and 3; bit 0x8000 on the id marks a row to skip.
								// Recruited heroes (partySlot >= 0, anim not 66) are replaced in
								// order by party members from Hero.leader on. Once the party runs
								// out, or for a dead actor, the row is marked skipped.
								for (int i = 0; i < GameScreen.cutscenePaths.length; i++) {
									GameScreen.cutscenePaths[i][0] &= ~0x8000;
									Sprite actor;
									if ((actor = GameScreen.sprites[GameScreen.cutscenePaths[i][0]]).kind == 2) {
										if (actor.anim != 66 && ((Hero) actor).partySlot >= 0) {
											if (member == null || actor.health <= 0) {
												GameScreen.cutscenePaths[i][0] |= 0x8000;
												continue;
											}
											GameScreen.cutscenePaths[i][0] = member.spriteId;
											actor = member;
											member = member.next;
										}
									} else if (actor.health <= 0) {
										GameScreen.cutscenePaths[i][0] |= 0x8000;
									}
									GameScreen.cutscenePaths[i][2] = actor.posX;
									GameScreen.cutscenePaths[i][3] = actor.posY;
								}
								// Kind-14 sprites are taken out of their cells when a cutscene
								// starts, and counters[2] is cleared.
								for (int i = 0; i < GameScreen.activeSprites.size(); i++) {
									Sprite other;
									if ((other = (Sprite) GameScreen.activeSprites.elementAt(i)).kind == 14) {
										other.unlinkFromCell();
									}
									GameScreen.counters[2] = 0;
								}
								GameScreen.counters[2] = 0;
							}
						} else if (this.kind == 58) {
							// Only kind-58 sprites in anim 10 or 11, and without params[15] equal
							// to 1, join hostages.
							if ((this.anim == 10 || this.anim == 11) && !Sprite.hostages.contains(this)
									&& this.params[15] != 1) {
								Sprite.hostages.addElement(this);
							}
						} else if (this.kind == 28) {
							GameScreen.activeHint = this;
							if (9 == this.params[5]) {
								Hero.regroupFollowers();
							}
							// effectQueue[0] is zeroed and slots 3, 6, ..., 30 are set to -1.
							GameScreen.effectQueue[0] = 0;
							for (int i = 0; i < 10; i++) {
								GameScreen.effectQueue[i * 3 + 3] = -1;
							}
						} else if (this.kind == 11) {
							// Kind 11 only gets flag 16 and forwards nothing.
							this.flags |= 16;
							return;
						}
						// Every other kind is enlisted, marked for the grid and linked into its
						// cell.
						this.enlist();
						this.flags |= 512;
						this.linkToCell();
					}
					// move(false, false) applies velocity once without wall checks and refreshes
					// the cell; pickups of kinds 19 and 20 then return without forwarding.
					this.move(false, false);
					if (this.kind != 19 && this.kind != 20) {
						break;
					}
					return;
				}
			case 2:
			case 8:
				// Deactivation: the sprite leaves its cell and its list, flags 512 and 8 are
				// cleared, and signal 8 is forwarded as 2 through params[2].
				this.unlinkFromCell();
				this.flags &= ~512;
				this.flags &= ~8;
				this.delist();
				signal = 2;
				// Kind 51 hides its hint through counters[23] and forwards nothing.
				if (this.kind == 51) {
					GameScreen.counters[23] = -1;
					return;
				}
				// Kinds 7 and 74 complete here, and kind 6 also sends signals 3 and 1 before
				// forwarding 2.
				if (this.kind == 7 || this.kind == 74) {
					this.die(true);
				}
				if (this.kind == 6) {
					this.notifyLinked(3, this.spriteId);
					this.notifyLinked(1, this.spriteId);
					break;
				}
				if (this.kind == 28 && GameScreen.activeHint == this) {
					GameScreen.activeHint = null;
					GameScreen.paintStrip(7, 0, 0);
				}
				break;
			case 3:
				// Kinds 22, 28 and 58 then run the signal-1 handling on themselves, which forwards
				// signal 1 from them.
				this.flags |= 16;
				if (this.kind == 22 || this.kind == 28 || this.kind == 58) {
					this.onSignal(1, this.spriteId, this.spriteId);
				}
				// Kinds 49, 21 and 46 are activated directly: listed, linked and moved once.
				if (this.kind == 49 || this.kind == 21 || this.kind == 46) {
					this.enlist();
					this.flags |= 512;
					this.flags |= 16;
					this.linkToCell();
					this.move(false, false);
				}
				if (this.kind == 58) {
					// Kind 58 also runs signal 9 on itself, which sets its path flag and forwards
					// 9.
					this.onSignal(9, this.spriteId, this.spriteId);
					break;
				}
				if (this.kind == 42) {
					this.enlist();
				}
				break;
			case 4:
				// Adds a path point at the sprite's position with marker -1.
				GameScreen.addPathPoint(this.posX, this.posY, -1);
				break;
			case 5:
				this.die(true);
				break;
			case 9:
				// Signal 9 starts the health drain of a kind-5 bomb (flag 262144, handled at the
				// end of think) without forwarding it, and starts path following for kind 58.
				if (this.kind == 5) {
					this.flags |= 262144;
					return;
				}
				if (this.kind == 58) {
					this.flags |= 1048576;
				}
				break;
			default:
				break;
		}
		if (signal != 3) {
			this.notifyLinked(signal, source);
		}
	}

	// like onSignal, but can play a linked script through to its end at once
	public final void onSignalForced(int signal, int source, int sender, boolean immediate) {
		// Only signal 1 is handled here; any other is just forwarded with the same immediate flag.
		// The cutscene setup differs from onSignal: recruited heroes are swapped in without the
		// checks of anim 66 or health. Kind 58 joins hostages in any animation.
		switch (signal) {
			case 1:
				{
					if (this.kind == 2) {
						this.die(true);
						this.notifyLinked(3, this.spriteId);
					} else {
						if (this.kind == 22) {
							GameScreen.cameraTarget = this;
							if (GameScreen.sniperMode) {
								GameScreen.setTeleporting(true, this.posX, this.posY);
								GameScreen.beginMoveTo(GameScreen.cameraTarget.posX, GameScreen.cameraTarget.posY, 1);
								GameScreen.updatePathMovement();
							}
							short scriptIndex;
							if ((scriptIndex = this.params[7]) >= 0) {
								this.posX = (short) (GameScreen.cameraX + Viewport.halfWidth);
								this.posY = (short) (GameScreen.cameraY + Viewport.halfHeight);
								GameScreen.cutscenePaths = GameScreen.cutsceneScripts[scriptIndex];
								GameScreen.cutsceneTick = 0;
								GameScreen.setGameState((byte) 4, -1);
								GameScreen.cutsceneDone = false;
								Hero member = Hero.leader;
								for (int i = 0; i < GameScreen.cutscenePaths.length; i++) {
									GameScreen.cutscenePaths[i][0] &= ~0x8000;
									Sprite actor;
									if ((actor = GameScreen.sprites[GameScreen.cutscenePaths[i][0]]).kind == 2
											&& ((Hero) actor).partySlot >= 0) {
										if (member == null) {
											GameScreen.cutscenePaths[i][0] |= 0x8000;
											continue;
										}
										GameScreen.cutscenePaths[i][0] = member.spriteId;
										actor = member;
										member = member.next;
									} else if (actor.health <= 0) {
										GameScreen.cutscenePaths[i][0] |= 0x8000;
									}
									GameScreen.cutscenePaths[i][2] = actor.posX;
									GameScreen.cutscenePaths[i][3] = actor.posY;
								}
								for (int i = 0; i < GameScreen.activeSprites.size(); i++) {
									Sprite other;
									if ((other = (Sprite) GameScreen.activeSprites.elementAt(i)).kind == 14) {
										other.unlinkFromCell();
									}
									GameScreen.counters[2] = 0;
								}
								GameScreen.counters[2] = 0;
							}
							// With immediate set, the whole script runs here before returning, and
							// the script state is then torn down. The party is regrouped only when
							// no state change is pending. The sprite held in cameraTarget when the
							// script ended gets die(true) and sends signal 3, and a positive
							// params[8] on it also saves the game.
							if (immediate && GameScreen.cutscenePaths != null) {
								while (!GameScreen.cutsceneDone) {
									GameScreen.updatePaths(GameScreen.cutscenePaths, GameScreen.cutsceneTick++);
								}
								if (GameScreen.cutsceneDone) {
									Sprite current = GameScreen.cameraTarget;
									GameScreen.cutsceneTick = -1;
									GameScreen.setGameState((byte) 0, -1);
									GameScreen.cameraTarget = null;
									GameScreen.cutscenePaths = null;
									// The party is reset only if setGameState left currentState at
									// 0. Orders and target are cleared, followers regrouped, the
									// camera moved to the leader unless the party is parked, and
									// every member placed again through setPosition so their cells
									// update.
									if (GameScreen.currentState == 0) {
										Hero.stateFlags = 0;
										Hero.target = null;
										Hero.regroupFollowers();
										if (!GameScreen.partyParked) {
											GameScreen.moveCameraTo(Hero.leader.posX, Hero.leader.posY);
										}
										Hero.indicator.flags &= ~512;
										for (Hero member = Hero.leader; member != null; member = member.next) {
											member.setPosition(member.posX, member.posY);
										}
										GameScreen.updatePathMovement();
										GameScreen.needsRedraw = true;
									}
									current.die(true);
									current.notifyLinked(3, current.spriteId);
									if (current.params[8] > 0) {
										GameScreen.saveGame(-1);
									}
								}
							}
						} else if (this.kind == 58) {
							if (!Sprite.hostages.contains(this) && this.params[15] != 1) {
								Sprite.hostages.addElement(this);
							}
						} else if (this.kind == 28) {
							GameScreen.activeHint = this;
							if (9 == this.params[5]) {
								Hero.regroupFollowers();
							}
							GameScreen.effectQueue[0] = 0;
							for (int i = 0; i < 10; i++) {
								GameScreen.effectQueue[i * 3 + 3] = -1;
							}
						} else if (this.kind == 11) {
							this.flags |= 16;
							return;
						}
						this.enlist();
						this.flags |= 512;
						this.linkToCell();
					}
					this.move(false, false);
					if (this.kind != 19 && this.kind != 20) {
						break;
					}
					return;
				}
			default:
				break;
		}
		if (signal != 3) {
			this.notifyLinked(signal, source, immediate);
		}
	}

	/**
	 * Returns false and leaves the animation running when newAnim is already playing, so repeating
	 * a command does not restart it.
	 */
	public final boolean switchAnim(int newAnim, boolean unused) {
		if (this.anim == newAnim) {
			return false;
		}
		this.setAnim(newAnim);
		return true;
	}

	// bit 0x40000 keeps facing, 0x10000/0x20000 pick the facing; the low byte is the animation
	public final void sendCommand(int command, boolean faceLeft) {
		// Mirroring is cleared first, so the sprite ends unmirrored unless a facing bit sets flag
		// 1: 0x20000 mirrors when faceLeft is true, and 0x10000 mirrors when it is false. For
		// example 131103 (0x2001F) with faceLeft true plays anim 31 mirrored.
		if (this.isMirrored()) {
			this.flags &= ~1;
		}
		if ((command & 0x40000) == 0) {
			if (faceLeft) {
				if ((command & 0x10000) != 0) {
					this.flags &= ~1;
				} else if ((command & 0x20000) != 0) {
					this.flags |= 1;
				}
			} else if ((command & 0x20000) != 0) {
				this.flags &= ~1;
			} else if ((command & 0x10000) != 0) {
				this.flags |= 1;
			}
		}
		this.switchAnim(command & 0xff, true);
	}

	public final boolean isMirrored() {
		if ((this.flags & 1) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Restarts newAnim at tick 0 and shows its first frame. The test is on the current anim, so
	 * nothing changes while anim is negative.
	 */
	public final void setAnim(int newAnim) {
		if (this.anim >= 0) {
			this.animFinished = false;
			this.anim = newAnim;
			this.frameTick = 0;
			short start = animOffsets[this.setId][this.anim];
			this.frame = frameIndices[this.setId][start + this.frameTick] & 0xff;
		}
	}

	/**
	 * Picks the animation base & 0x7f plus a direction offset, mirroring where one side-facing
	 * animation serves both sides. Bit 0x400 uses offset 0. Bit 0x200 maps directions 0 to 3 to 0,
	 * 0, 1, 1 and 4 to 7 to 1, 1, 0, 0 mirrored. Bit 0x800 accepts only directions 0, 2 and 6 (6
	 * as 2 mirrored) and halves them; other directions return with mirroring already cleared.
	 * Otherwise 5 to 7 become 3, 2, 1 mirrored, or with bit 0x100, 5 and 6 stay and 7 becomes 5
	 * mirrored.
	 */
	public final void changeState(int base, int dir) {
		int oldAnim = this.anim;
		if ((base & 0x400) != 0) {
			dir = 0;
		} else if ((base & 0x200) != 0) {
			if ((dir >>= 1) > 1) {
				dir = 3 - dir;
				this.flags |= 1;
			} else {
				this.flags &= ~1;
			}
		} else if ((base & 0x800) != 0) {
			this.flags &= ~1;
			if (dir == 6) {
				dir = 2;
				this.flags |= 1;
			} else if (dir != 0 && dir != 2) {
				return;
			}
			dir >>= 1;
		} else if (dir >= 5) {
			if ((base & 0x100) != 0) {
				if (dir >= 7) {
					dir = 12 - dir;
					this.flags |= 1;
				} else {
					this.flags &= ~1;
				}
			} else {
				dir = 8 - dir;
				this.flags |= 1;
			}
		} else {
			this.flags &= ~1;
		}
		this.anim = (base & 0x7f) + dir;
		// setAnim runs only on a real change, so a repeated state keeps its frame progress.
		if (oldAnim != this.anim) {
			this.setAnim(this.anim);
		}
	}

	/**
	 * Jumps to a given tick; a tick past the animation's length wraps, so 8 in a 6-tick animation
	 * becomes 2.
	 */
	public final void setFrameTick(int tick) {
		this.frameTick = tick;
		short start = animOffsets[this.setId][this.anim];
		int count;
		if ((count = animOffsets[this.setId][this.anim + 1] - start) < tick) {
			this.frameTick %= count;
		}
		this.frame = frameIndices[this.setId][start + this.frameTick] & 0xff;
	}

	/**
	 * Counts ticks, that is entries in frameIndices, not distinct frames.
	 */
	public final int getFrameCount() {
		short start = animOffsets[this.setId][this.anim];
		return animOffsets[this.setId][this.anim + 1] - start;
	}

	/**
	 * Sets animation, tick and position directly, as draw does for GameScreen.iconSprite with
	 * playTick: a 10-tick animation at phase 23 shows tick 3. A kind-58 sprite placed in anim 14
	 * or 15 is marked dead.
	 */
	public void placeAt(int tablePos, int phase, int x, int y) {
		if (phase < 0) {
			phase = 575769600;
		}
		short start = animOffsets[this.setId][tablePos];
		int m = phase % (animOffsets[this.setId][tablePos + 1] - start);
		this.frame = frameIndices[this.setId][start + m] & 0xff;
		this.frameTick = m;
		this.anim = tablePos;
		this.posX = (short) x;
		this.posY = (short) y;
		if (this.kind == 58 && (this.anim == 15 || this.anim == 14)) {
			this.health = 0;
			this.flags |= 16777216;
			this.stage = -1;
		}
	}

	/**
	 * Returns a new array on each call, also kept in lastBox. With flag 32 the box is relative:
	 * position (100, 50) with hitBox (-8, -16, 8, 0) gives (92, 34, 108, 50).
	 */
	public short[] getBounds() {
		short[] a = new short[4];
		if ((this.flags & 32) == 0) {
			a[0] = this.hitBox[0];
			a[2] = this.hitBox[2];
			a[1] = this.hitBox[1];
			a[3] = this.hitBox[3];
		} else {
			a[0] = (short) (this.posX + this.hitBox[0]);
			a[2] = (short) (this.posX + this.hitBox[2]);
			a[1] = (short) (this.posY + this.hitBox[1]);
			a[3] = (short) (this.posY + this.hitBox[3]);
		}
		lastBox = a;
		return a;
	}

	public void think() {
		// advanceFrame runs first, so animFinished and frameTick below belong to this tick.
		this.advanceFrame();
		// A plain break ends in the movement step after the switch. break checkTimer skips
		// movement and goes to the health drain at the end, and return skips both.
		checkTimer: {
			switch (this.kind) {
				case 5:
					break checkTimer;
				case 6:
					// Every tick, kind 6 sets box flag 32 and clears 64 over its bounds while the
					// game is frozen, and does the reverse otherwise.
					if (GameScreen.frozen) {
						GameScreen.setBoxFlags(this.getBounds(), 32, true);
						GameScreen.setBoxFlags(this.getBounds(), 64, false);
					} else {
						GameScreen.setBoxFlags(this.getBounds(), 64, true);
						GameScreen.setBoxFlags(this.getBounds(), 32, false);
					}
					GameScreen.needsRedraw = true;
					return;
				case 14:
					// Kind 14: nextState counts down the flight ticks set by spawnProjectile. Anim
					// 1 is the flight, 3 the fuse and 0 the blast, and anim 4 plays before the
					// blast when params[1] is 1.
					this.nextState--;
					if (this.anim == 4) {
						if (this.animFinished) {
							this.setAnim(0);
							this.flags &= ~512;
							GameScreen.counters[2] = 1;
						}
						return;
					}
					if (this.anim == 0) {
						// Area damage is applied once, on tick 1 of the blast.
						if (this.frameTick == 1) {
							GameScreen.applyAreaDamage(this);
						}
						if (this.animFinished) {
							this.unlinkFromCell();
							this.delist();
							GameScreen.counters[2] = 0;
							GameScreen.counters[7] = 1;
							if (GameScreen.cameraTarget == this) {
								GameScreen.cameraTarget = null;
							}
						}
						return;
					}
					if (this.anim == 3) {
						// params[5] is the fuse: 40 from a non-hero thrower lasts 41 ticks, and 0
						// from a hero goes off on the next tick.
						this.params[5]--;
						if (this.params[5] < 0) {
							GameScreen.playAudio(8);
							if (this.params[1] == 1) {
								this.setAnim(4);
								return;
							}
							this.setAnim(0);
						}
						return;
					}
					if (this.anim == 1) {
						// The curve direction is two steps off the flight direction; direction 0 turns
						// the opposite way from directions 1..4.
						byte dir;
						if (this.direction <= 4 && this.direction != 0) {
							dir = wrapDirection(this.direction, -2);
						} else {
							dir = wrapDirection(this.direction, 2);
						}
						// Once the count drops below 0 the projectile lands exactly on its target
						// and its fuse starts.
						if (this.nextState < 0) {
							this.posX = (short) this.targetX;
							this.posY = (short) this.targetY;
							this.velX = 0;
							this.velY = 0;
							this.setAnim(3);
							break;
						}
						// While more than one tick remains, the velocity bends away from dir by
						// one unit per tick. On the last tick it is set to 4 units along direction.
						if (this.nextState - 1 != 0) {
							this.velX -= dirX[dir];
							this.velY -= dirY[dir];
							break;
						}
						if (this.nextState - 1 == 0) {
							this.velX = (byte) (2 * dirX[this.direction] + (dirX[this.direction] << 1));
							this.velY = (byte) (2 * dirY[this.direction] + (dirY[this.direction] << 1));
						}
					}
					break;
				case 19:
				case 20:
					// Pickups of kinds 19 and 20 are collected when the leader's position falls
					// inside their bounds.
					if (Hero.leader != null
							&& GameScreen.pointInBox(this.getBounds(), Hero.leader.posX, Hero.leader.posY)) {
						this.die(true);
					}
					break;
				case 28:
					{
						// While active, this sprite restricts input: keyBits is ANDed with
						// keepMask plus the key from categoryMasks[params[6]]. With params[6]
						// negative, keyMask is -1 and nothing is masked, except that an unmet case
						// 2 then clears every bit.
						int done = 0;
						short[] box = this.getBounds();
						int keepMask = 136527;
						int keyMask = -1;
						if (this.params[6] >= 0) {
							keyMask = categoryMasks[this.params[6]];
						}
						boolean held = GameScreen.consumeFlag(keyMask, false);
						int mask = keepMask | keyMask;
						int inside = Hero.cursor != null
								&& GameScreen.pointInBox(box, Hero.cursor.posX, Hero.cursor.posY) ? 1 : 0;
						// Cases 3 and 4 finish at once when the matching grenade count is 0 and
						// otherwise fall into case 2. Cases 14 and 12 fall through to 11 and 13,
						// so each later test can also finish the hint.
						switch (this.params[5]) {
							case 3:
							case 4:
								if (Hero.grenadeCounts[0] <= 0 && 3 == this.params[5]
										|| Hero.grenadeCounts[1] <= 0 && 4 == this.params[5]) {
									done = 1;
									break;
								}
							case 2:
								if (inside != 0 && held) {
									done = 1;
								} else {
									mask &= ~keyMask;
									if (Hero.busy) {
										Hero.busy = false;
										Hero.setMode((byte) 2);
									}
								}
								break;
							case 7:
								if (!held && !Hero.busy) {
									GameScreen.setGameState((byte) 6, keyMask);
									break;
								}
								done = 1;
								break;
							case 8:
								if (!Hero.busy) {
									done = 1;
								}
								break;
							case 9:
								if (Hero.controlMode == 2) {
									done = 1;
								}
								break;
							case 14:
								if (Hero.leader != null && Hero.leader.moveState == 5) {
									done = 1;
								}
							case 12:
								if (Hero.target != null && Hero.target.kind == 5) {
									done = 1;
								}
							case 11:
							case 13:
								if (inside != 0 && held) {
									done = 1;
								}
								mask |= 0x6810;
								if (Hero.controlMode == 2) {
									GameScreen.keyBits |= 0x4000;
								}
								break;
							default:
								break;
						}
						// A finished hint marks itself 32768, signals 3 and clears the hint strip.
						// An unfinished one shows params[8] while the cursor is inside its box and
						// params[7] otherwise.
						if (done != 0) {
							this.flags |= 32768;
							this.notifyLinked(3, this.spriteId);
							if (GameScreen.activeHint == this) {
								GameScreen.activeHint = null;
							}
							GameScreen.paintStrip(7, 0, 0);
							break;
						}
						if (inside != 0) {
							GameScreen.paintStrip(5, 0, this.params[8]);
						} else {
							GameScreen.paintStrip(5, 0, this.params[7]);
						}
						GameScreen.keyBits &= mask;
						break;
					}
				case 42:
					if (Hero.leader != null
							&& GameScreen.pointInBox(this.getBounds(), Hero.leader.posX, Hero.leader.posY)) {
						GameScreen.nextLayer = (byte) this.params[1];
						// Arrival tile coordinates come from the low bytes of params[2] and
						// params[3]: 5 with tileShift 4 gives 80.
						GameScreen.arrivalX = (short) ((this.params[2] & 0xff) << GameScreen.tileShift);
						GameScreen.arrivalY = (short) ((this.params[3] & 0xff) << GameScreen.tileShift);
						GameScreen.partyParked = this.params[4] > 0;
						GameScreen.arrivalSprite = this.params[5];
						// State 9 starts only for a real change of layer; a nextLayer of -1 or of
						// the current layer leaves the sprite listed.
						if (GameScreen.nextLayer != GameScreen.activeLayer && GameScreen.nextLayer != -1) {
							GameScreen.currentState = 9;
							this.flags &= ~8;
						}
					}
					break;
				case 44:
					if (this.anim == 1 && this.animFinished) {
						this.setAnim(2);
					}
					break;
				case 45:
					// Kind 45 switches to anim 3 and leaves its list once its death animation has
					// finished.
					if (this.health <= 0 && this.animFinished) {
						this.setAnim(3);
						this.delist();
					}
					break;
				case 46:
					{
						// Kind 46 runs a state machine in nextState. The sprite in params[7] is
						// its target, params[8] holds a second target and params[12] a post. Times
						// are in 15-tick units: params[10] for aiming and params[11] for waiting.
						if (this.health <= 0) {
							short guardId = this.params[7];
							// When a dead kind-46 sprite finishes its animation, it leaves its
							// cell and list. If the params[7] sprite is alive and no other living
							// kind-46 sprite also holds it in params[7], that sprite and the
							// params[8] sprite get command 131073 (anim 1).
							if (this.animFinished) {
								this.delist();
								this.unlinkFromCell();
								if (guardId != -1) {
									Sprite guard;
									if ((guard = GameScreen.sprites[guardId]).health > 0) {
										for (int i = 0; i < GameScreen.activeSprites.size(); i++) {
											guard.engaged = true;
											Sprite other;
											short otherGuardId;
											if ((other = (Sprite) GameScreen.activeSprites.elementAt(i)).kind == 46
													&& other != this && other.health > 0 && other.spriteId > 0
													&& (otherGuardId = other.params[7]) != -1 && GameScreen.sprites[otherGuardId] == guard) {
												guard.engaged = false;
												break;
											}
										}
										if (guard.engaged) {
											// A sprite with params[7] equal to 1 and params[5] at
											// most 0 gets no command. This break leaves the whole
											// switch, so the tallies after this block are not
											// reached.
											if (guard.params[7] == 1 && guard.params[5] <= 0) {
												break;
											}
											if ((guard.flags & 8) != 0) {
												guard.sendCommand(131073, guard.params[6] == 6);
											}
											short partnerId;
											if ((partnerId = this.params[8]) != -1) {
												Sprite partner;
												if ((partner = GameScreen.sprites[partnerId]).params[7] == 1
														&& partner.params[5] <= 0) {
													break;
												}
												partner.sendCommand(131073, partner.params[6] == 6);
											}
										}
									} else {
										short partnerId;
										if ((partnerId = this.params[8]) != -1) {
											Sprite partner;
											if ((partner = GameScreen.sprites[partnerId]).params[7] == 1
													&& partner.params[5] <= 0) {
												break;
											}
											partner.sendCommand(131073, partner.params[6] == 6);
										}
									}
								}
								// The tallies: a bonus mission loses the penalty, hudValues[3]
								// counts the kill, and signal 3 goes out.
								GameScreen.hostileNearCursor = false;
								if (GameScreen.bonusMission) {
									GameScreen.bonusScore -= GameScreen.penalty;
									GameScreen.queueMessage(1028, (byte) 0, 0);
								}
								GameScreen.hudValues[3]++;
								this.notifyLinked(3, this.spriteId);
							}
							break;
						}
						// During a team wave the sprite watches the second party member. When that
						// member's y is within box[3] - 76 to box[3] + 20, it aims (anim 31);
						// every 60 counted ticks it fires (anim 25) and drops that member's health
						// to 1.
						if (GameScreen.teamWaveTime > 0) {
							short[] box = this.getBounds();
							if (Hero.leader.next != null) {
								if (Hero.leader.next.posY - 40 >= box[3] - 116 && Hero.leader.next.posY - 20 <= box[3]) {
									this.cooldown = 1;
									this.sendCommand(131103, this.posX > Hero.leader.next.posX);
									if (++this.timer > 60) {
										this.sendCommand(131097, this.posX > Hero.leader.next.posX);
										Hero.leader.next.health = 1;
										this.timer = 0;
									}
									break;
								}
								if (this.timer > 0 && ++this.timer > 60) {
									this.sendCommand(131097, this.posX > Hero.leader.next.posX);
									Hero.leader.next.health = 1;
									this.timer = 0;
								}
							}
							break;
						}
						Sprite guard = null;
						short guardId;
						// When the params[7] sprite is not listed, the params[8] sprite takes its
						// place. If that one is not listed either, or there is none and state 3 is
						// not involved, this sprite leaves its cell and list.
						if ((guardId = this.params[7]) != -1 && ((guard = GameScreen.sprites[guardId]).flags & 8) == 0) {
							short partnerId;
							if ((partnerId = this.params[8]) != -1) {
								if (((guard = GameScreen.sprites[partnerId]).flags & 8) == 0) {
									this.unlinkFromCell();
									this.delist();
								}
							} else if (this.prevState != 3 && this.nextState != 3) {
								this.unlinkFromCell();
								this.delist();
							}
						}
						// State 6 fires. A listed target takes a 20-damage hit, and so does the
						// params[8] sprite if it is a different one. An unlisted target sends a
						// sprite that came from state 3 back to its saved animation with params[7]
						// cleared, and removes any other sprite.
						if (this.nextState == 6) {
							if (guardId != -1) {
								if ((guard.flags & 8) != 0) {
									this.cooldown = 0;
									guard.hit(this, 20);
									short partnerId;
									if ((partnerId = this.params[8]) != -1 && guard != GameScreen.sprites[partnerId]) {
										GameScreen.sprites[partnerId].hit(this, 20);
									}
									break;
								}
								if (this.prevState == 3) {
									if ((this.flags & 1) != 0) {
										this.flags &= ~1;
									}
									this.params[7] = -1;
									this.anim = this.savedAnim;
									this.nextState = this.prevState;
								} else {
									this.unlinkFromCell();
									this.delist();
								}
								this.timer = 0;
							}
							break;
						}
						// State 1 waits params[11] * 15 counted ticks, or until the target moves,
						// then saves its animation and state and starts aiming in state 4. Ticks
						// do not count while viewHeld is set; for example params[11] 2 waits 30
						// ticks.
						if (this.nextState == 1) {
							if (guardId != -1) {
								if (!GameScreen.viewHeld) {
									this.timer++;
								}
								if (this.timer <= this.params[11] * 15 && guard.velX == 0) {
									break;
								}
								this.savedAnim = this.anim;
								this.prevState = this.nextState;
								this.nextState = 4;
								this.timer = 0;
							}
							break;
						}
						// State 7 moves to the post state 5 when params[12] names a post.
						// Otherwise it shows anim 24 and starts aiming once waitTicks has dropped
						// three times, once every 15 frames.
						if (this.nextState == 7) {
							if (this.params[12] != -1) {
								this.nextState = 5;
							} else {
								this.sendCommand(262168, true);
								if (GameScreen.frameCounter > 0 && GameScreen.frameCounter % 15 == 0
										&& --this.waitTicks < -2) {
									this.nextState = 4;
									this.waitTicks = 0;
								}
							}
							this.timer = 0;
							this.velX = 0;
							break;
						}
						// State 4 aims at the target, in anim 29 when the target shows anim 11 and
						// in anim 31 otherwise. It aims for params[10] * 15 counted ticks, or just
						// over 15 when it came from state 3 at a target whose params[7] is 2. It
						// then fires and moves to state 6: anim 28 from 29, both sprites in anim
						// 15 from 16, and anim 25 otherwise. Without a target it returns to the
						// saved state and animation.
						if (this.nextState == 4) {
							this.velX = 0;
							if (guardId != -1) {
								this.cooldown = 1;
								if (guard.anim == 11) {
									this.sendCommand(131101, guard.posX < this.posX);
								} else if (this.anim != 38) {
									this.sendCommand(131103, guard.posX < this.posX);
								}
								if (!GameScreen.viewHeld) {
									this.timer++;
								}
								if (this.timer <= this.params[10] * 15
										&& (this.timer <= 15 || this.prevState != 3 || guard.params[7] != 2)) {
									break;
								}
								if (this.prevState == 3) {
									this.params[10] = 0;
								}
								if (guard != null) {
									if (this.anim == 29) {
										this.sendCommand(131100, guard.posX < this.posX);
									} else if (this.anim != 16) {
										this.sendCommand(131097, guard.posX < this.posX);
									} else {
										this.sendCommand(262159, this.velX < 0);
										guard.sendCommand(262159, this.velX < 0);
									}
									this.velX = 0;
								}
								this.timer = 0;
								this.nextState = 6;
								break;
							}
							this.nextState = this.prevState;
							this.setAnim(this.savedAnim);
							this.velX = 0;
							break;
						}
						// State 2 patrols params[9] pixels each way at 1 pixel per tick. Anim 21
						// walks left, 22 pauses for three counts of 15 frames, 19 walks right and
						// 20 pauses. Aiming starts instead once the wait runs out or the target
						// moves.
						if (this.nextState == 2) {
							short patrol = this.params[9];
							if (guardId != -1) {
								if (!GameScreen.viewHeld) {
									this.timer++;
								}
								if (this.timer > this.params[11] * 15 || guard.velX != 0) {
									this.savedAnim = this.anim;
									this.prevState = this.nextState;
									this.nextState = 4;
									this.timer = 0;
									break;
								}
							}
							if (this.anim == 21) {
								this.velX = -1;
								this.waitTicks++;
								if (patrol <= Math.abs(this.velX) * this.waitTicks) {
									this.setAnim(22);
									this.waitTicks = 0;
									this.velX = 0;
								}
							} else if (this.anim == 19) {
								this.velX = 1;
								this.waitTicks++;
								if (patrol <= Math.abs(this.velX) * this.waitTicks) {
									this.setAnim(20);
									this.waitTicks = 0;
									this.velX = 0;
								}
							}
							if (this.anim == 20) {
								if (GameScreen.frameCounter > 0 && GameScreen.frameCounter % 15 == 0
										&& ++this.waitTicks > 2) {
									this.setAnim(21);
									this.waitTicks = 0;
								}
								break;
							}
							if (this.anim == 22 && GameScreen.frameCounter > 0 && GameScreen.frameCounter % 15 == 0
									&& ++this.waitTicks > 2) {
								this.setAnim(19);
								this.waitTicks = 0;
							}
							break;
						}
						// State 3 patrols the same way, but after a two-count pause it turns to
						// anim 39. From then on it waits params[11] * 15 ticks before aiming, and
						// during the last 15 of them it gives the target command 131073.
						if (this.nextState == 3) {
							if (this.anim != 39 && this.timer == 0) {
								short patrol = this.params[9];
								if (this.anim == 21) {
									this.velX = -1;
									this.waitTicks++;
									if (patrol <= Math.abs(this.velX) * this.waitTicks) {
										this.setAnim(22);
										this.waitTicks = 0;
										this.velX = 0;
									}
								} else if (this.anim == 19) {
									this.velX = 1;
									this.waitTicks++;
									if (patrol <= Math.abs(this.velX) * this.waitTicks) {
										this.setAnim(20);
										this.waitTicks = 0;
										this.velX = 0;
									}
								}
								if (this.anim == 20) {
									if (GameScreen.frameCounter > 0 && GameScreen.frameCounter % 15 == 0
											&& ++this.waitTicks > 1) {
										this.sendCommand(65575, false);
										this.waitTicks = 0;
									}
									break;
								}
								if (this.anim == 22 && GameScreen.frameCounter > 0
										&& GameScreen.frameCounter % 15 == 0 && ++this.waitTicks > 1) {
									this.sendCommand(65575, true);
									this.waitTicks = 0;
								}
								break;
							}
							if (guardId != -1) {
								if (!GameScreen.viewHeld) {
									this.timer++;
								}
								if (this.timer > this.params[11] * 15) {
									this.savedAnim = this.anim;
									this.prevState = this.nextState;
									this.nextState = 4;
									this.timer = 0;
									break;
								}
								if (this.timer > (this.params[11] - 1) * 15
										&& (guard.params[7] != 1 || guard.params[5] > 0)) {
									guard.sendCommand(131073, guard.params[6] == 6);
								}
							}
							break;
						}
						// State 5 walks at 3 pixels per tick to within 7 pixels of the post in
						// params[12]. A post with params[2] equal to 13 removes the sprite.
						// Otherwise the sprite shows anim 24 for 17 ticks, counted in pathCommand,
						// and then starts aiming.
						if (this.nextState == 5) {
							Sprite post = GameScreen.sprites[this.params[12]];
							if (this.posX > post.posX - 7 && this.posX < post.posX + 7) {
								this.velX = 0;
								if (post.params[2] == 13) {
									this.delist();
									this.unlinkFromCell();
									break;
								}
								this.sendCommand(262168, true);
								if (this.pathCommand++ > 15) {
									this.pathCommand = 0;
									this.nextState = 4;
									this.waitTicks = 0;
									this.velX = 0;
								}
								break;
							}
							this.sendCommand(131095, this.posX > post.posX);
							this.velX = (byte) (this.posX > post.posX ? -3 : 3);
							this.waitTicks = 0;
						}
						break;
					}
				case 47:
					{
						// A dead kind 47 is frozen on its last tick, leaves its cell and list, and
						// signals 2. In a bonus mission it earns the reward instead of being
						// checked against the civilian-hit limit.
						if (this.health <= 0 && this.animFinished) {
							this.delist();
							this.setFrameTick(this.getFrameCount() - 1);
							this.unlinkFromCell();
							GameScreen.hostileNearCursor = false;
							if (GameScreen.counters[14] > 0) {
								GameScreen.queueMessage(75, (byte) 1, 0);
								GameScreen.counters[14] = 0;
							}
							this.notifyLinked(2, this.spriteId);
							if (GameScreen.bonusMission) {
								GameScreen.bonusScore += GameScreen.reward;
								GameScreen.queueMessage(1027, (byte) 0, 0);
								break;
							}
							// GameScreen.civilianHits rises with each hit in hit(); reaching
							// firstObjective.params[5] ends the level.
							if (GameScreen.civilianHits >= GameScreen.firstObjective.params[5]) {
								GameScreen.endLevel(this, -1);
								GameScreen.counters[18] = 1;
								casualtyCount = 10;
								GameScreen.waveCount = 1;
							}
							break;
						}
						// A living kind 47 with params[7] equal to 1 and params[5] at most 0
						// stands still. Otherwise, in anim 1 it runs at 3 pixels per tick toward
						// its facing and escapes after params[5] pixels, so 60 takes 20 ticks. An
						// escape leaves the grid and list and is counted in escapedCount.
						short distance = this.params[5];
						if (this.params[7] == 1 && distance <= 0) {
							break;
						}
						if (this.anim == 1) {
							this.velX = (byte) (this.isMirrored() ? -3 : 3);
							this.waitTicks++;
						}
						if (this.anim != 10 && distance <= Math.abs(this.velX) * this.waitTicks) {
							this.velX = 0;
							this.waitTicks = 0;
							GameScreen.hostileNearCursor = false;
							this.delist();
							this.unlinkFromCell();
							GameScreen.escapedCount++;
							GameScreen.counters[9] = 20;
							if (GameScreen.bonusMission) {
								GameScreen.bonusScore -= 2 * GameScreen.penalty;
								GameScreen.queueMessage(1029, (byte) 0, 0);
							}
						}
						break;
					}
				case 49:
					// Kind 49 runs a wave. On its first tick (stage not 1) it activates the
					// sprites in params[7] to params[12]: a kind-22 one gets signal 1, and the
					// rest are listed, linked and moved once. die(true) then sets stage 1, and the
					// countdown starts from params[4], shown with wave text params[13].
					if (this.stage != 1) {
						for (int i = 7; i < 13; i++) {
							if (this.params[i] >= 0) {
								if (GameScreen.sprites[this.params[i]].kind == 22) {
									GameScreen.sprites[this.params[i]].onSignal(1, this.spriteId, this.spriteId);
									GameScreen.setTeleporting(true, this.posX, this.posY);
								} else {
									if (GameScreen.sprites[this.params[i]].kind == 47 && GameScreen.teamWaveTime < 0
											&& this.params[15] == 1) {
										GameScreen.countdownActive = true;
									}
									GameScreen.sprites[this.params[i]].enlist();
									GameScreen.sprites[this.params[i]].flags |= 512;
									GameScreen.sprites[this.params[i]].flags |= 16;
									GameScreen.sprites[this.params[i]].linkToCell();
									GameScreen.sprites[this.params[i]].move(false, false);
									// A hero in the wave starts team mode with teamWaveTime
									// params[4]; every living follower after the leader gets set
									// 28, state 0 and moveState 9.
									if (GameScreen.sprites[this.params[i]].kind == 2) {
										GameScreen.teamWaveTime = (byte) this.params[4];
										GameScreen.cooldownTimer = 5;
										GameScreen.waveCount--;
										GameScreen.countdownActive = false;
										GameScreen.setTeleporting(true, this.posX, this.posY);
										for (Hero member = Hero.leader.next; member != null
												&& member.health > 0; member = member.next) {
											member.setId = 28;
											member.changeState(0, 0);
											member.moveState = 9;
										}
										Hero.teamMode = 1;
										Hero.applyTeamMode();
									}
								}
							}
						}
						this.die(true);
						GameScreen.waveTextId = this.params[13];
						this.timer = (short) (byte) this.params[4];
						break;
					}
					// Later ticks lower timer once every 15 frames.
					if (GameScreen.frameCounter > 0 && GameScreen.frameCounter % 15 == 0) {
						this.timer--;
					}
					// When time runs out, wave members other than kinds 47 and 2 get health 0, and
					// kind 64 leaves its cell. A bonus mission restores this sprite and its
					// members for a replay. Otherwise, once waveCount reaches 0, the sprites in
					// params[1] to params[3] are activated and counted as new waves.
					if (this.timer <= 0) {
						for (int i = 7; i < 13; i++) {
							if (this.params[i] >= 0) {
								if (GameScreen.sprites[this.params[i]].kind == 64) {
									GameScreen.sprites[this.params[i]].unlinkFromCell();
								} else if (GameScreen.sprites[this.params[i]].kind != 47
										&& GameScreen.sprites[this.params[i]].kind != 2) {
									GameScreen.sprites[this.params[i]].health = 0;
								}
							}
						}
						if (this.params[14] > 0) {
							GameScreen.viewHeld = false;
							this.params[14] = -1;
						}
						GameScreen.waveTextId = -1;
						this.delist();
						this.unlinkFromCell();
						GameScreen.waveCount--;
						if (GameScreen.bonusMission) {
							this.restoreState();
							for (int i = 7; i < 13; i++) {
								if (this.params[i] >= 0) {
									GameScreen.sprites[this.params[i]].restoreState();
								}
							}
							break;
						}
						if (GameScreen.waveCount <= 0) {
							if (this.params[5] > -1) {
								GameScreen.queueMessage(this.params[5], (byte) 1, 30);
							}
							for (int i = 1; i < 4; i++) {
								if (this.params[i] >= 0) {
									GameScreen.sprites[this.params[i]].enlist();
									GameScreen.sprites[this.params[i]].flags |= 512;
									GameScreen.sprites[this.params[i]].linkToCell();
									GameScreen.sprites[this.params[i]].move(false, false);
									GameScreen.waveCount++;
								}
							}
						}
						break;
					}
					// In the first four counts, with params[14] positive, input 262656 skips ahead
					// to count four; otherwise the view is teleported each tick. Without
					// params[14] the skip is immediate. For example, params[4] 20 covers timer 20
					// to 17.
					if (this.params[4] - this.timer < 4) {
						if (this.params[14] > 0) {
							if (GameScreen.consumeFlag(262656, true)) {
								this.timer = (short) (byte) (this.params[4] - 4);
								break;
							}
							GameScreen.setTeleporting(true, this.posX, this.posY);
							break;
						}
						this.timer = (short) (byte) (this.params[4] - 4);
						break;
					}
					// Up to count five, a held view is released when the party has a second
					// member.
					if (this.params[4] - this.timer <= 5 && Hero.leader.next != null) {
						if (this.params[14] > 0 && GameScreen.viewHeld) {
							GameScreen.setTeleporting(false, (short) 0, (short) 0);
						}
						break;
					}
					// In the last four counts (timer 4 to 1 when params[4] is 20), the view is
					// released and each member gets cooldown 1.
					if (this.params[4] - this.timer > this.params[4] - 5) {
						GameScreen.viewHeld = false;
						for (int i = 7; i < 13; i++) {
							if (this.params[i] >= 0) {
								GameScreen.sprites[this.params[i]].cooldown = 1;
							}
						}
						break;
					}
					// The wave is cleared once no member other than kind 64 is still listed, and
					// params[6] adds that many more cleared ticks before it ends. A wave with no
					// follow-ups, or any bonus wave, ends there; otherwise the follow-ups start
					// once waveCount is at most 1.
					if (this.stage == 1) {
						int cleared = 1;
						// A held view is released; during a team wave the cursor, leader and
						// camera first jump to the second party member.
						if (GameScreen.viewHeld) {
							if (GameScreen.teamWaveTime < 0) {
								GameScreen.setTeleporting(false, (short) 0, (short) 0);
							} else {
								Hero.cursor.posX = Hero.leader.next.posX;
								Hero.cursor.posY = Hero.leader.next.posY;
								Hero.leader.posX = Hero.leader.next.posX;
								Hero.leader.posY = Hero.leader.next.posY;
								GameScreen.beginMoveTo(Hero.cursor.posX, Hero.cursor.posY, 1);
								GameScreen.updatePathMovement();
								Hero.leader.updateCell();
								GameScreen.viewHeld = false;
							}
						}
						for (int i = 7; i < 13; i++) {
							if (this.params[i] >= 0 && GameScreen.sprites[this.params[i]].kind != 64
									&& (GameScreen.sprites[this.params[i]].flags & 8) != 0) {
								cleared = 0;
								break;
							}
						}
						if (cleared != 0 && --this.params[6] < 0) {
							GameScreen.viewHeld = false;
							GameScreen.waveTextId = -1;
							int pending = 0;
							for (int i = 1; i < 4; i++) {
								if (this.params[i] >= 0) {
									pending = 1;
								}
							}
							if (GameScreen.bonusMission) {
								pending = 0;
							}
							if (pending == 0) {
								this.delist();
								this.unlinkFromCell();
								GameScreen.waveCount--;
								if (GameScreen.bonusMission) {
									this.restoreState();
									for (int i = 7; i < 13; i++) {
										if (this.params[i] >= 0) {
											GameScreen.sprites[this.params[i]].restoreState();
										}
									}
									break;
								}
								this.params[14] = -1;
								for (int i = 7; i < 13; i++) {
									if (this.params[i] >= 0 && GameScreen.sprites[this.params[i]].kind == 64) {
										GameScreen.sprites[this.params[i]].unlinkFromCell();
									}
								}
								break;
							}
							if (GameScreen.waveCount <= 1) {
								this.delist();
								this.unlinkFromCell();
								this.params[14] = -1;
								for (int i = 7; i < 13; i++) {
									if (this.params[i] >= 0 && GameScreen.sprites[this.params[i]].kind == 64) {
										GameScreen.sprites[this.params[i]].unlinkFromCell();
									}
								}
								if (GameScreen.waveCount > 0) {
									GameScreen.waveCount--;
								}
								if (this.params[5] > -1) {
									GameScreen.queueMessage(this.params[5], (byte) 1, 30);
								}
								for (int i = 1; i < 4; i++) {
									if (this.params[i] >= 0) {
										GameScreen.sprites[this.params[i]].enlist();
										GameScreen.sprites[this.params[i]].flags |= 512;
										GameScreen.sprites[this.params[i]].linkToCell();
										GameScreen.sprites[this.params[i]].move(false, false);
										GameScreen.waveCount++;
									}
								}
							}
						}
					}
					break;
				case 51:
					// Kind 51 shows a hint while in game state 0. While the sprite in params[3]
					// lives, timer cycles from 0 to 31 and the sprite in params[6] is activated at
					// tick 10. When the params[3] sprite dies, timer jumps to 46 and the hint ends
					// on this tick. Without params[3], the hint ends once timer passes 45.
					if (GameScreen.gameState == 0) {
						if (this.params[3] > -1) {
							if (GameScreen.sprites[this.params[3]].health > 0) {
								if (this.timer == 10 && this.params[6] > -1
										&& (GameScreen.sprites[this.params[6]].flags & 512) == 0) {
									GameScreen.sprites[this.params[6]].onSignal(1, this.spriteId, this.spriteId);
								}
								if (this.timer > 30) {
									this.timer = 0;
								}
							} else {
								this.timer = 46;
							}
						}
						if (this.timer++ > 45) {
							GameScreen.counters[23] = -1;
							this.delist();
							this.unlinkFromCell();
							if (this.params[6] > -1 && (GameScreen.sprites[this.params[6]].flags & 512) == 0) {
								GameScreen.sprites[this.params[6]].onSignal(1, this.spriteId, this.spriteId);
							}
							break;
						}
						// After three ticks, the hint text params[2] and arrow params[5] are shown
						// through counters[23].
						if (this.timer > 3) {
							GameScreen.counters[23] = 1;
							GameScreen.hintTextId = this.params[2];
							GameScreen.hintArrow = this.params[5];
						}
					}
					break;
				case 57:
					// Kinds 57, 72, 80 and 81 leave their list once the destruction animation 0
					// has played, switching to anim 2 (57, 72) or anim 1 (80, 81).
					if (this.anim == 0 && this.animFinished) {
						this.setAnim(2);
						this.delist();
					}
					break;
				case 58:
					// Kind 58 in stage 1 moves on its path or by velocity. A stage other than 0 or
					// 1 takes it out of the list and hostages, and following its own path with
					// params[11] equal to 10 skips the checks below.
					if (this.stage == 1) {
						if (GameScreen.gameState == 0) {
						}
						break;
					}
					if (this.stage != 0) {
						this.flags &= ~8;
						Sprite.hostages.removeElement(this);
						return;
					}
					if (this.params[10] >= 0 && this.params[11] == 10) {
						break;
					}
					// Anim 16 hands over to anim 11 when it ends.
					if (this.kind == 58 && 16 == this.anim && this.animFinished) {
						this.switchAnim(11, true);
					}
					if ((this.flags & 65536) == 65536) {
						// waits until both escorts in params[13..14] are gone
						int i;
						Sprite escort;
						for (i = 13; i <= 14 && (this.params[i] < 0
								|| (escort = (Enemy) GameScreen.sprites[this.params[i]]) == null
								|| escort.health <= 0); i++) {
						}
						// With both escorts gone the sprite is freed: stage 1, state 0, a pending
						// objective check and one fewer active sprite, with message 60 while
						// others remain and 81 when none do.
						if (i > 14) {
							this.stage = 1;
							if (this.kind == 58) {
								this.nextState = 0;
							}
							this.changeState(this.nextState, this.direction);
							GameScreen.objectiveCheckPending = true;
							activeCount--;
							if (this.params[11] != 10) {
								if (activeCount > 0) {
									GameScreen.queueMessage(60, (byte) 1, 0);
								} else {
									GameScreen.queueMessage(81, (byte) 1, 0);
								}
							}
						}
					}
					// Kind 58 skips velocity movement here and goes to the health-drain check.
					break checkTimer;
				case 59:
					{
						// Kind 59 first spends 29 ticks replacing tiles in its bounds. A timer
						// below -1 or above 1 is a pause at one end of the track. Otherwise the
						// sprite moves 2 pixels a tick, forward while timer is -1 and back while
						// it is 1.
						if (this.cooldown < -1) {
							short[] box;
							GameScreen.replaceTiles((box = this.getBounds())[0], box[1], box[2], box[3], 0, 7);
							this.cooldown++;
							break;
						}
						if (this.timer < -1) {
							this.timer++;
							break;
						}
						if (this.timer > 1) {
							this.timer--;
							break;
						}
						// params[9] gives a horizontal track and params[10] a vertical one,
						// starting at (params[7], params[8]), with params[11] as the size in
						// tiles. The whole track is first reset with replaceTiles(..., 7, 0).
						if (this.params[9] > 0 || this.params[10] > 0) {
							if (this.params[9] > 0) {
								GameScreen.replaceTiles(this.params[7], this.params[8],
										this.params[7] + GameScreen.tileSize * (this.params[9] + this.params[11] + 2),
										this.params[8] + GameScreen.tileSize * this.params[11], 7, 0);
							} else if (this.params[10] > 0) {
								GameScreen.replaceTiles(this.params[7], this.params[8],
										this.params[7] + GameScreen.tileSize * this.params[11],
										this.params[8] + GameScreen.tileSize * (this.params[10] + this.params[11] + 3),
										7, 0);
							}
							int stepX = 0;
							int stepY = 0;
							if (this.params[9] > 0) {
								if (this.timer < 0) {
									stepX = 2;
								} else if (this.timer > 0) {
									stepX = -2;
								}
							}
							if (this.params[10] > 0) {
								if (this.timer < 0) {
									stepY = 2;
								} else if (this.timer > 0) {
									stepY = -2;
								}
							}
							short nx = (short) (stepX + this.posX);
							short ny = (short) (stepY + this.posY);
							if (this.params[9] > 0) {
								// Reaching an end clamps the position and sets timer to -30 or 30,
								// a 29-tick pause before the direction reverses.
								if (nx <= this.params[7] + 30) {
									nx = (short) (this.params[7] + 30);
									this.timer = -30;
								} else if (nx >= this.params[7] + GameScreen.tileSize * (this.params[9] + this.params[11])) {
									nx = (short) (this.params[7] + GameScreen.tileSize * (this.params[9] + this.params[11]));
									this.timer = 30;
								}
							}
							if (this.params[10] > 0) {
								if (ny <= this.params[8]) {
									ny = this.params[8];
									this.timer = -30;
								} else if (ny >= this.params[8] + GameScreen.tileSize * (this.params[10] + this.params[11])) {
									ny = (short) (this.params[8] + GameScreen.tileSize * (this.params[10] + this.params[11]));
									this.timer = 30;
								}
							}
							this.posX = nx;
							this.posY = ny;
						}
						// Tiles under the new bounds are then replaced with replaceTiles(..., 0,
						// 7).
						short[] box;
						GameScreen.replaceTiles((box = this.getBounds())[0], box[1], box[2], box[3], 0, 7);
						break;
					}
				// Only the door whose spriteId equals Hero.pendingItemId changes. anim runs 0, 2,
				// 4, 3 and back to 0. 2 starts on a request while the leader's moveState is 11, 4
				// follows when 2 finishes, 3 starts once that moveState ends, and finishing 3
				// releases the door.
				case 60:
					if (this.anim == 0 && this.spriteId == Hero.pendingItemId && Hero.wantsRelease
							&& Hero.leader != null && Hero.leader.moveState == 11) {
						this.setAnim(2);
						break;
					}
					if (this.anim == 2 && this.spriteId == Hero.pendingItemId && this.animFinished) {
						this.setAnim(4);
						break;
					}
					if (this.anim == 4 && this.spriteId == Hero.pendingItemId && Hero.leader != null
							&& Hero.leader.moveState != 11) {
						this.setAnim(3);
						break;
					}
					if (this.anim == 3 && this.spriteId == Hero.pendingItemId && this.animFinished) {
						this.setAnim(0);
						Hero.pendingItemId = -2;
						Hero.wantsRelease = false;
					}
					break;
				case 61:
					// After its destruction (anim 0), kind 61 applies area effect 200, then keeps
					// applying it for 20 ticks of anim 1 before settling in anim 2.
					if (this.anim == 0 && this.animFinished) {
						GameScreen.applyAreaEffect(this, 200);
						this.setAnim(1);
						this.timer = 20;
						break;
					}
					if (this.anim == 1) {
						GameScreen.applyAreaEffect(this, 200);
						if (--this.timer <= 0) {
							this.setAnim(2);
						}
					}
					break;
				case 65:
					{
						// swings back and forth by params[6] horizontally and params[7] vertically
						short speed = this.params[8];
						if (this.params[6] > 0) {
							this.timer += speed;
							if (this.timer < this.params[6]) {
								this.posX += speed;
							}
							if (this.timer > this.params[6]) {
								this.posX -= speed;
								if (this.timer > this.params[6] << 1) {
									this.timer = -1;
								}
							}
						} else if (this.params[6] < 0) {
							this.timer -= speed;
							if (this.timer > this.params[6]) {
								this.posX -= speed;
							}
							if (this.timer < this.params[6]) {
								this.posX += speed;
								if (this.timer < this.params[6] << 1) {
									this.timer = -1;
								}
							}
						}
						// The vertical swing shares timer with the horizontal one, so with both
						// params[6] and params[7] set, timer moves by twice speed each tick.
						if (this.params[7] > 0) {
							this.timer += speed;
							if (this.timer < this.params[7]) {
								this.posY += speed;
							}
							if (this.timer > this.params[7]) {
								this.posY -= speed;
								if (this.timer > this.params[7] << 1) {
									this.timer = -1;
								}
							}
							break;
						}
						if (this.params[7] < 0) {
							this.timer -= speed;
							if (this.timer > this.params[7]) {
								this.posY -= speed;
							}
							if (this.timer < this.params[7]) {
								this.posY += speed;
								if (this.timer < this.params[7] << 1) {
									this.timer = -1;
								}
							}
						}
						break;
					}
				case 66:
					// Kinds 66 and 68 idle in anim 0 and play anim 1 after params[3] ticks. anim
					// is set without setAnim, so the frame tick carries on. When anim 2 ends they
					// show anim 3 and signal 1 to params[2], then leave the list on the next tick.
					if (this.anim == 0) {
						if (this.params[3] > 0 && ++this.timer > this.params[3]) {
							this.timer = -1;
							this.anim = 1;
						}
						break;
					}
					if (this.anim == 1 && this.animFinished) {
						this.anim = 0;
						break;
					}
					if (this.anim == 2 && this.animFinished) {
						this.setAnim(3);
						if (this.params[2] > -1) {
							GameScreen.sprites[this.params[2]].onSignal(1, this.spriteId, this.spriteId);
						}
						break;
					}
					if (this.anim == 3) {
						this.delist();
					}
					break;
				case 68:
					if (this.anim == 0) {
						if (this.params[3] > 0 && ++this.timer > this.params[3]) {
							this.timer = -1;
							this.anim = 1;
						}
						break;
					}
					if (this.anim == 1 && this.animFinished) {
						this.anim = 0;
						break;
					}
					if (this.anim == 2 && this.animFinished) {
						this.setAnim(3);
						if (this.params[2] > -1) {
							GameScreen.sprites[this.params[2]].onSignal(1, this.spriteId, this.spriteId);
						}
						break;
					}
					if (this.anim == 3) {
						this.delist();
					}
					break;
				case 72:
					if (this.anim == 0 && this.animFinished) {
						this.setAnim(2);
						this.delist();
					}
					break;
				case 74:
					// Kind 74 clears box flags 7 over its bounds every tick while listed.
					GameScreen.setBoxFlags(this.getBounds(), 7, false);
					break;
				case 80:
					if (this.anim == 0 && this.animFinished) {
						this.setAnim(1);
						this.delist();
					}
					break;
				case 81:
					if (this.anim == 0 && this.animFinished) {
						this.setAnim(1);
						this.delist();
					}
					break;
				case 84:
					// On its first tick (timer -1), kind 84 starts the countdown, sets penalty and
					// reward from params[14] and params[15], and queues message params[13].
					if (this.timer < 0) {
						GameScreen.countdownActive = true;
						GameScreen.penalty = this.params[14];
						GameScreen.reward = this.params[15];
						this.timer = 1;
						if (this.params[13] > -1) {
							GameScreen.queueMessage(this.params[13], (byte) 1, 30);
						}
					}
					// While at most one wave runs, a random slot from 1 to 11 is activated if it
					// holds an id above 0. nextInt() % 12 lies in -11..11 and is made positive.
					// frameCounter % 1 is always 0, so a draw of 0 becomes slot 1, which is picked
					// twice as often.
					if (GameScreen.waveCount <= 1) {
						int pick;
						if ((pick = GameScreen.random.nextInt() % 12) < 0) {
							pick = Math.abs(pick);
						}
						if (pick == 0) {
							if (GameScreen.frameCounter % 1 == 0) {
								pick = 1;
							} else {
								pick = 12;
							}
						}
						if (this.params[pick] > 0) {
							GameScreen.sprites[this.params[pick]].enlist();
							GameScreen.sprites[this.params[pick]].flags |= 512;
							GameScreen.sprites[this.params[pick]].flags |= 16;
							GameScreen.sprites[this.params[pick]].linkToCell();
							GameScreen.sprites[this.params[pick]].move(false, false);
							GameScreen.waveCount++;
						}
					}
					break;
				default:
					break;
			}
			// A sprite with the path flag and a path index in params[10] moves by walkPath instead
			// of velocity.
			if ((this.flags & 1048576) != 0 && this.params.length > 10 && this.params[10] >= 0) {
				this.walkPath();
				return;
			}
			if (this.velX != 0 || this.velY != 0) {
				this.posX += this.velX;
				this.posY += this.velY;
				this.updateCell();
			}
			return;
		}
		// A sprite with flag 262144 loses one health per tick, shown in counters[20], and calls
		// die(false) at 0; a kind-5 bomb with 100 health lasts 100 ticks.
		if ((this.flags & 262144) != 0) {
			this.health--;
			if (this.health <= 0) {
				this.die(false);
				return;
			}
			GameScreen.counters[20] = this.health;
		}
	}

	// follows the 8-byte waypoint records of waypointPaths[params[10]]
	public final void walkPath() {
		byte[] path = GameScreen.waypointPaths[this.params[10]];
		// A new record is read once both the move and idle ticks are used up. Record bytes 0-1
		// hold target x and 2-3 target y as big-endian signed shorts; byte 4 is the command, byte
		// 5 the move ticks and byte 7 the idle ticks.
		if (this.segmentTicks + this.segmentLeft == 0) {
			this.pathStep += 8;
			if (this.pathStep >= path.length) {
				// At the end of the path, params[11] equal to 1 restarts it from record 0.
				// Otherwise path following stops, kind 58 completes with die(true) and kind 22
				// releases the camera.
				if (this.params[11] == 1) {
					this.pathStep = -8;
					return;
				}
				this.params[10] = -1;
				this.flags &= ~1048576;
				this.targetX = this.posX;
				this.targetY = this.posY;
				if (this.kind == 58) {
					this.die(true);
					return;
				}
				if (this.kind == 22) {
					GameScreen.cameraTarget = null;
				}
				return;
			}
			this.targetX = (short) (((path[this.pathStep + 0] & 0xff) << 8) | (path[this.pathStep +
					0 + 1] & 0xff));
			this.targetY = (short) (((path[this.pathStep + 2] & 0xff) << 8) | (path[this.pathStep +
					2 + 1] & 0xff));
			this.pathCommand = (byte) (path[this.pathStep + 4] & 0xff);
			this.segmentTicks = (short) (path[this.pathStep + 5] & 0xff);
			this.segmentLeft = (short) (path[this.pathStep + 7] & 0xff);
			// Steps are 8.8 fixed point: moving from x 100 to 140 in 20 ticks gives (40 << 8) / 20
			// = 512, two pixels a tick.
			this.stepDx = ((this.targetX - this.posX) << 8) / this.segmentTicks;
			this.stepDy = ((this.targetY - this.posY) << 8) / this.segmentTicks;
			return;
		}
		if (this.segmentTicks > 0) {
			// Whole pixels are moved and the low 8 bits carried, so a step of 384 moves 1, 2, 1, 2
			// pixels.
			this.fracX += this.stepDx;
			this.fracY += this.stepDy;
			short px = (short) (this.fracX >> 8);
			short py = (short) (this.fracY >> 8);
			this.fracX &= 0xff;
			this.fracY &= 0xff;
			this.posX += px;
			this.posY += py;
			this.updateCell();
			// The facing is recomputed toward the target each tick and picks the walk animation:
			// base 5 for kind 58, and 5 or 10 for kind 1 by command.
			this.direction = GameScreen.directionIndex(8,
					this.targetX - this.posX, this.targetY -
							this.posY);
			if (this.kind == 58) {
				this.changeState(5, this.direction);
			}
			if (this.kind == 1) {
				if (this.pathCommand == 1) {
					this.nextState = 5;
				} else {
					this.nextState = 10;
				}
				this.changeState(this.nextState, this.direction);
			}
			--this.segmentTicks;
			return;
		}
		// After moving, the idle ticks run down, and the carried fraction is dropped when they
		// end.
		--this.segmentLeft;
		if (this.segmentLeft == 0) {
			this.fracX = 0;
			this.fracY = 0;
		}
	}

	/**
	 * Moves one tick on and wraps to 0 at the end: in a 4-tick animation the ticks go 1, 2, 3,
	 * then 0 with animFinished true.
	 */
	public final void advanceFrame() {
		this.animFinished = false;
		this.frameTick++;
		short start = animOffsets[this.setId][this.anim];
		int totalTicks = animOffsets[this.setId][this.anim + 1] - start;
		if (this.frameTick >= totalTicks) {
			this.frameTick = 0;
			this.animFinished = true;
		}
		this.frame = frameIndices[this.setId][start + this.frameTick] & 0xff;
	}

	/**
	 * Flag 33554432 is set whenever the targets from findRegions change and is not cleared here.
	 * The grid cell moves at most one row and one column per call, so a jump over several cells is
	 * followed over several calls.
	 */
	public final void updateCell() {
		byte[] nc = GameScreen.findRegions(this.posX, this.posY, this.cachedCells);
		if (this.cachedCells[0] != nc[0] || this.cachedCells[1] != nc[1]) {
			this.flags |= 33554432;
		}
		this.cachedCells[0] = nc[0];
		this.cachedCells[1] = nc[1];
		byte col = this.cellCol;
		byte row = this.cellRow;
		// A position left of the cell's start, or more than cellWidth past it, moves one column;
		// rows work the same way with rowStarts and cellHeight.
		if (this.posX < GameScreen.colStarts[this.cellCol]) {
			col = (byte) (this.cellCol - 1);
		} else if (this.posX > GameScreen.colStarts[this.cellCol] +
				Viewport.cellWidth) {
			col = (byte) (this.cellCol + 1);
		}
		if (this.posY < GameScreen.rowStarts[this.cellRow]) {
			row = (byte) (this.cellRow - 1);
		} else if (this.posY > GameScreen.rowStarts[this.cellRow] +
				Viewport.cellHeight) {
			row = (byte) (this.cellRow + 1);
		}
		if (col != this.cellCol || row != this.cellRow) {
			this.unlinkFromCell();
			this.cellCol = col;
			this.cellRow = row;
			this.linkToCell();
		}
	}

	/**
	 * Moves by velocity and reports whether the position changed. bounceOnWalls marks the current
	 * tile with flag 8 during the move and widens the tested flags from 23 to 31. With instant
	 * set, each axis moves only if the tile value there is below 6, and the sprite is then held 5
	 * pixels from a blocking neighbour tile. Without instant, the move is unchecked.
	 */
	public final boolean move(boolean bounceOnWalls, boolean instant) {
		short ox = this.posX;
		short oy = this.posY;
		int checkFlags = 23;
		if (bounceOnWalls) {
			GameScreen.setTileFlags(this.posX, this.posY, this.posX, this.posY,
					8, true);
			checkFlags = 31;
		}
		if (instant) {
			if (GameScreen.getTileFlags(this.posX + this.velX, this.posY, true, checkFlags) < 6) {
				this.posX += this.velX;
			}
			if (GameScreen.getTileFlags(this.posX, this.posY + this.velY, true, checkFlags) < 6) {
				this.posY += this.velY;
			}
			// Near-edge test with tileSize 16: posX 35 sits 3 pixels into its tile, under half, so
			// a blocked tile at 30 puts posX at 32 + 5 = 37.
			Sprite.scratch = GameScreen.tileSize >> 1;
			Sprite.tileX = (this.posX >> GameScreen.tileShift) << GameScreen.tileShift;
			if (this.posX - Sprite.tileX < Sprite.scratch) {
				if (GameScreen.getTileFlags(this.posX - 5, this.posY, true,
						checkFlags) >= 6) {
					this.posX = (short) (Sprite.tileX + 5);
				}
			} else {
				if (GameScreen.getTileFlags(this.posX + 5, this.posY, true,
						checkFlags) >= 6) {
					this.posX = (short) (Sprite.tileX - 5 + GameScreen.tileSize);
				}
			}
			Sprite.tileY = (this.posY >> GameScreen.tileShift) << GameScreen.tileShift;
			if (this.posY - Sprite.tileY < Sprite.scratch) {
				if (GameScreen.getTileFlags(this.posX, this.posY - 5, true,
						checkFlags) >= 6) {
					this.posY = (short) (Sprite.tileY + 5);
				}
			} else {
				if (GameScreen.getTileFlags(this.posX, this.posY + 5, true,
						checkFlags) >= 6) {
					this.posY = (short) (Sprite.tileY - 5 + GameScreen.tileSize);
				}
			}
		} else {
			this.posX += this.velX;
			this.posY += this.velY;
		}
		if (bounceOnWalls) {
			GameScreen.setTileFlags(this.posX, this.posY, this.posX, this.posY,
					8, false);
		}
		this.updateCell();
		if (ox == this.posX && oy == this.posY) {
			return false;
		}
		return true;
	}

	/**
	 * Unless previewRunning is on, a sprite on a tile with bit 32 and without bit 64 is not drawn.
	 * Kind 15 is drawn anyway, except in animations 44 to 46.
	 */
	public void draw(Graphics g) {
		if (!GameScreen.previewRunning) {
			int hideable = 1;
			if (this.kind == 15 && (this.anim < 44 || this.anim > 46)) {
				hideable = 0;
			}
			if (GameScreen.getTileFlags(this.posX, this.posY, true, 32) != 0
					&& GameScreen.getTileFlags(this.posX, this.posY, true, 64) == 0 && hideable == 1) {
				return;
			}
		}
		// Kind 14's blast draws a red ring that grows to radius 55 over anim 0: tick 5 of 11 gives
		// 5 * 55 / 11 = 25.
		if (this.kind == 14 && this.anim == 0) {
			short start = animOffsets[this.setId][this.anim];
			int totalTicks = animOffsets[this.setId][this.anim + 1] - start;
			Sprite.scratch = this.frameTick * 55 / totalTicks;
			if (Sprite.scratch > 0) {
				g.setClip(Viewport.left, Viewport.top, Viewport.width, Viewport.height);
				g.setColor(0xff0000);
				g.drawArc(this.posX - GameScreen.cameraX - Sprite.scratch,
						this.posY - GameScreen.cameraY - Sprite.scratch, Sprite.scratch << 1,
						Sprite.scratch << 1, 0, 360);
			}
		}
		// Kind 55 shows a health bar while health is at most params[8]. It is green above two
		// thirds of params[8], yellow above one third and red below, so with params[8] 300 it
		// stays green down to 201. The width is 50 * (health + 3) / (params[8] + 3).
		if (this.kind == 55 && GameScreen.cutscenePaths == null && this.health <= this.params[8]) {
			int color;
			if (this.health > this.params[8] / 3 << 1) {
				color = 0xff00ff00;
			} else if (this.health > this.params[8] / 3) {
				color = 0xd5d46d;
			} else {
				color = 0xff0000;
			}
			GameScreen.drawDoubleBar(g, 10, Viewport.top + 14,
					50, 50 * (this.health + 3) / (this.params[8] + 3), color, 0xff888888);
			GameScreen.drawText(g, 71, 35, Viewport.top + 2, Graphics.TOP | Graphics.HCENTER, 16, 0);
		}
		// Kind 57's bar shows while the cooldown of 20 set by hit is counted down here, one per
		// draw, so it lasts 19 draws.
		if (this.kind == 57 && this.cooldown > -1 && --this.cooldown > 0 && this.health < 2400) {
			GameScreen.drawBar(g, this.posX - 25 - GameScreen.cameraX + Viewport.left,
					this.posY - 80 - GameScreen.cameraY + Viewport.top,
					50, 50 * (this.health + 3) / 2403, 0xff00ff00);
		}
		// Kind 58 shows a health bar while engaged or in anims 5 to 9, and the first such draw
		// only turns showTargetInfo on. The width uses 16-bit fixed point: health 50 of 100 gives
		// 10 of 20 pixels.
		if (this.kind == 58 && (this.engaged || this.anim >= 5 && this.anim <= 9) && this.health > 0
				&& GameScreen.gameState == 0) {
			if (GameScreen.showTargetInfo) {
				GameScreen.drawBar(g, this.posX + 3 - 10 - GameScreen.cameraX + Viewport.left,
						this.posY - 40 - GameScreen.cameraY + Viewport.top,
						20, 20 * ((short) this.health << 16) / this.params[8] >> 16, 0xff00ff00);
			} else {
				GameScreen.showTargetInfo = true;
			}
		} else if (this.kind == 58 && this.stage == 1 && this.timer++ < 50) {
			// A kind 58 in stage 1 shows icon 13 above itself while timer, counted up once per
			// draw, is below 50.
			GameScreen.iconSprite.placeAt(13, GameScreen.playTick, this.posX, this.posY - 13 - 20);
			GameScreen.iconSprite.draw(g);
		}
		if (this.kind == 51) {
			this.drawSprite(g, false);
			return;
		}
		if (this.kind == 46) {
			// A dead kind 46 whose animation has finished is not drawn at all.
			if (this.health == 0 && this.animFinished) {
				return;
			}
			// While aiming, a red bar shrinks over the wait. n is 15 after state 3 and params[10]
			// * 15 otherwise, so with params[10] 2 and timer 10 the bar is 20 * 20 / 30 = 13
			// pixels. Team waves use a 60-tick bar.
			if (this.timer > 0 && this.nextState == 4) {
				int n = this.prevState == 3 ? 15 : this.params[10] * 15;
				GameScreen.drawDoubleBar(g, this.posX - 10 - GameScreen.cameraX + Viewport.left,
						this.posY - 40 - GameScreen.cameraY + Viewport.top - 7, 20,
						20 * (n - this.timer) / n,
						0xff0000, 0x760303);
				GameScreen.iconSprite.placeAt(11, GameScreen.playTick, this.posX, this.posY - 13);
				GameScreen.iconSprite.draw(g);
			}
			if (this.timer > 0 && GameScreen.teamWaveTime > 0) {
				GameScreen.drawDoubleBar(g, this.posX - 10 - GameScreen.cameraX + Viewport.left,
						this.posY - 40 - GameScreen.cameraY + Viewport.top - 7,
						20, 20 * (60 - this.timer) / 60, 0xff0000,
						0x760303);
				GameScreen.iconSprite.placeAt(11, GameScreen.playTick, this.posX, this.posY - 13);
				GameScreen.iconSprite.draw(g);
			}
			// 262168 & 0xff is 24, so anim 24 shows icon 0; anim 39 shows icon 10.
			if (this.anim == (262168 & 0xff)) {
				GameScreen.iconSprite.placeAt(0, GameScreen.playTick, this.posX, this.posY - 3);
				GameScreen.iconSprite.draw(g);
			}
			if (this.anim == 39) {
				GameScreen.iconSprite.placeAt(10, GameScreen.playTick, this.posX - 10, this.posY - 5);
				GameScreen.iconSprite.draw(g);
			}
		}
		this.drawSprite(g, false);
	}

	// returns the distance to other, or -1 when out of range, out of the view cone or behind walls
	public final int scoreTarget(Sprite other, int maxDist, int dirMode, int maxRange) {
		tmpDx = other.posX - this.posX;
		tmpDy = other.posY - this.posY;
		int dist;
		// dist must be below maxDist and at most maxRange.
		if ((dist = GameScreen.approxDistance(tmpDx, tmpDy)) >= maxDist) {
			return -1;
		}
		if (dist > maxRange) {
			return -1;
		}
		// Within 30 pixels, mode 0 is relaxed to mode 1.
		if (dist < 30 && dirMode == 0) {
			dirMode = 1;
		}
		// Mode 0 needs the target in view from both neighbouring directions, direction + 1 and
		// direction - 1, at the target's y or 6 below. Mode 1 checks only direction; mode 2 skips both.
		if (dirMode == 0) {
			if (!GameScreen.hasPositiveMotion(direction + 1 & 7, tmpDx, tmpDy) &&
					!GameScreen.hasPositiveMotion(direction + 1 & 7, tmpDx, tmpDy + 6)) {
				return -1;
			}
			if (!GameScreen.hasPositiveMotion(direction + 7 & 7, tmpDx, tmpDy) &&
					!GameScreen.hasPositiveMotion(direction + 7 & 7, tmpDx, tmpDy + 6)) {
				return -1;
			}
		} else if (dirMode == 1 && !GameScreen.hasPositiveMotion(direction, tmpDx, tmpDy)) {
			return -1;
		}
		// Walls are checked except in mode 2 off tiles with bits 96. Facing directions 3 to 5 on a
		// tile value of 6 or less, the line is traced from 12 pixels up. A hero target is only
		// rejected when a second line, to 32 pixels above it, is also blocked.
		if (dirMode != 2 || GameScreen.getTileFlags(this.posX, this.posY, true, 96) != 0) {
			if (direction > 2 && direction < 6 && GameScreen.getTileFlags(this.posX, this.posY, true, 55) <= 6) {
				if (GameScreen.traceLine(this.posX, this.posY - 12, other.posX, other.posY - 12, 6, 55,
						Sprite.scratchPair)
						&& (other.kind != 2 || GameScreen.traceLine(this.posX, this.posY - 12, other.posX,
								other.posY - 32, 0, 55, Sprite.scratchPair))) {
					return -1;
				}
			} else if (GameScreen.traceLine(this.posX, this.posY, other.posX, other.posY, 6, 55,
					Sprite.scratchPair)
					&& (other.kind != 2 || GameScreen.traceLine(this.posX, this.posY, other.posX,
							other.posY - 32, 0, 55, Sprite.scratchPair))) {
				return -1;
			}
		}
		return dist;
	}

	/**
	 * Creates a copy of the template GameScreen.spriteTable[type] with flags 524, which include
	 * 512 and 8, so start links and lists it. With instant set it appears at the target with no
	 * flight: type 0 in anim 0, type 1 in anim 4 and other types in anim 3. Otherwise it leaves
	 * from 28 pixels above the thrower in anim 1.
	 */
	public final Sprite spawnProjectile(int dir, short targetX, short targetY,
			short ownerId, byte type, boolean instant) {
		Sprite proj;
		if (instant) {
			int anim = 3;
			if (type == 0) {
				anim = 0;
			} else if (type == 1) {
				anim = 4;
			}
			(proj = GameScreen.spriteTable[type].cloneAt(targetX, targetY, 524, anim)).nextState = -1;
			proj.params[5] = -1;
			GameScreen.playAudio(8);
		} else {
			proj = GameScreen.spriteTable[type].cloneAt(this.posX, (short) (this.posY - 28), 524, 1);
			byte ldir;
			// think subtracts one unit along this same direction each tick, so the sideways part
			// of the starting velocity shrinks during the flight.
			if (dir <= 4 && dir != 0) {
				ldir = wrapDirection(dir, -2);
			} else {
				ldir = wrapDirection(dir, 2);
			}
			// A landing point within 16 pixels of the thrower, measured 12 pixels lower, gets a
			// 2-tick flight, otherwise 5. The velocity covers the distance in nextState - 1 ticks:
			// 80 pixels over a 5-tick flight gives 20 per tick plus 4 along the side direction.
			if (this.hitTest(targetX, targetY + 12, 16)) {
				proj.nextState = 2;
			} else {
				proj.nextState = 5;
			}
			proj.velX = (byte) ((targetX - proj.posX) / (proj.nextState - 1) + (dirX[ldir] << 2));
			proj.velY = (byte) ((targetY - proj.posY) / (proj.nextState - 1) + (dirY[ldir] << 2));
			proj.direction = dir;
			// The fuse in params[5] is 0 for a hero's throw and 40 otherwise; the kind-14 case of
			// think counts it down after landing.
			if (this.kind == 2) {
				proj.params[5] = 0;
			} else {
				proj.params[5] = 40;
			}
		}
		proj.targetX = targetX;
		proj.targetY = targetY;
		// The owner value goes in params[6]; the calls in die and hit pass their own kind.
		proj.params[6] = ownerId;
		proj.flags |= 128;
		return proj;
	}

	public final boolean hitTest(int targetX, int targetY, int colRadius) {
		if (GameScreen.approxDistance(this.posX - targetX, this.posY - targetY) <= colRadius) {
			return true;
		}
		return false;
	}

	/**
	 * Adding 56 keeps the sum non-negative before masking: base 1 with delta -2 gives 55 & 7 = 7.
	 */
	public static final byte wrapDirection(int base, int delta) {
		return (byte) (base + delta + 56 & 7);
	}

	// nudges the sprite away from walls found in the four main directions
	public final void pushOutOfWalls() {
		// Probes directions 0, 2, 4 and 6 at 8 and 16 pixels out. Each blocked probe (tile value
		// above 4) adds 2 pixels toward that side, and the total is subtracted at the end, so a
		// wall close on the right moves the sprite up to 4 pixels left.
		Sprite.tileX = 0;
		Sprite.tileY = 0;
		Sprite.probeIndex = 0;
		while (Sprite.probeIndex < 7) {
			Sprite.tmpDx = dirX[Sprite.probeIndex] << 3;
			Sprite.tmpDy = dirY[Sprite.probeIndex] << 3;
			int lx;
			int nx = lx = this.posX;
			int ly;
			int ny = ly = this.posY;
			// Kinds 0 and 2 probe from two corners of a body box instead of the centre: the top
			// edge for up, the right edge for right, the bottom for down and the left for left.
			// Kind 0 uses a slightly smaller box for directions 2 to 5.
			if (this.kind == 0 || this.kind == 2) {
				int s;
				if ((s = direction >> 1) > 1) {
					s = 3 - s;
				}
				if (this.kind == 0) {
					if (s == 0) {
						nx -= 5;
						ny -= 5;
						lx += 5;
						ly += 3;
					} else {
						nx -= 4;
						ny -= 4;
						lx += 5;
						ly += 3;
					}
				} else {
					nx -= 7;
					ny -= 3;
					lx += 5;
					ly += 3;
				}
				if (Sprite.probeIndex == 0) {
					ly = ny;
				} else if (Sprite.probeIndex == 2) {
					nx = lx;
				} else if (Sprite.probeIndex == 4) {
					ny = ly;
				} else {
					lx = nx;
				}
			}
			if (GameScreen.getTileFlags(nx + Sprite.tmpDx, ny + Sprite.tmpDy, true, 63) > 4
					|| GameScreen.getTileFlags(lx + Sprite.tmpDx, ly + Sprite.tmpDy, true, 63) > 4) {
				Sprite.tileX += dirX[Sprite.probeIndex] + dirX[Sprite.probeIndex];
				Sprite.tileY += dirY[Sprite.probeIndex] + dirY[Sprite.probeIndex];
			}
			if (GameScreen.getTileFlags(nx + Sprite.tmpDx + Sprite.tmpDx,
					ny + Sprite.tmpDy + Sprite.tmpDy, true, 63) > 4 ||
					GameScreen.getTileFlags(lx + Sprite.tmpDx + Sprite.tmpDx,
							ly + Sprite.tmpDy + Sprite.tmpDy, true, 63) > 4) {
				Sprite.tileX += dirX[Sprite.probeIndex] + dirX[Sprite.probeIndex];
				Sprite.tileY += dirY[Sprite.probeIndex] + dirY[Sprite.probeIndex];
			}
			Sprite.probeIndex += 2;
		}
		this.posX -= Sprite.tileX;
		this.posY -= Sprite.tileY;
		this.updateCell();
	}

	/**
	 * Knocks a living sprite of kind 58, 2 or 1, or any kind 0, by power pixels along dir, a
	 * quarter less on diagonals (20 becomes 15). The move is split into steps shorter than a tile
	 * and stops before the first step into a tile with value above 4; for example 40 with
	 * tileShift 4 gives 3 steps of 13. The sprite's tile gets flag 8.
	 */
	public final void launch(int dir, int power) {
		if ((this.health > 0 || this.kind == 0)
				&& (this.kind == 58 || this.kind == 2 || this.kind == 0 || this.kind == 1)) {
			if ((dir & 1) == 1) {
				power -= power >> 2;
			}
			GameScreen.setTileFlags(this.posX, this.posY, this.posX, this.posY,
					8, true);
			if (dirX[dir] > 0) {
				tmpDx = (byte) power;
			} else if (dirX[dir] < 0) {
				tmpDx = (byte) -power;
			} else {
				tmpDx = 0;
			}
			if (dirY[dir] > 0) {
				tmpDy = (byte) power;
			} else if (dirY[dir] < 0) {
				tmpDy = (byte) -power;
			} else {
				tmpDy = 0;
			}
			int shift = GameScreen.tileShift;
			int steps = Math.max(Math.abs(tmpDx) >> shift, Math.abs(tmpDy) >> shift) + 1;
			int dx = tmpDx / steps;
			int dy = tmpDy / steps;
			for (int i = 0; i < steps; i++) {
				this.posX += dx;
				this.posY += dy;
				if (GameScreen.getTileFlags(this.posX, this.posY, true, 63) > 4) {
					this.posX -= dx;
					this.posY -= dy;
					break;
				}
			}
			// A Hero's bodySprite field follows its position.
			if (this.kind == 2) {
				Hero hero;
				(hero = (Hero) this).bodySprite.posX = this.posX;
				hero.bodySprite.posY = this.posY;
			}
			this.updateCell();
			return;
		}
	}

	// Cohen-Sutherland region code of a point against a rectangle
	public static final int computeOutcode(int x, int y, int left, int top, int right, int bottom) {
		// Bits: 1 below, 2 above, 4 right and 8 left; 0 means inside or on the edge.
		int code = 0;
		if (y > bottom) {
			code = 1;
		}
		if (y < top) {
			code |= 2;
		}
		if (x > right) {
			code |= 4;
		}
		if (x < left) {
			code |= 8;
		}
		return code;
	}

	/**
	 * Returns true when the segment touches the rectangle. While both ends are outside, a shared
	 * outside bit proves a miss; otherwise the outside end is moved onto the crossed edge and
	 * tested again. For example, (0, 5) to (20, 5) against x 5..10 and y 0..10 gives codes 8 and
	 * 4, which share nothing; the first end clips to (5, 5), which is inside.
	 */
	public static final boolean lineIntersectsRect(int x0, int y0, int x1, int y1, int left, int top, int right,
			int bottom) {
		int hitX = 0;
		int hitY = 0;
		int code0 = computeOutcode(x0, y0, left, top, right, bottom);
		int code1 = computeOutcode(x1, y1, left, top, right, bottom);
		while (code0 != 0 && code1 != 0) {
			if ((code0 & code1) != 0) {
				return false;
			}
			int out;
			if (((out = code0 != 0 ? code0 : code1) & 1) != 0) {
				hitX = x0 + (x1 - x0) * (bottom - y0) / (y1 - y0);
				hitY = bottom;
			} else if ((out & 2) != 0) {
				hitX = x0 + (x1 - x0) * (top - y0) / (y1 - y0);
				hitY = top;
			} else if ((out & 4) != 0) {
				hitY = y0 + (y1 - y0) * (right - x0) / (x1 - x0);
				hitX = right;
			} else if ((out & 8) != 0) {
				hitY = y0 + (y1 - y0) * (left - x0) / (x1 - x0);
				hitX = left;
			}
			if (out == code0) {
				x0 = hitX;
				y0 = hitY;
				code0 = computeOutcode(x0, y0, left, top, right, bottom);
				continue;
			}
			x1 = hitX;
			y1 = hitY;
			code1 = computeOutcode(x1, y1, left, top, right, bottom);
		}
		return true;
	}

	/**
	 * Places one effect either just beside the right edge or, half the time, 5 pixels left of the
	 * left edge. It is jittered 0 to 4 pixels in x and placed anywhere within the box height, and
	 * effect << 8 goes into the effect slot value.
	 */
	public final void showHitEffect(int effect) {
		short[] b;
		short x = (b = this.getBounds())[2];
		if (0 == Math.abs(GameScreen.random.nextInt()) % 2) {
			x = (short) (b[0] - 5);
		}
		GameScreen.addEffectSlot(0,
				(short) (x + Math.abs(GameScreen.random.nextInt()) % 5),
				(short) (b[1] + Math.abs(GameScreen.random.nextInt()) % (b[3] - b[1])), effect << 8);
	}

	/**
	 * Same-kind sprites never attack each other, and kinds 58, 57 and 5 never attack heroes.
	 * Otherwise the attack flag 2097152, which start sets for many kinds, decides.
	 */
	public final boolean canAttack(Sprite other) {
		if (other.kind == this.kind) {
			return false;
		}
		if (other.kind == 2 && (this.kind == 58 || this.kind == 57 || this.kind == 5)) {
			return false;
		}
		if ((this.flags & 2097152) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Draws the current frame part by part. With raw false, the position is turned into screen
	 * space through the camera and viewport, parts outside the viewport are skipped, and parts are
	 * cut at the bottom limit. With raw true, the position is used as is.
	 */
	public final void drawSprite(Graphics g, boolean raw) {
		if (GameScreen.debugMode) {
			++GameScreen.actorDrawCount;
		}
		int dx = this.posX;
		int dy = this.posY;
		if (!raw) {
			dx -= GameScreen.cameraX - Viewport.left;
			dy -= GameScreen.cameraY - Viewport.top;
		}
		int w = 0;
		int h = 0;
		Image image = null;
		int mapped = 0;
		// An atlas entry takes precedence over spriteImages. An atlas gives each part 2 bytes
		// (width, height), while regionData gives 4 (x, y, width, height). With neither, nothing
		// is drawn.
		DataBank atlas = GameScreen.spriteBanks[imageIds[this.setId]];
		int clip = Viewport.top + Viewport.height;
		if (!raw && GameScreen.tileFlags != null) {
			byte cell = GameScreen.getTileFlags(this.posX, this.posY, true, 55);
			// On a cover tile (value 1), unless flag 4194304 is set, the sprite is cut off at the
			// top of its tile. Kind 15 is cut, and also lifted 12 pixels, only when
			// controlMode is not 2 and dy exceeds tileSize.
			if (0 == (this.flags & 4194304) && cell == 1) {
				if (this.kind == 15) {
					if (Hero.controlMode != 2 && dy > GameScreen.tileSize) {
						// For example posY 100 with tileSize 16 puts the cut at dy - 4, the screen
						// row of the tile's top.
						clip = dy - this.posY % GameScreen.tileSize;
						dy -= 12;
					}
				} else {
					clip = dy - this.posY % GameScreen.tileSize;
				}
			}
		}
		// The drawing limit is whichever is higher on screen, the viewport bottom or the cover
		// clip.
		int bottom = Viewport.top + Viewport.height < clip ? Viewport.top + Viewport.height : clip;
		if (atlas != null) {
			mapped = 1;
			atlas.setPalette(this.mode);
		} else {
			if ((image = GameScreen.spriteImages[imageIds[this.setId]]) == null) {
				return;
			}
			w = image.getWidth();
			h = image.getHeight();
		}
		int rx = 0;
		int ry = 0;
		byte[] parts = frameOffsets[this.setId];
		short fstart = frameStarts[this.setId][this.frame];
		short fend = frameStarts[this.setId][this.frame + 1];
		byte[] regions = regionData[this.setId];
		for (int o = fstart; o < fend; o += 4) {
			if (GameScreen.debugMode) {
				++GameScreen.moduleDrawCount;
			}
			int part = parts[o] & 0xff;
			int trans = parts[o + 1] & 0xff;
			int rw;
			int rh;
			if (mapped != 0) {
				int entry = part << 1;
				rw = atlas.regionData[entry] & 0xff;
				rh = atlas.regionData[entry + 1] & 0xff;
			} else {
				part <<= 2;
				rx = regions[part] & 0xff;
				ry = regions[part + 1] & 0xff;
				rw = regions[part + 2] & 0xff;
				rh = regions[part + 3] & 0xff;
			}
			int px;
			// Mirroring negates the part offset and toggles transform bit 1, then the width is
			// subtracted: offset 6 and width 10 at dx give dx - 16 to dx - 6, the reflection of dx
			// + 6 to dx + 16.
			if ((this.flags & 1) != 0) {
				px = dx - parts[o + 2];
				trans ^= 1;
			} else {
				px = dx + parts[o + 2];
			}
			int py;
			if ((this.flags & 2) != 0) {
				py = dy - parts[o + 3];
				trans ^= 2;
			} else {
				py = dy + parts[o + 3];
			}
			int dw;
			int dh;
			// Bit 4 draws the part rotated, so its width and height swap on screen.
			if ((trans & 4) != 0) {
				if ((trans & 1) == 0) {
					px -= rh;
				}
				if ((trans & 2) != 0) {
					py -= rw;
				}
				dw = rh;
				dh = rw;
			} else {
				if ((trans & 1) != 0) {
					px -= rw;
				}
				if ((trans & 2) != 0) {
					py -= rh;
				}
				dw = rw;
				dh = rh;
			}
			int transform;
			// Maps the bits to MIDP transforms: 1 to TRANS_MIRROR (2), 2 to TRANS_MIRROR_ROT180
			// (1), and 3 to TRANS_ROT180 (3). Bit 4 turns the part a quarter clockwise before the
			// flips: 4 to TRANS_ROT90 (5), 5 to TRANS_MIRROR_ROT270 (4), 6 to TRANS_MIRROR_ROT90
			// (7), and 7 to TRANS_ROT270 (6).
			switch (trans) {
				case 1:
					transform = 2;
					break;
				case 2:
					transform = 1;
					break;
				case 3:
					transform = 3;
					break;
				case 4:
					transform = 5;
					break;
				case 5:
					transform = 4;
					break;
				case 6:
					transform = 7;
					break;
				case 7:
					transform = 6;
					break;
				default:
					transform = 0;
					break;
			}
			Sprite.lastDrawX = px;
			Sprite.lastDrawY = py;
			if (!raw) {
				// A part is skipped when it lies wholly outside the viewport or starts below the
				// limit, and one that crosses the limit is shortened.
				if (py + dh < Viewport.top || py >= bottom || px + dw < Viewport.left
						|| px >= Viewport.left + Viewport.width) {
					continue;
				}
				if (py + dh > bottom) {
					dh = bottom - py;
				}
			}
			if (mapped != 0) {
				// Atlas parts need an explicit clip: the full 176 by 220 screen for raw drawing,
				// the part rectangle trimmed to the viewport's top, left and right edges in sniper
				// mode, and the plain part rectangle otherwise.
				if (raw) {
					g.setClip(0, 0, 176, 220);
				} else if (GameScreen.sniperMode) {
					if (py <= Viewport.top && px <= Viewport.left + Viewport.width &&
							px + dw > Viewport.left + Viewport.width) {
						g.setClip(px, Viewport.top, Viewport.left + Viewport.width - px,
								dh - Viewport.top + py);
					} else if (py <= Viewport.top && px <= Viewport.left) {
						g.setClip(Viewport.left, Viewport.top, dw, dh - Viewport.top + py);
					} else if (py < Viewport.top) {
						g.setClip(px, Viewport.top, dw, dh - Viewport.top + py);
					} else if (px < Viewport.left) {
						g.setClip(Viewport.left, py, dw, dh);
					} else if (px <= Viewport.left + Viewport.width && px + dw >
							Viewport.left + Viewport.width) {
						g.setClip(px, py,
								Viewport.left + Viewport.width - px, dh);
					} else {
						g.setClip(px, py, dw, dh);
					}
				} else {
					g.setClip(px, py, dw, dh);
				}
				atlas.draw(g, part, px, py, transform);
			} else {
				// Regions reaching past the image edge are trimmed and empty ones skipped.
				if (rx + rw > w) {
					rw = w - rx;
				}
				if (ry + rh > h) {
					rh = h - ry;
				}
				if (rw > 0 && rh > 0) {
					g.setClip(px, py, dw, dh);
					g.drawRegion(image, rx, ry, rw, rh, transform, px, py, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Start tiles use floor division so a negative camera maps to the right tile: cameraX -5 with
	 * tileSize 16 gives -1, not 0. Repaints the visible tiles into tileBufferGraphics with this sprite as
	 * layer 0 and layerCount 1 for the duration.
	 */
	public final void updateRegion() {
		int startX = GameScreen.cameraX / GameScreen.tileSize;
		if (GameScreen.cameraX < 0 && GameScreen.cameraX % GameScreen.tileSize != 0) {
			startX--;
		}
		int endX = startX + Viewport.width / GameScreen.tileSize;
		int startY = GameScreen.cameraY / GameScreen.tileSize;
		if (GameScreen.cameraY < 0 && GameScreen.cameraY % GameScreen.tileSize != 0) {
			startY--;
		}
		int endY = startY + (Viewport.height / GameScreen.tileSize + 1);
		GameScreen.layers[0] = this;
		GameScreen.layerCount = 1;
		GameScreen.paintLayers(GameScreen.tileBufferGraphics, startX, startY, endX, endY);
		GameScreen.layerCount = 0;
	}

	// draws only the parts that overlap the given rectangle
	public final void drawInRect(Graphics g, int viewX, int viewY, int rectX, int rectY, int rectW, int rectH) {
		if (GameScreen.debugMode) {
			++GameScreen.actorDrawCount;
		}
		// The sprite's world position is shifted so that (viewX, viewY) lands on (rectX, rectY).
		int baseX = this.posX - (viewX - rectX);
		int baseY = this.posY - (viewY - rectY);
		int w = 0;
		int h = 0;
		Image image = null;
		int mapped = 0;
		DataBank atlas;
		if ((atlas = GameScreen.spriteBanks[imageIds[this.setId]]) != null) {
			mapped = 1;
			atlas.setPalette(this.mode);
		} else {
			if ((image = GameScreen.spriteImages[imageIds[this.setId]]) == null) {
				return;
			}
			w = image.getWidth();
			h = image.getHeight();
		}
		int rx = 0;
		int ry = 0;
		byte[] parts = frameOffsets[this.setId];
		short fstart = frameStarts[this.setId][this.frame];
		short fend = frameStarts[this.setId][this.frame + 1];
		byte[] regions = regionData[this.setId];
		for (int o = fstart; o < fend; o += 4) {
			if (GameScreen.debugMode) {
				++GameScreen.moduleDrawCount;
			}
			int part = parts[o] & 0xff;
			int trans = parts[o + 1] & 0xff;
			int rw;
			int rh;
			if (mapped != 0) {
				int entry = part << 1;
				rw = atlas.regionData[entry] & 0xff;
				rh = atlas.regionData[entry + 1] & 0xff;
			} else {
				part <<= 2;
				rx = regions[part] & 0xff;
				ry = regions[part + 1] & 0xff;
				rw = regions[part + 2] & 0xff;
				rh = regions[part + 3] & 0xff;
			}
			int partX;
			if ((this.flags & 1) != 0) {
				partX = baseX - parts[o + 2];
				trans ^= 1;
			} else {
				partX = baseX + parts[o + 2];
			}
			int partY;
			if ((this.flags & 2) != 0) {
				partY = baseY - parts[o + 3];
				trans ^= 2;
			} else {
				partY = baseY + parts[o + 3];
			}
			if ((trans & 4) != 0) {
				if ((trans & 1) == 0) {
					partX -= rh;
				}
				if ((trans & 2) != 0) {
					partY -= rw;
				}
			} else {
				if ((trans & 1) != 0) {
					partX -= rw;
				}
				if ((trans & 2) != 0) {
					partY -= rh;
				}
			}
			int transform;
			// Only the flip values 1 to 3 are mapped here, so any value with bit 4 is drawn with
			// transform 0. No clip is set, so the caller's clip applies.
			switch (trans) {
				case 1:
					transform = 2;
					break;
				case 2:
					transform = 1;
					break;
				case 3:
					transform = 3;
					break;
				default:
					transform = 0;
					break;
			}
			// A part is drawn when its centre is within half the summed widths and heights of the
			// rectangle's centre: a 10-pixel-wide part and a 40-pixel-wide rectangle pass when
			// their centres are up to 25 pixels apart.
			int centerDx = rectX + rectW / 2 - partX - rw / 2;
			int centerDy = rectY + rectH / 2 - partY - rh / 2;
			int adx = centerDx > 0 ? centerDx : -centerDx;
			int ady = centerDy > 0 ? centerDy : -centerDy;
			if (adx <= (rectW + rw) / 2 && ady <= (rectH + rh) / 2) {
				if (mapped != 0) {
					atlas.draw(g, part, partX, partY, transform);
				} else {
					if (rx + rw > w) {
						rw = w - rx;
					}
					if (ry + rh > h) {
						rh = h - ry;
					}
					if (rw > 0 && rh > 0) {
						g.drawRegion(image, rx, ry, rw, rh, transform, partX, partY, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
	}
}
