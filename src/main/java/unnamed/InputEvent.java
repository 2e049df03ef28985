package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base of the widgets a WidgetScreen lays out: its text, font, flags and size. Selecting it hands
 * the selection on to the listener its screen or owner set.
 */
public abstract class InputEvent implements SelectionListener {
	public String text;
	public Font font;
	public int flags;
	public int width;
	public int height;
	/** Extra height below the measured line. */
	public int padding;
	/** An item that is not focusable is neither laid out wide nor painted. */
	public boolean focusable = true;
	private SelectionListener listener;

	/**
	 * Leaves text and font null and the size zero, for subclasses that set them themselves.
	 */
	public InputEvent() {
	}

	public InputEvent(String text, Font font, int flags) {
		this.text = text;
		this.font = font;
		this.flags = flags;
		// Width and height are measured only here. setFont and setText leave them as they were.
		width = font.stringWidth(text);
		height = font.getHeight();
	}

	/**
	 * Paints the widget with its top-left corner at x, y.
	 * @param focused the screen's focused widget
	 */
	public abstract void paint(Graphics g, int x, int y, int width, InputEvent focused);

	public final void paint(Graphics g, ItemPaintInfo cell, InputEvent focused) {
		paint(g, cell.x, cell.y, cell.width, focused);
	}

	public int getWidth() {
		return width;
	}

	/**
	 * The height of the widget's cell.
	 */
	public int getCellHeight() {
		// Padding adds to the cell only, not to the measured height.
		return height + padding;
	}

	public boolean isSelectable() {
		return true;
	}

	/** An interactive widget takes the keys itself. */
	public boolean isInteractive() {
		return false;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public void setStyle(int style) {
		flags = style;
	}

	public void setText(String text) {
		this.text = text;
	}

	public final void setListener(SelectionListener listener) {
		this.listener = listener;
	}

	/**
	 * Without a listener a selection is dropped.
	 */
	public final void onItemSelected(InputEvent item) {
		if (listener != null) {
			listener.onItemSelected(item);
		}
	}
}
