package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat

/** The app's on/off switch, as layouts and screens create it. */
class YoSwitch @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SwitchCompat(context, attrs) {
    /** The line that explains the switch; shown as its tooltip, null for none. */
    var summary: CharSequence? = null
        private set

    fun setSummary(value: CharSequence?) {
        summary = value
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            tooltipText = value
        }
    }
}
