/*
 * Builds a horizontally scrollable strip of buttons, one for each action id of the current
 * landscape. The strip is hidden unless the UI option for landscape actions is on and the
 * landscape manifest lists actions. doInit creates the ScrollController and subscribes to UI
 * options. doStageAdded builds the buttons and connects the landscape change and state signals,
 * which doStageRemoved disconnects. Every rebuild discards all buttons and creates them again.
 * layoutWithoutContent then places them in a grid and passes the cell count, gap and view size to
 * the ScrollController, whose position moves buttonContainer.
 */
package app.landscape.effects

import app.analytics.Analytics2
import app.button.RsButton
import app.button.RsControl
import app.button.ScrollController
import app.locale.LocaleManager
import runtime.Clock
import debug.DebugFlags
import app.tablet.LandscapeNestHolder
import landscape2.Landscape
import landscape2.LandscapeEvent
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.ui.SkinnedContainer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UiOptions
import kotlin.math.ceil
import kotlin.math.floor

abstract class LandActionsContainer(private val screen: LandscapeNestHolder) : SkinnedContainer() {
    private var actionsVisible = false
    /**
     * layoutWithoutContent uses this as the number of rows stacked in each column when the buttons
     * don't fit in one row.
     */
    private var columnCount = 2
    private val clipContainer = RsControl()
    private val buttonContainer = RsControl()
    private lateinit var swipeController: ScrollController
    private val clipBounds = Rect2()
    private var buttonWidth = 0f
    private var typeName = "RsSkinnedContainer"
    private val swipeListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateScrollPosition()
        }
    }

    private val optionsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            loadActionsVisibility()
        }
    }

    init {
        setName("landActionsContainer")
    }

    private fun getScreenModel() = screen.landscapeNest

    fun getScreen(): LandscapeNestHolder {
        return screen
    }

    private fun getLandscape(): Landscape {
        return screen.landscapeNest.landscape
    }

    private fun onActionsChange(value: Any?) {
        rebuildButtons()
    }

    private fun onLandscapeSwitch(e: Event) {
        val switchEvent = e as LandscapeEvent
        switchEvent.oldLandscape?.stateSignal?.disconnectFunction(::onActionsChange)
        // Moves the state subscription from the old landscape to the new one, so only the current
        // landscape's state changes cause rebuilds.
        switchEvent.newLandscape?.stateSignal?.connectFunction(::onActionsChange)
        refreshActions()
        updateVisibility()
    }

    private fun refreshActions() {
        rebuildButtons()
    }

    private fun loadActionsVisibility() {
        this.actionsVisible = UiOptions.areLandscapeActionsVisible
        threadController.post { updateVisibility() }
    }

    private fun updateScrollPosition() {
        val position = swipeController.position
        // In right-to-left layouts the position is taken from the right edge, and floor keeps the
        // offset on whole pixels.
        buttonContainer.x = floor(if (LocaleManager.rtlLayout) width + position else position)
    }

    fun setColumnCount(f: Int) {
        this.columnCount = f
    }
    private fun rebuildButtons() {
        buttonContainer.removeChildren()
        val atlas = getLandscape().rootChild
        if (atlas != null) {
            val scale = requireStage().getUiManager().getDpiScale()
            for (action in getLandscape().getActionIds()) {
                var s = action
                val button = RsButton()
                button.setAutoSize(true)
                // Actions prefixed with "#" are shown only when hidden actions are enabled
                val hasHash = s.startsWith("#")
                if (hasHash && !DebugFlags.isDebug) {
                    continue
                }
                // The bare id, without '#', is used for the icon lookup, the button name and the
                // performed action.
                if (hasHash) {
                    s = s.substring(1)
                }
                button.typeName = "transparent-round-button"

                val icon = atlas.findSprite(s)
                if (icon != null) {
                    icon.scale = 1f / 2 * scale
                    button.content = icon
                }
                button.initialize()
                button.setName(s)
                // Captured per button, so each press performs its own id and logs it as a
                // land_action analytics event.
                val actionId = s
                button.onPress.connectFunction {
                    getLandscape().performAction(actionId)
                    val map = HashMap<String, String>()
                    map.put("id", actionId)
                    Analytics2.logEvent("land_action", map)
                }
                button.refresh()
                // Every cell is laid out with this single width, which ends up as the width of the
                // last button built.
                buttonWidth = button.width
                buttonContainer.addChild(button)
            }
        }
        invalidate()
    }

    protected open fun updateVisibility() {
        val z = actionsVisible && getLandscape().getInfo()?.manifest?.actions != null
        setVisible(z)
    }

    fun layoutButtons() {
        updateVisibility()
    }

    override fun layoutWithoutContent() {
        // With zero width or no buttons, the previous clip and scroll settings stay as they are.
        if (width <= 0) {
            return
        }
        val em = 4 * requireStage().getUiManager().getDpiScale()
        val size = buttonContainer.getChildren().size
        if (size == 0) {
            return
        }

        var x0 = width - em
        // i1 counts the whole cells that fit after one margin and half a cell. At DPI scale 1 with
        // width 400 and buttonWidth 40: (396 - 20) / 40 gives 9.
        var i1 = ((x0 - buttonWidth / 2) / buttonWidth).toInt()
        var i2: Int
        val f2 = 1 * columnCount
        // One row is used when columnCount is 1 or all buttons fit in one row with a margin on
        // each side. Otherwise columnCount rows are used. Example: 12 buttons of 40 need 488, more
        // than 400, so 2 rows and f3 = 6 columns.
        i2 = if (f2 == 1 || size * buttonWidth + em + em <= width) {
            1
        } else {
            columnCount
        }
        val f3 = ceil(size.toFloat() / i2).toInt()

        var f4 = 0.toFloat()
        // A gap is added only when more than one column overflows the width. With 24 buttons, f3
        // is 12 and f4 = (400 - 4 - 20 - 360) / 9 ≈ 1.78.
        if (f3 * buttonWidth + em + em > width && f3 != 1) {
            f4 = (width - em - buttonWidth / 2 - buttonWidth * i1) / i1
        }
        var x1: Float
        val flip = if (LocaleManager.rtlLayout) -1f else 1f
        var x = em * flip
        var i3 = 0
        for (child in buttonContainer.getChildren()) {
            val button: RsButton = child as RsButton
            button.refresh()
            // Buttons fill each column top to bottom. x moves one cell plus the gap after the last
            // row, leftward in right-to-left layouts.
            val i4 = i3 % i2
            x1 = if (LocaleManager.rtlLayout) x - buttonWidth else x
            button.setX(x1)
            button.setY(i4 * buttonWidth)
            if (i4 == i2 - 1) {
                x += (buttonWidth + f4) * flip
            }
            i3++
        }
        height = i2 * buttonWidth
        clipBounds.x = 0f
        clipBounds.y = 0f
        if (clipBounds.width != width || clipBounds.height != height) {
            clipBounds.width = width
            clipBounds.height = height
            setClipRect(null)
            setClipRect(clipBounds)
        }
        swipeController.setCellCount(f3)
        swipeController.cellSize = buttonWidth
        swipeController.setGap(f4)
        swipeController.cellsPerPage = i1
        swipeController.setViewSize(width - em * 2)

        // New cell counts or view size can leave the position below minOffset, so it is clamped
        // before the strip moves.
        x = swipeController.position
        if (x < swipeController.minOffset) {
            swipeController.position = swipeController.minOffset
        }
        updateScrollPosition()
    }

    override fun doDispose() {
        // swipeController is lateinit and created only in doInit, so it is touched only once
        // initialized. The options listener is removed on Clock's thread controller, where it was
        // added.
        if (isInitialized()) {
            swipeController.positionChanged.unsubscribe(swipeListener)
            swipeController.detach()
            swipeController.dispose()
            Clock.threadController.post {
                YoModel.options.ui.unsubscribe(optionsListener)
            }
        }
    }

    override fun doInit() {
        super.doInit()
        setInteractive(true)
        setAutoSize(true)
        clipContainer.addChild(buttonContainer)
        addChild(clipContainer)
        swipeController = ScrollController()
        swipeController.reversed = true
        swipeController.setTag("LandscapeActions")
        swipeController.positionChanged.addListenerNow(swipeListener)
        swipeController.setDragEnabled(true)
        swipeController.touchEnabled = true
        swipeController.reversed = true
        swipeController.setSnapEnabled(false)
        swipeController.attachTo(this)
        Clock.threadController.post {
            loadActionsVisibility()
            YoModel.options.ui.addListenerNow(optionsListener)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        refreshActions()
        getScreenModel().landscapeChange.connectFunction(::onLandscapeSwitch)
        getLandscape().stateSignal.connectFunction(::onActionsChange)
    }

    override fun doStageRemoved() {
        getScreenModel().landscapeChange.disconnectFunction(::onLandscapeSwitch)
        getLandscape().stateSignal.disconnectFunction(::onActionsChange)
    }

    override fun isVisible(): Boolean {
        return super.isVisible()
    }

    /**
     * Motion counts as consumed only when the base class consumes it and no drag is in progress.
     */
    override fun isMotionConsumed(e: InputEvent): Boolean {
        if (super.isMotionConsumed(e)) {
            if (!swipeController.isDragging) {
                return true
            }
        }
        return false
    }

    override fun getStyleName(): String {
        return typeName
    }

    override fun setVisible(z: Boolean) {
        if (super.isVisible() == z) {
            return
        }
        super.setVisible(z)
    }
}
