import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;
import sojamo.drop.DropEvent;

/**
 * Each test starts the real sketch as main() does, under a display (Xvfb), with its sketch folder
 * a temporary directory, and drives the stand-in Wiimotes, the window's mouse and keys.
 */
public class WiiControllTest {
  static Robot robot;
  /**
   * Filled by the AWT listener on the event thread and read or cleared by the test thread, so it
   * uses a copy-on-write list. Entries read like "press 65" or "mouse release 1", with the key
   * code or mouse button number.
   */
  static List<String> events = new CopyOnWriteArrayList<String>();
  /**
   * JUnit gives each test a fresh folder, which becomes the sketch folder where settings.txt is
   * read and rewritten.
   */
  @TempDir
  Path dir;
  /**
   * Stays null if a test fails before the sketch is found, and stop then skips disposal.
   */
  WiiControll sketch;

  @BeforeAll
  static void listen() throws Exception {
    robot = new Robot();
    // The listener is global, so it also records keys and clicks that the sketch itself sends to
    // the display, which the binding and stick tests look for.
    Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
      if (e.getID() == KeyEvent.KEY_PRESSED || e.getID() == KeyEvent.KEY_RELEASED) {
        events.add((e.getID() == KeyEvent.KEY_PRESSED ? "press " : "release ") + ((KeyEvent) e).getKeyCode());
      } else if (e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == MouseEvent.MOUSE_RELEASED) {
        events.add((e.getID() == MouseEvent.MOUSE_PRESSED ? "mouse press " : "mouse release ") + ((MouseEvent) e).getButton());
      }
    }, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
  }

  /**
   * devices is a comma-separated list of names, or null for none. settings is the text of
   * settings.txt, or null for no file.
   */
  void start(String devices, String settings) throws Exception {
    if (settings != null) {
      // The file has to exist before main runs, because the sketch loads its settings at start.
      Files.writeString(dir.resolve("settings.txt"), settings);
    }
    if (devices == null) {
      // System properties outlive a test, so a list set by an earlier test must be cleared here.
      System.clearProperty("procontroll.devices");
    } else {
      System.setProperty("procontroll.devices", devices);
    }
    WiiControll.main(new String[] { "--sketch-path=" + dir });
    for (Frame frame : Frame.getFrames()) {
      // Frames disposed by earlier tests are no longer displayable and are skipped. Only the live
      // window is searched for the sketch component.
      for (Component c : frame.isDisplayable() ? ((JFrame) frame).getContentPane().getComponents() : new Component[0]) {
        if (c instanceof WiiControll) {
          sketch = (WiiControll) c;
        }
      }
    }
    // The splash's grey at the window centre shows that the sketch has drawn and sits where at()
    // expects.
    waitFor("the splash on screen", () -> pixel(200, 150).equals(new Color(0xd0d0d0)));
    sketch.requestFocus();
    waitFor("the keyboard focus", () -> sketch.isFocusOwner());
    // Drops any events from startup, so later checks see only the test's own actions.
    events.clear();
  }

  @AfterEach
  void stop() {
    if (sketch != null) {
      sketch.dispose();
      sketch.frame.dispose();
    }
  }

  /**
   * Polls every 10 ms for up to 10 s, then fails with a message naming what it waited for.
   */
  static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
      robot.delay(10);
    }
  }

  void frames(int n) {
    // Takes the count before waiting. For example, at frame 100 with n = 3 it returns once frame
    // 103 is reached, so the sketch's draw has seen the earlier change.
    int end = sketch.frameCount + n;
    waitFor(n + " frames", () -> sketch.frameCount >= end);
  }

  String status() {
    try {
      // Textlabel keeps its text in a package-private field, so it is read by reflection.
      Field text = controlP5.Textlabel.class.getDeclaredField("text");
      text.setAccessible(true);
      return (String) text.get(sketch.statusBar);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * How many objects are registered for the sketch's draw, read from Processing's register. A
   * count taken while a frame replaces the nunchuk's tooltips is one short, so the larger of two
   * counts a frame apart is taken.
   */
  int drawHandlers() {
    try {
      // Processing keeps its registered handlers in a private map keyed by method name. The "draw"
      // entry holds a count of its objects.
      Field map = PApplet.class.getDeclaredField("registerMap");
      map.setAccessible(true);
      Object draw = ((Map<?, ?>) map.get(sketch)).get("draw");
      Field count = draw.getClass().getDeclaredField("count");
      count.setAccessible(true);
      int first = count.getInt(draw);
      frames(1);
      return Math.max(first, count.getInt(draw));
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  void waitForStatus(String text) {
    waitFor("status " + text, () -> status().equals(text));
  }

  List<String> settingsFile(String name) {
    try {
      Path file = dir.resolve(name);
      // A missing file gives an empty list, so contains checks fail instead of throwing.
      return Files.exists(file) ? Files.readAllLines(file) : List.of();
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** Where runSketch placed the window, centred; without a window manager AWT may report 0,0. */
  Point at() {
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    // For example, a 400 by 300 window on a 1024 by 768 screen gives the corner 312, 234.
    return new Point((screen.width - sketch.width) / 2, (screen.height - sketch.height) / 2);
  }

  void move(int x, int y) {
    Point at = at();
    // A jump into the window may come as an enter event alone; the second step is a move in it.
    robot.mouseMove(at.x + x + 1, at.y + y);
    robot.mouseMove(at.x + x, at.y + y);
    // Waits until the sketch itself reports the position, so the next press lands where intended.
    waitFor("the pointer at " + x + "," + y, () -> sketch.mouseX == x && sketch.mouseY == y);
  }

  void click(int x, int y) {
    move(x, y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    waitFor("the press", () -> sketch.mousePressed);
    // Holds the button over two frames so the sketch's draw sees mousePressed. A press and release
    // between frames could go unseen.
    frames(2);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    frames(2);
  }

  /** Hands a key to the sketch as AWT does, on the event thread. */
  void key(int code, boolean down) throws Exception {
    // Zero modifiers and an undefined key char: only the key code matters to these tests.
    KeyEvent e = new KeyEvent(sketch, down ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED);
    // Dispatching on the event thread passes the key through the component's normal processing, as
    // a real key would.
    EventQueue.invokeAndWait(() -> sketch.dispatchEvent(e));
    waitFor("the key", () -> sketch.keyPressed == down);
    frames(2);
  }

  void button(int index, boolean down) {
    sketch.wiimotes[0].device.getButton(index).setPressed(down);
    frames(3);
  }

  void stick(int index, float x, float y) {
    sketch.wiimotes[0].device.getStick(index).set(x, y);
    frames(3);
  }

  Color pixel(int x, int y) {
    Point at = at();
    return robot.getPixelColor(at.x + x, at.y + y);
  }

  static boolean dark(Color c) {
    // For example, the splash grey 0xd0d0d0 sums to 624 and is not dark, while black sums to 0.
    return c.getRed() + c.getGreen() + c.getBlue() < 300;
  }

  /** True when a pixel of the area (x, y, w, h) is dark, or else strongly coloured, as a burst's lines are. */
  boolean drawnIn(int x, int y, int w, int h, boolean coloured) {
    Point at = at();
    BufferedImage shot = robot.createScreenCapture(new Rectangle(at.x + x, at.y + y, w, h));
    // Walks the capture row by row. With w = 80, i = 170 is the pixel at x 10, y 2.
    for (int i = 0; i < w * h; i++) {
      Color c = new Color(shot.getRGB(i % w, i / w));
      int max = Math.max(c.getRed(), Math.max(c.getGreen(), c.getBlue()));
      int min = Math.min(c.getRed(), Math.min(c.getGreen(), c.getBlue()));
      // A strong colour means the largest channel exceeds the smallest by over 100. Pure green
      // (255 against 0) passes, and any grey (spread 0) fails.
      if (coloured ? max - min > 100 : dark(c)) {
        return true;
      }
    }
    return false;
  }

  boolean burstAt(int x, int y) {
    // A burst shows only briefly, so an 80 by 80 area centred on x, y is captured again and again
    // for up to 1.5 s.
    long end = System.currentTimeMillis() + 1500;
    while (System.currentTimeMillis() < end) {
      if (drawnIn(x - 40, y - 40, 80, 80, true)) {
        return true;
      }
    }
    return false;
  }

  @Test
  void findsTheConnectedWiimotes() throws Exception {
    // Only the two Wiimote names count, not the Keyboard device.
    start("Wiimote 1,Keyboard,Wiimote 2", null);
    assertEquals(2, sketch.wiimotes.length);
    assertEquals("Found 2 connected Wiimote(s)", status());
    // Restarts within the test. The @AfterEach stop then disposes the second sketch.
    stop();
    start(null, null);
    assertEquals(0, sketch.wiimotes.length);
    assertEquals("No Wiimotes are connected", status());
  }

  @Test
  void splashCoversTheWindowUntilAClick() throws Exception {
    start("Wiimote 1", null);
    assertEquals(new Color(0xd0d0d0), pixel(200, 150));
    assertFalse(drawnIn(20, 30, 60, 100, false));
    click(350, 200);
    waitFor("Wiimote #1's box", () -> drawnIn(20, 30, 60, 100, false));
    assertEquals(Color.WHITE, pixel(200, 150));
  }

  @Test
  void loadsSettingsAtStartAndRewritesThem() throws Exception {
    // The assertions expect blocks to apply by order, not by name. The first block's A=65 goes to
    // Wiimote 1, the second's B=66 to Wiimote 2, and the third block is dropped. Both 0 and "abc"
    // are written as -1.
    start("Wiimote 1,Wiimote 2", "Wiimote 9\n BTN.A = 65\nBTN.B=0\nBTN.1=abc\nWiimote 7\nBTN.B=66\nWiimote 8\nBTN.A=67\n");
    List<String> lines = settingsFile("settings.txt");
    assertEquals(List.of("Wiimote 1", "BTN.A=65", "BTN.B=-1", "BTN.1=-1"), List.of(lines.get(0), lines.get(5), lines.get(6), lines.get(10)));
    assertEquals(List.of("Wiimote 2", "BTN.A=-1", "BTN.B=66"), List.of(lines.get(63), lines.get(68), lines.get(69)));
    // Each Wiimote block is 63 lines: its name line and 62 settings.
    assertEquals(2 * 63, lines.size());
    assertFalse(lines.stream().anyMatch(line -> line.endsWith("=null")));
  }

  @Test
  void bindsAButtonToAKey() throws Exception {
    start("Wiimote 1", null);
    click(30, 115);
    waitForStatus("Ready to set a key for Wiimote#1");
    // Holding button 4 while pressing A binds it, recorded as BTN.A=65.
    button(4, true);
    key(KeyEvent.VK_A, true);
    waitForStatus("Set button 4 of Wiimote#1 to key A");
    assertTrue(settingsFile("settings.txt").contains("BTN.A=65"));
    // Now bound, the held button makes the sketch hold A down on the display, which repeats it to
    // the window until the button is let go; so the button goes first.
    button(4, false);
    key(KeyEvent.VK_A, false);
  }

  @Test
  void clearsAButtonAndCancels() throws Exception {
    start("Wiimote 1", "Wiimote 1\nBTN.A=65\n");
    click(30, 115);
    waitForStatus("Ready to set a key for Wiimote#1");
    // A press and release with no key held clears the existing binding. A second click on the same
    // spot cancels a pending assignment.
    button(4, true);
    button(4, false);
    waitForStatus("Cleared button 4 of Wiimote#1");
    assertTrue(settingsFile("settings.txt").contains("BTN.A=-1"));
    click(30, 115);
    waitForStatus("Ready to set a key for Wiimote#1");
    click(30, 115);
    waitForStatus("Canceled key assignment for Wiimote#1");
  }

  @Test
  void aBoundButtonTypesItsKey() throws Exception {
    start("Wiimote 1", "Wiimote 1\nBTN.A=65\n");
    click(350, 200);
    // Once the splash is gone, a bound button is drawn green at this spot.
    waitFor("button A drawn green", () -> pixel(70, 65).equals(Color.GREEN));
    events.clear();
    button(4, true);
    waitFor("A pressed", () -> events.contains("press 65"));
    // The bound key stays pressed as long as the button is held, with no release in between.
    assertFalse(events.contains("release 65"));
    button(4, false);
    waitFor("A released", () -> events.contains("release 65"));
  }

  @Test
  void bindsAndClearsAStickDirection() throws Exception {
    // The preloaded BTN2.ZL checks that clearing a stick direction leaves other settings as they
    // were.
    start("Wiimote 1", "Wiimote 1\nBTN2.ZL=90\n");
    click(30, 115);
    waitForStatus("Ready to set a key for Wiimote#1");
    key(KeyEvent.VK_S, true);
    stick(1, 0.9f, 0);
    waitForStatus("Set position 9 of joystick 1 of Wiimote#1 to key S");
    assertTrue(settingsFile("settings.txt").contains("JS1.SS=83"));
    key(KeyEvent.VK_S, false);
    stick(1, 0, 0);
    click(30, 115);
    waitForStatus("Ready to set a key for Wiimote#1");
    stick(1, 0.9f, 0);
    stick(1, 0, 0);
    waitForStatus("Cleared position 9 of stick 1 of joystick 2 of Wiimote#1");
    List<String> lines = settingsFile("settings.txt");
    assertTrue(lines.contains("JS1.SS=-1"));
    assertTrue(lines.contains("BTN2.ZL=90"));
  }

  @Test
  void sticksMoveThePointerOrHoldKeys() throws Exception {
    start("Wiimote 1", null);
    move(300, 150);
    // With the default threshold, a 0.5 push on the stick's Y moves the pointer right of where it
    // was put. After JS.Threshold is set to 30, a 0.2 push leaves it still.
    stick(0, 0, 0.5f);
    stick(0, 0, 0);
    assertTrue(MouseInfo.getPointerInfo().getLocation().x > at().x + 300);
    sketch.wiimotes[0].setSetting("JS.Threshold", 30);
    move(300, 150);
    stick(0, 0, 0.2f);
    stick(0, 0, 0);
    assertEquals(at().x + 300, MouseInfo.getPointerInfo().getLocation().x);
    move(350, 200);
    // Button 12 acts as the left mouse button at the pointer.
    button(12, true);
    waitFor("a left press", () -> events.contains("mouse press 1"));
    button(12, false);
    waitFor("a left release", () -> events.contains("mouse release 1"));
    stop();
    // With N and E bound, a diagonal push holds both keys. Once JS.NE is bound to Q, the same push
    // gives only Q, as the exact event list below shows.
    start("Wiimote 1", "Wiimote 1\nJS.NN=78\nJS.EE=69\n");
    stick(0, -0.7f, 0.7f);
    waitFor("N and E held", () -> events.containsAll(List.of("press 78", "press 69")));
    stick(0, 0, 0);
    waitFor("N and E released", () -> events.containsAll(List.of("release 78", "release 69")));
    sketch.wiimotes[0].setSetting("JS.NE", KeyEvent.VK_Q);
    events.clear();
    stick(0, -0.7f, 0.7f);
    waitFor("Q held", () -> events.contains("press 81"));
    stick(0, 0, 0);
    waitFor("Q released", () -> events.contains("release 81"));
    assertEquals(List.of("press 81", "release 81"), events);
  }

  @Test
  void setsTheThresholdOfStickZero() throws Exception {
    start("Wiimote 1", null);
    // A shift-click on stick 0 arms threshold setting instead of key assignment.
    key(KeyEvent.VK_SHIFT, true);
    click(37, 70);
    key(KeyEvent.VK_SHIFT, false);
    waitForStatus("Ready to set threshold for joystick 0 of Wiimote#1");
    Map<String, Integer> stickSettings = sketch.wiimotes[0].wiiSticks[0].settings;
    stick(0, -0.3f, 0);
    // The threshold reads -1 until the sketch takes its first push.
    waitFor("a threshold", () -> stickSettings.get("Threshold") != -1);
    assertEquals(15, stickSettings.get("Threshold"));
    stick(0, -1, 0);
    waitFor("threshold 30", () -> stickSettings.get("Threshold") >= 30);
    stick(0, 1, 0);
    waitFor("threshold 20", () -> stickSettings.get("Threshold") <= 20);
    stick(0, 0, 0);
    click(37, 70);
    waitForStatus("Saved threshold for joystick 0 of Wiimote#1");
    assertTrue(settingsFile("settings.txt").contains("JS.Threshold=" + stickSettings.get("Threshold")));
  }

  @Test
  void tooltipsShowOnlyBoundKeys() throws Exception {
    start("Wiimote 1", "Wiimote 1\nBTN.A=65\n");
    click(350, 200);
    move(70, 65);
    // The thin strip holds the tooltip's text for the bound A key. Over the unbound spot at 79,54,
    // nothing dark is drawn beside it.
    waitFor("a tooltip box with A", () -> drawnIn(90, 86, 3, 12, false));
    move(79, 54);
    frames(3);
    assertFalse(drawnIn(95, 65, 200, 30, false));
    int handlers = drawHandlers();
    frames(30);
    // The draw handler count must hold over 30 frames, so tooltips don't pile up registrations.
    assertEquals(handlers, drawHandlers());
  }

  @Test
  void loadsADroppedSettingsFile() throws Exception {
    start("Wiimote 1", null);
    Files.writeString(dir.resolve("keys.dat"), "Wiimote 1\nBTN.A=65\n");
    Files.writeString(dir.resolve("keys.txt"), "Wiimote 1\nBTN.B=66\n");
    // Calls dropEvent directly, without drag and drop. Per the checks, the .dat file isn't loaded:
    // keys.txt is rewritten as one 63-line block with A unset and B=66.
    sketch.dropEvent(new DropEvent(dir.resolve("keys.dat").toFile()));
    sketch.dropEvent(new DropEvent(dir.resolve("keys.txt").toFile()));
    List<String> lines = settingsFile("keys.txt");
    assertEquals(63, lines.size());
    assertTrue(lines.containsAll(List.of("BTN.A=-1", "BTN.B=66")));
  }

  @Test
  void theEasterEggSetsOffABurst() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream console = System.out;
    // Captures standard output to see the sketch's greeting, and restores it in the finally block.
    System.setOut(new PrintStream(out, true));
    try {
      start("Wiimote 1", null);
      for (int b : new int[] { 2, 2, 3, 4, 3, 0, 1, 0, 1, 5, 4, 2, 2, 3, 3, 0, 1, 0, 1, 5 }) {
        button(b, true);
        button(b, false);
      }
      // The sequence alone prints nothing. Holding button 4 afterwards sets off the burst at the
      // window centre.
      assertFalse(out.toString().contains("Happy Easter"));
      int handlers = drawHandlers();
      // Set without waiting for frames, so burstAt starts looking at once.
      sketch.wiimotes[0].device.getButton(4).setPressed(true);
      assertTrue(burstAt(200, 150));
      assertTrue(out.toString().contains("Happy Easter"));
      // The burst leaves the draw register when it fades, bringing the count back down.
      waitFor("the burst to fade and unregister", () -> drawHandlers() <= handlers);
    } finally {
      System.setOut(console);
    }
  }

  @Test
  void fireworkDayBurstsWhereTheMouseClicks() throws Exception {
    start("Wiimote 1", null);
    click(350, 200);
    // month() % 12 + 1 is the next month (12 becomes 1), so this firework day isn't today and a
    // click should not burst.
    sketch.new FireworkDay(sketch, PApplet.month() % 12 + 1, PApplet.day());
    move(300, 220);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    // On November 19 the sketch's own firework day (eeWiiDay) bursts too.
    assertFalse(burstAt(300, 220) && !(PApplet.month() == 11 && PApplet.day() == 19));
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    // Today's date makes the next click burst where the mouse is.
    sketch.new FireworkDay(sketch, PApplet.month(), PApplet.day());
    frames(2);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    assertTrue(burstAt(300, 220));
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
  }

  @Test
  void drawsTheStatusAndTheRestingStickReadably() throws Exception {
    start("Wiimote 1", null);
    click(350, 200);
    // The status text strip at the bottom must hold dark pixels. The stick's resting mark must be
    // dark at 37,66, with no dark pixels in the small area at 36,71.
    waitFor("the status text", () -> drawnIn(0, 282, 200, 16, false));
    assertTrue(dark(pixel(37, 66)));
    assertFalse(drawnIn(36, 71, 3, 3, false));
  }
}
