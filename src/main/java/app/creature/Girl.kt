/*
 * A girl figure: a Man with a girl armature body and a default age of 16.
 */
package app.creature

import device.DeviceInfo
import brivefen.BriveFenContext

class Girl(creatureContext: BriveFenContext) : Man(creatureContext) {
    override fun updateLayout() {
        hitWidth = 15.6f / scale
        hitHeight = 40 / scale
        setSpeed(getSpeed() * CreatureScale.speedFactor(age))
        super.updateLayout()
        // Runs after the base layout, so the step params use the final age-adjusted speed, scaled
        // by screen density.
        setStepParams(10 * DeviceInfo.getDensity(), 15 * DeviceInfo.getDensity() * getSpeed())
    }

    init {
        val lb = creatureContext.armatureFactories.getArmatureFactory("girl")
        lb.setCachingEnabled(true)
        attachBody(GirlBody(this@Girl, lb))
        age = 16f
    }
}
