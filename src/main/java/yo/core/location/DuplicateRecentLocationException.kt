package yo.core.location

/**
 * A location id that stands twice in the recent locations.
 */
class DuplicateRecentLocationException(message: String?) : IllegalStateException(message)
