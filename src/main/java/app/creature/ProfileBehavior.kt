/*
 * Runs a man through a three-phase profile routine: a paused WalkBehavior toward frame, then a
 * random delay, then a second paused WalkBehavior toward minDelay, after which the script
 * finishes. The phase field tells the shared timerListener which walk just reported. Each listener
 * detaches itself from the sub-script it watched before acting, and a cancelled sub-script stops
 * the chain.
 */
package app.creature

import app.creature3.WalkBehavior
import random.RandomSource
import script.DelayScript
import script.Script.ScriptEvent
import rs.core.event.ObjectEventListener

class ProfileBehavior(man: Man): ManScriptBase(man) {
    override fun onEnter() {
        man.body.findArmature("Profile")
        man.direction = 1
        phase = 1
        val script = WalkBehavior(man)
        script.targetX = frame.toFloat()
        script.paused = true
        script.events.add(timerListener)
        runSubScript(script)
    }

    fun setFrame(value:Int) {
        frame = value
    }


    override fun onExit() {
        // When isDone is set, man.exited() is skipped, so it runs only when the routine is left
        // unfinished.
        if (isDone) return
        man.exited()
    }

    /**
     * The usual delay is 1000 plus a random fraction of 10000, so a draw of 0.5 gives 6000; a draw
     * below 0.01 switches to 10000 plus a fraction of 100000.
     */
    private val timerListener: ObjectEventListener<Any?> = ObjectEventListener trackScript@ { e ->
        val script = (e as ScriptEvent).script
        script.events.remove(timerListener)
        if (script.isCancelled) return@trackScript
        if (phase == 1) {
            phase = 2
            var randomMin = 1000f
            var randomMax = randomMin * 10f
            var nextDelay = randomMin + RandomSource.nextFloat()*randomMax
            if (RandomSource.nextFloat() < 0.01) {
                randomMin = 1000f*10f
                randomMax = 1000f*100f
                nextDelay = randomMin + RandomSource.nextFloat()*randomMax
            }
            val nextWalk = DelayScript(nextDelay.toLong())
            nextWalk.ticker = man.getTicker()
            nextWalk.events.add(walkDoneListener)
            runSubScript(nextWalk)
            this.nextWalk = nextWalk
        } else if (phase == 3){
            finish()
        }
    }

    /**
     * The delay started in phase 1 must still be stored in nextWalk, otherwise this throws.
     */
    private val walkDoneListener: ObjectEventListener<Any?> = ObjectEventListener trackScript@ { e ->
        if ((e as ScriptEvent).script.isCancelled) return@trackScript
        phase = 3
        nextWalk?.let {
            it.events.remove(walkDoneListener)
            nextWalk = null
        } ?: throw IllegalStateException("Required value was null.")
        val script = WalkBehavior(man)
        script.targetX = getMinDelay().toFloat()
        script.paused = true
        script.events.add(timerListener)
        runSubScript(script)
    }

    private var nextWalk: DelayScript? = null

    private var frame = 0

    private var phase = 1

    private var minDelay = 0

    fun setMinDelay(value: Int) {
        minDelay = value
    }

    fun getMinDelay(): Int {
        return minDelay
    }

    companion object {
    }
}
