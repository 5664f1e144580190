/*
 * Holds the change flags gathered for one MomentModel validate pass, which then sends them out as
 * the payload of a DeltaEvent.
 */
package app.moment

import app.location2.RefreshFlags

class MomentDelta {
    var locationDelta: RefreshFlags? = null

    var allChanged = false
    var weatherChanged = false
    var momentChanged = false
    var astroChanged = false
    var dayChanged = false

    override fun toString(): String {
        return "all=${this.allChanged}\nweather=${this.weatherChanged}\nmoment=${this.momentChanged}\nastro=${this.astroChanged}\nday=${this.dayChanged}"
    }
}
