/*
 * Round alert button that shows an icon for the worst weather alert of the view's location and
 * opens the alert screens when clicked. On stage add it connects to the current-weather signal at
 * once and posts its other subscriptions (options, alert settings, alert data) to
 * Clock.threadController; stage removal undoes each on the same thread. Alert changes recompute
 * the highest severity, which is posted back through the button's threadController into
 * alertLevel. updateVisibility turns that level and the current report into visibility, icon, skin
 * colour and a small corner dot. setVisibilityAllowed and setHideWhenUnknown add further
 * conditions for showing it.
 */
package app.tablet

import app.button.AlphaSkin
import app.button.RsButton
import app.locale.LocaleManager
import app.location2.Location3
import app.weather.CurrentWeather
import app.weather.LocationWeather
import app.weather.alert.AlertReport
import app.weather2.AlertUtils
import app.weather2.AppSettings
import landscape.YoStage
import runtime.Clock
import debug.DebugFlags
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.event.SimpleEventListener
import rs.core.print
import rs.lib.mp.pixi.CircleDrawable
import rs.lib.mp.pixi.TextureDisplayObject
import app.model.StoreConfig
import app.analytics.Analytics2
import app.analytics.Logger
import xd.YoGlView
import yo.lib.mp.model.YoModel

class WarningButton(view: YoGlView) : RsButton() {

    private val panelView: YoGlView = view
    /**
     * Extra gate set from outside through setVisibilityAllowed; while false the button stays
     * hidden whatever the alert report says.
     */
    private var visibilityAllowed: Boolean = true
    /**
     * Small dot at the top-right corner; updateVisibility sets its colour and visibility, and
     * onUpdate sets its position.
     */
    private val backgroundShape = CircleDrawable().apply {
        setColor(0xffffff)
        alpha = 0.5f
    }
    /**
     * Slightly larger ring behind the dot, shown only for severe alerts that are not extreme.
     */
    private val highlightShape = CircleDrawable().apply {
        setColor(0xffffff)
        alpha = 0.8f
    }

    val weatherModel: Location3
        get() = panelView.clientData.location

    val currentWeather: AlertReport?
        get() = weatherModel.weather.currentData

    private val alertInfo: CurrentWeather
        get() = weatherModel.weather.currentWeather

    fun setTransparentBackground(changed: Boolean) {
        transparentBackground = changed
    }

    /**
     * Can be replaced from outside; the default opens the alert screens. onClick logs an analytics
     * event before calling whatever is set here.
     */
    @JvmField
    var clickAction: () -> Unit = { handleClick() }

    private fun handleClick() {
        // The id is read before posting, so the alert screen opens for the location that was
        // current at click time.
        val locationId = weatherModel.requireRequestedId()
        Clock.threadController.post {
            openAlertInfo(locationId)
        }
    }

    private fun openAlertInfo(locationId: String) {
        // Throws if there is no alert report by the time the posted call runs.
        val report = checkNotNull(currentWeather)
        print("action")
        Analytics2.logEvent("alert_button_action", null)
        // A single alert opens its detail screen directly. Zero or several alerts, or any count
        // while DebugFlags.isDebug is set, open the alert list for the location.
        if (report.alerts.size == 1 && !DebugFlags.isDebug) {
            val alert = report.alerts[0]
            panelView.settings.showAlert(locationId, alert.id)
            return
        }
        panelView.settings.showAlerts(locationId)
    }

    private fun registerListeners(w: LocationWeather) {
        if (isDisposed) return
        YoModel.options.onChange.addListener(optionsListener)
        print("onAlertInfoChange added")
        AppSettings.getSettings().changeEvent.add(alertSettingsListener)
        w.dataSignal.connectFunction(dataListener)
        // Reads the current level at once, so the button does not wait for the first data event.
        refreshAlertLevel()
    }

    private fun unregisterListeners(w: LocationWeather) {
        YoModel.options.onChange.unsubscribe(optionsListener)
        AppSettings.getSettings().changeEvent.remove(alertSettingsListener)
        w.dataSignal.disconnectFunction(dataListener)
    }

