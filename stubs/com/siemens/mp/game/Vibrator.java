// Stand-in for the Siemens phone API: the vibrator is a device that MicroEmulator lacks, so this does nothing.
package com.siemens.mp.game;

public class Vibrator {

  public static void triggerVibrator(int duration) {
  }
}
