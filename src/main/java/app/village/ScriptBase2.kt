/*
 * Drives one landscape actor through a queue of Action commands and a spine skeleton. Commands
 * queued by addCommand and its wrappers are taken one at a time by nextCmd and handed to setState,
 * which attaches and starts them and records their type. doTick advances the spine actor and
 * updates the current command. It then draws an optional debug trail, copies track times for the
 * paired entries in history and checks approach radii. Clips go through playTrack, which reuses or
 * replaces the entry on a spine track and keeps spineActor.trackNames and trackEntries in step.
 * Movement goes through applyForce, which integrates velocity and moves the actor by a step length
 * measured in image space.
 */
package app.village

import village.GameScene
import village.actor.DoorController
import landscape4.LandscapeContext
import app.animal.action.Action
import app.animal.action.CallbackAction
import app.animal.action.CompleteTask
import app.animal.action.MoveAction2
import app.animal.action.PlayAnimationAction
import app.animal.action.RunScriptCommand
import app.animal.action.WaitAction
import app.events.EventBus
import app.task.SoundInstance
import renlatec.TwoActorScript
import graphics.math.CurveMath
import graphics.math.Mat2
import graphics.math.Vec2
import graphics.math.Vec3
import navigation.Grid
import landscape2.LandscapeView
import app.time2.NameHashes.NameHasher
import rs.core.print
import rs.core.severe
import runtime.Clock
import debug.DebugFlags
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PolylineBatch
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.AnimationData
import spine.actor.SpineActor
import script.Script
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.random.Random
import kotlin.reflect.KClass

/**
 * Base for actor scripts; subclasses fill the open hooks (onPrepare, onApproach,
 * getTransitionAnims, getAngleForAnimation and so on), and layerMask holds the bits that hasLayer
 * and hasFlag test.
 */
abstract class ScriptBase2(val id: String, val spineActor: SpineActor, protected val layerMask: UInt) : Actor2dScript(spineActor) {
    val landscape: LandscapeView = spineActor.landscapeView
    /**
     * Must stay after landscape: gameContext reads landscape through villageLandscape, so
     * initialising this earlier would read landscape before it is set.
     */
    val container: DisplayObjectContainer = gameContext.getContainer()
    /**
     * The actor's content is cast here, so constructing the script for an actor whose content is
     * not a SpineObject throws ClassCastException.
     */
    @get:JvmName("spineObjectValue") val spineObject: SpineObject = actor.content as SpineObject
    private val worldScale = landscape.renderer.worldScale
    /**
     * Multiplies every track speed set by playTrack, the screen step in applyForce and the divisor
     * in getBehaviourSpeed.
     */
    open val speedScale: Float = 1.0F

    /** The actor's own playback speed, which the clips a script plays go by besides speedScale. */
    val timeScale: Float
        get() = spineActor.speed
    /**
     * Track speed that getTrackSpeed gives to clips whose names start with "rotation/".
     */
    protected val turnSpeed: Float = 1.0F
    /**
     * Seeded from the clock plus this object's hash code, so scripts created in the same instant
     * still draw different sequences; created on first use.
     */
    protected val lazyKey: Random by lazy { Random(Clock.now() + hashCode()) }
    val tags: MutableSet<ScriptBase2> = LinkedHashSet()
    /**
     * Class of the command set by the last setState; starting at CompleteTask lets isIdle report
     * true before any command has run.
     */
    var commandType: KClass<*> = CompleteTask::class
        private set
    /**
     * FIFO queue: nextCmd always takes index 0, and cancel empties it through removeCmd.
     */
    val commands: MutableList<Action> = ArrayList()
    /**
     * When true, doFinish posts "disappear" and hides the actor.
     */
    var isAppearOnLoad: Boolean = true
    /**
     * Selects the velocity update in applyForce and the 1.35 factor in getBehaviourSpeed's
     * fallback speed.
     */
    var inertiaMode: Inertia = Inertia.NO_INERTIA
    var navGrid: Grid = gameContext.backdrop
        protected set
    /**
     * Every write is pushed to spineActor.direction as well.
     */
    var directionIndex: Int = 1
        set(value) {
            field = value
            spineActor.direction = value
        }

    var positionOffset: Vec2 = Vec2(0f)
    /**
     * Built from navGrid as it stands at construction, so assigning navGrid later does not change
     * it.
     */
    private val baseGrid: Grid = navGrid.subgraph(listOf(9, 34, 2, 3))
    /**
     * Recent world positions for the debug trail, at most 30, one added per 200 ms or more of
     * ticks.
     */
    private val trailPoints = ArrayList<Vec2>()
    /**
     * Looks for a container child named after the actor plus "_trace"; lazy runs this once, so a
     * null result stays null even if such a child is added later, and doTick then skips the trail.
     */
    private val traceNode: PolylineBatch? by lazy {
        val name = actor.getName() + "_trace"
        val hash = NameHasher.hash(name)
        container.getChildren().firstOrNull { it.nameHash == hash } as? PolylineBatch
    }
    /**
     * Subtracted from the actor's world position when reading it (getWorldPosition, applyForce)
     * and added back when applyForce writes it.
     */
    protected val worldOffset: Vec2 = Vec2(0f)
    /**
     * x and z are horizontal ground velocity, y is vertical; applyForce multiplies them by
     * seconds.
     */
    var velocity: Vec3 = Vec3(0f)
    open var maxSpeed: Float = 100f
    var runRadius: Float = 2f
    protected var gravityEnabled: Boolean = true
    /**
     * Pairs of track entries; each tick the second's trackTime is set to the first's while the
     * first is the current track-0 entry. setState clears the list.
     */
    protected val history = ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>()
    /**
     * Radius checks run each tick by updateApproaches and cleared in doFinish.
     */
    private val approaches = ArrayList<ApproachData>()

    var active = false
    /**
     * Seconds, summed from doTick's millisecond steps.
     */
    var elapsedTime = 0f
        private set
    var directionLocked: Boolean = false
    protected var transitionSuppressed: Boolean = false
    private var timeSinceTrace = 0L
    var verbose: Boolean = false
        protected set
    /**
     * Added to the vertical acceleration and reset to zero by each applyForce call.
     */
    private var lastTurn = 0f
    /**
     * One instance is kept so doFinish can remove exactly what doStart added.
     */
    private val directionNotifier = ActorDirectionNotifier(this)

