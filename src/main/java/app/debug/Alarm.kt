package app.debug

/** An alarm of the alarm clock that started ringing, by its id. */
class Alarm(val id: Long)
