/*
 * Runs an artist actor's scene in one of two variants, which this class keys on the animation
 * paths used: variant 0 (summer tree) and variant 1 (Mona Lisa). onStart picks the route and
 * spawn, and in variant 1 subscribes to the event bus and posts an interaction request. onEvent
 * stores the answer and may set a two-actor script as pendingCommand. onInit finishes and clears
 * that pendingCommand, then queues the painting tasks (variant 0 only), a move, the done action,
 * home-in and end, which onUpdate then advances on every tick.
 */
package app.grandpa

import spine.actor.SpineActor
import app.animal.action.Action
import app.animal.action.DoneAction
import app.animal.action.EndAction
import app.animal.action.MoveAction2
import app.animal.action.RouteToNodeCommand
import app.events.EventBus
import app.village.HumanSpineController
import kotlin.Pair
import graphics.math.Vec2
import app.time2.NameHashes
import renlatec.MonaLisaScript
import renlatec.TwoActorScript
import rs.core.print
import debug.DebugFlags
import util.DirectionUtil

class GrandpaArtist(actor: SpineActor, private var variant: Int, step: Int = 0) : BaseScene("grandpa_artist", actor, step), EventBus.Listener<EventBus.Event> {
    private var interactionState: Int = 0
    private var restartPending: Boolean = false

    init {
        this.homeOutThreshold = 1.2f
        this.homeOutMargin = 0.1f
        // Moves the actor at walk speed times actor speed, e.g. 2 × 1.5 = 3, for the walk set plus
        // the Mona Lisa walk2, which isWalkAnimation leaves out; every other animation gets NaN
        // instead of a speed.
        this.spineActor.setMotionFunction { name, _ ->
            if (isWalkAnimation(name) || name == "artist/monalisa/walk2") {
                spineActor.getWalkSpeed() * spineActor.speed
            } else Float.NaN
        }
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Each listed pair of animations switches with a zero blend time; any other pair uses the
        // base class's time.
        if (cur == "" && next == "artist/start") return 0.0f
        if (next == "artist/home_out") return 0.0f
        if (next == "artist/${'s'}ummer_tree/home_in") return 0.0f
        if (next == "artist/monalisa/home_in") return 0.0f
        if (cur == "artist/${'s'}ummer_tree/finish" && next == "artist/${'s'}ummer_tree/walk2") return 0.0f
        if (cur == "artist/monalisa/finish" && next == "artist/monalisa/diagonal_walk_from_45") return 0.0f
        if (cur == "artist/${'s'}ummer_tree/finish" && next == "artist/diagonal_walk_from_45") return 0.0f
        if (cur == "artist/monalisa/start") return 0.0f
        if (cur == "artist/monalisa/finish" || next == "artist/monalisa/finish") return 0.0f
        return super.getTransitionTime(cur, next)
    }

    override fun startType(): Int {
        return 0
    }

    override fun onInit() {
        // An unfinished command is finished before being dropped; when pendingCommand is null, the
        // safe calls skip this step.
        if (this.pendingCommand?.isFinished == false) this.pendingCommand?.finish()
        this.pendingCommand = null
        if (variant == 0) {
            addCommand(ActionTask("artist/start"))
            // Six loops match the six names in each summer tree frame list; a paint step is queued
            // on every pass, and an idle step goes before it only when nextInt(3) returns 0.
            for (index in 0 until 6) {
                if (lazyKey.nextInt(3) == 0) addCommand(ActionTask(summerTreeIdleFrames[index]))
                addCommand(ActionTask(summerTreePaintFrames[index]))
            }
            addCommand(ActionTask("artist/${'s'}ummer_tree/finish"))
        }
        addCommand(MoveAction2(2, MoveAction2.MoveType.MOVE))
        addCommand(DoneAction())
        addCommand(HomeInTask())
        addCommand(EndAction())
    }

    override fun onAttach() {
        super.onAttach()
        // Undoes the subscription made in onStart so a released scene gets no further responses.
        eventBus.unsubscribeFromAll(this)
    }

    override fun getHomeInAnimation(index: Int): Pair<String, String> {
        return if (variant == 1) Pair("artist/monalisa/home_in", "artist/home_in")
        else Pair("artist/${'s'}ummer_tree/home_in", "artist/home_in")
    }

    override fun getHomeOutAnimation(variant: Boolean): Pair<String, String> {
        // Throws IllegalArgumentException when called with false.
        require(variant)
        return Pair("artist/home_out", "artist/home_out")
    }

