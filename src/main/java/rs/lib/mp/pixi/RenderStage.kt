/*
 * Serves as the root display container for one renderer. It is registered under the id of the
 * thread that created it, so code on that thread can find it through getInstance or current.
 * Construction makes the stage its own stage, subscribes to a timer whose ticks emit
 * transformEvents, and turns interaction on. The interaction, box, font and UI managers are
 * created lazily on first use, and setStageInfo hands the atlas to the font manager. setSize
 * tracks the pixel size, switches interactivity with orientation and emits sizeEvents, while
 * doDispose unregisters the stage and releases these helpers.
 */
package rs.lib.mp.pixi

import app.time.TimelineController

import runtime.Clock
import app.track.BoxManager
import app.button.ControlValidator
import app.natives.WindService
import app.text.FontManager
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import app.time.DelayTimer
import color.ColorTransforms
import java.util.concurrent.ConcurrentHashMap

abstract class RenderStage(@get:JvmName("rendererValue") val renderer: PixiRenderer) : DisplayObjectContainer() {

    fun getRenderer(): PixiRenderer = renderer


    @get:JvmName("glEventsValue")
    val glEvents = FunctionSignal()

    fun getGlEvents(): FunctionSignal = glEvents

    @get:JvmName("glContextEventsValue")
    val glContextEvents = FunctionSignal()

    fun getGlContextEvents(): FunctionSignal = glContextEvents

    /**
     * The renderer's frame ticker.
     */
    val ticker: TimelineController
        get() = renderer.ticker

    val interactiveEvents = FunctionSignal()

    /**
     * Taken from the constructing thread, this is the key under which instances holds this stage.
     */
    private val stageId = Clock.threadId()

    /**
     * Set by setStageInfo and released on dispose.
     */
    private var stageInfo: UiAtlas? = null
    /**
     * Passed to the world update in frameUpdate.
     */
    var worldTime = 0L

    private var stageInteractive = false

    private var stageWidth = 0

    private var stageHeight = 0

    /** The stage's size in px, as the surface last set it. */
    fun getPixelWidth(): Int = stageWidth

    fun getPixelHeight(): Int = stageHeight

    /**
     * True when the stage is wider than high.
     */
    fun isLandscape(): Boolean = stageWidth > stageHeight

    private var stageColor = 0
    /**
     * Each timer tick is re-emitted as transformEvents with no payload.
     */
    private val transformListener: ObjectEventListener<DelayTimer> = object : ObjectEventListener<DelayTimer> {
        fun onTick(value: DelayTimer) {
            transformEvents.emit(null)
        }

        override fun onEvent(value: DelayTimer) {
            onTick(value)
        }
    }

    val stageTransform = ColorTransforms.create()

    init {
        colorTransform = ColorTransforms.create()
    }

    val invertedTransform: FloatArray = ColorTransforms.create()

    @JvmField
    var sizeEvents = FunctionSignal()

    /**
     * Emitted when the stage size changes (sizeEvents).
     */
    val onResize: FunctionSignal
        get() = sizeEvents

    val childEvents = FunctionSignal()

    val transformEvents = FunctionSignal()

    val tintColor: FloatArray = floatArrayOf(0f, 0f, 0f)

    /**
     * Lazy, so the InteractionManager is built on the first input dispatch or hit-test request.
     */
    private val dispatcherHolder = lazy { InteractionManager(this) }

    val dispatcher: InteractionManager get() = dispatcherHolder.value

    fun getHitTester(): InteractionManager = dispatcher

    private val batchHolder = lazy { BoxManager(this) }

    val batch: BoxManager get() = batchHolder.value

    private val rendererHolder = lazy { RenderObjectFactory.create(renderer) }

    val objectRenderer: FontManager get() = rendererHolder.value

    val fontManager: FontManager
        @JvmName("fontManagerValue") get() = objectRenderer

    fun getFontManager(): FontManager = objectRenderer

    private val managerHolder = lazy { ControlValidator(this) }

    val manager: ControlValidator get() = managerHolder.value

    /** The stage's UI manager (controls' validation and theme properties), as its callers name it. */
    val uiManager: ControlValidator
        @JvmName("uiManagerValue") get() = manager

    fun getUiManager(): ControlValidator = manager

    /** The same UI manager, under the name the clock label and inspector read it. */
    val validator: ControlValidator
        get() = manager

    private val timer = DelayTimer(43200000L)

    val isInteractive2: Boolean get() = stageInteractive

