/*
 * Drives a landscape card screen. It decodes the item from controller arguments, loads the
 * landscape manifest when it is missing, and publishes the item, the option actions and the
 * license-dependent buttons through observable values and callbacks that the view assigns. Every
 * user action (open, unlock, delete, sky, surprise) ends in finishWithCode, which merges the
 * original args, extra data and the geo binding into one ActivityResultEvent passed to onFinish.
 * onViewCreated must run first, because args is only set there. Edits go through an
 * EditLandscapeController2 whose signals feed back into applyLandscapeChange, and onDispose
 * cancels loading and drops the nullable callbacks.
 */
package app.landscape.server

import landscape.organizer.EditLandscapeController2
import debug.DebugFlags
import app.model.StoreConfig
import navigation.ActivityResultEvent
import app.ui.DeniedEvent
import ui.MessageEvent
import app.ui.items.ParameterItem
import kj.PropertyItem
import app.organizer.ActionModeState
import app.organizer.LandscapeEditorResult
import app.organizer.LandscapeViewItem
import app.json.JsonUtils
import app.locale.LocaleManager
import app.landscape.category.AuthorLandscapeRepository
import app.landscape.category.ImportedLandscapeRepository
import app.landscape.FileLandscapeRepository
import repository.ItemRepository
import valdero.ValdeRoResult
import rs.core.d
import rs.core.p
import rs.core.event.ObservableValue
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.ui.ScopedViewModel
import device.DeviceInfo
import controller.ControllerArguments
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.LandscapeInfoRewardUtil
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.ui.LandscapeCheckBox
import yo.lib.mp.model.landscape.ui.LandscapePropertiesUi
import yo.lib.mp.model.landscape.ui.LandscapeUiControl
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel

private const val LOG_TAG = "LandscapeOrganizer::LandscapeCardViewModel"

class LandscapeCardViewModel : ScopedViewModel() {

    /**
     * Null until onViewCreated sets it. It is republished after a manifest load or after an edit
     * of the same landscape. Many members return early on null, while others throw through
     * checkNotNull.
     */
    val landscapeItem: ObservableValue<LandscapeViewItem?> = ObservableValue(null)

    /**
     * Starts as ActionModeState(false) and is replaced by the action set that updateActionFlags
     * builds.
     */
    val optionsEvent = ObservableValue(ActionModeState(false))
    /**
     * Set by requestDeleteLandscape with the formatted confirmation message.
     */
    val deleteConfirmEvent = ObservableValue(DeniedEvent(false))
    val messageEvent = ObservableValue(DeniedEvent(false))

    /**
     * The first access reads locationId from args, so this must not be touched before
     * onViewCreated, and it throws if "locationId" is absent.
     */
    val geoBindingViewModel: GeoLandscapeBindingDialogViewModel by lazy {
        createGeoBindingViewModel()
    }

    /**
     * Callback is called after manifest is loaded. Can be called multiple times
     */
    var onManifestLoaded: ((Boolean) -> Unit)? = null

    /**
     * These lateinit callbacks must be assigned by the view before the methods that call them run,
     * or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var onVideoSectionUpdated: (Boolean) -> Unit

    lateinit var onOpenButtonUpdated: (ParameterItem) -> Unit

    lateinit var onUnlockButtonUpdated: (ParameterItem) -> Unit

    lateinit var onProgressViewVisibilityChanged: (Boolean) -> Unit

    lateinit var onShowToast: (MessageEvent) -> Unit

    lateinit var onEditLandscape: (ActivityResultEvent) -> Unit

    /**
     * When this is null, openOrUnlockLandscape does nothing for a free user opening a premium
     * landscape.
     */
    var rewardedVideoStarter: (() -> Unit)? = null

    /**
     * Callback is called when the controller is finished.
     */
    lateinit var onFinish: (ActivityResultEvent) -> Unit

    /**
     * Assigned only in onViewCreated. finishWithCode copies all of it into every result.
     */
    private lateinit var args: ControllerArguments

    /**
     * Non-null only while a manifest load runs. loadLandscapeInfo uses it to refuse a second load,
     * and it is cleared on finish or cancel.
     */
    private var manifestLoadTask: Task2? = null

