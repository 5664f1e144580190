package app.res;

import yo.app.R;

public abstract class ViewIds {

    /**
     * View ids read from the generated R class, so they follow the build rather than fixed
     * numbers.
     */
    public static int undo = R.id.undo;
    public static int send = R.id.send;
    public static int header = R.id.header;
    public static int input = R.id.input;
    public static int overlay = R.id.overlay;
    public static int container = R.id.container;
    public static int subtitle = R.id.subtitle;
    public static int separator = R.id.separator;
    public static int myloc = R.id.myloc;
    public static int loc_name = R.id.loc_name;
    public static int showcase_title = R.id.showcase_title;
    public static int showcase_details = R.id.showcase_details;
    public static int points_label = R.id.points_label;
    public static int points = R.id.points;
    public static int sun = R.id.sun;
    public static int rain = R.id.rain;
    public static int yoWeatherTable = R.id.yoWeatherTable;
    public static int yoWeatherIcon = R.id.yoWeatherIcon;
    public static int yoWeatherTemp = R.id.yoWeatherTemp;
    public static int yoWeatherDesc = R.id.yoWeatherDesc;
    public static int yoWeatherWind = R.id.yoWeatherWind;
    public static int yoWeatherHum = R.id.yoWeatherHum;
    public static int yoWeatherAq = R.id.yoWeatherAq;
    public static int yoForecastTable = R.id.yoForecastTable;
    public static int yoMessageFlipper = R.id.yoMessageFlipper;
    public static int yoMessagePage0 = R.id.yoMessagePage0;
    public static int yoMessagePage1 = R.id.yoMessagePage1;
    public static int yoMessageText = R.id.yoMessageText;
    public static int yoMessageDetectDetails = R.id.yoMessageDetectDetails;
    public static int yoMessageCloseButton = R.id.yoMessageCloseButton;
    public static int yoMessageIcon = R.id.yoMessageIcon;
    public static int yoMessageTitle = R.id.yoMessageTitle;
    /**
     * The forecast rows are indexed by day; days run from 0 to 25 while rows stop at 17.
     */
    public static int day0 = R.id.day0;
    public static int row0 = R.id.row0;
    public static int day1 = R.id.day1;
    public static int row1 = R.id.row1;
    public static int day2 = R.id.day2;
    public static int row2 = R.id.row2;
    public static int day3 = R.id.day3;
    public static int row3 = R.id.row3;
    public static int day4 = R.id.day4;
    public static int row4 = R.id.row4;
    public static int day5 = R.id.day5;
    public static int row5 = R.id.row5;
    public static int day6 = R.id.day6;
    public static int row6 = R.id.row6;
    public static int day7 = R.id.day7;
    public static int row7 = R.id.row7;
    public static int day8 = R.id.day8;
    public static int row8 = R.id.row8;
    public static int day9 = R.id.day9;
    public static int row9 = R.id.row9;
    public static int day10 = R.id.day10;
    public static int row10 = R.id.row10;
    public static int day11 = R.id.day11;
    public static int row11 = R.id.row11;
    public static int day12 = R.id.day12;
    public static int row12 = R.id.row12;
    public static int day13 = R.id.day13;
    public static int row13 = R.id.row13;
    public static int day14 = R.id.day14;
    public static int row14 = R.id.row14;
    public static int day15 = R.id.day15;
    public static int row15 = R.id.row15;
    public static int day16 = R.id.day16;
    public static int row16 = R.id.row16;
    public static int day17 = R.id.day17;
    public static int row17 = R.id.row17;
    /**
     * Days 18 to 25 have no matching row id, so any code pairing days with rows must stop at row
     * 17.
     */
    public static int day18 = R.id.day18;
    public static int day19 = R.id.day19;
    public static int day20 = R.id.day20;
    public static int day21 = R.id.day21;
    public static int day22 = R.id.day22;
    public static int day23 = R.id.day23;
    public static int day24 = R.id.day24;
    public static int day25 = R.id.day25;
    /**
     * The landscape lists' item views and action mode items.
     */
    public static int action = R.id.action;
    public static int anchor = R.id.anchor;
    public static int badge = R.id.badge;
    public static int badgeContainer = R.id.badgeContainer;
    public static int footer = R.id.footer;
    public static int imageFrame = R.id.imageFrame;
    public static int leftIcon = R.id.leftIcon;
    public static int lockBadge = R.id.lockBadge;
    public static int photo = R.id.photo;
    public static int premiumBadge = R.id.premiumBadge;
    public static int properties = R.id.properties;
    public static int rightIcon = R.id.rightIcon;
    public static int secondaryAction = R.id.secondaryAction;
    public static int selectionBackground = R.id.selectionBackground;
    public static int text = R.id.text;
    public static int thumbnail = R.id.thumbnail;
    public static int titleContainer = R.id.titleContainer;
    public static int actionAddToCategory = R.id.actionAddToCategory;
    public static int actionLeave = R.id.actionLeave;
    public static int actionMoveBelow = R.id.actionMoveBelow;
    public static int actionOpen = R.id.actionOpen;
    public static int thumbnailImage = R.id.thumbnailImage;
    public static int thumbnailRow = R.id.thumbnailRow;

    /**
     * The landscape card's and the organizer's category actions' views.
     */
    public static int reply_container = R.id.reply_container;
    public static int progress_view = R.id.progress_view;
    public static int binding_property = R.id.binding_property;
    public static int comment_edit_container = R.id.comment_edit_container;
    public static int logout_button = R.id.logout_button;
    public static int login_button = R.id.login_button;
    public static int server_info_container = R.id.server_info_container;
    public static int cover_progress_container = R.id.cover_progress_container;
    public static int cover_image = R.id.cover_image;
    public static int cover = R.id.cover;
    public static int title = R.id.title;
    public static int toolbar = R.id.toolbar;
    public static int switches_container = R.id.switches_container;
    public static int action_button = R.id.action_button;
    public static int secondary_button = R.id.secondary_button;
    public static int unlock_divider = R.id.unlock_divider;
    public static int unlock_panel = R.id.unlock_panel;
    public static int unlock_text = R.id.unlock_text;
    public static int unlock_button = R.id.unlock_button;
    public static int footer_section = R.id.footer_section;
    public static int info_section = R.id.info_section;
    public static int cover_info_section = R.id.cover_info_section;
    public static int edit = R.id.edit;
    public static int add = R.id.add;
    public static int categoryButtonsDivider = R.id.categoryButtonsDivider;
    public static int find = R.id.find;

    /** The server info list's footer rows (layout settings_footer_error). */
    public static int progress = R.id.settings_footer_progress;
    public static int retryButton = R.id.settings_footer_retry_button;
    public static int errorText = R.id.settings_footer_error_text;
}
