/*
 * Loads one image, named by a path or a raw resource id, into a CachedBitmap for BitmapCache.
 * doStart registers the task with BitmapCache and starts an inner BitmapDecodeTask. That task
 * opens the stream, decodes it with either BitmapLoader or BitmapFactory, can extract
 * WallpaperColors, and posts the outcome back through threadController. onDecodeFinished then does
 * one of three things: it releases the bitmap if the task was cancelled, fails with the decode
 * error, or calls done(). The task holds its bitmap only while done() runs, and it leaves
 * BitmapCache in doFinish or in the cancelled branch.
 */
package app.bitmap

import android.app.WallpaperColors
import android.content.Context
import android.content.res.AssetManager
import android.graphics.BitmapFactory
import android.os.Build
import app.cache.BitmapConverter
import bitmap.CachedBitmap
import platform.AppContext
import runtime.Clock
import debug.DebugFlags
import app.locale.LocaleManager
import app.analytics.Analytics2
import app.analytics.Logger
import rs.core.RsError
import rs.core.analyticsAssert
import rs.core.formatStackTrace
import rs.core.print
import rs.core.severe
import rs.core.task.ScopedTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.android.bitmap.TextureUtil
import rs.lib.mp.pixi.BitmapLoader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.HashMap
import java.util.zip.ZipInputStream

class BitmapLoadTask : Task2 {
    /**
     * Set only inside onDecodeFinished and null again once done() returns, so finish listeners
     * must read it during the finish event.
     */
    var bitmap: CachedBitmap? = null
        private set
    /**
     * Filled only when extractColors is set and the device runs API 27 (O_MR1) or newer, which
     * WallpaperColors.fromBitmap requires; it stays null after a failed decode.
     */
    var wallpaperColors: WallpaperColors? = null
    private var context: Context? = null
    /**
     * -1 means the task loads from path; any other value selects the raw resource and changes what
     * key() returns.
     */
    private var resourceId = -1
    private var path: String? = null
    /**
     * Set by the requester before start(); fillColor is passed to TextureUtil.convertToRgba only
     * on the BitmapFactory decode path.
     */
    var extractColors = false
    var fillColor = 0xffffff

    /**
     * Load file.
     */
    constructor(context: Context?, path: String) {
        this.context = context
        this.path = path
        this.name = path
    }

    /**
     * Load a resource.
     */
    constructor(context: Context?, resourceId: Int) {
        this.context = context
        this.resourceId = resourceId
        this.name = "resource=$resourceId"
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // Undoes the BitmapCache.addTask made in doStart.
        BitmapCache.removeTask(this)
    }

    override fun doStart() {
        Clock.threadHost().start()
        if (BitmapCache.isLogging()) print("BitmapLoadTask.doStart(), key=${key()}")
        // The task is registered before decoding starts, so it stays in BitmapCache for the whole
        // decode; doFinish or a cancelled decode removes it.
        BitmapCache.addTask(this)
        // The path is passed even when it is null; openStream then falls back to the raw resource,
        // using the outer resourceId and context.
        BitmapDecodeTask(AppContext.context.assets, path).start()
    }

    /**
     * Returns BitmapCache.keyOf(resourceId) for resource loads and the path itself otherwise;
     * checkNotNull throws IllegalStateException if neither was given.
     */
    fun key(): String {
        return if (resourceId != -1) BitmapCache.keyOf(resourceId) else {
            checkNotNull(path)
        }
    }

    private fun onDecodeFinished(d: CachedBitmap?, e: RsError?) {
        val errorLogger = Logger
        if (BitmapCache.isLogging()) print("BitmapLoadTask.onLoadFinish(), key=${key()}, cancelled=$isCancelled")

        // A cancelled load still receives its decoded bitmap, and it must be released here because
        // no listener will take it. The size estimate uses 4 bytes per pixel and integer division,
        // so 2048x2048 logs 16 MB.
        if (isCancelled) {
            if (d != null) {
                d.release()
                if (BitmapCache.isLogging()) print("bitmap released ${d.width}x${d.height}, ${d.width * d.height * 4 / 1000 / 1000} MB, path=$path")
            }
            bitmap = null
            BitmapCache.removeTask(this)
            return
        }

        // The bitmap is stored before the error check, so the error branch releases any partial
        // result and clears the field again.
        bitmap = d
        if (e != null) {
            d?.release()
            bitmap = null
            errorFinish(e)
            return
        }

        // Neither a bitmap nor an error is recorded to Logger with the path, and the task fails
        // rather than finishing with a null bitmap.
        if (d == null) {
            errorLogger.addContext("myPath", path)
            errorLogger.recordException(java.lang.IllegalStateException("bitmap is null with no error"))
            errorFinish(RsError("error", "bitmap is null, but no error"))
            return
        }

        // Listeners notified inside done() still see bitmap set; clearing it afterwards drops this
        // task's reference and leaves the bitmap with whichever listener took it.
        done()
        bitmap = null
    }

