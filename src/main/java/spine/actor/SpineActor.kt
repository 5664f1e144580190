/*
 * Shows a Spine skeleton as a landscape actor and fetches its asset the first time someone asks
 * for it. whenLoaded or loadThen goes through startLoad, which shares one load task per actor. On
 * the renderer thread, the loaded data is copied into the actor's own spineObject, and then
 * runLoaded tells listeners and the caller. Skeletons of sibling actors are held in attachments,
 * keyed by actor name, until those siblings are loaded; tick keeps retrying them. Between doAdded
 * and doRemoved the actor listens to the landscape context and recolours itself when the light
 * changes. computeMotionSpeed turns the animation on track 0 into a movement speed.
 */
package spine.actor

import debug.DebugFlags
import util.DirectionUtil
import landscape4.UpdateDelta
import graphics.math.Vec2
import app.time2.NameHashes.NameHasher
import landscape2.LandscapeView
import landscape2.SpineAssetLoader
import rs.core.print
import rs.core.event.DeltaEvent
import rs.core.event.FunctionSignal
import rs.core.task.CompositeTask
import rs.lib.mp.gl.actor.PhysicsActor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PolylineBatch
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.actor.LandscapeActor

open class SpineActor : LandscapeActor {
    var enabled = false
        private set

    /** Whether this actor logs what it plays (the debug flag its own prints read). */
    fun isDebug(): Boolean = enabled
    /**
     * Set only by runLoaded, after listeners may still be pending; spineObject.isLoaded() is what
     * the loading code itself checks.
     */
    var isLoaded = false
        private set
    private var animationName: String? = null

    /** The animation the actor starts on track 0 once loaded (setAnimationName). */
    val defaultAnimation: String?
        get() = animationName
    private var loadTask: CompositeTask? = null
    /**
     * Callbacks that asked for the load while it was running; the finish handler drains them once
     * the data is copied.
     */
    private val loadCallbacks = ArrayList<() -> Unit>()
    /**
     * The JvmName annotations rename the generated accessors, so they don't clash on the JVM with
     * the explicit getX/setX methods declared next to them.
     */
    @get:JvmName("layerValue")
    @set:JvmName("setLayerValue")
    var layer: PolylineBatch? = null

    fun getLayer(): PolylineBatch? = layer

    fun setLayer(value: PolylineBatch?) {
        layer = value
    }
    var started: Boolean = false
    @get:JvmName("contextEventValue")
    val contextEvent = ContextSignal()

    fun getContextEvent(): FunctionSignal = contextEvent
    @set:JvmName("setAssetNameValue")
    var assetName: String = ""
    @set:JvmName("setAssetDirValue")
    var assetDir: String = ""
    @set:JvmName("setAssetFilesValue")
    var assetFiles: Array<String> = arrayOf()

    fun setAssetName(value: String) {
        assetName = value
    }

    fun setAssetDir(value: String) {
        assetDir = value
    }

    fun setAssetFiles(value: Array<String>) {
        assetFiles = value
    }
    /**
     * 2 matches neither 0 nor 1, so the first setFlipState call always reaches setFlipX.
     */
    private var flipState: Int = 2
    private var _colorEnabled: Boolean = true
    val attachments = HashMap<String, Attachment>()
    private var motionFunction: ((String, Float) -> Float)? = null
    var progress = 0.0f
    @get:JvmName("speedValue")
    @set:JvmName("setSpeedValue")
    var speed = 1.0f
    @set:JvmName("setMoveAnimationValue")
    var moveAnimation = "walk"

    fun getSpeed(): Float = speed

    fun setSpeed(value: Float) {
        speed = value
    }

    fun setMoveAnimation(value: String) {
        moveAnimation = value
    }
    /**
     * The family of the turning animations: prefix/0, /45, /90, /from_45, /from_90 and the
     * transitions between them (prefix/0_to_90 ...).
     */
    var animationPrefix = "rotation"
    @get:JvmName("walkSpeedValue") @set:JvmName("setWalkSpeedValue")
    var walkSpeed = 100f
    @get:JvmName("runSpeedValue") @set:JvmName("setRunSpeedValue")
    var runSpeed = 200f

    fun getWalkSpeed(): Float = walkSpeed

    fun setWalkSpeed(value: Float) {
        walkSpeed = value
    }

