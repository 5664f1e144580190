package astro

/**
 * Sunrise and sunset of one local day, in hours of that day (6.5 is 06:30); NaN where the sun
 * does not cross the horizon that day.
 */
class SunTimes(val sunrise: Double, val sunset: Double)
