/*
 * Creates one media player per MIDI file and starts the one matching SHAPE, EXPLOSION or COMPLETE;
 * any other value plays nothing. Load and play errors are only printed.
 */
package unnamed;

import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

public class SoundPlayer {
  public static final int SHAPE = 0;
  public static final int EXPLOSION = 1;
  public static final int COMPLETE = 2;
  private Player shapePlayer;
  private Player completePlayer;
  private Player explosionPlayer;
  
  public SoundPlayer() {
    // One try covers all three loads, so a failed load leaves the later players null and their
    // play calls end in the catch.
    try {
      shapePlayer = Manager.createPlayer( Game.RESOURCE_DIR + "shape.mid" );
      completePlayer = Manager.createPlayer( Game.RESOURCE_DIR + "complete.mid" );
      explosionPlayer = Manager.createPlayer( Game.RESOURCE_DIR + "xplo.mid" );
    }
    catch (Exception e) {
      System.out.println("can't load");
    }
  }
  
  public void play(int soundType) {
    try {
      switch (soundType) {
      case SoundPlayer.SHAPE:
        shapePlayer.start();
        break;
      case SoundPlayer.EXPLOSION:
        explosionPlayer.start();
        break;
      case SoundPlayer.COMPLETE:
        completePlayer.start();
        break;
      }
    } catch (Exception e) {
      System.out.println("can't play");
    }
  }

}
