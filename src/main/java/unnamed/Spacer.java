/*
 * An invisible item that only reserves the given width and height; paint draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Spacer extends InputEvent {
	public Spacer(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public final void paint(Graphics g, int x, int y, int width, InputEvent current) {
	}
}
