/*
 * Public, non-final static ints holding drawable resource ids; any code can read or reassign them
 * by field name.
 */
package app.resources;

public abstract class DrawableIds {
   public static int imageDefault = 2131230969;
   public static int imageAlt = 2131230970;
   public static int imageRain = 2131231004;
   public static int imageSnow = 2131231009;
   public static int imageStorm = 2131231062;
   public static int imageSky = 2131231063;
}
