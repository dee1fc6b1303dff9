// Stand-in for the Siemens phone API: Sprite has MIDP 2.0's contract, so it extends MicroEmulator's.
package com.siemens.mp.color_game;

import javax.microedition.lcdui.Image;

public class Sprite extends javax.microedition.lcdui.game.Sprite {

  public Sprite(Image image, int frameWidth, int frameHeight) {
    super(image, frameWidth, frameHeight);
  }
}