    /**
     * Assigning starts the new command at once; the previous one is not finished by the
     * assignment, and doFinish finishes whatever is left if it is not already finished.
     */
    protected var pendingCommand: TwoActorScript? = null
        set(value) {
            field = value
            value?.start()
        }

    /**
     * Set by injectAI and cleared by extractAI.
     */
    var aiFunction: ((ScriptBase2) -> Unit)? = null
        private set

    /**
     * Set by setState; reading it, as doTick and getBehaviourSpeed do, before the first setState
     * throws UninitializedPropertyAccessException.
     */
    protected lateinit var currentCmd: Action

    /**
     * Drops any listener left on the actor and resets its speed to 1 before a script takes it
     * over.
     */
    init {
        spineActor.setListener(null)
        spineActor.setSpeed(1.0F)
    }

    open fun onInit() {}

    /**
     * Follows parent links up to the topmost script; every parent must be a ScriptBase2 or the
     * cast throws.
     */
    private val rootScript: ScriptBase2
        get() {
            var script = this
            while (true) {
                val parent = script.parent ?: return script
                script = parent as ScriptBase2
            }
        }

    val gameContext: GameScene
        get() = villageLandscape.life

    /** The landscape's context (light, season, threads), read under this name by the humans' scripts. */
    val context: LandscapeContext
        get() = spineActor.context

    /** The village house, whose door the humans go in and out by. */
    val house: DoorController
        get() = gameContext.door

    /**
     * True once the actor's spine is loaded, so its tracks can be played.
     */
    val ready: Boolean
        get() = spineActor.isLoaded

    /**
     * Casts the landscape's model, so the script works only on a VillageLandscape.
     */
    val villageLandscape: VillageLandscape
        get() = landscape.landscape as VillageLandscape

    /**
     * The bus that doInit posts "appear" to and doFinish posts "disappear" to.
     */
    val eventBus: EventBus
        get() = gameContext.weatherEffects

    val controller
        get() = gameContext.actorController

    /**
     * dist is the trigger radius in world units; cachedActor is found by name hash on first use;
     * isInside remembers the last check so onApproach fires once per entry, and approachCount
     * counts those entries.
     */
    data class ApproachData(val actorName: String, var cachedActor: SpineActor? = null, val dist: Float, var approachCount: Int = 0, var isInside: Boolean = false)

    protected fun addApproaches(info: ApproachData) {
        approaches.add(info)
    }

    /**
     * Screen offset between two ground points (x, z); for example a step straight along z shows
     * how far that depth change moves the point on screen.
     */
    fun imageDelta(srcWS: Vec2, dstWS: Vec2): Vec2 {
        val dstSS = toImageSpace(dstWS)
        val srcSS = toImageSpace(srcWS)
        return dstSS - srcSS
    }

    /**
     * Takes (x, z) as a point on the ground at y 0. A z below 1e-6 is logged and clamped in the
     * caller's own vector, since the projection needs a positive depth.
     */
    fun toImageSpace(posWS: Vec2): Vec2 {
        if (posWS.values[1] < 1e-6f) {
            severe("${actor.getName()}.toImageSpace() z is too small: ${posWS.values[1]}. worldZ=${actor.worldZ}")
            posWS.values[1] = 1e-6f
        }
        return landscape.projector.project(Vec3(posWS.values[0], 0f, posWS.values[1]))
    }

    /**
     * Same clamp as the Vec2 form, applied to the z component of the caller's Vec3.
     */
    fun toImageSpace(posWS: Vec3): Vec2 {
        if (posWS.values[2] < 1E-6f) {
            severe("${actor.getName()}.toImageSpace() z is too small: ${posWS.values[2]}. worldZ=${actor.worldZ}")
            posWS.values[2] = 1E-6f
        }

        return landscape.projector.project(posWS)
    }

    /**
     * Recovers depth from the screen y, so it inverts toImageSpace for points on the ground.
     */
    fun toWorldSpace(posIS: Vec2): Vec3 {
        val worldZ = landscape.projector.computeDepth(posIS.values[1])
        return toWorldSpace(posIS, worldZ)
    }

    /**
     * Unprojects x and y at the given depth instead of deriving the depth from the screen y.
     */
    fun toWorldSpace(posIS: Vec2, z: Float): Vec3 {
        val w = landscape.projector
        return Vec3(
            w.unprojectX(posIS.values[0], z),
            w.unprojectY(posIS.values[1], z),
            z
        )
    }

    /**
     * Copies the actor's direction into directionIndex, which also pushes it to the spine actor,
     * then listens for later changes.
     */
    override fun doStart() {
        if (DebugFlags.debug || (DebugFlags.scriptDebug))
            print("run script: ${id}")
        directionIndex = actor.direction
        actor.onDirectionChange.add(directionNotifier)
    }

    /**
     * Re-reads the actor's direction and tells subclasses through onChangeDirection(true).
     */
    internal fun applyActorDirection() {
        directionIndex = actor.direction
        onChangeDirection(true)
    }

    /**
     * Order matters: active is set and onPrepare runs before listeners hear "appear", and
     * CompleteTask becomes the current command so doTick has one to update.
     */
    override fun doInit() {
        active = true
        onPrepare()
        eventBus.post(EventBus.Event("appear", this))
        setState(CompleteTask())
    }

    /**
     * Runs when the script finishes: subclasses drop what they subscribed to in onStart.
     */
    protected open fun onAttach() {}

    /** Runs when the actor is hidden. */
    protected open fun onHide() {}

    /**
     * Tears down in a fixed order: subclass cleanup first, then the direction listener, listeners
     * on every track entry, the pending command if still running, approach checks and the trace
     * node. It hides the actor only when isAppearOnLoad is set.
     */
    override fun doFinish() {
        super.doFinish()
        onAttach()
        if (DebugFlags.debug || (DebugFlags.scriptDebug))
            print("finish script: ${id}")
        spineActor.onDirectionChange.remove(directionNotifier)
        for (i in spineActor.trackEntries) i?.removeListener()
        if (pendingCommand?.let { !it.isFinished } == true) pendingCommand?.finish()
        approaches.clear()
        traceNode?.dispose()
        if (isAppearOnLoad) {
            eventBus.post(EventBus.Event("disappear", this))
            actor.setVisible(false)
        }
    }

