package measure

import android.content.Context

/**
 * The widest temperature text a widget cell must hold, for measuring before the data is known:
 * two digits (signs and degree marks are added by the caller as the unit system shows them).
 */
class TemperatureFormatter(private val context: Context) {
    fun getSampleText(): String = "00"
}
