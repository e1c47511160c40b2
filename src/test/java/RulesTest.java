/*
 * The rules the jobs rest on: text replacement, the strings file, and the side of a diagonal
 * that a tap lies on.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class RulesTest {
  @Test(timeout = 5000)
  public void replaceSwapsEveryMatch() {
    assertEquals("a+b+c", Utils.replace("a-b-c", "-", "+"));
    assertEquals("abc", Utils.replace("abc", "-", "+"));
    assertEquals("abc", Utils.replace("abc", "", "+"));
    assertEquals("x\nyz", Utils.replace("x\\nyz", "\\n", "\n"));
    assertNull(Utils.replace(null, "-", "+"));
  }

  @Test
  public void bundleKeepsTextAsWritten() {
    PropertyResourceBundle rb = PropertyResourceBundle.getBundle("MemoryMasterStrings", false);
    assertEquals("New game", rb.getString("menu.newGame"));
    assertTrue(rb.getString("help.text").indexOf("{0} for the top") != -1);
    assertTrue(rb.getString("help.text").indexOf("\\n") != -1);
    assertNull(rb.getString("missing"));
  }

  @Test
  public void relativeCcwTellsTheSideOfTheDiagonal() {
    // On a 128 by 128 canvas each square lies on its own pair of sides of the two diagonals.
    int[][] taps = {{64, 20, 1, 1}, {108, 64, 1, -1}, {64, 108, -1, -1}, {20, 64, -1, 1}};
    for (int i = 0; i < taps.length; i++) {
      assertEquals(taps[i][2], MemoryMasterBoard.relativeCCW(0, 0, 128, 128, taps[i][0], taps[i][1]));
      assertEquals(taps[i][3], MemoryMasterBoard.relativeCCW(0, 128, 128, 0, taps[i][0], taps[i][1]));
    }
    // On the line: 0 within the segment, and the side of the end it lies beyond.
    assertEquals(0, MemoryMasterBoard.relativeCCW(0, 0, 128, 128, 64, 64));
    assertEquals(-1, MemoryMasterBoard.relativeCCW(0, 0, 128, 128, -5, -5));
    assertEquals(1, MemoryMasterBoard.relativeCCW(0, 0, 128, 128, 130, 130));
  }
}
