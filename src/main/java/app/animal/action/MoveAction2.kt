/*
 * Moves an actor to a nav-grid node plus an offset by applying forces each frame. start settles
 * the offset by type and calls moveToTarget, which stores the start point in positionOffset, sets
 * the facing index and starts a turn, flip or move clip. update measures progress as the actor's
 * projection onto the start-to-destination line in image space. It pushes while the actor is short
 * of the end, and on arrival may let the clip cycle end, snaps exact moves into place and
 * finishes.
 */
package app.animal.action

import spine.actor.AnimationData
import app.animal.action.MoveAction2.MoveType.*
import util.DirectionUtil
import app.village.HumanSpineController
import app.village.ScriptBase2
import graphics.math.CurveMath
import graphics.math.Vec2
import rs.core.print
import rs.core.severe
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sign

open class MoveAction2(
	val targetIndex: Int,
	type: MoveType
) : Action() {

	var moveType: MoveType = type

	enum class MoveType {
		MOVE,
		MOVE_OFFSET,
		MOVE_RANDOM_OFFSET,
		MOVE_OFFSET_EXACT
	}

	var waitForCycleEnd = false
	private var loopStarted = false

	/**
	 * Setting exact to true also switches moveType to MOVE_OFFSET_EXACT; setting it to false
	 * leaves moveType as it is.
	 */
	var exact = false
		set(value) {
			field = value
			if (value) moveType = MOVE_OFFSET_EXACT
		}

	private var randomRange = 0f
	var offset = Vec2()

	constructor(index: Int, offset: Vec2) : this(index, MOVE_OFFSET) {
		this.offset = offset
	}

	/**
	 * Logs a severe message when the transition callback passes false and both the clip on track 0
	 * and the new clip start with the move mode name and a slash.
	 */
	private fun checkTransition(animName: String, isLoop: Boolean) {
		if (!isLoop) {
			if (script().spineActor.trackNames[0].startsWith(script().spineActor.moveAnimation + "/") &&
				animName.startsWith(script().spineActor.moveAnimation + "/")
			) {
				severe(
					"=== " + script().actor.name + ": no transition from : \"" +
							script().spineActor.trackNames[0] + "\" to \"" + animName + "\". Animation can look weird"
				)
			}
		}
	}

	private fun onFlipComplete(direction: Vec2) {
		playMoveAnimation(direction)
	}

	/**
	 * Runs after the turn clips, which reversed the facing, so the index is mirrored. Only after
	 * the mode's own turn clip is velocity component 0 set to maxSpeed over runRadius, signed by
	 * the new direction and scaled by walkSpeed in walk mode.
	 */
	private fun onTurnComplete(transitions: Array<String>, direction: Vec2) {
		script().directionIndex = DirectionUtil.mirrorIndex(script().directionIndex)
		if (transitions[0] == script().spineActor.moveAnimation + "/turn") {
			script().velocity.set(
				0,
				script().maxSpeed * DirectionUtil.directionSign(script().directionIndex) / script().runRadius
			)
			if (script().spineActor.moveAnimation == "walk") {
				val velocity = script().velocity
				velocity.set(0, velocity.get(0) * script().spineActor.walkSpeed)
			}
		}
		playMoveAnimation(direction)
	}

	/**
	 * Tries clips in order and plays the first one the skeleton has: the mode's clip or its
	 * directional variant, then walk_normal or walk_flip, then the default clip. clipWalk records
	 * whether a fallback won, and update reads it. If none exists, it throws with the log of every
	 * attempt.
	 */
	private fun playMoveAnimation(direction: Vec2) {
		val attempt = 1
		var log = "\n" +
				"cmd=" + describe() + "\n" +
				"moveMode=" + script().spineActor.moveAnimation + "\n" +
				"actor=" + script().actor.name + "\n" +
				"useOmnidirectionalMovement=" + script().spineActor.hasWalk45
		var animName = script().spineActor.moveAnimation + "/default"
		log += "\ntrying #" + attempt + " animName=\"" + animName + "\"..."


		if (script().spineActor.hasWalk45) {
			val normalized = direction.normalized()
			val isFront = normalized[1] > -0.1f
			// Gives the angle from horizontal in degrees, since 57.29578 is 180/π; for a direction
			// of (0.5, 0.866), acos gives 60.
			val ang = CurveMath.acos(abs(normalized[0])) * 57.29578f
			val directionWalkName = script().chooseTurnAnimation(ang, isFront)
			if (directionWalkName != animName) {
				animName = directionWalkName
			}
			log += "\nomni movement." +
					" directionWalkName=" + directionWalkName +
					" animName=\"" + animName + "\"" +
					" ang=" + ang +
					" isFront=" + isFront
		}

		if (script().spineObject.state.hasAnimation(animName)) {
			script().runTransitionAnimations(script().spineActor.trackNames[0], animName, true) {
				checkTransition(animName, it)
			}
			script().clipWalk = false
			return
		} else {
			log += "\nfailed with animName=\"" + animName + "\""
		}
		var nextAttempt = attempt + 1
		// Index 1 takes walk_normal, and any other index takes walk_flip.
		animName = if (script().directionIndex == 1) "walk_normal" else "walk_flip"
		log += "\ntrying #" + nextAttempt + " animName=\"" + animName + "\"..."
		if (script().spineObject.state.hasAnimation(animName)) {
			script().playTrack(0, AnimationData(animName))
			script().clipWalk = true
			return
		}
		nextAttempt += 1
		log += "\nfailed with animName=\"" + animName + "\""
		animName = script().spineActor.defaultAnimation ?: ""
		log += "\ntrying #" + nextAttempt + " animName=\"" + animName + "\"..."
		if (!script().spineObject.state.hasAnimation(animName)) {
			log += "\nfailed with animName=\"" + animName + "\""
			throw IllegalStateException(
				script().actor.name.toString() + ".setState() Can't find animation to move" +
						log
			)
		}
		script().playTrack(0, AnimationData(animName))
		script().clipWalk = true
	}

	/**
	 * Gives for example move(dst=5, MOVE_OFFSET, offset=..., waitCycle); the offset shows only for
	 * the two offset types.
	 */
	override fun describe(): String {
		var s1 = "dst=" + targetIndex + ", " + moveType
		when (moveType) {
			MOVE_OFFSET, MOVE_OFFSET_EXACT -> s1 += ", offset=" + offset
			else -> {}
		}
		if (exact) s1 += ", exact"
		return "move(" + (if (waitForCycleEnd) "$s1, waitCycle" else s1) + ")"
	}

	override fun update(deltaTime: Float) {

		// If nothing is playing on track 0, the move ends at once.
		val current = script().spineObject.state.getCurrent(0)
		if (current == null) {
			finish()
			return
		}

		val position = script().getWorldPosition()
		val dest = getTargetPosition(script())
		// Both vectors are measured from positionOffset, the start point stored by moveToTarget,
		// so cos below becomes the fraction of the path already covered.
		val destDelta = script().toImageSpace(dest).subtract(script().toImageSpace(script().positionOffset))

		val imgPos = script().toImageSpace(position).subtract(script().toImageSpace(script().positionOffset))
		val len = destDelta.length()
		val destDir = destDelta.divide(len)
		var cos = destDir.dot(imgPos)

		// Inertia applies only in INERTIA mode and only when the first MoveAction2 in the script's
		// commands is not exact. It shortens the path: with len 10 and inertia 2, a projection of
		// 8 counts as arrived.
		val next = script().commands.firstOrNull { it  is MoveAction2 } as MoveAction2?
		val inertia =
			if (script().inertiaMode == ScriptBase2.Inertia.INERTIA &&
				next != null && next.moveType != MOVE_OFFSET_EXACT
			) script().spineActor.inertiaSpeed else 0f
		cos /= max(len - inertia, 1e-6f)

		if (cos >= 1f || len < 1e-6f) {
			if (waitForCycleEnd) {
				// On the first arrival frame the clip stops looping and trackTime wraps into one
				// duration (3.5 of 1.0 becomes 0.5), so the clip ends with its current cycle.
				// Until then, the code below keeps pushing along the facing.
				if (!loopStarted) {
					// disable loop to finish cycle
					loopStarted = true
					current.setLoop(false)
					current.trackTime = current.trackTime % current.trackDuration
				}
			}
			if (!waitForCycleEnd || current.isComplete) {
				script().clampToShore(deltaTime)
				// Exact moves snap onto the destination and lose all their velocity.
				if (moveType == MOVE_OFFSET_EXACT) {
					// set precise location
					script().actor.setWorldPositionXZ(dest)
					// stop movement
					val velocity = script().velocity
					velocity.set(0, 0f)
					velocity.set(1, 0f)
					velocity.set(2, 0f)
				}
				script().onTrackStarted(targetIndex)
				finish()
				return
			}

		}
		// compute accelerating force
		val forceDir = if (loopStarted) Vec2(
			DirectionUtil.directionSign(
				script().spineActor.direction
			), 0f
		) else dest.subtract(position).normalized()

		// Combines a forward pull at the mode's speed with the perpendicular (-y, x), scaled by
		// base speed and facing sign; a forceDir of (1, 0) gives a sideways part along (0, 1).
		val force = forceDir.multiplyScalar(script().spineActor.moveSpeed)
			.add(Vec2(-forceDir[1], forceDir[0]).multiplyScalar(script().getBaseSpeed() * DirectionUtil.directionSign(script().directionIndex)))

		if (script() is HumanSpineController) {
			val spineScript = script() as HumanSpineController
			// While the mode's own walk clip plays, a force that would move the image against the
			// facing has its x mirrored. For track angles under 45, its vertical part is also
			// dropped.
			if (!spineScript.clipWalk && spineScript.walkAnimations.contains(current.animationName)) {
				val signX = DirectionUtil.directionSign(spineScript.spineActor.direction).toInt()
				val worldPos = spineScript.getWorldPosition()

				val diff = spineScript.imageDelta(worldPos, worldPos.add(force))
				val dsx = sign(diff[0]).toInt()
				if (signX != dsx) {
					// mirror the horizontal force
					force[0] = -force[0]
					val ang = abs(spineScript.getAngleForTrack(current))
					if (ang < 45) {
						// ignore vertical movement
						force[1] = 0f
					}
				}
			}
		}
		script().applyForce(force, script().runRadius, deltaTime)
		script().clampToShore(deltaTime)
	}

	override fun start() {
		if (waitForCycleEnd && exact) {
			throw IllegalArgumentException("waitForCycleEnd and isExact are mutually exclusive")
		}
		// MOVE and MOVE_RANDOM_OFFSET unlock the direction and replace the offset with zero or a
		// random one; the offset types keep the offset set before start.
		when (moveType) {
			MOVE -> {
				script().directionLocked = false
				offset = Vec2()
			}
			MOVE_RANDOM_OFFSET -> {
				script().directionLocked = false
				offset = Vec2.randomVector(randomRange)
			}
			MOVE_OFFSET -> {
			}
			MOVE_OFFSET_EXACT -> {
			}
		}
		// moveToTarget reports false when no move was started, and the action then ends without
		// moving.
		val hasMove = moveToTarget(targetIndex)

		if (!hasMove) {
			finish()
		}
	}

	fun getTargetPosition(s: ScriptBase2): Vec2 {
		return s.navGrid.getNode(targetIndex).pos.copy().add(offset)
	}

	/**
	 * The facing follows the sign of the image-space x delta, and a flip while the direction is
	 * locked returns false. With turn clips and a flip, it plays the transitions and continues in
	 * onTurnComplete, or plays a flip clip and continues in onFlipComplete. Otherwise it sets the
	 * index and starts the move clip directly.
	 */
	protected open fun moveToTarget(i: Int): Boolean {
		script().actor.setVisible(true)
		script().positionOffset = script().getWorldPosition()
		val targetPosition = script().navGrid.getNode(i).pos
			.copy()
			.add(offset)

		val directionVec = script().imageDelta(script().positionOffset, targetPosition)

		val destDir = directionVec.normalized()

		// set isFront according to point of destination
		val isFront = destDir[1] > -0.1f
		val newIndex = DirectionUtil.indexFromX(directionVec[0])
		val needFlip = newIndex != script().directionIndex
		if (script().directionLocked && needFlip) {
			return false
		}
		if (script().spineActor.hasWalkTurn && needFlip) {
			val ang = CurveMath.acos(abs(destDir[0])) * 57.29578f
			val directionWalkName = script().chooseTurnAnimation(ang, isFront)

			// play the transition animations first when the skeleton has them
			val transitions = script().getTransitionAnimations(
				script().spineActor.trackNames[0], directionWalkName
			)
			if (transitions != null) {
				if (script().spineObject.state.hasAnimation(transitions[0])) {
					var curTrack: SpineTrackEntry? =
						script().runTransitionAnimations(script().spineActor.trackNames[0], transitions[0], false)
					// A second clip is queued behind the first, and the completion callback goes
					// on the last one so onTurnComplete waits for both.
					if (transitions.size > 1) {
						curTrack = script().playTrack(0, AnimationData(transitions[1], isLoop = false, queue = true))
					}
					curTrack?.runOnComplete { onTurnComplete(transitions, directionVec) }
					return true
				} else {
					if (script().verbose || script().spineActor.isDebug()) {
						print(
							"=== WARNING: " + script().actor.name + ": no full flip animation found from: \"" +
									script().spineActor.trackNames[0] + "\" to \"" + directionWalkName + "\". Animation can look weird"
						)
					}
				}
			}
			// Reached when there are no transitions or the first transition clip is missing; the
			// flip clip's callback then starts the move clip.
			script().runWithCallback(isFront, directionWalkName) {
				onFlipComplete(directionVec)
			}
		} else {
			script().directionIndex = newIndex
			playMoveAnimation(directionVec)
		}
		return true
	}

	/** The script that runs this move, as a property (the scenes' own moves read it so). */
	protected val script: ScriptBase2
		get() = character
}

/** The distance an actor coasts under inertia after its force stops: one step length. */
internal val spine.actor.SpineActor.inertiaSpeed: Float
	get() = stepLength

/** The pull of a move: the actor's speed in its current move mode (run or walk). */
internal val spine.actor.SpineActor.moveSpeed: Float
	get() = if (moveAnimation == "run") runSpeed else walkSpeed

/**
 * The sideways pull that curves a walk (the caller signs it by direction): the actor's turn speed
 * per step length, scaled like its clips.
 */
internal fun ScriptBase2.getBaseSpeed(): Float = baseSpeed
