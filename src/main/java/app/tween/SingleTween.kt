/*
 * Moves one float property linearly from start to end: update writes start + (end - start) * f, so
 * start 10, end 20 and f 0.5 give 15. Start begins as the property's current value, and end as 1.
 */
package app.tween

import lib.PropertyWrapper

class SingleTween(w: PropertyWrapper<Float>) : Tween() {
    private val target: PropertyWrapper<Float> = w
    private var start: Float = 0f
    private var end: Float = 1f

    init {
        setStart((target.getValue() as Number).toFloat())
    }

    override fun update(f: Float) {
        val value = start + (end - start) * f
        target.setValue(value)
    }

    fun setEnd(value: Float) {
        if (end == value) return
        end = value
    }

    fun setStart(value: Float) {
        if (start == value) return
        start = value
    }
}
