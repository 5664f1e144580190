package app.window

import rs.core.task.Task2

/**
 * Saves a screenshot of the window to a file. A task made for sharing keeps the shareable uri of
 * that file as its result (getResultUri), from which the caller sends the share intent.
 */
abstract class ExportScreenshotFileTask : Task2() {
    private var forSharing = false
    private var resultUri: String? = null

    fun setForSharing(value: Boolean) {
        forSharing = value
    }

    fun shouldShare(): Boolean = forSharing

    fun share(uri: String) {
        resultUri = uri
    }

    fun getResultUri(): String? = resultUri
}
