// Stand-in for the Siemens phone API: plays through MicroEmulator's MMAPI player.
package com.siemens.mp.media;

import javax.microedition.media.MediaException;

public class Player {

  private final javax.microedition.media.Player player;

  Player(javax.microedition.media.Player player) {
    this.player = player;
  }

  public void start() throws MediaException {
    player.start();
  }
}
