/*
 * Runs the MIDlet headless and stands in for the player's hands and eyes: every wait polls a
 * Condition every 20 ms for up to 15 s and fails with the screen then showing. Keys go through the
 * device's J2SEInputMethod as presses and releases, and game state is read and written by
 * reflection, with writes wrapped in serially so they land on the event thread between frames.
 */
package chix;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the MIDlet in MicroEmulator's headless runner with the Siemens device profile, and presses
 * the profile's buttons as the phone window does. The MIDlet's own classes come from
 * MicroEmulator's MIDlet class loader, so their fields are read by name.
 */
public final class Phone {

  /**
   * May throw, so reflective reads can sit inside a condition; an exception ends the wait at once
   * instead of being retried.
   */
  public interface Condition {
    boolean holds() throws Exception;
  }

  private Phone() {
  }

  /** Starts the MIDlet with a new, empty record store; the splash is showing on return. */
  public static void launch() throws Exception {
    Headless.main(new String[] { "--device", "siemens/device.xml", "chix.Chix" });
    // current() is null until the MIDlet sets its first screen, so this polls rather than reading
    // it once.
    waitFor("the first screen", () -> current() != null);
  }

  public static void start() throws Exception {
    launch();
    // Waits past the splash, because menu() starts from the title.
    waitForScreen("unnamed.TitleCanvas");
  }

  /** Starts the MIDlet again in the same emulator, which keeps its record store. */
  public static void restart() throws Exception {
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    waitForScreen("unnamed.TitleCanvas");
  }

  public static Displayable current() {
    // Asks whichever MIDlet MIDletBridge holds as current; after Exit that is the launcher, as
    // ChixTest relies on.
    return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
  }

  public static Display display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
  }

  public static void waitFor(String what, Condition condition) throws Exception {
    // The condition is checked before each 20 ms sleep, so a condition that already holds returns
    // without sleeping.
    for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      if (condition.holds()) {
        return;
      }
    }
    // fail throws an AssertionError naming what was awaited and the Displayable still showing.
    fail("timed out waiting for " + what + "; showing " + current());
  }

  public static Object waitForScreen(String className) throws Exception {
    // Compares class names, since the MIDlet's classes come from another class loader and class
    // literals of the test's loader would never match.
    waitFor(className, () -> current() != null && current().getClass().getName().equals(className));
    return current();
  }

  public static Displayable waitForTitle(String title) throws Exception {
    // title.equals puts the given title first, so a current screen with a null title, such as a
    // canvas, gives false rather than an exception.
    waitFor("the screen " + title, () -> current() != null && title.equals(current().getTitle()));
    return current();
  }

  public static Form waitForForm(String title) throws Exception {
    // The cast throws if the titled screen is not a Form, so a List such as the Menu is awaited
    // with waitForTitle.
    return (Form) waitForTitle(title);
  }

  private static J2SEButton button(String name) {
    for (Object button : DeviceFactory.getDevice().getButtons()) {
      if (((J2SEButton) button).getName().equals(name)) {
        return (J2SEButton) button;
      }
    }
    // A name the profile lacks, such as a misspelt key, ends here.
    throw new IllegalArgumentException(name);
  }

  private static J2SEInputMethod input() {
    return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
  }

  public static void press(String name) {
    // Passes '\0' as the character, so the button alone decides the key.
    input().buttonPressed(button(name), '\0');
  }

  /** The emulator hands a release on 50 ms later; the pause lets it arrive. */
  public static void release(String name) throws InterruptedException {
    input().buttonReleased(button(name), '\0');
    // Three times the 50 ms gives margin, and every key() pays it, spacing successive presses
    // apart.
    Thread.sleep(150);
  }

  public static void key(String name) throws InterruptedException {
    // A tap with no wait between press and release; movement that needs many frames uses hold.
    press(name);
    release(name);
  }

  /** Holds a button down until the condition holds. */
  public static void hold(String name, Condition until) throws Exception {
    press(name);
    // The button stays down while waitFor polls, so the game moves on every frame until the
    // condition is seen.
    waitFor(name + " to take effect", until);
    release(name);
  }

  /** From the title: opens the Menu and picks the item at index. */
  public static void menu(int index) throws Exception {
    key("5");
    waitForTitle("Menu");
    for (int i = 0; i < index; i++) {
      // The Menu opens on its first item, so menu(3) presses DOWN three times to reach the fourth.
      key("DOWN");
    }
    key("SELECT");
  }

  public static Object get(Object object, String name) throws Exception {
    return field(object, name).get(object);
  }

  public static int getInt(Object object, String name) throws Exception {
    // Goes through Number so byte fields such as level read as well as int ones.
    return ((Number) get(object, name)).intValue();
  }

  public static void set(Object object, String name, Object value) throws Exception {
    // Field.set unboxes and only widens, so a byte field needs a Byte: the tests pass (byte) 12,
    // not 12.
    field(object, name).set(object, value);
  }

  private static Field field(Object object, String name) throws NoSuchFieldException {
    // getDeclaredField sees one class only, so the lookup climbs to superclasses; setAccessible
    // opens private fields.
    for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  public static Object call(Object object, String name, Object... args) throws Exception {
    // Sees public methods only and matches by name and argument count; invoke unboxes the Integer
    // arguments for int parameters.
    for (java.lang.reflect.Method method : object.getClass().getMethods()) {
      if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
        return method.invoke(object, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  public interface Action {
    void run() throws Exception;
  }

  /** Runs the action on the event thread, between two frames of the game loop. */
  public static void serially(Action action) throws Exception {
    CountDownLatch done = new CountDownLatch(1);
    // A one-slot array, since the lambda can only capture effectively final locals; it carries the
    // action's exception back to this thread.
    Exception[] failure = new Exception[1];
    display().callSerially(() -> {
      try {
        action.run();
      } catch (Exception e) {
        failure[0] = e;
      }
      done.countDown();
    });
    // Blocks until the event thread has run the action, so the caller sees its writes and any
    // failure, rethrown below.
    done.await();
    if (failure[0] != null) {
      throw failure[0];
    }
  }
}
