/*
 * Wraps one spray of the fir and holds its per-spray sway state: speed, amplitude and phase. The
 * owning Fir sets these values and advances the phase each tick. When the spray is a container,
 * its "body", "snow" and "garland" children are found by name hash. A garland child gets a
 * LampController that starts in the host's play state. When no body child exists, the whole spray
 * is tinted as its body.
 */
package yo.lib.gl.effect.fir

import lighting.LampController
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import app.time2.NameHashes
import kotlin.math.PI

class FirSpray(private val host: Fir, private val displayObject: DisplayObject, visible: Boolean) {
    private var body: DisplayObject? = null
    private var snow: DisplayObject? = null

    private var garland: LampController? = null
    /**
     * Set by Fir at construction to a random 0.5..1.
     */
    var speed = 1f
    var amplitude = 1f
    /**
     * Phase in radians, advanced by Fir's tick listener and fed to sin.
     */
    var phase = 0f

    init {
        if (this.displayObject is DisplayObjectContainer) {
            val bodyHash = NameHashes.NameHasher.hash("body")
            this.body = this.displayObject.children.firstOrNull { it.nameHash == bodyHash }
            val snowHash = NameHashes.NameHasher.hash("snow")
            this.snow = this.displayObject.children.firstOrNull { it.nameHash == snowHash }
            // Snow follows the visibility flag the Fir was built with.
            this.snow?.let { it.isVisible = visible }
            val garlandHash = NameHashes.NameHasher.hash("garland")
            val garland = displayObject.children.firstOrNull { it.nameHash == garlandHash } as DisplayObjectContainer?
            garland?.let {
                val lamp = LampController(it, this.host.ticker)
                lamp.setModel(this.host.newYearMonitor)
                // The lamp starts in the host's current play state; setPlay keeps it in step
                // afterwards.
                lamp.setActive(this.host.isPlay)
                this.garland = lamp
            }
        }
        // A non-container spray, or one without a body child, uses itself as the body.
        if (this.body == null) {
            this.body = this.displayObject
        }
    }

    fun dispose() {
        this.garland?.dispose()
        this.garland = null
    }

    fun setPlay(value: Boolean) {
        this.garland?.setActive(value)
    }

    fun setRotation(value: Float) {
        // Takes degrees: 2 becomes about 0.0349 rad.
        this.displayObject.rotation = (value.toDouble() * PI / 180).toFloat()
    }

    fun setSnowVisible(value: Boolean) {
        this.snow?.let { it.isVisible = value }
    }

    fun updateLight(baseColorTransform: FloatArray, snowColorTransform: FloatArray, garlandColorTransform: FloatArray, isMat: Boolean) {
        DisplayUtil.setColorTransformRecursive(this.body, baseColorTransform)
        DisplayUtil.setColorTransformRecursive(this.snow, snowColorTransform)
        this.garland?.setColorTransform(garlandColorTransform, isMat)
    }
}
