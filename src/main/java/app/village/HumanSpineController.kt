/*
 * Drives a Spine-animated human character: base movement and turning on track 0, hand poses on
 * tracks 1 and 2, head motion on tracks 3 and 4, plus walking-in and walking-out of the house.
 * Every base animation goes through the playTrack override, which derives the matching hand
 * animations from the base name, attaches footstep sounds and restarts head motion when the base
 * animation changes family. Turns use runWithCallback, which picks a rotation clip from
 * getFlipAnimation, plays it, flips directionIndex when it completes and then runs a transition
 * into the requested animation. The inner Action classes (turn, spawn, home-in, home-out) sequence
 * these calls and move the actor's world position and pseudo depth at set track times.
 * headVariation, targetActor and headCountdown together decide which head behaviour runs on each
 * base change and on each frame.
 */
package app.village

import app.animal.action.Action
import app.animal.action.CompleteTask
import app.animal.action.DoneAction
import debug.DebugFlags
import util.DirectionUtil
import app.homeout.HomeOutNames
import app.character.AnimationNames
import app.time2.NameHashes.NameHasher
import app.layers.RandomUtils
import graphics.math.Vec2
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import rs.core.print
import rs.core.severe
import rs.lib.mp.gl.actor.PhysicsActor
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.AnimationData
import spine.actor.SpineActor

/**
 * Subclasses supply the home-in and home-out clip names and the onHomeIn behaviour; the spine
 * actor must be a HeldItemBase, because the cast in the human property fails otherwise.
 */
abstract class HumanSpineController(id: String, actor: SpineActor, index: Int) : ScriptBase2(id, actor, index.toUInt()) {
    /**
     * Counts down by the dt passed to updateHeadTarget; at zero or below the head falls back to
     * RANDOM variation.
     */
    private var headCountdown = 0
    private var targetActor: PhysicsActor? = null
    val human: HeldItemBase = spineActor as HeldItemBase
    /**
     * Track time on a home-in clip after which the actor is drawn beyond the right edge; see
     * HomeInTask.update.
     */
    protected var homeInThreshold = 1.0f
    /**
     * Track time on a home-out clip after which the pseudo depth override is cleared; see
     * HomeOutTask.update.
     */
    protected var homeOutThreshold = 1.0f
    /**
     * HomeOutTask finishes this far before the clip's end instead of waiting for completion, e.g.
     * duration 2.0 with margin 0.1 ends once track time passes 1.9.
     */
    protected var homeOutMargin = 0.1f
    /**
     * Multiplies actor speed for the diagonal turn clips in getTrackSpeed; it stays at 1.0 in this
     * class.
     */
    private var walkSpeedScale = 1.0f
    private var headVariation = HeadVariation.RANDOM
    /**
     * Mix time used for the head tracks and for handNames transitions in getTransitionTime.
     */
    private var transitionTime = 0.3f
    /**
     * Turn clips this character may be in on track 0; runTransitionAnimations checks membership,
     * so an empty list (no walk-turn support) makes its check true for every clip.
     */
    val walkAnimations: List<String> = if (human.hasWalkTurn) {
        listOf(
            "walk/0_to_45", "walk/0_to_from_45", "walk/0_to_90", "walk/0_to_from_90",
            "walk/45_to_0", "walk/45_to_90", "walk/90_to_0", "walk/90_to_45", "walk/from_45_to_0",
            "walk/from_45_to_from_90", "walk/from_90_to_0", "walk/from_90_to_from_45"
        )
    } else {
        emptyList()
    }

    init {
        startWalking()
    }

    protected val nearbyActors = ArrayList<SpineActor>()

    abstract fun getHomeInAnimation(variant: Int = 0): Pair<String, String>

    abstract fun getHomeOutAnimation(sideways: Boolean): Pair<String, String>

    abstract fun onHomeIn(instant: Boolean = false)

    /**
     * Turns the actor to face turnDirection (1 or 2) through runWithCallback, then finishes on the
     * main thread.
     */
    inner class TurnTask(private val turnDirection: Int) : Action() {
        override val taskName: String = "turn(${DirectionUtil.toName(turnDirection)})"

        init {
            require(turnDirection in listOf(1, 2))
        }

        override fun start() {
            actor.setVisible(true)
            // Already facing the requested way, so no turn clip is played.
            if (turnDirection == this@HumanSpineController.directionIndex) {
                finish()
                return
            }
            this@HumanSpineController.startWalking()
            this@HumanSpineController.runWithCallback(true, "walk/0") {
                // The callback can arrive from an animation completion, so finish is posted rather
                // than called inline.
                this@HumanSpineController.context.mainThread.post { finish() }
            }
        }
    }

    /**
     * Calls prepareSpine and finishes in the same step; addHomeOutSpawn queues it right before
     * HomeOutTask.
     */
    inner class SpawnTask : Action() {
        override val taskName: String = "spawn"

        override fun start() {
            this@HumanSpineController.prepareSpine()
            finish()
        }
    }

