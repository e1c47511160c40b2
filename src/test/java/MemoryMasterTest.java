/*
 * Runs the MIDlet on MicroEmulator with no display and plays it through the emulator's key,
 * pointer and command events.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

public class MemoryMasterTest {
  static {
    // The file record store lives under user.home, so a restart finds what the last run wrote.
    System.setProperty("user.home", new File("target").getAbsolutePath());
  }

  private MemoryMaster midlet;
  private DisplayAccess display;

  /**
   * Starts the MIDlet and waits for the first splash screen.
   */
  private void start() throws Exception {
    Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "MemoryMaster",
        "--propertiesjad", "src/main/jad/MemoryMaster.jad"});
    midlet = (MemoryMaster) MIDletBridge.getCurrentMIDlet();
    display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    waitFor(SplashScreen.class);
  }

  /**
   * Starts the MIDlet and skips both splash screens with a key.
   */
  private void startToMenu() throws Exception {
    start();
    display.keyPressed(-5);
    waitFor(SplashScreen.class);
    display.keyPressed(-5);
    waitFor(List.class);
  }

  private Displayable waitFor(Class type) throws Exception {
    for (int i = 0; i < 200 && !type.isInstance(display.getCurrent()); i++) Thread.sleep(50);
    assertTrue(type + " expected", type.isInstance(display.getCurrent()));
    return display.getCurrent();
  }

  private static Object field(Object owner, String name) throws Exception {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  private void select(String text) {
    for (int i = 0; i < midlet.mainList.size(); i++) {
      if (midlet.mainList.getString(i).equals(text)) midlet.mainList.setSelectedIndex(i, true);
    }
    display.commandAction(List.SELECT_COMMAND, midlet.mainList);
  }

  private MemoryMasterBoard newGame() throws Exception {
    select("New game");
    return (MemoryMasterBoard) waitFor(MemoryMasterBoard.class);
  }

  /**
   * Waits until the board takes input and returns the sequence to repeat.
   */
  private Vector waitForTurn(MemoryMasterBoard board) throws Exception {
    for (int i = 0; i < 400 && !((Boolean) field(board, "acceptUserInput")).booleanValue(); i++) {
      Thread.sleep(50);
    }
    assertTrue("input opens", ((Boolean) field(board, "acceptUserInput")).booleanValue());
    return (Vector) field(board, "sequence");
  }

  private static final int[] ACTIONS = {0, Canvas.UP, Canvas.RIGHT, Canvas.DOWN, Canvas.LEFT};

  /**
   * Waits for the board to take input, presses the panel's key and waits until the press is taken.
   */
  private void press(MemoryMasterBoard board, int panel) throws Exception {
    waitForTurn(board);
    display.keyPressed(board.getKeyCode(ACTIONS[panel]));
    waitForPress(board);
  }

  /**
   * Events reach the board on the emulator's event thread; a press taken closes input.
   */
  private void waitForPress(MemoryMasterBoard board) throws Exception {
    for (int i = 0; i < 100 && ((Boolean) field(board, "acceptUserInput")).booleanValue(); i++) {
      Thread.sleep(10);
    }
  }

  /**
   * Answers the sequence by keys and returns the next panel that would be wrong.
   */
  private int repeatByKeys(MemoryMasterBoard board) throws Exception {
    Vector sequence = (Vector) field(board, "sequence");
    for (int i = 0; i < sequence.size(); i++) {
      press(board, ((Integer) sequence.elementAt(i)).intValue());
    }
    return ((Integer) sequence.elementAt(0)).intValue() % 4 + 1;
  }

  private String gameOverText() throws Exception {
    return ((Alert) waitFor(Alert.class)).getString();
  }

  @Test
  public void startShowsSplashThenMenu() throws Exception {
    start();
    waitFor(List.class);
    assertEquals("Memory Master", midlet.mainList.getTitle());
    assertEquals("New game", midlet.mainList.getString(0));
    assertEquals("Help", midlet.mainList.getString(2));
    assertEquals("About", midlet.mainList.getString(3));
    // -1 means no timer, so a tap goes on.
    display.setCurrent(new SplashScreen(Display.getDisplay(midlet), midlet.mainList, MemoryMaster.iconImg, null, -1, 0, midlet));
    waitFor(SplashScreen.class);
    display.pointerPressed(1, 1);
    waitFor(List.class);
  }

  @Test
  public void repeatingByKeysAdvancesAndWrongSquareEndsGame() throws Exception {
    startToMenu();
    MemoryMasterBoard board = newGame();
    int wrong = repeatByKeys(board);
    assertEquals(2, waitForTurn(board).size());
    press(board, wrong);
    assertTrue(gameOverText().endsWith("You successfully completed 1 round."));
  }

  @Test
  public void repeatingByPointerAdvances() throws Exception {
    startToMenu();
    MemoryMasterBoard board = newGame();
    // The top square, near its border with the left one, around the board's centre, which lies
    // below the canvas's.
    waitForTurn(board).setElementAt(new Integer(1), 0);
    int y = ((Integer) field(board, "yOffset")).intValue() + ((Integer) field(board, "height")).intValue() / 2;
    display.pointerPressed(board.getWidth() / 2 - 18, y - 20);
    waitForPress(board);
    assertEquals(2, waitForTurn(board).size());
    // A wrong square in the third round reports two rounds done.
    press(board, repeatByKeys(board));
    assertTrue(gameOverText().endsWith("You successfully completed 2 rounds."));
  }

  @Test
  public void menuThenContinueResumesAndQuitReturnsToMenu() throws Exception {
    startToMenu();
    MemoryMasterBoard board = newGame();
    waitForTurn(board);
    display.commandAction((javax.microedition.lcdui.Command) field(midlet, "menuCmd"), board);
    waitFor(List.class);
    select("Continue");
    waitFor(MemoryMasterBoard.class);
    assertEquals("New game", midlet.mainList.getString(0));
    Vector sequence = (Vector) field(board, "sequence");
    repeatByKeys(board);
    for (int i = 0; i < 100 && sequence.size() < 2; i++) Thread.sleep(20);
    Thread.sleep(100);
    // Quit while the second round plays, then a new game: the old playback ends without error.
    Thread playback = (Thread) field(board, "currentSequenceAnimator");
    final Throwable[] thrown = {null};
    playback.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      public void uncaughtException(Thread t, Throwable e) { thrown[0] = e; }
    });
    display.commandAction((javax.microedition.lcdui.Command) field(midlet, "quitCmd"), board);
    waitFor(List.class);
    assertEquals("New game", midlet.mainList.getString(0));
    newGame();
    playback.join(5000);
    assertNull(thrown[0]);
    assertEquals(1, waitForTurn(board).size());
  }

  @Test
  public void soundSettingIsKeptAcrossRestart() throws Exception {
    startToMenu();
    String toggle = midlet.mainList.getString(1);
    select(toggle);
    String next = midlet.mainList.getString(1);
    assertFalse(toggle.equals(next));
    startToMenu();
    assertEquals(next, midlet.mainList.getString(1));
  }

  @Test
  public void helpNamesKeysAndAboutShowsVersion() throws Exception {
    startToMenu();
    select("Help");
    String help = ((Alert) waitFor(Alert.class)).getString();
    MemoryMasterBoard board = (MemoryMasterBoard) field(midlet, "board");
    assertTrue(help.indexOf("Use " + board.getKeyName(board.getKeyCode(Canvas.UP)) + " for the top") != -1);
    assertTrue(help.indexOf(board.getKeyName(board.getKeyCode(Canvas.RIGHT)) + " for the right") != -1);
    assertTrue(help.indexOf("\\n") == -1 && help.indexOf('\n') != -1);
    display.setCurrent(midlet.mainList);
    waitFor(List.class);
    select("About");
    String about = ((Alert) waitFor(Alert.class)).getString();
    assertTrue(about, about.indexOf("\nversion 1.0\n") != -1);
  }

  @Test
  public void exitEndsMidlet() throws Exception {
    startToMenu();
    display.commandAction((javax.microedition.lcdui.Command) field(midlet, "exitCmd"), midlet.mainList);
    assertNull(MIDletBridge.getMIDletContext(midlet));
  }
}
