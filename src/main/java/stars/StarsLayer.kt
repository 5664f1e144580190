/*
 * Combines the blinking background sheet and the shooting-star field into the night-sky stars
 * layer. Sun elevation sets an overall opacity, and the sky color at the layer's height dims the
 * sheet further. Sky model changes call updateVisibility or updateSheetAlpha. Validation passes
 * the layer size to the sheet as its grid.
 */
package stars

import color.AlphaColor
import landscape.YoStage
import rs.core.event.DeltaEvent
import landscape.sky.Sky
import landscape.sky.SkyPart
import sky.SkyChanges
/**
 * Stars layer draws night sky stars
 */
class StarsLayer(sky: Sky) : SkyPart(sky) {
    private val sheet = StarSheet(YoStage.instance.textureRepo.starTextureTask.requireTexture())
    private var opacity: Float = 1f
    val starField: StarField

    private val scratch = AlphaColor()

    init {
        // The sheet stays hidden until updateVisibility has computed an opacity.
        sheet.setVisible(false)
        sheet.isEnabled = isActive()
        sheet.play = isPlay()
        addChild(sheet)

        starField = StarField(sky)
        addChild(starField)
    }

    private fun computeOpacity(): Float {
        var a = 1f
        // solar altitude
        val sd = model.landscapeContext.astro.sunMoonState.sun
        val y = sd.elevation.toFloat()

        // Elevation of 1° or more gives 0. Between −15° and 1° the opacity is (1 − y) / 16: for
        // example, −7° gives 0.5 and 0.5° gives 0.03125. At −15° and below it stays 1.
        if (y >= 1) a = 0f
        else if (!(y <= -15)) a *= (1 - y) / 16f

        return a
    }

    fun updateVisibility() {
        val r = model.hidesStars()
        // When the model hides stars, only the sheet is hidden. The shooting-star field keeps its
        // current visibility.
        if (r) {
            sheet.setVisible(false)
            return
        }
        updateOpacity()
        val v = opacity > 0
        sheet.setVisible(v)
        starField.setVisible(v)
        if (!v) return

        updateSheetAlpha()
    }

    private fun updateOpacity() {
        opacity = computeOpacity()
    }

    private fun updateSheetAlpha() {
        val height = getHeight()
        if (height.isNaN()) return
        val color = model.getColor(height, scratch)
        // Example: opacity 0.5 and a sky alpha of 0.2 give a sheet alpha of 0.4.
        sheet.setAlpha(opacity * (1f - color.alpha))
    }

    override fun onModelChanged(e: DeltaEvent) {
        // While inactive, changes are ignored. doActiveChange refreshes visibility when the layer
        // becomes active again.
        if (!isActive()) return
        val delta = e.delta as SkyChanges
        // Full or landscape changes can move the sun, so visibility is recomputed. Color-only
        // changes just re-tint the sheet.
        if (delta.all || delta.landscapeDelta != null) {
            updateVisibility()
            return
        }

        if (delta.colorsChanged) {
            updateSheetAlpha()
        }
    }

    override fun doDispose() {
        super.doDispose()
        if (!sheet.isDisposed()) {
            sheet.dispose()
        }
    }

    override fun doPlayChange(value: Boolean) {
        sheet.play = value
    }

    override fun doActiveChange(value: Boolean) {
        if (isDisposed()) return
        sheet.isEnabled = value
        if (value) {
            updateVisibility()
        }
    }

    override fun onValidate() {
        layoutChildren()
        // Star rows have y ≤ 0, so placing the sheet at the layer's bottom edge puts them within
        // the layer above it.
        sheet.y = getHeight()
        sheet.setGridSize(getWidth().toInt(), getHeight().toInt())
    }


    companion object {
    }
}
