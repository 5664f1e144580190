package app.animal.action

import app.village.ScriptBase2
import util.DirectionUtil
import graphics.math.Vec2
import kotlin.reflect.KClass

abstract class Action {
  lateinit var character: ScriptBase2
  var type: KClass<*> = this::class

  /**
   * Switching to CompleteTask is how every action ends, so the next queued command can be picked
   * up.
   */
  protected open fun queueThinking() {
    character.setState(CompleteTask())
  }

  open val taskName: String
    get() = this::class.simpleName ?: "action"

  fun attach(script: ScriptBase2) {
    character = script
  }

  fun script(): ScriptBase2 = character

  /**
   * Ends this action; the character goes back to thinking and picks up the next command.
   */
  open fun finish() {
    queueThinking()
  }

  /**
   * Describe the action used to start this state.
   */
  open fun describe(): String = taskName

	/** Update action
   * @param delta dt
   */
	open fun update(delta: Float) {
	}

  /**
   * Start an action.
   */
  open fun start() {

  }

  /**
   * Pushes the character along its facing direction at the spine actor's speed, then hands over to
   * thinking once the predicate reports done.
   */
  protected fun moveAndCheck(delta: Float, predicate: () -> Boolean) {
    val dir = DirectionUtil.directionSign(character.directionIndex)
    var speed = character.spineActor.speed
    // A stationary actor gets the fixed limit 6; a moving one uses runRadius.
    val maxAcceleration = if (speed > 0.00000001f) character.runRadius else 6f
    character.applyForce(Vec2(dir * speed, 0f), maxAcceleration, delta)
    if (predicate()) {
      queueThinking()
    }
  }

  protected fun waitTrack(trackIndex: Int, delta: Float, onFinish: () -> Unit = {}) {
    moveAndCheck(delta) {
      return@moveAndCheck tryFinish(this, trackIndex, onFinish)
    }
  }

  /** Runs [onFinish] once, when the clip on [trackIndex] has played out, and ends the action then. */
  protected fun runOnce(trackIndex: Int, delta: Float, onFinish: () -> Unit) = waitTrack(trackIndex, delta, onFinish)

  // Calls onFinish and returns true once the track is empty or done playing.
  private fun tryFinish(
    action: Action,
    trackIndex: Int,
    onFinish: () -> Unit,
  ): Boolean {
    // A missing entry, a completed entry or an entry with no animation name all count as finished.
    val entry = action.character.spineActor.trackEntries[trackIndex]
    if (entry == null || entry.isComplete || entry.animationName == null) {
      onFinish()
      return true
    }
    return false
  }

}
