package rs.core.file

import java.io.File
import java.io.IOException
import app.locale.LocaleManager
import app.analytics.Logger
import rs.core.RsError
import rs.core.p
import rs.core.severe
import platform.AppContext

open class TextDiskLoadTask(private val path: String) : FileTask() {

    private var file: File? = null
    private var assetsPath: String? = null

    override fun doRun() {
        if (path.startsWith("cache://")) {
            val relativePath = path.substringAfter("cache://")
            file = File("${AppContext.context().cacheDir}/$relativePath")
        } else if (path.startsWith("assets://")) {
            assetsPath = path.substringAfter("assets://")
        } else {
            file = File(path)
        }
        // Assets are not checked here, because only file-based paths set file.
        if (file != null && isOptional) {
            if (!file!!.exists()) {
                return
            }
        }
        var exception: Throwable? = null
        try {
            val assetsPath = assetsPath
            if (assetsPath != null) {
                p("TextDiskLoadTask", "run: $assetsPath")
                val input = AppContext.context().assets.open(assetsPath)
                try {
                    // The whole stream is read until its end, so the text is the full asset.
                    val buffer = input.readBytes()
                    // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
                    onTextLoaded(String(buffer))
                } finally {
                    try {
                        input.close()
                    } catch (e1: IOException) {
                        // A failed close is recorded and still ends the task with an error.
                        exception = e1
                        Logger.recordException(e1)
                    }
                }
            } else {
                val file = file
                if (file != null) {
                    p("TextDiskLoadTask", "run: ${file.absolutePath}")
                    if (!file.exists()) {
                        if (isOptional) {
                            return
                        }
                        errorFinish(RsError("error", LocaleManager.getString("Error"), null))
                        return
                    }
                    // A null text counts as a read failure and ends the task with an error.
                    val text = FileUtils.readFileText(file)
                    if (text == null) {
                        errorFinish(RsError("error", LocaleManager.getString("Error")))
                        return
                    }
                    onTextLoaded(text)
                }
            }
        } catch (e: IOException) {
            exception = e
            severe("Failed loading json, path: $assetsPath, e...\n$e".trimIndent())
        }
        if (exception != null) {
            errorFinish(RsError("error", LocaleManager.getString("Error"), exception.message))
        }
    }

    protected open fun onTextLoaded(text: String) {
        setResult(text)
    }

    /**
     * assetsPath is null for cache paths and plain file paths.
     */
    override fun toString(): String = "TextDiskLoadTask, assetsPath=$assetsPath"

    companion object
}
