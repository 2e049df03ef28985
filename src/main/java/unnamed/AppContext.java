package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen size, icons, the widget factories every screen uses, and the drawing of hints, pins,
 * labels and routes over the map.
 */
public final class AppContext {
	/** Full screen size; the map spans are measured on it. */
	public static int width;
	public static int height;
	/** Screen size the map is centred in. */
	public static int screenWidth;
	public static int screenHeight;

	/** Image of the About screen. */
	public static Image aboutImage;
	/** Shared space between rows, and before a link in its row. */
	public static Spacer spacer;
	/** Mark in front of an info item of a help page. */
	public static InputEvent infoMarker;

	private static IconProvider iconProvider;

	private static final int MARKER_WIDTH = 13;
	private static final int MARKER_HEIGHT = 19;
	/** Text margin inside a WidgetScreen. */
	private static final int TEXT_MARGIN = 11;

	public AppContext(Display display, int width, int height) {
		resize(width, height);
		try {
			iconProvider = new CompositeIconProvider(
				new IconStrip("/menu_icons.png", new String[] {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"}),
				new IconStrip("/route_icons.png", new String[] {"s", "e", "t"}));
			aboutImage = Image.createImage("/about.png");
		} catch (IOException e) {
			Logger.logError("UI", e);
		}
		spacer = new Spacer(8, 6);
		infoMarker = createLabel("\u2022", 1);
	}

	public static void resize(int w, int h) {
		width = screenWidth = w;
		height = screenHeight = h;
	}

	public static IconProvider getIconProvider() {
		return iconProvider;
	}

	// ---------------------------------------------------------------------------------------------
	// Widgets
	// ---------------------------------------------------------------------------------------------

	/**
	 * Flag 1 makes the text bold, flag 4 large.
	 */
	private static Font fontFor(int flags) {
		if ((flags & 4) != 0) {
			return (flags & 1) != 0 ? Fonts.boldLargeFont : Fonts.plainLargeFont;
		}
		return (flags & 1) != 0 ? Fonts.getBoldFont() : Fonts.getPlainFont();
	}

	public static TextWidget createText(String text, int width, WidgetScreen screen, int flags) {
		return new TextWidget(text, width, screen, iconProvider, fontFor(flags));
	}

	public static Link createLink(String text, int flags) {
		return new Link(text, fontFor(flags & 1), flags);
	}

	public static LabelWidget createLabel(String text, int flags) {
		return new LabelWidget(text, fontFor(flags & 1), flags, iconProvider);
	}

	public final WidgetScreen createWidgetScreen(boolean fitWidth) {
		return createWidgetScreen(null, fitWidth);
	}

	/**
	 * A framed screen for the area between the hint line and the soft keys; its height shrinks to
	 * its content.
	 */
	public final WidgetScreen createWidgetScreen(SelectionListener listener, boolean fitWidth) {
		WidgetScreen screen = new WidgetScreen(width, areaHeight(), listener);
		screen.setFrameStyle(1);
		screen.setFitting(fitWidth, true);
		return screen;
	}

	/**
	 * Lays the screen out again before it is shown; with resetFocus no widget keeps the focus.
	 */
	public final void showWidget(WidgetScreen screen, boolean resetFocus) {
		screen.resetFocus(resetFocus);
		screen.markLayoutDirty();
	}

	/**
	 * The route summary: start, end and distance, one line each.
	 */
	public final WidgetScreen newRouteTurnView(Route route) {
		WidgetScreen view = createWidgetScreen(false);
		view.setScrollMode(true);
		String summary = route.getPointName(0);
		int start = 0;
		for (int end; start <= summary.length(); start = end + 1) {
			end = summary.indexOf('\n', start);
			if (end < 0) {
				end = summary.length();
			}
			view.addRightItem(createText(summary.substring(start, end), width - TEXT_MARGIN, view, 8));
		}
		return view;
	}

	/**
	 * Adds the title and a link per recent entry, newest first, or the empty text.
	 */
	public static void addHistoryItems(WidgetScreen screen, MruHistory history, String emptyKey, String titleKey) {
		String[] entries = history.getAll();
		screen.addRightItem(spacer);
		if (entries.length == 0) {
			screen.addRightItem(createText(Strings.translate(emptyKey), screen.width - TEXT_MARGIN, screen, 8));
			return;
		}
		screen.addRightItem(createText(Strings.translate(titleKey), screen.width - TEXT_MARGIN, screen, 9));
		for (int i = 0; i < entries.length; i++) {
			screen.addRightItem(spacer);
			screen.addItemWithFlags(createLink(entries[i], 4), 4);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Painting
	// ---------------------------------------------------------------------------------------------

	private static int hintHeight() {
		return Fonts.getPlainFont().getHeight() + 2;
	}

	private static int areaHeight() {
		return height - hintHeight() - WidgetScreen.getSoftkeyBarHeight();
	}

	public final int softkeyHeight() {
		return WidgetScreen.getSoftkeyBarHeight();
	}

	public static void drawScreen(Graphics g, WidgetScreen screen) {
		screen.paintIn(g, 0, hintHeight(), width, areaHeight());
	}

	/**
	 * The route summary takes the upper half of the area, so the start below it stays visible.
	 */
	public static void drawRouteTurn(Graphics g, WidgetScreen view) {
		view.paintIn(g, 0, hintHeight(), width, areaHeight() / 2);
	}

	/**
	 * The program's own soft-key bar, for phones where it does not use native commands.
	 */
	public final void drawOverlay(Graphics g, Commands state) {
		int h = softkeyHeight();
		Font font = Fonts.getPlainFont();
		g.setColor(0xdcdcdc);
		g.fillRect(0, height - h, width, h);
		g.setColor(0x000000);
		g.setFont(font);
		Command left = state.getLeftCommand();
		Command right = state.getRightCommand();
		if (left != null) {
			g.drawString(left.getLabel(), 1, height - h + 1, Graphics.LEFT | Graphics.TOP);
		}
		if (right != null) {
			g.drawString(right.getLabel(), width - 1, height - h + 1, Graphics.RIGHT | Graphics.TOP);
		}
	}

	/**
	 * One line across the top of the screen; an error hint is red.
	 */
	public final void drawHint(Graphics g, String text, boolean isError) {
		int h = hintHeight();
		g.setColor(isError ? 0xffdddd : 0xffffff);
		g.fillRect(0, 0, width, h);
		g.setColor(0x808080);
		g.drawLine(0, h - 1, width, h - 1);
		g.setColor(isError ? 0xcc0000 : 0x000000);
		TextLayout.drawText(g, Fonts.getPlainFont(), text, 2, 1, iconProvider);
	}

	/**
	 * A framed label above and right of the point, wrapped to two thirds of the screen and kept
	 * on screen.
	 */
	public final void drawLabel(Graphics g, int x, int y, String text) {
		Font font = Fonts.getPlainFont();
		ItemPaintInfo size = TextLayout.drawWrapped(null, font, text, 0, 0, width * 2 / 3, iconProvider);
		int w = size.width + 4;
		int h = size.height + 4;
		x = Math.max(0, Math.min(x + MARKER_WIDTH / 2, width - w));
		y = Math.max(hintHeight(), y - MARKER_HEIGHT - h);
		g.setColor(0xffffff);
		g.fillRect(x, y, w, h);
		g.setColor(0x000000);
		g.drawRect(x, y, w - 1, h - 1);
		TextLayout.drawWrapped(g, font, text, x + 2, y + 2, width * 2 / 3, iconProvider);
	}

	public final void drawSearchLabel(Graphics g, int x, int y, Entry entry, int index) {
		drawLabel(g, x, y, (index + 1) + " " + entry.title);
	}

	public static void drawCrosshair(Graphics g, int x, int y) {
		g.drawLine(x - 6, y, x - 2, y);
		g.drawLine(x + 2, y, x + 6, y);
		g.drawLine(x, y - 6, x, y - 2);
		g.drawLine(x, y + 2, x, y + 6);
	}

	/**
	 * A pin in the current colour whose tip is at x, y.
	 */
	public static void drawPin(Graphics g, int x, int y) {
		int r = MARKER_WIDTH / 2;
		int top = y - MARKER_HEIGHT;
		g.fillArc(x - r, top, 2 * r + 1, 2 * r + 1, 0, 360);
		g.fillTriangle(x - r + 2, top + r + 3, x + r - 2, top + r + 3, x, y);
		g.setColor(0x000000);
		g.drawArc(x - r, top, 2 * r + 1, 2 * r + 1, 0, 360);
	}

	/**
	 * A red pin with the number of the result, which its digit key selects.
	 */
	public static void drawNumberedPin(Graphics g, int x, int y, int index) {
		g.setColor(0xdd0000);
		drawPin(g, x, y);
		Font font = Fonts.getBoldFont();
		g.setFont(font);
		g.setColor(0xffffff);
		g.drawString(String.valueOf(index + 1), x + 1, y - MARKER_HEIGHT + (MARKER_WIDTH - font.getHeight()) / 2 + 1,
			Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * The icon named by "\u0001" and its name, centred on x, y.
	 */
	public static void drawNamedIcon(Graphics g, int x, int y, String name) {
		iconProvider.drawIcon(name.substring(1), g, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	public static int markerWidth() {
		return MARKER_WIDTH;
	}

	public static int markerHeight() {
		return MARKER_HEIGHT;
	}

	/**
	 * A thick line from p2 to p1, thicker when zoomed in; p1 then becomes the start of the next
	 * segment.
	 */
	public static void drawSegment(Graphics g, int[] p1, int[] p2, int[] clip, boolean highlight, ZoomLevel zoom) {
		int t = zoom.level >= 12 ? 2 : 1;
		g.setColor(highlight ? 0x00aa00 : 0x6040c0);
		for (int d = -t; d <= t; d++) {
			g.drawLine(p2[0] + d, p2[1], p1[0] + d, p1[1]);
			g.drawLine(p2[0], p2[1] + d, p1[0], p1[1] + d);
		}
		p2[0] = p1[0];
		p2[1] = p1[1];
	}

	/**
	 * Shrinks a w x h picture by ratio, each pixel the average of the ratio x ratio block.
	 */
	public static int[] blur(int[] pixels, int w, int h, int ratio) {
		int bw = w / ratio;
		int bh = h / ratio;
		int n = ratio * ratio;
		int[] out = new int[bw * bh];
		for (int by = 0; by < bh; by++) {
			for (int bx = 0; bx < bw; bx++) {
				int r = 0, gr = 0, b = 0;
				for (int y = by * ratio; y < by * ratio + ratio; y++) {
					for (int x = bx * ratio; x < bx * ratio + ratio; x++) {
						int p = pixels[y * w + x];
						r += (p >> 16) & 0xff;
						gr += (p >> 8) & 0xff;
						b += p & 0xff;
					}
				}
				out[by * bw + bx] = ((r / n) << 16) | ((gr / n) << 8) | (b / n);
			}
		}
		return out;
	}
}
