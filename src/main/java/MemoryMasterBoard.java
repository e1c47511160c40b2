/*
 * Draws a circle split into four coloured panels, plays a growing random sequence of panels with
 * tones, then checks the player's answer, entered with direction keys or taps. A SequenceAnimator
 * thread lights each panel in turn and then opens input. Each accepted key or tap lights one panel
 * and starts a UserSequenceAnimator, which unlights it and calls validateUserSequence. That check
 * either waits for more input, appends one panel and replays the whole sequence, or ends the game
 * with an alert. The threads and the event handlers share the board's flags and filledPanel
 * directly.
 */
import com.nokia.mid.sound.Sound;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.jscience.math.kvm.MathFP;

/**
 * Game board: plays the sequence and reads the user's answer.
 */
public final class MemoryMasterBoard extends Canvas {
  // The Display for this MIDlet used to play a beep sound and show alerts
  private Display display;

  /**
   * Gate for keys and taps: it is cleared on each accepted press and during playback, and set
   * again only by the animators' follow-up.
   */
  private boolean acceptUserInput = false;

  /**
   * While true, drawBoard greys the outline, hides the centre dot and shows the your-turn text.
   */
  private boolean showYourTurnMessage = false;

  /* Panels:
   * 1 top, 2 right, 3 bottom, 4 left
   */
  private byte filledPanel = 0;

  /*
   * Sequence that the user has to match to advance
   */
  private Vector sequence = new Vector();
  /**
   * Panels entered so far in the current round; they are compared position by position against the
   * start of sequence.
   */
  private Vector userSequence = new Vector();
  private Random random = new Random();

  //board placement
  private int width;
  private int height;
  private int xOffset;
  private int yOffset;

  //sound
  private boolean soundEnabled = true;
  private Sound nokiaSound;
  private boolean paused = false;
  private boolean stopped = false;

  private boolean isColor;
  private int bottomMargin = 3;
  private Font font;
  private Font smallFont;

  private Image bgImg;
  private int roundCounter = 0;

  /**
   * Back buffer sized to the canvas when the board is built; paint draws into it and copies it out
   * with one drawImage.
   */
  private Image offscreen;
  private SequenceAnimator currentSequenceAnimator;

  /**
   * Set by hideNotify and cleared by showNotify or by the menu's Continue; showNotify uses it to
   * decide whether to send the player to the menu.
   */
  protected boolean hidden = false;

  private MemoryMaster memoryMaster;

  /**
   * Read by MemoryMaster to choose between showing the menu and calling gamePaused.
   */
  boolean gameOver = false;

