import com.alcatelonetouchx.CanvasPlus;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * This holds the shared static game and HUD state and draws the HUD layers over the play area.
 */
public final class GameScreen extends CanvasPlus implements Runnable, PlayerListener {
    public static Sprite playerSprite;
    public static Sprite exitSprite;
    public static Sprite focusActor;
    public static Sprite menuSprite;
    public static Sprite cursorSprite;
    public static Sprite attackUnit;
    public static Sprite bonusSprite;
    public static int animStep2 = 0;
    public static byte gameState;
    public static int cameraX3;
    public static boolean initialized = false;
    public static Hero currentHero = null;
    public static int[] climbSequence;
    public static byte[][] frameData;
    public static int hitCount;
    public static byte[] actorParams;
    public static byte[] byteBuffer;
    public static short entityCount;
    public static short focusPixelX;
    public static short[] viewOrigin = new short[4];
    public static Sprite baseUnit;
    public static short[] colOffsets;
    public static byte currentState = 8;
    public static byte currentLevel3;
    public static Image backBuffer;
    public static Font hudFont = CanvasPlus.getFont(0, 0, 8);
    public static int chunkIndex;
    public static int frameCounter2;
    public static long freeMemoryKb;
    public static long pausedDuration;
    public static long freeMemoryKb2;
    public static int lastKey;
    public static byte blinkPhase;
    public static byte[] digitBuffer;
    public static int digitIndex;
    public static byte[] flags2;
    public static short[] menuItems;
    public static int speed;
    public static long loadTimeMs;
    public static long stallTimeMs;
    public static long allAiStat;
    public static long frameTimeMs;
    public static long actorDrawTime;
    public static long idleTimeMs;
    public static int cursorX;
    public static int cursorY;
    public static long gameTimeMs;
    public static long bestTimeMs;
    public static int currentStage;
    public static boolean aggressive;
    public static boolean isGameOver2;
    private static Sprite arrowSprite;
    public static int displayValue;
    public static int level;
    public static boolean canRecruit;
    public static boolean facingRight;
    public static int animStep;
    public static int attempts;
    public static int menuColumn;
    public static int activeMenu;
    public static int lastTouchY;
    public static boolean hasTarget;
    public static int[] counters;
    public static boolean showTargetInfo;
    public static int[] buttonSlots;
    public static int[] hitDamage;
    public static int cameraX2;
    public static int cameraY;
    public static final short[] bossPathTable;
    public static int frameCount;
    public static short[][] mapData;
    public static int idleTicks;
    public static int[] hudValues;

