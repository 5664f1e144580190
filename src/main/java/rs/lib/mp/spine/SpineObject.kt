/*
 * Wraps a natively loaded skeleton as a renderable object. Construction asks the native spine API
 * to load the skeleton unless the path is empty, and that load fills three native pointers that
 * become the skeleton, state and stateData wrappers. Almost every call then forwards handle and
 * rendererHash to the native API. Queries get their results through small float arrays that the
 * native side fills. While isPlaying is true, each frame update runs update, and doRender draws
 * only once a usable texture and handle exist; doDispose resets the wrappers and frees the native
 * skeleton.
 */
package rs.lib.mp.spine

import app.natives.WindService
import graphics.math.Mat2
import graphics.math.Vec2
import app.time2.NameHashes.NameHasher
import kotlin.math.max
import kotlin.math.min
import rs.core.event.FunctionSignal
import rs.core.print
import rs.lib.mp.pixi.GlRenderable
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.AtlasUvMapper
class SpineObject(
    renderer: PixiRenderer,
    private val spineManager: Long,
    var path: String,
    private var skeletonPaths: List<String>,
    bytes: ByteArray?,
    byteArrays: List<ByteArray>?,
): GlRenderable() {
    companion object {
        /**
         * Concatenates the manager's decimal string, the path and the paths joined with ", "
         * before hashing. For example, manager 5, path "a" and paths ["b","c"] give "5ab, c".
         */
        fun getHash(spineManager: Long, path: String, skeletonPaths: List<String>): UInt {
            return NameHasher.hash(spineManager.toString() + path + skeletonPaths.joinToString())
        }
    }
    private val nativeBridge = WindService.nativeBridge
    var isPlaying = false

    var texture: MpTexture? = null

    /* update (etc.) signals */
    val onPreUpdate = FunctionSignal()
    val onPostUpdate = FunctionSignal()

    constructor(
        renderer: PixiRenderer,
        spineManager: Long
    ) : this(renderer, spineManager, "", emptyList(), null, null)

    /**
     * Computed once from the constructor values; afterwards only copyFrom changes it.
     */
    var hash: UInt = getHash(spineManager, path, skeletonPaths)
        private set
    /**
     * Evaluated on first use, which happens at the latest when init builds the three wrappers.
     */
    private val rendererHash: Int by lazy { renderer.hashCode() }
    var handle: Int

    /* skeleton etc */
    @get:JvmName("skeletonValue")
    var skeleton: SpineSkeleton
    @get:JvmName("stateValue")
    var state: SpineAnimationState
    @get:JvmName("stateDataValue")
    var stateData: SpineAnimationData

    init {
        isFrameUpdateEnabled = true
        // Output array that the native loader fills with the skeleton, state and stateData
        // pointers, in that order. With an empty path it stays all zero, so all three wrappers
        // hold null pointers and isLoaded returns false.
        val ls = longArrayOf(0, 0, 0) //skel, state, stateData
        setRenderer(renderer)
        // -1 marks "no native skeleton"; doRender skips drawing for it and doDispose sets it back
        // to this value.
        handle = if (path == "") -1 else
            WindService.nativeBridge.spineApi.loadSkeleton(
                rendererHash,
                spineManager,
                path,
                skeletonPaths.toTypedArray(),
                bytes,
                byteArrays?.toTypedArray(),
                ls
            )
        skeleton = SpineSkeleton(ls[0], rendererHash)
        state = SpineAnimationState(ls[1], rendererHash)
        stateData = SpineAnimationData(ls[2], rendererHash)
    }

    /**
     * Attaches a Spine skeleton ([obj]) to a specific slot ([slot]) of the skeleton pointed to by [handle].
     *
     * @param slot The name of the slot to attach the skeleton to.
     * @param obj The Spine skeleton object to attach.
     */
    fun attachSkeletonToSlot(
        slot: String,
        bone: String,
        xOfs: Float,
        yOfs: Float,
        zOfs: Float,
        scaleX: Float,
        scaleY: Float,
        skewX: Float,
        skewY: Float,
        angle: Float,
        inPose: Boolean,
        obj: SpineObject
    ) {
        // obj must already have a texture: the cast throws when obj.texture is null. Its texture
        // id is sent along with obj's handle.
        val texture = obj.texture as MpTexture
        WindService.nativeBridge.spineApi.attachSkeletonToSlot(
            handle, rendererHash, slot, bone,
            xOfs, yOfs, zOfs, scaleX, scaleY, skewX, skewY,
            obj.handle, texture.textureId, angle, inPose
        )
    }

    fun copy(): SpineObject {
        // Passes no byte data, so a non-empty path is loaded again from the path and skeleton
        // paths alone.
        val spineObject1 = SpineObject(renderer, spineManager, path, skeletonPaths,
            null, null)
        // Only an empty-path copy (handle -1) takes over this object's state, and it then shares
        // this object's handle, texture and wrappers.
        if (spineObject1.handle == -1) spineObject1.copyFrom(this)
        return spineObject1
    }

    /**
     * Copies references only, so both objects point at the same native skeleton, the same wrappers
     * and the same texture object.
     */
    fun copyFrom(other: SpineObject) {
        hash = other.hash
        path = other.path
        skeletonPaths = other.skeletonPaths
        isPlaying = other.isPlaying
        handle = other.handle
        texture = other.texture
        skeleton = other.skeleton
        state = other.state
        stateData = other.stateData
    }

    /**
     * Dispose of the current Spine skeleton.
     */
    override fun doDispose() {
        // The wrappers are reset to null pointers before the native skeleton is freed, so isLoaded
        // turns false at once; renderer.isReady is passed so the native side can tell whether the
        // renderer is ready.
        texture?.dispose()
        SpineLoadTask.remove(this)
        skeleton = SpineSkeleton(0, rendererHash)
        state = SpineAnimationState(0, rendererHash)
        stateData = SpineAnimationData(0, rendererHash)
        WindService.nativeBridge.spineApi.freeSkeleton(handle, rendererHash, renderer.isReady)
        handle = -1
        super.doDispose()
    }

    /**
     * Frame update for Spine skeletons.
     *
     * Runs @see update while playing.
     */
    override fun doFrameUpdate() {
        super.doFrameUpdate()
        if (isPlaying) {
            // Scales frameTime by 1e-3 to get the seconds that update expects, capped at 0.1. For
            // example, a 16 ms frame gives 0.016 and a 250 ms stall gives 0.1.
            update(min(renderer.frameStats.frameTime * 1e-3.toFloat(), 0.1f))
        }
    }

    override fun doInit() {
        // doRender's requireShader depends on this shader being acquired first.
        shader = renderer.displayList.acquireShader(renderer, "shaders/spine.glsl")
    }

    /**
     * Renders the Spine skeleton.
     *
     * @param transform the transformation matrix to be applied to the skeleton
     */
    override fun doRender(transform: FloatArray) {
        // Draws only when a texture exists, its id is not -1 and the handle is not -1. The
        // transform goes to matrix location 0 of the bound shader before the native draw.
        if (texture != null && texture?.textureId != -1 &&
            handle != -1) {
            val tex = texture as MpTexture
            val program = requireShader()
            program.bind()
            program.setMatrix4At(0, transform, 1)
            WindService.nativeBridge.spineApi.renderSkeleton(handle, rendererHash, tex.textureId)
        }
    }

    /**
     * Color
     */
    override fun setColor(v: Int) { super.setColor(v) }

    /**
     * Alpha between 0.0 and 1.0
     */
    override fun setAlpha(v: Float) { super.setAlpha(min(max(v, 0f), 1f)); updateColorTransform() }

    /**
     * Passes the color transform, with alpha applied, to the native skeleton.
     */
    override fun updateColorTransform() {
        // Without a color transform, no native call is made. Alpha is folded into the fourth
        // multiplier only (ct[3]=1, alpha 0.5 gives 0.5); ct[4..7] are passed unchanged.
        val ct = _colorTransform ?: return
        nativeBridge.spineApi.setColor(
            handle, rendererHash,
            floatArrayOf(ct[0], ct[1], ct[2], ct[3] * alpha),
            floatArrayOf(ct[4], ct[5], ct[6], ct[7])
        )
    }

    fun getBonePosition(name: String): Vec2 {
        val floats = floatArrayOf(0f, 0f)
        // The native call writes x and y into floats; if it writes nothing, the result stays (0,
        // 0).
        nativeBridge.spineApi.getBonePosition(
            handle, rendererHash, name, floats
        )
        return Vec2(floats)
    }

    fun getBonePosition(name: String, time: Float): Vec2 {
        val floats = floatArrayOf(0f, 0f)
        // Same as the other overload, but reads the bone position at the given animation time.
        nativeBridge.spineApi.getBonePositionForTime(handle, rendererHash, name, time, floats)
        return Vec2(floats)
    }

    fun getBounds(index: Int): Rect2 {
        val floatArray = floatArrayOf(0f, 0f, 0f, 0f)
        // The four values the native side writes are passed to Rect2 in the order they arrive.
        nativeBridge.spineApi.getBounds(handle, rendererHash, index, floatArray)
        return Rect2(floatArray[0], floatArray[1], floatArray[2], floatArray[3])
    }

    fun getSubTextureForSlot(slot: String): AtlasUvMapper? {
        val floatArray = floatArrayOf(0f, 0f, 0f, 0f)
        // Returns null when the native side reports 0 (no region) or when there is no texture.
        // Otherwise it maps that region of this object's texture.
        if (nativeBridge.spineApi.getSlotAtlasRegion(handle, rendererHash, slot, floatArray) != 0) {
            if (texture != null) {
                return AtlasUvMapper(
                    checkNotNull(texture),
                    Rect2(floatArray[0], floatArray[1], floatArray[2], floatArray[3])
                )
            }
        }
        return null
    }

    /**
     * True only when all three native pointers are non-zero.
     */
    fun isLoaded() = !(skeleton.isNull || state.isNull || stateData.isNull)

    fun logInfo() {
        print("=== SpineObject info ===")
        print("   path: $path")
        print("   skel: ${skeletonPaths.joinToString(", ")}")
        print("   handle: $handle")
        print("   hash: $hash")
        print("    skeleton ptr: 0x${skeleton.cptr.toString(16)}")
        print("       state ptr: 0x${state.cptr.toString(16)}")
        print("   stateData ptr: 0x${stateData.cptr.toString(16)}")
        print("========================")
    }

    fun removeSkeletonFromSlot(slot: String) {
        // Detaching reuses the attach call with child handle -1, texture id 0 and zeroed offsets,
        // scales and angle.
        WindService.nativeBridge.spineApi.attachSkeletonToSlot(
            handle, rendererHash, slot, "", 0f, 0f, 0f,
            0f,0f,0f,0f,-1,0,0f, true
        )
    }

    /**
     * Sets an animation.
     *
     * @param name The animation name.
     * @param loop Whether the animation should loop.
     */
    fun setAnimation(track: Int, name: String, loop: Boolean, queue: Boolean = false): SpineTrackEntry {
        // With queue set, the animation is added after the track's current entries with a 0 delay;
        // without it, setAnimation is used instead. Either way the returned entry wraps the native
        // track entry.
        return if (queue) {
            state.addAnimation(track, name, loop, 0f)
        } else {
            state.setAnimation(track, name, loop)
        }
    }

    fun setAttachment(slot: String, attachment: String) {
        skeleton.setAttachment(slot, attachment)
    }

    fun setAttachmentColor(
        slot: String,
        col: Mat2
    ) {
        nativeBridge.spineApi.setColorForAttachment(
            handle, rendererHash,
            slot, col.values
        )
    }

    /**
     * Sets the position of the named bone.
     */
    fun setBonePosition(name: String, pos: Vec2) {
        nativeBridge.spineApi.setBonePosition(handle, rendererHash, name, pos.values[0], pos.values[1])
    }

    /**
     * Sets the scale of the named bone.
     */
    fun setBoneScale(name: String, scale: Vec2) {
        nativeBridge.spineApi.setBoneScale(handle, rendererHash, name,
            scale.values[0], scale.values[1])
    }

    fun setDefaultMix(mixDuration: Float) {
        // The value is cached because it is never read back from native data; the defaultMix
        // getter returns this cache.
        _defaultMix = mixDuration
        stateData.setDefaultMix(mixDuration)
    }

    private var _defaultMix = 0f

    var defaultMix: Float
        @JvmName("defaultMixValue") get() = _defaultMix
        @JvmName("setDefaultMixValue") set(value) = setDefaultMix(value)

    /**
     * Set an empty animation.
     *
     * @param track The track to set the empty animation on.
     * @param queue Whether to queue the animation.
     * @param mixDuration The duration of the mix between animations.
     */
    fun setEmptyAnimation(
        track: Int,
        queue: Boolean,
        mixDuration: Float
    ) {
        // Same queue rule as setAnimation, but with an empty animation blended over mixDuration.
        if (queue) {
            state.addEmptyAnimation(track, mixDuration, 0f)
        } else {
            state.setEmptyAnimation(track, mixDuration)
        }
    }

    /**
     * Sets the mix duration between two given animations.
     *
     * @param from Name of the starting animation.
     * @param to Name of the ending animation.
     * @param duration The duration of the mix.
     */
    fun setMix(from: String, to: String, duration: Float) {
        stateData.setMix(from, to, duration)
    }

    fun setSkeleton(skeletonPath: String) {
        // The skin is read before the swap and reapplied afterwards, because setSkeleton replaces
        // all three wrappers with new native pointers.
        val skin = skeleton.skin
        val ls = longArrayOf(0, 0, 0) //skel, state, stateData
        // The native key joins the path and the skeleton path with a colon; path "a" and
        // skeletonPath "b" give "a:b".
        WindService.nativeBridge.spineApi.setSkeleton(handle, rendererHash, "$path:$skeletonPath", ls)
        skeleton = SpineSkeleton(ls[0], rendererHash)
        state = SpineAnimationState(ls[1], rendererHash)
        stateData = SpineAnimationData(ls[2], rendererHash)
        skeleton.skin = skin
    }

    /**
     * ct needs at least eight entries, split into the first four and the last four. Unlike
     * updateColorTransform, no object alpha is applied here.
     */
    fun setSlotColorTransform(slot: String, ct: FloatArray, useDarkColor: Boolean = false) {
        nativeBridge.spineApi.setColorForSlot(
            handle, rendererHash, slot, floatArrayOf(
                ct[0], ct[1], ct[2], ct[3]
            ), floatArrayOf(
                ct[4], ct[5], ct[6], ct[7]
            ), useDarkColor
        )
    }

    /**
     * Updates the Spine skeleton and state.
     *
     * @param delta The time delta in seconds to update the state.
     */
    fun update(delta: Float) {
        // onPreUpdate listeners run before the native state advances by delta, and onPostUpdate
        // listeners see the advanced pose.
        onPreUpdate.emit(this)
        WindService.nativeBridge.spineApi.update(handle, rendererHash, delta)
        onPostUpdate.emit(this)
    }
}
