import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameScreen and shows it. GameScreen drives itself from then on
 * (paint, callSerially, run, repaint), so no thread is started here.
 */
public class GloftR6VS extends MIDlet {
   public static GloftR6VS instance;
   public static GameScreen screen;

   public GloftR6VS() {
      instance = this;
   }

   public void startApp() {
      if (screen == null) {
         screen = new GameScreen();
      }
      screen.restoreDisplay();
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      notifyDestroyed();
   }
}
