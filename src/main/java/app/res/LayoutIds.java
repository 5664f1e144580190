package app.res;

import yo.app.R;

public abstract class LayoutIds {

    /**
     * Hard coded layout ids; each must equal the id assigned by the resource build.
     */
    public static int item_location = 2131558450;
    public static int location_info = 2131558472;
    public static int location_center = 2131558483;
    public static int landscapeitem = 2131558571;
    public static int legend_item = 2131558572;
    /**
     * The five weather_today layouts have consecutive ids in this build only; code should not rely
     * on that order.
     */
    public static int weather_today1 = 2131558574;
    public static int weather_today2 = 2131558575;
    public static int weather_today3 = 2131558576;
    public static int weather_today4 = 2131558577;
    public static int weather_today5 = 2131558578;
    public static int weather_table = 2131558582;
    public static int location_info_error = 2131558589;
    public static int main_loc = 2131558774;
    public static int general_settings = 2131558804;
    /**
     * Layouts of the landscape card and the organizer, by their resource names.
     */
    public static int landscape_card = R.layout.landscape_card;
    public static int landscape_card_header = R.layout.landscape_card_header;
    public static int server_info = R.layout.server_info;
    public static int cover_progress = R.layout.cover_progress;
    /** The landscape card activities' content: one fragment container. */
    public static int fragmentHostActivity = R.layout.fragment_host_activity;
    public static int categoryActions = R.layout.landscape_category_actions;
    /** A landscape of a category grid (app.ui.category.ItemViewHolder). */
    public static int landscapeItem = R.layout.landscape_category_item;

    /** A row of the list dialogs: an icon and a text. */
    public static int listItem = yo.app.R.layout.mainui_dialog_list_item;

    /** A dialog's "show again" check box. */
    public static int alertCheckbox = yo.app.R.layout.mainui_alert_checkbox;

    /** A cell of the landscape thumbnail grid (ThumbnailRowHolder). */
    public static int thumbnailItem = yo.app.R.layout.mainui_thumbnail_item;

    /** The server info cover list's placeholder row. */
    public static int COVER_PLACEHOLDER = R.layout.settings_cover_placeholder;

    /** The share cover list's row (a frame) and its content on wide and narrow screens. */
    public static int SHARE_COVER_FRAME = R.layout.settings_share_cover_frame;
    public static int SHARE_COVER_LANDSCAPE = R.layout.settings_share_cover_landscape;
    public static int SHARE_COVER_PORTRAIT = R.layout.settings_share_cover_portrait;
}
