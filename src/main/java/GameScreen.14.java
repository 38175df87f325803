import com.alcatelonetouchx.CanvasPlus;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// This part of the GameScreen class draws the slot, menu and result screens, handles the keys of the
// slot screen and loads the game data tables. Members it uses but does not declare live in the other
// parts of the class.

public final class GameScreen extends CanvasPlus implements Runnable, PlayerListener {

	public static Sprite mainSprite;
	public static Sprite overlaySprite;
	public static Sprite backgroundSprite;
	public static Sprite effectSprite;
	public static Sprite iconSprite;
	public static Sprite defaultSprite;
	public static int currentStage = 0;
	public static byte gameState;
	public static int gameTimer;
	public static boolean paused = false;
	public static Hero hero = null;
	public static Sprite activeSprite = null;
	public static int minTileX;
	public static int maxTileX;
	public static short stageId;
	public static Sprite menuSprite;
	public static Sprite titleSprite;
	public static boolean isPaused;
	public static int elapsedTicks;
	public static byte currentState = 8;
	public static byte previousState = 0;
	public static int frameCounter = 0;
	public static Image backBuffer;
	public static byte difficulty = 0;
	public static Image[] tileImages;
	public static DataBank[] audioClips;
	public static byte[] dataBytes;
	public static byte[] extStringData;
	public static short[] dataOffsets;
	public static short[] extStringOffsets;
	public static int scrollPos = 0;
	public static int scrollMax;
	public static int rowCount;
	public static int columnCount;
	public static byte[][] imageData;
	public static Image selectorImage;
	public static Image leftArrowImage;
	public static Image hudImage;
	public static int cursorIndex;
	public static String[] appProperties;
	public static int animFrame;
	public static int menuX;
	public static int menuY;
	public static boolean aggressive;
	public static int timer;
	public static int absStepX;
	public static int lineEnd;
	public static int effectChannel;
	private static boolean particlesActive;
	public static boolean hasNetwork;
	public static int animStep;
	public static Sprite[] layerSprites;
	public static int[] hudValues;
	public static int frameTick;
	public static int menuCursor;
	public static boolean hasSavedRecord;
	public static Image backBuffer4;
	public static Graphics backBuffer4Graphics;
	public static int offscreenWidth;
	public static Image backBuffer5;
	public static Graphics bufferGraphics;
	public static boolean bossDefeated;
	public static int inputLock;
	public static boolean demoMode;
	public static boolean flagAlpha;
	public static boolean flagBeta;
	public static byte inputMode;

		public static final void drawSlots(Graphics graphics) {
      fillBand(graphics, 0, 0, 220);
      if(cursorIndex != 3) {
         graphics.drawImage(backBuffer4, 0, 0, 0);
      }

      // Subtraction binds before >>, so this centres the image on the 176-pixel width.
      graphics.drawImage(selectorImage, 176 - selectorImage.getWidth() >> 1, 0, 0);
      if(cursorIndex < 3 || cursorIndex > 4) {
         drawTextBox(graphics, 1055 + cursorIndex, 0, 176 - selectorImage.getWidth() >> 1, selectorImage.getHeight() + 3 + 0, selectorImage.getWidth(), 220 - selectorImage.getHeight(), 10, 1, 32, 0, -1);
      }

      boolean hasLink = appProperties[cursorIndex] != null && !appProperties[cursorIndex].equals("DEL");
      // The box blinks, shown on 5 of every 9 frames.
      if(hasLink && frameCounter % 9 < 5) {
         byte boxX;
         if(cursorIndex == 3) {
            boxX = 30;
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(16711680);
            graphics.fillRect(boxX, 170, 116, 20);
            drawTextBox(graphics, 1070, 0, boxX, 174, 116, 20, 10, 1, 32, 0, -1);
         } else if(cursorIndex < 3) {
            boxX = 55;
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(16711680);
            graphics.fillRect(boxX, 100, 66, 30);
            drawTextBox(graphics, 1071, 0, boxX, 104, 66, 30, 10, 1, 32, 0, -1);
         }
      }

      // the arrows shift by one pixel to animate
      int arrowShift = frameCounter % 9 < 4 ? 1 : 0;
      graphics.setClip(0, 0, 176, 220);
      graphics.drawImage(leftArrowImage, 0 + arrowShift, 100, 0);
      graphics.drawImage(hudImage, 176 - hudImage.getWidth() - arrowShift - 1, 100, 0);
      drawText(graphics, 26, 176, 208, 24, 16, 0);
      drawText(graphics, hasLink?25:95, 0, 208, 20, 16, 0);
    }

