/*
 * Gathers Android layout and resource ids as static int fields, so other code can refer to them
 * through one class. Some fields hold fixed numeric ids; the rest copy generated R.layout
 * constants when the class is initialised. None of the fields is final, so any code can reassign
 * them.
 */
package app.ui3;

import yo.app.R;

public abstract class LayoutIds {
    /**
     * These numbers are literals, not lookups, so they stay correct only while the resource build
     * assigns the same ids.
     */
    public static int a=2131558486;
    public static int stringIdB=2131558487;
    public static int stringIdC=2131558530;
    public static int d=2131558553;
    public static int e=2131558653;
    public static int stringIdF=2131558807;
    public static int stringIdG=2131558829;
    public static int h=2131558830;
    public static int stringIdI=2131558831;
    public static int stringIdJ=2131558832;
    public static int stringIdK=2131558867;
    public static int stringIdL=2131558868;
    public static int stringIdM=2131558869;
    public static int stringIdN=2131558873;

    /**
     * The weather alert and weather provider settings screens.
     */
    public static int ALERT_LAYOUT = R.layout.settings_weather_alert_activity;
    public static int ALERT_LIST_LAYOUT = R.layout.settings_weather_alert_list_activity;
    public static int ALERT_LIST_ITEM = R.layout.settings_weather_alert_list_item;
    public static int FORECAST_SETTINGS = R.layout.settings_forecast_weather_settings;
    public static int currentWeatherSettings = R.layout.settings_current_weather_settings;
    public static int stationWeather = R.layout.settings_station_weather;
    /**
     * The two lorbeRia layouts share the settings_lorberia prefix with the lorbeRia view ids in
     * ViewIds.
     */
    public static int lorbeRia = R.layout.settings_lorberia;
    public static int lorbeRiaActivity = R.layout.settings_lorberia_activity;
    /** A weather type item: selector, icon and label (yo.weather.ui.mp.view.WeatherTypeView). */
    public static int weather_type_view = R.layout.settings_weather_type_view;
}
