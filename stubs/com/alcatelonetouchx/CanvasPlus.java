/*
 * Stand-in for the phone vendor's canvas, which no registry serves. It holds only what the game
 * uses beyond the MIDP Canvas: the font lookup.
 */
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public abstract class CanvasPlus extends Canvas {
   public static Font getFont(int face, int style, int size) {
      return Font.getFont(face, style, size);
   }
}
