/*
 * Opens a ScoreStore on the record store that Phone.start leaves fresh, and checks its defaults,
 * ranking and settings. The table keeps MAX_SCORES entries as strings, highest first, and a tie
 * ranks below the entries already there: with a at 500 and b at 300, rankFor(300) is 2.
 * qualifies(0) is false, as 0 only ties the default scores. Later inserts push entries down and
 * the last one out: e at 50 falls off when f at 400 arrives. rankFor(100) is -1, because 100 only
 * ties d at the last rank.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import chix.Phone;

/** The record store as the MIDlet leaves it at its first start. */
public class ScoreStoreTest {

  private ScoreStore store;

  @Before
  public void openTheMIDletsStore() throws Exception {
    Phone.start();
    store = new ScoreStore();
  }

  @After
  public void close() {
    store.close();
  }

  @Test
  public void aFreshStoreHoldsTheDefaults() {
    for (int rank = 0; rank < ScoreStore.MAX_SCORES; rank++) {
      assertEquals("0", store.getScore(rank));
      assertEquals("No one", store.getName(rank));
    }
    assertEquals(0, store.getMaxLevel());
    assertEquals(0, store.getSelectedLevel());
    assertTrue(store.isSoundOn());
    assertFalse(store.qualifies(0));
  }

  @Test
  public void tiesRankBelowAndAnInsertMovesTheEntriesBelowDown() {
    store.insertScore("a", 500);
    store.insertScore("b", 300);
    assertEquals(2, store.rankFor(300));
    store.insertScore("c", 300);
    store.insertScore("d", 100);
    store.insertScore("e", 50);
    store.insertScore("f", 400);
    String[] names = { "a", "f", "b", "c", "d" };
    String[] scores = { "500", "400", "300", "300", "100" };
    for (int rank = 0; rank < ScoreStore.MAX_SCORES; rank++) {
      assertEquals(names[rank], store.getName(rank));
      assertEquals(scores[rank], store.getScore(rank));
    }
    assertEquals(-1, store.rankFor(100));
  }

  @Test
  public void theMaxLevelOnlyRisesAndTheSettingsAreKept() {
    store.updateMaxLevel((byte) 5);
    // A lower level leaves the maximum at 5.
    store.updateMaxLevel((byte) 3);
    assertEquals(5, store.getMaxLevel());
    store.setSelectedLevel((byte) 3);
    assertEquals(3, store.getSelectedLevel());
    store.setSoundOn(false);
    assertFalse(store.isSoundOn());
    store.setSoundOn(true);
    assertTrue(store.isSoundOn());
  }
}
