import com.alcatelonetouchx.CanvasPlus;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Main game screen canvas.
 */
public final class GameScreen extends CanvasPlus implements Runnable, PlayerListener {

    public static Sprite focusActor;
    public static Sprite attackUnit;
    public static Sprite menuSprite;

    public static int currentStage = 0;

    public static byte gameState;

    public static boolean paused = false;

    public static Sprite[] sprites;
    public static byte activeLayer = -1;

    public static int minTileX;
    public static int maxTileX;
    public static int minTileY;
    public static int maxTileY;

    public static int[] charOffsets;
    public static int[] layerOffsetX;
    public static int[] effectTimers;

    public static byte[][] frameData;
    public static int tileSize;

    public static short[] angleTable;

    public static short cameraX;
    public static short cameraY2;
    public static short focusPixelX;

    public static Vector activeSprites = new Vector(24);
    public static Sprite bonusScreen;
    public static Sprite baseUnit;
    public static short[] colOffsets;
    public static byte currentState = 8;
    public static int frameCounter = 0;
    public static DataBank[] tileRenderers = new DataBank[2];

    public static byte[][][] compressedTiles;
    public static int bufferWidth;
    public static int bufferHeight;
    public static byte[][] tileAttributes;
    public static byte[] digitBuffer;
    public static int digitIndex;
    public static int comboCount;
    public static int killCount;
    public static int hintIndex;
    public static int blinkCounter;
    public static int flags;
    public static int bossTimer;
    public static int bossPhase;
    public static int displayValue;
    public static int level;
    public static int comboCount2;
    public static int hitCount;
    public static Image barImage;
    public static Graphics barGraphics;

