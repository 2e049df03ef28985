/*
 * The MIDlet that starts and stops the app. The constructor reads the version, the animation flag
 * and the key settings from application properties. On the first startApp it builds the request
 * worker with a stored or newly created session id, makes that worker the Logger's log server,
 * builds the map cache and canvas, shows the canvas and starts the worker thread. destroyApp
 * undoes this. It detaches the logger, stops the worker, adds its byte counts to NetworkStats and
 * flushes the map view. Then it either deletes the preference stores, when requestExit started the
 * shutdown, or saves stats and preferences.
 */
package com.google.googlenav;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Logger;
import unnamed.Keys;
import unnamed.Coordinate;
import unnamed.MapCache;
import unnamed.NetworkStats;
import unnamed.PreferenceStore;
import unnamed.RequestWorker;
import unnamed.NavigationCanvas;
import unnamed.LocationSource;

public class GoogleNav extends MIDlet {
  private static String appVersion;
  private static boolean useAnimation;
  private NavigationCanvas mapCanvas;
  private LocationSource gpsProvider;
  private boolean started = false;
  private boolean exitRequested = false;
  private RequestWorker server;



  public GoogleNav() {
    System.err.println("GoogleNav MIDlet");
    appVersion = getAppProperty("MIDlet-Version");
    useAnimation = Keys.getBooleanProperty(this, "UseAnimation", true);
    Keys.load(this);
  }

  public final void startApp() throws MIDletStateChangeException {
    // The platform may call startApp again after pauseApp, and this flag keeps the objects from
    // being built a second time.
    if (!started) {
      try {
        int maxFlash = Keys.getIntProperty(this, "MaxFlashSize", -1);
        int maxRecords = Keys.getIntProperty(this, "MaxFlashRecordStores", 32);
        int maxDataSize = Keys.getIntProperty(this, "MaxCacheDataSize", 120000);
        server = new RequestWorker(getAppProperty("ServerAddress"), getPlatformId(), getAppVersion(), loadSessionId());
        Logger.setLogServer(server);

        gpsProvider = new LocationSource(Keys.getBooleanProperty(this, "GpsEnabled", false));
        // The cache gets the flash limit minus 2048 and one record store fewer than configured;
        // with the default of 32 stores it receives 31.
        MapCache cache = new MapCache(server, maxDataSize, -1, maxFlash-2048, new Coordinate(36149777, -95993398), maxRecords-1);
        mapCanvas = new NavigationCanvas(this, cache, gpsProvider, server);
        Display.getDisplay(this).setCurrent(mapCanvas);

        // started is set only after every step has succeeded, so a RuntimeException above leaves
        // it false and a later startApp tries again.
        Thread t = new Thread(server);
        t.start();
        started = true;
      } catch (RuntimeException ex) {
        Logger.logError("GNav", ex);
        throw ex;
      }
    }
  }
  
  /**
   * Reads the id as a long from the "SessionID" preference. A missing preference, or one that
   * cannot be read and so is cleared, leads to a new id being created and stored.
   */
  private long loadSessionId() {
    DataInput in = PreferenceStore.openInput("SessionID");
    if (in != null) {
      try {
        return in.readLong();
      } catch (IOException e) {
        // stored session id is unreadable, create a new one
        PreferenceStore.putCached("SessionID",null);
      }
    }
    return createSessionId();
  }
  
  private static long createSessionId() {
    Random random = new Random();
    long newId = random.nextLong();
    // The loop below keeps drawing random values until at least 2 ms have passed since this
    // timestamp, and the id kept is the last one drawn.
    long timestamp = System.currentTimeMillis();
    while(timestamp + 2 > System.currentTimeMillis()) newId = random.nextLong();
    
    try {
      // The id is stored as the 8 bytes written by DataOutputStream, the same form that readLong
      // in loadSessionId expects.
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bout);
      data.writeLong(newId);
      PreferenceStore.putCached("SessionID",bout.toByteArray());
      PreferenceStore.savePreferences();
    } catch (IOException ex) {
      throw new RuntimeException(ex.toString());
    }
    
    return newId;
  }


  public final void pauseApp() {
  }

  public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    try {
      mapCanvas.pauseCanvas();
      if (server != null) {
        Logger.setLogServer(null);
        server.stop();
        NetworkStats stats = NetworkStats.getInstance();
        // The worker's byte counters are added here, after stop, and are written out only on the
        // save path below.
        stats.addSent(server.bytesSent);
        stats.addReceived(server.bytesReceived);
      }
      // Passes true on a normal shutdown and false when an exit was requested.
      mapCanvas.mapView.flush(exitRequested == false);
      if (exitRequested) {
        // delete preferences, if the rest was successful
        PreferenceStore.deleteStoresWithPrefix("");
      } else {
        NetworkStats.flush();
        PreferenceStore.savePreferences();
      }
    } finally {
      // make sure the canvas and its objects get garbage
      // collected.
      gpsProvider = null;
      // These run in a finally block, so the references are dropped even when a step above throws.
      mapCanvas = null;
      server = null;
    }
  }
  
  public final void exit() {
    try {
      destroyApp(false);
    } catch (MIDletStateChangeException ex) {
      Logger.reportError("GNav", ex);
    }
    notifyDestroyed();
  }
  
  /**
   * The flag must be set before exit, because destroyApp reads it to choose between deleting and
   * saving preferences.
   */
  public final void requestExit() {
    exitRequested = true;
    exit();
  }
  
  public final String getPlatformId() {
    return getAppProperty("PlatformID");
  }

  public static boolean getUseAnimation() {
    return useAnimation;
  }

  public static String getAppVersion() {
    return appVersion;
  }
}
