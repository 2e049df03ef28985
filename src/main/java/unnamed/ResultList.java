package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class ResultList implements Request {
  private Entry[] items = new Entry[0];
  private int[] order = null;
  public final String name;
  private ZoomLevel dataSource;
  public Coordinate center;
  public int zoom;
  public int maxItems;

  private int flags;

  public boolean loaded = false;

  private static final int PENDING_STATE = 1;
  private static final int COMPLETED_STATE = 2;
  
  private static final int PACKET = 3;

  private int state;

  public ResultList(final String search, MapCache cache, int flgs) {
    name = search;
    center = cache.center;
    dataSource = cache.zoom;
    maxItems = cache.getVerticalSpan();
    zoom = cache.getHorizontalSpan();
    flags = flgs;
  }

  public final boolean isPending() {
    return state == PENDING_STATE;
  }

  public final boolean isDone() {
    return state == COMPLETED_STATE;
  }

  public final int size() {
    return items.length;
  }

  public final Entry getItem(int i) {
    return items[i];
  }
  
  public final int getOrder(final int i) {
    return order[i];
  }
  
  public final void write(final DataOutput out) throws IOException  {
    out.writeUTF(name);
    Coordinate.writeCoord(center, out);
    out.writeByte(dataSource.level);
    out.writeInt(zoom);
    out.writeInt(maxItems);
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
    if (state == PACKET) {
      center = Coordinate.readCoord(in);
      zoom = in.readInt();
      maxItems = in.readInt();
      int count = in.readUnsignedByte();
      items = new Entry[count];
      order = new int[count];
      for (int i = 0; i < count; i++) {
        Entry added = items[i] = Entry.read(in);
        // maintain descending order by importance
        for (int j = 0, o = i; j <= i; j++) {
          Entry current = items[order[j]];
          if (j == i || current.source.latitude < added.source.latitude) {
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
