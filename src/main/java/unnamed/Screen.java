package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Pane class. Provides additional methods
 */
public abstract class Screen {
	/** Display */
	public final Display display;

	/** Holder of handled displayable. */
	public final Displayable displayable;

	/** Controller of the screen */
	public final AppContext controller;

	/**
	 * Create a pane without display, displayable and controller
	 */
	public Screen() {
		// Leaves all three final fields null, so subclasses using this constructor must not rely
		// on display or controller.
		this(null, null, null);
	}

	/**
	 * Create a displayable pane
	 * @param display display
	 * @param displayable displayable, may be null
	 * @param controller the controller, may be null
	 */
	public Screen(Display display, Displayable displayable, AppContext controller) {
		this.display = display;
		this.displayable = displayable;
		this.controller = controller;
	}

	/**
	 * Paint the pane
	 * @param g graphics
	 */
	public abstract void paint(Graphics g);

	/**
	 * Handle a key
	 * @param keyCode which key
	 * @param action its game action
	 * @return result code
	 */
	public abstract int handleKey(int keyCode, int action);

	/**
	 * Get the software defined left command
	 * @return left command or null
	 */
	public Command getLeftCommand() {
		return null;
	}

	/**
	 * Get the software defined right command
	 * @return right command or null
	 */
	public Command getRightCommand() {
		return null;
	}

	/**
	 * Called when the pane is shown
	 */
	public void onShow() { }

	/**
	 * Called when the pane is hidden
	 */
	public void onHide() {	}

	/**Called on every frame of the paint thread
	 * @param newTick true when the animation tick has just advanced
	 * @return true if the pane needs a repaint
	 */
	public boolean onFrame(boolean newTick) {
		// The default returns false, meaning no repaint is needed. Subclasses return true when
		// theirs changed.
		return false;
	}

	/**
	 * The title of the pane
	 * @return title or null
	 */
	public String getTitle() {
		return null;
	}

	/**
	 * Can we use this pane on fullscreen mode
	 * @return true if we need a fullscreen
	 */
	public boolean isFullscreen() {
		// The default is a non-fullscreen pane. Subclasses override this to ask for fullscreen.
		return false;
	}

}
