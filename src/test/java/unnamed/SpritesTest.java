/*
 * Moves the sprites over a fixed board: a two-cell ring of line cells, a finished line at x 40,
 * claimed cells left of it and open cells right. The emulator is started once for the class,
 * before any image is made. Enemies must stay on value 1 and the Qix on value 0, checked after
 * every one of 2000 moves.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import chix.Phone;

/** The enemies run on the lines, the Qix in the open area. */
public class SpritesTest {

  private static final int W = 82;

  @BeforeClass
  public static void startTheEmulator() throws Exception {
    Phone.start();
  }

  /** The board of a new level with a finished line at x 40 and the area left of it claimed. */
  private static byte[] board() {
    byte[] grid = new byte[W * W];
    for (int y = 0; y < W; y++) {
      for (int x = 0; x < W; x++) {
        // The ring covers x and y 0, 1, 80 and 81.
        boolean ring = x < 2 || y < 2 || x > 79 || y > 79;
        grid[x + y * W] = (byte) (ring || x == 40 ? 1 : x < 40 ? 5 : 0);
      }
    }
    return grid;
  }

  @Test
  public void anEnemyMovesOnlyOnCellsOfOne() {
    byte[] grid = board();
    Roamer roamer = new Roamer(Image.createImage(8, 8), null, 40, 1, (byte) 1);
    for (int i = 0; i < 2000; i++) {
      roamer.move(grid);
      assertEquals("at " + roamer.getGridX() + "," + roamer.getGridY(), 1, grid[roamer.getGridX() + roamer.getGridY() * W]);
    }
  }

  @Test
  public void theQixMovesOnlyOnCellsOfNought() {
    byte[] grid = board();
    Qix qix = new Qix(Image.createImage(16, 16));
    // spawn places the Qix before it moves; each step must land on an open cell, x 41 to 79.
    qix.spawn(grid);
    for (int i = 0; i < 2000; i++) {
      qix.move(grid, false);
      assertEquals("at " + qix.getGridX() + "," + qix.getGridY(), 0, grid[qix.getGridX() + qix.getGridY() * W]);
    }
  }

  @Test
  public void theQixMeetsTheTrailAboveAndBelowItsCentre() {
    Qix qix = new Qix(Image.createImage(16, 16));
    qix.posX = 65;
    qix.posY = 40;
    // The Qix is at (65, 40) and the trail cell at x 60, rows 33 to 47: every offset within 7 rows
    // counts as a hit.
    for (int dy = -7; dy <= 7; dy++) {
      byte[] grid = board();
      grid[60 + (40 + dy) * W] = 2;
      assertTrue("trail at dy " + dy, qix.hitsTrail(grid));
    }
  }
}
