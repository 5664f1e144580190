/*
 * Spawns and retires cutter boats on the sea. On attach it launches two cutters at random
 * positions when wind speed is known and non-negative. It then arms a timer that, while the
 * landscape plays and wind is above 0, fires after 5 to 30 s, launches one cutter from a lane edge
 * and rearms itself. Each spawn attaches a CutterActor and drops it again if it found no sprite. A
 * cutter whose crossing ends calls releaseCutter to dispose itself.
 */
package seaside.objects

import app.layers.RandomUtils
import app.time.DelayTimer
import landscape4.UpdateDelta
import landscape2.LandscapePart
import random.RandomSource
import rs.core.event.ObjectEventListener

class SeaPart : LandscapePart() {
    private val spawnListener = SpawnTimerListener()
    private val spawnTimer = DelayTimer(1000, 1)

    companion object {
    }

    private inner class SpawnTimerListener : ObjectEventListener<Any?> {
        fun onTick(timer: DelayTimer) {
            // Ticks are valid only while attached; otherwise this throws.
            if (!attached) error("not attached")
            val cutter = spawnCutter(-1)
            cutter?.launchCutter(false)
            rescheduleSpawn()
        }

        override fun onEvent(value: Any?) {
            onTick(value as DelayTimer)
        }
    }

    private fun spawnCutter(index: Int): CutterActor? {
        val seaIndex = if (index == -1) pickCutterType() else index
        val cutter = CutterActor(seaIndex)
        addChild2(cutter)
        // Callers use ?.launchCutter, so a cutter without a sprite is removed again and nothing
        // launches.
        if (cutter.dob == null) {
            removeChild(cutter)
            return null
        }
        return cutter
    }

    fun getSea(): Sea {
        return parent as Sea
    }

    fun releaseCutter(actor: CutterActor) {
        actor.dispose2()
    }

    private fun spawnCutters() {
        val wind = context.weather.wind.speed.value
        if (wind.isNaN() || wind < 0) return
        var i = 0
        while (i < 2) {
            val cutter = spawnCutter(-1)
            cutter?.launchCutter(true)
            i++
        }
    }

    private fun pickCutterType(): Int {
        val result = RandomSource.nextFloat()
        // Lane 2 for draws under 0.2, lane 1 for 0.2 to 0.3, lane 0 otherwise, i.e. 20%, 10% and
        // 70%; a draw of 0.25 picks lane 1.
        if (result < 0.2) return 2
        if (result < 0.3) return 1
        return 0
    }

    private fun rescheduleSpawn() {
        spawnTimer.stop()
        val wind = context.weather.wind.speed.value
        // !(wind > 0) also stops spawning when wind is NaN; a 12.5 draw below becomes a 12500 ms
        // delay.
        if (!isLandscapePlaying() || !(wind > 0)) return
        val delayS = RandomUtils.randomFloat(5f, 30f) * 1000
        val d = delayS.toLong()
        spawnTimer.delay = d
        spawnTimer.cancel()
        if (isLandscapePlaying()) spawnTimer.start()
    }

    override fun onDetach() {
        removeAllChildren()
        spawnTimer.tickEvent.remove(spawnListener)
        spawnTimer.stop()
    }

    override fun onVisibleChanged(v: Boolean) {
        spawnTimer.setRunning(v)
        rescheduleSpawn()
    }

    override fun matchesName(name: String?): Boolean {
        if ((name == "w")) {
            val cutter = spawnCutter(-1)
            cutter?.launchCutter(false)
            return true
        }
        return false
    }

    override fun onAttachShallow() {
        spawnCutters()
        rescheduleSpawn()
        spawnTimer.tickEvent.add(spawnListener)
    }
}
