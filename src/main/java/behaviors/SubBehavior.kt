package behaviors

/**
 * A behaviour that a cat behaviour runs inside its own: told at each of the owner's thinking
 * steps and disposed with it.
 */
interface SubBehavior {
    /** Plans the next step; called where the owner thinks again. */
    fun update()

    fun dispose()
}
