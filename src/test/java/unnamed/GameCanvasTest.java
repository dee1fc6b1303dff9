/*
 * Plays a New Game, started fresh by the @Before method, with the phone's keys and checks the
 * canvas by its fields, read and written by name through Phone. The grid is 82 by 82 bytes at x +
 * y * 82; here 0 is open, 1 a line, 2 the trail being drawn and 5 claimed. Board changes go
 * through serially so a frame never sees them half done. The state field reads 3 in play, 1
 * paused, 4 after the Qix meets the trail, 5 once an enemy catches the cursor and 7 once a level
 * is cleared.
 */
package unnamed;

import static chix.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** A New Game, played with the phone's keys. */
public class GameCanvasTest {

  private static final int PLAYING = 3;

  private Object canvas;

  @Before
  public void startANewGame() throws Exception {
    start();
    menu(0);
    canvas = waitForScreen("unnamed.GameCanvas");
  }

  private int state() throws Exception {
    return getInt(canvas, "state");
  }

  private void waitForState(int state) throws Exception {
    waitFor("state " + state, () -> state() == state);
  }

  private byte[] grid() throws Exception {
    return (byte[]) get(canvas, "grid");
  }

  /** Whether the game has played a sound: its MMAPI player is STARTED, or CLOSED at its end. */
  private boolean played(String player) throws Exception {
    // game.sound holds the Siemens Player wrappers; each one's player field is the MMAPI Player it
    // plays through.
    Object sound = get(get(canvas, "game"), "sound");
    int state = ((Player) get(get(sound, player), "player")).getState();
    return state == Player.STARTED || state == Player.CLOSED;
  }

  /** Puts the Qix at a cell of the grid, away from where the cursor draws. */
  private void placeQix(int x, int y) throws Exception {
    // Called inside serially, so the Qix never moves between the two writes.
    Object qix = get(canvas, "qix");
    set(qix, "posX", x);
    set(qix, "posY", y);
  }

  /**
   * From the start at the bottom middle: up off the border, left, then down until the cursor is
   * back on the border and the line closes, claiming an area.
   */
  private void drawALoop() throws Exception {
    waitForState(PLAYING);
    // The cursor starts on border row 80 at x 41, so the first hold stops one row up, the second
    // one column left, and DOWN runs until percent shows a claim.
    hold("UP", () -> getInt(canvas, "cursorY") < 80);
    hold("LEFT", () -> getInt(canvas, "cursorX") < 41);
    hold("DOWN", () -> getInt(canvas, "percent") > 0);
  }

  @Test
  public void aClosedLineClaimsTheSideWithoutTheQix() throws Exception {
    // The Qix sits far up and right, so the small area by the start is claimed and (60, 30) stays
    // open.
    serially(() -> placeQix(60, 8));
    drawALoop();
    assertTrue(getInt(canvas, "score") > 0);
    byte[] grid = grid();
    assertEquals(5, grid[40 + 79 * 82]);
    assertEquals(0, grid[60 + 30 * 82]);
    assertTrue(played("shapePlayer"));
  }

  @Test
  public void theKeysInPlaySetTheFrameRatePauseResumeAndQuit() throws Exception {
    waitForState(PLAYING);
    Object game = get(canvas, "game");
    key("3");
    // The rate starts at 30: key 3 raises it by one to 31, and key 1 twice lowers it to 29.
    assertEquals(31, getInt(game, "frameRate"));
    key("1");
    key("1");
    assertEquals(29, getInt(game, "frameRate"));
    key("SOFT1");
    // SOFT1 pauses, state 1, and a second SOFT1 resumes; SOFT2 quits to the Game Over form titled
    // Chix.
    assertEquals(1, state());
    key("SOFT1");
    assertEquals(PLAYING, state());
    key("SOFT2");
    waitForForm("Chix");
  }

  /** Claims all but rows 2 to 9, where the Qix is kept, so that a loop reaches the threshold. */
  private void nearlyClear(int level, int clearCount, int lives) throws Exception {
    serially(() -> {
      // Claims x 2 to 79, y 10 to 67 and keeps the Qix above, so the loop at the bottom cuts off
      // the rows below and completes the level.
      fill(grid(), 5, new int[] { 2, 10, 79, 67 });
      placeQix(41, 5);
      set(canvas, "level", (byte) level);
      set(canvas, "clearCount", (byte) clearCount);
      set(canvas, "lives", (byte) lives);
    });
    drawALoop();
    waitForState(7);
    // Even on completion the Qix's own cell, (41, 5), stays open.
    assertEquals(0, grid()[41 + 5 * 82]);
    assertTrue(played("completePlayer"));
  }

  @Test
  public void clearingEveryFourthLevelAddsALifeUpToTenAndLevel39Wins() throws Exception {
    // clearCount 3 with 9 lives: this clear is the fourth, so lives rise to 10; at level 39 with
    // 10 lives they stay 10.
    nearlyClear(0, 3, 9);
    assertEquals(10, getInt(canvas, "lives"));
    Thread.sleep(1600);
    // After the pause, key 5 moves on to level 1, whose percent starts again from 0.
    key("5");
    assertEquals(1, getInt(canvas, "level"));
    assertEquals(0, getInt(canvas, "percent"));

    nearlyClear(39, 7, 10);
    assertEquals(10, getInt(canvas, "lives"));
    Thread.sleep(1600);
    key("5");
    // Clearing level 39 shows the You Won! form instead of another level.
    waitForForm("You Won!");
  }

