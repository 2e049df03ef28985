/*
 * A word-wrapped block of text whose height depends on the width it is painted at, and which never
 * takes focus. paint copies any new available width into width and asks the owning WidgetScreen to
 * redo its layout, so the next getCellHeight wraps at that width. setText likewise marks the
 * owner's layout dirty.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextWidget extends InputEvent {
    private int color;
    private String text;
    private final WidgetScreen owner;
    private final IconProvider icons;
    public TextWidget(final String text, final int width,
            final WidgetScreen owner, final IconProvider icons, Font f) {
        this.text = text;
        this.owner = owner;
        this.icons = icons;
        // color is assigned only here, so the text always paints black.
        color = 0x000000;
        this.width = width;
        font = f;
    }

    public final void setText(final String text) {
        this.text = text;
        owner.markLayoutDirty();
    }

    public final void paint(final Graphics g, final int x, final int y,
            final int width, final InputEvent focusedWidget) {
        g.setColor(color);
        if (width != this.width) {
            this.width = width;
            owner.markLayoutDirty();
        }
        TextLayout.drawWrapped(g, font, text,
                x, y,
                width, icons);
    }

    /**
     * Measures by wrapping with a null Graphics.
     */
    public final int getCellHeight() {
        return TextLayout.drawWrapped(null, font, text,
                0, 0,
                width, icons).height;
    }

    public final boolean isSelectable() {
        return false;
    }
}
