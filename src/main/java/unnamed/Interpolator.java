package unnamed;

/**
 * Interpolates between coordinates over time.
 */
public final class Interpolator {

  /**
   * Start an interpolation that ends on p2.
   */
  public Interpolator(final Coordinate p1, final Coordinate p2,
                      int durationMillis, int easeType) {
    this(new Coordinate[] {p1, p2}, 0, 1, durationMillis, easeType);
  }

  /**
   * Start an interpolation on the supplied waypoints [minIndex..maxIndex].
   */
  public Interpolator(final Coordinate[] points, int minIndex, int maxIndex,
                      long durationMillis, int easeType) {
    this.points = points;
    this.minIndex = minIndex;
    this.maxIndex = maxIndex;
    this.easing = easeType;
    this.duration = durationMillis;

    startTime = System.currentTimeMillis();
    finished = false;
  }

  /**
   * Get the best estimate of the current interpolated point.
   * If the interpolation is complete, this will return the
   * ending point (maxIndex).
   */
  public Coordinate getCurrentPoint() {
    long now = System.currentTimeMillis();
    // Indices past the array end are treated as finished and clamped to the last point.
    if (now >= startTime + duration || maxIndex > points.length - 1) {
      finished = true;
      return points[Math.min(maxIndex, points.length - 1)];
    }

    // Picks the waypoint segment by linear or eased progress over [minIndex..maxIndex]; maxT is
    // the neighbor in the travel direction, kept within the array.
    int minT = interpolate(minIndex, maxIndex, now - startTime, duration);
    int maxT = minT + (maxIndex > minIndex ? 1 : -1);
    maxT = Math.min(maxT, points.length - 1);
    maxT = Math.max(maxT, 0);

    // Map the time into the t space between minT and maxT.
    int interpolatedStart = minIndex;
    int interpolatedEnd = maxIndex;
    // Rescales elapsed time into the fraction within the current segment: with 3 segments over 900
    // ms, 400 ms elapsed and minT 1 gives 1200 - 900 = 300 out of 2700.
    long nScaled = (now - startTime) * (interpolatedEnd - interpolatedStart) - 
                   duration * (minT - interpolatedStart);
    long maxScaled = duration * (interpolatedEnd - interpolatedStart);
    return new Coordinate(interpolate(points[minT].latitude,
                                      points[maxT].latitude,
                                      nScaled, maxScaled),
                          interpolate(points[minT].longitude,
                                      points[maxT].longitude,
                                      nScaled, maxScaled));
  }

  private int interpolate(int v0, int v2, long num, long den) {
    // Easing type 1 is linear; anything else is a cubic ease in/out.
    if (easing == 1) {
      // The linear path has no zero-denominator guard, unlike the cubic path below.
      return (int) (v0 + (v2 - v0) * num / den);
    }
    if (den == 0) {
      return v2;
    }
    // Cubic.
    return (int) (v0 + ((v2 - v0) * (3 * num * num * den -
                                     2 * num * num * num)) / (den * den * den));
  }

  private final Coordinate[] points;
  private final int minIndex;
  private final int maxIndex;

  /** Whether the interpolation has reached its end. */
  public boolean finished;

  /** Linear scaling vs Cubic ease in/out. */
  private final int easing;

  /** Start time of the interpolation. */
  private long startTime;

  /** Milliseconds durations of the interpolation. */
  private long duration;

  /** Default duration in milliseconds. */
  public static long defaultDuration = 1000;
}
