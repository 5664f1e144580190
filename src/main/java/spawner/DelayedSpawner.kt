package spawner

import app.time.DelayTimer
import app.util.DelayRange
import landscape2.LandscapePart
import rs.core.event.ActionSignal
import rs.core.event.ObjectEventListener

/**
 * Times spawns while the landscape plays: the first after a random delay drawn from [delayRange],
 * each next one after a delay drawn from [respawnRange] (ms). Each spawn dispatches [onSpawn].
 */
class DelayedSpawner : LandscapePart() {
    var delayRange = DelayRange(0f, 0f)
    var respawnRange = DelayRange(0f, 0f)
    val onSpawn = ActionSignal()
    private val timer = DelayTimer(1000, 1)
    private var spawned = false

    private val tickListener = ObjectEventListener<Any?> {
        spawned = true
        onSpawn.emit()
        schedule()
    }

    override fun onAttachShallow() {
        timer.tickEvent.addListener(tickListener)
        updatePlay()
    }

    override fun onDetach() {
        timer.tickEvent.removeListener(tickListener)
        timer.stop()
    }

    override fun onPlay(isPlay: Boolean) {
        updatePlay()
    }

    private fun updatePlay() {
        if (!isLandscapePlaying()) {
            timer.stop()
        } else if (!timer.isRunning()) {
            schedule()
        }
    }

    private fun schedule() {
        val range = if (spawned) respawnRange else delayRange
        timer.setDelay(range.nextValue().toLong())
        timer.cancel()
        timer.start()
    }
}
