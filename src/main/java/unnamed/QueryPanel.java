/*
 * A search or go-to screen that rebuilds its widget panel on each show: an optional
 * current-location link, a link that opens the text field, then the recent entries. Keys go to the
 * panel, and picking a link, a recent entry or accepting non-empty typed text stores that text as
 * the query and sets done. Once done, handleKey returns 1 and isFullscreen is true; getResult then
 * wraps the stored query with the map cache and flags. onShow clears done but keeps the last
 * query.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Search screen: the query is typed into an address field or picked from the recent queries. An
 * accepted query ends the screen, and getResult asks the server for it around the current view.
 */
public class QueryPanel extends Screen implements SelectionListener, CommandListener {
  private final MruHistory history;
  private final MapCache mapCache;
  private final LocationSource locationSource;
  private final int flags;
  private final String title;
  private final String emptyKey;
  private final String recentKey;

  private final WidgetScreen panel;
  private final AddressField field;
  private final Link enterTextLink;
  private final Link locationLink;
  private final LabelWidget disabledLocationLink;

  private String query;
  private boolean done = false;

  public QueryPanel(AppContext context, MruHistory queryMemory,
                    MapCache mapCache, Display display, Displayable parent) {
    this(context, queryMemory, mapCache, null, display, parent, 0, "SRCH",
      "TYPE_QUERY", "CLICK_TO_TYPE_QUERY", "RECENT_QUERIES_EMPTY", "RECENT_QUERIES");
  }

  /**
   * @param locationSource offers the current location as a choice, or null
   * @param flags tells the server what kind of search this is
   */
  QueryPanel(AppContext context, MruHistory history, MapCache mapCache,
             LocationSource locationSource, Display display, Displayable parent,
             int flags, String titleKey, String fieldKey, String linkKey,
             String emptyKey, String recentKey) {
    super(display, parent, context);
    this.history = history;
    this.mapCache = mapCache;
    this.locationSource = locationSource;
    this.flags = flags;
    this.title = Strings.translate(titleKey);
    this.emptyKey = emptyKey;
    this.recentKey = recentKey;
    field = new AddressField(this, Strings.translate(fieldKey));
    enterTextLink = AppContext.createLink(Strings.translate(linkKey), 4);
    locationLink = AppContext.createLink(Strings.translate("USE_CUR_LOC"), 4);
    disabledLocationLink = AppContext.createLabel(Strings.translate("USE_CUR_LOC"), 4);
    disabledLocationLink.setStyle(0);
    panel = context.createWidgetScreen(this, false);
    panel.secondaryKey = Keys.rightSoftKey;
  }

  /**
   * The search for the accepted query around the current view.
   */
  public final ResultList getResult() {
    return new ResultList(query, mapCache, flags);
  }

  public final void paint(Graphics g) {
    AppContext.drawScreen(g, panel);
  }

  public final int handleKey(int key, int action) {
    // A key the panel took returns 1 only if it just completed a choice, else 3; of the keys it
    // did not take, only the left soft key returns 2.
    if (panel.handleKey(key)) {
      return done ? 1 : 3;
    }
    return key == Keys.leftSoftKey ? 2 : 3;
  }

  public final void onItemSelected(InputEvent item) {
    if (item == enterTextLink) {
      field.focus(display);
    } else if (item == locationLink) {
      // Only reachable when onShow added locationLink, which needs a non-null, enabled source with
      // a fix.
      Coordinate here = locationSource.current;
      finish(degrees(here.latitude) + "," + degrees(here.longitude));
    } else {
      history.add(item.text);
      finish(item.text);
    }
  }

  /**
   * The field's accept and cancel commands. An empty query leaves the screen open.
   */
  public final void commandAction(Command command, Displayable d) {
    if (command == Commands.acceptCmd) {
      // A blank or all-space entry sets nothing, so the screen stays open.
      String text = field.getText().trim();
      if (text.length() > 0) {
        history.add(text);
        finish(text);
      }
    }
    // Runs for accept and cancel alike, handing the display back to this screen.
    field.showAndReturn(display, displayable);
  }

  private void finish(String text) {
    query = text;
    done = true;
  }

  /**
   * Fixed six-decimal text from millionths of a degree: -1234567 gives v 1234567, whole part 1,
   * and 234567 + 1000000 minus its leading 1 gives "-1.234567"; 5 gives "0.000005".
   */
  private static String degrees(int millionths) {
    int v = Math.abs(millionths);
    return (millionths < 0 ? "-" : "") + v / 1000000 + "."
      + String.valueOf(v % 1000000 + 1000000).substring(1);
  }

  /**
   * Ends the screen once a query is chosen.
   */
  public final boolean isFullscreen() {
    return done;
  }

  public final String getTitle() {
    return title;
  }

  public final Command getLeftCommand() {
    return Commands.backCmd;
  }

  public final Command getRightCommand() {
    return Commands.selectCmd;
  }

  public final void onShow() {
    done = false;
    panel.clearItems();
    if (locationSource != null && locationSource.enabled) {
      panel.addRightItem(AppContext.spacer);
      // Without a fix a plain label with style 0 stands in place of the link.
      panel.addItemWithFlags(locationSource.hasFix()
        ? locationLink : disabledLocationLink, 4);
    }
    panel.addRightItem(AppContext.spacer);
    panel.addItemWithFlags(enterTextLink, 4);
    AppContext.addHistoryItems(panel, history, emptyKey, recentKey);
    // Focus is kept here and then set explicitly, so the type-text link is always focused on show.
    controller.showWidget(panel, false);
    panel.focusWidget(enterTextLink);
  }
}