    fun getRunSpeed(): Float = runSpeed

    fun setRunSpeed(value: Float) {
        runSpeed = value
    }
    var turnSpeed = 50f
    @set:JvmName("setStepLengthValue")
    var stepLength = 35f
    @set:JvmName("setIdleSpeedValue")
    var idleSpeed = 20f
    @set:JvmName("setBackSpeedValue")
    var backSpeed = 20f
    var hasWalkTurn = false
        private set
    var hasWalk45 = false
        private set
    var turnMode: TurnMode = TurnMode.BY_DIRECTION
    /**
     * One entry and one name per track, indices 0 to 4; clearTracks2 empties both.
     */
    val trackEntries = Array<SpineTrackEntry?>(5) { null }
    val trackNames = Array(5) { "" }
    /**
     * Casts on every read, so it throws if the body given to the constructor is not a SpineObject.
     */
    val spineObject: SpineObject @JvmName("spineObjectValue") get() = content as SpineObject

    fun getSpineObject(): SpineObject = spineObject

    enum class TurnMode {
        BY_DIRECTION, BY_ANIMATION
    }

    constructor(landscapeView: LandscapeView): this(landscapeView, SpineObject(landscapeView.getRenderer(), landscapeView.getLandscape().getSpineManager()))

    constructor(landscapeView: LandscapeView, body: DisplayObject): super(landscapeView, body) {
        setInteractive(true)
        setZOrderUpdateEnabled(true)
    }

    /**
     * Throws IllegalStateException for anything that is not a SpineActor. A created texture counts
     * as loaded, and the skeleton data is then asserted to be loaded too.
     */
    private fun isActorLoaded(actor: DisplayObject): Boolean {
        check(actor is SpineActor)
        actor as SpineActor
        val obj = actor.spineObject
        val texture = obj.texture
        if (texture != null && texture.isCreated()) {
            check(obj.isLoaded())
            return true
        }
        return false
    }

    /**
     * Must run on the renderer thread. Repeated calls share one load task: once the loaded data is
     * in place the callback runs at once, otherwise it runs after the data is copied, and a failed
     * load never runs it, so the asset is fetched only once per actor.
     */
    private fun startLoad(callback: () -> Unit): CompositeTask {
        getLandscape().getRenderer().getThreadController().assertThread()
        // A finished task whose data is not loaded, or a cancelled one, drops the callback and is
        // still returned, so no second fetch is started.
        val existing = loadTask
        if (existing != null) {
            if (existing.isFinished() && spineObject.isLoaded()) {
                callback.invoke()
            } else if (!existing.isCancelled() && (!existing.isFinished() || existing.isSuccess())) {
                loadCallbacks.add(callback)
            }
            return existing
        }
        val path = getLandscape().getDir() + "/" + assetName + ".zip"
        val isAssets = path.startsWith("assets://")
        val task: CompositeTask = if (isAssets) SpineLoadTask(getLandscape().getRenderer(), getLandscape().getSpineManager(), path, assetDir, assetFiles) else SpineAssetLoader(getLandscape(), assetDir, assetFiles, path, 0)
        task.setOnFinishCallbackFun {
            var obj: SpineObject? = null
            // A cancelled task (see doDispose) or a failed one leaves obj null, so nothing is
            // posted.
            if (!task.isCancelled()) {
                val success = task.isSuccess()
                if (success) {
                    obj = if(isAssets) (task as SpineLoadTask).obj
                        else (task as SpineAssetLoader).obj
                }
            }
            obj?.let {
                // The copy and the callbacks run later on the thread controller, not inside the
                // task's finish handler.
                getLandscape().threadController.post {
                    spineObject.copyFrom(it)
                    spineObject.scale = 1.0001f
                    spineObject.isPlaying = true
                    this.setZOrderUpdateEnabled(true)
                    updateSize()
                    // The callback that started the load runs before any joined later. The list is
                    // copied before clearing, so a callback that touches loadCallbacks doesn't
                    // disturb the loop.
                    callback.invoke()
                    val joined = loadCallbacks.toList()
                    loadCallbacks.clear()
                    joined.forEach { cb -> cb.invoke() }
                }
            }
        }
        task.start()
        loadTask = task
        return task
    }

