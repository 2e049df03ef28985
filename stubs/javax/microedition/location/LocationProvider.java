/*
 * Stand-in for the phone's GPS receiver (JSR-179 location API), which MicroEmulator does not have:
 * only the members the MIDlet calls. The receiver's position is the system property
 * "gps.position" ("latitude,longitude" in decimal degrees) and its accuracy "gps.accuracy"
 * (metres, default 10); without a position there is no fix.
 */
package javax.microedition.location;

public abstract class LocationProvider {
	public static LocationProvider getInstance(Criteria criteria) throws LocationException {
		return new LocationProvider() {
			public Location getLocation(int timeout) throws LocationException {
				String position = System.getProperty("gps.position");
				if (position == null) {
					throw new LocationException("no fix");
				}
				int comma = position.indexOf(',');
				return new Location(new QualifiedCoordinates(
					Double.parseDouble(position.substring(0, comma).trim()),
					Double.parseDouble(position.substring(comma + 1).trim()),
					Float.parseFloat(System.getProperty("gps.accuracy", "10"))));
			}
		};
	}

	/**
	 * The receiver's current position.
	 * @param timeout seconds to wait for a fix, -1 for the default
	 */
	public abstract Location getLocation(int timeout) throws LocationException, InterruptedException;
}
