package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the map's memory cache and the phone's storage rest on: which tiles go under memory
 * pressure, the image a tile borrows from its parent, the preferences record, the recent-entry
 * history and the stored map view.
 */
public class StorageTest {
    private static final byte MAP = 2;
    /** A worker that is never started: requests are queued, nothing is sent. */
    private final RequestWorker worker = new RequestWorker("http://localhost:1/", "test", "1.0", 0L);

    @BeforeClass
    public static void emulator() {
        Phone.server();
    }

    /** Empty storage, read again from the record stores; nothing unsaved is left for others. */
    @Before
    @After
    public void emptyStorage() {
        PreferenceStore.savePreferences();
        PreferenceStore.deleteStoresWithPrefix("");
        PreferenceStore.onOutOfMemory();
    }

    private static TileCoord tile(int x, int y, int level) {
        return new TileCoord(MAP, x, y, ZoomLevel.forLevel(level));
    }

    /** A tile in the cache that has data of the given size and has been idle for idleMs. */
    private static TileCoord cached(TileCache cache, TileCoord key, int size, long now, long idleMs) {
        CachedTile t = cache.getTile(key, 0, true);
        if (size > 0) {
            t.setData(new byte[size]); // eviction only counts bytes; nothing is decoded here
        }
        t.lastUsed = now - idleMs;
        return key;
    }

    @Test
    public void memoryPressureEvictsLoadedTilesIdleLongestTimesZoomDownToEightyPercent() {
        // limit 33000 - 8000 on memory pressure = 25000; eviction goes down to 80% = 20000
        TileCache cache = new TileCache(worker, 33000, -1);
        try {
            long now = System.currentTimeMillis();
            TileCoord unloaded = cached(cache, tile(1, 1, 5), 0, now, 10000); // score 50000
            TileCoord a = cached(cache, tile(2, 2, 5), 7000, now, 2000);      // score 10000
            TileCoord b = cached(cache, tile(3, 3, 3), 7000, now, 3000);      // score 9000
            TileCoord c = cached(cache, tile(4, 4, 3), 7000, now, 2500);      // score 7500
            TileCoord d = cached(cache, tile(5, 5, 5), 7000, now, 1000);      // score 5000
            cache.invoke();
            // 28000 bytes: a then b go (21000 would already fit 25000, but not 20000); by idle time
            // alone b and c would go; the tile without data frees nothing and stays
            assertEquals(new HashSet<TileCoord>(Arrays.asList(unloaded, c, d)), cache.entries.keySet());
            assertEquals(14000, cache.totalSize());
        } finally {
            cache.dispose();
        }
    }

    /** A 64x64 PNG whose pixels all differ: red and green follow x and y, blue tells the quarter. */
    private static byte[] quarteredPng() throws Exception {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, (x * 4) << 16 | (y * 4) << 8 | (x / 32 + 2 * (y / 32)) * 80);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static int[] pixels(Image img) {
        int[] p = new int[64 * 64];
        img.getRGB(p, 0, 64, 0, 0, 64, 64);
        return p;
    }

    @Test
    public void tileWithoutDataShowsItsQuarterOfTheLoadedParentDoubled() throws Exception {
        TileCache cache = new TileCache(worker, 120000, -1);
        try {
            TileCoord parent = tile(10, 20, 8);
            cache.getTile(parent, 0, true).setData(quarteredPng());
            int[] p = pixels(cache.getTile(parent, 0, true).getImage());
            for (int qy = 0; qy < 2; qy++) {
                for (int qx = 0; qx < 2; qx++) {
                    int[] c = pixels(cache.getTile(tile(20 + qx, 40 + qy, 9), 0, true).getImage());
                    for (int y = 0; y < 64; y++) {
                        for (int x = 0; x < 64; x++) {
                            int expected = p[(qy * 32 + y / 2) * 64 + qx * 32 + x / 2];
                            assertEquals("quarter " + qx + "," + qy + " pixel " + x + "," + y,
                                    expected, c[y * 64 + x]);
                        }
                    }
                }
            }
        } finally {
            cache.dispose();
        }
    }

