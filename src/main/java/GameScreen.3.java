import com.alcatelonetouchx.CanvasPlus;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends CanvasPlus implements Runnable, PlayerListener {
   public static Sprite defaultSprite;
   public static Sprite exitSprite;
   public static Sprite focusActor;
   public static Sprite attackUnit;
   public static Sprite menuSprite;
   public static Sprite bonusSprite;
   public static Sprite cursorSprite;
   public static Sprite lookUnit;
   public static int currentStage = 0;
   public static byte gameState;
   public static int cameraX3;
   public static Hero currentScreen = null;
   public static byte activeLayer = -1;
   public static int minTileX;
   public static int maxTileX;
   public static int minTileY;
   public static int maxTileY;
   public static int[] charOffsets;
   public static int[] layerOffsetX;
   public static int[] effectTimers;
   public static byte[][] frameData;
   public static int tileShift;
   public static short cameraX;
   public static short cameraY2;
   public static Vector activeSprites = new Vector(24);
   public static Vector enemyList = new Vector(20);
   public static Sprite bonusScreen;
   public static Sprite baseUnit;
   public static int levelCount;
   public static boolean frozen;
   public static byte currentState = 8;
   public static byte currentLevel3;
   public static boolean bonusPending = false;
   public static byte fontSize = 2;
   public static boolean needsRedraw;
   public static int finalLevel;
   public static short[] dataOffsets;
   public static short[] extStringOffsets;
   public static int loadRevision = 0;
   public static int resetTimer;
   public static long lastFpsTime;
   public static int reportedFps;
   public static boolean autoStart;
   public static short[] menuItems;
   public static boolean debugMode;
   public static long loadTimeMs;
   public static long stallTimeMs;
   public static long accumTimeMs;
   public static long allAiStat;
   public static boolean forcedRefresh;
   public static int shopXscreen;
   public static int shopYscreen;
   public static boolean aggressive;
   public static boolean canRecruit;
   public static boolean facingRight;
   public static int attempts;
   public static int menuColumn;
   public static boolean canContinue;
   public static int[] counters;
   public static int[] blockMap;
   public static boolean isDirty;
   public static short[][] mapData;
   public static int idleTicks;
   public static boolean layerVisible;
   public static int[] hudValues;
   public static boolean bossDefeated;
   public static int bestScore;

    public static final void updateFps() {
      resetTimer++;
      // reportedFps is the number of calls made in the last window of just over a second, for
      // example 30 calls giving 30. The window restarts from the moment of the reset.
      if(System.currentTimeMillis() - lastFpsTime > 1000L) {
         reportedFps = resetTimer;
         resetTimer = 0;
         lastFpsTime = System.currentTimeMillis();
         // hudValues[1] counts whole seconds spent with no modal state and stops at 999.
         if(gameState <= 0 && hudValues[1] < 999) {
            int[] exp = hudValues;
            exp[1] = exp[1] + 1;
         }
      }

   }

    public static final void setState(byte newState, int t) {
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
            paintMenu(7, 0, 0);
         }

         // counters[12] survives only when entering state 1.
         if(newState != 1) {
            counters[12] = 0;
         }

         gameState = newState;
         cameraX3 = t;
         counters[7] = 1;
         counters[8] = 1;
      }
   }

    public static final void setOverlay(boolean show) {
      if(!show) {
         // Closing always runs. Opening below happens only when an attack unit exists.
         frozen = show;
         Hero.grabbedTarget = null;
         if(attackUnit != null) {
            // Flag 8192 marks the unit for one think in the enemy loop below, after which the flag
            // is cleared.
            attackUnit.flags |= 8192;
         }

         if(menuSprite != null) {
            menuSprite.flags |= 8192;
         }

         if(bonusSprite != null) {
            // The cursor takes the bonus sprite's position before the sprite reference is dropped.
            Hero.cursor.posX = bonusSprite.posX;
            Hero.cursor.posY = bonusSprite.posY;
            buildDrawList();
            bonusSprite = null;
         }

         cursorSprite = null;
         Hero.mode2 = (byte)Hero.leader.params[8];
      } else if(attackUnit != null) {
         playAudio(4);
         frozen = show;
         Hero.grabbedTarget = null;
         cursorSprite = Hero.cursor;
         Hero.mode2 = 0;
      }

      counters[12] = 0;
      needsRedraw = true;
      autoStart = true;

      for(int i = 0; i < enemyList.size(); ++i) {
         Sprite m;
         // Enemies with the char-literal flag set, or without flag 8, are delisted here.
         if(((m = (Sprite)enemyList.elementAt(i)).flags & '耀') != 0 || (m.flags & 8) == 0) {
            m.delist();
         } else if((m.flags & 8192) != 0) {
            m.think();
            m.flags &= -8193;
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

      boolean terminate = false;
      // Any non-zero state makes the frame modal. terminate starts true, so sprites and heroes do
      // not think this frame unless the case clears it.
      if(gameState != 0) {
         terminate = true;
         Hero.updatePending = false;
         switch(gameState) {
         case 1: {
            Sprite p = exitSprite;
            short skill = -1;
            short cid = 1;
            if(frozen && bonusSprite != null) {
               skill = bonusSprite.params[14];
               cid = bonusSprite.params[15];
            } else if(Hero.grabbedTarget != null && Hero.grabbedTarget.kind == 7) {
               skill = Hero.grabbedTarget.params[14];
               cid = Hero.grabbedTarget.params[15];
            }

            // -1 means waiting for input. The first key in this chain that matches wins, and skill
            // limits which key is allowed; -1 allows any. count is added to p.nextState to pick
            // the animation.
            if(cameraX3 == -1) {
               int count = 0;
               if(isKeyPressed(65, true) && (skill == -1 || skill == 0)) {
                  Hero.stateFlags = 8258;
                  count = 1;
               } else if(isKeyPressed(260, true) && (skill == -1 || skill == 6) && p.nextState != 18 && p.nextState != 24 && p.nextState != 45 && p.nextState != 36) {
                  Hero.stateFlags = 8270;
                  if(p.nextState == 0) {
                     count = 5;
                  } else if(p.nextState == 9) {
                     count = 4;
                  } else if(p.nextState == 28) {
                     count = 4;
                  } else if(p.nextState == 40) {
                     count = 3;
                  } else {
                     count = 2;
                  }
               } else if(isKeyPressed(1032, true) && (skill == -1 || skill == 2) && p.nextState != 11 && p.nextState != 24 && p.nextState != 45) {
                  Hero.stateFlags = 8262;
                  if(p.nextState == 0) {
                     count = 7;
                  } else if(p.nextState == 2) {
                     count = 5;
                  } else if(p.nextState == 16) {
                     count = 4;
                  } else if(p.nextState == 3) {
                     count = 4;
                  } else if(p.nextState == 29) {
                     count = 4;
                  } else if(p.nextState == 35) {
                     count = 3;
                  } else {
                     count = 2;
                  }
               } else if(isKeyPressed(4098, true) && cid > 0 && (skill == -1 || skill == 4)) {
                  if(p.nextState == 0) {
                     count = 6;
                  } else if(p.nextState == 16) {
                     count = 5;
                  } else if(p.nextState == 9) {
                     count = 5;
                  } else if(p.nextState == 23) {
                     count = 3;
                  } else if(p.nextState == 3) {
                     count = 4;
                  } else if(p.nextState == 24) {
                     count = 2;
                  } else {
                     count = 3;
                  }

                  Hero.grabbedTarget.notifyLinkedIf(1, Hero.grabbedTarget.spriteId, false);
                  setOverlay(!frozen);
               } else if(isKeyPressed(262656, true)) {
                  Hero.grabbedTarget = null;
                  Hero.stateFlags = 0;
                  Hero.setPartyState((byte)1);
                  if(p.nextState == 0) {
                     count = 8;
                  } else if(p.nextState == 1) {
                     count = 7;
                  } else if(p.nextState == 2) {
                     count = 6;
                  } else if(p.nextState == 16) {
                     count = 6;
                  } else if(p.nextState == 17) {
                     count = 5;
                  } else if(p.nextState == 9) {
                     count = 6;
                  } else if(p.nextState == 10) {
                     count = 5;
                  } else if(p.nextState == 23) {
                     count = 4;
                  } else if(p.nextState == 3) {
                     count = 5;
                  } else if(p.nextState == 24) {
                     count = 3;
                  } else if(p.nextState == 28) {
                     count = 6;
                  } else if(p.nextState == 29) {
                     count = 5;
                  } else if(p.nextState == 30) {
                     count = 4;
                  } else if(p.nextState == 35) {
                     count = 4;
                  } else if(p.nextState == 36) {
                     count = 3;
                  } else if(p.nextState == 40) {
                     count = 4;
                  } else if(p.nextState == 41) {
                     count = 3;
                  } else if(p.nextState == 45) {
                     count = 2;
                  } else {
                     count = 4;
                  }
               }

               if(count != 0) {
                  p.setAnim((byte)(p.nextState + count));
               }

               // Once the animation changes, five more frames pass before the counter reaches 0
               // and the game returns to state 0.
               if(p.nextState != p.state) {
                  cameraX3 = 5;
               }
               break;
            }

            if(--cameraX3 == 0) {
               setState((byte)0, 0);
            }
            break;
         }
         case 2:
            if(!isKeyPressed(262656, true)) {
               --cameraX3;
               if(cameraX3 >= 0) {
                  break;
               }
            }

            setState((byte)0, 0);
            if(aggressive && menuItems[1] == 75) {
               canRecruit = true;
            }

            if(menuItems[1] == 58) {
               queueSoundEffect(75, (byte)1, 0);
            } else if(menuItems[1] == 61) {
               queueSoundEffect(74, (byte)1, 0);
            }
            break;
         case 3:
            if(!isKeyPressed(131072, true) && !aggressive) {
               if(isKeyPressed(262656, true)) {
                  if(attempts >= 7 && counters[5] > 0) {
                     menuColumn = -1;
                  } else {
                     showNextMessage();
                  }
               }
            } else {
               setState((byte)0, 0);
            }

            if(menuColumn == 0) {
               showNextMessage();
               menuColumn = 1;
            }
            break;
         case 4:
            if(mapData != null) {
               // Holding the key fast-forwards all remaining path ticks in one frame. This is
               // allowed only outside state 0, or after 12 ticks have passed.
               if(isKeyPressed(262656, true) && (currentState != 0 || idleTicks > 12)) {
                  while(!layerVisible) {
                     updatePaths(mapData, idleTicks++);
                  }
               } else {
                  updatePaths(mapData, idleTicks++);
               }

               if(layerVisible) {
                  // Either of these flags restarts the sequence from tick 0 and stays in this
                  // state instead of finishing it.
                  if(bestScore == 1) {
                      idleTicks = 0;
                      layerVisible = false;
                      break;
                  }
                  if (bossDefeated) {
                      idleTicks = 0;
                      layerVisible = false;
                      break;
                  }
                  // The actor is captured before cursorSprite is cleared, because it is still
                  // needed below.
                  Sprite actor = cursorSprite;
                  idleTicks = -1;
                  setState((byte)0, -1);
                  cursorSprite = null;
                  mapData = (short[][])null;
                  if(!aggressive) {
                     if(currentState == 0) {
                        Hero.stateFlags = 0;
                        Hero.grabbedTarget = null;
                        if(Hero.leader.moveState != 9) {
                           Hero.regroupFollowers();
                        }

                        if(!isDirty) {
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
                        // Clearing terminate lets the sprites run on the frame where the sequence
                        // finishes.
                        terminate = false;
                     }

                     actor.die(true);
                  }

                  actor.notifyLinked(3, actor.spriteId);
                  if(actor.params[8] > 0) {
                     saveGame(-1);
                  }

                  if(aggressive) {
                     actor.die(true);
                     if(currentState == 0) {
                        setTeleporting(false, (short)0, (short)0);
                     }

                     terminate = false;
                  }
               }
            }
            break;
         case 5:
            if(cameraX3 <= 0) {
               if(levelCount == 1) {
                  if(isKeyPressed(393728, true)) {
                     if(currentLevel3 == 0 && fontSize == 0 && counters[15] == 1) {
                        counters[15] = 11;
                        fontSize = 1;
                     } else if(currentLevel3 == 5 && fontSize < 2 && counters[15] == 1) {
                        counters[15] = 12;
                        fontSize = 2;
                     } else if(currentLevel3 == 1 && bonusPending && counters[15] == 1) {
                        counters[15] = 10;
                        bonusPending = false;
                     } else {
                        // At level 10, with facingRight set and counters[15] at 1, the first press
                        // only clears facingRight. A second press is needed to advance.
                        if(currentLevel3 != 10 || !facingRight || counters[15] != 1) {
                           hudValues[7] = baseUnit.params[10];
                           hudValues[9] = 32;
                           ++currentLevel3;
                           if(currentLevel3 == finalLevel) {
                              canContinue = true;
                           }

                           // After level 10 the run ends: state is reset and resources are
                           // reloaded before the screen changes.
                           if(currentLevel3 == 11) {
                              resetState();
                              loadResources();
                              switchScreen((byte)19);
                              return;
                           }

                           switchScreen((byte)28);
                           return;
                        }

                        facingRight = false;
                     }
                  }
               } else if(2 != currentState) {
                  if(Hero.followerCount == 0 && Hero.lastActor == null) {
                     hudValues[7] = 117;
                  } else {
                     hudValues[7] = bonusScreen.params[11];
                  }

                  hudValues[9] = 31;
                  switchScreen((byte)29);
                  return;
               }

               counters[2] = 0;
            } else if(isKeyPressed(393728, true) && cameraX3 < 20 && cameraX3 > 0) {
               cameraX3 = 0;
            }

            // The countdown drops by 2 each frame. While it stays above 20, the sprites run only
            // on frames where it ends in 1 modulo 5, which is once every five frames. Starting
            // from 30 this gives 28, 26 (sprites run), 24, 22, 20.
            cameraX3 -= 2;
            if(cameraX3 > 20 && cameraX3 % 5 == 1) {
               terminate = false;
            }
            break;
         case 6:
            // In this state cameraX3 holds the key mask to wait for, not a timer.
            if(isKeyPressed(cameraX3, false)) {
               setState((byte)0, 0);
               terminate = false;
            }
            break;
         default:
            break;
         }
      } else {
         Hero.updatePending = true;
      }

      if(!terminate) {
         // These tallies are cleared before any sprite thinks, so they cover one frame only.
         Enemy.count = 0;
         Enemy.total = 0;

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

         if(currentScreen != null) {
            currentScreen.think();
         }

         if(debugMode) {
            loadTimeMs = System.currentTimeMillis() - aiStart;
         }

         updateDistanceTable();
      }

      if(frozen) {
         if(isKeyPressed(16, true)) {
            setOverlay(false);
         }

         if(isKeyPressed(128, true)) {
            forcedRefresh = true;
            // forcedRefresh stays true only for the duration of this close.
            bonusSprite.die(true);
            Hero.stateFlags |= 8192;
            setOverlay(false);
            forcedRefresh = false;
         }

         if(attackUnit != null) {
            // The cursor area is the attack unit's box shrunk by 10 on each side, for example
            // (0,0,100,80) becomes (10,10,90,70). It is then grown to take in the menu box. The
            // order is left, top, right, bottom.
            short[] bounds = new short[4];
            short[] box = attackUnit.getBox();
            bounds[0] = (short)(box[0] + 10);
            bounds[1] = (short)(box[1] + 10);
            bounds[2] = (short)(box[2] - 10);
            bounds[3] = (short)(box[3] - 10);
            if(menuSprite != null) {
               short[] menuBox = menuSprite.getBox();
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
      refreshView();
      if(!terminate) {
         updateAnimations();
         ++currentStage;
         // The vectors are trimmed once every 512 frames.
         if((currentStage & 511) == 0) {
            activeSprites.trimToSize();
            Sprite.corpses.trimToSize();
         }

         // tickA and tickB are cleared on alternate frames.
         if((currentStage & 1) == 0) {
            Enemy.tickA = 0;
         } else {
            Enemy.tickB = 0;
         }
      }

      if(debugMode) {
         // This is per-frame time with the stall time and the AI time taken out.
         accumTimeMs += System.currentTimeMillis() - start - stallTimeMs - loadTimeMs;
         allAiStat = System.currentTimeMillis() - start;
      }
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
      // gives tile 2. The start offset is relative to the stored part of the layer: effectTimers
      // holds its first row, layerOffsetX its first column and charOffsets its row stride.
      int offset = (startY - effectTimers[activeLayer]) * charOffsets[activeLayer] + startX - layerOffsetX[activeLayer];
      int x = startX;

      for(int y = startY; y <= endY; offset += charOffsets[activeLayer]) {
         int tmpOffset = offset;

         for(x = startX; x <= endX; ++x) {
            if(x >= minTileX && x < maxTileX && y >= minTileY && y < maxTileY) {
               // frameData holds signed bytes, so only a from value in -128..127 can ever match.
               // The to value is cut to its low 8 bits.
               if(frameData[activeLayer][tmpOffset] == from) {
                  frameData[activeLayer][tmpOffset++] = (byte)to;
               } else {
                  ++tmpOffset;
               }
            }
         }

         ++y;
      }

   }

    public static final Sprite[] findNearbyTargets() {
      Sprite[] candidates = new Sprite[4];
      int fill = 0;
      Sprite m;
      short x;
      short y;
      // Line of sight is traced from the second party member when there is one, otherwise from the
      // leader.
      if((m = Hero.leader.next) != null) {
         x = m.posX;
         y = m.posY;
      } else {
         x = Hero.leader.posX;
         y = Hero.leader.posY;
      }

      for(int index = 0; index < activeSprites.size(); ++index) {
         // Only the first four qualifying sprites are kept, in list order. Unused slots stay null.
         // traceLine must return false for a sprite to count.
         if((m = (Sprite)activeSprites.elementAt(index)) != null && m.kind == 0 && m.health > 0 && (m.flags & 8) != 0 && isInArena(m) && m.canAttack(Hero.leader) && !traceLine(x, y, m.posX, m.posY, 6, 55, blockMap) && fill < 4) {
            candidates[fill++] = m;
         }
      }

      return candidates;
   }

    public static final boolean isInArena(Sprite sprite) {
      // The bounds are inclusive: x from cameraX to cameraX + 176, and y from cameraY2 + 20 to
      // cameraY2 + 220.
      return sprite.posX < cameraX - 0?false:(sprite.posX > cameraX + 176 + 0?false:(sprite.posY < cameraY2 + 20?false:sprite.posY <= cameraY2 + 220 + 0));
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
              offsets = dataOffsets;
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
}
