package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the map rests on: projection, tile addressing, zoom steps, animation end points,
 * dialling letters and text wrapping with icons.
 */
public class GeometryTest {
    @BeforeClass
    public static void emulator() {
        Phone.server(); // its static block initialises the emulator (fonts, images)
    }

    @After
    public void stopMidlet() throws Exception {
        Phone.stop();
    }

    @Test
    public void projectionFollowsMercatorAndMovesByPixels() {
        for (int level : new int[] {1, 10, 17}) {
            ZoomLevel z = ZoomLevel.forLevel(level);
            double scale = 256.0 * Math.pow(2, level - 1);
            for (int lat = -50000000; lat <= 50000000; lat += 1234567) {
                int lon = lat * 3 + 7654321;
                Coordinate c = new Coordinate(lat, lon);
                double phi = Math.toRadians(lat / 1e6);
                double y = scale / 2 - scale * Math.log(Math.tan(Math.PI / 4 + phi / 2)) / (2 * Math.PI);
                double x = scale / 2 + scale * (c.longitude / 1e6) / 360;
                // pixels are cut toward the middle of the map (< 1 px); the table's cubic
                // interpolation adds up to 0.3 px at level 17
                assertEquals("pixelY " + c + " level " + level, y, c.pixelY(z), 1.3);
                assertEquals("pixelX " + c + " level " + level, x, c.pixelX(z), 1.0);
            }
        }
        ZoomLevel z10 = ZoomLevel.forLevel(10);
        Coordinate tulsa = new Coordinate(36149777, -95993398);
        for (int dx : new int[] {-40, 0, 17}) {
            for (int dy : new int[] {-60, -5, 0, 9, 80}) {
                Coordinate moved = tulsa.moveByPixels(dx, dy, z10);
                String what = "move " + dx + "," + dy;
                assertEquals(what, dx, moved.pixelX(z10) - tulsa.pixelX(z10), 2);
                assertEquals(what, dy, moved.pixelY(z10) - tulsa.pixelY(z10), 2);
            }
        }
    }

    @Test
    public void tileCoordWrapsHalvesAndRoundTrips() throws Exception {
        ZoomLevel z1 = ZoomLevel.forLevel(1);
        ZoomLevel z10 = ZoomLevel.forLevel(10);
        assertEquals(3, new TileCoord((byte) 2, -1, 0, z1).tileX);
        assertEquals(0, new TileCoord((byte) 2, 4, 0, z1).tileX);

        TileCoord parent = new TileCoord((byte) 2, 7, -1, z10).parent();
        assertEquals(new TileCoord((byte) 2, 3, -1, ZoomLevel.forLevel(9)), parent);
        assertEquals(-2, new TileCoord((byte) 2, 0, -3, z10).parent().tileY);
        assertEquals(new TileCoord((byte) 2, 2, 1, ZoomLevel.forLevel(3)),
                new TileCoord((byte) 2, 5, 3, ZoomLevel.forLevel(5)).parent());
        assertNull(new TileCoord((byte) 2, 0, 0, z1).parent());

        assertTrue(new TileCoord((byte) 2, 0, -1, z1).isOutOfBounds());
        assertTrue(new TileCoord((byte) 2, 0, 4, z1).isOutOfBounds());
        assertFalse(new TileCoord((byte) 2, 0, 0, z1).isOutOfBounds());
        assertFalse(new TileCoord((byte) 2, 0, 3, z1).isOutOfBounds());

        TileCoord t = new TileCoord((byte) 3, 5, 9, z10);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        t.write(new DataOutputStream(bytes));
        byte[] data = bytes.toByteArray();
        assertEquals(t, TileCoord.read(new DataInputStream(new ByteArrayInputStream(data))));
        data[data.length - 1] = 18; // no such level
        try {
            TileCoord.read(new DataInputStream(new ByteArrayInputStream(data)));
            throw new AssertionError("unknown level read");
        } catch (IOException expected) {
        }
    }

    @Test
    public void zoomStepsSkipLevelsBelowSeven() {
        StringBuilder in = new StringBuilder();
        for (ZoomLevel z = ZoomLevel.forLevel(1).zoomIn(); z != null; z = z.zoomIn()) {
            in.append(z.level).append(' ');
        }
        assertEquals("3 5 7 8 9 10 11 12 13 14 15 16 17 ", in.toString());
        StringBuilder out = new StringBuilder();
        for (ZoomLevel z = ZoomLevel.forLevel(17).zoomOut(); z != null; z = z.zoomOut()) {
            out.append(z.level).append(' ');
        }
        assertEquals("16 15 14 13 12 11 10 9 8 7 5 3 1 ", out.toString());
        assertEquals(4, ZoomLevel.forLevel(1).ratioTo(ZoomLevel.forLevel(3)));
        assertEquals(1, ZoomLevel.forLevel(9).ratioTo(ZoomLevel.forLevel(9)));
    }

    @Test
    public void interpolatorStartsAtStartAndEndsAtMaxIndex() {
        Coordinate a = new Coordinate(36000000, -96000000);
        Coordinate b = new Coordinate(37000000, -95000000);
        Interpolator slow = new Interpolator(a, b, 1000000, 2);
        assertEquals(a, slow.getCurrentPoint());
        assertFalse(slow.finished);

        Interpolator done = new Interpolator(a, b, 0, 1);
        assertEquals(b, done.getCurrentPoint());
        assertTrue(done.finished);

        Coordinate[] path = {a, b, new Coordinate(38000000, -94000000), new Coordinate(39000000, -93000000)};
        Interpolator waypoints = new Interpolator(path, 0, 2, 0, 1);
        assertEquals(path[2], waypoints.getCurrentPoint());
        assertTrue(waypoints.finished);
    }

    @Test
    public void phoneNumberLettersBecomeKeypadDigits() throws Exception {
        Method encode = NavigationCanvas.class.getDeclaredMethod("encodePhoneKeypad", String.class);
        encode.setAccessible(true);
        assertEquals("18003569377", encode.invoke(null, "1-800-FLOWERS"));
        assertEquals("2223334445556667777888999900", encode.invoke(null, "abcdefghijklmnopqrstuvwxyz (00)"));
    }

    @Test
    public void iconMarkersCountAsIconWidthWhenMeasuringAndWrapping() throws Exception {
        // images load through the current MIDlet; its canvas has made the AppContext (176x176)
        Phone.start();
        IconProvider icons = AppContext.getIconProvider();
        assertEquals(12, icons.getIconWidth("s"));
        Font f = Fonts.getPlainFont();

        ItemPaintInfo size = TextLayout.measureText(f, "ab\u00011cd", icons);
        assertEquals(f.stringWidth("abcd") + 12, size.width);
        assertEquals(Math.max(f.getHeight(), 12), size.height);

        // the line is exactly as wide as the text with its icon; one pixel less wraps at the space
        String text = "\u0001sab cdefg";
        int width = 12 + f.stringWidth("ab cdefg");
        assertArrayEquals(new String[] {text}, TextLayout.wrapText(f, text, width, -1, icons));
        assertArrayEquals(new String[] {"\u0001sab", "cdefg"}, TextLayout.wrapText(f, text, width - 1, -1, icons));
        // a word wider than the line is cut per letter
        assertArrayEquals(new String[] {"abc", "abc", "ab"},
                TextLayout.wrapText(f, "abcabcab", f.stringWidth("abc"), -1, icons));
    }
}
