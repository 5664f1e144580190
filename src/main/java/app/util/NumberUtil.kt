package app.util

import java.util.Locale

object NumberUtil {

    /**
     * The value with the given count of decimals after the point ("." in every locale): (2.345f,
     * 1) gives "2.3".
     */
    @JvmStatic
    fun formatDecimal(value: Float, decimals: Int): String = String.format(Locale.US, "%.${decimals}f", value)

    @JvmStatic
    fun formatDecimal(value: Double, decimals: Int): String = String.format(Locale.US, "%.${decimals}f", value)
}