    public static boolean aggressive;
    public static boolean isGameOver2;
    public static boolean alertShown;
    public static boolean alertDone;
    public static byte alertTimer;
    public static short menuIndex;
    public static short submenuIndex;
    public static short hoverIndex;
    private static Sprite arrowOrigin;
    private static Sprite arrowSprite;
    public static Sprite bubbleSprite;
    public static byte heldKey;
    public static byte cooldownTimer;
    public static boolean hasKeyFocus;
    public static boolean facingRight;
    public static int[] counters;
    public static short[][] mapData;
    public static boolean bossDefeated;
    public static int killCount2;

    
    /**
     * Draws the status bar at the top.
     */
    public static final void drawStatusBar(Graphics g) {
        // The bar is drawn only in state 0 during gameState 0 or 1.
        if (currentState == 0 && (gameState == 0 || gameState == 1)) {
            g.setClip(0, 0, 176, 220);
            g.setColor(0x345A6C);
            g.fillRect(0, 0, 87, 13);
            g.setColor(0x8DC2EE);
            g.drawLine(0, 13, 176, 13);

            // The old value is compared before the decrement, so the clock advances and the cached
            // bar redraws once every 10 frames (9 down to 0). Nothing counts down in gameState 1.
            if (gameState == 0 && blinkCounter-- == 0) {
                blinkCounter = 9;
                barGraphics.setColor(0x345A6C);
                barGraphics.fillRect(0, 0, 8, 13);
                barGraphics.setColor(0x1B3039);
                barGraphics.fillTriangle(0, 0, 7, 0, 7, 7);
                barGraphics.fillRect(7, 0, 82, 13);
                barGraphics.setColor(0x345A6C);
                barGraphics.fillTriangle(82, 0, 89, 0, 89, 7);

                // The carry chain runs 59 to 0 into the next field, and the top field wraps after
                // 23. For example, 23, 59, 59 becomes 0, 0, 0 on the next tick.
                hintIndex++;
                if (hintIndex > 59) {
                    hintIndex = 0;
                    killCount++;
                }
                if (killCount > 59) {
                    killCount = 0;
                    comboCount++;
                }
                if (comboCount > 23) {
                    comboCount = 0;
                }
                if (cooldownTimer > 0) {
                    cooldownTimer--;
                }
                digitIndex = 0;
                if (comboCount < 10) {
                    appendNumber(0);
                }
                appendNumber(comboCount);
                appendString(167);
                if (killCount < 10) {
                    appendNumber(0);
                }
                appendNumber(killCount);
                appendString(167);
                if (hintIndex < 10) {
                    appendNumber(0);
                }
                appendNumber(hintIndex);
                drawText(barGraphics, -2, 9, 1, 20, 33, 0);
            }
            // The cached bar image is drawn every frame even when it was not redrawn.
            g.drawImage(barImage, 87, 0, 20);

            if (hoverIndex > 0) {
                if (!isGameOver2) {
                    hoverIndex--;
                }
                // Setting -2 stops the countdown from re-triggering; negative values skip it.
                if (hoverIndex == 0) {
                    hoverIndex = -2;
                }
            }

            if (hasKeyFocus) {
                short spriteIndex;
                // -1 in params[6] means no sprite. The short-circuit keeps sprites[-1] from being
                // read.
                boolean hasBonus = (spriteIndex = bonusScreen.params[6]) != -1 && sprites[spriteIndex].kind == 5;
                int distance;
                // distance is the remaining count to the target. The target is baseUnit.params[9]
                // when aggressive, otherwise killCount2. Below 30 enables the blinking highlight;
                // at zero or less the burst below fires.
                boolean nearBoss = (distance = (aggressive ? (int)baseUnit.params[9] : killCount2) - flags) < 30;
                int textAnim = aggressive ? 0 : nearBoss ? 2 : 1;

                // blinkCounter is 9 only on the frame it was just reset above, so flags grows once
                // per clock tick, not once per frame.
                if (!isGameOver2 && gameState == 0 && blinkCounter == 9) {
                    flags++;
                }

                if (gameState == 0 && distance <= 0) {
                    if (!aggressive && hasBonus) {
                        // The nine spawns sit around the 176x220 screen centre (+88, +110): one in
                        // the centre and two diagonal rings at offsets of 70 and 30.
                        sprites[spriteIndex].spawnProjectile(0, (short)(cameraX + 88), (short)(cameraY2 + 110), (short)5, (byte)0, true);
                        sprites[spriteIndex].spawnProjectile(0, (short)(cameraX + 88 + 70), (short)(cameraY2 + 110 + 70), (short)5, (byte)0, true);
                        sprites[spriteIndex].spawnProjectile(0, (short)(cameraX + 88 - 70), (short)(cameraY2 + 110 - 70), (short)5, (byte)0, true);
                        sprites[spriteIndex].spawnProjectile(0, (short)(cameraX + 88 + 70), (short)(cameraY2 + 110 - 70), (short)5, (byte)0, true);
                        sprites[spriteIndex].spawnProjectile(0, (short)(cameraX + 88 - 70), (short)(cameraY2 + 110 + 70), (short)5, (byte)0, true);
                        sprites[spriteIndex].spawnProjectile(0, (short)(cameraX + 88 + 30), (short)(cameraY2 + 110 + 30), (short)5, (byte)0, true);
                        sprites[spriteIndex].spawnProjectile(0, (short)(cameraX + 88 - 30), (short)(cameraY2 + 110 - 30), (short)5, (byte)0, true);
                        sprites[spriteIndex].spawnProjectile(0, (short)(cameraX + 88 + 30), (short)(cameraY2 + 110 - 30), (short)5, (byte)0, true);
                        sprites[spriteIndex].spawnProjectile(0, (short)(cameraX + 88 - 30), (short)(cameraY2 + 110 + 30), (short)5, (byte)0, true);
                    }

                    if (facingRight) {
                        changeState(Hero.leader, 1);
                    } else {
                        changeState(Hero.leader, -1);
                    }
                } else if (!isGameOver2 && gameState == 0) {
                    digitIndex = 0;
                    appendNumber(distance);
                    digitBuffer[digitIndex++] = 0x7F;
                    digitBuffer[digitIndex++] = 0x31;
                    // The -1 end marker is stored without advancing digitIndex.
                    digitBuffer[digitIndex] = -1;

                	// Blink the highlighted colour while close to zero
                	if (!nearBoss || frameCounter % 4 != 0) {
                        // Together with the test above, the highlight style 2 shows on one frame
                        // in four.
                        textAnim = aggressive ? 0 : 1;
                    }

                    // The returned x is where the second number starts.
                    int labelX = drawText(g, -2, 88, 18, 17, 35, textAnim);
                    digitIndex = 0;
                    appendNumber(blinkCounter);
                    drawText(g, -2, labelX, 23, 20, 33, textAnim);
                }

                if (aggressive) {
                    int keyAnim = displayValue;
                    digitIndex = 0;
                    appendString(170);
                    appendNumber(keyAnim);
                    drawText(g, -2, 4, 0, 20, 32, 0);
                }

                // counters[11] takes priority over counters[9]. Both tick down only while
                // isGameOver2 is false. The counters[9] text shows on 8 of every 10 frames.
                if (counters[11] > 0) {
                    if (!isGameOver2) {
                        counters[11]--;
                        int alertAnim = level > 1 ? 2 : 1;
                        digitIndex = 0;
                        appendString(172);
                        drawText(g, -2, 88, 190, 17, 33, alertAnim);
                    }
                } else if (counters[9] > 0 && !isGameOver2) {
                    counters[9]--;
                    if (frameCounter % 10 < 8) {
                        digitIndex = 0;
                        appendString(86);
                        drawText(g, -2, 88, 190, 17, 33, 1);
                    }
                }
            }
        }
    }


