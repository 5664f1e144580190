/*
 * Draws the time bar's cursor as a body with an inner dot, both placed in a private container that
 * is emptied and refilled on every layout pass. Layout runs when the control reaches the stage and
 * whenever the highlight state flips. Colors come from the UI manager's "minorColor" property and
 * are reapplied on each UI change event while the cursor is on stage. onUpdate keeps the pivot at
 * the body's center, so the cursor's position refers to its middle. body and dot are lateinit and
 * must be assigned before the cursor is added to the stage, because layout reads them at once.
 */
package chart.temperature

import app.button.RsControl
import device.DeviceInfo
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil

class TimeBarCursor(private val timeBar: TimeBar) : RsControl() {
    lateinit var body: DisplayObject
    lateinit var glow: DisplayObject
    lateinit var dot: DisplayObject
    lateinit var ring: DisplayObject
    private var highlighted = false
    private val container: DisplayObjectContainer
    /**
     * Registered with the UI manager's change event only between doStageAdded and doStageRemoved.
     */
    private val stageListener: ObjectEventListener<Any?>

    private fun onThemeChanged(m: TimeBarCursor) {
        m.applyColors()
    }

    private fun applyColors() {
        val props = requireStage().getUiManager()
        val dotColor = props.getIntProperty("minorColor")
        isWorldEnabled
        setColorLight(dotColor)
        val value = highlighted
        // When highlighted, the dot takes a fixed color so it stands apart from the body;
        // otherwise dot and body share the theme color.
        if (value) {
            dot.setColor (0x70A7C3)
            body.setColor (dotColor)
        } else {
            dot.setColor(dotColor)
            body.setColor(dotColor)
        }
    }

    private var fraction = 1f
    init {
        setName("cursor")
        container = DisplayObjectContainer()
        addChild(container)
        stageListener = ObjectEventListener<Any?> { _ ->
            onThemeChanged(this)
        }
    }

    private fun layoutCursor() {
        container.removeChildren()
        // The dot is 60% of the body's scale. Both coordinates use half the body's width, which
        // centers the dot when the body is square.
        dot.setScaleX(body.getScaleX() * 0.6f)
        dot.setScaleY(body.getScaleY() * 0.6f)
        val width = DisplayUtil.getWidthOf(body)
        val half = width / 2f
        dot.setX(half - DisplayUtil.getWidthOf(dot) / 2f)
        dot.setY(half - DisplayUtil.getHeightOf(dot) / 2f)
        // On TV the dot is shown only while highlighted; on other devices it is always added over
        // the body.
        if (DeviceInfo.isTv()) {
            if (highlighted) {
                container.addChild(body)
                container.addChild(dot)
            } else {
                container.addChild(body)
            }
        } else {
            container.addChild(body)
            container.addChild(dot)
        }
        applyColors()
        // The control's size follows the body's size, so the dot never enlarges the hit area.
        applySize(DisplayUtil.getWidthOf(body), DisplayUtil.getHeightOf(body), false)
        invalidate()
    }

    fun relayout() {
        layoutCursor()
    }

    fun setFraction(value: Float) {
        // Repeated values are ignored. A fraction of 0 hides the cursor and any other value shows
        // it.
        if (this.fraction == value) {
            return
        }
        this.fraction = value
        applyColors()
        setVisible(value != 0f)
    }

    fun setHighlighted(value: Boolean) {
        // Unchanged values are ignored, because every change rebuilds the container.
        if (this.highlighted == value) {
            return
        }
        this.highlighted = value
        layoutCursor()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Layout runs before the listener is added, so colors are correct before any theme change
        // arrives.
        layoutCursor()
        requireStage().getUiManager().changeEvent.add(stageListener)
    }

    override fun doStageRemoved() {
        // The listener is removed before super runs so that requireStage still finds the stage.
        requireStage().getUiManager().changeEvent.remove(stageListener)
        super.doStageRemoved()
    }

    override fun onUpdate() {
        val skin = body
        // Off stage the pivot is left unchanged.
        if (getStage() == null) {
            return
        }
        val w = DisplayUtil.getWidthOf(skin)
        val h = DisplayUtil.getHeightOf(skin)
        val pivotX = w / 2f
        val pivotY = h / 2f
        setPivotX(pivotX)
        setPivotY(pivotY)
    }
}
