/*
 * Stand-in for the GPS receiver (JSR-179), see LocationProvider: a position the receiver reported.
 */
package javax.microedition.location;

public class Location {
	private final QualifiedCoordinates coordinates;

	Location(QualifiedCoordinates coordinates) {
		this.coordinates = coordinates;
	}

	public boolean isValid() {
		return coordinates != null;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return coordinates;
	}
}
