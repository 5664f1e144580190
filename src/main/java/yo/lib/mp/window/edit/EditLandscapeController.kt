/*
 * Runs a landscape editor inside an AppWindow, either as a single page opened for one landscape
 * (editPage) or as a wizard of pages that starts from a photo-pick page (startWizard). Pages are
 * swapped only through the page setter: it cancels the old page, hooks the new page's finish
 * signal and starts the page once the window is not paused. Page finishes and Next presses both go
 * through onNextOrFinishAction, which returns to a pushed page, moves the wizard forward or
 * completes through done() and finish(). finish() calls the caller's callback once and restores
 * the bottom container. Saves and deletes on disk run one at a time through
 * checkNextDiskOperation. Controller state is changed on the Clock thread, while widgets and the
 * landscape nest are touched only inside glThreadController.post blocks, which skip their work
 * once isDisposing is set.
 */
package yo.lib.mp.window.edit

import app.button.RsButton
import graphics.math.Vec2
import app.tablet.LandscapeHudScreen
import landscape2.Landscape
import rs.lib.mp.ui.layout.Layout
import layout.LinearLayout
import app.locale.LocaleManager
import app.analytics.Logger
import photo.PhotoInfo
import app.fenneren.FenneRen
import app.fenneren.FenneRenView
import rs.core.RsError
import rs.core.print
import rs.core.severe
import rs.core.event.ActionSignal
import rs.core.task.NoopTask
import rs.core.task.Task2
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.Point2
import rs.lib.mp.ui.AlignedContainer
import runtime.Clock
import app.window.AppWindow
import app.window.ScreenPresenter
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.SaveLandscapeToFolderTask

/**
 * Works for one window: the screen, landscape and GL thread are all read through win each time
 * they are used.
 */
class EditLandscapeController(val win: AppWindow) {
    /**
     * The landscape being edited, set by editPage and cleared by startWizard; requireLandscapeId,
     * done() and save requests throw while it is null.
     */
    var landscapeId: String? = null
    /**
     * editPage and startWizard require this to be null, and finish cancels it and clears it.
     */
    var waitScreenManualTask: NoopTask? = null

    /**
     * The landscape whose disk copy discardCurrentLandscape deletes, and the one
     * showLandscapeInNest prefers while the editor is open; openLandscape and editPage set it, and
     * startWizard and discardCurrentLandscape clear it.
     */
    var openedLandscapeId: String? = null
        private set
    /**
     * Assigning a page while another waits for resume throws, so a waiting page can't be replaced
     * before it starts. Assigning the same page again does nothing. Otherwise the old page loses
     * its finish listener and is cancelled if it is running, before the new page is connected. The
     * new page starts here only while the controller is running; before start() it is only stored,
     * and start() starts it itself. Assigning null only stops the old page.
     */
    var page: Page? = null
        set(value) {
            Clock.thread().checkThread()

            pendingPage?.let {
                throw IllegalStateException("pendingPage is not null, value=${it}")
            }
            if (field == value) return
            field?.onFinish?.disconnect(EditLandscapeControllerPageClosure2(this))
            val oldPage = field
            if (oldPage != null && oldPage.isRunning) {
                oldPage.cancel()
            }
            field = value
            value?.onFinish?.connect(EditLandscapeControllerPageClosure4(this))
            value?.host = this
            if (isRunning && value != null) {
                startPageWhenResumed(value)
            }
        }
    /**
     * Saved in start's GL block and put back in finish's GL block, so finish's block must run
     * after start's.
     */
    private lateinit var oldBottomContainerLayout: Layout
    val onTitleChange = ActionSignal()

    /**
     * Set by startWizard to a new photo-pick page; the wizard begins here, and backing out of the
     * calveDorPage step returns here.
     */
    lateinit var firstPage: Page

