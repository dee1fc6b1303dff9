/*
 * Drives the whole MIDlet through Phone: each test starts the emulator afresh, moves between
 * screens with key presses and menu(index), and checks the screen that appears by class name or
 * title. Where a path needs game state, such as a reached level or a ranking score, the GameCanvas
 * field is written on the event thread before the game is ended, so the Game Over path sees it.
 */
package chix;

import static chix.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The MIDlet's screens, as a player reaches them with the phone's keys. */
public class ChixTest {

  /**
   * Casts the item to StringItem, so it suits only text items; item 1 of the Level form is a
   * Gauge.
   */
  private static String text(Form form, int item) {
    return ((StringItem) form.get(item)).getText();
  }

  /** Ends a New Game with the right soft key and returns the Game Over form. */
  private static Form quitGame() throws Exception {
    key("SOFT2");
    return waitForForm("Chix");
  }

  @Test
  public void splashThenTitleThenAKeyOpensTheMenu() throws Exception {
    launch();
    // Read before any wait: launch returns once a first screen exists, which is the splash, before
    // the title replaces it.
    assertEquals("unnamed.SplashCanvas", current().getClass().getName());
    waitForScreen("unnamed.TitleCanvas");
    key("3");
    List menu = (List) waitForTitle("Menu");
    // menu(index) in the other tests relies on this order, so index 3 is Scores and 6 is Exit.
    String[] items = { "New Game", "Level", "Options", "Scores", "Help", "About", "Exit" };
    assertEquals(items.length, menu.size());
    for (int i = 0; i < items.length; i++) {
      assertEquals(items[i], menu.getString(i));
    }
  }

  @Test
  public void scoresHelpAndAboutGoBackToTheTitle() throws Exception {
    start();
    String[] titles = { "High Scores", "Help", "About" };
    for (int i = 0; i < titles.length; i++) {
      menu(3 + i);
      waitForForm(titles[i]);
      key("SOFT1");
      waitForScreen("unnamed.TitleCanvas");
    }
  }

  @Test
  public void soundOffIsKeptForTheNextStart() throws Exception {
    start();
    menu(2);
    waitForForm("Options");
    // DOWN moves to the second choice and SELECT picks it, turning the sound off; SOFT1 then
    // leaves for the title.
    key("DOWN");
    key("SELECT");
    key("SOFT1");
    waitForScreen("unnamed.TitleCanvas");
    RecordStore store = RecordStore.openRecordStore("Chix", false);
    assertEquals("0", new String(store.getRecord(13)));
    store.closeRecordStore();

    // restart keeps the store, so Options opens with choice 1 already selected.
    restart();
    menu(2);
    assertEquals(1, ((ChoiceGroup) waitForForm("Options").get(0)).getSelectedIndex());
  }

  @Test
  public void levelMenuOffersTheLevelsReachedAndNewGameStartsAtTheChosenOne() throws Exception {
    start();
    menu(1);
    // No level has been reached yet, so the Level form shows this text in place of a gauge.
    assertEquals("\nYou must begin at the first level", text(waitForForm("Chix"), 0));
    key("SOFT1");
    waitForScreen("unnamed.TitleCanvas");

    menu(0);
    Object canvas = waitForScreen("unnamed.GameCanvas");
    // Level 12 at Game Over becomes the highest reached, which the gauge below shows as both its
    // maximum and its value.
    serially(() -> set(canvas, "level", (byte) 12));
    quitGame();
    key("SOFT1");
    waitForForm("High Scores");
    key("SOFT1");
    waitForScreen("unnamed.TitleCanvas");

    menu(1);
    Gauge gauge = (Gauge) waitForForm("Chix").get(1);
    assertEquals(12, gauge.getMaxValue());
    assertEquals(12, gauge.getValue());
    // DOWN moves to the gauge and LEFT lowers it from 12 to 11, the level the next New Game starts
    // at.
    key("DOWN");
    key("LEFT");
    assertEquals(11, gauge.getValue());
    key("SOFT1");
    waitForScreen("unnamed.TitleCanvas");
    menu(0);
    assertEquals(11, getInt(waitForScreen("unnamed.GameCanvas"), "level"));
  }

  @Test
  public void aScoreThatRanksIsEnteredByNameIntoTheHighScores() throws Exception {
    start();
    menu(0);
    Object canvas = waitForScreen("unnamed.GameCanvas");
    // 250 beats the default scores of 0, so Game Over leads to name entry rather than straight to
    // High Scores.
    serially(() -> set(canvas, "score", 250));
    assertEquals("\n  -= Game Over =-", text(quitGame(), 0));
    key("SOFT1");
    waitForForm("Highscore !");
    key("2");
    key("2");
    Thread.sleep(1500);
    key("SOFT1");
    Form scores = waitForForm("High Scores");
    // Each rank takes two items, so rank 2 is item 2: the new b-250 is first and the defaults move
    // down.
    assertEquals(" 1. b-250", text(scores, 0));
    assertEquals(" 2. No one-0", text(scores, 2));
  }

  @Test
  public void aScoreOfNoughtGoesStraightToTheHighScores() throws Exception {
    start();
    menu(0);
    waitForScreen("unnamed.GameCanvas");
    quitGame();
    key("SOFT1");
    assertEquals(" 1. No one-0", text(waitForForm("High Scores"), 0));
  }

  @Test
  public void exitDestroysTheMIDlet() throws Exception {
    start();
    menu(6);
    // Exit hands the emulator back to its launcher, whose own screen is a List.
    waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
    assertTrue(current() instanceof List);
  }
}
