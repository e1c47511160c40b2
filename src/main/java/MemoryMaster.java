/*
 * Runs the MIDlet's life cycle. On first start it shows one or two splash screens while a
 * background thread builds the board, the localized strings, the icons, the commands and the main
 * menu list. The menu, the board and the alerts all share one Display, and commandAction switches
 * among them by comparing the selected menu text with bundle strings. The sound setting lives in a
 * one-byte record store named "sound", which init reads and setSound rewrites. Pausing keeps the
 * current screen in pausedDisplayable so the next startApp can show it again.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Memory game MIDlet: shows the splash screens, the main menu and the game board.
 */
public final class MemoryMaster extends MIDlet implements CommandListener, Runnable
{
  /**
   * Loaded in init and also read statically by the board through MemoryMaster.rb, so every string
   * lookup depends on init having set it.
   */
  static PropertyResourceBundle rb;

  /**
   * These stay null if the image resource can't be loaded; List.append and List.set accept a null
   * image and then show the item as text only.
   */
  static Image iconImg;
  static Image soundIconImg;

  // Main menu
  protected List mainList = new List("", List.IMPLICIT);
  /**
   * Created in init on the background thread, not in the constructor.
   */
  private MemoryMasterBoard board;

  private Command selectCmd;
  private Command exitCmd;
  private Command quitCmd;
  private Command backCmd;
  private Command menuCmd;
  /**
   * Makes the splash sequence run once; every later startApp call is a resume after pauseApp.
   */
  private boolean showedSplash = false;
  /**
   * Screen that was current when pauseApp ran; startApp shows it again, or falls back to the menu
   * when it is null.
   */
  private Displayable pausedDisplayable;

  private boolean expired = false;
  /**
   * Set as init's last step, after every command and menu item exists.
   */
  public boolean initialized = false;

  /**
   * Runs init on the thread that startApp starts, so loading happens while the splash screens are
   * showing.
   */
  public void run() {
    init();
  }

  private void init() {
    // The board is built first because the bundle lookup and the stored sound setting both use it.
    board = new MemoryMasterBoard(Display.getDisplay(this), this);

    //Initialize i18n Bundle
    rb = PropertyResourceBundle.getBundle("MemoryMasterStrings", Utils.isMotorola(board));

    //Initialize Icon image
    try {
      // Each icon load swallows any failure and leaves its image null, so a missing resource only
      // drops that icon.
      iconImg = Image.createImage("/icon.png");
    } catch (Throwable t) {
    }

    //Initialize Sound Icon image
    try {
      soundIconImg = Image.createImage("/icon_sound.png");
    } catch (Throwable t) {
    }

    //Initialize Help Icon image
    Image helpIcon = null;
    try {
      helpIcon = Image.createImage("/icon_help.png");
    } catch (Throwable t) {
    }

    //Initialize About Icon image
    Image aboutIcon = null;
    try {
      aboutIcon = Image.createImage("/icon_about.png");
    } catch (Throwable t) {
    }

    // Initialize the general Commands
    backCmd = new Command(rb.getString("menu.back"), Command.BACK, 2);
    exitCmd = new Command(rb.getString("menu.exit"), Command.EXIT, 99);
    selectCmd = new Command(rb.getString("menu.select"), Command.SCREEN, 1);
    quitCmd = new Command(rb.getString("menu.quit"), Command.BACK, 1);
    menuCmd = new Command(rb.getString("menu.menu"), Command.SCREEN, 7);

    //Initialize sound settings
    try {
      // Record 1 holds one byte: 1 for sound on, 0 for off. On first run the store is empty, so
      // the board's current setting is written as that record; after that the stored byte
      // overrides the board's default. Any record store failure leaves the board's setting as it
      // is.
      RecordStore rs = RecordStore.openRecordStore("sound", true);
      if (rs.getNumRecords() == 0) {
        rs.addRecord(new byte[]{board.isSoundEnabled() ? (byte) 1 : 0}, 0, 1);
      } else {
        byte[] data = rs.getRecord(1);
        board.setSoundEnabled(data[0] == 1);
      }
      rs.closeRecordStore();
    } catch (Throwable t) {
    }

    // Commands and Displayable objects
    board.setCommandListener(this);
    // The board carries only Quit and Menu, while the main list carries Select and Exit.
    board.addCommand(quitCmd);
    board.addCommand(menuCmd);
    mainList.setTitle(rb.getString("title"));
    mainList.setCommandListener(this);
    mainList.addCommand(selectCmd);
    mainList.addCommand(exitCmd);
    // Item order is fixed: index 0 is the New game/Continue item and index 1 the sound toggle,
    // which gamePaused, commandAction and setSound rewrite by index.
    mainList.append(rb.getString("menu.newGame"), iconImg);
    // The sound item names the action it will perform, so with sound enabled it reads soundOff.
    mainList.append(board.isSoundEnabled() ?
        rb.getString("menu.soundOff") :
        rb.getString("menu.soundOn"),
        soundIconImg);
    mainList.append(rb.getString("menu.help"), helpIcon);
    mainList.append(rb.getString("menu.about"), aboutIcon);

    initialized = true;
  }

