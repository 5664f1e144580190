/*
 * Runs a timed startup guide that takes the user through StoragePermissionWizard in MIGRATION mode
 * and starts LandscapeMigrationTask when the wizard returns OK. shouldShowMigration gates it:
 * Android Q or later, the authored-landscapes guide still on, no purchase, a day since the last
 * showing, storage read permission, and at least one photo in the scanned directory. onLaunch
 * creates the wizard, listens for its result and stamps the guide time. The listener saves the
 * show-again answer, clears the wizard and finishes the step. onFinish cancels the wizard only
 * when a finish was requested.
 */
package app.startup

import android.Manifest
import android.content.Context
import android.os.Build
import app.activity.GameMode
import app.activity.StoragePermissionWizard
import app.device.info.DeviceUtils
import app.guide.TimedGuide
import app.landscape.fix.LandscapeMigrationTask
import checks.PermissionChecks
import photo.PhotoLoader
import app.time.TimeUtils
import java.io.File
import rs.core.event.ObjectEventListener
import yo.core.options.AppOptions
import yo.core.options.GeneralOptions

class MigrationStep(host: StartupPromoChooser) : TimedGuide(host) {

    /**
     * Non-null only while the wizard runs. onLaunch requires it to be null, and the result
     * listener requires it to be non-null.
     */
    private var wizard: StoragePermissionWizard? = null

    private val wizardListener = object : ObjectEventListener<Any> {

        override fun onEvent(event: Any) {
            // Any event that is not a StoragePermissionWizard.Result fails this cast with
            // ClassCastException.
            onResult(event as StoragePermissionWizard.Result)
        }

        fun onResult(result: StoragePermissionWizard.Result) {
            val guideOptions = GeneralOptions.instance.authoredLandscapesGuide
            guideOptions.show = checkNotNull(wizard).isShowAgain()
            wizard = null
            // A step that is already finishing neither finishes again nor starts migration, even
            // on OK.
            if (finishRequested) return

            finish()
            // Only an OK result starts migration; any other result just closes the step.
            if (StoragePermissionWizard.Result.OK == result) startMigrationService()
        }

    }

    private fun startMigrationService() {
        val intent = LandscapeMigrationTask()
        intent.start()
    }

    override fun onLaunch() {
        // Launching twice without a result in between fails this check.
        DeviceUtils.requireNull(wizard, "Wizard NOT null")
        val fragment = (host as StartupPromoChooser).mainFragment
        val wizard = StoragePermissionWizard(fragment, fragment.activityResultController)
        wizard.resultEvents.add(wizardListener)
        wizard.start(GameMode.MIGRATION)
        this.wizard = wizard
        // The same-day and 24-hour checks in shouldShowMigration measure from this stamp.
        GeneralOptions.instance.authoredLandscapesGuide.timestamp = TimeUtils.now()
    }

    override fun onFinish() {
        super.onFinish()
        if (finishRequested) {
            wizard?.cancel()
            wizard = null
        }
    }

    companion object {
        fun shouldShowMigration(context: Context): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false

            val options = GeneralOptions.instance
            if (!options.authoredLandscapesGuide.show) return false
            if (AppOptions.isPurchased()) return false


            val now = TimeUtils.now()
            val timestamp = options.authoredLandscapesGuide.timestamp
            // A timestamp from the same day fails. An older one has to be at least 86,400,000 ms
            // (24 h) old.
            if (TimeUtils.isSameDay(timestamp)) return false
            val interval = now - timestamp
            // one day
            if (interval < 86400000L) return false

            if (!PermissionChecks.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) return false

            val loader = PhotoLoader(context)
            val dirName = loader.getDirectory(1)
            val files = PhotoLoader.listPhotos(File(dirName))
            // With no photos there is nothing to migrate, so the guide is switched off for good
            // instead of being checked again every day.
            if (files.isEmpty()) {
                options.authoredLandscapesGuide.show = false
                return false
            }

            return true
        }
    }


}
