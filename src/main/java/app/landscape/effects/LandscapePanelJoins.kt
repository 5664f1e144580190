package app.landscape.effects

import app.button.RsButton
import rs.core.event.FunctionSignal
import rs.lib.mp.pixi.DisplayObject
import widget.ProgressBar

// The names the landscape panels use for members that the display tree, the landscape and the
// controls hold under other names.

/** Initializes the button with its label, which the panel reads before any text is set. */
internal fun RsButton.setup() {
    initialize()
    ensureLabel()
}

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

/** The style the control's skin handler is chosen by. */
internal var app.button.RsControl.typeName: String?
    get() = getStyleName()
    set(value) {
        if (value != null) setStyleName(value)
    }

private val uiOptionsChange: FunctionSignal by lazy {
    FunctionSignal().also { signal -> yo.lib.mp.model.YoModel.options.onChange.add { signal.emit(null) } }
}

/** Told whenever the options (the ui options among them) change. */
internal val yo.core.options.Options.ui: FunctionSignal
    get() = uiOptionsChange
