/*
 * Composite task that builds a share intent for a landscape and exposes it through shareIntent.
 * doInit queues a check of whether the landscape's id is a directory. If it is not, its finish
 * handler builds a direct share intent. If it is, the handler adds a ZipTask and builds a
 * file-provider share intent from that task's output.
 */
package app.debug

import android.content.Intent
import app.media.input.ShareIntents
import app.storage.ZipTask
import platform.AppContext
import java.io.File
import photo.PhotoLoader
import rs.core.task.CompositeTask
import rs.core.task.ResultTask
import yo.lib.mp.model.landscape.LandscapeInfo

class ShareIntentTask(val landscapeInfo: LandscapeInfo) : CompositeTask() {
    var shareIntent: Intent? = null
        private set

    /**
     * The result stays false until doRun runs, and it holds only the PhotoLoader.isDirectory check
     * for the landscape id.
     */
    private fun createSaveTask(): ResultTask<Boolean> {
        return object: ResultTask<Boolean>() {
            private var result = false

            override fun doRun() {
                result = PhotoLoader.isDirectory(landscapeInfo.id)
            }

            override fun produceResult(): Boolean {
                return result
            }
        }
    }

    private fun buildShareIntent() {
        shareIntent = ShareController.createShareIntent(AppContext.get(), landscapeInfo)
    }

    private fun shareLandscape(isDir: Boolean) {
        rs.core.print("AuthorLandscape", "sharing landscape type isDir=$isDir")
        if (!isDir) {
            buildShareIntent()
            return;
        }
        val task = ZipTask(landscapeInfo)
        task.onFinishSignal.addFunctionDeferred {
            val outputFile = task.outputFile
            // If the zip produced no output file, shareIntent stays null.
            if (outputFile != null) {
                buildFileShareIntent(outputFile)
            }
        }
        add(task)

    }

    private fun buildFileShareIntent(file: File) {
        val bundle = ShareIntents.createFileBundle(AppContext.get(), file, "yo.app.fileprovider")
        shareIntent = ShareIntents.createShareIntent(bundle)
    }

    override fun doInit() {
        val task = createSaveTask()
        task.onFinishSignal.addFunctionDeferred {
            shareLandscape(task.produceResult() == true)
        }
        add(task)
    }
}
