package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Go to a place: a typed or recent place or address, or the current location, looked up by the
 * server.
 */
public final class LocationPanel extends QueryPanel {
  public LocationPanel(AppContext context, MruHistory locationMemory, MapCache mapCache,
                       LocationSource locationSource, Display display, Displayable parent) {
    // Flags 1 marks this as a place lookup for the server. Passing the location source adds the
    // current-location choice whenever that source is enabled.
    super(context, locationMemory, mapCache, locationSource, display, parent, 1, "GOTO",
      "TYPE_ADDR", "CLICK_TO_TYPE_ADDR", "RECENT_PLACES_EMPTY", "RECENT_PLACES");
  }
}
