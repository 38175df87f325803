import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet headless in MicroEmulator, as the README's start command does in a
 * window, and presses its keys as a player would. The game's classes live in the emulator's MIDlet
 * class loader, so their values are read by name.
 */
final class Host {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
   static final int POUND = 35, STAR = 42;

   static Class game;
   static DisplayAccess display;

   /** Starts the MIDlet; the emulator's headless screen paints on each repaint, which runs the game. */
   static void start() throws Exception {
      Headless.main(new String[] {"--propertiesjad", "GloftR6VS.jad", "GloftR6VS"});
      display = MIDletBridge.getMIDletAccess().getDisplayAccess();
      game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameScreen");
   }

   /** Starts the MIDlet and goes through the intro, sound question (on) and title to the menu. */
   static void startToMenu() throws Exception {
      start();
      await("currentState", 16, 400);
      press(FIRE);
      await("currentState", 17, 100);
      press(FIRE);
      await("currentState", 2, 100);
   }

   static Object get(String field) throws Exception {
      return field(field).get(null);
   }

   static int num(String field) throws Exception {
      return ((Number) get(field)).intValue();
   }

   static boolean flag(String field) throws Exception {
      return ((Boolean) get(field)).booleanValue();
   }

   static Field field(String field) throws Exception {
      String[] path = field.split("\\.");
      Class owner = path.length > 1 ? game.getClassLoader().loadClass(path[0]) : game;
      Field f = owner.getDeclaredField(path[path.length - 1]);
      f.setAccessible(true);
      return f;
   }

   static Object call(String method, Class[] types, Object[] args) throws Exception {
      Method m = game.getDeclaredMethod(method, types);
      m.setAccessible(true);
      return m.invoke(null, args);
   }

   /** Presses and releases a key, a frame apart, then lets two frames run. */
   static void press(int key) {
      display.keyPressed(key);
      frames(1);
      display.keyReleased(key);
      frames(2);
   }

   static void keys(int... codes) {
      for (int c : codes) {
         press(c);
      }
   }

   static void press(int key, int times) {
      for (int i = 0; i < times; ++i) {
         press(key);
      }
   }

   /** Holds a key down for the given number of frames. */
   static void hold(int key, int frameCount) {
      display.keyPressed(key);
      frames(frameCount);
      display.keyReleased(key);
      frames(1);
   }

   /** Lets n game frames run (each update advances frameCounter), a second at most for each. */
   static void frames(int n) {
      try {
         for (int i = 0; i < n; ++i) {
            int start = num("frameCounter");
            for (long end = System.currentTimeMillis() + 1000; num("frameCounter") == start
                  && System.currentTimeMillis() < end; ) {
               Thread.sleep(5);
            }
         }
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /** Waits up to the given number of frames for a numeric field to reach a value. */
   static void await(String field, int value, int maxFrames) throws Exception {
      for (int i = 0; i < maxFrames && num(field) != value; ++i) {
         frames(1);
      }
      if (num(field) != value) {
         throw new AssertionError(field + " is " + num(field) + ", not " + value);
      }
   }
}
