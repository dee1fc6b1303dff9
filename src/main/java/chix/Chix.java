/*
 * Drives the MIDlet's screens: a splash leads to the title canvas, a key press there opens the
 * menu list, and menu picks and the Back and Ok commands are routed through commandAction to forms
 * built by showScreen. Screens that load the game or read and write storage go through
 * scheduleScreen, which shows a Loading form and builds the target on a Timer thread. The
 * screenState field tells commandAction which form an Ok came from. clearScreen resets it and
 * drops every form field before each new screen is built. Levels, the sound setting and high
 * scores live in ScoreStore, which is opened and closed for each use.
 */
package chix;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.Game;
import unnamed.ScoreStore;
import unnamed.SplashCanvas;
import unnamed.TitleCanvas;

public class Chix extends MIDlet implements CommandListener {

  private static final String TITLE = "Chix";
  private Game game;
  /**
   * Level passed to GameCanvas when a game starts; it is loaded from the store and replaced by the
   * gauge value on the level screen.
   */
  private byte selectedLevel;
  /**
   * Highest unlocked level from the store; zero keeps the Level menu on a notice form, and any
   * other value bounds the level gauge.
   */
  private byte maxLevel;
  /**
   * Records which Ok-bearing form is showing, so commandAction knows what Ok means; clearScreen
   * sets it to 99, which matches no screen constant.
   */
  private byte screenState;
  public TitleCanvas titleCanvas = null;
  public Form currentForm;
  public Form loadingForm;
  private List menuList;
  /**
   * Both commands use the BACK type, so commandAction tells them apart by reference, not by type.
   */
  private Command backCommand = new Command("Back", Command.BACK, 1);
  private Command okCommand = new Command("Ok", Command.BACK, 1);
  private ChoiceGroup soundChoice;
  private Gauge levelGauge;
  /**
   * Checked against the high-score table when Ok is pressed on the won or game-over form, and
   * reset to 0 once it has been saved.
   */
  public int score;
  public TextField nameField;
  private Timer timer;
  private TimerTask timerTask;
  private byte pendingScreen;

  public static final byte SCREEN_OPTIONS = 0;
  public static final byte SCREEN_WON = 1;
  public static final byte SCREEN_GAME_OVER = 2;
  public static final byte SCREEN_HIGHSCORE_ENTRY = 3;
  public static final byte SCREEN_LEVEL_SELECT = 4;
  public static final byte SCREEN_HIGH_SCORES = 5;
  public static final byte SCREEN_MENU = 6;
  public static final byte SCREEN_GAME = 7;
  public static final byte SCREEN_SAVE_NAME = 8;

  public Chix() {
    titleCanvas = null;
    loadProgress();
    loadingForm = new Form(TITLE);
    loadingForm.append("\n\n       Loading...");
  }

  public void destroyApp(boolean unconditional) {
    // Clears the display first, so the title canvas is no longer current while its image is
    // released.
    Display.getDisplay(this).setCurrent(null);
    if (titleCanvas != null) {
      titleCanvas.releaseImage();
      titleCanvas = null;
      System.gc();
    }
  }

  public void pauseApp() {
  }

  public void startApp() {
    // The title canvas must exist before the splash is built, because the splash switches to it
    // when its timer fires or when the logo fails to load.
    initTitle();
    Game.init(this);
    SplashCanvas splash = new SplashCanvas(this, "logo.png", 1000, 0xffffff, null, titleCanvas);
    if (splash.isLoaded()) {
      showDisplayable(splash);
      splash.start();
    }
    else {
      showTitle();
    }
    game = Game.getInstance();
  }

  public void initTitle() {
    clearScreen();
    if (titleCanvas == null) {
      titleCanvas = new TitleCanvas();
    }
  }

  public void showTitle() {
    initTitle();
    showDisplayable(titleCanvas);
  }

  public void showMenu() {
    // The indices of these entries are the case labels in commandAction, so reordering the entries
    // means renumbering the switch.
    final String[] menuName = { "New Game", "Level", "Options", "Scores", "Help", "About", "Exit" };
    menuList = new List("Menu", List.IMPLICIT, menuName, null);
    menuList.setCommandListener(this);
    showDisplayable(menuList);
  }

  public void loadProgress() {
    // Opening the store on a fresh install writes default records, so both levels then read as 0.
    ScoreStore scoreStore = new ScoreStore();
    maxLevel = scoreStore.getMaxLevel();
    selectedLevel = scoreStore.getSelectedLevel();
    scoreStore.close();
    scoreStore = null;
  }

