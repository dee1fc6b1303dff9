// Stand-in for the Siemens phone API: only the type of an unused field in GameCanvas.
package com.siemens.mp.game;

/**
 * Empty here, unlike the Siemens class, which wraps an Image.
 */
public class ExtendedImage {
}
