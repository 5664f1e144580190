/*
 * Drives landscape import for a UI that supplies callbacks for toasts, progress view state, the
 * storage permission wizard and category or landscape updates. A single-landscape import may first
 * park its URI in pendingUri and show the storage wizard, then resume from onActivityResult; a
 * bulk import from a URI runs one task at a time guarded by running and importTask. Task
 * completion handlers in the companion hide progress, clear state and report results through the
 * callbacks. Each public entry point except cancelImport and the state save and restore calls
 * checks that it runs on the expected thread.
 */
package landscape.organizer

import app.locale.LocaleManager
import app.analytics.Analytics2
import controller.ControllerArguments
import activity.ActivityResultData
import ui.MessageEvent
import app.ui.items.ParameterItem
import valrira.ImportResult
import valrira.LandscapeTaskFactory
import rs.core.event.ListenerFactory
import rs.core.print
import rs.core.task.ResultTask
import rs.core.task.TaskEvent
import xb.StorageAccessHolder

/**
 * Controller for importing landscapes into the landscape store.
 *
 * Coordinates all "import" functionality:
 * - Importing a single landscape from a URI
 * - Importing landscapes from a URI and reporting the restored categories
 * - Coordinating storage permission flow when needed
 * - Tracking running state and progress view visibility
 */
class ImportLandscapeController {

    // Callbacks
    lateinit var onShowToast: (MessageEvent) -> Unit
    lateinit var onProgressViewStateChanged: (ParameterItem) -> Unit
    lateinit var onShowStoragePermissionWizard: () -> Unit

    /**
     * Fired when a landscape is successfully imported and ready to be viewed.
     * Parameters:
     * - category: The category of the imported landscape (e.g., "recent")
     * - landscapeId: The ID of the imported landscape
     */
    lateinit var onLandscapeImported: (String, String) -> Unit

    /**
     * Fired when landscapes in a category are updated.
     * Parameters:
     * - category: The category name ("author" or "recent")
     */
    lateinit var onLandscapeCategoryUpdated: (String) -> Unit

    /**
     * Survives instance state through the "imported_landscape_uri" key and is read by request code
     * 1 in onActivityResult.
     */
    private var pendingUri: String? = null

    /**
     * Set true only by importLandscapesFromUri and reset by onImportFinished or cancelImport;
     * single-landscape loads do not touch it.
     */
    private var running = false

    /**
     * Holds only the bulk import task; the task started in startLoadTask is a local and is not
     * stored here.
     */
    private var importTask: ResultTask<*>? = null

    /**
     * Runs the landscape load task for the picked URI and reports the
     * resulting landscape as imported into "recent".
     */
    private fun startLoadTask(picked: String) {
        Analytics2.checkThread()
        val importTask: ResultTask<*> = LandscapeTaskFactory.createLandscapeTask(picked)

        // The listener fires once, and onRestoreFinished also removes every finish listener from
        // the task.
        importTask.onFinishSignal.addOnce(
            ListenerFactory.fromLambda({ r: TaskEvent ->
                onRestoreFinished(importTask, this, importTask, r)
            })
        )
        importTask.start()
    }

    fun importLandscapesFromUri(uriString: String) {
        print("ImportLandscapeController", "importLandscapesFromUri: $:")
        Analytics2.checkThread()
        // A second bulk import while one is running is logged and dropped.
        if (isRunning()) {
            print("ImportLandscapeController", "importLandscapesFromUri: already running")
            return
        }

        // Both checks throw IllegalStateException if state is inconsistent with not running.
        check(importTask == null)
        check(!isRunning())
        setRunning(true)

        onProgressViewStateChanged(
            ParameterItem(true, LocaleManager.getString("Please wait..."), true)
        )

        val task: ResultTask<*> = LandscapeTaskFactory.createImportTask(uriString)
        // This listener stays attached; onImportFinished clears importTask, and cancelImport
        // removes it.
        task.onFinishSignal.listen(
            ListenerFactory.fromLambda({ r: TaskEvent ->
                onImportFinished(this, task, r)
            })
        )
        task.start()
        importTask = task
    }

    fun isRunning(): Boolean {
        Analytics2.checkThread()
        return running
    }