    private fun onLandscapeContextChange(e: DeltaEvent?) {
        // Throws on a null event or a delta that is not an UpdateDelta; only full or light changes
        // lead to recolouring.
        val delta = e?.delta as UpdateDelta
        if (delta.allChanged || delta.lightChanged) {
            updateColorTransform()
        }
    }

    private fun computeBounds(): Rect2 {
        // Measuring a named animation poses it on track 0 at time 0. Afterwards track 0 is cleared
        // and the skeleton goes back to setup pose, so whatever was playing there is lost.
        return if (animationName != null) {
            val bounds: Rect2
            spineObject.state.setAnimation(0, checkNotNull(animationName), true)
            spineObject.update(0f)
            bounds = spineObject.getBounds(0)
            spineObject.state.clearTrack(0)
            spineObject.state.setEmptyAnimations(0f)
            spineObject.skeleton.setToSetupPose()
            bounds
        } else {
            spineObject.getBounds(1)
        }
    }

    protected open fun onPrepare() {
    }

    fun attachPendingSlots() {
        for (entry in attachments.entries) {
            if (entry.value.obj == null) {
                // Pending skeletons are looked up among the siblings; without a container parent,
                // no entry can be resolved.
                val parent = parent as? DisplayObjectContainer ?: return
                val hash = NameHasher.hash(entry.key)
                // Siblings are matched by the hash of the actor name used as the attachment key.
                val actor = parent.children.firstOrNull { it.nameHash == hash }
                if (actor != null && isActorLoaded(actor)) {
                    check(actor is SpineActor)
                    val obj = actor.spineObject
                    entry.value.apply {
                        spineObject.attachSkeletonToSlot(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, obj)
                        // Storing obj marks the entry as done, so later calls skip it.
                        this.obj = obj
                    }
                }
            }
        }
    }

    val firstTrackEntry: SpineTrackEntry
        get() = checkNotNull(trackEntries[0])

    val motionValue: Float get() {
        val trackEntry = spineObject.state.getCurrent(0)
        val animationName = trackEntry?.animationName
        if (trackEntry != null && animationName != null) {
            // The fraction is track time over duration; for example 0.3 s into a 1.2 s animation
            // gives 0.25.
            return computeMotionSpeed(animationName, trackEntry.trackTime / trackEntry.trackDuration)
        }
        return 0f
    }

    fun getBonePosition(name: String): Vec2 {
        val d = spineObject.getBonePosition(name).multiplyScalar(scale)
        return d
    }

    fun getBoneDirectionalPosition(name: String): Vec2 {
        var d = getBonePosition(name)
        // Only x is multiplied by DirectionUtil.sign(direction); y is left as it is.
        d.values[0] = d.values[0] * DirectionUtil.sign(direction)
        return d
    }

    fun getWorldBonePosition(name: String): Vec2 {
        val d = getBoneDirectionalPosition(name)
        return d.add(worldPositionXY)
    }

    fun startPlayback() {
        val obj = spineObject
        obj.isPlaying = true
        obj.useCulling = true
        // Post-update handlers from earlier playback are dropped before the tracks are reset.
        obj.onPostUpdate.removeAll()
        //when we start play the object we clean the tracks
        clearTracks2()
        val fs = spineObject.requestColorTransform()
        // Unlike updateColorTransform, this looks up the colour by distanceMeters with "ground".
        landscapeView.context.findColorTransform(fs, distanceMeters, "ground")
        spineObject.applyColorTransform()
        vx = 0f
        setZOrderUpdateEnabled(true)
        setVisible(true)
        onPrepare()
        // Animation flags depend on the loaded skeleton data, so they are read here, after
        // loading.
        updateAnimationFlags()
    }

    fun setFlipState(i: Int) {
        if (flipState == i) return
        flipState = i
        // Only state 1 flips; for example, going from 2 to 0 calls setFlipX(false), and a second
        // setFlipState(0) does nothing.
        setFlipX(i == 1)
    }

    fun setStepLength(value: Float) {
        stepLength = value
    }

    fun setIdleSpeed(value: Float) {
        idleSpeed = value
    }

    fun setBackSpeed(value: Float) {
        backSpeed = value
    }

    fun setAnimationName(h: String?) {
        animationName = h
    }

    fun setMotionFunction(p: ((String, Float) -> Float)?) {
        motionFunction = p
    }

    fun setColorEnabled(m1: Boolean) {
        _colorEnabled = m1
    }

