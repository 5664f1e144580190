/*
 * On attach, wraps egg 6 of the context's pelsaLixModel in an EggView at (975.5, 396) inside the
 * "secondLine" container, scaled to 0.65 of the view scale, and inserts it at index 0, beneath
 * that container's other children.
 */
package app.scenery2

import app.ocean.EggView
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObjectContainer

class PelsaLixLayer : LandscapePart() {
    override fun onAttachShallow() {
        val pelsaLixModel = context2.pelsaLixModel
        val scale = viewScale
        val secondLine = container.getChildByName("secondLine") as DisplayObjectContainer
        val egg = pelsaLixModel.getEgg(6)
        val eggView = EggView(egg, view)
        eggView.placeInContainer(secondLine, 975.5f, 396f)
        eggView.setScale(scale * .65f)
        eggView.setDistanceMeters(310f)
        secondLine.addChildAt(eggView, 0)
    }

    override fun onDetach() {
    }
}