    /** Initializes the viewport and centres the camera on the cursor. */
    public static final void initViewport() {
		Viewport.top = 50;
		Viewport.left = 0;
		Viewport.width = 176;
		Viewport.height = 64;
		// 176 and 64 give half sizes of 88 and 32.
		Viewport.halfWidth = Viewport.width >> 1;
	    Viewport.halfHeight = Viewport.height >> 1;
		bufferWidth  = Viewport.width;
		bufferHeight = Viewport.height;

        // The camera is centred on the cursor only when mapData is null.
        if (mapData == null) {
            cameraX  = (short)(Hero.cursor.posX - Viewport.halfWidth);
            cameraY2 = (short)(Hero.cursor.posY - Viewport.halfHeight);
            beginMoveTo(Hero.cursor.posX, Hero.cursor.posY, 1);
        }
    }


    /**
     * Render the tile map.
     */
    public static final void drawTiles(Graphics g, int startX, int startY, int endX, int endY) {
        g.setClip(Viewport.left, Viewport.top, Viewport.width, Viewport.height);
        // This is the screen pixel of the first tile. For example, startX 3, tileSize 16 and
        // cameraX 40 give 8.
        int originX = startX * tileSize - cameraX + Viewport.left;
        int originY = startY * tileSize - cameraY2 + Viewport.top;
        for (int row = startY; row < endY; row++) {

            int drawX = originX;
            // Columns include endX while rows stop before endY.
            for (int col = startX; col <= endX; col++) {
                int index;
                if (col >= minTileX && col < maxTileX && row >= minTileY && row < maxTileY) {
                    // The row and column are shifted by the layer's origin and flattened with its
                    // row stride. For example, with row 5, origin row 2, stride 40, col 7 and
                    // origin col 3, the index is 3*40 + 4 = 124.
                    index = (row - effectTimers[activeLayer]) * charOffsets[activeLayer]
                        + col - layerOffsetX[activeLayer];
                } else {
                    index = -1;
                }
                // Out-of-bounds cells, and cells flagged 0x20 before bossDefeated, are painted
                // black instead of drawn.
                if (index < 0 || (!bossDefeated && (frameData[activeLayer][index] & 0x20) != 0)) {
                    g.setColor(0);
                    g.fillRect(drawX, originY, tileSize, tileSize);
                } else {
                    // Flip attributes are packed two cells per byte, so cells 6 and 7 share byte
                    // 3.
                    byte attrByte = tileAttributes[activeLayer][index >> 1];
                    // Layer 1 is drawn first so layer 0 lands on top. An empty layer 1 is blacked
                    // out first, so layer 0 never draws over the previous frame.
                    for (int layer = 1; layer >= 0; layer--) {
                        byte tile;
                        if ((tile = compressedTiles[activeLayer][layer][index]) != -1) {
                            // A byte of -1 marks an empty slot, so tile id 255 can never be drawn.
                            // The mask turns the signed byte into 0..255.
                            int tileId = tile & 0xFF;
                            int flip = 0;
                            // Mask bits per cell: an even index uses the high nibble, an odd one
                            // the low. Layer 1 takes the upper pair and layer 0 the lower. For
                            // example, even index on layer 0 gives 1 << 5, and mask >> 1 tests bit
                            // 4; odd index on layer 1 gives 1 << 3.
                            int mask = 1 << 5 - ((index & 1) << 2) + (layer << 1);
                            if ((attrByte & mask) != 0) {
                                flip = 1;
                            }
                            if ((attrByte & (mask >> 1)) != 0) {
                                flip |= 2;
                            }
                            tileRenderers[layer].drawTile(g, tileId & 0xFF, drawX, originY, flip);
                        } else if (layer > 0) {
                            g.setColor(0);
                            g.fillRect(drawX, originY, tileSize, tileSize);
                        }
                    }
                }
                drawX += tileSize;
            }
            originY += tileSize;
        }
    }


