/*
 * Base for widgets laid out inside a WidgetScreen. It holds the shared drawing of focus borders,
 * scroll bars, arrow glyphs and frames, all chosen by flag bits. Flag 1 gives a black frame with a
 * two-tone shadow, flag 8 gives three nested rings with softened corners, and flag 4 turns off
 * both the focus border and the inset. getPadding reports the space each frame uses, so layout and
 * drawing agree.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Item {
  private int barWidth = 5;
  private final  WidgetScreen owner;
  
  /**
   * Each group of four is x1, y1, x2, y2, relative to the draw point. The up arrow is a single
   * pixel at (2,0), then a 3-pixel row, then a 5-pixel row; the down arrow has the same rows in
   * reverse order.
   */
  public static int[] upArrowLines = {2, 0, 2, 0, 1,1, 3,1,  0,2, 4,2};
  public static int[] downArrowLines = {0, 0, 4, 0, 1, 1,3,1, 2,2, 2,2};
  
  public int flags;
  
  public Item(final  WidgetScreen owner) {
    this.owner = owner;
  }
  
  public final int getOwnerWidth() {
    return owner.getContentWidth();
  }

  public final int getOwnerHeight() {
    return owner.getContentHeight();
  }


  /**
   * Draws two rectangles, one and two pixels outside the box, so a w by h item gets a 2-pixel
   * ring. Nothing is drawn for background painting or when flag 4 is set.
   */
  public void drawFocusBorder(Graphics g, int x, int y, int w, int h, boolean background) {
    // flag 4 suppresses the focus border, which is drawn over the widgets only
    if ((flags & 4) != 0 || background) return;

    int c = g.getColor();
    g.setColor(0xcc);
    // For o = 1 the rectangle runs from x-1 to x+w, which touches the box on every side; o = 2
    // adds the ring one pixel further out.
    for (int b = 0; b < 2; b++) {
      int o = b+1;
      g.drawRect(x-o, y-o, w+2*o-1, h+2*o-1);
    }
    g.setColor(c);
  }
  
  /**
   * pos and end are percentages of the track. With a track height of 100, pos 20 and end 50, the
   * thumb spans y 24 to 54. The track starts at y 4, the up arrow sits above it at y 0, and the
   * down arrow sits just below it.
   */
  public void drawScrollBar(Graphics g, int pos, int end) {
    // vertical and horizontal padding
    int trackHeight = getOwnerHeight()-8-getPadding(Graphics.TOP)-getPadding(Graphics.BOTTOM);
    int trackX = getOwnerWidth() - barWidth-getPadding(Graphics.RIGHT)-getPadding(Graphics.LEFT);
    
    int before = trackHeight * pos / 100;
    int at = trackHeight * end / 100;
    // track
    g.setColor(0xdcdcdc);
    g.fillRect(trackX, 4, barWidth, trackHeight);
    // bar
    g.setColor(0);
    // The thumb is inset by one pixel on each side, so it stays inside the grey track.
    g.fillRect(trackX+1, 4+before, barWidth-2, at-before);
    // arrows
    drawUpArrow(g, trackX, 0);
    drawDownArrow(g, trackX, trackHeight+4+1);
  }

  public int getBarWidth() {
    return barWidth;
  }
  
  public final void drawUpArrow(Graphics g, int x, int y) {
    drawLines(g, upArrowLines, x, y);
  }
  
  public final void drawDownArrow(Graphics g, int x, int y) {
    drawLines(g, downArrowLines, x, y);
  }
  
  private static void drawLines(Graphics g, int[] lines, int x, int y) {
    for (int i = 0; i < lines.length; i+=4) {
      g.drawLine(lines[i]+x, lines[i+1]+y, lines[i+2]+x, lines[i+3]+y);
    }
  }
  
  public static int getArrowLineCount() {
    return upArrowLines.length / 4;
  }

  public static int getDefaultBarWidth() {
    return 5;
  }
  
  /**
   * With flag 1, the black rectangle stops 2 pixels short on the right and bottom to leave room
   * for two shadow lines, dark then lighter. This matches the padding of 1 on the left and top and
   * 3 on the right and bottom. Flag 1 takes precedence when flag 8 is also set.
   */
  public void drawBorder(Graphics g, ItemPaintInfo pi) {
    int oldColor = g.getColor();
    // outer border (single)
    if ((flags & 1) != 0) {
      g.setColor(0);
      g.drawRect(pi.x, pi.y, pi.width-2-1, pi.height-2-1);
      // shadow (3d)
      g.setColor(0x505050);
      int xR = pi.x+pi.width-2;
      int yB = pi.y+pi.height-2;
      g.drawLine(xR, pi.y+1, xR, yB);
      g.drawLine(pi.x+1, yB, xR, yB);
      g.setColor(0x808080);
      g.drawLine(xR+1, pi.y+2, xR+1, yB+1);
      g.drawLine(pi.x+2, yB+1, xR+1, yB+1);
    
    // simulated round border
    } else if ((flags & 8) != 0) {
      int[] outerColors = { 0x5E7891, 0xD9E6F3, 0xF2F6FB };
      int[] innerColors = { 0xA2B1BF, 0xC1D7EB, 0xE7F0F7 };
      // Ring i is drawn i pixels inward, and its four corner pixels are repainted in the inner
      // colour to soften the corners.
      for (int i = 0; i < 3; i++) {
        g.setColor(outerColors[i]);
        g.drawRect(pi.x+i, pi.y+i,pi.width-2*i-1,pi.height-2*i-1);
        g.setColor(innerColors[i]);
        g.fillRect(pi.x+i, pi.y+pi.height-i-1, 1,1);
        g.fillRect(pi.x+pi.width-i-1, pi.y+pi.height-i-1, 1,1);
        g.fillRect(pi.x+i,pi.y+i,1,1);
        g.fillRect(pi.x+pi.width-i-1, pi.y+i,1,1);
      }
    }
    g.setColor(oldColor);
  }
  
  //////////////////////////////////////////////////////////////////////////////////////////////////
  // Layout-related things 
  //////////////////////////////////////////////////////////////////////////////////////////////////

  public int getPadding(int side) {
    // These values must stay in step with drawBorder, otherwise content would overlap the frame
    // pixels.
    if ((flags & 1) != 0) {
      if (side == Graphics.LEFT || side == Graphics.TOP) return 1;
      if (side == Graphics.RIGHT || side == Graphics.BOTTOM) return 3;
      return 0;
    } else if ((flags & 8) != 0) {
      return 3;
    }
    return 0;
  }

  /**
   * The 2-pixel inset matches the two rings drawn by drawFocusBorder.
   */
  public int getInset() {
    // no inset without a focus border
    return (flags & 4) != 0 ? 0 : 2;
  }

  public final void setFlags(final int f) {
    flags = f;
  }

}
