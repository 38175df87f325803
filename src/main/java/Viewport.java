/**
 * The view values the game shares: the play view's rectangle on the 176x220 screen and its halves,
 * the cell size of the sprite grid and the camera leads. GameScreen sets them per level
 * (advanceLoading, unloadLevel), for the mission preview (initViewport) and for the sniper scope.
 */
public class Viewport {
   public static int left = 0;
   public static int top = 14;
   public static int width = 176;
   public static int height = 190;
   public static int halfWidth = 88;
   public static int halfHeight = 95;
   public static int cellWidth;
   public static int cellHeight;
   public static int maxStep;
   public static int edgeMargin;
}
