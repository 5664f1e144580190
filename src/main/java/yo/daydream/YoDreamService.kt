/*
 * Runs the app's scene as an Android screensaver. Once the service is attached, the host model is
 * loaded asynchronously, and only then is the layout inflated and the DaydreamView created, wired
 * to this service's listeners, and started. Because that setup can finish before or after dreaming
 * starts, or after detachment, the detached and dreaming flags and lateinit checks decide which
 * steps still run. On non-TV devices, the first update after setup subscribes a listener on the GL
 * thread so that any stage input ends the dream. Detachment is one-way: it unsubscribes
 * everything, disposes the view, and makes every later callback return early.
 */
package yo.daydream

import app.analytics.Analytics2
import android.annotation.SuppressLint
import android.content.res.Configuration
import android.service.dreams.DreamService
import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.daydream.DaydreamView
import rs.core.event.ActionSignal
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.event.SimpleEventListener
import app.host.Host
import settings.LocationCategory
import app.system.AppBootstrap
import app.analytics.Logger
import platform.ExecutionMode
import app.util.ContextUtils
import yo.app.R

@SuppressLint("NewApi")
class YoDreamService : DreamService() {
    /**
     * Emitted after an orientation change, once the root view is laid out with a different width.
     */
    val stopSignal: ActionSignal = ActionSignal()
    /**
     * Set once in onDetachedFromWindow and never cleared.
     */
    private var detached: Boolean = false
    /**
     * Lets setUpWindow start the view when dreaming began before the async model load finished.
     */
    private var dreaming: Boolean = false
    private val finishAction: SimpleEventListener = SimpleEventListener { finish() }
    private val layoutAction: SimpleEventListener = SimpleEventListener { onLayoutPass() }
    /**
     * Becomes true only once subscribeToEvents has run, so detachment removes dismissListener only
     * if it was added.
     */
    private var listening: Boolean = false
    /**
     * Orientation last seen, seeded in onCreate and compared in onConfigurationChanged.
     */
    private var orientation: Int = 0
    private var rootView: View? = null
    private lateinit var win: DaydreamView
    private val updateAction: SimpleEventListener = SimpleEventListener { scheduleDraw() }
    /**
     * Marks the stage event consumed and ends the dream.
     */
    private val dismissListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            value.consumed = true
            finish()
        }
    }
    /**
     * Latest insets from the root view. applyInsets does nothing until they arrive.
     */
    private var windowInsets: WindowInsetsCompat? = null

    private fun applyInsets() {
        val insets = this.windowInsets ?: return
        // Combines status and navigation bar insets, and only their top and bottom edges reach the
        // view.
        val insets2 = insets.getInsets(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
        this.win.setInsets(insets2.top, insets2.bottom)
    }

    private fun onLayoutPass() {
    }

    /**
     * Runs when the host model finishes loading. The service may have been detached by then, hence
     * the guard.
     */
    private fun setUpWindow() {
        if (this.detached) {
            return
        }
        this.setInteractive(true)
        this.setFullscreen(LocationCategory.isFullscreen())
        this.setScreenBright(!LocationCategory.isScreenOff())
        if (AppBootstrap.isTelevision) {
            Analytics2.logEvent("tv_open_daydream", null)
        }

        this.setContentView(R.layout.daydream)
        val view: View = this.findViewById(R.id.root_view)
        this.rootView = view
        this.win = DaydreamView(this, view)
        this.win.pauseCount = 2
        this.win.container = this.findViewById<RelativeLayout>(R.id.main_content)
        this.win.onLayout.addListenerNow(this.layoutAction)
        this.win.onUpdate.addListenerNow(this.updateAction)
        this.win.onFinishRequest.addListenerNow(this.finishAction)
        this.win.start()
        if (ContextUtils.isAvailable(this)) {
            ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
                this.windowInsets = insets
                this.applyInsets()
                insets
            }
        }

        // The view is always resumed, but started here only if dreaming already began. Otherwise
        // onDreamingStarted starts it.
        this.win.onResume()
        if (this.dreaming) {
            this.win.onStart()
        }
    }

    /**
     * Runs on each onUpdate event from the view. The detached flag is checked again on the GL
     * thread because detachment can happen between posting and running.
     */
    fun scheduleDraw() {
        if (this.detached) {
            return
        }
        // Subscribe on the GL thread unless the service got detached in the meantime
        this.win.glThreadController.post {
            if (!this.detached) {
                this.subscribeToEvents()
            }
        }
    }

    private fun subscribeToEvents() {
        this.listening = true
        // On television there is no input-driven dismissal.
        if (!AppBootstrap.isTelevision) {
            this.win.glView2.getStageNode().getStage().getHitTester().eventDispatcher.addListenerNow(this.dismissListener)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val view = this.getWindow().decorView
        view.systemUiVisibility = view.systemUiVisibility or 0x802
        // Window setup waits for the host model.
        Host.loadModelAsync(object : ExecutionMode {
            override fun run() {
                setUpWindow()
            }
        })
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A configuration change can arrive while the model is still loading, before win exists.
        if (!this::win.isInitialized) {
            return
        }
        if (this.detached) {
            return
        }
        this.win.fireResetEvent()
        val newOrientation = newConfig.orientation
        if (this.orientation != newOrientation) {
            this.orientation = newOrientation
            val view = checkNotNull(this.rootView)
            val viewTreeObserver = view.viewTreeObserver
            // The width is captured before relayout. The listener stays until a layout reports a
            // different width, then removes itself so stopSignal fires once.
            val width = view.width
            // Emit the signal once the layout reflects the new orientation
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (view.width != width) {
                        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        stopSignal.emit()
                    }
                }
            })
        }
    }

    override fun onCreate() {
        super.onCreate()
        this.orientation = this.resources.configuration.orientation
    }

    override fun onDetachedFromWindow() {
        if (this.detached) {
            return
        }
        this.detached = true
        // Must precede dispose so the listener is taken off the stage before the view is released.
        if (this.listening && !AppBootstrap.isTelevision) {
            this.win.glView2.getStageNode().getStage().getHitTester().eventDispatcher.removeListener(this.dismissListener)
        }

        // win is unset if detachment happened before the model load completed.
        if (this::win.isInitialized) {
            this.win.onLayout.unsubscribe(this.layoutAction)
            this.win.onUpdate.unsubscribe(this.updateAction)
            this.win.onFinishRequest.unsubscribe(this.finishAction)
            this.win.dispose()
        }

        super.onDetachedFromWindow()
    }

    override fun onDreamingStarted() {
        super.onDreamingStarted()
        Logger.log("onDreamingStarted()")
        if (this.detached) {
            return
        }
        this.dreaming = true
        // If win is not ready, the dreaming flag makes setUpWindow call onStart later.
        if (this::win.isInitialized) {
            this.win.onStart()
        }
    }

    override fun onDreamingStopped() {
        Logger.log("onDreamingStopped()")
        if (this.detached) {
            return
        }
        this.dreaming = false
        if (this::win.isInitialized) {
            this.win.onStop()
        }

        // The view is stopped before the superclass handles the stop.
        super.onDreamingStopped()
    }
}
