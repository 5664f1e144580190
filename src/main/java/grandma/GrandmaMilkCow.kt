package grandma

import app.animal.action.Action
import app.animal.action.DoneAction
import app.animal.action.EndAction
import app.animal.action.ResetAction
import app.animal.action.RouteToNodeCommand
import app.events.EventBus
import app.events.EventBus.Event
import app.task.SoundInstance
import runtime.Clock
import app.village.HeldItemBase
import app.village.HumanSpineController
import spine.actor.SpineActor
import graphics.math.CurveMath
import graphics.math.Vec2
import grandma.cow.AnimalActor
import grandma.cow.GrandmaMilkCow as CowScript
import util.DirectionUtil
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

class GrandmaMilkCow(actor: SpineActor, villageAge: Int): DanceScriptBase("grandma_milk_cow", actor, villageAge), EventBus.Listener<Any> {
	private var milking: Boolean = false
	var pose: Int = 25
        private set
    private var rainStarted: Boolean = false
    private var milkAmount: Float = 0f
	private var bucketBackward = false
	private var bucketForward = false
	private lateinit var bucketActor: SpineActor
	private var milkMode: String? = null // instant_milk

	fun animationName(i: Int, name: String): String {
		val defaultPrefix = "milk/"
		var effectiveName = defaultPrefix + name
		// Only i == 2 adds the suffix. For example, (2, "end") gives "milk/end2", and any other i
		// gives "milk/end".
		if (i == 2) {
			effectiveName += "2"
		}
		return effectiveName
	}

	private val bucketSpine: SpineObject
		get() = bucketActor.spineObject


	private val cowActor: AnimalActor
		get() {
            return gameContext.cowActor
        }
	private val cowScript: CowScript?
		get() {
            val cowScript = gameContext.cowActor.script
            if (cowScript is CowScript) {
                return cowScript
            }
            return null
        }


	private fun setBucketForward(includeFoot: Boolean) {
		var hao = "bucket"
		// This throws IllegalStateException if hand is not a HeldItemBase.
		check(human is HeldItemBase)
		bucketForward = includeFoot
		if (includeFoot) {
			(human as HeldItemBase).removeItem(hao)
			(human as HeldItemBase).setSlotBone(hao, hao)
			(human as HeldItemBase).attachItemToHand(0, 3, hao, null, 0f, 1f, Vec2(0f, 30f))
		} else {
			(human as HeldItemBase).removeItem(hao)
		}
	}

	private fun setBucketBackward(includeFoot: Boolean) {
		var hao = "bucket"
		check(human is HeldItemBase)
		bucketBackward = includeFoot
		if (includeFoot) {
			(human as HeldItemBase).removeItem(hao)
			(human as HeldItemBase).attachItemToHand(0, 1, hao, null, 0f, 1f, Vec2(0f, -30f))
		} else {
			(human as HeldItemBase).removeItem(hao)
		}
	}

	private val animNames: Array<String> = arrayOf(
		animationName(1, "start"),
		animationName(2, "start"),
		animationName(1, "milk"),
		animationName(2, "milk"),
		animationName(1, "end"),
		animationName(2, "end")
	)

	private val variant: Int = lazyKey.nextInt(2) + 1
	private var bucketOffset = Vec2(0f)

	init {
		human.mirrored = true
	}

	protected override fun getTransitionTime(cur: String, next: String): Float {
		// Entering either start clip has no transition delay.
		if (listOf(animNames[0], animNames[1]).contains(next)) {
            return 0f
        }
		return super.getTransitionTime(cur, next)
	}

	protected override fun getFlipAnimation(walkAnim: String, undoLastMerge: Boolean): String? {
		// After an end clip, walking uses "rotation/0" only when undoLastMerge is set. Otherwise
		// no walk animation is used.
		return if (walkAnim == animNames[4] || walkAnim == animNames[5]) {
			if (undoLastMerge) "rotation/0" else null
		} else {
			super.getFlipAnimation(walkAnim, undoLastMerge)
		}
	}

