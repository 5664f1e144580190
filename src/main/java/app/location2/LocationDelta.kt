package app.location2

/**
 * What changed in a Location3 since its last change event, the delta of its DeltaEvent: the
 * first commit's RefreshFlags, which the moment model reads it as.
 */
typealias LocationDelta = RefreshFlags
