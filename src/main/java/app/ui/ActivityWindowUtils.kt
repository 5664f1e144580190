package app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri

object ActivityWindowUtils {
    /**
     * Opens the uri in whatever app handles it, started from the given activity.
     */
    fun openUri(activity: Activity, uri: Uri) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
