package app.weather2;

import java.util.Map;

import n3.v_2;

import o3.j0_2;

public abstract class WeatherLabels {
    private static final Map<String, String> conditionLabels;

    static {
        // Keys are the condition codes and values are the display labels; a code not listed gives
        // null.
        conditionLabels = j0_2.j(
                v_2.a("rain", "Rain"),
                v_2.a("snow", "Snow"),
                v_2.a("snowAndRain", "Sleet"),
                v_2.a("overcast", "Overcast"),
                v_2.a("partlyCloudy", "Partly Cloudy"),
                v_2.a("clear", "Clear"),
                v_2.a("thunderstorm", "Thunderstorm"));
    }

    public static final Map getConditionLabels() {
        return conditionLabels;
    }
}
