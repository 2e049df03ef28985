package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class RawPacket implements Request {
  private final int type;
  private final byte[] payload;
  private final boolean reliable;

  public RawPacket(int aType, final byte[] data, boolean transient1) {
    type = aType;
    payload = data;
    reliable = transient1;
  }

  public final int getType() {
    return type;
  }

  public final boolean isUrgent() {
    return reliable;
  }

  public final void write(DataOutput out) throws IOException {
    out.write(payload);
  }

  public final boolean read(final DataInput in) throws IOException {
    // there is no external data provided
    return true;
  }
}
