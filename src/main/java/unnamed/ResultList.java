package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A search request together with its response. The constructor records the query and the map
 * cache's center, zoom and spans, and write sends them with the flags. read takes a state byte,
 * and only state 3 carries a new center, new spans and up to 255 entries. It sets loaded after
 * every read, and order lists item indexes from north to south.
 */
public final class ResultList implements Request {
  private Entry[] items = new Entry[0];
  private int[] order = null;
  public final String name;
  private ZoomLevel zoomLevel;
  public Coordinate center;
  public int latitudeSpan;
  public int longitudeSpan;

  private int flags;

  public boolean loaded = false;

  private static final int NO_LOCATION_STATE = 1;
  private static final int NO_RESULTS_STATE = 2;
  
  private static final int RESULTS_STATE = 3;

  private int state;

  public ResultList(final String query, MapCache cache, int flags) {
    name = query;
    center = cache.center;
    zoomLevel = cache.zoom;
    longitudeSpan = cache.getLongitudeSpan();
    latitudeSpan = cache.getLatitudeSpan();
    this.flags = flags;
  }

  public final boolean isNoLocation() {
    return state == NO_LOCATION_STATE;
  }

  public final boolean isNoResults() {
    return state == NO_RESULTS_STATE;
  }

  public final int size() {
    return items.length;
  }

  public final Entry getItem(int i) {
    return items[i];
  }
  
  /**
   * order stays null until a state 3 response has been read, so this call needs such a response
   * first.
   */
  public final int getOrder(final int i) {
    return order[i];
  }
  
  public final void write(final DataOutput out) throws IOException  {
    out.writeUTF(name);
    Coordinate.writeCoord(center, out);
    out.writeByte(zoomLevel.level);
    out.writeInt(latitudeSpan);
    out.writeInt(longitudeSpan);
    // Only the low 8 bits of the flags are sent.
    out.writeByte(flags);
  }

  public final int getType() {
    return 2;
  }

  public final boolean isUrgent() {
    return true;
  }

  public final boolean read(DataInput in) throws IOException {
    state = in.readUnsignedByte();
    if (state == RESULTS_STATE) {
      center = Coordinate.readCoord(in);
      latitudeSpan = in.readInt();
      longitudeSpan = in.readInt();
      // The count is one unsigned byte, so 0 to 255 entries; with 0, items and order become empty
      // arrays.
      int count = in.readUnsignedByte();
      items = new Entry[count];
      order = new int[count];
      for (int i = 0; i < count; i++) {
        Entry added = items[i] = Entry.read(in);
        // maintain the order from north to south
        for (int j = 0, o = i; j <= i; j++) {
          Entry current = items[order[j]];
          if (j == i || current.location.latitude < added.location.latitude) {
            int swap = order[j];
            order[j] = o;
            o = swap;
          }
        }
      }
    }
    loaded = true;
    return true;
  }
}
