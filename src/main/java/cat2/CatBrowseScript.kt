/*
 * Moves a cat between walking (state 1) and sitting (state 2). Activation adds a control-point
 * listener and starts a walk: a WalkBehavior sub-script with a walk timer and a turn timer. onTick
 * counts the timers down by dt. When the walk timer runs out the cat slows and is marked stuck,
 * and once targetX is NaN the walk is cancelled and the cat sits. When the sit timer runs out, the
 * cat turns, swaps pose or walks again. A tap wakes a sitting cat and sets its speed to the top of
 * the range.
 */
package cat2

import app.creature3.CreatureBehavior
import app.creature3.WalkBehavior
import app.util.DelayRange
import util.DirectionUtil
import random.RandomSource
import rs.core.event.ObjectEventListener
import app.layers.RandomUtils

class CatBrowseScript(
    cat: Cat,
) : CreatureBehavior(cat) {
    private var turnScript: WalkBehavior? = null
    /**
     * Once set, stuck stops direction changes until the next walk starts.
     */
    private var stuck = false
    private var state = 0
    @JvmField
    var minX = 0f
    @JvmField
    var maxX = 0f
    /**
     * A timer value of -1 means that timer is not running. All timers count in the units of dt.
     */
    private var walkTimer = -1f
    private var sitTimer = -1f
    private var turnCountdown = -1f
    private fun startSitting() {
        state = 2
        creature.getBodyRef().setSkin("default")
        // Each sitting pose is chosen with equal odds.
        creature.getBodyRef().selectArmature(if (RandomSource.nextFloat() < 0.5) "SitUp" else "SitDown")
        sitTimer = sitDelayRange.nextValue()
    }

    private fun startWalking() {
        state = 1
        stuck = false
        turnScript = WalkBehavior(creature)
        creature.targetX = creature.baseY
        walkTimer = wanderDelayRange.nextValue()
        turnCountdown = turnDelayRange.nextValue()
        runSubScript(turnScript!!)
    }

    private val controlListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        // Ends the script once the cat has walked past minX or maxX in its heading
        override fun onEvent(event: Any?) {
            val ds = creature.directionSign
            if (ds > 0 && creature.worldX > maxX || ds < 0 && creature.worldX < minX) {
                handleEdge()
            }
        }
    }

    private fun handleEdge() {
        finish()
    }

    /**
     * delta is one eighth of the speed range, (0.12 - 0.02) / 8 = 0.0125. The first value of v
     * only decides the sign. The sum is then clamped to the scaled range. For example, with
     * speedFactor 1 and speed 0.05, a +delta step gives 0.0625, which is inside the range.
     */
    private fun adjustDirection() {
        val range = Cat.Companion.speedRange
        val delta = (range.end - range.start) / 8f
        var v = creature.speed - creature.speedFactor * 0.04f
        val direction = if (v < 0 == RandomSource.nextFloat() < 0.5f) -delta else delta
        v = (direction) * creature.speedFactor
        val lowMargin = (range.start) * creature.speedFactor
        val highMargin = (range.end) * creature.speedFactor
        v = kotlin.math.min(highMargin, kotlin.math.max(lowMargin, creature.speed + v))
        creature.targetX = v
    }

    override fun onActivate() {
        // A walk left over from an earlier activation drops to state 0 before a new walk starts.
        if (state == 1) {
            state = 0
        }
        creature.onControlPoint.addListener(controlListener)
        startWalking()
    }

    override fun onDeactivate() {
        // Removing the listener keeps an inactive script from finishing on edge events.
        creature.onControlPoint.removeListener(controlListener)
    }

    fun onCatTapped() {
        if (state == 2) {
            startWalking()
        }
        // For example, speedFactor 2 gives 0.12 × 2 = 0.24 for baseY, targetX and speed.
        val v = Cat.Companion.speedRange.end * creature.speedFactor
        creature.baseY = v
        creature.targetX = v
        creature.speed = v
    }

    protected override fun onTick(dt: Long) {
        if (state == 1) {
            if (walkTimer == -1f) {
                // A stuck walk waits until targetX reads NaN before it cancels the sub-script.
                if (stuck && creature.targetX.isNaN()) {
                    checkNotNull(turnScript).cancel()
                    startSitting()
                }
            } else {
                walkTimer -= dt
                if (walkTimer < 0) {
                    walkTimer = -1f
                    stuck = true
                    // The cat keeps its current speed in baseY and targets the slowest speed, 0.02
                    // times the factor.
                    creature.baseY = creature.speed
                    creature.targetX = 0.02f * creature.speedFactor
                }
            }
            if (!stuck) {
                turnCountdown -= dt
                if (turnCountdown < 0) {
                    adjustDirection()
                    turnCountdown = RandomUtils.randomFloatInRange(turnDelayRange)
                }
            }
        } else if (state == 2 && sitTimer != -1f) {
            sitTimer -= dt
            if (sitTimer < 0) {
                sitTimer = -1f
                // The cat turns around with 10% odds. Otherwise, 0.9 × 0.2 = 18% overall swap the
                // pose, and the remaining 72% start walking.
                if (RandomSource.nextFloat() < 0.1f) {
                    var dir = creature.direction
                    dir = DirectionUtil.opposite(dir)
                    creature.direction = dir
                    sitTimer = sitDelayRange.nextValue()
                } else if (RandomSource.nextFloat() < 0.2f) {
                    val target = creature.getBodyRef()
                    var def = "SitDown"
                    if (target.getArmature()?.name == "SitDown") {
                        def = "SitUp"
                    }
                    target.selectArmature(def)
                    sitTimer = sitDelayRange.nextValue()
                } else {
                    startWalking()
                }
            }
        }
    }

    companion object {
        /**
         * These ranges are drawn in the units of dt that onTick subtracts.
         */
        private val wanderDelayRange = DelayRange(1000f, 60000f)
        private val sitDelayRange = DelayRange(500f, 15000f)
        private val turnDelayRange = DelayRange(1000f, 15000f)
    }
}