  public void commandAction(Command c, Displayable d) {
    // A menu pick acts on the selected index whatever the command; the Back and Ok checks below
    // still run afterwards.
    if (d == menuList) {
      final int menuIndex = menuList.getSelectedIndex();
      switch (menuIndex) {
      case 0:
        // Frees the title image before the game canvas loads; because the field is then null,
        // showTitle later builds a fresh TitleCanvas.
        if (titleCanvas != null) {
          titleCanvas.releaseImage();
          titleCanvas = null;
          System.gc();
        }
        scheduleScreen(SCREEN_GAME);
        break;
      case 1:
        // A maxLevel of 0 means only the first level is open, so a notice with Back is shown
        // instead of the gauge.
        if (maxLevel == 0) {
          currentForm = new Form(TITLE);
          currentForm.append("\nYou must begin at the first level");
          currentForm.addCommand(backCommand);
          currentForm.setCommandListener(this);
          showDisplayable(currentForm);
        }
        else {
          showScreen(SCREEN_LEVEL_SELECT);
        }
        break;
      case 2:
        showScreen(SCREEN_OPTIONS);
        break;
      case 3:
        scheduleScreen(SCREEN_HIGH_SCORES);
        break;
      case 4:
        currentForm = new Form("Help");
        currentForm
            .append("The aim of the game is to reveal the hidden pictures by filling a certain percentage of the play area.\n\nYou can move your sphere around the play area with the joystick to draw shapes.\n\nContact with a border enemy means death. Also the vector cube may not touch your trail or you die as wall.\n\nWhen you wait too long while drawing, a spark will close in on you and destroy you.\n\nFilling a certain percentage of the play area will advance you to the next level. Making larger shapes scores bonus points.\n\nDuring the game, press the left soft key to pause the game and the right soft key to quit.\n\nGood luck!\n\n");
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        showDisplayable(currentForm);
        break;
      case 5:
        currentForm = new Form("About");
        currentForm
            .append("-----------------------\n       Coding:\n-----------------------\nCodeworks\nwww.codeworks.example\n\n-----------------------\n Original Version:\n-----------------------\nAlex Sample\n\n-----------------------\n   Java Graphics:\n-----------------------\nSam Artist\n\n-----------------------\nOriginal Graphics:\n-----------------------\nPat Painter\nKim Drawer\n\n(c)2004, Demo Publisher\nwww.\ndemo-publisher.example\n\n");
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        showDisplayable(currentForm);
        break;
      case 6:
        game.releaseFonts();
        destroyApp(false);
        notifyDestroyed();
        break;
      }
    }
    // Back on any form, such as Help, About, the level notice or the high scores, returns to the
    // title.
    if (c == backCommand) {
      showTitle();
    }
    else if (c == okCommand) {
      if (screenState == SCREEN_OPTIONS) {
        ScoreStore scoreStore = new ScoreStore();
        // Index 0 is "On" and index 1 is "Off", matching the order built in showScreen.
        if (soundChoice.getSelectedIndex() == 0) {
          game.soundOn = true;
        }
        else {
          game.soundOn = false;
        }
        scoreStore.setSoundOn(game.soundOn);
        scoreStore.close();
        scoreStore = null;
        showTitle();
      }
      else if (screenState == SCREEN_HIGHSCORE_ENTRY) {
        // The name is saved on the Timer thread through SCREEN_SAVE_NAME, which showScreen turns
        // into a store insert followed by the high-score table.
        scheduleScreen(SCREEN_SAVE_NAME);
      }
      else if (screenState == SCREEN_WON || screenState == SCREEN_GAME_OVER) {
        ScoreStore scoreStore = new ScoreStore();
        // A score qualifies when it beats at least one stored score: against 500, 300, 0, 0, 0, a
        // score of 300 qualifies at rank 2, while 0 does not.
        if (!scoreStore.qualifies(score)) {
          scoreStore.close();
          scoreStore = null;
          scheduleScreen(SCREEN_HIGH_SCORES);
        }
        else {
          scoreStore.close();
          scoreStore = null;
          showScreen(SCREEN_HIGHSCORE_ENTRY);
        }
      }
      else if (screenState == SCREEN_LEVEL_SELECT) {
        // The gauge maximum is maxLevel, so the chosen level never exceeds the highest unlocked
        // one.
        selectedLevel = (byte) levelGauge.getValue();
        showTitle();
      }
      else {
        clearScreen();
      }
    }
  }

  public void clearScreen() {
    screenState = 99;
    currentForm = null;
    menuList = null;
    soundChoice = null;
    levelGauge = null;
    nameField = null;
    System.gc();
  }

