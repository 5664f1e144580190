package animation

/**
 * Animation of one Long value of an object: each start reads the value it has then, and the
 * frames move it to the target (after the interpolator), in whole units so that large values
 * such as times in ms stay exact.
 */
class Property private constructor(private val getter: () -> Long, private val setter: (Long) -> Unit) : Animation() {
    private var from = 0L
    private var to = 0L

    fun setTarget(value: Long) {
        to = value
    }

    override fun start() {
        from = getter()
        super.start()
    }

    override fun update(f: Float) {
        setter(from + ((to - from) * f.toDouble()).toLong())
    }

    companion object {
        @JvmStatic
        fun <T> create(target: T, reference: PropertyReference<T>): Property {
            return Property({ reference.get(target) }, { reference.set(target, it) })
        }
    }
}
