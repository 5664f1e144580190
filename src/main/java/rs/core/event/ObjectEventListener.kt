package rs.core.event

fun interface ObjectEventListener {
    fun onEvent(value: Any?)
}
