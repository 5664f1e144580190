/*
 * Holds a millisecond count and converts it to whole hours or minutes by integer division,
 * truncating toward zero.
 */
package app.time2;

public final class Duration {

  private final long millis;

  public Duration(long millis) {
    this.millis = millis;
  }

  public final long toHours() {
    return millis / 3600000L;
  }

  public final long toMinutes() {
    return millis / 60000L;
  }
}