    /**
     * Walks into the house: turns to direction 1 first when needed, then calls onHomeIn, and in
     * update hides the actor once the track-0 clip completes.
     */
    open inner class HomeInTask : Action() {
        override val taskName: String = "homeIn"

        override fun start() {
            // onHomeIn runs only after the turn's callback, so the entry clip starts from a
            // direction-1 pose.
            if (this@HumanSpineController.directionIndex != 1) {
                this@HumanSpineController.startWalking()
                this@HumanSpineController.runWithCallback(true, "walk/0") { onHomeIn() }
            } else {
                onHomeIn()
            }
        }

        override fun update(dt: Float) {
            // With no entry on track 0 there is nothing left to wait for, so the task completes at
            // once.
            val value = this@HumanSpineController.spineActor.trackEntries[0]
            if (value == null) {
                this@HumanSpineController.setState(CompleteTask())
                return
            }
            val animationName = value.animationName
            // Only home-in clips count; any other clip gives a time of 0, which never passes the
            // threshold.
            val isHomeIn = (AnimationNames.homeInNames() + getHomeInAnimation().first).contains(animationName)
            val tmp = if (isHomeIn) value.trackTime else 0.0f
            // Past the threshold the actor is given a depth beyond the right edge, e.g. with
            // threshold 1.0 this happens once the home-in clip's track time exceeds 1.0.
            if (tmp > this@HumanSpineController.homeInThreshold) {
                actor.pseudoZ = WinterLandscape.getRightEdge() + 1.0f
            }
            // Completion clears the depth override with NaN and hides the actor, leaving it
            // invisible until HomeOutTask shows it again.
            if (value.isComplete) {
                this@HumanSpineController.setState(CompleteTask())
                actor.pseudoZ = Float.NaN
                actor.setVisible(false)
            }
        }
    }

    /**
     * Walks out of the house; variant 1 chooses the sideways exit clip and leaves the actor facing
     * direction 1, while any other variant leaves it facing 2.
     */
    inner class HomeOutTask(private val variant: Int = 2) : Action() {
        override val taskName: String = "homeOut"

        override fun start() {
            // Exits always start facing direction 2 at the entrance, whatever the previous
            // direction was.
            directionIndex = 2
            val houseEntrance = house.getEntrance(2).position
            actor.worldX = houseEntrance.values[0]
            actor.worldZ = WinterLandscape.getHouseRightX()
            actor.pseudoZ = WinterLandscape.getRightEdge() + 1.0f
            actor.setVisible(true)
            // The second name of the pair is played on the door, then the door is set to its idle
            // animation.
            val it = getHomeOutAnimation(variant == 1)
            playTrack(0, AnimationData(it.first, false, false))
            gameContext.door.playAnimation(it.second, speedScale)
            gameContext.door.playAnimation("idle", speedScale, true)
        }

        /**
         * Finishes when track 0 is empty, when its clip completes, or when it comes within
         * homeOutMargin of its end.
         */
        override fun update(dt: Float) {
            val it = this@HumanSpineController.spineActor.trackEntries[0]
            if (it == null) {
                finish()
                return
            }
            // After homeOutThreshold the actor drops the beyond-edge depth set in start and uses
            // its normal ordering.
            if (it.trackTime > this@HumanSpineController.homeOutThreshold) {
                actor.worldZ = WinterLandscape.getHouseRightX()
                actor.pseudoZ = Float.NaN
            }
            val duration = it.trackDuration
            if (it.isComplete || it.trackTime > duration - this@HumanSpineController.homeOutMargin) {
                actor.worldZ = WinterLandscape.getHouseRightX()
                // The sideways exit ends turned, so the facing is updated to match the final pose.
                if (variant == 1) {
                    this@HumanSpineController.directionIndex = 1
                }
                finish()
            }
        }
    }

    /**
     * Builds an array of four 1s and four 0s, has the light model adjust it for the actor's
     * distance, then sets and applies it on the spine object.
     */
    fun applyColorTransform2() {
        val transform = floatArrayOf(1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f)
        context.lightModel.applyLight(transform, actor.distanceMeters)
        spineObject.setColorTransform(transform)
        spineObject.applyColorTransform()
    }

    /**
     * Plays a random left or right head glance on track 3 and chains itself on completion, so
     * glances continue until something stops track 3; track 4, the target-look track, is always
     * stopped.
     */
    private fun playHeadAnimation(value: Boolean) {
        if (!ready) {
            return
        }
        // The head folder follows the base clip; clips without a mapping use the straight-ahead
        // folder.
        val prefix = spineActor.trackNames[0].getHeadTrackPrefix() ?: "tracks/head2/0/"
        val headAnim = prefix + listOf("head_left", "head_right").random()
        if (spineObject.state.hasAnimation(headAnim)) {
            val track3Name = spineActor.trackNames[3].substringAfterLast('/')
            // An empty animation with a random delay is queued first, so the previous glance eases
            // out before the next one.
            spineObject.state.addEmptyAnimation(3, transitionTime, randomHeadDelay(track3Name))
            val headEntry = super.playTrack(
                3,
                AnimationData(headAnim, false, !value, false, randomHeadDelay("head"), Float.NaN)
            ) ?: return
            // Each finished glance starts another one, with false instead of true as the flag for
            // the following calls.
            headEntry.runOnComplete {
                playHeadAnimation(false)
            }
        } else {
            // A missing glance in the default folder is not logged; a missing one in a
            // direction-specific folder is.
            if (prefix != "tracks/head2/0/" && !spineObject.state.hasAnimation(headAnim)) {
                severe("=== ${actor.name}: Head animation not found: $headAnim")
            }
            super.stopTrack(3, 0.08f)
        }
        super.stopTrack(4, 0.08f)
    }

