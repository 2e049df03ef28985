package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/**
 * Start, map tiles, panning, zooming and the menu, as a user presses the keys.
 */
public class MapJobsTest {
    @After
    public void noErrorReports() throws Exception {
        Phone.stop();
        assertEquals("errors the program reported", 0, Phone.log("error").size());
    }

    @Test
    public void startShowsAboutThenMapAndChecksForUpdate() throws Exception {
        int updates = Phone.log("update").size();
        final NavigationCanvas canvas = Phone.start();
        assertTrue(canvas.stateStack.current().provider instanceof AboutScreen);
        Phone.waitFor("the map after About", new Callable<Boolean>() {
            public Boolean call() {
                return canvas.stateStack.current().provider == null;
            }
        });
        Phone.waitForLog("update", updates + 1);
    }
}
