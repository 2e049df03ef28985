package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Stores preferences between sessions.
 */ 
public final class PreferenceStore {

  /**
    * Delete the named store, if it exists, and swallow the exception if it
    * doesn't.
    */
  private static void deleteStore(String name) throws RecordStoreException {
    try {
      RecordStore.deleteRecordStore(name);
    } catch (RecordStoreNotFoundException e) {
      // Ensure it does not exist. Swallow this exception.
    }
  }

  /**
    * Delete the named record store if it exists, logging any failure.
    * name the name of the store to delete
    * returns true if the store was deleted or did not exist; false if it
    *     could not be deleted
    *
    */
  public static boolean tryDelete(String name) {
    try {
      deleteStore(name);
      return true;
    } catch (RecordStoreException e) {
      Logger.logError(name, e);
      return false;
    }
  }

  /**
    * Deletes all record stores with names beginning with the specified prefix.
    */
  public static void deleteStoresWithPrefix(String prefix) {
    String[] stores = RecordStore.listRecordStores();
    if (stores != null) {
      for (int i = 0; i < stores.length; i++) {
        String name = stores[i];
        if (name.startsWith(prefix)) {
          tryDelete(name);
        }
      }
    }
  }

  /**
   * Stores a single-record RecordStore, overwriting if necessary.<p>
   *
   * If the operation fails, the store is deleted again and the exception is
   * passed on to the caller. This method is synchronized to protect multiple
   * threads from reading some of the store and then seeing a partially
   * unwritten file.
   *
   * @param data the data to store
   * @param name the name to store it under
   * @return the new size of the backing store
   */
  private static synchronized int writeRecord(byte[] data, String name)
      throws RecordStoreException {
    int result = -1;

    if (data == null) {
      data = new byte[0];
    }

    // The store is deleted first so addRecord yields exactly one record, which readRecord expects
    // as record 1.
    deleteStore(name); // we always want new data, not to append records
    RecordStore rs = RecordStore.openRecordStore(name, true);

    try {
      try {
        rs.addRecord(data, 0, data.length); // let the exceptions pass through
        result = rs.getSize();
      } finally {
        rs.closeRecordStore(); // close first
      }
    } finally {
      // result stays -1 whenever addRecord, getSize or closing threw, so any partial store is
      // removed before the exception propagates.
      if (result < 0) {
        tryDelete(name); // clean up
      }
    }

    return result;
  }

  /**
   * Calls writeRecord(byte[], name) and deals with exceptions.
   * @return the return value of writeRecord(byte[], name) upon success, -1
   *   upon generic failure and -2 upon storage exhaustion
   */
  private static int writeRecordSafe(byte[] data, String name) {
    try {
      return writeRecord(data, name);
    } catch (RecordStoreFullException e) {
      // Signal storage exhaustion separately.
      Logger.logError(name, e);
      return -2;
    } catch (RecordStoreException e) {
      Logger.logError(name, e);
      return -1;
    }
  }

  /**
   * Reads a single-record RecordStore.  Returns the first record of the store
   * if it exists, null otherwise. This method is synchronized to protect
   * multiple threads from reading some of the store and then seeing a
   * partially-rewritten file.
   *
   * @param name the name of the RecordStore to try to open.
   * @return a byte array as described above
   */
  private static synchronized byte[] readRecord(String name) {
    byte[] result = null;
    // Set false only when the store is absent, so a missing store is left alone while an
    // unreadable one is deleted.
    boolean attemptedRecordStoreOpen = true;

    try {
      RecordStore rs = RecordStore.openRecordStore(name, false);

      try {
        if (rs.getNumRecords() > 0) {
          result = rs.getRecord(1); // there should be at most 1 record.
        }
      } finally {
        rs.closeRecordStore();
      }
    } catch (RecordStoreNotFoundException e) {
      attemptedRecordStoreOpen = false;
      // swallow and fall through the record store in fact does not exist
    } catch (RecordStoreException e) {
      result = null; // discard the results
      Logger.logError(name, e);
    }

    // If we couldn't open the record even though it exists, delete it and
    // fall back on the defaults. If the store doesn't exist, don't delete it.
    if (result == null && attemptedRecordStoreOpen) {
      tryDelete(name);
    }

    return result;
  }

