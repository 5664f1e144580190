/*
 * Makes the actor visible, switches its movement mode and then finishes at once. "walk" and "run"
 * start those gaits, and any other string is used as the move animation name.
 */
package app.animal.action

class SetModeCommand(private val mode: String) : Action() {
    private val label: String = "setMode($mode)"

    override fun describe(): String {
        return label
    }

    override fun start() {
        val target = character
        target.actor.setVisible(true)
        when (mode) {
            "walk" -> target.startWalking()
            "run" -> target.startRunning()
            else -> target.spineActor.moveAnimation = mode
        }
        finish()
    }
}
