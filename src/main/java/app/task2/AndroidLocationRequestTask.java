/*
 * Adds to Task2 a GeoLocation field, job, with a plain getter and setter; it starts null.
 */
package app.task2;

import location.GeoLocation;
import rs.core.task.Task2;

public abstract class AndroidLocationRequestTask extends Task2 {
   private GeoLocation job;

   public final GeoLocation getJob() {
      return this.job;
   }

   public final void setJob(GeoLocation job) {
      this.job = job;
   }
}