  /**
   * Saves the data to be written to disk later; synchronized to protect the 
   * cache of outstanding changes from access by multiple threads.
   * @param filename the physical file to save the data to
   * @param data the data to save
   */
  public static void putCached(String filename, byte[] data) {
    synchronized(lock) {
      // The cache is loaded before changing it so the first write does not discard entries already
      // in flash.
      loadPreferences();
      dirty = true;
      if (data == null) {
        // A null value removes the entry instead of storing it.
        cache.remove(filename);
      } else {
        cache.put(filename, data);
      }
    }
  }

  /** 
   * Opens previously saved, possibly modified, data
   * and returns a stream for reading it.
   *
   * @param filename the name the data was saved under
   * @return a DataInput object for reading the data, or null
   */
  public static DataInput openInput(String filename) {
    byte[] data = getCached(filename);
    DataInput result = null;
    if (data != null) {
      result = new DataInputStream(new ByteArrayInputStream(data));
    }
    return result;
  }

  /**
   * Return previously saved data; synchronized to protect the cache of
   * outstanding changes from access by multiple threads.
   * @param filename the physical location the data would have been saved at
   * (although it hasn't been yet).
   * @return a byte array of the saved data, or null.
   */
  public static byte[] getCached(String filename) {
    synchronized(lock) {
      loadPreferences();
      // Hands back the cached array itself; changing it alters the pending data.
      return (byte[]) cache.get(filename);
    }
  }

  /**
   * Loads the preferences if they are not already loaded. Synchronized so
   * that only one thread loads preferences.
   */
  private static void loadPreferences() {
    synchronized(lock) {
      DataInput dataIn = null;

      // A non-null cache means loaded; onOutOfMemory resets it to null to force a reload.
      if (cache != null) {
        return; // exit early, already loaded
      }

      cache = new Hashtable();

      byte[] data = readRecord("Preferences");
      // Invalid? Write ourselves an initial value, then.
      if (data == null) {
        // Two zero bytes are a valid empty file: an unsigned short count of 0.
        writeRecordSafe(new byte[] { 0, 0 }, "Preferences");
      } else {
        try {
          dataIn = new DataInputStream(new ByteArrayInputStream(data));
          // Format is a count, then per entry a UTF name, an unsigned short length and that many
          // bytes; values over 65535 bytes cannot be stored.
          int numPrefs = dataIn.readUnsignedShort();
          for (int i = 0; i < numPrefs; i++) {
            String name = dataIn.readUTF();
            byte[] value = new byte[dataIn.readUnsignedShort()];
            dataIn.readFully(value);
            cache.put(name, value);
          }
        } catch (IOException ioe) {
          // On a truncated file the entries read so far stay in the cache.
          Logger.logError("FLASH", ioe);
        }
      }
      dirty = false;
    }
  }

  /**
   * Saves preferences to flash, and marks as clean. Synchronized so that only 
   * one thread saves preferences.
   */
  public static void savePreferences() {
    synchronized(lock) {
      if (!dirty) {
        return;
      }

      try {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutput dataOut =  new DataOutputStream(bos);

        dataOut.writeShort(cache.size());
        for (Enumeration en = cache.keys(); en.hasMoreElements();) {
          String key = (String)en.nextElement();
          byte[] value = (byte[]) cache.get(key);
          dataOut.writeUTF(key);
          dataOut.writeShort(value.length);
          dataOut.write(value);
        }

        writeRecordSafe(bos.toByteArray(), "Preferences");

      } catch (IOException ioe) {
        Logger.logError("FLASH", ioe);
      }
      // Marked clean even when the write failed, so a failed save is not retried until the next
      // change.
      dirty = false;
    }
  }

