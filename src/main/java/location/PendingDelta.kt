package location

/**
 * What changed in a geo LocationInfo since its last flushDelta.
 */
class PendingDelta {
    var isChanged = false

    override fun toString(): String = "isChanged=$isChanged"
}