    /**
     * Set once an editor result carrying a landscape id arrives. It adds "edited" to
     * finishWithResult and makes confirmDiscardChanges finish with code 13.
     */
    private var landscapeEdited = false

    /**
     * Read from args on each access, so it always gives the binding the screen was opened with,
     * not the current selection.
     */
    private val geoLandscapeBinding get() = args.getString("geoLandscapeBinding")

    private val locationId get() = checkNotNull(args.getString("locationId"))

    private val testUiEnabled = false

    private val landscapeActions = EditLandscapeController2()

    /**
     * When showTitle is true, a null title falls back to "Landscape". The "random" category only
     * changes the title when showTitle is false.
     */
    val title:String
        get() {
            val item = checkNotNull(landscapeItem.value)
            if (item.showTitle) {
                return item.title ?: LocaleManager.getString("Landscape")
            }
            if (item.category == "random") {
                return LocaleManager.getString("Random landscape")
            }
            return LocaleManager.getString("Landscape")
        }

    /**
     * Rebuilds the properties UI on every access. index keeps the position in ui.children, not in
     * the filtered list, so onPropertyChanged can index ui.children directly. Example: children
     * [slider, checkbox] give one item with index 1. Development controls show only in debug
     * builds, and non-checkbox controls are dropped.
     */
    val propertyItems: List<PropertyItem>
        get() {
            val ui = createPropertiesUi() ?: return listOf()
            val list = ArrayList<PropertyItem>()
            for ((position, child) in ui.children.withIndex()) {
                val control = child as LandscapeUiControl
                if (control.development) {
                    if (!DebugFlags.isDebug) continue
                }
                if (control !is LandscapeCheckBox) continue
                val d = PropertyItem().apply {
                    // A checkbox without a repo makes checkNotNull throw.
                    isChecked = checkNotNull(control.repo).b
                    index = position
                    text = LocaleManager.getString(control.label)
                }
                list.add(d)
            }
            return list
        }

    private fun createGeoBindingViewModel(): GeoLandscapeBindingDialogViewModel {
        return GeoLandscapeBindingDialogViewModel(locationId)
    }

    /**
     * Returns null without info or without a manifest. Picture manifests always get the built-in
     * water/ice UI, and the check throws IllegalStateException if such a manifest also declares
     * its own propertiesUi. Other types return the manifest's UI, which may be null.
     */
    private fun createPropertiesUi(): LandscapePropertiesUi? {
        val item = checkNotNull(landscapeItem.value)
        val info = item.info
        if (info == null) {
            return null
        }
        if (testUiEnabled && info.hasManifest && info.manifest.propertiesUi == null) {
            val ui = LandscapePropertiesUi()
            for (i in 0 until 6) {
                val control = LandscapeCheckBox()
                control.label = "name " + i
                control.default = false
                control.id = "id_" + i
                ui.children.add(control)
            }
            return ui
        }
        if (info.hasManifest) {
            if (info.manifest.type == "picture") {
                check(info.manifest.propertiesUi == null)
                return createWaterIceUi(info)
            }
            return info.manifest.propertiesUi
        }
        return null
    }

    /**
     * Hides the progress view first, whatever the outcome. On success the item is dropped from
     * ItemRepository unless the device disables cleanup, then the screen finishes with code 12. On
     * failure a toast is shown.
     */
    private fun onLandscapeUnlockResult(ok: Boolean) {
        onProgressViewVisibilityChanged.invoke(false)
        if (ok) {
            val item = landscapeItem.value ?: return
            if (!DeviceInfo.isItemCleanupDisabled()) {
                ItemRepository.onLandscapeRemoved(item)
            }
            finishWithCode(12)
        } else {
            onShowToast(MessageEvent(LocaleManager.getString("Error"), false))
        }
    }

    /**
     * A result without a landscape id is ignored. landscapeEdited is set before the item check. An
     * edit of a different landscape finishes with code 13, while an edit of this one rebuilds the
     * item as an "author" item from the collection's current info.
     */
    private fun applyLandscapeChange(data: LandscapeEditorResult?) {
        if (data == null) return
        val landscapeId = data.landscapeId ?: return
        landscapeEdited = true
        val item = landscapeItem.value ?: return
        if (item.landscapeId != landscapeId) {
            finishWithCode(13)
            return
        }
        // Throws if the collection has no info for the edited id.
        val authorInfo = checkNotNull(LandscapeInfoCollection.getOrNull(landscapeId))
        val authorItem =
                FileLandscapeRepository.createLandscapeItem("author", authorInfo)
        landscapeItem.value = authorItem
    }

