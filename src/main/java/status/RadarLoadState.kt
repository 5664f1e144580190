/*
 * Wraps a private state code that only the three companion factories set; equality and hash
 * compare that code, so separate ready() calls give equal values.
 */
package status

/**
 * Where the radar's loading stands: ready (what was asked is shown), loading, or failed.
 */
class RadarLoadState private constructor(private val state: Int) {

    fun isLoaded(): Boolean = state == READY

    fun isError(): Boolean = state == ERROR

    override fun equals(other: Any?): Boolean = other is RadarLoadState && other.state == state

    override fun hashCode(): Int = state

    /**
     * Only ERROR reaches the else branch, as the private constructor admits no other code.
     */
    override fun toString(): String = when (state) {
        READY -> "ready"
        LOADING -> "loading"
        else -> "error"
    }

    companion object {
        private const val READY = 0
        private const val LOADING = 1
        private const val ERROR = 2

        fun ready() = RadarLoadState(READY)

        fun loading() = RadarLoadState(LOADING)

        fun error() = RadarLoadState(ERROR)
    }
}
