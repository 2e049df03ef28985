/*
 * An item that shows one image: it takes its size from the image when constructed, draws the image
 * at the given top-left corner, and reports itself as not interactive.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextStyle extends InputEvent {
	public Image image;

	public TextStyle(Image image) {
		this.image = image;
		this.width = this.image.getWidth();
		this.height = this.image.getHeight();
	}

	public final void paint(Graphics graphics, int x, int y, int maxWidth, InputEvent item) {
		// The image is drawn at full size whatever maxWidth is.
		graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final boolean isInteractive() {
		return false;
	}
}
