package inspector

import app.tween.Tween

// The names the inspector folder uses for members that the tweens hold under other names.

private val progressOf = java.util.WeakHashMap<Tween, Float>()

/** The tween's progress: 0 at the start, 1 at the end (0 until first set). */
internal var Tween.value: Float
    get() = progressOf[this] ?: 0f
    set(v) {
        progressOf[this] = v
        setProgress(v)
    }
