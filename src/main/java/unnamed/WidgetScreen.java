/*
 * A Canvas that flows widgets into rows, scrolls them through a viewport and moves a focus
 * highlight among them by key. Each added widget is wrapped in a Slot whose flags steer
 * layoutItems, which writes every slot's cell in content coordinates and sets contentWidth and
 * contentHeight. The layoutDirty flag makes paint and the content-size getters redo that layout
 * lazily. keyPressed routes a key to the soft-key menus first, then to the command listener, then
 * to scrolling or focus movement, which change viewport.y and focusIndex together. setSize must
 * run before painting or setFrameStyle, because it creates scrollBar and the viewport.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class WidgetScreen extends Canvas {

    /**
     * The scroll window in content coordinates: x and y are the scroll offset, and paint copies
     * width and height from the inner content rectangle on every frame.
     */
    private ItemPaintInfo viewport = null;
    /**
     * -1 means no focus has been chosen yet, so paint picks the first focusable item; -2 means
     * resetFocus(true) cleared the focus on purpose, and focusDefault leaves it cleared.
     */
    public int focusIndex = -1;
    /**
     * Holds Slot objects rather than the widgets themselves, in layout order; paintItems relies on
     * that order when it stops at the first invisible slot.
     */
    public Vector items = new Vector();
    private SelectionListener listener = null;
    public int width, height;
    public int backgroundColor = 0xffffff;
    private int softkeyColor = 0xdcdcdc;
    public boolean active = true;
    /**
     * Extra x offset for items flagged 4 (row continuation), except for the first item and for
     * right-aligned or centred items.
     */
    public int indent = 2;
    /**
     * Added between rows on top of twice the scroll bar inset.
     */
    public int rowGap = 0;
    /**
     * Margin on each side of the layout area; the scroll limits add 2 * padding to contentHeight.
     */
    public int padding = 0;
    public MenuScreen leftMenu, rightMenu;
    private Command leftCommand, rightCommand;
    private CommandListener commandListener;
    /**
     * Set whenever items, sizes or focus change, and cleared only at the end of layoutItems.
     */
    private boolean layoutDirty = true;
    /**
     * When true, the up and down keys move the viewport instead of the focus.
     */
    private boolean scrollMode = false;
    /**
     * With fitting enabled, computeContentBounds shrinks the returned bounds to the laid-out
     * content in that direction.
     */
    public boolean fitHeight;
    private boolean fitWidth;
    /**
     * An extra key code that keyPressed treats like the select key.
     */
    public int secondaryKey = Integer.MAX_VALUE;
    /**
     * Draws the frame, the focus border and the scroll bar, and supplies the paddings and inset
     * used by layout; it stays null until setSize runs.
     */
    public Item scrollBar = null;
    /**
     * The area the screen is painted into; paintIn replaces it, and a change forces a relayout.
     */
    public ItemPaintInfo screenBounds = new ItemPaintInfo();
    /**
     * Holds the result of computeContentBounds: the screen bounds, possibly shrunk by fitting.
     */
    public ItemPaintInfo contentBounds = new ItemPaintInfo();
    private boolean pagingEnabled = false;
    /**
     * Size of the laid-out content, written by layoutItems.
     */
    public int contentWidth = 0;
    public int contentHeight = 0;
    /**
     * Set by keyPressed and returned by handleKey.
     */
    public boolean keyHandled = false;

    public WidgetScreen(int width, int height, SelectionListener l) {
        listener = l;
        setSize(width, height);
    }

    public WidgetScreen(int width, int height) {
        setSize(width, height);
    }

    public WidgetScreen() {
    }

    public final void setFitting(boolean fitWidth, boolean fitHeight) {
        this.fitHeight = fitHeight;
        this.fitWidth = fitWidth;
    }

    /**
     * The flags go to the Item that setSize creates, so setSize must be called first. The layout
     * is redone because that Item's paddings feed computeContentBounds.
     */
    public void setFrameStyle(int flags) {
        scrollBar.setFlags(flags);
        markLayoutDirty();
    }

    public final void setCommandListener(CommandListener l) {
        commandListener = l;
    }

    /**
     * The commands the soft keys hand to the command listener while no menu is attached.
     */
    public final void setCommands(Command left, Command right) {
        leftCommand = left;
        rightCommand = right;
    }

    /**
     * With full set, focus becomes -2 and stays cleared; otherwise focus moves to the first
     * focusable item only when none has been chosen yet.
     */
    public final void resetFocus(boolean full) {
        if (full) {
            setFocusIndex(-2);
        } else {
            if (focusIndex < 0) {
                setFocusIndex(findFirstFocusable());
            }
        }
    }

    /**
     * The loop never tests the last index, so the scan stops there when no earlier item is
     * focusable. It returns -1 only for an empty list, where getItem returns null.
     */
    private int findFirstFocusable() {
        int i = 0;
        while (i + 1 < items.size() && !isFocusable(i)) {
            i++;
        }
        if (getItem(i) == null) {
            return -1;
        }
        return i;
    }

    /**
     * Focus is cleared because in scroll mode the arrow keys move the viewport rather than the
     * focus.
     */
    public final void setScrollMode(boolean enable) {
        scrollMode = enable;
        resetFocus(true);
    }

    /**
     * Each call creates a new scrollBar Item and a viewport at the origin, so earlier frame flags
     * and the scroll position are dropped.
     */
    public final void setSize(int width, int height) {
        screenBounds.width = this.width = width;
        screenBounds.height = this.height = height;
        scrollBar = new Item(this);
        viewport = new ItemPaintInfo(0, 0, this.width, this.height);
    }

    /**
     * Overrides the Canvas method to report the size given to setSize.
     */
    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int size() {
        return items.size();
    }

    /**
     * When an earlier item is removed, focusIndex is decremented so focus stays on the same
     * widget. Removing the focused item itself leaves focus on the item that moved into its place.
     * If focus then falls past the end, focusPrevious searches backwards from there. Example:
     * focus 3, remove index 1, focus becomes 2.
     */
    public final void removeItem(int i) {
        items.removeElementAt(i);
        if (i < focusIndex) {
            focusIndex--;
        }
        if (focusIndex >= items.size()) {
            focusPrevious();
        }
        layoutDirty = true;
    }

    /**
     * layoutItems reads these flags: 2 starts a new row, 4 continues the row, 8 aligns right and
     * 0x20 centres. 0x40 fills the remaining height and 0x80 fills the remaining row width. 0x10
     * keeps the item out of focus in isFocusable.
     */
    public final void addItemWithFlags(InputEvent item, int flags) {
        // Items that do not continue the current row start a new one
        if ((flags & 4) == 0) {
            if ((flags & 2) == 0) {
                flags |= 2;
            }
        }
        // Each widget gets a fresh Slot, which carries its flags and the cell that layoutItems
        // fills in.
        items.addElement(new Slot(item, flags));
        if (listener != null) {
            item.setListener(listener);
        }
        layoutDirty = true;
    }

    public final void addItem(InputEvent p) {
        addItemWithFlags(p, 2);
    }

    /**
     * 18 is 0x10 | 2, so the widget starts a new row and isFocusable never lets it take focus.
     */
    public final void addRightItem(InputEvent p) {
        addItemWithFlags(p, 18);
    }

    /**
     * The layout is redone only when the target rectangle differs from the last one by equals, so
     * repeated paints at the same place reuse the existing cells.
     */
    public final void paintIn(Graphics g, int x, int y, int width, int height) {
        ItemPaintInfo b = new ItemPaintInfo(x, y, width, height);
        if (!screenBounds.equals(b)) {
            screenBounds = b;
            layoutDirty = true;
        }
        paint(g);
    }

    /**
     * Brings a partly hidden focused item that fits in the view into view by moving viewport.y to
     * the item's top, capped so the view cannot run past contentHeight + 2 * padding. Example:
     * contentHeight 300, padding 2, view 100 high and the item at y 250 give viewport.y 204. Items
     * taller than the view are left to page scrolling.
     */
    private void scrollToFocus() {
        if (focusIndex >= 0) {
            Slot focused = getItem(focusIndex);
            if (null != focused) {
                if (!isTallerThanView(focused) && !isFullyVisible(focused)) {
                    ItemPaintInfo bounds = focused.cell;
                    if (!isFocusAbove()) {
                        viewport.y = Math.min(contentHeight + 2 * padding - viewport.height, bounds.y);
                        layoutDirty = true;
                    }
                }
            }
        }
    }

    /**
     * True only when focus is on the first focusable item and that item's top lies below
     * viewport.y; in that case scrollToFocus leaves the viewport alone.
     */
    private boolean isFocusAbove() {
        if (focusIndex >= 0) {
            Slot s = getItem(focusIndex);
            if (findFirstFocusable() == focusIndex) {
                if (s != null && viewport.y < s.cell.y) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The layout must be recomputed before scrollToFocus runs and before the viewport size is
     * taken, because both read the cells and contentBounds that computeContentBounds writes.
     */
    public void paint(Graphics g) {
        if (focusIndex == -1) {
            focusIndex = findFirstFocusable();
        }
        if (layoutDirty) {
            contentBounds = computeContentBounds();
        }
        scrollToFocus();
        scrollBar.drawBorder(g, contentBounds);
        // A rectangle for actual content
        ItemPaintInfo vp = contentBounds.copy();
        // The scroll bar insets shrink the content rectangle on each side.
        vp.x += scrollBar.getPadding(Graphics.LEFT);
        vp.y += scrollBar.getPadding(Graphics.TOP);
        vp.width -= scrollBar.getPadding(Graphics.LEFT);
        vp.width -= scrollBar.getPadding(Graphics.RIGHT);
        vp.height -= scrollBar.getPadding(Graphics.TOP);
        vp.height -= scrollBar.getPadding(Graphics.BOTTOM);
        // The viewport takes the inner size, so visibility tests and page steps match the area
        // actually drawn.
        viewport.width = vp.width;
        viewport.height = vp.height;
        g.setColor(backgroundColor);
        g.fillRect(vp.x, vp.y, vp.width, vp.height);
        // Save clip!
        ItemPaintInfo saved = ItemPaintInfo.saveClip(g);
        g.clipRect(vp.x, vp.y, vp.width, vp.height);
        // Shifts drawing so that content y = viewport.y lands at vp.y. Example: vp.y 4 and
        // viewport.y 100 draw an item at y 130 at screen y 34. The matching translate below undoes
        // the shift before the scroll bar and soft keys are drawn in screen coordinates.
        g.translate(vp.x - viewport.x, vp.y - viewport.y);
        paintItems(g);
        g.translate(viewport.x - vp.x, viewport.y - vp.y);
        // Restore clip
        ItemPaintInfo.restoreClip(g, saved);
        paintScrollBar(g, vp);
        paintSoftkeys(g);
    }

    public final boolean isMenuActive() {
        if ((leftMenu != null && leftMenu.active)
                || (rightMenu != null && rightMenu.active)) {
            return true;
        }
        return false;
    }

    /**
     * The bar is one plain-font line plus two pixels high, or zero when the platform shows
     * commands natively.
     */
    public static int getSoftkeyBarHeight() {
        if (Keys.useNativeCommands) {
            return 0;
        }
        return Fonts.getPlainFont().getHeight() + 2;
    }

    /**
     * Draws only when a menu or a command is attached. The bar sits directly below the content
     * rectangle. While either menu is open, the labels switch to the fixed Cancel and Select
     * texts; otherwise each side shows its menu title or, with no menu, its command label. Open
     * menus are painted last so they cover everything else.
     */
    private void paintSoftkeys(Graphics g) {
        if (null != leftMenu || null != rightMenu
                || null != leftCommand || null != rightCommand) {
            if (!Keys.useNativeCommands) {
                Font font = Fonts.getPlainFont();
                g.setFont(font);
                g.setColor(softkeyColor);
                int y = contentBounds.y + getContentHeight();
                g.fillRect(0, y, width, getSoftkeyBarHeight());
                String leftText = "Cancel",
                        rightText = "Select";
                if (!isMenuActive()) {
                    leftText = null != leftMenu ? leftMenu.title : null != leftCommand ? leftCommand.getLabel() : null;
                    rightText = null != rightMenu ? rightMenu.title : null != rightCommand ? rightCommand.getLabel() : null;
                }
                g.setColor(0x000000);
                if (null != leftText) {
                    g.drawString(leftText, 0, y, Graphics.LEFT | Graphics.TOP);
                }
                if (null != rightText) {
                    int w = font.stringWidth(rightText);
                    // The LEFT anchor at x = content width minus text width makes the label end
                    // exactly at the content width.
                    g.drawString(rightText, getContentWidth() - w, y, Graphics.LEFT | Graphics.TOP);
                }
            }
            if (null != leftMenu && leftMenu.active) {
                leftMenu.paint(g);
            }
            if (null != rightMenu && rightMenu.active) {
                rightMenu.paint(g);
            }
        }
    }

    /**
     * The focused widget is passed to every paint call so each widget can tell whether it holds
     * focus. The focus border is drawn twice, once behind the items and once in front of them.
     */
    private void paintItems(Graphics g) {
        boolean visibleRegionPassed = false;
        InputEvent focusedSlot = null;
        if (focusIndex >= 0) {
            Slot s = getItem(focusIndex);
            if (null != s) {
                focusedSlot = s.owner;
            }
        }
        paintFocus(g, true);
        int size = items.size();
        // Only slots whose owner has focusable set are drawn. Leading slots above the view are
        // skipped until a visible one appears.
        for (int i = 0; i < size; i++) {
            Slot s = getItem(i);
            if (isVisible(s)) {
                visibleRegionPassed = true;
                ItemPaintInfo cell = s.cell;
                InputEvent owner = s.owner;
                if (owner.focusable) {
                    owner.paint(g, cell, focusedSlot);
                }
            } else {
                if (visibleRegionPassed) {
                    break;// There is no any visible items more
                }// First item in viewport can be invisible though
            }
        }
        paintFocus(g, false);
    }

    /**
     * Compares against the content rectangle's height, not the viewport's. Items taller than that
     * are scrolled by pages instead of being aligned.
     */
    private boolean isTallerThanView(Slot s) {
        if (s.cell.height > getContentHeight()) {
            return true;
        }
        return false;
    }

    /**
     * Delegates to scrollBar with the focused cell in content coordinates; back selects the pass
     * drawn behind the items. Nothing is drawn when there is no focused item.
     */
    public final void paintFocus(Graphics g, boolean back) {
        if (focusIndex < 0) {
            return;
        }
        Slot focused = getItem(focusIndex);
        if (focused == null) {
            return;
        }
        ItemPaintInfo cell = focused.cell;
        int x = cell.x;
        int y = cell.y;
        int w = cell.width;
        int h = cell.height;
        scrollBar.drawFocusBorder(g, x, y, w, h, back);
    }

    /**
     * True if the first or the last item is not fully visible
     */
    public final boolean isScrollable() {
        // An empty screen is not scrollable. A first or last cell with zero width or height also
        // counts as not fully visible.
        boolean visible = false;
        if (items.size() > 0) {
            Slot firstSlot = getItem(0),
                    lastSlot = getItem(items.size() - 1);
            visible = !isFullyVisible(firstSlot) || !isFullyVisible(lastSlot);
        }
        return visible;
    }

    /**
     * Zero when everything fits, so computeContentBounds narrows the layout only when a bar will
     * be drawn.
     */
    private int scrollBarWidth() {
        if (isScrollable()) {
            return scrollBar.getBarWidth();
        }
        return 0;
    }

    /**
     * Passes the visible span to the scroll bar as percentages of contentHeight. Example:
     * viewport.y 50, height 100 and contentHeight 400 give from 12 and to 37. to is capped at 100
     * when the view reaches past the content.
     */
    private void paintScrollBar(Graphics g, ItemPaintInfo b) {
        if (isScrollable()) {
            int from = viewport.y * 100 / contentHeight;
            int to = (viewport.y + viewport.height) * 100 / contentHeight;
            if (to > 100) {
                to = 100;
            }
            g.translate(b.x, b.y);
            scrollBar.drawScrollBar(g, from, to);
            g.translate(-b.x, -b.y);
        }
    }

    /**
     * Checks only that the cell's top is not above the view; the bottom may still be cut off.
     */
    public final boolean isTopVisible(Slot s) {
        if (s.cell.y >= viewport.y) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Requires a non-empty cell whose left edge is not left of the view and whose top and bottom
     * both lie within the view; the right edge is not checked.
     */
    private boolean isFullyVisible(Slot s) {
        ItemPaintInfo top = s.cell;
        if (top.width > 0 && top.height > 0
                && top.x >= viewport.x && top.y >= viewport.y
                && top.y + top.height <= viewport.y + viewport.height) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks only the bottom edge against the bottom of the view; the top may be above the view.
     */
    public final boolean isBottomVisible(Slot s) {
        ItemPaintInfo top = s.cell;
        if (top.y + top.height <= viewport.y + viewport.height) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing unless now is true. A focused item taller than the view scrolls one page in the
     * given direction. Any other item is aligned with its top at the view top, or with its bottom
     * plus the inset at the view bottom, clamped at 0. Example: item y 180, height 20, inset 2,
     * view 100 high and toTop false give viewport.y 102.
     */
    private void adjustViewport(boolean toTop, boolean now) {
        Slot focused = getItem(focusIndex);
        if (focused == null) {
            return;
        }
        ItemPaintInfo top = focused.cell;
        if (now) {
            if (isTallerThanView(focused)) {
                if (toTop) {
                    scrollViewUp();
                } else {
                    scrollViewDown();
                }
            } else {
                if (toTop) {
                    viewport.y = top.y;
                } else {
                    int bot = top.y + top.height + scrollBar.getInset();
                    viewport.y = bot - viewport.height;
                }
                if (viewport.y < 0) {
                    viewport.y = 0;
                }
            }
        }
    }

    /**
     * A page is the content height less 20 pixels, so consecutive pages overlap.
     */
    private int getPageStep() {
        return getContentHeight() - 20;
    }

    /**
     * Moves one page, clamped at 0 at the top and at the bottom so the view ends at contentHeight
     * + 2 * padding. Example: contentHeight 300, padding 0, view 100 and step 80 move y 150 to
     * 230, which runs past the end, so y is set to 200.
     */
    private void pageScroll(boolean up) {
        int step = getPageStep();
        if (up) {
            viewport.y -= step;
            if (viewport.y < 0) {
                viewport.y = 0;
            }
        } else {
            viewport.y += step;
            if (viewport.y + viewport.height > contentHeight) {
                viewport.y = contentHeight + 2 * padding - viewport.height;
            }
        }
    }

    private void scrollViewDown() {
        pageScroll(false);
    }

    private void scrollViewUp() {
        pageScroll(true);
    }

    /**
     * A strict overlap test: a cell that only touches the view at an edge counts as invisible.
     * Example: with the view spanning y 100 to 200, a cell at y 190 with height 20 is visible, but
     * a cell at y 200 is not.
     */
    private boolean isVisible(Slot s) {
        ItemPaintInfo top = s.cell;
        int botY = viewport.y + viewport.height;
        int topBotY = top.y + top.height;
        if (top.y < botY && topBotY > viewport.y) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Lays out at (padding, padding) in the screen size less the frame paddings and 2 * padding.
     * When the content overflows, the width is restored after the narrowed pass. The result is
     * screenBounds, shrunk to the content plus paddings in each fitted direction. Example: screen
     * 200 high, content 50, frame paddings 1 and 1, padding 2 and fitHeight give height 56.
     */
    public final ItemPaintInfo computeContentBounds() {
        ItemPaintInfo b = new ItemPaintInfo(padding, padding,
                screenBounds.width - scrollBar.getPadding(Graphics.LEFT) - scrollBar.getPadding(Graphics.RIGHT) - 2 * padding,
                screenBounds.height - scrollBar.getPadding(Graphics.TOP) - scrollBar.getPadding(Graphics.BOTTOM) - 2 * padding);
        layoutItems(b);
        if (contentHeight > b.height) {
            // Content does not fit: lay out again leaving room for the scroll bar
            b.width -= scrollBarWidth();
            layoutItems(b);
            b.width += scrollBarWidth();
        }
        ItemPaintInfo ret = screenBounds.copy();
        if (fitHeight) {
            ret.height = Math.min(ret.height, contentHeight
                    + scrollBar.getPadding(Graphics.TOP) + scrollBar.getPadding(Graphics.BOTTOM)
                    + 2 * padding);
        }
        if (fitWidth) {
            ret.width = Math.min(ret.width, contentWidth
                    + scrollBar.getPadding(Graphics.RIGHT) + scrollBar.getPadding(Graphics.LEFT)
                    + 2 * padding);
        }
        return ret;
    }

    /**
     * Walks the slots in order and places each in a flowing row. Within a row, offsetX advances
     * past each cell plus the inset H. Width fillers (0x80) get width 0 here and take the leftover
     * width from alignRow when their row closes. Height fillers (0x40) get height 0 and are grown
     * after the loop. tail marks where the rows start that are pushed down.
     */
    private void layoutItems(ItemPaintInfo b) {
        int H = scrollBar.getInset(),  GAP = 2 * H,  offsetX = 0;
        int offsetY = b.y + H, prevRowHeight = 0, rodly = -1;
        Vector visible = new Vector();
        int filled = -1, tail = items.size();
        contentWidth = 0;
        for (int i = 0; i < items.size(); ++i) {
            Slot s = getItem(i);
            ItemPaintInfo cell = s.cell;
            InputEvent event = s.owner;
            // Such items take no room: offsetX and prevRowHeight are not advanced, so the next
            // item overlaps them.
            if (!event.focusable) {
                // Inactive item is placed into current cell but not
                // widened - by means of current flow
                cell.x = b.x + offsetX;
                cell.y = offsetY;
                cell.width = event.getWidth();
                // For text widgets the cell height is the wrapped text height.
                cell.height = event.getCellHeight();
            } else {
                int fv = s.flags;
                boolean rtl = (fv & 8) != 0;
                boolean ctrd = (fv & 0x20) != 0;
                // flushRightX leaves the inset H at the right edge, and centerX rounds a half
                // pixel to the right. Example: b.x 2, b.width 100, widget width 30 and H 2 give
                // flushRightX 70 and centerX 37.
                int flushRightX = b.x + b.width - event.getWidth() - H,
                        centerX = b.x + (b.width + 1 - event.getWidth()) / 2;
                boolean lastItem = (i == items.size() - 1);
                // A row closes at a row break or at the last item; a pending width filler then
                // takes the leftover width of the closing row.
                if ((fv & 2) != 0 || lastItem) {
                    if (filled != -1) {
                        alignRow(b.width, offsetX, filled);
                        filled = -1;
                    }
                    // At the first row close after a height filler, rodly keeps the height of the
                    // row that just ended, and tail keeps this item's index as the first one to
                    // shift down.
                    if (visible.size() > 0 && tail == items.size()) {
                        rodly = prevRowHeight;
                        tail = i;
                    }
                }
                if ((fv & 2) != 0 && i > 0) {
                    // Example: H 2, rowGap 0, a previous row 10 high and offsetY 2 give the next
                    // row offsetY 16.
                    offsetY += GAP + rowGap + prevRowHeight;
                    contentWidth = Math.max(contentWidth, offsetX);
                    offsetX = 0;
                    prevRowHeight = 0;
                }
                cell.y = offsetY;
                if (rtl) {
                    cell.x = flushRightX;
                } else if (ctrd) {
                    cell.x = centerX;
                } else {
                    cell.x = b.x + offsetX + H;
                    if (i > 0 && ((fv & 4) != 0)) {
                        cell.x += indent;
                    }
                }
                if ((fv & 0x80) != 0) {
                    {
                        cell.width = 0;
                    }
                    filled = i;
                } else {
                    // The width is capped at the room left before the right edge minus H, so a
                    // wide widget is cut to the layout width.
                    cell.width = Math.min(b.width - H - cell.x + b.x,
                            event.getWidth());
                }
                if ((fv & 0x40) != 0) {
                    {
                        cell.height = 0;
                    }
                    visible.addElement(cell);
                } else {
                    cell.height = event.getCellHeight();
                }

                offsetX = cell.x + cell.width + H;
                prevRowHeight = Math.max(prevRowHeight, cell.height);
            }
        }
        if (filled != -1) {
            alignRow(b.width, offsetX, filled);
        }
        contentWidth = Math.max(contentWidth, offsetX);
        // Example without height fillers: b.y 0, a last row at offsetY 16 with height 12 and H 2
        // give contentHeight 30.
        if (visible.size() == 0) {
            // Content height runs from the layout top to the last row bottom plus one GAP.
            contentHeight = offsetY + prevRowHeight + H - b.y;
        } else {
            // Vertically filling items take the remaining height
            int contentVertHeight = b.height - offsetY - prevRowHeight - H;
            for (Enumeration en = visible.elements(); en.hasMoreElements();) {
                ((ItemPaintInfo) en.nextElement()).height = contentVertHeight + rodly;
            }
            // Shift the following rows down
            for (int i = tail; i < items.size(); ++i) {
                Slot s1 = (Slot) items.elementAt(i);
                s1.cell.y += contentVertHeight;
            }
            // PREVENT SCROLL
            contentHeight = b.height;
        }
        layoutDirty = false;
    }

    /**
     * Gives the width filler at index filled the row's leftover width (width - offsetX). It moves
     * the following flag-4 items right by the same amount, skipping right-aligned (flag 8) ones
     * that already sit at the edge. It stops at the first item without flag 4. Example: width 120
     * and a row ending at offsetX 80 give a 40-pixel filler and a 40-pixel shift.
     */
    private void alignRow(int width, int offsetX, int filled) {
        int shift = width - offsetX;
        ((Slot) items.elementAt(filled)).cell.width = shift;
        for (int f = filled + 1; f < this.items.size(); ++f) {
            Slot s3 = (Slot) items.elementAt(f);
            int fv2 = s3.flags;
            if ((fv2 & 4) == 0) {
                break;
            }
            if ((fv2 & 8) == 0) {
                s3.cell.x += shift;
            }
        }
    }

    /**
     * Replaces the list and sets focus back to -1, so the next paint picks the first focusable
     * item.
     */
    public final void clearItems() {
        items = new Vector();
        focusIndex = -1;
    }

    private Slot getFocusedItem() {
        return getItem(focusIndex);
    }

    /**
     * Returns null only for an empty list; any other out-of-range index, including -1 or -2, makes
     * Vector.elementAt throw.
     */
    public final Slot getItem(int i) {
        if (items.size() == 0) {
            return null;
        }
        return (Slot) items.elementAt(i);
    }

    /**
     * Needs the owner's focusable field set, no 0x10 slot flag and a widget that reports
     * isSelectable. A LabelWidget qualifies only with style bit 2, and a TextWidget never does.
     */
    private boolean isFocusable(int i) {
        Slot slot = (Slot) items.elementAt(i);
        InputEvent event = slot.owner;
        if (event.focusable
                && (slot.flags & 0x10) == 0 && event.isSelectable()) {
            return true;
        }
        return false;
    }

    /**
     * Keys pass through a fixed order. An open left menu takes every key, and the left soft key
     * opens that menu unless the right menu is open; the right menu is handled the same way. A
     * soft key that no menu took goes to the command listener with the matching command. Only
     * after that do the arrow and select keys act on scrolling or focus.
     */
    public final void keyPressed(int code) {
        keyHandled = false;
        MenuScreen ln = leftMenu, rn = rightMenu;
        int action = Keys.getGameAction(this, code);
        if (null != ln) {
            if (ln.active) {
                ln.handleKey(code, action);
                keyHandled = true;
                repaint();
            } else if (code == Keys.leftSoftKey && (null == rn || !rn.active)) {
                keyHandled = true;
                ln.active = true;
                repaint();
            }
        }
        if (!keyHandled && null != rn) {
            if (rn.active) {
                keyHandled = true;
                rn.handleKey(code, action);
                repaint();
            } else if (code == Keys.rightSoftKey) {
                keyHandled = true;
                rn.active = true;
                repaint();
            }
        }
        if (!keyHandled && null != commandListener && code == Keys.leftSoftKey) {
            keyHandled = true;
            commandListener.commandAction(leftCommand, this);
        }
        if (!keyHandled && null != commandListener && code == Keys.rightSoftKey) {
            keyHandled = true;
            commandListener.commandAction(rightCommand, this);
        }
        if (!keyHandled) {
            // Menu consumes all keys on open!
            if (scrollMode) {
                scrollByKey(action);
            } else {
                InputEvent w = getFocusedWidget();
                if (null != w) {
                    // An interactive focused widget marks the key as handled, which skips focus
                    // movement and the Canvas fallback below.
                    keyHandled = w.isInteractive();
                    if (!keyHandled) {
                        if (action == Canvas.DOWN) {
                            moveFocusDown();
                            keyHandled = true;
                        } else if (action == Canvas.UP) {
                            moveFocusUp();
                            keyHandled = true;
                        } else if (action == Canvas.LEFT && pagingEnabled) {
                            scrollPageUp();
                            keyHandled = true;
                        } else if (action == Canvas.RIGHT && pagingEnabled) {
                            scrollPageDown();
                            keyHandled = true;
                        } else if (Keys.isSelect(this, code) || code == secondaryKey) {
                            keyHandled = true;
                            if (w instanceof SelectionListener) {
                                ((SelectionListener) w).onItemSelected(w);
                            }
                        }
                    }
                }
            }
            if (!keyHandled) {
                super.keyPressed(code);
            }
            repaint();
        }
    }

    /**
     * Moves the view by a fifth of its height, for example 20 pixels for a view 100 high. Down
     * acts only while the last item's bottom is below the view. Up acts only while the first item
     * is not fully visible, and is clamped at 0. keyHandled stays false when nothing moved.
     */
    private void scrollByKey(int action) {
        if (action == Canvas.DOWN) {
            Slot last = (Slot) items.elementAt(items.size() - 1);
            ItemPaintInfo top = last.cell;
            if (top.y + top.height > viewport.y + viewport.height) {
                viewport.y += viewport.height / 5;
                keyHandled = true;
            }
        } else {
            // Up arrow - pseudo scroll possible only if
            // first item is not visible completely
            if (action == Canvas.UP && !isFullyVisible((Slot) items.elementAt(0))) {
                viewport.y -= viewport.height / 5;
                if (viewport.y < 0) {
                    viewport.y = 0;
                }
                keyHandled = true;
            }
        }
    }

    /**
     * Scrolls to the top and focuses the first focusable item only if its bottom is visible from
     * there; otherwise focus becomes -1. A cleared focus of -2 is kept.
     */
    public final void focusDefault() {
        viewport.y = 0;
        if (focusIndex == -2) {
            return;
        }
        int index = findFirstFocusable();
        if (index >= 0 && isBottomVisible(getItem(index))) {
            focusIndex = index;
        } else {
            focusIndex = -1;
        }
    }

    /**
     * position is the starting viewport.y and never changes inside the loop. When it starts above
     * yc, focus advances until a focused item begins below yc or focusNext returns false. That
     * item's top is then aligned with the view top. A focused item must exist, because
     * getItem(focusIndex) is dereferenced.
     */
    private void scrollTowards(int yc) {
        boolean hit = false;
        int position = viewport.y;
        while (position < yc && !hit) {
            hit = !focusNext();
            Slot focused = getItem(focusIndex);
            if (focused.cell.y > yc) {
                hit = true;
            }
        }
        adjustViewport(true, position < yc);
    }

    /**
     * tail is the bottom of the view. When scrolling a full view would run past the end, the view
     * jumps to the end and focus walks forward until focusNext stops moving it. Otherwise focus
     * moves to the first item that starts below the old bottom, and that item becomes the top of
     * the view.
     */
    private void scrollPageDown() {
        int tail = viewport.y + viewport.height;
        if (tail > contentHeight + 2 * padding - viewport.height) {
            viewport.y = contentHeight + 2 * padding - viewport.height;
            while (focusNext()) {
            }
        } else {
            scrollTowards(tail);
        }
    }

    /**
     * top is where the view would start one view height higher. Example: viewport.y 250 and height
     * 100 give top 150. Near the start, the view snaps to 0 and focus walks back as far as
     * focusPrevious goes. Otherwise focus and view restart at item 0, and scrollTowards walks
     * forward to the first item below top.
     */
    private void scrollPageUp() {
        int top = viewport.y - viewport.height;
        if (top < 0) {
            viewport.y = 0;
            while (focusPrevious()) {
            }
        } else {
            focusIndex = 0;
            viewport.y = 0;
            scrollTowards(top);
        }
    }

    /**
     * Searches backwards from the item before the focus, testing index 0 after the loop. With no
     * focusable item before the focus, focus stays put and the view scrolls up a quarter of its
     * height, clamped at 0. Returns true only when focus moved; at index 0 nothing happens.
     */
    private boolean focusPrevious() {
        boolean foc = false;
        if (focusIndex > 0) {
            int i = focusIndex;
            while (--i > 0 && !isFocusable(i)) {
            }
            if (isFocusable(i)) {
                foc = true;
                focusIndex = i;
            } else if (viewport.y > 0) {
                viewport.y -= viewport.height / 4;
                if (viewport.y < 0) {
                    viewport.y = 0;
                }
            }
        }
        return foc;
    }

    /**
     * Expects a focused item, which keyPressed guarantees before calling. A tall focused item
     * whose top is hidden pages up before focus leaves it. Otherwise focus moves back, and
     * adjustViewport runs only when the new item is out of view: a tall item when its bottom is
     * hidden, a normal item when its top is hidden.
     */
    private void moveFocusUp() {
        Slot f = getFocusedItem();
        boolean up;
        if (isTallerThanView(f)) {
            if (isTopVisible(f)) {
                focusPrevious();
                up = false;
            } else {
                up = true;
            }
        } else {
            up = false;
            if (focusPrevious()) {
                f = getFocusedItem();
                if (isTallerThanView(f)) {
                    up = !isBottomVisible(f);
                } else {
                    up = !isTopVisible(f);
                }
            }
        }
        adjustViewport(true, up);
    }

    /**
     * Mirrors moveFocusUp: a tall focused item whose bottom is hidden pages down before focus
     * leaves it. After focus moves, the view pages down for a tall item whose top is hidden, or
     * aligns a normal item's bottom with the view bottom. As a public method, callers must ensure
     * a focused item exists.
     */
    public final void moveFocusDown() {
        Slot f = getFocusedItem();
        boolean down;
        if (isTallerThanView(f)) {
            if (isBottomVisible(f)) {
                focusNext();
                down = false;
            } else {
                down = true;
            }
        } else {
            down = false;
            if (focusNext()) {
                f = getFocusedItem();
                if (isTallerThanView(f)) {
                    down = !isTopVisible(f);
                } else {
                    down = !isBottomVisible(f);
                }
            }
        }
        adjustViewport(false, down);
    }

    /**
     * If the focused item's bottom is hidden, the view scrolls down a quarter of its height
     * instead (25 pixels for a view 100 high, capped at contentHeight + 2 * padding), and false is
     * returned with focus unchanged. Otherwise focus moves to the next focusable item, and false
     * means no later item can take focus. focusIndex must name an existing item.
     */
    public final boolean focusNext() {
        boolean foc = false;
        if (!isBottomVisible(getFocusedItem())) {
            // Bring focus closer
            viewport.y += viewport.height / 4;
            if (viewport.y + viewport.height > contentHeight + 2 * padding) {
                viewport.y = contentHeight + 2 * padding - viewport.height;
            }
        } else {
            if (focusIndex + 1 < items.size()) {
                int i = focusIndex;
                do {
                    ++i;
                } while (i + 1 < items.size() && !isFocusable(i));
                if (isFocusable(i)) {
                    focusIndex = i;
                    foc = true;
                }
            }
        }
        return foc;
    }

    /**
     * Returns null when focus is -1 or -2 or the list is empty.
     */
    public final InputEvent getFocusedWidget() {
        InputEvent w = null;
        if (focusIndex >= 0 && items.size() > 0) {
            w = ((Slot) items.elementAt(focusIndex)).owner;
        }
        return w;
    }

    public final InputEvent getWidget(int i) {
        return ((Slot) items.elementAt(i)).owner;
    }

    /**
     * TextWidget calls this when its text or painted width changes, so the next paint or
     * content-size query lays out again.
     */
    public final void markLayoutDirty() {
        layoutDirty = true;
    }

    /**
     * Both getters lay out lazily, so they can rewrite every cell and contentHeight as a side
     * effect.
     */
    public final int getContentWidth() {
        if (layoutDirty) {
            contentBounds = computeContentBounds();
        }
        return contentBounds.width;
    }

    public final int getContentHeight() {
        if (layoutDirty) {
            contentBounds = computeContentBounds();
        }
        return contentBounds.height;
    }

    /**
     * Runs the full key handling and reports whether any step consumed the key.
     */
    public final boolean handleKey(int keyCode) {
        keyHandled = false;
        keyPressed(keyCode);
        return keyHandled;
    }

    /**
     * Marks the layout dirty only when the index actually changes.
     */
    public final void setFocusIndex(int idx) {
        if (idx != focusIndex) {
            focusIndex = idx;
            layoutDirty = true;
        }
    }

    /**
     * Matches widgets by identity; a widget that is not on this screen leaves focus unchanged.
     */
    public final void focusWidget(InputEvent widget) {
        for (int i = 0; i < items.size(); ++i) {
            if (widget == getWidget(i)) {
                setFocusIndex(i);
                return;
            }
        }
    }
}
