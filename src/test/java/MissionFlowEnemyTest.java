import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** F1: the enemies of mission 0 patrol, follow their route, are alerted, chase and fire. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionFlowEnemyTest {
   static final int PATROL = 15, WALKER = 16;

   @BeforeClass
   public static void boot() throws Exception {
      Host.startToMenu();
      MissionFlowWinTest.startMission(0);
      Host.press(Host.FIRE);
   }

   static int at(int sprite, String field) throws Exception {
      return MissionFlowWinTest.at(MissionFlowWinTest.sprite(sprite), field);
   }

   // F1 idle: the patrol walks its legs and the walker its scripted route, both unalerted.
   @Test
   public void a_patrolAndRoute() throws Exception {
      int px = at(PATROL, "posX"), wx = at(WALKER, "posX"), wy = at(WALKER, "posY");
      Host.frames(40);
      assertEquals(0, at(PATROL, "dnaSequence"));
      assertEquals(0, at(WALKER, "dnaSequence"));
      assertTrue(at(PATROL, "posX") != px);
      assertTrue(at(WALKER, "posX") > wx && at(WALKER, "posY") > wy);
   }

   // F1 alert: seeing the squad in the open door an enemy waits 3 x difficulty ticks, then chases
   // and fires at the squad.
   @Test
   public void b_alertChaseFire() throws Exception {
      MissionFlowWinTest.openDoor();
      int e = -1;
      for (int i = 0; i < 200 && e < 0; ++i) {
         Host.frames(1);
         e = at(PATROL, "dnaSequence") == 1 ? PATROL : at(WALKER, "dnaSequence") == 1 ? WALKER : -1;
      }
      assertTrue(e > 0);
      int wait = at(e, "sniperTick");
      assertTrue(wait > 0 && wait <= 3 * Host.num("difficulty"));
      for (int i = 0; i < 40 && at(e, "dnaSequence") == 1; ++i) {
         Host.frames(1);
      }
      assertEquals(2, at(e, "dnaSequence"));
      for (int i = 0; i < 200 && squadHealth() == 600; ++i) {
         Host.frames(1);
      }
      assertTrue(squadHealth() < 600);
   }

   static int squadHealth() throws Exception {
      int sum = 0;
      for (Object h = Host.get("Hero.leader"); h != null; h = MissionFlowWinTest.of(h, "next")) {
         sum += MissionFlowWinTest.at(h, "health");
      }
      return sum;
   }
}