    /**
     * Chains head animations from AnimationNames.handNames() on track 3: from the current one it
     * steps back to index 1, then on to a random one of index 0, 2 or 3, and repeats on
     * completion.
     */
    private fun playForwardHeadSequence() {
        if (!ready) {
            return
        }
        val names = AnimationNames
        val animation1 = names.handNames()[1]
        // nextInt(3) gives 0, 1 or 2, so each of the three targets is picked about a third of the
        // time.
        val animation2 = when (lazyKey.nextInt(3)) {
            0 -> names.handNames()[0]
            1 -> names.handNames()[2]
            else -> names.handNames()[3]
        }
        // Reaching index 1 from index 3 passes through index 2, and so does going from 1 to 3
        // below.
        val current = spineActor.trackNames[3]
        if (current == names.handNames()[0]) {
            super.playTrack(3, AnimationData(animation1, false, true, false, randomHeadDelay(current), Float.NaN))
        } else if (current == names.handNames()[2]) {
            super.playTrack(3, AnimationData(current, false, true, true, randomHeadDelay(current), Float.NaN))
            super.playTrack(3, AnimationData(animation1, false, true, false, 0.0f, Float.NaN))
        } else if (current == names.handNames()[3]) {
            super.playTrack(3, AnimationData(current, false, true, true, randomHeadDelay(current), Float.NaN))
            super.playTrack(3, AnimationData(names.handNames()[2], false, true, true, 0.0f, Float.NaN))
            super.playTrack(3, AnimationData(animation1, false, true, false, 0.0f, Float.NaN))
        }
        // animation2 is always index 0, 2 or 3 of handNames, so one branch queues the final step;
        // index 3 queues index 2 first.
        val entry: SpineTrackEntry? = if (animation2 == names.handNames()[0]) {
            super.playTrack(3, AnimationData(animation2, false, true, false, randomHeadDelay(animation1), Float.NaN))
        } else if (animation2 == names.handNames()[2]) {
            super.playTrack(3, AnimationData(animation2, false, true, false, randomHeadDelay(animation1), Float.NaN))
        } else if (animation2 == names.handNames()[3]) {
            super.playTrack(3, AnimationData(names.handNames()[2], false, true, false, randomHeadDelay(animation1), Float.NaN))
            super.playTrack(3, AnimationData(animation2, false, true, false, 0.0f, Float.NaN))
        } else {
            null
        }
        // Throws when the last queued entry is null, since the chain needs it for the completion
        // hook.
        if (entry == null) {
            throw IllegalStateException("Required value was null.")
        }
        entry.runOnComplete {
            playForwardHeadSequence()
        }
        super.stopTrack(4, 0.08f)
    }

    /**
     * Runs every frame in TARGET mode: counts down headCountdown, then blends a left or right head
     * animation on track 4 toward targetActor.
     */
    private fun updateHeadTarget(dt: Int) {
        this.headCountdown -= dt
        // setHeadVariation clears targetActor and sets the countdown to Int.MAX_VALUE, so after
        // expiry the code below returns at once.
        if (this.headCountdown <= 0) {
            setHeadVariation(HeadVariation.RANDOM)
            playHeadAnimation(true)
        }
        val target = targetActor ?: return
        val prefix = spineActor.trackNames[0].getHeadTrackPrefix()
        val baseTrackName = prefix ?: "tracks/head2/0/"
        val baseAngle = getAngleForAnimation(spineActor.trackNames[0])
        // A base angle of 0 is replaced by 30, so while walking straight the head's neutral angle
        // is offset by 30 degrees.
        val angleOffset = if (abs(baseAngle) < 1.0E-6f) 30 else baseAngle
        // The reference point is raised 50 units from the actor's world position before conversion
        // to image space.
        val basePosition = toImageSpace(getWorldPosition().add(Vec2(0.0f, 50.0f)))
        val direction = toImageSpace(Vec2(target.worldX, target.worldZ)).subtract(basePosition).normalized()
        // Mirrors the x component when the actor faces the other way, so the same angle formula
        // works for both directions.
        direction.values[0] = direction.values[0] * DirectionUtil.sign(this.directionIndex)
        // Head turn weight in [-1, 1], one unit per 45 degrees away from the body direction
        val targetValue = min(max((atan2(direction.values[1], direction.values[0]) * 57.29578f - angleOffset) / 45.0f, -1.0f), 1.0f)
        // Example with angleOffset 30: a direction of (1, 0) gives atan2 0 degrees, (0 - 30) / 45
        // = -0.67, so head_right plays at alpha 0.67; (0, 1) gives (90 - 30) / 45 = 1.33, clamped
        // to 1, so head_left plays at full alpha.
        val trackIndex = if (targetValue > 0.0f) 0 else 1
        val headAnim = baseTrackName + arrayOf("head_left", "head_right")[trackIndex]
        if (spineActor.trackNames[4] != headAnim) {
            super.playTrack(4, AnimationData(headAnim, false, false, false, 0.0f, Float.NaN))
        }
        val entry = spineActor.trackEntries[4]
        // The weight's magnitude sets the track's alpha, so the pose blends in according to how
        // far the target is from the neutral angle.
        entry?.setAlpha(abs(targetValue))
    }

    protected fun getTargetActor(): PhysicsActor? {
        return this.targetActor
    }

    /**
     * Uniform delay between 1 and 2 whatever the name; subclasses can override it for
     * per-animation delays.
     */
    protected open fun randomHeadDelay(headAnim: String): Float {
        return RandomUtils.randomFloat(1.0f, 2.0f)
    }

    /**
     * The default time of Int.MAX_VALUE keeps the chosen variation in place indefinitely, and a
     * null actor leaves updateHeadTarget with no target to follow.
     */
    fun setHeadVariation(type: HeadVariation, actor: PhysicsActor? = null, time: Int = Int.MAX_VALUE) {
        headVariation = type
        targetActor = actor
        headCountdown = time
    }

    /**
     * Plays a rotation clip on track 0 and, when it completes, flips directionIndex and brings the
     * actor into nextAnim; each path ends by calling callback directly or when the last entry
     * completes.
     */
    private fun playFlipAnimation(flipAnim: String, nextAnim: String, flip: Boolean, callback: () -> Unit) {
        val entry = playTrack(0, AnimationData(flipAnim, false, false))
        if (entry == null) {
            callback()
            return
        }
        entry.setTimeScale(speedScale * timeScale)
        // directionIndex changes only when the rotation finishes, so angle and hand logic use the
        // old facing while it plays.
        entry.runOnComplete flip@{
            directionIndex = DirectionUtil.flip(directionIndex)
            var nextFlip = getFlipAnimation(nextAnim, flip)
            // With no rotation for nextAnim in either direction, a transition runs from the 90 or
            // from_90 pose, depending on flip, into nextAnim.
            if (nextFlip == null) {
                if (getFlipAnimation(nextAnim, !flip) == null) {
                    val transitionFrom = if (flip) {
                        spineActor.animationPrefix + "/90"
                    } else {
                        spineActor.animationPrefix + "/from_90"
                    }
                    val transition = runTransitionAnimations(transitionFrom, nextAnim, true)
                    if (transition == null) {
                        callback()
                    } else {
                        transition.runOnComplete { callback() }
                    }
                    return@flip
                }
                // A rotation exists only in the other direction, so the same flip clip is replayed
                // in place of one for nextAnim.
                nextFlip = flipAnim
            }
            val next = playTrack(0, AnimationData(nextFlip, false, false, true))
            if (next == null) {
                callback()
            } else {
                next.runOnComplete { callback() }
            }
        }
    }

