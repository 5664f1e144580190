/*
 * Runs a two-texture ping-pong ripple simulation for water on the GPU, driven either by rain or by
 * touches projected onto the water surface. init must run first: it obtains the shaders, creates
 * two simulation textures that swap roles each step and creates the normals texture exposed as
 * normalsData. Callers register a touch with createTouch and feed screen positions in 0..1 through
 * updateTouch. Each update step consumes up to two moved touches through nextTouchPoint, runs the
 * liquid pass and then rebuilds the normals from the freshly written state. clearData releases
 * what init created.
 */
package app.water2

import app.render.gl.FrameBuffer
import app.render.gl.QuadBatch
import app.render.gl.Shader2
import debug.DebugFlags
import util.MathUtil
import rs.lib.mp.math.Vector2
import landscape2.Vector3
import rs.lib.mp.math.Vector4
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.Rect2
import kotlin.math.min
import kotlin.math.sqrt

class InteractiveRipples {
    enum class RippleType {
        RAIN,
        TOUCH
    }

    private val quadRenderer = QuadBatch()
    private lateinit var fbo: FrameBuffer
    private lateinit var renderer: PixiRenderer
    private lateinit var interactiveShaders: Array<Shader2>
    private lateinit var interactiveData: Array<MpTexture>
    private var frameCount = 0
    private var clampToBounds = false
    private var resolution = 256
    /**
     * Keyed by ids from createTouch. x,y hold the latest water position, z,w the position last
     * consumed, and -100 in all four means not placed yet.
     */
    private val touchPoints = mutableMapOf<Int, Vector4>()
    /**
     * Position in the map's iteration order, not a pointer id; -1 after a pick that found nothing.
     */
    private var currentIndex = 0
    private var nextId = 0
    private lateinit var type: RippleType
    var dropThreshold = -100f
    var scale = 1f
    var intensity = 1f
    var damping = 0.98f
    var offset = Vector2(0f)
    val normalsData: MpTexture
        get() = interactiveData[2]

    /**
     * Example: the screen centre (0.5, 0.5) becomes relative (0, 0) before the camera rotation is
     * applied to the ray.
     */
    private fun projectToWater(water: WaterLayer, point: Vector2): Vector2 {
        // global to relative position
        val relative = Vector2(point.x * 2f - 1f, point.y * 2f - 1f)
        relative.x *= water.viewport.values[2] * .5f

        // nonlinear projection ray with respect to camera rotation
        val ray = Vector3(relative.x, -relative.y, water.params2[0])
        ray.yz = ray.yz * water.rot
        val eye = Vector3(0f, water.params[0], -3f)
        ray.normalize()

        // find point on water surface along the ray
        val k = eye.y / ray.y
        if (k > 0f) return Vector2(-100f)
        val surfacePoint = (eye.xz - ray.xz * k) * -scale

        // The point is shifted by the scroll offset, plus one unit in x.
        surfacePoint.x -= offset.x - 1f
        surfacePoint.y += offset.y

        // When clamped, points outside the unit square are rejected. Otherwise they are wrapped by
        // 1 so that touches land inside the tiling texture.
        if (clampToBounds) {
            if (surfacePoint.x < 0 || surfacePoint.x > 1 || surfacePoint.y < 0 || surfacePoint.y > 1)
                return Vector2(-100f)
        } else {
            surfacePoint.x = MathUtil.floatMod(surfacePoint.x, 1f)
            surfacePoint.y = MathUtil.floatMod(surfacePoint.y, 1f)
        }
        return surfacePoint
    }

    fun clearData() {
        quadRenderer.flush()
        val cache = renderer.displayList
        cache.releaseShader(interactiveShaders[0])
        cache.releaseShader(interactiveShaders[1])
        cache.releaseShader(interactiveShaders[2])
        interactiveData[0].release()
        interactiveData[1].release()
        interactiveData[2].release()
    }

