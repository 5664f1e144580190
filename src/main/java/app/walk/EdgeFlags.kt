/*
 * Places two flag actors in the host's container at the same depth, flagDistance apart, starting
 * at the x of grid node 5, and puts the host actor at the left one facing direction 2. Subclasses
 * queue the host's moves between the flags in update. placeFlags must run before removeFlags or
 * update, since only it sets both flags.
 */
package app.walk

import app.village.FlagActor
import graphics.math.Vec2
import yo.lib.mp.gl.landscape.actor.LandscapeActor

abstract class EdgeFlags(val host: MapTarget) {
    var flagX: Float = 0f
    var flagDistance: Float = 500f
    protected val flagY: Float = host.navGrid.getNode(5).position.values[1]

    protected lateinit var leftFlag: LandscapeActor
    protected lateinit var rightFlag: LandscapeActor

    init {
        flagX = host.navGrid.getNode(5).position.values[0]
    }

    open fun removeFlags() {
        host.spineActor.started = false
        if (leftFlag.parent != null) {
            host.container.removeChild(leftFlag)
            host.container.removeChild(rightFlag)
        }
    }

    abstract fun update()

    protected val rightFlagX: Float
        get() = flagX + flagDistance

    open fun placeFlags() {
        host.spineActor.started = true
        // The flags stand one unit deeper than the actor, which is placed at flagY below.
        val flagY = this.flagY + 1
        (FlagActor(host.landscape).also { flag ->
            flag.setWorldPositionXZ(Vec2(flagX, flagY))
        }).let {
            host.container.addChild(it)
            leftFlag = it
        }
        (FlagActor(host.landscape).also { flag ->
            flag.setWorldPositionXZ(Vec2(rightFlagX, flagY))
        }).let {
            host.container.addChild(it)
            rightFlag = it
        }

        host.actor.setWorldPositionXZ(Vec2(flagX, this.flagY))
        host.directionIndex = 2
    }
}
