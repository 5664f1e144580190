/*
 * Runs a timed startup guide that asks for background location access when a home-screen widget or
 * an active wallpaper needs the current location. StartupPromoChooser starts the step only after
 * shouldShowBackgroundLocationPrompt passes. onLaunch then builds a BackgroundLocationPermission
 * helper, stamps the guide time and requests the permission. When the helper raises finishedEvent,
 * onProgressDismissed stores the user's remember choice as the new show flag and finishes the step
 * unless a finish was already requested. onFinish disposes the helper only when finishRequested is
 * set; after a dismissal the field is already null.
 */
package app.startup

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.guide.TimedGuide
import app.host.BackgroundLocationPermission
import app.host.Host
import app.locale.LocaleManager
import app.time.TimeUtils
import yo.core.options.GeneralOptions

class BackgroundLocationStep(host: StartupPromoChooser): TimedGuide(host) {

    /**
     * Permission helper for the running prompt. It is set in onLaunch, cleared on dismissal or on
     * a requested finish, and must be non-null when onProgressDismissed reads it.
     */
    private var progress: BackgroundLocationPermission? = null

    /**
     * Kept in a field so one fixed function instance is added to finishedEvent; it passes this
     * step to the companion handler.
     */
    private val dismissListener: () -> Unit = { onProgressDismissed(this) }

    override fun onLaunch() {
        val permissionHelper = (host as StartupPromoChooser).mainFragment.permissionUiController
        val progress = BackgroundLocationPermission(permissionHelper, 2)

        val host = Host.shared
        val hasWidget = host.mainWidgetController.findHomeController() != null

        val hasWallpapers = host.hasActiveCount()

        // The widget message wins when both a widget and a wallpaper exist. With neither, launch
        // throws IllegalStateException, so the step relies on shouldShowBackgroundLocationPrompt,
        // which only passes when at least one exists.
        val appName = if (hasWidget) {
            LocaleManager.getString("YoWindow widgets are not able to display your current location.")
        } else if (hasWallpapers) {
                LocaleManager.getString("YoWindow Wallpaper is not able to display your current location.")
        }
        else throw IllegalStateException("no wallpaper or widgets found")

        progress.appName = appName

        progress.setRemindLater(true)

        progress.finishedEvent.add(dismissListener)

        val now = TimeUtils.now()
        // The same-day and 48-hour checks in shouldShowBackgroundLocationPrompt measure from this
        // stamp, so the prompt can't come back right away even if the user never answers.
        GeneralOptions.instance.backgroundLocationGuide.timestamp = now

        // Stored before the request so a finishedEvent raised during it finds a non-null helper
        // for checkNotNull in onProgressDismissed.
        this.progress = progress
        progress.requestBackgroundLocation()
    }

    override fun onFinish() {
        super.onFinish()
        if (finishRequested) {
            progress?.dispose()
            progress = null
        }
    }

    companion object {
        private fun onProgressDismissed(window: BackgroundLocationStep) {
            val options = GeneralOptions.instance
            // rememberChoice becomes the show flag; once it is false, every later check returns
            // false before any time test.
            options.backgroundLocationGuide.show = checkNotNull(window.progress).rememberChoice
            window.progress = null
            if (window.finishRequested) return
            window.finish()
        }

        fun shouldShowBackgroundLocationPrompt(activity: Activity): Boolean {
            // Background location is a separate permission only from Android 10 (Q), so earlier
            // versions never prompt.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return false
            }

            val permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            if (permission == PackageManager.PERMISSION_GRANTED) {
                // Resetting the stamp to 0 once granted means that after a later revoke, the
                // interval since 0 is huge and the 48-hour wait passes at once.
                GeneralOptions.instance.backgroundLocationGuide.timestamp = 0L
                return false
            }

            val options = GeneralOptions.instance
            if (!options.backgroundLocationGuide.show) return false

            val now = TimeUtils.now()
            val timestamp = options.backgroundLocationGuide.timestamp
            // Same-day timestamps are rejected. Otherwise 172,800,000 ms (48 h) must have passed.
            if (TimeUtils.isSameDay(timestamp)) return false
            run {
                val interval = now - timestamp
                // two days
                if (interval < 172800000L) return false
            }

            val host = Host.shared
            val hasWidget = host.mainWidgetController.findHomeController() != null
            val hasWallpapers = host.hasActiveCount()

            // Final gate: location detection must be on and a widget or active wallpaper must
            // exist, which is what onLaunch needs to pick its message.
            return host.model.locationManager.isGeoLocationEnabled && (hasWallpapers || hasWidget)
        }



    }



}
