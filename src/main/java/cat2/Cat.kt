/*
 * A tappable creature named from a shared instance counter, with a CatBody built from the "cat"
 * armature factory and one sound. Once added, it sizes itself to 10 by 10 times the device scale.
 * A tap plays the sound and is passed to the script when that script is a CatBrowseScript.
 */
package cat2

import app.creature3.Creature
import device.DeviceInfo
import app.util.DelayRange
import rs.core.severe
import rs.lib.mp.pixi.InputEvent
import brivefen.BriveFen
import brivefen.BriveFenContext

class Cat(
    context: BriveFenContext,
) : BriveFen(context) {
    init {
        setName("cat-" + Creature.Companion.instanceCount)
        Creature.Companion.instanceCount++
        var factory = context.armatureFactories.getArmatureFactory("cat")
        attachBody(CatBody(this, factory))
        sounds = arrayOf("cat-01")
    }

    val body2: CatBody
        get() = body as CatBody

    fun randomizeBody() {
        body2.randomizeColors()
    }

    override fun doAdded() {
        super.doAdded()
        val w = 10 * DeviceInfo.scale()
        val h = 10 * DeviceInfo.scale()

        setSize(w, h)
    }

    override fun doTap(e: InputEvent) {
        playSound()
        val script = script
        if (script is CatBrowseScript) {
            script.onCatTapped()
        } else {
            severe("Cat.onMouseDown() Not a browse script")
        }
    }

    override fun tick(ms: Long) {
        // A disposed cat returns here, so its body is never updated after disposal.
        if (isDisposed) return
        if (body.isActive()) body.update(ms)
        super.tick(ms)
    }

    companion object {
        /**
         * CatBrowseScript multiplies these bounds by the speed factor to clamp speeds and to set
         * the tapped speed.
         */
        @JvmField
        val speedRange = DelayRange(0.02f, 0.12f)
    }
}
