/*
 * Stacks a flat color sheet, a reflection layer and up to two optional wave sheets inside one box,
 * in that paint order. Any newly attached wave sheet is added last, so it paints above the color
 * sheet and reflection layer. The container passes its on-stage state to each sheet's enabled flag
 * and its active state to each sheet's liveTime. Layout happens in validateContent, which sizes
 * the fixed layers to the box and puts both wave sheets at its bottom edge. A replaced front sheet
 * is disposed, but a replaced back sheet is only detached.
 */
package app.water

import app.track.RsBox
import graphics.math.Vec2
import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.pixi.DisplayObject

class WaterContainer : RsBox() {
    private var frontWaves: WaveSheet? = null
    private var backWaves: WaveSheet? = null
    private val colorSheet = ColorBox()
    private val reflectionLayer = RsBox()

    init {
        colorSheet.setColor(0x007da8)
        colorSheet.setName("color_sheet_mc")
        // The color sheet is added first so that it paints beneath the reflection layer and any
        // wave sheets added later.
        addChild(colorSheet)

        reflectionLayer.setName("reflection")
        addChild(reflectionLayer)
    }

    fun addReflection(dob: DisplayObject) {
        // Converts the object's origin from its current space into this container's space, so it
        // keeps its on-screen place after reparenting. For example, an origin at global (300, 200)
        // in a container at global (100, 50) with no scale gives local (200, 150).
        val p = globalToLocal(dob.localToGlobal(Vec2(0f, 0f)))
        dob.setX(p.values[0])
        dob.setY(p.values[1])
        reflectionLayer.addChild(dob)
    }

    fun getColorSheet(): ColorBox = colorSheet

    fun getBackWavesSheet(): WaveSheet? {
        return backWaves
    }

    fun setBackWavesSheet(value: WaveSheet?) {
        if (this.backWaves == value) {
            return
        } else {
            this.backWaves?.let {
                // The old back sheet is detached only if this box is still its parent, and it is
                // not disposed here.
                if (it.parent == this) {
                    removeChild(it)
                }
            }
            this.backWaves = value
            if (value == null) return
            addChild(value)
            // A new sheet copies the current stage and active state, so it behaves like sheets
            // that were already attached.
            value.setEnabled(isOnStage)
            value.liveTime = isActive()
        }
    }

    fun getFrontWavesSheet(): WaveSheet? {
        return frontWaves
    }

    fun setFrontWavesSheet(value: WaveSheet?) {
        if (this.frontWaves == value) {
            return
        }
        this.frontWaves?.let {
            // Unlike the back sheet, the replaced front sheet is disposed as well as removed.
            this.removeChild(it)
            it.dispose()
        }
        this.frontWaves = value
        if (value == null) return
        value.setEnabled(isOnStage)
        value.liveTime = isActive()
        addChild(value)
        // Invalidating makes validateContent run again, which places the new sheet at y equal to
        // the box height.
        invalidate()
    }

    fun getReflectionLayer(): RsBox = reflectionLayer

    override fun doDispose() {
        this.frontWaves?.let {
            if (!it.isDisposed()) {
                removeChild(it)
                it.dispose()
                // Clears the field directly after disposal so the sheet is not disposed a second
                // time.
                this.frontWaves = null
            }
        }
        this.backWaves?.let {
            if (!it.isDisposed()) {
                it.dispose()
            }
            // Passing null removes the sheet if it is still a child and clears the field. The
            // sheet was already disposed just above.
            setBackWavesSheet(null)
        }
        super.doDispose()
    }

    override fun onActiveChanged(value: Boolean) {
        this.frontWaves?.liveTime = value
        this.backWaves?.liveTime = value
    }

    override fun onOnStageChanged(value: Boolean) {
        this.frontWaves?.setEnabled(value)
        this.backWaves?.setEnabled(value)
    }

    override fun validateContent() {
        colorSheet.setSize(getWidth(), getHeight())
        reflectionLayer.setBounds(0f, 0f, getWidth(), getHeight())

        // Only y is set here; the back sheet's x comes from the glare position that the owning
        // part computes.
        frontWaves?.setY(getHeight())
        backWaves?.setY(getHeight())
    }
}
