/*
 * Checks BoardUtil.isSurrounded on an 82-wide grid and FixedPoint, whose ONE is 65536; parts 1, 1,
 * 5000 give 1.5 less one unit, and with -1 toInt floors to -2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardUtilTest {

  @Test
  public void aCellIsSurroundedUnlessANeighbourIsOpen() {
    byte[] field = new byte[82 * 82];
    java.util.Arrays.fill(field, (byte) 1);
    assertTrue(BoardUtil.isSurrounded(field, 40, 40));
    // Only the diagonal neighbour (41, 41) is opened, so diagonals count.
    field[41 + 41 * 82] = 0;
    assertFalse(BoardUtil.isSurrounded(field, 40, 40));
    field[0] = 0;
    // Cell (0, 0) is 0 itself, yet counts as surrounded: only neighbours are checked, and those
    // off the array are skipped.
    assertTrue("past the edge of the array", BoardUtil.isSurrounded(field, 0, 0));
  }

  @Test
  public void fixedPointKeepsTenThousandthsAndToIntFloors() {
    assertEquals(65536, FixedPoint.ONE);
    assertEquals(65536 + 32767, FixedPoint.fromParts(1, 1, 5000));
    assertEquals(1, FixedPoint.toInt(FixedPoint.fromParts(1, 1, 5000)));
    assertEquals(-2, FixedPoint.toInt(FixedPoint.fromParts(-1, 1, 5000)));
  }
}
