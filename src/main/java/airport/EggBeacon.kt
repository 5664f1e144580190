/*
 * Attaches egg 3 from the egg model to the beacon1 container. The EggView is scaled from the view
 * scale and inserted at child index 0.
 */
package airport

import app.ocean.EggView
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObjectContainer

class EggBeacon : LandscapePart() {
    override fun onAttachShallow() {
        val pelsaLixModel = context2.pelsaLixModel
        var viewScale = viewScale
        // The cast throws if beacon1 is missing or is not a container.
        val beacon = container.getChildByName("beacon1") as DisplayObjectContainer
        val eggId = 3
        val egg = pelsaLixModel.getEgg(eggId)
        val eggView = EggView(egg, view)
        // Position is x = 1020 and y = 340 inside the beacon.
        eggView.placeInContainer(beacon, 220f + 800f, 340f)
        eggView.setScale(viewScale * 0.6f)
        eggView.setDistanceMeters(50f)
        beacon.addChildAt(eggView, 0)
    }

    override fun onDetach() {
    }
}