    fun onActivityResult(result: ActivityResultData) {
        Analytics2.checkThread()
        // Any result code other than 10 is ignored with no callback.
        if (result.resultCode != 10) {
            return
        }
        // checkNotNull throws IllegalStateException when data is null, even for request 1, which
        // does not use it.
        val data = checkNotNull(result.data)
        when (val requestCode = result.requestCode) {
            1 -> {
                // Resumes the single import parked by importLandscape; throws if no URI was stored
                // or restored.
                val picked = checkNotNull(pendingUri)
                startLoadTask(picked)
            }
            2 -> {
                // Request 2 treats the returned data as the URI for a bulk import.
                importLandscapesFromUri(data)
            }
            else -> throw IllegalStateException("Unexpected request code $requestCode")
        }
    }

    fun importLandscape(uriString: String) {
        Analytics2.checkThread()
        print("ImportLandscapeController", "import landscape " + uriString)
        val access = StorageAccessHolder.storageAccess
        if (StorageAccessHolder.isSafAvailable()) {
            // Without an available storage directory the URI is kept, the current folder is
            // forgotten and the wizard is shown instead of loading.
            if (!access.isStorageDirAvailable()) {
                pendingUri = uriString
                access.forgetCurrentStorageFolder()
                onShowStoragePermissionWizard()
                return
            }
        }

        onProgressViewStateChanged(ParameterItem(true))

        startLoadTask(uriString)
    }

    /**
     * Listeners are removed before cancel so onImportFinished cannot run afterwards; running is
     * reset even when no task exists.
     */
    fun cancelImport() {
        print("ImportLandscapeController", "onImportCancel")
        onProgressViewStateChanged(ParameterItem(false))
        val task = importTask
        if (task != null) {
            // Prevent late callbacks after cancellation
            task.onFinishSignal.removeAll()
            task.cancel()
            importTask = null
        }
        setRunning(false)
    }

    fun onRestoreInstanceState(state: ControllerArguments) {
        print("ImportLandscapeController", "onRestoreInstanceState")
        pendingUri = state.getString("imported_landscape_uri")
    }

    fun onSaveInstanceState(outState: ControllerArguments) {
        print("ImportLandscapeController", "onSaveInstanceState")
        val uri = pendingUri
        // Nothing is written when no URI is pending.
        if (uri != null) {
            outState.putString("imported_landscape_uri", uri)
        }
    }

    companion object {
        /**
         * The only caller passes the same task as both the first and third argument.
         */
        private fun onRestoreFinished(onLandscapeRestored: ResultTask<*>, controller: ImportLandscapeController, task: ResultTask<*>, r: TaskEvent) {
            onLandscapeRestored.onFinishSignal.removeAll()
            controller.onProgressViewStateChanged(ParameterItem(false))
            // A non-null id is reported as imported into "recent"; a null id only hides the
            // progress view.
            val id = task.produceResult() as String?
            if (id != null) {
                // Single landscape imports to recent
                controller.onLandscapeImported("recent", id)
            }
        }

        /**
         * Both category callbacks may fire for one result, and then the "restored" toast is shown;
         * with neither, the "No landscapes found" toast is shown.
         */
        private fun onImportFinished(controller: ImportLandscapeController, task: ResultTask<*>, r: TaskEvent) {
            controller.setRunning(false)
            val result = task.produceResult() as ImportResult
            controller.importTask = null
            controller.onProgressViewStateChanged(ParameterItem(false))
            if (result.hasAuthor()) {
                controller.onLandscapeCategoryUpdated("author")
            }
            if (result.hasRecent()) {
                controller.onLandscapeCategoryUpdated("recent")
            }
            if (!result.hasAuthor() && !result.hasRecent()) {
                controller.onShowToast(
                    MessageEvent(
                        LocaleManager.getString("No landscapes found"), true
                    )
                )
            } else {
                controller.onShowToast(
                    MessageEvent(
                        LocaleManager.getString("Your landscapes restored"), true
                    )
                )
            }
        }
    }

    private fun setRunning(value: Boolean) {
        Analytics2.checkThread()
        running = value
    }
}
