/*
 * Draws the full-screen map and routes every key press, platform command and worker result into
 * one stack of view states. Input arrives under stateLock, changes the state stack, the selection
 * or the zoom snapshot, and asks for a repaint. A background thread started in showNotify wakes
 * every 20 ms, or sooner when notified, and runs updateFrame under the same lock. That pass
 * commits timed zooms, ends the about screen after its idle time, drives panel frames, and decides
 * whether to repaint. paint draws the map, the loading banner, the selected pin or turn, the hint,
 * the panel, the soft keys and an open menu, in that order. The canvas also queues itself as a
 * request: write sends the platform id and version, and read turns the reply into an upgrade
 * alert.
 */
package unnamed;

import com.google.googlenav.GoogleNav;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as the canvas, the paint thread body, a worker request (getType, write, read), the
 * command listener for itself and its alerts, and a callback whose invoke shows the out-of-memory
 * hint.
 */
public final class NavigationCanvas extends Canvas
	implements Runnable, Request, CommandListener, Callback {

	// Crosshair modes
	private static final int CROSSHAIR_OFF = 0;
	private static final int CROSSHAIR_SCROLL = 1;
	private static final int CROSSHAIR_ON = 2;

	/**
	 * In CROSSHAIR_ON the crosshair sits at the screen centre, in CROSSHAIR_SCROLL it follows
	 * scrollPoint, and in CROSSHAIR_OFF it is not drawn; panTo, startAnimatedPan and
	 * startRouteAnimation set it.
	 */
	private int crosshairMode = CROSSHAIR_ON;

	/**
	 * Time of the last move key; handleMoveKey compares it with lastKey to speed up repeated
	 * panning.
	 */
	private long lastKeyTime = 0;
	/**
	 * Map point the crosshair tracks during a run of move keys. It is reset to the map centre
	 * whenever a run starts outside scroll mode, then advanced by each press ahead of the
	 * animation.
	 */
	private Coordinate scrollPoint;


	/**
	 * Volatile because showNotify and hideNotify write it on the event thread while run reads it
	 * on the paint thread.
	 */
	private volatile boolean paintThreadRunning;

	/**
	 * Advanced every 500 ms by updateFrame; paintLoadingBanner uses it modulo 4 to cycle the dots,
	 * so tick 6 shows two dots.
	 */
	private int animationTick = 0;

	private final static String OOM_TEXT = Strings.translate("OOM");

	private final AppContext renderer;

	private int screenWidth;

	private int screenHeight;

	/**
	 * Zoom the user is stepping toward during a zoom gesture, null outside one.
	 * captureZoomSnapshot starts it equal to cachedZoom, and each further zoom key steps from it
	 * rather than from the map.
	 */
	private ZoomLevel pendingZoom;

	/**
	 * Zoom at which the preview snapshot was taken; paintZoomImage scales the snapshot by the
	 * ratio between this and the map's zoom.
	 */
	private ZoomLevel cachedZoom;

	/**
	 * Map centre when the snapshot was taken, used to place the scaled preview on screen.
	 */
	private Coordinate cachedCenter;

	// Keep drawing the zoom thumbnail after the zoom has been applied
	public boolean zoomPending = false;

	// The most recently pressed key
	public int lastKey = -1111;
	/**
	 * Index into searchResult of the highlighted entry, or -1 for none.
	 */
	public int selectedIndex = -1;
	/**
	 * Selected route turn, or -1 for none. Index 0 is the route overview, drawn with routeTurnView
	 * instead of an icon.
	 */
	public int routeTurnIndex = -1;
	/**
	 * True while a turn is selected; paintSelectedTurn draws nothing when this is false.
	 */
	public boolean routeHighlight = false;

	// View states
	private final Commands defaultState;
	/**
	 * Each state is its own Commands object and is told apart by identity. stateHints keys its
	 * text by these objects, so states built alike from the same menu still carry separate hints.
	 */
	private final Commands emptyState;
	private final Commands aboutState;
	private final Commands hintState;
	private final Commands placeState;
	private final Commands routeState;
	private final Commands searchState;
	private final Commands placesState;
	private final Commands selectedState;
	private final Commands directionsState;
	private final Commands helpState;

	/**
	 * Menu labels are built from these same String objects. The constructor can therefore match
	 * SAT_KEY by identity, while onMenuItemSelected compares stripped label text with equals.
	 */
	private static final String EXIT_KEY = Strings.translate("EXIT");
	private static final String CLEAR_MAP_KEY = Strings.translate("CLRMAP");
	private static final String MAP_KEY = Strings.translate("MAP");
	private static final String SAT_KEY = Strings.translate("SAT");
	private static final String GOTO_KEY = Strings.translate("GOTO");
	private static final String HELP_KEY = Strings.translate("HLP");
	private static final String ROUTE_KEY = Strings.translate("RUT");
	private static final String SEARCH_KEY = Strings.translate("SRCH");
	private static final String ZOOM_KEY = Strings.translate("ZM");

	/**
	 * The position of a key in this array sets the number shown in its menu label: index i is
	 * labelled i + 1.
	 */
	private static final String[] MENU_KEYS = new String[] {
		SEARCH_KEY,
		ROUTE_KEY,
		GOTO_KEY,
		SAT_KEY,
		CLEAR_MAP_KEY,
		ZOOM_KEY,
		HELP_KEY,
		EXIT_KEY
	};

	// Main menu from map
	private final MenuScreen menu;
	/**
	 * Top of this stack selects what paintFrame draws and how handleKey routes input. A push shows
	 * a panel, and a pop returns to the one beneath.
	 */
	public final StateStack stateStack;
	/**
	 * Transient message that outranks both the panel title and per-state hints in paintHint.
	 * updateHintTimer sets it back to null.
	 */
	private String hintText = null;
	private boolean hintIsError = false;

	/**
	 * A hint is cleared only once this is true and its 3 s have passed. Only a key press sets it,
	 * because updateFrame passes false. For example, a hint set at 0 ms with a key at 1000 ms is
	 * cleared by the first frame after 3000 ms; with no key press it stays up.
	 */
	private boolean hintDirty;
	private long hintExpireTime;
	/**
	 * Fallback hint text per state, used when there is no transient hint and no panel title.
	 */
	private final Hashtable stateHints = new Hashtable();
	public final MapCache mapView;
	/**
	 * Active pan animation. paintMap moves the map to its current point each frame and drops it
	 * once finished. While it is non-null, isAnimating shortens the forced repaint interval to 30
	 * ms.
	 */
	private Interpolator flingAnimation;
	/**
	 * paintMap holds back tile painting until the clock passes this time.
	 */
	private long nextAutoHintTime = 0;
	private LocationSource locationSource;
	private final GoogleNav app;
	private final RequestWorker model;

	private final QueryPanel queryPanel;
	private final LocationPanel locationPanel;
	private final RouteWizard routePanel;
	private final PlaceScreen optionsPanel;
	/**
	 * Overview panel for the current route, built when a route arrives. It is drawn for turn 0 and
	 * scrolled by up and down there.
	 */
	private WidgetScreen routeTurnView = null;
	/**
	 * Route path points as absolute pixels at waypointZoom, thinned by computeWaypoints. A null
	 * zoom forces a rebuild on the next paint.
	 */
	private int[] waypointX;
	private int[] waypointY;
	private ZoomLevel waypointZoom;
	/**
	 * Screen-pixel offset added whenever a point is centred. setSelectedIndex resets it to zero.
	 */
	private int panX = 0;
	private int panY = 0;
	/**
	 * Half-screen ARGB snapshot of the map taken when a zoom gesture starts. zoomImage is rebuilt
	 * from it for each new pendingZoom while zooming out.
	 */
	private int[] zoomedPixels;
	private Image zoomImage;
	/**
	 * Next 500 ms animation tick checked by updateFrame.
	 */
	private long nextTickTime = 0;
	/**
	 * Pushed 1 s ahead by each zoom or move key. updateFrame commits a pending zoom once this
	 * passes, so presses within a second add up to a single zoom.
	 */
	private long overlayHideTime = 0;

	/**
	 * The request whose results are drawn. A successful result of either kind clears the other:
	 * search results call clearRoute, and routes null searchResult.
	 */
	public ResultList searchResult;
	public Route routeResult;

	/**
	 * Entry j stands for keypad digit '2' + j; for example, "pqrs" at index 5 gives '7'.
	 */
	private final static String[] KEYPAD_LETTERS = new String[] {
		"abc",
		"def",
		"ghi",
		"jkl",
		"mno",
		"pqrs",
		"tuv",
		"wxyz"
	};

	/**
	 * When aboutState is on top and the clock passes this, updateFrame pops it. It starts 3.5 s
	 * after construction, and any key moves it to Long.MAX_VALUE.
	 */
	private long idleTimeout = 0;
	/**
	 * Commands currently added to the canvas in native-command mode. commandAction matches them by
	 * identity and turns them into soft-key presses.
	 */
	private Command softKeyLeft = null;
	private Command softKeyRight = null;

	/**
	 * Upgrade details from the last reply, stored through setUpgradeInfo. upgradeUrl is the target
	 * of upgradeCommand.
	 */
	private static String latestVersion = null;
	private static String upgradeInfo = null;
	private static String upgradeUrl = null;
	private final Command exitCommand;
	private final Command upgradeCommand;
	private final Command continueCommand;

	/**
	 * Stamped at the start and end of paintFrame. updateFrame forces a repaint once it is older
	 * than 30 ms while animating, or 5 s otherwise.
	 */
	private long lastPaintEnd;

	// if the app should exit before destruction
	private boolean finished = false;

	/**
	 * Sizes the map, builds the menu and every state and panel, then registers with the worker and
	 * queues this canvas as a request. Finally it shows aboutState until idleTimeout.
	 */
	public NavigationCanvas(
		GoogleNav app,
		MapCache mapView,
		LocationSource locationSource,
		RequestWorker model) {

		this.model = model;
		this.app = app;
		this.mapView = mapView;
		this.locationSource = locationSource;

		// Full-screen mode is chosen before getWidth and getHeight are read, so the sizes fit the
		// mode in use.
		if (!Keys.useNativeCommands) {
			setFullScreenMode(true);
		}
		Display display = Display.getDisplay(app);

		this.screenWidth = getWidth();
		this.screenHeight = getHeight();
		this.renderer = new AppContext(display, screenWidth, screenHeight);
		mapView.setViewSize(this.screenWidth, this.screenHeight);

		PreferenceStore.addListener(this);

		Vector menuEntries = new Vector();
		for (int i = 0; i < MENU_KEYS.length; i++) {
			LabelWidget item = AppContext
				.createLabel("\01" + String.valueOf(i + 1) +
					" " + MENU_KEYS[i], 1);
			item.setStyle(2);
			// Identity comparison works because the loop reads the same String objects the
			// constants hold. The item is kept so updateMapTypeItem can swap its text between
			// SAT_KEY and MAP_KEY.
			if (MENU_KEYS[i] == SAT_KEY) {
				mapTypeItem = item;
			}
			menuEntries.addElement(item);
		}

		// The menu height leaves room for the soft-key bar drawn under it.
		menu = new MenuScreen(
			Strings.translate("MENU"),
			menuEntries,
			screenWidth,
			screenHeight - renderer.softkeyHeight(),
			this
		);
		// Must follow both the menu's creation and the capture of mapTypeItem in the loop above.
		updateMapTypeItem();

		menu.secondaryKey = Keys.rightSoftKey;
		defaultState = Commands.forMenu(menu);
		stateStack = new StateStack(defaultState);
		directionsState = Commands.forMenu(menu);

		hintState = Commands.forMenu(menu);
		selectedState = Commands.forMenu(menu);

		// The location memory is shared by locationPanel and routePanel, so places entered in one
		// appear in the other.
		MruHistory queryMemory = new MruHistory("queryMemory", 20);
		MruHistory locationMemory = new MruHistory("locationMemory", 20);

		// Views
		queryPanel = new QueryPanel(renderer, queryMemory,
			mapView, display, this);
		locationPanel = new LocationPanel(renderer, locationMemory,
			mapView, locationSource, display, this);
		searchState = Commands.forProvider(queryPanel);
		placesState = Commands.forProvider(locationPanel);
		routePanel = new RouteWizard(renderer, locationMemory,
			mapView, locationSource, display, this);
		routeState = Commands.forProvider(routePanel);
		optionsPanel = new PlaceScreen(renderer);
		placeState = Commands.forProvider(optionsPanel);
		emptyState = Commands.createDefault();
		helpState = Commands.forProvider(new FileRequest.HelpScreen(
			this, locationSource.hasFix(), model, this.renderer));
		aboutState = Commands.forProvider(new AboutScreen(renderer,
			app.getPlatformId(), model, mapView));

		exitCommand = new Command(Strings.translate("EXIT"), Command.EXIT, 1);
		upgradeCommand = new Command(Strings.translate("UPGRADE"), Command.OK, 1);
		continueCommand = new Command(Strings.translate("CONTINUE"), Command.OK, 1);

		// Results and callbacks from the worker come back through this listener. The canvas then
		// queues itself, so write sends the version check and read handles the reply.
		model.listener = this;
		model.addRequest(this);
		// The about screen sits on top of defaultState until idleTimeout or a select in helpState.
		stateStack.push(aboutState);

		// With platform soft keys, commands arrive via commandAction and are turned into
		// left and right soft key presses.
		if (Keys.useNativeCommands) {
			setCommandListener(this);
		}

		// Gives the about screen 3500 ms before updateFrame pops it, unless a key comes first.
		idleTimeout = System.currentTimeMillis() + 3500;
	}

	private Commands currentState() {
		return stateStack.current();
	}

	/**
	 * Shows message as an error hint for 3 s.
	 */
	private void showHint(String message) {
		setHint(message, true);
	}

	/**
	 * Reacts to a finished search or route by identity, so a result that is no longer current
	 * changes nothing. An empty search or route gives a cause-specific hint and is discarded. A
	 * search with one entry is selected and panned to at once. A route selects turn 0 and shows
	 * directionsState.
	 */
	public final void onResultUpdated(Request result) {
		synchronized (stateLock) {

			if (result == searchResult) {
				routeTurnIndex = -1;

				if (searchResult.size() == 0) {
					if (searchResult.isNoLocation()) {
						showHint(Strings.translate("NO_LOC") +
							searchResult.name);
					} else if (searchResult.isNoResults()) {
						showHint(Strings.translate("NO_RESULT") +
							searchResult.name);
					} else {
						showHint(Strings.translate("ERROR_SRCH"));
					}
					searchResult = null;
				} else {
					clearRoute();

					// The stack is rebuilt as hintState. setSelectedIndex then pushes
					// selectedState on top whenever an entry becomes selected.
					stateStack.clear();
					stateStack.push(hintState);
					if (searchResult.size() == 1) {
						// If theres only one, just select it
						clearStateHint(selectedState);
						clearStateHint(hintState);
						setSelectedIndex(0);
						selectFirstResult();
					} else {
						setSelectedIndex(-1);
						// Count as a digit character. With 4 results it is '4', and every '9' in
						// the translated hint becomes '4'.
						char c = (char) ('0' + searchResult.size());
						stateHints.put(
							selectedState,
							Strings.translate("SEARCH_SELECTED_HINT")
								.replace('9', c));
						stateHints.put(
							placeState,
							Strings.translate("SEARCH_SELECTED_HINT")
								.replace('9', c));
						stateHints.put(
							hintState,
							Strings.translate("SEARCH_HINT").replace('9', c));
					}
					// panTo adds the pan offset, which setSelectedIndex has just reset to zero.
					// fitZoom then sizes the view to the result span.
					panTo(searchResult.center);
					mapView.fitZoom(searchResult.latitudeSpan, searchResult.longitudeSpan);

					// Selects whichever pin lies under the new centre, or none if no marker covers
					// it.
					if (searchResult != null) {
						int index = findNearestSearchResult(searchResult.center);
						setSelectedIndex(index);
					}
				}
			} else if (result == routeResult) {
				selectedIndex = -1;

				// An empty route has a hint chosen by cause, and the pop removes the
				// directionsState that openRouteView pushed.
				if (routeResult.getPointCount() == 0) {
					if (routeResult.isStartNotFound()) {
						showHint(Strings.translate("CANT_FIND") +
							routeResult.startName);
					} else if (routeResult.isEndNotFound()) {
						showHint(Strings.translate("CANT_FIND") +
							routeResult.endName);
					} else if (routeResult.isTooLong()) {
						showHint(Strings.translate("RUT_2_LONG"));
					} else {
						showHint(Strings.translate("NO_RUT"));
					}
					clearRoute();
					stateStack.pop();
				} else {
					searchResult = null;
					routeTurnView = renderer.newRouteTurnView(routeResult);
					stateStack.clear();
					stateStack.push(directionsState);
					// Turn 0 shows the route overview and pans straight to the start point.
					selectRouteTurn(0, true);
				}
			}

			// Non-urgent results wait for the paint thread's next pass instead of forcing a
			// repaint.
			if (result.isUrgent()) {
				repaint();
			}
		}
	}

	private void clearRoute() {
		routeResult = null;
		routeTurnView = null;
		waypointX = null;
		waypointY = null;
		waypointZoom = null;
	}

	/**
	 * Maps an error class to a title and message, with any class other than 0 to 3 using the
	 * general failure text. The flag is passed as showAlert's third parameter and is false only
	 * for class 3.
	 */
	public final void showNetworkError(int errorClass) {

		String title;
		String message;
		boolean canContinue = true;

		switch (errorClass) {
			case 0:
				title = Strings.translate("NEED_NET_TITLE");
				message = Strings.translate("NEED_NET_BODY");
				break;
			case 1:
			case 2:
				title = Strings.translate("UP_TITLE");
				message = Strings.translate("UP_BODY");
				break;
			case 3:
				title = Strings.translate("NET_UNAV_TITLE");
				message = Strings.translate("NET_UNAV_BODY");
				canContinue = false;
				break;
			default:
				title = Strings.translate("NET_FAIL_TITLE");
				message = Strings.translate("NET_FAIL_BODY");
				break;
		}

		showAlert(title, message, canContinue, null);
	}

	/**
	 * Does nothing while an alert is already showing, so the first error stays on screen. The
	 * canvas listens only when it adds commands; otherwise the platform's default dismissal
	 * applies.
	 */
	private void showAlert(String title, String message,
		boolean shouldExit, Command[] cmds) {

		if (Display.getDisplay(app).getCurrent() instanceof Alert) {
			return;
		}

		Alert alert = new Alert(title, message, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);

		boolean listen = false;
		if (cmds != null) {
			listen = true;
			for (int i = 0; i < cmds.length; i++) {
				alert.addCommand(cmds[i]);
			}
		}

		if (shouldExit) {
			alert.addCommand(exitCommand);
			listen = true;
		}
		if (listen) {
			alert.setCommandListener(this);
		}

		Display.getDisplay(app).setCurrent(alert);
	}

	/**
	 * Commands from alerts go to handleCommand. Soft-key commands on the canvas become key
	 * presses, so one key path serves both input styles. keyPressed takes stateLock again, which
	 * Java monitors allow.
	 */
	public final void commandAction(Command cmd, Displayable disp) {
		synchronized (stateLock) {
			if (disp != this) {
				handleCommand(cmd);
			} else if (cmd == softKeyLeft) {
				keyPressed(Keys.leftSoftKey);
			} else if (cmd == softKeyRight) {
				keyPressed(Keys.rightSoftKey);
			}
		}
	}

	/**
	 * The upgrade command opens upgradeUrl and then exits. If the platform cannot open it, an
	 * alert with an exit command appears instead.
	 */
	private void handleCommand(Command cmd) {
		if (cmd == exitCommand) {
			app.exit();
		} else if (cmd == upgradeCommand) {
			try {
				app.platformRequest(upgradeUrl);
				app.exit();
			} catch (ConnectionNotFoundException e) {
				showAlert(Strings.translate("NET_ERR"), Strings.translate("UP_FAIL"), true, null);
			}
		} else if (cmd == continueCommand) {
			// Continue dismisses the upgrade alert by bringing this canvas back.
			Display.getDisplay(app).setCurrent(this);
		}
	}

	/** Refresh the map location and markers on the screen. */
	public final void paint(Graphics g) {
		// Out-of-memory errors go to PreferenceStore rather than out to the platform.
		try {
			paintFrame(g);
		} catch (OutOfMemoryError e) {
			PreferenceStore.onOutOfMemory();
		}
	}

	/**
	 * Layers each frame from the map up to the open menu, so later layers cover earlier ones.
	 */
	private void paintFrame(Graphics g) {

		synchronized (stateLock) {
			lastPaintEnd = System.currentTimeMillis();

			try {
				Commands current = currentState();

				// First, draw any map-specific items
				paintMap(g);
				paintStatus(g);

				// The selected turn or pin is hidden while zooming and while the route panel is
				// open.
				if (!currentState().zooming && currentState() != routeState) {
					if (routeResult != null) {
						paintSelectedTurn(g);
					} else if (searchResult != null) {
						paintSelectedResult(g);
					}
				}

				// Then other panel-specific items
				paintHint(g);
				if (current.provider != null) {
					current.provider.paint(g);
				}

				// Then overlay items
				if (Keys.useNativeCommands) {
					Command left = current.getLeftCommand();
					Command right = current.getRightCommand();

					if (left == null && softKeyLeft != null) {
						removeCommand(softKeyLeft);
						softKeyLeft = null;
					} else if (left != null && left != softKeyLeft) {
						if (softKeyLeft != null) {
							removeCommand(softKeyLeft);
						}
						softKeyLeft = left;
						addCommand(softKeyLeft);
					}
					if (right == null && softKeyRight != null) {
						removeCommand(softKeyRight);
						softKeyRight = null;
					} else if (right != null && right != softKeyRight) {
						if (softKeyRight != null) {
							removeCommand(softKeyRight);
						}
						softKeyRight = right;
						addCommand(softKeyRight);
					}
				} else {
					renderer.drawOverlay(g, current);
				}

				if (current.isExpanded()) {
					current.menu.paint(g);
				}
			} catch (Exception e) {
				Logger.logError("UI", e);
			}
			lastPaintEnd = System.currentTimeMillis();
		}
	}

	/**
	 * Holds mapView's monitor while it moves and draws the map. While zooming out past the
	 * snapshot zoom, only the scaled snapshot is drawn on white. Otherwise tiles are drawn, with
	 * the snapshot overlaid while a finished zoom-out is still waiting for its tiles.
	 */
	private void paintMap(Graphics g) {
		if (mapView != null) {
			synchronized (mapView) {

				if (flingAnimation != null) {
					synchronized (flingAnimation) {
						// Interpolate between old and new coordinates for fling
						mapView.setCenter(flingAnimation.getCurrentPoint());

						if (flingAnimation.finished) {
							flingAnimation = null;
						}
					}
				}

				// Zoom-out keys change the map at once, so a map zoom coarser than cachedZoom
				// means the preview must stand in for tiles.
				if (isAtZoomTarget()) {
					paintZoomImage(g, true);
				} else {

					// New tiles are drawn only when no pan animation runs, no request is pending,
					// and nextAutoHintTime has passed.
					boolean paintTiles = flingAnimation == null
					&& !model.hasPending
					&& System.currentTimeMillis() > nextAutoHintTime;
					mapView.repaint();

					mapView.paintWithPanning(g,
						paintTiles,
						locationSource.hasFix(),
						routeResult != null,
						true);

					if (zoomPending) {
						paintZoomImage(g, false);
					}
				}

				// Draw route.
				if (currentState() != routeState && routeResult != null) {
					paintRoutePath(g);
				} else if (searchResult != null) {
					paintSearchPins(g);
				}

				paintCrosshair(g);

				// While zooming in the map keeps its old zoom, so the target area is outlined
				// instead. If ratioTo gives 2 on a 240x320 screen, the box is 120x160 around the
				// centre, shifted by the pan offset.
				if (currentState().zooming
					&& pendingZoom.isFinerThan(cachedZoom)) {
					// Outline of the area the pending finer zoom will show, offset by the pan,
					// in black with a white inner line.
					int ratio = cachedZoom.ratioTo(pendingZoom);
					int zw = screenWidth / ratio;
					int zh = screenHeight / ratio;

					g.setColor(0x000000);
					g.drawRect(
						-panX + screenWidth / 2 - zw / 2,
						-panY + screenHeight / 2 - zh / 2,
						zw,
						zh
					);
					g.setColor(0xffffff);
					g.drawRect(
						-panX + screenWidth / 2 - zw / 2 + 1,
						-panY + screenHeight / 2 - zh / 2 + 1,
						zw - 2,
						zh - 2
					);
				}
			}
		}
	}

	/**
	 * Draws the snapshot shrunk by the ratio between the map zoom and cachedZoom, centred on
	 * cachedCenter. If that ratio is 2 on a 240x320 screen, the preview is 120x160.
	 */
	private void paintZoomImage(Graphics g, boolean paintWhite) {
		if (paintWhite) {
			// Clear the screen behind the thumbnail
			g.setColor(0x00ffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		// Repaint scaled image
		int[] dstPoint = mapView.screenPos(cachedCenter);

		int ratio = mapView.zoom.ratioTo(cachedZoom);
		int zw = screenWidth / ratio;
		int zh = screenHeight / ratio;

		// Convert from midpoint to corner point
		dstPoint[0] -= zw / 2;
		dstPoint[1] -= zh / 2;

		// Once the zoom is committed, the preview is dropped when it is off screen or when tiles
		// exist at its centre and both corners. The real map then takes over.
		if (!currentState().zooming) {
			Coordinate topLeft = cachedCenter.moveByPixels(
				-zw / 2,
				-zh / 2,
				mapView.zoom
			);
			Coordinate bottomRight = cachedCenter.moveByPixels(
				zw / 2,
				zh / 2,
				mapView.zoom
			);
			if (dstPoint[0] > screenWidth
				|| dstPoint[0] + zw < 0
				|| dstPoint[1] > screenHeight
				|| dstPoint[1] + zh < 0
				|| (mapView.hasTile(cachedCenter)
				&& mapView.hasTile(topLeft)
				&& mapView.hasTile(bottomRight))) {

				clearZoomState();
				return;
			}
		}

		// With no image, because no snapshot was taken or memory ran out, a cross of two
		// rectangles marks the preview area.
		if (zoomImage != null) {
			g.drawImage(zoomImage, dstPoint[0], dstPoint[1], Graphics.TOP
				| Graphics.LEFT);
		} else {
			g.setColor(0x00000000);
			// paint two rectangles in a cross pattern to imply render is in
			// progress
			g.drawRect(dstPoint[0], dstPoint[1] + zh / 3, zw, zh / 3);
			g.drawRect(dstPoint[0] + zw / 3, dstPoint[1], zw / 3, zh);
		}

		// Always draw a surrounding rectangle
		g.setColor(0x000000);
		g.drawRect(dstPoint[0], dstPoint[1], zw, zh);
	}

	/**
	 * True while a zoom gesture has already moved the map to a coarser zoom than the snapshot.
	 */
	private boolean isAtZoomTarget() {
		return currentState().zooming && cachedZoom.isFinerThan(mapView.zoom);
	}

	/**
	 * Picks the banner text by whichever request is still unloaded, with search checked first.
	 */
	private void paintStatus(Graphics g) {
		if (model.hasPending) {
			String key;
			if (searchResult != null && !searchResult.loaded) {
				key = "SEARCHING";
			} else if (routeResult != null && !routeResult.loaded) {
				key = "ROUTING";
			} else {
				key = "LOADING";
			}
			paintLoadingBanner(g, Strings.translate(key));
		}
	}

	/**
	 * States in which the map is the main view and the crosshair is drawn.
	 */
	private boolean isOverlayState(Commands state) {
		return (
			state == directionsState ||
			state == hintState ||
			state == selectedState ||
			state == defaultState);
	}

	/** Draw cursor used to select result when panning map. */
	private void paintCrosshair(Graphics g) {
		if (isOverlayState(currentState())) {
			if (crosshairMode == CROSSHAIR_OFF) {
				return;
			}
			// Paint center crosshair
			int x = screenWidth / 2;
			int y = screenHeight / 2;
			// In scroll mode the crosshair follows scrollPoint, so it leads the animated pan
			// instead of staying centred.
			if (crosshairMode == CROSSHAIR_SCROLL) {
				int[] point = mapView.screenPos(scrollPoint);
				x = point[0];
				y = point[1];
			}

			g.setColor(0x000000);
			AppContext.drawCrosshair(g, x, y);
		}
	}

	/**
	 * Chooses text in this order: transient hint, then panel title, then per-state hint. With none
	 * of these, nothing is drawn.
	 */
	private void paintHint(Graphics g) {
		String text = null;
		boolean isError = false;

		Commands current = currentState();
		if (hintText != null) {
			text = hintText;
			isError = hintIsError;
		} else if (current.provider != null
			&& current.provider.getTitle() != null) {
			text = current.provider.getTitle();
			isError = false;
		} else if (stateHints.containsKey(current)) {
			text = (String) stateHints.get(current);
			isError = false;
		}

		if (text != null) {
			renderer.drawHint(g, text, isError);
		}
	}


	/**
	 * Turn 0 draws the overview panel. Other turns draw an icon named for position index + 1 plus
	 * the turn's label, so the last index gets the end icon.
	 */
	private void paintSelectedTurn(Graphics g) {
		if (routeHighlight && routeTurnIndex > -1
			&& routeTurnIndex < routeResult.getPointCount()) {

			Coordinate turn = routeResult.getPoint(routeTurnIndex);
			String label = routeResult.getPointName(routeTurnIndex);
			if (routeTurnIndex == 0) {
				AppContext.drawRouteTurn(g, routeTurnView);
			} else {
				int[] point = mapView.screenPos(turn);
				AppContext.drawNamedIcon(g, point[0], point[1],
					waypointIconName(routeTurnIndex + 1));
				renderer.drawLabel(g, point[0], point[1], label);
			}
		}
	}

	/**
	 * Drawn only when no panel covers the map. Entries of type 0 have no location pin.
	 */
	private void paintSelectedResult(Graphics g) {
		if (selectedIndex > -1
			&& selectedIndex < searchResult.size()
			&& currentState().provider == null) {

			Entry e = getSelectedResult();
			int[] point = mapView.screenPos(e.location);

			// entries of type 0 get no pin
			if (e.type == 0) {
				return;
			}

			AppContext.drawNumberedPin(g, point[0], point[1], selectedIndex);
			renderer.drawSearchLabel(g, point[0], point[1], e, selectedIndex);
		}
	}

	/**
	 * Draws the thinned route path, clipped to the screen, then the waypoint icons.
	 */
	private void paintRoutePath(Graphics g) {
		if (routeResult == null
			|| !routeResult.loaded
			|| currentState().provider != null) {
			return;
		}

		Coordinate[] path = routeResult.points;

		if (path.length <= 0) {
			return;
		}

		ZoomLevel zoom = mapView.zoom;

		if (waypointZoom != zoom) {
			computeWaypoints();
		}

        Coordinate center = mapView.center;
		// Pixel offset of the screen's top-left corner
        int midx = center.pixelX(zoom) - screenWidth / 2;
        int midy = center.pixelY(zoom) - screenHeight / 2;

        int[] p1 = new int[2];
        int[] p2 = new int[] {
			waypointX[0] - midx,
			waypointY[0] - midy};
		// p2 holds the segment start and p1 the new end point, each with its outcode.
		int p1Code = computeOutcode(p2[0], p2[1]);
        int p2Code;

		int[] clip = new int[4];
        for (int i = 1; i < waypointX.length; i++) {
            p1[0] = waypointX[i] - midx;
            p1[1] = waypointY[i] - midy;
			p2Code = computeOutcode(p1[0], p1[1]);

			// A segment is skipped only when both ends lie beyond the same edge. Two points left
			// of the screen give 8 & 8 = 8. On a skip the clip state is zeroed and the current
			// point becomes the next segment's start.
			if ((p1Code & p2Code) == 0) {
				AppContext.drawSegment(g, p1, p2, clip, false, zoom);
			} else {
				clip[0] = clip[1] = clip[2] = clip[3] = 0;
				p2[0] = p1[0];
				p2[1] = p1[1];
			}
			p1Code = p2Code;
        }

		// Waypoint icons go on top of the route line.
		paintWaypoints(g);
	}

	/**
	 * Cohen-Sutherland line clipping algorithm
	 */
	private int computeOutcode(int x, int y) {
		// Bits: 8 left, 4 right, 2 above, 1 below. Coordinates equal to the width or height count
		// as inside. On 240x320, (-5, 400) gives 8 | 1 = 9.
		return (x < 0 ? 8 : (x > screenWidth ? 4 : 0))
			| (y < 0 ? 2 : (y > screenHeight ? 1 : 0));
	}

	/**
	 * Needs at least one route point, which paintRoutePath checks. For points (0,0), (1,1), (5,0)
	 * the middle one is dropped because it moves at most 2 pixels on each axis, while (5,0) is
	 * kept. The arrays are sized for every point and then trimmed to the kept count.
	 */
	private void computeWaypoints() {
		// Keep only points more than 2 pixels apart, plus the last one.
		Coordinate[] map = routeResult.points;

		int[] x = new int[map.length];
		int[] y = new int[map.length];

		waypointZoom = mapView.zoom;

		int gpcX = map[0].pixelX(waypointZoom);
		int gpcY = map[0].pixelY(waypointZoom);

		x[0] = gpcX;
		y[0] = gpcY;

		int points = 1;

		int dx, dy;
		for (int i = 1; i < map.length; i++) {
			gpcX = map[i].pixelX(waypointZoom);
			gpcY = map[i].pixelY(waypointZoom);

			dx = Math.abs(gpcX - x[points - 1]);
			dy = Math.abs(gpcY - y[points - 1]);

			if (dx > 2 || dy > 2 || i == map.length - 1) {
				x[points] = gpcX;
				y[points] = gpcY;
				points++;
			}
		}

		waypointX = new int[points];
		waypointY = new int[points];

		System.arraycopy(x, 0, waypointX, 0, points);
		System.arraycopy(y, 0, waypointY, 0, points);
	}

	/**
	 * Uses the route's turn points rather than its path points. Positions are 1-based, so the loop
	 * from getPointCount down to 1 matches waypointIconName.
	 */
	private void paintWaypoints(Graphics g) {
		if (routeResult != null) {
			int[] point = new int[2];
			Coordinate waypoint;

			// Paint end points in reverse order so the the start point has
			// priority.
			for (int i = routeResult.getPointCount(); i > 0; i--) {

				waypoint = routeResult.getPoint(i - 1);
				mapView.toScreen(waypoint, point);

				AppContext.drawNamedIcon(g, point[0], point[1],
					waypointIconName(i));
			}
		}
	}

	/**
	 * Position 1 or less gets the start icon, the last position the end icon, and any other a turn
	 * icon. A one-point route shows only the start icon.
	 */
	private String waypointIconName(int i) {
		String name;
		if (i <= 1) {
			name = "\01s";
		} else if (i == routeResult.getPointCount()) {
			name = "\01e";
		} else {
			name = "\01t";
		}
		return name;
	}

	/**
	 * Draws plain pins for every located entry first, then numbered pins in the order getOrder
	 * gives.
	 */
	private void paintSearchPins(Graphics g) {
		if (searchResult != null && searchResult.loaded) {
			int[] point = new int[2];
			for (int i = 0; i < searchResult.size(); i++) {
				Entry result = searchResult.getItem(i);

				if (result.type == 0) {
					continue;
				}

				mapView.toScreen(result.location, point);
				AppContext.drawPin(g, point[0], point[1]);
			}

			// Draw numbered pins second so they overlap the plain pins
			for (int i = 0; i < searchResult.size(); i++) {
				// getOrder maps draw order to an entry index, and the numbered pin shows that
				// entry's index.
				int entryIndex = searchResult.getOrder(i);

				Entry result = searchResult.getItem(entryIndex);
				if (result.type == 0) {
					continue;
				}

				mapView.toScreen(result.location, point);
				AppContext.drawNumberedPin(g, point[0], point[1], entryIndex);
			}
		}
	}

	/**
	 * The width is measured with all three dots so the banner keeps its size as the dots animate.
	 */
	private void paintLoadingBanner(Graphics g, String text) {
		String[] dots = {"", ".", "..", "..."};

		String xs = dots[animationTick % dots.length];

		Font font = Fonts.boldSmallFontAlt;
		int h = font.getHeight() + 2;
		int w = font.stringWidth(text + dots[dots.length - 1]) + 2;
		int x = screenWidth - w;

		g.setColor(0x008aa6ff);
		// The fill and border run past the right edge, and the border starts at y -1, so only the
		// left and bottom borders show.
		g.fillRect(x, 0, screenWidth + 5, h);

		g.setColor(0x00000000);
		g.drawRect(x, -1, screenWidth + 5, h + 1);
		g.setFont(font);
		g.drawString(text + xs, x + 2, 2, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The paint thread waits on this monitor, and wakeRenderThread notifies it to start a frame
	 * early or end the loop.
	 */
	private final Object paintLock = new Object();

	/**
	 * Guards the fields shared by the event thread and the paint thread. It is taken by paint,
	 * key, command, result, read, resize and frame handling.
	 */
	private final Object stateLock = new Object();

	/**
	 * Repeats act as presses, which lets handleMoveKey speed up held keys.
	 */
	public final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	public final void keyPressed(int key) {
		try {
			handleKey(key);
		} catch (OutOfMemoryError e) {
			PreferenceStore.onOutOfMemory();
		}
	}

	/**
	 * Routes a key in priority order: an open menu, then the digit of the selected result, then
	 * action-key states, then digits in the place view, then the top panel. Panel return codes
	 * mean 1 finish the panel, 2 go back, and 5 treat the key as an action key.
	 */
	private void handleKey(int key) {

		synchronized (stateLock) {
			int action = Keys.getGameAction(this, key);

			// Any key stops the about screen from closing on its own.
			idleTimeout = Long.MAX_VALUE;

			try {
				Commands current = currentState();

				// Marks the current hint so it is cleared once its 3 s are up.
				updateHintTimer(true);
				if (current.isExpanded()) {
					// The left soft key resets the menu and closes it; other keys go to the menu.
					if (key == Keys.leftSoftKey) {
						current.menu.reset();
						current.expanded = false;
					} else {
						current.menu.handleKey(key, action);
					}
				} else if ((key - Canvas.KEY_NUM1 == selectedIndex &&
					getSelectedResult() != null &&
					getSelectedResult().type != 0)) {
					// The digit of the selected entry is KEY_NUM1 + selectedIndex, so key 3
					// matches index 2. It opens the place details from selectedState and closes
					// them from placeState.
					if (current == selectedState) {
						optionsPanel.setPlace(getSelectedResult());
						stateStack.push(placeState);
					} else if (current == placeState) {
						stateStack.pop();
					}
				} else if (current.actionKeys) {
					handleActionKey(key);
				} else if (current == placeState && handleDigitKey(key)) {
					// Show the newly selected result in the options.
					optionsPanel.setPlace(getSelectedResult());
				} else if (current.provider != null) {
					Screen response = current.provider;
					switch (response.handleKey(key, action)) {
						case 1:
							handleSelect();
							break;
						case 2:
							stateStack.pop();
							break;
						case 5:
							handleActionKey(key);
							break;
					}
				}

			} catch (Exception e) {
				Logger.logError("UI", e);
			}
			// Recorded after handling so the next handleMoveKey compares against this key.
			lastKey = key;

			repaint();
		}
	}

	/**
	 * Zoom keys are tried first; handleDirectionKey gets any key they do not use.
	 */
	private void handleActionKey(int key) {
		if (!handleZoomKey(key)) {
			handleDirectionKey(key);
		}
	}

	/**
	 * Completes the panel on top of the stack: queues its search or route, swaps help for about,
	 * or runs the chosen place action.
	 */
	private void handleSelect() {
		Commands current = currentState();

		if (current == routeState) {
			openRouteView();
		} else if (current == placesState) {
			openLocationView();
		} else if (current == searchState) {
			openSearchView();
		} else if (current == helpState) {
			stateStack.pop();
			stateStack.push(aboutState);
			idleTimeout = Long.MAX_VALUE;
		} else if (current == placeState) {
			// The choice is read before popping, since the pop leaves the place state.
			int selection = optionsPanel.pendingAction;
			stateStack.pop();
			// Action 1 dials the place. Actions 2 and 3 open the route panel with the place,
			// differing only in the flag given to onResult.
			switch (selection) {
				case 1:
					callPhone();
					break;
				case 2:
					stateStack.push(routeState);
					routePanel.onResult(true, getSelectedResult());
					break;
				case 3:
					stateStack.push(routeState);
					routePanel.onResult(false, getSelectedResult());
					break;
			}
		}
	}

	/**
	 * Accepts the select key, or any key mapped to FIRE that is not a soft key.
	 */
	private boolean isNavigationKey(int key) {
		return key == Keys.selectKey || (Keys.getGameAction(this, key)
			== Canvas.FIRE && key != Keys.rightSoftKey
			&& key != Keys.leftSoftKey);
	}

	private boolean handleZoomKey(int key) {
		// Fire zooms in and the left soft key zooms out. Any other key is left for the caller.
		if (!isNavigationKey(key) && key != Keys.leftSoftKey) {
			return false;
		}
		// Steps from pendingZoom, so repeated presses add up. Two quick fire presses at zoom Z
		// leave pendingZoom at Z.zoomIn().zoomIn() while the map is unchanged until updateFrame
		// commits it.
		ZoomLevel zoom = pendingZoom == null ? mapView.zoom : pendingZoom;
		ZoomLevel newZoom = key == Keys.leftSoftKey
			? zoom.zoomOut()
			: zoom.zoomIn();
		overlayHideTime = System.currentTimeMillis() + 1000;

		// The first key of a gesture takes the snapshot and pushes emptyState.
		if (!currentState().zooming) {
			captureZoomSnapshot();
		}

		// A null level means there is nothing further in that direction, so only a hint is shown.
		if (newZoom == null) {
			showTimedHint("NO_MORE_ZM", false);
		} else {
			pendingZoom = newZoom;

			// Zooming out is applied to the map at once. Zooming in is held in pendingZoom and
			// committed by applyPendingZoom.
			if (!pendingZoom.isFinerThan(cachedZoom)) {
				mapView.setZoom(newZoom);
			}

			updateZoomImage();
		}
		return true;
	}

	/**
	 * Builds a preview image only when zooming out from the snapshot; zooming in leaves it null,
	 * and paintMap draws an outline instead. Beyond one level out, the half-size pixels are
	 * blurred down further. The image size is the screen divided by the ratio from pendingZoom to
	 * cachedZoom.
	 */
	private void updateZoomImage() {
		try {
			if (cachedZoom.isFinerThan(pendingZoom) && zoomedPixels != null) {
				int[] oversized;

				// If we are zooming out past the next level, scale the
				// placeholder down further
				ZoomLevel oversizeZoom = cachedZoom.zoomOut();
				if (oversizeZoom.isFinerThan(pendingZoom)) {
					int oversizeW = screenWidth / oversizeZoom.ratioTo(cachedZoom);
					int oversizeH = screenHeight / oversizeZoom.ratioTo(cachedZoom);
					int zoomRatio = pendingZoom.ratioTo(oversizeZoom);

					oversized = AppContext.blur(
						zoomedPixels,
						oversizeW,
						oversizeH,
						zoomRatio
					);
				} else {
					oversized = zoomedPixels;
				}

				int zw = screenWidth / pendingZoom.ratioTo(cachedZoom);
				int zh = screenHeight / pendingZoom.ratioTo(cachedZoom);

				if (oversized != null) {
					zoomImage = Image.createRGBImage(oversized, zw, zh, false);
				} else {
					zoomImage = null;
				}
			} else {
				zoomImage = null;
			}
		} catch (OutOfMemoryError e) {
			// Ok to ignore, will use drawrect to display progress
			zoomImage = null;
			zoomedPixels = null;
			System.gc();
		}
	}

	/**
	 * Renders the map into a half-screen buffer by drawing four half-screen quadrants and keeping
	 * every second pixel. On 240x320, w is 120 and h 160, and each quadrant fills a 60x80 block.
	 * No snapshot is taken at the coarsest zoom, where no zoom-out preview is needed.
	 */
	private void captureZoomSnapshot() {
		clearZoomState();
		cachedZoom = pendingZoom = mapView.zoom;
		cachedCenter = mapView.center;
		// selectedState is removed before emptyState goes on. Once emptyState is popped,
		// setSelectedIndex in applyPendingZoom can restore it.
		if (currentState() == selectedState) {
			stateStack.pop();
		}
		// Pushing emptyState marks the view as zooming until applyPendingZoom pops it.
		stateStack.push(emptyState);

		if (cachedZoom.zoomOut() != null) {
			try {
				int w = screenWidth / 2;
				int h = screenHeight / 2;

				Image image = Image.createImage(w, h);

				int[] argb = new int[w * h];
				int[] extract = new int[w * h];

				drawQuadrant(image, argb, extract, 0, 0);
				drawQuadrant(image, argb, extract, w, 0);
				drawQuadrant(image, argb, extract, 0, h);
				drawQuadrant(image, argb, extract, w, h);

				// Shrink further when the next zoom level is far coarser
				int zoomRatio = cachedZoom.zoomOut().ratioTo(cachedZoom);
				if (zoomRatio > 2) {
					zoomedPixels = AppContext.blur(extract, w, h, zoomRatio / 2);
				} else {
					zoomedPixels = extract;
				}
			} catch (OutOfMemoryError oome) {
				// Without pixels, the placeholder falls back to the outline-only cross drawn by
				// paintZoomImage.
				zoomedPixels = null;
			}
		}

	}

	/**
	 * Paints the map shifted so the quadrant at (left, top) fills the image, then copies its
	 * pixels into argb. argb and extract are shared across the four calls.
	 */
	private void drawQuadrant(Image image, int[] argb, int[] extract,
		int left, int top) {

		int w = screenWidth / 2;
		int h = screenHeight / 2;
		Graphics g = image.getGraphics();
		g.setColor(0xffffff);
		g.fillRect(0, 0, w, h);

		g.translate(-left, -top);
		mapView.paintWithPanning(g, false, false, false, false);
		g.translate(left, top);
		image.getRGB(argb, 0, w, 0, 0, w, h);

		// Downsample this quadrant into its corner of the half-size image.
		for (int y = 0; y < h / 2; y++) {
			// The target block starts top/2 rows down and left/2 columns across the half-size
			// buffer. The quadrant at (w, h) lands in the bottom-right block.
			int dstTop = w * ((top / 2) + y) + (left / 2);
			int srcTop = y * 2 * w;
			for (int x = 0; x < w / 2; x++) {
				extract[dstTop + x] = argb[srcTop + x * 2];
			}
		}
	}

	/**
	 * Pops emptyState and takes the pan offset out at the old zoom. panTo then puts it back at the
	 * new zoom, so the offset stays the same in screen pixels.
	 */
	private void applyPendingZoom() {
		stateStack.pop();
		mapView.setCenterZoom(mapView.center
			.moveByPixels(-panX, -panY, mapView.zoom), pendingZoom);

		panTo(mapView.center);

		// After a zoom-out, the preview stays up through zoomPending until paintZoomImage finds
		// the tiles loaded. After a zoom-in, it is cleared at once.
		if (cachedZoom.isFinerThan(pendingZoom)) {
			zoomPending = true;
		} else {
			clearZoomState();
		}
		// Resets the pan offset and puts selectedState back over hintState if an entry is still
		// selected.
		setSelectedIndex(selectedIndex);
	}

	private void clearZoomState() {
		zoomPending = false;
		cachedZoom = null;
		cachedCenter = null;
		zoomedPixels = null;
		zoomImage = null;
		pendingZoom = null;
	}

	/**
	 * Turns the entry's url text into keypad digits and dials them. A true return from
	 * platformRequest means the app must exit for the call to go ahead.
	 */
	private void callPhone() {
		Entry selected = getSelectedResult();
		String number = encodePhoneKeypad(selected.url);
		try {
			if (app.platformRequest("tel:" + number)) {
				app.exit();
			}
		} catch (Exception ex) {
			setHint(ex.getMessage(), true);
		}
	}

	/**
	 * Keys 1 to 9 select entries 0 to 8 and pan to them. A digit past the list leaves the earlier
	 * selection in place.
	 */
	private boolean handleDigitKey(int key) {
		if (key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM9 &&
			searchResult != null && searchResult.size() > 0) {

			setSelectedIndex(key - Canvas.KEY_NUM1);
			selectFirstResult();
			return true;
		}
		return false;
	}

	/**
	 * The right or menu key opens the menu, and digits pick results. On a route, keys 1 and 3 step
	 * through turns and up or down scroll the overview. Any other key pans the map.
	 */
	private void handleDirectionKey(int key) {
		Commands current = currentState();
		if (key == Keys.rightSoftKey || key == Keys.menuKey) {
			// The right or menu soft key opens the menu rather than moving the map.
			if (current.menu != null) {
				current.expanded = true;
			}
			return;
		}

		if (handleDigitKey(key)) {
			return;
		}

		if (routeResult != null && routeResult.getPointCount() > 0) {
			if (key == KEYPAD_RIGHT || key == KEYPAD_LEFT) {
				// With no turn highlighted, the current index is reselected rather than stepped.
				// On a 6-point route at turn 4, key 3 gives 5, and pressing it again stays at 5.
				int next = routeTurnIndex;
				if (routeHighlight) {
					next = key == KEYPAD_RIGHT
						? Math.min(
							next + 1,
							routeResult.getPointCount() - 1)
						: Math.max(next - 1, 0);
				}

				selectRouteTurn(next, true);
				return;
			} else if (routeTurnIndex == 0 && routeTurnView != null &&
				routeTurnView.isScrollable() &&
					(Keys.getGameAction(this, key) == Canvas.UP
					|| Keys.getGameAction(this, key) == Canvas.DOWN)) {

				// Up and down scroll the overview panel while turn 0 is shown, rather than
				// panning.
				routeTurnView.keyPressed(key);
				return;
			}

		}

		if (handleMoveKey(key)) {
			return;
		}
	}

	/**
	 * Takes the route request, clears cached waypoints and the turn selection, queues the request,
	 * and swaps the route panel for directionsState. onResultUpdated pops that state again if the
	 * route comes back empty.
	 */
	private void openRouteView() {
		routeResult = routePanel.getRequest();
		waypointZoom = null;
		waypointX = null;
		waypointY = null;
		routeTurnIndex = -1;
		routeHighlight = false;
		model.addRequest(routeResult);
		clearStateHint(directionsState);

		stateStack.pop();
		stateStack.push(directionsState);
	}

	/**
	 * Clears the whole stack; onResultUpdated pushes hintState once results arrive.
	 */
	private void openSearchView() {
		searchResult = queryPanel.getResult();
		setSelectedIndex(-1);
		model.addRequest(searchResult);
		stateStack.clear();
	}

	/**
	 * Pops only the places panel, leaving the states beneath it.
	 */
	private void openLocationView() {
		searchResult = locationPanel.getResult();
		setSelectedIndex(-1);
		model.addRequest(searchResult);
		stateStack.pop();
	}

	/**
	 * Dispatches on label text with its three-character prefix removed, so labels must keep that
	 * layout.
	 */
	public final void onMenuItemSelected(MenuScreen menu, int index) {
		if (menu != this.menu) {
			return;
		}
		if (index < 0 || index >= menu.size()) {
			return;
		}

		Commands current = currentState();
		current.expanded = false;
		String command = menu.getItemLabel(index).substring(3);

		if (command.equals(ZOOM_KEY)) {
			stateStack.push(helpState);
			((FileRequest.HelpScreen)helpState.provider).showPage(
				ZOOM_KEY, true);
		} else if (command.equals(SEARCH_KEY)) {
			stateStack.push(searchState);
		} else if (command.equals(ROUTE_KEY)) {
			stateStack.push(routeState);
		} else if (command.equals(GOTO_KEY)) {
			stateStack.push(placesState);
		} else if (command.equals(MAP_KEY) || command.equals(SAT_KEY)) {
			// Switching to satellite needs JPEG support, while switching back to the map does not.
			if (command.equals(MAP_KEY) || Keys.supportsJpeg()) {
				mapView.toggleSatellite();
				updateMapTypeItem();
			} else {
				showTimedHint("NO_SAT", true);
			}
		} else if (command.equals(CLEAR_MAP_KEY)) {
			searchResult = null;
			selectedIndex = -1;
			clearRoute();
			stateStack.clear();
		} else if (command.equals(HELP_KEY)) {
			stateStack.push(helpState);
		} else if (command.equals(EXIT_KEY)) {
			app.exit();
		}
	}

	/**
	 * Keeps the label prefix and offers the mode not shown: MAP_KEY while satellite is on,
	 * otherwise SAT_KEY.
	 */
	private void updateMapTypeItem() {
		menu.setItemLabel(mapTypeItem,
			mapTypeItem.text.substring(0, 3) + (mapView.satellite
				? MAP_KEY
				: SAT_KEY));
	}

	private LabelWidget mapTypeItem = null;

	public final void requestExit() {
		app.requestExit();
	}

	/**
	 * Keeps digits, maps letters to their keypad digit, and drops any other character.
	 * "1-800-FLOWERS" becomes "18003569377".
	 */
	private static String encodePhoneKeypad(String phoneNumber) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < phoneNumber.length(); i++) {
			char c = phoneNumber.charAt(i);
			if (!Character.isDigit(c)) {
				c = Character.toLowerCase(c);
				for (int j = 0; j < KEYPAD_LETTERS.length; j++) {
					if (KEYPAD_LETTERS[j].indexOf(c) != -1) {
						sb.append((char) ('2' + j));
						break;
					}
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Pans 10 px per press, 20 px if the same key repeats within 500 ms, and 30 px within 200 ms.
	 * Only the four direction actions are handled.
	 */
	private boolean handleMoveKey(int key) {

		int action = Keys.getGameAction(this, key);

		if (action != Canvas.UP
			&& action != Canvas.DOWN
			&& action != Canvas.LEFT
			&& action != Canvas.RIGHT) {
			return false;
		}

		overlayHideTime = System.currentTimeMillis() + 1000;

		long timeSinceLastKey = System.currentTimeMillis() - lastKeyTime;
		int panDistance = 0;
		if (timeSinceLastKey < 200 && key == lastKey) {
			panDistance = 30;
		} else if (timeSinceLastKey < 500 && key == lastKey) {
			panDistance = 20;
		} else {
			panDistance = 10;
		}
		lastKeyTime = System.currentTimeMillis();

		// A new run starts at the map centre. In scroll mode each press moves the same scrollPoint
		// further, ahead of the animation.
		if (crosshairMode != CROSSHAIR_SCROLL) {
			scrollPoint = mapView.center;
		}

		// These locals hide the pan offset fields, which are left untouched here.
		int panX = 0;
		int panY = 0;

		// Flat pan in screen coordinates
		switch (action) {
			case Canvas.UP:
				panY = -panDistance;
				break;
			case Canvas.LEFT:
				panX = -panDistance;
				break;
			case Canvas.RIGHT:
				panX = panDistance;
				break;
			case Canvas.DOWN:
				panY = panDistance;
				break;
		}

		scrollPoint = scrollPoint.moveByPixels(panX, panY, mapView.zoom);

		// The turn or pin under the moved scroll point is highlighted, or the highlight is cleared
		// if none lies there.
		if (routeResult != null && routeResult.loaded) {
			selectRouteTurn(
				findNearestRouteTurn(scrollPoint),
				false
			);
		} else if (searchResult != null) {
			setSelectedIndex(findNearestSearchResult(scrollPoint));
		}

		int xDelta = scrollPoint.pixelX(mapView.zoom)
			- mapView.center.pixelX(mapView.zoom);

		// If the key points one way while scrollPoint still lies the other side of the centre, the
		// map jumps there. For example, left pressed during a rightward animation jumps instead of
		// animating.
		if (panX < 0 && xDelta > 0 || panX > 0 && xDelta < 0) {
			cancelAnimation();
			panTo(scrollPoint);
		} else {
			startAnimatedPan(scrollPoint, CROSSHAIR_SCROLL);
		}

		return true;
	}

	/**
	 * Resets the pan offset. The index changes only if it differs and is below the result count,
	 * so -1 is accepted and an index past the end is ignored. A selection pushes selectedState
	 * over hintState, and no selection pops every selectedState.
	 */
	private void setSelectedIndex(int index) {
		setPanOffset(0, 0);

		if (index != selectedIndex &&
			searchResult != null &&
			index < searchResult.size()) {

			selectedIndex = index;
		}
		if (selectedIndex == -1) {
			// Drops every selectedState pushed for a selection once nothing is selected.
			while (currentState() == selectedState) {
				stateStack.pop();
			}

			return;
		} else if (selectedIndex >= 0 && currentState() == hintState) {
			stateStack.push(selectedState);
		}
	}

	/**
	 * Sets the hint for the turn and pans to it: directly for the overview or the same turn,
	 * otherwise animated along the path from the previous turn. i = 1 is checked before the last
	 * index, so a 2-point route shows the first-turn hint for turn 1. An out-of-range i such as -1
	 * keeps routeTurnIndex but clears the highlight.
	 */
	private void selectRouteTurn(int i, boolean panToTurn) {
		if (i == 0) {
			setStateHint(directionsState, "ROUTE_INFO_HINT");
		} else if (i == 1) {
			setStateHint(directionsState, "ROUTE_FIRST_TURN_HINT");
		} else if (i == routeResult.getPointCount() - 1) {
			setStateHint(directionsState, "ROUTE_LAST_TURN_HINT");

		} else if (i == -1) {
			setStateHint(directionsState, "ROUTE_BACK_TO_ROUTE");
		} else  {
			setStateHint(directionsState, "ROUTE_TURN_HINT");
		}

		if (i >= 0 && i < routeResult.getPointCount()) {
			if (panToTurn) {
				if (i == routeTurnIndex || i == 0) {
					startAnimatedPan(routeResult.getPoint(i), CROSSHAIR_ON);
				} else {
					startRouteAnimation(routeTurnIndex, i, routeResult);
				}
			}
			routeTurnIndex = i;
		}

		routeHighlight = (i >= 0);
	}

	/**
	 * Centres the point plus the pan offset and puts the crosshair back at the centre.
	 */
	private void panTo(Coordinate scrollPoint) {
		crosshairMode = CROSSHAIR_ON;
		mapView.setCenter(scrollPoint.moveByPixels(panX, panY,
			mapView.zoom));
	}

	private void setPanOffset(int x, int y) {
		panX = x;
		panY = y;
	}


	/**
	 * Tests whether point lies in the marker's shape above each pin: within half the marker width
	 * either side, at most the marker height above the tip, and with dy ≤ -|dx|. For a 20x30
	 * marker, dx 4 and dy -10 is a hit. The loop runs downward, so the lowest matching index wins.
	 */
	private int findNearestSearchResult(Coordinate point) {
		int index = -1;

		if (searchResult != null) {
			for (int i = searchResult.size() - 1; i >= 0; i--) {
				Coordinate searchPoint = searchResult.getItem(i).location;
				int dx = point.pixelX(mapView.zoom) - searchPoint.pixelX(mapView.zoom);
				int dy = point.pixelY(mapView.zoom) - searchPoint.pixelY(mapView.zoom);

				int maxPx = AppContext.markerWidth() / 2;

				if (Math.abs(dx) <= maxPx) {
					if (dy >= -AppContext.markerHeight()
						&& dy <= -Math.abs(dx)) {
						index = i;
					}
				}
			}
		}
		return index;
	}

	/**
	 * Accepts a turn only when its squared pixel distance is below 50, about 7 pixels. Turn 0 is
	 * skipped, and on a tie the earlier turn is kept.
	 */
	private int findNearestRouteTurn(Coordinate point) {
		int index = -1;
		long dist = 50;
		if (routeResult != null) {
			for (int i = 1; i < routeResult.getPointCount(); i++) {
				Coordinate routePoint = routeResult.getPoint(i);

				long nextDist = point.pixelDistanceSquaredTo(
					routePoint,
					mapView.zoom
				);

				if (nextDist < dist) {
					dist = nextDist;
					index = i;
				}
			}
		}
		return index;
	}

	/**
	 * Starts the paint thread unless one is already running, or exits if finished is set.
	 */
	public final void showNotify() {
		if (finished) {
			app.exit();
			return;
		}
		try {
			if (!paintThreadRunning) {
				paintThreadRunning = true;
				Thread paintThread = new Thread(this);
				paintThread.start();
			}
		} catch (OutOfMemoryError e) {
			PreferenceStore.onOutOfMemory();
		}
	}

	public final void pauseCanvas() {
		hideNotify();
	}

	/**
	 * Ends the paint loop, and the notify wakes the thread so it stops without waiting out its 20
	 * ms.
	 */
	public final void hideNotify() {
		try {
			paintThreadRunning = false;
			wakeRenderThread();
		} catch (OutOfMemoryError e) {
			PreferenceStore.onOutOfMemory();
		}
	}

	private void wakeRenderThread() {
		synchronized (paintLock) {
			paintLock.notifyAll();
		}
	}

	public final void run() {
		while (paintThreadRunning) {
			try {
				// Wait at most 20 ms so animations run smoothly
				synchronized (paintLock) {
					try {
						paintLock.wait(20);
					} catch (InterruptedException e) {
					}
				}

				// The flag is checked again after the wait, so no frame runs after a stop request.
				boolean needsRepaint = paintThreadRunning && updateFrame();
				if (needsRepaint) {
					repaint();
				}
			} catch (OutOfMemoryError e) {
				PreferenceStore.onOutOfMemory();
			} catch (Exception e) {
				Logger.logError("paintThread", e);
			}
		}
	}

	/**
	 * Advances timers and state for one frame and reports whether a repaint is needed. Every 500
	 * ms it ticks the animation, repainting while a fix under 1000 accuracy or a pending request
	 * needs updating.
	 */
	private boolean updateFrame() {
		synchronized (stateLock) {
			long n = System.currentTimeMillis();
			boolean needsRepaint = false;
			Commands current = currentState();

			boolean newAnimationTick = false;
			if (n > nextTickTime) {
				nextTickTime = n + 500;
				animationTick++;

				newAnimationTick = true;

				if (locationSource.hasFix()
					&& locationSource.accuracy < 1000) {

					needsRepaint = true;
				} else if (model.hasPending) {
					needsRepaint = true;
				}
			}

			// Commits the pending zoom 1 s after the last zoom or move key. current is refreshed
			// because applyPendingZoom pops the stack.
			if (current.zooming && n > overlayHideTime) {
				applyPendingZoom();
				needsRepaint = true;
				current = currentState();
			}

			if (current.provider != null) {
				// A panel whose isFullscreen returns true is finished through handleSelect.
				// Otherwise its onFrame decides whether it needs a repaint.
				if (current.provider.isFullscreen()) {
					handleSelect();
					needsRepaint = true;
					current = currentState();
				} else {
					needsRepaint |= current.provider
						.onFrame(newAnimationTick);
				}
			}

			if (current == aboutState && n > idleTimeout) {
				stateStack.pop();
				needsRepaint = true;
			}

			updateHintTimer(false);

			// The forced repaint interval is 30 ms during a pan animation and 5000 ms otherwise.
			long minRepaint = isAnimating() ? 30 : 5000;
			if (lastPaintEnd + minRepaint < n) {
				needsRepaint = true;
			}

			// A drained log line forces a repaint.
			String logLine = Logger.drainLog();
			if (logLine != null) {
				needsRepaint = true;
			}

			return needsRepaint;
		}
	}

	/**
	 * Pans to the selected entry; callers set a valid selection first.
	 */
	private void selectFirstResult() {
		startAnimatedPan(getSelectedResult().location, CROSSHAIR_ON);
	}

	/**
	 * Type code this canvas reports to the worker as a request.
	 */
	public final int getType() {
		return 4;
	}

	/**
	 * False, so onResultUpdated leaves the repaint to the paint thread.
	 */
	public final boolean isUrgent() {
		return false;
	}

	/**
	 * The request body is the platform id followed by the app version, each as UTF.
	 */
	public final void write(DataOutput out) throws IOException {
		out.writeUTF(app.getPlatformId());
		out.writeUTF(GoogleNav.getAppVersion());
	}

	private static Date readDate(DataInput in) throws IOException {
		return new Date(in.readLong());
	}

	/**
	 * Reads a level byte: 0 means up to date. Level 1 is followed by version, url and info
	 * strings; level 2 puts a release date as a long before them. From level 2 on or after that
	 * date, the alert gets an exit command.
	 */
	public final boolean read(DataInput in) throws IOException {
		synchronized (stateLock) {
			Date releaseDate = null;
			int level = in.readUnsignedByte();
			if (level == 2) {
				releaseDate = readDate(in);
			}
			if (level == 0) {
				setUpgradeInfo(GoogleNav.getAppVersion(), null, null);
			} else {

				setUpgradeInfo(in.readUTF(),
					in.readUTF(),
					in.readUTF());

				String severityString = Strings.translate("AVAIL");

				boolean force = false;
				if (level == 2) {
					severityString = Strings.translate("REQD") + releaseDate;
					force = (new Date().getTime() >= releaseDate.getTime());
				}

				Command[] cmds = null;
				// Upgrade and continue commands are offered only when a URL was sent; otherwise
				// the message asks the user to download.
				if (upgradeUrl != null) {
					cmds = new Command[] {
						upgradeCommand,
						continueCommand
					};
				}

				String message = Strings.translate("UPGRADE") + ": " +
					severityString + "\n" +
					Strings.translate("FROM_VERSION") + GoogleNav.getAppVersion() + "\n" +
					Strings.translate("TO_VERSION") + latestVersion + "\n" +
					upgradeInfo;

				if (upgradeUrl == null) {
					message += "\n" +
						Strings.translate("UP_DNLD");
				} else {
					message += "\n" +
						Strings.translate("UP_SELECT") +
						Strings.translate("UPGRADE");
				}

				showAlert("Software Upgrade", message, force, cmds);
			}
		}

		return true;
	}

	private static void setUpgradeInfo(String version, String url, String info) {
		latestVersion = version;
		upgradeInfo = info;
		upgradeUrl = url;
	}

	/**
	 * Resizes the map, renderer and menu together under stateLock, so a paint never sees mixed
	 * sizes.
	 */
	public final void sizeChanged(int newWidth, int newHeight) {
		try {
			synchronized (stateLock) {
				screenWidth = newWidth;
				screenHeight = newHeight;
				mapView.setViewSize(screenWidth, screenHeight);
				AppContext.resize(screenWidth, screenHeight);
				menu.setAreaSize(screenWidth, screenHeight);
			}
		} catch (OutOfMemoryError e) {
			PreferenceStore.onOutOfMemory();
		}
	}

	/**
	 * Jumps straight to the target if animation is off or the target is 30 or more screens away.
	 * Otherwise it loads tiles there and animates over 200 ms plus 10 ms per unit of the distance
	 * root, capped at 700 ms. A root of 30 gives 500 ms, and 50 or more reaches the cap.
	 */
	private void startAnimatedPan(Coordinate pt, int cross) {
		cancelAnimation();

		crosshairMode = cross;

		Coordinate dstPoint =
			pt.moveByPixels(panX, panY, mapView.zoom);

		int[] dstOffset = mapView.screenPosOf(dstPoint);

		if (!GoogleNav.getUseAnimation()
			|| Math.abs(dstOffset[0]) >= 30 * screenWidth
			|| Math.abs(dstOffset[1]) >= 30 * screenHeight) {

			mapView.setCenter(dstPoint);
		} else {
			mapView.requestTilesAround(dstPoint);

			// Duration grows with distance, from 200 to 700 ms
			int animationLength = PreferenceStore.integerSqrt(
				(int) dstPoint.pixelDistanceSquaredTo(mapView.center, mapView.zoom),
				0, 80);

			animationLength = Math.min(
				200 + animationLength * 10,
				700);

			// Only crosshair-scroll pans pass 1 (linear) as the last Interpolator argument; every
			// other pan passes 0.
			int easing = cross == CROSSHAIR_SCROLL ? 1 : 0;
			flingAnimation = new Interpolator(
				mapView.center,
				dstPoint,
				animationLength,
				easing
			);

			wakeRenderThread();
		}
	}

	/**
	 * Animates along the route path between the path indices of two turns. The duration scales
	 * with the turns crossed, so turn 2 to turn 5 takes three times defaultDuration.
	 */
	private void startRouteAnimation(int index1, int index2,
		Route result) {

		if (result == null) {
			return;
		}

		crosshairMode = CROSSHAIR_ON;

		Coordinate dstPoint = result.getPoint(index2);

		mapView.requestTilesAround(dstPoint);
		cancelAnimation();
		flingAnimation = new Interpolator(result.points,
			result.getPathIndex(index1),
			result.getPathIndex(index2),
			Math.abs(index2 - index1) * Interpolator.defaultDuration,
			0);
		wakeRenderThread();
	}

	private void cancelAnimation() {
		flingAnimation = null;
	}

	private boolean isAnimating() {
		return flingAnimation != null;
	}

	/**
	 * Null when there are no results or the selection is out of range.
	 */
	private Entry getSelectedResult() {
		return searchResult != null
			&& selectedIndex >= 0
			&& selectedIndex < searchResult.size()
			? searchResult.getItem(selectedIndex) : null;
	}

	private void setStateHint(Commands state, String key) {
		stateHints.put(state, Strings.translate(key));
	}

	private void clearStateHint(Commands state) {
		stateHints.remove(state);
	}

	private void showTimedHint(String text, boolean isError) {
		setHint(Strings.translate(text), isError);
	}

	/**
	 * Shows text for at least 3000 ms; resetting hintDirty means only a later key press lets
	 * updateHintTimer clear it.
	 */
	private void setHint(String text, boolean isError) {
		hintExpireTime = System.currentTimeMillis() + 3000;
		hintText = text;
		hintIsError = isError;
		hintDirty = false;
	}

	/**
	 * Once a key has marked the hint, it is cleared after its expiry time.
	 */
	private void updateHintTimer(boolean forceRefresh) {
		hintDirty = hintDirty || forceRefresh;

		if (hintDirty && System.currentTimeMillis() > hintExpireTime) {
			hintText = null;
		}
	}

	/**
	 * Callback entry that shows the out-of-memory text as an error hint.
	 */
	public final void invoke() {
		setHint(OOM_TEXT, true);
	}

	/**
	 * Keys 3 and 1 step to the next and previous route turn in handleDirectionKey.
	 */
	private final static int KEYPAD_RIGHT = Canvas.KEY_NUM3;
	private final static int KEYPAD_LEFT = Canvas.KEY_NUM1;
}
