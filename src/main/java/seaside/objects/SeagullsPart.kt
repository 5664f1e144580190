/*
 * Sends seagulls across the sea at random intervals while the landscape plays, and owns a sound
 * pool that is muted whenever the part is hidden. A one-shot DelayTimer fires onTimerEvent, which
 * creates and launches one bird and then rearms the timer. scheduleTimer always stops the timer
 * first and restarts it only while the landscape is playing. onInit must run before
 * onVisibleChanged or onDispose, because both use the lateinit soundPool.
 */
package seaside.objects

import app.layers.RandomUtils
import app.task.SoundFactory
import app.task.SoundPool2
import app.time.DelayTimer
import landscape2.LandscapePart
import rs.core.event.ObjectEventListener

class SeagullsPart : LandscapePart() {
    val sea: Sea get() = parent as Sea
    private val timer = DelayTimer(1000, 1)
    lateinit var soundPool: SoundPool2
        private set
    private val timerListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            onTimerEvent()
        }
    }

    override fun onDetach() {
        removeAllChildren()
        // Removing the listener and stopping the timer keeps any bird from being created after
        // detach.
        timer.tickEvent.removeListener(timerListener)
        timer.stop()
    }

    override fun onDispose() {
        soundPool.dispose()
    }

    override fun onInit() {
        soundPool = SoundFactory.create(renderSettings)
    }

    override fun onVisibleChanged(visible: Boolean) {
        scheduleTimer()
        soundPool.setMuted(!visible)
    }

    /**
     * The name "e" creates and launches one seagull at once. Returning true reports the name as
     * handled.
     */
    override fun matchesName(name: String?): Boolean {
        if (name == "e") {
            val seagull = createSeagull()
            seagull?.launchVessel()
            return true
        }
        return false
    }

    fun removeSeagull(seagull: MotorVesselPart) {
        seagull.dispose2()
    }

    override fun onAttachShallow() {
        scheduleTimer()
        timer.tickEvent.addListener(timerListener)
    }

    private fun onTimerEvent() {
        val seagull = createSeagull()
        seagull?.launchVessel()
        scheduleTimer()
    }

    /**
     * The bird is added first and then checked. If attaching produced no display object, it is
     * removed again and null is returned, which is why callers use ?.
     */
    private fun createSeagull(): MotorVesselPart? {
        val seagull = MotorVesselPart(3)
        addChild2(seagull)
        if (seagull.dob == null) {
            removeChild(seagull)
            return null
        }
        return seagull
    }

    private fun scheduleTimer() {
        val peaks = isLandscapePlaying()
        timer.stop()
        if (!peaks) {
            return
        }
        // The delay is drawn between a lower bound and 600 seconds. The lower bound is 0 with no
        // children, so the first bird may come at once, and 60 seconds otherwise. For example, a
        // draw of 90 gives a 90000 ms delay.
        val intervalMs = (RandomUtils.interpolate(if (this.children.size > 0) 60f else 0f, 600f) * 1000).toLong()
        timer.setDelay(intervalMs)
        timer.cancel()
        timer.start()
    }
}