    override fun onStart() {
        if (variant == 1) {
            eventBus.subscribe("interaction_response", this)
            eventBus.post(EventBus.Event("interaction_request", this, layerMask.toInt()))
            // Without a partner's answer the Mona Lisa variant falls back to the summer tree one
            if (!hasFlag(2) && interactionState == 0) {
                variant = 0
            }
        }
        val route = if (variant == 1) 7 else 0
        val target = if (variant == 1) {
            Vec2(0f, -20f)
        } else {
            // Takes 0.4 of the vector from node 2 to node 0; it is negated below. For example,
            // node 0 at (10,0) and node 2 at (0,0) give (4,0), which is used as (-4,0).
            this.navGrid.getNode(0).pos.copy().subtract(this.navGrid.getNode(2).pos.copy()).multiplyScalar(0.4f)
        }
        // With flag 1 the actor spawns straight on the route facing direction 1; otherwise it
        // spawns through home-out and walks the route, going through node 9 first in variant 1.
        if (hasFlag(1)) {
            directionIndex = 1
            spawn(route, target.negate())
        } else {
            addHomeOutSpawn(1)
            if (variant == 1) addCommand(RouteToNodeCommand(9))
            addCommand(RouteToNodeCommand(route, target.negate(), true))
        }
    }

    override fun onUpdate(delta: Long) {
        super.onUpdate(delta)
        updateCommands()
    }

    override fun onEvent(event: EventBus.Event) {
        if (DebugFlags.enabled && verbose) print("===" + this.actor.getName() + ".onEvent(" + event.type + ")")
        if (event.type == "interaction_response") {
            val actor = checkNotNull(event.sender)
            // Only answers whose sender is the grandma actor count, and checkNotNull throws if
            // there is no sender. The event's priority carries the state, and a value of 1 queues
            // the Mona Lisa script.
            if (actor.actor == gameContext.grandmaActor) {
                interactionState = event.priority
                if (interactionState == 1) {
                    pendingCommand = MonaLisaScript(this, actor, TwoActorScript.StartState.NONE)
                }
            }
        }
    }

    override fun chooseTurnAnimation(rotation: Float, isPlayer: Boolean): String {
        // Example: walking player, rotation 10, directionIndex 0, variant 1 gives
        // "artist/monalisa/walk2"; rotation 30 gives the diagonal walk. A NaN rotation fails both
        // "< 20" tests and so takes the diagonal branch.
        if (this.spineActor.moveAnimation == "walk") {
            var result = "artist/walk"
            if (isPlayer) {
                if (rotation < 20.0f) {
                    if (directionIndex != 1) {
                        result = if (variant == 1) "artist/monalisa/walk2" else "artist/${'s'}ummer_tree/walk2"
                    }
                } else {
                    result = "artist/diagonal_walk_45"
                }
            } else if (!(rotation < 20.0f)) {
                result = if (variant == 1) "artist/monalisa/diagonal_walk_from_45" else "artist/diagonal_walk_from_45"
            }
            return result
        }
        return super.chooseTurnAnimation(rotation, isPlayer)
    }

    private fun isWalkAnimation(animation: String): Boolean {
        return animation == "artist/walk" || animation == "artist/${'s'}ummer_tree/walk2" || animation == "artist/diagonal_walk_45" || animation == "artist/monalisa/diagonal_walk_from_45" || animation == "artist/diagonal_walk_from_45"
    }

    override fun getTrackSpeed(trackIndex: Int, name: String): Float {
        // Walk animations play at the actor's speed, matching the distance the motion function
        // moves per step.
        if (isWalkAnimation(name)) return spineActor.speed
        return super.getTrackSpeed(trackIndex, name)
    }

    /**
     * Plays one animation on track 0 without looping, and update waits on that track.
     */
    inner class ActionTask(private val actionId: String) : Action() {
        private val label = "action($actionId)"

        override fun describe(): String {
            return label
        }

        override fun update(delta: Float) {
            waitTrack(0, delta)
        }

        override fun start() {
            val translation = positionOffset
            // Clears the first three offset values before each animation, so no translation
            // carries over from the previous step.
            translation.getValues()[0] = 0.0f
            translation.getValues()[1] = 0.0f
            translation.getValues()[2] = 0.0f
            // The action right after the Mona Lisa start turns the artist around
            if (restartPending) {
                restartPending = false
                directionIndex = DirectionUtil.flip(directionIndex)
            }
            // Only the Mona Lisa start sets the flag, so only the next task's start flips the
            // direction, and only once.
            restartPending = actionId == "artist/monalisa/start"
            playAnimation(0, actionId, false)
        }
    }

    companion object {
        /**
         * The summer tree lists are used only by onInit. The Mona Lisa lists are public, and their
         * idle list holds seven names instead of six.
         */
        private val summerTreePaintFrames = NameHashes.frameNames("artist/${'s'}ummer_tree/paint_", 6, 1)
        private val summerTreeIdleFrames = NameHashes.frameNames("artist/${'s'}ummer_tree/idle_", 6, 1)
        val monaLisaPaintFrames = NameHashes.frameNames("artist/monalisa/paint_", 6, 1)
        val monaLisaIdleFrames = NameHashes.frameNames("artist/monalisa/idle_", 7, 1)
    }
}
