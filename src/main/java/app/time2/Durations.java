/*
 * Wraps a millisecond count in a new Duration.
 */
package app.time2;

public abstract class Durations {

  public static final Duration of(long millis) {
    return new Duration(millis);
  }
}