  /**
   * MIDlet Startup, show Splash then menu
   */
  public void startApp() {
    // The splash branch runs only on the first start.
    if (!showedSplash) {
      showedSplash = true;

      //Initialize splash
      Image splash1 = null;

      try {
        // Picks the colour or the black-and-white splash image according to what the display
        // reports.
        splash1 = Image.createImage(Display.getDisplay(this).isColor()
          ? "/splash_color.png"
          : "/splash_bw.png");
      } catch (Exception e) {
      }

      Image splash2 = null;

      try {
        splash2 = Image.createImage("/splash2.png");
      } catch (Exception e) {
      }

      //Read config
      int splash1Color = Integer.parseInt(this.getAppProperty("Splash1-BG-Color") != null
        ? this.getAppProperty("Splash1-BG-Color")
        : "1010ef", 16);
      // Each background colour is a hexadecimal app property parsed with radix 16, with a default
      // used when the property is absent; for example "ffffff" gives 0xFFFFFF, white.
      int splash1BWColor = Integer.parseInt(this.getAppProperty("Splash1-BG-BW") != null
        ? this.getAppProperty("Splash1-BG-BW")
        : "ffffff", 16);
      int splash2Color = Integer.parseInt(this.getAppProperty("Splash2-BG") != null
        ? this.getAppProperty("Splash2-BG")
        : "ffffff", 16);

      //Build the splash screens
      SplashScreen splash;
      // With only the first splash, it is given mainList directly. When splash2 loaded, a second
      // SplashScreen holding mainList is passed where mainList would go, so the colour or
      // monochrome splash comes first and splash2 second, each given the same 2500 value.
      if (splash2 == null) {
        splash = new SplashScreen(Display.getDisplay(this),
          mainList, splash1, null, 2500,
          Display.getDisplay(this).isColor()
            ? splash1Color
            : splash1BWColor,
          this);
      } else {
        splash = new SplashScreen(Display.getDisplay(this),
          new SplashScreen(Display.getDisplay(this),
            mainList, splash2, null, 2500, splash2Color, this), splash1, null, 2500,
          Display.getDisplay(this).isColor()
            ? splash1Color
            : splash1BWColor, this);
      }

      //Show splash
      Display.getDisplay(this).setCurrent(splash);
      (new Thread(this)).start();
    } else {
      if (pausedDisplayable != null) {
        Display.getDisplay(this).setCurrent(pausedDisplayable);
      } else {
        Display.getDisplay(this).setCurrent(mainList);
      }
      // Cleared so the saved screen is restored only once.
      pausedDisplayable = null;
    }
  }

  /**
   * Pause called
   */
  public void pauseApp() {
    // Pausing the board makes a running SequenceAnimator wait in place instead of lighting panels;
    // during the splash screens init may not have built it yet.
    if (board != null) board.setPaused(true);

    // Maintain the current displayable for later
    pausedDisplayable = Display.getDisplay(this).getCurrent();
  }

  public void destroyApp(boolean unconditional) {
  }