    /**
     * With no predicate every queued command is removed; returns true if any was removed.
     */
    fun removeCmd(predicate: (Action) -> Boolean = { true }): Boolean {
        return commands.removeAll(predicate)
    }

    /**
     * The queue must not be empty: commands[0] throws on an empty list. Otherwise the head is
     * removed and started through setState.
     */
    fun nextCmd() {
        currentCmd = commands[0]
        commands.removeFirst()
        setState(currentCmd)
    }

    /**
     * Any shared bit counts: with layerMask 0b0101, hasLayer(4u) is true and hasLayer(2u) is
     * false.
     */
    protected fun hasLayer(i: UInt) = (i and layerMask) != 0u

    /** The scripts' start flags are the bits of layerMask. */
    protected fun hasFlag(flag: Int) = hasLayer(flag.toUInt())

    /**
     * Always asks for transitions; a NaN mix lets playTrack take the time from getTransitionTime.
     */
    open fun runTransitionAnimations(
        cur: String,
        next: String,
        loop: Boolean,
        mix: Float = Float.NaN,
        onFinish: (Boolean) -> Unit = { }
    ): SpineTrackEntry? = playTransition(cur, next, loop, true, mix, onFinish)

    /**
     * Runs only when navGrid has nodes 9, 3 and 15. Inside that x band, and with z below the
     * midpoint of nodes 15 and 9, a z past shoreZ - 1 is eased back toward that line and z
     * velocity is zeroed. With dt 0.1 the gap shrinks by exp(-1), about 0.37: 2 units past becomes
     * about 0.74.
     */
    fun clampToShore(dt: Float) {
        if (!navGrid.containsAllNodes(listOf(9, 3, 15)))
            return
        val hull1 = navGrid.getNode(9).pos
        val hull2 = navGrid.getNode(3).pos
        val hull3 = navGrid.getNode(15).pos
        if (actor.worldX > hull1.values[0] + 5f && actor.worldX < hull2.values[0]) {
            val deep = (hull3.values[1] + hull1.values[1]) / 2f
            if (actor.worldZ < deep) {
                val recoverLine = VillageLandscape.shoreZ - 1f
                if (actor.worldZ > recoverLine) {
                    velocity.values[2] = 0f
                    actor.worldZ = recoverLine + (actor.worldZ - recoverLine) * exp(-dt * 10.0f)
                }
            }
        }
    }

    /**
     * Zero in four cases: transitions suppressed, nothing playing before, leaving a flip clip of
     * the current move animation, or going from one rotation clip to another. For example, with
     * moveAnimation "walk", leaving "walk/a_flip_b" gives 0; any other change crossfades over 0.25
     * s.
     */
    protected open fun getTransitionTime(cur: String, next: String): Float {
        if (transitionSuppressed) return 0f
        if (cur == "") return 0f
        val isMove = spineActor.moveAnimation
        if (cur.startsWith(isMove + "/") && cur.contains("_flip_")) return 0f
        if (cur.startsWith("rotation/") && next.startsWith("rotation/")) return 0f
        return 0.25f
    }

    /** How long the clip plays, in seconds; behaviours override it for clips they shorten. */
    open fun getAnimationDuration(animName: String): Float {
        return spineObject.state.getAnimationDuration(animName)
    }

    open fun onPrepare() {}

    fun addCommand(cmd: Action) = commands.add(cmd)

    /**
     * The base version ignores both arguments and runs the lambda at once; subclasses may defer
     * it.
     */
    open fun runWithCallback(fromDir: Boolean, nextAnim: String, lambda: () -> Unit) {
        lambda.invoke()
    }

    /**
     * When both clips belong to the locomotion set, the single transition is the current move
     * animation's "/turn" clip; otherwise there is none.
     */
    open fun getTransitionAnimations(cur: String, next: String): kotlin.Array<String>? {
        if (getLocomotionAnimations().contains(cur) && getLocomotionAnimations().contains(next)) {
            return arrayOf(spineActor.moveAnimation + "/turn")
        }
        return null
    }

    fun addScript(script: Script, l: ((Script) -> Unit)? = null) {
        addCommand(RunScriptCommand(script, l))
    }

    /**
     * Plays next on track 0, optionally through a chain of transition clips. lambda receives true
     * when the chain played, and !withTransitions when a chain existed but was skipped. It is not
     * called when there is no chain.
     */
    protected fun playTransition(
        cur: String,
        next: String,
        loop: Boolean,
        withTransitions: Boolean,
        mix: Float,
        lambda: (Boolean) -> Unit
    ): SpineTrackEntry? {
        val animation1 = getTransitionAnims(cur, next)
        // The old track-0 entry's listener is removed before the entry is replaced, so its
        // callbacks cannot fire for the new clip.
        val te = spineActor.trackEntries[0]
        te?.removeListener()
        val animator = spineObject
        // Only the first transition's existence is checked before the chain is used.
        return if (withTransitions && animation1 != null && animator.state.hasAnimation(animation1.get(0))) {
            var currentMix = mix
            var r = false
            // The first transition replaces the track with the caller's mix; each later clip, and
            // next itself, is queued behind it with a 0.04 mix. For example, ["a","b"] then "c"
            // sets a, queues b, then queues c.
            animation1.forEach {
                playTrack(0, AnimationData(it, false, r, false, 0f, currentMix))
                currentMix = 0.04f
                r = true
            }
            playTrack(0, AnimationData(next, loop, r, false, 0f, currentMix))
                .also { lambda.invoke(true) }
        } else {
            animation1?.let {
                lambda.invoke(!withTransitions)
            }
            // Set only for the length of this one playAnimation call, so getTransitionTime returns 0
            // while it runs. It is cleared right after the call.
            transitionSuppressed = !withTransitions
            playTrack(0, AnimationData(next, loop, false, false, 0f, mix)).also { transitionSuppressed = false }
        }
    }

