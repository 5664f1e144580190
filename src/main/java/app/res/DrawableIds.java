package app.res;

public abstract class DrawableIds {

    /** The comment actions' menu icons, read from the built resources. */
    public static int ic_reply = yo.app.R.drawable.comments_ic_reply;
    public static int ic_report = yo.app.R.drawable.comments_ic_report;
    public static int ic_ban = yo.app.R.drawable.comments_ic_ban;
    public static int ic_block = yo.app.R.drawable.comments_ic_block;

    /** The organizer's thumbnail while it loads. */
    public static int thumbnailPlaceholder = yo.app.R.drawable.mainui_landscape_placeholder;

    /** The category actions' add button (mainui_ic_add is the Delete action's icon, IconResources.icAdd). */
    public static int add = yo.app.R.drawable.mainui_ic_add_menu_first;

    /**
     * Hard coded drawable ids; each must equal the id the resource build assigns, or the wrong
     * image loads.
     */
    public static int chart_gradient1 = 2131230946;
    public static int help_ongoing = 2131230964;
    public static int pointer = 2131230965;
    public static int rain = 2131230966;
    public static int title_yo = 2131230971;
    public static int yo_home1_muni = 2131230974;
    public static int yo_home2_sea = 2131230975;
    public static int yo_home3 = 2131230976;
    public static int yo_home4 = 2131230979;
    public static int yo_logo_rain_cloud = 2131230980;
    public static int random_thumb_border = 2131231014;
    public static int clouds_rain_sun_and_rainbow_wm = 2131231069;
    public static int yo_mountain_default = 2131231073;
    public static int help_today_ongoing = 2131231074;
    /**
     * New drawables need their built id copied here, since nothing keeps these numbers in sync.
     */
    public static int ic_name_entry_cancel_white = 2131231167;

    /**
     * The landscape actions' and add menu's icons and the landscape list's placeholder, read from
     * the built resources.
     */
    public static int icUseAsBase = yo.app.R.drawable.mainui_ic_use_as_base;
    public static int icDuplicate = yo.app.R.drawable.mainui_ic_duplicate;
    public static int icDelete = yo.app.R.drawable.mainui_ic_delete;
    public static int icGet = yo.app.R.drawable.mainui_ic_get;
    public static int icSettings = yo.app.R.drawable.mainui_ic_settings;
    public static int icManage = yo.app.R.drawable.mainui_ic_manage;
    public static int icAddMenuFirst = yo.app.R.drawable.mainui_ic_add_menu_first;
    public static int icAddMenuSecond = yo.app.R.drawable.mainui_ic_add_menu_second;
    public static int icAddMenuThird = yo.app.R.drawable.mainui_ic_add_menu_third;
    public static int landscapePlaceholder = yo.app.R.drawable.mainui_landscape_placeholder;

    /** The system actions' menu icons (app.actions.ActionIconMapper), read from the built resources. */
    public static int refreshIcon = yo.app.R.drawable.services_ic_refresh;
    public static int infoIcon = yo.app.R.drawable.services_ic_info;
    public static int deleteIcon = yo.app.R.drawable.mainui_ic_delete;
    public static int restoreIcon = yo.app.R.drawable.mainui_ic_restore;
    public static int sortIcon = yo.app.R.drawable.services_ic_sort;
    public static int licenseInfoIcon = yo.app.R.drawable.services_ic_license_info;

}
