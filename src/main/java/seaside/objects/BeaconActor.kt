/*
 * Shows a lamp-and-ray view beside the beacon sprite at night and removes it by day. Attachment
 * and stage or light updates run refreshBeacon, which first creates or disposes the view to match
 * the night state and then recolors the body and the ray. That order lets a freshly created view
 * get its ray color in the same pass. While attached, the stage ticker's time is passed to the
 * view each frame, and layout keeps the view pinned to the sprite.
 */
package seaside.objects

import app.math.LampView
import landscape4.UpdateDelta
import landscape2.LandscapePart
import random.RandomSource
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.TextureDisplayObject

class BeaconActor : LandscapePart("beacon_mc") {
    private var beacon: LampView? = null
    /**
     * NaN means no angle was set, so each new view picks a random angle from 0 to 360; setAngleDeg
     * only affects views created afterwards.
     */
    private var angleDeg: Float = Float.NaN
    private val tickListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            tick((value as Number).toLong())
        }

        private fun tick(time: Long) {
            beacon?.tick(time)
        }
    }

    companion object {
    }

    private fun createBeacon(): LampView {
        val parent = checkNotNull(dob).requireParent()
        // Copies: the tree's lamp and ray stay for the next night, as the day disposes the beacon.
        val lamp = DisplayUtil.cloneDisplayObject(requireDob("BeaconLight_Lamp")) as TextureDisplayObject
        val ray = DisplayUtil.cloneDisplayObject(requireDob("BeaconLight_Ray")) as TextureDisplayObject
        ray.mode = 2
        val result = LampView(lamp, ray)
        parent.addChild(result)
        result.setRayScale(viewScale)
        // Ray length follows viewScale, e.g. 450 at scale 1 and 900 at scale 2.
        result.setRayLength(450f * viewScale)
        val target = if (angleDeg.isNaN()) {
            RandomSource.nextFloat() * 360f
        } else {
            angleDeg
        }
        result.setAngle(target)
        result.scaleX = 0.4f
        result.scaleY = 0.4f
        return result
    }

    private fun updateBeaconPosition() {
        val result = beacon ?: return
        val target = checkNotNull(dob)
        // Offset of 3 and 5 scaled units from the sprite; at viewScale 2 the view sits 6 right and
        // 10 down.
        result.x = target.x + 3 * viewScale
        result.y = target.y + 5 * viewScale
    }

    private fun refreshBeacon() {
        updateBeaconVisibility()
        updateBody()
    }

    private fun updateBody() {
        val child = container.getChildByName("body_mc")
        val ts = Sea.steepHeights
        // The body takes the ground color from the third height entry; the ray, only when a view
        // exists, is tinted from the first entry under the "light" key.
        applyGroundColor(child, ts[2])
        val result = beacon ?: return
        val colorTransform = result.rayColorTransform
        context.updateColorTransform(colorTransform, ts[0], "light")
        result.refresh()
    }

    private fun updateBeaconVisibility() {
        val night = context.light.isNightTime()
        // Parsed as (beacon != null) == night: returns when a view already exists at night or none
        // exists by day, so a second view is not created.
        if (beacon != null == night) return
        if (!night) {
            beacon?.dispose()
            beacon = null
            return
        }
        val result = createBeacon()
        beacon = result
        updateBeaconPosition()
    }

    override fun onDetach() {
        context.stage.ticker.onTick.remove(tickListener)
        beacon?.dispose()
        beacon = null
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.stageChanged || delta.lightChanged) {
            refreshBeacon()
        }
    }

    override fun layoutDob() {
        super.layoutDob()
        updateBeaconPosition()
    }

    fun setAngleDeg(value: Float) {
        angleDeg = value
    }

    override fun onAttachShallow() {
        refreshBeacon()
        context.stage.ticker.onTick.add(tickListener)
    }
}
