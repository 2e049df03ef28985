package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A rectangle: a widget's cell, a screen's bounds, or the clip of a Graphics saved to be restored.
 */
public final class ItemPaintInfo {
	public int x;
	public int y;
	public int width;
	public int height;

	public ItemPaintInfo() {
	}

	public ItemPaintInfo(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final ItemPaintInfo copy() {
		return new ItemPaintInfo(x, y, width, height);
	}

	/**
	 * instanceof also turns null into false.
	 */
	public final boolean equals(Object o) {
		if (!(o instanceof ItemPaintInfo)) {
			return false;
		}
		ItemPaintInfo r = (ItemPaintInfo) o;
		return x == r.x && y == r.y && width == r.width && height == r.height;
	}

	public final int hashCode() {
		// Uses the same four fields as equals, so equal rectangles hash alike.
		return ((x * 31 + y) * 31 + width) * 31 + height;
	}

	/**
	 * The current clip of g.
	 */
	public static ItemPaintInfo saveClip(Graphics g) {
		// Pair with restoreClip around painting in a narrower clip.
		return new ItemPaintInfo(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
	}

	public static void restoreClip(Graphics g, ItemPaintInfo clip) {
		g.setClip(clip.x, clip.y, clip.width, clip.height);
	}
}
