/*
 * Shows a landscape's loading state: a status label, a progress bar while its content task runs,
 * and a retry button when that task has failed. The content task's start, progress, error and
 * finish signals all lead to updateViews, which sets every widget's visibility and text from the
 * task's current error and running state. While an error stands, updateErrorState keeps one
 * network-change subscription so that a reconnect triggers a reload, and errorPending records
 * whether that subscription exists. Listeners are attached in doStageAdded, moved to the new
 * landscape in handleLandscapeChanged, and detached in doStageRemoved.
 */
package app.landscape.effects

import landscape.UiManager
import i5.Debouncer
import debug.DebugFlags
import landscape2.Landscape
import landscape2.LandscapeEvent
import landscape2.ScreenController
import widget.ProgressBar
import app.button.RsButton
import app.locale.LocaleManager
import app.net.NetworkMonitor
import app.analytics.Logger
import rs.core.MpLogger
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.formatStackTrace
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.SkinnedContainer
import device.DeviceInfo
import rs.lib.mp.ui.layout.VerticalLayout

abstract class LandscapePanel(
    private val landscapeNest: ScreenController,
) : SkinnedContainer(LayoutContainer(createNestBounds(checkNotNull(landscapeNest.stage)))) {

    /**
     * Replaced in handleLandscapeChanged. Every listener reads the content task through this
     * field, so it must always point at the landscape whose signals are currently subscribed.
     */
    private var landscape: Landscape = landscapeNest.landscape

    /**
     * When set, the panel stays hidden whatever the loading state is.
     */
    protected var hidden = false

    /**
     * errorListener starts this only when the device is online after an error. It is reset on
     * retry, on finish and on landscape change, and cancelled when a new run starts.
     */
    protected var loadingIndicator: Debouncer
    /**
     * True exactly while onConnectionChange is registered with NetworkMonitor. Every path that
     * removes the registration clears this flag, so the add in updateErrorState never registers
     * twice.
     */
    private var errorPending = false
    /**
     * Callback handed to loadingIndicator. It requests loading with start=false only if the task
     * still reports an error when it runs, so a task that has recovered is left alone.
     */
    private val errorCheck: () -> Unit = {
        if (landscape.contentWatcher.error != null) {
            loadLandscape(false)
        }
    }

    private val errorLabel: RsButton
    private val progressBar: ProgressBar
    private val retryButton: RsButton

    /**
     * Retry from the user clears the indicator before requesting loading with start=true.
     */
    private val retryListener = object : ObjectEventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            loadingIndicator.reset()
            loadLandscape(true)
        }
    }

    /**
     * A new run supersedes any scheduled error re-check, so a running indicator is cancelled
     * before the views refresh.
     */
    private val startListener: (TaskEvent) -> Unit = { _ ->
        if (loadingIndicator.isRunning) {
            loadingIndicator.cancel()
        }
        updateViews()
    }

    private val progressListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val task = landscape.contentWatcher
            // Example: 3 of 4 units gives 0.75, shown as 75. With 0 of 0 the division yields NaN,
            // which is shown as 0.
            val progress = task.units / task.totalUnits.toFloat()
            progressBar.setProgress((if (progress.isNaN()) 0f else progress) * 100)
        }
    }

    private val errorListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            // Runs first so that the network subscription is in place before the views show the
            // error.
            updateErrorState()

            val contentTask = landscape.contentWatcher
            val error = contentTask.error
            if (error != null) {
                // An error without its event fails here in every build, unlike updateViews, which
                // throws only in debug builds.
                check(contentTask.errorEvent != null) { "contentTask.getErrorEvent() is null, error=${error}, contentTask.isFinished()=${contentTask.isFinished}" }
                // An automatic re-check is scheduled only when online. Offline, the network
                // subscription from updateErrorState triggers recovery instead.
                if (NetworkMonitor.isConnected) {
                    loadingIndicator.start()
                }
            }
            updateViews()
        }
    }

    private val finishListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            updateErrorState()
            val contentTask = landscape.contentWatcher
            // Asserts that the listener runs on the panel's thread before the indicator and views
            // are touched.
            this@LandscapePanel.threadController.checkThread()
            loadingIndicator.reset()
            // If the task finished with an error, updateErrorState left the subscription in place.
            // It is dropped here because the run is over.
            if (errorPending) {
                errorPending = false
                NetworkMonitor.networkChangeEvent.remove(::onConnectionChange)
            }
            // A cancelled run leaves the views as they were.
            if (contentTask.isCancelled) return
            updateViews()
        }
    }

    private val landscapeChangedListener: (LandscapeEvent) -> Unit = { e -> handleLandscapeChanged(e) }

    /**
     * Children are added as label, progress bar, then retry button, and the vertical layout stacks
     * them in that order. Sizes scale with density: at scale 2 the bar is 16 high and the button
     * at least 88 by 88.
     */
    init {
        name = "landscapePanel"
        val stage = checkNotNull(landscapeNest.stage)
        val ui = stage.manager
        var s = ui.densityScale
        errorLabel = RsButton()
        errorLabel.name = "RsButtonTransparent"
        errorLabel.alphaName = "alpha"
        errorLabel.colorName = "color"
        // The label only displays status and takes no input.
        errorLabel.isInteractive = false
        errorLabel.setup()
        val layout = checkNotNull(ui.layout)
        errorLabel.fontStyle = layout.smallFontStyle
        errorLabel.isVisible = false
        val container = checkNotNull(content)
        container.addChild(errorLabel)
        progressBar = ProgressBar()
        progressBar.color = 0xFFFFFF
        progressBar.lightColor = 0xFFFFFF
        progressBar.topPadding = 0.8f
        progressBar.bottomPadding = 0.2f
        progressBar.height = s * 8f

        container.addChild(progressBar)
        retryButton = RsButton()
        retryButton.name = "RsButtonTransparent"
        retryButton.alphaName = "alpha"
        retryButton.colorName = "color"
        retryButton.setup()
        retryButton.fontStyle = layout.smallFontStyle
        retryButton.text = LocaleManager.translate("Retry")
        retryButton.labelAlign = 2
        if (DeviceInfo.isIos()) {
            retryButton.labelWrap = true
        }
        retryButton.layoutFixed = true
        retryButton.onPress.addListener(retryListener)
        retryButton.skin = UiManager.instance.skins.getSkin("reload")
        retryButton.setPivotX(s * 0)
        retryButton.setPivotY(s * 0)
        val buttonSize = s * 44
        retryButton.setMinWidth(buttonSize)
        retryButton.setMinHeight(buttonSize)
        retryButton.isVisible = false
        container.addChild(retryButton)
        loadingIndicator = Debouncer(errorCheck)
        loadingIndicator.label = "LandscapePanel, stage=" + stage.name
    }

    /**
     * The network subscription is released here as well as in doStageRemoved, so disposing while
     * attached leaves nothing registered with NetworkMonitor.
     */
    override fun doDispose() {
        loadingIndicator.dispose()
        if (errorPending) {
            errorPending = false
            NetworkMonitor.networkChangeEvent.remove(::onConnectionChange)
        }
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()

        // Registers the network subscription if the task had already failed before this panel was
        // attached.
        updateErrorState()

        val contentTask = landscape.contentWatcher
        val error = contentTask.error
        // A failed task that still reports running is reloaded at once. A failed task that is not
        // running is reported as an inconsistent state and left alone.
        if (error != null) {
            if (contentTask.isRunning) {
                loadLandscape(true)
            } else {
                Logger.reportException(IllegalStateException("contentTask.getError() != null, but task not running, contentTask.getError()=${error}"))
            }
        }

        landscapeNest.landscapeChange.connect(landscapeChangedListener)

        contentTask.onStartSignal.connect(startListener)
        contentTask.onProgressSignal.addListener(progressListener)
        contentTask.onErrorSignal.addListener(errorListener)
        contentTask.onFinishSignal.addListener(finishListener)

        // Starts hidden. updateViews then shows the panel only if there is an error or a run in
        // progress.
        isVisible = false
        updateViews()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        landscapeNest.landscapeChange.disconnect(landscapeChangedListener)
        val contentTask = landscape.contentWatcher
        contentTask.onStartSignal.disconnect(startListener)
        contentTask.onProgressSignal.removeListener(progressListener)
        contentTask.onErrorSignal.removeListener(errorListener)
        contentTask.onFinishSignal.removeListener(finishListener)
        if (errorPending) {
            errorPending = false
            NetworkMonitor.networkChangeEvent.remove(::onConnectionChange)
        }
        // Detaching completes pending tasks with (false, true), the same call
        // handleLandscapeChanged makes for the landscape it leaves.
        if (landscape.hasPendingTasks()) {
            landscape.completePendingTasks(false, true)
        }
    }

    /**
     * Shared by retry, errorCheck, reconnect, stage attach and landscape change. The flag goes
     * straight to completePendingTasks as its second argument. The views refresh at once rather
     * than waiting for a task signal.
     */
    private fun loadLandscape(start: Boolean) {
        landscape.completePendingTasks(true, start)
        updateViews()
    }

    private fun updateViews() {
        val contentTask = landscape.contentWatcher
        val screen = landscapeNest
        val stage = checkNotNull(screen.stage)
        val ui = stage.manager
        val s = ui.densityScale

        val label = checkNotNull(errorLabel.label)
        // The label width is capped at the screen width minus 20 scaled units: at scale 2 on a
        // 1080-wide screen, that is 1040.
        label.setMaxWidth(DeviceInfo.screenWidth - 20 * s)

        val error = contentTask.error
        val info = screen.landscape.info
        // The name comes from the nest's current landscape and may be null. Without it the label
        // starts with just "Landscape".
        val name = info?.manifest?.name

        // Picks the label content: error text if the task failed, "Loading landscape..." while it
        // runs, otherwise the label is hidden. Example: name "Forest" and message "No network"
        // give two lines, Landscape "Forest" and then No network, each translated.
        val visibleByError = if (error != null) {
            var text = LocaleManager.translate("Landscape")
            if (name != null) {
                text += " \"" + LocaleManager.translate(name) + "\""
            }
            val errorMessage = error.getErrorMessage()
            if (errorMessage != null) {
                text = """
                    $text
                    ${LocaleManager.translate(errorMessage)}
                    """.trimIndent()
            } else {
                text += " " + LocaleManager.translate("Error")
            }
            errorLabel.text = text
            true
        } else {
            if (!contentTask.isRunning) {
                false
            } else {
                val text = LocaleManager.translate("Loading landscape...")

                errorLabel.text = text
                true
            }
        }
        errorLabel.isVisible = visibleByError

        // The bar shows only for a run without an error. A failed task shows the retry button
        // instead.
        val progressVisible = contentTask.isRunning && error == null
        progressBar.isVisible = progressVisible

        val progress = contentTask.units / contentTask.totalUnits.toFloat()
        progressBar.setProgress((if (java.lang.Float.isNaN(progress)) 0f else progress) * 100)

        val retryVisible = error != null
        if (error != null) {
            if (contentTask.errorEvent == null) {
                val isFinished = contentTask.isFinished
                val details = """
                    error=${error}, contentTask.isFinished()=${isFinished}, landscape=${landscape}, error.constructionStack...
                    ${formatStackTrace(error.constructionStack)}
                    log...
                    ${MpLogger.buildLimitedLog()}
                    """.trimIndent()
                // DebugFlags builds throw here. Other builds report and continue.
                check(!DebugFlags.isDebug) { "LandscapePanel, contentTask.getErrorEvent() is null, $details" }
                DebugFlags.reportError("LandscapePanel, contentTask.getErrorEvent() is null", details)
            }
        }
        retryButton.isVisible = retryVisible

        // hidden overrides everything else. Otherwise the panel shows exactly when the label does.
        isVisible = if (!this.hidden) {
            visibleByError
        } else {
            false
        }

        // An expanded panel spans the stage's width, its content centred in it.
        if (expanded) width = stage.getPixelWidth().toFloat()

        // invalidate followed by validate forces the layout to be recomputed now, so text,
        // visibility and width changes apply before this method returns.
        invalidate()
        validate()
    }

    /**
     * Keeps the NetworkMonitor subscription in step with the task. It is added on the first error
     * seen, removed once the error clears, and otherwise left alone, so repeated calls never add
     * it twice.
     */
    private fun updateErrorState() {
        if (landscape.contentWatcher.error != null) {
            if (!errorPending) {
                errorPending = true
                NetworkMonitor.networkChangeEvent.add(::onConnectionChange)
            }
        } else if (errorPending) {
            errorPending = false
            NetworkMonitor.networkChangeEvent.remove(::onConnectionChange)
        }
    }

    /**
     * Ignores changes that leave the device offline. Once online, it unsubscribes and posts the
     * reload to the stage's thread rather than running it inside the network callback.
     */
    private fun onConnectionChange() {
        if (!NetworkMonitor.isConnected) return
        if (errorPending) {
            errorPending = false
            NetworkMonitor.networkChangeEvent.remove(::onConnectionChange)
        }
        val stage = checkNotNull(stage)
        stage.threadController.post { loadLandscape(true) }
    }

    /**
     * Moves all four task listeners from the old landscape to the new one and completes the old
     * landscape's pending tasks, as on detach. The indicator is reset so no re-check scheduled for
     * the old landscape carries over. A new landscape that is already in error is reloaded at
     * once.
     */
    private fun handleLandscapeChanged(e: LandscapeEvent) {
        val existing = e.oldLandscape
        if (existing != null) {
            var contentTask = existing.contentWatcher
            contentTask.onStartSignal.disconnect(startListener)
            contentTask.onProgressSignal.removeListener(progressListener)
            contentTask.onErrorSignal.removeListener(errorListener)
            contentTask.onFinishSignal.removeListener(finishListener)
            if (existing.hasPendingTasks()) {
                existing.completePendingTasks(false, true)
            }
        }

        val landscape = checkNotNull(e.newLandscape)
        this.landscape = landscape
        var contentTask = landscape.contentWatcher
        contentTask.onStartSignal.connect(startListener)
        contentTask.onProgressSignal.addListener(progressListener)
        contentTask.onErrorSignal.addListener(errorListener)
        contentTask.onFinishSignal.addListener(finishListener)
        loadingIndicator.reset()

        if (contentTask.error != null) {
            loadLandscape(true)
        }

        updateViews()
    }

    /**
     * The panel spans the whole width of its stage (its content centred in it) instead of taking
     * its content's width: the wallpaper's panel on phones.
     */
    var expanded = false
        set(value) {
            // Setting false restores auto-sizing so the panel shrinks back to its content. Views
            // refresh only while the panel is on a stage, because updateViews needs the stage's
            // width and scale.
            if (field == value) return
            field = value
            if (!value) setAutoSize(true)
            if (stage != null) updateViews()
        }

    companion object {
        /**
         * Content is stacked vertically with a gap of 4 scaled units, which is 8 at scale 2.
         */
        private fun createNestBounds(stage: RenderStage): VerticalLayout {
            val scale = stage.manager.densityScale
            val result = VerticalLayout()
            result.align = 5
            result.gap = 4 * scale
            return result
        }
    }
}