    /**
     * Builds the track name for one hand (0 or 1) under base animation anim, or returns an empty
     * string when that hand is unused or has no pose.
     */
    private fun getHandAnimation(anim: String, hand: Int): String {
        check(spineActor is HeldItemBase)
        if (!human.handFlags[hand]) {
            return ""
        }
        // handMode 0 uses carry poses per hand, 2 uses one carry pose on hand 0 only, and any
        // other mode uses lowered poses.
        val pose = when (human.handMode) {
            0 -> if (hand == 0) "hand_carry_left" else "hand_carry_right"
            2 -> if (hand == 0) "hand_carry" else ""
            else -> if (hand == 0) "hand_lowered_left" else "hand_lowered_right"
        }
        val rotationPose = when (human.handMode) {
            0 -> if (hand == 0) "hand_carry_left_to_right" else "hand_carry_right_to_left"
            2 -> if (hand == 0) "hand_carry" else ""
            else -> if (hand == 0) "hand_lowered_left" else "hand_lowered_right"
        }
        // Only handMode 2 with hand 1 gives two empty poses here, so that hand gets no animation.
        if (pose.isEmpty() && rotationPose.isEmpty()) {
            return ""
        }
        val names = AnimationNames
        return when {
            anim == "bench/bench_sit" -> "tracks/hand/0/$pose"
            anim == "home_in/default" -> "tracks/hand/home_in/$pose"
            anim == "home_out/default" -> "tracks/hand/home_out/$pose"
            anim == names.homeInNames()[0] -> "tracks/hand/home_in_scene/$pose"
            anim == names.homeInNames()[1] || anim == names.homeInNames()[2] -> "tracks/hand/home_in_direct/$pose"
            anim == names.sitNames()[0] || anim == names.sitNames()[1] || anim == names.sitNames()[2] -> "tracks/hand/0/$pose"
            anim == HomeOutNames.names()[1] -> "tracks/hand/home_out/hand_carry_right"
            anim == "rotation/0" -> "tracks/hand/rotation/$rotationPose"
            anim == "rotation/45" -> "tracks/hand/rotation_45/$rotationPose"
            anim == "rotation/from_45" -> "tracks/hand/rotation_from_45/$rotationPose"
            else -> {
                // Walk clips map by their suffix, e.g. anim "walk/45" with handMode 0 and hand 1
                // gives "tracks/hand/45/hand_carry_right".
                val prefix = anim.getRotationTrackPrefix()
                if (prefix != null) prefix + pose else ""
            }
        }
    }

    /**
     * Maps a base animation to its hand-track folder; playTrack also compares these folders to
     * detect a change of base family.
     */
    private fun String.getRotationTrackPrefix(): String? {
        val names = AnimationNames
        return when {
            this == names.homeInNames()[0] -> "tracks/hand/home_in_scene/"
            this == names.homeInNames()[1] -> "tracks/hand/home_in_direct/"
            this == "rotation/0" -> "tracks/hand/rotation/"
            this == "rotation/45" -> "tracks/hand/rotation_45/"
            this == "rotation/from_45" -> "tracks/hand/rotation_from_45/"
            startsWith("walk/") -> "tracks/hand/" + substringAfter("walk/") + "/"
            else -> null
        }
    }

    /**
     * Maps a base animation to its head-track folder; null means the caller falls back to the
     * straight-ahead folder.
     */
    private fun String.getHeadTrackPrefix(): String? {
        val names = AnimationNames
        return when (this) {
            names.homeInNames()[0], names.homeInNames()[1], "walk/0" -> "tracks/head2/0/"
            "walk/0_to_45", "walk/90_to_90", "walk/45" -> "tracks/head2/45/"
            "walk/45_to_90", "walk/90" -> "tracks/head2/90/"
            "walk/from_45" -> "tracks/head2/from_45/"
            "walk/from_90" -> "tracks/head2/from_90/"
            else -> null
        }
    }

    /**
     * True for hand tracks that turn the item from one hand to the other, which onChangeDirection
     * replays with different AnimationData flags.
     */
    private fun isHandRotation(anim: String): Boolean {
        return anim.contains("left_to_right") || anim.contains("right_to_left") || anim.startsWith("tracks/hand/rotation/")
    }

    /**
     * Transition clips such as prefix + "/0_to_45" match; needsHeadTrack uses this to drop head
     * tracks during transitions.
     */
    private fun isTransition(anim: String): Boolean {
        return anim.startsWith(spineActor.animationPrefix + "/") && anim.contains("_to_")
    }

    // Pushes this actor and nearby actors on the same depth apart when closer than 40 units
    protected fun separateFromNearbyActors(dt: Float) {
        for (other in nearbyActors) {
            // Only actors within 1 unit of depth count; others are left alone.
            if (!(abs(actor.worldZ - other.worldZ) > 1.0f)) {
                val dx = other.worldX - actor.worldX
                val overlap = 40.0f - abs(dx)
                if (overlap > 1.0E-6f) {
                    // The shift grows with dt toward half the overlap for each side; e.g. dx 30,
                    // overlap 10, dt 2 gives 10 * 0.632 * 0.5 = 3.16 each, so the gap widens to
                    // about 36.3, and dx 0 gives sign 0 and no push.
                    val shift = overlap * (1.0f - exp(-dt * 0.5f)) * (sign(dx) * 0.5f)
                    actor.worldX = actor.worldX - shift
                    other.worldX = other.worldX + shift
                }
            }
        }
    }

