/*
 * A zero-argument function reference that calls paintScreenshotStage on its ShareController
 * receiver when invoked.
 */
package app.debug

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PaintScreenshotStage(receiver: Any) : FunctionReferenceImpl(0, receiver, ShareController::class.java, "paintScreenshotStage", "paintScreenshotStage()V", 0), () -> Any? {
    override fun invoke() {
        (receiver as ShareController).paintScreenshotStage()
    }
}
