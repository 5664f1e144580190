/*
 * A horizontal value slider made of a filled line up to the value, a faded line for the rest of
 * the track, a round thumb and an optional text label below. Setting value clamps it to
 * minValue..maxValue and, when the slider is on stage, redoes the layout, refreshes the label and
 * emits valueChanged. A press jumps the value to the touch point; each move then adds the
 * horizontal delta from that point, and release ends the drag, with dragStarted and dragStopped
 * around it. The child shapes are built in doStageAdded and removed in doStageRemoved, so the
 * layout code runs only while the slider is staged.
 */
package app.landscape.effects

import app.button.RsControl
import app.text.FontStyle
import app.text.TextField
import app.text.TextFieldFactory
import graphics.math.Vec2
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.pixi.CircleDrawable
import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.pixi.InputEvent

open class Slider : RsControl() {
    val valueChanged = FunctionSignal()
    val dragStarted = FunctionSignal()
    val dragStopped = FunctionSignal()

    /**
     * This point is reused on every drag move instead of allocating a new one per event.
     */
    private val tempPoint: Vec2 = Vec2()

    private lateinit var valueLine: ColorBox
    private lateinit var outsideLine: ColorBox
    private lateinit var thumb: CircleDrawable
    var fontStyle: FontStyle? = null
    private var label: TextField? = null

    var minValue = 0f

    var maxValue = 1f


    /**
     * Holds local coordinates, because globalToLocal rewrites the same Vec2 after it is stored
     * here.
     */
    private var dragStartPoint: Vec2? = null
    private var dragStartValue = 0f

    var formatter: ValueFormatter? = null
        set(value) {
            field = value
            refreshLabel()
        }


    /**
     * Holds S_READY or S_DRAGGING; move and end events are ignored unless it is S_DRAGGING.
     */
    var state = S_READY
        private set

    var showValue = true
    var prefix: String? = null
        set(value) {
            if (field == value) return
            field = value
            refreshLabel()
        }


    var topPadding = 0f
        set(value) {
            if (field == value) return
            field = value
            scheduleUpdate()
        }

    var bottomPadding = 0f
        set(value) {
            if (field == value) return
            field = value
            scheduleUpdate()
        }

    var leftPadding = 0f
        set(value) {
            if (field == value) return
            field = value
            scheduleUpdate()
        }

    var rightPadding = 0f
        set(value) {
            if (field == value) return
            field = value
            scheduleUpdate()
        }

    /**
     * For example, a width of 200 with 10 padding on each side gives 180.
     */
    val trackWidth: Float
        get() = width - (leftPadding + rightPadding)


    var value = 0f
        set(newValue) {
            if (field == newValue) return
            if (newValue.isNaN()) {
                severe("RsSlider.setValue(), value is Float.NaN")
                return
            }
            field = newValue
            if (newValue < minValue) field = minValue
            if (newValue > maxValue) field = maxValue
            if (stage == null) return
            layoutTrack()
            refreshLabel()
            valueChanged.emit(this)
        }

    /**
     * Maps the value onto the track. With trackWidth 180, leftPadding 10 and a value of 0.25 on
     * 0..1, the thumb and the split point sit at x 55, the filled line is 45 wide and the rest is
     * 135. The code divides by maxValue − minValue, so it assumes they differ.
     */
    private fun layoutTrack() {
        val stageScale = requireStage().uiManager.densityScale
        val trackTop = topPadding + 8 * stageScale
        val valueNormal = (value - minValue) / (maxValue - minValue)

        thumb.x = leftPadding + trackWidth * valueNormal
        thumb.y = trackTop + valueLine.height / 2

        valueLine.x = leftPadding
        valueLine.y = trackTop
        valueLine.width = trackWidth * valueNormal

        val outsideX = leftPadding + trackWidth * valueNormal
        outsideLine.x = outsideX
        outsideLine.width = (leftPadding + trackWidth) - outsideX
        outsideLine.y = trackTop
    }

    /**
     * Press and release are marked consumed, but moves are not. A disabled slider ignores all
     * three.
     */
    private val motionListener: ObjectEventListener<Any?> = ObjectEventListener<Any?> { e ->
        val event = e as InputEvent
        if (!isEnabled()) return@ObjectEventListener
        if (event.isStart()) {
            event.consumed = true
            this.handleDragStart(event)
        } else if (event.isSecondary()) {
            this.handleDragMove(event)
        } else if (event.isEnd()) {
            event.consumed = true
            this.handleDragEnd(event)
        }
    }

    init {
        // Sets the default size; onUpdate later recomputes the height.
        setSize(200f, 20f)
        setInteractive(true)
        setColor(15658734)
    }

    override fun isEnabled(): Boolean {
        return super.isEnabled()
    }

    /**
     * A disabled slider shows its thumb at half alpha.
     */
    override fun setEnabled(value: Boolean) {
        if (super.isEnabled() == value) return
        super.setEnabled(value)
        updateThumbAlpha()
        scheduleUpdate()
    }

