/*
 * Stand-in for the GPS receiver (JSR-179), see LocationProvider: what the MIDlet asks of the
 * receiver; the stand-in has one receiver and takes any.
 */
package javax.microedition.location;

public class Criteria {
}
