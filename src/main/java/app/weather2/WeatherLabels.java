/*
 * Holds a fixed map from weather condition keys to English display labels, built once with
 * Kotlin's mapOf when the class loads.
 */
package app.weather2;

import java.util.Map;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

public abstract class WeatherLabels {
    private static final Map<String, String> conditionLabels;

    static {
        // Keys are matched exactly: "snowAndRain" shows as "Sleet", and a key that is not listed
        // gives null from get.
        conditionLabels = MapsKt.mapOf(
                TuplesKt.to("rain", "Rain"),
                TuplesKt.to("snow", "Snow"),
                TuplesKt.to("snowAndRain", "Sleet"),
                TuplesKt.to("overcast", "Overcast"),
                TuplesKt.to("partlyCloudy", "Partly Cloudy"),
                TuplesKt.to("clear", "Clear"),
                TuplesKt.to("thunderstorm", "Thunderstorm"));
    }

    public static final Map<String, String> getConditionLabels() {
        return conditionLabels;
    }
}
