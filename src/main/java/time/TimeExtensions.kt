package time

import app.time.TimeUtils

/**
 * The time this date-time text names, in milliseconds; 0 for an empty or missing text.
 */
fun String?.toMillis(): Long = TimeUtils.parseDateTime(this)
