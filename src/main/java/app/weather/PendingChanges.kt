/*
 * Flags telling weatherSignal listeners which parts of a location's weather changed; current can
 * only be read through toString.
 */
package app.weather

class PendingChanges() {
    var all = false
    var forecast = false
    private var current = false

    fun setCurrent(value: Boolean) {
        current = value
    }

    override fun toString(): String {
        return "all=${all}\ncurrent=${current}\nforecast=${forecast}"
    }
}