    /**
     * Cancelling also empties the command queue.
     */
    override fun cancel() {
        super.cancel()
        removeCmd()
    }

    protected open fun onExtractAI() {}

    /**
     * Runs the subclass hook before the function is dropped, so the hook can still see aiFunction.
     */
    fun extractAI() {
        if (DebugFlags.debug && (verbose || spineActor.isEnabled)) {
            print("=== " + actor.getName() + ": extractAI")
        }
        onExtractAI()
        aiFunction = null
    }

    /**
     * Compared with ==, so a lambda created anew does not match the installed one and nothing is
     * cleared.
     */
    fun extractAI(func: (ScriptBase2) -> Unit): Boolean {
        if (aiFunction == func) {
            extractAI()
            return true
        }
        return false
    }

    fun injectAI(func: (ScriptBase2) -> Unit) {
        if (DebugFlags.debug && (verbose || spineActor.isEnabled)) {
            print("=== " + actor.getName() + ": injectAI")
        }
        aiFunction = func
    }

    enum class Inertia {
        INERTIA,
        NO_INERTIA;
    }

    open fun onTrackStarted(track: Int) {

    }

    /**
     * dx maps the actor's global screen x over the view width to -1 at the left edge and 1 at the
     * right. Volume multiplies three factors: exp(-0.5|dx|), exp(-(worldZ - 740)/500) once worldZ
     * passes 740, and a smoothStep of the local screen x's distance from view centre. For example,
     * dx 1 gives about 0.61 and worldZ 1240 gives about 0.37.
     */
    protected fun applySoundPosition(sound: SoundInstance) {
        val distancePanX = 0.5f
        val areaTop = 740f
        val p = container.localToGlobal(Vec2(actor.getScreenX(), actor.getScreenY()))
        val dx = p.values[0] / landscape.viewWidth * 2f - 1f
        val volume =
            exp(-abs(dx) * distancePanX) * exp(-max(actor.worldZ - areaTop, 0f) / 500f) *
                CurveMath.smoothStep(abs(actor.getScreenX() / villageLandscape.requireView().viewWidth - 0.5f), 0.65f, 0.5f)
        // Pan is clamped to [-1, 1]; the volume set here is then scaled by playSound's volume
        // argument.
        sound.pan = min(max(dx, -1f), 1f)
        sound.volume = volume
    }

    /**
     * Only track 0's "walk/" clips follow the actor's speed; "rotation/" clips use turnSpeed and
     * everything else plays at 1, all before playTrack applies speedScale.
     */
    open fun getTrackSpeed(i: Int, name: String): Float {
        return if (name.startsWith("walk/") && i == 0) spineActor.speed else (if (name.startsWith(
                "rotation/"
            )
        ) turnSpeed else 1f)
    }

    /**
     * Looks the sound up under "village/" plus the name.
     */
    fun playVillageSound(name: String, loop: Boolean = false, volume: Float = 1f): SoundInstance {
        return gameContext.spineManager.getOrCreateSound("village/$name").also {
            playSound(it, loop, volume)
        }
    }

    protected fun refreshActor() {
        spineActor.refresh()
    }

    /**
     * The play is queued on the main thread; checkNotNull throws IllegalStateException if
     * Clock.mainThread is null.
     */
    protected fun playVillageSoundDelayed(delay: Long, name: String, loop: Boolean = false) {
        checkNotNull(Clock.mainThread).enqueueDelayed({
            playVillageSound(name, loop)
        }, delay)
    }

    fun playSoundFromPathDelayed(delay: Long, path: String, loop: Boolean, volume: Float) {
        checkNotNull(Clock.mainThread).enqueueDelayed({
            playSound(path, loop, volume)
        }, delay)
    }

    fun playSoundDelayed(delay: Long, sound: SoundInstance, loop: Boolean = false) {
        checkNotNull(Clock.mainThread).enqueueDelayed({
            playSound(sound, loop)
        }, delay)
    }

    fun playSound(path: String, loop: Boolean = false, volume: Float = 1f): SoundInstance {
        return gameContext.spineManager.getOrCreateSound(path).also {
            playSound(it, loop, volume)
        }
    }

    /** The scene's sound for the path, made once and reused (the pool keeps it). */
    fun createSound(path: String): SoundInstance = gameContext.spineManager.getOrCreateSound(path)

    /**
     * Positions the sound first, which sets its volume, then multiplies that by volume; loopCount
     * is -1 when looping and 0 otherwise.
     */
    fun playSound(s: SoundInstance, loop: Boolean = false, volume: Float = 1f) {
        applySoundPosition(s)
        s.loopCount = if (loop) -1 else 0
        s.volume = s.volume * volume
        s.play()
    }

    /**
     * A zero mixIn makes the command cut straight to the clip without a crossfade.
     */
    fun addPlayAnimationBlendless(name: String, loop: Boolean = false, force: Boolean = false) {
        val cmd = PlayAnimationAction(name, loop, force)
        cmd.mixIn = 0f
        addCommand(cmd)
    }

    /**
     * An event with this script as its source that is marked to bubble.
     */
    inner class TypedAction(type: String) : EventBus.Event(type, this@ScriptBase2, bubbles = true)

    protected fun spawn(i: Int, offset: Vec2) {
        spawn(i, offset.values[0], offset.values[1])
    }

    /**
     * Queues a command that plays later, unlike the track overload below, which plays at once.
     */
    fun playAnimation(name: String, loop: Boolean = false, returnToBase: Boolean = false) {
        addCommand(PlayAnimationAction(name, loop, returnToBase))
    }

    fun playAnimation(trackIndex: Int, name: String, loop: Boolean = true, queue: Boolean = false): SpineTrackEntry? {
        return playTrack(trackIndex, AnimationData(name, loop, queue))
    }

