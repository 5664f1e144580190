/*
 * Keeps one home-screen forecast widget's RemoteViews in step with its location's weather and
 * moment model. onStarted subscribes to location changes, moment deltas, widget-selection changes
 * and remote config, and configures the forecast cache; onStop undoes these subscriptions and
 * disposes the cell controllers. Every redraw goes through createRemoteViews, which rebuilds the
 * ForecastController list, one per reported size on Android 12 and later or a single
 * orientation-sized one otherwise. updateViews then pushes the result to AppWidgetManager. The
 * controllers call back through updateIntentFactory and clickIntentFactory for their pending
 * intents, and through changeEvent to trigger a redraw.
 */
package app.widget.forecast

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.DisplayMetrics
import android.util.SizeF
import android.widget.RemoteViews
import debug.DebugFlags
import app.device.info.DeviceUtils
import forecast2.ForecastController
import forecast2.WidgetStyle
import app.host.Host
import app.host.MomentChangeEvent
import app.debug.RainIntentFactory
import app.location2.Location3
import app.location2.RefreshFlags
import app.location2.LocationInfo
import app.analytics.Logger
import app.moment.MomentDelta
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.event.SimpleEventListener
import tj.WidgetSizes
import device.DeviceInfo
import app.time.TimeUtils
import app.util.DimenUtils2
import app.util.PendingIntents
import app.weather.ForecastWeather
import app.weather.WeatherUpdater
import weather2.WeatherCacheLoadTask
import app.weather2.AppSettings
import widget.render.WidgetBinder
import widgetutil.SizedRemoteViews
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.widget.WidgetController
import yo.widget.WidgetInfo
import yo.widget.forecast.ForecastWidgetConfigurationActivity
import yo.widget.forecast.ForecastWidgetProvider

class ForecastWidgetController : WidgetController, ForecastWidgetHost, Parcelable {
    /**
     * Assigned from options changes and from the first fallback load in loadWidgetParams. Drawing
     * reads its sizes from getWidgetData() or widgetOptions instead.
     */
    private var widgetParams: WidgetSizes? = null
    private val orientationListener = object : Host.OrientationListener {
        override fun onOrientationChange(isPortrait: Boolean) {
            logDebug(debugTag, "onOrientationChanged: isPortrait=%b", isPortrait)
            refreshIfNeeded()
        }
    }
    /**
     * A remote config change only re-reads the aggressive background download switch for the
     * forecast.
     */
    private val remoteConfigListener = SimpleEventListener { applyBackgroundDownloadConfig() }
    /**
     * Given to every cell controller as its day-details provider. It builds update broadcasts, or
     * rain activity intents, through createUpdateIntent.
     */
    private val updateIntentFactory = ForecastStyle { i1, z, locationInfo, l1 -> createUpdateIntent(i1 ,z ,locationInfo ,l1) }
    private val clickIntentFactory = ForecastModel { i1, z, locationInfo, l1 -> createClickIntent(i1 ,z ,locationInfo ,l1) }
    /**
     * Rebuilt on every createRemoteViews call with one controller per rendered size. Only the
     * first one receives onNewIntent.
     */
    private val viewControllers = ArrayList<ForecastController>()

    private val locationDeltaListener: (DeltaEvent) -> Unit = { e -> onLocationDelta(e) }

    private val momentModelListener: (Event) -> Unit = { e -> onMomentModelDelta(e) }

    private val locationUpdateListener = object : ObjectEventListener<Any> {
        override fun onEvent(e: Any) {
            onLocationUpdate(e as MomentChangeEvent)
        }

        fun onLocationUpdate(e: MomentChangeEvent) {
            // Moment-change events for other ids are ignored; the id match ignores case.
            if (!e.momentId.equals(locationHolder.location.id, ignoreCase = true)) {
                return
            }
            for (viewController in viewControllers) {
                viewController.onLocationEvent(e)
            }
        }
    }

    /**
     * Unlike createUpdateIntent, the item id is fixed at -1, and the extras carry location and
     * time rather than a date.
     */
    private fun createClickIntent(i1: Int, z: Boolean, locationInfo: LocationInfo, l1: Long): PendingIntent {
        val intent = createWidgetIntent(z, -1)
        putLocationExtras(intent, locationInfo, l1)
        return wrapPendingIntent(intent, z, nextRequestCode())
    }

