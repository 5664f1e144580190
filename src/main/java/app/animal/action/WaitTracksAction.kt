/*
 * Waits while the actor keeps moving until every listed track is empty or complete. With waitCycle
 * it also waits for the current loop cycle on track 0 to close. With stopNow the tracks are
 * stopped with a mix at start instead of after the wait.
 */
package app.animal.action

class WaitTracksAction(
  private val level: Array<Int>,
  private val stopNow: Boolean,
) : Action() {
  /**
   * With no tracks listed, only waitCycle can delay the end; without it the action ends on its
   * first update.
   */
  constructor() : this(arrayOf(), false)

  private fun checkTracks(): Boolean {
    var done = true
    for (t in level) {
      val entry = character.spineActor.trackEntries[t]
      if (entry != null && !entry.isComplete && entry.animationName != null) {
        done = false
        break
      }
    }
    if (waitCycle) {
      val entry = character.spineActor.trackEntries[0]
      if (entry != null) {
        // Looping is switched off only once, and trackTime is folded into one cycle. For example,
        // 2.5 on a 1.0 clip becomes 0.5, so the clip completes at the end of the current cycle.
        if (!loopDisabled) {
          loopDisabled = true
          entry.setLoop(false)
          entry.trackTime %= entry.trackDuration
        }
        if (!entry.isComplete) done = false
      }
    }
    // Without stopNow, the listed tracks are stopped here, once the wait is over.
    if (done && !stopNow) {
      for (t in level) character.stopTrack(t)
    }
    return done
  }

  override fun describe(): String {
    return "waitTracks([${level.joinToString(",")}], stopNow=$stopNow, waitCycle=$waitCycle, mix=$mix)"
  }

  override fun update(delta: Float) {
    moveAndCheck(delta) {
      return@moveAndCheck checkTracks()
    }
  }

  override fun start() {
    if (stopNow) {
      for (t in level) {
        character.stopTrack(t, mix)
      }
    }
  }

  private var waitCycle = false
  private var loopDisabled = false
  private var mix = 0.3f

  fun setWaitCycle(v: Boolean) {
    waitCycle = v
  }
}
