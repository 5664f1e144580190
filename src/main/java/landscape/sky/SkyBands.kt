/*
 * Paints the sky gradient as up to three stacked color quads, one for each gap between consecutive
 * gradient stops, plus an optional horizon quad below them. Visibility is recomputed on stage
 * entry and on every model event. A visible update invalidates the box, so validateContent redraws
 * the quads from skyModel.getGradient().
 */
package landscape.sky

import app.analytics.Logger
import app.track.RsBox
import kotlin.math.floor
import kotlin.math.roundToInt
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import sky.SkyModel

class SkyBands(private val skyModel: SkyModel) : RsBox() {
    private val quads = ArrayList<ColorBox>()
    private val container = DisplayObjectContainer()
    private val horizonQuad = ColorBox()

    init {
        addChild(container)

        val width = width
        val height = height

        // There are three quads, so the gradient can have at most four stops, because
        // validateContent indexes quads[i - 1].
        for (i in 0 until 3) {
            val quad = ColorBox()
            quad.setName("quad_$i")
            quad.setWidth(width)
            quad.setHeight(height)
            quads.add(quad)
            container.addChild(quad)
        }
        horizonQuad.setName("horizonQuad")
        setInteractive(true)
    }

    private fun updateVisibility() {
        // Hidden under full cloud cover (exactly 1) or when off stage; a redraw is requested only
        // when shown.
        val visible = skyModel.location.momentWeather.sky.cloudCover != 1f && isOnStage2()
        container.setVisible(visible)
        if (visible) {
            invalidate()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        skyModel.eventDispatcher.addListenerNow(modelListener)
        updateVisibility()
    }

    override fun doStageRemoved() {
        skyModel.eventDispatcher.unsubscribe(modelListener)
        super.doStageRemoved()
    }

    override fun onOnStageChanged(value: Boolean) {
        if (!value) return

        updateVisibility()
    }

    private val modelListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            updateVisibility()
        }
    }

    override fun validateContent() {
        if (width.isNaN()) {
            return
        }
        val height = height
        val gradient = skyModel.getGradient()
        val size = gradient.size

        var topColor = gradient[0].color
        var y = 0f
        // Each quad spans from the previous stop to this one, colored top to bottom. ratio is on a
        // 0..255 scale: with height 400 and ratios 128 then 255, the first quad gets
        // floor(400*128/255) = 200 and the second gets 400 - 200 = 200.
        for (i in 1 until size) {
            val band = gradient[i]
            val quad = quads[i - 1]
            quad.setVisible(true)
            val bottomColor = band.color
            quad.setVertexColor(0, topColor)
            quad.setVertexColor(1, topColor)
            quad.setVertexColor(2, bottomColor)
            quad.setVertexColor(3, bottomColor)
            quad.setX(0f)
            quad.setY(y)
            quad.setWidth(width.roundToInt().toFloat())
            quad.setHeight((floor(height * band.ratio / 255).toInt() - y).roundToInt().toFloat())
            y += quad.getHeight()
            topColor = band.color
        }
        // Quads left over when the gradient has fewer stops are hidden; with three stops, quads[2]
        // is hidden.
        for (i in size - 1 until quads.size) {
            quads[i].setVisible(false)
        }
        var extraHeight = Float.NaN
        if (!skyModel.getSizeOverride().isNaN()) {
            // The extra height below the bands is the size override minus the model height, scaled
            // and truncated. A negative result is logged, and no horizon quad is drawn.
            val quadHeight = ((skyModel.getSizeOverride() - skyModel.getHeight()) * skyModel.getScale()).toInt().toFloat()
            if (quadHeight < 0) {
                Logger.logException(IllegalStateException("extraHeight < 0"))
            } else {
                horizonQuad.setColor(topColor)
                horizonQuad.setX(0f)
                horizonQuad.setY(y)
                horizonQuad.setWidth(width)
                horizonQuad.setHeight(quadHeight)
                extraHeight = quadHeight
            }
        }

        // horizonQuad is nested only when its height was set and the model is visible.
        DisplayUtil.nest(container, horizonQuad, !extraHeight.isNaN() && skyModel.isVisible())
    }
}
