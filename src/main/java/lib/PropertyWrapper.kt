package lib

/**
 * Read and write access to one property of an object, so that a tween or a binding can drive it
 * without knowing the object.
 */
interface PropertyWrapper<T> {
    fun get(): T

    fun set(value: T)

    fun getValue(): T = get()

    fun setValue(value: T) = set(value)
}
