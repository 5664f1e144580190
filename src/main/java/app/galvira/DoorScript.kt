/*
 * Walks a man to a StreetDoorLocation and holds that location's isBusy flag while he walks.
 * onStart sets the flag and runs walkScript. The finish listener clears the flag and ends this
 * script. onExit clears it again and cancels a walk that is still running when this script was
 * cancelled.
 */
package app.galvira

import app.creature.Man
import app.creature.ManWalkScript
import rs.core.severe
import script.Script

internal class DoorScript(
    private val location: StreetDoorLocation,
    man: Man
) : Script() {
    @JvmField
    var walkScript = ManWalkScript(man, location)
    private val finishListener = object : Script.Listener {
        override fun onFinish(finished: Script) {
            if (!isRunning) {
                return
            }
            location.isBusy = false
            finish()
        }
    }

    override fun onStart() {
        if (location.isBusy && walkScript.man.direction == 3) {
            severe("DoorScript.doStart(), the door is busy")
        }
        location.isBusy = true
        runScript(walkScript, finishListener)
    }

    override fun onExit() {
        location.isBusy = false
        if (isCancelled && walkScript.isRunning) {
            walkScript.cancel()
        }
    }
}
