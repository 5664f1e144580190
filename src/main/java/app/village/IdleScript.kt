/*
 * Script variant with no item slots whose task, once started, sets the owning script's state to an
 * EndAction and finishes at once.
 */
package app.village

import app.animal.action.EndAction
import script.Script

internal class IdleScript(script: ScriptBase2) : ScriptBase(script) {
    init {
        slots = emptyArray()
    }

    override fun createTask(): Script {
        return object : Script() {
            override fun doStart() {
                script.setState(EndAction())
                finish()
            }
        }
    }
}
