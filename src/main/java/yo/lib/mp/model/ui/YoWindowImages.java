/*
 * String keys for named images. Callers pass the value, not the constant name, so renaming a
 * constant is harmless but changing a value changes which image the key names. Many values are
 * spelled the same as drawable names in R, such as "alert_fire", "venice_water" and
 * "radar_preview". Others are not: "paris" and "info_outline" differ from the drawable names
 * paris_original and information_outline.
 */
package yo.lib.mp.model.ui;

public final class YoWindowImages {
    public static final YoWindowImages INSTANCE = new YoWindowImages();

    /**
     * The value is "info_outline", while the drawable in R is named information_outline.
     */
    public static final String INFO_OUTLINE = "info_outline";

    public static final String WEATHER = "cloud_queue_grey";

    public static final String YOWINDOW_CIRCLE = "yowindow_circle";
    public static final String LANDSCAPE = "landscape";
    public static final String AMBULANCE = "ambulance";
    public static final String TEMPERATURE_STATUS = "temperature_status";
    /**
     * These values keep a "_grey" suffix even though their constant names have none.
     */
    public static final String MAP = "map_grey";
    public static final String LOCATION_CITY = "location_city";
    public static final String RADAR = "radar_grey";
    public static final String CAKE = "cake";
    public static final String SHARE = "share";
    public static final String SETTINGS = "settings";
    /**
     * The value "eiffel_tower" has no relation to the constant name, so searching by the name will
     * not find where the key is used.
     */
    public static final String AUTHOR_LANDSCAPE = "eiffel_tower";
    public static final String STATION_PROMO_512 = "station_promo_512";
    public static final String OCEAN_PROMO_512 = "ocean_promo_512";
    public static final String SEND = "send";
    /**
     * The value carries a "_welcome" suffix that neither the constant name nor the drawable
     * egg_hunt_512 has.
     */
    public static final String EGG_HUNT = "egg_hunt_welcome";
    public static final String RADAR_PREVIEW = "radar_preview";
    public static final String WALLPAPER = "wallpaper";
    public static final String YOWINDOW_SQUARE = "yowindow_square";
    public static final String ALL_LANDSCAPES_AVAILABLE = "all_landscapes_available";
    public static final String HEART = "heart";
    public static final String VENICE_WATER = "venice_water";
    public static final String NEW_YORK_NO_ADS = "new_york_no_ads";
    public static final String OPEN_ANY_LANDSCAPE = "open_any_landscape";
    /**
     * The value is "paris", while the drawable in R is named paris_original.
     */
    public static final String PARIS = "paris";
    /**
     * Every ALERT_ value here is spelled the same as a drawable name in R.
     */
    public static final String ALERT_OUTLINE = "alert_outline";
    public static final String ALERT_RAIN = "alert_rain";
    public static final String ALERT_WIND = "alert_wind";
    public static final String ALERT_MIST = "alert_mist";
    public static final String ALERT_HIGH_SURF = "alert_high_surf";
    public static final String ALERT_HEAT = "alert_heat";
    public static final String ALERT_FROST = "alert_frost";
    public static final String ALERT_SNOW = "alert_snow";
    public static final String ALERT_FLOOD = "alert_flood";
    public static final String ALERT_THUNDERSTORM = "alert_thunderstorm";
    public static final String ALERT_FIRE = "alert_fire";
    public static final String ALERT_SMALL_CRAFT_ADVISORY = "alert_small_craft_advisory";
    public static final String ALERT_STORM = "alert_storm";

    public static final String SBER_GRADIENT = "sber_gradient";

    public static final String NOTIFICATION_FORECAST = "notification_forecast";

    public static final String FILLWORDS = "fillwords";
    /**
     * The value is "report_weater", and the key only matches when spelled exactly this way.
     */
    public static final String REPORT_WEATHER = "report_weater";

    /**
     * Provider logo keys all share the "_logo" suffix.
     */
    public static final String PROVIDER_GIDROMET_LOGO = "gidromet_logo";

    public static final String PROVIDER_NWS_LOGO = "nws_logo";

    public static final String PROVIDER_DWD_LOGO = "dwd_logo";

    public static final String REFRESH = "refresh";

    private YoWindowImages() {
    }
}
