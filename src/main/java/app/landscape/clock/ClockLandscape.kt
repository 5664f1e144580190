package app.landscape.clock

/** The town hall's clock is the same clock part as the station's and the street facade's. */
typealias ClockLandscape = clock.ClockActor
