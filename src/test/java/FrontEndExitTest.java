import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

/** A session with sound off that wins, visits the links, exits, and starts again. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndExitTest {
   // A3, G2: no leaves sound off; the players are loaded but none plays, not even the click.
   @Test
   public void t1SoundOffPlaysNothing() throws Exception {
      FrontEndTest.silentSound();
      Host.start();
      Host.await("currentState", 16, 400);
      Host.press(Host.SOFT_RIGHT);
      assertEquals(17, Host.num("currentState"));
      assertFalse(Host.flag("soundOn"));
      Host.frames(5);
      Host.press(Host.FIRE);
      assertEquals(2, Host.num("currentState"));
      Object[] players = (Object[]) Host.get("audioPlayers");
      assertNotNull(players[0]);
      assertNull(players[9]);
      assertEquals(-1, Host.num("currentSfxSlot"));
   }

   // A9, A16, G4: a win unlocks mission 1, then the links are seen. Exit asks; no goes back, yes
   // saves the records and ends the MIDlet. Started again on the same phone memory, the game
   // reads progress, best scores and the links flag back.
   @Test
   public void t2ExitSavesTheRecordsTheNextStartReads() throws Exception {
      FrontEndTest.type("96428846");
      FrontEndTest.menu(2);
      Host.await("currentState", 12, 200);
      Host.press(Host.SOFT_RIGHT);
      Host.await("currentState", 2, 100);
      ((int[]) Host.get("levelScores"))[0] = 1234;
      FrontEndTest.menu(7);
      assertEquals(23, Host.num("currentState"));
      Host.press(Host.SOFT_RIGHT);
      assertEquals(2, Host.num("currentState"));
      FrontEndTest.menu(7);
      Host.press(Host.FIRE);
      Host.frames(5);
      assertEquals(7, Host.num("currentState"));
      assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftR6VS"));

      DataInputStream saved = FrontEndTest.record();
      assertEquals(1, saved.readByte());
      assertEquals(1234, saved.readInt());
      for (int i = 1; i < 11; ++i) {
         assertEquals(0, saved.readInt());
      }
      assertFalse(saved.readBoolean());
      assertEquals(0, saved.available());

      RecordStoreManager phoneMemory = MIDletBridge.getRecordStoreManager();
      Host.start();
      ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(phoneMemory);
      Host.await("currentState", 15, 200);
      assertEquals(1, Host.num("maxUnlockedLevel"));
      assertTrue(Host.flag("continueUnlocked"));
      assertEquals(1234, ((int[]) Host.get("levelScores"))[0]);
      assertFalse(Host.flag("hasSavedRecord"));
   }

   // A6: the first entry, after a win, continues at the highest unlocked mission.
   @Test
   public void t3ContinueLoadsTheHighestUnlockedMission() throws Exception {
      Host.await("currentState", 16, 400);
      Host.press(Host.FIRE);
      Host.await("currentState", 17, 100);
      Host.press(Host.FIRE);
      Host.await("currentState", 2, 100);
      Host.press(Host.FIRE);
      assertEquals(24, Host.num("currentState"));
      assertEquals(1, Host.num("levelIndex"));
   }
}