    /**
     * This draws the HUD for one frame. It also advances blink, flash and message counters,
     * consumes hit entries and may adjust attempts, so call it once per frame.
     */
    public static final void drawHud(Graphics graphics) {
        drawSpriteList(buttonSlots, playerSprite, 10, graphics, false);
        int weather;
        if ((weather = counters[13]) > 0) {
            graphics.setClip(Viewport.left, Viewport.top, Viewport.width, Viewport.height);
            // Only value 2 draws anything; value 1 only sets the clip.
            if (weather != 1 && weather == 2) {
                drawRain(graphics);
            }
        }
        // In states 28 and 29 only the button sprites and weather are drawn.
        if (currentState != 28 && currentState != 29) {
            graphics.setClip(Viewport.left, Viewport.top, Viewport.width, Viewport.height);
            if (gameState == 0 && currentLevel3 == 0) {
                drawAnimatedIcon(graphics);
            }
            graphics.setClip(Viewport.left, Viewport.top, Viewport.width, Viewport.height);
            for (int index = 0; index < Enemy.count; index++) {
                short radius;
                if ((radius = Enemy.radius[index]) > 0) {
                    short size = Enemy.radius[index];
                    // left and top are the camera-relative top-left of the circle's bounding box.
                    int left = Enemy.posX[index] - cameraX2 - size;
                    int top = Enemy.posY[index] - cameraY - size;
                    // Above radius 12 the crosshair spans the circle. Smaller radii get a red
                    // circle with a fixed 24 px cross.
                    if (radius > 12) {
                        graphics.setColor(65280);
                        graphics.drawArc(left, top, size + size, size + size, 0, 360);
                        graphics.drawLine(left, top + size, left + size + size, top + size);
                        graphics.drawLine(left + size, top, left + size, top + size + size);
                    } else {
                        graphics.setColor(16711680);
                        graphics.drawArc(left, top, size + size, size + size, 0, 360);
                        int crossLeft = Enemy.posX[index] - cameraX2 - 12;
                        int crossTop = Enemy.posY[index] - cameraY - 12;
                        graphics.drawLine(crossLeft, crossTop + 12, crossLeft + 12 + 12, crossTop + 12);
                        graphics.drawLine(crossLeft + 12, crossTop, crossLeft + 12, crossTop + 12 + 12);
                    }
                }
            }
            graphics.setClip(Viewport.left, Viewport.top, Viewport.width, Viewport.height);
            graphics.setColor(-5583668);
            // This toggles on every call, so it flips once per drawn frame.
            if (blinkPhase == 2) {
                blinkPhase = 5;
            } else {
                blinkPhase = 2;
            }
            // hitDamage[0] counts pending entries. Slots of three start at index 1 and hold dx, dy
            // and a packed word: x in bits 16..30, y in the low 16 bits, and bit 31 as a flag. A
            // packed value of -1 marks a free slot. The array needs at least 31 elements.
            if (hitDamage[0] > 0) {
                for (int slot = 0; slot < 10; slot++) {
                    int base = slot * 3;
                    if (hitDamage[base + 3] != -1) {
                        int dx = hitDamage[base + 1];
                        int dy = hitDamage[base + 2];
                        int absX = Math.abs(dx);
                        int absY = Math.abs(dy);
                        int min = Math.min(absX, absY);
                        // The length is about max + 3/8·min and is never below the true length.
                        // For dx=30, dy=40 it is 30+40-15-7+3 = 51, against a true 50. A zero
                        // length skips drawing, so the divisions below never divide by zero.
                        int length;
                        // approximate length of the (dx, dy) vector
                        if ((length = absX + absY - (min >> 1) - (min >> 2) + (min >> 3)) != 0) {
                            int x1;
                            int y1;
                            int x2;
                            int y2;
                            if ((hitDamage[base + 3] & 0x80000000) != 0 && 2 == blinkPhase) {
                                x1 = ((hitDamage[base + 3] & 0x7fff0000) >> 16) - cameraX2 + dx;
                                y1 = (hitDamage[base + 3] & 0xffff) - cameraY + dy;
                                x2 = x1 + dx;
                                y2 = y1 + dy;
                            } else {
                                int scaledX = dx * 20;
                                int scaledY = dy * 20;
                                x2 = (x1 = ((hitDamage[base + 3] & ~0xffff) >> 16) + scaledX * blinkPhase / length - cameraX2) + scaledX / length;
                                y2 = (y1 = (hitDamage[base + 3] & 0xffff) + scaledY * blinkPhase / length - cameraY) + scaledY / length;
                            }
                            graphics.drawLine(x1, y1, x2, y2);
                        }
                        // Each entry is consumed on the frame it is drawn, so a hit shows for one
                        // frame only.
                        hitDamage[0]--;
                        hitDamage[base + 3] = -1;
                    }
                }
            }
            // && binds before ||, so aggressive with gameState 5 is enough on its own.
            if (counters[6] > 0 && gameState <= 0 || aggressive && gameState == 5) {
                focusActor.placeAt(16, 0, Viewport.left + Viewport.halfWidth, Viewport.top + Viewport.halfHeight);
                if (!isGameOver2) {
                    focusActor.drawSprite(graphics, true);
                }
                if (!aggressive) {
                    graphics.setClip(Viewport.left, Viewport.top, Viewport.width, Viewport.height);
                }
            }
            int iconX = Viewport.width - 25;
            int countX = Viewport.width - 18;
            if (counters[18] > 0 && !aggressive) {
                // digitBuffer is shared, so digitIndex is reset before each composed message.
                digitIndex = 0;
                appendText(125);
                appendNumber(Sprite.doneCount);
                drawText(graphics, -2, Viewport.halfWidth, Viewport.top + 4, 17, 0, 2);
                focusActor.placeAt(15, 0, iconX, Viewport.top + 2);
                focusActor.drawSprite(graphics, true);
                // The buffer starts with a single code before the remaining count.
                digitBuffer[0] = 23;
                digitIndex = 1;
                appendNumber(Sprite.totalCount - Sprite.doneCount);
                drawText(graphics, -2, countX, 24, 17, 0, 0);
            } else {
                int size;
                if ((size = Sprite.trackedUnits.size()) > 0 && gameState != 4 && gameState != 3 && gameState != 5 && !aggressive) {
                    if (size > 3) {
                        digitIndex = 0;
                        appendText(66);
                        digitBuffer[digitIndex++] = 127;
                        appendNumber(size);
                        drawText(graphics, -2, Viewport.halfWidth, Viewport.top + 4, 17, 0, 0);
                    } else {
                        int barX = Viewport.width - 20 + 4;
                        // At most three bars are drawn, right to left, 24 px apart. Larger counts
                        // take the text branch above.
                        for (int unitIndex = 0; unitIndex < size; unitIndex++) {
                            focusActor.placeAt(15, 0, barX, Viewport.top + 16);
                            focusActor.drawSprite(graphics, true);
                            Sprite unit = (Sprite) Sprite.trackedUnits.elementAt(unitIndex);
                            graphics.setClip(Viewport.left, Viewport.top, Viewport.width, Viewport.height);
                            graphics.setColor(-67426304);
                            // stats[8] must be non-zero. For example, health 50 of 100 gives a 12
                            // px bar.
                            int barHeight = 24 * unit.health / unit.stats[8];
                            graphics.fillRect(barX + 16 - 7, Viewport.top + 2 + 24 - barHeight, 4, barHeight);
                            graphics.setColor(-7829368);
                            graphics.drawRect(barX + 16 - 7, Viewport.top + 2, 4, 24);
                            barX -= 24;
                        }
                    }
                }
            }
            if (counters[10] > 0) {
                // The counter is cleared once the target is gone, so the bar stops without further
                // checks.
                if (Hero.target == null) {
                    counters[10] = 0;
                } else {
                    if (Hero.target.typeId == 58) {
                        showTargetInfo = false;
                    } else {
                        showTargetInfo = true;
                    }
                    // Hero.progressMax must be non-zero. For example, progress 10 of 30 gives a 10
                    // px fill of a 30 px bar.
                    drawBar(graphics, Hero.target.posX - cameraX2 - 20, Hero.target.posY - cameraY - 35, 30, 30 * Hero.progress / Hero.progressMax, -67426304);
                }
            }
            if (counters[20] > 0) {
                digitIndex = 0;
                appendNumber(counters[20]);
                drawText(graphics, -2, 78, Viewport.top + 10, 20, 1, 0);
            }
            if (counters[12] > 0) {
                exitSprite.posX = (short) (Viewport.halfWidth + Viewport.left);
                exitSprite.posY = (short) (Viewport.halfHeight + Viewport.top);
                exitSprite.animate();
                exitSprite.drawSprite(graphics, true);
            }
            if (counters[3] > 0) {
                fillScreen(graphics, 16711680, true);
            }
            if (counters[4] > 0 && gameState != 4 && gameState != 3 && gameState != 5) {
                graphics.setClip(0, 80, 176, 40);
                graphics.setColor(17, 51, 51);
                graphics.fillRect(0, 81, 176, 39);
                graphics.setColor(9290478);
                graphics.drawLine(0, 80, 176, 80);
                graphics.drawLine(0, 119, 220, 119);
                digitIndex = 0;
                if (menuItems[1] == 75) {
                    appendText(75);
                    if (!aggressive) {
                        appendNumber(Sprite.costValue);
                    }
                } else if (menuItems[1] == 74) {
                    appendNumber(Sprite.pendingCount);
                    digitBuffer[digitIndex++] = 127;
                    // Text 65 is used for more than one pending item and text 74 otherwise.
                    if (Sprite.pendingCount > 1) {
                        appendText(65);
                    } else {
                        appendText(74);
                    }
                } else {
                    appendText(menuItems[1]);
                }
                if (menuItems[1] != 75 && menuItems[1] != 74) {
                    drawMenuBox(graphics, menuItems[1], 0, 0, 80, 176, 40, 13, 3, 32, 0, -1);
                } else {
                    if (menuItems[1] == 75 && aggressive) {
                        // When aggressive, the buffer is rebuilt from scratch, replacing the text
                        // composed above.
                        digitIndex = 0;
                        if (canRecruit) {
                            appendText(75);
                            appendNumber(baseUnit.stats[5] - level);
                        } else {
                            appendText(76);
                        }
                    }
                    drawText(graphics, -2, 88, 94, 17, 32, aggressive ? 2 : 1);
                }
            }
            // The short-circuit decrements flags2[0] only when it is positive and gameState is not
            // 1. The message shows once the count is below 20.
            if (flags2[0] > 0 && gameState != 1 && (--flags2[0] < 20 && Hero.current != null)) {
                String message = getString(menuItems[0]);
                hudFont.stringWidth(message);
                hudFont.getHeight();
                graphics.setColor(16777215);
                graphics.setColor(0);
                if (facingRight && (menuItems[0] == 1028 || menuItems[0] == 1029 || menuItems[0] == 1027)) {
                    drawText(graphics, menuItems[0], 135, 20, 20, 1, 0);
                } else {
                    graphics.fillRect(0, 175, 176, 15);
                    drawText(graphics, menuItems[0], 2, 175, 20, 0, 1);
                }
                // This must come before the bottom-strip block below, which reads counters[7] on
                // the same frame.
                counters[7] = 1;
            }
            if (counters[2] > 0) {
                if (counters[2] > 1) {
                    fillScreen(graphics, 16777215, false);
                } else {
                    graphics.setClip(0, 0, Viewport.width, Viewport.height);
                    graphics.setColor(16777215);
                    graphics.fillArc(34, 27, 110, 110, 0, 360);
                    int pos = 2;
                    // Vertices are read as a strip: each pass steps back two shorts so a triangle
                    // starts on the last vertex of the one before. Every triangle after the first
                    // uses four new shorts. The table length must be 4n+2 to stay in bounds. For
                    // example, length 10 gives triangles from shorts 0..5 and 4..9, and the loop
                    // stops at 10.
                    while (pos < bossPathTable.length) {
                        pos -= 2;
                        graphics.fillTriangle(bossPathTable[pos++], bossPathTable[pos++], bossPathTable[pos++], bossPathTable[pos++], bossPathTable[pos++], bossPathTable[pos++]);
                    }
                }
                // The counter keeps rising, so the shape shows only on the frame it equals 1.
                // Later frames get the white fill.
                counters[2]++;
            }
            // cameraX3 acts as a timer here. At 20 or above nothing is drawn. From 19 to 1 the
            // stripes and text slide in. At 0 or below the panel is complete.
            if (counters[15] == 1) {
                // For example, currentLevel3=0 selects text 33.
                int levelTextId = 32 + currentLevel3 + 1;
                if (cameraX3 <= 0) {
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(2039606);
                    graphics.fillRect(0, 84, 176, 50);
                    if (facingRight) {
                        digitIndex = 0;
                        appendNumber(displayValue);
                        appendText(1031);
                        drawText(graphics, -2, 88, 116, 17, 32, 0);
                        digitIndex = 0;
                        appendNumber(hudValues[3]);
                        appendText(1030);
                        drawText(graphics, -2, 88, 102, 17, 32, 0);
                        drawText(graphics, 1032, 88, 88, 17, 1, 0);
                    } else {
                        drawText(graphics, 32, 88, 88, 17, 1, 0);
                        drawText(graphics, levelTextId, 88, 106, 17, 1, 0);
                    }
                    graphics.fillRect(0, 0, 176, 30);
                    graphics.setColor(-9993830);
                    graphics.drawLine(0, 28, 176, 28);
                    drawText(graphics, 77, 88, 7, 17, 0, 1);
                    // updateScore runs only on the frame where cameraX3 equals 0.
                    if (cameraX3 == 0) {
                        updateScore();
                    }
                    // Icons appear one per tick as cameraX3 goes negative, capped at attempts.
                    int iconCount = attempts;
                    if (attempts > Math.abs(cameraX3)) {
                        iconCount = Math.abs(cameraX3);
                    }
                    // Subtraction binds before the shift, so this centres the row. For example, 4
                    // icons give (176-44)>>1 = 66.
                    int startX = 176 - 11 * iconCount >> 1;
                    if (!facingRight) {
                        for (int icon = 0; icon < iconCount; icon++) {
                            focusActor.placeAt(43, 0, startX + icon * 12, 120);
                            focusActor.drawSprite(graphics, true);
                        }
                    }
                } else if (cameraX3 < 20) {
                    graphics.setClip(0, 0, 176, 220);
                    // For example, cameraX3=19 gives 15 px and cameraX3=10 gives 150 px.
                    int stripeWidth = (20 - cameraX3) * 15;
                    for (int row = 0; row < 50; row += 2) {
                        graphics.setColor(55, 52, 73);
                        graphics.drawLine(0, 84 + row, stripeWidth + row, 84 + row);
                        graphics.setColor(31, 31, 54);
                        graphics.drawLine(176 - stripeWidth - 18 + row, 84 + row + 1, 176, 84 + row + 1);
                    }
                    if (facingRight) {
                        digitIndex = 0;
                        appendNumber(displayValue);
                        appendText(1031);
                        // The text starts above its resting row and reaches it when cameraX3 hits
                        // 0. For example, cameraX3=10 lifts it by 42 px.
                        drawText(graphics, -2, 88, 84 - cameraX3 * 84 / 20 + 32, 17, 32, 0);
                        digitIndex = 0;
                        appendNumber(hudValues[3]);
                        appendText(1030);
                        drawText(graphics, -2, 88, 102 + cameraX3 * 84 / 20 + 32, 17, 32, 0);
                    } else {
                        drawText(graphics, 32, 88, 84 - cameraX3 * 84 / 20, 17, 1, 0);
                        drawText(graphics, levelTextId, 88, 102 + cameraX3 * 84 / 20, 17, 1, 0);
                    }
                }
            } else if (counters[15] >= 10 && counters[15] <= 12) {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(2039606);
                graphics.fillRect(0, 84, 176, 50);
                graphics.fillRect(0, 0, 176, 30);
                graphics.setColor(-9993830);
                graphics.drawLine(0, 28, 176, 28);
                drawText(graphics, 77, 88, 7, 17, 0, 1);
                int textId = 0;
                if (counters[15] == 10) {
                    textId = 1033;
                } else if (counters[15] == 11) {
                    textId = 1033;
                } else if (counters[15] == 12) {
                    textId = 1033;
                }
                // Java's % keeps the sign, so this holds only while cameraX3 is negative, for
                // remainders -5..-9. The text is shown for half of each 10-tick cycle.
                if (cameraX3 % 10 < -4) {
                    drawText(graphics, textId, 88, 106, 17, 1, 2);
                }
            }
            if (gameState != 4 && gameState != 3) {
                // The saved backBuffer is restored over the bottom strip once, then the request is
                // cleared.
                if (counters[7] > 0) {
                    graphics.setClip(Viewport.left, Viewport.top + Viewport.height, 176, 16);
                    if (!aggressive) {
                        graphics.drawImage(backBuffer, Viewport.left, Viewport.top + Viewport.height, 20);
                        graphics.setColor(0);
                        graphics.drawLine(0, 219, 176, 219);
                    }
                    counters[7] = 0;
                }
            } else {
                if (counters[5] > 0) {
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(0);
                    if (attempts > 1) {
                        graphics.fillRect(17, 76, 142, 8 * (attempts - 1));
                        graphics.setColor(-9993830);
                        int bottom = 76 + 8 * (attempts - 1);
                        graphics.drawLine(17, 76, 17, bottom);
                        graphics.drawLine(158, 76, 158, bottom);
                        graphics.drawLine(17, bottom, 158, bottom);
                    }
                    graphics.setColor(17, 51, 51);
                    graphics.fillRect(17, 62, 142, 15);
                    graphics.setColor(132, 206, 238);
                    graphics.drawRect(17, 62, 141, 15);
                    drawText(graphics, 43, 88, 64, 17, 0, 1);
                }
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                if (counters[21] <= 0 && counters[16] <= 0) {
                    graphics.fillRect(0, 0, 176, 15);
                    graphics.setColor(-9993830);
                    graphics.drawLine(0, 15, 176, 15);
                } else {
                    graphics.fillRect(0, 0, 176, 30);
                    graphics.setColor(-9993830);
                    graphics.drawLine(0, 28, 176, 28);
                }
                int bottomTextId = -1;
                if (counters[16] > 0) {
                    bottomTextId = counters[16];
                    drawText(graphics, 77, 88, 7, 17, 0, 1);
                } else if (counters[5] > 0) {
                    drawText(graphics, 77, 88, 1, 17, 0, 1);
                    // Painting changes attempts here: it is capped at 6 when it reaches 7 or more,
                    // then raised by twice menuColumn.
                    if (attempts >= 7) {
                        attempts = 6;
                        drawMenuBox(graphics, counters[5], 0, 18, 76, 140, 46, 10, 3, 0, 0, -1);
                    } else if (attempts < 0) {
                        menuColumn = 0;
                    }
                    attempts += menuColumn << 1;
                } else if (counters[21] > 0) {
                    bottomTextId = counters[21];
                    drawText(graphics, 77, 88, 7, 17, 0, 1);
                } else if (mapData == null || idleTicks > 12) {
                    drawText(graphics, 77, 88, 1, 17, 0, 1);
                }
                // bottomTextId stays -1 when neither counters[16] nor counters[21] supplies a
                // text.
                paintMenu(8, 0, bottomTextId);
                graphics.setClip(0, 0, 176, 220);
                if (!aggressive) {
                    if (counters[21] <= 0 && counters[16] <= 0) {
                        if (counters[5] > 0) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 205, 176, 15);
                            graphics.setColor(-9993830);
                            graphics.drawLine(0, 205, 176, 205);
                        } else {
                            graphics.drawImage(backBuffer, 0, Viewport.height + Viewport.top, 20);
                            graphics.setColor(0);
                            graphics.drawLine(0, 219, 176, 219);
                        }
                    } else {
                        int panelTop = Viewport.top + Viewport.height - 15;
                        graphics.setColor(0);
                        graphics.fillRect(0, panelTop, 176, 30);
                        graphics.setColor(-9993830);
                        graphics.drawLine(0, panelTop, 176, panelTop);
                        drawMenuBox(graphics, bottomTextId, 0, 4, panelTop, Viewport.width - 8, 30, 10, 3, 0, 1, -1);
                    }
                }
                focusActor.placeAt(7, 0, 13, 218);
                focusActor.drawSprite(graphics, true);
            }
            // This is hidden in state 5 while cameraX3 is negative.
            if (gameState != 4 && gameState != 3 && counters[8] > 0 && (gameState != 5 || cameraX3 >= 0)) {
                drawStatusBar(graphics);
            }
            if (gameState != 4 && gameState != 3 && counters[23] > 0 && hasTarget) {
                int arrowFrame = 0;
                int textOffset = 0;
                int arrowOffsetX = 0;
                int arrowOffsetY = 0;
                // Any other value leaves frame 0 and no text offset.
                switch (lastTouchY) {
                    case 0:
                        arrowFrame = 5;
                        textOffset = 30;
                        arrowOffsetX = 1;
                        arrowOffsetY = 8;
                        break;
                    case 7:
                        arrowFrame = 11;
                        textOffset = 30;
                        arrowOffsetX = 6;
                        arrowOffsetY = 13;
                        break;
                    case 9:
                        arrowFrame = 10;
                        textOffset = 30;
                        arrowOffsetX = 6;
                        arrowOffsetY = 13;
                        break;
                    default:
                        break;
                }
                int lineCount = countFrames(activeMenu, 0, Viewport.width - textOffset - 2);
                // only shown while the hero is below the message box
                if (Hero.sprite.posY > viewOrigin[1] + 13 * lineCount + 10) {
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(3364198);
                    graphics.fillRect(Viewport.left, 0, Viewport.width, 13 * lineCount + 3);
                    graphics.setColor(13496568);
                    graphics.drawRect(Viewport.left, 0, Viewport.width - 1, 13 * lineCount + 3);
                    drawMenuBox(graphics, activeMenu, 0, Viewport.left + 2 + textOffset, 0, Viewport.width - 2 - textOffset, 13 * lineCount + 3, 12, 3, 0, 0, 4);
                    if (lastTouchY != -1) {
                        arrowSprite.setFrame(arrowFrame);
                        // The addition binds before the shift. For example, 30+6 gives 18.
                        arrowSprite.posX = (short) (textOffset + arrowOffsetX >> 1);
                        arrowSprite.posY = (short) (lastTouchY != 0 ? (13 * lineCount + 3 + arrowOffsetY >> 1) - 3 : (13 * lineCount + 3 >> 1) + 8);
                        arrowSprite.drawSprite(graphics, true);
                    }
                }
            }
        }
    }

    /**
     * This draws only the frame counter at the top-left.
     */
    public static final void drawFps(Graphics graphics) {
        graphics.setColor(255);
        graphics.setFont(hudFont);
        graphics.drawString("F:" + frameCounter2, 0, 0, 20);
    }

    /**
     * This draws the profiling overlay. frameCount is incremented first, so the averages below
     * never divide by zero on the first call.
     */
    public static final void drawDebugInfo(Graphics graphics) {
        ++frameCount;
        freeMemoryKb = Runtime.getRuntime().freeMemory() / 1024L;
        pausedDuration = freeMemoryKb;
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(255);
        graphics.setFont(hudFont);
        graphics.drawString("MEM:" + pausedDuration + "/" + freeMemoryKb2, 4, 20, 20);
        graphics.drawString("FPS:" + frameCounter2, 88, 20, 20);
        graphics.drawString("Team AI: " + loadTimeMs, 4, 40, 20);
        graphics.drawString("Terro AI: " + stallTimeMs, 88, 40, 20);
        graphics.drawString("All AI:" + allAiStat, 4, 60, 20);
        graphics.drawString("Map:" + frameTimeMs, 88, 60, 20);
        graphics.drawString("ActorDraw:" + actorDrawTime, 4, 80, 20);
        // The Actors and Modules figures are running totals divided by frames drawn, giving
        // per-frame averages.
        graphics.drawString("Actors:" + cursorX / frameCount, 88, 80, 20);
        graphics.drawString("OtherDraw:" + idleTimeMs, 4, 100, 20);
        graphics.drawString("Modules:" + cursorY / frameCount, 4, 120, 20);
        graphics.drawString("Key:" + lastKey, 88, 120, 20);
        graphics.drawString("load menu:" + gameTimeMs, 4, 140, 20);
        graphics.drawString("load level:" + bestTimeMs, 4, 160, 20);
        // The value is cleared after display, so each frame shows only what accumulated since the
        // last one.
        stallTimeMs = 0L;
    }
}
