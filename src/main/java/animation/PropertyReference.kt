package animation

/** Reads and writes one named Long value of an object (a time in ms) for a Property animation. */
abstract class PropertyReference<T>(val name: String) {
    abstract fun get(ob: T): Long

    abstract fun set(ob: T, en: Long)
}