    var isWizardMode = false
    var imageSource: ScreenPresenter.PhotoSource? = null
    /**
     * The page that waits for the window to resume; onResume starts it, and dispose drops it.
     */
    private var pendingPage: Page? = null
    /**
     * The page to return to after pushPage. Next and Back both switch back to it and clear it.
     * While it is set, the Next button is visible and reads "Done".
     */
    private var popPage: Page? = null
    /**
     * True from start() until finish(); start throws if it is already true.
     */
    private var isRunning = false
    /**
     * Set only by done(), and passed as the callback's Boolean, so finishing by Back, by error or
     * by dispose reports false.
     */
    private var isComplete = false
    var maskPng: PhotoInfo? = null
    var photoJpg: PhotoInfo? = null
    var isDisposing = false
    var isOpen = false
    /**
     * At most one save waits at a time; requestPendingSaveTask hands back this same task until
     * checkNextDiskOperation starts it, so repeated requests merge into one save.
     */
    private var pendingSaveTask: SaveLandscapeToFolderTask? = null
    /**
     * The disk task now running; while it is non-null, checkNextDiskOperation starts nothing.
     */
    private var currentDiskTask: Task2? = null
    /**
     * Deletes waiting to run, started in FIFO order (removed from index 0) after any pending save.
     */
    private val deleteTasks = ArrayList<Task2>()
    /**
     * Name of the last delete task started; a later save for the same id still runs, but logs
     * severe.
     */
    private var lastDeletedLandscapeId: String? = null

    /**
     * Pages left by openWizardNextPage, taken back off the end by onBackAction; start() clears it.
     */
    private val wizardPageStack = ArrayList<Page>()

    private var callback: ((Boolean, RsError?) -> Unit)? = null
    private val glThreadController: ThreadController
        get() = win.glThreadController
    val screen: LandscapeHudScreen
        get() = win.glView.screen

    private val landscape: Landscape
        get() = screen.landscape
    /**
     * Built on first use. Its minimum width follows the UI scale: at scale 2 it is 240.
     */
    private val nextButton: RsButton by lazy {
        val button = RsButton()
        button.setName("action-button")
        button.initialize()
        button.setMinWidth(120 * win.glView.stage.uiManager.scale)
        button
    }
    val messageLabel: RsButton by lazy {
        val button = RsButton()
        button.setName("message-label")
        button.initialize()
        button
    }
    /**
     * Created in start's GL block and removed in finish's, so it exists only after start's block
     * has run.
     */
    lateinit var hContainer: AlignedContainer

    //pages
    val calveDorPage: NativeCalveDorPage by lazy { NativeCalveDorPage() }
    /**
     * Each page is built once per controller and reused across runs, which lets getNextWizardPage
     * and onBackAction recognise a step by comparing it with page.
     */
    val horizonPage: HorizonPage by lazy { HorizonPage() }
    val skyEdgePage: SkyEdgePage by lazy { SkyEdgePage() }
    val panPage: PanPage by lazy { PanPage() }
    val previewPage: PreviewPage by lazy { PreviewPage() }

    /**
     * Null unless the current page is a GlPage.
     */
    fun getGlTitle(): String? {
        return (page as? GlPage)?.title
    }

    /**
     * With no page the title is shown (true); getShowUpButton uses the same default.
     */
    fun getShowTitle(): Boolean {
        return page?.showTitle ?: true
    }

    fun getShowUpButton(): Boolean {
        return page?.showUpButton ?: true
    }

    /**
     * Does nothing when no landscape was opened. Otherwise it queues a delete for that id and
     * starts the disk queue. It clears openedLandscapeId before forcing a nest refresh, so the
     * nest falls back to the landscape of the window's location.
     */
    private fun discardCurrentLandscape() {
        val landscapeManager = YoModel.landscapeManager
        val diskRepo = landscapeManager.diskRepo
        val landscapeId = openedLandscapeId
        if (landscapeId != null) {
            rs.core.print("AuthorLandscape.Wizard", "deleting: " + " landscape ${this.landscapeId}")
            val task = diskRepo.deleteLandscape(landscapeId)
            deleteTasks.add(task)
            checkNextDiskOperation()
            openedLandscapeId = null
            win.showLandscapeInNest(true)
        }
    }

    /**
     * isComplete is set before finish() so the callback reports true. In wizard mode, the edited
     * landscape is first bound to the window's location, using the binding already read for that
     * location.
     */
    private fun done() {
        isComplete = true
        print("AuthorLandscape.Wizard", "done: isWizardMode=$isWizardMode")
        if (isWizardMode) {
            val info = GeoLandscapeBinding.read(win.landscapeSession.location.requireInfo().id)
            win.applyLandscapeBinding(requireLandscapeId(), info)
        }
        win.nativeUi.closeScreen()
        finish()
    }

