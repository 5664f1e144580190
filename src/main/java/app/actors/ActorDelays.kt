package app.actors

import app.util.DelayRange

/**
 * The random spans the small actors wait for, in ms.
 */
object ActorDelays {
    /** How long a bobbing cat stays down: the same 2-60 s span a gasping person waits. */
    private val catHold = DelayRange(2000f, 60000f)

    fun catHoldRange(): DelayRange = catHold
}
