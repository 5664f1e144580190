/*
 * Keeps Android view ids as public static int fields so other code can name views by field. None
 * is final, so an assignment anywhere changes what every later read returns. Most fields hold
 * literal values written into this class; the location fields at the end are copied from the
 * generated R.id class once, when ViewIds is initialized.
 */
package app.resources;

import yo.app.R;

// Field names follow the hexadecimal resource id they hold.
public abstract class ViewIds {

   /**
    * These literals stay as written here; unlike the R.id fields below, they do not follow changes
    * when the generated R class is rebuilt.
    */
   public static int id7F0A004D = 2131361869;
   public static int id7F0A0054 = 2131361876;
   public static int id7F0A0068 = 2131361896;
   public static int id7F0A0069 = 2131361897;
   public static int id7F0A0089 = 2131361929;

   public static int id7F0A00D9 = 2131362009;
   public static int id7F0A00E1 = 2131362017;

   public static int id7F0A017F = 2131362175;
   public static int id7F0A018D = 2131362189;
   public static int id7F0A018F = 2131362191;
   public static int id7F0A01B7 = 2131362231;
   public static int id7F0A01B9 = 2131362233;

   public static int id7F0A01F0 = 2131362288;


   public static int id7F0A01F5 = 2131362293;

   public static int id7F0A04B0 = 2131362992;
   public static int id7F0A02AA = 2131362474;
   public static int id7F0A02D2 = 2131362514;
   public static int id7F0A02FA = 2131362554;
   public static int id7F0A0310 = 2131362576;
   public static int id7F0A0336 = 2131362614;
   public static int id7F0A0369 = 2131362665;
   public static int id7F0A036B = 2131362667;
   public static int id7F0A036F = 2131362671;
   public static int id7F0A0372 = 2131362674;
   public static int id7F0A038D = 2131362701;
   public static int id7F0A03C6 = 2131362758;
   public static int id7F0A03C8 = 2131362760;
   public static int id7F0A03C9 = 2131362761;
   public static int id7F0A03DF = 2131362783;

   public static int id7F0A041C = 2131362844;
   public static int id7F0A041D = 2131362845;
   public static int id7F0A0435 = 2131362869;

   public static int id7F0A045F = 2131362911;
   public static int id7F0A0465 = 2131362917;
   public static int id7F0A0470 = 2131362928;

   public static int id7F0A04AF = 2131362991;

   public static int id7F0A04C1 = 2131363009;
   public static int id7F0A04C6 = 2131363014;
   public static int id7F0A04C7 = 2131363015;

   public static int id7F0A04D3 = 2131363027;
   public static int id7F0A00D8 = 2131362008;
   public static int id7F0A0139 = 2131362105;
   public static int id7F0A01BE = 2131362238;
   public static int id7F0A01F1 = 2131362289;
   public static int id7F0A01FE = 2131362302;
   public static int id7F0A020E = 2131362318;
   public static int id7F0A0216 = 2131362326;
   public static int id7F0A023F = 2131362367;
   public static int id7F0A0243 = 2131362371;
   public static int id7F0A0245 = 2131362373;
   public static int id7F0A0283 = 2131362435;
   public static int id7F0A028A = 2131362442;
   public static int id7F0A028B = 2131362443;
   public static int id7F0A028C = 2131362444;

   /**
    * Named by its use rather than by its id, like smartLocationResultItemRoot below; LayoutIds
    * holds a similarly named massAddDialogView.
    */
   public static int massAddDialogButton = 2131362905;

   public static int id7F0A041B = 2131362843;

   public static int smartLocationResultItemRoot = 2131362990;

   /**
    * The location screens' views, named by their resources (layouts location_*).
    */
   public static int editor = R.id.location_editor;
   /**
    * Each of these reads its R.id constant only during class initialization; later reads return
    * the stored copy, or whatever was assigned since.
    */
   public static int suggestionList = R.id.location_suggestion_list;
   public static int geoLocationButton = R.id.location_geo_location_button;
   public static int backButton = R.id.location_back_button;
   public static int voiceButton = R.id.location_voice_button;
   public static int clearButton = R.id.location_clear_button;
   public static int errorSection = R.id.location_error_section;
   public static int errorMessage = R.id.location_error_message;
   public static int retryButton = R.id.location_retry_button;
   public static int suggestionsSection = R.id.location_suggestions_section;
   public static int noResultsSection = R.id.location_no_results_section;
   public static int noResultsMessage = R.id.location_no_results_message;
   public static int progressSection = R.id.location_progress_section;
   /**
    * Several names here (separator, title, icon, action, button, link) are generic; the resource
    * name after location_ identifies each one, so search by that name when renaming.
    */
   public static int separator = R.id.location_separator;
   public static int hintSection = R.id.location_hint_section;
   public static int hintText = R.id.location_hint_text;
   public static int title = R.id.location_title;
   public static int icon = R.id.location_icon;
   public static int action = R.id.location_action;
   public static int subtitle = R.id.location_subtitle;
   public static int progress = R.id.location_progress;
   public static int button = R.id.location_button;
   public static int link = R.id.location_link;
   public static int secondary = R.id.location_secondary;
   /**
    * weatherContainer, badge, temperature and weatherProgress drop the location_ prefix their
    * resources carry, like every field in this group.
    */
   public static int weatherContainer = R.id.location_weather_container;
   public static int badge = R.id.location_badge;
   public static int temperature = R.id.location_temperature;
   public static int weatherProgress = R.id.location_weather_progress;
   /**
    * The four menu fields follow the resources location_menu_item_1 to _4 in order, so first
    * through fourth match the numeric suffix.
    */
   public static int firstMenuItem = R.id.location_menu_item_1;
   public static int secondMenuItem = R.id.location_menu_item_2;
   public static int thirdMenuItem = R.id.location_menu_item_3;
   public static int fourthMenuItem = R.id.location_menu_item_4;
   public static int pickerContainer = R.id.location_picker_container;
   public static int propertiesContainer = R.id.location_properties_container;
   public static int list = R.id.location_list;
}
