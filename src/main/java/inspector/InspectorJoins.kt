package inspector

import app.button.AlphaSkin
import app.landscape.effects.MiniInspectorView
import app.text.TextField
import app.tween.Tween

// The names the inspector folder uses for members that the mini inspector, the skin and the
// tweens hold under other names.

/** The mini inspector's temperature text, which the full view's text folds into. */
internal val MiniInspectorView.innerDisplay: TextField
    get() = txt

/** Whether the skin takes the touches over it. */
internal var AlphaSkin.isMotionConsumed: Boolean
    get() = isInteractive
    set(value) {
        isInteractive = value
    }

private val progressOf = java.util.WeakHashMap<Tween, Float>()

/** The tween's progress: 0 at the start, 1 at the end (0 until first set). */
internal var Tween.value: Float
    get() = progressOf[this] ?: 0f
    set(v) {
        progressOf[this] = v
        setProgress(v)
    }
