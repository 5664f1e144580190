package rs.core.event

/**
 * Event that carries a delta value
 */
class DeltaEvent(type: String?, @JvmField var delta: Any) : Event(type)
