import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** D19, D14, D20: the pause menu of mission 0, hiding the game, restart and quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionFlowPauseTest {
   @BeforeClass
   public static void boot() throws Exception {
      Host.startToMenu();
      MissionFlowWinTest.startMission(0);
      Host.press(Host.FIRE);
   }

   static void pause(int entry) throws Exception {
      Host.press(Host.SOFT_LEFT);
      assertEquals(30, MissionFlowWinTest.state());
      MissionFlowWinTest.choose(entry);
   }

   // D19: resume; help and back; sound toggles in place; exit asks and no returns to the menu.
   @Test
   public void a_pauseEntries() throws Exception {
      pause(0);
      assertEquals(0, MissionFlowWinTest.state());
      pause(3);
      assertEquals(20, MissionFlowWinTest.state());
      Host.press(Host.SOFT_RIGHT);
      assertEquals(30, MissionFlowWinTest.state());
      boolean sound = Host.flag("soundOn");
      MissionFlowWinTest.choose(4);
      assertEquals(!sound, Host.flag("soundOn"));
      assertEquals(30, MissionFlowWinTest.state());
      MissionFlowWinTest.choose(5);
      assertEquals(23, MissionFlowWinTest.state());
      Host.press(Host.SOFT_RIGHT);
      assertEquals(30, MissionFlowWinTest.state());
      MissionFlowWinTest.choose(0);
      assertEquals(0, MissionFlowWinTest.state());
   }

   // D19, G1: another screen taking the display pauses the mission; the loop runs again on return.
   @Test
   public void b_hidePauses() throws Exception {
      Display d = Host.display.getDisplay();
      Displayable game = d.getCurrent();
      d.setCurrent(new Form(""));
      Host.frames(5);
      assertEquals(30, MissionFlowWinTest.state());
      d.setCurrent(game);
      Host.frames(5);
      int f = Host.num("frameCounter");
      Host.frames(5);
      assertTrue(Host.num("frameCounter") > f);
      MissionFlowWinTest.choose(0);
      assertEquals(0, MissionFlowWinTest.state());
   }

   // D14: restart from the checkpoint (here the mission start) puts the squad back; the first
   // objective (the bomb's unit, 28) is kept; the rating drops to 1.
   @Test
   public void c_restartCheckpoint() throws Exception {
      MissionFlowWinTest.walkTo(120, 180);
      pause(1);
      assertEquals(32, MissionFlowWinTest.state());
      Host.press(Host.FIRE);
      Host.await("currentState", 0, 10);
      Object l = Host.get("Hero.leader");
      assertEquals(48, MissionFlowWinTest.at(l, "posX"));
      assertEquals(200, MissionFlowWinTest.at(l, "posY"));
      assertEquals(28, MissionFlowWinTest.at(Host.get("currentObjective"), "spriteId"));
      Host.press(Host.SOFT_LEFT);
      Host.call("updateScore", new Class[0], new Object[0]);
      assertEquals(1, Host.num("attempts"));
   }

   // D20: quit to the menu; the menu's data is loaded again in place of the mission's.
   @Test
   public void d_quitToMenu() throws Exception {
      assertEquals(32, ((Object[]) Host.get("spriteImages")).length);
      pause(2);
      assertEquals(31, MissionFlowWinTest.state());
      Host.press(Host.FIRE);
      Host.await("currentState", 2, 10);
      assertEquals(0, Host.num("missionStatus"));
      assertEquals(5, ((Object[]) Host.get("spriteImages")).length);
   }
}
