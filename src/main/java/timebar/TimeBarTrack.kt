package timebar

/**
 * The strip of the time bar that a finger drags the shown time along: the time bar itself, whose
 * layers span its whole width.
 */
typealias TimeBarTrack = chart.temperature.TimeBar
