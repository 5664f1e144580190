/*
 * Masks uiMode to its night bits; only UI_MODE_NIGHT_YES counts, so undefined gives false.
 */
package theme

import android.content.res.Configuration

object ThemeUtil {
    @JvmStatic
    fun isNightMode(configuration: Configuration): Boolean {
        return configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }
}