  /**
   * Respond to commands, including exit
   * On the exit command, cleanup and notify that the MIDlet has been destroyed.
   */
  public void commandAction(Command c, Displayable s) {
    // Menu items are identified by their displayed text, so each branch compares it with the
    // bundle string the item was set from. The implicit List's select command and the Select
    // command lead to the same handling.
    if (s == mainList && (c == List.SELECT_COMMAND || c == selectCmd) && !expired) {
      String sel = mainList.getString(mainList.getSelectedIndex());

      if (sel.equals(rb.getString("menu.newGame"))) {
        Display.getDisplay(this).setCurrent(board);
        board.start();
      } else if (sel.equals(rb.getString("menu.continue"))) {
        // Clearing hidden before the board is shown stops its showNotify from calling gamePaused
        // and sending the player straight back to the menu; item 0 then reads New game again.
        board.hidden = false;
        Display.getDisplay(this).setCurrent(board);
        mainList.set(0, rb.getString("menu.newGame"), iconImg);
      } else if (sel.equals(rb.getString("menu.soundOff"))) {
        setSound(false);
      } else if (sel.equals(rb.getString("menu.soundOn"))) {
        setSound(true);
      } else if (sel.equals(rb.getString("menu.help"))) {
        showHelp();
      } else if (sel.equals(rb.getString("menu.about"))) {
        showAbout();
      }
    } else if (c == quitCmd) {
      // stop only raises the flag that the animator threads check, so a playback in progress ends
      // at its next check rather than at once.
      board.stop();
      Display.getDisplay(this).setCurrent(mainList);
    } else if (c == exitCmd) {
      destroyApp(false);
      notifyDestroyed();
    } else if (c == backCmd) {
      Display.getDisplay(this).setCurrent(board);
    } else if (c == menuCmd) {
      // After game over there is nothing to resume, so the menu keeps New game; otherwise
      // gamePaused offers Continue.
      if (board.gameOver) {
        Display.getDisplay(this).setCurrent(mainList);
      } else {
        gamePaused();
      }
    }
  }

  /**
   * Replacing the board with mainList makes MIDP call the board's hideNotify, which marks it
   * paused and hidden; this method only relabels item 0 and switches screens. The board also calls
   * it from showNotify when it comes back after being hidden.
   */
  protected void gamePaused() {
    if (!board.gameOver) {
      mainList.set(0, rb.getString("menu.continue"), iconImg);
    }
    Display.getDisplay(this).setCurrent(mainList);
  }

  /**
   * Updates the board first, then relabels index 1 with the opposite action, then rewrites record
   * 1, which init creates on first run. A store failure is ignored, so the setting then lasts only
   * for this run.
   */
  private void setSound(boolean soundOn) {
    //Set state
    board.setSoundEnabled(soundOn);

    //Change text
    if (soundOn) {
      mainList.set(1, rb.getString("menu.soundOff"), soundIconImg);
    } else {
      mainList.set(1, rb.getString("menu.soundOn"), soundIconImg);
    }

    //Serialize
    try {
      RecordStore rs = RecordStore.openRecordStore("sound", true);
      rs.setRecord(1, new byte[]{soundOn ? (byte) 1 : 0}, 0, 1);
      rs.closeRecordStore();
    } catch (Throwable t) {
    }
  }

  private void showHelp() {
    //Display help alert
    Alert helpAlert = new Alert(rb.getString("help.title"));
    // Showing an Alert through setCurrent returns to the previous screen afterwards.
    helpAlert.setTimeout(Alert.FOREVER);
    String helpText = rb.getString("help.text");

    // Placeholders {0} to {3} become the device's key names for the up, down, left and right game
    // actions, so the help names the keys this device actually uses.
    helpText = Utils.replace(helpText, "{0}", board.getKeyName(board.getKeyCode(Canvas.UP)));
    helpText = Utils.replace(helpText, "{1}", board.getKeyName(board.getKeyCode(Canvas.DOWN)));
    helpText = Utils.replace(helpText, "{2}", board.getKeyName(board.getKeyCode(Canvas.LEFT)));
    helpText = Utils.replace(helpText, "{3}", board.getKeyName(board.getKeyCode(Canvas.RIGHT)));

    // The bundle text stores each line break as the two characters backslash and n, which become
    // real newlines here.
    helpText = Utils.replace(helpText, "\\n", "\n");
    helpAlert.setString(helpText);
    Display.getDisplay(this).setCurrent(helpAlert);
  }

  private void showAbout() {
    //Display about alert
    Alert aboutAlert = new Alert(rb.getString("about.title"));
    aboutAlert.setTimeout(Alert.FOREVER);
    StringBuffer aboutText = new StringBuffer(rb.getString("title"));
    aboutText.append("\nCopyright Sample Games, Inc. 2002");
    aboutText.append("\nwww.samplegames.example");
    aboutText.append("\ninfo@samplegames.example");
    // StringBuffer.append writes "null" when the version property or the locale is missing.
    aboutText.append("\nversion ").append(this.getAppProperty("MIDlet-Version"));
    aboutText.append("\nlocale ").append(System.getProperty("microedition.locale"));
    aboutAlert.setString(aboutText.toString());
    Display.getDisplay(this).setCurrent(aboutAlert);
  }

  public void splashScreenShown() {
  }
}
