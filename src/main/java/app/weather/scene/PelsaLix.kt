/*
 * When attached, places egg 5 from the egg-hunt model on the windmill container at 440, 463.5,
 * scaled to 65% of the view scale, so 1.3 at scale 2.
 */
package app.weather.scene

import app.pelsalix.EggActor
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObjectContainer

class PelsaLix : LandscapePart() {
    override fun onAttachShallow() {
        val model = context2.pelsaLix
        val s = viewScale

        val windmill = container.getChildByName("windMill") as DisplayObjectContainer
        val def = model.getEgg(5)
        val egg = EggActor(def, view)
        egg.placeInContainer(windmill, 440f, 463.5f)
        egg.setScale(s * 0.65f)
        egg.setDistanceMeters(200f)
        windmill.addChild(egg)
    }

    override fun onDetach() {
    }
}
