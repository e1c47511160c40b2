/*
 * Holds the strings of one bundle, read from the resource "/" + name + ".properties" in the jar.
 * Each line reads key=value; blank lines and lines starting with # are skipped. Values stay as
 * written, so escapes such as a backslash and n reach the callers, which replace them.
 */
import java.io.InputStream;
import java.util.Hashtable;

public final class PropertyResourceBundle
{
  private Hashtable strings = new Hashtable();

  /**
   * The Motorola flag changes nothing here: every handset reads the same file.
   */
  public static PropertyResourceBundle getBundle(String name, boolean motorola) {
    PropertyResourceBundle bundle = new PropertyResourceBundle();
    try {
      InputStream in = bundle.getClass().getResourceAsStream("/" + name + ".properties");
      StringBuffer line = new StringBuffer();
      int c;
      // The file is read byte by byte as ISO-8859-1, and the last line needs no line break.
      do {
        c = in.read();
        if (c == '\n' || c == '\r' || c == -1) {
          bundle.parse(line.toString().trim());
          line.setLength(0);
        } else {
          line.append((char) c);
        }
      } while (c != -1);
      in.close();
    } catch (Exception e) {
    }
    return bundle;
  }

  private void parse(String line) {
    int eq = line.indexOf('=');
    if (line.startsWith("#") || eq == -1) return;
    strings.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
  }

  public String getString(String key) {
    return (String) strings.get(key);
  }
}