    private static void writeStore(String name, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
    }

    @Test
    public void preferencesAreReadBackFromStorageAndATruncatedRecordKeepsEarlierEntries() throws Exception {
        PreferenceStore.putCached("k", new byte[] {1, 2, 3});
        PreferenceStore.savePreferences();
        PreferenceStore.onOutOfMemory(); // nothing unsaved: the next read comes from the record store
        assertArrayEquals(new byte[] {1, 2, 3}, PreferenceStore.getCached("k"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(3);
        out.writeUTF("a");
        out.writeShort(1);
        out.write(7);
        out.writeUTF("b");
        out.writeShort(2);
        out.write(new byte[] {8, 9});
        out.writeUTF("c");
        out.writeShort(5); // cut after two of five bytes
        out.write(new byte[] {1, 2});
        PreferenceStore.tryDelete("Preferences");
        writeStore("Preferences", bytes.toByteArray());
        PreferenceStore.onOutOfMemory();
        assertArrayEquals(new byte[] {7}, PreferenceStore.getCached("a"));
        assertArrayEquals(new byte[] {8, 9}, PreferenceStore.getCached("b"));
        assertNull(PreferenceStore.getCached("c"));
    }

    @Test
    public void tryDeleteRemovesAStoreAcceptsAMissingOneAndFailsOnAnOpenOne() throws Exception {
        writeStore("T", new byte[] {1});
        RecordStore open = RecordStore.openRecordStore("T", false);
        assertFalse("an open store cannot be deleted", PreferenceStore.tryDelete("T"));
        open.closeRecordStore();
        assertTrue(PreferenceStore.tryDelete("T"));
        String[] left = RecordStore.listRecordStores();
        assertTrue(left == null || !Arrays.asList(left).contains("T"));
        assertTrue("a missing store counts as deleted", PreferenceStore.tryDelete("T"));
    }

    @Test
    public void historyIsNewestFirstUniqueLowerCaseLimitedAndSurvivesReload() {
        MruHistory h = new MruHistory("t", 3);
        h.add("  Pizza ");
        h.add("museum");
        h.add("PIZZA");
        assertArrayEquals(new String[] {"pizza", "museum"}, h.getAll());
        h.add("bar");
        h.add("cafe");
        assertArrayEquals(new String[] {"cafe", "bar", "pizza"}, h.getAll());

        PreferenceStore.savePreferences();
        PreferenceStore.onOutOfMemory(); // the history drops its list and reads it from the store
        assertArrayEquals(new String[] {"cafe", "bar", "pizza"}, h.getAll());
        assertArrayEquals("a smaller limit keeps the newest", new String[] {"cafe", "bar"},
                new MruHistory("t", 2).getAll());
    }

    private static byte[] mapInfo(int version, Coordinate c, int level, int flags) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(version);
        Coordinate.writeCoord(c, out);
        out.writeInt(level);
        out.writeByte(flags);
        return bytes.toByteArray();
    }

    @Test
    public void storedViewHasItsZoomCappedAtFifteenAndAnotherVersionIsIgnored() throws Exception {
        Coordinate initial = new Coordinate(36149777, -95993398);
        Coordinate saved = new Coordinate(30267000, -97743000);
        PreferenceStore.putCached("Map info", mapInfo(2, saved, 17, 1));
        MapCache view = new MapCache(worker, 120000, -1, 0, initial, 0);
        view.flush(false);
        assertEquals(saved, view.center);
        assertEquals(15, view.zoom.level);
        assertTrue(view.satellite);

        PreferenceStore.putCached("Map info", mapInfo(3, saved, 10, 1));
        view = new MapCache(worker, 120000, -1, 0, initial, 0);
        view.flush(false);
        assertEquals(initial, view.center);
        assertEquals(3, view.zoom.level);
        assertFalse(view.satellite);
    }
}