    /**
     * Wizard order: firstPage, then calveDorPage, then skyEdgePage when a mask exists or else
     * panPage. horizonPage leads to skyEdgePage, and skyEdgePage to panPage. panPage, any other
     * page and non-wizard mode all give null, which makes Next finish the editor.
     */
    private fun getNextWizardPage(): Page? {
        if (!isWizardMode) return null
        return if (page == firstPage) {
            calveDorPage
        } else if (page == calveDorPage) {
            if (maskPng != null) skyEdgePage else panPage
        } else if (page == horizonPage) {
            skyEdgePage
        } else if (page == skyEdgePage) {
            panPage
        } else {
            null
        }
    }

    /**
     * Computes both values before any write: a detected horizon when the default view's manifest
     * has none (-1), and a new orientation for the transition direction when the manifest has none
     * for it. The manifest writes are posted to the Clock thread.
     */
    private fun glAutoHorizonAndPan() {
        val landscape = landscape
        val info = landscape.requireInfo()
        val manifest = info.manifest
        val viewManifest = info.defaultView.manifest
        val d = landscape.transitionDirection
        val orientationInfo = manifest.getOrientationInfo(d)
        var newOrientationInfo: LandscapeManifest.OrientationInfo? = null
        var autoHorizonLevel = -1

        print("viewManifest.horizonLevel=${viewManifest.horizonLevel}")
        if (viewManifest.horizonLevel == -1) {
            autoHorizonLevel = glDetectHorizonLevel()
            print("autoHorizonLevel=$autoHorizonLevel")
        }

        if (orientationInfo == null) {
            val view = landscape.requireView()
            val viewScale = view.viewScale
            val s = screen.width / view.viewWidth
            val horizonLevel: Int
            if (viewManifest.horizonLevel != -1) {
                horizonLevel = viewManifest.horizonLevel
            } else {
                horizonLevel = autoHorizonLevel
            }
            // Example: a 1000×400 screen with a 2000×1000 view at viewScale 1 gives s=0.5 and
            // emptyHeight=400−500=−100. A horizon of 100 adds 50, so newHeight=−50 < 0 and a new
            // orientation is made. On an 800-high screen, emptyHeight=300 and newHeight=350; since
            // 350/800 ≥ 0.2, nothing changes.
            if (horizonLevel != -1) {
                val emptyHeight = screen.height - view.viewHeight * s
                val increment = horizonLevel * viewScale * s
                val newHeight = emptyHeight + increment
                if (newHeight < 0 || newHeight / screen.height < 0.2) {
                    newOrientationInfo = LandscapeManifest.OrientationInfo()
                    // The new orientation covers the whole view, with its pivot at the vertical
                    // middle.
                    newOrientationInfo.undisclosedSize = Point2(view.viewWidth.toFloat(), view.viewHeight.toFloat())
                    newOrientationInfo.pivot = Vec2(0f, view.viewHeight * 0.5f)
                }
            }
        }
        // Each change is made inside modifySealed. The main info is asked to apply a manifest
        // delta only when the horizon or the orientation actually changed.
        Clock.thread().post {
            var wasModified = autoHorizonLevel != -1
            if (autoHorizonLevel != -1) {
                viewManifest.modifySealed {
                    viewManifest.horizonLevel = autoHorizonLevel
                    print("horizonLevel modified, new value=${viewManifest.horizonLevel}")
                }
            }
            if (newOrientationInfo != null) {
                manifest.modifySealed {
                    manifest.setOrientationInfo(d, newOrientationInfo)
                }
                wasModified = true
            }
            print("wasModified=${wasModified}")
            if (!wasModified) return@post
            print("updating horizon")
            val mainInfo = info.mainInfo
            mainInfo.requestDelta().manifest = true
            mainInfo.apply()
        }
    }

