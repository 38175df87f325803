import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the mission flow rests on: score and rating, the squad lost. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionFlowRulesTest {
   @BeforeClass
   public static void boot() throws Exception {
      Host.startToMenu();
      MissionFlowWinTest.startMission(0);
      Host.press(Host.FIRE);
   }

   static int score(int difficulty, int seconds) throws Exception {
      int[] hud = (int[]) Host.get("hudValues");
      hud[1] = seconds;
      hud[2] = 4;
      hud[3] = 2;
      hud[4] = 1;
      Host.field("difficulty").set(null, new Byte((byte) difficulty));
      Host.call("updateScore", new Class[0], new Object[0]);
      return hud[6];
   }

   // Score: -seconds + kills x50 + x100 + (rescued + squad) x1000, halved on easy, doubled on
   // hard; the rating is 5 for a clean first run, one less after 200 s.
   @Test
   public void a_scoreAndRating() throws Exception {
      assertEquals(-30 + 200 + 200 + 4000, score(2, 30));
      assertEquals(5, Host.num("attempts"));
      assertEquals(-30 + 100 + 100 + 2000, score(4, 30));
      assertEquals(-250 + 400 + 400 + 8000, score(1, 250));
      assertEquals(4, Host.num("attempts"));
      score(2, 0);
   }

   // Losing the whole squad fails the mission with the report text 117.
   @Test
   public void d_squadLost() throws Exception {
      Object h = Host.get("Hero.leader");
      Method hit = h.getClass().getMethod("hit", new Class[] {h.getClass().getSuperclass(), int.class});
      while ((h = Host.get("Hero.leader")) != null && MissionFlowWinTest.at(h, "health") > 0) {
         hit.invoke(h, new Object[] {null, new Integer(255)});
         Host.frames(1);
      }
      Host.await("currentState", 29, 100);
      assertEquals(117, ((int[]) Host.get("hudValues"))[7]);
   }
}
