import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bank of small paletted images ("modules"): the fonts (/f), the logo (/g), the tile sets (.gli)
 * and the sprite image sets (format 1 entries of /i and /o). Each module is drawn on its own at a
 * point, with a MIDP transform, in the current palette. Big-endian layout, self-delimiting:
 * u16 module count M; M x (u8 width, u8 height); u8 palette count P; u8 colours per palette C;
 * P x C x s32 ARGB (alpha 0 is transparent); then per module width * height u8 colour indexes,
 * row by row.
 */
public class DataBank {
   // Bumped by release(group): a bank of that group drops its cached images at its next draw.
   private static int[] epochs = new int[3];

   // Width and height of each module, 2 bytes per module.
   public byte[] regionData;
   public int glyphCount;
   private int[][] colours;
   private byte[][] pixels;
   // One image per palette and module, built on first draw.
   private Image[] images;
   private int palette;
   private int group;
   private int epoch;

   // Reads exactly one bank from the stream and leaves the stream open. The fields are set only
   // once the whole bank is read, so a failed load leaves the bank empty.
   public void load(DataInputStream in) throws IOException {
      int count = in.readUnsignedShort();
      byte[] sizes = new byte[count << 1];
      in.readFully(sizes);
      int[][] table = new int[in.readUnsignedByte()][in.readUnsignedByte()];
      for (int p = 0; p < table.length; ++p) {
         for (int c = 0; c < table[p].length; ++c) {
            table[p][c] = in.readInt();
         }
      }
      byte[][] data = new byte[count][];
      for (int m = 0; m < count; ++m) {
         data[m] = new byte[(sizes[m << 1] & 0xff) * (sizes[(m << 1) + 1] & 0xff)];
         in.readFully(data[m]);
      }
      regionData = sizes;
      colours = table;
      pixels = data;
      images = new Image[table.length * count];
      glyphCount = count;
   }

   // Loads the bank from a resource. Its caller, GameScreen.initTrack, declares no exceptions.
   public void load(String resource) {
      try {
         DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resource));
         load(in);
         in.close();
      } catch (IOException e) {
      }
   }

   // Puts the bank in a cache group: 0 sprite sets, 1 tiles, 2 fonts. Images are built lazily.
   public void prepare(int group) {
      this.group = group;
   }

   public void setPalette(int p) {
      palette = p;
   }

   public int glyphWidth(int module, int unused) {
      return regionData[module << 1] & 0xff;
   }

   // Draws the module with its top-left at (x, y); transform is a Sprite.TRANS_* value.
   public void draw(Graphics g, int module, int x, int y, int transform) {
      int w = regionData[module << 1] & 0xff;
      int h = regionData[(module << 1) + 1] & 0xff;
      if (epoch != epochs[group]) {
         epoch = epochs[group];
         images = new Image[images.length];
      }
      int index = palette * glyphCount + module;
      if (images[index] == null) {
         int[] argb = new int[w * h];
         for (int i = 0; i < argb.length; ++i) {
            argb[i] = colours[palette][pixels[module][i] & 0xff];
         }
         images[index] = Image.createRGBImage(argb, w, h, true);
      }
      g.drawRegion(images[index], 0, 0, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
   }

   // Called after a group's banks are loaded with a cache budget in percent. Images are built on
   // first draw and kept by their bank, so there is nothing to reserve.
   public static void setLevel(int group, int value) {
   }

   // Called when the game drops a group's banks, before System.gc(): banks of the group still in
   // use let go of their images and build them again when drawn.
   public static void release(int group) {
      ++epochs[group];
   }
}
