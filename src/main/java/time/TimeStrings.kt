package time

import app.time.TimeUtils

/** The time (GMT ms) the server's timestamp text names, 0 when there is none. */
fun String?.toMillis(): Long = TimeUtils.parseDateTime(this)
