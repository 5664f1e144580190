/*
 * Queues one lap between the edge flags, starting from the flag behind the walker. It walks an
 * eighth of flagDistance, runs to five eighths, walks to the full distance and turns back. While
 * facing 2, each update also jitters the right flag up to 40 past its usual spot.
 */
package app.walk

import app.animal.action.MoveAction
import app.animal.action.SetModeCommand
import util.DirectionUtil
import graphics.math.Vec2
import kotlin.random.Random

class RunThenWalk(s: MapTarget) : EdgeFlags(s) {
    init {
        flagX -= 0f
        flagDistance = 500f
    }

    override fun update() {
        if (host.directionIndex == 2) {
            rightFlag.worldX = rightFlagX + Random.nextFloat() * 40
        }
        val flag = if (host.directionIndex == 2) leftFlag else rightFlag
        val kx = flag.worldX
        val kz = this.flagY
        val sign = DirectionUtil.sign(host.directionIndex).toFloat()
        // Example: a flagDistance of 500 gives offsets of 62.5, 312.5 and 500 from the starting
        // flag.
        host.addCommand(MoveAction(Vec2(this.flagDistance * sign * 1f / 8f + kx, kz)).also {
            it.setWaitCycle(true)
        })
        host.addCommand(SetModeCommand("run"))
        host.addCommand(MoveAction(Vec2(this.flagDistance * sign * 5f / 8f + kx, kz)).also {
            it.setWaitCycle(true)
        })
        host.addCommand(SetModeCommand("walk"))
        host.addCommand(MoveAction(Vec2(kx + sign * this.flagDistance * 8f / 8f, kz)).also {
            it.setWaitCycle(true)
        })
        host.addCommand(host.TurnAction(DirectionUtil.opposite(host.directionIndex)))
    }
}
