package app.res;

public abstract class DimensionIds {

    /**
     * Raw resource ids; they must match the values in the built resources or lookups will fail.
     */
    public static int item_outline_width = 2131165334;
    public static int swipable_button_width = 2131165485;
    public static int yoHeaderHeight = 2131166423;

    /** The landscape card's dimensions, by their resource names. */
    public static int comment_placeholder_height = yo.app.R.dimen.comment_placeholder_height;
    public static int coverHeight = yo.app.R.dimen.cover_height;
    /** A landscape category item's height (the random landscape's square image). */
    public static int itemHeight = yo.app.R.dimen.item_height;



}