  /**
   * Adds an out-of-memory listener. This listener's invoke() method will be 
   * called during out-of-memory conditions via onOutOfMemory().
   */
  public static void addListener(Callback l) {
    listeners.addElement(l);
  }

  /**
   * Removes an out-of-memory listener. This listener's invoke method will not
   * be subsequently called from onOutOfMemory().
   */
  public static void removeListener(Callback l) {
    listeners.removeElement(l);
  }

  /**
   * Drops the cached preferences if they have no unsaved changes, so they
   * can be garbage collected, and notifies the listeners.
   */
  public static void onOutOfMemory() {
    System.err.println("OutOfMemory");
    synchronized(lock) {
      // Unsaved changes are kept; dropping a dirty cache would lose them.
      if (!dirty) {
        cache = null;
      }
    }
    // Listeners are called outside the lock and without copying the list, so one that removes
    // itself can make the next one be skipped.
    for (int i = 0; i < listeners.size(); i++) {
      Callback l = (Callback) listeners.elementAt(i);
      l.invoke();
    }
  }

  /**
   * Reports an exception to the server for logging.
   * @param connection The request queue.
   * @param detail Detail string.
   * @param e The exception encountered.
   */
  public static void reportError(RequestWorker connection, String detail, 
                                 Exception e) {  
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(output);
    try {
      dataOut.writeUTF(detail);
      dataOut.writeUTF(e.getClass().toString());
      dataOut.writeUTF(e.toString());
    } catch (IOException ioe) {
      // Should never happen.
      throw new RuntimeException(ioe.toString());
    }
    connection.postData(8,
                            output.toByteArray(),
                            true);
  }

  /**
   * Inserts elements [index..size) of <code>source</code> at the start of
   * <code>destination</code>, keeping their order.
   * This call is synchronized on <code>destination</code> and is not 
   * synchronized on <code>source</code>.
   */
  public static void copyTail(Vector source, int index, Vector destination) {
    synchronized(destination) {
      for (int i = index; i < source.size(); i++) {
        // Element i goes to position i - index, so source order is kept at the front of
        // destination.
        destination.insertElementAt(source.elementAt(i), i - index);
      }
    }
  }

  /**
   * Binary search for the integer square root of n between minRoot and
   * maxRoot (capped at 32768).
   */
  public static int integerSqrt(int n, int minRoot, int maxRoot) {
    // Capped at 32768 since its square, 2^30, still fits an int; larger roots would overflow t *
    // t.
    int max = Math.min(maxRoot, Short.MAX_VALUE + 1);
    int min = minRoot;
    int t = (max + min) / 2;

    //  Invariant is that the root must be in the range [min..max]
    while ((max - min) > 1) {
      int dt = n - (t * t);
      if (dt > 0) {
        //  t was too small, raise min
        min = t;
        // Rounding up keeps t moving when min and max are close: min 3, max 5 gives t 5 rather
        // than 4.
        t = (t + max + 1) / 2;
      }
      else if (dt < 0) {
        //  t was too large, lower max
        max = t;
        t = (t + min) / 2;
      }
      else {
        //  If (dt == 0) then (t * t == n) so we are done.
        break;
      }
    }

    //  If t is not an exact root, fall back to min.
    if (t * t != n) {
      // A non-exact n gives the floor root: n 10 between 3 and 4 returns 3.
      t = min;
    }
    return t;
  }

  /** Used for synchronization. */
  private static final Object lock = new Object();

  /** Hashtable of filenames to serialized data. */
  private static Hashtable cache = null;

  /** Whether the preferences have changed since the last save. */
  private static boolean dirty = false;

  /** Listeners that will be notified of OOM events. */
  private static final Vector listeners = new Vector();

}