	override fun onInit() {
		// milkAmount grows by dt only while a "milk" action runs. Past 10, or once rain starts,
		// the finishing chain is queued in a fixed order: end clip, route to node 2, done, home,
		// end.
		if (rainStarted || milkAmount > 10f) {
			addCommand(MilkAction("end", this.variant))
			addCommand(RouteToNodeCommand(2))
			addCommand(DoneAction())
			addCommand(HomeInTask())
			addCommand(EndAction())
		}
		else if (milkMode == "instant_milk") {
			addCommand(MilkAction("milk", 2))
		} else {
			addCommand(MilkAction("milk", this.variant))
		}

	}

	protected override fun onAttach() {
		setBucketBackward(false)
		bucketActor.dispose()
		// The milking flag makes sure "cow_finish_milk" is posted at most once, whether the end
		// clip's listener or cleanup gets there first.
		if (milking) {
			milking = false
			eventBus.post(Event("cow_finish_milk", this))
		}
		// This drops the sticky "grandma_milking" event that TurnToCowAction posted, so it does
		// not outlive this script.
		eventBus.removeSticky("grandma_milking")
		eventBus.unsubscribeFromAll(this)
	}

	fun getBucketOffset(): Vec2 {
		// The same Vec2 is mutated and returned on every call, so the y a caller writes stays in
		// place. Only x is recomputed from pose: -100 for pose 18, -150 otherwise.
		bucketOffset.values[0] = if (pose == 18) -100f else -150f

		return bucketOffset
	}

	override fun onStart() {
		pose = 25
		getBucketOffset().values[1] = -1f

		// With flag 1 set, she spawns straight at the milking spot. Otherwise she stays hidden
		// until the cow is ready, then comes out at node 2 and routes exactly to the pose node
		// plus the bucket offset.
		if (hasFlag(1)) {
			directionIndex = 2
			if (milkMode == "instant_milk") {
				pose = 18
				getBucketOffset().values[1] = 0f
			}
			spawn(pose, getBucketOffset().values[0], getBucketOffset().values[1])
		} else {
			actor.setVisible(false)
			addCommand(WaitCowAction())
			addHomeOutSpawn(2)
			var action = RouteToNodeCommand(pose, Vec2(getBucketOffset().values[0], getBucketOffset().values[1]), true)
			action.setExact(true)
			addCommand(action)
			addCommand(ResetAction())
		}
		if (milkMode == "instant_milk") {
			addCommand(WaitCowAction())
			addCommand(TurnToCowAction())
			addCommand(MilkAction("milk", 2))
			// In instant mode the bucket goes in front right away. Otherwise it is carried behind
			// until the start clip's "on" event.
			setBucketBackward(false)
			setBucketForward(true)
		} else {
			addCommand(TurnToCowAction())
			addCommand(MilkAction("start", this.variant))
			setBucketBackward(true)
		}
		eventBus.subscribe("rain", this)
		super.onStart()
	}

	fun onRainEvent(event: Event) {
		if (event.type == "rain") {
			rainStarted = true
		}
	}

	override fun onEvent(e: Any) {
		onRainEvent(e as Event)
	}

	inner class TurnToCowAction: Action() {
		private val actionType = "turnToCow"
		override fun start() {
			if (cowActor.direction != directionIndex) {
				directionIndex = DirectionUtil.opposite(directionIndex)
				runWithCallback(true, "walk/0") {
					// queueThinking is posted to the main thread instead of being run inside the
					// animation callback.
					Clock.threadHost().post({
						queueThinking()
					})
				}
			} else {
				queueThinking()
			}
		}

		override fun describe(): String {
			return actionType
		}

		protected override fun queueThinking() {
			eventBus.post(Event("grandma_milking", this@GrandmaMilkCow, sticky = true))
			super.queueThinking()
		}
	}

	inner class WaitCowAction: Action() {
		private val actionType = "waitCow"
		override fun start() {
		}

		override fun update(elapsed: Float) {
			val cowScript = cowScript
			// This only finishes once the cow skeleton is loaded and its script is a CowScript
			// reporting milkReady. Any other script keeps it waiting.
			if (cowActor.spineObject.isLoaded() && cowScript != null && cowScript.milkReady) {
				queueThinking()
			}
		}

		override fun describe(): String {
			return actionType
		}
	}