    private fun checkDisposed(button: WarningButton) {
        if (button.isDisposed) return
    }

    private val optionsListener = object : SimpleEventListener {
        override fun onEvent() {
            threadController.post {
                checkDisposed(this@WarningButton)
            }
        }
    }

    /**
     * Severity name from the current report, or "unknown" when there is none; only applyAlertLevel
     * writes it, on the button's own thread.
     */
    private var alertLevel = "unknown"

    private fun refreshAlertLevel() {
        val newLevel = currentWeather?.highestSeverity ?: "unknown"
        threadController.post { applyAlertLevel(newLevel) }
    }

    private fun applyAlertLevel(newLevel: String) {
        if (isDisposed) return
        // An unchanged level skips the visibility pass, so repeated signals with the same severity
        // cause no redraw.
        if (alertLevel == newLevel) return
        alertLevel = newLevel
        updateVisibility()
    }

    private fun refreshAlertLevelLater() {
        refreshAlertLevel()
    }

    private fun onWeatherDataChanged(value: AlertReport) {
        refreshAlertLevel()
    }

    private val reportListener: (AlertReport) -> Unit = {
        onWeatherDataChanged(it)
    }

    /** dataSignal emits null for a place without alerts: reportListener gets it as a report of no alerts. */
    private val dataListener: (AlertReport?) -> Unit = { reportListener(it ?: AlertReport(weatherModel.getLocationId() ?: "")) }

    private val alertSettingsListener: () -> Unit = {
        refreshAlertLevel()
    }

    private fun onCurrentWeatherChange(e: Event) {
        print("WarningButton.onCurrentWeatherChange()")
        Clock.threadController.post {
            refreshAlertLevelLater()
        }
        // This pass runs at once with the old level. It runs again through applyAlertLevel if the
        // refreshed level turns out different.
        updateVisibility()
    }

    private var hideWhenUnknown = false

    fun setHideWhenUnknown(value: Boolean) {
        hideWhenUnknown = value
    }

    fun hasMinorAlert(): Boolean {
        // True only for levels that AlertUtils.compareSeverity ranks above "minor"; this decides
        // whether the corner dot is shown.
        return AlertUtils.compareSeverity(alertLevel, "minor") > 0
    }

