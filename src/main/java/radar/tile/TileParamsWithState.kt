/*
 * Pairs a tile's coordinates, time and API with a TileState; highRes is not carried over from the
 * source params, so it starts false.
 */
package radar.tile

import tiles.TileState

class TileParamsWithState(tileParams: TileParams, state: TileState) :
    TileParams(tileParams.baseTileParams, tileParams.timeMoment, tileParams.api) {
    var state: TileState = TileState.STATE_DEFAULT
        private set

    init {
        this.state = state
    }

    override fun toString(): String {
        return "x=$x, y=$y, state=$state, period=${timeMoment.label}"
    }
}
