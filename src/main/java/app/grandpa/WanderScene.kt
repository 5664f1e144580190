/*
 * Lets grandpa wander between nav nodes. onStart picks one of two fixed node lists, then either
 * spawns him at a random node of it (flag 1) or queues the walk out and an optional stretch.
 * onInit queues a route through those nodes followed by two to four random mini-scene animations,
 * each side sometimes joined by a sweat animation when mood is excited. Once elapsed time passes
 * the limit, onInit instead queues the way home. Mood also sets the playback speed of the
 * mini-scenes, and a "rain" event sends him home under an umbrella unless he is already going in.
 */
package app.grandpa

import spine.actor.SpineActor
import app.animal.action.DoneAction
import app.animal.action.EndAction
import app.animal.action.PlayAnimationAction
import app.animal.action.RouteToNodeCommand
import app.events.EventBus
import app.village.HumanSpineController
import mood.Mood
import util.RandomIndexGenerator

internal class WanderScene(spineActor: SpineActor, private val mood: Mood, flag: Int = 0) : BaseScene("grandpa_wander", spineActor, flag), EventBus.Listener<Any> {
    /**
     * Assigned in onStart; being lateinit, reading it in onInit's wander branch throws unless
     * onStart has already run.
     */
    private lateinit var points: Array<Int>
    private var alpha = 1f
    private val random = RandomIndexGenerator(2)
    init {
        // Slows the whole actor to 0.65 of normal speed.
        spineActor.speed = 0.65f
    }

    private val animations = arrayOf(
        "mini_scene/forgot_something",
        "mini_scene/it_seemed",
        "mini_scene/look_in_the_sky",
        "mini_scene/scratch_beard",
        "mini_scene/scratch_head",
        "mini_scene/pluck_a_flower",
        "mini_scene/thinkig_like_steve",
        "mini_scene/sweat"
    )

    override fun getFlipAnimation(walkAnim: String, z: Boolean): String? {
        if (animations.contains(walkAnim) && z) {
            return "rotation/0"
        }
        return super.getFlipAnimation(walkAnim, z)
    }

    override fun onInit() {
        // The limit is 1.5 × 60 = 90 units of elapsedTime.
        if (elapsedTime > 1.5f * 60f) {
            // go home
            addCommand(RouteToNodeCommand(2))
            addCommand(DoneAction())
            addCommand(HomeInTask())
            addCommand(EndAction())
        } else {
            addCommand(RouteToNodeCommand(points))
            // When excited, sweat is added here with roughly 30% chance, and again after the
            // random actions.
            if (mood.isExcited() && lazyKey.nextFloat() > 0.7f) {
                val ph = animations[7]
                addCommand(PlayAnimationAction(ph))
            }

            // repeat this random actions
            val reps = lazyKey.nextInt(2, 5)
            for (i in 0 until reps) {
                val ph = animations[random.next(7)] // always skip sweat
                addCommand(PlayAnimationAction(ph))
            }
            if (mood.isExcited() && lazyKey.nextFloat() > 0.7f) {
                val ph = animations[7]
                addCommand(PlayAnimationAction(ph))
            }
        }
    }

    override fun onAttach() {
        super.onAttach()
        eventBus.unsubscribeFromAll(this)
    }

    override fun onStart() {
        val c = lazyKey.nextBoolean()
        points = if (c) {
            arrayOf(8, 9, 34, 2, 3, 18)
        } else {
            arrayOf(1, 23, 0, 5)
        }

        if (hasFlag(1)) {
            val node = points.random()
            spawn(node)
        } else {
            addHomeOutSpawn()
            if (mood.isLow() && !human.isHoldingItem) {
                addCommand(StretchState())
            }
        }
        super.onStart()
        eventBus.subscribe("rain", this)
    }

    override fun onUpdate(dtMs: Long) {
        // Linear map from mood level to speed: level 0 gives 0.7, level 1 gives 0.5, level 0.5
        // gives 0.6.
        alpha = (0.5f - 0.7f) * mood.level() + 0.7f
        super.onUpdate(dtMs)
    }

    override fun onEvent(o: Any) {
        onRainEvent(o as EventBus.Event)
    }

    override fun getTrackSpeed(trackIndex: Int, animationName: String): Float {
        // Only the mini-scene animations take the mood-based speed; all others use the base speed.
        return if (animations.contains(animationName)) alpha else super.getTrackSpeed(trackIndex, animationName)
    }

    fun onRainEvent(e: EventBus.Event) {
        if (e.type != "rain") return
        // Rain is ignored once the current command is HomeInTask or EndAction, since he is already
        // on his way in.
        if (listOf(HumanSpineController.HomeInTask::class, EndAction::class).contains(commandType)) return
        interruptCommands()
        // The umbrella opens before the route home and closes before DoneAction and going inside.
        addCommand(UmbrellaOpenState())
        addCommand(RouteToNodeCommand(2))
        addCommand(UmbrellaCloseState())
        addCommand(DoneAction())
        addCommand(HomeInTask())
        addCommand(EndAction())
    }

    override fun onPrepare() {
        super.onPrepare()
        playUmbrella()
    }

    companion object
}
