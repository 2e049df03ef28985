package unnamed;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public final class LocationSource implements Runnable {

    public Coordinate current;

    public int remaining;

    public final boolean daemon;

    /**
     * 99999 marks nothing remaining. Only values below it count.
     */
    public final boolean hasRemaining() {
        return remaining < 99999;
    }


    public LocationSource(boolean daemon) {

        this.daemon = daemon;

        current = new Coordinate(0, 0);

        remaining = 99999;

        new Thread(this).start();
    }

    /**
     * Reads the receiver once a second while GPS is enabled; no fix sets remaining back to 99999.
     */
    public final void run() {
        if (!daemon) return;
        try {
            LocationProvider provider = LocationProvider.getInstance(new Criteria());
            while (true) {
                try {
                    Location location = provider.getLocation(-1);
                    QualifiedCoordinates c = location.getQualifiedCoordinates();
                    if (location.isValid() && c != null) {
                        current = new Coordinate((int) Math.round(c.getLatitude() * 1000000), (int) Math.round(c.getLongitude() * 1000000));
                        remaining = (int) c.getHorizontalAccuracy();
                    } else {
                        remaining = 99999;
                    }
                } catch (LocationException e) {
                    remaining = 99999;
                }
                Thread.sleep(1000);
            }
        } catch (LocationException e) {
            Logger.logError("GPS", e);
        } catch (InterruptedException e) {
            // stop reading
        }
    }
}
