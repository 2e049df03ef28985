package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Item that can highlight its band and draws red markers at its top and
 * bottom.
 */
public final class MarkerLayer extends Item {
  public MarkerLayer(WidgetScreen screen) {
    super(screen);
  }

  /**
   * Draw the background of a band.
   * @param g Graphics context to draw into.
   * @param x      Left edge of the band.
   * @param y      Top edge of the band.
   * @param width  The width of the band.
   * @param height The height of the band.
   * @param background If true, fill the band.
   */
  public final void drawFocusBorder(Graphics g, int x, int y, int width, int height,
                             boolean background) {
    // Nothing is drawn over the widgets; the band keeps whatever lay beneath it.
    if (background) {
      g.setColor(0x204E9D); // Blue
      g.fillRect(x, y, width, height);
    }
  }

  public final int getOffsetX() {
    return 0;
  }

  public final void drawScrollBar(Graphics g, int pos, int end) {
    g.setColor(0xFF0000);

    if (pos > 0) {
      // Icons are centered horizontally: with width 40 and icon width 8 the marker starts at x 16.
      drawUpArrow(g, (getOwnerWidth() - getDefaultBarWidth()) / 2, 0);
    }

    // The bottom marker sits an icon height above the item bottom, further raised by the measured
    // height for the bottom side.
    if (end < 90) {
      drawDownArrow(g,
                   (getOwnerWidth() - getDefaultBarWidth()) / 2,
                   getOwnerHeight() - getArrowLineCount() - getPadding(Graphics.BOTTOM));
    }
  }

  public final int getOffsetY() {
    return 0;
  }

  public final void drawBorder(Graphics g, ItemPaintInfo info) {
    super.drawBorder(g, info);
  }

  public final int getPadding(int side) {
    return super.getPadding(side);
  }

}
