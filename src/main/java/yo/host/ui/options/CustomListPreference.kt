/*
 * A ListPreference whose dialog has no positive button, because the getter always returns null
 * whatever text is set.
 */
package yo.host.ui.options

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference

class CustomListPreference : ListPreference {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context) : super(context) {
        positiveButtonText = null
    }

    override fun getPositiveButtonText(): CharSequence? {
        return null
    }
}
