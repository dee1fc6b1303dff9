// Stand-in for the Siemens phone API: hands the resource on to MicroEmulator's MMAPI as MIDI.
package com.siemens.mp.media;

import java.io.IOException;

import javax.microedition.media.MediaException;

public class Manager {

  public static Player createPlayer(String resource) throws IOException, MediaException {
    return new Player(resource);
  }

  static javax.microedition.media.Player open(String resource) throws MediaException {
    try {
      return javax.microedition.media.Manager.createPlayer(
          Manager.class.getResourceAsStream(resource), "audio/midi");
    } catch (IOException e) {
      throw new MediaException(e.toString());
    }
  }
}