    /**
     * Only a location switch matters here. Outside testing, and with verbose checks on, it starts
     * a forecast cache load with geo lookup for the new location.
     */
    private fun onLocationDelta(e: DeltaEvent) {
        val delta = e.delta as RefreshFlags
        if (delta.switched) {
            if (!DebugFlags.isTesting && DeviceUtils.verboseChecks) {
                val locationId: Location3 = locationHolder.location
                val task = WeatherCacheLoadTask(AppSettings.createRequest(locationId.id, "forecast"))
                task.setGeoLookupEnabled(true)
                task.start()
            }
        }
    }

    /**
     * Ignored while refreshing. Otherwise only an all, weather or day change, or a location delta,
     * requests a redraw.
     */
    private fun onMomentModelDelta(event: Event) {
        if (refreshing) {
            return
        }
        val delta = (event as DeltaEvent).delta as MomentDelta
        if (delta.allChanged || delta.weatherChanged || delta.dayChanged || delta.locationDelta != null) {
            requestUpdate()
        }
    }

    /**
     * The orientation listener registered here is removed in onStop, not in a finalizer.
     */
    constructor(context: Context, widgetInfo: WidgetInfo) : super(context, widgetInfo, "ForecastWidgetController" ) {
        Host.shared.addOrientationListener(orientationListener)
        hasForecast = true
    }

