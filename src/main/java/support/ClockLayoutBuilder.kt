package support

/**
 * A point of the radar time line: its label, whether it is the live moment, its time and where
 * it stands along the line (0 at the start, 1 at the end).
 */
class ClockLayoutBuilder(
    val label: String,
    val isNow: Boolean,
    val epochMillis: Long,
    val progressFraction: Float
)
