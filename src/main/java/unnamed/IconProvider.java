package unnamed;

import javax.microedition.lcdui.Graphics;

public interface IconProvider {
	/**
	 * Check if icon is available.
	 */
	public abstract boolean hasIcon(String name);

	/**
	 * Draw icon if available.
	 */
	public abstract boolean drawIcon(String name, Graphics g, int x, int y, int anchor);

	/**
	 * Callers ask for size only after hasIcon or accept a provider's answer for unknown names.
	 */
	public abstract int getIconHeight(String name);

	public abstract int getIconWidth(String name);
}
