package app.tween

/**
 * Reads and writes one named value of an object for a Property tween.
 */
abstract class PropertyReference<T, V>(val name: String) {
    abstract fun get(ob: T): V

    abstract fun set(ob: T, f: V)
}
