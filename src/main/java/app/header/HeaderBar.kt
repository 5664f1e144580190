/*
 * Builds the landscape HUD's header: a back button, a second button and a hidden warning button,
 * with a title view between them, mirrored for right-to-left locales. Window-mode and
 * pan/transform listeners are attached only while the bar is on a stage. On a mode change,
 * switchMode swaps the title between the regular location button and a read-only label whose text
 * comes from the edit-landscape controller. onUpdate does all placement: the active leading
 * button, then the right-side buttons from the outer edge inward, then the title in the space that
 * remains.
 */
package app.header

import app.button.RsButton
import app.button.RsControl
import device.DeviceInfo
import app.locale.LocaleManager
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import app.tablet.LandscapeHudScreen
import app.tablet.WarningButton
import app.text.FontStyle
import runtime.Clock
import xd.YoGlView
import app.window.AppWindow
import yo.lib.mp.window.edit.EditLandscapeController
import kotlin.math.abs
import kotlin.math.floor

class HeaderBar(
    val screen: LandscapeHudScreen
) : RsControl() {
    /**
     * Height reserved at the top; controls are centred within getHeight() minus this value and
     * shifted down by it.
     */
    private var verticalOffset = 0f
    private var titleView: RsControl? = null
    /**
     * Distance of the leading button from the start edge, measured from the right edge in RTL
     * layouts.
     */
    private var trailingInset = 0f
    /**
     * The one button placed on the leading side; updateActiveButton sets it to firstButton or
     * secondButton.
     */
    private var activeButton: RsButton? = null
    private var delegate: FontStyle? = null
    private var skin: DisplayObject? = null
    override fun getStyleName(): String = this.styleName2
    private var styleName2: String = "Header"
    var titleSize: Int = 14
    /**
     * Starts as REGULAR, so the first switchMode returns early when the window is already regular;
     * init installs the regular title for that case.
     */
    private var lastMode = AppWindow.WindowMode.REGULAR
    val model: YoGlView
        get() = this.screen.view
    var buttonSize = 0
    lateinit var firstButton: RsButton
    lateinit var secondButton: RsButton
    /**
     * Right-side buttons, placed by onUpdate in reverse order so the last entry sits at the outer
     * edge; secondButton is included only outside compact layout.
     */
    private lateinit var buttons: Array<RsButton>
    val regularTitle: HeaderLocationButton
    private lateinit var visibilityController: HeaderMenuController

    init {
        setMotionConsumed(false)
        val stage = screen.requireStage()
        val sx = stage.uiManager.dpiScale
        // For example, dpiScale 2 gives 96, or 140 on large screens.
        buttonSize = (48 * sx).toInt()
        if (DeviceInfo.isLargeScreen()) {
            buttonSize = (70 * sx).toInt()
        }
        val button = BackButton(
            model
        )
        button.setName("RsButtonTransparent")
        button.initialize()
        button.labelWrap = LocaleManager.rtlLayout
        button.setMirroredHorizontalPadding(8 * sx)
        button.labelVisible = false
        addChild(button)
        firstButton = button

        val secondButton = RsButton()
        secondButton.setName("RsButtonTransparent")
        addChild(secondButton)
        this.secondButton = secondButton

        val warningButton = WarningButton(screen.view)
        warningButton.setTransparentBackground(true)
        warningButton.setVisible(false)
        addChild(warningButton)

        // Needs only firstButton, secondButton and the window mode, so it can run before the
        // buttons array exists.
        updateActiveButton()

        val buttons = ArrayList<RsButton>()
        buttons.add(warningButton)
        if (!DeviceInfo.isCompactLayout()) {
            buttons.add(secondButton)
        }
        this.buttons = buttons.toTypedArray()

        regularTitle = HeaderLocationButton(this)

        replaceTitleView(regularTitle)
        // Created after the title and buttons because it receives this bar; doDispose releases it.
        visibilityController = HeaderMenuController(this)
        visibilityController.init()
        setInteractive(true)
    }

    override fun doDispose() {
        visibilityController.dispose()
        super.doDispose()
    }

    /**
     * The leading button and the right-side buttons follow the flag; a button in neither slot
     * keeps its previous state.
     */
    override fun doSetInteractive(interactive: Boolean) {
        super.setInteractive(interactive)
        activeButton?.setInteractive(interactive)
        buttons.forEach {
            it.setInteractive(interactive)
        }
    }

    override fun doStageAdded() {
        switchMode()
        // switchMode runs first so a mode change made while detached is applied; both listeners
        // are removed again in doStageRemoved.
        modeHolder.getOnWindowModeChange().add(::onWindowModeChange)
        screen.landscapeNest.controller.transformChanged.listen(::onPanStateChange)
        super.doStageAdded()
    }

    override fun doStageRemoved() {
        modeHolder.getOnWindowModeChange().remove(::onWindowModeChange)
        screen.landscapeNest.controller.transformChanged.unlisten(::onPanStateChange)
        super.doStageRemoved()
    }

    val modeHolder: AppWindow
        get() = model.window

    private fun onWindowModeChange() {
        switchMode()
    }

    private fun switchMode() {
        // The early return also keeps the edit title listener from being connected twice.
        if (lastMode == modeHolder.windowMode) return
        // Disconnect before connect, so at most one title connection exists, and only while in
        // edit mode.
        if (lastMode == AppWindow.WindowMode.EDIT_LANDSCAPE) {
            editLandscapeController.onTitleChange.disconnect(::onEditLandscapeTitleChange)
        }
        if (modeHolder.windowMode == AppWindow.WindowMode.EDIT_LANDSCAPE) {
            editLandscapeController.onTitleChange.connect(::onEditLandscapeTitleChange)
        }
        lastMode = modeHolder.windowMode
        when (modeHolder.windowMode) {
            AppWindow.WindowMode.EDIT_LANDSCAPE -> {
                val titleChild = RsButton()
                titleChild.setName("RsButtonTransparent")
                titleChild.setInteractive(false)
                titleChild.initialize()
                titleChild.labelAlign = if (!DeviceInfo.isWideLayout()) 1 else 0
                val label = titleChild.ensureLabel()
                // A null title from the controller is shown as "?".
                label.setText(editLandscapeController.getGlTitle() ?: "?")
                replaceTitleView(titleChild)
            }
            AppWindow.WindowMode.REGULAR -> {
                replaceTitleView(regularTitle)
            }
        }
        secondButton.setVisible(modeHolder.windowMode == AppWindow.WindowMode.REGULAR)
        secondButton.refresh()
        updateButtonVisibility()
        updateActiveButton()
    }

    private fun updateActiveButton() {
        activeButton = firstButton
        // In compact layout the back button leads only in edit mode; in regular mode secondButton
        // takes the leading slot, and it is absent from buttons there, so it is not placed twice.
        if (DeviceInfo.isCompactLayout()) {
            activeButton =
                if (modeHolder.windowMode == AppWindow.WindowMode.EDIT_LANDSCAPE) firstButton else secondButton
        }
    }

    private fun onPanStateChange(state: Any?) {
        updateButtonVisibility()
    }

    fun setSkin(skin: DisplayObject) {
        this.skin?.let {
            removeChild(it)
        }
        this.skin = skin
        addChildAt(skin, 0)
        scheduleUpdate()
    }

    fun setDelegate(delegate: FontStyle?) {
        this.delegate = delegate
    }

    fun setVerticalOffset(offset: Float) {
        this.verticalOffset = offset
    }

    override fun onUpdate() {
        // Without a stage or with zero width there is nothing to lay out, so nothing moves.
        val stage = getStage() ?: return

        val width = getWidth()
        if (width == 0f) return

        val controlHeight = getHeight() - verticalOffset

        val rtlLayout = LocaleManager.rtlLayout

        val sx = stage.uiManager.dpiScale

        skin?.let { skin ->
            skin.setX(0f)
            skin.setY(0f)
            DisplayUtil.setSize(skin, getWidth(), getHeight())
        }

        val direction = if (rtlLayout) -1f else 1f
        // Example: width 400, trailingInset 10.6 gives 10 left-to-right or 389 right-to-left; the
        // anchor then moves by the button width in the layout direction.
        var leftAnchor =
            (if (rtlLayout) getWidth() - trailingInset else Math.floor(trailingInset.toDouble()).toFloat()).toInt()

        val leftButton = activeButton
        if (leftButton != null && leftButton.isVisible()) {
            leftButton.validate()
            leftButton.setHeight(controlHeight)
            leftButton.setX(leftAnchor.toFloat())
            leftButton.setY(floor(verticalOffset + (controlHeight / 2f - leftButton.getHeight() / 2f)))
            leftAnchor += (leftButton.getWidth() * direction).toInt()
        }
        // Outer edge for the right-side buttons: the right edge, or 0 in RTL.
        var rightAnchor = if (rtlLayout) 0 else getWidth().toInt()

        // right-side buttons are placed from the outer edge inwards
        val buttonOffset = (sx * 0).toInt()
        for (i in buttons.indices.reversed()) {
            val button = buttons[i]
            if (!button.isVisible()) continue

            // Round styles keep their own height; other buttons are stretched to the control
            // height.
            if (button.getStyleName() != "round-button" && button.getStyleName() != "transparent-round-button") {
                button.setHeight(controlHeight)
            }

            button.validate()

            // Left-to-right, the anchor moves before placement, so each button ends where the
            // previous one began: width 400 with buttons 60 and 48 puts them at 340 and 292.
            if (!rtlLayout) {
                rightAnchor -= button.getWidth().toInt()
            }

            button.setX(rightAnchor.toFloat())

            if (rtlLayout) {
                rightAnchor += button.getWidth().toInt()
            }

            rightAnchor -= (buttonOffset * direction).toInt()

            button.setY(floor(verticalOffset + (controlHeight / 2f - button.getHeight() / 2f)))
        }
        titleView?.let {
            it.validate()

            // In wide layout the title fills the gap between the two anchors; abs keeps the width
            // positive when the anchors are reversed in RTL.
            if (DeviceInfo.isWideLayout()) {
                it.setX(leftAnchor.toFloat())
                it.setWidth(abs(rightAnchor - leftAnchor).toFloat())
            } else {
                it.setX(0f)
                it.setWidth(getWidth())
                // Centred over the full width but capped at width minus two leading-button widths,
                // e.g. 400 - 2 * 48 = 304, so neither side's buttons are overlapped.
                it.setMaxWidth(getWidth() - (activeButton ?: error("Required value was null.")).getWidth() * 2)
            }
            it.setHeight(controlHeight)
            // Validated again after resizing so getHeight reflects the new height before centring.
            it.validate()

            it.setY(floor(verticalOffset + controlHeight / 2f - it.getHeight() / 2f))
        }
    }

    fun setTrailingInset(trailing: Float) {
        this.trailingInset = trailing
    }

    /**
     * The location title shown in regular mode.
     */
    fun getTitleButton(): HeaderLocationButton = regularTitle

    fun replaceTitleView(title: RsControl?) {
        // The title goes directly above the skin, or at the bottom when there is no skin, so the
        // skin stays behind it.
        var skinIndex = getChildren().indexOf(skin)
        if (skinIndex != -1) {
            skinIndex++
        } else {
            skinIndex = 0
        }
        titleView?.let {
            removeChild(it)
        }
        titleView = title
        title?.let {
            addChildAt(it, skinIndex)
        }
        scheduleUpdate()
    }

    private val editLandscapeController: EditLandscapeController
        get() = modeHolder.editLandscapeController

    private fun onEditLandscapeTitleChange() {
        Clock.getInstance().update()
        updateButtonVisibility()
        scheduleTitleUpdate()
    }

    private fun updateButtonVisibility() {
        // The back button's label shows when edit mode asks for an up button or while a landscape
        // transform is active.
        firstButton.labelVisible = (
            modeHolder.windowMode == AppWindow.WindowMode.EDIT_LANDSCAPE && editLandscapeController.getShowUpButton()
                    || screen.landscapeNest.controller.isTransformActive()
        )
    }

    private fun scheduleTitleUpdate() {
        // Relies on the current title being an RsButton, which holds for the edit-mode title this
        // listener serves.
        val titleButton = titleView as RsButton
        val bar = this
        // Runs later on the thread controller; the dispose check stops a bar torn down in the
        // meantime from touching its children.
        threadController.post {
            if (bar.isDisposed()) return@post
            // Visibility is applied first, so text is set only when the title is shown.
            val visible = bar.editLandscapeController.getShowTitle()
            titleButton.setVisible(visible)
            if (titleButton.isVisible()) {
                val title = bar.editLandscapeController.getGlTitle()
                val label = titleButton.ensureLabel()
                label.setText(title ?: "?")
                titleButton.scheduleUpdate()
            }
            bar.scheduleUpdate()
        }
    }

    companion object
}
