/*
 * Shows "Moon Phase N%" next to an arrow whose tilt tells whether the moon grows or wanes.
 * createView builds the container, text and arrow only once, guarded by initialized. Because those
 * fields are lateinit, updateValues and onStyleChanged need createView to have run first.
 */
package app.info

import landscape.YoStage
import layout.LayoutOptions
import app.locale.LocaleManager
import rs.lib.mp.ui.LayoutContainer
import app.text.TextField
import app.text.TextFieldFactory
import app.landscape.effects.RotatableImage
import kotlin.math.PI
import kotlin.math.roundToInt

class MoonPhaseItem : InspectorPart() {
    private lateinit var container: LayoutContainer
    private lateinit var text: TextField
    private lateinit var arrow: RotatableImage

    private var initialized = false

    private fun applyColors() {
        // Colors go on the whole container, so the text and the arrow are tinted together.
        container.setColorLight((inspector.getTextColor()))
        container.setAlpha(inspector.getTextAlpha())
    }

    override fun createView() {
        if (initialized) return
        initialized = true
        val params = LayoutOptions()
        params.setAlignment(2)
        container = LayoutContainer(params)
        container.setName("moonPhase")
        text = TextFieldFactory.createTextFieldWithDefaultManager(inspector.fontStyle).apply {
            alignment = 0
        }
        container.addChild(text)
        val sprite = YoStage.getInstance().atlas.createSprite("arrow1")
        sprite.setMode(2)
        arrow = RotatableImage(sprite)
        container.addChild(arrow)
    }

    override fun onDetach() {}

    override fun getView() = container

    override fun onStyleChanged() {
        applyColors()
    }

    override fun updateValues() {
        val s = LocaleManager.getString("Moon Phase")
        // The phase fraction becomes a rounded percent, for example 0.456 gives 46 and the text
        // "46%".
        val percent = (inspector.momentModel.astroModel.sunMoonState.phase * 100f).roundToInt()
        val value = "$percent%"
        val label = s + " " + value
        text.text = label
        // A growing moon gives -25 degrees and a waning one -155 degrees, converted to radians;
        // -25 degrees is about -0.436.
        val angle = (if (!inspector.momentModel.astroModel.sunMoonState.grows) -155f else -25f) * PI / 180
        arrow.setAngle(angle.toFloat())
        container.invalidate()
        applyColors()
    }

    companion object {
    }
}
