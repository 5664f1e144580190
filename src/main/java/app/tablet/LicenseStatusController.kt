/*
 * Lazily builds a ForecastPanel for the client's location and keeps its date model and the client
 * moment in sync both ways. The pendingInit flag blocks the panel-to-moment direction while the
 * panel is being filled from the moment, so an update does not echo back. A license listener
 * refreshes the panel's highlight index, and dispose unhooks all three listeners once the panel
 * exists.
 */
package app.tablet

import app.forecast.ForecastPanel
import app.time.Moment
import xd.YoGlView
import rs.core.event.ObjectEventListener
import yo.lib.mp.model.YoModel

class LicenseStatusController(private val rootView: YoGlView) {
    private var pendingInit = true

    lateinit var view: ForecastPanel
        private set

    /**
     * Raises pendingInit around the assignment so settingsListener ignores the change event it
     * causes.
     */
    private val sceneListener = object : ObjectEventListener<Moment> {
        override fun onEvent(value: Moment) {
            pendingInit = true
            val d = rootView.clientData.momentModel.moment
            view.dateModel.assign(d)
            pendingInit = false
        }
    }

    /**
     * Stops landscape inertia before pushing the panel's date into the client moment.
     */
    private val settingsListener = object : ObjectEventListener<Moment> {
        override fun onEvent(value: Moment) {
            if (pendingInit) return
            rootView.screen.landscapeController.stopInertia()
            rootView.clientData.momentModel.moment.assign(view.dateModel)
        }
    }

    private val licenseListener: () -> Unit = listener@{
        // Skips the refresh while the root view is running.
        if (rootView.isRunning) return@listener
        rootView.stage.threadController.remove { updateLicenseLabel() }
    }

    private fun createView(): ForecastPanel {
        val density = rootView.stage.manager.densityScale

        val holder = rootView.clientData

        holder.momentModel.moment.changeEvent.add(sceneListener)

        view = ForecastPanel(holder.location)
        view.setFocused(true)

        view.dateModel.changeEvent.add(settingsListener)
        view.dateModel.assign(holder.momentModel.moment)

        view.sideMargin = (20 * density).toInt()
        // Cleared only after the first assign, so that initial change event is ignored.
        pendingInit = false

        updateLicenseLabel()
        YoModel.licenseManager.onChange.add(licenseListener)
        return view
    }

    private fun updateLicenseLabel() {
        val licenseManager = YoModel.licenseManager
        // Free licenses highlight the limited day count, and any other license gets -1.
        val days = if (licenseManager.isFree) {
            licenseManager.limitedDaysCount
        } else {
            -1
        }
        view.highlightIndex = days
    }

    /**
     * If used before any view usage, then do nothing.
     */
    fun dispose() {
        // Without a created panel no listener was added, so there is nothing to remove.
        if (!::view.isInitialized) {
            return
        }
        YoModel.licenseManager.onChange.remove(licenseListener)
        rootView.clientData.momentModel.moment.changeEvent.remove(sceneListener)
        view.dateModel.changeEvent.remove(settingsListener)
        view.dispose()
    }

    fun getOrCreateView(): ForecastPanel {
        if (!::view.isInitialized) {
            view = createView()
        }
        return view
    }
}
