import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A8 and the random waves of E3: the bonus mission (10) from the main menu once unlocked, its
 * waves drawn at random and rewound, its end panel and the best scores after it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SniperBonusTest {
   static final int W1 = 8, H4 = 9, W2 = 11, H6 = 12;

   @BeforeClass
   public static void boot() throws Exception {
      Host.startToMenu();
      Host.keys(Host.UP, Host.UP, Host.DOWN, Host.DOWN, Host.LEFT); // unlocks as two wins do
      startBonus();
   }

   static void startBonus() throws Exception {
      int bonus = Host.flag("demoMode") ? 3 : 2;                        // after continue, select (, links)
      while (Host.num("menuCursor") != bonus) {
         Host.press(Host.DOWN);
      }
      Host.press(Host.FIRE);
      Host.await("currentState", 25, 400);
      Host.press(Host.FIRE);
      Host.await("currentState", 0, 50);
   }

   static int stage(Object s) throws Exception {
      return SniperTest.at(s, "stage");
   }

   /** Walks every cell's list (checking each back link and that no sprite comes twice); true if s is in one. */
   static boolean inCells(Object s) throws Exception {
      Field next = Host.field("Sprite.nextInCell"), prev = Host.field("Sprite.prevInCell");
      Set seen = Collections.newSetFromMap(new IdentityHashMap());
      for (Object[] row : (Object[][]) Host.get("spriteGrid")) {
         for (Object head : row) {
            for (Object p = null, c = head; c != null; p = c, c = next.get(c)) {
               assertTrue(seen.add(c));
               assertTrue(prev.get(c) == p);
            }
         }
      }
      return seen.contains(s);
   }

   // E3: the random-wave starter (kind 84) draws its waves (w1, w2) at random and starts the
   // clock; in the bonus mission a wave that times out is rewound (its hostiles stand again, out of
   // the map's cells, whose lists stay whole) to be drawn anew.
   @Test
   public void a_randomWavesRewind() throws Exception {
      assertEquals(10, Host.num("levelIndex"));
      assertTrue(Host.flag("bonusMission") && Host.flag("sniperMode"));
      SniperTest.untilPlay();
      assertTrue(Host.flag("countdownActive"));
      int clock = Host.num("countdownElapsed");
      SniperTest.aim(300, 670);                                    // h0 stands on the rope's way
      Host.press(Host.FIRE);
      assertEquals(-1, Host.num("bonusScore"));                 // a hostile down costs the penalty
      Object w1 = SniperTest.sprite(W1), w2 = SniperTest.sprite(W2);
      SniperTest.waitFrames(40);
      Object wave = stage(w1) == 1 ? w1 : w2;
      assertEquals(1, stage(wave));
      Object member = SniperTest.sprite(wave == w1 ? H4 : H6);
      assertEquals(8, SniperTest.at(member, "flags") & 8);
      assertTrue(inCells(member));
      for (int end = Host.num("frameCounter") + 200; stage(wave) == 1 && Host.num("frameCounter") < end; ) {
         Thread.sleep(2);
      }
      assertEquals(0, stage(wave));
      assertEquals(100, SniperTest.at(member, "health"));
      assertFalse(inCells(member));
      assertEquals(1, ((int[]) Host.get("hudValues"))[3]);
      assertTrue(Host.num("countdownElapsed") > clock);
   }

   // A8: the scope stays where h0 stood; the clock reaches the time limit (u0's params[9], 40)
   // before the team wave comes again, which ends the bonus: the end panel shows the score and the
   // hostiles down, the first confirm clears the bonus flag, the second shows the best scores.
   @Test
   public void b_timeUpEndsInBestScores() throws Exception {
      Host.await("gameState", 5, 400);
      assertEquals(40, Host.num("countdownElapsed"));
      assertEquals(1, ((int[]) Host.get("counters"))[15]);
      for (int i = 0; i < 100 && Host.num("stageProgress") > 0; ++i) {
         Host.frames(1);
      }
      assertEquals(-1, ((int[]) Host.get("hudValues"))[4]);      // score line: bonusScore
      assertEquals(1, ((int[]) Host.get("hudValues"))[3]);       // hostiles-down line
      Host.press(Host.FIRE);
      assertTrue(!Host.flag("bonusMission"));
      assertEquals(5, Host.num("gameState"));
      Host.press(Host.FIRE);
      Host.await("currentState", 19, 50);
   }

   // A8 again from the menu: the scope covers the teammate and, once he is past the map's foot,
   // goes down to him; the end zone, reaching below the map, ends the bonus before time up.
   @Test
   public void c_followedTeammateEndsIt() throws Exception {
      Host.press(Host.SOFT_RIGHT);
      Host.await("currentState", 2, 200);
      startBonus();
      SniperTest.untilPlay();
      SniperTest.aim(300, 670);
      Host.press(Host.FIRE);
      for (int i = 0; i < 400 && SniperTest.at(SniperTest.sprite(SniperTest.T0), "posY") < 880; ++i) {
         Host.frames(1);
      }
      for (int i = 0; i < 30 && SniperTest.cy() < 725; ++i) {
         SniperTest.holdFrames(Host.DOWN, 4);
      }
      Host.await("gameState", 5, 300);
      assertEquals(1, ((int[]) Host.get("counters"))[15]);
      assertTrue(Host.num("countdownElapsed") < 40);
   }
}
