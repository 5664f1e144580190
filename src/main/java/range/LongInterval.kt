package range

/** A span of longs, both ends included (the waits of the animals' scripts, in ms). */
typealias LongInterval = LongRange
