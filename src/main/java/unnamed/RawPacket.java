/*
 * A request that sends a prebuilt byte array under a given type and urgency. write copies the
 * payload out unchanged, and read consumes nothing and reports success. The array is stored
 * without copying, so changes the caller makes to it later alter what is sent.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class RawPacket implements Request {
  private final int type;
  private final byte[] payload;
  private final boolean urgent;

  public RawPacket(int type, final byte[] data, boolean urgent) {
    this.type = type;
    payload = data;
    this.urgent = urgent;
  }

  public final int getType() {
    return type;
  }

  public final boolean isUrgent() {
    return urgent;
  }

  public final void write(DataOutput out) throws IOException {
    out.write(payload);
  }

  public final boolean read(final DataInput in) throws IOException {
    // there is no external data provided
    return true;
  }
}
