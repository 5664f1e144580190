package app.animal.action

/**
 * Ends the walk before the character goes in or out of a door: leftover motion is dropped and the
 * next command starts at once.
 */
class DoneAction : Action() {
  override val taskName: String = "done"

  override fun start() {
    character.resetMotion()
    finish()
  }
}
