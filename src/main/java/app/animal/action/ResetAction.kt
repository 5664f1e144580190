/*
 * Ends a move. It plays the first stop clip the skeleton has and keeps the actor moving until that
 * clip completes. An exact stop also eases the actor onto targetX and snaps it there at the end.
 */
package app.animal.action

import spine.actor.AnimationData
import graphics.math.CurveMath
import rs.core.severe
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.abs
import kotlin.math.sign

class ResetAction(
  private val exact: Boolean,
  private val targetX: Float,
  private val trimFactor: Float = Float.NaN,
) : Action() {
  private lateinit var trackStop: SpineTrackEntry
  private val description = "stopMove(isExact=$exact, xDst=$targetX, trimFactor=$trimFactor)"

  constructor() : this(false, 0f)

  override fun describe(): String {
    return description
  }

  /**
   * The candidate names are in priority order, and start uses the first one that the skeleton has.
   */
  private fun stopAnimations(): Array<String> {
    return arrayOf(
      character.spineActor.moveAnimation + "/stop",
      character.spineActor.moveAnimation + "/end",
      character.spineActor.moveAnimation + "/" + character.spineActor.moveAnimation + "_stop",
      character.spineActor.moveAnimation + "/" + character.spineActor.moveAnimation + "_finish"
    )
  }

  private fun checkStopped(): Boolean {
    var isDone = false
    val entry = character.spineActor.trackEntries[0]
    // The action is done when track 0 is empty, or when the clip has completed and, for an exact
    // stop, the actor is within 1 unit of targetX.
    isDone = if (entry == null) {
      true
    } else if (entry.isComplete) {
      if (!exact) true
      else abs(character.actor.worldX - targetX) < 1f
    } else {
      false
    }
    if (isDone && exact) {
      character.actor.worldX = targetX
      character.velocity.set(0f, 0f, 0f)
    }
    return isDone
  }

  override fun update(delta: Float) {
    // This is the side of the target before this frame's step. A sign change after the easing
    // means the actor crossed the target, so it is snapped onto it.
    val direction2 = sign(character.actor.worldX - targetX)
    moveAndCheck(delta) {
      return@moveAndCheck checkStopped()
    }
    // trackStop is set only once start has found a stop clip.
    if (exact && ::trackStop.isInitialized) {
      val entry = trackStop
      // The easing rate 6·p² grows over the clip, so the pull is weak early and strongest at the
      // end. For example, p=0.5 gives a rate of 1.5.
      val progress = (entry.trackTime / entry.trackDuration).coerceIn(0f, 1f)
      character.actor.worldX = CurveMath.exp(character.actor.worldX, targetX, -delta * (6f * progress * progress))
      character.velocity.x = CurveMath.exp(character.velocity.x, 0f, -delta * (6f * progress * progress))
      val direction3 = sign(character.actor.worldX - targetX)
      if (direction2 != direction3) {
        character.actor.worldX = targetX
        character.velocity.set(0f, 0f, 0f)
      }
    }
  }

  override fun start() {
    var isFound = false
    for (name in stopAnimations()) {
      if (character.spineObject.state.hasAnimation(name)) {
        isFound = true
        // With a trim factor, the stop clip's duration is cut to sin(t·π/2). For example, t=0.5
        // keeps about 0.707. A second copy is then queued, placed at its own end with a 0.25 mix.
        if (!trimFactor.isNaN()) {
          val entry = checkNotNull(character.playTrack(0, AnimationData(name, false, queue = false)))
          val d = CurveMath.sinTransitionFactor(trimFactor)
          entry.trackDuration *= d
          trackStop = entry
          character.playTrack(0, AnimationData(name, false, queue = true))?.let {
            it.setMixDuration(0.25f)
            it.trackTime = it.trackDuration
          }
        }
        else {
          // Without a trim, the stop clip is entered through the transition from whatever plays on
          // track 0.
          character.runTransitionAnimations(character.spineActor.trackNames[0], name, false)
          trackStop = checkNotNull(character.spineActor.trackEntries[0])
        }
        // Stopping from a run leaves the actor in walk mode.
        if (character.spineActor.moveAnimation == "run") character.startWalking()
        break
      }
    }
    if (!isFound) {
      severe("${character.actor.name} CommandStopMove.set() Can't find animation to stop walking")
    }
  }

}

/**
 * The share of a stop animation kept for a trim factor t in 0..1: a sine ease, sin(t·π/2), so
 * short trims still keep most of the stop's ending.
 */
internal fun CurveMath.sinTransitionFactor(t: Float): Float =
  kotlin.math.sin(t.coerceIn(0f, 1f) * (Math.PI.toFloat() / 2f))