	inner class MilkAction(private val animName: String, private val repeatCount: Int): Action() {
		private val actionType = "action"
		override fun start() {

			val animStr = animationName(repeatCount, animName)

			var trackEntry = playAnimation(0, animStr, false)
			var animName = this.animName
			if (animName == "milk") {
				trackEntry?.setListener { state: SpineAnimationState, i: Int, entry: SpineTrackEntry, name: String ->
					if (i == 5 && name == "milk") this@GrandmaMilkCow.playMilkSound(this@GrandmaMilkCow.playSound("milking_" + (1 + this@GrandmaMilkCow.lazyKey.nextInt(3)) + ".ogg"))
				}
			}
			else if (animName == "start") {
				val prefs = this@GrandmaMilkCow.villageLandscape.requireInfo()
				prefs.setGmtTimestamp("cow_milking_timestamp")

				// Between here and the "on" event no bucket is held.
				this@GrandmaMilkCow.setBucketBackward(false)


				trackEntry?.setListener { state: SpineAnimationState, i: Int, entry: SpineTrackEntry, name: String ->
					if (name == "on") this@GrandmaMilkCow.setBucketForward(true)
				}
			}
			else if (animName == "end") {
				trackEntry?.setListener { state: SpineAnimationState, i: Int, entry: SpineTrackEntry, name: String ->
					if (name == "off") this@GrandmaMilkCow.setBucketForward(false)
					if (milking) {
						milking = false
						eventBus.post(Event("cow_finish_milk", this@GrandmaMilkCow))
					}
				}
			}
		}

		override fun describe(): String {
			return actionType
		}

		override fun update(dt: Float) {
			if (animName == "milk") {
				milkAmount += dt
			}
			waitTrack(0, dt) {
				if (animName == "end") {
					directionIndex = DirectionUtil.opposite(directionIndex)
					this@GrandmaMilkCow.setBucketBackward(true)
					bucketSpine.setAnimation(0, "full", false)
				} else if (animName == "start") {
					val trackEntry = bucketSpine.setAnimation(0, "filling", false)
					// Stretching by duration / 10 makes the filling clip last 10 time units
					// whatever its length. For example, a 2.5 duration gives a scale of 0.25, and
					// 2.5 / 0.25 = 10. That matches the milkAmount limit below.
					trackEntry.timeScale = trackEntry.trackDuration / 10f
				}
			}

			if (animName == "start") {
				// ease towards a spot beside the cow, on the side it is facing
				val target = if (cowActor.direction == 2) -80f else 80f
				actor.setWorldX(CurveMath.damp(actor.getWorldX(), cowActor.worldX + target, 1f, dt))
			}
		}
	}

	fun setMilkMode(v: String?) {
		milkMode = v
	}

	override fun onPrepare() {
		super.onPrepare()
		bucketActor = loadSkeleton("bucket", "empty", 1f, { actor ->
			actor.spineObject.setDefaultMix(0.25f)
			actor.spineObject.setAnimation(0, "empty", false)
		})
		cowActor.whenLoaded({ u -> startMilkingCow(u)})
	}

	private fun startMilkingCow(u: SpineActor) {
		cowActor.playIdleScript(2)
		milking = true
		eventBus.post(Event("cow_init_milk", this, pose))
	}

	/** A milking splash sounds from where grandma sits: panned and faded by her place on screen. */
	private fun playMilkSound(sound: SoundInstance) {
		applySoundPosition(sound)
	}

	/** The milking mode under the name the shots set it by ("instant_milk"): [setMilkMode]. */
	var animation: String?
		get() = milkMode
		set(value) = setMilkMode(value)
}

/** Grandma's milking of that variant under the name the shots give it: [GrandmaMilkCow]. */
fun GrandmaMilkTask(actor: SpineActor, variant: UInt) = GrandmaMilkCow(actor, variant.toInt())

/**
 * Eases [value] toward [target] at [rate] per second over [dt] seconds (exponential damping, so
 * the step shrinks as the gap closes and never overshoots).
 */
private fun CurveMath.damp(value: Float, target: Float, rate: Float, dt: Float): Float =
	target + (value - target) * kotlin.math.exp(-rate * dt)
