/*
 * Classifies the current location as RUSSIA, CIS or WEST and dispatches a signal whenever that
 * class changes. startRegionTracking subscribes to location changes and computes an initial
 * region. Later updates come through onLocationChange, and stopRegionTracking unsubscribes.
 */
package app.village

import app.core.UnitSystemManager
import app.location2.Location3
import app.location2.RefreshFlags
import debug.DebugFlags
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal

class RegionTracker(private val landscape: WinterLandscape) {
    enum class Region {
        RUSSIA,
        CIS,
        WEST
    }

    private val regionChangeEvent = FunctionSignal()
    private var region = Region.RUSSIA

    private fun onLocationChange(e: Event) {
        val delta = (e as DeltaEvent).delta as RefreshFlags
        // Only full refreshes or location switches can change the region, so smaller deltas are
        // ignored.
        if (delta.allChanged || delta.switched) {
            updateRegion()
        }
    }

    private fun setRegion(newRegion: Region) {
        // Unchanged values do not dispatch. Because the default is RUSSIA, an initial RUSSIA
        // result fires no signal.
        if (region == newRegion) return
        region = newRegion
        regionChangeEvent.dispatch(this)
    }

    private fun updateRegion() {
        val locationInfo = getModel().getInfo()
        // With debug flags on, choosing the russia unit system forces RUSSIA even for other
        // locations. Otherwise Russia checks take precedence over CIS.
        val newRegion = if (locationInfo.isRussia() || locationInfo.isRussiaRelated() || DebugFlags.isEnabled && UnitSystemManager.currentSystem().id == "russia") {
            Region.RUSSIA
        } else if (locationInfo.isCis()) {
            Region.CIS
        } else {
            Region.WEST
        }
        setRegion(newRegion)
    }

    fun stopRegionTracking() {
        getModel().onChange.unlisten(::onLocationChange)
    }

    fun getRegion(): Region {
        return region
    }

    fun getModel(): Location3 {
        return landscape.context.getLocation()
    }

    fun getRegionChangeEvent(): FunctionSignal {
        return regionChangeEvent
    }

    /**
     * Listening starts before the first computation, so no change can slip in between.
     */
    fun startRegionTracking() {
        this.getModel().onChange.listen(::onLocationChange)
        this.updateRegion()
    }
}
