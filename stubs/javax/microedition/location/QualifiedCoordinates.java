/*
 * Stand-in for the GPS receiver (JSR-179), see LocationProvider: a position and its accuracy.
 */
package javax.microedition.location;

public class QualifiedCoordinates {
	private final double latitude;
	private final double longitude;
	private final float horizontalAccuracy;

	public QualifiedCoordinates(double latitude, double longitude, float horizontalAccuracy) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.horizontalAccuracy = horizontalAccuracy;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** Metres. */
	public float getHorizontalAccuracy() {
		return horizontalAccuracy;
	}
}
