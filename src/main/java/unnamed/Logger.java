/*
 * Keeps recent error text in a bounded buffer and passes errors on to PreferenceStore.reportError
 * while a log server is set. appendLog joins messages with newlines and keeps only the first 300
 * characters, so once the buffer is full newer text is dropped. drainLog returns the buffer and
 * empties it. The lock guards the buffer, and the volatile server field is read once into a local.
 */
package unnamed;

public final class Logger {
  private static final Object lock = new Object();
  private static String pendingLog = null;
  private static volatile RequestWorker logServer = null;
  
  public static void setLogServer(final RequestWorker server) {
    logServer = server;
  }
  
  public static void logError(final String prefix, final Exception ex) {
    appendLog(prefix+": "+ex.toString());
    reportError(prefix, ex);
  }
  
  public static void reportError(final String prefix, final Exception ex) {
    RequestWorker worker = logServer;
    // Errors with the prefix "REQUEST" are never forwarded to the server.
    if (worker != null && !"REQUEST".equals(prefix)) {
      PreferenceStore.reportError(worker, prefix, ex);
    }
  }

  private static void appendLog(String msg) {
    if (msg == null) return;

    synchronized (lock) {
      if (pendingLog == null) pendingLog = msg;
      else pendingLog += "\n" + msg;
      // Truncating keeps the oldest text, so a message appended to an already full buffer is lost
      // entirely.
      if (pendingLog.length() > 300) pendingLog = pendingLog.substring(0, 300);
    }
  }
  
  public static String drainLog() {
    String res;
    synchronized (lock) {
      res = pendingLog;
      pendingLog = null;
    }
    return res;
  }
}
