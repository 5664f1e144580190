/*
 * Builds a ThemeSpec through the of factory, which fills background, foreground and accent colours
 * for "day" and "night"; any other id, and every id on API 31 and above, sets only the background
 * to 0 and leaves the other two null.
 */
package app.notify

import android.os.Build

class ThemeSpec private constructor(@JvmField val themeId: String) {
    @JvmField
    var backgroundColor: Int? = null
    @JvmField
    var foregroundColor: Int? = null
    @JvmField
    var accentColor: Int? = null

    companion object FACTORY {
        @JvmStatic
        fun of(inThemeId: String): ThemeSpec {
            val result = ThemeSpec(inThemeId)
            // The stored themeId keeps the caller's id even when the colours are chosen as for
            // "default".
            val themeId = if (Build.VERSION.SDK_INT >= 31) "default" else inThemeId
            when (themeId) {
                "day" -> {
                    result.backgroundColor = -0x1
                    result.foregroundColor = -0x22000000
                    result.accentColor = -0x76000000
                }

                "night" -> {
                    result.backgroundColor = -0x1000000
                    result.foregroundColor = -0x1
                    result.accentColor = -0x4c000001
                }

                else -> {
                    result.backgroundColor = 0
                }
            }
            return result
        }
    }
}
