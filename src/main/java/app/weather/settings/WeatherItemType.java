/*
 * Six item types; entries wraps values() through EnumLookups once, when the enum is initialized.
 */
package app.weather.settings;

import app.collections.EnumLookups;
import app.collections.ExtendedList;

public enum WeatherItemType {
    TYPE_PROVIDER,
    TYPE_STATION,
    TYPE_LOADING,
    TYPE_ERROR,
    TYPE_HEADER,
    TYPE_ADD_CUSTOM_WEATHER_STATION,
    ;

    private static final ExtendedList entries = EnumLookups.entriesOf(WeatherItemType.values());
}
