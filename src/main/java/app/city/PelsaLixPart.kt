/*
 * Puts eggs 11 and 12 of the context's pelsaLix model into the welriVex and secondLine child
 * containers when the part attaches shallowly. Detaching does nothing.
 */
package app.city

import app.pelsalix.EggActor
import landscape2.LandscapePart
import app.time2.NameHashes.NameHasher
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Landscape part that puts egg actors into the street life and second line containers
 */
class PelsaLixPart : LandscapePart() {

    override fun onAttachShallow() {
        var model = landscapeContext.pelsaLixModel

        var s = viewScale
        var life = container.getChildByName("welriVex") as DisplayObjectContainer
        var hash = NameHasher.hash("shadow")
        var shadow = life.children.firstOrNull { it.nameHash == hash }
        // The egg goes in at the index of the named sibling, so it comes before that sibling in
        // the child list. indexOf gives -1 when no child has that hash.
        var i = life.children.indexOf(shadow)

        var egg = model.getEgg(11)
        var actor = EggActor(egg, view)
        actor.placeInContainer(life, 870.35f, 578.69995f)
        actor.scale = s * 0.65f
        actor.rotation = -Math.PI.toFloat() / 2
        // The distance is 51 + 194 = 245 meters.
        actor.setDistanceMeters(51f + 194f)

        life.addChildAt(actor, i)

        var line = container.getChildByName("secondLine") as DisplayObjectContainer
        hash = NameHasher.hash("second_line_house_2")
        shadow = line.children.firstOrNull { it.nameHash == hash }
        i = line.children.indexOf(shadow)

        egg = model.getEgg(12)
        actor = EggActor(egg, view)
        actor.name = "egg2"
        actor.placeInContainer(line, 685.15f, 426.40002f)
        actor.scale = s * 0.65f
        actor.setDistanceMeters(51f + 194f)

        line.addChildAt(actor, i)
    }

    override fun onDetach() {
    }
}