  public MemoryMasterBoard(Display display, MemoryMaster memoryMaster) {
    this.display = display;
    this.memoryMaster = memoryMaster;

    font = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD, Font.SIZE_LARGE);
    smallFont = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, Font.SIZE_SMALL);

    bottomMargin = Utils.isIden(this) ? 12 : 3;

    isColor = display.isColor();
    offscreen = Image.createImage(getWidth(), getHeight());
    // load background image
    try
    {
      bgImg = Image.createImage("/bg.png");
    }
    catch (Exception e)
    {
    }

    try {
      // Loading the Nokia listener class tests whether that sound API exists; on any error
      // nokiaSound stays null and playSound falls back to the alert sound.
      Class.forName("com.nokia.mid.sound.SoundListener");
      nokiaSound = new Sound(0, 1);
    } catch (Throwable t) {
      //swallow
    }

    //board placement
    width = getWidth() - 8;
    // The board is a square that fits 8 pixels narrower than the canvas and above the round label
    // and bottom margin. For a 128 by 128 canvas with a 12-pixel small font and margin 3: width
    // 120, height 113, so the side is 113, xOffset is 8, and yOffset is 62 - 56 = 6, raised to 12
    // to clear the round label, then 13.
    height = getHeight() - bottomMargin - smallFont.getHeight();
    width = Math.min(width, height);
    height = width;
    xOffset = getWidth() / 2 - width / 2;
    yOffset = (getHeight() - bottomMargin) / 2 - height / 2;
    if (yOffset < smallFont.getHeight()) yOffset = smallFont.getHeight();
    yOffset += 1;
  }

  public boolean isSoundEnabled() {
    return soundEnabled;
  }

  public void setSoundEnabled(boolean soundEnabled) {
    this.soundEnabled = soundEnabled;
  }

  public boolean isPaused() {
    return paused;
  }

  public void setPaused(boolean paused) {
    this.paused = paused;
  }

  /**
   * Start the game
   */
  public void start() {
    // Resets every game flag, including stopped, and empties both sequences before adding the
    // first panel, so a new game starts at round 1 with one panel. Playback runs on its own
    // thread, so the caller returns at once.
    acceptUserInput = false;
    showYourTurnMessage = false;
    filledPanel = 0;
    roundCounter = 0;
    paused = false;
    stopped = false;
    hidden = false;
    gameOver = false;
    sequence.removeAllElements();
    userSequence.removeAllElements();
    generateSequence();
    currentSequenceAnimator = new SequenceAnimator(this);
    currentSequenceAnimator.start();
  }

  /**
   * Stop the game
   */
  public void stop() {
    // Only sets the flag; the animator checks it between steps and returns.
    stopped = true;
  }

  /**
   * Generate the next sequence addition
   */
  private void generateSequence() {
    // roundCounter is set before the append, so it equals the new length. Math.abs then % 4 + 1
    // keeps the panel in 1 to 4; for example nextInt -7 gives 7 % 4 + 1 = 4, the left panel.
    // Math.abs(Integer.MIN_VALUE) stays negative, but its remainder by 4 is 0, giving panel 1.
    roundCounter = sequence.size() + 1;
    int next = Math.abs(random.nextInt()) % 4 + 1;
    sequence.addElement(new Integer(next));
  }

  /**
   * Paint the screen, offscreen
   */
  public void paint(Graphics g) {
    Graphics gr = g;
    // When the back buffer exists, everything is drawn into it and copied to the screen in one
    // step; otherwise drawing goes straight to g.
    if (offscreen != null) gr = offscreen.getGraphics();

    gr.setFont(font);
    clear(gr);
    drawBoard(gr);

    if (offscreen != null) {
      g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Clear the painted area
   * @param g
   */
  private void clear(Graphics g) {
    g.setColor(0xffffff);
    g.fillRect(0, 0, getWidth(), getHeight());

    if (isColor) {
      //Tile the background image
      if (bgImg != null) {
        // The tile loops step by the image size from the top-left corner, so partial tiles cover
        // the right and bottom edges.
        for (int x = 0; x < getWidth(); x += bgImg.getWidth()) {
          for (int y = 0; y < getHeight(); y += bgImg.getHeight()) {
            g.drawImage(bgImg, x, y, Graphics.TOP | Graphics.LEFT);
          }
        }
      }

      //Draw border
      g.setColor(0xc0c0c0);
      g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
    }
  }

  /**
   * Draw the board, splitting into four sections
   * @param g
   */
  private void drawBoard(Graphics g) {
    //Fill a background arc
    if (isColor) {
      // On monochrome screens no white disc is drawn and the colour stays black, so a lit panel
      // shows as a black wedge.
      g.setColor(0xffffff);
      g.fillArc(xOffset, yOffset, width, height, 0, 360);
    } else {
      g.setColor(0x000000);
    }

    //top section
    if (filledPanel == 1) {
      if (isColor) g.setColor(0xF0F000);
      g.fillArc(xOffset, yOffset, width, height, 45, 90);
    }
    //right section
    else if (filledPanel == 2) {
      if (isColor) g.setColor(0x00FF32);
      g.fillArc(xOffset, yOffset, width, height, 315, 90);
    }
    //bottom section
    else if (filledPanel == 3) {
      if (isColor) g.setColor(0xFF0032);
      g.fillArc(xOffset, yOffset, width, height, 225, 90);
    }
    //left section
    else if (filledPanel == 4) {
      if (isColor) g.setColor(0x0032FF);
      g.fillArc(xOffset, yOffset, width, height, 135, 90);
    }

    //Draw outer arc
    if (showYourTurnMessage) {
      g.setColor(0xc0c0c0);
    } else {
      if (isColor) g.setColor(0x404040);
    }
    g.drawArc(xOffset, yOffset, width, height, 0, 360);

    //Draw separator lines, reset color
    if (showYourTurnMessage) {
      g.setColor(0xc0c0c0);
    } else {
      if (isColor) g.setColor(0x404040);
    }
    // Two-degree wedges centred on 45, 315, 225 and 135 degrees mark the panel borders; they are
    // drawn after the lit panel so they stay visible.
    g.fillArc(xOffset, yOffset, width, height, 44, 2);
    g.fillArc(xOffset, yOffset, width, height, 314, 2);
    g.fillArc(xOffset, yOffset, width, height, 224, 2);
    g.fillArc(xOffset, yOffset, width, height, 134, 2);

    //Draw center point
    if (!showYourTurnMessage) {
      // The dot is left out while the your-turn text is centred over the same spot.
      g.fillArc(width / 2 - 3 + xOffset, height / 2 - 3 + yOffset, 6, 6, 0, 360);
    }

    if (showYourTurnMessage) {
      g.setColor(0x000000);
      g.drawString(MemoryMaster.rb.getString("yourTurn"),
        getWidth() / 2,
        yOffset + height / 2 - g.getFont().getBaselinePosition() / 2,
        Graphics.TOP | Graphics.HCENTER);
    }

    //Draw round indicator
    g.setColor(0x000000);
    g.setFont(smallFont);
    // The black rounded box is measured with the same string and font as the label drawn on it, so
    // its width matches the text.
    g.fillRoundRect(0, 0, g.getFont().stringWidth(" " + MemoryMaster.rb.getString("round") + " " + roundCounter), g.getFont().getHeight(), 3, 3);
    g.setColor(0xFEFEFE);
    g.drawString(" " + MemoryMaster.rb.getString("round") + " " + roundCounter, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Play a sound
   * @param panel
   */
  private void playSound(int panel) {
    //Only allowed with sound enabled
    if (!soundEnabled) return;

    //Pick the frequency
    int freq = 0;
    // Tone for each panel number; any other value leaves freq at 0. With the Nokia Sound object
    // each tone lasts 500 milliseconds; otherwise the device's confirmation alert sound plays, the
    // same for every panel.
    switch (panel) {
      case 1:
        freq = 440;
        break;
      case 2:
        freq = 523;
        break;
      case 3:
        freq = 659;
        break;
      case 4:
        freq = 784;
        break;
    }

    try {
      //Try Nokia sound
      if (nokiaSound != null) {
        nokiaSound.init(freq, 500);
        nokiaSound.play(1);
      } else {
        AlertType.CONFIRMATION.playSound(display);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Respond to a sequence selection
   * @param keyCode
   */
  protected void keyPressed(int keyCode) {
    //no input accepted
    if (!acceptUserInput) return;

    // Game actions map to the panel numbers used by drawBoard: up 1, right 2, down 3, left 4;
    // other keys do nothing.
    int action = getGameAction(keyCode);
    Integer panel = null;

    switch (action) {
      case Canvas.UP:
        panel = new Integer(1);
        break;
      case Canvas.LEFT:
        panel = new Integer(4);
        break;
      case Canvas.RIGHT:
        panel = new Integer(2);
        break;
      case Canvas.DOWN:
        panel = new Integer(3);
        break;
    }

    if (panel != null) {
      // Input closes before the panel lights, so further presses are dropped until validation
      // reopens it; UserSequenceAnimator repaints, unlights and validates.
      acceptUserInput = false;
      userSequence.addElement(panel);
      filledPanel = panel.byteValue();
      playSound(filledPanel);
      (new UserSequenceAnimator(this)).start();
    }
  }

  /**
   * Respond to pointer selection
   * @param x
   * @param y
   */
  protected void pointerPressed(int x, int y) {
    //no input accepted
    if (!acceptUserInput) return;

    //limit to drawn area
    if (x < xOffset || x > xOffset + width) return;
    // Taps outside the board's square are ignored.
    if (y < yOffset || y > yOffset + height) return;

    //side of the board's diagonal from top left to bottom right
    int ncw1 = relativeCCW(xOffset, yOffset, xOffset + width, yOffset + height, x, y);

    //side of the board's diagonal from bottom left to top right
    int ncw2 = relativeCCW(xOffset, yOffset + height, xOffset + width, yOffset, x, y);

    // The signs come from the board square's two diagonals, which bound the drawn panels: ncw1 is 1
    // above the top-left to bottom-right diagonal, and ncw2 is 1 above the other one. A tap straight
    // above the board's centre gives 1 and 1, the top panel. A tap exactly on a diagonal gives 0
    // and selects nothing.
    Integer panel = null;

    //Left
    if (ncw1 == -1 && ncw2 == 1) {
      panel = new Integer(4);
    }
    //Right
    else if (ncw1 == 1 && ncw2 == -1) {
      panel = new Integer(2);
    }
    //Top
    else if (ncw1 == 1 && ncw2 == 1) {
      panel = new Integer(1);
    }
    //Bottom
    else if (ncw1 == -1 && ncw2 == -1) {
      panel = new Integer(3);
    }

    if (panel != null) {
      acceptUserInput = false;
      userSequence.addElement(panel);
      filledPanel = panel.byteValue();
      playSound(filledPanel);
      (new UserSequenceAnimator(this)).start();
    }
  }

  /**
   * Validate the sequence the user submitted
   * @return true if valid, else false for game over
   */
  private boolean validateUserSequence() {
    // Only the entries typed so far are compared, so a partial answer that matches the start of
    // the sequence stays valid.
    boolean valid = true;
    for (int i = 0; i < userSequence.size(); i++) {
      if (!userSequence.elementAt(i).equals(sequence.elementAt(i))) {
        valid = false;
        break;
      }
    }

    if (valid) {
      // A complete, matching answer clears the entry, adds one panel and replays the whole
      // sequence from the beginning; a matching prefix just reopens input for the next panel.
      if (userSequence.size() == sequence.size()) {
        userSequence.removeAllElements();
        generateSequence();

        //Play sequence
        currentSequenceAnimator = new SequenceAnimator(this);
        currentSequenceAnimator.start();
      } else {
        //accept more input
        acceptUserInput = true;
      }
    } else {
      //game over
      showGameOver();
    }

    return valid;
  }

  private void showGameOver() {
    // gameOver is set before the alert replaces the board, so when the board returns and
    // showNotify runs it does not send the player to the menu.
    gameOver = true;

    //no input accepted
    acceptUserInput = false;
    Alert gameOverAlert = new Alert(MemoryMaster.rb.getString("gameover.title"));
    gameOverAlert.setTimeout(Alert.FOREVER);
    StringBuffer gameOverText = new StringBuffer(35);
    gameOverText.append(MemoryMaster.rb.getString("gameover.title")).append('\n');
    // The failed round doesn't count, so completed rounds are roundCounter - 1; failing in round 3
    // reports 2 and uses the plural string, and exactly 1 uses the singular one. {0} takes the
    // count, and literal backslash-n sequences become newlines.
    String message = (roundCounter - 1) == 1 ? MemoryMaster.rb.getString("gameover.youSuccessfullyCompletedRound") : MemoryMaster.rb.getString("gameover.youSuccessfullyCompletedRounds");
    message = Utils.replace(message, "{0}", Integer.toString(roundCounter - 1));
    message = Utils.replace(message, "\\n", "\n");

    gameOverText.append(message);
    gameOverAlert.setString(gameOverText.toString());
    display.setCurrent(gameOverAlert);
  }

  /**
   * Called when the midlet is hidden in multi-tasking devices
   */
  protected void hideNotify() {
    // MIDP calls this when another screen covers the board, including the main menu and alerts;
    // paused makes a running SequenceAnimator wait.
    setPaused(true);
    hidden = true;
  }

  /**
   * Called when midlet is shown again on the screen
   */
  protected void showNotify() {
    setPaused(false);
    // Returning after being hidden during a live game goes to the menu with Continue, unless the
    // menu's Continue cleared hidden first.
    if (hidden && !gameOver) memoryMaster.gamePaused();
    hidden = false;
  }

  /**
   * Tells on which side of the line from (p1x, p1y) to (p2x, p2y) the point
   * (p3x, p3y) lies: -1, 1, or 0 for a point on the line segment. Collinear
   * points outside the segment are ranked by their position along the line.
   * @param  p1x horizontal value of first coordinate
   * @param  p1y vertical value of first coordinate
   * @param  p2x horizontal value of second coordinate
   * @param  p2y vertical value of second coordinate
   * @param  p3x horizontal value of third, fixed point
   * @param  p3y vertical value of third, fixed point
   * @return -1, 0 or 1
   */
  public static int relativeCCW(int p1x, int p1y, int p2x, int p2y, int p3x, int p3y) {
    // Coordinates become MathFP fixed-point values and are shifted so that p1 is the origin; the
    // sign of the cross product of p3 and p2 then gives the side.
    p1x = MathFP.toFP(p1x);
    p1y = MathFP.toFP(p1y);
    p2x = MathFP.toFP(p2x);
    p2y = MathFP.toFP(p2y);
    p3x = MathFP.toFP(p3x);
    p3y = MathFP.toFP(p3y);

    p2x = MathFP.sub(p2x, p1x);
    p2y = MathFP.sub(p2y, p1y);
    p3x = MathFP.sub(p3x, p1x);
    p3y = MathFP.sub(p3y, p1y);

    int ccw = MathFP.sub(MathFP.mul(p3x, p2y), MathFP.mul(p3y, p2x));

    //Collinear: check the position along the line
    if (MathFP.toString(ccw, 1).equals("0.0")) {
      ccw = MathFP.add(MathFP.mul(p3x, p2x), MathFP.mul(p3y, p2y));
      if (ccw > MathFP.toFP("0.0")) {
        p3x = MathFP.sub(p3x, p2x);
        p3y = MathFP.sub(p3y, p2y);
        ccw = MathFP.add(MathFP.mul(p3x, p2x), MathFP.mul(p3y, p2y));
        if ((ccw < MathFP.toFP("0.0"))) ccw = MathFP.toFP("0.0");
      }
    }
    return (ccw < MathFP.toFP("0.0")) ? -1 : ((ccw > MathFP.toFP("0.0")) ? 1 : 0);
  }

  /**
   * Plays the whole sequence once on its own thread, then shows the your-turn message and opens
   * input; each round starts a new one.
   */
  static class SequenceAnimator extends Thread {
    private final MemoryMasterBoard board;

    SequenceAnimator(MemoryMasterBoard board) {
      this.board = board;
    }

    /**
     * True once the game is stopped or a new game or round has replaced this animator.
     */
    private boolean ended() {
      return board.stopped || board.currentSequenceAnimator != this;
    }

    public synchronized void run() {
      int size = board.sequence.size();

      //Speed up by 100 milliseconds per 6 rounds, at most 375
      int timeAdjust = board.sequence.size() / 6 * -100;
      // timeAdjust drops by 100 for each full 6 panels and is capped at -375: 5 panels give 0, 6
      // give -100, and 24 give -400, clamped to -375. With 6 panels the gap is 450 ms and each
      // panel stays lit 700 ms; at the cap these are 175 and 425.
      if (timeAdjust < -375) timeAdjust = -375;

      for (int i = 0; i < size; i++) {
        //stop
        if (ended()) return;

        //pause
        if (board.paused) {
          Thread.currentThread().yield();
          // While paused, the index is stepped back so the same panel is retried, and the loop
          // keeps yielding until paused clears or stopped ends the thread.
          --i;
          continue;
        }

        //Initial pause
        int sleep = (i == 0)
          ? 700
          : 550 + timeAdjust;
        try {
          Thread.currentThread().sleep(sleep);
        } catch (Exception e) {
          //swallow
        }
        if (ended()) return;

        //Select next element
        Integer next = (Integer)board.sequence.elementAt(i);
        // filledPanel is shared with paint, so setting it and repainting lights the panel, and
        // resetting it to 0 turns it off before the next one.
        board.filledPanel = next.byteValue();

        //Play the sound
        board.playSound(board.filledPanel);

        //Show screen
        board.repaint();

        //Keep the panel lit
        try
        {
          Thread.currentThread().sleep(800 + timeAdjust);
        } catch (Exception e) {
          //swallow
        }
        board.filledPanel = 0;
        board.repaint();
      }

      //stop
      if (ended()) return;

      //Show the "your turn" message
      board.showYourTurnMessage = true;
      // Each later step re-checks stopped and the current animator, so a quit or newly started game
      // neither keeps showing the message nor reopens input.
      board.repaint();

      //stop
      if (ended()) return;

      //Wait 1 second
      try
      {
        Thread.currentThread().sleep(1000);
      } catch (Exception e) {
        //swallow
      }

      //stop
      if (ended()) return;

      //Hide the message
      board.showYourTurnMessage = false;
      // Input opens only after the message is hidden, so presses during playback or during the
      // message are ignored.
      board.repaint();

      //accept input
      board.acceptUserInput = true;
    }
  }

  /**
   * Runs after each accepted press. It shows the lit panel and keeps it lit as long as playback
   * would, using the same timing formula. Then it unlights it and validates on this thread, so the
   * event handler returns at once.
   */
  static class UserSequenceAnimator extends Thread {
    private final MemoryMasterBoard board;

    UserSequenceAnimator(MemoryMasterBoard board) {
      this.board = board;
    }

    public synchronized void run() {
      board.repaint();

      int timeAdjust = board.sequence.size() / 6 * -100;
      if (timeAdjust < -375) timeAdjust = -375;

      //Keep the panel lit
      try {
        Thread.currentThread().sleep(800 + timeAdjust);
      } catch (Exception e) {
        //swallow
      }
      board.filledPanel = 0;
      board.repaint();

      // validateUserSequence decides what happens next: reopen input, start the next round's
      // SequenceAnimator, or show game over.
      board.validateUserSequence();
    }
  }
}
