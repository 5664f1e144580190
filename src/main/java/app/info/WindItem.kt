/*
 * Builds and refreshes an inspector row that shows wind as a speed label, a rotatable arrow and a
 * compass-direction label, all stacked in one layout container. createView builds the container
 * and its three children once. updateValues and onStyleChanged both use those lateinit fields, so
 * createView must run before either of them. updateValues reads the inspector's moment weather,
 * picks the label text and the arrow state, then reapplies the inspector's tone and alpha through
 * updateColors.
 */
package app.info

import app.core.UnitSymbols
import app.core.UnitSystemManager
import app.landscape.effects.RotatableImage
import layout.LayoutOptions
import app.locale.LocaleManager
import app.text.TextField
import app.text.TextFieldFactory
import app.weather2.WeatherFormatter
import landscape.YoStage
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.ui.LayoutContainer

/**
 * Shows current wind details in the inspector.
 *
 * The item shows wind speed, gusts where available, compass direction text, and the direction arrow.
 */
class WindItem : InspectorPart() {
    /**
     * Guards createView so that repeated calls keep the first container and its children.
     */
    private var initialized = false
    private lateinit var container: LayoutContainer
    private lateinit var txt: TextField
    private lateinit var stateTxt: TextField
    private lateinit var arrow: RotatableImage

    /** Return the display object attached to the panel layout. */
    override fun getView(): DisplayObject = container

    /** Apply current tone and alpha to every wind display child. */
    private fun updateColors() {
        val toneColor = inspector.getTextColor()
        val alpha = inspector.getTextAlpha()
        // The arrow keeps a fixed white tint; only the text fields take the inspector tone, while
        // all three share its alpha.
        arrow.image.setColor(0xFFFFFF)
        arrow.image.setAlpha(alpha)
        txt.setMultColor(toneColor)
        txt.setAlpha(alpha)
        stateTxt.setMultColor(toneColor)
        stateTxt.setAlpha(alpha)
    }

    /** Build wind value, direction arrow, and state labels once. */
    override fun createView() {
        if (initialized) return
        initialized = true
        val densityScale = RenderStage.getInstance().manager.scale
        val options = LayoutOptions()
        options.setGap(7.5f * densityScale)
        options.setAlignment(2)
        container = LayoutContainer(options)
        val factory = TextFieldFactory.instance
        txt = factory.createTextFieldWithDefaultManager(inspector.fontStyle)
        txt.alignment = 0
        container.addChild(txt)
        val arrowTex = YoStage.getInstance().atlas.createSprite("arrow1")
        arrowTex.setMode(2)
        arrow = RotatableImage(arrowTex)
        // Initial angle in radians; updateValues replaces it only when a direction is shown.
        arrow.setAngle(0.5235988f)
        container.addChild(arrow)
        stateTxt = factory.createTextFieldWithDefaultManager(inspector.fontStyle)
        stateTxt.alignment = 0
        container.addChild(stateTxt)
    }

    /** Nothing to release on detach. */
    override fun onDetach() {
    }

    /** Refresh colors for the wind text and arrow when the inspector style changes. */
    override fun onStyleChanged() {
        updateColors()
    }

    /** Update the wind labels, arrow angle, and visibility from the current weather model. */
    override fun updateValues() {
        var visible = false
        var isDomain = false
        val myForecastModel = YoStage.getInstance().forecastModel
        val windPrefix = LocaleManager.getString("Wind")
        var s = ""
        var domain: String? = null
        val weather = inspector.momentModel.momentWeather
        val wind = weather.wind
        val v = wind.speed.getValue()
        visible = weather.hasData
        if (visible) {
            // A non-null wind error routes the row to the forecast model. The row is either hidden
            // as missing or labelled through formatLabel, and the arrow stays hidden because
            // isDomain stays false.
            domain = wind.error
            if (domain == null) {
                isDomain = true
            }
            if (domain != null) {
                if (myForecastModel.isMissing(domain!!)) {
                    visible = false
                } else {
                    s = myForecastModel.formatLabel(windPrefix, domain!!)
                }
            }
        }
        container.setVisible(visible)
        // Returning here leaves the previous text and arrow state untouched while the row is
        // hidden.
        if (!visible) return
        if (domain == null) {
            if (wind.speed.calm) {
                s = windPrefix + ":  " + LocaleManager.getString("Calm")
                isDomain = false
            } else {
                var speedText = UnitSystemManager.formatAspectWithUnit("wind_speed", Math.abs(v), false)
                val gustsMs = wind.gusts.getValue()
                if (!gustsMs.isNaN()) {
                    // Gusts are appended only when they differ from the speed by more than 0.01.
                    // For example, speed 3 and gusts 5 give a range like 3-5 before the unit.
                    var abs = Math.abs(Math.abs(v) - Math.abs(gustsMs))
                    if (abs > 0.01) {
                        speedText += "-" + UnitSystemManager.formatAspectWithUnit("wind_speed", Math.abs(gustsMs), false)
                    }
                }
                val system = UnitSystemManager.currentSystem()
                val unit = checkNotNull(system.getUnit("wind_speed"))
                s = "$windPrefix  $speedText ${UnitSymbols.getPostfix(unit)}"
                // The direction label shows only for a fixed, non-variable direction.
                stateTxt.setVisible(false)
                if (wind.direction.variable) {
                    val variable = LocaleManager.getString("Variable")
                    s += " " + variable.lowercase()
                    isDomain = false
                } else {
                    stateTxt.setVisible(true)
                    val directionDeg = wind.direction.getValue()
                    if (isDomain) {
                        // Degrees to radians, e.g. 90 gives about 1.5708.
                        val a = (directionDeg * Math.PI / 180.0).toFloat()
                        arrow.setAngle(a)
                    }
                    // With a direction shown, the Wind prefix is dropped and the label keeps only
                    // the speed and unit.
                    s = speedText + " " + UnitSymbols.getPostfix(unit)
                    val direction = WeatherFormatter.compassDirection(directionDeg, true, false)
                    stateTxt.setText(direction)
                }
            }
        }
        txt.setText(s)
        container.scheduleUpdate()
        // The arrow is visible only on the non-calm, fixed-direction path without an error.
        arrow.setVisible(isDomain)
        updateColors()
    }
}