    /**
     * The touch point becomes the value directly, so a tap jumps there. For example, local x 50 on
     * a 200-wide track with no padding gives 0.25 of the range above minValue. Because value is
     * set first, valueChanged fires before dragStarted.
     */
    private fun handleDragStart(e: InputEvent) {
        state = S_DRAGGING
        val startPoint = Vec2(e.getLocalX(), e.getLocalY())
        dragStartPoint = startPoint
        globalToLocal(startPoint, startPoint)
        val localX = startPoint.data[0]
        val width = this.width
        val trackLocalX = localX - leftPadding
        val trackWidth = width - leftPadding - rightPadding
        val valueNormal = trackLocalX / trackWidth
        val deltaValue = valueNormal * (maxValue - minValue)
        dragStartValue = minValue + deltaValue
        value = dragStartValue
        dragStarted.emit(this)
    }

    private fun handleDragEnd(e: InputEvent) {
        if (state != S_DRAGGING) return
        state = S_READY
        dragStopped.emit(this)
    }

    private fun handleDragMove(e: InputEvent) {
        if (state != S_DRAGGING) return
        updateValueFromDrag(e)
    }

    /**
     * The value stays relative to the press: dragStartValue + (dx / trackWidth) × range. Dragging
     * 36 on a 180-wide track adds 0.2 of the range, and the setter clamps the result.
     */
    private fun updateValueFromDrag(e: InputEvent) {
        val tempPoint = this.tempPoint
        tempPoint.data[0] = e.getLocalX()
        tempPoint.data[1] = e.getLocalY()
        globalToLocal(tempPoint, tempPoint)
        val localX = tempPoint.data[0]
        val dragStartPoint = this.dragStartPoint ?: error("Required value was null.")
        val startLocalX = dragStartPoint.data[0]
        val trackLocalX = localX - leftPadding
        val startTrackLocalX = startLocalX - leftPadding
        val width = this.width
        val trackWidth = width - leftPadding - rightPadding
        val trackDelta = trackLocalX - startTrackLocalX
        val deltaNormal = trackDelta / trackWidth
        val deltaValue = deltaNormal * (maxValue - minValue)
        value = dragStartValue + deltaValue
    }

    /**
     * Without a fontStyle nothing is shown; the text field is created on first use and kept
     * afterwards.
     */
    private fun setLabelText(text: String?) {
        val fontStyle = this.fontStyle
        if (fontStyle == null) {
            severe("fontStyle missing, label text skipped, text=$text")
            return
        }
        var field = this.label
        if (field == null) {
            field = TextFieldFactory.instance.createTextFieldWithDefaultManager(fontStyle)
            addChild(field)
            this.label = field
        }
        field.setText(text ?: "")
        scheduleUpdate()
    }

    /**
     * The label text is the prefix plus the formatted value when showValue is set. Off stage the
     * label is not created.
     */
    private fun refreshLabel() {
        val formatter = this.formatter
        // Without a formatter the plain numeric value is shown.
        val value = formatter?.format(this.value) ?: this.value.toString()
        var label = this.prefix ?: ""
        if (this.showValue) {
            label += value
        }
        if (stage == null) return
        setLabelText(label)
    }


    private fun updateThumbAlpha() {
        // setEnabled can run before staging, when the thumb doesn't exist yet.
        if (!::thumb.isInitialized) return
        thumb.setAlpha(if (isEnabled()) 1f else 0.5f)
    }


    /**
     * Fresh shapes are built on each staging. Both lines start 4 wide and 2 × scale high, and
     * layoutTrack then sets their positions and widths.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        val scale = requireStage().uiManager.densityScale

        valueLine = ColorBox()
        valueLine.setSize(4f, 2 * scale)
        addChild(valueLine)

        outsideLine = ColorBox()
        outsideLine.setSize(4f, 2 * scale)
        outsideLine.setAlpha(0.4f)
        addChild(outsideLine)

        thumb = CircleDrawable()
        updateThumbAlpha()
        thumb.radius = 6 * scale
        addChild(thumb)
        refreshLabel()
       layoutTrack()
        onMotion.addListenerNow(motionListener)
    }

    override fun doStageRemoved() {
        if (valueLine.parent != null) removeChild(valueLine)
        if (outsideLine.parent != null) removeChild(outsideLine)
        if (thumb.parent != null) removeChild(thumb)
        onMotion.unsubscribe(motionListener)
        super.doStageRemoved()
    }

    /**
     * The label sits 8 × scale below the line. The height is the line's bottom plus the label
     * height plus bottomPadding, using 16 × scale when there is no label; for example, 12 + 20 + 4
     * gives 36.
     */
    override fun onUpdate() {
        val scale = requireStage().uiManager.densityScale

        layoutTrack()
        val label = label

        if (label != null) {
            label.x = leftPadding
            val labelTop = valueLine.y + valueLine.height
            label.y = labelTop + 8 * scale
        }

        val top = valueLine.y + valueLine.height
        val labelHeight = label?.height ?: (16 * scale)
        setHeight(top + labelHeight + bottomPadding)
    }

    /**
     * Turns the value into label text in place of toString.
     */
    abstract class ValueFormatter {
        abstract fun format(value: Float): String
    }

    companion object {
        const val S_READY = 1
        const val S_DRAGGING = 2
    }
}
