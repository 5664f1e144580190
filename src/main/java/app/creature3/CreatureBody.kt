package app.creature3

import color.ColorTransform
import app.skeleton.ArmatureFactory
import app.skeleton.ArmatureProvider

abstract class CreatureBody (creature: Creature, armatureFactory: ArmatureFactory): ArmatureProvider(creature.container) {
    companion object
    /**
     * Each body keeps its own color transform instance.
     */
    protected var colorTransform = ColorTransform()

    init {
        setArmatureFactory(armatureFactory)
        // Names the shared container so the body node is recognizable in the display tree.
        creature.container.name = "body"
    }

    /**
     * The skin the body's armatures are drawn in. The armature files hold one skin for each
     * armature ("default"), the one ArmatureFactory builds, so the name is only kept.
     */
    var skinName = "default"
        private set

    fun setSkin(name: String) {
        skinName = name
    }
}