    fun isGeoLocation(): Boolean {
        return args.getBoolean("isGeoLocation", false)
    }

    fun isRemoteOrNative(): Boolean {
        val item = checkNotNull(landscapeItem.value)
        val id = item.landscapeId
        return LandscapeInfo.isRemote(id) || LandscapeInfo.isNative(id)
    }

    /**
     * On success with info present, this fills item.info only when it is missing. It recomputes
     * action flags before republishing the item. onManifestLoaded fires on failure too, and the
     * task reference is cleared last so a later loadLandscapeInfo can start again.
     */
    private fun handleManifestLoaded(task: LandscapeManifestLoadTask, item: LandscapeViewItem, viewModel: LandscapeCardViewModel, event: TaskEvent): Unit {
        if (task.isSuccess()) {
            p(LOG_TAG, "manifest loaded=${task.isSuccess()}")
            val info = LandscapeInfoCollection.getOrNull(item.landscapeId)
            if (info != null) {
                if (item.info == null) {
                    item.info = info
                }
                viewModel.updateActionFlags()
                viewModel.landscapeItem.value = item
            }
        }
        p(LOG_TAG, "onManifestLoaded: ok=${task.isSuccess()} for ${item.landscapeId}")
        viewModel.onManifestLoaded?.invoke(task.isSuccess())
        viewModel.manifestLoadTask = null
    }

    /**
     * Returns at once if a load is running. An item that already has a manifest reports success
     * through onManifestLoaded without creating a task.
     */
    fun loadLandscapeInfo() {
        if (manifestLoadTask != null) {
            d(LOG_TAG, "loadLandscapeInfo: manifest already loading ...")
            return
        }
        val item = landscapeItem.value ?: return
        if (item.hasManifest) {
            // no need for loading
            onManifestLoaded?.invoke(true)
            return
        }
        p(LOG_TAG, "loadLandscapeInfo")
        val task = LandscapeManifestLoadTask(item.landscapeId)
        // The listener captures item as it was at start, so the result applies to that object even
        // if landscapeItem changes meanwhile.
        task.onFinishSignal.addFunctionDeferred {
            handleManifestLoaded(task, item, this, it as TaskEvent)
        }
        // Assigned before start so that any reentrant call sees a load in progress.
        manifestLoadTask = task
        task.start()
    }

    private fun requestDeleteLandscape() {
        val item = landscapeItem.value ?: return
        deleteConfirmEvent.value = DeniedEvent(true).apply {
            // A null title becomes an empty string inside the quotes.
            message = LocaleManager.formatString("Delete landscape \"{0}\"?", item.title ?: "")
        }
    }

    private fun onAuthorUnlockResult(viewModel: LandscapeCardViewModel, value: Boolean): Unit {
        viewModel.onLandscapeUnlockResult(value)
    }

    private fun onRecentUnlockResult(viewModel: LandscapeCardViewModel, value: Boolean): Unit {
        viewModel.onLandscapeUnlockResult(value)
    }

    private fun handleLandscapeChange(viewModel: LandscapeCardViewModel, result: LandscapeEditorResult): Unit {
        viewModel.applyLandscapeChange(result)
    }

    private fun handleEditLandscape(viewModel: LandscapeCardViewModel, changeEvent: ActivityResultEvent): Unit {
        viewModel.onEditLandscape(changeEvent)
    }

    /**
     * Finishes with code 10 and the landscape id as uri. The flags are added only when true; for
     * example, an edited, unlocked landscape carries both "edited" and "landscape_unlocked".
     */
    private fun finishWithResult(landscapeUnlockedByUser: Boolean = false) {
        val data = ControllerArguments()
        if (landscapeEdited) {
            data.putBoolean("edited", true)
        }
        if (landscapeUnlockedByUser) {
            data.putBoolean("landscape_unlocked", true)
        }
        val landscapeId = checkNotNull(landscapeItem.value).landscapeId
        finishWithCode(10, data, landscapeId)
    }

