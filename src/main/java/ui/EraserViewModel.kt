/*
 * Holds one photo landscape through masking and saving. startErase runs a PhotoMaskLoadTask and
 * hands its result to onLandscapeLoaded. startSave builds a CompositeTask that either finds a free
 * "p<number>" name and queues a SaveLandscapeTask, or writes the manifest and a PNG mask into the
 * landscape's existing location. The eraseTask and saveTask fields act as busy flags: isErasing
 * and isSaving read them, and check() guards read them to refuse a second start. Results go out
 * only through nullable callbacks and ObservableValues, all dropped in onCleared, and params from
 * setParams are read only when the name search finishes.
 */
package ui

import android.graphics.Bitmap
import android.os.Bundle
import androidx.lifecycle.ViewModel
import app.landscape.task.SaveLandscapeTask
import app.locale.LocaleManager
import app.photo.PhotoMaskLoadTask
import java.io.ByteArrayOutputStream
import ui.MessageEvent
import photo.PhotoData
import rs.core.RsError
import rs.core.event.Event
import rs.core.event.ObservableValue
import rs.core.file.DirectoryPath
import rs.core.print
import rs.core.task.CompositeTask
import rs.core.task.ResultTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import valdero.ValdeRoType
import xb.StorageAccessHolder
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewManifest
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.UrlContent
import yo.lib.mp.model.storage.YoStorage

class EraserViewModel : ViewModel() {
    /**
     * Callbacks are set by the owner and nulled in onCleared; every call site uses ?.invoke, so an
     * unset callback is skipped.
     */
    var onNavigate: ((ValdeRoType) -> Unit)? = null
    var onDismiss: (() -> Unit)? = null
    var onReset: (() -> Unit)? = null
    var onError: ((MessageEvent) -> Unit)? = null
    /**
     * navigateScreen posts SKY_EDITOR here when asked to go forward from ROTATE.
     */
    var statusEvent = ObservableValue<Any?>(null)

    var onSaved: ((Boolean) -> Unit)? = null

    /**
     * True from startSave until onSaveFinished, whether the save succeeds or fails.
     */
    val savingState = ObservableValue(false)

    var onCleanup: (() -> Unit)? = null

    /**
     * The landscape being edited; startErase, startSave and createSaveTask throw
     * IllegalStateException through checkNotNull if it is null.
     */
    var landscape: PhotoData? = null

    var onLandscapeLoaded: ((PhotoData?) -> Unit)? = null

    private var eraseTask: PhotoMaskLoadTask? = null

    private var backupLandscape: PhotoData? = null

    /**
     * Non-null while a save runs; onSaveFinished or releaseOnWatchFinished sets it back to null.
     */
    private var saveTask: CompositeTask? = null
    /**
     * Reset to 0 by startSave and onSaveFinished, so createStorage and SaveLandscapeTask receive 0
     * in the shown flows.
     */
    private var eraseMode = 0
    /**
     * Starts as an empty Bundle, so the overwrite lookup falls back to false until setParams is
     * called.
     */
    private var params = Bundle()
    private val onFindNameFinishedCallback: (Event) -> Unit = { event -> onFindNameFinished(event) }

    companion object Factory {
        /**
         * The copy gets a fresh "#temp" info and a "picture" manifest holding only the source
         * manifest's name; sourceLandscape is passed to PhotoData as its second argument. Throws
         * if the source has no info.
         */
        fun copyLandscape(sourceLandscape: PhotoData): PhotoData {
            val info = LandscapeInfo("#temp")
            val manifest = LandscapeManifest().apply { type = "picture" }
            manifest.name = checkNotNull(sourceLandscape.info).manifest.name
            info.setManifest(manifest)
            return PhotoData(info, sourceLandscape)
        }
    }


    /**
     * The result may be null and is passed on as is; the landscape field is not changed here.
     * Clearing eraseTask makes isErasing false and lets startErase run again.
     */
    private fun onEraseFinished(task: PhotoMaskLoadTask, e: TaskEvent) {
        val resultLandscape = task.produceResult()
        print("AuthorLandscape.EraserViewModel", "landscape loaded: ${resultLandscape?.id()}, ${task.produceResult()}")
        onLandscapeLoaded?.invoke(task.produceResult())
        eraseTask = null
    }