    /**
     * Casts the ray through the screen centre and returns x 0.5 with y taken from the z distance
     * along the ray, scaled and shifted as in projectToWater.
     */
    fun computeWaterPoint(water: WaterLayer): Vector2 {
        // nonlinear projection ray with respect to camera rotation
        val ray = Vector3(0f, -1f, water.params2[0])
        ray.yz = ray.yz * water.rot
        val eye = Vector3(0f, water.params[0], -3f)
        ray.normalize()
        val distance = eye.z - ray.z * (eye.y / ray.y)
        return Vector2(.5f, distance * scale + 1f)
    }

    // Picks the next touch whose position changed since it was last consumed, starting after the
    // previously picked one, and marks it as consumed. Returns its state from before the marking.
    fun nextTouchPoint(): Vector4 {
        var result = Vector4(-100f)
        // Needs at least one touch; update checks this first. Example: 3 touches and currentIndex
        // 2 give a start of 0.
        currentIndex = (currentIndex + 1) % touchPoints.size
        val iterator = touchPoints.entries.iterator()
        var id = 0
        // The first scan takes the first moved touch at or after currentIndex.
        while (true) {
            if (!iterator.hasNext()) {
                id = -1
                break
            }
            val touch = iterator.next().value
            if (id >= currentIndex && Vector2(touch.x, touch.y) != Vector2(touch.z, touch.w)) {
                result = touch
                break
            }
            id++
        }
        // If nothing is found, a second scan wraps around to the entries before currentIndex.
        if (id == -1) {
            var counter = 0
            for ((_, touch) in touchPoints) {
                if (counter < currentIndex && Vector2(touch.x, touch.y) != Vector2(touch.z, touch.w)) {
                    id = counter
                    result = touch
                    break
                }
                counter++
            }
        }
        // The copy keeps the pre-consumption z,w, so the caller sees the move from z,w to x,y. If
        // nothing moved, only the local sentinel is changed, and currentIndex -1 makes the next
        // search start at 0.
        val copy = result.copy()
        currentIndex = id
        result.z = result.x
        result.w = result.y
        return copy
    }

    fun init(renderer: PixiRenderer, fbo: FrameBuffer, resolution: Int, clampToBounds: Boolean, type: RippleType) {
        this.renderer = renderer
        this.fbo = fbo
        this.resolution = resolution
        this.clampToBounds = clampToBounds
        this.type = type
        val macros = setOf(if (type == RippleType.TOUCH) "TOUCH" else "RAIN")
        interactiveShaders = arrayOf(
            renderer.displayList.obtain(renderer, "shaders/water/interactive_spring.glsl", macros),
            renderer.displayList.obtain(renderer, "shaders/water/interactive_liquid.glsl", macros),
            renderer.displayList.obtain(renderer, "shaders/water/interactive_normals.glsl", macros),
        )

        val repeatFlags = if (clampToBounds) 0 else 32
        val textureFlags = repeatFlags or 2
        val mipFlags = repeatFlags or 0x10
        // The two simulation textures have 2 channels and the normals texture has 4. All three
        // drop repeatFlags when clamped.
        interactiveData = arrayOf(
            MpTexture("ripple1", renderer.textureManager, resolution, resolution, 2,
            textureFlags, 1),
            MpTexture("ripple2", renderer.textureManager, resolution, resolution, 2,
                textureFlags, 1),
            MpTexture("ripple3", renderer.textureManager, resolution, resolution, 4,
                mipFlags, 0))
    }

    fun updateTouch(water: WaterLayer, p: Vector2, pointerId: Int) {
        // Unknown ids, negative ids and uninitialized water are ignored.
        if (!touchPoints.contains(pointerId)) return
        if (pointerId < 0) return
        if (!water.initialized) return
        val relative = projectToWater(water, p)
        val mat = touchPoints[pointerId] as Vector4
        // On first placement both copies take the position and w is nudged by one texel pair
        // (2/256 ≈ 0.0078 at resolution 256), so nextTouchPoint sees the touch as moved.
        if (mat == Vector4(-100f)) {
            mat.x = relative.x
            mat.y = relative.y
            mat.z = relative.x
            mat.w = relative.y
            mat.w += 2f / resolution
        } else {
            mat.x = relative.x
            mat.y = relative.y
        }
    }

