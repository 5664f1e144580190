/*
 * Runs a fixed list of scripts one at a time in a loop, cancelling the current script before
 * starting the next. On construction it loads the "ru" locale bundle, installs it, and renames the
 * session's location on the main thread. Scenes read that bundle later for their city names.
 */
package promo2

import app.window.AppWindow
import app.location.Localization
import script.Script
import runtime.Clock
import yo.lib.mp.model.YoModel

class SceneCycler(
    val window: AppWindow
) {

    private val tasks = arrayOf<Script>(
        VillageSeasonScene(this),
    )
    private var current: Script? = null
    private var index = 0
    private val delayMs = 5000L
    var localeBundle: Localization.LocaleBundle

    init {
        val location = this.window.landscapeSession.location
        val locationBundle = Localization.findLocale("ru")
        Clock.mainThread().execute {
            // getInfo must be non-null when this runs on the main thread, or checkNotNull throws.
            checkNotNull(location.getInfo()).apply {
                this.setName(checkNotNull(locationBundle.names["10"]))
                this.apply()
            }
            val locationManager = YoModel.locationManager
            locationManager.notifyLocationChanged()
            locationManager.pulseWorker()
        }
        localeBundle = locationBundle
        Localization.setupLocale(
            locationBundle,
            {}
        )
    }

    fun advance() {
        cycleTask()
    }

    fun cycleTask() {
        current?.cancel()
        // After the last script the index wraps to the first one. With the single scene listed
        // here, each call cancels that scene and starts it again.
        if (index == tasks.size) {
            index = 0
        }
        val next = tasks[index]
        next.start()
        current = next
        index++
    }
}
