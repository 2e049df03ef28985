/*
 * Draws named icons cut from one horizontal strip image, in which each icon takes an equal-width
 * column in the order of the names array. The constructor loads the image, registers the strip as
 * a PreferenceStore listener and maps each name to its x offset. invoke drops the image, and
 * loadImage reloads it from the path on the next draw or height query. drawIcon shifts the
 * position for the anchor, clips to a single cell and draws the whole strip moved left by that
 * icon's offset.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconStrip implements IconProvider, Callback {
  private final int iconWidth;
  private Image image; 
  private final Hashtable indexByName;
  private final String path;

  public IconStrip(String path, String[] iconNames) throws IOException {
    this(path, null, iconNames);
  }
  
  private IconStrip(String path, Image img, String[] iconNames) throws IOException {
    if (img == null) {
      img = Image.createImage(path);
      PreferenceStore.addListener(this);
    }
    image = img;
    this.path = path;
    
    indexByName = new Hashtable();
    int iconCount = iconNames.length;
    // A 60-pixel strip with four names gives 15-pixel icons at offsets 0, 15, 30 and 45. An empty
    // names array makes the modulo throw ArithmeticException, and a repeated name keeps the last
    // offset.
    if ((img.getWidth() % iconCount) != 0) throw new IllegalArgumentException("Image width ("+img.getWidth()+") is not divisible by icon# ("+iconCount+")");
    iconWidth = img.getWidth() / iconCount;
    int offset = 0;
    for (int i = 0; i < iconNames.length; i++) {
      String name = iconNames[i];
      indexByName.put(name, new Integer(offset));
      offset += iconWidth;
    }
  }
  
  /**
   * Returns the cached image or reloads it after invoke cleared it. A failed reload is rethrown as
   * a RuntimeException.
   */
  private Image loadImage() {
    Image res = image;
    if (res == null) {
      try {
        res = Image.createImage(path);
        image = res;
      } catch (IOException ex) {
        throw new RuntimeException(ex.toString());
      }
    }
    return res;
  }

  public final boolean hasIcon(String iconName) {
    return indexByName.containsKey(iconName);
  }

  public final boolean drawIcon(String iconName, Graphics g, int xO, int yO, int anchor) {
    // see if there
    Integer offset = (Integer)indexByName.get(iconName);
    if (offset == null) return false;
    
    Image img = loadImage();
    int h = img.getHeight();

    // Only HCENTER/RIGHT and VCENTER/BOTTOM move the point; any other anchor is treated as the
    // top-left corner.
    int xDest = xO;
    int yDest = yO;
    if ((anchor & Graphics.HCENTER) != 0) {
      xDest -= iconWidth / 2;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      xDest -= iconWidth;
    }

    if ((anchor & Graphics.VCENTER) != 0) {
      yDest -= h / 2;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      yDest -= h;
    }

    int oldTranX = g.getTranslateX();
    int oldTranY = g.getTranslateY();
    
    // clip and draw in untranslated coordinates, then restore the translation
    g.translate(-oldTranX, -oldTranY);
    // x and y are the destination in untranslated coordinates, so the clip rectangle and the draw
    // call use the same origin.
    int x = xDest + oldTranX;
    int y = yDest + oldTranY;
    // The saved clip is restored after drawing, so the narrowing to one cell does not leak to
    // later painting.
    ItemPaintInfo pi = ItemPaintInfo.saveClip(g);
    g.clipRect(x, y, iconWidth, h);
    // With offset 30 and x 100, the strip is drawn at 70, and the 15-pixel clip leaves only its
    // fourth column visible at 100 to 114.
    g.drawImage(img, x-offset.intValue(), y, Graphics.LEFT|Graphics.TOP);
    ItemPaintInfo.restoreClip(g, pi);
    g.translate(oldTranX, oldTranY);
    return true;
  }

  public final int getIconHeight(String name) {
    return hasIcon(name) ? loadImage().getHeight() : -1;
  }

  public final int getIconWidth(String name) {
    return hasIcon(name) ? iconWidth : -1;
  }

  /**
   * Called back by PreferenceStore to release the strip image; loadImage recreates it when it is
   * next needed.
   */
  public final void invoke() {
    image = null;
  }

}