    /**
     * Either keeps the clip already on the track or starts a new entry, then sets its mix and
     * speed and records name and entry in spineActor's arrays. Returns null when the skeleton has
     * no such clip.
     */
    open fun playTrack(trackIndex: Int, data: AnimationData): SpineTrackEntry? {
        val oldEntry = spineActor.trackEntries[trackIndex]
        val oldName = spineActor.trackNames[trackIndex]
        var mix = data.mix
        val actor = actor
        val animation = spineObject
        // Reuse test: the clip is not forced, not queued and already named on the track. It is
        // reused when its entry is still running or a loop is asked. With the && binding tighter,
        // a loop request reuses even a missing or completed entry.
        if (!data.forced && data.name == oldName && !data.queue) {
            val last = spineActor.trackEntries[trackIndex]
            if (last != null && !last.isComplete || data.isLoop) {
                if (data.isLoop)
                    spineActor.trackEntries[trackIndex]?.setLoop(true)
                spineActor.onAnimationEvent(trackIndex, data, oldEntry)
                return spineActor.trackEntries[trackIndex]
            }
        }
        // Track over 0 with nothing on it, or a positive delay, first sets an empty clip so the
        // new clip is added after it; a queue request adds behind the current entry; otherwise it
        // replaces at once. A null result throws through !!.
        val entry = when {
            trackIndex > 0 && spineActor.trackNames[trackIndex] == "" -> {
                spineObject.state.setEmptyAnimation(trackIndex, 0f)
                animation.state.addAnimation(trackIndex, data.name, data.isLoop, data.delay)
            }
            data.queue -> animation.state.addAnimation(trackIndex, data.name, data.isLoop, data.delay)
            data.delay > 1e-6f -> {
                spineObject.state.setEmptyAnimation(trackIndex, 0f)
                animation.state.addAnimation(trackIndex, data.name, data.isLoop, data.delay)
            }
            else -> animation.state.setAnimation(trackIndex, data.name, data.isLoop)
        }!!
        // On a missing clip the track is marked empty so isTrackPlaying and the reuse test see
        // nothing there.
        if (entry.isNull) {
            spineActor.trackNames[trackIndex] = ""
            spineActor.trackEntries[trackIndex] = null
            val text = "===" + actor.getName() + ": No such animation \"" + data.name + "\" track:" + trackIndex
            severe(if (spineObject.state.isNull) "$text (state.isNull=true)" else text)
            return null
        } else {
            if (mix.isNaN()) {
                // Must run before trackNames is updated below, since it needs the previous clip's
                // name.
                mix = getTransitionTime(spineActor.trackNames[trackIndex], data.name)
            }
            // An infinite or NaN timeScale means "use getTrackSpeed". Either way the result is
            // multiplied by speedScale.
            var speed: Float = speedScale * (if (data.timeScale.isInfinite() || data.timeScale.isNaN()) getTrackSpeed(
                trackIndex,
                data.name
            ) else data.timeScale)
            entry.setMixDuration(mix)
            entry.timeScale = speed
            if (data.reverse) {
                entry.setReverse(true)
                // update(0) applies the new entry's state without advancing time.
                spineObject.update(0f)
            }
            spineObject.update(0f)
            if (DebugFlags.debug && (verbose || spineActor.isEnabled)) {
                var msg: String = ("===  " + actor.getName() + ": tr" + trackIndex + ": \"" + oldName + "\" > \"" + data.name + "\" mix=" + mix + " loop=" + data.isLoop + " dur=" + entry.trackDuration)
                if (speed != 1f) msg += " speed=" + speed
                if (data.queue) msg += " queue"
                if (data.reverse) msg += " reverse"
                if (data.queue && data.delay > 1e-6f) msg += " delay=" + data.delay
                print(msg)
                if (data.name == spineActor.trackNames[trackIndex]) {
                    print("===  " + actor.getName() + ": condition to reuse: " + !data.queue + " && (" + (spineActor.trackEntries[trackIndex]?.isComplete == false) + " || " + data.isLoop + ")")
                }
            }
            // Recorded only after the entry is configured, so listeners in onAnimationEvent see
            // the final name and entry.
            spineActor.trackNames[trackIndex] = data.name
            spineActor.trackEntries[trackIndex] = entry
            spineActor.onAnimationEvent(trackIndex, data, oldEntry)
            return entry
        }
    }

    /**
     * Does nothing when the track's name is empty; a NaN mix becomes 0. Only the name is cleared,
     * which is enough for isTrackPlaying to report false.
     */
    fun stopTrack(trackIndex: Int, mixDuration: Float = 0f) {
        val mix =
            if (spineActor.trackNames[trackIndex] == "") {
                return
            } else {
                if (mixDuration.isNaN()) {
                    0f
                } else {
                    mixDuration
                }
            }
        spineObject.state.setEmptyAnimation(trackIndex, mix)
        if (DebugFlags.debug && (verbose || spineActor.isEnabled)) {
            var msg: String = ("===  " + actor.getName() + ": tr" + trackIndex + ": \"" + spineActor.trackNames[trackIndex] + "\" > \"\" mix=" + mix)
            print(msg)
        }
        spineActor.trackNames[trackIndex] = ""
    }

    protected open fun onChangeDirection(b: Boolean) {}

    /**
     * Maps a ground force (x, z) into the 3D form with no vertical part.
     */
    fun applyForce(force: Vec2, fps: Float, dt: Float) {
        applyForce(Vec3(force.values[0], 0f, force.values[1]), fps, dt)
    }

