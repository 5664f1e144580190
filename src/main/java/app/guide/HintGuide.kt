/*
 * Shows a timed tooltip pointing at a button supplied by the subclass, logging an optional
 * analytics event at launch. The tooltip is built and attached on the GL thread, and it is removed
 * there again once the guide finishes. While it is up, listeners keep it placed over the button
 * when the stage is resized and refresh its visibility when the button is pressed. A stage event
 * sets the ready flag. When the tooltip closes, a close in state 2 marks the message as a seen
 * feature, and the guide finishes on the main thread.
 */
package app.guide

import app.analytics.Analytics2
import runtime.Clock
import graphics.math.Vec2
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import app.button.AlphaSkin
import app.button.RsButton
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.ui.Tooltip
import yo.core.options.GeneralOptions

abstract class HintGuide(host: GuideController): TimedGuide(host) {
    private var ready = false
    private var title: String? = null
    private var message: String? = null
    private var analyticsEvent: String? = null
    protected lateinit var tooltip: Tooltip

    override fun onLaunch() {
        if (this.analyticsEvent != null) {
            Analytics2.logEvent(this.analyticsEvent!!, null)
        }
        // Attaching is deferred to the GL thread, so the guide may already be finished when this
        // runs; then no tooltip is ever created.
        controller.glThreadController.post {
            if (isFinished) return@post
            this.attach()
        }
    }

    fun getMessage(): String? {
        return this.message
    }

    /**
     * This is false before launch, and becomes true once more than 5000 ms have passed since the
     * launch time.
     */
    fun isExpired(): Boolean {
        return isLaunched() && Clock.getTime() - getLaunchTime() > 5000L
    }

    fun setMessage(value: String?) {
        this.message = value
    }

    fun setAnalyticsEvent(value: String?) {
        this.analyticsEvent = value
    }

    protected fun setReady(value: Boolean) {
        ready = value
    }

    /**
     * True once a touch on the stage marked the guide ready while its tooltip was up.
     */
    fun wasTapped(): Boolean = ready

    fun setTitle(value: String?) {
        this.title = value
    }

    override fun onFinish() {
        super.onFinish()
        controller.glThreadController.post {
            this.detach()
        }
    }

    protected abstract fun getButton(): RsButton

    /**
     * Converts the button's local origin to global coordinates. A rect lying wholly off the top or
     * left edge is clamped so that it sits just outside that edge. For example, with width 50 and
     * x = -80, x + width = -30 < 0, so x becomes -50.
     */
    private fun globalBoundsOf(button: RsButton): Rect2 {
        val result1 = Vec2(0f, 0f)
        button.localToGlobal(result1, result1)
        val r = Rect2(result1.values[0], result1.values[1], button.getWidth(), button.getHeight())
        if (r.bottom + r.height < 0) {
            r.setY(0 - r.height)
        }
        if (r.x + r.width < 0) {
            r.setX(0 - r.width)
        }
        return r
    }

    private val valueListener = object: ObjectEventListener<Any?> {
        fun onValue(value: RsButton) {
            this@HintGuide.tooltip.refreshVisibility()
        }

        override fun onEvent(event: Any?) {
            onValue(event as RsButton)
        }
    }

    /**
     * This runs on each stage resize. It moves the tooltip only while the tooltip is still on a
     * stage.
     */
    private val stageListener = object: ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            val bounds = globalBoundsOf(this@HintGuide.getButton())
            if (tooltip.stage != null) {
                tooltip.positionAt(bounds)
            }
        }
    }

    private val readyListener = object: ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            onReady(event as Event)
        }

        fun onReady(event: Event) {
            setReady(true)
        }
    }

    /**
     * This is registered with addOnce in attach, so it handles one close. The state is read on the
     * calling thread and acted on in a main-thread post. The active check there stops finish from
     * running again on a guide that has already ended.
     */
    private val timerListener2 = object: ObjectEventListener<Any?> {
        fun onEvent() {
            // state 2 means the tooltip was closed by the user
            val hasMessage = this@HintGuide.tooltip.state == 2
            Clock.getMainThread().post {
                if (hasMessage) {
                    val s = this@HintGuide.getMessage()
                    if (s != null) {
                        GeneralOptions.markFeatureSeen(s)
                    }
                }
                if (this@HintGuide.active) {
                    this@HintGuide.finish()
                }
            }
        }

        override fun onEvent(event: Any?) {
            onEvent()
        }
    }

    /**
     * This needs the view to be on a stage, because requireStage is called. It is the only place
     * the tooltip is assigned, which is why detach checks isInitialized. The width limit scales
     * with the stage: at scale 2 the tooltip is at most 500 wide. The tooltip shows until it times
     * out after 10000 ms or is closed.
     */
    private fun attach() {
        val screen = this.view()
        val scale = screen.requireStage().manager.scale
        val button = this.getButton()
        val upSkin = button.upSkin as AlphaSkin
        upSkin.refresh()
        tooltip = Tooltip()
        tooltip.onClose.addOnce(this.timerListener2)
        tooltip.setText(this.title)
        tooltip.setTimeout(10000L)
        tooltip.setMaxWidth(scale * 250f)
        tooltip.setTarget(button)
        tooltip.forceShow()
        screen.addChild(tooltip)
        val bounds = globalBoundsOf(button)
        tooltip.positionAt(bounds)
        button.onPress.add(this.valueListener)
        screen.requireStage().onResize.add(this.stageListener)
        screen.requireStage().dispatcher.eventDispatcher.add(this.readyListener)
    }

    private fun detach() {
        // The guide can finish before the posted attach runs, and in that case there is nothing to
        // undo.
        if (!this::tooltip.isInitialized) return
        val screen = this.view()
        val button = this.getButton()
        button.onPress.remove(this.valueListener)
        val upSkin = button.upSkin as AlphaSkin
        upSkin.refresh()
        // The stage is read as nullable here, because the screen may already have left it when the
        // guide ends.
        screen.getStage()?.onResize?.remove(this.stageListener)

        val stage = screen.getStage()
        stage?.dispatcher?.eventDispatcher?.remove(this.readyListener)
        tooltip.onClose.remove(this.timerListener2)
        tooltip.dispose()
    }
}
