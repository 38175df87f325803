import com.alcatelonetouchx.CanvasPlus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends CanvasPlus implements Runnable, PlayerListener {
  public static Sprite cachedSprite;
  public static Sprite heldSprite;
  public static Sprite pendingSprite;
  public static Sprite lastSprite;
  public static Sprite savedSprite;
  public static Sprite activeSprite;
  public static Sprite[] sprites;
  public static Hero currentScreen = null;
  public static Sprite focusSprite = null;
  public static short cameraX;
  public static short cameraY2;
  public static short entityCount;
  public static short focusPixelX;
  public static Vector activeSprites = new Vector<>(24);
  public static Vector enemyList = new Vector<>(20);
  public static Sprite bonusScreen;
  public static Sprite anchorSprite;
  public static Sprite[][] spriteGrid;
  public static int elapsedTicks;
  public static boolean frozen;
  public static Random random = new Random();
  public static byte currentState = 8;
  public static Entry[] entries;
  public static Entry currentEntry = null;
  public static int[] levelScores;
  public static byte currentLevel3;
  public static byte difficulty2 = 0;
  public static boolean needsRedraw;
  public static int levelCount;
  public static int dialogIndex = 0;
  public static int animTick;
  public static int sceneTimer;
  public static int lastKey;
  public static int idleTimer;
  public static byte[] flags2;
  public static boolean cutscene;
  public static byte[][] imageData;
  public static Image selectorImage;
  public static Image leftArrowImage;
  public static Image hudImage;
  public static int cursorIndex;
  public static byte difficulty3;
  public static int waitTicks;
  public static int scrollX;
  public static int scrollY;
  public static int scrollSpeed;
  public static int transitionTimer;
  public static int progressStep;
  public static short activeIndex;
  public static boolean aggressive;
  public static boolean bonusActive;
  public static boolean alertShown;
  public static byte difficultyLevel;
  public static byte alertTimer;
  public static boolean isGameOver2;
  public static int displayValue;
  public static int level;
  public static boolean canRecruit;
  public static int stageTimer;
  public static int linkedIndex;
  public static int attempts;
  public static int menuColumn;
  public static int cachedLayerId;
  public static int killCount2;
  public static int[] counters;
  public static int dragDeltaX;
  public static int dragDeltaY;
  public static int[] buttonSlots;
  public static int[] hitDamage;
  public static int[] effectQueue;
  public static int currentLevel;
  public static int deathCount;
  public static int animStep;
  public static int keyDownBits;
  public static int keyUpBits;
  public static int[][] comboSequences;
  public static int heldKeys;
  public static int pendingEvent;
  public static short[] energyValues;
  public static int[] energyTimers;
  public static short[] energyCosts;
  public static boolean energyRefilled;
  public static short[][] mapData;
  public static int markedIndex;
  public static boolean layerVisible;
  public static int[] hudValues;
  public static int animTick2;
  public static int menuCursor;
  public static boolean hasSavedRecord;
  public static Image backBuffer4;
  public static Graphics backGraphics2;
  public static int inputLock;
  public static boolean demoMode;
  public static boolean flagAlpha;
  public static boolean flagBeta;

  /**
   * Record 1 of store "RECORD" holds one byte (difficulty2), then levelCount + 1 ints, then one
   * boolean. If the store is missing, scores stay zero. A read failure leaves whatever was read so
   * far.
   */
  public static final void loadRecords() {
    levelScores = new int[levelCount + 1];
    String[] storeNames;
    if((storeNames = RecordStore.listRecordStores()) != null) {
      boolean found = false;

      int index;
      for(index = 0; index < storeNames.length; ++index) {
        if(storeNames[index].compareTo("RECORD") == 0) {
          found = true;
          break;
        }
      }

      if(found) {
        try {
          RecordStore store;
          byte[] record = (store = RecordStore.openRecordStore("RECORD", false)).getRecord(1);
          store.closeRecordStore();
          DataInputStream input;
          difficulty2 = (input = new DataInputStream(new ByteArrayInputStream(record))).readByte();
          updateUnlocks();
          index = 0;

          while(true) {
            if(index < levelScores.length) {
              levelScores[index] = input.readInt();
              ++index;
              continue;
            }

            hasSavedRecord = input.readBoolean();
            input.close();
            break;
          }
        } catch (Exception ex) {
          return;
        }
      }
    }
  }

  public static final void saveRecords() {
    if(levelScores != null) {
      try {
        ByteArrayOutputStream buffer;
        DataOutputStream output;
        output = new DataOutputStream(buffer = new ByteArrayOutputStream());
        // The write order must match loadRecords exactly.
        output.writeByte(difficulty2);

        int index;
        for(index = 0; index < levelScores.length; ++index) {
          output.writeInt(levelScores[index]);
        }

        output.writeBoolean(hasSavedRecord);
        byte[] data = buffer.toByteArray();
        RecordStore store;
        // A new store gets its first record as id 1, which loadRecords reads back.
        if((store = RecordStore.openRecordStore("RECORD", true)).getNumRecords() < 1) {
          store.addRecord(data, 0, data.length);
        } else {
          store.setRecord(1, data, 0, data.length);
        }

        buffer.close();
        output.close();
        store.closeRecordStore();
      } catch (Exception ex) {
      }

    }
  }

  /**
   * attempts is 1 unless on level 0 before any reload. Then it is 3 to 5. Example: 3 deaths and
   * hudValues[1] 250 give 4 + 1 - 1 = 4.
   */
  public static final void updateLayout() {
    byte value = 1;
    if(currentLevel == 0 && pendingEvent == 0) {
      value = 4;
      if(deathCount < 10) {
        ++value;
      }

      if(hudValues[1] > 200) {
        --value;
      }
    }

    attempts = value;
  }

  public static final void updateScore() {
    hudValues[5] = Hero.followerCount;
    if(aggressive) {
      currentLevel = level;
      hudValues[4] = displayValue;
    }

    int rateLow = 50;
    int rateHigh = 100;
    int rateUnit = 1000;
    // difficulty3 4 halves every rate, and 1 doubles them.
    if(difficulty3 == 4) {
      rateLow = 25;
      rateHigh = 50;
      rateUnit = 500;
    } else if(difficulty3 == 1) {
      rateLow = 100;
      rateHigh = 200;
      rateUnit = 2000;
    }

    // Score = -h1 + h2*rateLow + h3*rateHigh + (h4 + h5)*rateUnit, floored at 0. Example at
    // default rates: h1 300, h2 10, h3 2, h4 1, h5 3 give 4400.
    hudValues[6] = 0;
    hudValues[6] -= hudValues[1];
    hudValues[6] += hudValues[2] * rateLow + hudValues[3] * rateHigh;
    hudValues[6] += hudValues[5] * rateUnit;
    hudValues[6] += hudValues[4] * rateUnit;
    hudValues[6] = Math.max(hudValues[6], 0);
    updateLayout();
  }

  /**
   * Only a first press records lastKey. Bits gather until updateKeys.
   */
  public final void keyPressee(int keyCode) {
    lastKey = keyCode;
    int mask = keyToMask(keyCode);
    keyDownBits |= mask;
  }

  public final void keyRepeatee(int keyCode) {
    keyDownBits |= keyToMask(keyCode);
  }

  public final void keyReleasee(int keyCode) {
    int mask = keyToMask(keyCode);
    keyUpBits |= mask;
  }

  public static final void updateKeys() {
    // keys pressed and released within the same frame stay down for one more update
    int tapped = keyDownBits & keyUpBits;
    // A fresh press of any key in 0x6174f drops every held bit in 0x154f first: game actions 1 to
    // 4 and keypad 2, 4, 6, 8. A newer key therefore replaces older ones instead of combining with
    // them.
    if((keyDownBits & 0x6174f) != 0) {
      animStep &= ~0x154f;
    }

    animStep |= keyDownBits;
    animStep &= ~keyUpBits;
    animStep |= tapped;
    keyDownBits = 0;
    keyUpBits = tapped;
  }

  /**
   * Positive and negative codes give the same bit. 35, 42 and 48..57 are the MIDP pound, star and
   * digit codes. Unknown keys give 0 and are ignored.
   */
  public static final int keyToMask(int keyCode) {
    switch (keyCode) {
      case -7:
      case 7:
        return 65536;
      case -6:
      case 6:
        return 131072;
      case -5:
      case 5:
        return 262144;
      case -4:
      case 4:
        return 8;
      case -3:
      case 3:
        return 4;
      case -2:
      case 2:
        return 2;
      case -1:
      case 1:
        return 1;
      case 35:
        return 32768;
      case 42:
        return 16384;
      case 48:
        return 16;
      case 49:
        return 32;
      case 50:
        return 64;
      case 51:
        return 128;
      case 52:
        return 256;
      case 53:
        return 512;
      case 54:
        return 1024;
      case 55:
        return 2048;
      case 56:
        return 4096;
      case 57:
        return 8192;
      default:
        return 0;
    }
  }

  /**
   * True if any bit of mask is set. All of them are cleared only when resetFlag is true.
   */
  public static final boolean consumeFlag(int mask, boolean resetFlag) {
    boolean set;
    if((set = (animStep & mask) != 0) && resetFlag) {
      animStep &= ~mask;
    }

    return set;
  }

  public static final boolean clearFlags() {
    if(animStep != 0) {
      animStep = 0;
      return true;
    } else {
      return false;
    }
  }

  public static final void toggleFlag(int idx) {
    if(isFlagSet(idx)) {
      heldKeys &= ~(1 << idx);
    } else if(idx == 7) {
      // Index 7 replaces all bits with the value 7 (bits 0, 1 and 2) instead of setting bit 7.
      heldKeys = idx;
    } else {
      heldKeys |= 1 << idx;
    }

  }

  public static final boolean isFlagSet(int idx) {
    return (heldKeys & 1 << idx) != 0;
  }

  public static final void updateCombos(int keys) {
    if(keys != 0) {
      // element 0 of each sequence holds the position of the next expected key
      for(int i = 0; i < comboSequences.length; ++i) {
        // Each sequence's element 0 must start at 1. A wrong key resets it to 1 without counting
        // as the first key, and one key may advance several sequences.
        int step = comboSequences[i][0];
        if((keys & comboSequences[i][step]) != 0) {
          ++step;
          if(step == comboSequences[i].length) {
            if(i == 3) {
              // Sequence 3 unlocks up to the last level. Sequences 0 to 2 also toggle their own
              // heldKeys bit.
              difficulty2 = (byte)(levelCount - 1);
              flagBeta = true;
              flagAlpha = true;
            } else if(i == 2) {
              Hero.sideCounts[0] = 4;
              Hero.sideCounts[1] = 4;
              paintMenu(2, 0, Hero.sideCounts[0]);
              paintMenu(2, 1, Hero.sideCounts[1]);
            } else if(i == 4) {
              changeState(Hero.leader, 1);
            } else if(i == 5) {
              changeState(Hero.leader, -1);
            }

            if(i < 3) {
              toggleFlag(i);
              queueSoundEffect(71, (byte)1, 0);
            }

            step = 1;
          }
        } else {
          step = 1;
        }

        comboSequences[i][0] = step;
      }

    }
  }

  /**
   * Copies the live state into energyValues, energyTimers and energyCosts. A negative spriteIndex
   * saves no linked sprite. spriteIndex is reused as the loop counter once stored.
   */
  public static final void saveGame(int spriteIndex) {
    if(spriteIndex >= 0) {
      linkedIndex = sprites[spriteIndex].params[3];
      if(linkedIndex >= 0) {
        sprites[linkedIndex].flags |= 16;
        sprites[linkedIndex].flags |= 512;
        sprites[linkedIndex].linkToCell();
      }
    }

    energyValues[11] = (short)currentLevel;
    energyValues[0] = (short)spriteIndex;
    energyValues[1] = (short)Hero.followerCount;
    energyValues[2] = bonusScreen.spriteId;
    energyValues[6] = (short)Sprite.fightCount;
    energyValues[7] = (short)Hero.sideCounts[0];
    energyValues[8] = (short)Hero.sideCounts[1];
    energyValues[9] = (short)Sprite.retryCount;
    if(activeSprite != null) {
      energyValues[10] = activeSprite.spriteId;
    } else {
      energyValues[10] = -1;
    }

    energyValues[15] = (short)progressStep;
    energyValues[16] = (short)killCount2;
    // hudValues[1..9] goes to energyTimers[0..8].
    System.arraycopy(hudValues, 1, energyTimers, 0, 2 * 4 + 1);
    System.arraycopy(Hero.slotFlags, 0, energyCosts, 0, 4);
    energyRefilled = true;

    for(spriteIndex = 0; spriteIndex < sprites.length; ++spriteIndex) {
      if(sprites[spriteIndex] != null) {
        sprites[spriteIndex].saveState();
      }
    }

  }

  public static final void loadGame() {
    // Does nothing until saveGame has filled the snapshot. resetState2 must run first so the
    // sprite lists are empty before restoreState repopulates them.
    if(energyRefilled) {
      resetState2();
      if(aggressive) {
        isGameOver2 = false;
        level = 0;
        displayValue = 0;
        stageTimer = 0;
        alertShown = false;
        progressStep = 0;
        difficultyLevel = 1;
        canRecruit = false;
        bonusActive = false;
      }

      Hero.regrouping = false;
      Hero.pendingItemId = -1;
      Hero.holdTimer = -1;
      activeIndex = -1;

      // The grid is emptied before restoreState so that sprites relink into clean cells.
      for(int row = 0; row < spriteGrid.length; ++row) {
        for(int col = 0; col < spriteGrid[row].length; ++col) {
          spriteGrid[row][col] = null;
        }
      }

      for(int index = 0; index < sprites.length; ++index) {
        if(sprites[index] != null) {
          sprites[index].restoreState();
        }
      }

      // heldKeys is zeroed while heroes are respawned and restored afterwards, so the respawn runs
      // with no flags set.
      int savedHeldKeys = heldKeys;
      heldKeys = 0;

      for(Hero member = Hero.leader; member != null; member = member.next) {
        member.unlinkFromCell();
      }

      Hero.leader = null;

      // A negative slot is empty, and bit 0x800 marks a hero removed from play. The sprite index
      // is always slot & ~0x800. Marked slots are respawned here too, then taken out by the next
      // loop.
      for(int index = 0; index < energyCosts.length; ++index) {
        short slot;
        if((slot = energyCosts[index]) >= 0) {
          Hero hero;
          (hero = (Hero)sprites[slot & ~0x800]).unlinkFromCell();
          hero.flags |= 0x208;
          hero.flags &= ~0x8400;
          hero.onSpawn(true);
          hero.dir8 = 0;
        }
      }

      // slots marked with 0x800 are removed from play
      for(int index = 0; index < energyCosts.length; ++index) {
        short slot;
        if((slot = energyCosts[index]) > 0 && (slot & 0x800) == 2048) {
          Hero hero = (Hero)sprites[slot & ~0x800];
          Sprite sprite = hero;
          hero.hit(null, 200);
          sprite.flags |= 0x1000000;
          activeSprites.removeElement(sprite);
        }
      }

      // Hero.leader was nulled above and is read here, so at least one respawned slot must have
      // set it again.
      if(Hero.leader.moveState != 9) {
        Hero.regroupFollowers();
      }

      if(Hero.lastActor == null) {
        Hero.mode2 = (byte)Hero.leader.params[8];
      }

      heldKeys = savedHeldKeys;
      ++pendingEvent;
      bonusScreen = sprites[energyValues[2]];
      elapsedTicks = 0;
      Sprite.retryCount = energyValues[9];
      currentLevel = energyValues[11];
      progressStep = energyValues[15];
      killCount2 = energyValues[16];
      Sprite.fightCount = energyValues[6];
      Hero.sideCounts[0] = energyValues[7];
      Hero.sideCounts[1] = energyValues[8];
      paintMenu(2, 0, Hero.sideCounts[0]);
      paintMenu(2, 1, Hero.sideCounts[1]);
      System.arraycopy(energyCosts, 0, Hero.slotFlags, 0, 4);
      // energyTimers[k] holds hudValues[k + 1], so this costs 2000 from the value copied back to
      // hudValues[6], only on the first reload. hudValues[1] is saved but not copied back.
      if(pendingEvent == 1) {
        energyTimers[5] -= 2000;
      }

      System.arraycopy(energyTimers, 1, hudValues, 2, 2 * 4);
      if(!aggressive && Hero.leader != null && Hero.leader.moveState == 9) {
        Hero.cursor.posX = (short)(Hero.leader.posX + 20 + 16 * Sprite.dirX[Hero.leader.dir8]);
        Hero.cursor.posY = (short)(Hero.leader.posY + 30 + 48 * Sprite.dirY[Hero.leader.dir8]);
        cameraX = (short)(Hero.cursor.posX - Viewport.halfWidth);
        cameraY2 = (short)(Hero.cursor.posY - Viewport.halfHeight);
      } else {
        Hero.cursor.posX = (short)(Hero.leader.posX + 48 * Sprite.dirX[Hero.leader.dir8]);
        Hero.cursor.posY = (short)(Hero.leader.posY + 144 * Sprite.dirY[Hero.leader.dir8]);
        cameraX = (short)(Hero.leader.posX - Viewport.halfWidth);
        cameraY2 = (short)(Hero.leader.posY - Viewport.halfHeight);
      }

      // Keeps the camera within 0..entityCount horizontally and 0..focusPixelX vertically.
      if(cameraX < 0) {
        cameraX = 0;
      } else if(cameraX > entityCount) {
        cameraX = entityCount;
      }

      if(cameraY2 < 0) {
        cameraY2 = 0;
      } else if(cameraY2 > focusPixelX) {
        cameraY2 = focusPixelX;
      }

      counters[3] = 0;
      counters[15] = counters[3];
      counters[4] = counters[15];
      counters[16] = -1;
      counters[5] = counters[16];
      counters[21] = -1;
      needsRedraw = true;
      currentState = 0;
      setState((byte)0, 0);
      cutscene = false;

      for(int index = 0; index < 2; ++index) {
        flags2[index] = 0;
      }

      // activeSprite was nulled by resetState2 and is only restored when a valid id was saved and
      // the bonus screen is not the anchor.
      if(bonusScreen == anchorSprite) {
        bonusScreen = anchorSprite.companion;
      } else if(energyValues[10] >= 0) {
        activeSprite = sprites[energyValues[10]];
      }

      attempts = 0;
      menuColumn = 1;
      counters[5] = bonusScreen.params[7];
      cachedLayerId = bonusScreen.params[10];
      setState((byte)3, -30);
      Enemy.hitQueueACount = 0;
      Enemy.hitQueueBCount = 0;
    }

  }

  public static final void resetState2() {
    Sprite.activeCount = 0;
    Sprite.pendingDrops = 0;
    counters[2] = 0;
    buttonSlots[0] = 0;
    hitDamage[0] = 0;
    effectQueue[0] = 0;

    // Element 0 of each list is its count, and the ten slots start at index 3 in steps of 3. Each
    // array needs at least 31 entries.
    for(int index = 0; index < 10; ++index) {
      buttonSlots[index * 3 + 3] = -1;
      hitDamage[index * 3 + 3] = -1;
      effectQueue[index * 3 + 3] = -1;
    }

    activeSprite = null;
    markedIndex = -1;
    mapData = (short[][])null;
    focusSprite = null;
    currentScreen = null;
    Hero.nextSlot = 0;
    Hero.leader = null;
    Hero.lastActor = null;
    Hero.retreating = false;
    frozen = false;
    activeSprites.removeAllElements();
    enemyList.removeAllElements();
    Sprite.pendingSprites.removeAllElements();
    Sprite.corpses.removeAllElements();
    System.gc();
    // The lists are emptied before trimming so their backing arrays shrink to nothing.
    activeSprites.trimToSize();
    enemyList.trimToSize();
    Sprite.pendingSprites.trimToSize();
    Sprite.corpses.trimToSize();
    dragDeltaX = 0;
    dragDeltaY = dragDeltaX;
    Enemy.trailCount = 0;
    Hero.lastLeader = null;
    counters[23] = -1;
    alertTimer = -1;
    alertShown = false;
  }

  public static final void updatePaths(short[][] paths, int time) {
    for(int index = 0; index < paths.length; ++index) {
      updatePath(paths[index], time);
    }

  }

  // path[0] is the sprite index, followed by keyframes of time, x, y and flags
  private static void updatePath(short[] path, int time) {
    if((path[0] & 0x8000) == 0) {
      Sprite sprite = sprites[path[0]];

      int current = -1;
      int next = -1;
      for(int frame = 1; frame < path.length; frame += 4) {
        if(time < path[frame + 0]) {
          next = frame;
          break;
        }

        current = frame;
      }

      short frameFlags;
      if(((frameFlags = path[current + 3]) & 0x4000) != 0) {
        sprite.unlinkFromCell();
        return;
      }

      if((frameFlags & 0x8000) != 0) {
        sprite.flags &= ~0x200;
      } else {
        sprite.flags |= 0x200;
        if((sprite.flags & 0x8000) != 0) {
          sprite.linkToCell();
        }
      }

      if((frameFlags & 0x2000) != 0) {
        sprite.flags |= 1;
      } else {
        sprite.flags &= ~1;
      }

      int posX = sprite.posX;
      int posY = sprite.posY;
      if((sprite.flags & 0x20) != 0 && next > 0) {
        // Covers 1/(ticks left) of the remaining distance per call, with integer division.
        // Example: x 100, target 160, 3 ticks left gives +20. The divisor is always positive
        // because next was chosen with time below its keyframe time.
        posX += (path[next + 1] - posX) / (path[next + 0] - time);
        posY += (path[next + 2] - posY) / (path[next + 0] - time);
      }

      // Only the low byte of the keyframe flags is passed on, together with the ticks elapsed
      // since that keyframe.
      sprite.placeAt(path[current + 3] & 0xff, time - path[current + 0], posX, posY);
      sprite.updateCell();
      if(sprite.kind == 22) {
        if(next < 0) {
          layerVisible = true;
          return;
        }

        // Two keyframes at most one tick apart force a full redraw for kind-22 sprites.
        if(path[next + 0] - path[current + 0] <= 1) {
          needsRedraw = true;
          return;
        }
      }
    }
  }

  public static final void updateMenu() {
    ++animTick2;
    if(animTick % 30 == 0) {
      System.gc();
    }

    if(inputLock == 0) {
      updateCombos(animStep);
      if(consumeFlag(5130, true)) {
        ++menuCursor;
      } else if(consumeFlag(325, true)) {
        --menuCursor;
      }
    }

    int itemCount = demoMode ? 9 : 8;
    if(!flagAlpha) {
      --itemCount;
    }

    if(!flagBeta) {
      --itemCount;
    }

    // Non-demo mode has one entry fewer than itemCount. Example: non-demo with both flags gives 8
    // and a last index of 6. The cursor wraps at both ends.
    int lastItem = (demoMode ? itemCount : itemCount - 1) - 1;
    if(menuCursor < 0) {
      menuCursor = lastItem;
    } else if(menuCursor > lastItem) {
      menuCursor = 0;
    }

    if(consumeFlag(393728, true)) {
      // menu entries map to ids from 1027 up; hidden entries shift the ones after them
      int itemId;
      if(menuCursor == 0) {
        itemId = flagAlpha ? 1028 : 1027;
      } else if(menuCursor == 1) {
        if(!flagAlpha) {
          itemId = demoMode ? 1030 : 1032;
        } else {
          itemId = 1029;
        }
      } else if(menuCursor == 2) {
        if(!flagAlpha) {
          itemId = demoMode ? 1032 : 1033;
        } else {
          itemId = demoMode ? 1030 : (flagBeta ? 1031 : 1032);
        }
      } else {
        itemId = flagBeta ? 1031 : (flagAlpha ? 1032 : 1033);
        itemId = demoMode ? itemId : itemId + 1;
        itemId += menuCursor - 3;
      }

      int action;
      switch (action = itemId - 1027) {
        case 0:
        case 2:
          menuCursor = 0;
          setState((byte)18);
          break;
        case 1:
          currentLevel3 = difficulty2;
          dialogIndex = 0;
          setState((byte)24);
          stopAudio(9);
          playAudio(0);
          break;
        case 3:
          setState((byte)10);
          break;
        case 4:
          currentLevel3 = 10;
          dialogIndex = 0;
          setState((byte)24);
          stopAudio(9);
          playAudio(0);
          break;
        case 5:
          menuCursor = 0;
          setState((byte)34);
          break;
        case 6:
          setState((byte)19);
          break;
        case 7:
          menuCursor = 0;
          setState((byte)20);
          break;
        case 8:
          setState((byte)21);
          break;
        case 9:
          setState((byte)23);
          break;
        default:
          break;
      }

      if(action != 0) {
        stopAudio(9);
        playAudio(0);
      }
    }

    // All input is consumed every frame, whether used or not.
    animStep = 0;
  }

  /**
   * Each call runs one loading stage and advances dialogIndex, so it must be called until it
   * reaches 82. A failed stage leaves dialogIndex unchanged and is retried next call.
   */
  public static final void handleAssets(boolean loading) {
    if(loading) {
      try {
        if(dialogIndex != 0) {
          if(dialogIndex < 30) {
            hasSavedRecord = false;
            DataInputStream input = new DataInputStream("".getClass().getResourceAsStream("/ad"));
            // Layout of "/ad": a one-byte count, then count two-byte end offsets. Each entry spans
            // one byte more than the bytes kept, so offsets 0 and 120 keep 119 bytes.
            int count = readValue(input, 1);
            int[] offsets = new int[count + 1];
            offsets[0] = 0;

            int index;
            for(index = 1; index < count + 1; ++index) {
              offsets[index] = readValue(input, 2);
            }

            imageData = new byte[count][];

            for(index = 0; index < count; ++index) {
              imageData[index] = new byte[offsets[index + 1] - offsets[index] - 1];
              readValue(input, 0);
              imageData[index] = readBytes(input, offsets[index + 1] - offsets[index] - 1);
            }

            input.close();
            dialogIndex = 32;
            return;
          }

          if(dialogIndex < 40) {
            selectorImage = Image.createImage(imageData[0], 0, imageData[0].length);
            dialogIndex = 42;
            return;
          }

          if(dialogIndex < 50) {
            leftArrowImage = Image.createImage(imageData[4], 0, imageData[4].length);
            dialogIndex = 52;
            return;
          }

          if(dialogIndex < 60) {
            hudImage = Image.createImage(imageData[5], 0, imageData[5].length);
            dialogIndex = 62;
            return;
          }

          if(dialogIndex < 70) {
            cursorIndex = 0;
            backBuffer4 = null;
            backBuffer4 = Image.createImage(176, 220);
            backGraphics2 = backBuffer4.getGraphics();
            dialogIndex = 72;
            return;
          }

          if(dialogIndex < 80) {
            drawBackground(backGraphics2);
            dialogIndex = 82;
          }
        }

        return;
      } catch (Exception ex) {
        ex.printStackTrace();
        return;
      }
    }

    // Unloading 2 or less drops the first six entries, so imageData needs at least six. Unloading
    // below 30 drops everything.
    if(dialogIndex <= 2) {
      stopAudio(9);

      for(int index = 0; index < 6; ++index) {
        imageData[index] = null;
      }

      dialogIndex = 15;
    } else if(dialogIndex < 30) {
      imageData = (byte[][])null;
      selectorImage = null;
      leftArrowImage = null;
      hudImage = null;
      backBuffer4 = null;
      backGraphics2 = null;
      dialogIndex = 35;
    } else if(dialogIndex >= 90) {
      System.gc();
      return;
    }

  }

  public static final void fillStrip(Graphics graphics, int color, int top, int height) {
    // The clip is left at the strip, so later drawing must reset it.
    graphics.setClip(0, top, 176, height);
    graphics.setColor(color);
    graphics.fillRect(0, top, 176, height);
  }
}