    /**
     * The date is always formatted from l1. For example, l1 = 0 also adds "live" = true next to
     * the date formatted from 0.
     */
    private fun putTimeExtras(intent: Intent, l1: Long) {
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, locationHolder.widgetInfo.widgetId)
        intent.putExtra("locationId", locationHolder.location.id)
        intent.putExtra("date", TimeUtils.formatDate(l1))
        if (l1 == 0L) {
            intent.putExtra("live", true)
        }
    }

    fun onReset() {
    }

    override fun isWidgetEnabled(): Boolean = super.isWidgetEnabled()

    /**
     * New options replace widgetParams and request a redraw.
     */
    override fun onAppWidgetOptionsChanged(optionsBundle: Bundle) {
        super.onAppWidgetOptionsChanged(optionsBundle)
        widgetParams = WidgetSizes(optionsBundle)
        requestUpdate()
    }

    override fun onNewIntent(intent: Intent?) {
        logDebug(debugTag, "onReceive: widgetId=%d, intent=%s", locationHolder.widgetInfo.widgetId, intent)
        if (!isWidgetEnabled()) {
            return
        }
        // With no controller built yet, the intent is dropped.
        if (!viewControllers.isEmpty()) {
            viewControllers[0].onReceive(intent)
        }
    }

    override fun setWidgetData(d: WidgetSizes?) {
        super.setWidgetData(d)
    }

    override fun setWidgetEnabled(enabled: Boolean) {
        super.setWidgetEnabled(enabled)
        for (viewController in viewControllers) {
            viewController.setInteractionEnabled(enabled)
        }
    }

    override fun getWidgetData(): WidgetSizes? = super.getWidgetData()

    /**
     * Stored widget data wins. Otherwise the sizes come from widgetOptions and are corrected by
     * fixProblemWidgetSize, while widgetParams keeps the uncorrected copy.
     */
    private fun loadWidgetParams(): WidgetSizes {
        var widgetData = getWidgetData()
        if (widgetData == null) {
            val f = WidgetSizes(widgetOptions)
            widgetData = fixProblemWidgetSize(f)
            widgetParams = f
        }
        return widgetData
    }

    // Some devices report a minimum width larger than the display; in portrait the sizes are then derived from the display.
    private fun fixProblemWidgetSize(widgetData: WidgetSizes): WidgetSizes {
        val displayMetrics: DisplayMetrics = context.resources.displayMetrics
        var widgetWidth = DimenUtils2.dpToPxInt(context, widgetData.minWidth)
        val minSide: Int = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels)
        val isPortrait: Boolean = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        // Broken means the minimum width in px is 0 or less, or wider than the display's shorter
        // side. Example: 400 dp at density 3 is 1200 px, which exceeds 1080 on a 1080×2340
        // display.
        val broken = !(widgetWidth in 1..minSide)
        val fixedData = widgetData.copy()
        if (broken && isPortrait) {
            logDebug(debugTag, "checkProblemWidgetSize: isSuspiciousDevice=%b, isPortrait=%b", broken, isPortrait)
            logDebug(debugTag, "checkProblemWidgetSize: %s", widgetData)
            val cellWidth = context.resources.getDimensionPixelSize(R.dimen.forecast_cell_width)
            // The replacement width in dp is the display width minus one cell, divided by density.
            // Example: (1080 − 180) / 3 = 300.
            widgetWidth = ((displayMetrics.widthPixels - cellWidth) / displayMetrics.density).toInt()
            fixedData.minWidth = widgetWidth
            // Only zero fields are filled: maxWidth takes the new width, and maxHeight takes
            // minHeight.
            if (fixedData.maxWidth == 0) {
                fixedData.maxWidth = widgetWidth
            }
            if (fixedData.minHeight == 0) {
                fixedData.minHeight = 124
            }
            if (fixedData.maxHeight == 0) {
                fixedData.maxHeight = fixedData.minHeight
            }
            logDebug(
                debugTag,
                "checkProblemWidgetSize.: display:w=%d,h=%d,den=%f, customMinWidth=%d",
                displayMetrics.widthPixels,
                displayMetrics.heightPixels,
                displayMetrics.density,
                widgetWidth
            )
        }
        // In portrait, minHeight always takes the original maxHeight, broken or not, so the
        // portrait fallback in createRemoteViews draws at the taller size.
        if (isPortrait) {
            fixedData.minHeight = widgetData.maxHeight
        }
        return fixedData
    }


    /**
     * Each controller redraws the widget on its changeEvent and takes its style from viewTheme and
     * the widget info, a px size, both intent factories and this as click handler. It is suspended
     * while refreshing.
     */
    private fun createCellController(width: Int, height: Int): ForecastController {
        val widgetInfos = viewTheme
        val momentModel = locationHolder.monitor
        val viewController = ForecastController(momentModel).also { vc ->
            vc.changeEvent.addAction { updateViews() }
            val info = locationHolder.widgetInfo
            vc.setConfig(WidgetStyle.fromWidgetConfig(widgetInfos, info))
            vc.setSize(width, height)
            vc.setDayDetailsProvider(updateIntentFactory)
            vc.setActionListener(clickIntentFactory)
            vc.setClickHandler(this)
            val widgetInfo = widgetInfos.getWidgetInfo(widgetId)
            // Disabled widgets always start on day 0. Enabled ones restore the counter kept by
            // widgetSelectionController.
            val selectedDayIndex = if (isWidgetEnabled()) Host.shared.widgetSelectionController.getCounter(info.widgetId) else 0
            logDebug(debugTag, "createView: id=%d, selectedDay=%d", info.widgetId, selectedDayIndex)
            vc.setSelectedDay(selectedDayIndex)
            vc.setConfig(WidgetStyle.fromWidgetConfig(widgetInfos, info))
            vc.setSuspended(refreshing)
            // The extra cell is set only when viewTheme knows this widget id.
            widgetInfo?.let { vc.setExtraCellEnabled(it.isShowControls()) }
        }
        return viewController
    }

    private fun createUpdateIntent(i1: Int, z: Boolean, locationInfo: LocationInfo?, l1: Long): PendingIntent {
        val intent = createWidgetIntent(z, i1)
        putTimeExtras(intent, l1)
        return wrapPendingIntent(intent, z, nextRequestCode())
    }

    private fun disposeViewControllers() {
        for (viewController in viewControllers) {
            viewController.dispose()
        }
        viewControllers.clear()
    }

    /**
     * true opens the rain activity with action "open". false builds an ACTION_APPWIDGET_UPDATE
     * broadcast to ForecastWidgetProvider carrying the item id.
     */
    private fun createWidgetIntent(z: Boolean, i1: Int): Intent {
        val intent: Intent
        if (z) {
            intent = RainIntentFactory.createIntent(context)
            intent.action = "open"
        } else {
            intent = Intent(context, ForecastWidgetProvider::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            intent.putExtra("extra_item_id", i1)
        }
        return intent
    }

    /**
     * The request code comes from nextRequestCode() on each call, so separate cells get separate
     * PendingIntents instead of replacing one another.
     */
    private fun wrapPendingIntent(intent: Intent, z: Boolean, i1: Int): PendingIntent {
        return if (z) PendingIntents.getActivity2(context, i1, intent, PendingIntent.FLAG_UPDATE_CURRENT) else PendingIntents.getBroadcast2(context, i1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun applyBackgroundDownloadConfig() {
        val model = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed()
        locationHolder.location.weather.forecast.setActive(model)
    }

    /**
     * l1 = 0 marks the intent live; any other value adds a formatted "time".
     */
    protected fun putLocationExtras(intent: Intent, locationInfo: LocationInfo, l1: Long) {
        val id = locationInfo.id
        intent.putExtra("locationId", locationHolder.location.id)
        if (l1 == 0L) {
            intent.putExtra("live", true)
        } else {
            intent.putExtra("time", TimeUtils.formatDateTime(l1))
        }
        intent.putExtra("appWidgetId", locationHolder.widgetInfo.widgetId)
    }

    /**
     * Two reported sizes that are the widget's portrait and landscape sizes are shown one per
     * orientation rather than chosen by size.
     */
    private fun isSplitLayout(): Boolean {
        // Example: reported sizes (300×200, 500×120) with portrait 300×200 and landscape 500×120
        // give true. A third size, or any mismatch, gives false.
        val data = WidgetSizes(widgetOptions)
        val sizes = data.sizes ?: return false
        if (sizes.size != 2) return false
        val portrait = SizeF(data.portraitWidth.toFloat(), data.portraitHeight.toFloat())
        val landscape = SizeF(data.landscapeWidth.toFloat(), data.landscapeHeight.toFloat())
        return sizes.contains(portrait) && sizes.contains(landscape)
    }

    fun refreshIfNeeded() {
        if (refreshing) {
            return
        }
        requestUpdate()
    }

    /**
     * The location listener is disconnected only when connected. The other subscriptions are
     * removed unconditionally.
     */
    override fun onStop() {
        val location = locationHolder.location
        if (location.changes.isConnected(locationDeltaListener)) {
            location.changes.disconnectFunction(locationDeltaListener)
        }
        val momentModel = locationHolder.monitor
        momentModel.deltaEvent.disconnectFunction(momentModelListener)
        val widgetSelectionController = Host.shared.widgetSelectionController
        widgetSelectionController.changeEvent.remove(locationUpdateListener)
        Host.shared.removeOrientationListener(orientationListener)
        remoteViewsEvent.dispose()
        YoModel.remoteConfig.onChange.unsubscribe(remoteConfigListener)
        disposeViewControllers()
    }

    override fun onStarted() {
        val location = locationHolder.location
        // A location without an id is rejected before any subscription is made.
        if (location.id == null) {
            throw IllegalStateException("location.getId() is null")
        }
        val weather = location.weather
        location.changes.listen(locationDeltaListener)
        // Cache and activity settings are skipped in testing. Otherwise cached data is allowed,
        // retries use the extended intervals, and background downloading follows remote config.
        if (!DebugFlags.isTesting) {
            if (DeviceUtils.verboseChecks) {
                Host.shared.model.locationManager
                val task = WeatherCacheLoadTask(AppSettings.createRequest(location.id, "forecast"))
                task.setGeoLookupEnabled(true)
                task.start()
            }
            val forecastWeather: ForecastWeather = weather.forecast
            val cache = forecastWeather.getCache()
            cache.allowCache = true
            cache.setRetryIntervals(WeatherUpdater.extendedIntervals)
            forecastWeather.setActive(YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed())
        }
        YoModel.remoteConfig.onChange.addListener(remoteConfigListener)
        // The first update is requested before the moment model and selection listeners are
        // attached.
        requestUpdate()
        locationHolder.monitor.deltaEvent.listen(momentModelListener)

        Host.shared.widgetSelectionController.changeEvent.add(locationUpdateListener)
    }

    override fun updateViews() {
        logDebug(debugTag, "doUpdateRemoteViews")
        // A null result means the controller is disposed, and then nothing is sent.
        val remoteViews: RemoteViews = createRemoteViews() ?:return

        val appWidgetManager = AppWidgetManager.getInstance(context)
        appWidgetManager.updateAppWidget(widgetId, remoteViews)
    }

    override fun applyToRemoteViews(remoteViews: RemoteViews) {
        // The binder runs even for disabled widgets. The refresh button and configuration click
        // are added only when enabled.
        WidgetBinder.bind(remoteViews, viewTheme, refreshing)
        if (!isWidgetEnabled()) {
            return
        }
        bindRefreshButton(remoteViews)
        val nextRequestCode = ++WidgetController.requestCounter
        val intent = createAppIntent(ForecastWidgetConfigurationActivity::class.java)
        val pendingIntent = PendingIntents.getActivity2(context, nextRequestCode, intent, 0x8000000)
        remoteViews.setOnClickPendingIntent(R.id.btn_configuration, pendingIntent)
    }

    override fun createRemoteViews(): RemoteViews? {
        if (disposed) return null

        val t = System.currentTimeMillis()
        // Old controllers are disposed before new ones are built, so subscriptions from earlier
        // cells do not pile up.
        disposeViewControllers()
        val orientation: Int = context.resources.configuration.orientation
        val widgetData = loadWidgetParams()
        val cellSizes: List<SizeF>? = widgetData.sizes
        // On Android 12 and later, each reported size in dp gets its own controller, sized in px,
        // and its own RemoteViews.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && cellSizes != null && !cellSizes.isEmpty()) {
            val mapping = HashMap<SizeF, RemoteViews>()
            for (cellSize in cellSizes) {
                val width = Math.round(DimenUtils2.dpToPx(context, cellSize.width))
                val height = Math.round(DimenUtils2.dpToPx(context, cellSize.height))
                val cellController: ForecastController = createCellController(width, height)
                viewControllers.add(cellController)
                mapping[cellSize] = cellController.buildRemoteViews()
            }
            // The two-layout form is used only for exactly two sizes that match the portrait and
            // landscape sizes, on devices that support it.
            val remoteView = if (cellSizes.size == 2 && isSplitLayout() && DeviceInfo.splitLayoutSupported) {
                var first = cellSizes[0]
                var second = cellSizes[1]
                // The wider size goes first, as the landscape layout
                if (!(first.width > second.width)) {
                    val t1 = second
                    second = first
                    first = t1
                }
                RemoteViews(mapping[first], mapping[second])
            } else {
                // Otherwise the system picks from the size-to-views mapping.
                SizedRemoteViews.create(mapping)
            }
            Logger.info(debugTag, "createView: finished in %d ms", System.currentTimeMillis() - t)
            return remoteView
        }
        // Fallback sizes: portrait draws minWidth × maxHeight and landscape draws maxWidth ×
        // minHeight, converted from dp to px.
        val width = DimenUtils2.dpToPxInt(context, if (orientation == Configuration.ORIENTATION_PORTRAIT) widgetData.minWidth else widgetData.maxWidth)
        val height = DimenUtils2.dpToPxInt(context, if (orientation == Configuration.ORIENTATION_PORTRAIT) widgetData.maxHeight else widgetData.minHeight)
        val cellController: ForecastController = checkNotNull(createCellController(width, height))
        viewControllers.add(cellController)
        val remoteView = cellController.buildRemoteViews()
        Logger.info(debugTag, "createView: finished in %d ms", System.currentTimeMillis() - t)
        return remoteView
    }

    override fun onBackgroundLimitApplied() {
        val weather = locationHolder.location.weather
        val forecast = weather.forecast
        // Only providers limited in background get the refresh delay read from remote config.
        if (YoModel.remoteConfig.isProviderLimitedInBackground(forecast.getProvider())) {
            forecast.setRefreshTime(YoModel.remoteConfig.getLongParameter("limit_background_weather_delay_ms"))
        }
    }

    override fun onBackgroundDelayCleared() {
        val weather = locationHolder.location.weather
        val forecast = weather.forecast
        // The delay is cleared for every provider, and limited ones also start an update task at
        // once.
        forecast.setRefreshTime(0)
        if (YoModel.remoteConfig.isProviderLimitedInBackground(forecast.getProvider())) {
            forecast.createUpdateTask(true, (300000).toLong(), false).start()
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {}

    constructor(parcel: Parcel) : super(TODO("context"), TODO(), TODO())

    companion object {
        // Parcelable requires this static CREATOR field.
        @JvmField
        val CREATOR = Creator()
    }

    class Creator : Parcelable.Creator<ForecastWidgetController> {
        override fun createFromParcel(parcel: Parcel): ForecastWidgetController = ForecastWidgetController(parcel)

        override fun newArray(size: Int): Array<ForecastWidgetController?> = arrayOfNulls(size)
    }
}
