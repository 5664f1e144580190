/*
 * Creates and drives the HUD's TimeIndicator for a LandscapeHudScreen. ensureView builds the view
 * once, attaches a TapListener, and adds listeners for moment deltas, size changes and swipe cell
 * changes; dispose removes them. Moment and cell changes rerun updateState, which decides whether
 * the time label shows the date and whether it is active. Size changes invalidate the screen, and
 * a tap resets the HUD scroll when the HUD is hidden. ensureView must run before getView, refresh
 * or updateStyle, because the view is lateinit.
 */
package app.tablet

import app.landscape.effects.TimeIndicator
import app.track.TapListener
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.InputEvent
import app.time.TimeUtils
import yo.lib.mp.model.options.UiOptions

class HeaderLocationController(private val screen: LandscapeHudScreen) {
    /**
     * Reading this before ensureView throws UninitializedPropertyAccessException.
     */
    private lateinit var view: TimeIndicator
    private var viewBinder: TapListener? = null

    private val hudListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            this@HeaderLocationController.onUpdate()
        }
    }

    private val infoListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            onUpdate()
        }
    }

    private val refreshListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            this@HeaderLocationController.onRefresh()
        }
    }

    /**
     * A tap only acts when the HUD is hidden.
     */
    private val tapListener: TapListener.TapHandler = object : TapListener.TapHandler() {
        override fun onTap(e: InputEvent) {
            this@HeaderLocationController.handleTap()
        }
    }

    private fun handleTap() {
        showHudIfHidden()
    }

    private fun getScreen(): LandscapeHudScreen {
        return screen
    }

    private fun onUpdate() {
        updateState()
    }

    private fun onRefresh() {
        this.getScreen().invalidate()
    }

    private fun showHudIfHidden() {
        if (!UiOptions.hud.isVisible) {
            screen.hud.resetScroll()
        }
    }

    private fun createView(): TimeIndicator {
        val data = screen.view.clientData
        // The view is assigned first because every later step reads it through getView.
        view = TimeIndicator(data.momentModel.moment)
        getView().setScrollTarget(screen.hudReadConflict)
        getView().isInteractive = true
        val viewBinder = TapListener()
        viewBinder.attach(getView(), tapListener)
        this.viewBinder = viewBinder
        screen.view.clientData.momentModel.deltaEvent.addListener(hudListener)
        getView().sizeChanged.addListener(refreshListener)
        screen.hud.swipeController.cellChanged.addListener(infoListener)
        return getView()
    }

    /**
     * Applies the screen's style index (the HUD restyles every controller on a change).
     */
    fun updateStyle() = updateState()

    /**
     * An empty forecast makes isPolarDay false.
     */
    private fun updateState() {
        val data = screen.view.clientData
        val model = data.momentModel
        val infoModel = screen.hud.swipeController
        val contract = data.location.weather.forecast.getIntervals().lastOrNull()
        // isPolarDay is true when the moment's local time compares on or after the last forecast
        // interval's start, converted to the moment's time zone.
        val isPolarDay = if ( contract != null) {
            val today = TimeUtils.gmtToLocal(contract.start, model.moment.getTimeZone())
            TimeUtils.compareDates(model.moment.localTime, today, true) >= 0
        } else false
        val timeLabel = getView().getTimeLabel()
        // && binds tighter than ||, so the date shows for style 2, for a non-live moment on cell
        // 1, or when isPolarDay holds.
        timeLabel.setShowDate(
            screen.styleIndex == 2 ||
                    !model.moment.isLive() && infoModel.cellIndex == 1 || isPolarDay)
        // The label is active only for style index 0.
        timeLabel.setActive(screen.styleIndex == 0)
    }

    fun dispose() {
        // Does nothing if the view was never created, since no listeners were attached.
        if (!this::view.isInitialized) {
            return
        }
        viewBinder?.detach()
        viewBinder = null
        screen.view.clientData.momentModel.deltaEvent.removeListener(hudListener)
        getView().sizeChanged.removeListener(refreshListener)
        screen.hud.swipeController.cellChanged.removeListener(infoListener)
    }

    fun getView(): TimeIndicator {
        return this.view
    }

    fun refresh() {
        this.updateState()
    }

    /**
     * Repeated calls return the same view without attaching listeners again.
     */
    fun ensureView(): TimeIndicator {
        if (!this::view.isInitialized) {
            createView()
        }
        return getView()
    }

}