    private fun updateVisibility() {
        val info = weatherModel.requireInfo()
        val report = currentWeather
        // Kotlin's && binds tighter than ||. A gidromet report is therefore excluded when the
        // region is not covered and the locale is not Russian, or whenever the language is "uk".
        // For example, a covered location with a Russian locale keeps the button.
        val isVaNaVis = report?.provider?.id == "gidromet"
                && (!info.isRegionCovered
                    && !LocaleManager.isRussian() || LocaleManager.getLanguage() == "uk")
        // Visibility builds up in steps: alerts are available in the store and a report is present
        // and not excluded above, then a known level if hideWhenUnknown is set, then the external
        // gate.
        isVisible = StoreConfig.isAlertsAvailable() && report != null && !isVaNaVis
        if (hideWhenUnknown) {
            isVisible = isVisible && alertLevel != "unknown"
        }
        isVisible = isVisible && visibilityAllowed
        // Icon and skin change only while the button is visible with at least one alert; otherwise
        // they keep their previous look.
        if (isVisible && report != null && report.alerts.isNotEmpty()) {
            val worstAlertIcon = report.worstIcon
            var tex = worstAlertIcon?.let {
                YoStage.getInstance().uiAtlas.findRegion(it.iconId)?.let { region -> TextureDisplayObject(region) }
            }
            // If there is no worst icon or the atlas has no region for it, the icon id and alert
            // count are logged and the info_outline texture is used instead.
            if (tex == null) {
                Logger.ErrorLogger.apply {
                    setString("iconId", worstAlertIcon?.iconId)
                    setIntKey("alertReport.size", report.alerts.size)
                    logException(IllegalStateException("icon missing"))
                }
                tex = YoStage.getInstance().textureRepo.getTexture("info_outline")
            }
            content = tex
            // upSkin must be an AlphaSkin here; any other skin makes this cast throw.
            val skin = upSkin as AlphaSkin
            if (worstAlertIcon != null) {
                // Defaults for any alert: a white dot when the level ranks above minor, no ring,
                // and a skin colour taken from the style's backgroundColor.
                backgroundShape.isVisible = hasMinorAlert()
                backgroundShape.alpha = 0.5f
                backgroundShape.setColor(0xffffff)
                highlightShape.isVisible = false
                skin.colorName = "backgroundColor"
                // NaN is used elsewhere as alphaOverride, so 0 here means fully clear when no
                // alpha name is set.
                if (transparentBackground) {
                    skin.alphaName = null
                    skin.alphaOverride = 0f
                } else {
                    skin.alphaName = "backgroundAlpha"
                }
                // Severe levels replace the defaults. "extreme" hides the dot and gives the skin a
                // solid 0xaf1900 whose alpha comes from the style. Other severe levels turn the
                // dot that red and show the ring behind it.
                if (alertLevel != "unknown" && AlertUtils.isSevere(alertLevel)) {
                    if (alertLevel == "extreme") {
                        backgroundShape.isVisible = false
                        skin.colorName = null
                        skin.alphaName = "backgroundAlpha"
                        skin.setColor(0xaf1900)
                        skin.alphaOverride = Float.NaN
                    } else {
                        backgroundShape.setColor(0xaf1900)
                        highlightShape.isVisible = true
                    }
                }
            }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        print("AlertButton.doStageAdded()")
        val w = weatherModel.weather
        Clock.threadController.post {
            registerListeners(w)
        }

        // Connected directly on the calling thread, unlike the posted listeners above;
        // doStageRemoved disconnects it the same way.
        alertInfo.weatherSignal.connectFunction(weatherChangeHandler)
        updateVisibility()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        print("AlertButton.doStageRemoved()")
        val w = weatherModel.weather
        Clock.threadController.post {
            unregisterListeners(w)
        }
        alertInfo.weatherSignal.disconnectFunction(weatherChangeHandler)
    }

    private val weatherChangeHandler: (Event) -> Unit = {
        onCurrentWeatherChange(it)
    }

    private var transparentBackground = false

    override fun onClick() {
        Analytics2.logEvent("landscape_button_action", null)
        clickAction()
    }

    override fun onUpdate() {
        super.onUpdate()
        val shape = backgroundShape
        if (shape.isVisible) {
            // Keeps the dot at the top-right corner. With radius 8 and width 48 it sits at x 40, y
            // 8, and the ring shares that centre.
            shape.x = width - shape.radius
            shape.y = shape.radius
            if (highlightShape.isVisible) {
                highlightShape.x = shape.x
                highlightShape.y = shape.y
            }
        }
    }

    private var buttonName = "round-button"
    override fun getStyleName(): String {
        return buttonName
    }

    override fun setStyleName(name: String) {
        this.buttonName = name
    }

    init {
        val density = panelView.stageView.manager.densityScale
        name = "warningButton"
        isInteractive = true
        setMotionConsumed(true)
        layoutFixed = true

        content = YoStage.getInstance().textureRepo.getTexture("info_outline")

        dataSource = panelView.screen.hudReadConflict

        // The ring radius is 5 and the dot radius 4, both times the density scale. The ring is
        // added first, so the dot is drawn over it.
        var dx = 5f * density
        highlightShape.radius = dx
        addChild(highlightShape)

        dx = 4f * density
        backgroundShape.radius = dx
        addChild(backgroundShape)
    }

    fun setVisibilityAllowed(value: Boolean) {
        // A repeated value returns early, so callers can set it freely without extra visibility
        // passes.
        if (visibilityAllowed == value) return
        visibilityAllowed = value
        updateVisibility()
    }
}

/**
 * The "gidromet" alerts cover the location's region: a location in Russia or Belarus.
 */
private val app.location2.LocationInfo.isRegionCovered: Boolean
    get() = isHomeInRussia || isHomeInBelarus