    /**
     * Merge order decides precedence: args first, then data overriding them, then the geo
     * selection overriding both. If the selection is null, the binding from args stays.
     */
    private fun finishWithCode(code: Int, data: ControllerArguments? = null, uri: String? = null) {
        p(LOG_TAG, "done: code=$code, uri=$uri")
        val resultData = ControllerArguments()
        resultData.putAll(args)
        if (data != null) {
            resultData.putAll(data)
        }
        if (isGeoLocation()) {
            val selectedId = geoBindingViewModel.selectedId.value
            if (selectedId != null) {
                resultData.putString("geoLandscapeBinding", selectedId as String)
            }
        }
        onFinish(ActivityResultEvent(code, resultData, uri))
    }

    /**
     * Only author items are allowed, and the check throws otherwise. If no info is present,
     * nothing happens. A view not yet sky-masked opens the editor; otherwise the screen finishes
     * with code 19.
     */
    private fun checkSkyAutoMask() {
        val item = landscapeItem.value ?: return
        check(item.category == "author")
        val info = item.info ?: return
        if (!info.defaultView.manifest.wasSkyAutoMasked) {
            landscapeActions.onEditLandscape(item)
        } else {
            finishWithCode(19)
        }
    }

    /**
     * The first view that has water yields two checkboxes, water and ice, whose repos write
     * through GeneralOptions, so values survive the per-call rebuild. If no view has water, the
     * result is null and no properties are shown.
     */
    private fun createWaterIceUi(info: LandscapeInfo): LandscapePropertiesUi? {
        val views = info.manifest.views
        for (view in views) {
            view.water ?: continue
            val ui = LandscapePropertiesUi()

            val waterProperty = LandscapeCheckBox()
            waterProperty.id = "water"
            waterProperty.label = LocaleManager.getString("Water")
            waterProperty.repo = WaterRepo()
            ui.children.add(waterProperty)

            val iceProperty = LandscapeCheckBox()
            iceProperty.id = "ice"
            iceProperty.label = LocaleManager.getString("Ice")
            iceProperty.repo = IceRepo()
            ui.children.add(iceProperty)
            return ui
        }
        return null
    }

    /**
     * Listeners are removed before cancel, so a cancelled load never reaches handleManifestLoaded
     * or onManifestLoaded.
     */
    private fun cancelManifestLoad() {
        val task = manifestLoadTask
        if (task != null) {
            task.onFinishSignal.removeAll()
            task.cancel()
            manifestLoadTask = null
        }
    }

    /**
     * Free licence and premium item together mean Open gets false and Unlock gets true as their
     * first flag; otherwise it is the reverse. The video section additionally requires the item
     * not to be downloaded.
     */
    private fun updateLicenseButtons() {
        val manager = YoModel.licenseManager

        val item = landscapeItem.value ?: return
        val needRewardedVideo = manager.isFree && item.isPremium
        val openButtonItem =
                ParameterItem(!needRewardedVideo, LocaleManager.getString("Open"))
        onOpenButtonUpdated(openButtonItem)

        val unlockButtonItem =
                ParameterItem(needRewardedVideo, LocaleManager.getString("Unlock landscape"))
        onUnlockButtonUpdated(unlockButtonItem)

        val showVideoSection =
                manager.isFree && item.isPremium && !item.isDownloaded
        onVideoSectionUpdated(showVideoSection)
    }

    /**
     * Throws when either the item or its info is null.
     */
    private fun requireLandscapeInfo(): LandscapeInfo {
        val viewItem = landscapeItem.value
        return viewItem?.info ?: throw IllegalStateException("Required value was null.")
    }