    /**
     * Runs the stream and decode work in Clock.scope() and hands each outcome, including a missing
     * stream, back through threadController.post, so onDecodeFinished and wallpaperColors are
     * written from that thread.
     */
    private inner class BitmapDecodeTask(private val assetManager: AssetManager, private val path: String?) : ScopedTask(Clock.scope()) {
        /**
         * Shadows the outer bitmap; finishLoad passes this one into onDecodeFinished.
         */
        private var bitmap: CachedBitmap? = null

        override fun doRun() {
            val inputStream = openStream()
            if (inputStream == null) {
                severe("bitmap not found, path: \"$path\"")
                threadController.post { finishLoad(this@BitmapLoadTask, null, this, RsError("fileNotFound", "Bitmap not found")) }
                return
            }
            var e: RsError? = null
            // Resource loads (null path) always take the BitmapFactory branch. With
            // useNativeDecoder set, path loads read the whole stream into a byte array for
            // BitmapLoader.
            if (useNativeDecoder && path != null) {
                try {
                    bitmap = BitmapLoader.decodeBitmap(inputStream.readBytes())
                } catch (oom: OutOfMemoryError) {
                    val errorLogger = Logger
                    errorLogger.addContext("path", path)
                    errorLogger.addContext("e", oom.message)
                    errorLogger.recordException(java.lang.OutOfMemoryError("Bitmap load"))
                    val error = RsError("outOfMemory", "Out of memory bitmap load")
                    error.internalMessage = oom.message
                    e = error
                    val eventParams: MutableMap<String, String?> = HashMap()
                    eventParams["path"] = path
                    Analytics2.logEvent("bitmap_load_error_oom", eventParams)
                } catch (ex: Exception) {
                    // In strict mode the exception is also posted to the thread host, where
                    // reportException rethrows it; otherwise only the RsError below reaches
                    // onDecodeFinished.
                    if (DebugFlags.strictMode) {
                        Clock.threadHost().post { reportException(this@BitmapDecodeTask, ex) }
                    }
                    val error = RsError("error", "Bitmap load error")
                    error.internalMessage = ex.message
                    e = error
                    val errorLogger = Logger
                    errorLogger.addContext("path", path)
                    errorLogger.recordException(java.lang.IllegalStateException("Bitmap load error"))
                    val eventParams: MutableMap<String, String?> = HashMap()
                    eventParams["path"] = path
                    Analytics2.logEvent(
                        "bitmap_load_error",
                        eventParams
                    )
                }
            } else {
                try {
                    // A null result becomes Unknown error, so this branch never reports a null
                    // bitmap together with a null error.
                    bitmap = decodeBitmap(inputStream)
                    if (bitmap == null) {
                        e = RsError("error", "Unknown error")
                    }
                } catch (oom: OutOfMemoryError) {
                    analyticsAssert("BitmapLoadTask.OutOfMemory",
                        """
     myPath=$path, e...
     ${formatStackTrace(oom)}
     """.trimIndent())
                    e = RsError("outOfMemory", "Out of memory")
                } catch (rsError: RsError) {
                    // An RsError thrown by decodeBitmap, such as the missing-file case, is passed
                    // on unchanged.
                    e = rsError
                } catch (error: Error) {
                    // Other Errors get a localized message with the throwable's message as detail;
                    // ordinary exceptions are not caught in this branch.
                    e = RsError("error", LocaleManager.getString("Error"), error.message)
                }
            }
            // A failure while closing is ignored because the bitmap or error is already decided.
            try {
                inputStream.close()
            } catch (ex: IOException) {
            }
            var colors: WallpaperColors? = null
            // Colors are extracted only after a successful decode. The CachedBitmap is converted
            // back into an Android Bitmap, which is recycled right after
            // WallpaperColors.fromBitmap so that only the colors are kept.
            if (e == null && extractColors && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                val t0 = Clock.currentTimeMs()
                val bitmap = checkNotNull(BitmapConverter.toBitmap(checkNotNull(this.bitmap)))
                colors = WallpaperColors.fromBitmap(bitmap)
                bitmap.recycle()
                print("wallpaperColors extracted ms=${Clock.currentTimeMs() - t0}, thread=${Thread.currentThread()}")
            }
            threadController.post { finishLoad(this@BitmapLoadTask, colors, this, e) }
        }

        /**
         * Copies the colors to the outer task under the same API check used when extracting them,
         * then hands over the decoded bitmap and the error.
         */
        private fun finishLoad(loadTask: BitmapLoadTask, colors: WallpaperColors?, decodeTask: BitmapDecodeTask, e: RsError?) {
            if (loadTask.extractColors && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                loadTask.wallpaperColors = colors
            }
            loadTask.onDecodeFinished(decodeTask.bitmap, e)
        }

        /**
         * Records the exception with path and stack trace context; in strict mode it is then
         * rethrown on the thread host that ran this posted call.
         */
        private fun reportException(task: BitmapDecodeTask, e: Exception) {
            val errorLogger = Logger
            errorLogger.addContext("path", task.path)
            errorLogger.addContext("e", formatStackTrace(e))
            errorLogger.addContext("e2", e.toString())
            errorLogger.recordException(e)
            if (DebugFlags.strictMode) throw e
        }

        /**
         * Opens the path as an asset, a file or an "archive:entry" inside a zip; without a path, the raw resource.
         */
        private fun openStream(): InputStream? {
            var inputStream: InputStream? = null
            try {
                val context = context
                var filePath = path
                if (filePath != null) {
                    var isAsset = !filePath.contains("://") && !filePath.startsWith("/")
                    if (!isAsset && filePath.startsWith("assets://")) {
                        filePath = filePath.substring("assets://".length)
                        isAsset = true
                    }
                    if (isAsset) {
                        val chunks = filePath.split(":")
                        // Only a path that splits into exactly two parts at colons names a zip
                        // entry. The archive is opened from assets first and from the file system
                        // if that throws IOException.
                        if (chunks.size == 2) {
                            // zip file
                            val zService = try {
                                assetManager.open(chunks[0])
                            } catch (e: IOException) {
                                FileInputStream(chunks[0])
                            }
                            val zin = ZipInputStream(zService)
                            while (true) {
                                val ze = zin.nextEntry
                                if (ze == null) break else if (ze.name == chunks[1]) {
                                    // The ZipInputStream is returned positioned at the matching
                                    // entry, so reads yield only that entry's bytes; doRun closes
                                    // it after decoding.
                                    return zin
                                }
                            }
                            // Reached when no entry matches: the archive is closed and null is
                            // returned, which doRun reports as fileNotFound.
                            zin.close()
                        }
                        else {
                            inputStream = assetManager.open(filePath)
                        }
                    }
                    else {
                        inputStream = FileInputStream(filePath)
                    }
                }
                else if (null != context && resourceId != -1) {
                    // Without a path, the raw resource is opened only when both a context and a
                    // resource id are present; otherwise null is returned.
                    inputStream = context.resources.openRawResource(resourceId)
                }
            } catch (e: IOException) {
                // ignore, will be reported
            }
            return inputStream
        }

        @Throws(RsError::class)
        private fun decodeBitmap(inputStream: InputStream): CachedBitmap? {
            var cachedBitmap: CachedBitmap? = null
            try {
                // BitmapFactory returns null for data it cannot decode. The file check below then
                // picks the RsError to throw: missing file, or a file that exists but did not
                // decode.
                val bitmap = BitmapFactory.decodeStream(inputStream)
                if (bitmap == null) {
                    val myPath2 = checkNotNull(path)
                    val file = File(myPath2)
                    if (!file.exists()) {
                        // bitmap is null, file does not exist
                        val message = LocaleManager.getString("Landscape load error")
                        val internalMessage = "Bitmap file missing, myPath=$path"
                        throw RsError("error", message, internalMessage)
                    }
                    analyticsAssert("BitmapLoadTask.loadJava(), bitmap is null, but file exists", "myPath=$path")
                    val message = LocaleManager.getString("Landscape load error")
                    throw RsError("error", message, "Bitmap is null, but file exists")
                } else {
                    // The RGBA copy is keyed by key() and filled with fillColor, and the Android
                    // Bitmap is recycled so that only the CachedBitmap survives.
                    cachedBitmap = TextureUtil.convertToRgba(bitmap, key(), fillColor)
                    bitmap.recycle()
                }
            } catch (e: IOException) {
                // An IOException here is only logged; the null return then becomes Unknown error
                // in doRun.
                severe("bitmap not found, path: \"$path\"")
            }
            return cachedBitmap
        }

    }

    companion object {
        /**
         * A single switch shared by every BitmapLoadTask; when true, path loads use BitmapLoader
         * instead of BitmapFactory.
         */
        @JvmField
        var useNativeDecoder = true
    }
}
