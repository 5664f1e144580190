package airportdesk

import app.landscape.items.SeasonalGroundPart

/**
 * The airport's desk building, tinted like the ground at its depth and snowed on in winter. The
 * art is not in the tree: its name "desk_mc" follows the landscape's other "_mc" items.
 */
class AirportItem : SeasonalGroundPart("desk_mc", 250f)
