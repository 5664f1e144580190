package app.animal.action

/**
 * Last command of a queue: the character's script finishes when this state starts.
 */
class EndAction : Action() {
  override val taskName: String = "end"

  override fun start() {
    character.finish()
  }
}
