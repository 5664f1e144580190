package app.landscape.effects

import device.DeviceInfo
import debug.DebugFlags
import app.time.Moment
import app.time.TimeFormatter
import app.time.TimeService
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.ui.SkinnedContainer
import kotlin.math.ceil

class TimeIndicator(
    moment: Moment
) : SkinnedContainer(TimeLabel(moment)) {
    private var overrideTarget: DisplayObjectContainer? = null
    private var hasOverride: Boolean = false
    private val updateCallback: () -> Unit = { scheduleSizeUpdate() }

    init {
        setName("timeIndicator")
        setAutoSize(true)
    }

    companion object

    override fun getTypeName(): String = typeName

    override fun getTarget(): DisplayObject? {
        val defaultTarget = getDefaultTarget()
        // While setOverrideTarget has set a container, it takes the place of the default target.
        return if (hasOverride) overrideTarget else defaultTarget
    }

    fun getTimeLabel(): TimeLabel = getContent() as TimeLabel

    /**
     * The formatter of the label; null leaves it to TimeService's.
     */
    fun setTimeFormatter(formatter: TimeFormatter?) {
        getTimeLabel().timeFormatter = formatter
        if (stage != null) getTimeLabel().updateText()
    }

    /**
     * The room left and right of the time inside the indicator's background box (off phones).
     */
    fun setDayWidth(value: Float) = setMarginHorizontal(value)

    /**
     * The room above and below the time inside the indicator's background box (off phones).
     */
    fun setDayHeight(value: Float) {
        setMarginTop(value)
        setMarginBottom(value)
    }

    fun setOverrideTarget(e: DisplayObjectContainer?) {
        // Setting the same container again is a no-op and skips invalidateTarget.
        if (overrideTarget == e) return
        overrideTarget = e
        hasOverride = e != null
        invalidateTarget()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The format callback is registered only under the debug flag. Removal checks the same
        // flag, so the flag must not change while the indicator is on stage.
        if (DebugFlags.watchTimeFormat) {
            TimeService.getFormatSignal().addCallback(updateCallback)
        }

        updateSize()
    }

    override fun doStageRemoved() {
        if (DebugFlags.watchTimeFormat) {
            TimeService.getFormatSignal().removeCallback(updateCallback)
        }
        super.doStageRemoved()
    }

    private var typeName: String = "TimeIndicator"

    private fun updateSize() {
        val scaleFactor = requireStage().getUiManager().getDpiScale()
        // Base width is 100 units times the DPI scale, plus 20 for 12-hour format. On a phone at
        // scale 2 with 12-hour format this gives (200 + 40) * 1.5 = 360. Height is left NaN so it
        // is not fixed.
        var width = 100 * scaleFactor
        if (!TimeService.getTimeFormat().is24Hour()) {
            width += 20 * scaleFactor
        }
        val dev = DeviceInfo
        width *= if (dev.isTablet()) 1.0f else if (dev.isPhone()) 1.5f else 1.3f
        setSize(ceil(width), Float.NaN)
    }

    private fun scheduleSizeUpdate() {
        // The format signal may arrive off the UI thread, so the resize is posted to the control's
        // thread.
        threadController.post { updateSize() }
    }
}
