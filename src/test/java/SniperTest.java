import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * E1-E3 in sniper mission 1: the team wave brings the teammate onto the rope, the scope covers
 * him, hostile h0 on his route strikes him unless shot, w0 times out into the timed wave w1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SniperTest {
   static final int T0 = 2, H0 = 3, H1 = 4, CIV0 = 5, H4 = 9, H5 = 10;

   @BeforeClass
   public static void boot() throws Exception {
      Host.startToMenu();
      Host.keys(Host.UP, Host.UP, Host.DOWN, Host.DOWN, Host.LEFT); // unlock cheat
      while (Host.num("menuCursor") != 1) {                    // mission select
         Host.press(Host.DOWN);
      }
      Host.press(Host.FIRE);
      Host.await("currentState", 18, 50);
      Host.press(Host.DOWN);
      Host.press(Host.FIRE);
      Host.await("currentState", 25, 400);
      Host.press(Host.FIRE);
      Host.await("currentState", 0, 50);
      assertTrue(Host.flag("sniperMode"));
   }

   static Object sprite(int i) throws Exception {
      return ((Object[]) Host.get("sprites"))[i];
   }

   static int at(Object s, String field) throws Exception {
      return ((Number) Host.field("Sprite." + field).get(s)).intValue();
   }

   static int cx() throws Exception {
      return at(Host.get("Hero.cursor"), "posX");
   }

   static int cy() throws Exception {
      return at(Host.get("Hero.cursor"), "posY");
   }

   /** From the failure: the mission report, then yes to "retry?". */
   static void retry() throws Exception {
      Host.await("currentState", 29, 100);
      Host.press(Host.FIRE);
      Host.await("currentState", 33, 20);
      Host.press(Host.FIRE);
      Host.await("currentState", 0, 100);
   }

   static void untilPlay() throws Exception {
      for (int i = 0; i < 100 && Host.flag("viewHeld"); ++i) {
         Host.frames(1);
      }
   }

   /** Moves the scope onto (x, y) as a player watching it: long holds while far, then steady aim and taps. */
   static void aim(int x, int y) throws Exception {
      for (int i = 0; i < 40; i++) {
         int dx = x - cx(), dy = y - cy(), d = Math.max(Math.abs(dx), Math.abs(dy));
         if (d <= 3) {
            return;
         }
         if (d <= 24 && Host.num("steadyAim") <= 0) {
            Host.press('0');
         }
         int h = dx > 3 ? 1 : dx < -3 ? -1 : 0, v = dy > 3 ? 1 : dy < -3 ? -1 : 0;
         int key = v == 0 ? (h > 0 ? Host.RIGHT : Host.LEFT) : h == 0 ? (v > 0 ? Host.DOWN : Host.UP)
               : v < 0 ? (h < 0 ? '1' : '3') : (h < 0 ? '7' : '9');
         if (d > 24) {
            Host.hold(key, Math.min(5, d / 16));
         } else {
            Host.press(key);
         }
      }
   }

   // E2: nobody covers the teammate: h0 strikes him on the rope, he falls, the view jumps to him
   // and the mission fails; the retry restores the mission start. While w0 holds the view, its
   // message (params[13], text 0) is up.
   @Test
   public void a_fallenTeammateFailsAndViewJumps() throws Exception {
      assertTrue(Host.flag("viewHeld"));
      assertEquals(0, Host.num("waveTextId"));
      Object t0 = sprite(T0);
      int startY = at(t0, "posY");
      for (int i = 0; i < 400 && Host.num("gameState") != 5; ++i) {
         Host.frames(1);
      }
      assertTrue(at(t0, "posY") > startY);
      assertEquals(0, at(t0, "health"));
      assertEquals(2, ((int[]) Host.get("counters"))[15]);
      assertTrue(Host.flag("viewHeld"));
      assertEquals(at(t0, "posX"), cx());
      assertEquals(at(t0, "posY"), cy());
      retry();
      assertEquals(200, at(sprite(T0), "health"));
      assertTrue(Host.get("currentObjective") != null);                  // the objective the retry resumes
   }

   // E1: arrows and 1/3/7/9 move the scope, 0 steadies it, fire/5 shoots: a hostile falls, a
   // civilian hit counts against the player. Held down, the scope stops at the foot of its reach,
   // y 736 (184 in the quarter units of its bounds).
   @Test
   public void b_scopeAimsSteadiesAndShoots() throws Exception {
      untilPlay();
      int x = cx(), y = cy();
      holdFrames(Host.LEFT, 3);
      assertTrue(cx() < x - 10);
      x = cx();
      holdFrames('9', 3);
      assertTrue(cx() > x + 10 && cy() > y + 10);
      holdFrames(Host.DOWN, 40);
      assertEquals(736, cy());
      aim(300, 670);
      assertTrue(Host.num("steadyAim") > 0);
      Host.press(Host.FIRE);
      Object h0 = sprite(H0);
      assertEquals(0, at(h0, "health"));
      waitFrames(10);
      assertEquals(0, at(h0, "flags") & 8);
      assertEquals(1, ((int[]) Host.get("hudValues"))[3]);
      aim(360, 470);
      Host.press('5');
      assertEquals(0, at(sprite(CIV0), "health"));
      assertEquals(1, Host.num("civilianHits"));
      waitFrames(10);
      assertEquals(2, Host.num("gameState"));                  // radio message 75, no failure
      Host.press(Host.FIRE);
      assertEquals(0, Host.num("gameState"));
   }

   // E3: the team wave w0 times out into the timed wave w1, whose pair stands for w1's periods (one
   // per 15 frames) and then falls; the wave's message is then down.
   @Test
   public void c_timedWaveFollowsTheTeamWave() throws Exception {
      Object h4 = sprite(H4);
      for (int i = 0; i < 400 && (at(h4, "flags") & 8) == 0; ++i) {
         Host.frames(1);
      }
      assertEquals(8, at(h4, "flags") & 8);
      assertEquals(8, at(sprite(H5), "flags") & 8);
      int frame = Host.num("frameCounter");
      for (int i = 0; i < 400 && at(h4, "health") > 0; ++i) {
         Host.frames(1);
      }
      assertEquals(0, at(sprite(H5), "health"));
      // params[4] is 12; the first 4 periods (the focus on the spawner) are skipped
      assertEquals(8, (Host.num("frameCounter") - frame + 14) / 15, 1);
      assertEquals(-1, Host.num("waveTextId"));
   }

   // Hit test in the scope: a shot just above a hostile (within 85 of its foot) misses but alerts
   // it (state 7).
   @Test
   public void d_nearMissAlertsTheHostile() throws Exception {
      Object h1 = sprite(H1);
      aim(380, 350);
      Host.press(Host.FIRE);
      assertEquals(100, at(h1, "health"));
      assertEquals(7, at(h1, "nextState"));
      assertTrue(Host.field("Sprite.engaged").getBoolean(h1));
   }

   /** Holds a key for n game frames (the emulator's pace varies with the host's load). */
   static void holdFrames(int key, int n) throws Exception {
      Host.display.keyPressed(key);
      waitFrames(n);
      Host.display.keyReleased(key);
      waitFrames(1);
   }

   static void waitFrames(int n) throws Exception {
      for (int end = Host.num("frameCounter") + n; Host.num("frameCounter") < end; ) {
         Thread.sleep(5);
      }
   }

   // Aim trail: a shot kicks the scope 24 up and back; a held key speeds up to 20 a frame, 0
   // damps it; while the teammate is on the rope the scope stays within 64 of him.
   @Test
   public void e_scopeTrail() throws Exception {
      waitFrames(20);
      int y = cy(), top = y;
      Host.press(Host.FIRE);
      for (int end = Host.num("frameCounter") + 6; Host.num("frameCounter") < end; Thread.sleep(5)) {
         top = Math.min(top, cy());
      }
      assertEquals(y - 24, top, 2);
      assertTrue(cy() >= top + 20);
      holdFrames(Host.LEFT, 40);
      assertEquals(at(sprite(T0), "posX") - 64, cx(), 3);
      if (Host.num("steadyAim") > 0) {
         Host.press('0');
      }
      int x = cx();
      holdFrames(Host.RIGHT, 6);
      int fast = cx() - x;
      Host.press('0');
      x = cx();
      holdFrames(Host.RIGHT, 6);
      assertTrue(fast >= 70 && cx() - x <= 45);
   }

   // The civilian limit (the chain's params[5], 2 here): the second civilian hit fails the mission.
   @Test
   public void f_secondCivilianHitFails() throws Exception {
      aim(300, 510);
      Host.press(Host.FIRE);
      for (int i = 0; i < 100 && Host.num("gameState") != 5; ++i) {
         Host.frames(1);
      }
      assertEquals(2, Host.num("civilianHits"));
      assertEquals(2, ((int[]) Host.get("counters"))[15]);
      assertEquals(1, ((int[]) Host.get("counters"))[18]);
   }

   // E2 won without following: after the retry, h0 is shot and the scope stays where h0 stood;
   // the end zone, seen from there, takes the teammate as he passes below the scope's reach.
   @Test
   public void g_coveredTeammateWinsUnfollowed() throws Exception {
      retry();
      untilPlay();
      aim(300, 670);
      Host.press(Host.FIRE);
      Host.await("gameState", 5, 400);
      assertEquals(1, ((int[]) Host.get("counters"))[15]);
      assertEquals(200, at(sprite(T0), "health"));
      assertTrue(at(sprite(T0), "posY") >= 745 && cy() < 716);
   }
}
