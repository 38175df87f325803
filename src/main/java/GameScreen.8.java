import com.alcatelonetouchx.CanvasPlus;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends CanvasPlus implements Runnable, PlayerListener {
	public static Sprite focusActor;
	public static Sprite attackUnit;
	public static Sprite menuSprite;
	public static Sprite cursorSprite;
	public static int currentStage = 0;
	public static byte gameState;
	public static boolean paused = false;
	public static Hero currentScreen = null;
	public static int effectTimers[];
	public static int tileSize;
	public static short boxData[][];
	public static short angleTable[];
	public static short cameraX;
	public static short cameraY2;
	public static short focusPixelX;
	public static short colOffsets[];
	public static Sprite spriteList[];
	public static short keyBuffer[];
	public static short firstIndex;
	public static boolean frozen;
	public static byte currentState;
	public static short dataOffsets[];
	public static short extStringOffsets[];
	public static int bufferWidth;
	public static int bufferHeight;
	public static int frameTime;
	public static int frameCounter2;
	public static boolean autoStart;
	public static boolean debugMode;
	public static long frameTimeMs;
	public static long actorDrawTime;
	public static long idleTimeMs;
	public static int animTick2;
	public static int animStep2;
	public static int animFrame;
	public static int animEnd;
	public static int comboCount;
	public static int animTick;
	public static int hintIndex;
	public static int flags;
	public static boolean aggressive;
	public static boolean alertFlag;
	public static boolean isGameOver2;
	public static short hoverIndex;
	private static Sprite arrowOrigin;
	private static Image cachedImage;
	public static int bossTimer;
	public static int bossPhase;
	public static byte leftAxis;
	public static byte popupKind;
	public static int counters[];
	public static int effectQueue[];
	public static int cameraX2;
	public static int cameraY;
	public static int comboTimer;
	public static int comboLevel;
	public static boolean bossDefeated;

	static {
		firstIndex = -1;
		currentState = 8;
	}

	public static final void render(Graphics graphics) {
		cameraX2 = cameraX - Viewport.left;
		cameraY = cameraY2 - Viewport.top;
		long startTime = System.currentTimeMillis();
		if (aggressive) {
			graphics.drawImage(cachedImage, 0, 0, 0);
			// Adding 32 centres on the 64 px window, then the result is clamped to the 176x220
			// screen.
			arrowOrigin.posX = (short) (bossTimer + 32);
			arrowOrigin.posY = (short) (bossPhase + 32);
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
			if (!isGameOver2) {
				Viewport.top = bossPhase;
				Viewport.left = bossTimer;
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
			if (leftAxis > 0) {
				int popupX = bossTimer;
				if (popupX < 0) {
					popupX = 3;
				}
				int popupY = bossPhase - 20;
				// If the popup would sit above y 15, it moves 10 px below the window instead.
				if (popupY < 15) {
					popupY = bossPhase + 64 + 10;
				}
				if (popupKind > 0) {
					drawCounter(graphics, 0, 0, popupX, popupY, 100, 64, 10, 20, 16, 0, -1);
				}
				// After 16 frames the counter is set to -1, which ends the popup.
				if (leftAxis > 15) {
					leftAxis = -1;
					popupKind = -1;
				} else {
					leftAxis++;
					if (!focusActor.animFinished) {
						focusActor.actionId = 18;
						focusActor.frameTick = leftAxis - 1;
						focusActor.posX = 145;
						focusActor.posY = 160;
						focusActor.advanceFrame();
					} else {
						focusActor.placeAt(18, 0, 145, 160);
					}
				}
			} else {
				focusActor.animFinished = false;
				focusActor.placeAt(18, 0, 145, 160);
			}
			focusActor.drawSprite(graphics, true);
			if (!alertFlag) {
				drawStatusBar(graphics);
				// Returning here skips the world, sprites and HUD for this frame.
				return;
			}
		}
		if ((aggressive) && isGameOver2 && gameState != 5) {
			initViewport();
			// visible tile range, rounding towards negative infinity
			int tileLeft = cameraX / tileSize;
			// For example, cameraX -5 with tileSize 16 divides to 0 and becomes -1.
			if (cameraX < 0 && cameraX % tileSize != 0) {
				tileLeft--;
			}
			int tileRight = tileLeft + Viewport.width / tileSize;
			int tileTop = cameraY2 / tileSize;
			if (cameraY2 < 0 && cameraY2 % tileSize != 0) {
				tileTop--;
			}
			// One extra row is added so that a partly visible bottom row is still drawn.
			int tileBottom = tileTop + (Viewport.height / tileSize + 1);
			int viewTop = Viewport.top;
			focusActor.placeAt(17, 0, 96, viewTop + Viewport.height + 13);
			focusActor.drawSprite(graphics, true);
			graphics.setColor(9290478);
			graphics.drawLine(0, viewTop + Viewport.height + 13, 176, viewTop + Viewport.height + 13);
			drawTiles(graphics, tileLeft, tileTop, tileRight, tileBottom);
			focusActor.placeAt(17, 0, 96, viewTop);
			focusActor.drawSprite(graphics, true);
			if (isGameOver2 && comboCount > -1 && gameState == 0) {
				graphics.setClip(0, 130, 176, 30);
				graphics.setColor(17, 51, 51);
				graphics.fillRect(0, 130, 176, 29);
				graphics.setColor(9290478);
				graphics.drawLine(0, 130, 176, 130);
				graphics.drawLine(0, 159, 220, 159);
				drawCounter(graphics, comboCount, 0, 0, 130, 176, 30, 13, 3, 32, 0, -1);
			}
		} else
		if (aggressive) {
			if (currentState == 30) {
				return;
			}
			if (gameState != 2 && gameState != 3 && gameState != 5) {
				paintScroll(graphics);
			}
		} else
		if (!aggressive) {
			paintScroll(graphics);
		}
		if (debugMode) {
			frameTimeMs = System.currentTimeMillis() - startTime;
			// Restarting the clock makes actorDrawTime cover only the sprite section.
			startTime = System.currentTimeMillis();
		}
		if (!bossDefeated) {
			graphics.setClip(Viewport.left, Viewport.top, Viewport.width, Viewport.height);
		}
		// walk the linked list of active sprites
		for (short index = firstIndex; index >= 0; index = keyBuffer[index]) {
			Sprite sprite;
			if (isInView(sprite = spriteList[index])) {
				if (aggressive && gameState != 2 && gameState != 5) {
					sprite.draw(graphics);
				} else
				if (!aggressive) {
					sprite.draw(graphics);
				}
			}
		}

		if (Enemy.shield != null) {
			for (int slot = 0; slot < 3; slot++) {
				if (Hero.followSlots[slot] != null) {
					Enemy.shield.posX = Hero.followSlots[slot].posX;
					Enemy.shield.posY = (short) (Hero.followSlots[slot].posY - 32);
					if (getTileFlags(Enemy.shield.posX, Enemy.shield.posY, true, 32) == 0) {
						Enemy.shield.advanceFrame();
						Enemy.shield.draw(graphics);
					}
				} else {
					// With no follower, the shield is parked at 0,0.
					Enemy.shield.posX = 0;
					Enemy.shield.posY = 0;
				}
			}

		}
		if (frozen && attackUnit != null) {
			for (int pass = 0; pass < 2; pass++) {
				short box[] = new short[4];
				if (pass == 0 && attackUnit == null) {
					continue;
				}
				if (pass == 0) {
					box = attackUnit.getBox();
				}
				if (pass == 1 && menuSprite == null) {
					continue;
				}
				if (pass == 1) {
					box = menuSprite.getBox();
				}
				box[3] += 16;
				graphics.setClip(Viewport.left, Viewport.top, Viewport.width, Viewport.height);
				int left = box[0] - cameraX > 0 ? box[0] - cameraX : 0;
				int top = box[1] - cameraY2 > 0 ? box[1] - cameraY2 : 0;
				int right = box[2] - cameraX;
				int bottom = box[3] - cameraY2;
				int lineX = left;
				int lineY = top;
				graphics.setStrokeStyle(1);
				// dotted scanlines over the box with a moving highlighted line
				do {
					if (lineY >= bottom + top) {
						break;
					}
					if (lineY == comboTimer) {
						graphics.setColor(255);
					} else {
						graphics.setColor(136);
					}
					graphics.drawLine(lineX, lineY, right, lineY);
					lineY += 2;
					comboLevel++;
					if (comboLevel % 30 == 1) {
						comboTimer += 2;
					}
					if (comboTimer > bottom + top) {
						comboLevel = 0;
						comboTimer = 0;
					}
					// Alternates the start between left and left+1 on every row. For example, left
					// 10 gives 11, then 10, then 11, which staggers the dots.
					lineX = (left << 1) + 1 - lineX;
				} while (true);
			}

			graphics.setStrokeStyle(0);
		}
		if (Hero.updatePending && Hero.leader != null && Hero.leader.moveState != 8
				&& Hero.leader.moveState != 9 && !aggressive) {
			if ((Hero.indicator.flags & 0x200) != 0) {
				Hero.indicator.drawSprite(graphics, false);
			}
			Hero.cursor.drawSprite(graphics, false);
		}
		if (debugMode) {
			actorDrawTime = System.currentTimeMillis() - startTime;
		}
		long hudStart = System.currentTimeMillis();
		if ((aggressive) && Hero.lastLeader == Hero.leader) {
			graphics.setClip(bossTimer, bossPhase, 64, 64);
			graphics.setColor(0xffffff);
			graphics.fillRect(bossTimer, bossPhase, 64, 64);
			// Clearing lastLeader limits this white fill to one frame.
			Hero.lastLeader = null;
		}
		paintHud(graphics);
		if (!aggressive) {
			drawEnemyMarkers(graphics);
		}
		if (aggressive) {
			if (hoverIndex > -1 && !isGameOver2) {
				graphics.setClip(0, 0, 176, 220);
				// MIDP setColor uses only the low 24 bits, so the sign bits do not matter.
				graphics.setColor(-10411548);
				graphics.fillRect(bossTimer, bossPhase + 64 + 5, 64, 5);
				graphics.setColor(-16728077);
				// Multiplying before dividing keeps precision. hoverIndex 75 fills all 64 px, and
				// 30 gives 25 px.
				graphics.fillRect(bossTimer, bossPhase + 64 + 5, 64 * hoverIndex / 75, 5);
			}
			if (counters[4] <= 0 && !isGameOver2) {
				drawCombatIndicator(graphics);
			}
			if (counters[4] <= 0) {
				drawDirectionArrows(graphics);
			}
		}
		resetCounters();
		if (autoStart) {
			counters[7] = 1;
			autoStart = false;
		}
		if (frozen || counters[19] == 3) {
			int textId = 49;
			if (Hero.followerCount > 1) {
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
			drawCounter(graphics, textId, 0, 0, 0, Viewport.width, barHeight, 10, 17, 0, 0, 4);
			if (frozen) {
				drawFrame(graphics, barHeight - (Viewport.top + 3));
			}
		}
		idleTimeMs = System.currentTimeMillis() - hudStart;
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
					// on effectQueue raises autoStart, which is consumed after the HUD pass.
					queue[base + 3] = -1;
					sprite.animFinished = false;
					queue[0]--;
					if (queue == effectQueue) {
						autoStart = true;
					}
				}
			}

		}
	}

	public static final void startAnimation(int from, int length) {
		animFrame = from;
		animEnd = length + animFrame;
		animTick2 = 0;
		animStep2 = 0;
	}
	
	public static final void drawAnimatedIcon(Graphics graphics) {
		// animTick2 also advances in the test below, so it rises by two per call and the step runs
		// on every third call.
		animTick2++;
		int textY = Viewport.top + Viewport.height - 12;
		if (animFrame >= 0) {
			int length = 0;
			short offsets[];
			// Either bit picks the second offset table. The low ten bits are then the index, and
			// that table needs an entry at index+1.
			if ((animFrame & 0x8400) != 0) {
				offsets = extStringOffsets;
				animFrame &= 0x3ff;
			} else {
				offsets = dataOffsets;
			}
			if (offsets != null) {
				length = offsets[animFrame + 1] - offsets[animFrame];
			}
			if (++animTick2 % 6 == 0) {
				animStep2++;
				// Once the whole string is shown, the step goes negative to hold it for ten steps.
				// The next entry starts when the step climbs back to 0.
				if (animStep2 > length) {
					animStep2 = -10;
				} else if (0 == animStep2 && ++animFrame >= animEnd) {
					// Passing -1 stops the sequence. animEnd is exclusive.
					startAnimation(-1, 0);
				}
			}
			if (animFrame >= 0) {
				int step = animStep2;
				if (animStep2 < 0) {
					// A negative step stands for the full string, so a limit of 400 is passed
					// instead.
					step = 400;
				}
				// The first pass sits one pixel lower and is overdrawn by the second.
				drawTextLine(graphics, animFrame, 0, step, 6, textY + 1, 20, 0, 3, -1);
				int cursorX = drawTextLine(graphics, animFrame, 0, step, 5, textY, 20, 0, 0, -1);
				// blinking cursor after the text
				if (animTick2 % 6 < 3) {
					graphics.setColor(0xffffff);
					graphics.fillRect(cursorX, textY, 10, 12);
				}
			}
		}
	}
}
