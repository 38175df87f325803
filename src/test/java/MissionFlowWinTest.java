import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * C1-C4, F3: a fresh player loads mission 0, wins it by killing the marked target, reads the
 * report and tally and goes on to mission 1; later the last campaign mission leads to the ending.
 * The squad plays with the menu's no-damage code (4 6 3 6 6 3) so enemy fire cannot end a run.
 * The helpers here (keys and the mission map of make_data.py) serve the other MissionFlow tests.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionFlowWinTest {
   // Sprite indexes of a normal mission (make_data.py normal_mission).
   static final int SAVE = 10, DOOR = 12, TARGET = 21;

   @BeforeClass
   public static void boot() throws Exception {
      Host.startToMenu();
      Host.keys('4', '6', '3', '6', '6', '3');
   }

   static Object of(Object o, String name) throws Exception {
      for (Class c = o.getClass(); ; c = c.getSuperclass()) {
         try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
         } catch (NoSuchFieldException e) {
            if (c.getSuperclass() == null) {
               throw e;
            }
         }
      }
   }

   static int at(Object o, String name) throws Exception {
      return ((Number) of(o, name)).intValue();
   }

   static Object sprite(int i) throws Exception {
      return Array.get(Host.get("sprites"), i);
   }

   static int state() throws Exception {
      return Host.num("currentState");
   }

   /** Waits up to maxFrames for currentState to leave the given state. */
   static void leave(int s, int maxFrames) throws Exception {
      for (int i = 0; i < maxFrames && state() == s; ++i) {
         Host.frames(1);
      }
   }

   /** Moves the cursor of a menu to entry n and selects it. */
   static void choose(int n) throws Exception {
      for (int i = 0; i < 10 && Host.num("menuCursor") != n; ++i) {
         Host.press(Host.DOWN);
      }
      Host.press(Host.FIRE);
   }

   /** From the main menu: the mission list (second entry once a mission is won), row m, loading. */
   static void startMission(int m) throws Exception {
      choose(Host.flag("continueUnlocked") ? 1 : 0);
      Host.await("currentState", 18, 20);
      choose(m);
      Host.await("currentState", 24, 20);
      leave(24, 300);
   }

   /** Orders the squad to (x, y) and waits until the leader is near it, reading any message box
    * and giving the order again while the squad is busy. */
   static void walkTo(int x, int y) throws Exception {
      ControlSquadTest.cursorTo(x, y);
      Host.press(Host.FIRE);
      for (int i = 1; i < 60 && state() == 0; ++i) {
         Host.frames(3);
         if (Host.num("gameState") == 3 || i % 10 == 0) {
            Host.press(Host.FIRE, Host.num("gameState") == 3 ? 2 : 1);
         }
         Object l = Host.get("Hero.leader");
         if (Math.abs(at(l, "posX") - x) + Math.abs(at(l, "posY") - y) < 24) {
            return;
         }
      }
   }

   /** Opens the door between the two rooms of layer 0 (door menu: up = enter). */
   static void openDoor() throws Exception {
      ControlSquadTest.cursorTo(200, 128);
      Host.press(Host.FIRE);
      Host.await("gameState", 1, 100);
      Host.press(Host.UP);
      Host.frames(20);
   }

   /** Plays a normal mission from its start to the end panel: door, exit, marked target. */
   static void winByPlay() throws Exception {
      openDoor();
      walkTo(300, 128);
      walkTo(352, 128);
      // The exit switches to layer 1 (state 9) and places the squad there.
      for (int i = 0; i < 120 && (state() != 0 || at(Host.get("Hero.leader"), "posY") < 320); ++i) {
         Host.frames(1);
      }
      ControlSquadTest.cursorTo(200, 395);
      Host.press(Host.FIRE);
      Host.await("gameState", 5, 600);
   }

   /** Waits for the end panel's countdown, after which confirm is taken. */
   static void endPanel() throws Exception {
      for (int i = 0; i < 60 && Host.num("stageProgress") > 0; ++i) {
         Host.frames(1);
      }
   }

   // C1, C2: the mission list starts mission 0; loading runs up to 100 and shows the briefing.
   @Test
   public void a_loadAndBriefing() throws Exception {
      choose(0);
      Host.await("currentState", 18, 20);
      Host.press(Host.FIRE);
      int last = -1, steps = 0;
      for (int i = 0; i < 300 && state() == 24; ++i, Host.frames(1)) {
         int p = Host.num("loadPercent");
         assertTrue(p >= last || p == 0);
         steps += p > last ? 1 : 0;
         last = p;
      }
      assertTrue(steps > 10);
      assertEquals(25, state());
      assertEquals(0, Host.num("levelIndex"));
      Host.press(Host.FIRE);
      assertEquals(0, state());
      assertEquals(200, at(Host.get("Hero.leader"), "health"));
   }

   // C3, F3, F1: killing the marked target (it dies: state 17, then 18) wins: score kept, next
   // mission unlocked and saved; the end panel, the first-win notice, the report (28) and the
   // tally (26) lead to mission 1 (24).
   @Test
   public void b_winReportTallyNext() throws Exception {
      winByPlay();
      assertEquals(1, Host.num("missionStatus"));
      assertEquals(0, at(sprite(TARGET), "health"));
      assertTrue(at(sprite(TARGET), "dnaSequence") >= 17);
      int score = ((int[]) Host.get("hudValues"))[6];
      assertTrue(score > 0);
      assertEquals(score, ((int[]) Host.get("levelScores"))[0]);
      assertEquals(1, Host.num("maxUnlockedLevel"));
      RecordStore rs = RecordStore.openRecordStore("RECORD", false);
      byte[] rec = rs.getRecord(1);
      rs.closeRecordStore();
      assertEquals(1, rec[0]);
      assertEquals(score, (rec[1] << 24) | (rec[2] & 255) << 16 | (rec[3] & 255) << 8 | rec[4] & 255);
      endPanel();
      Host.press(Host.FIRE);
      assertEquals(11, ((int[]) Host.get("counters"))[15]);
      Host.press(Host.FIRE);
      assertEquals(28, state());
      assertEquals(1, Host.num("levelIndex"));
      Host.press(Host.FIRE);
      Host.await("currentState", 26, 5);
      Host.press(Host.FIRE);
      assertTrue(Host.num("frameTick") > 100);
      // C4: right soft offers the quit question; no returns to the tally.
      Host.press(Host.SOFT_RIGHT);
      assertEquals(31, state());
      Host.press(Host.SOFT_RIGHT);
      assertEquals(26, state());
      Host.press(Host.FIRE, 2);
      leave(3, 5);
      leave(1, 5);
      assertEquals(24, state());
      leave(24, 300);
      assertEquals(25, state());
      assertEquals(1, Host.num("levelIndex"));
   }

   // C3: winning the last campaign mission (9) leads through the tally to the ending (27), the
   // about screen (21) and the menu.
   @Test
   public void c_lastMissionEnding() throws Exception {
      Host.press(Host.FIRE);
      Host.press(Host.SOFT_LEFT);
      Host.press(Host.DOWN, 2);
      Host.press(Host.FIRE);
      Host.press(Host.FIRE);
      Host.await("currentState", 2, 20);
      Host.keys(Host.UP, Host.UP, Host.DOWN, Host.DOWN, Host.LEFT);
      startMission(9);
      Host.press(Host.FIRE);
      winByPlay();
      endPanel();
      Host.press(Host.FIRE);
      assertEquals(28, state());
      assertTrue(Host.flag("campaignComplete"));
      Host.press(Host.FIRE);
      Host.await("currentState", 26, 5);
      Host.press(Host.FIRE);
      Host.press(Host.FIRE);
      Host.await("currentState", 27, 5);
      Host.press(Host.FIRE);
      assertEquals(21, state());
      Host.press(Host.SOFT_RIGHT);
      assertEquals(2, state());
   }
}
