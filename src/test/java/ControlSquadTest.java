import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * D1-D5, D8-D12, D17, D18 in the first room of mission 2 (make_data.py normal_mission), played
 * with the no-damage code. The helpers here serve the other Control tests.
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
      Host.keys('4', '6', '3', '6', '6', '3');
      if (m > 0) {
         Host.keys(Host.UP, Host.UP, Host.DOWN, Host.DOWN, Host.LEFT);
      }
      MissionFlowWinTest.startMission(m);
      Host.press(Host.FIRE);
      Host.await("currentState", 0, 10);
      clear();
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
         for (Class c = o.getClass(); ; c = c.getSuperclass()) {
            try {
               Field f = c.getDeclaredField(p[i]);
               f.setAccessible(true);
               o = f.get(o);
               break;
            } catch (NoSuchFieldException e) {
            }
         }
      }
      return o;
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
      for (int i = 0; i < 200 && step(x, y); ++i) {
      }
   }

   /** Steps the cursor toward sprite i (12 px above the foot of a figure) until it targets it. */
   static void aim(int i) throws Exception {
      int k = v("sprites." + i + ".kind"), up = k == 0 || k == 2 || k == 58 ? 12 : 0;
      for (int n = 0; n < 150 && get("Hero.target") != get("sprites." + i); ++n) {
         step(v("sprites." + i + ".posX"), v("sprites." + i + ".posY") - up);
      }
   }

   /** One arrow press toward (x, y); false when the cursor is already within 4 px. */
   static boolean step(int x, int y) throws Exception {
      int dx = x - v("Hero.cursor.posX"), dy = y - v("Hero.cursor.posY");
      if (Math.abs(dx) <= 4 && Math.abs(dy) <= 4) {
         return false;
      }
      tap(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Host.RIGHT : Host.LEFT) : (dy > 0 ? Host.DOWN : Host.UP));
      return true;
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

   static int dist(String a, String b) throws Exception {
      return Math.abs(v(a + ".posX") - v(b + ".posX")) + Math.abs(v(a + ".posY") - v(b + ".posY"));
   }

   // D4: 0 toggles assault mode; fire on an enemy that has not seen the squad sends the leader
   // running to it, and on contact the strike kills it.
   @Test
   public void a_assault() throws Exception {
      Host.press('0');
      assertEquals(1, v("Hero.controlMode"));
      aim(SENTRY);
      Host.press(Host.FIRE);
      assertEquals(1, v("Hero.holding"));
      assertEquals(SENTRY, v("Hero.grabbedTarget.spriteId"));
      until("sprites." + SENTRY + ".dnaSequence", 18, 100);
      assertTrue(v("sprites." + SENTRY + ".health") <= 0);
      assertTrue(dist("Hero.leader", "sprites." + SENTRY) < 24);
      Host.press('0');
      assertEquals(0, v("Hero.controlMode"));
   }

   // D1: while an arrow is held the cursor speeds up (its step accumulator rises to 15, so 5 +
   // 15 px a frame) and the camera follows; the speed drops at once on release.
   @Test
   public void b_cursorAndCamera() throws Exception {
      walkTo(60, 180);
      int x = v("Hero.cursor.posX"), cam = v("cameraX");
      Host.display.keyPressed(Host.RIGHT);
      Host.frames(6);
      assertEquals(15, v("Hero.cursorSpeedX"));
      Host.display.keyReleased(Host.RIGHT);
      Host.frames(3);
      assertEquals(0, v("Hero.cursorSpeedX"));
      assertTrue(v("Hero.cursor.posX") - x > 60);
      assertTrue(v("cameraX") > cam);
   }

   // D2: fire on floor moves the leader there and the followers take their places around him;
   // the cursor over a wall, or over the hidden room behind the closed door, is the blocked one
   // and the order is refused with sound 45.
   @Test
   public void c_moveAndRefusal() throws Exception {
      walkTo(110, 180);
      assertTrue(dist("Hero.leader", "Hero.cursor") < 12);
      Host.frames(30);
      assertTrue(dist("Hero.leader", "Hero.leader.next") < 40);
      assertTrue(dist("Hero.leader", "Hero.leader.next.next") < 40);
      for (int x : new int[] {200, 240}) {
         cursorTo(x, 180);
         assertEquals(1, v("Hero.cursor.nextState"));
         Host.press(Host.FIRE);
         assertEquals(45, v("messageIds.0"));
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
      assertEquals(0, v("cameraPathLength"));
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
      assertTrue(get("cutscenePaths") != null);
      Host.frames(14);
      Host.press(Host.FIRE);
      assertEquals(0, v("gameState"));
      assertEquals(140, v("sprites." + RECRUIT + ".posX"));
      assertTrue(v("cutsceneTick") < 40);
   }

   // D10, D17: fire on the stand-alone squad member: the leader holds on him and he joins
   // (health slot 3); his radio message (gameState 2) closes on fire.
   @Test
   public void f_recruit() throws Exception {
      aim(RECRUIT);
      assertEquals(8, v("Hero.cursor.nextState"));
      Host.press(Host.FIRE);
      assertEquals(4, until("Hero.partySize", 4, 100));
      assertEquals(3, v("sprites." + RECRUIT + ".partySlot"));
      assertEquals(2, v("gameState"));
      assertEquals(69, v("messageIds.1"));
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
      assertEquals(4, until("Hero.grenadeCounts.0", 4, 60));
      assertEquals(62, v("messageIds.1"));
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
      int blast = v("Hero.grenadeCounts.0"), flash = v("Hero.grenadeCounts.1");
      Host.press('9');
      assertEquals(blast - 1, v("Hero.grenadeCounts.0"));
      Host.press('7');
      assertEquals(flash - 1, v("Hero.grenadeCounts.1"));
      cursorTo(8, 90);
      Host.frames(25);
      Host.press('9');
      assertEquals(blast - 1, v("Hero.grenadeCounts.0"));
      assertEquals(45, v("messageIds.0"));
      cursorTo(60, 90);
      for (int i = 0; i < flash; ++i) {
         Host.press('7');
      }
      assertEquals(0, v("Hero.grenadeCounts.1"));
   }

   // D12: entering the command zone sends the followers to its two command posts (message 162).
   @Test
   public void i_commandPosts() throws Exception {
      cursorTo(24, 120);
      Host.press(Host.FIRE);
      assertEquals(162, until("messageIds.0", 162, 80));
      Host.frames(40);
      assertTrue(dist("Hero.leader.next", "sprites.29") < 20);
      assertTrue(dist("Hero.leader.next.next", "sprites.30") < 20);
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

   // D8: the zone arms the bomb (signal 9); its count (health) runs down on screen
   // (counters[20]) and at 0 it explodes: the mission fails. Retry puts it back unarmed.
   @Test
   public void k_armedBombExplodes() throws Exception {
      walkTo(120, 130);
      walkTo(168, 76);
      assertTrue((v("sprites." + BOMB2 + ".flags") & 262144) != 0);
      int count = v("sprites." + BOMB2 + ".health");
      Host.frames(5);
      assertTrue(v("counters.20") < count);
      assertEquals(5, until("gameState", 5, 150));
      assertEquals(-1, v("sprites." + BOMB2 + ".stage"));
      assertEquals(-1, v("missionStatus"));
      until("stageProgress", 0, 60);
      Host.press(Host.FIRE);
      Host.await("currentState", 29, 60);
      Host.press(Host.FIRE);
      Host.press(Host.FIRE);
      Host.await("currentState", 0, 20);
      clear();
      assertEquals(0, v("sprites." + BOMB2 + ".stage"));
      assertEquals(0, v("sprites." + BOMB2 + ".flags") & 262144);
      assertEquals(UB, v("currentObjective.spriteId"));
   }

   // D8: fire on the bomb: the leader walks up (arming it on the way) and holds 40 frames; the
   // bomb is defused before its count runs out, radio 61 tells that another bomb is left, and the
   // objective chain moves on to the unit with the clock.
   @Test
   public void l_defuse() throws Exception {
      walkTo(150, 110);
      aim(BOMB2);
      assertEquals(7, v("Hero.cursor.nextState"));
      Host.press(Host.FIRE);
      assertEquals(1, until("sprites." + BOMB2 + ".stage", 1, 150));
      assertTrue(v("sprites." + BOMB2 + ".health") > 0);
      assertEquals(61, v("messageIds.1"));
      clear();
      assertEquals(1, until("currentObjective.spriteId", 1, 100));
      assertEquals(1, v("countdownActive"));
      assertEquals(20, v("timeLimit"));
   }

   // D18: the status bar clock gains a second every 10 frames and the mission count (timeLimit
   // less the seconds since it started) runs down; at 0 the mission fails.
   @Test
   public void m_clock() throws Exception {
      clear();
      int s = v("clockSeconds") + 60 * v("clockMinutes"), left = v("timeLimit") - v("countdownElapsed");
      Host.frames(40);
      assertTrue(v("clockSeconds") + 60 * v("clockMinutes") - s >= 2);
      assertTrue(v("timeLimit") - v("countdownElapsed") < left);
      assertEquals(5, until("gameState", 5, 400));
      assertEquals(-1, v("missionStatus"));
      assertEquals(0, v("timeLimit") - v("countdownElapsed"));
   }
}
