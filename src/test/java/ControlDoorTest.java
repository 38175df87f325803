import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Mission 0: D16 the tutorial (typed hint lines, hints that wait for or allow one key); D6, D7 at
 * the door: the door menu, the peek overlay and the squad going in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ControlDoorTest {
   static final int DOOR = 12, WALKER = 16, IN1 = 23, IN2 = 24, HINT1 = 26, HINT2 = 27;

   @BeforeClass
   public static void boot() throws Exception {
      ControlSquadTest.mission(0);
   }

   static int v(String path) throws Exception {
      return ControlSquadTest.v(path);
   }

   /** Tile flags at (x, y) under the mask. */
   static int tile(int x, int y, int mask) throws Exception {
      Object t = Host.call("getTileFlags", new Class[] {int.class, int.class, boolean.class, int.class},
            new Object[] {x, y, true, mask});
      return ((Number) t).intValue();
   }

   /** Fire on the door: the leader walks up to it and the door menu opens (gameState 1). */
   static void doorMenu() throws Exception {
      ControlSquadTest.cursorTo(200, 128);
      assertEquals(6, v("Hero.cursor.nextState"));
      Host.press(Host.FIRE);
      assertEquals(1, ControlSquadTest.until("gameState", 1, 100));
   }

   // D16: the first unit's three hint lines (mission texts 1060-1062) are typed at the bottom in
   // turn.
   @Test
   public void a_typedLines() throws Exception {
      int first = v("typedLineId");
      assertTrue(first >= 1060 && first <= 1062);
      assertEquals(1062, ControlSquadTest.until("typedLineId", 1062, 200));
      assertEquals(-1, ControlSquadTest.until("typedLineId", -1, 100));
   }

   // D16: the hint zone starts hint 1, which waits for 0 alone (gameState 6); then hint 2 lets only
   // fire through, and only with the cursor in its box (on the ammo): 9 throws nothing and fire
   // elsewhere gives no order; fire in the box ends the hint and the order goes through.
   @Test
   public void b_hints() throws Exception {
      ControlSquadTest.walkTo(30, 130);
      ControlSquadTest.cursorTo(24, 72);
      Host.press(Host.FIRE);
      assertEquals(6, ControlSquadTest.until("gameState", 6, 60));
      assertEquals(HINT1, v("activeHint.spriteId"));
      Host.press('3');
      assertEquals(6, v("gameState"));
      Host.press('0');
      assertEquals(0, v("gameState"));
      assertEquals(HINT2, v("activeHint.spriteId"));
      int blast = v("Hero.grenadeCounts.0");
      Host.press('9');
      ControlSquadTest.cursorTo(70, 100);
      Host.press(Host.FIRE);
      assertEquals(blast, v("Hero.grenadeCounts.0"));
      assertEquals(3, v("Hero.leader.moveState"));
      ControlSquadTest.cursorTo(40, 40);
      Host.press(Host.FIRE);
      assertTrue(ControlSquadTest.get("activeHint") == null);
      assertEquals(1, v("Hero.leader.moveState"));
   }

   /** traceLine as the enemies' sight uses it (threshold 6, mask 55); returns the stop point or null. */
   static int[] sight(int x0, int y0, int x1, int y1) throws Exception {
      int[] pass = new int[2];
      Object hit = Host.call("traceLine", new Class[] {int.class, int.class, int.class, int.class, int.class,
            int.class, int[].class}, new Object[] {x0, y0, x1, y1, 6, 55, pass});
      return (Boolean) hit ? pass : null;
   }

   // Line of sight: clear across the floor; the wall stops it short of itself, and the closed
   // door with the hidden room behind it stops it too.
   @Test
   public void c_lineOfSight() throws Exception {
      assertTrue(sight(40, 180, 180, 100) == null);
      int[] stop = sight(120, 60, 300, 60);
      assertTrue(stop != null && stop[0] < 200 && stop[0] > 150);
      assertTrue(sight(150, 128, 288, 128) != null);
   }

   // D1: near the door the cursor snaps to it (5 px below its box centre) with no key held.
   // D6: fire in the door menu cancels it: back to play, the door stays shut.
   @Test
   public void c_snapAndCancel() throws Exception {
      ControlSquadTest.walkTo(120, 120);
      ControlSquadTest.cursorTo(186, 140);
      Host.frames(10);
      assertTrue(Math.abs(v("Hero.cursor.posX") - 199) <= 2 && Math.abs(v("Hero.cursor.posY") - 132) <= 3);
      doorMenu();
      Host.press(Host.FIRE);
      assertEquals(0, ControlSquadTest.until("gameState", 0, 10));
      assertEquals(0, v("sprites." + DOOR + ".stage"));
   }

   // D7, tile flags: down opens the peek overlay: the hidden room (tile flag 32) is shown (64),
   // the cursor stays inside the room box, and 0 closes it with the room hidden again.
   @Test
   public void d_peekAndClose() throws Exception {
      assertEquals(32, tile(288, 128, 96));
      doorMenu();
      Host.press(Host.DOWN);
      assertEquals(1, v("frozen"));
      assertEquals(64, tile(288, 128, 96));
      Host.hold(Host.LEFT, 10);
      assertTrue(v("Hero.cursor.posX") >= 218);
      Host.press('0');
      assertEquals(0, v("frozen"));
      assertEquals(32, tile(288, 128, 96));
      assertEquals(0, v("sprites." + DOOR + ".stage"));
   }

   // D7: in the overlay, fire on an enemy assigns it to a follower (marker above it); 3 opens the
   // door and sends the followers in to the two command markers.
   @Test
   public void e_assignAndGoIn() throws Exception {
      doorMenu();
      Host.press(Host.DOWN);
      Object walker = ControlSquadTest.get("sprites." + WALKER);
      for (int i = 0; i < 5 && ControlSquadTest.get("Hero.followSlots.0") != walker; ++i) {
         ControlSquadTest.aim(WALKER);
         Host.press(Host.FIRE);
      }
      assertTrue(ControlSquadTest.get("Hero.followSlots.0") == walker);
      assertTrue(ControlSquadTest.get("Enemy.selectionMarker") != null);
      Host.press('3');
      assertEquals(0, v("frozen"));
      assertEquals(1, v("sprites." + DOOR + ".stage"));
      assertEquals(2, v("Hero.leader.next.moveState"));
      Host.frames(40);
      assertTrue(ControlSquadTest.dist("Hero.leader.next", "sprites." + IN1) < 20);
      assertTrue(ControlSquadTest.dist("Hero.leader.next.next", "sprites." + IN2) < 20);
   }

   // Tile flags: a box that starts left of the map's first column sets, replaces and clears only
   // the tiles on the map, each in its own place (row 5: wall, floor; the row above is untouched).
   @Test
   public void f_boxLeftOfTheMap() throws Exception {
      Class[] box = {int.class, int.class, int.class, int.class, int.class, boolean.class};
      Class[] swap = {int.class, int.class, int.class, int.class, int.class, int.class};
      Host.call("setTileFlags", box, new Object[] {-32, 88, 24, 88, 64, false});
      assertEquals(64, tile(8, 88, 64));
      assertEquals(64, tile(24, 88, 64));
      assertEquals(0, tile(360, 72, 64));
      Host.call("replaceTiles", swap, new Object[] {-32, 88, 24, 88, 64, 0});
      assertEquals(0, tile(24, 88, 64));
      assertEquals(71, tile(8, 88, 127));
      Host.call("setTileFlags", box, new Object[] {-32, 88, 24, 88, 64, true});
      assertEquals(7, tile(8, 88, 127));
   }
}
