/*
 * Finds the first free landscape name of the form "p<n>". It counts up from the index stored in
 * AppOptions and asks a LandscapeNameChecker about each candidate. The result is foundName
 * together with lastIndex; the caller stores lastIndex only after a save succeeds.
 */
package ui

import rs.core.RsError
import rs.core.severe
import rs.core.task.ResultTask
import xb.StorageAccessHolder
import yo.core.options.AppOptions
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

class FindAvailableLandscapeName(
        private val landscapeStorage: LandscapeNameChecker
) : ResultTask<String?>() {
    private var foundName: String? = null
    var lastIndex: Long = 0
        private set

    companion object Factory {
        /**
         * A non-zero eraseMode is used directly as the folder type. With 0, the SAF storage
         * checker is used when SAF is available and its storage is initialized; otherwise a file
         * checker with a fixed folder type is used.
         */
        fun createStorage(eraseMode: Int): LandscapeNameChecker {
            return if (eraseMode != 0) {
                FileLandscapeNameChecker(eraseMode)
            } else if (StorageAccessHolder.isSafAvailable()) {
                if (YoStorage.landscapeStorage.isInitialized()) {
                    StorageLandscapeNameChecker()
                } else {
                    FileLandscapeNameChecker(6)
                }
            } else {
                FileLandscapeNameChecker(1)
            }
        }
    }

    /**
     * Example: with stored index 4, p5 is tried first, then p6 if p5 is taken, and so on. A
     * checker exception is logged and stops the search. If no name was found, the task ends with
     * an error.
     */
    override fun doRun() {
        var number = AppOptions.readIndex()
        while (true) {
            number += 1
            if (number >= Long.MAX_VALUE) {
                break
            }
            try {
                val name = "p$number"
                if (landscapeStorage.isNameTaken(name)) {
                    continue
                }
                foundName = name
                lastIndex = number
                break
            } catch (e: Exception) {
                severe(e)
                break
            }
        }
        if (produceResult() == null) {
            errorFinish(RsError("FindAvailableLandscapeName", "Problem finding available name"))
        }
    }

    override fun produceResult(): String? {
        return foundName
    }

}
