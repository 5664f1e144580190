/*
 * Base for village scripts where isEnabled and task call checkEnabled and createTask on every
 * read, so each task read builds a new Script.
 */
package app.village

import script.Script

abstract class ScriptBase(val script: ScriptBase2) : ItemSlotLayout() {
    protected open fun checkEnabled(): Boolean {
        return true
    }

    val isEnabled: Boolean
        get() = checkEnabled()

    protected abstract fun createTask(): Script

    open val task: Script
        get() = createTask()
}
