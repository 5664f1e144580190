/*
 * Holds three fixed numeric image resource ids as mutable static fields.
 */
package app.ui3;

public abstract class ResIdsImages {
    public static int imageIdFirst=2131231111;
    public static int imageIdSecond=2131231112;
    public static int imageIdThird=2131231113;

}
