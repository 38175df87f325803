/*
 * Stand-in for the phone vendor's canvas, which no registry serves. It holds only what the game
 * uses: the font lookup and the vendor's key hooks, which it reaches from the MIDP key events.
 */
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public abstract class CanvasPlus extends Canvas {
   public static Font getFont(int face, int style, int size) {
      return Font.getFont(face, style, size);
   }

   protected void keyPressed(int keyCode) {
      keyPressee(keyCode);
   }

   protected void keyRepeated(int keyCode) {
      keyRepeatee(keyCode);
   }

   protected void keyReleased(int keyCode) {
      keyReleasee(keyCode);
   }

   public void keyPressee(int keyCode) {
   }

   public void keyRepeatee(int keyCode) {
   }

   public void keyReleasee(int keyCode) {
   }
}
