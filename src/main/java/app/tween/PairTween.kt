/*
 * Animates an x and y pair in step. Two SingleTweens, one per wrapper, get the same progress on
 * each update and have their starts and ends set together.
 */
package app.tween

import lib.PropertyWrapper

class PairTween(xw: PropertyWrapper<Float>, yw: PropertyWrapper<Float>) : Tween() {
    private var xTween = SingleTween(xw)
    private var yTween = SingleTween(yw)

    override fun update(f: Float) {
        xTween.setProgress(f)
        yTween.setProgress(f)
    }

    fun setEnd(x: Float, y: Float) {
        xTween.setEnd(x)
        yTween.setEnd(y)
    }

    fun setStart(x: Float, y: Float) {
        xTween.setStart(x)
        yTween.setStart(y)
    }
}
