// Stand-in for the Siemens phone API: plays through MicroEmulator's MMAPI player.
package com.siemens.mp.media;

import javax.microedition.media.MediaException;

public class Player {

  private final String resource;
  private javax.microedition.media.Player player;

  Player(String resource) throws MediaException {
    this.resource = resource;
    player = Manager.open(resource);
  }

  /** Plays the sound from the beginning again once MicroEmulator's player has closed at its end. */
  public void start() throws MediaException {
    if (player.getState() == javax.microedition.media.Player.CLOSED) {
      player = Manager.open(resource);
    }
    player.start();
  }
}