  /** Moves the cursor onto the first enemy until it is caught. */
  private void meetAnEnemy() throws Exception {
    waitFor("the enemy to catch the cursor", () -> {
      // Each poll moves the cursor onto enemies[0]'s cell on the event thread, but only while
      // playing, since the enemy keeps moving.
      serially(() -> {
        Object enemy = ((Object[]) get(canvas, "enemies"))[0];
        if (state() == PLAYING) {
          call(canvas, "setCursor", call(enemy, "getGridX"), call(enemy, "getGridY"));
        }
      });
      return state() == 5;
    });
  }

  @Test
  public void anEnemyCostsALifeAndTheLastLifeEndsTheGame() throws Exception {
    waitForState(PLAYING);
    meetAnEnemy();
    waitForState(PLAYING);
    // One caught cursor takes the game from 3 lives to 2.
    assertEquals(2, getInt(canvas, "lives"));
    assertTrue(played("explosionPlayer"));
    serially(() -> set(canvas, "lives", (byte) 1));
    // The next meeting is tried only once the cursor has stopped flashing.
    waitFor("the cursor to stop flashing", () -> !(Boolean) get(canvas, "flashing"));
    meetAnEnemy();
    waitForForm("Chix");
  }

  @Test
  public void theQixOnTheTrailCostsALifeAndTakesTheTrailAway() throws Exception {
    waitForState(PLAYING);
    // Two rows off the border, so the trail has cells at x 41 on rows 79 and 78.
    hold("UP", () -> getInt(canvas, "cursorY") < 79);
    serially(() -> placeQix(45, getInt(canvas, "cursorY")));
    waitForState(4);
    // A call hides the game while the cursor dies; the death still ends in play.
    display().setCurrent(new Form("Call"));
    waitForTitle("Call");
    display().setCurrent((Displayable) canvas);
    waitForState(PLAYING);
    assertEquals(2, getInt(canvas, "lives"));
    // No cell keeps value 2 after the death.
    for (byte cell : grid()) {
      assertTrue(cell != 2);
    }
  }

  /** Sets the cells from (x1, y1) to (x2, y2) of each area, both inclusive, to the value. */
  private static void fill(byte[] grid, int value, int[]... areas) {
    for (int[] area : areas) {
      for (int y = area[1]; y <= area[3]; y++) {
        for (int x = area[0]; x <= area[2]; x++) {
          // Both corners inclusive: { 2, 10, 79, 67 } sets 78 columns by 58 rows.
          grid[x + y * 82] = (byte) value;
        }
      }
    }
  }

  /** Lays the trail x 29, y 70 to 79 and closes it with a step down onto the border. */
  private void closeTheTrail() throws Exception {
    serially(() -> {
      fill(grid(), 2, new int[] { 29, 70, 29, 79 });
      // The cursor goes one cell above the trail's end, so a single DOWN step onto row 79 reaches
      // the border.
      call(canvas, "setCursor", 29, 78);
    });
    // Also stops on state 7, where the closing claim has finished the level.
    hold("DOWN", () -> getInt(canvas, "cursorY") == 80 || state() == 7);
  }

  private int pixel(int x, int y) throws Exception {
    int[] rgb = new int[1];
    ((Image) get(canvas, "background")).getRGB(rgb, 0, 1, x + 4, y - 1, 1, 1);
    // The mask drops the alpha byte, leaving plain RGB.
    return rgb[0] & 0xffffff;
  }

  @Test
  public void aClosedLineClaimsAndRevealsOnlyTheCellsCutOffFromTheQix() throws Exception {
    waitForState(PLAYING);
    serially(() -> {
      placeQix(50, 45);
      // All claimed first, then open regions are carved out, so only these cells can change.
      fill(grid(), 5, new int[] { 2, 2, 79, 79 });
      // The Qix's side: a room, a corridor down to the trail and a pocket under the room's right.
      fill(grid(), 0, new int[] { 24, 40, 70, 59 }, new int[] { 24, 60, 28, 79 }, new int[] { 30, 60, 43, 65 });
      // The side cut off: two runs of rows, apart by a row claimed before.
      fill(grid(), 0, new int[] { 30, 70, 39, 74 }, new int[] { 30, 76, 39, 79 });
    });
    closeTheTrail();
    byte[] grid = grid();
    // The pocket joins the Qix's room, so it stays open.
    assertEquals("pocket", 0, grid[36 + 62 * 82]);
    assertEquals(5, grid[35 + 79 * 82]);
    assertEquals("revealed", 0xff80c0, pixel(35, 79));
    // Row 75 was claimed before, so its pixel keeps its old colour while the newly claimed row 79
    // is revealed.
    assertEquals("left as it was", 0xa0a0a0, pixel(35, 75));
  }

  @Test
  public void aLineClosedBetweenTwoEdgesClaimsNothingAndBecomesAnEdge() throws Exception {
    waitForState(PLAYING);
    serially(() -> {
      placeQix(60, 20);
      // Lines at x 28 and 30 enclose the trail at x 29, so closing it cuts off no open cell.
      fill(grid(), 1, new int[] { 28, 70, 28, 79 }, new int[] { 30, 70, 30, 79 });
    });
    closeTheTrail();
    assertEquals(PLAYING, state());
    // percent reads 1 though no open cell was claimed.
    assertEquals(1, getInt(canvas, "percent"));
    assertEquals(1, grid()[29 + 75 * 82]);
  }
}
