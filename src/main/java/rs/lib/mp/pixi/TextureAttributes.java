/*
 * Holds the Android WallpaperColors for a texture; getColors returns null until setColors is
 * called.
 */
package rs.lib.mp.pixi;

public final class TextureAttributes {
    private android.app.WallpaperColors colors;

    public final void setColors(android.app.WallpaperColors value) {
        this.colors = value;
    }

    public final android.app.WallpaperColors getColors() {
        return this.colors;
    }
}
