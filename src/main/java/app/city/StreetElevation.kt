/*
 * Extends Projection2 so that points with an elevation above 975·viewScale take part of the view's
 * pan. It also passes the view's change events on to its own listeners until reset removes that
 * listener.
 */
package app.city

import landscape2.LandscapeView
import util.Interpolation
import app.render.gl.Projection2

/**
 * Creates elevation for the street life container
 */
class StreetElevation : Projection2 {
    private val landscape: LandscapeView
    private val changeListener: () -> Unit = { events.dispatch(null) }

    constructor(landscapeView: LandscapeView) {
        this.landscape = landscapeView
        landscapeView.changeEvent.add(changeListener)
    }

    override fun reset() {
        this.landscape.changeEvent.remove(changeListener)
    }

    override fun projectY(screenY: Float, elevation: Float): Float {
        var f = super.projectY(screenY, elevation)
        var s = landscape.viewScale
        var e = 975f * s
        if (elevation <= e) return f
        // c maps 975..1095·viewScale onto 220..275, so an elevation of 1035·s gives 247.5.
        var c = Interpolation.map(elevation, e, 1095f * s, 220f, 275f)

        var pan1 = landscape.getPanOffset(220f).values
        var y1 = pan1[1]

        var pan2 = landscape.getPanOffset(c).values
        var y2 = pan2[1]

        // The shift is the difference between the pan's y at c and its y at 220.
        return f + (y2 - y1)
    }

    companion object
}
