package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Map;


import org.junit.After;
import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/**
 * Directions: the start and end typed, taken from a search result, picked on the map or taken
 * from the GPS receiver; the route summary and stepping through its turns.
 */
public class RouteJobsTest {
    /**
     * Set by map in each test and read by the helpers and polling lambdas.
     */
    private NavigationCanvas canvas;

    @After
    public void noErrorReports() throws Exception {
        // Cleared here as well, so a failed GPS test does not leave a position for the next test.
        System.clearProperty("gps.position");
        Phone.stop();
        assertEquals("errors the program reported", 0, Phone.log("error").size());
    }

    @Test
    public void typedStartAndEndGiveRouteSummaryAndRecentPlaces() throws Exception {
        int routes = map(Phone.jad());
        route(routes, "tulsa", "oklahoma city");
        assertTrue(Phone.log("route").get(routes).startsWith("route \"tulsa\" -> \"oklahoma city\" -> state 1, "));
        assertTrue(canvas.routeResult.loaded);
        assertTrue(canvas.routeResult.points.length > 1);
        assertEquals(0, canvas.routeTurnIndex);
        // Turn index 0 is the route summary.
        assertEquals("Press 3 for the first turn", stateHint());

        WidgetScreen panel = (WidgetScreen) Phone.field(directions(), "panel");
        // Typed places appear again in the wizard panel as links.
        assertTrue(widget(panel, "tulsa") instanceof Link);
        assertTrue(widget(panel, "oklahoma city") instanceof Link);
    }

    @Test
    public void directionsToSearchResultEndAtThatPlace() throws Exception {
        int routes = map(Phone.jad());
        Phone.menu(1);
        select();
        Phone.typeAndAccept("pizza");
        Phone.waitFor("3 results", () -> canvas.searchResult != null && canvas.searchResult.size() == 3);
        Phone.digit(1);
        Entry place = canvas.searchResult.getItem(0);
        // The second 1 opens the place screen for the first result.
        Phone.digit(1);
        assertTrue(canvas.stateStack.current().provider instanceof PlaceScreen);
        Phone.press(ButtonName.DOWN);
        // The entry below the first on the place screen opens the wizard with this place already
        // as the end, so only the start is typed.
        select();
        assertTrue(canvas.stateStack.current().provider instanceof RouteWizard);
        select();
        Phone.typeAndAccept("tulsa");
        awaitRoute(routes);
        assertTrue(Phone.log("route").get(routes), Phone.log("route").get(routes).startsWith(
                "route \"tulsa\" -> \"" + place.joinParts() + "\" ("));
        assertEquals(place.location, canvas.routeResult.points[canvas.routeResult.points.length - 1]);
    }

    @Test
    public void startAndEndPickedOnTheMap() throws Exception {
        int routes = map(Phone.jad());
        RouteWizard wizard = directions();
        Phone.press(ButtonName.DOWN);
        select();
        // State 1 is picking the start on the map; state 3 offers the end choices and state 4
        // picks the end.
        assertEquals(1, Phone.field(wizard, "state"));
        assertEquals("Pick the start and press OK", wizard.getTitle());
        Coordinate before = canvas.mapView.center;
        Phone.press(ButtonName.LEFT);
        settle();
        Coordinate start = canvas.mapView.center;
        assertFalse(start.equals(before));
        // The right soft key acts as OK and takes the map center as the start.
        Phone.press(ButtonName.SOFT2);
        Phone.waitFor("end choices", () -> Integer.valueOf(3).equals(Phone.field(wizard, "state")));
        Phone.press(ButtonName.DOWN);
        select();
        assertEquals(4, Phone.field(wizard, "state"));
        assertEquals("Pick the end and press OK", wizard.getTitle());
        Phone.press(ButtonName.UP);
        settle();
        Coordinate end = canvas.mapView.center;
        assertFalse(end.equals(start));
        Phone.press(ButtonName.SOFT2);
        awaitRoute(routes);
        String line = Phone.log("route").get(routes);
        // Picked points have empty names and are logged as coordinates with six decimals, as
        // produced by degrees.
        assertTrue(line, line.startsWith("route \"\" (" + degrees(start) + ") -> \"\" (" + degrees(end) + ") -> state 1"));
    }

    @Test
    public void keys3And1StepThroughTheTurns() throws Exception {
        int routes = map(Phone.jad());
        route(routes, "tulsa", "oklahoma city");
        Route r = canvas.routeResult;
        int last = r.getPointCount() - 1;
        // Summary, 2 turns and the end make 4 points, so the last index is 3.
        assertEquals("summary, 2 turns, end", 3, last);
        String[] hints = new String[last + 1];
        for (int i = 1; i <= last; i++) {
            Phone.digit(3);
            assertEquals(i, canvas.routeTurnIndex);
            hints[i] = stateHint();
            Coordinate turn = r.getPoint(i);
            Phone.waitFor("map at turn " + i, () -> canvas.mapView.center.equals(turn));
        }
        assertEquals("1: summary, 3: next turn", hints[1]);
        assertEquals("1: previous turn, 3: next turn", hints[last - 1]);
        assertEquals("Arrived. 1: previous turn", hints[last]);
        // Pressing 3 at the last point keeps the index and hint, and 1 goes back one turn.
        Phone.digit(3);
        assertEquals(last, canvas.routeTurnIndex);
        assertEquals(hints[last], stateHint());
        Phone.digit(1);
        assertEquals(last - 1, canvas.routeTurnIndex);
        assertEquals(hints[last - 1], stateHint());
    }

