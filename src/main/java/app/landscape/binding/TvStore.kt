package app.landscape.binding

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import app.analytics.ErrorReporter
import app.store.StoreLauncher

/**
 * A TV has no in-app purchase screen: the app's page in the TV's store app is opened instead, and
 * failing that the store's web page.
 */
fun StoreLauncher.openTvStore(activity: Activity) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName))
    try {
        activity.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        ErrorReporter.report(e)
        openAppStore(activity)
    }
}
