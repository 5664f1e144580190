package app.core

import platform.ExecutionMode

/**
 * Something that may not be ready yet, such as data still loading.
 */
abstract class ReadinessCheck {

    abstract fun isReady(): Boolean

    /**
     * Runs onReady once ready, starting the work first when it has not begun.
     */
    abstract fun whenReady(onReady: ExecutionMode)
}
