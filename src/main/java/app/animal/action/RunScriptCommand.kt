/*
 * Runs a script as a sub-script of the character and finishes only when that script raises its
 * finish event. The callback gets the character first, and a cancelled character leaves the
 * command unfinished.
 */
package app.animal.action

import app.village.ScriptBase2
import rs.core.event.ObjectEventListener
import script.Script

class RunScriptCommand(private val script: Script, private val callback: ((ScriptBase2) -> Unit)?) :
    Action() {
    private val label: String = "runScript"

    override fun describe(): String {
        return label
    }

    override fun start() {
        // The listener is registered before the sub-script starts, so a finish raised during
        // runSubScript is still seen.
        script.finishEvent.addListener(ObjectEventListener<Any?> {
            val target = character
            callback?.invoke(target)
            if (target.isCancelled) return@ObjectEventListener
            finish()
        })
        character.runSubScript(script)
    }
}
