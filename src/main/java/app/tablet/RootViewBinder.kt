/*
 * Builds a TimeBar on first request and keeps it in step with the app. The bar's time model copies
 * the app moment, and user changes to the bar are pushed back as an instant moment. Day count,
 * hour step and visible hours follow the landscape context, license and debug options. All
 * subscriptions are made in initView, so dispose removes the view-bound ones only when the view
 * exists.
 */
package app.tablet

import landscape4.UpdateDelta
import runtime.Clock
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.event.SimpleEventListener
import app.time.Moment
import chart.temperature.TimeBar
import xd.YoGlView
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

/**
 * Owns the root-view wiring: the [TimeBar] view and the model/context event handlers that
 * keep it in sync. Listener registrations stay on the right dispatchers so they can be
 * removed in [dispose]. View creation is deferred to [getOrCreateView].
 */
class RootViewBinder(private val rootView: YoGlView) {
    /**
     * Stays uninitialised until getOrCreateView; getView before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var view: TimeBar

    private fun initView(): TimeBar {
        val clientData = rootView.clientData
        view = TimeBar(clientData.location, clientData.momentModel)
        rootView.screen.landscapeContext.onChange.add(contextHandler)
        clientData.momentModel.moment.onChange.add(stageHandler)
        getView().timeModel.assign(clientData.momentModel.moment)
        // momentHandler is attached after the first assign, so copying the app moment in is not
        // sent back as a bar change.
        getView().timeModel.onChange.add(momentHandler)

        updateDayCount()
        updateLicenseLimit()
        YoModel.licenseManager.onChange.add(licenseHandler)

        updateDebugOptions()
        YoModel.options.onChange.addListener(optionsHandler)

        return getView()
    }

    fun getView(): TimeBar = view

    fun getOrCreateView(): TimeBar {
        // The view is created once; later calls return the same instance.
        if (!this::view.isInitialized) {
            initView()
        }
        return getView()
    }

    fun dispose() {
        // The license listener is removed even if the view was never created; the other listeners
        // are removed only if initView ran.
        YoModel.licenseManager.onChange.remove(licenseHandler)
        if (this::view.isInitialized) {
            getView().timeModel.onChange.remove(momentHandler)
            rootView.clientData.momentModel.moment.onChange.remove(stageHandler)
            rootView.screen.landscapeContext.onChange.remove(contextHandler)
            YoModel.options.onChange.unsubscribe(optionsHandler)
        }
    }

    private val optionsHandler = object : SimpleEventListener {
        override fun onEvent() {
            // Starts the main clock and defers the update to the view's ticker.
            val clock = Clock.getMainThread()
            clock.start()
            rootView.ticker.post { updateDebugOptions() }
        }
    }

    private val licenseHandler: () -> Unit = {
        val clock = Clock.getMainThread()
        clock.start()
        rootView.ticker.post { updateLicenseLimit() }
    }

    private val momentHandler = object : ObjectEventListener<Moment> {
        // A change made on the time bar stops landscape inertia and becomes the app's instant
        // moment.
        override fun onEvent(value: Moment) {
            rootView.screen.landscapeController.stopInertia()
            val moment = getView().timeModel
            rootView.clientData.getMomentController().setInstantMoment(moment)
        }
    }

    private val stageHandler = object : ObjectEventListener<Moment> {
        override fun onEvent(value: Moment) {
            // momentHandler is detached around the assign, so copying the app moment into the bar
            // is not treated as a bar change and sent back.
            getView().timeModel.onChange.remove(momentHandler)
            val clientData = rootView.clientData
            getView().timeModel.assign(clientData.momentModel.moment)
            getView().timeModel.onChange.add(momentHandler)
        }
    }

    private val contextHandler = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            // The cast throws if the delta is not an UpdateDelta; only full changes or day changes
            // refresh the day count.
            val delta = value.delta as UpdateDelta
            if (delta.allChanged || delta.dayChanged) {
                updateDayCount()
            }
        }
    }

    private fun updateLicenseLimit() {
        val licenseManager = YoModel.licenseManager
        // A free license passes its limited day count as the hour step (a 3-day limit passes 3);
        // any other license passes -1.
        val hourStep = if (licenseManager.isFree) licenseManager.limitedDaysCount else -1
        getView().setHourStep(hourStep)
    }

    private fun updateDebugOptions() {
        getView().setVisibleHours(DebugOptions.minHoursToFillScreen)
    }

    private fun updateDayCount() {
        // The forecast's day count becomes the bar's top offset.
        val dayCount = rootView.screen.landscapeContext.momentModel.location.weather.forecast.dayCount
        getView().setTopOffset(dayCount)
    }

}