	/**
	 * Left and right cycle cursorIndex through 0 to 3, wrapping at both ends. Each move redraws
	 * the backdrop and decodes the selector image for the new slot.
	 */
	public static final void handleKeys() {
      if(consumeFlag(260, true)) {
         --cursorIndex;
         if(cursorIndex < 0) {
            cursorIndex = 3;
         }

         drawBackground(backBuffer4Graphics);
         selectorImage = Image.createImage(imageData[cursorIndex], 0, imageData[cursorIndex].length);

      } else if(consumeFlag(1032, true)) {
         ++cursorIndex;
         if(cursorIndex == 4) {
            cursorIndex = 0;
         }

         drawBackground(backBuffer4Graphics);
         selectorImage = Image.createImage(imageData[cursorIndex], 0, imageData[cursorIndex].length);

      } else if(consumeFlag(393728, true)) {
         // Only a slot whose property is present and not "DEL" opens its link. Platform failures
         // are ignored.
         if(appProperties[cursorIndex] != null && !appProperties[cursorIndex].equals("DEL")) {
            try {
               ((MIDlet)GloftR6VS.instance).platformRequest(appProperties[cursorIndex]);
            } catch (Exception e) {
               ;
            }
         }

      } else if(consumeFlag(65536, true)) {
         playAudio(0);
         setState((byte)11);
      }
    }

	/**
	 * Draws a 176x220 gradient mirrored about row 110. Each row is painted at the top and again at
	 * 220 - row, so the halves meet in the middle. Colours are 8.8 fixed point, and 1792 is 7 <<
	 * 8.
	 */
	public static final void drawBackground(Graphics graphics) {
      int red = cursorIndex == 5?1792:0;
      int blue = cursorIndex == 5?0:1792;
      // The step spreads the change over 110 rows. For blue it is (64768 - 1792) / 110 = 572,
      // giving 250 at row 110. Only one channel changes: cursorIndex 5 ramps red, any other value
      // ramps blue.
      int redStep = (39168 - red) / 110;
      int blueStep = (64768 - blue) / 110;
      int row = 0;
      graphics.setClip(0, 0, 176, 220);

      for(int lastRow = 110; row <= lastRow; ++row) {
         graphics.setColor(red >> 8, 0, blue >> 8);
         graphics.fillRect(0, row, 176, 1);
         graphics.fillRect(0, 220 - row, 176, 1);
         if(cursorIndex == 5) {
            red += redStep;
         } else {
            blue += blueStep;
         }
      }

	}

	/**
	 * Resets the per-state counters. An offscreenWidth of 999 marks a text scroll that has not
	 * started yet. A frameTick of -1 makes the menu screens clear to black on their first frame.
	 */
	public static final void setState(byte state) {
      System.gc();
      inputLock = 0;
      animStep = 0;
      previousState = currentState;
      currentState = state;
      Hero.updatePending = false;
      offscreenWidth = 999;
      absStepX = 0;
      frameTick = -1;
      bossDefeated = false;
      paused = true;
      lineEnd = 0;
      effectChannel = 0;

   }

