/*
 * Keeps the high-score table and the settings in one record store, one decimal or text string per
 * record; the constructor opens it and callers close it after each use. On an empty store, the
 * constructor writes defaults: five "0"/"No one" score pairs, then max level 0, selected level 0
 * and sound on. Rank r uses record 1+2r for its score and record 2+2r for its name. The five ranks
 * therefore fill records 1 to 10, and the settings follow at 11, 12 and 13.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public class ScoreStore {

  private static final String STORE_NAME = "Chix";
  public static final int MAX_SCORES = 5;
  private RecordStore store = null;

  public ScoreStore() {
    try {
      store = RecordStore.openRecordStore(STORE_NAME, true);
      if (store.getNumRecords() == 0) {
        for (int i = 0; i < MAX_SCORES; i++) {
          System.out.println("create");
          appendRecord("0");
          appendRecord("No one");
        }
        appendRecord("0"); // Max Level
        appendRecord("0"); // Selected Level
        appendRecord("1"); // Sound
        appendRecord("1");
      }
    } catch (Exception e) {
      System.out.println(e.toString());
    }
    System.out.println("end create");
  }

  private void appendRecord(String text) {
    byte[] rec = text.getBytes();
    int len = rec.length;
    try {
      store.addRecord(rec, 0, len);
    } catch (Exception e) {
      System.err.println(e.toString());
    }
  }

  private void writeRecord(int recordId, String text) {
    byte[] rec = text.getBytes();
    int len = rec.length;
    try {
      store.setRecord(recordId, rec, 0, len);
    } catch (Exception e) {
      System.err.println(e.toString());
    }
  }

  private String readRecord(int recordId) {
    int len = 0;
    // Each record is read into a 30-byte buffer.
    byte[] recData = new byte[30];
    try {
      len = store.getRecord(recordId, recData, 0);
    } catch (Exception e) {
      System.err.println("read record " + recordId + " " + e.toString());
    }
    return new String(recData, 0, len);
  }

  public void close() {
    try {
      store.closeRecordStore();
    } catch (Exception e) {
      System.err.println(e.toString());
    }
  }

  public boolean qualifies(int score) {
    if (rankFor(score) == -1)
      return false;
    return true;
  }

  public int rankFor(int score) {
    // Returns the first rank whose stored score is strictly lower, so a tie keeps the older entry
    // ahead: against 500, 300, 0, 0, 0, a score of 300 gets rank 2 and a score of 0 gets -1.
    for (int i = 0; i < MAX_SCORES; i++) {
      int iScore = Integer.valueOf(getScore(i)).intValue();
      if (score > iScore)
        return i;
    }
    return -1;
  }

  public void insertScore(String name, int score) {
    int position = rankFor(score);
    if (position == -1)
      return;
    // Moves each entry from rank 3 down to the new position one place lower, dropping the old rank
    // 4 entry, then writes the new entry at its rank.
    for (int j = (MAX_SCORES - 1); j > position; j--) {
      int prevScore = Integer.valueOf(getScore(j - 1)).intValue();
      setScore(j, prevScore);
      String prevName = getName(j - 1);
      setName(j, prevName);
    }
    setScore(position, score);
    setName(position, name);
  }

  public byte getMaxLevel() {
    return Integer.valueOf(readRecord(MAX_SCORES * 2 + 1)).byteValue();
  }

  public byte getSelectedLevel() {
    return Integer.valueOf(readRecord(MAX_SCORES * 2 + 2)).byteValue();
  }

  public String getScore(int rank) {
    return readRecord(1 + rank * 2);
  }

  public String getName(int rank) {
    return readRecord(2 + rank * 2);
  }

  public void updateMaxLevel(byte level) {
    // Only ever raises the stored level; a lower or equal level leaves it unchanged.
    if (level > getMaxLevel()) {
      writeRecord(MAX_SCORES * 2 + 1, String.valueOf(level));
    }
  }

  public void setSelectedLevel(byte level) {
    writeRecord(MAX_SCORES * 2 + 2, String.valueOf(level));
  }

  public void setScore(int rank, int score) {
    writeRecord(1 + rank * 2, String.valueOf(score));
  }

  public void setName(int rank, String name) {
    writeRecord(2 + rank * 2, name);
  }

  private boolean readFlag(int recordId) {
    final int val = Integer.valueOf(readRecord(recordId)).intValue();
    // Any stored value other than 1 reads as false.
    if (val == 1) {
      return true;
    }
    return false;
  }

  private void writeFlag(int recordId, boolean value) {
    if (value) {
      writeRecord(recordId, "1");
    }
    else {
      writeRecord(recordId, "0");
    }
  }

  public void setSoundOn(boolean sound) {
    writeFlag(MAX_SCORES * 2 + 3, sound);
  }

  public boolean isSoundOn() {
    return readFlag(MAX_SCORES * 2 + 3);
  }
}
