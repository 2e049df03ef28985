package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.JadProperties;
import org.microemu.util.MemoryRecordStoreManager;

import com.google.googlenav.GoogleNav;

import mapserver.MapServer;

/**
 * Test helper: MicroEmulator's default phone without a window, the server stand-in on a free
 * port, and the MIDlet started from the class path with the README's JAD properties, driven by
 * the phone's own key handling.
 */
public final class Phone {
    /**
     * Set up once in init() and shared by every test in the JVM. Each start replaces its
     * properties and, when asked, its record store.
     */
    private static TestCommon common;
    private static MapServer server;
    /**
     * Synchronized because the MIDlet adds to it from its own thread while a test reads it. Each
     * start clears it, so it only holds requests of the current run.
     */
    public static final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());

    static {
        // Runs on the first use of Phone. If it fails, the class cannot be initialized, and every
        // later use of Phone fails too.
        try {
            init();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Phone() {
    }

    /**
     * Lets a test replace the properties the emulator answers for the running MIDlet.
     */
    static final class TestCommon extends Common {
        TestCommon(EmulatorContext c) {
            super(c);
        }

        void setAppProperties(Map<String, String> props) {
            JadProperties p = new JadProperties();
            for (Map.Entry<String, String> e : props.entrySet()) {
                p.getMainAttributes().putValue(e.getKey(), e.getValue());
            }
            // Replaces the whole set, so properties of an earlier start do not carry over.
            jad = p;
        }
    }

    /** The emulator (RMS in memory) and the server; once per JVM. */
    private static void init() throws Exception {
        // Keeps AWT from opening any window, which the display component also avoids.
        System.setProperty("java.awt.headless", "true");
        // the MIDlet runs from the class path, where the emulator does not answer its properties
        System.setProperty("microedition.locale", "en-US");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Names without a leading slash resolve against the package of GoogleNav.
                return GoogleNav.class.getResourceAsStream(name);
            }

            // Only recorded for tests to check. Nothing is opened, and the MIDlet is told it need
            // not exit first.
            public boolean platformRequest(String url) {
                platformRequests.add(url);
                return false;
            }
        };
        common = new TestCommon(context);
        List<String> params = new ArrayList<String>();
        // Record stores are kept in memory, so nothing is written to disk between runs.
        params.add("--rms");
        params.add("memory");
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        // Port 0 lets the system pick a free port. jad() reads the port back, so the server must
        // be running before it is called.
        server = new MapServer(0, new File("stubs"));
        server.start();
    }

    /** The README's JAD, pointed at the server stand-in, with the GPS off unless a test turns it on. */
    public static Map<String, String> jad() throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        // Relative path, so it depends on the working directory the tests run in.
        BufferedReader in = new BufferedReader(new FileReader("googlenav.jad"));
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // Only lines with ": " after at least one character count. "MIDlet-Name: Foo"
                // gives key "MIDlet-Name" and value "Foo". A later duplicate key overwrites an
                // earlier one.
                int colon = line.indexOf(": ");
                if (colon > 0) {
                    p.put(line.substring(0, colon), line.substring(colon + 2));
                }
            }
        } finally {
            in.close();
        }
        // Put after the file is read, so these two win over whatever the file says.
        p.put("ServerAddress", "http://localhost:" + server.getPort() + "/");
        p.put("GpsEnabled", "false");
        return p;
    }

    /** Starts the MIDlet on empty storage and waits for its canvas. */
    public static NavigationCanvas start() throws Exception {
        return start(jad(), true);
    }

    public static NavigationCanvas start(Map<String, String> props, boolean emptyStorage) throws Exception {
        // The previous MIDlet is destroyed first, so two never run at once.
        stop();
        if (emptyStorage) {
            // With emptyStorage false the records of the previous run stay, so a restart can read
            // what was saved.
            common.setRecordStoreManager(new MemoryRecordStoreManager());
        }
        // a new start has nothing in memory: only what is in storage is read
        Field cache = PreferenceStore.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, null);
        platformRequests.clear();
        // Set before the MIDlet is created, so these are the properties it sees from the start.
        common.setAppProperties(props);
        MIDletContext context = new MIDletContext();
        // Creating the MIDlet while this context is set fills the context's MIDlet access that
        // startApp() goes through. The context is cleared in finally so the test thread is not
        // left bound to it.
        MIDletBridge.setThreadMIDletContext(context);
        final NavigationCanvas canvas;
        try {
            // The record store is ready before the MIDlet is created.
            MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
            MIDlet m = new GoogleNav();
            context.getMIDletAccess().startApp();
            common.getLauncher().setCurrentMIDlet(m);
            canvas = (NavigationCanvas) field(m, "mapCanvas");
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
        waitFor("the map shown", new Callable<Boolean>() {
            public Boolean call() {
                // Either the map or an alert may come up first, and both count as started.
                return current() == canvas || current() instanceof Alert;
            }
        });
        return canvas;
    }

    /** Starts the MIDlet on empty storage and closes the About screen with a key. */
    public static NavigationCanvas startOnMap(Map<String, String> props) throws Exception {
        final NavigationCanvas canvas = start(props, true);
        // Closes the About screen; the map is reached once the current state has no provider.
        digit(0);
        waitFor("the map", new Callable<Boolean>() {
            public Boolean call() {
                return canvas.stateStack.current().provider == null;
            }
        });
        return canvas;
    }

    public static NavigationCanvas startOnMap() throws Exception {
        return startOnMap(jad());
    }

    /** Opens the menu with the right soft key and picks an entry by its digit. */
    public static void menu(int entry) throws Exception {
        press(ButtonName.SOFT2);
        digit(entry);
    }

    /** Types into the text field that is shown and accepts it with Done. */
    public static void typeAndAccept(String text) throws Exception {
        // Keys typed before the form is in front would go to the canvas.
        waitForCurrent(Form.class);
        type(text);
        press(ButtonName.SOFT2);
        waitForCurrent(NavigationCanvas.class);
    }

    /** Closes the MIDlet as the emulator does. */
    public static void stop() throws Exception {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        // The emulator's launcher is itself a MIDlet and is left running; only the program's
        // MIDlet is destroyed.
        if (ma != null && !(ma.midlet instanceof Launcher)) {
            ma.destroyApp(true);
        }
    }

    public static GoogleNav midlet() {
        return (GoogleNav) MIDletBridge.getCurrentMIDlet();
    }

    public static Displayable current() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        // Null when no MIDlet is running or it has no display yet.
        return ma == null || ma.getDisplayAccess() == null ? null : ma.getDisplayAccess().getCurrent();
    }

    public static Displayable waitForCurrent(final Class<?> type) throws Exception {
        waitFor(type.getSimpleName() + " shown", new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(current());
            }
        });
        // Read again, so it may already differ from what the condition saw.
        return current();
    }

    /** Polls until the condition holds, for at most ten seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The condition is always checked at least once. A null result counts as false, and an
        // exception thrown by it ends the wait.
        long end = System.currentTimeMillis() + 10000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key of the phone, and waits until the MIDlet has handled it. */
    public static void press(ButtonName name) throws Exception {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton b = J2SEDeviceButtonsHelper.getButton(name);
        // '\0' gives a key with no typed character.
        im.buttonPressed(b, '\0');
        im.buttonReleased(b, '\0');
        // sync() only covers what is queued when it is called; the pause gives the key events time
        // to be queued first.
        Thread.sleep(60);
        sync();
    }

    public static void digit(int n) throws Exception {
        // n from 0 to 9 gives KEY_NUM0 to KEY_NUM9.
        press(ButtonName.getButtonName("KEY_NUM" + n));
    }

    /** Types into the text field in front, as the PC keyboard does in the emulator. */
    public static void type(String text) throws Exception {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        // The character carries the input; which button is used does not matter.
        J2SEButton any = J2SEDeviceButtonsHelper.getButton(ButtonName.KEY_NUM1);
        for (int i = 0; i < text.length(); i++) {
            im.buttonPressed(any, text.charAt(i));
            im.buttonReleased(any, text.charAt(i));
        }
        Thread.sleep(60);
        sync();
    }

    /** Waits until the event thread has run everything queued so far. */
    public static void sync() throws Exception {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null) {
            return;
        }
        final CountDownLatch l = new CountDownLatch(1);
        Display.getDisplay(m).callSerially(new Runnable() {
            public void run() {
                l.countDown();
            }
        });
        // The result is ignored, so after 5 seconds this returns even if the event thread has not
        // run the task.
        l.await(5, TimeUnit.SECONDS);
    }

    /** A private field of the program, for state no public member shows. */
    public static Object field(Object target, String name) throws Exception {
        // Only fields declared by the object's own class are found, not those of a superclass.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    public static String hint(NavigationCanvas canvas) throws Exception {
        return (String) field(canvas, "hintText");
    }

    public static MapServer server() {
        return server;
    }

    /** The server's log lines that start with the prefix. */
    public static List<String> log(String prefix) {
        List<String> lines = new ArrayList<String>();
        // The log is shared by all tests in the JVM, so it also holds lines of earlier tests.
        for (String line : server.log()) {
            if (line.startsWith(prefix)) {
                lines.add(line);
            }
        }
        return lines;
    }

    public static void waitForLog(final String prefix, final int count) throws Exception {
        waitFor(count + " x " + prefix, new Callable<Boolean>() {
            public Boolean call() {
                // "At least" because the log keeps growing across tests; callers pass the count
                // seen before plus the number expected.
                return log(prefix).size() >= count;
            }
        });
    }
}
