/*
 * Gathers view ids for the settings screens as static int fields, so views can be looked up
 * through one class. The first group is fixed numeric literals; the rest copy generated R.id
 * constants when the class is initialised. Fields are not final and some names repeat the same
 * resource, so two fields can hold one id.
 */
package app.ui3;

import yo.app.R;

public abstract class ViewIds {
    /**
     * Literal ids are not looked up, so they match the views only while the resource build keeps
     * assigning these same numbers.
     */
    public static int viewIdUpperA=2131362909;
    public static int B=2131362911;
    public static int viewIdUpperC=2131362928;
    public static int viewIdUpperD=2131363017;
    public static int E=2131363018;
    /**
     * This lower-case series starts below the upper-case one above it, so the order of fields says
     * nothing about the order of ids.
     */
    public static int viewIdA=2131361917;
    public static int viewIdB=2131361918;
    public static int c=2131361977;
    public static int viewIdD=2131362012;
    public static int viewIdE=2131362111;
    public static int viewIdF=2131362231;
    public static int g=2131362302;
    public static int viewIdH=2131362332;
    public static int i=2131362434;
    public static int viewIdJ=2131362435;
    public static int viewIdK=2131362438;
    public static int l=2131362456;
    public static int viewIdM=2131362468;
    public static int viewIdN=2131362475;
    public static int o=2131362665;
    public static int viewIdP=2131362676;
    public static int viewIdQ=2131362677;
    public static int viewIdR=2131362678;
    public static int viewIdS=2131362679;
    public static int t=2131362681;
    public static int viewIdU=2131362779;
    public static int viewIdV=2131362814;
    public static int viewIdW=2131362836;
    public static int viewIdX=2131362845;
    public static int y=2131362869;
    public static int viewIdZ=2131362874;

    /**
     * Ids of the provider, station, source and alert rows, as the resource build assigns them.
     */
    public static int title = R.id.title;
    public static int subtitle = R.id.subtitle;
    public static int providerIcon = R.id.providerIcon;
    public static int radioButton = R.id.radioButton;
    public static int detailsTitle = R.id.detailsTitle;
    public static int flagImage = R.id.flagImage;
    public static int alertIcon = R.id.alertIcon;
    public static int alertLiveIcon = R.id.alertLiveIcon;
    public static int alertTime = R.id.alertTime;
    public static int sourceLabel = R.id.sourceLabel;
    public static int sourceLink = R.id.sourceLink;
    public static int sourceLogo = R.id.sourceLogo;
    public static int sourceName = R.id.sourceName;
    public static int sourceSection = R.id.sourceSection;

    /**
     * The weather alert and weather provider settings screens (layouts settings_*).
     */
    public static int TOOLBAR = R.id.toolbar;
    /**
     * Holds the same value as TOOLBAR, since both read R.id.toolbar; a view found through either
     * name is the same view.
     */
    public static int toolbar = R.id.toolbar;
    public static int CONTENT = R.id.settings_content;
    public static int recyclerView = R.id.settings_recycler_view;
    /**
     * The alert card ids cover the card, its header, title, instruction, summary and expand
     * control, and sit together in the alert layouts of LayoutIds.
     */
    public static int ALERT_CARD = R.id.settings_alert_card;
    public static int ALERT_HEADER = R.id.settings_alert_header;
    public static int ALERT_TITLE = R.id.settings_alert_title;
    public static int ALERT_INSTRUCTION = R.id.settings_alert_instruction;
    public static int ALERT_SUMMARY = R.id.settings_alert_summary;
    public static int ALERT_EXPAND = R.id.settings_alert_expand;
    public static int WEATHER_ALERT_AREA_NAME = R.id.settings_weather_alert_area_name;
    /**
     * The three station ids share the settings_station prefix, and icon is also the icon of the
     * weather type item.
     */
    public static int loading = R.id.settings_station_loading;
    public static int label = R.id.settings_station_label;
    public static int icon = R.id.settings_station_icon;
    /**
     * These ids share the settings_lorberia prefix with the lorbeRia and lorbeRiaActivity layouts
     * in LayoutIds.
     */
    public static int mapContainer = R.id.settings_lorberia_map_container;
    public static int progressBar = R.id.settings_lorberia_progress;
    public static int bottomSheet = R.id.settings_lorberia_bottom_sheet;
    public static int distance = R.id.settings_lorberia_distance;
    public static int fragmentContainer = R.id.settings_lorberia_fragment_container;
    public static int selectButton = R.id.settings_lorberia_select;
    public static int lorbeRiaContainer = R.id.settings_lorberia_activity_container;
    /** The weather type item's label and selector (its icon is {@link #icon}). */
    public static int text = R.id.settings_weather_type_text;
    public static int selector = R.id.settings_weather_type_selector;
}