    /**
     * Returns the body's facing angle in degrees for a base clip: fixed for poses, and linearly
     * interpolated by time / duration for turn clips, e.g. "/0_to_90" at half its duration gives
     * 45.
     */
    override fun getAngleForAnimation(anim: String, time: Float, duration: Float): Int {
        if (anim.endsWith("/45") || anim.endsWith("/diagonal_walk_45")) {
            return 45
        }
        if (anim.endsWith("/90")) {
            return 90
        }
        if (anim.endsWith("/from_45") || anim.endsWith("/diagonal_walk_from_45")) {
            return -45
        }
        if (anim.endsWith("/from_90")) {
            return -90
        }
        if (anim.endsWith("/0_to_45")) {
            return (45.0f * (time / duration)).toInt()
        }
        if (anim.endsWith("/0_to_from_45")) {
            return -(45.0f * (time / duration)).toInt()
        }
        if (anim.endsWith("/45_to_0")) {
            return (45 * (1.0f - (time / duration))).toInt()
        }
        if (anim.endsWith("/from_45_to_0")) {
            return -(45 * (1.0f - (time / duration))).toInt()
        }
        if (anim.endsWith("/0_to_90")) {
            return (90.0f * (time / duration)).toInt()
        }
        if (anim.endsWith("/0_to_from_90")) {
            return -(90.0f * (time / duration)).toInt()
        }
        if (anim.endsWith("/90_to_0")) {
            return (90 * (1.0f - (time / duration))).toInt()
        }
        if (anim.endsWith("/from_90_to_0")) {
            return -(90 * (1.0f - (time / duration))).toInt()
        }
        if (anim.endsWith("/45_to_90")) {
            return 45 + (45.0f * (time / duration)).toInt()
        }
        if (anim.endsWith("/from_45_to_from_90")) {
            return -45 - (45.0f * (time / duration)).toInt()
        }
        if (anim.endsWith("/90_to_45")) {
            return 90 - (45.0f * (time / duration)).toInt()
        }
        if (anim.endsWith("/from_90_to_from_45")) {
            return (45.0f * (time / duration)).toInt() - 90
        }
        // Flip turns peak mid-clip: time / duration 0.5 gives 90 and 0 or 1 gives 45, following a
        // triangle.
        if (anim.endsWith("/45_to_flip_45")) {
            return (90.0f - (abs(time / duration - 0.5f) * 2.0f * 45.0f)).toInt()
        }
        if (anim.endsWith("/from_45_to_flip_from_45")) {
            return -(90.0f - (abs(time / duration - 0.5f) * 2.0f * 45.0f)).toInt()
        }
        if (anim.endsWith("/90_to_flip_45")) {
            return 90 - (45.0f * (time / duration)).toInt()
        }
        if (anim.endsWith("/from_90_to_flip_from_45")) {
            return (45.0f * (time / duration)).toInt() - 90
        }
        return 0
    }

    /**
     * The eight diagonal turn clips play at actor speed times walkSpeedScale; other clips use the
     * base speed.
     */
    override fun getTrackSpeed(track: Int, name: String): Float {
        if (listOf("walk/0_to_45", "walk/45_to_0", "walk/45_to_90", "walk/90_to_45", "walk/0_to_from_45", "walk/from_45_to_0", "walk/from_45_to_from_90", "walk/from_90_to_from_45").contains(name)) {
            return spineActor.speed * walkSpeedScale
        }
        return super.getTrackSpeed(track, name)
    }

    /**
     * Turns the actor around: tries a flip clip for the current track-0 animation in the requested
     * direction, then in the other, and if neither exists flips directionIndex at once and runs
     * lambda synchronously.
     */
    override fun runWithCallback(flip: Boolean, nextAnim: String, lambda: () -> Unit) {
        if (spineActor.hasWalk45) {
            val it = getFlipAnimation(this.spineActor.trackNames[0], flip)
            if (it != null && spineObject.state.hasAnimation(it)) {
                playFlipAnimation(it, nextAnim, flip) { lambda() }
            } else {
                val nextFlip = getFlipAnimation(this.spineActor.trackNames[0], !flip)
                if (nextFlip != null && spineObject.state.hasAnimation(nextFlip)) {
                    playFlipAnimation(nextFlip, nextAnim, !flip) { lambda() }
                } else {
                    // Ending on a 90 pose without a flip clip is not logged.
                    if (!this.spineActor.trackNames[0].endsWith("90")) {
                        severe("=== ${actor.name}: no way to flip from \"${spineActor.trackNames[0]}\" to \"$nextAnim\". Animation can look weird")
                    }
                    directionIndex = DirectionUtil.flip(directionIndex)
                    lambda()
                }
            }
        } else {
            severe("=== ${actor.name}: no way to flip from \"${spineActor.trackNames[0]}\" to \"$nextAnim\". Animation can look weird")
            directionIndex = DirectionUtil.flip(directionIndex)
            lambda()
        }
    }

    /**
     * Queued in this order: hide the actor, DoneAction, SpawnTask to prepare the spine, then
     * HomeOutTask to play the exit.
     */
    protected fun addHomeOutSpawn(variant: Int = 2) {
        enqueueCallback { actor.setVisible(false) }
        addCommand(DoneAction())
        addCommand(SpawnTask())
        addCommand(HomeOutTask(variant))
    }