    /**
     * Returns -1 when the view is not a FenneRenView, when there is no depth mask or mask data, or
     * when no byte equals -1. Otherwise it returns the last row where a set byte was found.
     */
    private fun glDetectHorizonLevel(): Int {
        val view = landscape.requireView()
        if (view !is FenneRenView) return -1
        val mask = view.getDepthMask() ?: return -1
        val bytes = mask.data ?: return -1
        val w = mask.width
        val h = mask.height
        // lowest row still to be scanned, raised to the last hit
        var y = 0
        print("glDetectHorizonLevel(), mask=${view.getDepthMask()}, view=${view}, width=${w}, height=${h}")
        // Checks every w/10-th column, starting at column 0. For example, w=200 checks columns 0,
        // 20, … 180.
        val xStep = w / 10
        val yStep = 6
        var result = -1
        var count = 0
        var p = 0
        while (p < w) {
            // Walks rows from h−6 down to y+1, and stops a column at its first set byte. Because y
            // is raised to each hit, later columns only search rows above the hit. With h=100 and
            // a hit at 40, the next column checks rows 94 down to 41, so result never decreases.
            for (currentY in h - yStep downTo y + 1) {
                count++
                // bytes[x + y * w] is 1 byte, signed
                val i = p + currentY * w
                if (i < 0) throw IllegalStateException("index < 0 unexpectedly, index=$i")
                val isSet = bytes[i] == (-1).toByte()
                if (isSet) {
                    y = currentY
                    result = y
                    print("result, y=${y}")
                    break
                }
                if (result != 0 && result == currentY) {
                    print("break because of y match, y=${currentY}")
                    break
                }
            }
            p += xStep
            print("x=${p}")
        }
        print("iterations count=$count")
        // Limits the total number of row checks to 12·h (1200 when h=100); above that it logs the
        // mask size and throws.
        if (count > 12 * h) {
            Logger.setParam("width", w)
            Logger.setParam("height", h)
            throw IllegalStateException("Too many iterations > ${12 * h}")
        }
        return result
    }

    /**
     * Only GlPages get this. The page is taken before posting, so the page current at call time is
     * notified on the GL thread, and only if its GL side is still running.
     */
    internal fun onAfterScreenLayout(message: Any?) {
        val page = this.page
        if (page !is GlPage) return

        glThreadController.post {
            if (isDisposing) return@post

            if (page.isGlRunning) {
                page.onAfterScreenLayout()
            }
        }
    }

    /**
     * Moves to the Clock thread, because onNextOrFinishAction checks that thread.
     */
    internal fun onNextButtonAction(button: RsButton?) {
        Clock.thread().post {
            if (isDisposing) return@post
            onNextOrFinishAction()
        }
    }

    /**
     * Checked in order: return to a pushed page, then move to the next wizard page, then finish
     * with done().
     */
    private fun onNextOrFinishAction() {
        Clock.thread().checkThread()
        print("onNextOrFinishAction(), page=${page}")
        print("AuthorLandscape.Wizard", "onNextOrFinishAction: ${page}")
        val popPage = this.popPage
        if (popPage != null) {
            page = popPage
            this.popPage = null
            return
        }
        val nextPage = getNextWizardPage()
        print("nextPage=$nextPage")
        print("AuthorLandscape.Wizard", "next page $nextPage")
        if (nextPage == null) {
            done()
        } else {
            openWizardNextPage(nextPage)
        }
    }

    /**
     * An error ends the whole editor with that error, while a clean finish counts as pressing
     * Next.
     */
    internal fun onPageFinish(error: RsError?) {
        if (error != null) {
            finish(error)
        } else {
            onNextOrFinishAction()
        }
    }

    /**
     * Requires an unpaused window and a waiting page. pendingPage is cleared before the page
     * starts, so the page setter accepts assignments again.
     */
    internal fun onResume() {
        print("EditLandscapeController.onResume()")
        win.onResume.disconnect(EditLandscapeControllerOnResumeClosure(this))
        check(!win.isPaused)
        val page = checkNotNull(pendingPage)
        pendingPage = null
        startPage(page)
    }

    /**
     * The callback always arrives through a Clock thread post. On error the failure is logged and
     * the horizon and pan step is skipped.
     */
    private fun openLandscapeReady(callback: (error: RsError?) -> Unit, error: RsError?) {
        print("openLandscape.onLandscapeReady(), error=$error")
        if (error != null) {
            val exception = IllegalStateException("EditLandscapeController is not able to open the landscape ${error.internalMessage}")
            Logger.logException(exception)
            Clock.thread().post {
                callback(error)
            }
            return
        }
        glAutoHorizonAndPan()
        Clock.thread().post {
            callback(null)
        }
    }

