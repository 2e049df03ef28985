package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Wizard that collects the start and end points of a route. Each point can
 * be typed as an address, taken from the current location, picked on the
 * map or chosen from recent places.
 */
public final class RouteWizard
  extends Screen implements SelectionListener, CommandListener {
  public RouteWizard(AppContext context, MruHistory prevQueries, 
                     MapCache cache, LocationSource location,
                     Display display, Displayable parent) {
    super(display, parent, context);
    this.context = context;
    mapCache = cache;
    locationSource = location;
    history = prevQueries;

    selStartText = Strings.translate("SEL_START");
    selEndText = Strings.translate("SEL_END");
    startTitle = AppContext.createLabel(startpointLabel, 3);
    start = new AddressField(this, Strings.translate("TYPE_ADDR"));
    end = new AddressField(this, Strings.translate("TYPE_ADDR"));
    disabledLocationLink = AppContext.createLabel(menuLabels[0], 4);
    disabledLocationLink.setStyle(0);
    locationLink = AppContext.createLink(menuLabels[0], 4);
    enterTextLink = AppContext.createLink(menuLabels[1], 4);
    moveMapLink = AppContext.createLink(menuLabels[2], 4);
    panel = context.createWidgetScreen(this, false);
    panel.resetFocus(false);
    setState(8);
  }

  private int handleInput(InputEvent which) {
    switch (state) {
      case 0:
        return handleStartInput(which);

      case 1:
        start_text = null;
        startPoint = mapCache.center;
        startTransition(6);
        return 3;

      case 2:
        start_text = start.getText();
        // If the field is empty, we can't advance
        if (start_text != null && start_text.length() != 0) {
          return advanceOrFinish();
        }
        setState(0);
        return 3;

      case 3:
        return handleEndInput(which);

      case 4:
        end_text = null;
        endPoint = mapCache.center;
        startTransition(7);
        return 3;

      case 5:
        end_text = end.getText();
        if (end_text != null && end_text.length() != 0) {
          setState(8);
          return 1;
        }
        setState(3);
        return 3;

      case 6:
        mapCache.setCenter(pin_point);
        return advanceOrFinish();

      case 7:
        mapCache.setCenter(pin_point);
        setState(8);
        return 1;

      case 8:
        setState(0);
        panel.focusWidget(locationLink);
        return 3;

      default:
        throw new IllegalStateException("Unknown state: " + lastInput);
    }
  }

  private int advanceOrFinish() {
    if (origin == 1) {
      setState(8);
      return 1;
    } else {
      panel.focusWidget(locationLink);
      setState(3);
      return 3;
    }
  }

  private int handleEndInput(InputEvent which) {
    if (which == enterTextLink) {
      setState(5);
      return 3;
    } else if (which == locationLink) {
      end_text = null;
      endPoint = locationSource.current;
      startTransition(7);
      return 3;
    } else if (which == moveMapLink) {
      setState(4);
      return 3;
    } else {
      end.setText(which.text);
      setState(5);
      return 3;
    }
  }

  private int handleStartInput(InputEvent which) {
    lastInput = which;
    if (which == enterTextLink) {
      setState(2);
      return 3;
    } else if (which == locationLink) {
      start_text = null;
      startPoint = locationSource.current;
      startTransition(6);
      return 3;
    } else if (which == moveMapLink) {
      setState(1);
      return 3;
    } else {
      start.setText(which.text);
      setState(2);
      return 3;
    }
  }

  private void setState(int newState) {
    switch (newState) {
      case 0:
        updateDefaultCommand();
        startTitle.setText(startpointLabel);
        break;
      case 2:
        start.focus(display);
        break;
      case 3:
        updateDefaultCommand();
        startTitle.setText(endpointLabel);
        break;
      case 5:
        end.focus(display);
        break;
      default:
        break;
    }
    state = newState;
  }

  private int handleBack() {
    switch (state) {
      case 0:
        setState(8);
        return 2;

      case 1:
      case 2:
      case 6:
        setState(0);
        return 3;

      case 3:
        if (origin == 2) {
          setState(8);
          return 2;
        } else {
          // Focus on the last thing that didn't fail.
          panel.focusWidget(lastInput);
          setState(0);
          return 3;
        }

      case 4:
      case 5:
      case 7:
        setState(3);
        return 3;

      case 8:
        return 2;

      default:
        return 2;
    }
  }

  /** Whether the wizard is still working on the start point. */
  private boolean isInputState() {
    return state == 1 || state == 6 || state == 0
      || state == 2;
  }

  public final void paint(Graphics g) {
    switch (state) {
      case 0:
      case 2:
      case 3:
      case 5:
        AppContext.drawScreen(g, panel);
        return;

      case 1:
      case 4:
        // Draw the pin that moves
        if (highlighted) {
          g.setColor(0x000000);
        } else {
          g.setColor((state == 1) ? 0x00AA00 : 0xFF0000);
        }
        AppContext.drawPin(g, AppContext.screenWidth / 2, AppContext.screenHeight / 2);

        // Draw the other point if it is already known.
        if (isInputState() && endPoint != null
          || !isInputState() && startPoint != null) {
          paintPoint(g, !isInputState(), false);
          return;
        }
        break;

      case 6:
      case 7:
        paintPoint(g, isInputState(), true);
        break;

      default:
        break;
    }
  }

  private void paintPoint(Graphics g, boolean isStart, boolean showText) {
    int[] pos = mapCache.screenPos(isStart ? startPoint : endPoint);
    String iconName = isStart ? "\u0001s" : "\u0001e";
    AppContext.drawNamedIcon(g, pos[0], pos[1], iconName);
    if (showText) {
      context.drawLabel(g, pos[0], pos[1], isStart ? 
        startSelectedText : endSelectedText);
    }
  }

  /**
   * Select text from history after a fetch.
   */
  public final void onResult(boolean chooseStart, Entry entry) {
    if (chooseStart) {
      this.end_text = entry.joinParts();
      this.endPoint = entry.location;
      startTitle.setText(startpointLabel);
      origin = 1;
    } else {
      this.start_text = entry.joinParts();
      this.startPoint = entry.location;
      startTitle.setText(endpointLabel);
      state = 3;
      origin = 2;
    }
  }

  public final void onShow() {
    context.showWidget(panel, false);
    layout();

    if (state != 8) {
      throw new IllegalStateException("Cannot activate - already activated!");
    }
    origin = 0;
    clearFields();
    handleInput(null); // Kick off the state machine
    result = 3;
  }

  private void layout() {
    panel.clearItems();
    panel.addRightItem(startTitle);
    if (locationSource.enabled) {
      panel.addRightItem(AppContext.spacer);
      panel.addItemWithFlags(locationSource.hasFix() ? 
        locationLink: disabledLocationLink, 4);
    }
    panel.addRightItem(AppContext.spacer);
    panel.addItemWithFlags(enterTextLink, 4);
    panel.addRightItem(AppContext.spacer);
    panel.addItemWithFlags(moveMapLink, 4);
    updateDefaultCommand();
    AppContext.addHistoryItems(panel, history, "RECENT_PLACES_EMPTY",
                                "RECENT_PLACES");
  }

  private void updateDefaultCommand() {
    if (locationSource.enabled && locationSource.hasFix()) {
      panel.focusWidget(locationLink);
    } else {
      panel.focusWidget(enterTextLink);
    }
  }

  private void clearFields() {
    start.setText("");
    end.setText("");
    start_text = null;
    end_text = null;
    endPoint = null;
    startPoint = null;
  }

  public final void onHide() {
    state = 8;
    clearFields();
  }

  public final int handleKey(int key, int action) {
    boolean handled = false;
    switch (state) {
      case 0:
      case 2:
      case 3:
      case 5:
        handled = panel.handleKey(key);
        if (handled || action == Canvas.UP
          || action == Canvas.DOWN) {
          return result;
        }
        break;

      case 1:
      case 4:
        if (key == Keys.rightSoftKey) {
          return handleInput(null);
        }
        else {
          return 5;
        }

      default:
        break;
    }

    if (!handled) {
      if (key == Keys.selectKey || action == Canvas.FIRE) {
        return handleInput(null);
      } else if (key == Keys.leftSoftKey) {
        int back = handleBack();
        if (back == 2) {
          onHide();
        }
        return back;
      }
    }
    return handled ? 3 : 4;
  }

  public final Route getRequest() {
    if ((startPoint == null && start_text == null) || 
        (endPoint == null && end_text == null)) {
      throw new IllegalStateException("RouteWizard.getRequest() called too early!");
    }
    if (start_text != null && start_text.length() > 0) {
      history.add(start_text);
    }
    if (end_text != null && end_text.length() > 0) {
      history.add(end_text);
    }
    return new Route(startPoint, 
      start_text != null ? start_text : "",
      endPoint, 
      end_text != null ? end_text : "");
  }

  private void startTransition(int newState) {
    setState(newState);
    pin_point = mapCache.center;
    Coordinate center = (newState == 6) ? startPoint : endPoint;
    mapCache.setCenter(center);
    loadingUntil = System.currentTimeMillis() + 1000L;
  }

  public final boolean isFullscreen() {
    return state == 8;
  }

  public final String getTitle() {
    if (state == 1) {
      return selStartText;
    } else if (state == 4) {
      return selEndText;
    }
    return null;
  }

  public final void onItemSelected(InputEvent selected) {
    result = handleInput(selected);
  }

  public final Command getLeftCommand() {
    switch (state) {
      case 0:
        return Commands.backCmd;

      case 1:
      case 4:
        return Commands.cancelCmd;

      case 2:
      case 5:
        return Commands.acceptCmd;

      case 3:
        return origin == 2 ? Commands.backCmd : Commands.acceptCmd;

      default:
        return null;
    }
  }

  public final Command getRightCommand() {
    return Commands.selectCmd;
  }

  public final void commandAction(Command command, Displayable d) {
    boolean editingEnd = (state == 5);
    if (command == Commands.acceptCmd) {
      result = handleInput(null);
    } else if (command == Commands.cancelCmd) {
      result = handleBack();
    }

    // Reactivate the address field.
    if (editingEnd) {
      end.showAndReturn(display, displayable);
    } else {
      start.showAndReturn(display, displayable);
    }
  }

  // Accept a pin selection when the one second timer expires.
  public final boolean onFrame(boolean newTick) {
    boolean handled = false;
    if (state != 7 && state != 6 
      || loadingUntil >= System.currentTimeMillis()) {
      if (newTick && (state == 4 || state == 1)) {
        highlighted = !highlighted;
        handled = true;
      }
    } else {
      handleInput(null);
      handled = true;
    }
    return handled;
  }

  /**
   * Wizard state: 0 choosing the start, 1 picking the start on the map,
   * 2 typing the start, 3 choosing the end, 4 picking the end on the map,
   * 5 typing the end, 6 centering on the start, 7 centering on the end,
   * 8 done.
   */
  private int state;

  /**
   * Which point was preset from a result: 0 none, 1 the end, 2 the start.
   */
  private int origin;

  private static String endpointLabel = Strings.translate("ENDPOINT");
  private static String startpointLabel = Strings.translate("STARTPOINT");

  public static String selStartText = Strings.translate("SEL_START");
  public static String selEndText = Strings.translate("SEL_END");
  private static String startSelectedText = Strings.translate("START_SELECTED");
  private static String endSelectedText = Strings.translate("END_SELECTED");

  private static final String[] menuLabels = {
    Strings.translate("USE_CUR_LOC"),
    Strings.translate("CLICK_TO_TYPE_ADDR"),
    Strings.translate("SEL_POINT_MAP")
  };

  private final WidgetScreen panel;
  private int result;

  private String start_text;
  private String end_text;

  private boolean highlighted = false;

  /** Way points, which are input or fetched for the given route.  **/
  private Coordinate startPoint;
  private Coordinate endPoint;

  /** Recently entered places. **/
  private MruHistory history;

  /** Title above the choices. */
  private final LabelWidget startTitle;

  private final MapCache mapCache;

  private final Link enterTextLink;
  private final Link moveMapLink;

  private final AppContext context;

  private InputEvent lastInput;
  private Coordinate pin_point;
  private long loadingUntil;

  private final LocationSource locationSource;

  private AddressField start;
  private AddressField end;

  /**
   * Current location choice, shown as a plain label or as a link depending
   * on whether a location is available.
   */
  private final LabelWidget disabledLocationLink;
  private final Link locationLink;
}