    /**
     * The ids built here match the handlers in onActionSelected: 1 edits properties, 4096 deletes,
     * 65536 finishes with 18, 1048576 with 17, and 268435456 runs the sky mask check. 2 and 16 are
     * not handled there.
     */
    private fun updateActionFlags() {
        val item = landscapeItem.value ?: return
        val isAuthor = item.category == "author"
        val isRecent = item.category == "recent"
        val optionsState = ActionModeState(true)

        var selectedId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        // The surprise action appears only when this landscape is the one resolved for the
        // location.
        if (selectedId == item.landscapeId) {
            LandscapeInfoCollection.getOrNull(selectedId)?.let { info ->
                val manifest =
                        if (info.hasManifest) {
                            info.manifest
                        } else {
                            null
                        }
                // The comparison with false is true only for a non-null, non-empty menu. A null
                // manifest, menu or children list gives null, which is not equal to false.
                if (manifest?.surpriseMenuUi?.children?.isEmpty() == false) {
                    optionsState.addAction(2, true)
                }
            }
        }
        if (StoreConfig.isDownloadActionEnabled()) {
            // Download is added whenever the store enables it, with false as its flag for author
            // items.
            optionsState.addAction(16, !isAuthor)
        }
        if ((isRecent || isAuthor) && DeviceInfo.isLandscapeDeleteSupported()) {
            optionsState.addAction(4096, true)
        }
        // The sky action needs a manifest whose default view wants sky. The other three author
        // actions are added unconditionally.
        if (isAuthor && !LandscapeInfo.isYlaUrl(item.landscapeId)) {
            val info = item.info
            if (info?.hasManifest == true && info.defaultView.manifest.wantSky) {
                optionsState.addAction(1048576)
            }
            optionsState.addAction(268435456, true)
            optionsState.addAction(65536)
            optionsState.addAction(1)
        }
        optionsEvent.value = optionsState
    }

    /**
     * Decodes the item from the JSON string under "item". requireString fails when the key is
     * missing. The collection info may be null, in which case flags are computed without it.
     */
    fun onViewCreated(args: ControllerArguments) {
        this.args = args
        val itemString = args.requireString("item")
        val json = JsonUtils.parseElement(itemString)
        val item = LandscapeViewItem.fromJson(json)
        item.info = LandscapeInfoCollection.getOrNull(item.landscapeId)
        landscapeItem.value = item
        val landscapeItem = landscapeItem.value
        if (landscapeItem == null) {
            throw IllegalStateException("landscapeItem.value is null unexpectedly, itemString=$itemString")
        }
        p(LOG_TAG, "onViewCreated: ${landscapeItem}")
        updateActionFlags()
        val info = landscapeItem.info
        // Native landscapes without info skip the manifest load, but still get the geo binding
        // setup and the editor signal connections.
        if (info == null || !info.hasManifest) {
            if (!LandscapeInfo.isNative(landscapeItem.landscapeId)) {
                loadLandscapeInfo()
            }
        }
        if (isGeoLocation()) {
            // Seeds the selection with the original binding, so confirmDiscardChanges sees a
            // change only after the user picks another one.
            geoBindingViewModel.selectedId.value = geoLandscapeBinding
        }
        // Editor navigation requests are passed to the view through onEditLandscape, and edit
        // results reach applyLandscapeChange.
        landscapeActions.navigationRequests.connectFunction { handleEditLandscape(this, it as ActivityResultEvent) }
        landscapeActions.landscapeEditedEvent.connectFunction { handleLandscapeChange(this, it as LandscapeEditorResult) }
    }

    fun onActionSelected(actionId: Int) {
        val item = landscapeItem.value ?: return
        when (actionId) {
            1 -> landscapeActions.editLandscapeProperties(item)
            4096 -> requestDeleteLandscape()
            65536 -> finishWithCode(18)
            1048576 -> finishWithCode(17)
            268435456 -> checkSkyAutoMask()
        }
    }

    /**
     * Returns true only when it has already finished the screen. An edit wins over a binding
     * change; for example, binding "a" in args with "b" selected finishes with code 10. Two nulls
     * compare equal, so the result is false.
     */
    fun confirmDiscardChanges(): Boolean {
        if (landscapeEdited) {
            finishWithCode(13)
            return true
        }

        if (geoLandscapeBinding != geoBindingViewModel.selectedId.value) {
            // Binding has changed.
            finishWithCode(10)
            return true
        }
        return false
    }

    fun onOpenClicked() {
        openOrUnlockLandscape()
    }