    /**
     * Draw direction arrows for spawn indicators and key tracking.
     */
    public static final void drawDirectionArrows(Graphics g) {
        if (!isGameOver2) {
            short playerX = Hero.cursor.posX;
            short playerY = Hero.cursor.posY;
            for (int i = 0; i < activeSprites.size(); i++) {
                Sprite ld;
                // Only kind 46 sprites with flag 0x8 and a spriteId count. The target point is 21
                // above the sprite, and the arrow shows once it is more than 32 away horizontally
                // or 45 vertically.
                if ((ld = (Sprite)activeSprites.elementAt(i)).kind == 46 && (ld.flags & 0x8) != 0 && ld.spriteId > -1 && (approxDistance(playerX - ld.posX, 0) > 32
                    || approxDistance(0, playerY - ld.posY + 21) > 45)) {
                    byte dir = directionIndex(8, ld.posX - playerX, ld.posY - 21 - playerY);
                    int dist = 30;
                    // Even direction indices sit 40 from the origin, odd ones 30.
                    if (dir == 0 || dir == 2 || dir == 4 || dir == 6) {
                        dist = 40;
                    }
                    arrowSprite.mode = 0;
                    // While cooldown is positive the arrow is drawn on odd frames only.
                    if (ld.cooldown > 0) {
                        if (frameCounter % 2 != 0) {
                            arrowSprite.setAnim(28 + dir);
                            arrowSprite.posX = (short)(arrowOrigin.posX + Sprite.dirX[dir] * dist);
                            arrowSprite.posY = (short)(arrowOrigin.posY + Sprite.dirY[dir] * dist);
                            arrowSprite.drawSprite(g, true);
                        }
                    } else {
                        arrowSprite.setAnim(28 + dir);
                        arrowSprite.posX = (short)(arrowOrigin.posX + Sprite.dirX[dir] * dist);
                        arrowSprite.posY = (short)(arrowOrigin.posY + Sprite.dirY[dir] * dist);
                        arrowSprite.drawSprite(g, true);
                    }
                }
            }

            // This needs a held key and a follower of the leader. The distance test shifts y by
            // 20, but the direction does not.
            if (heldKey > -1 && Hero.leader.next != null && approxDistance(playerX - Hero.leader.next.posX, playerY - Hero.leader.next.posY + 20) > 32) {
                byte dir = directionIndex(8, Hero.leader.next.posX - playerX, Hero.leader.next.posY - playerY);
                int dist = 30;
                if (dir == 0 || dir == 2 || dir == 4 || dir == 6) {
                    dist = 40;
                }
                arrowSprite.mode = 1;
                arrowSprite.setAnim(28 + dir);
                arrowSprite.posX = (short)(arrowOrigin.posX + Sprite.dirX[dir] * dist);
                arrowSprite.posY = (short)(arrowOrigin.posY + Sprite.dirY[dir] * dist);
                arrowSprite.drawSprite(g, true);
            }
        }
    }




    /**
     * Shows or hides the alert bubble.
     */
    public static final void setAlert(Sprite ld, boolean show) {
        alertShown = show;
        if (show) {
            // Each show restarts the full 25-frame timer.
            alertTimer = 25;
        }
    }


    /**
     * Teleport the player (activate/deactivate teleport mode).
     */
    public static final void setTeleporting(boolean teleport, short x, short y) {
        // Cursor, leader and camera are all snapped together, so the camera centres on the new
        // spot at once.
        if (teleport) {
            isGameOver2 = true;
            Hero.cursor.posX = x;
            Hero.cursor.posY = y;
            Hero.leader.posX = x;
            Hero.leader.posY = y;
            cameraX = (short)(Hero.cursor.posX - Viewport.halfWidth);
            cameraY2 = (short)(Hero.cursor.posY - Viewport.halfHeight);
            Hero.leader.updateCell();
        } else {
            if (isGameOver2) {
                bossTimer = 56;
                bossPhase = 78;
                counters[6] = 1;
                // Cell 56, 78 maps to pixel 352, 440 (times 4, plus 128).
                Hero.cursor.posX = (short)((bossTimer << 2) + 128);
                Hero.cursor.posY = (short)((bossPhase << 2) + 128);

                beginMoveTo(Hero.cursor.posX, Hero.cursor.posY, 1);
                updatePathMovement();

                // The leader copies the cursor only after the path step, so it takes the cursor's
                // position as it stands then.
                Hero.leader.posX = Hero.cursor.posX;
                Hero.leader.posY = Hero.cursor.posY;
                Hero.leader.updateCell();
            }
            isGameOver2 = false;
        }
    }