    fun applyForce(force: Vec3, fps: Float, dt: Float) {
        // Frames are capped at 0.1 s so one long frame cannot move the actor far.
        val delta = min(dt, 0.1f)

        val currentPosition = Vec2(actor.worldX, actor.worldZ) - worldOffset
        // With gravity on, the vertical component gets lastTurn + 200 added.
        val turnForceAccel =
            Vec3(0.0f, if (gravityEnabled) lastTurn + 200.0f else 0.0f, 0.0f)
        lastTurn = 0.0f
        val combinedAccel = Vec3(
            force.values[0] + turnForceAccel.values[0],
            force.values[1] + turnForceAccel.values[1],
            force.values[2] + turnForceAccel.values[2]
        )

        // INERTIA: v += (a - v·fps·(1 - inertia))·dt. For example, v 10, a 0, fps 60, inertia 0.1
        // and dt 1/60 give v = 1. NO_INERTIA keeps no memory and sets v to half the acceleration.
        velocity = when (inertiaMode) {
            Inertia.INERTIA -> {
                val damping = Vec3(
                    velocity.values[0] * fps * (1f - inertia),
                    velocity.values[1] * fps * (1f - inertia),
                    velocity.values[2] * fps * (1f - inertia)
                )
                val integrated = Vec3(
                    combinedAccel.values[0] - damping.values[0],
                    combinedAccel.values[1] - damping.values[1],
                    combinedAccel.values[2] - damping.values[2]
                )
                Vec3(
                    velocity.values[0] + integrated.values[0] * delta,
                    velocity.values[1] + integrated.values[1] * delta,
                    velocity.values[2] + integrated.values[2] * delta
                )
            }

            Inertia.NO_INERTIA -> Vec3(
                combinedAccel.values[0] * 0.5f,
                combinedAccel.values[1] * 0.5f,
                combinedAccel.values[2] * 0.5f
            )
        }

        // Only horizontal speed is capped, and only when speedLimit exceeds 1.0001: (6, 8) with
        // limit 5 has length 10, so k = 0.5 and it becomes (3, 4).
        if (spineActor.speedLimit > 1.0001f) {
            val hx = velocity.values[0]
            val hz = velocity.values[2]
            val len = sqrt(hx * hx + hz * hz)
            if (len > spineActor.speedLimit) {
                val k = spineActor.speedLimit / len
                velocity.values[0] = hx * k
                velocity.values[2] = hz * k
            }
        }

        // worldY moves by vy·dt; once it reaches -heightAt, it is held there and vertical speed is
        // zeroed. Away from the bump the height is 0, so the ground is y 0.
        if (gravityEnabled) {
            val ground = -heightAt(getWorldPosition())
            actor.worldY = actor.worldY + velocity.values[1] * delta
            if (actor.worldY >= ground) {
                actor.worldY = ground
                velocity.values[1] = 0f
                velocity.values[1] = 0f
            }
            check(actor.worldY.isFinite())
        }

        // Positions whose x is beyond 10000 are not moved horizontally.
        if (!(currentPosition.values[0] > 10000.0)) {
            val horizontal = Vec2(velocity.values[0], velocity.values[2])
            if (!(horizontal.values[0] * horizontal.values[0] + horizontal.values[1] * horizontal.values[1] <= 1E-6f)) {
                // Direction is taken on screen: the predicted world step is projected, and a step
                // under 1e-6 squared pixels stops the call here.
                val predictedWorld = currentPosition + Vec2(velocity.values[0], velocity.values[2]) * delta
                val sampleFromRaw = toImageSpace(currentPosition)
                val sampleToRaw = toImageSpace(predictedWorld) - sampleFromRaw
                if (sampleToRaw.values[0] * sampleToRaw.values[0] + sampleToRaw.values[1] * sampleToRaw.values[1] <= 1e-6f) {
                    return
                }
                sampleToRaw.normalizeInPlace()
                val turnAngle: Float
                val turnRange: Float
                // BY_DIRECTION: a purely sideways screen step gives acos(1)·2 = 0, so the factor
                // is 0; a purely vertical one gives π, so the factor is 1. BY_ANIMATION divides
                // the track-0 clip's angle by 90 and needs a clip on track 0, or checkNotNull
                // throws.
                when (spineActor.turnMode) {
                    SpineActor.TurnMode.BY_DIRECTION -> {
                        turnAngle = acos(abs(sampleToRaw.values[0])) * 2f
                        turnRange = PI.toFloat()
                    }
                    SpineActor.TurnMode.BY_ANIMATION -> {
                        val current = checkNotNull(spineObject.state.getCurrent(0))
                        turnAngle = abs(getAngleForTrack(current)).toFloat()
                        turnRange = 90.0f
                    }
                }
                val directionFactor = turnAngle / turnRange
                val frontSpeed = spineActor.stepLength
                val sideSpeed = spineActor.idleSpeed
                // The step length blends from stepLength toward idleSpeed over factors 0 to 0.5,
                // then toward backSpeed over 0.5 to 1, and is scaled by the zoom at the current
                // depth.
                val halfway = frontSpeed + (sideSpeed - frontSpeed) * CurveMath.smoothStep(directionFactor, 0f, 0.5f)
                val stepLength = (halfway + (spineActor.backSpeed - halfway) * CurveMath.smoothStep(directionFactor, 0.5f, 1f)) *
                        landscape.projector.computeZoom(currentPosition.values[1])
                // Screen distance per second is step length × horizontal speed × speedScale. The
                // destination is unprojected with a depth from its own screen y, then worldOffset
                // is added back.
                val projectedMesh = stepLength *
                        sqrt(horizontal.values[0] * horizontal.values[0] + horizontal.values[1] * horizontal.values[1]) * speedScale
                val destination = sampleFromRaw + sampleToRaw * delta * projectedMesh
                val resultWorld = toWorldSpace(destination)
                val result = Vec2(resultWorld.values[0], resultWorld.values[2]) + worldOffset
                actor.worldX = result.values[0]
                actor.worldZ = result.values[1]
                check(actor.worldX.isFinite())
                check(actor.worldZ.isFinite())
            }
        }
    }

    open fun getAnimationOffset(animName: String): Float {
        return 0.0f
    }

    open fun getBaseOffset(): Float {
        return 0.0f
    }

    // Smooth bump of height 25 centred at (-1000, 650) in world space.
    private fun heightAt(pos: Vec2): Float {
        // The bump falls to zero 530 units from its centre in x and 125 in z. For example, x =
        // -735 at z = 650 gives nx 0.5, t 0.75 and a height of 0.5625·1.5·25 ≈ 21.1.
        val nx = (pos.values[0] + 1000.0f) / 530.0f
        val ny = (pos.values[1] - 650.0f) / 125.0f
        val tVal = max(1.0f - nx * nx - ny * ny, 0.0f)
        return tVal * tVal * (3.0f - tVal * 2.0f) * 25.0f
    }

    /**
     * dt must be non-zero: an impulse (2, 0) over 0.5 s adds 4 to vx.
     */
    protected fun addImpulse(impulse: Vec2, dt: Float) {
        velocity.values[0] = velocity.values[0] + impulse.values[0] / dt
        velocity.values[2] = velocity.values[2] + impulse.values[1] / dt
    }

