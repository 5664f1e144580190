/*
 * Animates a display object horizontally or vertically past the nearest edge of a box. slide picks
 * the edge. In SLIDE_IN mode it first jumps the object just beyond that edge and tweens it back;
 * in SLIDE_OUT mode it tweens it beyond the edge and then hides it. onSlide emits when the tween
 * ends. box must be set before slide runs on an object that has a stage.
 */
package rs.lib.mp.pixi

import app.track.RsBox
import app.animation.ObjectTweens
import app.tween.Tween
import app.tween.Tween.AnimationListener
import app.tween.Property
import rs.core.event.Event
import rs.core.event.FunctionSignal

class DobEdgeSlider(private val dob: DisplayObject) {
    /**
     * The setter is renamed for the JVM so it does not clash with the explicit setBox.
     */
    @set:JvmName("setBoxValue")
    lateinit var box: RsBox
    private var animation: Property? = null
    private var pAnimating = false
    private val pOnSlideEvent = DobSlideEvent()
    private val pOnSlide = FunctionSignal()
    @set:JvmName("setSlideModeValue")
    var slideMode = SLIDE_IN

    fun setSlideMode(value: Int) {
        slideMode = value
    }

    fun setBox(value: RsBox) {
        box = value
    }

    fun dispose() {
        animation?.stop()
        animation?.dispose()
        animation = null
    }

    val onSlide get() = pOnSlide

    val isAnimating get() = pAnimating

    /**
     * A running tween is stopped first. Without a stage, nothing animates and onSlide emits at
     * once, leaving position and visibility unchanged.
     */
    fun slide() {
        val a = this.animation
        if (a != null && a.isRunning) a.stop()
        if (dob.stage == null) {
            pOnSlide.emit(pOnSlideEvent)
            return
        }
        pAnimating = true
        // pick the box edge nearest to the object and the position just beyond it
        var axis = 1
        var dpos = dob.x
        var to = -1f * (dob.x + DisplayUtil.getWidthOf(dob))
        var pd = box.getWidth() - (dob.x + DisplayUtil.getWidthOf(dob))
        // Strict comparisons keep the earlier edge on ties, in the order left, right, top, bottom.
        // Example: box 100 wide, object at x 70 with width 20: the left gap is 70 and the right
        // gap is 10, so axis 2 wins with target 100.
        if (pd < dpos) {
            axis = 2
            dpos = pd
            to = box.getWidth()
        }
        pd = dob.y
        if (pd < dpos) {
            axis = 3
            dpos = pd
            to = -1f * (dob.y + DisplayUtil.getHeightOf(dob))
        }
        pd = box.getHeight() - (dob.y + DisplayUtil.getHeightOf(dob))
        if (pd < dpos) {
            axis = 4
            dpos = pd
            to = box.getHeight()
        }
        val inX = (axis == 1) || (axis == 2)
        // The object jumps to the off-edge spot, and its old position becomes the target, so it
        // slides back to where it was.
        if (slideMode == SLIDE_IN) {
            if (inX) {
                val tmp = dob.x
                dob.x = to
                to = tmp
            } else {
                val tmp = dob.y
                dob.y = to
                to = tmp
            }
        }
        if (animation != null) animation!!.stop()
        val p = if (inX) ObjectTweens.xTween(dob) else ObjectTweens.yTween(dob)
        animation = p
        p.setDuration(450)
        p.addListener(object: AnimationListener {
            // The flag clears and onSlide emits before a SLIDE_OUT object is hidden.
            override fun onAnimationEnd(animation: Tween) {
                pAnimating = false
                pOnSlide.emit(pOnSlideEvent)
                if (slideMode == SLIDE_OUT) {
                    dob.setVisible(false)
                }
            }
        })
        var visible = true
        // Shown before the tween plays, so an object that was slid out earlier appears again.
        dob.setVisible(visible)
        p.setTarget(to)
        p.play()
    }

    inner class DobSlideEvent: Event("DobSlideController")

    companion object {
        /** Moves the object beyond the nearest edge and slides it back into place. */
        const val SLIDE_IN = 1

        /** Slides the object beyond the nearest edge and hides it afterwards. */
        const val SLIDE_OUT = 2
    }
}
