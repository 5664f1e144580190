package app.landscape.effects

import app.button.ControlValidator
import app.button.RsButton
import landscape2.Landscape
import landscape2.LandscapeEvent
import landscape2.ScreenController
import rs.core.RsError
import rs.core.event.FunctionSignal
import rs.core.task.Task2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.ui.SkinnedContainer
import rs.lib.mp.ui.layout.Layout
import widget.ProgressBar

// The names the landscape panels use for members that the display tree, the landscape and the
// controls hold under other names.

/** The landscape's content task: the watcher every loading task of the landscape reports to. */
internal val Landscape.task: Task2
    get() = contentWatcher

/** True while content tasks of the landscape wait, failed, for a retry or a give-up. */
internal val Landscape.isPreloading: Boolean
    get() = hasPendingTasks()

/** Retries (load) or gives up (not load) the failed content tasks; start retries them recursively. */
internal fun Landscape.requestContent(load: Boolean, start: Boolean) {
    completePendingTasks(load, start)
}

internal val ScreenController.eventStream: FunctionSignal
    get() = landscapeChange

internal val LandscapeEvent.previous: Landscape?
    get() = oldLandscape

internal val LandscapeEvent.current: Landscape?
    get() = newLandscape

internal val RenderStage.ui: ControlValidator
    get() = manager

internal val RsError.errorMessage: String?
    get() = getErrorMessage()

internal fun <T> FunctionSignal.add(f: (T) -> Unit) {
    connect(f)
}

internal fun <T> FunctionSignal.remove(f: (T) -> Unit) {
    disconnect(f)
}

internal var SkinnedContainer.skin: DisplayObject?
    get() = getSkin()
    set(value) = setSkin(value)

internal val SkinnedContainer.contentContainer: app.button.RsControl?
    get() = content

internal var Layout.spacing: Float
    get() = gap
    set(value) {
        gap = value
    }

/** The name of the stage property the button's alpha is read from. */
internal var RsButton.skinName: String?
    get() = alphaName
    set(value) {
        alphaName = value
    }

/** Initializes the button with its label, which the panel reads before any text is set. */
internal fun RsButton.setup() {
    initialize()
    ensureLabel()
}

internal var RsButton.textWrap: Boolean
    get() = labelWrap
    set(value) {
        labelWrap = value
    }

internal var RsButton.isLayoutFixed: Boolean
    get() = layoutFixed
    set(value) {
        layoutFixed = value
    }

internal val RsButton.onAction: FunctionSignal
    get() = onPress

/** The button's icon. */
internal var RsButton.skin: DisplayObject?
    get() = content
    set(value) {
        content = value as rs.lib.mp.pixi.TextureDisplayObject?
    }

private class BarLook(var color: Int = 0xFFFFFF, var lightColor: Int = 0xFFFFFF, var topPadding: Float = 0f, var bottomPadding: Float = 0f)

private val barLooks = java.util.WeakHashMap<ProgressBar, BarLook>()

private val ProgressBar.look: BarLook
    get() = barLooks.getOrPut(this) { BarLook() }

/** The fill colour. */
internal var ProgressBar.color: Int
    get() = look.color
    set(value) {
        look.color = value
        setFillColor(value)
    }

/** The track colour. */
internal var ProgressBar.lightColor: Int
    get() = look.lightColor
    set(value) {
        look.lightColor = value
        setTrackColor(value)
    }

// Kept for the bar; widget.ProgressBar draws its track and fill over its whole height and does
// not read them.
internal var ProgressBar.topPadding: Float
    get() = look.topPadding
    set(value) {
        look.topPadding = value
    }

internal var ProgressBar.bottomPadding: Float
    get() = look.bottomPadding
    set(value) {
        look.bottomPadding = value
    }

/** What a control tells its container: its size changed. */
internal val app.button.RsControl.eventStream: FunctionSignal
    get() = sizeChanged

internal val RenderStage.isLandscapeOrientation: Boolean
    get() = isLandscape()

internal val RenderStage.resizeEvent: FunctionSignal
    get() = sizeEvents

internal fun app.button.ControlRegistry.getSmallTextStyle(): app.text.FontStyle = smallFontStyle

internal val app.button.ControlRegistry.textStyle: app.text.FontStyle
    get() = getDefaultFontStyle()

internal fun DisplayObject.isStageAttached(): Boolean = isOnStage()

internal fun DisplayObject.isWorldEnabled(): Boolean = isWorldEnabled

internal fun rs.lib.mp.pixi.UiAtlas.createImage(name: String): rs.lib.mp.pixi.TextureDisplayObject = createSprite(name)

/** The touch area: the larger of the control and its hit size, centred on the control. */
internal var app.button.RsControl.hitWidth: Float
    get() = contentWidth
    set(value) {
        contentWidth = value
    }

internal var app.button.RsControl.hitHeight: Float
    get() = contentHeight
    set(value) {
        contentHeight = value
    }

internal var app.text.TextField.fontStyle: app.text.FontStyle
    get() = getFontStyle()
    set(value) = setFontStyle(value)

internal fun SkinnedContainer.isSkinInvalid(): Boolean = isInvalid()

internal val app.time.DelayTimer.elapsed: Long
    get() = getElapsed()

internal val ScreenController.landscapeSwitch: FunctionSignal
    get() = landscapeChange

/** The style the control's skin handler is chosen by. */
internal var app.button.RsControl.typeName: String?
    get() = getStyleName()
    set(value) {
        if (value != null) setStyleName(value)
    }

/** Actions whose id starts with "#" are for testing: shown in debug builds only. */
internal val debug.DebugFlags.showHiddenActions: Boolean
    get() = isDebug

private val uiOptionsChange: FunctionSignal by lazy {
    FunctionSignal().also { signal -> yo.lib.mp.model.YoModel.options.onChange.add { signal.emit(null) } }
}

/** Told whenever the options (the ui options among them) change. */
internal val yo.core.options.Options.ui: FunctionSignal
    get() = uiOptionsChange
