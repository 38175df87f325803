import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class FrontEndNoLinksTest {
   // A5: a JAD that sets every URL-* to DEL takes the links entry out; options follow mission select,
   // and up from the first entry reaches exit, the last row drawn. A1: its version has only major
   // and minor parts (1.0), and all the data still loads.
   @Test
   public void menuLeavesOutTheLinksWhenTheJadDeletesThemAll() throws Exception {
      File jad = File.createTempFile("nolinks", ".jad");
      BufferedReader in = new BufferedReader(new FileReader("GloftR6VS.jad"));
      FileWriter out = new FileWriter(jad);
      for (String line = in.readLine(); line != null; line = in.readLine()) {
         out.write((line.startsWith("URL-") ? line.substring(0, line.indexOf(':')) + ": DEL"
               : line.startsWith("MIDlet-Version") ? "MIDlet-Version: 1.0" : line) + "\n");
      }
      in.close();
      out.close();
      Headless.main(new String[] {"--propertiesjad", jad.getPath(), "GloftR6VS"});
      Host.display = MIDletBridge.getMIDletAccess().getDisplayAccess();
      Host.game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameScreen");
      Host.await("currentState", 16, 400);
      assertFalse(Host.flag("demoMode"));
      assertEquals(5, ((Object[]) Host.get("layerSprites")).length);
      Host.press(Host.FIRE);
      Host.await("currentState", 17, 100);
      Host.press(Host.FIRE);
      Host.await("currentState", 2, 100);
      FrontEndTest.menu(1);
      assertEquals(34, Host.num("currentState"));
      Host.press(Host.SOFT_RIGHT);
      Host.await("currentState", 2, 100);
      for (int i = 0; i < 10 && Host.num("menuCursor") != 0; ++i) {
         Host.press(Host.DOWN);
      }
      Host.press(Host.UP);
      assertEquals(5, Host.num("menuCursor"));
      Host.press(Host.FIRE);
      assertEquals(23, Host.num("currentState"));
   }
}
