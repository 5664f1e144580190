/*
 * Reports portrait mode by reading the Android resources' current configuration on each access.
 */
package app.orientation

import android.content.Context
import android.content.res.Configuration
import storage.OrientationBase

class OrientationChecker(private val context: Context) : OrientationBase() {
    override val isPortrait: Boolean
        get() = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
}