    fun onSaveClicked() {
        onProgressViewVisibilityChanged(true)

        val item = landscapeItem.value ?: return
        // Author and recent items are removed through their repositories, and both results route
        // to onLandscapeUnlockResult. Any other category throws.
        when (item.category) {
            "author" -> {
                AuthorLandscapeRepository.removeLandscape(item) {
                    onAuthorUnlockResult(
                            this,
                            it
                    )
                }
            }
            "recent" -> {
                ImportedLandscapeRepository.removeLandscape(item) {
                    onRecentUnlockResult(
                            this,
                            it
                    )
                }
            }
            else -> throw IllegalStateException("Not implemented")
        }
    }

    fun cancelLoadingTask() {
        cancelManifestLoad()
    }

    /**
     * Unlike onActionSelected, 268435456 here calls onEditLandscape directly, without the sky-mask
     * check.
     */
    fun onEditActionSelected(actionId: Int) {
        val info = landscapeItem.value ?: return
        when (actionId) {
            16777216 -> landscapeActions.editLandscape(info)
            268435456 -> landscapeActions.onEditLandscape(info)
        }
    }

    /**
     * Forwards the external editor result to the controller, whose landscapeEditedEvent leads back
     * to applyLandscapeChange.
     */
    fun onValdeRoResult(valdeRoResult: ValdeRoResult) {
        landscapeActions.onEditLandscapeResult(valdeRoResult)
    }

    fun onLicenseUpdated() {
        updateLicenseButtons()
    }

    fun refreshButtons() {
        updateLicenseButtons()
    }

    /**
     * index must come from propertyItems. The UI is rebuilt here, and the value is written through
     * the checkbox repo, which for pictures is WaterRepo or IceRepo.
     */
    fun onPropertyChanged(index: Int, value: Boolean) {
        val ui = createPropertiesUi() ?: return
        val control = ui.children[index] as LandscapeCheckBox
        checkNotNull(control.repo).b = value
        p(LOG_TAG, "onLandscapePropertyChanged: ${control.id} -> $value")
    }

    /**
     * The rewarded video is started only when the licence is free, the item is premium and the
     * store enables video. A free premium item with video disabled finishes with code 10 directly.
     */
    fun openOrUnlockLandscape() {
        val licenseManager = YoModel.licenseManager
        val item = landscapeItem.value ?: throw IllegalStateException("landscapeItem.value is null")
        if (licenseManager.isFree && item.isPremium && StoreConfig.isRewardedVideoEnabled()) {
            rewardedVideoStarter?.invoke();
        } else {
            finishWithResult()
        }
    }

    fun onRewardedVideoFinished(result: RewardedVideoResult) {
        p("onRewardedVideoFinish(), result=${result.id}")
        // Results with ids 2, 5 and 6 are ignored
        if (result.id != 6 && result.id != 2 && result.id != 5) {
            // Throws if the item has no info. The trial mode is updated with whether the ad was
            // watched, and that same value becomes the "landscape_unlocked" flag.
            LandscapeInfoRewardUtil.updateTrialModeAfterRewardedVideo(
                requireLandscapeInfo(),
                result.wasAdWatched()
            )
            this.finishWithResult(result.wasAdWatched())
        }
    }

    /** A tap on the cover opens the landscape, or unlocks it as the licence asks. */
    fun onCoverClick() {
        openOrUnlockLandscape()
    }

    /** The cover image lies in the cover: a tap on it is a tap on the cover. */
    fun onCoverImageClick() {
        onCoverClick()
    }

    fun onUnlockClicked() {
        openOrUnlockLandscape()
    }

    fun onDoneClicked() {
        openOrUnlockLandscape()
    }

    fun onSurpriseSelected(id: String) {
        val data = ControllerArguments()
        data.putString("surprise_id", id)
        // Finishes with code 14 and no uri, carrying the chosen id under "surprise_id".
        finishWithCode(14, data)
    }

    fun dispose() {
        onDispose()
    }

    /**
     * Clears the observable listeners, disposes the edit controller, cancels any manifest load and
     * drops the nullable callbacks; the lateinit callbacks stay assigned.
     */
    override fun onDispose() {
        deleteConfirmEvent.removeAll()
        messageEvent.removeAll()
        landscapeActions.dispose()
        cancelManifestLoad()
        rewardedVideoStarter = null
        onManifestLoaded = null
    }
}
