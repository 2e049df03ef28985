/*
 * Polls the platform location API on a background thread started by the constructor and publishes
 * the latest position and horizontal accuracy in public fields. When disabled, the thread returns
 * at once and the fields keep their starting 0,0 and 99999.
 */
package unnamed;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public final class LocationSource implements Runnable {

    public Coordinate current;

    public int accuracy;

    public final boolean enabled;

    /**
     * An accuracy of 99999 marks no fix. Only values below it count.
     */
    public final boolean hasFix() {
        return accuracy < 99999;
    }


    public LocationSource(boolean enabled) {

        this.enabled = enabled;

        current = new Coordinate(0, 0);

        accuracy = 99999;

        new Thread(this).start();
    }

    /**
     * Reads the receiver once a second while GPS is enabled; no fix sets the accuracy back to 99999.
     */
    public final void run() {
        if (!enabled) return;
        try {
            LocationProvider provider = LocationProvider.getInstance(new Criteria());
            while (true) {
                try {
                    // A timeout of -1 asks the provider for its default; a failed or timed-out
                    // read is caught below and marks no fix without ending the loop.
                    Location location = provider.getLocation(-1);
                    QualifiedCoordinates c = location.getQualifiedCoordinates();
                    if (location.isValid() && c != null) {
                        // Degrees are stored times 1000000 and rounded, so a latitude of 51.5
                        // becomes 51500000.
                        current = new Coordinate((int) Math.round(c.getLatitude() * 1000000), (int) Math.round(c.getLongitude() * 1000000));
                        accuracy = (int) c.getHorizontalAccuracy();
                    } else {
                        accuracy = 99999;
                    }
                } catch (LocationException e) {
                    accuracy = 99999;
                }
                Thread.sleep(1000);
            }
        } catch (LocationException e) {
            // Reached when no provider can be obtained, which ends polling with the accuracy still
            // at 99999.
            Logger.logError("GPS", e);
        } catch (InterruptedException e) {
            // stop reading
        }
    }
}
