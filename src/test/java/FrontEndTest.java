import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FrontEndTest {
   // A1-A5: the MIDlet boots through logo, data load, intro, sound question and title to the menu.
   @Test
   public void bootsToMainMenu() throws Exception {
      Host.startToMenu();
      assertEquals(2, Host.num("currentState"));
      assertEquals(true, Host.flag("hasNetwork"));
   }
}
