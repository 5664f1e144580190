package inspector

import app.button.RsControl
import app.button.ScrollController
import app.landscape.effects.TimeLabel
import app.moment.MomentModel
import app.text.TextField
import backgrounds.Background
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.layout.HorizontalLayout
/**
 * Scrollable control whose header, content container and background are added in doInit, and whose
 * style is re-read from the stage validator.
 */
abstract class MomentContainer(val momentModel: MomentModel) : RsControl() {
    /**
     * Skin drawn behind the inspector (child index 0) and kept at the inspector's size; set by the
     * skin factory for the "background" inspector styles.
     */
    var backgroundSkin: rs.lib.mp.pixi.DisplayObject? = null
        set(value) {
            if (field === value) return
            field?.let { removeChild(it) }
            field = value
            if (value != null) {
                addChildAt(value, 0)
                DisplayUtil.setSize(value, width, height)
            }
        }
    private val backgroundSkinSizer = ObjectEventListener<Any?> {
        backgroundSkin?.let { DisplayUtil.setSize(it, width, height) }
    }
    init {
        sizeChanged.add(backgroundSkinSizer)
    }
    protected lateinit var scrolledContainer: LayoutContainer
    
    /**
     * Determines whether a header will be added or not. You may set
     * this field to not null, before the initialization of this component
     */
    var header: DisplayObjectContainer? = null
    
    protected var ready = false
    var styleAlpha = 0f
        private set
    /**
     * Kept as a signal so state changes can be observed.
     */
    private var enabledState = FunctionSignal(false)
    var visibilityState = FunctionSignal(false)

    private val worldTracker = ScrollController()

    private var backgroundEnabled = true

    /**
     * The background, created on first use
     */
    val background: Background by lazy {
            createBackground()
        }

    @set:JvmName("setContainerEnabled") var enabled = true
    val layoutIndex: Int
        get() = worldTracker.cellIndex

    val worldLayout: ScrollController
        get() = worldTracker

    protected var items: MutableList<Any?> = ArrayList()
    protected var content: Rect2 = Rect2()
    protected var rowCount = 5
    var styleColor = 0xffffff
        private set

    private val stageListener = ObjectEventListener<Any?> {
        readStyle()
        onContentChanged()
    }

    val shape: TextField
        get() = createShape()

    val timeLabel: TimeLabel?
        get() = createLayoutModel()

    private fun createBackground(): Background = Background()

    private fun readStyle() {
        val validator = requireStage().validator
        styleColor = validator.getIntProperty("color")
        val alpha = validator.getFloatProperty("alpha")
        // Alpha is halved when world mode is off; NaN passes through unchanged.
        styleAlpha = if (!alpha.isNaN() && !isWorldEnabled) alpha * .5f else alpha
    }

    protected abstract fun createShape(): TextField

    private fun updateWorldState() {
        // The tracker listens for motion only while attached to a parent and world mode is on.
        val enabled = parent != null && isWorldEnabled
        if (worldTracker.isMotionListened == enabled) return
        if (enabled) worldTracker.attachTo(this) else worldTracker.detach()
    }

    override fun doDispose() {
        // Before init the tracker was never set up, so it is not disposed.
        if (isInitialized()) worldTracker.dispose()
    }

    override fun doInit() {
        isInteractive = true
        // A motion goes on to the parent (the folder's tap) except while the tracker drags, in
        // whichever order this control's and the tracker's motion listeners run.
        setMotionConsumed(true)
        scrolledContainer = LayoutContainer(HorizontalLayout())
        scrolledContainer.name = "container"
        scrolledContainer.setSkipInvisible(false)
        worldTracker.touchEnabled = true
        worldTracker.downScrollAllowed = true

        // Header must be set before init; assigned later, it is never added.
        if (header != null) {
            addChild(header!!)
        }

        addChild(scrolledContainer)
        // Background is added last so it sits above the scrolled content in child order.
        if (backgroundEnabled) addChild(background)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Style is read and applied to the content (its parts made in doInit) once right away,
        // then again on each validator change.
        readStyle()
        onContentChanged()
        requireStage().validator.changeEvent.addListenerNow(stageListener)
        updateWorldState()
    }

    override fun doStageRemoved() {
        // Must unsubscribe while the stage still exists, before super removes it.
        requireStage().validator.changeEvent.unsubscribe(stageListener)
        updateWorldState()
        super.doStageRemoved()
    }

    /**
     * A motion stays unconsumed while the tracker is dragging so the scroll keeps receiving it.
     */
    override fun isMotionConsumed(e: InputEvent): Boolean = super.isMotionConsumed(e) && !worldTracker.isDragging

    protected abstract fun createLayoutModel(): TimeLabel?

    protected abstract fun onContentChanged()

    fun isBackgroundEnabled(): Boolean {
        return backgroundEnabled
    }

    fun setBackgroundEnabled(value: Boolean) {
        if (backgroundEnabled == value) return
        backgroundEnabled = value
        // Adds or removes the background; reading it here creates it if it did not exist yet.
        DisplayUtil.nest(this, background, value)
    }

    /**
     * Re-reads the style and lays out the content
     */
    protected fun updateAppearance() {
        readStyle()
        layoutContent()
    }

    override var isWorldEnabled: Boolean
        get() = super.isWorldEnabled
        set(value) {
            // Skips repeated calls so the tracker and layout update only on a real change.
            if (super.isWorldEnabled == value) return
            super.isWorldEnabled = value
            updateWorldState()
            if (isInitialized() && stage != null) updateAppearance()
        }

    abstract fun layoutContent()
}
