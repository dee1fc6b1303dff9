// Stand-in for the Siemens phone API: GameCanvas has MIDP 2.0's contract, so it extends MicroEmulator's.
package com.siemens.mp.color_game;

public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas {

  protected GameCanvas(boolean suppressKeyEvents) {
    super(suppressKeyEvents);
  }
}
