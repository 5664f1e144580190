package rs.lib.mp.pixi

/**
 * Pointer event of the stage: a platform subclass (app.scene2.MotionEventInput) keeps the native
 * event and answers the per-pointer queries. button reads the pointer count and pointerCount2 the
 * action index, as the stage's touch controllers use them.
 */
abstract class MotionEvent2(type: Int, localX: Float, localY: Float, timestamp: Long) : InputEvent(type, localX, localY, timestamp) {
    abstract val maxPointerCount2: Int

    abstract fun getPointerCount(): Int

    override fun getButton(): Int = getPointerCount()

    override fun getPointerCount2(): Int = maxPointerCount2
}
