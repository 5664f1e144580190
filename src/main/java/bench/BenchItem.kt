package bench

import app.creature3.Creature

/** One seat of a bench: its x in the scene and who sits on it (or is on his way to it). */
class BenchItem(val bench: Bench, val index: Int) {
    @JvmField
    var x = Float.NaN
    /** The man sitting on the seat; null while it is free. */
    var content: Creature? = null
    /** A man on his way to the seat, who keeps it from others. */
    var reservedBy: Creature? = null
    /** The scene may take the sitter away (a man put there by the scene, not a walker resting). */
    var isDisposable = true

    val isFree: Boolean
        get() = content == null && reservedBy == null
}
