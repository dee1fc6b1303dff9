/*
 * Shows a logo centered on a filled background for a set delay. A one-shot timer task then
 * switches the display to the next splash, starting its timer, or to the title canvas, and drops
 * the logo. If the logo fails to load, the constructor runs that task at once, so isLoaded reports
 * false and the title is already current.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends Canvas {

  private Image logoImage;
  private int bgColor;
  private int delay;
  private Display display;
  private Timer timer;
  private TimerTask tt;
  private TitleCanvas titleScreen;
  private SplashCanvas nextSplash;

  public SplashCanvas(MIDlet midlet, String image, int delay, int bgColor, SplashCanvas nextSplash, TitleCanvas titleScreen) {
    this.bgColor = bgColor;
    this.nextSplash = nextSplash;
    this.titleScreen = titleScreen;
    this.delay = delay;
    tt = new TimerTask() {
      public void run() {
        if (nextSplash != null) {
          nextSplash.start();
          display.setCurrent(nextSplash);
          release();
        }
        else {
          display.setCurrent(titleScreen);
          release();
        }
        System.gc();
      }
    };
    // Must be set before the image load below, because a failed load runs the task, which uses
    // display.
    display = Display.getDisplay(midlet);
    try {
      logoImage = Image.createImage(Game.RESOURCE_DIR + image);
    } catch (Exception e) {
      tt.run();
    }
  }

  public void start() {
    timer = new Timer();
    timer.schedule(tt, delay);
  }

  public void paint(Graphics g) {
    g.setColor(bgColor);
    g.fillRect(0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
    g.drawImage(logoImage, 50, 40, Graphics.HCENTER | Graphics.VCENTER);
  }

  public void release() {
    logoImage = null;
    timer = null;
    tt = null;
  }

  public boolean isLoaded() {
    if (logoImage == null) {
      return false;
    }
    else {
      return true;
    }
  }
}