    override fun updateColorTransform() {
        if (_colorEnabled) {
            // Depth is relative to the focal length; for example, worldZ 500 with focalLength 250
            // gives 2.
            val f1 = worldZ/landscapeView.projector.focalLength
            val fs = content.requestColorTransform()
            landscapeView.context.findColorTransform(fs, f1)
            content.applyColorTransform()
        }
    }

    /**
     * A motionFunction result wins unless it is NaN. Otherwise the order of the checks matters:
     * "walk/turn" gives 0 before the walk rule is reached, and "walk/stop" gives 0 when
     * moveAnimation is "walk". "walk/0" with walkSpeed 100 and speed 1.5 gives 150, and
     * "rotation/45" at fraction 0.25 gives 0.5.
     */
    protected open fun computeMotionSpeed(name: String, f1: Float): Float {
        motionFunction?.let {
            val value = it.invoke(name, f1)
            if (!value.isNaN()) return value
        }
        // Turns, stop/end/finish of the move animation and "$animationPrefix/0" stand still;
        // walk speed scales by speed while run speed does not. For the 45 degree rotations the
        // value peaks at the ends: fraction 0 or 1 gives 1, fraction 0.5 gives 0.
        return if (name.endsWith("/turn")) 0f
                else if (listOf("$moveAnimation/end", "$moveAnimation/finish", "$moveAnimation/stop", "$animationPrefix/0").contains(name)) 0f
                else if (name.startsWith("walk") || name == moveAnimationValue) walkSpeed * speed
                else if (name.startsWith("run")) runSpeed
                else if (listOf("$animationPrefix/45", "$animationPrefix/from_45").contains(name)) Math.abs(f1 - 0.5f) * 2f else 0f
    }

    /**
     * Open so that subclasses can change which name counts as walking; the stop, end and finish
     * names still use moveAnimation.
     */
    open val moveAnimationValue: String get() {
        return moveAnimation
    }

    override fun doAdded() {
        super.doAdded()
        spineObject.isPlaying = isPlay
        // The function reference connected here must match the one doRemoved disconnects.
        landscapeView.context.changeEvents.connectFunction(::onLandscapeContextChange)
        updateColorTransform()
    }

    override fun doDispose() {
        super.doDispose()
        val task = loadTask
        // Cancelling makes the finish handler skip the copy. Clearing loadTask means a later
        // startLoad creates a new task.
        task?.cancel()
        loadTask = null
    }

    override fun doPlayChange(b: Boolean) {
        // Play changes reach only Spine content; any other body ignores them.
        when(content) {
            is SpineObject -> spineObject.isPlaying = isPlay
            else -> return
        }
    }

    override fun doRemoved() {
        super.doRemoved()
        landscapeView.context.changeEvents.disconnectFunction(::onLandscapeContextChange)
    }

    fun whenLoaded(lambda: (SpineActor) -> Unit): CompositeTask? {
        // Already loaded: the lambda runs now and no task is returned.
        if(spineObject.isLoaded()) {
            lambda.invoke(this)
            return null
        }
        return loadThen(lambda)
    }

    fun loadThen(lambda: (SpineActor) -> Unit): CompositeTask {
        return startLoad { runLoaded(this, lambda) }
    }

    private fun runLoaded(actor: SpineActor, lambda: (SpineActor) -> Unit) {
        // A disposed actor gets no notifications and is not marked loaded.
        if (actor.isDisposed()) {
            return
        }
        actor.isLoaded = true
        // dataReady handlers hear of the load before plain contextEvent handlers, and both before
        // the caller's lambda.
        contextEvent.dataReady.emit(actor)
        contextEvent.emit(actor)
        lambda.invoke(actor)
    }

    fun updateAnimationFlags() {
        // Each flag is true if either of its two animations exists in the loaded skeleton.
        hasWalkTurn = spineObject.state.hasAnimation("walk/turn") || spineObject.state.hasAnimation("walk/0_to_45")
        hasWalk45 = spineObject.state.hasAnimation("walk/45") || spineObject.state.hasAnimation("walk/from_45")
    }

    open fun onAnimationEvent(i: Int, data: AnimationData, entry: SpineTrackEntry?) {
        animationListener?.invoke(i, data, entry)
    }

