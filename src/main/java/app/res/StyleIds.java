package app.res;

public abstract class StyleIds {

    /** The comment actions' popup theme, read from the built resources. */
    public static int comment_popup_theme = yo.app.R.style.comment_popup_theme;

    /**
     * Style id fixed to the built resource value; a rebuild can change it.
     */
    public static int DialogThemePopover = 2132018545;

}
