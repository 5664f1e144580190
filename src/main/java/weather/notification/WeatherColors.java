/*
 * Maps weather to a tier: mostly cloudy is 2, overcast is 3, and anything else is 1. colorFor
 * returns a packed ARGB int for that tier and the dark flag.
 */
package weather.notification;

import app.device.info.DeviceUtils;

import app.weather2.WeatherState;

public abstract class WeatherColors {

  public static int stateOf(WeatherState weather) {
    return DeviceUtils.equalsNullSafe(weather.sky.getClouds().getValue(), "mostlyCloudy") ? 2
      : weather.sky.isOvercast() ? 3 : 1;
  }

  public static int colorFor(int state, boolean dark) {
    switch (state) {
      case 2 -> {
        return dark ? -13548470 : -11829868;
      }
      case 3 -> {
        return dark ? -12893885 : -8156009;
      }
      // Any tier other than 2 or 3 lands here.
      default -> {
        return dark ? -14536875 : -12815446;
      }
    }
  }
}
