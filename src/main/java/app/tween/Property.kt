package app.tween

/**
 * Tween of one float value of an object: each start reads the value it has then, and the frames
 * move it linearly (after the interpolator) to the target.
 */
open class Property protected constructor(private val getter: () -> Float, private val setter: (Float) -> Unit) : Tween() {
    private var from = 0f
    private var to = 0f

    fun setTarget(value: Float) {
        to = value
    }

    fun setTargetValue(value: Float) {
        setTarget(value)
    }

    fun getTarget(): Float = to

    override fun start() {
        from = getter()
        super.start()
    }

    override fun update(f: Float) {
        setter(from + (to - from) * f)
    }

    fun dispose() {
        if (isRunning) cancel()
        removeListeners()
    }

    companion object {
        @JvmStatic
        fun <T, V> create(target: T, reference: PropertyReference<T, V>): Property {
            @Suppress("UNCHECKED_CAST")
            return Property({ (reference.get(target) as Number).toFloat() }, { reference.set(target, sameType(it, reference.get(target)) as V) })
        }

        private fun sameType(value: Float, current: Any?): Any = when (current) {
            is Int -> Math.round(value)
            is Long -> Math.round(value.toDouble())
            is Short -> Math.round(value).toShort()
            is Byte -> Math.round(value).toByte()
            is Double -> value.toDouble()
            else -> value
        }
    }
}

/**
 * The Property made for float values (alpha), same frames.
 */
class FloatProperty private constructor(getter: () -> Float, setter: (Float) -> Unit) : Property(getter, setter) {
    companion object {
        @JvmStatic
        fun <T> create(target: T, reference: PropertyReference<T, Float>): FloatProperty {
            return FloatProperty({ reference.get(target) }, { reference.set(target, it) })
        }
    }
}
