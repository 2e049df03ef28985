/*
 * Measures and paints one menu row: a count column, then a bold label, an optional icon and an
 * optional right-pointing arrow. A count of -2 turns the row into an unselectable divider that is
 * three pixels high and drawn as a single line. Height and width both build on the same
 * count-column measure that paint uses.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu item with optional number, label, icon and arrow.
 */
public final class CountedItem extends InputEvent {
	private int count;
	private Image icon;
	private int color;

	// provides the right edge for the arrow
	public MarkerLayer menu;

	private boolean showArrow;

	public final boolean isSelectable() {
		return count != -2;
	}

	public final int getItemHeight() {
		if (count == -2) return 3;

		// number column size
		int h = getCountWidth();

		if (icon != null) {
			h = Math.max(h, icon.getHeight() + 2);
		}

		return h;
	}

	private int getCountWidth() {
		Font af = Fonts.getPlainFont();
		// A count of -1 is measured as "0", so the row still reserves a one-digit column even
		// though paint draws no digit for it.
		int count = this.count == -1 ? 0 : this.count;
		return Math.max(af.getHeight(), af.stringWidth((new Integer(count)).toString()));
	}

	private static int getArrowSize(Font f) {
		int h = f.getHeight();
		// A third of the font height, but at least 4 pixels: height 14 gives 4, and height 18
		// gives 6.
		return Math.max(h / 3, 4);
	}

	public final int getItemWidth() {
		Font bf = Fonts.getBoldFont();

		// padding
		int w = 1 * 5 + bf.stringWidth(this.text);

		w += 5 + getCountWidth();

		if (null != icon) {
			w += 5 + icon.getWidth();
		}

		if (showArrow) {
			w += 5 + getArrowSize(bf);
		}

		return w;
	}

	/**
	 * Renders this item.
	 * 
	 * @param x Left item edge.
	 * @param y Top item edge.
	 * @param width Inner region width.
	 * @param current Current item.
	 */
	public final void paint(Graphics g, int x, int y, int width, InputEvent current) {
		if (count == -2) {
			// divider
			g.setColor(color);
			g.drawLine(x, y + 1, x + width, y + 1);

			return;
		}

		int w = getCountWidth();
		int h = getItemHeight();

		// Only single-digit counts are drawn, and only they shift the label right by the column
		// width; other counts start the label after the 5-pixel gap alone.
		if (count >= 0 && count <= 9) {
			String s = new Integer(count).toString();

			Font af = Fonts.getPlainFont();
			g.setFont(af);

			int fy = y + (h - af.getHeight()) / 2;

			int nh = 0xdcdcdc;
			g.setColor(nh);

			int fx = (w - af.stringWidth(s)) / 2;

			if (current != this) {
				// Rows that are not current get a light grey copy one pixel down and right, drawn
				// under the digit as a shadow.
				g.drawString(s, x + fx + 1, fy + 1, Graphics.LEFT | Graphics.TOP);
			}

			g.setColor(current == this ? 0xffffff : 0);
			g.drawString(s, x + fx, fy, Graphics.LEFT | Graphics.TOP);

			// label offset
			x += w;

		}

		x += 5;

		// label
		Font bf = Fonts.getBoldFont();
		String label = this.text;
		if (label != null) {
			g.setFont(bf);
			g.setColor(current == this ? 0xffffff : color);
			g.drawString(label, x, y + (h - bf.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

			x += bf.stringWidth(label) + 5;
		}

		// icon
		if (icon != null) {
			g.drawImage(icon, x, y + (h - icon.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

			x += icon.getWidth();
		}

		int aw = getArrowSize(bf);

		if (showArrow) {
			// The triangle's tip sits aw plus 4 pixels left of the owner's right edge, so menu
			// must be set before painting any item that shows an arrow.
			TextLayout.drawTriangle(g, menu.getOwnerWidth() - aw - 4, y + bf.getHeight() / 2, aw, current == this ? 0xffffff : 0);
		}
	}
}
