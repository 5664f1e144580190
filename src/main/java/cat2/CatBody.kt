/*
 * Colors cat armatures from a five-entry palette of body and stripe colors. A pair is picked at
 * random or by index and kept in two fields. When createArmature builds an armature, it mirrors it
 * and then tints the named parts of the "Profile", "SitDown" and "SitUp" armatures from those
 * fields. The tint is applied only at creation, so a color change reaches only armatures created
 * after it.
 */
package cat2

import app.creature3.CreatureBody
import app.time2.NameHashes.NameHasher
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import app.skeleton.Armature
import app.skeleton.ArmatureFactory
import app.layers.RandomUtils

class CatBody(
    creature: Cat,
    armatureFactory: ArmatureFactory
) : CreatureBody(creature, armatureFactory) {
    /**
     * Both colors stay 0 until randomizeColors or setColorIndex runs.
     */
    private var bodyColor = 0
    private var stripeColor = 0
    fun randomizeColors() {
        // checkNotNull throws if randomElement returns null, for example on an empty palette.
        val colorPair = checkNotNull(RandomUtils.randomElement(palette))
        bodyColor = colorPair.getPrimaryColor()
        stripeColor = colorPair.getSecondaryColor()
    }

    fun setColorIndex(i: Int) {
        // An index outside 0..4 throws from the array access.
        val colorPair = palette[i]
        bodyColor = colorPair.getPrimaryColor()
        stripeColor = colorPair.getSecondaryColor()
    }

    /**
     * The L1 and L2 groups name four parts each, and the L3 and L4 groups three each.
     */
    private fun applyProfileTint(a: Armature) {
        tintPart(a, "Head")
        tintPart(a, "Body")
        tintPart(a, "Tail")

        tintPart(a, "L11")
        tintPart(a, "L12")
        tintPart(a, "L13")
        tintPart(a, "L14")

        tintPart(a, "L21")
        tintPart(a, "L22")
        tintPart(a, "L23")
        tintPart(a, "L24")

        tintPart(a, "L31")
        tintPart(a, "L32")
        tintPart(a, "L33")

        tintPart(a, "L41")
        tintPart(a, "L42")
        tintPart(a, "L43")
    }

    private fun tintPart(a: Armature, name: String) {
        val part = a.getChild(name)
        val view = part.getDisplay() as DisplayObject
        var target = view
        // In a container, the child hashed as "body" takes the body color, or the container itself
        // when there is no such child. For example, the white plain pair hides the stripe and
        // paints the target 0xEEEEEE.
        if (view is DisplayObjectContainer) {
            val bodyHash = NameHasher.hash("body")
            target = view.children.find { it.nameHash == bodyHash } ?: view

            val stripeHash = NameHasher.hash("stripe")
            val stripe = view.children.find { it.nameHash == stripeHash }
            // A stripe color of -1 means a plain coat without stripe
            if (stripe != null) {
                stripe.isVisible = (stripeColor != -1)
                if (stripe.isVisible) stripe.color = stripeColor
            }
        }
        target.color = bodyColor
    }

    private fun tintSitPose(a: Armature) {
        val bodyPart = a.getChild("body")
        val bodyImg = bodyPart.getDisplay() as DisplayObject
        val stripePart = a.getChild("stripe")
        val stripeImg = stripePart.getDisplay() as DisplayObject
        bodyImg.color = bodyColor
        // Visibility is set on the part, and the stripe color is written only while the part is
        // visible.
        stripePart.setVisible(stripeColor != -1)
        if (stripePart.getVisible()) stripeImg.color = stripeColor
    }

    override fun createArmature(name: String): Armature {
        var a = armatureFactory.create(name)
        var root = a.root
        // Mirror the armature horizontally
        root.scaleX = root.scaleX * -1
        // Any other armature name comes back mirrored but untinted.
        when (name) {
            "Profile" -> applyProfileTint(a)
            "SitDown", "SitUp" -> tintSitPose(a)
        }
        return a
    }

    companion object {
        /**
         * Each val below reads the counter and then increments it, so in declaration order the
         * indices are 0 through 4. That makes secondColorIndex 1 and fifthColorIndex 4, which
         * match the five palette entries.
         */
        private var nextColorIndex = 0
        private val firstColorIndex = nextColorIndex++
        @JvmField
        val secondColorIndex = nextColorIndex++
        private val thirdColorIndex = nextColorIndex++
        private val fourthColorIndex = nextColorIndex++
        @JvmField
        val fifthColorIndex = nextColorIndex++
        private val palette by lazy { createPalette() }
        private fun createPalette(): Array<ColorPair> {
            val array = ArrayList<ColorPair>()
            array += ColorPair(primaryColor = 0xD59A56, secondaryColor = 0xC9772D) // orange
            array += ColorPair(primaryColor = 0x8A8A8A, secondaryColor = 0x707070) // grey
            array += ColorPair(primaryColor = 0xDDDDDD, secondaryColor = 0xAAAAAA) // light grey
            // Leaving out the secondary color gives -1, which tintPart and tintSitPose treat as a
            // plain coat.
            array += ColorPair(primaryColor = 0xEEEEEE)                            // white plain
            array += ColorPair(primaryColor = 0x303030)                            // black plain
            return array.toTypedArray()
        }
    }
}
