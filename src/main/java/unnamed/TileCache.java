/*
 * Caches map tiles keyed by TileCoord, batches requests for missing tiles and keeps the cached
 * tile data within a byte budget. getTile stores a new entry and adds it to a PendingRequest;
 * flushRequest hands that request to the RequestWorker. The request's write sends the tile
 * coordinates, and its read fills tiles with data and keeps unanswered tiles for the next round.
 * Until data arrives, a tile may show an image scaled up from a quarter of its parent. A
 * background thread started by the constructor trims to the budget and releases idle images, and
 * invoke, the Callback method of this PreferenceStore listener, shrinks the budget at once;
 * dispose stops the thread.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class TileCache implements Callback, Runnable
{
    /**
     * Lowest value maxSize can take, both as the start value in unlimited mode and as the floor
     * when shrinking.
     */
    private static final int HARD_MIN_MEMORY = 25000;

    private static final int CACHE_OUTBOUND_DELAY = 2101;

    private static final int REMOVE_OLD_DELAY = 3113;

    private static final int REPLACEMENT_DELAY = 250;

    /**
     * A tile's image is released once it has gone unused for more than this many milliseconds.
     */
    private static final long MAX_TILE_AGE = 12000;

    private final RequestWorker scheduler;

    /**
     * True when the constructor got -1 as maxSize; the budget is then derived from free heap in
     * trimToLimit.
     */
    private final boolean unlimited;

    /**
     * Budget in bytes as summed by totalSize; going over it starts an eviction.
     */
    private int maxSize;

    /**
     * Eviction stops once the remaining size is at or below this, so each trim frees some room
     * below maxSize.
     */
    private int targetSize;

    /**
     * Set while a thread holds the entries monitor for structural work; loadTile reads it without
     * locking, so callers get a placeholder instead of waiting.
     */
    private volatile boolean busy;

    private PendingRequest pendingRequest = null;

    /**
     * Images scaled up from parent tiles, keyed by the child coordinate; cleared whenever real
     * data may replace them.
     */
    private final Hashtable images;

    /**
     * -1 means no version has been seen yet.
     */
    private int dataVersion = -1;

    public final Hashtable entries;

    /**
     * Monitor for the background thread's timed wait, so stopThread can wake it early.
     */
    private final Object lock = new Object();

    public volatile boolean stopped = false;

    /**
     * Pass -1 as maxSize for a heap-derived budget starting at 25000, or -1 as targetSize for four
     * fifths of maxSize. The thread starts here, so dispose is needed to end it.
     */
    public TileCache(RequestWorker scheduler, int maxSize, int targetSize)
    {
        this.scheduler = scheduler;

        if (maxSize == -1)
        {
            this.unlimited = true;
            this.maxSize = HARD_MIN_MEMORY;
            updateTargetSize();
        }
        else
        {
            this.unlimited = false;
            this.maxSize = maxSize;

            if (targetSize == -1)
            {
               updateTargetSize();
            }
            else
            {
               this.targetSize = targetSize;
            }
        }

        images = new Hashtable();
        entries = new Hashtable();
        busy = false;

        new Thread(this).start();

        PreferenceStore.addListener(this);
    }

    private void updateTargetSize()
    {
        // Integer math: a maxSize of 25000 gives 20000.
        targetSize = (maxSize * 4) / 5;
    }

    public final void dispose()
    {
        PreferenceStore.removeListener(this);
        stopThread();
    }

    public final CachedTile getTile(TileCoord coord, int priority, boolean fetch)
    {
        return loadTile(coord, priority, fetch, true);
    }

    /**
     * An existing entry is returned as is, without updating its lastUsed. A missing one is created
     * and stored only when fetch is set and the worker has nothing pending; otherwise an unstored
     * placeholder is returned.
     */
    private CachedTile loadTile(TileCoord coord, int priority, boolean fetch, boolean loadImage)
    {
        CachedTile tile = (CachedTile) entries.get(coord);

        if (tile == null)
        {
            if (!busy)
            {
                synchronized (entries)
                {
                    busy = true;

                    try
                    {
                        if (tile == null)
                        {
                            // The image is built from the parent while busy is already set, so the
                            // nested loadTile in deriveImage cannot add entries.
                            Image image = loadImage ? (loadImage(coord)) : (null);

                            // A real request is only queued when fetching is wanted and the worker is free
                            if ((fetch) && (!scheduler.hasPending))
                            {
                                tile = new CachedTile(coord, image);

                                queueRequest(tile, priority);
                                storeEntry(tile, System.currentTimeMillis());
                                NetworkStats.getInstance().incrementRequests();
                            }
                            else
                            {
                                tile = new CachedTile(coord, image, true);
                            }
                        }
                        else
                        {
                            // With fetch off the timestamp is set 20 seconds in the past, so the
                            // entry ages out sooner.
                            storeEntry(tile, System.currentTimeMillis() - (fetch ? (0) : (20000)));
                            NetworkStats.getInstance().incrementRequests();
                        }
                    }
                    finally
                    {
                        busy = false;
                    }
                }
            }
            else
            {
                tile = new CachedTile(coord, null, true);
            }
        }
        return tile;
    }

    private Image loadImage(TileCoord coord)
    {
        Image image = (Image) images.get(coord);

        if ((image == null) && ((image = deriveImage(coord)) != null))
        {
            images.put(coord, image);
        }
        return image;
    }

    /**
     * Only a parent exactly one zoom step up (ratio 2) is used. A parent not in entries comes back
     * as an unstored placeholder, because the calling loadTile has busy set.
     */
    private Image deriveImage(TileCoord coord)
    {
        TileCoord parent;
        Image image = null;

        if ((parent = coord.parent()) != null)
        {
            int ratio = parent.zoom.ratioTo(coord.zoom);

            if (ratio == 2)
            {
                CachedTile tile = loadTile(parent, 0, false, false);

                if (tile.hasData())
                {
                    image = renderFromParent(coord, tile);
                }
            }
        }

        return image;
    }

    // Scales the matching 32x32 quarter of the parent tile up to a 64x64 image
    private static Image renderFromParent(TileCoord coord, CachedTile parent)
    {
        Image parentImage = parent.getImage();
        TileCoord pc = parent.key;

        int[] raw1 = new int[32 * 32];
        int[] raw2 = new int[64 * 64];

        int xs = 0;
        int ys = 0;

        // The child's x is twice the parent's on the left half, otherwise it is the right half.
        // For parent (3,5) and child (7,10): 7 differs from 6 so xs is 32, 10 equals 10 so ys is
        // 0, the top-right quarter.
        if (coord.tileX != (pc.tileX * 2))
        {
            xs = 32;
        }

        if (coord.tileY != (pc.tileY * 2))
        {
            ys = 32;
        }

        parentImage.getRGB(raw1, 0, 32, xs, ys, 32, 32);

        for (int y = 0; y < 32; y++)
        {
            int p1 = y * 32;

            for (int x = 0; x < 32; x++)
            {
                int color = raw1[p1++];
                // Each source pixel fills a 2x2 block: for x=1, y=1 it writes indices 130 and 131,
                // then skips 62 to write 194 and 195 on the next row.
                int p2 = (((y * 2) * 64) + (x * 2));

                raw2[p2++] = color;
                raw2[p2++] = color;
                p2 += 64 - 2;
                raw2[p2++] = color;
                raw2[p2++] = color;
            }
        }

        return Image.createRGBImage(raw2, 64, 64, false);
    }

    /**
     * Tiles accumulate in one PendingRequest until flushRequest sends it; the next call then
     * starts a new batch.
     */
    private void queueRequest(CachedTile tile, int priority)
    {
        if (pendingRequest == null)
        {
            pendingRequest = new PendingRequest();
        }

        pendingRequest.add(tile, priority);
    }

    /**
     * Releases images only; the entries stay in the table. With force off, a tile last used at
     * 1000 is released at time 13001 but kept at 13000.
     */
    private void evictStale(boolean force)
    {
        synchronized (entries)
        {
            busy = true;

            try
            {
                long now = System.currentTimeMillis();

                for (Enumeration itr = entries.keys(); itr.hasMoreElements();)
                {
                    TileCoord coord = (TileCoord) itr.nextElement();
                    CachedTile tile = (CachedTile) entries.get(coord);
                    long ts = tile.lastUsed;

                    if (!force && (ts + MAX_TILE_AGE) >= now)
                    {
                        continue;
                    }
                    tile.releaseImage();
                }
            }
            finally
            {
                busy = false;
            }
        }
    }

    private void storeEntry(CachedTile tile, long timestamp)
    {
        TileCoord coord = tile.key;

        entries.put(coord, tile);
        tile.lastUsed = timestamp;
    }

    private void trimToLimit()
    {
        int totalSize;

        // In unlimited mode the budget is recomputed first and the eviction is skipped when the
        // data now fits.
        if ((totalSize = totalSize()) > maxSize)
        {
            if (unlimited)
            {
                System.gc();

                // The cache's own bytes are counted as free, since evicting them would free that
                // memory.
                long freeMemory = Runtime.getRuntime().freeMemory() + totalSize;
                int thisLimit;
                int upperLimit;

                // The new budget is the lesser of a third of the heap and half of what is free
                // beyond 40000 bytes. With a heap of 900000, free 200000 and cache 60000: (260000
                // - 40000) / 2 = 110000 is below 300000, so maxSize becomes 110000 and 60000 fits.
                if ((upperLimit = (int) Runtime.getRuntime().totalMemory() / 3) < (thisLimit = (int) (freeMemory - 40000L) / 2))
                {
                    thisLimit = upperLimit;
                }

                if (thisLimit < HARD_MIN_MEMORY)
                {
                    thisLimit = HARD_MIN_MEMORY;
                }

                maxSize = thisLimit;
                updateTargetSize();

                if (totalSize < maxSize)
                {
                    return;
                }
            }
            evict(totalSize);
        }
    }

    /**
     * Takes the current total and removes entries, highest priority first, until the count is at
     * or below targetSize. Tiles without data are skipped, as they free nothing counted.
     */
    private void evict(int bytes)
    {
        TileCoord[] keys;

        synchronized (entries)
        {
            try
            {
                busy = true;
                keys = sortedKeysByPriority();

                for (int i = 0; (i < keys.length) && (bytes > targetSize); i++)
                {
                    TileCoord coord = keys[i];
                    CachedTile tile = (CachedTile) entries.get(coord);

                    if (tile.hasData())
                    {
                        entries.remove(coord);
                        bytes -= tile.getDataSize();
                    }
                }
            }
            finally
            {
                busy = false;
            }
        }
    }

    public final int totalSize()
    {
        int total = 0;

        for (Enumeration itr = entries.elements(); itr.hasMoreElements();)
        {
            total += ((CachedTile) itr.nextElement()).getDataSize();
        }

        return total;
    }

    /**
     * Higher means evicted sooner: 5000 ms idle at zoom level 3 gives 15000 and goes before 6000
     * ms idle at level 2, which gives 12000. Level 0 always gives 0.
     */
    private static long priority(TileCoord coord, long now, long timestamp)
    {
        return (now - timestamp) * coord.zoom.level;
    }

    private long lastUsed(TileCoord coord)
    {
        return ((CachedTile) entries.get(coord)).lastUsed;
    }

    private TileCoord[] sortedKeysByPriority()
    {
        long now = System.currentTimeMillis();
        TileCoord[] keys = new TileCoord[entries.size()];
        long[] priorities = new long[entries.size()];

        int i = 0;
        for (Enumeration itr = entries.keys(); itr.hasMoreElements();)
        {
            keys[i] = (TileCoord) itr.nextElement();
            priorities[i] = priority(keys[i], now, lastUsed(keys[i]));
            i++;
        }

        sortByPriority(priorities, keys);

        return keys;
    }

    /**
     * Bubble sort into descending priority, moving keys and priorities together so each key keeps
     * its value.
     */
    private static void sortByPriority(long[] priorities, TileCoord[] elements)
    {
        boolean swapped = true;

        while (swapped)
        {
            swapped = false;

            for (int i = 0; i < elements.length - 1; i++)
            {
                if (priorities[i + 1] > priorities[i])
                {
                    TileCoord tmpBuf = elements[i + 1];

                    elements[i + 1] = elements[i];
                    elements[i] = tmpBuf;

                    long tmpLong = priorities[i + 1];

                    priorities[i + 1] = priorities[i];
                    priorities[i] = tmpLong;

                    swapped = true;
                }
            }
        }
    }

    /**
     * Returns false when no tile was queued since the last flush.
     */
    public final boolean flushRequest()
    {
        boolean result = false;

        if (pendingRequest != null)
        {
            Request request = pendingRequest;

            pendingRequest = null;
            scheduler.addRequest(request);
            result = true;
        }

        return result;
    }

    private void clearEntries()
    {
        synchronized (entries)
        {
            entries.clear();
        }
    }

    public final void setDataVersion(int version)
    {
        // The first version is only recorded, so nothing cached is dropped on the first answer.
        if (dataVersion == -1)
        {
            dataVersion = version;
        }
        else
        {
            // A new data version drops every entry, because tiles cached from other data do not
            // match it.
            if (dataVersion != version)
            {
                dataVersion = version;
                clearEntries();
            }
        }
    }

    /**
     * Drops all derived and loaded images, then lowers the budget by 8000 bytes (never below
     * 25000) and trims. A budget of 40000 becomes 32000 with target 25600; in unlimited mode it
     * resets to 25000 and trimToLimit recomputes it from free heap.
     */
    public final void invoke()
    {
        synchronized (entries)
        {
            images.clear();
            evictStale(true);

            if (unlimited)
            {
                maxSize = HARD_MIN_MEMORY;
                updateTargetSize();
            }
            else
            {
                maxSize = Math.max(maxSize - 8000, HARD_MIN_MEMORY);
                updateTargetSize();
            }

            trimToLimit();
        }
    }

    public final void run()
    {
        // lastTrimTimestamp is set only here, so once 2101 ms have passed the trim runs on every
        // wake.
        long lastTrimTimestamp = System.currentTimeMillis();
        long lastCleanupTimestamp = lastTrimTimestamp;

        while (!stopped)
        {
            try
            {
                synchronized (lock)
                {
                    try
                    {
                        // Wakes every 250 ms, or early when stopThread notifies.
                        lock.wait(REPLACEMENT_DELAY);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                }

                if (!stopped)
                {
                    if ((lastTrimTimestamp + CACHE_OUTBOUND_DELAY) < System.currentTimeMillis())
                    {
                        trimToLimit();
                    }

                    if ((lastCleanupTimestamp + REMOVE_OLD_DELAY) < System.currentTimeMillis())
                    {
                        evictStale(false);
                        lastCleanupTimestamp = System.currentTimeMillis();
                    }
                }
            }
            catch (Exception e)
            {
                Logger.logError("MapService BG", e);
            }
            catch (OutOfMemoryError e)
            {
                // Errors are caught inside the loop, so the thread keeps running after a failure
                // until stopped is set.
                PreferenceStore.onOutOfMemory();
            }
        }
    }

    private void stopThread()
    {
        // Set before notifying, so the woken thread sees it in its check after the wait and skips
        // the work.
        stopped = true;

        synchronized (lock)
        {
            lock.notifyAll();
        }
    }

    public final void markUsed()
    {
        System.currentTimeMillis();
    }

    private static byte[] readBlob(DataInput in) throws IOException
    {
        // Length is an unsigned 16-bit value, 0 to 65535; a length of 0 gives an empty array,
        // which read treats as no data.
        int len = in.readUnsignedShort();
        byte[] data = new byte[len];

        in.readFully(data);
        return data;
    }

    /**
     * Tiles kept in ascending priority order in step with a parallel priorities vector. Once write
     * has run the request is closed to additions.
     */
    private final class PendingRequest implements Request
    {
        private Vector tiles;

        private Vector priorities;

        private boolean closed;

        PendingRequest()
        {
            tiles = new Vector();
            priorities = new Vector();
            closed = false;
        }

        public final synchronized void add(CachedTile tile, int priority)
        {
            if (closed)
            {
                throw new RuntimeException("Adding tiles to closed request!");
            }

            // A tile already queued, by equals, keeps its first priority.
            if (tiles.indexOf(tile) != -1)
            {
                return;
            }

            int i = tiles.size();

            // Walks back from the end, so a tile goes after those of equal priority: adding 3 to
            // [1,3,3,5] inserts at index 3, giving [1,3,3,3,5].
            while (i > 0)
            {
                if (priority >= ((Integer) priorities.elementAt(i - 1)).intValue())
                {
                    tiles.insertElementAt(tile, i);
                    priorities.insertElementAt(new Integer(priority), i);
                    break;
                }
                i--;
            }

            // Lower than every queued priority, or the first tile, so it goes to the front.
            if (i == 0)
            {
                tiles.insertElementAt(tile, 0);
                priorities.insertElementAt(new Integer(priority), 0);
            }
        }

        public final int getType()
        {
            return 1;
        }

        public final boolean isUrgent()
        {
            return true;
        }

        public final void write(DataOutput out) throws IOException
        {
            synchronized (this)
            {
                closed = true;
            }

            priorities = null;

            // writeByte keeps only the low eight bits of the count.
            out.writeByte(tiles.size());

            for (Enumeration itr = tiles.elements(); itr.hasMoreElements();)
            {
                CachedTile tile = (CachedTile) itr.nextElement();

                tile.key.write(out);
            }
        }

        public final boolean read(DataInput in) throws IOException
        {
            int i = 0;
            Vector left = new Vector();

            try
            {
                // A new version clears the whole cache before these tiles are filled.
                int version = in.readUnsignedShort();

                setDataVersion(version);

                // readByte is signed, so a count above 127 reads as negative and no tile is read.
                int len = in.readByte();

                for (i = 0; i < len; i++)
                {
                    TileCoord coord = TileCoord.read(in);
                    byte[] data = readBlob(in);
                    // Answers are matched by position, relying on the order write used; elementAt
                    // throws when the answer has more tiles than the request.
                    CachedTile tile = (CachedTile) tiles.elementAt(i);

                    if (tile != null)
                    {
                        // On a mismatch i stays at this index, so this tile and the rest stay
                        // queued.
                        if (!tile.key.equals(coord))
                        {
                            break;
                        }
                        else if (data.length > 0)
                        {
                            tile.setData(data);
                        }
                        else
                        {
                            // An empty blob leaves the tile without data, so it is kept for the
                            // next request.
                            left.addElement(tile);
                        }
                    }
                }
            }
            finally
            {
                // Runs even when reading throws, so the tiles from index i onward are kept for a
                // retry, ahead of those answered empty. Images derived from parents are dropped,
                // as real data may now replace them.
                PreferenceStore.copyTail(tiles, i, left);
                tiles = left;
                images.clear();
            }

            // True when every tile got data, so nothing remains to resend.
            return tiles.size() == 0;
        }
    }
}
