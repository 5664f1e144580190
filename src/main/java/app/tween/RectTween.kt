/*
 * Animates a rectangle's x, y, width and height together. Each value has its own SingleTween over
 * its wrapper, and update passes the same progress to all four. Start and end are set for all four
 * at once; each start begins as its wrapper's current value.
 */
package app.tween

import lib.PropertyWrapper

class RectTween(xw: PropertyWrapper<Float>, yw: PropertyWrapper<Float>, widthWrapper:PropertyWrapper<Float>, heightWrapper:PropertyWrapper<Float>) : Tween() {
    private var xTween = SingleTween(xw)
    private var yTween = SingleTween(yw)
    private var widthTween = SingleTween(widthWrapper)
    private var heightTween = SingleTween(heightWrapper)

    override fun update(f: Float) {
        xTween.setProgress(f)
        yTween.setProgress(f)
        widthTween.setProgress(f)
        heightTween.setProgress(f)
    }

    fun setEnd(x: Float, y: Float, width: Float, height: Float) {
        xTween.setEnd(x)
        yTween.setEnd(y)
        widthTween.setEnd(width)
        heightTween.setEnd(height)
    }

    fun setStart(x: Float, y: Float, width: Float, height: Float) {
        xTween.setStart(x)
        yTween.setStart(y)
        widthTween.setStart(width)
        heightTween.setStart(height)
    }
}
