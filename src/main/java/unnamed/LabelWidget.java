/*
 * A text label that never takes key input and sizes itself from its measured text. Every change of
 * text, font or style goes through layoutText, which stores the values and recomputes width and
 * height. paint then draws from those stored fields. Style bit 2 does two things: it adds two
 * pixels to the size and shifts the text one pixel in, and it makes the label selectable, which is
 * what lets WidgetScreen focus it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LabelWidget extends InputEvent {
        private final IconProvider icons;
	public LabelWidget(String text, final IconProvider icons) {
                this.icons = icons;
		layoutText(text, Fonts.getBoldFont());
	}
	public LabelWidget(String text, final Font font, int flags,
                final IconProvider icons) {
		this.flags = flags;
                this.icons = icons;
		layoutText(text, font);
	}
	public final void setFont(final Font font) {
		super.setFont(font);
		layoutText(text, this.font);
	}
	public final void setText(String text) {
		layoutText(text, font);
	}
	public final void setStyle(int style) {
		flags = style;
		layoutText(text, font);
	}
	/**
	 * Measured with the application icon provider, while painting uses the icons passed in.
	 */
	private void layoutText(String text, final Font font) {
		this.text = text;
		this.font = font;
		ItemPaintInfo b = TextLayout.measureText(font, text,
                        AppContext.getIconProvider());
		width = b.width;
		height = b.height;
		// Bordered labels get one extra pixel on each side
		if ((flags & 2) != 0) {
			width += 2;
			height += 2;
		}
	}
	public final void paint(final Graphics g, int x, int y,
			final int availableWidth, final InputEvent focusedWidget) {
		g.setFont(font);
		g.setColor(0x000000);
		if ((flags & 2) != 0) {
                    // A bordered label draws in white when it is the focused widget and in the
                    // other fixed colour otherwise.
                    g.setColor(focusedWidget == this ? 0xffffff : 0x4c7497);
                    ++x;
                    ++y;
		}
                TextLayout.drawText(g, font, text, x, y, icons);
	}
	public final boolean isInteractive() {
		return false;
	}
        public final boolean isSelectable() {
            if ((flags & 2) != 0) {
                return true;
            }
            return false;
        }
}
