/*
 * Runs a horse through an endless random cycle of grazing, walking or running, and idling. Each
 * activity is started with runScript and a finish listener that picks the next one: grazing leads
 * to walking, walking leads to idle, walking or grazing, and idle leads to grazing or walking. The
 * edge check, subscribed to the horse's control-point event between doStart and doFinish, switches
 * to idling when the horse passes a limit while heading outward.
 */
package app.horse2

import app.horse.HorseActor
import random.RandomSource
import rs.core.event.ObjectEventListener
import script.Script
import script.SequenceScript
import app.layers.RandomUtils

class HorseEdgeBehavior(horse: HorseActor) : HorseScript(horse) {
    /**
     * NaN turns off the limit on that side, so isBeyondEdge never fires for it.
     */
    private var m_leftLimit = Float.NaN
    private var m_rightLimit = Float.NaN
    private val idleFinishListener: Script.Listener = Script.Listener { script: Script ->
        if (RandomSource.nextFloat() < 0.5) {
            startGrazing()
        } else {
            startWalking(false)
        }
    }
    private val edgeCheckListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (isBeyondEdge()) {
                startIdleSequence()
            }
        }
    }
    /**
     * Follows grazing: a draw below 0.1 gives a walk and anything else a run, so about 90% of
     * pauses end in a run.
     */
    private val pauseListener: Script.Listener = Script.Listener { script: Script ->
        startWalking(
            !(RandomSource.nextFloat() < 0.1f)
        )
    }
    /**
     * The second draw happens only when the first fails, so idle is 2.5%, walking about 4.9%
     * (0.975 × 0.05) and grazing the remaining 92.6% or so.
     */
    private val stopListener = Script.Listener({ s ->
        if (RandomSource.nextFloat() < 0.025f) {
            startIdleSequence()
        } else if (RandomSource.nextFloat() < 0.05f) {
            startWalking(false)
        } else {
            startGrazing()
        }
    })

    private fun startWalking(isRun: Boolean) {
        // Runs cover 1 to 7 steps and walks 2 to 20; both queue a head-down change (style 4 for
        // runs, 3 for walks) ahead of the RunScript.
        val n = if (isRun) RandomUtils.randomInt(1, 7) else RandomUtils.randomInt(2, 20)
        val q = SequenceScript()
        val horse = horse
        var ss = HeadDownScript(horse)
        ss.style = if (!isRun) 3 else 4
        q.addScript(ss)
        val ws = RunScript(horse)
        ws.setStepCount(n)
        q.addScript(ws)
        runScript(q, stopListener)
    }

    private fun startGrazing() {
        val graze = HorseGrazeBehavior(horse)
        // A delay of 2–5 seconds is converted to whole milliseconds. Rarely (2.5%) it is
        // 20–30 seconds instead.
        graze.setDelayMs((RandomUtils.randomFloat(2.0f, 5.0f) * 1000.0f).toLong())
        if (RandomSource.nextFloat() < 0.025f) {
            graze.setDelayMs((RandomUtils.randomFloat(20.0f, 30.0f) * 1000.0f).toLong())
        }
        runScript(graze, pauseListener)
    }

    private fun isBeyondEdge(): Boolean {
        val horse = horse
        // The left limit counts only when direction is 1 and x is below it, and the right limit
        // only when direction is 2 and x is above it, so a horse already facing back inside is not
        // stopped again.
        return !java.lang.Float.isNaN(m_leftLimit) && horse.getWorldX() < m_leftLimit && horse.direction == 1 || !java.lang.Float.isNaN(
            m_rightLimit
        ) && horse.getWorldX() > m_rightLimit && horse.direction == 2
    }

    private fun startIdleSequence() {
        runScript(IdleScript(horse), idleFinishListener)
    }

    override fun doFinish() {
        horse.onControlPoint.unsubscribe(edgeCheckListener)
    }

    override fun doStart() {
        startGrazing()
        horse.onControlPoint.addListenerNow(edgeCheckListener)
    }


}