    /**
     * Uses the root script's commands. The current command must be a MoveAction2, or the result is
     * 0. The target comes from the last of the consecutive MoveAction2 commands at the queue's
     * head. The distance is divided by stepLength·speedScale·speed: 100 units with step 2, scale 1
     * and speed 10 gives 5.
     */
    fun getBehaviourSpeed(): Float {
        val scr = rootScript
        var behaviour = scr.currentCmd as? MoveAction2 ?: return 0f
        for (cmd in scr.commands) {
            behaviour = cmd as? MoveAction2 ?: break
        }
        val toTarget = behaviour.getTargetPosition(this) - getWorldPosition()
        val distance = sqrt(toTarget.values[0] * toTarget.values[0] + toTarget.values[1] * toTarget.values[1])
        // The length includes vertical speed. When it is zero, half of motionValue stands in,
        // raised by 1.35 under inertia.
        var a = velocity.length()
        if (abs(a - 0.0f) < 1e-6f) {
            a = spineActor.motionValue * 0.5f
            if (inertiaMode == Inertia.INERTIA) a *= 1.35f
        }

        if (abs(a - 0.0f) < 1e-6f) {
            return 0.0f
        }
        val behaviourValue = distance / (spineActor.stepLength * speedScale * a)
        return behaviourValue
    }

    /**
     * Switches locomotion clips to "walk" and caps speed at the actor's walk speed.
     */
    fun startWalking() {
        spineActor.moveAnimation = "walk"
        maxSpeed = spineActor.walkSpeed
    }

    fun startRunning() {
        spineActor.moveAnimation = "run"
        maxSpeed = spineActor.runSpeed
    }

    /**
     * True only while a MoveAction2 is current and the move clips are "run".
     */
    fun isRunning(): Boolean {
        return commandType == MoveAction2::class && spineActor.moveAnimation == "run"
    }

    /**
     * Idle means nothing queued and the current command is of type CompleteTask.
     */
    fun isIdle(): Boolean {
        return commands.isEmpty() && commandType == CompleteTask::class
    }

    /**
     * Both an entry and a non-empty name are needed; stopTrack clears only the name.
     */
    fun isTrackPlaying(i: Int): Boolean {
        return spineActor.trackEntries[i] != null && spineActor.trackNames[i].length > 0
    }

    fun resetMotion() {
        spineActor.resetMotion()
    }

    /**
     * Places the actor at the node's (x, z) plus the offsets, written directly without
     * worldOffset.
     */
    fun setPositionToNode(idx: Int, dx: Float = 0f, dz: Float = 0f) {
        val hull = navGrid.getNode(idx).pos
        actor.worldX = hull.values[0] + dx
        actor.worldZ = hull.values[1] + dz
    }

    /**
     * Motion is reset before the move so no velocity carries over from the old spot.
     */
    protected fun spawn(idx: Int, dx: Float = 0f, dz: Float = 0f) {
        resetMotion()
        setPositionToNode(idx, dx, dz)
    }

    protected fun teleport(worldPos: Vec2) {
        teleport(worldPos.values[0], worldPos.values[1])
    }

    /**
     * Writes world x and z directly, so worldOffset is not applied here.
     */
    protected fun teleport(
        x: Float,
        z: Float,
    ) {
        resetMotion()
        actor.worldX = x
        actor.worldZ = z
    }

    fun getWorldPosition(): Vec2 {
        return Vec2(actor.worldX, actor.worldZ) - worldOffset
    }

    /**
     * Readies the actor for the script's first command: motion stopped and the actor shown.
     */
    fun prepareSpine() {
        resetMotion()
        actor.setVisible(true)
    }

    /**
     * Queues c to run when the command queue reaches it.
     */
    fun enqueueCallback(c: (ScriptBase2) -> Unit) {
        addCommand(CallbackAction(c))
    }

    /**
     * The command is attached before it starts, and the old command is not finished here. When
     * v.type is the generic Action class, commandType takes v's runtime class instead. history is
     * cleared because its entries belong to the previous command.
     */
    open fun setState(v: Action) {
        v.attach(this)
        if (DebugFlags.debug && (verbose || spineActor.isEnabled)) {
            print("===" + actor.getName() + ".setState \"" + v.describe() + "\"")
        }
        currentCmd = v
        commandType = if (v.type == Action::class) v::class else v.type
        history.clear()
        v.start()
    }

    /**
     * t is narrowed to Int, so values above Int.MAX_VALUE wrap.
     */
    fun waitTime(t: Long) {
        addCommand(WaitAction(t.toInt()))
    }

    /**
     * Under 20 degrees no turn clip is chosen; under 60 gives "/45" or "/from_45", otherwise "/90"
     * or "/from_90". For example, 45 turning in on "walk" gives "walk/45". A missing or unchosen
     * clip falls back to "/0", then "move/move", then "/default", then "walk/0"; a clip still
     * missing after that is only logged.
     */
    open fun chooseTurnAnimation(angle: Float, isTurnIn: Boolean): String {
        val move = spineActor.moveAnimation
        var name: String? = null
        if (isTurnIn) {
            if (!(angle < 20.0f)) {
                name = if (angle < 60.0f) "$move/45" else "$move/90"
            }
        } else if (!(angle < 20.0f)) {
            name = if (angle < 60.0f) "$move/from_45" else "$move/from_90"
        }
        if (name == null || !spineObject.state.hasAnimation(name)) {
            name = when {
                spineObject.state.hasAnimation("$move/0") -> "$move/0"
                spineObject.state.hasAnimation("$move/$move") -> "$move/$move"
                spineObject.state.hasAnimation("$move/default") -> "$move/default"
                else -> "walk/0"
            }
        }
        if (!spineObject.state.hasAnimation(name)) {
            severe("=== " + actor.getName() + ": can't find \"" + name + "\". Animation can look weird")
        }
        return name
    }

    /**
     * Uses the actor's name as the atlas directory; a null name throws IllegalArgumentException.
     */
    protected fun loadSkeleton(skeletonName: String, defaultAnimation: String, scale: Float, callback: (SpineActor) -> Unit = { }): SpineActor {
        val name = requireNotNull(actor.getName())
        return loadSkeleton(name, skeletonName, defaultAnimation, scale, callback)
    }

