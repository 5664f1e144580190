/*
 * Shows a moon phase line, made of the localized title and the illumination percent, followed by
 * an arrow, in one horizontal container. The container, text and arrow are created lazily, and the
 * container adds the other two when it is created. update rewrites the text, turns the arrow and
 * reapplies the inspector's color and alpha.
 */
package app.weather.inspector

import app.landscape.effects.ArrowSprite
import app.locale.LocaleManager
import app.text.TextField
import landscape.YoStage
import math.MathUtils
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.layout.HorizontalLayout
import kotlin.math.PI

class MoonPhaseWidget : InspectorPart() {
    override fun prepare() {
    }

    override fun release() {
    }

    override fun getView(): DisplayObject {
        return getContainer()
    }

    private fun getArrow() = arrow.value

    private val container = lazy { createContainer(this) }
    private val valueText = lazy { createValueText(this) }
    private val arrow = lazy { createArrow() }

    override fun update() {
        val title = LocaleManager.getString("Moon Phase")
        val moon = inspector.momentModel.astroModel.getMoon()
        // Illumination is scaled and floored, so 0.456 shows as 45%.
        val percent = MathUtils.floorToInt(moon.illumination * 100f).toString() + "%"
        val text = "$title $percent"
        getValueText().text = text
        // The arrow is set to -25 degrees, about -0.436 rad, or to -155 degrees, about -2.705 rad,
        // in the southern hemisphere.
        getArrow().setRotation((((if (inspector.momentModel.seasonModel.isSouthern) -180f + 25f else -25f) * PI) / 180f).toFloat())
        // The text width changes with the percent, so the layout is recomputed.
        container.value.invalidateLayout()
        applyColors()
    }

    private fun getValueText() = valueText.value

    private fun getContainer() = container.value

    /**
     * Tint and alpha go on the whole container, so the text and arrow share them.
     */
    override fun applyColors() {
        getContainer().colorLight = inspector.color
        getContainer().alpha = inspector.alpha
    }

    companion object {
        private fun createArrow(): ArrowSprite {
            val arrow = ArrowSprite(YoStage.instance.atlas.findTexture("arrow1").apply {
                setMode(2)
            })
            return arrow
        }

        private fun createValueText(that: MoonPhaseWidget): TextField {
            return that.inspector.createText("[moonPhase]")
        }


        private fun createContainer(that: MoonPhaseWidget): LayoutContainer {
            val layout = HorizontalLayout()
            layout.setGap(2)
            val c = LayoutContainer(layout)
            c.name = "moonPhase"
            c.addChild(that.getValueText())
            c.addChild(that.getArrow())
            return c
        }

    }
}