    /**
     * Stores the current page on the stack before switching, so Back can return to it.
     */
    private fun openWizardNextPage(nextPage: Page) {
        page?.let(wizardPageStack::add)
        page = nextPage
    }

    /**
     * The page must be assigned but not running yet, since the page setter does not start pages
     * before isRunning is true. The GL block hooks the screen and Next listeners, swaps in a
     * padded LinearLayout, adds a hidden message label and puts the Next button in hContainer.
     * updateNextButton posts after that block, so it sees the button already attached.
     */
    private fun start() {
        if (isRunning) {
            throw Error("Already running")
        }
        isRunning = true
        glThreadController.post {
            if (isDisposing) return@post

            val density = win.glView.stage.uiManager.scale
            screen.stateChanged.connect(EditLandscapeControllerStartClosure1x1(this))
            nextButton.onPress.connect(EditLandscapeControllerStartClosure1x2(this))

            val bottomContainer = screen.bottomContainer
            oldBottomContainerLayout = bottomContainer.layout
            val layout = LinearLayout()
            val padding = 8 * density
            layout.horizontalPadding = padding
            layout.verticalPadding = padding
            layout.setAlignment(7)
            bottomContainer.layout = layout
            bottomContainer.addChild(messageLabel)
            messageLabel.setMaxWidth(density * 400)
            messageLabel.isVisible = false
            hContainer = AlignedContainer()
            hContainer.setAlignment(4)
            hContainer.addAlignedChild(nextButton, 2)
            bottomContainer.addChild(hContainer)
            screen.refreshLayout()
        }
        updateNextButton()
        wizardPageStack.clear()
        val page = checkNotNull(this.page)
        check(!page.isRunning) { "page is already running page=$page" }
        page.start()
    }

    /**
     * Besides starting the page, it refreshes the title listeners and the Next button.
     */
    private fun startPage(page: Page) {
        page.start()
        onTitleChange.dispatch()
        updateNextButton()
    }

    /**
     * While the window is paused, the page is kept in pendingPage until onResume fires; until then
     * the page setter throws.
     */
    private fun startPageWhenResumed(pendingPage: Page) {
        if (win.isPaused) {
            print("EditLandscapeController, started waiting for resume...")
            this.pendingPage = pendingPage
            // TODO: Do we really need this pause-resume logic?
            win.onResume.connect(EditLandscapeControllerStartPageWhenResumedClosure(this))
            return
        }
        startPage(pendingPage)
    }

    /**
     * The label is chosen on the Clock thread: "Next" for a wizard step that has a successor,
     * "Finish" otherwise, and "Done" whenever popPage is set. Visibility is decided inside the GL
     * block, from page and popPage as they are when the block runs.
     */
    private fun updateNextButton() {
        Clock.thread().checkThread()
        var label = LocaleManager.getString(if (isWizardMode && getNextWizardPage() != null) "Next" else "Finish")
        if (popPage != null) {
            label = LocaleManager.getString("Done")
        }

        glThreadController.post {
            if (isDisposing) return@post
            val button = nextButton
            val buttonPage = page
            val visible = buttonPage != null && buttonPage.isNextButtonRequired ||
                    popPage != null
            button.isVisible = visible
            button.ensureLabel().setText(label)
            button.scheduleUpdate()
        }
    }

    /**
     * Runs a single disk task at a time, and a pending save always goes before queued deletes.
     * Each task's finish clears currentDiskTask and calls back in here, so the queue drains
     * itself. A save requested while a delete runs starts when that delete ends.
     */
    fun checkNextDiskOperation() {
        Clock.thread().checkThread()
        if (currentDiskTask != null) {
            // Disk operation is running
            return
        }
        pendingSaveTask?.let { task ->
            if (task.landscapeId == lastDeletedLandscapeId) {
                severe("save after delete")
            }
            pendingSaveTask = null
            currentDiskTask = task
            task.onFinishSignal.once {
                print("Disk", "Author landscape save finished. landscapeId=$landscapeId")
                currentDiskTask = null
                checkNextDiskOperation()
            }
            print("Disk", "Before saveTask.start(), landscapeId=$landscapeId")
            task.start()
            return
        }
        if (deleteTasks.isNotEmpty()) {
            val task = deleteTasks.removeAt(0)
            // The delete task's name is recorded as the deleted id, and later saves are compared
            // against it.
            lastDeletedLandscapeId = task.name
            currentDiskTask = task
            task.onFinishSignal.once {
                print("Disk", "deleteTask finished, task.name=${task.name}")
                currentDiskTask = null
                checkNextDiskOperation()
            }
            print("Disk", "before deleteTask.start(), task.name=${task.name}")
            task.start()
        }
    }

