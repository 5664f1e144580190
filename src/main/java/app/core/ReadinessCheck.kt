package app.core

import platform.ExecutionMode

/**
 * Something that must be ready before its user goes on: an activity waits on it before it builds
 * its content.
 */
abstract class ReadinessCheck {
    /** Returns true when the represented operation is ready. */
    abstract fun isReady(): Boolean

    /**
     * Runs [onReady] when the represented operation is ready, starting the operation if it has
     * not started yet.
     */
    abstract fun whenReady(onReady: ExecutionMode)
}
