/*
 * Draws a non-interactive shadow layer whose color and transparency follow the scene's lighting,
 * recomputing both on shallow attach and whenever an update reports a full or light change.
 */
package app.landscape.items

import color.ColorTransform
import color.ColorUtils
import landscape2.LandscapePart
import landscape4.UpdateDelta
import rs.lib.mp.pixi.DisplayObjectContainer
import util.Interpolation

class ShadowDecoration(parentContainerKey: String, z: Float) : LandscapePart(parentContainerKey) {
    private val tint = ColorTransform()

    init {
        pseudoZ = z
    }

    override fun onAttachShallow() {
        updateTint()
        val obj = displayObject
        (obj as DisplayObjectContainer).interactive = false
    }

    override fun onDetach() {
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.allChanged || delta.lightChanged) {
            updateTint()
        }
    }

    /**
     * Applies the context's color transform for pseudoZ. It then converts the ambient light color
     * to HSL into tint and derives alpha from that brightness: Interpolation.map with 0.7/0.4
     * input bounds and 1/0 outputs, scaled by 0.72.
     */
    private fun updateTint() {
        val ctx = context
        val display = displayObject
        val colorTransform = display.requestColorTransform()
        ctx.updateColorTransform(colorTransform, pseudoZ)
        display.applyColorTransform()

        ColorUtils.toHsl(ctx.ambientLight.getColor(), tint)
        
        val brightness = tint.getBrightness()
        val alpha = Interpolation.map(brightness, 0.7f, 0.4f, 1.0f, 0.0f) * 0.72f
        display.setAlpha(alpha)
    }
}
