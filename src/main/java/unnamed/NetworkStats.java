package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Maintains information about how much data was sent and received over
 * the course of the application's existence on the device.
 */
public final class NetworkStats {
  /**
   * Static instance.
   */
  private static NetworkStats instance = null;

  /**
   * Prevent instantiation via constructor.
   */
  private NetworkStats() {
    // Set up default values.
    requestCount = 0;
    responseCount = 0;
    bytesReceived = 0;
    bytesSent = 0; 
  }

  /**
   * Forces the static instance to be flushed to the preference store (if it
   * exists).
   */
  public static synchronized void flush() {
    if(instance != null) instance.save();
  }

  /**
   * Returns the static instance of this class.
   */
  public static synchronized NetworkStats getInstance() {
    // Created lazily on first use; loading from the store comes first so counters carry over
    // between sessions.
    if(instance == null) {
      // First, try to load from record store.
      instance = load();
      if(instance == null) {
        // Failed to load; create a new instance instead.
        instance = new NetworkStats();
      }
    }
    return instance;
  }

  /**
   * Increments the request count.
   */
  public void incrementRequests() {
    requestCount ++;
  }

  /**
   * Increments the response count.
   */
  public void incrementResponses() {
    responseCount ++;
  }

  /**
   * Adds to the bytes sent.
   * @param count The number of bytes to add.
   */
  public void addSent(int count) {
    bytesSent += count;
  }

  /**
   * Adds to the bytes received.
   * @param count The number of bytes to add.
   */
  public void addReceived(int count) {
    bytesReceived += count;
  }

  /**
   * Attempts to load a NetworkStats class from the record store.
   * @return The result of loading, or <code>null</code> if it did not
   *   succeed.
   */
  private static NetworkStats load() {
    // Returns null both when no record exists and when reading fails, so getInstance falls back to
    // a zeroed instance.
    NetworkStats result = null;
    DataInput input = PreferenceStore.openInput("Stats");
    if(input != null) {
      try {
        result = new NetworkStats();
        // Field order must match save(): requests, responses, bytes received, bytes sent, each a
        // 4-byte int.
        result.requestCount = input.readInt();
        result.responseCount = input.readInt();
        result.bytesReceived = input.readInt();
        result.bytesSent = input.readInt();
      } catch(IOException ioe)  {
        // Log it, then use null fallback.
        // Note that in case of IO error, we also delete the record store
        // so that the next attempt loads from clean.
        Logger.logError("STATS", ioe);
        result = null;
        // A record that cannot be read is removed so the next load starts from zero instead of
        // failing again.
        PreferenceStore.tryDelete("Stats");
      }
    }
    return result;
  }

  /**
   * Saves this instance.
   */
  private void save() {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bos);
      output.writeInt(requestCount);
      output.writeInt(responseCount);
      output.writeInt(bytesReceived);
      output.writeInt(bytesSent);
      // Only the in-memory preference cache is updated here; it reaches flash when savePreferences
      // runs.
      PreferenceStore.putCached("Stats",
                                bos.toByteArray());
    } catch(IOException ioe) {
      Logger.logError("STATS", ioe);
    }
  }

  /** Number of requests made. */
  private int requestCount;

  /** Number of responses received. */
  private int responseCount;

  /** Number of bytes received. */
  public int bytesReceived;

  /** Number of bytes sent. */
  public int bytesSent;

}
