package rs.lib.mp.pixi

import app.render.gl.Shader2

/**
 * A display object that draws itself with its own GL program and mesh. The sprite batch calls
 * render once per frame; the first call runs doInit, then each call hands doRender the
 * model-view-projection matrix (column-major 4x4) of this object's world transform.
 */
abstract class GlRenderable : DisplayObject() {
    private var currentRenderer: PixiRenderer? = null
    private var glInitialized = false
    private val world3to4 = Matrix3Utils.identity4()
    private val world4 = Matrix3Utils.identity4()
    private val mvpMatrix = Matrix3Utils.identity4()
    var shader: Shader2? = null
    @set:JvmName("setUseCullingValue")
    var useCulling = true

    fun setUseCulling(value: Boolean) {
        useCulling = value
    }

    init {
        isRenderable = true
    }

    val renderer: PixiRenderer
        get() = currentRenderer ?: requireStage().renderer

    val isGlInitialized: Boolean
        @JvmName("isGlInitializedValue") get() = glInitialized

    fun isGlInitialized(): Boolean = glInitialized

    fun setRenderer(renderer: PixiRenderer) {
        currentRenderer = renderer
    }

    fun requireShader(): Shader2 = shader ?: throw IllegalStateException("shader missing")

    fun render(renderer: PixiRenderer, projectionMatrix: FloatArray) {
        currentRenderer = renderer
        if (!glInitialized) {
            glInitialized = true
            doInit()
        }
        Matrix3Utils.convert3to4(worldTransform, world3to4)
        Matrix3Utils.copyTransposed(world4, 0, world3to4, 0)
        Matrix3Utils.multiply4(mvpMatrix, projectionMatrix, world4)
        doRender(mvpMatrix)
    }

    protected open fun doInit() {
    }

    /**
     * The subclasses release their GL objects in doDispose: once disposed, the object is no longer
     * GL-initialized (a late refresh of it finds nothing to update).
     */
    override fun doDispose() {
        glInitialized = false
        super.doDispose()
    }

    protected open fun doRender(transform: FloatArray) {
    }
}
