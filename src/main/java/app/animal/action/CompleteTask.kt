/*
 * The thinking state. On start it refills an empty command queue from the AI function, or from
 * onInit, then takes the next command unless the current one is a barrier.
 */
package app.animal.action

open class CompleteTask(private val sticky: Boolean = false) : Action() {
  private val description = "thinking(isSticky=$sticky)"

  override fun describe(): String {
    return description
  }

  override fun update(delta: Float) {
    // A sticky task sets a fresh sticky task every frame.
    if (sticky) {
      character.setState(CompleteTask(true))
    }
  }

  override fun start() {
    if (!character.active) return
    if (character.commands.isEmpty()) {
      val ai = character.aiFunction
      if (ai != null) ai(character) else character.onInit()
      if (character.commands.isEmpty()) {
        return
      }
    }
    if (character.commandType != BarrierAction::class) {
      character.nextCmd()
    }

  }
}
