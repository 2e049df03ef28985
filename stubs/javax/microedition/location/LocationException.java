/*
 * Stand-in for the GPS receiver (JSR-179), see LocationProvider: no position could be had.
 */
package javax.microedition.location;

public class LocationException extends Exception {
	public LocationException(String message) {
		super(message);
	}
}
