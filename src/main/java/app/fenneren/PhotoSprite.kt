/*
 * Draws a texture as one OpenGL ES 2.0 quad, with optional depth-based haze and a mask-driven
 * parallax effect that are chosen as shader variants. Vertices and sky-derived values are rebuilt
 * lazily: changes that affect them set dirty, and doRender rebuilds them before drawing.
 * rebuildShader picks the variant from whether parallax is active and whether a depth texture
 * exists, so a parallax change after doInit must rebuild the shader. While the sprite is on the
 * stage, a listener on the landscape context marks it dirty.
 */
package app.fenneren

import android.opengl.GLES20
import color.ColorTransforms
import app.render.gl.GlUtils
import app.render.gl.Mesh
import kotlin.math.max
import landscape4.ColorTemperatureTable
import landscape4.LandscapeContext
import graphics.math.Vec2
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.GlRenderable
import rs.lib.mp.pixi.MpTexture
import yo.lib.mp.model.landscape.DepthInfo

class PhotoSprite constructor(
    private val landscapeContext: LandscapeContext,
    private val depthInfo: DepthInfo?,
    private val texture: MpTexture,
    private val depthTexture: MpTexture?,
    private val maskTexture: MpTexture?
) : GlRenderable() {

    private var focus = 0f
    private var visibilityK = 0f
    private var parallax = false
    /**
     * updateVertices refreshes the air colour and visibilityK from the landscape's sky, and they
     * are sent only when a depth texture exists.
     */
    private val airColor = FloatArray(3)
    private val offset = Vec2()
    private val parallaxOffset = Vec2()
    /**
     * Holds four vertices of eight floats each: pixel position x and y, texture coordinates, then
     * RGBA colour.
     */
    private val vertices = FloatArray(32)
    private val indices = ShortArray(6)
    private val mesh = Mesh()
    private var dirty = true

    init {
        mesh.attributes.add(Pair(2, GlUtils.floatType))
        mesh.attributes.add(Pair(2, GlUtils.floatType))
        mesh.attributes.add(Pair(4, GlUtils.floatType))
    }

    private val stageListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            markDirty()
        }
    }

    /**
     * Releases the previous shader before requesting one with defines for the active features, and
     * marks the sprite dirty.
     */
    private fun rebuildShader() {
        markDirty()
        shader?.let { renderer.shaderManager.releaseShader(it, false) }
        val config = HashSet<String>()
        config.add("PRECISION_ADJUSTMENT_K 1000.0")
        if (parallax) {
            config.add("PARALLAX")
        }
        if (depthTexture != null) {
            config.add("WITH_DEPTH")
        }
        shader = renderer.shaderManager.getShader(renderer, "shaders/photo_sprite.glsl", config)
    }

    private fun markDirty() {
        dirty = true
    }

    /**
     * Vertices 0 and 3 take the left edge, and vertices 0 and 1 take the first vertical edge.
     * parallaxOffset grows the quad outwards, and each texture coordinate equals the position
     * divided by the texture size. With width 1000 and an x offset of 10, the left edge sits at
     * -10 with coordinate -0.01 and the right edge at 1020 with coordinate 1.02.
     */
    private fun updateVertices() {
        dirty = false
        val alpha = worldAlpha
        var vertex = 0
        for (v in 0..3) {
            val u: Float
            val x: Float
            if (v == 0 || v == 3) {
                u = -parallaxOffset.values[0]
                x = -parallaxOffset.values[0] / texture.width
            } else {
                u = texture.width + 2 * parallaxOffset.values[0]
                x = 1 + 2 * parallaxOffset.values[0] / texture.width
            }
            val w: Float
            val y: Float
            if (v == 0 || v == 1) {
                w = -parallaxOffset.values[1]
                y = -parallaxOffset.values[1] / texture.height
            } else {
                w = texture.height + 2 * parallaxOffset.values[1]
                y = 1 + 2 * parallaxOffset.values[1] / texture.height
            }
            vertices[vertex] = u
            vertices[vertex + 1] = w
            vertices[vertex + 2] = x
            vertices[vertex + 3] = y

            // Without a composite colour transform, the colour slots keep whatever they held
            // before, which is zeros at first.
            val ct = compositeColorTransform
            if (ct != null) {
                vertices[vertex + 4] = ct[0]
                vertices[vertex + 5] = ct[1]
                vertices[vertex + 6] = ct[2]
                vertices[vertex + 7] = ct[3] * alpha
            }
            vertex += 8
        }
        indices[0] = 0
        indices[1] = 1
        indices[2] = 2
        indices[3] = 0
        indices[4] = 2
        indices[5] = 3
        visibilityK = max(ColorTemperatureTable.MIN_VISIBILITY, landscapeContext.sky.visibility)
        ColorTransforms.applyAirColor(airColor, landscapeContext.sky.colorTransform)
    }

    override fun doInit() {
        rebuildShader()
    }

    /**
     * Returns without drawing when the sprite is hidden or the colour texture has not been
     * created. Texture units 0, 1 and 2 hold the colour, depth and mask textures.
     */
    override fun doRender(transform:FloatArray) {
        if (!isVisible()) {
            return
        }
        if (!texture.isCreated) {
            rs.core.severe("PhotoSprite, texture bind error")
            return
        }
        texture.bindToUnit(0)
        depthTexture?.bindToUnit(1)
        if (parallax) {
            checkNotNull(maskTexture).bindToUnit(2)
        }
        if (dirty) {
            updateVertices()
        }

        val shader = checkNotNull(this.shader)
        shader.bind()

        if (depthTexture != null) {
            val depthInfo = checkNotNull(this.depthInfo)
            val horizonMeters = depthInfo.horizonMeters
            // Distances are sent in thousands of meters, so 5000 meters arrive as 5.0.
            shader.setFloat("nearMeters", depthInfo.nearMeters / 1000f)
            shader.setFloat("farMeters", depthInfo.farMeters / 1000f)
            shader.setFloat("horizonStartDepth", depthInfo.horizonStartDepth)
            shader.setFloat("horizonMeters", horizonMeters / 1000f)
            shader.setFloat("visibilityK", visibilityK)
            shader.setVector3Array("airColor", floatArrayOf(airColor[0], airColor[1], airColor[2]), 1)
        }

        // offset is sent as a uniform on every frame, which is why setOffset does not mark the
        // sprite dirty. It is divided by the texture size, so 50 pixels on a 1000-wide texture
        // becomes 0.05.
        if (parallax) {
            shader.setVector2Array("offset", floatArrayOf(offset.values[0] / texture.width, offset.values[1] / texture.height), 1)
            shader.setFloat("focus", focus)
        }

        shader.setMatrix4("uMVMatrix", transform, 1)

        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        mesh.draw(vertices, indices, 4, indices.size)
        GlUtils.checkError("after PhotoSprite.doRender()")
    }

    /**
     * The listener added here is removed in doStageRemoved, so stage events mark the sprite dirty
     * only while it is on the stage.
     */
    override fun doStageAdded() {
        markDirty()
        landscapeContext.events.addListener(stageListener)
        super.doStageAdded()
    }

    override fun doStageRemoved() {
        landscapeContext.events.removeListener(stageListener)
        super.doStageRemoved()
    }

    /**
     * Beyond the base test, a point counts as a hit only strictly inside the texture's bounds;
     * points on an edge miss.
     */
    public override fun hitTest(x: Float, y: Float): Boolean {
        if (super.hitTest(x, y)) {
            return true
        }
        val w = texture.width.toFloat()
        val h = texture.height.toFloat()
        return x > 0 && x < w && y > 0 && y < h
    }

    public override fun invalidateWorldAlpha() {
        super.invalidateWorldAlpha()
        dirty = true
    }

    override fun updateColorTransform() {
        markDirty()
        val parent = parent ?: return
        setCompositeColorTransform(parent.compositeColorTransform)
    }

    fun setFocus(focus: Float) {
        if (focus.isNaN()) {
            throw IllegalArgumentException("focus must not be NaN")

        }
        if (this.focus == focus) {
            return
        }
        this.focus = focus
        markDirty()
    }

    fun setOffset(x: Float, y: Float) {
        if (offset.values[0] == x && offset.values[1] == y) {
            return
        }
        offset.values[0] = x
        offset.values[1] = y
    }

    /**
     * Parallax is on only with a mask texture and a non-zero offset. When that state switches, the
     * shader is rebuilt at once if it already exists; otherwise doInit builds the right variant
     * later.
     */
    fun setParallaxOffset(x: Float, y: Float) {
        if (parallaxOffset.values[0] == x && parallaxOffset.values[1] == y) {
            return
        }
        parallaxOffset.values[0] = x
        parallaxOffset.values[1] = y
        val parallax = maskTexture != null && (x != 0f || y != 0f)
        if (this.parallax != parallax) {
            this.parallax = parallax
            if (shader != null) {
                rebuildShader()
            }
        }
        markDirty()
    }

    companion object {
    }

    /** The tilt shift, the same as [setOffset]. */
    fun setShift(x: Float, y: Float) = setOffset(x, y)

    /** The parallax circle's offset, the same as [setParallaxOffset]. */
    fun setParallax(x: Float, y: Float) = setParallaxOffset(x, y)
}