    /**
     * Called on UI thread.
     */
    fun dispose() {
        print("EditLandscapeController.dispose()")
        isDisposing = true
        if (pendingPage != null) {
            pendingPage = null
            print("dispose(), onResume listener removed")
            win.onResume.disconnect(EditLandscapeControllerDisposeClosure(this))
        }
        Clock.thread().checkThread()
        finish()
    }

    /**
     * With a landscapeId, the page is set and started only once openLandscape calls back. Without
     * one, the landscape selected in the manager is edited and started at once.
     */
    fun editPage(page: Page, landscapeId: String? = null, callback: (Boolean, RsError?) -> Unit) {
        Clock.thread().checkThread()
        check(waitScreenManualTask == null)
        this.callback = callback
        isOpen = true
        glThreadController.post {
            win.setWindowMode(AppWindow.WindowMode.EDIT_LANDSCAPE)
        }
        isWizardMode = false
        isComplete = false
        if (landscapeId != null) {
            this.landscapeId = landscapeId
            openLandscape { error ->
                this.page = page
                this.start()
            }
            return
        }
        this.landscapeId = YoModel.landscapeManager.selectedLandscapeId
        openedLandscapeId = landscapeId
        this.page = page
        start()
    }

    /**
     * Called on UI thread
     */
    fun finish(error: RsError? = null) {
        Clock.thread().checkThread()
        if (!isRunning) {
            throw Error("Already running")
        }
        isOpen = false
        isRunning = false
        isWizardMode = false
        page = null
        maskPng = null
        callback?.invoke(isComplete, error)
        callback = null
        waitScreenManualTask?.let {
            it.cancel()
            waitScreenManualTask = null
        }
        glThreadController.post {
            if (isDisposing) return@post
            val bottomContainer = screen.bottomContainer
            screen.stateChanged.disconnect(EditLandscapeControllerFinishClosure2x1(this))
            nextButton.onPress.disconnect(EditLandscapeControllerFinishClosure2x2(this))
            bottomContainer.removeChild(hContainer)
            bottomContainer.removeChild(messageLabel)
            bottomContainer.layout = oldBottomContainerLayout
            win.landscapeSession.liveController.goLive()
            win.setWindowMode(AppWindow.WindowMode.REGULAR)
            val waitScreen = win.glView.waitScreenController
            waitScreen.getView().scrollOffset = waitScreen.getView().maxScrollOffset
        }
    }

    /**
     * Reuses the waiting save if there is one. Otherwise it creates a save for requireLandscapeId,
     * which throws when no id is set.
     */
    fun requestPendingSaveTask(): SaveLandscapeToFolderTask {
        Clock.thread().checkThread()
        var task = pendingSaveTask
        if (task == null) {
            if (requireLandscapeId() == lastDeletedLandscapeId) {
                severe("save after delete, lastDeletedLandscapeId=${lastDeletedLandscapeId}")
            }
            task = SaveLandscapeToFolderTask(YoModel.landscapeManager.diskRepo, requireLandscapeId())
            pendingSaveTask = task
        }
        return task
    }

    /**
     * Ensures a save is queued, then starts it if the disk is idle.
     */
    fun requestSave() {
        requestPendingSaveTask()
        checkNextDiskOperation()
    }

    fun requireLandscapeId(): String {
        return checkNotNull(landscapeId)
    }

