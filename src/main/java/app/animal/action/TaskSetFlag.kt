/*
 * Shows the actor, optionally switches it to running, plays the non-looping "start" clip of its
 * move mode on track 0, and ends once that clip has played out.
 */
package app.animal.action

import spine.actor.AnimationData

class TaskSetFlag(private val resetOnStart: Boolean = false) : Action() {
  private val label = "startMove"

  override fun describe(): String {
    return label
  }

  override fun update(delta: Float) {
    waitTrack(0, delta)
  }

  override fun start() {
    character.actor.isVisible = true
    if (resetOnStart) character.startRunning()
    character.playTrack(0, AnimationData(name = character.spineActor.moveAnimation + "/start", isLoop = false))
  }
}
