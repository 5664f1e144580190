package kj

/**
 * A screen's request to its host to open the activity numbered id (9: location properties,
 * 12: location settings, 13: speech input), with the properties the activity gets as extras.
 */
class ActivityRequest(val id: Int, val properties: Map<String, Any?>? = null)
