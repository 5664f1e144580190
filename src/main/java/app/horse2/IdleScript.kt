/*
 * Brings the horse to rest and keeps it idle. A SequenceScript stops any walk with MoveScript and,
 * when style is nonzero, changes the head with HeadDownScript; startIdle then marks the horse
 * idle. With a delay set, a DelayTimer ends idling on its tick by clearing isIdle and finishing.
 * With no delay, the script keeps running until it is stopped from outside.
 */
package app.horse2

import app.horse.HorseActor
import rs.core.event.ObjectEventListener
import script.Script
import script.SequenceScript
import app.time.DelayTimer

class IdleScript(horse: HorseActor) : HorseScript(horse) {
    // 0 leaves the head as it is, otherwise the HeadDownScript style
    private var style: Int = 0
    private var timer: DelayTimer? = null
    /**
     * -1 means no delay, so no timer is created. setDelayMs must be called before startIdle runs
     * for the value to take effect.
     */
    private var delayMs: Long = -1

    private val timerListener = TimerListener(horse, this)
    private val timerDoneListener = object : Script.Callback2 {
        override fun invoke(script: Script) {
            startIdle()
        }
    }

    fun setStyle(style: Int) {
        this.style = style
    }

    private fun startTimer() {
        // Does nothing until startIdle creates the timer; after that the timer runs only while the
        // script is enabled.
        timer?.running = isEnabled
    }

    override fun onEnabledChanged(enabled: Boolean) {
        startTimer()
    }

    override fun onStart() {
        val script = SequenceScript()
        val horse = horse
        if (horse.walkPhase != 0) {
            val horseMove = MoveScript(horse)
            script.addScript(horseMove)
        }

        // The head script is queued only when the target state differs: style 4 lowers a raised
        // head, and any other nonzero style raises a lowered one.
        if (style != 0 && horse.isHeadDown != (style == 4)) {
            val idleScript = HeadDownScript(horse)
            idleScript.style = style
            script.addScript(idleScript)
        }

        if (script.scriptCount != 0) {
            runSubScript(script, timerDoneListener)
            return
        }
        startIdle()
    }

    private fun startIdle() {
        val horse = horse
        horse.isIdle = true
        if (delayMs == -1L) return
        val timer = DelayTimer(delayMs, 1)
        timer.tickEvent.addListenerNow(timerListener)
        this.timer = timer
        startTimer()
    }

    fun setDelayMs(delayMs: Long) {
        this.delayMs = delayMs
    }

    override fun onStop() {
        timer?.stop()
        timer?.tickEvent?.unsubscribe(timerListener)
        timer = null
    }

    class TimerListener constructor(private val horse: HorseActor, private val script: IdleScript) : ObjectEventListener<DelayTimer> {
        override fun onEvent(timer: DelayTimer) {
            horse.isIdle = false
            script.finish()
        }
    }
}
