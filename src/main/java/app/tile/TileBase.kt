package app.tile

import rs.core.event.ActionSignal

/**
 * A tile request: performRequest fetches the tile, stores its bytes and whether it succeeded,
 * then fires onFinish.
 */
abstract class TileBase {
    val onFinish = ActionSignal()

    private var data: ByteArray? = null

    private var success = false

    private var deferFrame = false

    abstract fun performRequest()

    fun getData(): Any? = data

    fun setBytes(bytes: ByteArray?) {
        data = bytes
    }

    fun isSuccess(): Boolean = success

    fun setSuccess(value: Boolean) {
        success = value
    }

    /** True when the result is to be shown with the next frame rather than at once. */
    fun isDeferFrame(): Boolean = deferFrame

    fun setDeferFrame(value: Boolean) {
        deferFrame = value
    }
}
