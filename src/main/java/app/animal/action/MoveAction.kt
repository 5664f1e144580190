/*
 * Plans a horizontal move toward a nav-grid node plus an offset, or toward a world point, and
 * expands it into sub-actions. These are walk steps, turns, transition clips, a stop and a wait,
 * inserted at the front of the command queue so they run in order before the earlier commands. The
 * setters configure the plan and must be called before start.
 */
package app.animal.action

import app.village.HumanSpineController
import app.walk.MapTarget
import util.DirectionUtil
import graphics.math.Vec2
import kotlin.math.abs
import kotlin.math.sign

class MoveAction(
  private val nodeIndex: Int,
  private val offset: Vec2,
) : Action() {
  /**
   * Appends a turn toward direction index i, using TurnAction for a MapTarget and TurnTask for a
   * HumanSpineController; for any other character it appends nothing.
   */
  private fun addNodeAction(
    list: MutableList<Action>,
    i: Int,
  ) {
    val owner = character
    if (owner is MapTarget) {
      owner.run { list += TurnAction(i) }
    }
    else if (owner is HumanSpineController) {
      owner.run { list += TurnTask(i) }
    }
  }

  override fun describe(): String {
    return if (nodeIndex == -1) "go($target, stop=$stop, exact=$exact, waitCycle=$waitCycle)"
    else "go($nodeIndex, offset=$offset, stop=$stop, exact=$exact, waitCycle=$waitCycle)"
  }

  @set:JvmName("setStopValue") var stop = false
  private var exact = false
  @set:JvmName("setWaitCycleValue") var waitCycle = false
  private var targetNode = 0
  private var target = Vec2()

  fun setExact(v: Boolean) {
    exact = v
  }

  fun setTargetNode(n: Int) {
    targetNode = n
  }

  fun setStop(v: Boolean) {
    stop = v
  }

  /** A flipped move ends with the actor turned away from the way it walked. */
  private var flipped = false

  fun setFlipped(v: Boolean) {
    flipped = v
  }

  /** The move mode this move switches the actor into as it starts (null keeps the current one). */
  private var mode: String? = null

  /** Runs this move (the actor starts running as the move starts). */
  fun setRun(v: Boolean) {
    mode = if (v) "run" else null
  }

  /** Walks this move (the actor starts walking as the move starts). */
  fun setWalk(v: Boolean) {
    mode = if (v) "walk" else null
  }

  /**
   * nodeIndex -1 marks a point target; the offset is then derived in start from node 0.
   */
  constructor (dstPoint: Vec2) : this(-1, Vec2()) {
    target = dstPoint
  }

  /**
   * A continuous move flows into the next command: no stop clip at its end and no wait for the
   * walk cycle to close.
   */
  fun setContinuous(v: Boolean) {
    // Passing false leaves stop and waitCycle as they were.
    if (v) {
      stop = false
      waitCycle = false
    }
  }

  fun setWaitCycle(v: Boolean) {
    waitCycle = v
  }

  override fun start() {
    when (mode) {
      "run" -> character.startRunning()
      "walk" -> character.startWalking()
    }
    val list = mutableListOf<Action>()
    val nodeIdx = nodeIndex.coerceAtLeast(0)
    // A point target is expressed as an offset from node 0, so the steps below, which all take
    // nodeIdx, reach the same point.
    val relOffset = if (nodeIndex < 0) {
      (target - character.navGrid.getNode(nodeIdx).getPosition())
    } else {
      offset
    }
    var xt = if (nodeIndex < 0) target.x else character.navGrid.getNode(nodeIndex).getPosition().x + relOffset.x
    val dx = xt - character.getWorldPosition().x
    val di = DirectionUtil.directionIndexFromDx(dx)
    val isTurning = di != character.directionIndex
    // targetNode is a direction index the actor must face at the end, and 0 turns this off. If the
    // walk runs the other way, the early exit is skipped and a turn is appended.
    val isTargetNodeMissed = targetNode != 0 && di != targetNode
    if (!isTargetNodeMissed) {
      // Within 5 units of the target (or 1e-6 when exact), nothing is queued and the move ends at
      // once.
      val tolerance = if (exact) 0.000001f else 5f
      if (abs(dx) < tolerance) {
        queueThinking()
        return
      }
    }
    // On a turn mid-clip, a transition clip is queued if the playing clip does not match the move
    // mode. For example, moveAnimation "walk" against track "run/run" compares "run" with "walk"
    // and queues "run/run_walk".
    if (isTurning && character.isTrackPlaying(0) && character.spineActor.moveAnimation != character.spineActor.trackNames[0].substringAfterLast('/')) {
      when (character.spineActor.moveAnimation) {
        "walk" -> list += PlayAnimationAction("run/run_walk")
        "run" -> list += PlayAnimationAction("run/walk_run")
      }
    }
    if (stop) {
      val s0 = character.spineActor.moveAnimation + "/stop"
      // The mode's "stop" clip is preferred, with "end" as the fallback.
      val s = if (!character.spineObject.state.hasAnimation(s0)) {
        character.spineActor.moveAnimation + "/end"
      } else {
        s0
      }
      val stopDuration = character.getAnimationDuration(s)
      // The stop clip covers part of the distance. For example, dx=100 with a 0.8 stop duration
      // gives extraMove -0.8, or -1.12 when exact, and the walk step aims that much short.
      var extraMove = -sign(dx) * stopDuration
      if (exact) extraMove *= 1.4f
      // When the facing would be wrong, the walk overshoots by the stop distance and waits for the
      // cycle end; a turn and, if exact, a walk back inside RadarLayer on/off follow.
      if (isTargetNodeMissed) {
        MoveAction2(nodeIdx, MoveAction2.MoveType.MOVE_OFFSET).apply {
          waitForCycleEnd = true
          offset = Vec2(relOffset.x - extraMove, relOffset.y)
        }.let { list += it }
      } else {
        // If the target is closer than the stop distance, no walk step is queued and the stop clip
        // does all the moving.
        if (abs(dx) > abs(extraMove)) {
          MoveAction2(nodeIdx, MoveAction2.MoveType.MOVE_OFFSET).apply {
            waitForCycleEnd = waitCycle && !exact
            offset = Vec2(relOffset.x + extraMove, relOffset.y)
          }.let { list += it }
        }
      }
      if (isTargetNodeMissed) addNodeAction(list, targetNode)
      if (isTargetNodeMissed && exact) {
        list += RadarLayer(true)
        list += MoveAction2(nodeIdx, Vec2(relOffset.x - extraMove, relOffset.y))
        list += RadarLayer(false)
      }
      // A short exact stop trims the stop clip by the share covered. For example, dx=0.4 with
      // duration 0.8 gives a trim factor of 0.5.
      if (exact && abs(dx) < stopDuration) {
        list += ResetAction(exact, xt, abs(dx) / stopDuration)
      }
      else {
        list += ResetAction(exact, xt)
      }
    } else {
      // Without a stop clip, a single step carries the exact flag and goes straight to the offset.
      MoveAction2(nodeIdx, MoveAction2.MoveType.MOVE_OFFSET).apply {
        this.exact = this@MoveAction.exact
        offset = relOffset
      }.let { list += it }
      if (isTargetNodeMissed) addNodeAction(list, targetNode)
    }
    // The wait for the walk cycle to close applies only to loose moves without a stop clip.
    if (!stop && !exact && waitCycle) list += WaitTracksAction().apply { setWaitCycle(true) }
    // A flipped move ends with a turn opposite to the direction walked.
    if (flipped) addNodeAction(list, DirectionUtil.opposite(di))
    // Inserting at index 0 keeps the list's order and places it ahead of commands already queued.
    character.commands.addAll(0, list)
    queueThinking()
  }
}