	/**
	 * Fills the rectangle with a gradient from fromColor to toColor. Direction 1 draws horizontal
	 * lines from top to bottom; any other value draws vertical lines from left to right. Height
	 * (direction 1) or width (otherwise) must be nonzero, because every channel step divides by
	 * it.
	 */
	private static void fillGradient(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor, int step, int direction) {
      if(bossDefeated == false || frameTick % 1 == 0) {
         // A step of zero or less would never advance the loop, so it is clamped to 1.
         if(step <= 0) {
            step = 1;
         }

         // colour channels are kept in 16.16 fixed point
         int red = fromColor & 16711680;
         int green = (fromColor & '\uff00') << 8;
         int blue = (fromColor & 255) << 16;
         int targetRed = toColor & 16711680;
         int targetGreen = (toColor & '\uff00') << 8;
         int targetBlue = (toColor & 255) << 16;
         int right = x + width;
         int bottom = y + height;
         int pos;
         if(direction == 1) {
            // When step > 1, skipped rows keep this flat fill of fromColor. The other direction
            // has no pre-fill, so skipped columns keep whatever was drawn there before.
            graphics.setColor(fromColor);
            graphics.fillRect(x, y, width, height);
            // For 0x000000 to 0xFF0000 over height 10, the red step is 0xFF0000 / 10 = 1671168,
            // about 25 levels per row after the shift by 16.
            int redStep = (targetRed - red) / height;
            int greenStep = (targetGreen - green) / height;
            int blueStep = (targetBlue - blue) / height;

            for(pos = y; pos < bottom; pos += step) {
               graphics.setColor(red >> 16, green >> 16, blue >> 16);
               graphics.drawLine(x, pos, right, pos);
               red += step * redStep;
               green += step * greenStep;
               blue += step * blueStep;
            }
         } else {
            int redStep = (targetRed - red) / width;
            int greenStep = (targetGreen - green) / width;
            // From here targetBlue holds the per-column blue step, not the target colour.
            targetBlue = (targetBlue - blue) / width;

            for(pos = x; pos < right; pos += step) {
               graphics.setColor(red >> 16, green >> 16, blue >> 16);
               graphics.drawLine(pos, y, pos, bottom);
               red += step * redStep;
               green += step * greenStep;
               blue += step * targetBlue;
            }
         }

      }
    }

	/**
	 * Scrolls text by speed on each call. The first call starts at height + speed * delay, e.g. 20
	 * + 2 * 10 = 40, so the first draw uses 38. The offset restarts whenever drawTextBox returns
	 * true. Speed 0 pins it at 0, and textId -1 draws nothing.
	 */
	private static void drawTimedFrame(Graphics graphics, int textId, int x, int y, int width, int height, int lineSpacing, int fontId, int speed, int delay, int anchor, int color) {
      if(textId != -1) {
         if(0 == speed) {
            offscreenWidth = 0;
         } else {
            if(offscreenWidth == 999) {
               offscreenWidth = height + speed * delay;
            }
            offscreenWidth -= speed;
         }

         if(drawTextBox(graphics, textId, offscreenWidth, x, y, width, height, lineSpacing, fontId, anchor, color, -1)) {
            offscreenWidth = height + speed * delay;
         }

      }
    }

	/**
	 * Starts the offset at 0 and adds increment each time drawSpriteFrame returns 1 or more. Speed
	 * 0 keeps it at 0.
	 */
	private static void drawCountedFrame(Graphics graphics, int textId, int x, int y, int width, int height, int lineSpacing, int fontId, int speed, int increment, int anchor, int color) {
      if(textId != -1) {
         if(0 == speed) {
            offscreenWidth = 0;
         } else if(offscreenWidth == 999) {
            offscreenWidth = 0;
         }

         if(drawSpriteFrame(graphics, textId, offscreenWidth, x, y, width, height, lineSpacing, fontId, anchor, color, 1) >= 1) {
            offscreenWidth += increment;
         }

      }
    }

	private static void drawStripes(Graphics graphics, int x, int y, int width, int height, int color, int style) {
		if(bossDefeated == false || frameTick % 2 == 0) {
         for(int lineY = y; lineY < y + height; lineY += 2) {
            graphics.setColor(color);
            graphics.drawLine(x, lineY, x + width, lineY);
         }

      }
    }

	public static final void drawSpriteAt(Graphics graphics, int x, int y, int spriteIndex, int frame, int flags, int mode) {
      // Index -1 is not allowed here, unlike drawEntity.
      Sprite sprite = layerSprites[spriteIndex];
      sprite.flags = flags;
      sprite.mode = mode;
      drawEntity(graphics, x, y, spriteIndex, frame, flags);
    }

