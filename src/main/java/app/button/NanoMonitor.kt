/*
 * Turns a button into a stats readout showing FPS and, unless compact, draw and quad counts plus
 * memory in MB. The FPS comes from a frame-end callback that rebuilds the text only when the value
 * changes. A size change asks a parent RsControl to schedule an update, and a press refreshes
 * DeviceInfo. Every listener is added on stage add and removed on stage removal.
 */
package app.button

import device.DeviceInfo
import device.NativeHeap
import kotlin.math.floor
import rs.core.event.ObjectEventListener

/**
 * Shows monitor state like memory, draw count, performance
 */
class NanoMonitor : RsButton() {
    /**
     * Returned as the style name, and replaced through setStyleName.
     */
    private var monitorName = "NanoMonitor"
    private var fps = 0

    var compact = false

    companion object {

    }

    private val memoryListener = MemoryListener()

    private val renderCallback: () -> Unit = {
        val fps = requireStage().renderer.fps
        if (this.fps != fps) {
            this.fps = fps
            updateStatsText()
        }
    }

    init {
        isInteractive = true
        name = "nano-monitor"
    }

    private val resizeListener: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(e: Any) {
            updateStatsText()
        }
    }

    private val controlListener: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(e: Any) {
            val parent = parent
            if (parent != null && parent is RsControl) {
                parent.scheduleUpdate()
            }
        }
    }

    private fun updateStatsText() {
        val renderer = requireStage().renderer
        val drawCount = renderer.batchCount
        val quadCount = renderer.batchSize
        // An FPS of 0, meaning no frame measured yet, is shown as "?".
        var s = "FPS ${if (fps != 0) fps else "?"}"
        if (!compact) {
            s += "\n" + "Draw count: $drawCount" + "\n" + "Quad count: $quadCount" + "\n"
            val deviceInfo = DeviceInfo
            // Byte counts are divided by 1024*1024 to give MB.
            val maxMemory = deviceInfo.maxMemory() / (1024 * 1024)
            val freeMemory = deviceInfo.freeMemory() / (1024 * 1024)
            // Memory in use is the total minus the free memory.
            val memory = deviceInfo.totalMemory() / (1024 * 1024) - freeMemory
            val totalMemory = deviceInfo.totalMemory() / (1024 * 1024)
            s += "Memory: " + floor(memory * 100.0) / 100.0 + "/" + floor(totalMemory * 100.0) / 100.0 + " MB" + "\n"
            val heapMemory = NativeHeap.allocatedBytes() / (1024 * 1024)
            // The total adds renderer memory, native heap and max device memory, all in MB.
            s += "Total: " + floor(renderer.memoryUsageMb.toDouble() + heapMemory.toDouble() + floor((deviceInfo.maxMemory() / (1024 * 1024)).toDouble())) * 100.0 / 100.0 + " MB"
        }
        text = s
    }

    override fun doStageAdded() {
        super.doStageAdded()
        sizeChanged.addListener(controlListener)
        requireStage().renderer.frameEndEvent.addCallback(renderCallback)
        onPress.addListener(memoryListener)
        updateStatsText()
    }

    override fun doStageRemoved() {
        sizeChanged.removeListener(controlListener)
        requireStage().renderer.frameEndEvent.removeCallback(renderCallback)
        onPress.removeListener(memoryListener)
        super.doStageRemoved()
    }

    override fun getStyleName(): String {
        return monitorName
    }

    override fun setStyleName(v: String) {
        monitorName = v
    }

    class MemoryListener internal constructor() : ObjectEventListener<Any?> {

        override fun onEvent(e: Any?) {
            DeviceInfo.update()
        }
    }
}
