/*
 * Shows a label and a progress bar for whatever task the wait screen currently holds, and keeps
 * both in step with that task's signals. attach subscribes two listeners to the screen's task and
 * draws the current state. detach removes them, and switchTask moves them when the task is
 * replaced. Progress events redraw the bar; label events replace the text and re-center it above
 * the bar.
 */
package app.waitscreen

import widget.ProgressBar
import app.locale.LocaleManager
import app.text.TextField
import app.text.TextFieldFactory
import app.track.RsBox
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.core.task.Task2
import kotlin.math.floor

/**
 * The screen must already be on a stage when the panel is constructed, because init reads the
 * layout manager through requireStage.
 */
abstract class TaskProgressPanel(screen: WaitScreen): RsBox() {
    protected  var screen: WaitScreen =  screen
    private var attached = false
    private val changeSignal = FunctionSignal()
    private var active2: Boolean = true
    /**
     * Fallback text shown while the task's own label is null; setLabel changes it, but the view
     * picks it up only on the next label refresh.
     */
    private var label: String = LocaleManager.getString("Please wait...")
    private val labelView: TextField
    private val progressBar: ProgressBar

    init {
        val stage = screen.requireStage()
        val textManager = stage.manager.requireLayout
        labelView = TextFieldFactory.instance.createTextFieldWithDefaultManager(textManager.mediumFontStyle)
        labelView.setAlpha(0.7f)
        addChild(labelView)

        progressBar = ProgressBar()
        progressBar.setFillColor(0x498CC9)
        progressBar.setTrackColor(0x1F5D94)
        progressBar.setInitialValue(0f)
        addChild(progressBar)

        setInteractive(true)
    }

    private val progressListener = object : ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            updateProgressBar()
        }
    }
    private val labelListener = object : ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            updateLabelText()
            layoutLabelView()
        }
    }

    /**
     * Centers the label and puts its bottom 8 scaled pixels above the bar, rounded down; with
     * width 300, label width 101 and scale 1, x is floor(150 - 50.5) = 99.
     */
    private fun layoutLabelView() {
        val stage = stage
        checkNotNull(stage)
        val uiScaleFactor = stage.manager.getDpiScale()
        val x: Float = floor(width / 2 - labelView.width / 2)
        val y: Float = floor(progressBar.getY() - uiScaleFactor * 8 - labelView.height)
        labelView.setX(x)
        labelView.setY(y)
    }

    /**
     * Throws when the screen holds no task, so attach also throws in that case.
     */
    private fun updateLabelText() {
        val task = screen.getTask() ?: throw IllegalStateException("Required value was null.")
        val s = task.label
        labelView.setText(s ?: label)
    }

    private fun updateProgressBar() {
        val task = screen.getTask()
        // A missing task or a totalUnits of zero hides the bar, which also keeps the division
        // below from dividing by zero.
        val active = task != null && task.totalUnits != 0
        progressBar.setVisible(active)
        if (!active) return
        checkNotNull(task)
        var units = task.units.toFloat()
        // Units beyond the total are logged and clamped; a total of -1 skips the clamp.
        if (units > task.totalUnits && task.totalUnits != -1) {
            severe("units > totalUnits, units=${units}, totalUnits=${task.totalUnits}, task=${task}")
            units = task.totalUnits.toFloat()
        }
        // The bar takes a percentage, so 30 of 120 units gives 0.25 and then 25.
        val value = units / task.totalUnits
        progressBar.setProgress(value * 100)
    }

    /**
     * A second attach throws; onAttach runs before the flag is set and before the listeners are
     * added.
     */
    fun attach() {
        if (attached) {
            throw IllegalStateException("Already attached")
        } else {
            onAttach()
            attached = true

            val task = screen.getTask()
            if (task != null) {
                task.onProgressSignal.addListenerNow(progressListener)
                task.onLabelChangeSignal.addListenerNow(labelListener)
            }
            updateLabelText()
            updateProgressBar()
            invalidate()
        }
    }

    /**
     * Unsubscribes from the task the screen holds now, so task changes must go through switchTask
     * for the listeners to be found here.
     */
    fun detach() {
        if (!attached) return
        attached = false
        onDetach()
        val task = screen.getTask()
        if (task != null) {
            task.onProgressSignal.unsubscribe(progressListener)
            task.onLabelChangeSignal.unsubscribe(labelListener)
        }
    }

    protected open fun onAttach() {

    }

    protected open fun onDetach() {

    }

    protected open fun onTaskChanged(task: Task2?, oldTask: Task2?) {

    }

    fun getChangeSignal(): FunctionSignal {
        return changeSignal
    }

    protected fun getProgressBar(): ProgressBar {
        return progressBar
    }

    protected fun getLabelView(): TextField {
        return labelView
    }

    fun isAttached(): Boolean {
        return attached
    }

    fun isActive2(): Boolean {
        return active2
    }

    fun switchTask(newTask: Task2?, oldTask: Task2?) {
        // Both the progress and label listeners move from the old task to the new task.
        oldTask?.onProgressSignal?.unsubscribe(progressListener)
        oldTask?.onLabelChangeSignal?.unsubscribe(labelListener)
        newTask?.onProgressSignal?.addListenerNow(progressListener)
        newTask?.onLabelChangeSignal?.addListenerNow(labelListener)
        // Only the bar is refreshed; the label text changes on the new task's next label signal.
        updateProgressBar()
        invalidate()
        onTaskChanged(newTask, oldTask)
    }

    fun setLabel(w: String) {
        this.label = w
    }

}