    /**
     * Clears both landscape ids and creates a new photo-pick first page on each call, then starts
     * with that page.
     */
    fun startWizard(imageSource: ScreenPresenter.PhotoSource, callback: ((Boolean, RsError?) -> Unit)? = null) {
        Clock.thread().checkThread()
        check(waitScreenManualTask == null)
        this.callback = callback
        isOpen = true
        glThreadController.post {
            win.setWindowMode(AppWindow.WindowMode.EDIT_LANDSCAPE)
        }
        this.imageSource = imageSource
        isWizardMode = true
        isComplete = false
        firstPage = NativePickPhotoPage(imageSource)
        page = firstPage
        landscapeId = null
        openedLandscapeId = null
        start()
    }

    /**
     * Returns false only when the editor is closed. It returns to a pushed page first, then to the
     * previous wizard step, and otherwise closes the editor. Moving back into or out of
     * calveDorPage discards the opened landscape. For an external photo source the editor closes;
     * otherwise the wizard restarts at firstPage with an empty stack.
     */
    fun onBackAction(): Boolean {
        print("AuthorLandscape.Wizard", "onBackAction")
        Clock.thread().checkThread()
        if (!isOpen) return false

        val popPage = this.popPage
        if (popPage != null) {
            page = popPage
            this.popPage = null
            return true
        }
        if (wizardPageStack.size > 0) {
            val prevPage = wizardPageStack.removeAt(wizardPageStack.size - 1)
            if (page == calveDorPage || prevPage == calveDorPage) {
                // delete current landscape
                if (imageSource is ScreenPresenter.PhotoSource.ExternalSource) {
                    finish()
                } else {
                    wizardPageStack.clear()
                    page = firstPage
                }
                discardCurrentLandscape()
                return true
            }
            print("onBackAction(), prevPage=$prevPage")
            page = prevPage
            return true
        }
        finish()
        return true
    }

    /**
     * Records the id, forces the nest to show it, then on the GL thread waits for the running open
     * task and, after it, the view's photo load. Results are dropped once the editor is closed or
     * the open was cancelled. With no open task running, it reports at once with the finished
     * task's error, or none.
     */
    fun openLandscape(callback: (error: RsError?) -> Unit) {
        this.openedLandscapeId = landscapeId
        print("AuthorLandscape.Wizard", "openLandscape: $landscapeId")
        win.showLandscapeInNest(true)
        glThreadController.post {
            val openTask = win.openLandscapeTask
            if (openTask != null ) {
                print("openTask.isRunning=${openTask.isRunning}, isFinished=${openTask.isFinished}")
            }
            if (openTask != null && openTask.isRunning) {
                openTask.onFinishSignal.once task@ {
                    if (!isOpen) return@task
                    if (openTask.isCancelled) return@task
                    val error = openTask.error
                    if (error != null) {
                        openLandscapeReady(callback, error)
                        return@task
                    }
                    val landscape = screen.landscape
                    if (landscape !is FenneRen) {
                        openLandscapeReady(callback, RsError("Unexpected landscape type: $landscape"))
                        return@task
                    }
                    // The default view must exist once opening has finished, and this throws if it
                    // is missing.
                    val view = landscape.viewsController.defaultView
                    if (view == null) {
                        throw IllegalStateException("landscape.viewsController.defaultView is null, landscape.isDisposed=${landscape.isDisposed}, landscape.hasManifest=${landscape.info?.hasManifest}")
                    }
                    if (view !is FenneRenView) {
                        openLandscapeReady(callback, RsError("Unexpected landscape view type: $view"))
                        return@task
                    }
                    val photoLoadTask = view.getPhotoLoadTask()
                    // With no photo load in progress, the landscape is ready at once.
                    if (photoLoadTask == null) {
                        openLandscapeReady(callback, null)
                        return@task
                    }
                    if (!photoLoadTask.isRunning) {
                        throw IllegalStateException("photoLoadTask is not running, but not null")
                    }
                    photoLoadTask.onFinishSignal.once {
                        if (!isOpen) return@once
                        openLandscapeReady(callback, photoLoadTask.error)
                    }
                }
            } else {
                openLandscapeReady(callback, openTask?.error)
            }
        }
    }

    /**
     * Keeps one level only: pushing again makes the page pushed before into popPage, and the page
     * before that is no longer returned to.
     */
    fun pushPage(page: Page) {
        popPage = this.page
        this.page = page
    }