	/**
	 * A spriteIndex of -1 selects defaultSprite. Every call advances that sprite's frameCount.
	 */
	public static final void drawEntity(Graphics graphics, int x, int y, int spriteIndex, int frame, int flags) {
		if(bossDefeated == false || frameTick % 2 == 0) {
         Sprite sprite;
         if(spriteIndex == -1) {
            sprite = defaultSprite;
         } else {
            sprite = layerSprites[spriteIndex];
         }

         sprite.flags = flags;
         // Frame 0 of set 17 clears the whole screen to black. It is drawn only while frameTick is
         // at most 1 and is skipped entirely after that.
         if(sprite.setId == 17 && frame == 0) {
            if(frameTick > 1) {
               return;
            }

            graphics.setClip(0, 0, 176, 220);
            // setColor ignores the top byte, so this is plain black.
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 176, 220);
         }

         sprite.placeAt(frame, ++sprite.frameCount, x, y);
         sprite.draw(graphics, true);
      }
    }

	/**
	 * The buffer is created once, at the first width and height passed in. Later calls reuse it
	 * even if they pass a different size. The translation centres the viewport inside it.
	 */
	public static final void renderScreen(Graphics graphics, int x, int y, int width, int height, boolean direct) {
      if(backBuffer5 == null) {
         backBuffer5 = Image.createImage(width, height);
         bufferGraphics = backBuffer5.getGraphics();
         bufferGraphics.translate(-(Viewport.left + (Viewport.width - width) / 2), -(Viewport.top + (Viewport.height - height) / 2));
      }

      if(elapsedTicks == 1 || elapsedTicks == -1) {
         gameState = 4;
      }

      // Until the next setState, drawEntity, drawStripes and fillGradient's caller paths then draw
      // only on even frameTick values.
      bossDefeated = true;
      updateGame();
      if(!direct) {
         render(bufferGraphics);
         // Anchor 20 is TOP | LEFT.
         graphics.drawImage(backBuffer5, x, y, 20);
      } else {
         render(graphics);
      }

    }

	public static final void drawMainMenu(Graphics graphics) {
		if(frameTick < 0) {
         ++frameTick;
         fillBlack(graphics, 0, 0, 176, 220);
      }

      drawSpriteAt(graphics, 43, 110, 1, 0, 0, 1);
      fillBlack(graphics, 65, 0, 111, 220);
      graphics.setClip(0, 0, 176, 220);
      graphics.setColor(1927317);
      graphics.drawLine(65, 0, 65, 220);
      drawFrameBars(graphics, 25, -1);
      drawEntity(graphics, 88, 216, 4, 0, 0);
      // Eight entries, nine in demo mode, and one fewer for each flag that is off, so 6 to 9 rows.
      int itemCount = demoMode?9:8;
      if(!flagAlpha) {
         --itemCount;
      }

      if(!flagBeta) {
         --itemCount;
      }

      // Centres the 16-pixel rows: 8 items give (220 - 128) >> 1 = 46.
      int top = 220 - itemCount * 16 >> 1;
      int iconY = top + 5;

      for(int item = 0; item < itemCount; ++item) {
         int textId;
         if(item == 0) {
            textId = flagAlpha?1028:1027;
         } else if(item == 1) {
            if(!flagAlpha) {
               textId = demoMode?1030:1032;
            } else {
               textId = 1029;
            }
         } else if(item == 2) {
            if(!flagAlpha) {
               textId = demoMode?1032:1033;
            } else {
               textId = demoMode?1030:(flagBeta?1031:1032);
            }
         } else {
            textId = (flagBeta?1031:(flagAlpha?1032:1033)) + (demoMode?0:1) + item - 3;
         }

         int fontId;
         boolean highlighted;
         if(menuCursor != item) {
            fontId = 16;
            highlighted = false;
            drawEntity(graphics, 65, item * 16 + iconY, 3, 1, 0);
         } else {
            fontId = 17;
            highlighted = true;
            graphics.setColor(2171169);
            graphics.setClip(0, 0, 176, 220);
            graphics.fillRect(66, item * 16 + top - 2, 111, 15);
            drawEntity(graphics, 65, item * 16 + iconY, 3, 0, 0);
         }

         // In demo mode, entry 1030 is always highlighted. When a saved record exists, a marker
         // blinks between x 35 and x 33.
         if(demoMode && textId == 1030) {
            highlighted = true;
            if(hasSavedRecord) {
               drawEntity(graphics, frameTick % 5 < 3?35:33, item * 16 + top + 2, 2, 0, 0);
            }
         }

         graphics.setClip(0, 0, 176, 220);
         drawText(graphics, textId, 78, item * 16 + top, 20, fontId, highlighted?1:0);
      }

    }

	public static final void drawOptionsMenu(Graphics graphics) {
		if(frameTick < 0) {
         ++frameTick;
         fillBlack(graphics, 0, 0, 176, 220);
      }

      drawSpriteAt(graphics, 43, 110, 1, 0, 0, 1);
      fillBlack(graphics, 65, 0, 111, 220);
      graphics.setClip(0, 0, 176, 220);
      graphics.setColor(1927317);
      graphics.drawLine(65, 0, 65, 220);
      drawEntity(graphics, 88, 216, 4, 0, 0);

      // One row per difficulty level, so 184 + difficulty must be a valid text id.
      for(int item = 0; item <= difficulty; ++item) {
         int textId = 184 + item;
         int fontId;
         boolean highlighted;
         if(menuCursor != item) {
            fontId = 16;
            highlighted = false;
            drawEntity(graphics, 65, item * 16 + 40, 3, 1, 0);
         } else {
            fontId = 17;
            highlighted = true;
            graphics.setColor(2171169);
            graphics.setClip(0, 0, 176, 220);
            graphics.fillRect(66, item * 16 + 35 - 2, 111, 15);
            drawEntity(graphics, 65, item * 16 + 40, 3, 0, 0);
         }

         graphics.setClip(0, 0, 176, 220);
         drawText(graphics, textId, 78, item * 16 + 35, 20, fontId, highlighted?1:0);
      }

      drawFrameBars(graphics, 25, 26);
    }

	public static final void drawTabs(Graphics graphics) {
      graphics.setClip(0, 0, 176, 220);

      for(int tab = 0; tab < 6; ++tab) {
         int textId = 16 + tab;
         // Without network, tab 4 shows text 22 instead of 20.
         if(!hasNetwork && tab == 4) {
            textId += 2;
         }

         int highlight;
         if(menuCursor != tab) {
            highlight = 0;
         } else {
            highlight = 1;
         }
         // Anchor 17 is TOP | HCENTER, so each label is centred on x 88.
         drawText(graphics, textId, 88, tab * 16 + 56, 17, 16, highlight);
      }

    }

	/**
	 * Reads one table: a short byte length, a short entry count, then the bytes. Each entry ends
	 * with a -1 byte, and entry i spans offsets[i] up to offsets[i + 1]. On any exception the
	 * fields keep their old values. For the secondary table that means null, since it is cleared
	 * first.
	 */
	public static final void loadTable(DataInputStream stream, boolean primary) {
      if(!primary) {
         extStringData = null;
         extStringOffsets = null;
      }

      try {
         short length = stream.readShort();
         short count = stream.readShort();
         byte[] bytes = new byte[length];
         // The extra slot gives the last entry an end offset, set to length below.
         short[] offsets = new short[count + 1];
         stream.readFully(bytes);
         short index = 0;
         short entry = 1;
         offsets[index] = 0;

         // every -1 byte ends an entry; the next one starts right after it
         for(index = 0; index < length - 1; ++index) {
            // The scan stops before the last byte, so a final terminator opens no entry past the
            // end. More than count - 1 inner terminators overrun offsets. Offsets are shorts, so a
            // table must stay under 32768 bytes.
            if(bytes[index] == -1) {
               offsets[entry] = (short)(index + 1);
               ++entry;
            }
         }

         offsets[count] = (short)length;
         if(!primary) {
            extStringData = bytes;
            extStringOffsets = offsets;
         } else {
            dataBytes = bytes;
            dataOffsets = offsets;
         }
      } catch (Exception e) {
         ;
      }
	}

	public static final void loadResources() {
      try {
         loadGameData();
         DataInputStream stream = new DataInputStream("/t".getClass().getResourceAsStream("/t"));
         // Both tables come from one stream, primary first, so the call order follows the file
         // layout.
         loadTable(stream, true);
         loadTable(stream, false);
         stream.close();
         String version;
         if((version = ((MIDlet)GloftR6VS.instance).getAppProperty("MIDlet-Version")) != null) {
            int pos = extStringOffsets[26];

            // put the digits of the MIDlet version into the version string
            while(extStringData[pos] != -1) {
               // The marker is the bytes 23, 49, 23. Digits go to pos, pos + 2 and pos + 4 as 26 +
               // digit, so "1.2.3" gives 27, 28 and 29. The version needs digits at characters 0,
               // 2 and 4. A shorter one throws into the outer catch and skips the rest of the
               // loading. If the entry's -1 arrives before any marker, the text is left unchanged.
               if(extStringData[pos] == 23 && extStringData[pos + 1] == 49 && extStringData[pos + 2] == 23) {
                  extStringData[pos] = (byte)(26 + (version.charAt(0) - 48));
                  extStringData[pos + 2] = (byte)(26 + (version.charAt(2) - 48));
                  extStringData[pos + 4] = (byte)(26 + (version.charAt(4) - 48));
                  break;
               }

               ++pos;
            }
         }

		 if(!particlesActive) {
            drawSnow((Graphics)null);
		 }
         Enemy.hitQueueA = new Sprite[10];
         Enemy.hitQueueB = new Sprite[10];
         loadAudio(-1);
         loadRecords();
         stream = new DataInputStream("/m".getClass().getResourceAsStream("/m"));
         // The file opens with two 64-bit masks, which are passed to the image and tile loaders
         // below.
         long imageMask = stream.readLong();
         long tileMask = stream.readLong();
         layerSprites = new Sprite[readNumber(stream, 1)];

         for(int index = 0; index < layerSprites.length; ++index) {
            int size = readNumber(stream, 3);
            layerSprites[index] = readSprite(index, stream, size);
         }

         stream.close();
         stream = new DataInputStream("/o".getClass().getResourceAsStream("/o"));
         tileImages = new Image[readNumber(stream, 1)];
         audioClips = new DataBank[tileImages.length];

         while(loadImageEntry(imageMask, stream, false)) {
            ;
         }

         // The five Sprite arrays are parallel, so each takes the length of imageIds.
         Sprite.imageIds = new int[readNumber(stream, 1)];
         Sprite.regionData = new byte[Sprite.imageIds.length][];
         Sprite.frameOffsets = new byte[Sprite.imageIds.length][];
         Sprite.frameIndices = new byte[Sprite.imageIds.length][];
         Sprite.frameStarts = new short[Sprite.imageIds.length][];
         Sprite.animOffsets = new short[Sprite.imageIds.length][];

         while(loadTileEntry(tileMask, stream, true)) {
            ;
         }

         stream.close();
         DataBank.setLevel(0, 90);
         DataBank.setLevel(0, aggressive?120:90);
         System.gc();


      } catch (Exception e) {
         // A failure is only printed, and whatever was already loaded stays in place.
         e.printStackTrace();
      }
	}

	public static final void drawResultPanel(Graphics graphics) {
      drawEntity(graphics, 88, 105, -1, 0, 0);
      drawEntity(graphics, 88, 105, -1, 1, 0);
      fillGradient(graphics, 0, 21, 83, 10, 6292822, 12846083, 1, 0);
      fillGradient(graphics, -3, 129, 181, 16, 12846083, 1639573, 1, 0);
      fillGradient(graphics, 0, 145, 176, 48, 1511244, 1639573, 1, 1);
      graphics.setColor(16724736);
      graphics.fillTriangle(132, 141, 128, 136, 136, 136);
      graphics.setColor(16777215);
      graphics.drawLine(0, 21, 83, 21);
      graphics.drawLine(0, 31, 83, 31);
      graphics.drawLine(-3, 129, 181, 129);
      graphics.drawLine(-3, 145, 181, 145);
      graphics.drawLine(97, 129, 97, 145);
      renderScreen(graphics, 83, 14, 90, 78, false);
      graphics.drawRect(83, 14, 90, 78);
      graphics.setColor(0);
      graphics.fillRect(0, 209, 176, 11);
      graphics.fillRect(0,0, 176, 10);
      GameScreen.setViewport(7, 0, 13, 219);
      GameScreen.renderWorld(graphics, true);
      drawText(graphics, hudValues[9], 6, 131, 20, 32, 0);
      drawText(graphics, hudValues[8], 3, 20, 20, 32, 0);
      drawText(graphics, 126, 113, 131, 17, 32, 0);
      drawText(graphics, 127, 155, 131, 17, 32, 0);
      int textId = hudValues[7];
      // A zero becomes -1, which drawCountedFrame treats as no text.
      if(textId == 0) {
         textId = -1;
      }

      drawCountedFrame(graphics, textId, 4, 148, 168, 43, 10, 20, 2, 20, 32, 0);
	}

	/**
	 * Recomputed from scratch, so lowering difficulty clears the flags again. Level 1 sets
	 * flagAlpha and inputMode 1, level 2 adds flagBeta, and levels above 5 set inputMode 2.
	 */
	public static final void updateUnlocks() {
      flagAlpha = false;
      flagBeta = false;
      inputMode = 0;
      if(difficulty > 0) {
         inputMode = 1;
         flagAlpha = true;
      }

      if(difficulty > 1) {
         flagBeta = true;
      }

      if(difficulty > 5) {
         inputMode = 2;
      }

	}

}
