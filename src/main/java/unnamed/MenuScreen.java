/*
 * Draws a pop-up menu built from a list of items, aligned to the bottom of its area, with an
 * optional open child menu painted beside it. init lays the items out twice: first a measuring
 * pass to size the menu, then the real pass, so any label change rebuilds the menu through init.
 * handleKey routes keys: left closes the child or resets the menu; select, the right soft key,
 * digits and right choose an entry by opening the child menu for that index or telling the
 * NavigationCanvas listener; all other keys go to the open child or to the base class. Selection
 * indices count selectable entries only.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends WidgetScreen {
	public String title;
	private NavigationCanvas menuListener;
	private int alignment;
	private int areaHeight;
	private int areaWidth;
	/**
	 * Maps an Integer selectable index to its submenu; handleKey looks it up whenever an entry is
	 * chosen.
	 */
	private Hashtable childMenus = new Hashtable();
	private MenuScreen openChild = null;
	private int offsetX = 0;
	private int offsetY = 0;

	public MenuScreen(String title, Vector items, int width, int height, NavigationCanvas listener) {
		super(width, height);
		init(title, items, width, height, listener);
	}

	public final void setAreaSize(int width, int height) {
		areaHeight = height;
		areaWidth = width;
	}

	private void init(String title, Vector items, int width, int height, NavigationCanvas listener) {
		this.title = title;
		this.areaHeight = height;
		this.areaWidth = width;
		this.menuListener = listener;
		active = false;
		MarkerLayer marker = new MarkerLayer(this);
		scrollBar = marker;
		setFrameStyle(8);
		backgroundColor = 0xffffff;
		clearItems();
		// Measuring uses the whole area as bounds, so the items can report their natural size.
		screenBounds = new ItemPaintInfo(0, 0, this.areaWidth, this.areaHeight);
		contentHeight = 0;
		contentWidth = 0;
		// first pass only measures the items to size the menu
		setFitting(true, true);
		for (int index = 0; index < items.size(); ++index) {
			addItem((InputEvent)items.elementAt(index));
		}
		// The measured bounds become the menu size used by the real pass.
		screenBounds = computeContentBounds();
		setFitting(false, false);
		clearItems();
		for (int index = 0; index < items.size(); ++index) {
			InputEvent item = (InputEvent)items.elementAt(index);
			addItemWithFlags(item, 128);
			if (item instanceof CountedItem) {
				((CountedItem)item).menu = marker;
			}
		}
	}

	public final void setFrameStyle(int flags) {
		super.setFrameStyle(flags);
	}

	public final int findFirstFocusable() {
		return items.size();
	}

	public final String getItemLabel(int index) {
		return getWidget(index).text;
	}

	/**
	 * The menu is rebuilt from the same items so that its size follows the new label.
	 */
	public final void setItemLabel(InputEvent item, String label) {
		Vector newItems = new Vector();
		for (int index = 0; index < super.items.size(); ++index) {
			InputEvent entry = getWidget(index);
			if (item == entry) {
				entry.setText(label);
			}
			newItems.addElement(entry);
		}
		init(title, newItems, areaWidth, areaHeight, menuListener);
	}

	private int menuX() {
		// Alignment 1 keeps the menu at the left edge; otherwise it is pushed right. Example:
		// areaWidth 240, content 100 gives 140.
		return (alignment == 1 ? 0 : areaWidth - getContentWidth()) + offsetX;
	}

	private int menuY() {
		// Bottom-aligned. Example: areaHeight 320, content 100 gives y 220.
		return areaHeight - getContentHeight() + offsetY;
	}

	public final void paint(Graphics graphics) {
		paintAt(graphics, menuX(), menuY());
	}

	private void paintAt(Graphics graphics, int x, int y) {
		// Bounds are relative to the translated origin, so they start at 0,0 at content size.
		screenBounds = new ItemPaintInfo(0, 0, getContentWidth(), getContentHeight());
		graphics.translate(x, y);
		super.paint(graphics);
		graphics.translate(-x, -y);
		if (null != openChild) {
			paintChild(graphics, openChild);
		}
	}

	public final void reset() {
		if (null != openChild) {
			closeChild();
		}
		super.active = false;
		setFocusIndex(0);
	}

	// index of the focused entry among the selectable items only
	private int selectableFocusIndex() {
		// The loop bound shrinks as it counts non-selectable entries. Example: entries selectable,
		// not, selectable, selectable with focus 3 give 2.
		int last = super.focusIndex;
		for (int index = 0; index <= last; ++index) {
			if (!getWidget(index).isSelectable()) {
				--last;
			}
		}
		return last;
	}

	public final boolean handleKey(int keyCode, int action) {
		boolean handled;
		if (keyCode == Keys.leftSoftKey || action == Canvas.LEFT) {
			handled = true;
			if (null != openChild) {
				closeChild();
			} else {
				reset();
			}
		} else if (Keys.isSelect(this, keyCode) || keyCode == Keys.rightSoftKey || Keys.isDigit(keyCode) || action == Canvas.RIGHT) {
			int index;
			// Right only looks up the submenu for the focused entry. It never notifies the
			// listener.
			if (null != openChild && action != Canvas.RIGHT) {
				index = Keys.isDigit(keyCode) ? indexFromKey(keyCode) : openChild.selectableFocusIndex();
				notifySelected(openChild, index);
			} else {
				index = Keys.isDigit(keyCode) ? indexFromKey(keyCode) : selectableFocusIndex();
				// Right only looks up and opens the child; unlike select, it does not move the
				// child's focus to the first item.
				openChild = (MenuScreen)childMenus.get(new Integer(index));
				if (null == openChild && action != Canvas.RIGHT) {
					notifySelected(this, index);
				} else if (null != openChild && action != Canvas.RIGHT) {
					openChild.setFocusIndex(0);
				}
			}
			handled = true;
		} else if (action == Canvas.LEFT) {
			handled = true;
		} else {
			if (null != openChild) {
				handled = openChild.handleKey(keyCode);
			} else {
				handled = super.handleKey(keyCode);
			}
		}
		return handled;
	}

	private void closeChild() {
		openChild.active = false;
		openChild.setFocusIndex(0);
		openChild = null;
	}

	private void paintChild(Graphics graphics, MenuScreen child) {
		child.getContentWidth();
		int contentHeight = child.getContentHeight();
		getItem(super.focusIndex);
		// The child sits 20 px above the bottom, or at y 20 if it is too tall to fit.
		int y = areaHeight - contentHeight - 20;
		if (y < 0) {
			y = 20;
		}
		int x;
		if (alignment == -1) {
			// Leaves room for the marker widths measured at the left and right.
			x = areaWidth - 20 - child.getContentWidth() - scrollBar.getPadding(Graphics.LEFT) - scrollBar.getPadding(Graphics.RIGHT);
		} else {
			x = 20 + scrollBar.getPadding(Graphics.LEFT) + scrollBar.getPadding(Graphics.RIGHT);
		}
		child.paintAt(graphics, x, y);
	}

	private void notifySelected(MenuScreen child, int index) {
		if (menuListener != null) {
			menuListener.onMenuItemSelected(child, index);
		}
		// Reset closes any open child and moves focus back to the first item after each choice.
		reset();
	}

	// digit key '1' selects the first entry
	private static int indexFromKey(int keyCode) {
		if (Keys.isDigit(keyCode)) {
			// Example: KEY_NUM3 gives 2.
			return keyCode - Canvas.KEY_NUM1;
		}
		return -1;
	}
}
