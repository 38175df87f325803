import com.alcatelonetouchx.CanvasPlus;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends CanvasPlus implements Runnable, PlayerListener {

    public static Hero currentScreen = null;
    public static int[] charOffsets;
    public static byte[][] frameData;
    public static int tileShift;
    public static short[][] boxData;
    public static byte[] frameCounts;
    public static short[] angleTable;
    public static short cameraX;
    public static short cameraY2;
    public static Random random = new Random();
    public static DataBank[] dataBanks;
    public static StringBuffer textBuffer = new StringBuffer(64);
    public static byte[] dataBytes;
    public static byte[] typeIndex;
    public static short[] dataOffsets;
    public static short[] extStringOffsets;
    public static int frameCounter2;
    public static byte[] digitBuffer;
    public static int digitIndex;
    public static int killCount;
    public static Sprite focusActor;
    public static int deltaX;
    public static int deltaY;
    public static int lineStart;
    public static int lineEnd;
    public static int effectChannel;
    /**
     * This array also serves as appendNumber's 12-byte digit scratch area.
     */
    public static byte[] channelVolumes;
    private static int[] flakeDrift;
    private static int[] flakeY;
    private static int[] flakeBaseY;
    private static int[] flakeX;
    private static byte[] flakeType;
    private static int particleCount;
    private static boolean particlesActive;
    public static boolean vibrateEnabled;
    public static int flakeCount;
    public static Sprite bgSprite;
    private static final int MAX_BANDS = 8;
    private static final int POINTS_PER_BAND = 20;
    public static int logoTick;
    public static int[] bandColors;
    /**
     * Pairs of edge insets; the array is non-null only from logoTick 10 until the transition ends.
     */
    public static int[] bandEdges;
    public static int frameTick;



    /*
===========================================================================
 drawWrappedText
 Word-wraps a string into the box (left, top, width, height), offset
 vertically by screenCol.  Returns true once the last line lies above
 the box, false when the text runs past its bottom.
===========================================================================
*/
    public static final boolean drawWrappedText(Graphics g, int textId, int screenCol, int left, int top, int width, int height, int lineHeight, int alignment, int fontStyle, int defaultPalette, int highlightPalette)
    {
        if (textId == -1) {
            return true;
        }
        int textId2 = textId;
        byte[] bytes;
        short[] offSssets;
        if ((textId & 0x8400) != 0 ) {
            bytes        = typeIndex;
            offSssets    = extStringOffsets;
            textId2      = textId & 0x3ff;
        } else {
            bytes        = dataBytes;
            offSssets    = dataOffsets;
        }

        int  value  = offSssets[textId2];
        // value2 is the entry's last byte, one before the next entry's start, so the loop also
        // reaches that byte; size is its index.
        int  value2 = (offSssets[textId2 + 1]) - 1;
        int  size   = value2 - value;
        int  yOffset        = 0;
        int  numLines       = 0;
        int  prevChar       = 0;
        int  posX           = 0;
        int  posY           = 0;
        int  lastWordEnd    = 0;
        int  xOffset        = 0x0;
        int  lastWordEnd2   = -1;
        int  prevLineEnd    = -1;

        g.setClip(left, top, width, height);
        if ((alignment & 1) != 0) {
                xOffset =  width >>1;
        } else if ((alignment & 8) != 0) {
                xOffset  = width;
        }
        // Vertical centring starts half the box down, and each line then lifts the block by half a
        // line height.
        if ((alignment & 0x42) != 0){
            posY = height >> 1;
        }
        for (int index = 0; index <= value2 - value; index++) {
            byte charBuffer = bytes[value + index];
            boolean lineBreak = false;
            // Byte 127 records a break point, -2 forces a new line at once, and -1 ends the text,
            // with its line ending after it.
            if (charBuffer == 127) {
                posX = index;
            }
            if (charBuffer == -2) {
                posX = index;
                lineBreak = true;
            } else {
                prevChar +=  charWidth(charBuffer, fontStyle, highlightPalette);
            }
            if (prevChar >= width) {
                lineBreak = true;
            }
            if (!lineBreak && charBuffer == -1) {
                lineBreak = true;
                posX = index + 1;
            }
            if (lineBreak) {
                // If there has been no break point since the line started, the word is cut at the
                // current byte instead.
                if (posX < lastWordEnd) {
                    posX = index;
                }
                yOffset =  screenCol + top + posY + numLines * lineHeight;
                if (posY != 0) {
                    yOffset -= lineHeight >> 1;
                    posY -= lineHeight >> 1;
                }
                // While centring, each line is drawn only at the next break, one line higher and
                // another half line up unless the text has ended, so it picks up the upward shift
                // that every later line adds.
                if ((posY != 0) && (lastWordEnd2 != -1)) {
                    int prevLineY = yOffset - lineHeight;
                    if (posX < size) {
                        prevLineY -= lineHeight >> 1;
                    }
                    if (prevLineY >= top) {
                        drawTextLine(g, textId, lastWordEnd2, prevLineEnd,  xOffset + left,  prevLineY, alignment, fontStyle, defaultPalette, highlightPalette);
                    }
                }
                if (yOffset > top + height) {
                    return false;
                }
                lastWordEnd2 = lastWordEnd;
                prevLineEnd = posX;
                // While centring, only the final line (posX reaching size) is drawn at once; the
                // others wait for the deferred draw above. The lineHeight margin still draws a
                // line that lies partly above top.
                if ((yOffset + lineHeight >= top) && ((posX >= size) || (posY == 0))) {
                    drawTextLine(g, textId, lastWordEnd, posX,  xOffset + left,  yOffset, alignment, fontStyle, defaultPalette, highlightPalette);
                }
                lastWordEnd = posX + 1;
                // Reading resumes after the break byte through the loop's index++, and prevChar
                // restarts for the new line.
                index = posX;
                prevChar = 0;
                numLines++;
            }
        }
        // Returns true only when the last line lies wholly above top, for example once screenCol
        // has scrolled the text out.
        return  yOffset + lineHeight < top;
    }

    /*
===========================================================================
 drawScrolledText
 Word-wraps a string into the box and reveals it step by step: every
 highlightPalette frames the reveal moves on to the next word
 (lineStart / lineEnd / effectChannel keep the progress), and a white
 cursor block is drawn after the revealed text.
 Returns 0 once the whole text is shown, 1 or -1 while revealing.
===========================================================================
*/
    public static final int drawScrolledText(Graphics g, int textId, int textState, int posX, int posY, int width, int height, int lineHeight, int alignment, int fontStyle, int defaultPalette, int highlightPalette)
    {
        if (textId == -1) {
            return 1;
        }
        int caretX          = 0;
        int textId2         = textId;
        byte[] bytes;
        short[] offsets;
        if ((textId & 0x8400) != 0) {
            bytes           = typeIndex;
            offsets         = extStringOffsets;
            textId2         = textId & 0x3ff;
        } else {
            bytes           = dataBytes;
            offsets         = dataOffsets;
        }
        int  charIndex      = offsets[textId2];
        int  value2         = offsets[textId2 + 1] - 1;
        int  textLength     = value2 - charIndex;
        int  lineLength     = 0;
        int  lastIndex      = 0;
        int  lastWordEnd    = 0x0;
        int  numLines       = 0;
        int  xOffset        = 0x0;
        int  centerY        = 0;
        int  lastWordEnd2   = -1;
        int  prevLineEnd    = -1;
        g.setClip(posX, posY, width, height);

        if ((alignment & 1) != 0) {
            xOffset = width >>1;
        } else if ((alignment & 8) != 0) {
            xOffset = width;
        }
        if ((alignment & 0x42) != 0) {
            centerY = height >>1;
        }
        int  yOffset        = 0;
        // lineStart, lineEnd and effectChannel carry the reveal over between calls; nothing in
        // this method resets them for a new text.
        boolean revealStop  = false;
        int  nextIndex      = 0;
        while (nextIndex <= value2 - charIndex) {
            byte ch = bytes[charIndex + nextIndex];
            boolean lineBreak = false;
            if (ch == 127 || ch == -1) {
                lastIndex = nextIndex;
                // Break bytes past lineStart are not revealed yet, so the reveal stops here.
                if (nextIndex > lineStart) {
                    yOffset = posY + centerY + numLines * lineHeight - textState;
                    if (yOffset + lineHeight > posY + height) {
                        // Returns 1 when the line holding the reveal point would cross the bottom
                        // edge.
                        return 1;
                    }
                    // highlightPalette is the reveal period in frames and must not be 0, since it
                    // is a modulo divisor. Only on those frames does lineStart move on to this
                    // break byte.
                    if (frameTick % highlightPalette == 0) {
                        if (lineEnd < effectChannel) {
                            lineEnd = effectChannel;
                        } else {
                            lineEnd = lineStart;
                        }
                        lineStart = nextIndex;
                    }
                    revealStop = true;
                } else if (nextIndex > lineEnd && lineEnd < lineStart) {
                    revealStop = true;
                }
            }
            if (ch == -2) {
                lineBreak = true;
                lastIndex = nextIndex;
            } else {
                lineLength += charWidth(ch, fontStyle, -1);
            }
            if (!revealStop) {
                if (lineLength >= width) {
                    lineBreak = true;
                }
                if (!lineBreak && ch == -1) {
                    lineBreak = true;
                    lastIndex = nextIndex + 1;
                }
            }
            if (lineBreak) {
                revealStop = false;
                if (lastIndex < lastWordEnd) {
                    lastIndex = nextIndex;
                }
                yOffset = posY + centerY + numLines * lineHeight - textState;
                if (centerY != 0) {
                    yOffset -= lineHeight >> 1;
                    centerY -= lineHeight >>1;
                }
                if (centerY != 0 && lastWordEnd2 != -1) {
                    int prevLineY = yOffset - lineHeight;
                    if (lastIndex < textLength) {
                        prevLineY -= lineHeight >> 1;
                    }
                    if (prevLineY >= posY) {
                        caretX = drawTextLine(g, textId, lastWordEnd2, prevLineEnd, posX + xOffset, prevLineY, alignment, fontStyle, defaultPalette, -1);
                    }
                }
                if (yOffset > posY + height) {
                    return -1;
                }
                lastWordEnd2 = lastWordEnd;
                prevLineEnd = lastIndex;
                if (yOffset + lineHeight >= posY && (lastIndex >= textLength || centerY == 0)) {
                    caretX = drawTextLine(g, textId, lastWordEnd, lastIndex, posX + xOffset, yOffset, alignment, fontStyle, defaultPalette, -1);
                }
                // effectChannel keeps the start of the current line; the partial draw and the
                // caret check below read it.
                effectChannel = lastWordEnd = lastIndex + 1;
                nextIndex = lastIndex;
                lineLength = 0;
                numLines++;
            }
            if (!revealStop || lineBreak) {
                nextIndex++;
                continue;
            }
            // The reveal stops inside this line: draw the revealed part and quit.
            if (lineStart < lastWordEnd) {
                lineStart = nextIndex;
            }
            yOffset = posY + centerY + numLines * lineHeight - textState;
            if (centerY != 0) {
                yOffset -= lineHeight >> 1;
            }
            // Inside the revealed line, the drawn end grows by two bytes per call, counted from
            // the line start held in effectChannel.
            lineEnd += 2;
            caretX = drawTextLine(g, textId, effectChannel, lineEnd, posX + xOffset, yOffset, alignment, fontStyle, defaultPalette, -1);
            break;
        }
        // While still revealing, the caret is drawn steadily without blinking.
        if (effectChannel < value2 - charIndex) {
            g.setColor(0xFFFFFF);
            g.fillRect(caretX, yOffset, 8, 12);
            if (yOffset + lineHeight < posY) {
                return 1;
            }
            return -1;
        }
        // Once the text is fully shown, the caret blinks, visible 6 frames out of every 10.
        if (frameTick % 10 < 6) {
            g.setColor(0xFFFFFF);
            g.fillRect(caretX, yOffset, 8, 12);
        }
        return 0;
    }

    private static int charWidth(byte ch, int fontStyle, int overridePalette) {
        int spacing = 1;
        DataBank font;
        if ((fontStyle & 0x10) != 0) {
            font      = dataBanks[1];
            if ((fontStyle & 1) != 0) {
                spacing = 2;
            }
        } else {
            font = dataBanks[0];
        }

        if (ch >= 0 && ch < 127) {
            return font.glyphWidth(glyphIndex(ch, fontStyle), overridePalette) + spacing;
        }
        // Bytes outside 0..126, such as the break and end codes, count as 4 pixels with no
        // spacing.
        return 4;
    }

    private static int glyphIndex(byte ch, int mode) {
        // '.' and '0' take glyphs 123 and 124 whenever mode bit 1 is set, before the range shift
        // below.
        if ((ch == '.' || ch == '0') && (mode & 1) != 0) {
            return ch == '.' ? 123 : 124;
        }
        // With mode bit 1, codes below 36 move to another glyph range: code 26 becomes 94, or 110
        // when bits 1 and 2 are both set.
        if (ch < '$' && (mode & 1) != 0) {
            if ((mode & 3) == 3) {
                return ch + 84;
            }
            return ch + 68;
        }
        if (ch == '1' && (mode & 3) == 3) {
            return 120;
        }
        return ch;
    }

    /*
===========================================================================
 getString
 Look up entry #recordNumber in the string table, return it as a Java String.
 Codes 0..25 become 'A'..'Z', codes 36..50 become '!'..'/', anything else
 becomes a space.
===========================================================================
*/
    public static final String getString(int recordNumber) {
        char ch;
        int i;

        // delete clamps the end to the current length, so this empties the buffer whatever its
        // length.
        GameScreen.textBuffer.delete(0, 64);
        // An id outside the table returns the emptied buffer.
        if (recordNumber >= 0 && recordNumber < GameScreen.dataOffsets.length) {
            int index = GameScreen.dataOffsets[recordNumber];
            // Bytes are copied until the -1 terminator; without one, the read runs on into later
            // entries.
            for (i = -1; GameScreen.dataBytes[index] != i; index += 1) {
                byte b = GameScreen.dataBytes[index];
                if (b >= 0 && b <= 25)       ch = (char)('A' + b);
                else if (b >= 36 && b <= 50) ch = (char)('!' + (b - 36));
                else                         ch = ' ';
                GameScreen.textBuffer.append(ch);
            }
        }
        return GameScreen.textBuffer.toString();
    }

    /*
===========================================================================
 appendNumber
 Convert integer n to encoded decimal digits (digit + 26), append them
 to digitBuffer followed by a 0xFF terminator.
===========================================================================
*/
    public static final void appendNumber(int n) {
        int neg = 0;
        if (n < 0) {
            // The minus sign is stored as byte 48 ('0'), which lies outside the digit codes
            // 26..35.
            neg = '0';
            n   = -n;
        }
        // channelVolumes is used as a 12-byte scratch area filled from the end. For example, -305
        // gives 48, 29, 26, 31 (pos 8, 4 bytes copied), followed by the -1 terminator.
        int pos = 12;
        while (n >= 10) {
            GameScreen.channelVolumes[--pos] = (byte)(n % 10 + 26);
            n /= 10;
        }
        GameScreen.channelVolumes[--pos] = (byte)(n + 26);
        if (neg != 0) {
            GameScreen.channelVolumes[--pos] = (byte) neg;
        }
        System.arraycopy(GameScreen.channelVolumes, pos,
                GameScreen.digitBuffer, GameScreen.digitIndex, 12 - pos);
        GameScreen.digitIndex += (12 - pos);
        // digitIndex stays on the terminator, so the next append overwrites it.
        GameScreen.digitBuffer[GameScreen.digitIndex] = -1;
    }

    /*
===========================================================================
 appendString
 Copy a string, terminator included, into digitBuffer at digitIndex;
 digitIndex is left on the copied terminator.
===========================================================================
*/
    public static final void appendString(int packedkey) {
        int length;
        if ((packedkey & 0x8400) != 0) {
            int key = packedkey & 0x3ff;
            // length counts the terminator, which is copied too.
            length  = extStringOffsets[key + 1] - extStringOffsets[key];
            System.arraycopy(typeIndex, extStringOffsets[key],
                    digitBuffer, digitIndex, length);
        } else {
            length = dataOffsets[packedkey + 1] - dataOffsets[packedkey];
            System.arraycopy(dataBytes, dataOffsets[packedkey],
                    digitBuffer, digitIndex, length);
        }
        // Stepping back one byte leaves digitIndex on the copied terminator, so the next append
        // overwrites it.
        digitIndex += --length;
    }

    /*
===========================================================================
 drawText
 Convenience wrapper: draw the whole string without highlighting.
===========================================================================
*/
    public static final int drawText(Graphics graphics, int keyindex,
                                     int x, int y,
                                     int align, int fontID, int blinkPeriod) {


        // 400 only caps the range, since drawing stops at the string's -1 terminator. blinkPeriod
        // is passed on as the default palette.
        return drawTextLine(graphics, keyindex, 0, 400, x, y,
                align, fontID, blinkPeriod, -1);
    }

    /*
===========================================================================
 drawTextLine
 Render the bytes [strStart, strEnd) of a string with the bitmap fonts.

 PARAMETERS
   datakey   string id.  -2 = digitBuffer, -1 = nothing to draw.
             Ids with a bit of 0x8400 set use the extra string table
             (index in the low 10 bits).
   strStart  byte offset to start of drawing within the string.
   strEnd    byte offset to stop at (forced to 400 for digitBuffer).
   x, y      origin in the back-buffer; x is adjusted for alignment.
   align     0x01 centres the text on x, 0x08 right-aligns it.
   fontStyle 0x10 selects font bank 1 (0x01 then widens the spacing).
   highlightPalette  -1 = normal; otherwise digits are drawn with this
             palette and shifted to the highlighted glyphs.
 Returns the x position after the last glyph.
===========================================================================
*/
    public static final int drawTextLine(Graphics g,
                                         int  datakey,
                                         int  strStart,
                                         int  strEnd,
                                         int  x,
                                         int  y,
                                         int  align,
                                         int  fontStyle,
                                         int  defaultPalette,
                                         int  highlightPalette) {
        if (datakey == -1) return x;

        byte[]  bytes;
        short[] offSssets = null;
        if (datakey == -2) {
            bytes  = digitBuffer;
            // digitBuffer has no offsets table, so only the -1 terminator written by appendNumber
            // or appendString ends the draw.
            strEnd = 400;
        } else if ((datakey & 0x8400) != 0) {
            bytes   = typeIndex;
            offSssets = extStringOffsets;
            datakey &= 0x3ff;
        } else {
            bytes   = dataBytes;
            offSssets = dataOffsets;
        }

        if (offSssets != null) {
            // The offsets turn string-relative positions into indices in the shared byte array.
            strStart += offSssets[datakey];
            strEnd   += offSssets[datakey];
        }

        // ---- Guard: nothing to draw if data is null -------------------------
        if (bytes == null) {
            return x;
        }

        // ---- Glyph spacing and font bank select ----------------------------
        int  widthPx = 1;
        DataBank bank;
        if ((fontStyle & 0x10) != 0) {
            bank = dataBanks[1];
            if ((fontStyle & 0x01) != 0) widthPx = 2;
        } else {
            bank = dataBanks[0];
        }

        // ---- Alignment: measure total width and shift x origin -------------
        int xPos = x;
        if ((align & 9) != 0) {
            int totalW = 0;
            for (int index = strStart; index < strEnd; index++) {
                if (bytes[index] == -1) break;
                totalW += charWidth(bytes[index],fontStyle,highlightPalette);
            }
            if ((align & 1) != 0) {
                // Centring rounds the half width up: a 37-pixel line starts 19 pixels left of x.
                xPos -= (totalW + 1) >> 1;
            } else {
                xPos -= totalW;
            }
        }

        // ---- Select the default palette before the char loop ---------------
        bank.setPalette(defaultPalette);

        // ---- Character render loop -----------------------------------------
        int  savedStyle = fontStyle;
            int tempChar1;
            for (int n = strStart; n < strEnd; n++) {

            if (bytes[n] == -1) break;

            tempChar1= glyphIndex(bytes[n], savedStyle);
            if (highlightPalette > -1) {
                // Digit codes 26..35 get the highlight palette and move 84 glyphs on; every other
                // glyph switches back to the default palette.
                if (tempChar1 >= 26 && tempChar1 <= 35) {
                    bank.setPalette(highlightPalette);
                    tempChar1 += 84;
                } else {
                    bank.setPalette(defaultPalette);
                }
            }

          if (tempChar1 >= 0 && tempChar1 < bank.glyphCount) {
                bank.drawGlyph(g, tempChar1, xPos, y, 0);
                xPos += bank.glyphWidth(tempChar1, highlightPalette) + widthPx;
                continue;
            }
                // A glyph index outside the bank advances 4 pixels with no spacing.
                xPos += 4;
            }

        // One extra spacing is added after the last glyph; drawScrolledText uses the result as the
        // caret x.
        return xPos + widthPx;

}

    public static final void fillScreen(Graphics g, int color, boolean sw) {
        g.setColor(color);
        if (sw) {
            g.setClip(Viewport.left, Viewport.top, Viewport.width,
                    Viewport.height);
            g.fillRect(Viewport.left, Viewport.top, Viewport.width,  Viewport.height);
        } else {
            // When sw is false, 176 x 220 covers the whole screen.
            g.setClip(0, 0, 176, 220);
            g.fillRect(0, 0, 176, 220);
        }
    }

    /*
===========================================================================
 drawDoubleBar
 2-pixel high bar: w2 pixels in c2 as background, the first w1 pixels
 drawn over it in c1.
===========================================================================
*/
    public static final void drawDoubleBar(Graphics g,
                                           int x, int y, int w2, int w1,
                                           int c1, int c2) {
        g.setClip(Viewport.left, Viewport.top, Viewport.width,
                Viewport.height);
        // The background is drawn first, so the c1 part drawn second stays visible.
        g.setColor(c2);
        g.fillRect(x, y, w2, 2);
        g.setColor(c1);
        g.fillRect(x, y, w1, 2);
    }

    /*
===========================================================================
 drawBar
 4-pixel high bar: the first w1 pixels filled with (fillColor), the full
 width w2 outlined in grey.
===========================================================================
*/
    public static final void drawBar(Graphics g,
                                     int x, int y, int w2, int w1,
                                     int fillColor) {
        g.setClip(Viewport.left, Viewport.top, Viewport.width,
                Viewport.height);
        g.setColor(fillColor);
        g.fillRect(x, y, w1, 4);
        g.setColor(0xFF888888);
        // drawRect spans w2 + 1 by 5 pixels and is drawn after the fill, so its top row overwrites
        // the fill's first row.
        g.drawRect(x, y, w2, 4);
    }

    /**
     * Falling streak particles over the viewport. The first call only seeds
     * the particle positions; later calls move them (while vibrateEnabled),
     * draw the background sprite at every other particle and draw a short
     * diagonal line for each particle whose type is not 0.
     */
    private static void drawSnow(Graphics g) {
        Random rr = new Random();
        int i;


            // Positions are kept in world coordinates, with the camera offset added, and converted
            // back when drawn.
            if (!particlesActive) {
                for (i = 0; i < flakeCount; i++) {
                    flakeDrift[i] = (i << 3);
                   flakeY[i] = (rr.nextInt() % 100) * Viewport.height / 100;
                    flakeX[i] = Math.abs(rr.nextInt()) % 100 * Viewport.width / 100 + cameraX;
                   flakeBaseY[i] = Math.abs(rr.nextInt()) % 100 * Viewport.height / 100 + cameraY2;
                   // nextInt() % 6 can be negative, so types run from -5 to 5, and only type 0
                   // draws no streak.
                   flakeType[i] = (byte) (rr.nextInt() % 6);
                }
                particlesActive = true;
            } else {
                // Each frame respawns one particle's sprite position; flakeCount must not be 0
                // here, since it is a modulo divisor.
                i = frameCounter2 % flakeCount;
                flakeX[i] = Math.abs(rr.nextInt()) % 100 * Viewport.width / 100 + cameraX;
                flakeBaseY[i] = Math.abs(rr.nextInt()) % 100 * Viewport.height / 100 + cameraY2;
                g.setColor(0x427B7B);
                if (vibrateEnabled && particleCount <= 1) {
                    particleCount = 20 + (rr.nextInt() % 80);
                }


                for (i = 0; i < flakeCount; i++) {
                    if (vibrateEnabled) {
                        if (flakeType[i] == 0) {
                            flakeY[i] += 45;
                            flakeDrift[i] -= 18;
                        } else {
                            flakeY[i] += 47;
                            flakeDrift[i] -= 18;
                        }
                        // This wraps each value into the viewport band measured from the camera.
                        // Adding height first handles values up to one height below it.
                        flakeY[i] = ((flakeY[i] - cameraY2) + Viewport.height) % Viewport.height + cameraY2;
                        flakeBaseY[i] = ((flakeBaseY[i] - cameraY2) + Viewport.height) % Viewport.height + cameraY2;
                        flakeDrift[i] = ((flakeDrift[i] - cameraX) + Viewport.width) % Viewport.width + cameraX;
                        flakeX[i] = ((flakeX[i] - cameraX) + Viewport.width) % Viewport.width + cameraX;
                    }
                    try {

                        if (bgSprite != null && i % 2 == 0) {
                            // Sprites are placed at every other particle, with the frame chosen
                            // from frameCounter2 % 3.
                            bgSprite.placeAt(0, frameCounter2 % 3, flakeX[i], flakeBaseY[i]);
                            bgSprite.draw(g);
                        }
                    } catch (Exception END) {
                        END.printStackTrace();
                    }
                            if (flakeType[i] != 0) {
                                g.setClip(0, 0, Viewport.width, Viewport.height);
                                // The streak runs 7 pixels left and 13 down from the particle, in
                                // screen coordinates.
                                g.drawLine(flakeDrift[i] - cameraX, flakeY[i] - cameraY2, (flakeDrift[i] - cameraX) - 7, (flakeY[i] - cameraY2) + 13);
                            }


                }


            }

    }

    /**
     * Pre-generates the wipe geometry.
     * <p>
     * The wipe consists of 8 bands of 20 rows each. For each row two random
     * edges are chosen, offset by the band index and by a parabola that is
     * smallest in the middle row; drawBands() then pushes them outwards.
     * </p>
     */
    private static void buildBands() {
        // The array holds 320 ints: one left/right pair per row, with the bands stored one after
        // another.
        bandEdges = new int[MAX_BANDS * POINTS_PER_BAND * 2];
        for (int i = 0, l = 0; l < MAX_BANDS; l++) {
            for (int j = 0; j < POINTS_PER_BAND; j++) {
                // f = (j - 10)^2 gives 100 at row 0, 0 at row 10 and 81 at row 19, so the middle
                // row reaches furthest out.
                int f = j - 10;
                if (f < 0) {
                    f = -f;
                }
                f = f * f;
                // These are the left and right insets for one row. For example, band 2, row 5
                // gives 25 + 40 + 0..49.
                bandEdges[i++] = f + (POINTS_PER_BAND * l) + Math.abs(random.nextInt() % 50);
                bandEdges[i++] = f + (POINTS_PER_BAND * l) + Math.abs(random.nextInt() % 50);
            }
        }
    }

    /**
     * Draws the first bands of the stage transition effect.
     *
     * @param g        canvas graphics context
     * @param bandNum  number of bands to draw
     * @param animStep animation phase used to scale the lines
     */
    private static void drawBands(Graphics g, int bandNum, int animStep) {
        int n = 0;
        int x1, x2;
        for (int l = 0; l < bandNum; l++) {
            g.setColor(bandColors[l]);
            for (int k = 0; k < POINTS_PER_BAND; k++) {
                x1 = bandEdges[n++] - (animStep * 10);
                // Both edges move outward by animStep * 10, and a row is skipped once they cross.
                // All bands share rows 100..119, so later bands overdraw earlier ones. bandNum
                // must not exceed 8 or the length of bandColors.
                x2 = (176 - bandEdges[n++] + (animStep * 10));
                if (x2 >= x1) {
                    g.drawLine(x1, 100 + k, x2, 100 + k);
                }
            }
        }
    }




    /**
     * Main routine for the stage transition.
     * <p>
     * Depending on {@link #logoTick} the screen is cleared to black and the
     * wipe bands are drawn with a changing spread. Returns {@code false}
     * once the animation is complete.
     * </p>
     *
     * @param g current graphics context
     * @return {@code true} while the transition is in progress
     */
    private static boolean drawStageTransition(Graphics g) {
        // Schedule: at tick 10 the screen is cleared and the bands are built. Ticks 11..14 draw 2,
        // 4, 6 and 8 bands with animStep 14, 10, 6 and 2. Ticks 15..18 draw 2..8 bands with
        // animStep 2..8. Tick 19 only clears, and anything above 19 finishes. Below 10 nothing is
        // drawn, and this method never changes logoTick.
        if (logoTick == 10) {
            fillScreen(g, 0, false);
        }
        if (logoTick == 10) {
            buildBands();
        }
        if (logoTick >= 11 && logoTick <= 19) {
            fillScreen(g, 0, false);
        }
        if (logoTick >= 11 && logoTick <= 14) {
            int b = (logoTick - 10) << 1;
            drawBands(g, b, 2 * (9 - b));
        }
        if (logoTick >= 15 && logoTick <= 18) {
            int b = (logoTick - 14) << 1;
            drawBands(g, b, b);
        }
        if (logoTick > 19) {
            // The edges are dropped once the transition is finished; a new run rebuilds them at
            // tick 10.
            bandEdges = null;
            fillScreen(g, 0, false);
            return false;
        }
        return true;
    }

    /*
===========================================================================
 traceLine
 Sub-step line trace from (x0,y0) to (x1,y1) in fixed point, stepping
 roughly twice per tile and sampling getTileFlags() at each step.

 RETURNS  true  if a sample gave flags > thresh; pass[] then holds the
                point one step before it, in pixels.
          false if the full line was clear; pass[0]=x1, pass[1]=y1.
===========================================================================
*/
    public static final boolean traceLine(int x0, int y0,
                                          int x1, int y1,
                                          int thresh,
                                          int subPos,
                                          int[] pass) {
        // deltaX and deltaY stay in the statics after the call.
        GameScreen.deltaX  = x1 - x0;
        GameScreen.deltaY  = y1 - y0;
        // This gives about two samples per tile along the longer axis, plus one. For example, with
        // tileShift 4, dx 40 and dy 10: max(2, 0) << 1 = 4, so there are 5 steps.
        int steps = Math.max(Math.abs(GameScreen.deltaX) >> GameScreen.tileShift, Math.abs(GameScreen.deltaY) >> GameScreen.tileShift) << 1;
        steps++;
        // Coordinates and deltas must stay below 2^19 in magnitude, or the << 12 overflows.
        pass[0]   = x0 << 12;   // fixed-point shift: pixel << 12
        pass[1]   = y0 << 12;
        int sx     = (GameScreen.deltaX << 12) / steps;
        int sy     = (GameScreen.deltaY << 12) / steps;
        // The sample runs one step ahead of pass, so pass is the last point before a hit. The
        // start and the first step are never sampled, and the last sample lands on (x1, y1).
        int tx     = pass[0] + sx;
        int ty     = pass[1] + sy;

        for (int j = 0; j < steps - 1; j++) {
            tx += sx;
            ty += sy;
            pass[0] += sx;
            pass[1] += sy;
            if (getTileFlags(tx >> 12,ty >> 12, true, subPos) > thresh) {
                pass[0] >>= 12;   // convert back to pixel
                pass[1] >>= 12;
                return true;
            }
        }
        // On a clear path the exact end point is reported, not the truncated fixed-point sum.
        pass[0] = x1;
        pass[1] = y1;
        return false;
    }

    /*
===========================================================================
 pointInBox
 Return true if pixel (x,y) lies inside or on the edge of box [l,t,r,b].
===========================================================================
*/
    public static final boolean pointInBox(short[] coord, int x, int y) {
        // Edges are inclusive: x == coord[2] still counts as inside.
        if (x < coord[0]) return false;  // left
        if (x > coord[2]) return false;  // right
        if (y < coord[1]) return false;  // top
        if (y > coord[3]) return false;  // bot
        return true;
    }

    /*
===========================================================================
 boxesOverlap
 Return true if two axis-aligned boxes [l,t,r,b] overlap.
===========================================================================
*/
    public static final boolean boxesOverlap(short[] a, short[] b) {
        // Touching edges count as overlap, because the tests are strict.
        if (a[2] < b[0]) return false;
        if (a[0] > b[2]) return false;
        if (a[3] < b[1]) return false;
        if (a[1] > b[3]) return false;
        return true;
    }

    /*
===========================================================================
 directionIndex
 Compute a direction index from (dx, dy) using a fixed-point tangent.

 shift  8 gives indices 0..7, any other value gives 0..11.
 A zero vector returns 8.  With dx == 0, dy < 0 returns 0 and dy > 0
 returns shift >> 1.
===========================================================================
*/
    public static final byte directionIndex(int shift, int dx, int dy) {
        // Indices run clockwise from up, with screen y growing down. With shift 8 they are 0 up, 2
        // right, 4 down and 6 left; with shift 12 the same four are 0, 3, 6 and 9.
        if (dx == 0) {
            if (dy == 0) return 8;
            if (dy > 0) return (byte)(shift >> 1);
            return 0;
        }
        if (dy == 0) {
            if (dx > 0) return (byte)(shift >> 2);
            return (byte)((shift >> 1) + (shift >> 2));
        }
        // Fixed-point tangent: |dy/dx| << shift
        int ratio = (Math.abs(dy) << shift) / Math.abs(dx);

        if (shift == 8) {
            if (ratio < 0x6a) {                    // < tan 22.5 degrees
                return dx > 0 ? (byte)2 : (byte)6;
            } else if (ratio < 0x26a) {        // < tan 67.5 degrees
                if (dx > 0) return dy > 0 ? (byte)3 : (byte)1;
                else        return dy < 0 ? (byte)7 : (byte)5;
            } else {
                return dy > 0 ? (byte)4 : (byte)0;
            }
        } else {
            // These limits fit shift 12: 0xfff / 4096 is about 1 (tan 45 degrees) and 0x3bb6 /
            // 4096 is about 3.73 (tan 75 degrees).
            if (ratio < 0x320) {
                return dx > 0 ? (byte)3 : (byte)9;
            } else if (ratio < 0xfff) {
                if (dx > 0) return dy > 0 ? (byte)4 : (byte)2;
                else        return dy < 0 ? (byte)10 : (byte)8;
            } else if (ratio < 0x3bb6) {
                if (dx > 0) return dy > 0 ? (byte)5 : (byte)1;
                else        return dy < 0 ? (byte)11 : (byte)7;
            } else {
                return dy > 0 ? (byte)6 : (byte)0;
            }
        }
    }

    /*
===========================================================================
 hasPositiveMotion
 Return true if (dx, dy), weighted by the signs of direction table entry
 `frame` (Sprite.dirX / Sprite.dirY), has a positive sum.
===========================================================================
*/
    public static final boolean hasPositiveMotion(int frame, int dx, int dy) {
        // Only the sign of each table entry matters, and a 0 entry drops that axis. A zero sum
        // returns false.
        if (Sprite.dirX[frame] < 0) {
            dx = -dx;
        } else if (Sprite.dirX[frame] == 0) {
            dx = 0;
        }
        if (Sprite.dirY[frame] < 0) {
            dy = -dy;
        } else if (Sprite.dirY[frame] == 0) {
            dy = 0;
        }
        return dx + dy > 0;
    }

}
