/*
 * Holds device key codes and related settings read from application properties, plus static
 * helpers to classify key presses and to read int and boolean properties with defaults. load must
 * run before the key fields are used; until then they hold unsetKey. It also probes once whether
 * the platform can decode JPEG images.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Keys {
  public static int unsetKey = -9999;
  
  /**
   * Left soft key code; unsetKey when not configured.
   */
  public static int leftSoftKey = unsetKey;
  public static int rightSoftKey = unsetKey;
  public static int menuKey = unsetKey;
  public static int selectKey = unsetKey;
  public static boolean useNativeCommands = false;
  
  public static void load(final MIDlet midlet) {
    getIntProperty(midlet, "BackKey", unsetKey);
    leftSoftKey = getIntProperty(midlet, "LeftSoftKey", unsetKey);
    rightSoftKey = getIntProperty(midlet, "RightSoftKey", unsetKey);
    menuKey = getIntProperty(midlet, "MenuKey", unsetKey);
    selectKey = getIntProperty(midlet, "SelectKey", unsetKey);
    useNativeCommands = getBooleanProperty(midlet, "UseNativeCommands", true);
  }
  
  public static boolean isSelect(final Canvas c, final int key) {
    return key == Keys.selectKey || Keys.getGameAction(c, key) == Canvas.FIRE;
  }

  public static int getGameAction(final Canvas c, final int key) {
    // Soft keys and digits are answered before asking the canvas, so they never become game
    // actions; for example, the digit 2 is never reported as UP.
    if (key == Keys.leftSoftKey || key == Keys.rightSoftKey) return 0;
    if (Keys.isDigit(key)) return 0;
    if (key == Keys.selectKey) return Canvas.FIRE;
    // Canvas.getGameAction throws IllegalArgumentException for an invalid key code; the code is
    // printed and the exception passed on.
    try {
      return c.getGameAction(key);
    } catch (IllegalArgumentException ex) {
      System.err.println("Keycode: " + key);
      throw ex;
    }
  }

  public static boolean isDigit(int keyCode) {
    return keyCode >= '0' && keyCode <= '9';
  }
  
  /**
   * Both a missing property and an unparsable value such as "abc" give dflt.
   */
  public static int getIntProperty(MIDlet midlet, final String name, int dflt) {
    String tmp = midlet.getAppProperty(name);
    if (tmp != null) {
      try {
        return Integer.parseInt(tmp);
      } catch (NumberFormatException ex) {
        return dflt;
      }
    }
    return dflt;
  }
  
  /**
   * Only the exact lowercase strings "true" and "false" change the result; "TRUE" keeps the
   * default. Every lookup is printed to stderr.
   */
  public static boolean getBooleanProperty(MIDlet midlet, final String name, boolean dflt) {
    boolean rv = dflt;
    String tmp = midlet.getAppProperty(name);
    if (tmp != null) {
      if ("true".equals(tmp)) rv = true;
      else if ("false".equals(tmp)) rv = false;
    }
    System.err.println(name + " value: " + tmp + " rv: " + rv);
    return rv;
  }
  
  private Keys() {
    
  }

  private static boolean  jpegChecked, jpegSupported;

  /**
   * Tests whether the underlying media engine supports JPEGs.
   * 
   * @return true if JPEGs have support
   */
  public static boolean supportsJpeg() {
    // The probe runs only once. Any exception while loading the bundled test image means JPEG is
    // treated as unsupported, and later calls return the cached answer.
    if (jpegChecked == false) {
      try {
        Image.createImage("/test.jpg");
        jpegSupported = true;
      } catch (Exception ex) {
      }
      jpegChecked = true;
    }
    return jpegSupported;
  }
}
