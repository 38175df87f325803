import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The front end as one player's session on one emulator, in name order: boot, menus, options. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
   // A1: state 8 loads the logo bank, drops it, then loads every shared resource and the JAD links.
   @Test
   public void t01BootShowsTheLogoThenLoadsAllData() throws Exception {
      silentSound();
      Host.start();
      boolean logo = false;
      for (int i = 0; i < 200 && Host.num("currentState") == 8; ++i) {
         logo |= Host.get("logoBank") != null;
         Host.frames(1);
      }
      assertTrue(logo);
      assertEquals(15, Host.num("currentState"));
      assertNull(Host.get("logoBank"));
      assertEquals(10, Host.num("levelCount"));
      assertNotNull(Host.get("extStringData"));
      assertNotNull(((Object[]) Host.get("audioPlayers"))[8]);
      assertEquals(5, ((Object[]) Host.get("layerSprites")).length);
      assertEquals("http://127.0.0.1/operator", ((Object[]) Host.get("appProperties"))[3]);
   }

   // A2: four intro pages, then the sound question, with no key pressed.
   @Test
   public void t02IntroTurnsFourPagesThenAsksForSound() throws Exception {
      String pages = "";
      for (int i = 0; i < 200 && Host.num("currentState") == 15; ++i) {
         String page = String.valueOf(Host.num("introPage"));
         pages += pages.endsWith(page) ? "" : page;
         Host.frames(1);
      }
      assertEquals("0123", pages);
      assertEquals(16, Host.num("currentState"));
   }

   // A3, G2: yes turns sound on, and the click plays through its player.
   @Test
   public void t03SoundQuestionYesTurnsSoundOn() throws Exception {
      Host.press(Host.FIRE);
      assertEquals(17, Host.num("currentState"));
      assertTrue(Host.flag("soundOn"));
      assertEquals(0, Host.num("currentSfxSlot"));
   }

   // A4, G2: the title plays the menu music and any key leads to the menu.
   @Test
   public void t04TitlePlaysMusicAndLeavesOnAnyKey() throws Exception {
      for (int i = 0; i < 40 && ((Object[]) Host.get("audioPlayers"))[9] == null; ++i) {
         Host.frames(1);
      }
      assertNotNull(((Object[]) Host.get("audioPlayers"))[9]);
      Host.press('1');
      assertEquals(2, Host.num("currentState"));
      assertEquals(0, Host.num("menuCursor"));
   }

   // A5: with no progress the menu has seven entries; both key sets move and wrap, right soft does nothing.
   @Test
   public void t05MenuWrapsBothWays() throws Exception {
      Host.press(Host.UP);
      assertEquals(6, Host.num("menuCursor"));
      Host.press(Host.DOWN);
      assertEquals(0, Host.num("menuCursor"));
      Host.press('8');
      Host.press('6');
      assertEquals(2, Host.num("menuCursor"));
      Host.press('4');
      Host.press('2');
      Host.press(Host.SOFT_RIGHT);
      assertEquals(0, Host.num("menuCursor"));
      assertEquals(2, Host.num("currentState"));
   }

   // H1: the six codes typed on the menu: two cheat bits, throwables, win, loss, unlock all.
   @Test
   public void t06MenuCodesSetCheatsUnlockAndEndTheMission() throws Exception {
      type("9463663");
      assertEquals(1, Host.num("cheatFlags"));
      type("9776832");
      assertEquals(3, Host.num("cheatFlags"));
      type("9224776");
      assertArrayEquals(new int[] {4, 4}, (int[]) Host.get("Hero.grenadeCounts"));
      type("9463663");
      assertEquals(2, Host.num("cheatFlags") & 3);
      type("96428846");
      assertEquals(1, Host.num("missionStatus"));
      assertEquals(1, Host.num("maxUnlockedLevel"));
      type("92220064");
      assertEquals(-1, Host.num("missionStatus"));
      type("9UUDDL");
      assertEquals(9, Host.num("maxUnlockedLevel"));
      assertTrue(Host.flag("continueUnlocked") && Host.flag("bonusUnlocked"));
   }

   // A9, G4: the links screen loads, cycles four slots, asks the host to open a slot's URL and
   // unloads; the visit is saved at once, so the menu's reload of the records keeps it.
   @Test
   public void t07LinksCycleFourSlotsAndOpenTheirUrls() throws Exception {
      final Vector asked = new Vector();
      Message.addListener(new MessageListener() {
         public void showMessage(int level, String title, String text, Throwable e) {
            asked.addElement(title + " " + text);
         }
      });
      assertTrue(Host.flag("hasSavedRecord"));
      menu(2);
      Host.await("currentState", 12, 200);
      assertFalse(Host.flag("hasSavedRecord"));
      Host.press(Host.FIRE);
      Host.press(Host.LEFT);
      assertEquals(3, Host.num("cursorIndex"));
      Host.press(Host.FIRE);
      Host.press('6');
      assertEquals(0, Host.num("cursorIndex"));
      Host.press(Host.SOFT_RIGHT);
      Host.await("currentState", 2, 100);
      assertNull(Host.get("resourceData"));
      assertEquals(2, asked.size());
      assertTrue(asked.elementAt(0).toString().endsWith("http://127.0.0.1/scda"));
      assertTrue(asked.elementAt(1).toString().endsWith("http://127.0.0.1/operator"));
      assertFalse(Host.flag("hasSavedRecord"));
      assertEquals(9, Host.num("maxUnlockedLevel"));
   }

   // A10: row 0 of the options toggles sound.
   @Test
   public void t08OptionsToggleSound() throws Exception {
      menu(4);
      assertEquals(34, Host.num("currentState"));
      Host.press(Host.FIRE);
      assertFalse(Host.flag("soundOn"));
      Host.press(Host.FIRE);
      assertTrue(Host.flag("soundOn"));
   }

   // A11: with every mission unlocked, row 1 runs normal, hard, easy, normal.
   @Test
   public void t09DifficultyCyclesThroughTheAllowedChoices() throws Exception {
      Host.press(Host.DOWN);
      String seen = "";
      for (int i = 0; i < 3; ++i) {
         Host.press(Host.FIRE);
         seen += Host.num("difficulty");
      }
      assertEquals("142", seen);
   }

   // A12, G4: row 2 asks; no keeps the progress, yes clears progress and scores and saves them.
   @Test
   public void t10ResetAsksThenClearsAndSaves() throws Exception {
      ((int[]) Host.get("levelScores"))[2] = 900;
      Host.press(Host.DOWN);
      Host.press(Host.FIRE);
      assertEquals(22, Host.num("currentState"));
      Host.press(Host.SOFT_RIGHT);
      assertEquals(34, Host.num("currentState"));
      assertEquals(9, Host.num("maxUnlockedLevel"));
      Host.press(Host.FIRE);
      Host.press(Host.FIRE);
      assertEquals(34, Host.num("currentState"));
      assertEquals(0, Host.num("maxUnlockedLevel"));
      assertEquals(0, ((int[]) Host.get("levelScores"))[2]);
      assertFalse(Host.flag("continueUnlocked"));
      DataInputStream saved = record();
      assertEquals(0, saved.readByte());
      assertEquals(11 * 4 + 1, saved.available());
      Host.press(Host.SOFT_RIGHT);
      assertEquals(2, Host.num("currentState"));
   }

   // A13: best scores open from the menu and right soft returns.
   @Test
   public void t11BestScoresOpenAndClose() throws Exception {
      menu(3);
      assertEquals(19, Host.num("currentState"));
      Host.press(Host.SOFT_RIGHT);
      assertEquals(2, Host.num("currentState"));
   }

   // A14: two help pages, turned either way, and back to the screen it came from.
   @Test
   public void t12HelpTurnsTwoPagesAndGoesBack() throws Exception {
      menu(4);
      assertEquals(20, Host.num("currentState"));
      String pages = "";
      int[] keys = {Host.RIGHT, '6', Host.LEFT, '4'};
      for (int i = 0; i < keys.length; ++i) {
         Host.press(keys[i]);
         pages += Host.num("menuCursor");
      }
      assertEquals("1010", pages);
      Host.press(Host.SOFT_RIGHT);
      assertEquals(2, Host.num("currentState"));
   }

   // A15: the about text carries the JAD's MIDlet-Version 1.0.0 as digit glyphs (26 + digit).
   @Test
   public void t13AboutShowsTheVersion() throws Exception {
      menu(5);
      assertEquals(21, Host.num("currentState"));
      byte[] text = (byte[]) Host.get("extStringData");
      String about = "";
      for (int i = ((short[]) Host.get("extStringOffsets"))[26]; text[i] != -1; ++i) {
         about += text[i] + ",";
      }
      assertTrue(about, about.contains("27,49,26,49,26,"));
      Host.press(Host.SOFT_RIGHT);
      assertEquals(2, Host.num("currentState"));
   }

   // G1: hiding stops the frame loop, showing restarts it and the menu answers keys again.
   @Test
   public void t14HideStopsTheLoopAndShowResumesIt() throws Exception {
      int cursor = Host.num("menuCursor");
      Displayable game = Host.display.getCurrent();
      Host.display.setCurrent(new Form("call"));
      Host.frames(2);
      int frame = Host.num("frameCounter");
      Host.frames(5);
      assertEquals(frame, Host.num("frameCounter"));
      Host.display.setCurrent(game);
      Host.frames(2);
      Host.press(Host.DOWN);
      assertTrue(Host.num("frameCounter") > frame);
      assertEquals((cursor + 1) % 7, Host.num("menuCursor"));
   }

   // H2: '#' turns the profiling overlay on (drawn every frame) and off.
   @Test
   public void t15PoundTogglesTheProfilingOverlay() throws Exception {
      menu(3);
      Host.press('#');
      int drawn = Host.num("frameCount");
      Host.frames(3);
      assertTrue(Host.flag("debugMode"));
      assertTrue(Host.num("frameCount") > drawn);
      Host.press('#');
      assertFalse(Host.flag("debugMode"));
   }

   // H3: '*' turns the FPS counter on and off.
   @Test
   public void t16StarTogglesTheFpsCounter() throws Exception {
      Host.press('*');
      assertTrue(Host.flag("showFps"));
      Host.press('*');
      assertFalse(Host.flag("showFps"));
      Host.press(Host.SOFT_RIGHT);
      assertEquals(2, Host.num("currentState"));
   }

   // Key codes: signed and unsigned game keys, '#', '*', the digits; anything else is ignored.
   @Test
   public void t20KeyCodesMapToTheirBits() throws Exception {
      int[] codes = {-1, 2, -3, 4, -5, 6, -7, 35, 42, 48, 57, -8, 0};
      int[] bits = {1, 2, 4, 8, 262144, 131072, 65536, 32768, 16384, 16, 8192, 0, 0};
      for (int i = 0; i < codes.length; ++i) {
         Object bit = Host.call("keyToMask", new Class[] {int.class}, new Object[] {Integer.valueOf(codes[i])});
         assertEquals("key " + codes[i], bits[i], ((Integer) bit).intValue());
      }
   }

   // A key pressed and released between two frames still counts, once.
   @Test
   public void t21AKeyTappedBetweenFramesCountsOnce() throws Exception {
      int cursor = Host.num("menuCursor");
      Host.display.keyPressed(Host.DOWN);
      Host.display.keyReleased(Host.DOWN);
      Host.frames(4);
      assertEquals((cursor + 1) % 7, Host.num("menuCursor"));
   }

   // Unlocks by progress: continue and mission select after one win, the bonus after two,
   // the third difficulty after six; the menu grows from seven to nine entries.
   @Test
   public void t22UnlocksFollowProgress() throws Exception {
      int[][] rules = {{0, 0, 0, 0, 7}, {1, 1, 0, 1, 8}, {2, 1, 1, 1, 9}, {5, 1, 1, 1, 9}, {6, 1, 1, 2, 9}};
      for (int i = 0; i < rules.length; ++i) {
         Host.field("maxUnlockedLevel").set(null, Byte.valueOf((byte) rules[i][0]));
         Host.call("updateUnlocks", new Class[0], new Object[0]);
         assertEquals(rules[i][1] == 1, Host.flag("continueUnlocked"));
         assertEquals(rules[i][2] == 1, Host.flag("bonusUnlocked"));
         assertEquals(rules[i][3], Host.num("difficultyChoices"));
         for (int k = 0; k < 10 && Host.num("menuCursor") != 0; ++k) {
            Host.press(Host.DOWN);
         }
         Host.press(Host.UP);
         assertEquals(rules[i][4] - 1, Host.num("menuCursor"));
      }
   }

   // Difficulty choices follow progress: reset by row 2, row 1 keeps normal; after a win (the
   // menu's win code) it swaps normal and easy.
   @Test
   public void t23DifficultyChoicesFollowProgress() throws Exception {
      menu(4);
      assertEquals(34, Host.num("currentState"));
      Host.press(Host.DOWN, 2);
      Host.press(Host.FIRE, 2);
      Host.press(Host.UP);
      Host.press(Host.FIRE);
      assertEquals(2, Host.num("difficulty"));
      Host.press(Host.SOFT_RIGHT);
      type("96428846");
      menu(3);
      assertEquals(34, Host.num("currentState"));
      Host.press(Host.DOWN);
      Host.press(Host.FIRE);
      assertEquals(4, Host.num("difficulty"));
      Host.press(Host.FIRE);
      assertEquals(2, Host.num("difficulty"));
      Host.press(Host.SOFT_RIGHT);
   }

   // A7: mission select lists the unlocked missions (wrapping), right soft goes back, confirm loads.
   @Test
   public void t98MissionSelectPicksAnUnlockedMission() throws Exception {
      type("9UUDDL");
      menu(1);
      assertEquals(18, Host.num("currentState"));
      Host.press(Host.UP);
      assertEquals(9, Host.num("menuCursor"));
      Host.press(Host.SOFT_RIGHT);
      assertEquals(2, Host.num("currentState"));
      menu(1);
      Host.press(Host.DOWN, 2);
      Host.press(Host.FIRE);
      assertEquals(24, Host.num("currentState"));
      assertEquals(2, Host.num("levelIndex"));
   }

   /** Moves the menu cursor down to the entry and confirms it. */
   static void menu(int entry) throws Exception {
      for (int i = 0; i < 10 && Host.num("menuCursor") != entry; ++i) {
         Host.press(Host.DOWN);
      }
      Host.press(Host.FIRE);
   }

   /** Presses keys one by one: digits as themselves, U, D and L as the arrows. */
   static void type(String keys) {
      for (int i = 0; i < keys.length(); ++i) {
         char key = keys.charAt(i);
         Host.press(key == 'U' ? Host.UP : key == 'D' ? Host.DOWN : key == 'L' ? Host.LEFT : key);
      }
   }

   /** Record 1 of the game's store "RECORD". */
   static DataInputStream record() throws Exception {
      RecordStore store = RecordStore.openRecordStore("RECORD", false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      return new DataInputStream(new ByteArrayInputStream(data));
   }

   /**
    * This host has no sound device, so MicroEmulator's players could not open. The emulator's
    * threads take this thread's class loader, which then offers one silent mixer, as a phone has.
    */
   static void silentSound() throws Exception {
      File dir = new File(System.getProperty("java.io.tmpdir"), "frontend-sound");
      File services = new File(dir, "META-INF/services");
      services.mkdirs();
      FileWriter out = new FileWriter(new File(services, MixerProvider.class.getName()));
      out.write(SilentMixers.class.getName() + "\n");
      out.close();
      Thread.currentThread().setContextClassLoader(
         new URLClassLoader(new URL[] {dir.toURI().toURL()}, FrontEndTest.class.getClassLoader()));
   }

   /** One mixer whose lines accept everything and play nothing. */
   public static class SilentMixers extends MixerProvider implements InvocationHandler {
      static final Mixer.Info INFO = new Mixer.Info("silent", "test", "plays nothing", "1") {};

      public Mixer.Info[] getMixerInfo() {
         return new Mixer.Info[] {INFO};
      }

      public Mixer getMixer(Mixer.Info info) {
         return (Mixer) line(Mixer.class);
      }

      Object line(Class type) {
         return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {type}, this);
      }

      public Object invoke(Object proxy, Method m, Object[] args) {
         Class type = m.getReturnType();
         if (m.getName().equals("getMixerInfo")) {
            return INFO;
         } else if (m.getName().equals("getLine")) {
            return line(((Line.Info) args[0]).getLineClass());
         } else if (type == boolean.class) {
            return Boolean.valueOf(m.getName().equals("isLineSupported"));
         } else if (type == int.class) {
            return Integer.valueOf(-1);
         } else if (type == long.class) {
            return Long.valueOf(0);
         } else if (type == float.class) {
            return Float.valueOf(0);
         }
         return type.isArray() ? Array.newInstance(type.getComponentType(), 0) : null;
      }
   }
}