    /**
     * Moves held items between the left and right object slots, and with swapAnimations also
     * exchanges the hand tracks and hand flags; nothing happens for handMode 2 or 3 or when the
     * human is mirrored.
     */
    override fun onChangeDirection(swapAnimations: Boolean) {
        check(spineActor is HeldItemBase)
        if (human.handMode != 2 && human.handMode != 3 && !human.isMirrored) {
            if (DebugFlags.isVerbose && (verbose || spineActor.isDebug())) {
                print("===${actor.name}.onChangeDirection(swapAnimations=$swapAnimations)")
            }
            for ((_, value) in spineActor.attachments) {
                // The old slot is kept so removeSkeletonFromSlot clears the slot the item was in
                // before it is reattached to the new one.
                val slot = value.slot
                if (value.slot == "object_l" && value.bone == "object_l") {
                    value.slot = "object_r"
                    value.bone = "object_r"
                } else {
                    if (value.slot != "object_r" || value.bone != "object_r") {
                        continue
                    }
                    value.slot = "object_l"
                    value.bone = "object_l"
                }
                if (DebugFlags.isVerbose && (verbose || spineActor.isDebug())) {
                    print("===${actor.name}.attachItemToHand(slot=${value.slot} bone=${value.bone} angle=${value.angBias})")
                }
                val skeleton = value.obj ?: continue
                spineObject.removeSkeletonFromSlot(slot)
                spineObject.attachSkeletonToSlot(value.slot, value.bone, value.mass, value.scale, value.angBias, value.sx, value.sy, value.x, value.y, value.mixDuration, value.discardSlot, skeleton)
            }
            if (swapAnimations) {
                // Pair the opposite-hand animations
                val track2anims = arrayOf(spineActor.trackNames[2], spineActor.trackNames[1])
                for (i in 0 until 2) {
                    track2anims[i] = NameHasher.mirror(track2anims[i])
                }
                // Swap hands
                transitionSuppressed = true
                for (i in 0 until 2) {
                    // Stop existing animations
                    if (this.human.handFlags[i]) {
                        stopTrack(i + 1, 0.0f)
                    }
                }
                // Swap flags
                val x = human.handFlags
                // Example: flags [true, false] become [false, true], and track 2 then plays the
                // mirrored form of what track 1 had.
                x[0] = x[1].also {
                    x[1] = x[0]
                }
                // Play opposite animations again
                for (i in 0 until 2) {
                    if (this.human.handFlags[i]) {
                        val rotation = isHandRotation(track2anims[i])
                        playTrack(i + 1, AnimationData(track2anims[i], !rotation, false, rotation))
                    }
                }
                transitionSuppressed = false
            }
        }
    }

    /**
     * Uses the base class answer when it has one; otherwise, for walk-turn characters, adds direct
     * turn and flip clips between the 0, 45 and 90 poses.
     */
    override fun getTransitionAnimations(cur: String, next: String): Array<String>? {
        val tryAgain = super.getTransitionAnimations(cur, next)
        if (!human.hasWalkTurn || tryAgain != null) {
            return tryAgain
        }
        if (turnKeys.contains(cur)) {
            if (next == spineActor.animationPrefix + "/90") {
                return arrayOf(spineActor.animationPrefix + "/0_to_90")
            }
            if (next == spineActor.animationPrefix + "/from_90") {
                return arrayOf(spineActor.animationPrefix + "/0_to_from_90")
            }
            return null
        }
        if (cur == spineActor.animationPrefix + "/45") {
            if (next == spineActor.animationPrefix + "/45") {
                return arrayOf(spineActor.animationPrefix + "/45_to_flip_45")
            }
            return null
        }
        if (cur == spineActor.animationPrefix + "/from_45") {
            if (next == spineActor.animationPrefix + "/from_45") {
                return arrayOf(spineActor.animationPrefix + "/from_45_to_flip_from_45")
            }
            return null
        }
        if (cur == spineActor.animationPrefix + "/90") {
            if (next == spineActor.animationPrefix + "/45") {
                return arrayOf(spineActor.animationPrefix + "/90_to_flip_45")
            }
            if (next == spineActor.animationPrefix + "/from_45") {
                return arrayOf(spineActor.animationPrefix + "/90_to_0")
            }
        } else if (cur == spineActor.animationPrefix + "/from_90") {
            if (next == spineActor.animationPrefix + "/45") {
                return arrayOf(spineActor.animationPrefix + "/from_90_to_0")
            }
            if (next == spineActor.animationPrefix + "/from_45") {
                return arrayOf(spineActor.animationPrefix + "/from_90_to_flip_from_45")
            }
        }
        return null
    }

    /**
     * Head tracks stay off during rotation clips and transitions.
     */
    protected open fun needsHeadTrack(baseAnim: String): Boolean {
        return !baseAnim.startsWith("rotation/") && !isTransition(baseAnim)
    }