    /**
     * Saves into the landscape's own location: sourceId is the source's id if there is a source,
     * otherwise the landscape's own info id. An archive is saved whole by SaveLandscapeTask; a
     * directory gets landscape.ywlj from the serialized manifest, then a mask task whose finish
     * queues mask.png.
     */
    private fun createSaveTask(): Task2 {
        val landscape = checkNotNull(this.landscape)
        val sourceLandscapeId = landscape.source?.id()
        if (sourceLandscapeId != null) {
            print("AuthorLandscape.EraserViewModel", "saveExistingLandscape: sourceLandscapeId=$sourceLandscapeId")
        }
        val sourceId = sourceLandscapeId ?: checkNotNull(landscape.info?.id)
        val isArchive = when {
            sourceId.startsWith("file://") -> !DirectoryPath(sourceId).isDirectory()
            sourceId.startsWith("content://") -> !UrlContent.isDirectory(sourceId)
            else -> false
        }
        print("AuthorLandscape.EraserViewModel", "saving landscape isArchive=$isArchive ")
        if (isArchive) {
            return SaveLandscapeTask(0, landscape, null)
        }
        val saveTask = CompositeTask()
        val info = checkNotNull(landscape.info)
        saveTask.add(
            YoModel.landscapeManager.diskRepo.saveFile(
                sourceId, "landscape.ywlj", info.manifest.serializeToString()
            )
        )
        val maskTask = createMaskTask()
        // The mask bytes exist only after the mask task runs, so the mask.png write is queued from
        // its finish signal rather than up front.
        maskTask.onFinishSignal.addFunctionDeferred {
            saveMaskFile(maskTask, sourceId, saveTask, it as TaskEvent)
        }
        saveTask.add(maskTask, false, "successive")
        return saveTask
    }

    /**
     * Returns without queueing anything when compression failed or produced no bytes, so no
     * mask.png is written in that case.
     */
    private fun saveMaskFile(maskTask: ResultTask<ByteArray>, savedPath: String, saveTask: CompositeTask, e: TaskEvent) {
        print("AuthorLandscape", "compressing mask success=${maskTask.isSuccess}")
        if (!maskTask.isSuccess || maskTask.produceResult() == null) {
            return
        }
        val saveMaskTask = YoModel.landscapeManager.diskRepo.saveFile(savedPath, checkNotNull(maskTask.produceResult()), "mask.png", "image/png")
        saveMaskTask.onStartSignal.addFunctionDeferred { onSaveMaskStarted(it as TaskEvent) }
        saveTask.add(saveMaskTask, false, "successive")
    }

    private fun onSaveMaskStarted(e: TaskEvent) {
        print("AuthorLandscape", "save mask task started")
    }