    /**
     * Runs after the fields above exist. Registering here makes getInstance on this thread return
     * the stage, and a later stage created on the same thread replaces this entry.
     */
    init {
        instances.put(stageId, this)
        setStage(this)
        timer.tickEvent.addListenerNow(transformListener)
        timer.start()
        setInteractive(true)
    }

    /**
     * Gives 1 when the stage is interactive and 2 otherwise.
     */
    val interactiveType: Int get() = if (stageInteractive) 1 else 2

    /**
     * Throws until setStageInfo has been called, and again after dispose.
     */
    fun getStateInfo(): UiAtlas {
        val e = stageInfo
        if (e == null) {
            throw IllegalStateException("Required value was null.".toString())
        } else {
            return e
        }
    }

    fun postGlContextEvent(glEvent: ScaleChangeEvent) {
        glContextEvents.emit(glEvent)
    }

    fun postGlEvent(glEvent: ScrollEvent) {
        glEvents.emit(glEvent)
    }

    fun dispatchRsEvent(rsEvent: MotionEvent2, priority: Long) {
        dispatcher.dispatchInput(rsEvent, priority)
    }

    fun applyColor(color: Int) {
        this.stageColor = color
        val q = this.tintColor
        // Splits 0xRRGGBB into channels from 0 to 1 and ignores the top byte: 0xFF8000 gives 1.0,
        // about 0.502, and 0.0.
        q[0] = (color shr 16 and 0xFF).toFloat() / 255.0F
        q[1] = (color shr  8 and 0xFF).toFloat() / 255.0F
        q[2] = (color shr  0 and 0xFF).toFloat() / 255.0F
    }

    fun applyInteractive(e: Boolean) {
        // Emits only on an actual change.
        if (stageInteractive == e) {
            return
        }
        stageInteractive = e
        interactiveEvents.emit(null)
    }

    fun setSize(width: Int, height: Int) {
        // An unchanged size returns early, so no events fire.
        if (this.stageWidth == width && this.stageHeight == height) {
            return
        }
        this.stageWidth = width
        this.stageHeight = height
        setSize(width.toFloat(), height.toFloat())
        // Portrait or square (width ≤ height) makes the stage interactive, and landscape turns
        // interaction off.
        applyInteractive(width <= height)
        // Emitted after the size and interactivity are updated, so listeners see both.
        sizeEvents.emit(null)
    }

    fun setStageInfo(value: UiAtlas) {
        stageInfo = value
        // The font manager receives the same atlas.
        objectRenderer.setAtlas(value)
    }

    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        // After the container adds the child, the child is pointed at this stage, and removeChild
        // clears that link.
        child.setStageRoot(this)
    }

    override fun addChildAt(child: DisplayObject, i: Int) {
        super.addChildAt(child, i)
        child.setStageRoot(this)
    }

    interface StageFactory {
        fun create(renderer: PixiRenderer): RenderStage
    }

    override fun doDispose() {
        // Removed first, so getInstance on this thread stops returning a stage that is being
        // disposed.
        RenderStage.instances.remove(this.stageId)
        objectRenderer.dispose()
        stageInfo?.release()
        stageInfo = null
        manager.dispose()
        batch.cancelValidation()
        // Unsubscribing and stopping the timer ends transformEvents.
        timer.tickEvent.unsubscribe(this.transformListener)
        timer.stop()
    }

    override fun frameUpdate(l: Long) {
        val wind = WindService.INSTANCE
        // The world advances before the children update, and it receives the elapsed value divided
        // by 1000.
        wind.controller.world.updateWorld(worldTime, l / 1000f)
        val len = getChildren().size
        for (i in 0 until len) {
            val child = getChildren().get(i)
            child.frameUpdate(l)
        }
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        child.setStageRoot(null)
    }

    companion object StageCompanion {
        // Stages keyed by the id of the thread that created them
        private val instances = ConcurrentHashMap<Long, RenderStage>()

        val instance: RenderStage
            @JvmName("instanceValue") get() = getInstance()

        fun instance(): RenderStage = getInstance()

        /**
         * The calling thread's stage, or null when it has none.
         */
        fun current(): RenderStage? = instances.get(Clock.threadId())

        /**
         * Throws when the calling thread created no stage, whereas current() returns null instead.
         */
        fun getInstance(): RenderStage {
            val clock = Clock
            val o = instances.get(clock.threadId())
            if (o == null) {
                throw IllegalStateException("Required value was null.".toString())
            } else {
                return o
            }
        }
    }
}
