/*
 * Holds the current Android wallpaper colors and dispatches colorsChanged with the new value
 * whenever it changes. Values come either from sky colors, converted into primary, secondary and
 * tertiary colors, or straight from texture attributes.
 */
package landscape2

import android.app.WallpaperColors
import android.graphics.Color
import android.os.Build
import rs.core.event.FunctionSignal
import rs.lib.mp.pixi.TextureAttributes

class WallpaperColorsHolder {
    val colorsChanged = FunctionSignal()

    var colors: WallpaperColors? = null
        set(value) {
            // The comparison uses equality, so setting an equal value, including null again,
            // dispatches nothing.
            if (field != value) {
                field = value
                colorsChanged.dispatch(value)
            }
        }

    fun updateFromMpColors(mpColors: SkyColors) {
        // The WallpaperColors constructor needs API 27, so on older devices this call leaves the
        // colors unchanged.
        if (Build.VERSION.SDK_INT < 27) return
        colors = WallpaperColors(
            Color.valueOf(mpColors.primaryColor),
            Color.valueOf(mpColors.secondaryColor),
            Color.valueOf(mpColors.tertiaryColor)
        )
    }

    // The landscapes pass their colors under these names.

    fun setColors(skyColors: SkyColors) = updateFromMpColors(skyColors)

    fun add(skyColors: SkyColors) = updateFromMpColors(skyColors)

    fun update(textureExtra: TextureAttributes) = updateFromTextureExtra(textureExtra)

    fun updateFromTextureExtra(textureExtra: TextureAttributes) {
        colors = textureExtra.colors
    }
}