    @Test
    public void unknownStartGivesCantFindAndNoRoute() throws Exception {
        int routes = map(Phone.jad());
        directions();
        select();
        Phone.typeAndAccept("atlantis");
        select();
        Phone.typeAndAccept("tulsa");
        // A route request is still logged for an unknown start, but no route is kept and the
        // wizard is closed back to the map.
        Phone.waitForLog("route", routes + 1);
        Phone.waitFor("the hint", () -> "Can't find: atlantis".equals(Phone.hint(canvas)));
        assertNull(canvas.routeResult);
        assertNull(canvas.stateStack.current().provider);
    }

    @Test
    public void currentLocationFromTheReceiver() throws Exception {
        // Read as the receiver's position, in decimal degrees; it appears below as 36154000,
        // -95992800 in millionths of a degree.
        System.setProperty("gps.position", "36.1540,-95.9928");
        Map<String, String> jad = Phone.jad();
        jad.put("GpsEnabled", "true");
        int routes = map(jad);
        LocationSource gps = (LocationSource) Phone.field(canvas, "locationSource");
        Phone.waitFor("a fix", () -> gps.hasFix());
        RouteWizard wizard = directions();
        WidgetScreen panel = (WidgetScreen) Phone.field(wizard, "panel");
        // With a fix, the panel opens with the current location option focused.
        assertEquals(widget(panel, "Use current location"), panel.getFocusedWidget());
        select();
        Phone.waitFor("end choices", () -> Integer.valueOf(3).equals(Phone.field(wizard, "state")));
        Phone.press(ButtonName.DOWN);
        select();
        Phone.typeAndAccept("oklahoma city");
        awaitRoute(routes);
        assertTrue(Phone.log("route").get(routes).startsWith("route \"\" (36.154000,-95.992800) -> \"oklahoma city\""));

        int places = Phone.log("place").size();
        Phone.menu(3);
        Phone.press(ButtonName.UP);
        select();
        Phone.waitForLog("place", places + 1);
        assertEquals("place \"36.154000,-95.992800\" -> found 36.154000,-95.992800", Phone.log("place").get(places));
        Phone.waitFor("map at the position", () -> canvas.mapView.center.equals(new Coordinate(36154000, -95992800)));

        System.clearProperty("gps.position");
        // Once the fix is lost, the option becomes a plain label and focus cannot move up to it.
        Phone.waitFor("no fix", () -> !gps.hasFix());
        directions();
        assertFalse("a plain label", widget(panel, "Use current location").isSelectable());
        assertEquals("Type an address", panel.getFocusedWidget().text);
        Phone.press(ButtonName.UP);
        assertEquals("Type an address", panel.getFocusedWidget().text);
    }

    /** Starts the MIDlet, closes About; returns the number of route requests so far. */
    private int map(Map<String, String> jad) throws Exception {
        // Counted before the start so that the caller can find the first route line of its own
        // test.
        int routes = Phone.log("route").size();
        canvas = Phone.startOnMap(jad);
        return routes;
    }

    private RouteWizard directions() throws Exception {
        Phone.menu(2);
        assertTrue(canvas.stateStack.current().provider instanceof RouteWizard);
        return (RouteWizard) canvas.stateStack.current().provider;
    }

    private void route(int routes, String from, String to) throws Exception {
        directions();
        select();
        Phone.typeAndAccept(from);
        select();
        Phone.typeAndAccept(to);
        awaitRoute(routes);
    }

    private static void select() throws Exception {
        Phone.press(ButtonName.SELECT);
    }

    private void awaitRoute(int routes) throws Exception {
        Phone.waitForLog("route", routes + 1);
        // Turn index 0 means the summary is shown, not a turn.
        Phone.waitFor("the route summary", () -> canvas.routeResult != null && canvas.routeTurnIndex == 0);
    }

    /** Waits until the map has stopped sliding. */
    private void settle() throws Exception {
        // While the fling animation field is set, the map center is still changing.
        Phone.waitFor("the map at rest", () -> Phone.field(canvas, "flingAnimation") == null);
    }

    private String stateHint() throws Exception {
        // Hints are kept per state object, so the lookup uses the state on top of the stack.
        return (String) ((Hashtable<?, ?>) Phone.field(canvas, "stateHints")).get(canvas.stateStack.current());
    }

    private static InputEvent widget(WidgetScreen panel, String text) {
        for (int i = 0; i < panel.size(); i++) {
            if (text.equals(panel.getWidget(i).text)) {
                return panel.getWidget(i);
            }
        }
        // Fails the test when no widget shows that text.
        throw new AssertionError("no " + text);
    }

    private static String degrees(Coordinate c) {
        // Divides by one million and prints six decimals in the US locale, so 36154000 becomes
        // "36.154000" with a point whatever the default locale is.
        return String.format(java.util.Locale.US, "%.6f,%.6f", c.latitude / 1e6, c.longitude / 1e6);
    }
}
