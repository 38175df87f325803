import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** C1, C2: with every mission unlocked (up up down down left), each mission id 0-10 loads. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionFlowLoadTest {
   @Test
   public void everyMissionLoadsAndStarts() throws Exception {
      Host.startToMenu();
      Host.keys(Host.UP, Host.UP, Host.DOWN, Host.DOWN, Host.LEFT);
      for (int m = 0; m <= 10; ++m) {
         if (m < 10) {
            MissionFlowWinTest.startMission(m);
         } else {
            // The bonus mission has its own menu entry.
            MissionFlowWinTest.choose(3);
            MissionFlowWinTest.leave(24, 300);
         }
         assertEquals("mission " + m, 25, MissionFlowWinTest.state());
         assertEquals(m, Host.num("levelIndex"));
         assertEquals(m == 1 || m == 4 || m == 6 || m == 10, Host.flag("sniperMode"));
         Host.press(Host.FIRE);
         Host.frames(10);
         assertEquals(0, MissionFlowWinTest.state());
         assertNotNull(Host.get("Hero.leader"));
         while (Host.num("gameState") == 3) {
            Host.press(Host.SOFT_LEFT);
         }
         Host.press(Host.SOFT_LEFT);
         MissionFlowWinTest.choose(2);
         Host.press(Host.FIRE);
         Host.await("currentState", 2, 20);
      }
   }

   // The level reader's blocks come whole from a stream that hands out a few bytes a read, as a
   // resource inside the packed jar does.
   @Test
   public void shortReadsStillFillABlock() throws Exception {
      InputStream trickle = new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5}) {
         public synchronized int read(byte[] b, int off, int len) {
            return super.read(b, off, Math.min(len, 2));
         }
      };
      Object block = Host.call("readByteArray", new Class[] {DataInputStream.class, int.class},
            new Object[] {new DataInputStream(trickle), 5});
      assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, (byte[]) block);
   }
}