    /**
     * Reads landscape.bitmap when the task runs, not when it is created. A null bitmap ends the
     * run with a null result and no error, which saveMaskFile then skips. A failed compress ends
     * the task with an error through setError.
     */
    private fun createMaskTask(): ResultTask<ByteArray> {
        return object : ResultTask<ByteArray>() {
            private var result: ByteArray? = null

            override fun doRun() {
                val bitmap = landscape?.bitmap ?: return
                val stream = ByteArrayOutputStream()
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                    setError(rs.core.RsError("error", "Compressing failed"))
                    return
                }
                stream.flush()
                result = stream.toByteArray()
            }

            override fun produceResult(): ByteArray?  = result
        }
    }

    /**
     * State is reset before any callback, so isSaving is already false inside them. On failure the
     * error message is shown and the screen dismissed; onSaved is reached only on success and so
     * always gets true.
     */
    private fun onSaveFinished(saveTask: CompositeTask, e: TaskEvent) {
        print("AuthorLandscape.EraserViewModel", "saveLandscape: success=${saveTask.isSuccess}")
        this.saveTask = null
        eraseMode = 0
        savingState.setValue(false)
        if (!saveTask.isSuccess) {
            onError?.invoke(MessageEvent(LocaleManager.getString("Error"), true))
            onDismiss?.invoke()
            return
        }

        onSaved?.invoke(saveTask.isSuccess)
    }

    /**
     * Gives the found name to the landscape and queues the save of the new landscape.
     */
    private fun onFindNameFinished(e: Event) {
        // The cast holds because this handler is registered only on a FindAvailableLandscapeName.
        // With no name found it returns without queueing a save.
        val findNameTask = (e as TaskEvent).task as FindAvailableLandscapeName
        print("AuthorLandscape.EraserViewModel", "onFindLandscapeNameFinish: name=${findNameTask.produceResult()}")
        val name = findNameTask.produceResult() ?: return
        val index = findNameTask.lastIndex
        checkNotNull(this.saveTask)
        val landscape = checkNotNull(this.landscape)
        val info = checkNotNull(landscape.info)
        // The name is set on a copy of the manifest, which then replaces the info's manifest.
        val manifest = info.manifest.copy()
        manifest.name = name
        info.setManifest(manifest)

        val task = SaveLandscapeTask(eraseMode, landscape, name)
        task.isOverwrite = params.getBoolean("param_remove_source", false)
        // The index is stored only when the save succeeds, so a failed save leaves the next search
        // starting from the same stored index.
        task.onFinishSignal.addFunctionDeferred { saveIndexIfSuccess(task, index, it as TaskEvent) }
        this.saveTask?.add(task, false, "successive")
    }

    /**
     * AppOptions.writeIndex stores the number the next name search counts up from; after "p7" is
     * saved, the next search starts at p8.
     */
    private fun saveIndexIfSuccess(task: SaveLandscapeTask, index: Long, e: TaskEvent) {
        if (!task.isSuccess) return
        AppOptions.writeIndex(index)
    }

    /**
     * With SAF in use and the storage folder no longer reachable, the remembered folder is dropped
     * and false is returned; startSave calls this but ignores the result.
     */
    private fun ensureStorageAvailable(): Boolean {
        if (StorageAccessHolder.isSafAvailable()) {
            val landscapeStorage = YoStorage.landscapeStorage
            if (!landscapeStorage.isStorageDirAvailable()) {
                landscapeStorage.forgetCurrentStorageFolder()
                return false
            }
        }
        return true
    }

    /**
     * Throws if an erase is already running or there is no landscape; the finish handler clears
     * eraseTask.
     */
    fun startErase(maskMode: Int, askForExistingManualMaskEdit: Boolean) {
        check(eraseTask == null) { "Task already running" }
        val task = PhotoMaskLoadTask(checkNotNull(landscape), maskMode, askForExistingManualMaskEdit)
        eraseTask = task

        task.onFinishSignal.addFunctionDeferred { this.onEraseFinished(task, it as TaskEvent) }
        task.start()
    }

    fun startSave() {
        print("AuthorLandscape.EraserViewModel", "saveLandscape")
        check(saveTask == null) { "Save task already running" }
        eraseMode = 0
        ensureStorageAvailable()
        val landscape = checkNotNull(this.landscape)
        // Example: a masked photo with no source gets a new name through
        // FindAvailableLandscapeName; a landscape with a source is saved back through
        // createSaveTask.
        val createNewLandscape = landscape.isMaskNeeded && landscape.source == null
        savingState.setValue(true)
        val task = CompositeTask()
        if (createNewLandscape) {
            val findTask = FindAvailableLandscapeName(FindAvailableLandscapeName.Factory.createStorage(eraseMode))
            findTask.onFinishSignal.addFunctionDeferred { onFindNameFinishedCallback(it as Event) }
            task.add(findTask, false, "successive")
        } else {
            task.add(createSaveTask())
        }
        saveTask = task
        // The finish handler is attached before start, so onSaveFinished also runs if the task
        // finishes at once.
        task.onFinishSignal.addFunctionDeferred {
            onSaveFinished(task, it as TaskEvent)
        }
        task.start()
    }

    /**
     * Releases the current landscape and makes its source current; does nothing if either is null.
     */
    fun revertToSource() {
        val landscape = landscape ?: return
        val source = landscape.source ?: return
        landscape.release()
        this.landscape = source
    }

    fun isErasing(): Boolean {
        return eraseTask != null
    }

    fun isSaving(): Boolean {
        return saveTask != null
    }

    fun onResume() {

    }

    /**
     * Always returns true after dismissing.
     */
    fun goBack(): Boolean {
        onDismiss?.invoke()
        return true
    }

    override fun onCleared() {
        val me = this
        statusEvent.clear()
        onNavigate = null
        onDismiss = null
        onReset = null
        onError = null
        onCleanup = null
        onSaved = null
        savingState.clear()
        
        // Releases the landscape only when no save is running and either it has no bitmap or no
        // backup was requested. A landscape still being saved is left for releaseOnWatchFinished.
        if (me.landscape != null && !me.isSaving() &&
                (me.landscape!!.bitmap == null || !me.landscape!!.backupRequired)) {
            me.landscape!!.release()
        }
        backupLandscape?.release()
        onLandscapeLoaded = null
    }

    fun onForwardClick(screen: ValdeRoType) {
        print("AuthorLandscape.EraserViewModel", "onForwardClick: $screen")
        navigateScreen(screen)
    }

    fun cancel() {
        onDismiss?.invoke()
    }

    fun skip() {
        onReset?.invoke()
    }

    /**
     * When the sky was auto-masked, the current landscape is swapped for a "#temp" copy that takes
     * over its mask, view, photo and crop state. The copy's views are rebuilt from the original
     * with wantSky set. Otherwise it navigates with the landscape unchanged.
     */
    fun onNavigateToEdit() {
        print("AuthorLandscape.EraserViewModel", "onNavigateToEdit")
        val landscape = this.landscape ?: return
        val info = checkNotNull(landscape.info)
        if (info.defaultView.manifest.wasSkyAutoMasked) {
            val sourceLandscape = copyLandscape(landscape)
            this.landscape = sourceLandscape
            sourceLandscape.viewState = landscape.viewState
            sourceLandscape.setMaskData(landscape.maskData())
            // The mask data now lives in the copy, so the original's mask is released.
            landscape.releaseMask()
            sourceLandscape.photoUri = landscape.photoUri
            sourceLandscape.photoState = landscape.photoState
            sourceLandscape.cropState = landscape.cropState

            val oldManifest = info.manifest
            val sourceInfo = checkNotNull(sourceLandscape.info)
            val manifest = sourceInfo.manifest.copy()
            manifest.clearViews()
            // Rebuild the views of the copy from the original manifest
            for (viewManifest in oldManifest.views) {
                val view = LandscapeViewManifest(manifest)
                view.wantSky = true
                view.horizonLevel = viewManifest.horizonLevel
                manifest.addView(view)
            }

            // Only orientation keys 1 and 2 are copied, each only when the original manifest has
            // an entry for it.
            for (orientation in listOf(1, 2)) {
                val orientationInfo = info.manifest.getOrientationInfo(orientation)
                if (orientationInfo != null) {
                    manifest.setOrientationInfo(orientation, orientationInfo)
                }
            }

            sourceInfo.setManifest(manifest)
        }
        onNavigate?.invoke(ValdeRoType.SKY_EDITOR)
    }

    fun dismiss() {
        onDismiss?.invoke()
    }

    /**
     * Setting backupRequired keeps onCleared from releasing a landscape that still has a bitmap.
     */
    fun onSaveInstanceState(outState: Bundle, requiresBackup: Boolean) {
        print("AuthorLandscape.EraserViewModel", "onSaveInstanceState: requiresBackup=$requiresBackup")
        if (requiresBackup) {
            landscape?.backupRequired = true
        }
        outState.putParcelable("extra_photo_data", landscape)
        outState.putBoolean("extra_is_saving", isSaving())
    }

    fun setParams(params: Bundle) {
        this.params = params
    }

    /**
     * Only ROTATE has a next screen; any other value throws IllegalArgumentException.
     */
    private fun navigateScreen(screen: ValdeRoType) {
        when (screen) {
            ValdeRoType.ROTATE -> {
                statusEvent.setValue(ValdeRoType.SKY_EDITOR)
            }

            else -> throw IllegalArgumentException("No next screen for $screen")
        }
    }

    /**
     * Does nothing when no save is running. Otherwise the landscape is released and saveTask
     * cleared once the save finishes, which covers the release onCleared skips while saving.
     */
    fun watchSaveTask() {
        saveTask?.onFinishSignal?.addFunctionDeferred {
            releaseOnWatchFinished(it as TaskEvent)
        }
    }

    private fun releaseOnWatchFinished(e: TaskEvent) {
        landscape?.release()
        saveTask = null
    }
}

/** The save replaces the landscape it was made from (SaveLandscapeTask.overwrite). */
private var SaveLandscapeTask.isOverwrite: Boolean
    get() = overwrite
    set(value) {
        overwrite = value
    }


/** Ends the task with the error (held until the body has run, see ScopedTask.errorFinish). */
private fun Task2.setError(error: RsError) {
    errorFinish(error)
}
