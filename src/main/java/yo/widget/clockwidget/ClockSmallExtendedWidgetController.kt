/*
 * Combines a small clock view with an optional forecast strip into one widget. resize decides
 * whether the forecast fits below the clock and splits the height between them. setDataState must
 * supply a WidgetStyle before buildViews, which assembles both parts through WidgetBuilder with
 * matching backgrounds, line color and alpha. scheduleUpdate forwards the clock controller's
 * update events to updateSignal, and intents reach the forecast controller only while the forecast
 * is shown.
 */
package yo.widget.clockwidget

import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import app.moment.MomentModel
import app.system.SystemContext
import app.widget.forecast.ForecastModel
import app.widget.forecast.ForecastStyle
import builder.WidgetBuilder
import res.DimenRes
import forecast2.ForecastController
import forecast2.WidgetStyle
import forecastdata.ForecastDataFactory
import rs.core.event.ActionSignal
import yo.app.R
import yo.widget.WidgetController
import yo.widget.WidgetInfos

class ClockSmallExtendedWidgetController(momentModel: MomentModel) : BaseWidgetController() {
    private var forecastShown = false
    private var sizeCategory = 0
    private var forecastStyle: ForecastStyle? = null
    private var dataState: WidgetStyle? = null
    private val context: Context = SystemContext.getInstance().getAppContext()
    private val clockController = ClockSmallViewController(momentModel)
    private var forecastModel: ForecastModel? = null
    private val forecastController = ForecastController(momentModel)
    private var compactMode = false
    private var darkTheme = false
    var updateSignal: ActionSignal = ActionSignal()

    override fun dispose() {
        updateSignal.removeAll()
        val clockController = clockController
        // Only the clock controller is disposed here. updateSignal listeners are cleared first.
        clockController.dispose()
    }

    override fun handleIntent(intent: Intent): Boolean {
        // Returns false, leaving the intent unhandled, when no forecast is on screen.
        if (!forecastShown) return false
        forecastController.onReceive(intent)
        return true
    }

    fun buildViews(): RemoteViews {
        val clockController = clockController
        // Clock actions and forecast interaction are both enabled only in compact mode.
        clockController.setHasActions(compactMode)
        forecastController.setInteractionEnabled(compactMode)
        val builder = WidgetBuilder()
        // Throws if setDataState has not run yet.
        val state: WidgetStyle = checkNotNull(dataState)
        builder.setDeviceTheme(state.theme == WidgetInfos.Theme.THEME_DEVICE)
        val roundedEdges = state.roundedEdges
        builder.backgroundRes = if (roundedEdges) R.drawable.small_widget_background else R.drawable.small_widget_square_background
        builder.lineColor = state.lineColor
        builder.alpha = state.alpha
        // When the forecast sits below the clock, the clock gets a top-only rounded background.
        // The value 0 clears the override.
        clockController.setBackgroundOverride(if (roundedEdges && forecastShown) R.drawable.small_widget_top_rounded_background else 0)
        val showForecast = forecastShown && forecastController.isTimeRowVisible
        // The override is cleared on every build and set again only when the forecast time row is
        // visible.
        clockController.setColorOverride(null)
        if (showForecast) {
            val data = ForecastDataFactory.create(state, true)
            clockController.setColorOverride(data)
        }
        builder.setClockViews(clockController.createRemoteViews())
        var layoutId = R.layout.clock_small_extended_widget_layout
        if (forecastShown) {
            forecastController.setSelectedDay(sizeCategory)
            forecastController.setDayDetailsProvider(forecastStyle)
            forecastController.setActionListener(forecastModel)
            builder.setForecastViews(forecastController.buildLayout())
            layoutId =
                if (showForecast) R.layout.clock_small_extended_widget_forecast_layout else R.layout.clock_small_extended_widget_small_forecast_layout
            if (showForecast) {
                // When the full forecast layout is used, the line color and alpha follow the
                // clock's color override instead of the style's values.
                builder.lineColor = checkNotNull(clockController.getColorOverride()).color
                builder.alpha = checkNotNull(clockController.getColorOverride()).alpha
            }
        }
        builder.setLayout(layoutId)
        return builder.build()
    }

    fun getClockController(): ClockSmallViewController {
        return clockController
    }

    fun reset(widgetController: WidgetController) {
        val clockController = clockController
        clockController.initControllers()
    }

    fun setForecastStyle(forecastStyle: ForecastStyle?) {
        this.forecastStyle = forecastStyle
    }

    fun setCompactMode(compactMode: Boolean) {
        this.compactMode = compactMode
    }

    fun setDarkTheme(darkTheme: Boolean) {
        this.darkTheme = darkTheme
        val clockController = clockController
        // Dark theme makes the clock translucent and suspends the forecast controller.
        clockController.translucent = darkTheme
        val forecastController = forecastController
        forecastController.setSuspended(darkTheme)
    }

    fun setSizeCategory(sizeCategory: Int) {
        this.sizeCategory = sizeCategory
    }

    fun resize(w: Int, h: Int, horizontal: Boolean) {
        val minBigHeight = context.resources.getDimensionPixelSize(R.dimen.small_clock_widget_min_big_height)
        forecastShown = false
        // The forecast is shown only if the height exceeds minBigHeight and also covers the gap
        // plus the forecast header. Example: with minBigHeight 200, gap 10 and header 60, h = 300
        // gives the clock 200 and the forecast 90. h = 250 gives the whole height to the clock.
        if (h > minBigHeight) {
            val clockController = clockController
            clockController.setSize(w, h, horizontal)
            val forecastHeight = forecastController.getHeaderHeight()
            val forecastGap = context.resources.getDimensionPixelSize(DimenRes.forecastGap)
            if (h >= minBigHeight + forecastGap + forecastHeight) {
                clockController.setSize(w, minBigHeight, horizontal)
                forecastController.setSize(w, h - minBigHeight - forecastGap)
                forecastShown = true
            }
        }
        rs.core.print("ClockSmallExtendedViewController", "setSize: w=" + w + ", h=" + h + ", forecast=" + forecastShown)
        if (!forecastShown) {
            clockController.setSize(w, h, horizontal)
        }
    }

    fun setForecastModel(forecastModel: ForecastModel?) {
        this.forecastModel = forecastModel
    }

    fun setDataState(dataState: WidgetStyle?) {
        // A null style throws here, before any state is changed.
        checkNotNull(dataState)
        this.dataState = dataState
        val clockController = clockController
        clockController.viewConfiguration = dataState
        forecastController.setConfig(dataState)
    }

    fun scheduleUpdate() {
        // Each call connects another forwarding action to the clock's update events and then
        // starts the clock.
        clockController.getUpdateEvents().connectAction { updateSignal.emit() }
        clockController.start()
    }

    init {
        // The forecast strip is configured compact, without the add section or the extra cell.
        forecastController.addSectionEnabled = false
        forecastController.setExtraCellEnabled(false)
        forecastController.compact = true
    }

    companion object
}
