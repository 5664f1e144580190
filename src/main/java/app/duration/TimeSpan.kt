package app.duration

/**
 * A length of time; hours and minutes are the whole hours and minutes in it, rounded toward zero.
 */
class TimeSpan private constructor(val millis: Long) {

    val hours: Long get() = millis / (60L * 60L * 1000L)

    val minutes: Long get() = millis / (60L * 1000L)

    companion object {
        fun ofMillis(millis: Long) = TimeSpan(millis)
    }
}