    /**
     * Mix time between two clips; the rules are checked in order and the first match wins.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (transitionSuppressed) {
            return 0.0f
        }
        // A hand track starting or ending on an empty name with a carry pose switches instantly,
        // so the item never blends in or out.
        if ((cur.startsWith("tracks/hand/") || next.startsWith("tracks/hand/")) && (cur.isEmpty() || next.isEmpty()) && (cur + next).contains("hand_carry")) {
            return 0.0f
        }
        if ((cur.startsWith("rotation_walk/") && cur.contains("_to_")) || (next.startsWith("rotation_walk/") && next.contains("_to_"))) {
            return 0.1f
        }
        if (cur == "rotation/0" && !next.startsWith("rotation/")) {
            return 0.3f
        }
        if (next.startsWith("home_in/")) {
            return 0.3f
        }
        // Without walk-turn support, clips ending in a pose suffix switch instantly; e.g.
        // "walk/45" to "tracks/hand/45/hand_carry_left" returns 0 here before the 0.3 carry rule
        // below.
        if (!human.hasWalkTurn) {
            for (it in listOf("/0", "/45", "/90", "/from_45", "/from_90")) {
                if (cur.endsWith(it) || next.endsWith(it)) {
                    return 0.0f
                }
            }
        }
        if (cur.contains("/hand_carry_right") && next.contains("/hand_carry_left") || cur.contains("/hand_carry_left") && next.contains("/hand_carry_right")) {
            return 0.0f
        }
        if (next.contains("/hand_carry") || next.contains("/hand_lowered")) {
            return 0.3f
        }
        if (next.contains("home_out/") || next == "home_out") {
            return 0.0f
        }
        if (next.endsWith("/head") || next.endsWith("/head_left") || next.endsWith("/head_right")) {
            return transitionTime
        }
        val it = AnimationNames
        if (!it.handNames().contains(next)) {
            return super.getTransitionTime(cur, next)
        }
        if (next == it.handNames()[3]) {
            return 0.0f
        }
        return transitionTime
    }

    /**
     * The current track-0 clip is looked up only to work out the fourth argument to
     * playTransition.
     */
    override fun runTransitionAnimations(cur: String, next: String, back: Boolean, delay: Float, onFinish: (Boolean) -> Unit): SpineTrackEntry? {
        val entry = spineObject.state.getCurrent(0)
        val animation = entry?.animationName
        // The flag is true when track 0 is empty or its clip is not one of walkAnimations.
        return super.playTransition(cur, next, back, !walkAnimations.contains(animation), delay, onFinish)
    }

    /**
     * Returns the turn clips to play between two walk poses; some pairs need two steps through the
     * 0 pose, e.g. 90 to from_90 plays "90_to_0" then "0_to_from_90".
     */
    override fun getTransitionAnims(cur: String, next: String): Array<String>? {
        val animation: Array<String>?
        if (!human.hasWalkTurn) {
            return null
        }
        if (turnKeys.contains(cur)) {
            if (next == spineActor.animationPrefix + "/45") {
                animation = arrayOf(spineActor.animationPrefix + "/0_to_45")
            } else if (next == spineActor.animationPrefix + "/from_45") {
                animation = arrayOf(spineActor.animationPrefix + "/0_to_from_45")
            } else if (next == spineActor.animationPrefix + "/90") {
                animation = arrayOf(spineActor.animationPrefix + "/0_to_90")
            } else if (next == spineActor.animationPrefix + "/from_90") {
                animation = arrayOf(spineActor.animationPrefix + "/0_to_from_90")
            } else {
                animation = super.getTransitionAnims(cur, next)
            }
        } else if (cur == spineActor.animationPrefix + "/45") {
            if (turnKeys.contains(next)) {
                animation = arrayOf(spineActor.animationPrefix + "/45_to_0")
            } else if (next == spineActor.animationPrefix + "/90") {
                animation = arrayOf(spineActor.animationPrefix + "/45_to_90")
            } else if (next == spineActor.animationPrefix + "/from_45") {
                animation = arrayOf(spineActor.animationPrefix + "/0_to_from_45")
            } else if (next == spineActor.animationPrefix + "/from_90") {
                animation = arrayOf(spineActor.animationPrefix + "/0_to_from_90")
            } else {
                animation = super.getTransitionAnims(cur, next)
            }
        } else if (cur == spineActor.animationPrefix + "/from_45") {
            if (turnKeys.contains(next)) {
                animation = arrayOf(spineActor.animationPrefix + "/from_45_to_0")
            } else if (next == spineActor.animationPrefix + "/from_90") {
                animation = arrayOf(spineActor.animationPrefix + "/from_45_to_from_90")
            } else if (next == spineActor.animationPrefix + "/45") {
                animation = arrayOf(spineActor.animationPrefix + "/0_to_45")
            } else if (next == spineActor.animationPrefix + "/90") {
                animation = arrayOf(spineActor.animationPrefix + "/0_to_90")
            } else {
                animation = null
            }
        } else if (cur == spineActor.animationPrefix + "/90") {
            if (next == spineActor.animationPrefix + "/from_90") {
                // No clip turns directly across from 90 to the from side, so the path goes through
                // 0.
                animation = arrayOf(spineActor.animationPrefix + "/90_to_0", spineActor.animationPrefix + "/0_to_from_90")
            } else if (next == spineActor.animationPrefix + "/from_45") {
                animation = arrayOf(spineActor.animationPrefix + "/90_to_0", spineActor.animationPrefix + "/0_to_from_45")
            } else if (turnKeys.contains(next)) {
                animation = arrayOf(spineActor.animationPrefix + "/90_to_0")
            } else if (next == spineActor.animationPrefix + "/45") {
                animation = arrayOf(spineActor.animationPrefix + "/90_to_45")
            } else {
                animation = super.getTransitionAnims(cur, next)
            }
        } else if (cur == spineActor.animationPrefix + "/0_to_from_90" || cur == spineActor.animationPrefix + "/from_90") {
            if (turnKeys.contains(next)) {
                animation = arrayOf(spineActor.animationPrefix + "/from_90_to_0")
            } else if (next == spineActor.animationPrefix + "/from_45") {
                animation = arrayOf(spineActor.animationPrefix + "/from_90_to_from_45")
            } else if (next == spineActor.animationPrefix + "/90") {
                animation = arrayOf(spineActor.animationPrefix + "/from_90_to_0", spineActor.animationPrefix + "/0_to_90")
            } else {
                animation = super.getTransitionAnims(cur, next)
            }
        } else if (cur == spineActor.animationPrefix + "/90_to_flip_45") {
            if (next == spineActor.animationPrefix + "/0") {
                animation = arrayOf(spineActor.animationPrefix + "/45_to_0")
            } else {
                animation = super.getTransitionAnims(cur, next)
            }
        } else if (cur == spineActor.animationPrefix + "/from_90_to_flip_from_45") {
            if (next == spineActor.animationPrefix + "/0") {
                animation = arrayOf(spineActor.animationPrefix + "/from_45_to_0")
            } else {
                animation = super.getTransitionAnims(cur, next)
            }
        } else {
            animation = super.getTransitionAnims(cur, next)
        }
        return animation
    }

