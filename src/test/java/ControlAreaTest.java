import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * D6, D5, D3, D15, D13 in mission 7: the door breached with a frag, grenades and focus fire, the
 * exit to the second area, which the squad enters on the rope.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ControlAreaTest {
   static final int DOOR = 12, PATROL = 15, WALKER = 16;

   @BeforeClass
   public static void boot() throws Exception {
      ControlSquadTest.mission(7);
   }

   static int v(String path) throws Exception {
      return ControlSquadTest.v(path);
   }

   // D6: right in the door menu opens the door and throws a frag into the room (one blast less).
   @Test
   public void a_fragAndEnter() throws Exception {
      int blast = v("Hero.grenadeCounts.0");
      ControlDoorTest.doorMenu();
      Host.press(Host.RIGHT);
      assertEquals(1, ControlSquadTest.until("sprites." + DOOR + ".stage", 1, 60));
      assertEquals(blast - 1, ControlSquadTest.until("Hero.grenadeCounts.0", blast - 1, 20));
   }

   // D5, damage: a flash grenade thrown at an enemy stuns the enemies around it (stunTicks); D3:
   // fire on a stunned enemy, the leader's shot kills it at once; a blast grenade kills another.
   // Both were alerted by the flash, and each body is listed once among the targets.
   @Test
   public void b_flashFireBlast() throws Exception {
      ControlSquadTest.aim(WALKER);
      Host.press('7');
      for (int i = 0; i < 80 && v("sprites." + PATROL + ".stunTicks") == 0; ++i) {
         Host.frames(1);
      }
      assertTrue(v("sprites." + WALKER + ".stunTicks") > 0);
      assertTrue(v("sprites." + PATROL + ".stunTicks") > 0);
      ControlSquadTest.aim(WALKER);
      Host.press(Host.FIRE);
      assertTrue(v("sprites." + WALKER + ".health") <= 0);
      ControlSquadTest.aim(PATROL);
      Host.press('9');
      for (int i = 0; i < 80 && v("sprites." + PATROL + ".health") > 0; ++i) {
         Host.frames(1);
      }
      assertTrue(v("sprites." + PATROL + ".health") <= 0);
      Vector bodies = (Vector) Host.get("Sprite.corpses");
      for (int i : new int[] {WALKER, PATROL}) {
         Object body = ControlSquadTest.get("sprites." + i);
         assertEquals(bodies.indexOf(body), bodies.lastIndexOf(body));
      }
   }

   // D15, D13: the exit zone switches the map area (state 9, then play) and the squad arrives on
   // the rope (moveState 9): down lowers it 36 px, and an order on the floor below ends the rope.
   @Test
   public void c_exitAndRope() throws Exception {
      ControlSquadTest.walkTo(300, 128);
      ControlSquadTest.cursorTo(352, 128);
      Host.press(Host.FIRE);
      Host.await("currentState", 9, 60);
      Host.await("currentState", 0, 60);
      assertEquals(384, v("Hero.leader.posY"));
      assertEquals(9, v("Hero.leader.moveState"));
      Host.press(Host.DOWN);
      assertEquals(420, ControlSquadTest.until("Hero.leader.posY", 420, 20));
      assertEquals(9, v("Hero.leader.moveState"));
      Host.press(Host.FIRE);
      assertEquals(1, v("Hero.leader.moveState"));
   }
}
