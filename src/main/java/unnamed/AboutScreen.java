/*
 * Builds a scrolling about form of fixed text lines followed by four empty figure labels, then
 * fills those labels while the screen is shown. The constructor keeps references only to the
 * figure labels. When the refresh deadline has passed, paint refreshes them from runtime memory,
 * the shared NetworkStats totals plus this connection's own byte counts, and the map cache size,
 * then pushes the deadline forward. onFrame returns true whenever the deadline has passed, until
 * the next paint resets it.
 */
package unnamed;

import com.google.googlenav.GoogleNav;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Screen showing the about box with version, copyright and usage figures.
 */
public final class AboutScreen extends Screen {
  private final WidgetScreen form;
  private final int textWidth;
  private boolean firstEvent = true;
  private final TextWidget memoryLabel;
  private final TextWidget sentLabel;
  private final TextWidget receivedLabel;
  private final TextWidget cacheLabel;
  private final RequestWorker connection;
  private final MapCache mapCache;
  /**
   * Starting at zero makes the first paint always refresh, since the current time is already past
   * it.
   */
  private long nextRefreshTime = 0L;

  public AboutScreen(AppContext context, String platform,
                     RequestWorker connection, MapCache mapCache) {
    super(null, null, context);
    this.connection = connection;
    this.mapCache = mapCache;
    form = context.createWidgetScreen(false);
    form.setScrollMode(true);
    textWidth = form.width - 7;
    Spacer spacer = new Spacer(10, 5);
    TextStyle style = new TextStyle(AppContext.aboutImage);
    form.addItemWithFlags(style, 48);

    addLabel("Example Maps (beta)").setFont(Fonts.boldLargeFont);
    addLabel("\u00a92005 Example Corp.");
    form.addRightItem(spacer);
    addLabel("Data: \u00a92005 NAVTEQ (tm), \u00a92005 TeleAtlas (tm)");
    addLabel("Imagery: \u00a92005 DigitalGlobe, EarthSat, Sanborn, NYGIS, MassGIS Commonwealth of Massachusetts");
    form.addRightItem(spacer);
    addLabel("Version: " + GoogleNav.getAppVersion());
    addLabel("Platform: " + platform);

    form.addRightItem(spacer);
    // Labels start empty and are filled in paint; their creation order fixes the layout: sent,
    // received, a spacer, then memory and cache.
    sentLabel = newLabel();
    receivedLabel = newLabel();
    form.addRightItem(spacer);
    memoryLabel = newLabel();
    cacheLabel = newLabel();
  }

  private TextWidget newLabel() {
    return addLabel("");
  }

  private TextWidget addLabel(String message) {
    TextWidget label = AppContext.createText(message, textWidth, form, 10);
    form.addRightItem(label);
    return label;
  }

  public final void paint(Graphics g) {
    if (nextRefreshTime < System.currentTimeMillis()) {
      Runtime runtime = Runtime.getRuntime();
      memoryLabel.setText("Free memory: " +
                          runtime.freeMemory() / 1024L + "/" +
                          runtime.totalMemory() / 1024L + "KB");

      NetworkStats stats = NetworkStats.getInstance();
      // Persisted totals and this connection's counts are summed before the truncating division,
      // e.g. 1500 + 600 bytes gives 2100 / 1024 = 2KB.
      int sent = (stats.bytesSent + connection.bytesSent) / 1024;
      int received = (stats.bytesReceived + connection.bytesReceived) / 1024;
      sentLabel.setText("Data Sent: " + sent + "KB");
      receivedLabel.setText("Data Received: " + received + "KB");

      // Integer division truncates, so a cache under 1024 bytes shows as 0KB.
      int cacheSize = mapCache.getCacheSize() / 1024;
      cacheLabel.setText("Map RAM cache: " + cacheSize + "KB");

      // Refresh the figures at most every five seconds.
      nextRefreshTime = System.currentTimeMillis() + 5000L;
    }
    AppContext.drawScreen(g, form);
  }

  public final boolean onFrame(boolean newTick) {
    // The newTick flag is ignored; only the refresh deadline decides the result.
    if (nextRefreshTime < System.currentTimeMillis()) {
      return true;
    } else {
      return false;
    }
  }

  public final int handleKey(int key, int action) {
    // The form sees every key first, so scrolling still works on the key that closes the screen.
    form.handleKey(key);
    // The first key event is treated apart: up and down keep the screen open (3), any other key
    // closes it (2).
    if (firstEvent) {
      firstEvent = false;
      if (action != Canvas.UP && action != Canvas.DOWN) {
        return 2;
      }
      return 3;
    }
    // After the first event, only select, back or fire closes the screen; every other key leaves
    // it open.
    if (key != Keys.rightSoftKey && key != Keys.leftSoftKey && action != Canvas.FIRE) {
      return 3;
    }
    return 2;
  }

  public final Command getLeftCommand() {
    return Commands.backCmd;
  }

  public final Command getRightCommand() {
    return Commands.okCmd;
  }

  public final void onShow() {
    // Runs on each showing, so focus returns to the form's default widget every time.
    controller.showWidget(form, false);
    form.focusDefault();
  }
}