    /**
     * Ids only increase, so a removed id is never reused.
     */
    fun createTouch(): Int {
        val touch = Pair(nextId, Vector4(-100f))
        touchPoints[touch.first] = touch.second
        nextId++
        return touch.first
    }

    fun removeTouch(pointerId: Int) {
        touchPoints.remove(pointerId)
    }

    /**
     * Advances the ripple simulation by one step and then rebuilds the normals texture.
     * After the first frame a step only runs when [force] is set.
     */
    fun update(dt: Float, opacity: Float, force: Boolean) {
        // The first call always runs, so that is_init can seed the textures.
        if (!force && frameCount > 0) return

        // Frame 0 reads texture 0 and writes texture 1. Frame 1 reads 1 and writes 0, so a texture
        // is never read and written in the same pass.
        val writeId = (frameCount + 1) % 2
        val readId = frameCount % 2
        // Example: dt 0.01 and intensity 1 give 0.8, with sqrt ≈ 0.894. dt 0.016 gives 1.28, which
        // is clamped to 1.
        val deltaTime = min(80f*dt * intensity, 1f)

        fbo.resize2(resolution, resolution)

        interactiveShaders[1].bind()
        interactiveShaders[1].setVector4Array("params0", floatArrayOf(
            resolution.toFloat(), resolution.toFloat(), opacity, dropThreshold), 1)
        if (type == RippleType.TOUCH) {
            if (touchPoints.isNotEmpty()) {
                // The two picks are scaled from 0..1 to texels. With one moved touch the second
                // pick finds it already consumed and yields the sentinel.
                val touch0 = nextTouchPoint() * Vector4(resolution.toFloat())
                val touch1 = nextTouchPoint() * Vector4(resolution.toFloat())
                interactiveShaders[1].setVector4Array("touch0", touch0.values, 1)
                interactiveShaders[1].setVector4Array("touch1", touch1.values, 1)
            } else {
                val noFingers = Vector4(-100f)
                interactiveShaders[1].setVector4Array("touch0", noFingers.values, 1)
                interactiveShaders[1].setVector4Array("touch1", noFingers.values, 1)
            }
        }
        interactiveShaders[1].setVector4Array("dt", floatArrayOf(
            deltaTime, sqrt(deltaTime), damping, 0f), 1)
        interactiveShaders[1].setInt("is_init", if (frameCount == 0) 1 else 0)

        fbo.bind()
        fbo.attachTexture(0, interactiveData[writeId], true)
        if (DebugFlags.enabled) {
            fbo.checkStatus("InteractiveRipple.update() liquid")
        }
        interactiveData[readId].bindToUnit(0)

        quadRenderer.addQuad(
            Rect2(-1f, -1f, 2f, 2f),
            Rect2(0f, 0f, 1f, 1f)
        )
        quadRenderer.flush()

        fbo.unbind()

        interactiveShaders[2].bind()
        interactiveShaders[2].setVector2Array(
            "resolution",
            floatArrayOf(resolution.toFloat(), resolution.toFloat()),
            1
        )
        fbo.bind()
        fbo.attachTexture(0, interactiveData[2], true)
        if (DebugFlags.enabled) {
            fbo.checkStatus("InteractiveRipple.update() normals")
        }

        // The normals pass reads the state written just above on unit 1.
        interactiveData[writeId].bindToUnit(1)

        quadRenderer.addQuad(
            Rect2(-1f, -1f, 2f, 2f),
            Rect2(0f, 0f, 1f, 1f)
        )
        quadRenderer.flush()

        fbo.unbind()
        interactiveData[2].markMipmapsDirty()

        // Advancing the counter swaps the read and write textures and turns is_init off.
        frameCount++
    }

    companion object
}
