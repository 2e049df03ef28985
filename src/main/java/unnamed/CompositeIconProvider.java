/*
 * Combines two icon providers, with the first taking precedence: an icon counts as available if
 * either has it, and drawing falls back to the second only when the first reports nothing drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CompositeIconProvider implements IconProvider {
	private final IconProvider firstProvider;
	private final IconProvider secondProvider;

	public CompositeIconProvider(IconProvider first, IconProvider second) {
		this.firstProvider = first;
		this.secondProvider = second;
	}

	public final boolean hasIcon(String name) {
		if (!firstProvider.hasIcon(name) && !secondProvider.hasIcon(name)) {
			return false;
		}

		return true;
	}

	public final boolean drawIcon(String name, Graphics g, int x, int y, int anchor) {
		if (!firstProvider.drawIcon(name, g, x, y, anchor)) {
			if (!secondProvider.drawIcon(name, g, x, y, anchor)) {
				return false;
			}
		}

		return true;
	}

	public final int getIconHeight(String name) {
		if (firstProvider.hasIcon(name)) {
			return firstProvider.getIconHeight(name);
		} else {
			// Also reached when neither provider has the icon, so the size comes from the second
			// provider's answer for an unknown name.
			return secondProvider.getIconHeight(name);
		}
	}

	public final int getIconWidth(String name) {
		if (firstProvider.hasIcon(name)) {
			return firstProvider.getIconWidth(name);
		} else {
			return secondProvider.getIconWidth(name);
		}
	}
}
