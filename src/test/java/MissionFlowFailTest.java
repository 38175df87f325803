import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * C5, D14, F2: in mission 0 the squad steps on the plate, passes the checkpoint, opens the door,
 * sets off the ambush, defuses the bomb (first objective) and walks into the alarm beam: the
 * mission fails, the report (29) and the retry question (33) follow; yes restores the last
 * checkpoint, no goes back to the menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionFlowFailTest {
   @BeforeClass
   public static void boot() throws Exception {
      Host.startToMenu();
      Host.keys('4', '6', '3', '6', '6', '3');
      MissionFlowWinTest.startMission(0);
      Host.press(Host.FIRE);
   }

   static int[] counters() throws Exception {
      return (int[]) Host.get("counters");
   }

   static Object leader() throws Exception {
      return Host.get("Hero.leader");
   }

   static final int CRATE = 8, PLATE = 9, AMBUSH = 14, BOMB = 17;

   /** Into the beam (kind 65) at (320, 160); returns once the retry question shows. */
   static void touchAlarm() throws Exception {
      MissionFlowWinTest.walkTo(300, 150);
      ControlSquadTest.cursorTo(320, 168);
      Host.press(Host.FIRE);
      Host.await("gameState", 5, 100);
      assertEquals(-1, Host.num("missionStatus"));
      assertEquals(2, counters()[15]);
      Host.await("currentState", 29, 60);
      assertEquals(31, ((int[]) Host.get("hudValues"))[9]);
      Host.press(Host.FIRE);
      assertEquals(33, MissionFlowWinTest.state());
   }

   // F2: the pressure plate shows the crate linked to it; the checkpoint zone takes the snapshot
   // for it and disarms itself.
   @Test
   public void a_plateAndCheckpoint() throws Exception {
      Object save = MissionFlowWinTest.sprite(MissionFlowWinTest.SAVE);
      assertTrue((MissionFlowWinTest.at(save, "flags") & 16) != 0);
      assertEquals(0, MissionFlowWinTest.at(MissionFlowWinTest.sprite(CRATE), "flags") & 0x208);
      ControlSquadTest.cursorTo(120, 86);
      Host.press(Host.FIRE);
      Host.frames(30);
      assertEquals(3, MissionFlowWinTest.at(MissionFlowWinTest.sprite(PLATE), "anim"));
      assertEquals(0x208, MissionFlowWinTest.at(MissionFlowWinTest.sprite(CRATE), "flags") & 0x208);
      MissionFlowWinTest.walkTo(96, 136);
      Host.frames(5);
      assertEquals(MissionFlowWinTest.SAVE, ((short[]) Host.get("checkpointValues"))[0]);
      assertEquals(0, MissionFlowWinTest.at(save, "flags") & 16);
   }

   // F2: the message zone behind the door alerts the hidden ambush; the defused bomb completes
   // the first objective: the chain moves to unit 1, starts its clock and saves a checkpoint.
   @Test
   public void b_signalAndObjective() throws Exception {
      MissionFlowWinTest.openDoor();
      MissionFlowWinTest.walkTo(240, 128);
      assertTrue(MissionFlowWinTest.at(MissionFlowWinTest.sprite(AMBUSH), "dnaSequence") > 0);
      ControlSquadTest.cursorTo(264, 48);
      Host.press(Host.FIRE);
      for (int i = 0; i < 100 && ((short[]) Host.get("checkpointValues"))[0] != BOMB; ++i) {
         Host.frames(1);
      }
      assertEquals(1, MissionFlowWinTest.at(MissionFlowWinTest.sprite(BOMB), "stage"));
      assertEquals(1, MissionFlowWinTest.at(Host.get("currentObjective"), "spriteId"));
      assertTrue(Host.flag("countdownActive"));
      assertEquals(600, Host.num("timeLimit"));
      assertEquals(BOMB, ((short[]) Host.get("checkpointValues"))[0]);
      while (Host.num("gameState") == 3) {
         Host.press(Host.FIRE);
      }
   }

   // C5, D14: the alarm fails the mission; retry restores the last checkpoint: the squad back at
   // the bomb, the objective kept, one reload counted.
   @Test
   public void c_alarmFailRetry() throws Exception {
      Object l = leader();
      int x = MissionFlowWinTest.at(l, "posX"), y = MissionFlowWinTest.at(l, "posY");
      touchAlarm();
      Host.press(Host.FIRE);
      Host.await("currentState", 0, 10);
      assertEquals(1, Host.num("reloadCount"));
      assertEquals(0, Host.num("missionStatus"));
      l = leader();
      assertTrue(Math.abs(MissionFlowWinTest.at(l, "posX") - x) + Math.abs(MissionFlowWinTest.at(l, "posY") - y) < 32);
      assertEquals(1, MissionFlowWinTest.at(MissionFlowWinTest.sprite(BOMB), "stage"));
      assertEquals(1, MissionFlowWinTest.at(Host.get("currentObjective"), "spriteId"));
      assertEquals(3, Host.num("gameState"));
      Host.press(Host.SOFT_LEFT);
      assertEquals(0, Host.num("gameState"));
   }

   // C5: after a second failure, no to the retry question goes back to the main menu.
   @Test
   public void d_failThenMenu() throws Exception {
      touchAlarm();
      Host.press(Host.SOFT_RIGHT);
      Host.await("currentState", 2, 20);
   }
}
