/*
 * Shows or hides one child PumpkinActor2 depending on the season info, whether the sky is enabled
 * and the season not being "winter". The check runs on attach and on updates flagged as full or
 * day-changed, and the child is only added or removed when the result changes. Each add builds a
 * fresh child with random scale jitter and, unless rotation is set, a random tilt.
 */
package app.landscape.actors

import landscape4.UpdateDelta
import random.RandomSource
import landscape2.LandscapePart
import app.landscape.actors.PumpkinActor2
class PumpkinActor(scale: Float, name: String? = "pumpkin", s1: String? = null) : LandscapePart(name, s1) {
    var relX: Float;
    var relY: Float;
    var scaleJitter: Float;
    var baseScale: Float;
    private lateinit var pumpkin: PumpkinActor2
    private var visible = false
    private var rotation = Float.NaN;

    override fun onAttachShallow() {
        updatePumpkin()
    }

    override fun onDetach() {
        if (visible) {
            visible = false
            removePumpkin()
        }
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (!delta.all && !delta.dayChanged) {
            return
        }
        updatePumpkin()
    }

    init {
        setPseudoZ(scale)
        setScale5(scale)
        relX = 100f
        relY = 100f
        scaleJitter = 0f
        // baseScale stays 0 until set, and the child's scale is multiplied by it.
        baseScale = 0f
    }


    private fun addPumpkin() {
        pumpkin = PumpkinActor2(view)
        pumpkin.distanceMeters = pseudoZ
        var scale = viewScale
        // Positions are scaled by the view: relX 100 at view scale 2 gives world X 200.
        pumpkin.worldX = (relX * scale)
        pumpkin.worldY = (relY * scale)
        val random = RandomSource.Default
        pumpkin.setScale(
                ((1 + scaleJitter * 2 * (random.nextDouble() - 0.5)) * scale * baseScale).toFloat()
        )
        var rotation = this.rotation
        if (rotation.isNaN()) {
            // A random tilt between -10 and 10 degrees, converted to radians.
            rotation = ((10 * (random.nextDouble() - 0.5)) * 2 * Math.PI / 180).toFloat()
        }
        pumpkin.rotation = rotation
        container.addChild(pumpkin)
    }

    private fun removePumpkin() {
        container.removeChild(pumpkin)
        pumpkin.dispose()
    }

    private fun updatePumpkin() {
        val landscapeContext = context2
        val season = landscapeContext.seasonInfo.seasonId
        var hasPumpkins =
                landscapeContext.seasonInfo.isValidFor(1)
                        && landscapeContext.isSkyEnabled()
                        && season != "winter"
        if (visible == hasPumpkins) {
            return
        }
        visible = hasPumpkins
        if (visible) {
            addPumpkin()
        } else {
            removePumpkin()
        }
    }
}
