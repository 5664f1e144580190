/*
 * Exposes layout resource ids as public, reassignable static ints: hex-named literals, one literal
 * named by its use, and location-screen fields copied from the generated R.layout class when
 * LayoutIds is initialized.
 */
package app.resources;

import yo.app.R;

// Field names follow the hexadecimal resource id they hold.
public abstract class LayoutIds {
   public static int layout7F0D0106 = 2131558662;
   public static int layout7F0D0107 = 2131558663;
   public static int layout7F0D0108 = 2131558664;
   public static int layout7F0D010A = 2131558666;
   public static int layout7F0D010B = 2131558667;
   public static int layout7F0D010C = 2131558668;
   public static int layout7F0D010D = 2131558669;
   /**
    * Named by its use rather than by its id; ViewIds holds a similarly named massAddDialogButton.
    */
   public static int massAddDialogView = 2131558672;
   public static int layout7F0D01D7 = 2131558871;

   /**
    * The location screens' layouts.
    */
   public static int bannerItem = R.layout.location_banner_item;
   public static int headerItem = R.layout.location_header_item;
   public static int locationItem = R.layout.location_item;
   public static int locationPicker = R.layout.location_picker_activity;
   public static int locationProperties = R.layout.location_properties_activity;
   public static int weatherProperties = R.layout.location_weather_properties;
}
