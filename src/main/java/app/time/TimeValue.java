/*
 * Mutable pair of a long time and a float number; toString prints both values.
 */
package app.time;

public final class TimeValue {
   public long time;
   public float number;

   public TimeValue(long time, float number) {
      this.time = time;
      this.number = number;
   }

   @Override
   public String toString() {
      long time = this.time;
      float number = this.number;
      return "time: " + time + ", number=" + number;
   }
}
