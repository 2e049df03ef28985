package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.impl.ButtonName;

/**
 * Search, place details and calling, go to a place, and the help pages, as a user presses the keys.
 */
public class SearchJobsTest {
    private NavigationCanvas canvas;

    @After
    public void noErrorReports() throws Exception {
        Phone.stop();
        assertEquals("errors the program reported", 0, Phone.log("error").size());
    }

    /** Starts on empty storage and closes the About screen with a key. */
    private NavigationCanvas startOnMap() throws Exception {
        return canvas = Phone.startOnMap();
    }

    /** SELECT on the focused "Type a search/an address" link, type, Done. */
    private static void typeQuery(String text) throws Exception {
        Phone.press(ButtonName.SELECT);
        Phone.typeAndAccept(text);
    }

    /** The hint line as paintHint chooses it: a timed hint, else the state's hint. */
    private static String shownHint(NavigationCanvas c) throws Exception {
        String h = Phone.hint(c);
        return h != null ? h : (String) ((Hashtable<?, ?>) Phone.field(c, "stateHints")).get(c.stateStack.current());
    }

    private static WidgetScreen helpPage(Screen help) throws Exception {
        return (WidgetScreen) Phone.field(help, "currentPage");
    }

    /** Moves the focus down to the link with this text. */
    private static void focusLink(Screen help, String text) throws Exception {
        for (int i = 0; i < 30; i++) {
            InputEvent w = helpPage(help).getFocusedWidget();
            if (w != null && text.equals(w.text)) {
                return;
            }
            Phone.press(ButtonName.DOWN);
        }
        throw new AssertionError("no link " + text);
    }

