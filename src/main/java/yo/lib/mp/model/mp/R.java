package yo.lib.mp.model.mp;

public final class R {

    private R() {
    }

    public static final class color {

        public static int default_icon_color = 2131099734;

        public static int grey_icon_tint = 2131099791;

        private color() {
        }
    }

    public static final class drawable {

        public static int alert_fire = 2131230843;

        public static int alert_flood = 2131230844;

        public static int alert_frost = 2131230845;

        public static int alert_heat = 2131230846;

        public static int alert_high_surf = 2131230847;

        public static int alert_mist = 2131230848;

        public static int alert_outline = 2131230849;

        public static int alert_rain = 2131230850;

        public static int alert_small_craft_advisory = 2131230851;

        public static int alert_snow = 2131230852;

        public static int alert_storm = 2131230853;

        public static int alert_thunderstorm = 2131230854;

        public static int alert_wind = 2131230855;

        public static int alert_wind_v1 = 2131230856;

        public static int all_landscapes_available = 2131230857;

        public static int author_landscape_512 = 2131230859;

        public static int dwd_logo = 2131230924;

        public static int egg_hunt_512 = 2131230925;

        public static int fillwords_72x72 = 2131230929;

        public static int gidromet_logo = 2131230932;

        public static int ic_ambulance = 2131230952;

        public static int ic_cloud_queue_grey_24dp = 2131230997;

        public static int ic_heart_outline_grey600_24dp = 2131231019;

        public static int ic_landscape_gray600_24dp = 2131231036;

        public static int ic_location_city_grey_24dp = 2131231039;

        public static int ic_map_grey600_24dp = 2131231044;

        public static int ic_now_wallpaper_grey600_24dp = 2131231068;

        public static int ic_radar_grey600_24dp = 2131231079;

        public static int ic_report_weather_gray = 2131231089;

        public static int ic_send_grey600_24dp = 2131231100;

        public static int ic_settings_vector_grey600_24dp = 2131231105;

        public static int ic_share_grey600_24dp = 2131231109;

        public static int ic_yowindow_24 = 2131231138;

        public static int ic_yowindow_circle_icon = 2131231140;

        public static int information_outline = 2131231148;

        public static int new_york_no_ads = 2131231301;

        public static int noaa_logo = 2131231303;

        public static int notification_forecast = 2131231313;

        public static int ocean_promo_512 = 2131231320;

        public static int open_any_landscape = 2131231321;

        public static int paris_original = 2131231326;

        public static int radar_preview = 2131231336;

        public static int sber_gradient = 2131231346;

        public static int station_promo_512 = 2131231359;

        public static int temperature_status = 2131231555;

        public static int venice_water = 2131231569;

        private drawable() {
        }
    }

    public static final class xml {

        public static int remote_config_defaults = 2132213775;

        private xml() {
        }
    }
}
