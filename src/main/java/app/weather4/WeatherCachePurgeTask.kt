/*
 * Deletes JSON files in the app data directory that were last modified more than a week ago,
 * running on the background thread. It returns early when the directory is missing or cannot be
 * listed.
 */
package app.weather4

import runtime.Clock
import app.weather2.AppSettings
import java.io.File
import java.io.FileFilter
import rs.core.debug
import rs.core.print
import rs.core.task.ScopedTask

class WeatherCachePurgeTask : ScopedTask(Clock.backgroundThread) {

    override fun doRun() {
        debug("WeatherCachePurgeTask", "doRun")
        val cacheDirectory = File(AppSettings.dataDir)
        if (!cacheDirectory.exists()) {
            return
        }
        // listFiles returns null when the path is not a directory or cannot be read, which the
        // next check handles.
        val files = cacheDirectory.listFiles(FileFilter { file -> isJsonFile(file) })
        if (files == null) {
            return
        }
        print("WeatherCachePurgeTask", "run: " + files.size + " files found")
        var i = 0
        val n = files.size
        while (i < n) {
            val toDelete = files[i]
            // older than one week
            if (System.currentTimeMillis() - toDelete.lastModified() > 604800000L) {
                toDelete.delete()
                print("WeatherCachePurgeTask", "run: removing " + toDelete.name)
            }
            i++
        }
    }

    companion object {

        /**
         * Matches by name suffix only, so subdirectories ending in ".json" are included too.
         */
        private fun isJsonFile(file: File): Boolean {
            val name = file.name
            return name.endsWith(".json")
        }
    }
}
