/*
 * Collects textured sprites and colored boxes from a display tree into one interleaved vertex
 * buffer and draws them in as few GL calls as it can. render() walks the stage's visible children
 * through drawObject, which sends each node to drawSprite, drawImage, drawShape, drawCustom or
 * drawContainer and sets up stencil masks around it. drawSprite and drawImage each append one quad
 * to the shared positions and shortData arrays, while drawShape and drawCustom flush the pending
 * quads and then draw on their own. Fields record the texture, blend flag, mode, premultiplied
 * flag and clip of the pending batch. A change in any of them, or a full batch, forces flush(),
 * which uploads the arrays and resets that state.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import android.opengl.GLU
import graphics.math.HalfFloat
import graphics.math.Mat2
import graphics.math.Vec2
import app.render.gl.GlUtils
import app.render.gl.Mesh
import app.render.gl.Shader2
import app.analytics.Logger
import app.natives.NativeBridge
import rs.core.severe
import kotlin.math.roundToInt

/**
 * Owns one GL mesh and three shader variants that are built lazily, and keeps per-frame counters
 * so callers read finished figures while the current frame is still being counted.
 */
class SpriteBatch(
    private val renderer: PixiRenderer,
    private val nativeGl: NativeBridge,
) {
    private var shader: Shader2? = null
    private var discardShader: Shader2? = null
    private var pmaShader: Shader2? = null
    /**
     * Draw calls of the last finished frame, copied in render() before drawCalls is reset;
     * batchCount returns the same number.
     */
    var prevDrawCalls = 0
        private set
    val batchCount: Int
        get() = prevDrawCalls
    private var drawCalls = 0
    /**
     * Quads appended during the last render() pass, while quadCount counts the pass in progress.
     */
    var prevQuadCount = 0
        private set
    private var quadCount = 0
    var needsRedraw = false
        private set

    /**
     * Quad corner positions as float x,y pairs. flush() copies them into the first four shorts of
     * each vertex in shortData. 2048 quads × 4 vertices × 2 gives 16384 floats.
     */
    private val positions = FloatArray(MAX_QUADS * VERTICES_PER_QUAD * POSITION_STRIDE)
    /**
     * Interleaved vertex data uploaded to the mesh: 2048 × 4 × 10 = 81920 shorts.
     */
    private val shortData = ShortArray(MAX_QUADS * VERTICES_PER_QUAD * VERTEX_SHORTS)
    private val buffer = Mesh()

    /**
     * The attribute list matches VERTEX_SHORTS: two floats of position (4 shorts), two half floats
     * of uv (2 shorts) and two four-byte colors (2 shorts each). The index buffer is static and is
     * built once for the largest batch.
     */
    init {
        buffer.attributes.add(Pair(2, GlUtils.floatType))
        buffer.attributes.add(Pair(2, GlUtils.halfFloatType))
        buffer.attributes.add(Pair(4, GlUtils.unsignedByteType))
        buffer.attributes.add(Pair(4, GlUtils.unsignedByteType))
        buffer.setIndices(createIndices())
    }

    var batchSize = 0
        private set
    /**
     * Blend flag of the pending batch. -1 means no quad has set it yet, so the first quad joins
     * with any flag. Unlike texture and clip, flush() leaves this and lastFlag in place.
     */
    private var blendMode = -1
    /**
     * Texture bound in flush(). It is null when the batch holds only ColorBox quads or is empty,
     * and then any texture may join.
     */
    private var lastTexture: MpTexture? = null
    private var lastFlag = -1
    private var premultiplied = false
    private var batchClip: Rect2? = null

    private var cullingEnabled = true
    private var currentMask: DisplayObject? = null

    /**
     * The shader variants differ only in the preprocessor defines passed to the batch shader
     * source; the set keeps insertion order.
     */
    private fun createShader(pma: Boolean, withDiscard: Boolean): Shader2 {
        val defines = linkedSetOf<String>().apply {
            if (withDiscard) {
                add("WITH_DISCARD")
            }
            if (pma) {
                add("PMA")
            }
        }
        return renderer.displayList.loadShader(renderer, "shaders/render_batch.glsl", defines)
    }

    /**
     * Builds two triangles per quad over its four vertices: quad j uses 4j,4j+1,4j+2 and
     * 4j,4j+2,4j+3, so quad 1 gives 4,5,6,4,6,7. The largest index, 2047 × 4 + 3 = 8191, fits in a
     * Short.
     */
    private fun createIndices(): ShortArray {
        val data = ShortArray(MAX_QUADS * INDICES_PER_QUAD)
        for (j in 0 until MAX_QUADS) {
            val index = j * INDICES_PER_QUAD
            val offset = (j * VERTICES_PER_QUAD).toShort()
            data[index] = offset
            data[index + 1] = (offset + 1).toShort()
            data[index + 2] = (offset + 2).toShort()
            data[index + 3] = offset
            data[index + 4] = (offset + 2).toShort()
            data[index + 5] = (offset + 3).toShort()
        }
        return data
    }

    /**
     * Draws a node's own content first, then its custom render or its children, so children land
     * above the parent. With a mask, pending quads are flushed and the stencil is cleared. The
     * mask is then drawn with only the alpha channel writable and with the discard shader, which
     * flush() picks because currentMask is set. Last, the stencil function is changed before the
     * masked content is drawn.
     */
    fun drawObject(dob: DisplayObject) {
        val mask = dob.mask
        if (mask != null) {
            flush()
            GLES20.glClear(1024)
            GLES20.glColorMask(false, false, false, true)
            GLES20.glStencilOp(7680, 7680, 7682)
            GLES20.glStencilFunc(519, 0, 0)
            GLES20.glEnable(2960)
            getDiscardShader().bind()
            currentMask = mask
            drawObject(mask)
            flush()
            currentMask = null
            GLES20.glColorMask(true, true, true, true)
            GLES20.glStencilFunc(513, 0, -1)
            // Checks GL after the mask setup so that a failure is reported through severe.
            val error = GLES20.glGetError()
            if (error != 0) {
                val errorString = GLU.gluErrorString(error)
                severe("Error: $errorString")
            }
        }

        // These three branches exclude each other, but the Renderable and container check below
        // runs as well, so a node can add both content and children.
        if (dob is ColorBox) {
            drawImage(dob)
        } else if (dob is TextureDisplayObject) {
            drawSprite(dob)
        } else if (dob is GlRenderable) {
            drawShape(dob)
        }

        if (dob is Renderable) {
            drawCustom(dob)
        } else if (dob is DisplayObjectContainer) {
            drawContainer(dob)
        }

        // Flushes the quads drawn under the mask while the stencil test is still on, then turns it
        // off so that later nodes are drawn unmasked.
        if (mask != null) {
            flush()
            GLES20.glDisable(2960)
        }
        if (mask != null) {
            currentMask = null
            flush()
        }
    }

    /**
     * Appends one textured quad, flushing first when the sprite can't share the pending batch.
     */
    private fun drawSprite(sprite: TextureDisplayObject) {
        // Culling maps the sprite's local bounds to global space. A sprite wholly left of, right
        // of, above or below the renderer area adds nothing.
        if (cullingEnabled) {
            val rect = Rect2(0f, 0f, sprite.width, sprite.height)
            sprite.rectLocalToGlobal(rect, rect)
            if (rect.x > renderer.width ||
                rect.y > renderer.height ||
                rect.x + rect.width < 0f ||
                rect.y + rect.height < 0f
            ) {
                return
            }
        }

        val region = checkNotNull(sprite.texture)
        val uv = region.frame
        val mode = sprite.mode
        // A set renderer.drawBuffer replaces each sprite's own clip rect; if both are null,
        // checkNotNull throws.
        val clip = checkNotNull(renderer.drawBuffer ?: sprite.worldClipRect)
        val texture = region.texture
        val flags = sprite.flags
        // The sprite's isReady() result is used as the premultiplied flag, and a change in it
        // between quads forces a flush.
        val pma = sprite.isReady()
        val localClip = batchClip

        // A batch continues only if the texture (or none yet), the blend flag (or -1), the mode,
        // the premultiplied flag and the clip (within almostEquals) all match. A batch already
        // holding MAX_QUADS always flushes first.
        if (batchSize < MAX_QUADS) {
            val sameTexture = lastTexture == null || lastTexture === texture
            val sameBlend = blendMode == -1 || blendMode == flags
            if (!sameTexture || !sameBlend || lastFlag != mode || premultiplied != pma || !(localClip == null || localClip.almostEquals(clip))) {
                flush()
            }
        } else {
            flush()
        }

        // Custom corners give a freeform quad as four x,y pairs. Otherwise the quad is the frame's
        // rectangle going around from the origin, e.g. a 32×16 frame gives
        // (0,0),(32,0),(32,16),(0,16).
        val corners = sprite.corners
        val base = if (corners != null) {
            Array(4) { index ->
                Vec2(corners[index * 2], corners[index * 2 + 1])
            }
        } else {
            arrayOf(
                Vec2(0f, 0f),
                Vec2(uv.width, 0f),
                Vec2(uv.width, uv.height),
                Vec2(0f, uv.height),
            )
        }

        // The frame becomes normalized u0,v0,u1,v1: a frame at x=64 with width 64 in a 256-wide
        // texture gives u0=0.25 and u1=0.5.
        val invWidth = 1f / texture.width
        val invHeight = 1f / texture.height
        val uvMatrix = Mat2(
            uv.x * invWidth,
            uv.y * invHeight,
            (uv.x + uv.width) * invWidth,
            (uv.y + uv.height) * invHeight,
        )
        // For a texture whose isDataSet is false, v is flipped, so v0=0 and v1=0.25 become 1 and
        // 0.75.
        if (!texture.isDataSet) {
            uvMatrix.values[1] = 1f - uvMatrix.values[1]
            uvMatrix.values[3] = 1f - uvMatrix.values[3]
        }

        // Stored as half floats so the uv fits in two shorts per vertex.
        val uv16 = shortArrayOf(
            HalfFloat.fromFloat(uvMatrix.values[0]),
            HalfFloat.fromFloat(uvMatrix.values[1]),
            HalfFloat.fromFloat(uvMatrix.values[2]),
            HalfFloat.fromFloat(uvMatrix.values[3]),
        )

        // worldTransform is read as a row-major affine matrix [a c tx; b d ty], and a set
        // renderer.transformMatrix is multiplied on its left. The linear part is divided by
        // texture.fitScale: with fitScale 2 and identity transforms, corner (100,0) lands at x=50.
        // The result is ordered a,b,c,d,tx,ty.
        val worldTransform = sprite.worldTransform
        val fitScale = texture.fitScale
        val transformMatrix = renderer.transformMatrix
        val transform = if (transformMatrix != null) {
            floatArrayOf(
                (transformMatrix[0] * worldTransform[0] + transformMatrix[1] * worldTransform[3]) / fitScale,
                (transformMatrix[3] * worldTransform[0] + transformMatrix[4] * worldTransform[3]) / fitScale,
                (transformMatrix[0] * worldTransform[1] + transformMatrix[1] * worldTransform[4]) / fitScale,
                (transformMatrix[3] * worldTransform[1] + transformMatrix[4] * worldTransform[4]) / fitScale,
                transformMatrix[0] * worldTransform[2] + transformMatrix[1] * worldTransform[5] + transformMatrix[2],
                transformMatrix[3] * worldTransform[2] + transformMatrix[4] * worldTransform[5] + transformMatrix[5],
            )
        } else {
            floatArrayOf(
                worldTransform[0] / fitScale,
                worldTransform[3] / fitScale,
                worldTransform[1] / fitScale,
                worldTransform[4] / fitScale,
                worldTransform[2],
                worldTransform[5],
            )
        }

        val a = transform[0]
        val b = transform[1]
        val c = transform[2]
        val d = transform[3]
        val tx = transform[4]
        val ty = transform[5]
        // The first 4 shorts of each vertex hold the packed position, written in flush()
        var endIndex = batchSize * VERTICES_PER_QUAD * VERTEX_SHORTS + 4
        // Both indices address quad number batchSize: positions advance by POSITION_STRIDE per
        // vertex and shortData by VERTEX_SHORTS.
        var startIndex = batchSize * VERTICES_PER_QUAD * POSITION_STRIDE
        // Logs the vertex index, the batch size and the sprite and parent descriptions, then
        // throws; sprite.parent must be set or checkNotNull throws first.
        if (batchSize > 50000 || endIndex > 100000) {
            val logger = Logger
            logger.setIntKey("vIndex", endIndex)
            logger.setIntKey("quadCount", batchSize)
            logger.addString("sprite.name", sprite.name)
            logger.addString("sprite", sprite.toString())
            logger.addString("parent.name", checkNotNull(sprite.parent).name)
            logger.addString("parent", "${sprite.parent}")
            throw IllegalStateException("Too much to render")
        }

        val multiplier = sprite.colorMultiplier
        val offset = sprite.colorOffset
        // Vertex alpha is worldAlpha times renderer.speed, and only the multiplier's alpha channel
        // is scaled by it.
        val scaledAlpha = sprite.worldAlpha * renderer.speed
        // Gives each corner its u,v indices into uv16 as pairs: vertex 0 gets (u0,v0), 1 gets
        // (u1,v0), 2 gets (u1,v1) and 3 gets (u0,v1), matching the corner order above.
        val uvOffsets = intArrayOf(0, 1, 2, 1, 2, 3, 0, 3)
        for (v in 0 until VERTICES_PER_QUAD) {
            // Applies x' = x·a + y·c + tx and y' = x·b + y·d + ty.
            positions[startIndex] = base[v].values[0] * a + base[v].values[1] * c + tx
            positions[startIndex + 1] = base[v].values[1] * d + base[v].values[0] * b + ty
            startIndex += POSITION_STRIDE

            val channelBase = v * COLOR_STRIDE
            val uvBase = v * POSITION_STRIDE
            shortData[endIndex] = uv16[uvOffsets[uvBase]]
            shortData[endIndex + 1] = uv16[uvOffsets[uvBase + 1]]

            // Each channel is scaled to 0..255, and two channels share one short with the first in
            // the low byte: r=1.0 and g=0.5 give 255 | 127 shl 8 = 0x7FFF. Values outside 0..1
            // wrap through the 0xff mask, so 1.2 becomes 306 and then 50.
            shortData[endIndex + 2] = (
                (multiplier[channelBase].times(255f).toInt() and 0xff) or
                    ((multiplier[channelBase + 1].times(255f).toInt() and 0xff) shl 8)
                ).toShort()
            shortData[endIndex + 3] = (
                (multiplier[channelBase + 2].times(255f).toInt() and 0xff) or
                    ((multiplier[channelBase + 3].times(scaledAlpha).times(255f).toInt() and 0xff) shl 8)
                ).toShort()
            // The offset color fills the last two shorts of the vertex, which the mesh reads as
            // the second four-byte attribute.
            shortData[endIndex + 4] = (
                (offset[channelBase].times(255f).toInt() and 0xff) or
                    ((offset[channelBase + 1].times(255f).toInt() and 0xff) shl 8)
                ).toShort()
            shortData[endIndex + 5] = (
                (offset[channelBase + 2].times(255f).toInt() and 0xff) or
                    ((offset[channelBase + 3].times(255f).toInt() and 0xff) shl 8)
                ).toShort()
            endIndex += VERTEX_SHORTS
        }

        // Records the batch state that the next quad is compared against.
        lastTexture = texture
        blendMode = flags
        lastFlag = mode
        batchClip = clip
        premultiplied = pma
        batchSize++
        quadCount++
    }

    /**
     * Appends one untextured quad from the box's four vertices and its per-vertex colors. It
     * neither checks nor sets lastTexture, so it can join a textured batch, but a premultiplied
     * batch always flushes first.
     */
    private fun drawImage(image: ColorBox) {
        val clip = renderer.drawBuffer ?: image.worldClipRect
        if (batchSize < MAX_QUADS) {
            // Unlike in drawSprite, a null batchClip accepts any clip here, and the clip itself
            // may be null.
            if (blendMode != -1 && blendMode != image.flags || lastFlag != image.mode || premultiplied) {
                flush()
            } else {
                val localClip = batchClip
                if (localClip != null && !localClip.almostEquals(clip)) {
                    flush()
                }
            }
        } else {
            flush()
        }

        val worldTransform = image.worldTransform
        val transformMatrix = renderer.transformMatrix
        val transform = if (transformMatrix != null) {
            floatArrayOf(
                transformMatrix[0] * worldTransform[0] + transformMatrix[1] * worldTransform[3],
                transformMatrix[3] * worldTransform[0] + transformMatrix[4] * worldTransform[3],
                transformMatrix[0] * worldTransform[1] + transformMatrix[1] * worldTransform[4],
                transformMatrix[3] * worldTransform[1] + transformMatrix[4] * worldTransform[4],
                transformMatrix[0] * worldTransform[2] + transformMatrix[1] * worldTransform[5] + transformMatrix[2],
                transformMatrix[3] * worldTransform[2] + transformMatrix[4] * worldTransform[5] + transformMatrix[5],
            )
        } else {
            floatArrayOf(
                worldTransform[0],
                worldTransform[3],
                worldTransform[1],
                worldTransform[4],
                worldTransform[2],
                worldTransform[5],
            )
        }

        val a = transform[0]
        val b = transform[1]
        val c = transform[2]
        val d = transform[3]
        val tx = transform[4]
        val ty = transform[5]
        val alpha = image.worldAlpha

        val corners = checkNotNull(image.vertices)
        val colors = image.colors
        // Writing starts at short 6 of each vertex. The multiplier color is set to zero and the
        // box color goes into the offset slot, while the uv shorts keep what they already held.
        var index = batchSize * VERTICES_PER_QUAD * VERTEX_SHORTS + 6
        var position = batchSize * VERTICES_PER_QUAD * POSITION_STRIDE
        for (v in 0 until VERTICES_PER_QUAD) {
            val x = corners[v * 2]
            val y = corners[v * 2 + 1]
            positions[position] = x * a + y * c + tx
            positions[position + 1] = x * b + y * d + ty
            position += POSITION_STRIDE

            shortData[index] = 0
            shortData[index + 1] = 0

            val channelBase = v * COLOR_STRIDE
            shortData[index + 2] = (
                (colors[channelBase].times(255f).toInt() and 0xff) or
                    ((colors[channelBase + 1].times(255f).toInt() and 0xff) shl 8)
                ).toShort()
            shortData[index + 3] = (
                (colors[channelBase + 2].times(255f).toInt() and 0xff) or
                    ((colors[channelBase + 3].times(alpha).times(255f).toInt() and 0xff) shl 8)
                ).toShort()
            index += VERTEX_SHORTS
        }

        blendMode = image.flags
        batchClip = clip
        lastFlag = image.mode
        batchSize++
        quadCount++
    }

    /**
     * Flushes and then draws the shape on its own, so every shape that passes culling counts one
     * draw call.
     */
    private fun drawShape(shape: GlRenderable) {
        val rect = shape.hitRect
        // Culling runs only when the shape has a hitRect and useCulling is true. The rect is
        // shifted by the shape's x and y before it is mapped to global space.
        if (cullingEnabled && rect != null && shape.useCulling) {
            val worldRect = Rect2(rect.x, rect.y, rect.width, rect.height)
            worldRect.x += shape.x
            worldRect.y += shape.y
            shape.rectLocalToGlobal(worldRect, worldRect)
            if (worldRect.x > renderer.width ||
                worldRect.y > renderer.height ||
                worldRect.x + worldRect.width < 0f ||
                worldRect.y + worldRect.height < 0f
            ) {
                return
            }
        }

        flush()
        val clip = checkNotNull(renderer.drawBuffer ?: shape.worldClipRect)
        // A clip with zero area turns scissoring off rather than hiding the shape.
        val useScissor = clip.area > 0f
        if (useScissor) {
            GLES20.glEnable(3089)
            val m = renderer.projectionMatrix
            // Recovers the stage height from the projection's y scale: m[5] = -2/600 gives 600. GL
            // scissor counts y from the bottom, so a clip at y=100 with height 50 starts at 600 −
            // 100 − 50 = 450.
            val stageHeight = (-2.0 / m[5]).roundToInt()
            GLES20.glScissor(clip.x.toInt(), stageHeight - clip.y.toInt() - clip.height.toInt(), clip.width.toInt(), clip.height.toInt())
        }

        shape.render(renderer, renderer.projectionMatrix)

        if (useScissor) {
            GLES20.glDisable(3089)
        }
        drawCalls++
    }

    /**
     * Visits only world-visible children, in index order, through drawObject, so masks apply at
     * any depth.
     */
    private fun drawContainer(container: DisplayObjectContainer) {
        val children = container.children
        val count = children.size
        for (i in 0 until count) {
            val child = children[i]
            if (child.isWorldVisible) {
                drawObject(child)
            }
        }
    }

    /**
     * Flushes, then clears transformMatrix and drawBuffer so the renderable draws without the
     * batch's transform and clip. Both are restored after render returns.
     */
    private fun drawCustom(renderable: Renderable) {
        flush()
        val oldMatrix = renderer.transformMatrix
        val oldDrawBuffer = renderer.drawBuffer
        renderer.transformMatrix = null
        renderer.drawBuffer = null
        renderable.render(renderer)
        renderer.transformMatrix = oldMatrix
        renderer.drawBuffer = oldDrawBuffer
        drawCalls++
    }

    /**
     * Draws one frame: clears to the stage tint with alpha 1, draws the visible children, flushes
     * the last batch and calls renderer.onIdle. prevDrawCalls is copied before drawing, so it
     * trails by one frame, while prevQuadCount holds the frame just drawn.
     */
    fun render() {
        val stage = checkNotNull(renderer.stage)
        quadCount = 0
        GLES20.glClearColor(stage.tintColor[0], stage.tintColor[1], stage.tintColor[2], 1f)
        GLES20.glClear(16384)
        prevDrawCalls = drawCalls
        drawCalls = 0
        val children = stage.children
        val count = children.size
        for (i in 0 until count) {
            val child = children[i]
            if (child.isWorldVisible) {
                drawObject(child)
            }
        }
        flush()
        renderer.onIdle()
        prevQuadCount = quadCount
        quadCount = 0
    }

    /**
     * Draws the pending quads in one call and resets the batch's texture, clip, premultiplied flag
     * and size. An empty batch returns without touching GL.
     */
    fun flush() {
        if (batchSize == 0) {
            return
        }

        if (lastTexture != null) {
            // If the texture isn't created yet, the pending quads are dropped without drawing and
            // without counting a draw call.
            if (!lastTexture!!.isCreated()) {
                batchSize = 0
                lastTexture = null
                batchClip = null
                return
            }
            lastTexture!!.bindToUnit(0)
        }

        drawCalls++
        GLES20.glEnable(3042)
        // blendMode 0 selects the normal blend. With renderer.isDirty the alpha channel gets its
        // own factors; otherwise the source factor depends on premultiplied. Any other flag uses
        // one fixed pair.
        if (blendMode == 0) {
            if (renderer.isDirty) {
                GLES20.glBlendFuncSeparate(770, 771, 1, 771)
            } else {
                GLES20.glBlendFunc(if (premultiplied) 1 else 770, 771)
            }
        } else {
            GLES20.glBlendFunc(770, 1)
        }

        val clip = batchClip
        if (clip != null && clip.area > 0f) {
            val m = renderer.projectionMatrix
            val stageHeight = (-2.0 / m[5]).roundToInt()
            GLES20.glEnable(3089)
            GLES20.glScissor(clip.x.toInt(), stageHeight - clip.y.toInt() - clip.height.toInt(), clip.width.toInt(), clip.height.toInt())
        }

        // The discard shader wins while a mask is being drawn; otherwise the premultiplied flag
        // picks the variant. Each flush writes the projection matrix to uniform slot 0.
        val shader = if (currentMask != null) getDiscardShader() else if (premultiplied) getPmaShader() else getDefaultShader()
        shader.bind()
        shader.setMatrix4At(0, renderer.projectionMatrix, 1)

        // Store each float position as two shorts at the start of its vertex
        val verticesCount = batchSize * VERTICES_PER_QUAD
        var vertexIndex = 0
        while (vertexIndex < verticesCount) {
            val posIndex = vertexIndex * POSITION_STRIDE
            // Each float's raw bits are split with the low half first, so the mesh reads the two
            // shorts back as the same float.
            val x = positions[posIndex].toRawBits()
            val y = positions[posIndex + 1].toRawBits()
            val targetIndex = vertexIndex * VERTEX_SHORTS
            shortData[targetIndex] = x.toShort()
            shortData[targetIndex + 1] = (x ushr 16).toShort()
            shortData[targetIndex + 2] = y.toShort()
            shortData[targetIndex + 3] = (y ushr 16).toShort()
            vertexIndex++
        }
        // Uploads only the used part, 6 indices and 40 shorts per quad: 100 quads send 600 indices
        // and 4000 shorts.
        buffer.upload(
            shortData,
            null,
            4,
            batchSize * INDICES_PER_QUAD,
            batchSize * VERTICES_PER_QUAD * VERTEX_SHORTS,
        )

        if (clip != null && clip.area > 0f) {
            GLES20.glDisable(3089)
        }

        batchSize = 0
        lastTexture = null
        batchClip = null
        premultiplied = false
    }

    /**
     * Set by the first dispose() call; later calls return at once.
     */
    private var disposed = false

    fun isDisposed(): Boolean = disposed

    /**
     * Releases the batch's shader programs; a new batch is made for the next GL context.
     */
    fun dispose() {
        if (disposed) return
        disposed = true
        shader?.release()
        discardShader?.release()
        pmaShader?.release()
        shader = null
        discardShader = null
        pmaShader = null
        lastTexture = null
    }

    fun markDirty() {
        needsRedraw = true
    }

    /**
     * Each shader getter builds its variant on first use and caches it in its field until
     * dispose() releases it.
     */
    private fun getDefaultShader(): Shader2 {
        if (shader == null) {
            shader = createShader(pma = false, withDiscard = false)
        }
        return shader!!
    }

    private fun getPmaShader(): Shader2 {
        if (pmaShader == null) {
            pmaShader = createShader(pma = true, withDiscard = false)
        }
        return pmaShader!!
    }

    private fun getDiscardShader(): Shader2 {
        if (discardShader == null) {
            discardShader = createShader(pma = false, withDiscard = true)
        }
        return discardShader!!
    }

    companion object {
        /**
         * Largest number of quads in one batch; it sizes both vertex arrays and the index buffer.
         */
        const val MAX_QUADS = 2048
        const val VERTICES_PER_QUAD = 4
        const val INDICES_PER_QUAD = 6
        const val POSITION_STRIDE = 2
        const val COLOR_STRIDE = 4

        // Shorts per interleaved vertex: position (4), uv (2), two packed colors (2 + 2)
        const val VERTEX_SHORTS = 10
    }
}
