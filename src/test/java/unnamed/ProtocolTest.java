package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The wire format as the program reads it (PROTOCOL.md), the request worker's handling of
 * failed and odd replies, and the string table.
 */
public class ProtocolTest {
    /**
     * Writes a reply body; bytes and binary turn it into an array or an HTTP answer.
     */
    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * One scripted answer to an HTTP exchange, taken from the script deque by the server handler.
     */
    interface Reply {
        void answer(HttpExchange ex) throws IOException;
    }

    /** Replies of the local server, in order; the last one repeats (the JDK may retry a post). */
    private final ConcurrentLinkedDeque<Reply> script = new ConcurrentLinkedDeque<Reply>();
    private HttpServer http;
    private RequestWorker worker;

    @BeforeClass
    public static void emulator() {
        Phone.server();
    }

    @Before
    public void localServer() throws IOException {
        // Port 0 makes the system pick a free port; the worker is pointed at it below.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", ex -> {
            InputStream body = ex.getRequestBody();
            // The request body is read to its end and discarded, since the tests only check what
            // the worker does with the reply.
            while (body.read() >= 0) {
            }
            (script.size() > 1 ? script.poll() : script.peek()).answer(ex);
        });
        http.start();
        worker = new RequestWorker("http://127.0.0.1:" + http.getAddress().getPort() + "/", "test", "1.0", 0);
    }

    @After
    public void stop() throws Exception {
        http.stop(0);
        Phone.stop();
        assertEquals("errors the program reported", 0, Phone.log("error").size());
    }

    @Test
    public void searchRepliesAreReadAndSortedNorthToSouth() throws Exception {
        // Status 3, a center, two ints, then a count of 4 entries; entry gives all four the same
        // longitude, so only the latitudes tell them apart.
        ResultList list = results(bytes(out -> {
            out.writeByte(3);
            coord(out, 36100000, -96000000);
            out.writeInt(1000);
            out.writeInt(2000);
            out.writeByte(4);
            entry(out, "A", 30000000, "", "Main St");
            entry(out, "B", 40000000, "1 Elm", "Tulsa");
            entry(out, "C", 35000000, "", "");
            entry(out, "D", 45000000, "x", "");
        }));
        assertEquals(new Coordinate(36100000, -96000000), list.center);
        String titles = "";
        for (int i = 0; i < list.size(); i++) {
            titles += list.getItem(list.getOrder(i)).title;
        }
        // Latitudes 45, 40, 35 and 30 million (D, B, C, A) give this order, while getItem keeps
        // the order of the reply.
        assertEquals("DBCA", titles);
        // An empty first part is left out of the join, so entry A yields only its second part.
        assertEquals("Main St", list.getItem(0).joinParts());
        assertEquals("Main St", list.getItem(0).getFirstPart());
        assertEquals("1 Elm, Tulsa", list.getItem(1).joinParts());
        assertEquals("", list.getItem(2).joinParts());

        // A lone status byte with no entries: 1 marks no location and 2 marks no results, and both
        // lists still count as loaded.
        ResultList notFound = results(new byte[] {1});
        assertTrue(notFound.isNoLocation() && !notFound.isNoResults() && notFound.size() == 0 && notFound.loaded);
        ResultList none = results(new byte[] {2});
        assertTrue(none.isNoResults() && !none.isNoLocation());
        byte[] cut = bytes(out -> {
            out.writeByte(3);
            coord(out, 0, 0);
            out.writeInt(1);
            out.writeInt(1);
            out.writeByte(2);
            entry(out, "A", 1, "a", "b");
        });
        // The count says 2 but only one entry follows, so reading the second runs out of bytes and
        // must throw.
        try {
            results(cut);
            throw new AssertionError("read a missing entry");
        } catch (IOException expected) {
        }
    }

    @Test
    public void routeRepliesGiveSummaryTurnsAndPath() throws Exception {
        // Status 1, the start and end names and the distance, 2 turns of name, coordinate and
        // short, then the path as a first coordinate and 3 (lat, lon) delta pairs.
        byte[] reply = bytes(out -> {
            out.writeByte(1);
            out.writeUTF("Tulsa");
            out.writeUTF("Austin");
            out.writeUTF("700 km");
            out.writeByte(2);
            out.writeUTF("Left");
            coord(out, 36100100, -96000200);
            out.writeShort(1);
            out.writeUTF("Right");
            coord(out, 36100400, -96000200);
            out.writeShort(2);
            coord(out, 36100000, -96000000);
            out.writeShort(3);
            short[] deltas = {100, -200, 300, 0, -50, 50};
            for (short d : deltas) {
                out.writeShort(d);
            }
        });
        Route route = newRoute();
        assertTrue(route.read(in(reply)));
        assertEquals(4, route.getPointCount());
        assertEquals("Start: Tulsa\nEnd: Austin\nDist: 700 km", route.getPointName(0));
        assertEquals(route.getPoint(1), route.getPoint(0));
        assertEquals("Right", route.getPointName(2));
        // Each point adds its delta to the one before: 36100000+100=36100100 and
        // -96000000-200=-96000200; then +300,+0 gives 36100400; then -50,+50 gives
        // 36100350,-96000150.
        assertArrayEquals(new Coordinate[] {new Coordinate(36100000, -96000000), new Coordinate(36100100, -96000200),
            new Coordinate(36100400, -96000200), new Coordinate(36100350, -96000150)}, route.points);
        assertEquals("Austin", route.getPointName(3));
        assertEquals(route.points[3], route.getPoint(3));
        assertEquals(3, route.getPathIndex(3));

        Route cut = newRoute();
        // Dropping the last delta short makes read return false, yet the route is still marked
        // loaded.
        assertFalse(cut.read(in(Arrays.copyOf(reply, reply.length - 2))));
        assertTrue(cut.loaded);

        // Status bytes 2, 3 and 4 set start-not-found, end-not-found and too-long respectively;
        // the variable names do not describe them.
        Route error = routeWithStatus(2);
        Route loading = routeWithStatus(3);
        Route memory = routeWithStatus(4);
        assertTrue(error.isStartNotFound() && !error.isEndNotFound() && error.getPointCount() == 0);
        assertTrue(loading.isEndNotFound() && !loading.isTooLong());
        assertTrue(memory.isTooLong() && !memory.isStartNotFound());
    }

    @Test
    public void failedPostPutsRequestsBackInOrder() throws Exception {
        Request a = new RawPacket(8, new byte[] {1}, true);
        Request b = new RawPacket(7, new byte[0], false);
        Request late = new RawPacket(9, new byte[0], false);
        worker.addRequest(a);
        worker.addRequest(b);
        // The handler queues late while the post is still out, then answers 500, so the worker
        // must put a and b back ahead of late.
        script.add(ex -> {
            worker.addRequest(late); // queued while the post is out
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        assertTrue(send() instanceof IOException);
        assertEquals(Arrays.asList(a, b, late), queue());

        script.clear();
        // A closed connection and a 200 with an empty body must both throw and leave the queue the
        // same as after the 500.
        script.add(ex -> ex.close()); // closes the connection without a reply
        assertTrue(send() instanceof IOException);
        assertEquals(Arrays.asList(a, b, late), queue());

        script.clear();
        script.add(binary(out -> { })); // OK, but the body is empty
        assertTrue(send() instanceof IOException);
        assertEquals(Arrays.asList(a, b, late), queue());

        // a phone that names no locale still sends
        System.clearProperty("microedition.locale");
        try {
            worker = new RequestWorker((String) Phone.field(worker, "serverUrl"), "test", "1.0", 0);
        } finally {
            System.setProperty("microedition.locale", "en-US");
        }
        worker.addRequest(a);
        script.clear();
        script.add(binary(out -> {
            // The leading short 14 is the value the worker accepts (13 in the next test is
            // refused); type 8 matches a, so a is answered and the queue empties.
            out.writeShort(14);
            out.writeByte(8);
        }));
        assertNull(send());
        assertEquals(0, queue().size());
    }

    @Test
    public void wrongMagicDropsRequestsAndAsksForUpgrade() throws Exception {
        // The started canvas is made the listener so that the upgrade alert appears on the
        // emulator display.
        worker.listener = Phone.start();
        worker.addRequest(new RawPacket(8, new byte[0], true));
        // A leading 13 makes the worker drop the queued request without throwing and show the
        // alert titled by UP_TITLE.
        script.add(binary(out -> out.writeShort(13)));
        assertNull(send());
        assertEquals(0, queue().size());
        Phone.waitFor("the upgrade alert", () -> Phone.current() instanceof Alert
            && Strings.translate("UP_TITLE").equals(((Alert) Phone.current()).getTitle()));
    }

    @Test
    public void repliesAreMatchedToRequestsInOrder() throws Exception {
        // A request of type 5 whose read returns false, so after its reply it goes back into the
        // queue.
        Request again = new Request() {
            public int getType() {
                return 5;
            }

            public boolean isUrgent() {
                return true;
            }

            public void write(DataOutput out) {
            }

            public boolean read(DataInput in) {
                return false; // not final yet: ask again
            }
        };
        Request a = new RawPacket(7, new byte[0], false);
        Request b = new RawPacket(8, new byte[0], false);
        Request late = new RawPacket(9, new byte[0], false);
        worker.addRequest(again);
        worker.addRequest(a);
        worker.addRequest(b);
        script.add(binary(out -> {
            worker.addRequest(late);
            out.writeShort(14);
            out.writeByte(5); // again
            out.writeByte(1); // not a's type: reading stops
        }));
        assertNull(send());
        // a and b were never answered and come first, then again, whose reply was not final, then
        // late, which was queued during the post.
        assertEquals(Arrays.asList(a, b, again, late), queue());

        // a tile answered with no data waits for the next request; the one after it is loaded
        script.clear();
        ((Vector<?>) Phone.field(worker, "queue")).clear();
        worker.hasPending = false;
        TileCache cache = new TileCache(worker, 120000, -1);
        try {
            TileCoord empty = new TileCoord((byte) 2, 1, 1, ZoomLevel.forLevel(5));
            TileCoord full = new TileCoord((byte) 2, 2, 1, ZoomLevel.forLevel(5));
            cache.getTile(empty, 0, true);
            cache.getTile(full, 0, true);
            cache.flushRequest();
            // Two tiles: the first with a length of 0 and no bytes, the second with 3 bytes of
            // data.
            script.add(binary(out -> {
                out.writeShort(14);
                out.writeByte(1);
                out.writeShort(1); // data version
                out.writeByte(2);
                empty.write(out);
                out.writeShort(0);
                full.write(out);
                out.writeShort(3);
                out.write(new byte[] {1, 2, 3});
            }));
            assertNull(send());
            assertTrue(cache.getTile(full, 0, false).hasData());
            assertEquals(1, queue().size());
            // The request left in the queue holds only the tile that got no data.
            assertEquals(Arrays.asList(cache.getTile(empty, 0, false)), Phone.field(queue().get(0), "tiles"));
        } finally {
            // dispose runs even when an assertion fails.
            cache.dispose();
        }
    }

    @Test
    public void stringsTranslateKnownKeysOnly() {
        // Unknown keys come back unchanged.
        assertEquals("NO_SUCH_KEY", Strings.translate("NO_SUCH_KEY"));
        assertEquals("Search", Strings.translate("SRCH"));
        assertTrue(Strings.translate("SEARCH_HINT").indexOf('9') >= 0);
    }

    // --- helpers ---

    private static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    private static DataInputStream in(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    private static void coord(DataOutputStream out, int lat, int lon) throws IOException {
        out.writeInt(lat);
        out.writeInt(lon);
    }

    private static void entry(DataOutputStream out, String title, int lat, String part1, String part2)
            throws IOException {
        out.writeUTF(title);
        // The longitude is fixed, so the sort test depends only on each entry's latitude.
        coord(out, lat, -96000000);
        out.writeUTF(part1);
        out.writeUTF(part2);
        out.writeUTF("555-0100");
        out.writeByte(1);
    }

    private ResultList results(byte[] reply) throws IOException {
        MapCache view = new MapCache(worker, 176, 176, 0, new Coordinate(36149777, -95993398), 10);
        ResultList list = new ResultList("pizza", view, 0);
        // read must report a complete reply; the caller then checks the list it filled.
        assertTrue(list.read(in(reply)));
        return list;
    }

    private static Route newRoute() {
        return new Route(new Coordinate(1, 2), "a", new Coordinate(0, 0), "b");
    }

    private static Route routeWithStatus(int status) throws IOException {
        Route route = newRoute();
        // A reply of one status byte and nothing else.
        assertTrue(route.read(in(new byte[] {(byte) status})));
        return route;
    }

    private static Reply binary(Body body) {
        return ex -> {
            byte[] data = bytes(body);
            ex.getResponseHeaders().set("Content-Type", "application/binary");
            // The length sent is the exact body size, so the client sees a complete, fixed-length
            // body.
            ex.sendResponseHeaders(200, data.length);
            ex.getResponseBody().write(data);
            ex.close();
        };
    }

    /** One exchange of the worker; what it threw, or null. */
    private Throwable send() throws Exception {
        Method m = RequestWorker.class.getDeclaredMethod("sendRequests");
        m.setAccessible(true);
        try {
            // The worker's private sendRequests is run by reflection. What it throws comes wrapped
            // in InvocationTargetException, so the cause is returned; other reflection errors
            // propagate.
            m.invoke(worker);
            return null;
        } catch (InvocationTargetException e) {
            return e.getCause();
        }
    }

    private List<Object> queue() throws Exception {
        // A copy of the worker's Vector, so later changes to the queue do not alter a list already
        // taken for an assertion.
        return new ArrayList<Object>((Vector<?>) Phone.field(worker, "queue"));
    }
}
