package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CompositeIconProvider implements IconProvider {
	private final IconProvider fvhImages;
	private final IconProvider xletImages;

	public CompositeIconProvider(IconProvider fvh, IconProvider xlet) {
		this.fvhImages = fvh;
		this.xletImages = xlet;
	}

	public final boolean hasIcon(String name) {
		// An icon exists when either provider has it.
		if (!fvhImages.hasIcon(name) && !xletImages.hasIcon(name)) {
			return false;
		}

		return true;
	}

	public final boolean drawIcon(String name, Graphics g, int x, int y, int anchor) {
		// The first provider wins; the second draws only when the first reports it could not.
		if (!fvhImages.drawIcon(name, g, x, y, anchor)) {
			if (!xletImages.drawIcon(name, g, x, y, anchor)) {
				return false;
			}
		}

		return true;
	}

	public final int getIconHeight(String name) {
		// Size comes from the first provider when it has the icon, else from the second, matching
		// the draw order.
		if (fvhImages.hasIcon(name)) {
			return fvhImages.getIconHeight(name);
		} else {
			return xletImages.getIconHeight(name);
		}
	}

	public final int getIconWidth(String name) {
		if (fvhImages.hasIcon(name)) {
			return fvhImages.getIconWidth(name);
		} else {
			return xletImages.getIconWidth(name);
		}
	}
}