    data class Attachment(var slot: String, var bone: String, val mass: Float, val scale: Float, val angBias: Float, val sx: Float, val sy: Float, val x: Float, val y: Float, val mixDuration: Float, val discardSlot: Boolean, var obj: SpineObject?)

    fun removeAttachment(actorName: String, slot: String) {
        /**
         * Detaches by slot but removes the record by actor name, so the two must refer to the same
         * attachment.
         */
        spineObject.removeSkeletonFromSlot(slot)
        attachments.remove(actorName)
    }

    fun addAttachment(slot: String, bone: String, mass: Float, scale: Float, angBias: Float, sx: Float, sy: Float, x: Float, y: Float, mixDuration: Float, discardSlot: Boolean, actorName: String) {
        // A record with the same name is replaced; it is attached at once if the sibling is
        // already loaded, or otherwise by a later tick.
        attachments.put(actorName, Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, null))
        attachPendingSlots()
    }

    fun updateSize() {
        val rect = computeBounds()
        val contentScale = content.scale
        // Size includes the actor's scale, but the hit rect below uses only the content scale. For
        // example, bounds width 80, content scale 0.5 and actor scale 2 give width 80, while the
        // hit rect width is 40.
        setWidth(rect.width * contentScale * scale)
        setHeight(rect.height * contentScale * scale)
        setHitRect(Rect2(rect.x * contentScale, rect.y * contentScale, rect.width * contentScale, rect.height * contentScale))
    }

    /**
     * clear spine state
     */
    fun clearTracks2() {
        // Clearing the tracks, setting empty animations and returning to setup pose leaves nothing
        // from the last animation on the skeleton.
        spineObject.state.clearTracks()
        spineObject.state.setEmptyAnimations(0f)
        spineObject.skeleton.setToSetupPose()
        trackNames.indices.forEach { trackNames[it] = "" }
        trackEntries.indices.forEach { trackEntries[it] = null }
        if(DebugFlags.enabled) if(enabled || enabled) print("===  "+name+": clear all tracks");
    }

    fun addActorAttachment(slot: String, bone: String, mass: Float, scale: Float, angBias: Float, sx: Float, sy: Float, x: Float, y: Float, mixDuration: Float, discardSlot: Boolean, actor: PhysicsActor) {
        var obj: SpineObject? = null
        // Throws if the actor has no name, because the name is the attachment key.
        val name = actor.name as String
        if (isActorLoaded(actor)) {
            obj = checkNotNull(actor as? SpineActor).spineObject
            spineObject.attachSkeletonToSlot(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, obj)
        }
        // When the actor is not loaded yet, obj stays null and attachPendingSlots completes the
        // attachment later.
        attachments.put(name, Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, obj))
    }

    companion object

    /** Gets the actor's animation events (onAnimationEvent); a script that plays them itself sets none. */
    private var animationListener: ((Int, AnimationData, SpineTrackEntry?) -> Unit)? = null

    fun setListener(value: ((Int, AnimationData, SpineTrackEntry?) -> Unit)?) {
        animationListener = value
    }

    /** The actor's own part of a frame, which its script calls: items held for actors not yet loaded are attached. */
    fun tick() {
        // Pending attachments need both a parent to search and loaded data of its own.
        if (parent != null && spineObject.isLoaded()) attachPendingSlots()
    }

    /** The fastest a script lets the actor move, in world units per second; 1 or less: no limit. */
    var speedLimit = 0f

    /** Stops the actor's motion: its animation tracks are cleared (setup pose) and progress is 0. */
    fun resetMotion() {
        progress = 0f
        // progress is reset even before loading; tracks exist only once the data is loaded.
        if (spineObject.isLoaded()) clearTracks2()
    }

    /** Applies the landscape's light and, unless a named animation plays on track 0, the loaded skeleton's bounds to the actor again. */
    fun refresh() {
        updateColorTransform()
        // updateSize would reset track 0 for a named animation, so it is skipped while one is
        // playing there.
        if (spineObject.isLoaded() && (animationName == null || spineObject.state.getCurrent(0) == null)) updateSize()
    }

    /**
     * The load signal: it dispatches the loaded actor; [onDataReady] handlers get it first, before
     * the handlers that add it to the scene.
     */
    class ContextSignal : FunctionSignal() {
        val dataReady = FunctionSignal()

        fun onDataReady(f: (SpineActor) -> Unit) {
            dataReady.connectFunction(f)
        }
    }
}
