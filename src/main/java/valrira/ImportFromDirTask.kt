/*
 * Runs LandscapeDirImporter over a directory URI as a task and reduces the copied files to two
 * flags. The first flag tells whether any file went to the MY storage dir, the second whether any
 * went to IMPORTED. Cancelling stops the importer before cancelling the task itself.
 */
package valrira

import rs.core.print
import rs.core.task.ResultTask
import yo.lib.mp.model.landscape.saf.LandscapeStorage

/**
 * Imports yla-files from an arbitrary directory.
 */
internal class ImportFromDirTask(
    private val uriString: String,
) : ResultTask<ImportResult>() {

    /**
     * This is lateinit and set only by doRun, so reading it before doRun finishes throws
     * UninitializedPropertyAccessException.
     */
    lateinit var result: ImportResult

    override fun produceResult(): ImportResult = result

    private val importer = LandscapeDirImporter()

    override fun doCancel() {
        cancelImport()
        super.doCancel()
    }

    override fun doRun() {
        val importedFiles = importer.importLandscapes(uriString)
        print(TAG, "imported ${importedFiles.size} items")
        // An empty list covers a cancelled import as well as a tree with nothing found.
        if (importedFiles.isEmpty()) {
            result =
                ImportResult(
                    hasNewLandscapes = false,
                    hasImportedLandscapes = false
                )
            return
        }

        var hasNewLandscapes = false
        var hasImportedLandscapes = false
        for (fileTarget in importedFiles) {
            // Each flag is set once and never cleared: targets [MY, MY, IMPORTED] give true for
            // the first file, skip the second, and set hasImportedLandscapes on the third.
            if (!hasNewLandscapes && fileTarget.targetDir == LandscapeStorage.StorageDirType.MY.value) {
                hasNewLandscapes = true
            } else if (
                !hasImportedLandscapes &&
                fileTarget.targetDir == LandscapeStorage.StorageDirType.IMPORTED.value
            ) {
                hasImportedLandscapes = true
            }
        }

        result =
            ImportResult(
                hasNewLandscapes = hasNewLandscapes,
                hasImportedLandscapes = hasImportedLandscapes
            )
    }

    fun cancelImport() {
        importer.cancel()
        cancel()
    }

    companion object {
        private const val TAG = "ImportFromDirTask"
    }
}
