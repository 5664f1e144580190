/*
 * Draws a tower part whose body and snow are tinted, whose lights show only in the dark, and which
 * turns taps into plane events. Tapping the part named "tvTower_mc" triggers a takeoff on the
 * airport's planes layer, and any other name triggers an arrival.
 */
package app.airport

import airport.AirportLandscape
import app.track.TapListener
import landscape4.UpdateDelta
import landscape2.LandscapePart
import rs.lib.mp.pixi.InputEvent
import app.time2.NameHashes

class TvTowerLayer(path: String) : LandscapePart(path) {
    private val tapListener = TapListener()

    private val tapHandler = object : TapListener.TapHandler() {
        override fun onTap(e: InputEvent) {
            // The cast throws if this part sits in any landscape other than AirportLandscape.
            val airport = landscape as AirportLandscape
            if (this@TvTowerLayer.name == "tvTower_mc") {
                airport.runaway.planesLayer.triggerTakeOff()
            }
            else {
                airport.runaway.planesLayer.triggerArrival()
            }
        }
    }

    init {
        setScale5(1500f)
    }

    override fun onAttach() {
        updateTowerLights()
        container.isInteractive = true
        tapListener.attach(container, tapHandler)
    }

    override fun onDetach() {
        tapListener.detach()
    }

    override fun onUpdate(delta: UpdateDelta) {
        when {
            delta.all || delta.light -> updateTowerLights()
        }
    }

    private fun updateTowerLights() {
        val date = context2.light
        val night = date.isDark()
        val lightsSprite = container.getChildByName("lights_mc")
        val bodyHash = NameHashes.hash("body_mc")
        // The "!!" throws if the container has no "body_mc" child.
        applyColorTransform3(container.children.firstOrNull { it.nameHash == bodyHash }!!, 1500f, null)
        val snowHash = NameHashes.hash("snow_mc")
        container.children.firstOrNull { it.nameHash == snowHash }?.let { applyColorTransform3(it, 1500f, "snow") }
        // By day the lights are hidden and the method returns before tinting them. At night they
        // get the "light" scheme at 200.
        lightsSprite.isVisible = night
        if (!night) {
            return
        }
        applyColorTransform3(lightsSprite, 200f, "light")
    }

    companion object
}