    /**
     * Picks the rotation clip for turning out of walkAnim: a turnKeys pose turns only when flip is
     * true, 45 only with flip and walk-turn support, from_45 only without flip and with walk-turn
     * support; anything else gives null.
     */
    protected open fun getFlipAnimation(walkAnim: String, flip: Boolean): String? {
        val nextAnim: String?
        if (turnKeys.contains(walkAnim)) {
            if (!flip) {
                return null
            }
            nextAnim = "rotation/0"
        } else if (walkAnim == spineActor.animationPrefix + "/45") {
            if (!flip || !human.hasWalkTurn) {
                return null
            }
            val it = spineObject.state
            // A missing angled rotation falls back to "rotation/0"; runWithCallback still checks
            // that the returned name exists.
            nextAnim = if (it.hasAnimation("rotation/45")) "rotation/45" else "rotation/0"
        } else {
            if (walkAnim != spineActor.animationPrefix + "/from_45") {
                return null
            }
            if (flip || !human.hasWalkTurn) {
                return null
            }
            val it = spineObject.state
            nextAnim = if (it.hasAnimation("rotation/from_45")) "rotation/from_45" else "rotation/0"
        }
        return nextAnim
    }

    /**
     * In debug mode, or once the spine actor has started, the "pivot" slot shows the "spot_red"
     * attachment.
     */
    override fun onStart() {
        super.onStart()
        if (DebugFlags.isDebug() || spineActor.started) {
            spineActor.spineObject.setAttachment("pivot", "spot_red")
        }
    }

    /**
     * Resets the color transform and drops the head target when the script stops.
     */
    override fun onStop() {
        super.onStop()
        applyColorTransform2()
        targetActor = null
    }

    /**
     * itemTag is cleared only when the human is already invisible at hide time.
     */
    override fun onHide() {
        if (!human.isVisible) {
            human.itemTag = null
        }
        super.onHide()
    }

    /**
     * Only TARGET does per-frame head work; RANDOM and RANDOM_FORWARD are driven from playTrack
     * and completion callbacks.
     */
    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        if (this.needsHeadTrack(this.spineActor.trackNames[0])) {
            when (headVariation) {
                HeadVariation.NONE -> {}
                HeadVariation.RANDOM -> {}
                HeadVariation.RANDOM_FORWARD -> {}
                HeadVariation.TARGET -> updateHeadTarget(dt.toInt())
            }
        } else {
            stopTrack(3, 0.08f)
            stopTrack(4, 0.08f)
        }
    }

    /**
     * Every track-0 clip also updates the hand tracks 1 and 2, footstep sounds and head tracks 3
     * and 4; other tracks go straight to the base class.
     */
    override fun playTrack(track: Int, data: AnimationData): SpineTrackEntry? {
        val previousAnim = spineActor.trackNames[track]
        val entry = super.playTrack(track, data)
        if (track == 0) {
            // Footsteps are attached only to clips under the actor's animation prefix.
            val footsteps = entry != null && data.name.startsWith(spineActor.animationPrefix + "/")
            val queuedHands = ArrayList<Pair<Int, String>>()
            for (i1 in 0 until 2) {
                val s1 = getHandAnimation(data.name, i1)
                if (entry != null && s1 != "") {
                    // For a queued base clip the hand clips wait for the listener on track 0 so
                    // they start with it; otherwise they start now, and a missing hand clip stops
                    // its track over 0.2.
                    if (data.queue) {
                        queuedHands.add(Pair(i1, s1))
                    } else {
                        super.playTrack(1 + i1, data.copy(name = s1, queue = false, mix = Float.NaN, reverse = false))
                    }
                } else {
                    stopTrack(1 + i1, 0.2f)
                }
            }
            if (entry != null && (footsteps || queuedHands.isNotEmpty())) {
                entry.setListener { _, track2, _, eventName ->
                    if (footsteps && track2 == 5 && eventName == "step") {
                        // nextInt(7) + 1 picks one of footsteps1.ogg to footsteps7.ogg.
                        playSound(createSound("footsteps" + (lazyKey.nextInt(7) + 1) + ".ogg"))
                    }
                    // Runs the deferred hand clips when the listener is called for track 0.
                    if (track2 == 0) {
                        for ((hand, handAnim) in queuedHands) {
                            super.playTrack(hand + 1, data.copy(name = handAnim, mix = Float.NaN, reverse = false))
                        }
                    }
                }
            }
            if (entry != null && needsHeadTrack(data.name)) {
                val previousAnim2 = previousAnim.getRotationTrackPrefix()
                val name2 = data.name.getRotationTrackPrefix()
                // Head motion restarts when track 3 is empty or the hand-folder family changed,
                // e.g. walk/0 to walk/45 gives "tracks/hand/0/" and "tracks/hand/45/".
                if (spineActor.trackNames[3].count() == 0 || (previousAnim2 != null && name2 != null && name2 != previousAnim2)) {
                    when (headVariation) {
                        HeadVariation.NONE -> {}
                        HeadVariation.RANDOM -> playHeadAnimation(true)
                        HeadVariation.RANDOM_FORWARD -> playForwardHeadSequence()
                        HeadVariation.TARGET -> {}
                    }
                }
            } else {
                stopTrack(3, 0.08f)
                stopTrack(4, 0.08f)
            }
        }
        return entry
    }

    companion object {}

    /**
     * NONE leaves the head alone, RANDOM plays glances on track 3, RANDOM_FORWARD plays the
     * handNames chain on track 3, and TARGET blends toward targetActor on track 4 each frame.
     */
    enum class HeadVariation {
        NONE,
        RANDOM,
        RANDOM_FORWARD,
        TARGET
    }
}
