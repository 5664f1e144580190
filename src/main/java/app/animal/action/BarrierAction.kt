/*
 * Holds a group of tagged characters until all of them reach a barrier, then releases the group
 * together.
 */
package app.animal.action

class BarrierAction : Action() {
  private val description = "Barrier"

  override fun describe(): String {
    return description
  }

  override fun update(delta: Float) {
    // Runs again each frame while any tagged character's current command is not a barrier.
    if (character.tags.find { it.commandType != BarrierAction::class } != null) return
    for (n in character.tags) {
      if (n != character) n.nextCmd()
    }
    queueThinking()
  }

  override fun start() {

  }
}
