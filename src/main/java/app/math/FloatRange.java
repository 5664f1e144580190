/*
 * Fixed float bounds of 0 and 24, offered both as public constants and through static getters.
 */
package app.math;

abstract public class FloatRange {
   public static final float lowerBound = 0f;
   public static final float upperBound = 24f;

   public static final float getLowerBound() {
      return lowerBound;
   }

   public static final float getUpperBound() {
      return upperBound;
   }
}