    /**
     * The task that opens the landscape the window shows in the nest (AppWindow.updateLandscape),
     * null before the first one; openLandscape waits for it.
     */
    internal var openLandscapeTask: landscape2.OpenLandscapeTask? = null
}

/**
 * Shows in the window's nest the landscape the open editor has opened, or else the one of the window's
 * location; unless [force], nothing happens when the nest shows it already or the running open task
 * opens it (the location changes often while one opens); a running open of another one is
 * cancelled. Called on the main
 * thread (the landscape manager's); the open task is made and runs on the GL thread and stays
 * readable as openLandscapeTask. (Not named updateLandscape: AppWindow's own
 * member of that name, which re-selects the location, would take the editor's calls.)
 */
internal fun AppWindow.showLandscapeInNest(force: Boolean) {
    // The id is chosen on the calling thread: the editor's opened landscape while the editor is
    // open, otherwise the landscape resolved for the location.
    val controller = editLandscapeController
    val nest = glView.screen.landscapeNest
    val landscapeId = controller.openedLandscapeId?.takeIf { controller.isOpen }
        ?: YoModel.landscapeManager.resolveLandscapeIdForLocationId(landscapeSession.location.requireInfo().id)
    glThreadController.post {
        val running = controller.openLandscapeTask?.takeIf { !it.isFinished }
        // Compares with the running open's landscape, or with the nest's current one if no open is
        // running. For example, a running open of "a" and a request for "a" does nothing unless
        // force is true, while a request for "b" cancels the open of "a".
        if (!force && (running?.landscapeId ?: nest.landscape.info?.id) == landscapeId) return@post
        running?.cancel()
        val task = landscape2.OpenLandscapeTask(nest, landscapeId)
        controller.openLandscapeTask = task
        task.start()
    }
}

internal val AppWindow.openLandscapeTask: Task2?
    get() = editLandscapeController.openLandscapeTask

/** Binds the landscape to the window's location in the binding mode (GeoLandscapeBinding ids). */
internal fun AppWindow.applyLandscapeBinding(landscapeId: String, binding: String) {
    // The binding is stored under the id of the window's current location.
    GeoLandscapeBinding.write(landscapeSession.location.requireInfo().id, landscapeId, binding)
}

/** The controller of a resume closure of the editor, null for anything else. */
internal fun resumeReceiverOf(closure: Any?): EditLandscapeController? = when (closure) {
    is EditLandscapeControllerOnResumeClosure -> closure.resumeReceiver()
    is EditLandscapeControllerDisposeClosure -> closure.resumeReceiver()
    is EditLandscapeControllerStartPageWhenResumedClosure -> closure.resumeReceiver()
    else -> null
}

/** The controller of a page-finish closure of the editor, null for anything else. */
internal fun pageFinishReceiverOf(closure: Any?): EditLandscapeController? = when (closure) {
    is EditLandscapeControllerPageClosure2 -> closure.finishReceiver()
    is EditLandscapeControllerPageClosure4 -> closure.finishReceiver()
    else -> null
}

/**
 * The wait screen's scroll is its vertical place over the surface. PLACEHOLDER: the tree's wait
 * screen does not scroll; at rest (the most it scrolls back) it covers the surface from the top.
 */
internal var app.waitscreen.WaitScreen.scrollOffset: Float
    get() = y
    set(value) {
        y = value
    }

/**
 * Always 0, so finish's assignment places the wait screen at y = 0.
 */
internal val app.waitscreen.WaitScreen.maxScrollOffset: Float
    get() = 0f

/** The controller of a Next button closure of the editor (start, finish), null for anything else. */
internal fun nextButtonReceiverOf(closure: Any?): EditLandscapeController? = when (closure) {
    is EditLandscapeControllerStartClosure1x2 -> closure.nextReceiver()
    is EditLandscapeControllerFinishClosure2x2 -> closure.nextReceiver()
    else -> null
}

/** The controller of a screen layout closure of the editor (start, finish), null for anything else. */
internal fun screenLayoutReceiverOf(closure: Any?): EditLandscapeController? = when (closure) {
    is EditLandscapeControllerStartClosure1x1 -> closure.layoutReceiver()
    is EditLandscapeControllerFinishClosure2x1 -> closure.layoutReceiver()
    else -> null
}
