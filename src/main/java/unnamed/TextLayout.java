package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Utility for multiline text formatting with customizable icons.
 */
public final class TextLayout {
	// text wrapping
	public static String[] wrapText(Font font, String text, int width, int size, IconProvider ip) {
		if (font == null || text == null || width <= 0 || text.length() == 0 || ip == null) return new String[0];

		if (size <= 0) size = Integer.MAX_VALUE;

		// char widths
		int[] cw = measureChars(font, text, ip);

		// whole string fits onto one line
		if (cw[0] <= width) {
			return new String[] { text };
		}

		Vector data = new Vector();

		// normal word wrap
		int curLine = 0;
		int curChar = 1;
		int lastChar = text.length();
		int ich;

		// word wrap only if text contains spaces
		if ((ich = indexOfSpace(text)) >= 0 && data.size() <= size) {
			while (curChar < cw.length) {
				int wi = 0;

				int charsThatFit = 0;
				while (curChar < cw.length && wi + cw[curChar] <= width) {
					wi += cw[curChar++];
					charsThatFit++;
				}

				int breakPos = curLine + charsThatFit;
				int nextLine = breakPos;

				String sub = text.substring(curLine, breakPos);

				// store remainder and skip spaces
				while (nextLine < lastChar && isSpace(text.charAt(nextLine))) {
					nextLine++;
				}

				// word combined with next
				if (nextLine == breakPos && curChar < cw.length) {
					// drop suffix
					ich = lastIndexOfSpace(sub);

					if (ich >= 0) {
						int remStart = curLine + ich;

						breakPos = remStart;
						nextLine = remStart + 1;

						sub = text.substring(curLine, remStart);
					}
				}

				data.addElement(sub);

				curLine = nextLine;
				curChar = nextLine + 1;
			}

			ich = 0;
		}

		// use per-letter wrap on error
		if (ich < 0 || data.size() > size) {
			curLine = 0;
			curChar = 1;

			data.removeAllElements();
			while (curChar < cw.length) {
				int wi = 0;

				int charsThatFit = 0;
				while (curChar < cw.length && wi + cw[curChar] <= width) {
					wi += cw[curChar++];
					charsThatFit++;
				}

				// substring == this line
				int breakPos = curLine + charsThatFit;
				int nextLine = breakPos;

				String s = text.substring(curLine, breakPos);

				data.addElement(s);

				// store remainder and skip spaces
				while (nextLine < lastChar && isSpace(text.charAt(nextLine))) {
					nextLine++;
				}

				curLine = nextLine;
				curChar = nextLine + 1;
			}
		}

		String[] as = new String[data.size()];
		data.copyInto(as);

		return as;
	}

	private static boolean isSpace(char ch) {
		return ch == ' ';
	}
	
	private static int indexOfSpace(String txt) {
		return txt.indexOf(' ');
	}

	private static int lastIndexOfSpace(String txt) {
		return txt.lastIndexOf(' ');
	}

	// text drawing
	public static ItemPaintInfo drawText(Graphics g, Font font, String text, int x, int y, IconProvider ip) {
		ItemPaintInfo ppi = new ItemPaintInfo(x, y, 0, font.getHeight());

		int psi, si;
		psi = si = 0;

		int lim = text.length();

		Font of = null;

		if (g != null) {
			of = g.getFont();
			g.setFont(font);
		}

		while ((si = text.indexOf((char)1, psi)) >= 0) {
			// there is string to be shown
			String subt = text.substring(psi, si);

			// draw itself
			if (g != null) {
				g.drawString(subt, x + ppi.width, y, Graphics.LEFT | Graphics.TOP);
			}
			ppi.width += font.stringWidth(subt);

			// pointer to char
			if (si + 1 < lim) {
				si++;

				String name = text.substring(si, si + 1);

				// apply icon if available
				if (ip.hasIcon(name)) {
					ppi.height = Math.max(ppi.height, ip.getIconHeight(name));

					if (g != null) {
						ip.drawIcon(name, g, x + ppi.width, y + ppi.height / 2, Graphics.LEFT | Graphics.VCENTER);
					}
					ppi.width += ip.getIconWidth(name);
				} else {
					/* ignore invalid icons */
				}
			}

			si++;
			psi = si;
		}

		// text after the last icon marker
		if (psi < lim) {
			String subt = text.substring(psi);

			// draw the rest
			if (g != null) {
				g.drawString(subt, x + ppi.width, y, Graphics.LEFT | Graphics.TOP);
			}
			ppi.width += font.stringWidth(subt);
		}

		if (g != null) {
			g.setFont(of);
		}

		return ppi;
	}

	public static ItemPaintInfo drawLines(Graphics g, Font f, String[] data, int x, int y, IconProvider ip) {
		int py = 0;
		int pw = 0;

		for (int i = 0; i < data.length; i++) {
			// paint this line
			ItemPaintInfo info = drawText(g, f, data[i], x, y + py, ip);

			// widest line
			pw = Math.max(pw, info.width);

			py += info.height;
		}

		return new ItemPaintInfo(x, y, pw, py);
	}

	public static ItemPaintInfo drawWrapped(Graphics g, Font font, String s, int x, int y, int maxWidth, IconProvider ip) {
		String[] wrap = wrapText(font, s, maxWidth, -1, ip);

		return drawLines(g, font, wrap, x, y, ip);
	}

	// text measuring
	/**
	 * Compute size of formatted text. <p>Behavior equals drawing of a single wrap line.
	 * 
	 * @param ip icon provider, or null to measure the plain string width
	 */
	public static ItemPaintInfo measureText(Font f, String text, IconProvider ip) {
		// no proper wrap support

		int w = 0;
		int h = f.getHeight();

		if (ip == null) {
			w = f.stringWidth(text);
		} else {
			// detect icon substitution characters
			int limit = text.length();
			for (int i = 0; i < limit; i++) {
				char ch = text.charAt(i);

				if (ch != 1) {
					w += f.charWidth(ch);
				} else {
					if (i + 1 < limit) {
						String s = String.valueOf(text.charAt(i + 1));

						w += ip.getIconWidth(s);
						h = Math.max(h, ip.getIconHeight(s));
					} else {
						// else ignore
					}

					// skip the next char
					++i;
				}
			}
		}

		return new ItemPaintInfo(0, 0, w, h);
	}

	/**
	 * Build width map of string chars.
	 *
	 * @return [0] - whole string width; i=1..length: width of char at [i-1]
	 */
	private static int[] measureChars(Font f, String text, IconProvider ip) {
		int length = text.length();

		int[] as = new int[length + 1];

		int w = 0;

		for (int i = 1; i <= length; i++) {
			char ch = text.charAt(i - 1);

			if (ch != '\u0001') {
				as[i] = f.charWidth(ch);
				w += as[i];
			} else if (i >= length) {
				// marker at end of text
				as[i] = 0;
			} else {
				// substitute single char with image of its width
				String icon = text.substring(i, i + 1);

				as[i] = ip.getIconWidth(icon);
				w += as[i];

				// skip the next char
				as[++i] = 0;
			}
		}

		as[0] = w;
		return as;
	}

	/**
	 * Paint polygon triangle.
	 */
	public static void drawTriangle(Graphics g, int x, int y, int height, int color) {
		g.setColor(color);

		int step = 1;
		while (height-- > 0) {
			// paint line
			g.drawLine(x, y, x, y + step - 1);

			x--;
			y--;

			step += 2;
		}
	}
}