    private static String pageText(WidgetScreen page) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < page.size(); i++) {
            InputEvent w = page.getWidget(i);
            if (w instanceof TextWidget) {
                sb.append(Phone.field(w, "text")).append('\n');
            }
        }
        return sb.toString();
    }

    private Screen openHelp() throws Exception {
        Phone.menu(7);
        final Screen help = canvas.stateStack.current().provider;
        assertTrue(help instanceof FileRequest.HelpScreen);
        Phone.waitFor("help pages", () -> Phone.field(help, "pagesByName") != null);
        return help;
    }

    @Test
    public void searchShowsResultsThenDetailsAndCalls() throws Exception {
        int searches = Phone.log("search flags=0 \"pizza\" -> 3").size();
        startOnMap();
        Phone.menu(1);
        assertTrue(canvas.stateStack.current().provider instanceof QueryPanel);
        typeQuery("pizza");
        Phone.waitForLog("search flags=0 \"pizza\" -> 3", searches + 1);
        Phone.waitFor("3 results hint", () -> "3 results: press 1-3 to pick one".equals(shownHint(canvas)));
        assertEquals(3, canvas.searchResult.size());

        Phone.digit(1);
        assertEquals(0, canvas.selectedIndex);
        Phone.digit(1);
        Screen details = canvas.stateStack.current().provider;
        assertTrue(details instanceof PlaceScreen);
        Entry place = canvas.searchResult.getItem(0);
        assertSame(place, Phone.field(details, "place"));

        Phone.press(ButtonName.SELECT);
        // the stand-in's numbers are digits and dashes ("918-555-0116"): the dashes are dropped
        assertEquals("[tel:" + place.url.replace("-", "") + "]", Phone.platformRequests.toString());
        assertFalse(canvas.stateStack.current().provider instanceof PlaceScreen);
    }

    @Test
    public void searchWithoutResultsSaysSoAndKeepsNone() throws Exception {
        startOnMap();
        Phone.menu(1);
        typeQuery("xyzzy");
        Phone.waitFor("no-result hint, no results kept",
                () -> "No results for: xyzzy".equals(Phone.hint(canvas)) && canvas.searchResult == null);
    }

    @Test
    public void emptyQueryStaysAndRecentQuerySearchesAgain() throws Exception {
        int museum = Phone.log("search flags=0 \"museum\"").size();
        startOnMap();
        Phone.menu(1);
        typeQuery("  ");
        assertTrue(canvas.stateStack.current().provider instanceof QueryPanel);
        typeQuery("museum");
        Phone.waitForLog("search flags=0 \"museum\"", museum + 1);
        assertEquals("an empty query went out", 0, Phone.log("search flags=0 \"\"").size());

        Phone.waitFor("museum results hint", () -> shownHint(canvas) != null);
        Phone.menu(1);
        Phone.press(ButtonName.DOWN);  // from "Type a search" to the recent "museum"
        Phone.press(ButtonName.SELECT);
        Phone.waitForLog("search flags=0 \"museum\"", museum + 2);
    }

    @Test
    public void goToPlaceMovesMapOrSaysNotFound() throws Exception {
        int found = Phone.log("place \"oklahoma city\" -> found").size();
        startOnMap();
        Phone.menu(3);
        assertTrue(canvas.stateStack.current().provider instanceof LocationPanel);
        typeQuery("oklahoma city");
        Phone.waitForLog("place \"oklahoma city\" -> found", found + 1);
        Phone.waitFor("map at Oklahoma City", () -> Math.abs(canvas.mapView.center.latitude - 35467560) < 10000
                && Math.abs(canvas.mapView.center.longitude + 97516428) < 10000);
        assertEquals("a place gets no pin", 0, canvas.searchResult.getItem(0).type);

        Phone.menu(3);
        typeQuery("atlantis");
        Phone.waitFor("not-found hint, no results kept",
                () -> "Can't find: atlantis".equals(Phone.hint(canvas)) && canvas.searchResult == null);
    }

    @Test
    public void helpPagesPrivacyAboutAndZoomEntry() throws Exception {
        int helpFiles = Phone.log("file help2.dat").size();
        int privacyFiles = Phone.log("file privacy.dat").size();
        startOnMap();
        Screen help = openHelp();
        Phone.waitForLog("file help2.dat", helpFiles + 1);
        WidgetScreen main = helpPage(help);
        Hashtable<?, ?> pages = (Hashtable<?, ?>) Phone.field(help, "pagesByName");

        focusLink(help, "Search");
        Phone.press(ButtonName.SELECT);
        assertSame(pages.get("Search"), helpPage(help));
        Phone.press(ButtonName.SOFT1);
        assertSame(main, helpPage(help));

        focusLink(help, "Privacy");
        Phone.press(ButtonName.SELECT);
        final WidgetScreen privacy = helpPage(help);
        assertSame(pages.get("Privacy"), privacy);
        Phone.waitForLog("file privacy.dat", privacyFiles + 1);
        Phone.waitFor("privacy text", () -> pageText(privacy).contains("This test server keeps no record"));
        assertFalse(pageText(privacy).contains("Loading..."));

        Phone.press(ButtonName.SOFT1);
        focusLink(help, "About");
        Phone.press(ButtonName.SELECT);
        assertTrue(canvas.stateStack.current().provider instanceof AboutScreen);

        Phone.press(ButtonName.SOFT1);
        Phone.menu(6);
        assertSame(help, canvas.stateStack.current().provider);
        assertTrue(pageText(helpPage(help)).startsWith("Zoom\nPress the select key to zoom in"));

        Phone.press(ButtonName.SOFT1);
        assertTrue(canvas.stateStack.current().provider == null);
        ((FileRequest.HelpScreen) help).showPage("Search", true); // while the help is hidden
        Phone.menu(7);
        assertSame("the page asked for opens with the help",
                ((Hashtable<?, ?>) Phone.field(help, "pagesByName")).get("Search"), helpPage(help));
    }

    @Test
    public void eraseLinkDeletesStoredDataAndExits() throws Exception {
        startOnMap();
        Screen help = openHelp();
        focusLink(help, "Erase stored data");
        Phone.press(ButtonName.SELECT);
        focusLink(help, "[Erase stored data]");
        assertTrue("nothing stored to erase", RecordStore.listRecordStores().length > 0);

        Phone.press(ButtonName.SELECT);
        Phone.waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        String[] left = RecordStore.listRecordStores();
        assertTrue("stores left: " + java.util.Arrays.toString(left), left == null || left.length == 0);
    }
}
