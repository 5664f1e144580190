/*
 * Maps each kind of request to its concrete task class; instance simply returns the object itself.
 * Binary requests become multipart upload tasks, and JSON posts become text post tasks.
 */
package app.net

object TaskFactory {

    @JvmStatic
    val instance: TaskFactory
        get() = this

    fun createFileDownloadTask(url: String, destinationPath: String): AbstractDownloadTask {
        return DownloadTask(url, destinationPath)
    }

    fun createBytesTask(url: String): BinaryDownloadTask {
        return BytesTask(url)
    }

    fun createStringTask(url: String): HttpGetTextTask {
        return StringTask(url)
    }

    fun createBinaryTask(url: String): BinaryTask {
        return MultipartUploadTask(url)
    }

    fun createJsonPostTask(url: String, text: String): JsonPostTask {
        return PostTextTask(url, text)
    }
}