  /**
   * Shows the Loading form, then builds the target screen on a Timer thread 1 ms later. The task
   * cancels the timer and clears the timer fields once the screen is shown.
   */
  private void scheduleScreen(byte screen) {
    pendingScreen = screen;
    showDisplayable(loadingForm);
    timerTask = new TimerTask() {
      public void run() {
        // Ends the timer's thread once this task is done; no other task is scheduled on it.
        timer.cancel();
        showScreen(pendingScreen);
        timer = null;
        timerTask = null;
      }
    };
    timer = new Timer();
    timer.schedule(timerTask, 1);
  }

  public void showScreen(final byte screen) {
    // A local copy of the target, so SCREEN_SAVE_NAME can become SCREEN_HIGH_SCORES after the
    // insert; it hides the field of the same name.
    byte pendingScreen = screen;
    if (screen == SCREEN_SAVE_NAME) {
      ScoreStore scoreStore = new ScoreStore();
      // Inserts at the rank given by rankFor, shifting lower entries down and dropping the last
      // one; this must run before clearScreen nulls nameField.
      scoreStore.insertScore(nameField.getString(), score);
      scoreStore.close();
      scoreStore = null;
      score = 0;
      pendingScreen = SCREEN_HIGH_SCORES;
    }

    clearScreen();
    switch (pendingScreen) {
    case SCREEN_MENU:
      break;
    case SCREEN_GAME:
      showDisplayable(new GameCanvas(selectedLevel));
      currentForm = null;
      break;
    // The game-over and won forms carry Ok and set screenState, so commandAction runs the
    // high-score check for them.
    case SCREEN_GAME_OVER:
      screenState = SCREEN_GAME_OVER;
      currentForm = new Form(TITLE);
      currentForm.append("\n  -= Game Over =-");
      currentForm.addCommand(okCommand);
      currentForm.setCommandListener(this);
      break;
    case SCREEN_WON:
      screenState = SCREEN_WON;
      currentForm = new Form("You Won!");
      currentForm
          .append("\nYou have conquered all 40 levels and revealed all Chix.\n\nLook out for more challenging and sexy games.\nSurf to www.\ndemo-publisher.example\n\n");
      currentForm.addCommand(okCommand);
      currentForm.setCommandListener(this);
      break;
    case SCREEN_OPTIONS:
      screenState = SCREEN_OPTIONS;
      currentForm = new Form("Options");
      currentForm.addCommand(okCommand);
      String[] optionName = { "On", "Off" };
      soundChoice = new ChoiceGroup("Sound", Choice.EXCLUSIVE, optionName, null);
      // An exclusive group selects index 0 ("On") by default, so only Off needs setting.
      if (!game.soundOn) {
        soundChoice.setSelectedIndex(1, true);
      }
      optionName = null;
      currentForm.append(soundChoice);
      currentForm.setCommandListener(this);
      break;
    case SCREEN_LEVEL_SELECT:
      screenState = SCREEN_LEVEL_SELECT;
      loadProgress();
      // The max is set to maxLevel before the value, so a level above the first max of 9 is kept.
      levelGauge = new Gauge("Choose the level:", true, 9, 0);
      levelGauge.setMaxValue(maxLevel);
      levelGauge.setValue(selectedLevel);
      currentForm = new Form(TITLE);
      currentForm.append("\n");
      currentForm.append(levelGauge);
      currentForm.addCommand(okCommand);
      currentForm.setCommandListener(this);
      break;
    case SCREEN_HIGH_SCORES:
      currentForm = new Form("High Scores");
      ScoreStore scoreStore = new ScoreStore();
      // Writes one line per rank, formatted as " 1. name-score", in the store's rank order with
      // the highest score first.
      for (int i = 0; i < ScoreStore.MAX_SCORES; i++) {
        String scoreStr = String.valueOf(scoreStore.getScore(i));
        if (i == 9) {
          currentForm.append("10." + scoreStore.getName(i) + "-" + scoreStr);
        }
        else {
          currentForm.append(" " + (i + 1) + ". " + scoreStore.getName(i) + "-" + scoreStr);
        }
        currentForm.append("\n");
      }
      scoreStore.close();
      scoreStore = null;
      currentForm.addCommand(backCommand);
      currentForm.setCommandListener(this);
      break;
    case SCREEN_HIGHSCORE_ENTRY:
      screenState = SCREEN_HIGHSCORE_ENTRY;
      currentForm = new Form("Highscore !");
      currentForm.append("\n");
      nameField = new TextField("Enter your name:", "", 5, TextField.ANY);
      currentForm.append(nameField);
      currentForm.addCommand(okCommand);
      currentForm.setCommandListener(this);
      break;
    }
    showDisplayable(currentForm);
  }

  public void showDisplayable(Displayable d) {
    Display.getDisplay(this).setCurrent(d);
  }
}