    /**
     * Draw the combat indicator (damage/alert bubble).
     */
    public static final void drawCombatIndicator(Graphics g) {
        if (alertShown) {
            // The bubble sits left of the cell past column 68, otherwise to the right. For
            // example, 56, 78 gives 146, 142.
            int bx = bossTimer > 68 ? bossTimer - 30 : bossTimer + 90;
            int by = bossPhase + 64;

            bubbleSprite.setPosition((short)bx, (short)by);
            // The first matching test wins, so hitCount outranks comboCount2 and both outrank
            // submenuIndex.
            if (hitCount > 1) {
                bubbleSprite.setAnim(10);
            } else if (comboCount2 > 1) {
                bubbleSprite.setAnim(8);
            } else if (submenuIndex < 5) {
                bubbleSprite.setAnim(9);
            } else if (submenuIndex < 25) {
                bubbleSprite.setAnim(7);
            } else {
                bubbleSprite.setAnim(11);
            }

            g.setClip(0, 0, 176, 220);
            g.setColor(0x345A6C);
            g.fillRect(bx - 25, by - 44, 40, 45);
            g.setColor(0x8DC2EE);
            g.drawRect(bx - 25, by - 44, 40, 45);
            bubbleSprite.drawSprite(g, true);

            // The pre-decrement means a timer of 25 gives 24 visible frames. Bit 1 blinks the dot
            // two frames on and two off. At zero the bubble and both counts are cleared.
            if (--alertTimer > 0) {
                if ((alertTimer & 2) != 0) {
                    g.setColor(0xff0000);
                    if (!alertDone) {
                        // Each range draws one dot and returns, so at most one dot is painted per
                        // frame.
                        if (submenuIndex < 5) {
                            g.fillArc(bx - 8, by - 36, 5, 5, 0, 360);
                            return;
                        }
                        if (submenuIndex < 25) {
                            if (menuIndex < 5) {
                                g.fillArc(bx - 18, by - 32, 5, 5, 0, 360);
                                return;
                            }
                            if (menuIndex < 11) {
                                g.fillArc(bx - 4, by - 28, 5, 5, 0, 360);
                                return;
                            }
                            g.fillArc(bx + 1, by - 34, 5, 5, 0, 360);
                            return;
                        }
                        if (menuIndex < 5) {
                            g.fillArc(bx - 3, by - 14, 5, 5, 0, 360);
                            return;
                        }
                        g.fillArc(bx + 9, by - 16, 5, 5, 0, 360);
                    }
                }
            } else {
                hitCount = 0;
                comboCount2 = 0;
                alertShown = false;
                alertDone = false;
            }
        }
    }


    /**
     * Draw markers pointing toward enemies outside the visible area.
     */
    public static final void drawEnemyMarkers(Graphics g) {
        // Markers are drawn on odd frames only, so they flicker.
        if (Hero.leader != null && frameCounter % 2 != 0) {
            short playerX = Hero.leader.posX;
            short playerY = Hero.leader.posY;

            for (int i = 0; i < activeSprites.size(); i++) {
                Sprite ld;
                // A kind of 0 is taken to be an Enemy, and the cast below relies on it.
                if ((ld = (Sprite)activeSprites.elementAt(i)).kind == 0 && (ld.flags & 0x8) != 0 && getTileFlags(ld.posX, ld.posY, true, 96) == 0) {
                    if (((Enemy)ld).phase == 1 || ((Enemy)ld).phase == 2) {
                        if (!isInArena(ld)) {
                            byte dir = directionIndex(8, ld.posX - playerX, ld.posY - playerY);
                            arrowSprite.setAnim(18 + dir);
                            // The marker sits 75 from the viewport centre in world coordinates,
                            // which is (88, 32) for this viewport.
                            arrowSprite.posX = (short)(cameraX + Viewport.halfWidth + Sprite.dirX[dir] * 75);
                            arrowSprite.posY = (short)(cameraY2 + Viewport.halfHeight + Sprite.dirY[dir] * 75);
                            arrowSprite.drawSprite(g, false);
                        }
                    }
                }
            }
        }
    }

}
