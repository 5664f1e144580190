package app.galvira

import app.creature.Man
import script.Script

/**
 * Base for street locations that react to a man entering or leaving; every hook does nothing by
 * default.
 */
abstract class SpawnItem: StreetLocation() {

    open fun createScript(man: Man, deltaSign: Float): Script? = null
    open var isActive: Boolean = false
    open fun onManEnter(man: Man) {}
    open fun onManExit(man: Man) {}
    open fun createActionAt(man: Man, atMoment: Float): Script? = null
    open fun add(man: Man) {}
    /** A gate a man passes through onto another street, his route ending there; none so far. */
    open fun isTransit(): Boolean = false
}
