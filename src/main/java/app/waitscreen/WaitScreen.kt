package app.waitscreen

import app.button.RsControl
import rs.core.task.Task2
import yo.core.location.LocationManager
/**
 * The screen shown over the landscape while tasks run: dimmed to [dimAlpha], with a page that
 * shows the progress of [getTask]. show and hide report through their callback once done.
 */
class WaitScreen : RsControl() {

    interface VisibilityCallback {
        fun onResult(visible: Boolean)
    }

    private var task: Task2? = null
    private var dimAlpha = 1f
    private var bottomInset = 0f
    private var page: TaskProgressPanel? = null

    var locationManager: LocationManager? = null
        private set

    var waitPage: WaitPage? = null
        private set

    init {
        setName("WaitScreen")
        setInteractive(true)
    }

    fun getTask(): Task2? = task

    fun setTask(value: Task2?) {
        val old = task
        if (old === value) return
        task = value
        page?.switchTask(value, old)
    }

    fun setDimAlpha(value: Float) {
        dimAlpha = value
        invalidate()
    }

    fun getDimAlpha(): Float = dimAlpha

    /**
     * The height at the bottom kept clear of the page (the system bar over the surface).
     */
    fun setBottomInset(value: Float) {
        if (bottomInset == value) return
        bottomInset = value
        invalidate()
    }

    fun setLocationManager(value: LocationManager) {
        locationManager = value
    }

    fun getOrCreateWaitPage(): WaitPage {
        var result = waitPage
        if (result == null) {
            result = WaitPage(this)
            waitPage = result
        }
        return result
    }

    /**
     * Puts [value] on the screen in place of the page shown before.
     */
    fun setPage(value: TaskProgressPanel?) {
        val old = page
        if (old === value) return
        if (old != null) {
            old.detach()
            removeChild(old)
        }
        page = value
        if (value != null) {
            addChild(value)
            if (isVisible) value.attach()
        }
        invalidate()
    }

    fun showImmediately() {
        alpha = 1f
        isVisible = true
        page?.let { if (!it.isAttached()) it.attach() }
    }

    fun show(callback: VisibilityCallback) {
        showImmediately()
        callback.onResult(true)
    }

    fun hide(callback: VisibilityCallback) {
        page?.detach()
        alpha = 0f
        isVisible = false
        callback.onResult(true)
    }

    override fun onUpdate() {
        val p = page ?: return
        p.setWidth(getWidth())
        p.setHeight(getHeight() - bottomInset)
    }
}
