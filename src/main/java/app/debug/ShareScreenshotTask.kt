/*
 * Captures the GL view as a bitmap on the GL thread. Then, on the main thread, it writes the
 * bitmap as a JPEG and, when sharing is requested, passes a URI for the file to share. doStart
 * drives the chain. Cancellation is checked before and after capture and again before saving, and
 * each failure ends the task through errorFinish.
 */
package app.debug

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import app.window.AppWindow
import app.window.ExportScreenshotFileTask
import platform.AppContext
import runtime.Clock
import debug.DebugFlags

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import app.locale.LocaleManager

import rs.core.RsError
import rs.core.print
import rs.core.severe

import app.bitmap.GlScreenshot

/**
 * A mode of 2 crops the capture to a square as wide as the stage. beforeCapture, if given, runs on
 * the GL thread just before the pixels are read.
 */
class ShareScreenshotTask(
    private val window: AppWindow,
    private val path: String,
    private var mode: Int,
    private var beforeCapture: (() -> Any?)?
) : ExportScreenshotFileTask() {

    private fun saveAndShare(bitmap: Bitmap) {
        val context = AppContext.get()
        val screenshotPath = path
        val file = if (screenshotPath.startsWith("cache://")) {
            val fileName = screenshotPath.removePrefix("cache://")
            checkNotNull(context.externalCacheDir ?: context.cacheDir)
            // the screenshot is always written to the internal cache dir
            File("${context.cacheDir}/$fileName")
        } else {
            File(screenshotPath)
        }
        if (file.exists()) {
            file.delete()
        }

        try {
            print("exporting bitmap to " + file.absolutePath)
            // A save failure is logged and ends the task with an error; nothing is shared.
            compressToFile(bitmap, Bitmap.CompressFormat.JPEG, 100, file.absolutePath)
        } catch (e: Exception) {
            severe("file save error...\n$e")
            bitmap.recycle()
            errorFinish(RsError("error", LocaleManager.getString("Error")))
            return
        }
        // The bitmap is recycled on both the failure and the success path once the write is
        // finished.
        bitmap.recycle()
        if (shouldShare()) {
            val exportFile = File(file.absolutePath)
            val uriString =
                if (Build.VERSION.SDK_INT < 24)
                    Uri.fromFile(exportFile).toString()
                else {
                    try {
                        val fileUri = FileProvider.getUriForFile(context, "yo.app.fileprovider", exportFile)
                        fileUri.toString()
                    } catch (e: IllegalArgumentException) {
                        val message = java.lang.String.format("file=%s,exists=%b,isFile=%b", exportFile.absolutePath, exportFile.exists(), exportFile.isFile)

                        DebugFlags.reportError("Unable to share screenshot", message)
                        errorFinish(RsError("error", LocaleManager.getString("Error")))
                        return
                    }
                }
            share(uriString)
        }
        done()
    }

    @Throws(IOException::class)
    private fun compressToFile(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int, path: String) {
        val out = FileOutputStream(path)
        try {
            bitmap.compress(format, quality, out)
            out.flush()
        } finally {
            out.close()
        }
    }

    private fun captureBitmap(): Bitmap? {
        beforeCapture?.invoke()
        val view = window.glView
        if (isCancelled()) return null
        val stage = view.getStage()
        val width = stage.getPixelWidth()
        var height = stage.getPixelHeight()
        if (mode == 2) {
            height = width
        }
        val bitmap = GlScreenshot.readPixels(0, 0, width, height)
        if (isCancelled()) return null
        bitmap.setHasAlpha(false)
        return bitmap
    }

    override fun doStart() {
        window.glThreadController.post {
            // The pixel read runs on the GL thread, and saving is then posted back to the main
            // thread.
            if (isCancelled()) return@post
            val bitmap = captureBitmap()
            Clock.mainThread().post inner@{
                if (isCancelled()) return@inner
                saveAndShare(checkNotNull(bitmap))
            }
        }
    }

}
