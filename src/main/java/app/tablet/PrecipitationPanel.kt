/*
 * A small HUD box that shows the chance of precipitation as a heading label and a whole-number
 * percent label. It shows only while the moment's sky is precipitating and there is no demo mode,
 * screenshot mode, pending live transition or open overlay. A listener on the moment model's delta
 * event reruns that check on each event, and update and updateStyle run the same check. When the
 * box appears or hides, it asks the screen to lay out again; the host places the box through box
 * and must call dispose to remove the listener.
 */
package app.tablet

import math.MathUtils
import debug.DebugFlags
import runtime.RuntimeFlags
import app.button.RsButton
import app.locale.LocaleManager
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.SkinnedContainer
import device.DeviceInfo
import layout.LayoutOptions
class PrecipitationPanel(private val screen: LandscapeHudScreen) {
    /**
     * Subscribed at the end of init and removed in dispose, so the box keeps following weather
     * changes until the panel is disposed.
     */
    private val updateListener: ObjectEventListener<DeltaEvent>
    private val chanceLabel: RsButton
    private val amountLabel: RsButton
    private val container: SkinnedContainer

    init {
        updateListener = object : ObjectEventListener<DeltaEvent> {
            override fun onEvent(value: DeltaEvent) {
                updateVisibility()
            }
        }
        val uiManager = screen.requireStage().getUiManager()
        val density = uiManager.getDensity()
        val layoutModel = uiManager.requireLayout
        val chanceBox = LayoutContainer(LayoutOptions())

        chanceLabel = RsButton()
        chanceLabel.setName("RsButtonTransparent")
        chanceLabel.setInteractive(false)
        chanceLabel.initialize()
        chanceLabel.setHorizontalPadding(0.0f)
        // Compact screens keep the small font and all others use the medium one; the amount label
        // gets the same style a few lines later.
        var style = layoutModel.smallFontStyle
        if (!DeviceInfo.isCompactScreen()) {
            style = layoutModel.mediumFontStyle
        }
        chanceLabel.ensureLabel().setStyle(style)
        chanceBox.addChild(chanceLabel)

        amountLabel = RsButton()
        amountLabel.setName("RsButtonTransparent")
        amountLabel.initialize()
        amountLabel.setHorizontalPadding(0.0f)
        amountLabel.setMinWidth(0.0f)
        amountLabel.ensureLabel().setStyle(style)
        chanceBox.addChild(amountLabel)

        container = SkinnedContainer(chanceBox)
        container.setName("precipitationChance")
        container.setInteractive(false)
        container.setFocusable(false)
        container.setVisible(false)
        // Margins are 4 density units, so a density of 2 gives 8 px at the sides and top.
        val margin = density * 4.0f
        container.setMarginHorizontal(margin)
        container.setMarginTop(margin)

        screen.getView().clientData.momentModel.deltaEvent.addListenerNow(updateListener)
        // Starting hidden means the first check that finds precipitation sees a change, so it
        // shows the box and triggers a screen relayout.
        container.setVisible(false)
        updateVisibility()
    }

    /**
     * Applies the screen's style index (the HUD restyles every controller on a change).
     */
    fun updateStyle() = updateVisibility()

    private fun updateVisibility() {
        val view = screen.getView()
        val weather = view.clientData.momentModel.momentWeather.sky.precipitation
        // NaN marks "nothing to show", so a sky that is not precipitating fails the isNaN test and
        // hides the box.
        val d = if (weather.isPrecipitating()) weather.probability else Float.NaN
        val visible = !d.isNaN() &&
            !RuntimeFlags.isDemoMode &&
            !DebugFlags.isScreenshotMode &&
            !view.clientData.getMomentController().isLiveTransitionPending &&
            screen.getOverlayCount() == 0
        // The layout is refreshed only when visibility actually flips, not on every delta event.
        if (container.isVisible() != visible) {
            container.setVisible(visible)
            screen.refreshLayout()
        }
        if (!visible) return
        // A mixed snow-and-rain mode uses the rain heading, and any other mode falls back to the
        // generic heading.
        val value = when (weather.mode) {
            "snowAndRain" -> LocaleManager.getString("Rain chance")
            "rain" -> LocaleManager.getString("Rain chance")
            "snow" -> LocaleManager.getString("Snow chance")
            else -> LocaleManager.getString("Precipitation chance")
        }
        chanceLabel.text = value
        // The percent is floored, so a probability of 0.456 becomes 45.6 and then 45, shown as
        // "45%".
        val percent = MathUtils.floorFloatToInt(d * 100)
        amountLabel.text = "$percent%"
    }

    fun dispose() {
        screen.getView().clientData.momentModel.deltaEvent.unsubscribe(updateListener)
    }

    val box: SkinnedContainer
        get() = container

    fun update() {
        updateVisibility()
    }
}
