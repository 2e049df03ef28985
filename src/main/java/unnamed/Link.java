/*
 * A hyperlink widget whose text can be drawn with an underline and, when flag 1 is set and it has
 * focus, over a filled highlight in white. Its padding grows by 2 to make room for the underline,
 * and getWidth adds 3 when flag 2 is set.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Link extends InputEvent {
  public Link(final String link, Font font, int flags) {
    super(link, font, flags);
    // for underlining
    padding += 2;
  }
  
  public final void paint(Graphics g, int x, int y, int width, InputEvent focusedWidget) {
    String text = this.text;

    int w = font.stringWidth(text);
    int h = font.getHeight();
    // horizontal padding for focus border
    x++;
    g.setFont(font);
    int lineColor = 0xcc;

    g.setColor(lineColor);
    // The highlight reaches from x-1 to x+w and down to y+h+1, so it covers the underline drawn at
    // y+h.
    if ((flags & 1) != 0 && focusedWidget == this) {
      g.fillRect(x-1, y, w+2, h+2);
      g.setColor(0xffffff);
    }
    // Either flag 1 or flag 2 is enough to draw the underline.
    if ((flags & 3) != 0) {
      g.drawLine(x, y+h, x+w, y+h);
    }
    g.drawString(text, x, y, Graphics.LEFT|Graphics.TOP);
  }
  
  public final boolean isFocusable() {
    return false;
  }
  
  public final String toString() {
    return "[HyperLink:"+text+"]";
  }
  
  public final int getWidth() {
    // space for focus-lines
    return width+( (flags & 2) != 0 ? 3 : 0);
  }
}
