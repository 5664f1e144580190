package app.debug

import android.content.Context
import android.content.Intent

/**
 * Intents that open the app's main screen from notifications and widgets; YoActivityInput reads
 * their locationId, date and time extras.
 */
object RainIntentFactory {
    @JvmStatic
    fun createIntent(context: Context): Intent {
        return checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName)) { "launch intent missing" }
    }

    @JvmStatic
    fun createLocationIntent(context: Context, locationId: String?, date: String?, time: String?): Intent {
        val intent = createIntent(context)
        intent.action = "open"
        intent.putExtra("locationId", locationId)
        intent.putExtra("date", date)
        intent.putExtra("time", time)
        return intent
    }
}
