package app.creature

import device.DeviceInfo
import brivefen.BriveFenContext

class BoyCreature(context: BriveFenContext) : Man(context) {
    init {
        val factory = context.armatureFactories.getArmatureFactory("boy")
        factory.setCachingEnabled(true)
        attachBody(CreatureClothing(this, factory))
        // The age also sets the speed scale in updateLayout.
        age = 16f
    }

    /** How far the boy leans forward (on a bike), in degrees; 0 upright. */
    var tiltAngle = 0f
        set(value) {
            field = value
            content.rotation = Math.toRadians(value.toDouble()).toFloat()
        }

    override fun updateLayout() {
        // Sizes are divided by scale, so scale 2 gives height 7.8 and radius 20.
        hitWidth = 15.6f / scale
        hitHeight = 40f / scale
        setSpeed(baseSpeed() * CreatureScale.instance.scaleFor(age))
        super.updateLayout()
        // The offset is set after the base layout, so it is not overwritten. A random value of 0.5
        // gives offsets of 5 and 7.5 × base speed.
        setStepParams(DeviceInfo.getDensity() * 10, DeviceInfo.getDensity() * 15 * baseSpeed())
    }
}
