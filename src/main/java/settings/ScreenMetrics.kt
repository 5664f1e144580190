package settings

import debug.DebugFlags

/** The screen's metrics the landscapes place their figures by. */
object ScreenMetrics {
    /** Device pixels per layout pixel; the same ratio the creatures' bodies are scaled by. */
    val pixelRatio: Float
        get() = DebugFlags.pixelRatio
}

fun getMetrics(): ScreenMetrics = ScreenMetrics
