package app.creature3

import rs.lib.mp.gl.actor.Actor2dScript

/**
 * Keeps a typed creature reference alongside the generic actor held by the base script.
 */
abstract class CreatureBehavior (creature: Creature): Actor2dScript(creature) {
    @JvmField
    var creature: Creature = creature

    /** Told as the behaviour starts running on its creature. */
    protected open fun onActivate() {
    }

    /** Told as the behaviour stops, finished or cancelled. */
    protected open fun onDeactivate() {
    }

    override fun onEnter() {
        super.onEnter()
        onActivate()
    }

    override fun onExit() {
        onDeactivate()
        super.onExit()
    }
}
