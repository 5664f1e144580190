package app.res;

public abstract class StyleIds {

    /**
     * Style id fixed to the built resource value; a rebuild can change it.
     */
    public static int DialogThemePopover = 2132018545;

}
