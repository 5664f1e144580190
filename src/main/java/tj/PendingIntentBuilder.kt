package tj

import android.app.PendingIntent

/**
 * Makes a widget button's PendingIntent when the views are built.
 */
interface PendingIntentBuilder {
    fun build(): PendingIntent?
}
