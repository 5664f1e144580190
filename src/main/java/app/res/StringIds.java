package app.res;

public abstract class StringIds {

    /**
     * Numeric resource id used in place of the generated constant; it must match the built
     * resources.
     */
    public static int app_name = 2131100574;

    /** The landscape card's toolbar colour (a color resource). */
    public static int toolbar_background = yo.app.R.color.toolbar_background;
    
}
