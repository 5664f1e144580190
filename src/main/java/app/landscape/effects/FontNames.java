/*
 * Creates one shared instance when the class loads and hands out two font family names: the plain
 * sans-serif default and its light variant.
 */
package app.landscape.effects;

public final class FontNames {

    public static final FontNames INSTANCE;
    private static final String defaultFont;

    static {
        FontNames fontNames = new FontNames();
        INSTANCE = fontNames;
        defaultFont = "sans-serif";
    }

    private FontNames() {
    }

    public final String getLightFontName() {
        return "sans-serif-light";
    }

    public final String getFontName() {
        return defaultFont;
    }
}
