import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * D1-D5, D9-D12, D17 in the first room of mission 2 (make_data.py normal_mission), played with
 * the no-damage code. The helpers here serve the other Control tests.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ControlSquadTest {
   // Sprite indexes of mission 2.
   static final int RECRUIT = 5, BOMB2 = 25, HOSTAGE2 = 27, COVER = 33, UB = 34, SENTRY = 35;

   @BeforeClass
   public static void boot() throws Exception {
      mission(2);
   }

   /**
    * Boots with sound off (the emulator's players start slowly, which would make the frames
    * uneven), enters the no-damage code, unlocks all (for m > 0) and starts mission m.
    */
   static void mission(int m) throws Exception {
      Host.start();
      Host.await("currentState", 16, 400);
      Host.press(Host.SOFT_RIGHT);
      Host.await("currentState", 17, 100);
      Host.press(Host.FIRE);
      Host.await("currentState", 2, 100);
      keys('4', '6', '3', '6', '6', '3');
      if (m > 0) {
         keys(Host.UP, Host.UP, Host.DOWN, Host.DOWN, Host.LEFT);
      }
      choose(m > 0 ? 1 : 0);
      Host.await("currentState", 18, 20);
      choose(m);
      for (int i = 0; i < 300 && Host.num("currentState") != 25; ++i) {
         Host.frames(1);
      }
      Host.press(Host.FIRE);
      Host.await("currentState", 0, 10);
      clear();
   }

   static void keys(int... codes) {
      for (int c : codes) {
         Host.press(c);
      }
   }

   static void choose(int n) throws Exception {
      for (int i = 0; i < 12 && Host.num("menuCursor") != n; ++i) {
         Host.press(Host.DOWN);
      }
      Host.press(Host.FIRE);
   }

   /** Reads a path of fields and array indexes, e.g. "Hero.leader.posX" or "sprites.5.stage". */
   static Object get(String path) throws Exception {
      String[] p = path.split("\\.");
      int i = Character.isUpperCase(p[0].charAt(0)) ? 2 : 1;
      Object o = Host.get(i == 2 ? p[0] + "." + p[1] : p[0]);
      for (; i < p.length; ++i) {
         if (Character.isDigit(p[i].charAt(0))) {
            o = Array.get(o, Integer.parseInt(p[i]));
            continue;
         }
         Class c = o.getClass();
         while (!hasField(c, p[i])) {
            c = c.getSuperclass();
         }
         Field f = c.getDeclaredField(p[i]);
         f.setAccessible(true);
         o = f.get(o);
      }
      return o;
   }

   static boolean hasField(Class c, String name) {
      for (Field f : c.getDeclaredFields()) {
         if (f.getName().equals(name)) {
            return true;
         }
      }
      return false;
   }

   static int v(String path) throws Exception {
      Object o = get(path);
      return o instanceof Boolean ? ((Boolean) o ? 1 : 0) : ((Number) o).intValue();
   }

   /** Waits up to n frames for a value; returns it. */
   static int until(String path, int value, int n) throws Exception {
      for (int i = 0; i < n && v(path) != value; ++i) {
         Host.frames(1);
      }
      return v(path);
   }

   /** Closes radio and message boxes (gameState 2 and 3) with fire. */
   static void clear() throws Exception {
      for (int i = 0; i < 10 && (v("gameState") == 2 || v("gameState") == 3); ++i) {
         Host.press(Host.FIRE);
      }
   }

   /** Steps the cursor with the arrows until it is within 4 px of (x, y). */
   static void cursorTo(int x, int y) throws Exception {
      for (int i = 0; i < 150; ++i) {
         int dx = x - v("Hero.cursor.posX"), dy = y - v("Hero.cursor.posY");
         if (Math.abs(dx) <= 4 && Math.abs(dy) <= 4) {
            return;
         }
         tap(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Host.RIGHT : Host.LEFT) : (dy > 0 ? Host.DOWN : Host.UP));
      }
   }

   /** Steps the cursor toward sprite i (12 px above its foot) until the cursor targets it. */
   static void aim(int i) throws Exception {
      Object s = get("sprites." + i);
      for (int n = 0; n < 150 && get("Hero.target") != s; ++n) {
         int dx = v("sprites." + i + ".posX") - v("Hero.cursor.posX");
         int dy = v("sprites." + i + ".posY") - 12 - v("Hero.cursor.posY");
         tap(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Host.RIGHT : Host.LEFT) : (dy > 0 ? Host.DOWN : Host.UP));
      }
   }

   static void tap(int key) {
      Host.display.keyPressed(key);
      Host.frames(1);
      Host.display.keyReleased(key);
      Host.frames(1);
   }

   /** Orders the squad to (x, y) and waits until the leader stops. */
   static void walkTo(int x, int y) throws Exception {
      cursorTo(x, y);
      for (int tries = 0; tries < 3 && dist("Hero.leader", "Hero.cursor") > 12; ++tries) {
         Host.press(Host.FIRE);
         for (int i = 0; i < 60 && v("Hero.leader.moveState") == 1; ++i) {
            Host.frames(2);
         }
         clear();
      }
   }

   static String snap() throws Exception {
      return "leader " + v("Hero.leader.posX") + "," + v("Hero.leader.posY") + " m" + v("Hero.leader.moveState") + " f1 " + v("Hero.leader.next.posX") + "," + v("Hero.leader.next.posY") + " f2 " + v("Hero.leader.next.next.posX") + "," + v("Hero.leader.next.next.posY") + " cursor " + v("Hero.cursor.posX") + "," + v("Hero.cursor.posY") + " gs " + v("gameState") + " sf " + v("Hero.stateFlags") + " mi " + v("menuItems.0") + "/" + v("menuItems.1");
   }

   static int dist(String a, String b) throws Exception {
      return Math.abs(v(a + ".posX") - v(b + ".posX")) + Math.abs(v(a + ".posY") - v(b + ".posY"));
   }

   // D4: 0 toggles assault mode; fire on an enemy that has not seen the squad sends the leader
   // running to it, and on contact the strike kills it.
   @Test
   public void a_assault() throws Exception {
      Host.press('0');
      assertEquals(1, v("Hero.moveIndex"));
      aim(SENTRY);
      Host.press(Host.FIRE);
      assertEquals(1, v("Hero.holding"));
      assertEquals(SENTRY, v("Hero.grabbedTarget.spriteId"));
      until("sprites." + SENTRY + ".dnaSequence", 18, 100);
      assertTrue(v("sprites." + SENTRY + ".health") <= 0);
      assertTrue(snap(), dist("Hero.leader", "sprites." + SENTRY) < 24);
      Host.press('0');
      assertEquals(0, v("Hero.moveIndex"));
   }

   // D1: a held arrow moves the cursor faster each frame (5 px, then up to 20) and the camera
   // follows it.
   @Test
   public void b_cursorAndCamera() throws Exception {
      walkTo(60, 180);
      int x = v("Hero.cursor.posX"), cam = v("cameraX");
      Host.hold(Host.RIGHT, 2);
      int x2 = v("Hero.cursor.posX");
      Host.hold('6', 8);
      assertTrue(v("Hero.cursor.posX") - x2 > 5 * (x2 - x));
      assertTrue(v("cameraX") > cam);
   }

   // D2: fire on floor moves the leader there and the followers take their places around him;
   // the cursor over a wall, or over the hidden room behind the closed door, is the blocked one
   // and the order is refused with sound 45.
   @Test
   public void c_moveAndRefusal() throws Exception {
      walkTo(110, 180);
      assertTrue(snap(), dist("Hero.leader", "Hero.cursor") < 12);
      Host.frames(30);
      assertTrue(snap(), dist("Hero.leader", "Hero.leader.next") < 40);
      assertTrue(snap(), dist("Hero.leader", "Hero.leader.next.next") < 40);
      for (int x : new int[] {200, 240}) {
         cursorTo(x, 180);
         assertEquals(1, v("Hero.cursor.nextState"));
         Host.press(Host.FIRE);
         assertEquals(45, v("menuItems.0"));
         assertEquals(3, v("Hero.leader.moveState"));
         Host.frames(25);
      }
   }

   /** Orders the squad to (x, y) and waits for the given gameState. */
   static void walkInto(int x, int y, int state) throws Exception {
      cursorTo(x, y);
      Host.press(Host.FIRE);
      assertEquals(state, until("gameState", state, 100));
   }

   // D17: a zone's camera pan (gameState 4) is skipped with fire; a message zone opens a box
   // (gameState 3) that fire closes.
   @Test
   public void d_panAndMessage() throws Exception {
      walkInto(120, 228, 4);
      Host.press(Host.FIRE);
      assertEquals(0, v("gameState"));
      assertEquals(0, v("dragDeltaX"));
      walkInto(176, 176, 3);
      assertEquals(1043, v("counters.21"));
      Host.press(Host.FIRE);
      assertEquals(0, v("gameState"));
   }

   // D17: the cut-scene zone plays its script (gameState 4): holding fire after 12 ticks runs it
   // to its end at once, with the recruit moved to its last keyframe.
   @Test
   public void e_cutScene() throws Exception {
      walkInto(180, 228, 4);
      assertTrue(get("mapData") != null);
      Host.frames(14);
      Host.press(Host.FIRE);
      assertEquals(0, v("gameState"));
      assertEquals(140, v("sprites." + RECRUIT + ".posX"));
      assertTrue(v("idleTicks") < 40);
   }

   // D10, D17: fire on the stand-alone squad member: the leader holds on him and he joins
   // (health slot 3); his radio message (gameState 2) closes on fire.
   @Test
   public void f_recruit() throws Exception {
      aim(RECRUIT);
      assertEquals(8, v("Hero.cursor.nextState"));
      Host.press(Host.FIRE);
      assertEquals(4, until("Hero.followerCount", 4, 100));
      assertEquals(3, v("sprites." + RECRUIT + ".slot2"));
      assertEquals(2, v("gameState"));
      assertEquals(69, v("menuItems.1"));
      Host.press(Host.FIRE);
      assertEquals(0, v("gameState"));
   }

   // D11: walking onto an ammo crate adds two throws (radio 62); fire on the item takes it (the
   // squad goes into moveState 11, the item to anim 4) and the next order releases it.
   @Test
   public void g_crateAndItem() throws Exception {
      walkTo(100, 150);
      walkTo(60, 90);
      aim(6);
      Host.press(Host.FIRE);
      assertEquals(4, until("Hero.sideCounts.0", 4, 60));
      assertEquals(62, v("menuItems.1"));
      clear();
      aim(COVER);
      Host.press(Host.FIRE);
      assertEquals(4, until("sprites." + COVER + ".anim", 4, 80));
      assertEquals(11, v("Hero.leader.moveState"));
      assertEquals(11, v("Hero.leader.next.moveState"));
      cursorTo(100, 130);
      Host.press(Host.FIRE);
      assertEquals(0, until("sprites." + COVER + ".anim", 0, 20));
      assertEquals(1, v("Hero.leader.moveState"));
   }

   // D5: 9 throws a blast and 7 a flash grenade at the cursor, each from its own stock; with the
   // cursor on a wall the throw is refused (45), and an empty stock throws nothing.
   @Test
   public void h_grenades() throws Exception {
      walkTo(100, 140);
      cursorTo(100, 90);
      Host.press('9');
      assertEquals(3, v("Hero.sideCounts.0"));
      Host.press('7');
      assertEquals(1, v("Hero.sideCounts.1"));
      assertEquals(1, until("counters.2", 1, 60));
      cursorTo(8, 90);
      Host.frames(25);
      Host.press('9');
      assertEquals(3, v("Hero.sideCounts.0"));
      assertEquals(45, v("menuItems.0"));
      cursorTo(60, 90);
      Host.press('7');
      Host.press('7');
      assertEquals(0, v("Hero.sideCounts.1"));
   }

   // D12: entering the command zone sends the followers to its two command posts (message 162).
   @Test
   public void i_commandPosts() throws Exception {
      cursorTo(24, 120);
      Host.press(Host.FIRE);
      assertEquals(162, until("menuItems.0", 162, 80));
      Host.frames(40);
      assertTrue(snap(), dist("Hero.leader.next", "sprites.29") < 20);
      assertTrue(snap(), dist("Hero.leader.next.next", "sprites.30") < 20);
   }

   // D9: fire on the tied hostage: the leader holds 20 frames, the hostage is freed (stage 1)
   // and walks off along its path.
   @Test
   public void j_hostage() throws Exception {
      walkTo(80, 110);
      aim(HOSTAGE2);
      assertEquals(8, v("Hero.cursor.nextState"));
      Host.press(Host.FIRE);
      assertEquals(1, until("sprites." + HOSTAGE2 + ".stage", 1, 100));
      Host.frames(10);
      assertTrue(v("sprites." + HOSTAGE2 + ".posY") > 140);
   }
}
