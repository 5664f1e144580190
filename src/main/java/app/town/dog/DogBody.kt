/*
 * Builds the dog's skeleton armatures, mirroring each one horizontally and tinting the Profile
 * armature's layers with a single colour. That colour comes from a two-entry palette:
 * pickRandomColor picks one only while lightColor is still -1, and variant converts between
 * lightColor and a palette index. The palettes are created once, on first use, and shared by all
 * dogs.
 */
package app.town.dog

import app.creature3.CreatureBody
import app.layers.RandomUtils
import app.skeleton.Armature
import app.skeleton.ArmatureFactory
import rs.lib.mp.pixi.DisplayObject

class DogBody(
    dog: Dog,
    armatureFactory: ArmatureFactory) : CreatureBody(dog, armatureFactory) {
    override fun buildArmature(name: String): Armature? {
        val armatureInstance = getArmatureFactory().createArmature(name)
        val scale = armatureInstance.getRoot()
        // Negating the root's scaleX flips the armature to face the other way.
        scale.setScaleX(scale.getScaleX() * -1)
        if (name === "Profile") applyProfileColors(armatureInstance)
        return armatureInstance
    }

    /**
     * -1 means no colour has been chosen yet, so pickRandomColor keeps any earlier choice.
     */
    var lightColor: Int = -1

    fun pickRandomColor() {
        if (this.lightColor == -1) this.lightColor = RandomUtils.randomElement(getPalettes())!!.color
    }

    /**
     * The layers take whatever lightColor holds when the armature is built, including -1.
     */
    private fun applyProfileColors(armatureInstance: Armature) {
        setLayerColor(armatureInstance, "BodyAll")
        setLayerColor(armatureInstance, "L11")
        setLayerColor(armatureInstance, "L12")
        setLayerColor(armatureInstance, "L13")
        setLayerColor(armatureInstance, "L21")
        setLayerColor(armatureInstance, "L22")
        setLayerColor(armatureInstance, "L23")
        setLayerColor(armatureInstance, "L31")
        setLayerColor(armatureInstance, "L32")
        setLayerColor(armatureInstance, "L33")
        setLayerColor(armatureInstance, "L41")
        setLayerColor(armatureInstance, "L42")
        setLayerColor(armatureInstance, "L43")
    }

    /** The palette the dog's colour is taken from: 0 light, 1 dark (-1 while none is chosen). */
    var variant: Int
        get() = getPalettes().indexOfFirst { it.color == lightColor }
        set(value) {
            // Only 0 and 1 are valid here. Any other index throws.
            lightColor = getPalettes()[value].color
        }

    private fun setLayerColor(armatureInstance: Armature, layerName: String) {
        (armatureInstance.getSlot(layerName).getDisplay() as DisplayObject)
            .setColorLight(lightColor)
    }

    companion object {
        private var nextIndex = 0

        /**
         * Declaration order makes firstPaletteId 0 and secondPaletteId 1.
         */
        private val firstPaletteId = nextIndex++
        private val secondPaletteId = nextIndex++
        private val palettes = lazy { createPalettes() }

        private fun getPalettes(): Array<ColorPalette> = palettes.value

        /**
         * Variant indices follow this order: 0xeeeeee is 0 and 0x303030 is 1.
         */
        private fun createPalettes(): Array<ColorPalette> {
            return listOf(ColorPalette(0xeeeeee), ColorPalette(0x303030)).toTypedArray()
        }
    }
}