    /**
     * Returns the new actor at once, hidden and not yet loaded. The callback and adding it to the
     * container wait for loading and are skipped if the scene has been disposed by then.
     */
    protected fun loadSkeleton(
        atlasName: String,
        skeletonName: String,
        defaultAnimation: String,
        scale: Float,
        callback: (SpineActor) -> Unit
    ): SpineActor {
        val sa = SpineActor(landscape)
        sa.setVisible(false)
        sa.setName(skeletonName)
        sa.setAssetName(checkNotNull(actor.getName()))
        sa.setAssetDir(atlasName)
        sa.setAssetFiles(arrayOf(skeletonName + ".skel"))
        sa.setAnimationName(defaultAnimation)
        sa.setScale(scale)
        sa.whenLoaded { _ ->
            if (!gameContext.disposed) {
                callback.invoke(sa)
                gameContext.getContainer().addChild(sa)
            }
        }
        return sa
    }

    fun getAngleForTrack(track: SpineTrackEntry): Int {
        // A track with no animation name counts as angle 0.
        return getAngleForAnimation(track.animationName ?: return 0, track.trackTime, track.trackDuration)
    }

    /**
     * The base version reports 0 degrees for every clip, so BY_ANIMATION turns get factor 0 unless
     * overridden.
     */
    protected open fun getAngleForAnimation(anim: String, time: Float = 0f, duration: Float = 1f): Int {
        return 0
    }

    /**
     * Order per tick: spine actor, elapsed time, current command, trail, history sync, approaches.
     * The command therefore sees spine state already advanced this tick.
     */
    override fun doTick(timeMs: Long) {
        super.doTick(timeMs)
        spineActor.tick()
        val dt = timeMs / 1000f
        elapsedTime += dt
        currentCmd.update(dt)
        // return@run skips only the trail, so the history sync and approach checks still run.
        run {
            timeSinceTrace += timeMs
            val node = traceNode ?: return@run
            if (timeSinceTrace < 200L) return@run

            trailPoints.add(getWorldPosition())
            if (trailPoints.size > 30) trailPoints.removeFirst()
            timeSinceTrace = 0L
            // World x and z are projected to screen; screen y uses x 0 since it depends only on
            // depth.
            node.setPoints(trailPoints.map { worldPoint ->
                val projector = villageLandscape.projector
                val screenX = projector.projectX(worldPoint.values[0], worldPoint.values[1])
                val screenY = projector.projectY(0f, worldPoint.values[1])
                Vec2(screenX, screenY)
            }.toTypedArray())
            // Alpha is sqrt(index / size): with 30 points the oldest is 0 and the newest about
            // sqrt(29/30) ≈ 0.98, so the trail fades toward its tail.
            node.setColors(trailPoints.mapIndexed { idx, _ ->
                Mat2(1.0f, 0.5f, 0.0f, sqrt(idx.toFloat() / trailPoints.size))
            }.toTypedArray())
        }
        val currentAnim = spineObject.state.getCurrent(0)
        currentAnim?.let { track ->
            history.forEach {
                if (it.first == track) {
                    it.second.trackTime = it.first.trackTime
                }
            }
        }
        updateApproaches()
    }

    protected open fun onApproach(data: ApproachData) {

    }

    /**
     * Squared distance is compared with the squared radius. With dist 50, an actor 30 away fires
     * onApproach once; it fires again only after the actor has been farther than 50. approachCount
     * rises after the hook, so the hook sees the previous count.
     */
    private fun updateApproaches() {
        for (info in approaches) {
            // The lookup repeats every tick until an actor with that name hash is found.
            if (info.cachedActor == null) {
                val hash = NameHasher.hash(info.actorName)
                info.cachedActor = container.getChildren()
                    .firstOrNull { it.nameHash == hash } as? SpineActor
            }
            val spineActor = info.cachedActor
            if (spineActor == null || !spineActor.spineObject.isLoaded()) continue
            val toActor = Vec2(spineActor.worldX, spineActor.worldZ) - getWorldPosition()
            val dist = toActor.values[0] * toActor.values[0] + toActor.values[1] * toActor.values[1]
            if (dist <= info.dist * info.dist) {
                if (!info.isInside) {
                    info.isInside = true
                    onApproach(info)
                    info.approachCount++
                }
            } else {
                info.isInside = false
            }
        }
    }

    /**
     * The base version has no chain, so playTransition plays the clip directly and never calls its
     * lambda.
     */
    protected open fun getTransitionAnims(prevAnim: String, anim: String): kotlin.Array<String>? {
        return null
    }

    protected open fun getLocomotionAnimations(): Set<String> {
        return buildAnimationSet("walk") + buildAnimationSet("run")
    }

    /** Straight-ahead clips, from which an angled walk clip is reached through a turn clip. */
    protected open val turnKeys: Set<String>
        get() = getLocomotionAnimations()

    /**
     * For "walk": walk/turn, walk/start, walk/stop, walk/end, walk/finish, walk/stay, walk/default
     * and walk/0, plus "stand" and "rotation/0" in every set.
     */
    private fun buildAnimationSet(anim: String): Set<String> =
        setOf(anim + "/turn", anim + "/start", anim + "/stop", anim + "/end", anim + "/finish", anim + "/stay", "stand", anim + "/default", anim + "/0", "rotation/0")

    companion object

    /**
     * How much of its speed the actor keeps under [Inertia.INERTIA]: the velocity decays at
     * (1 - inertia) * fps per second, 0.9 at the default 0.1; the skier glides at 0.5.
     */
    var inertia: Float = 0.1f

    /**
     * The sideways pull that curves a walk (MoveAction2 signs it by direction): the actor's turn
     * speed per step length, scaled like its clips. A scene may steer with it (the skier holds
     * his lane).
     */
    open val baseSpeed: Float
        get() = spineActor.turnSpeed / spineActor.stepLength * speedScale

    /**
     * The walk plays one clip (walk_normal, walk_flip, the default clip): MoveAction2 sets it, false
     * while a directional walk clip with its transitions plays. Apart from [active], the script's own
     * state, which its thinking waits on.
     */
    var clipWalk = false
}
