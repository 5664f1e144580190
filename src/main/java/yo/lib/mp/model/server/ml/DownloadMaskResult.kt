package yo.lib.mp.model.server.ml

/**
 * What the sky mask server answered: the mask image's bytes when it is ready, or the task status
 * (processing time, error) while it is not.
 */
class DownloadMaskResult {
    private var maskBytes: ByteArray? = null
    private var taskStatus: SkyMaskInferenceTaskStatus? = null

    fun getMaskBytes(): ByteArray? = maskBytes

    fun setMaskBytes(value: ByteArray?) {
        maskBytes = value
    }

    fun getTaskStatus(): SkyMaskInferenceTaskStatus? = taskStatus

    fun setTaskStatus(value: SkyMaskInferenceTaskStatus?) {
        taskStatus = value
    }

    override fun toString(): String = "DownloadMaskResult(bytes=${maskBytes?.size}, status=$taskStatus)"
}
