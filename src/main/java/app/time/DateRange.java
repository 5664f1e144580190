/*
 * Inclusive span between two long timestamps, with a containment test and a formatted string form.
 */
package app.time;

import rs.core.MpLoggerKt;

public final class DateRange {
   public long start;
   public long end;

   public DateRange(long start, long end) {
      // Bad arguments are only logged as severe; the object is still built with them, so start may
      // exceed end.
      if (start == 0L || end == 0L) {
         MpLoggerKt.severe("DateRange(), parameters are missing");
      }

      if (start > end) {
         MpLoggerKt.severe("DateRange(), \"start\" is more than \"end\"");
      }

      this.start = start;
      this.end = end;
   }

   public final boolean contains(long time) {
      boolean result;
      // Both ends count, so contains(start) and contains(end) are true; if start > end, no time
      // matches.
      if (Long.compare(time, this.start) >= 0L && Long.compare(time, this.end) <= 0L) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public String toString() {
      return TimeUtils.format(this.start) + " - " + TimeUtils.format(this.end);
   }
}
