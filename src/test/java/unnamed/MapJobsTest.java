package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.impl.ButtonName;

import com.google.googlenav.GoogleNav;

/**
 * Start, map tiles, panning, zooming and the menu, as a user presses the keys.
 */
public class MapJobsTest {
    @After
    public void noErrorReports() throws Exception {
        Phone.stop();
        assertEquals("errors the program reported", 0, Phone.log("error").size());
    }

    @Test
    public void startShowsAboutThenMapAndChecksForUpdate() throws Exception {
        int updates = Phone.log("update").size();
        final NavigationCanvas canvas = Phone.start();
        assertTrue(canvas.stateStack.current().provider instanceof AboutScreen);
        Phone.waitFor("the map after About", new Callable<Boolean>() {
            public Boolean call() {
                return canvas.stateStack.current().provider == null;
            }
        });
        Phone.waitForLog("update", updates + 1);
    }

    @Test
    public void tilesAreFetchedAndDrawnAndArrowKeysPan() throws Exception {
        NavigationCanvas c = startOnMap();
        Image screen = Image.createImage(c.getWidth(), c.getHeight());
        c.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 20, 20, 1, 1);
        assertEquals("the stand-in's map colour on screen", 0xF2EFE6, pixel[0] & 0xFFFFFF);

        int lon = c.mapView.center.longitude;
        int lat = c.mapView.center.latitude;
        int tiles = Phone.log("tiles").size();
        for (int i = 0; i < 6; i++) {
            Phone.press(ButtonName.RIGHT);
        }
        Phone.waitFor("the map moving east", () -> c.mapView.center.longitude > lon);
        assertEquals(lat, c.mapView.center.latitude);
        Phone.waitForLog("tiles", tiles + 1);
        Phone.waitFor("the tile at the new centre", () -> c.mapView.hasTile(c.mapView.center));
    }

    @Test
    public void selectZoomsInLeftSoftKeyZoomsOutUntilTheLastLevel() throws Exception {
        NavigationCanvas c = startOnMap();
        for (int i = 0; i < 3; i++) {
            Phone.press(ButtonName.SELECT);
        }
        assertEquals("a zoom-in waits for the commit", 3, c.mapView.zoom.level);
        waitForZoomCommit(c);
        assertEquals("3 -> 5 -> 7 -> 8", 8, c.mapView.zoom.level);

        for (int i = 0; i < 5; i++) {
            Phone.press(ButtonName.SOFT1);
        }
        assertEquals("Can't zoom further", Phone.hint(c));
        waitForZoomCommit(c);
        assertEquals("8 -> 7 -> 5 -> 3 -> 1", 1, c.mapView.zoom.level);
    }

    @Test
    public void rightSoftKeyOpensMenuEntriesPickedByDigitOrArrowsAndSelect() throws Exception {
        NavigationCanvas c = startOnMap();
        Phone.press(ButtonName.SOFT2);
        assertTrue("menu open", c.stateStack.current().isExpanded());
        Phone.digit(1);
        assertTrue("1 Search", c.stateStack.current().provider instanceof QueryPanel);

        Phone.press(ButtonName.SOFT1);
        assertNull("back on the map", c.stateStack.current().provider);
        Phone.press(ButtonName.SOFT2);
        Phone.press(ButtonName.DOWN);
        Phone.press(ButtonName.DOWN);
        Phone.press(ButtonName.SELECT);
        assertTrue("3 Go to place", c.stateStack.current().provider instanceof LocationPanel);
    }

    @Test
    public void menuSwitchesToSatelliteAndBackToMap() throws Exception {
        NavigationCanvas c = startOnMap();
        MenuScreen menu = (MenuScreen) Phone.field(c, "menu");
        int satelliteTiles = Phone.log("tiles 3 ").size();
        Phone.menu(4);
        assertTrue(c.mapView.satellite);
        Phone.waitForLog("tiles 3 ", satelliteTiles + 1);
        assertEquals("\u00014 Map", menu.getItemLabel(3));

        Phone.menu(4);
        assertFalse(c.mapView.satellite);
        assertEquals("\u00014 Satellite", menu.getItemLabel(3));
    }

    @Test
    public void clearMapRemovesSearchResults() throws Exception {
        NavigationCanvas c = startOnMap();
        search(c, "pizza");
        assertEquals(3, c.searchResult.size());
        Phone.menu(5);
        assertNull(c.searchResult);
        assertEquals(-1, c.selectedIndex);
    }

    @Test
    public void exitSavesViewAndRecentQueriesForTheNextStart() throws Exception {
        NavigationCanvas c = startOnMap();
        search(c, "pizza");
        Coordinate center = c.mapView.center;
        int zoom = c.mapView.zoom.level;
        Phone.menu(8);
        Phone.waitFor("the MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GoogleNav));

        NavigationCanvas again = Phone.start(Phone.jad(), false);
        assertEquals(center.latitude, again.mapView.center.latitude);
        assertEquals(center.longitude, again.mapView.center.longitude);
        assertEquals(zoom, again.mapView.zoom.level);
        closeAbout(again);
        int searches = Phone.log("search flags=0 \"pizza\"").size();
        Phone.menu(1);
        Phone.press(ButtonName.DOWN);
        Phone.press(ButtonName.SELECT);
        Phone.waitForLog("search flags=0 \"pizza\"", searches + 1);
    }

    @Test
    public void newerVersionOnTheServerShowsUpgradeAlert() throws Exception {
        System.setProperty("mapserver.latestVersion", "2.0");
        System.setProperty("mapserver.downloadUrl", "http://example.com/gn.jad");
        System.setProperty("mapserver.updateInfo", "Faster maps");
        try {
            Phone.start();
            Alert alert = (Alert) Phone.waitForCurrent(Alert.class);
            assertTrue(alert.getString(), alert.getString().contains("New version: 2.0\nFaster maps"));
        } finally {
            System.clearProperty("mapserver.latestVersion");
            System.clearProperty("mapserver.downloadUrl");
            System.clearProperty("mapserver.updateInfo");
        }
    }

    @Test
    public void unreachableServerShowsNetworkUnavailableAfterTenSeconds() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Map<String, String> jad = Phone.jad();
        jad.put("ServerAddress", "http://localhost:" + port + "/");
        long start = System.currentTimeMillis();
        Phone.start(jad, true);
        Thread.sleep(8000);
        assertFalse("short outages are retried silently", Phone.current() instanceof Alert);
        Alert alert = (Alert) Phone.waitForCurrent(Alert.class);
        assertEquals("Network unavailable", alert.getTitle());
        assertTrue(System.currentTimeMillis() - start >= 10000);
    }

    /** Started, About closed, the first tiles in and the worker idle. */
    private static NavigationCanvas startOnMap() throws Exception {
        NavigationCanvas c = Phone.startOnMap();
        Phone.waitFor("the first tiles", () -> c.mapView.hasTile(c.mapView.center) && idle(c));
        return c;
    }

    /** The worker has sent everything urgent and handed the replies over. */
    private static boolean idle(NavigationCanvas c) throws Exception {
        return !((RequestWorker) Phone.field(c, "model")).hasPending;
    }

    /** Any key closes the About screen. */
    private static void closeAbout(NavigationCanvas c) throws Exception {
        Phone.press(ButtonName.SELECT);
        assertNull(c.stateStack.current().provider);
    }

    private static void waitForZoomCommit(NavigationCanvas c) throws Exception {
        Phone.waitFor("the zoom committed", () -> !c.stateStack.current().zooming);
    }

    private static void search(NavigationCanvas c, String query) throws Exception {
        Phone.menu(1);
        Phone.press(ButtonName.SELECT);
        Phone.typeAndAccept(query);
        Phone.waitFor("results for " + query, () -> c.searchResult != null && c.searchResult.loaded && idle(c));
    }
}
