package app.animal.action

/**
 * Ends the character's part in a shared scene: the injected thinking is dropped, so the next
 * think falls back to the character's own commands.
 */
class FinishAction : Action() {
  override val taskName: String = "finish"

  override fun start() {
    character.extractAI()
    finish()
  }
}
