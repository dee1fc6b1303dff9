/*
 * Holds one shared Game, created by init and returned by getInstance, which loads the fonts, the
 * stored sound setting, the sound players, the player sprite and the game images once at startup.
 * Image load failures are only printed and leave their fields null. getInstance returns null until
 * init has run.
 */
package unnamed;

import chix.Chix;

import com.siemens.mp.color_game.Sprite;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class Game {

  public Chix chix = null;
  public boolean soundOn;
  public boolean paused;
  private static Game instance = null;

  public Font smallFont;
  public Font boldFont;
  public SoundPlayer sound;

  public static final int SCREEN_WIDTH = 101;
  public static final int SCREEN_HEIGHT = 80;
  public static final String RESOURCE_DIR = "/chix/res/";
  public Sprite playerSprite;

  public int levelCount;
  public int frameRate = 30;
  public Image[] enemyImages;
  public Image livesImage;
  public Image cifImage;
  public Image lettersImage;
  public Image qixImage;

  private Game(Chix chix) {
    super();
    this.chix = chix;
    soundOn = true;
    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    ScoreStore scoreStore = new ScoreStore();
    // The stored sound flag overrides the default of true set above.
    soundOn = scoreStore.isSoundOn();
    paused = false;
    scoreStore.close();
    scoreStore = null;

    sound = new SoundPlayer();

    try {
      Image spritesImage = Image.createImage(RESOURCE_DIR + "player.png");
      // Frames in the player image are 8 by 8 pixels.
      playerSprite = new Sprite(spritesImage, 8, 8);
    } catch (Exception e) {
      System.out.println("Error when creating player sprite " + e.toString());
    }

    String[] enemyResources = { "enemy_atom.png", "enemy_cuboid.png", "enemy_gears.png", "enemy_tetra.png" };

    enemyImages = new Image[enemyResources.length];

    for (int i = 0; i < enemyResources.length; i++) {
      try {
        enemyImages[i] = Image.createImage(RESOURCE_DIR + enemyResources[i]);
      } catch (Exception e) {
        System.out.println("error: " + e.toString());
      }
    }

    try {
      // These four loads share one try, so a failure stops the images after it from loading.
      livesImage = Image.createImage(RESOURCE_DIR + "live.png");
      cifImage = Image.createImage(RESOURCE_DIR + "cif.png");
      lettersImage = Image.createImage(RESOURCE_DIR + "letters.png");
      qixImage = Image.createImage(RESOURCE_DIR + "qix.png");
    } catch (Exception e) {
      System.out.println("error: " + e.toString());
    }

    levelCount = 0;
    // Find out the level count.
    while (hasResource(levelCount + ".png")) {
      levelCount++;
    }

  }

  public static void init(Chix chix) {
    if (instance == null) {
      instance = new Game(chix);
    }
  }

  public static Game getInstance() {
    return instance;
  }

  public boolean hasResource(String resource) {
    // Only the existence of the absolute resource path is tested; the stream is closed at once.
    InputStream is = new byte[1].getClass().getResourceAsStream(RESOURCE_DIR + resource);
    if (is == null) {
      return false;
    }
    try {
      is.close();
      is = null;
    } catch (Exception e) {

    }
    return true;
  }

  public void playSound(int soundtype) {
    // When sound is off, no player is started.
    if (!soundOn) {
      return;
    }
    sound.play(soundtype);
  }

  public void releaseFonts() {
    smallFont = null;
    boldFont = null;
    System.gc();
  }
}
