package app.bitmap

import android.graphics.Bitmap
import bitmap.CachedBitmap

/**
 * One instance holds one bitmap (a thumbnail loader's result). The companion is the app's shared
 * bitmap registry, used on the thread host only: the running load task of each key, which
 * requests may join, and the decoded bitmaps, counted by the requests that hold them and
 * released when the last one lets go.
 */
class BitmapCache(private var bitmap: Bitmap?) {

    fun setBitmap(value: Bitmap?) {
        bitmap = value
    }

    fun clear() {
        bitmap = null
    }

    fun isStatsEnabled(): Boolean = isLogging()

    private class Entry(val bitmap: CachedBitmap, var count: Int)

    companion object {
        @JvmStatic
        val instance = BitmapCache(null)

        private var logging = false
        private val tasks = HashMap<String, BitmapLoadTask>()
        private val joinCounts = HashMap<String, Int>()
        private val entries = HashMap<String, Entry>()

        @JvmStatic
        fun isLogging(): Boolean = logging

        @JvmStatic
        fun keyOf(resourceId: Int): String = "resource:$resourceId"

        @JvmStatic
        fun addTask(task: BitmapLoadTask) {
            tasks[task.key()] = task
        }

        /**
         * The finished task's bitmap enters the cache, held by the request that started the task
         * and each one that joined it.
         */
        @JvmStatic
        fun removeTask(task: BitmapLoadTask) {
            val key = task.key()
            if (tasks[key] !== task) return
            tasks.remove(key)
            val joined = joinCounts.remove(key) ?: 0
            val bitmap = task.bitmap
            if (!task.isCancelled && bitmap != null) {
                entries[key] = Entry(bitmap, 1 + joined)
            }
        }

        @JvmStatic
        fun getTaskByPath(path: String): BitmapLoadTask? = joinTask(path)

        @JvmStatic
        fun getTaskByResourceId(resourceId: Int): BitmapLoadTask? = joinTask(keyOf(resourceId))

        private fun joinTask(key: String): BitmapLoadTask? {
            val task = tasks[key] ?: return null
            joinCounts[key] = (joinCounts[key] ?: 0) + 1
            return task
        }

        /**
         * A task of the key that was cancelled, or whose thread was given up (the GL thread of a
         * window disposed while it loaded; it would never finish), is dropped, so no request joins it.
         */
        @JvmStatic
        fun releaseTaskByPath(path: String) {
            releaseTask(path)
        }

        @JvmStatic
        fun releaseTaskByResourceId(resourceId: Int) {
            releaseTask(keyOf(resourceId))
        }

        private fun releaseTask(key: String) {
            val task = tasks[key] ?: return
            if (task.isCancelled || task.threadController.isDisposed) {
                tasks.remove(key)
                joinCounts.remove(key)
            }
        }

        @JvmStatic
        fun getBitmapByPath(path: String): CachedBitmap? = takeBitmap(path)

        @JvmStatic
        fun getBitmapByResourceId(resourceId: Int): CachedBitmap? = takeBitmap(keyOf(resourceId))

        private fun takeBitmap(key: String): CachedBitmap? {
            val entry = entries[key] ?: return null
            entry.count++
            return entry.bitmap
        }

        @JvmStatic
        fun releasePath(path: String) {
            releaseBitmap(path)
        }

        @JvmStatic
        fun releaseResource(resourceId: Int) {
            releaseBitmap(keyOf(resourceId))
        }

        private fun releaseBitmap(key: String) {
            val entry = entries[key] ?: return
            entry.count--
            if (entry.count <= 0) {
                entries.remove(key)
                entry.bitmap.release()
            }
        }

        @JvmStatic
        fun hasItems(): Boolean = entries.isNotEmpty() || tasks.isNotEmpty()

        @JvmStatic
        fun getStats(): String {
            var bytes = 0L
            for (entry in entries.values) {
                bytes += entry.bitmap.width.toLong() * entry.bitmap.height * 4
            }
            return "bitmaps=${entries.size}, tasks=${tasks.size}, ${bytes / 1000 / 1000} MB"
        }

        @JvmStatic
        fun dump(): String {
            val text = StringBuilder()
            for ((key, entry) in entries) {
                text.append(key).append(", count=").append(entry.count).append(", ")
                    .append(entry.bitmap.width).append("x").append(entry.bitmap.height).append("\n")
            }
            for (key in tasks.keys) {
                text.append(key).append(", loading\n")
            }
            return text.toString()
        }
    }
}
