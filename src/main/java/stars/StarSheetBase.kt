/*
 * Holds the grid size and fill offset shared with StarSheet, and drives validation through a job
 * that calls doValidate. A width change discards all geometry and restarts from offset 0. A height
 * change only invalidates, so the subclass builds stars just for the added rows.
 */
package stars

import rs.core.thread.ThreadBoundJob
import rs.lib.mp.pixi.GlRenderable
import rs.lib.mp.pixi.MpTexture

abstract class StarSheetBase(val texture: MpTexture) : GlRenderable() {
    protected var gridWidth = 0
        private set
    protected var gridHeight = 0
        private set
    protected var offset = 0
    var play = false
    val speed = 1f
    /**
     * resume() schedules doValidate. Every invalidate goes through this job.
     */
    protected val validator = ThreadBoundJob({ doValidate() }, "StarSheet")


    private fun reset() {
        offset = 0
        clearGeometry()
        invalidate()
    }

    protected fun invalidate() {
        validator.resume()
    }

    protected abstract fun clearGeometry()
    abstract fun doValidate()

    fun setGridSize(width: Int, height: Int) {
        var needInvalidate = false
        if (gridWidth != width || gridHeight != height) {
            needInvalidate = true
        }
        if (!needInvalidate) return
        // A new width affects where every star is placed horizontally, so everything is rebuilt.
        // Height growth only needs new rows, so the existing geometry is kept.
        if (gridWidth != width) {
            gridWidth = width
            reset()
        }
        gridHeight = height
        invalidate()

    }
}
