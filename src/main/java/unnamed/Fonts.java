/*
 * Holds shared system-face fonts, bold and plain at small, medium and large sizes, created once
 * when the class loads. getBoldFont and getPlainFont pick the small or large variant from
 * smallFonts, which starts true, so they return the small fonts.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Shared fonts reused in application
 */
public final class Fonts {

    /**
     * Chooses small over large sizes in the two getters; those getters never return a medium font.
     */
    private static boolean smallFonts = true;

    public static Font getBoldFont() {
        return smallFonts ? Fonts.boldSmallFont : Fonts.boldLargeFont;
    }

    public static Font getPlainFont() {
        return smallFonts ? Fonts.plainSmallFont : Fonts.plainLargeFont;
    }


    public static final Font boldSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font boldLargeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    public static final Font plainSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font boldSmallFontAlt = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font plainLargeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    public static final Font plainMediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font boldMediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
}
