/*
 * Randomizes a boy figure's outfit, hair and colors from the current weather temperature and
 * paints them onto a skeleton armature. update() rerolls every field through randomizeAppearance,
 * which calls randomizeHeadwear and, through it, randomizeHeadwearColor. That order sets the
 * headwear slot and helmetColor before the hair, scarf, trim and mitten choices that read them.
 * createArmature builds the base armature, then colors head, body, hands and legs from these
 * fields; the fields are read only at that point, so a reroll shows on armatures built after it.
 * Slot and type ids come from counters in the companion, and those counters also size the weight
 * arrays.
 */
package app.creature

import color.ColorUtils
import color.ColorUtils2
import util.Interpolation
import random.RandomSource
import app.skeleton.Armature
import app.skeleton.ArmatureFactory
import app.skeleton.BoneView
import app.layers.RandomUtils
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class CreatureClothing(boy: BoyCreature, armatureFactory: ArmatureFactory) : WeatherFigure(boy, armatureFactory) {
    private var edgeShown = false
    private var hoodUp = false
    private var hoodDown = false
    private var collarOn = false
    private var scarfOn = false
    /**
     * Index into bodyWeights, one of shirtType 0, shirtLongType 1, jacketShortType 2 or
     * jacketLongType 3, picked by RandomUtils.weightedIndex.
     */
    private var bodyType = 0
    private var sleeveOn = false
    private var shortSleeveOn = false
    private var mittensOn = false
    private var backpackColor = 0
    private var pantsOn = false
    /**
     * addLeg always applies this to the thigh piece; the lower leg gets it only when pantsOn is
     * set.
     */
    private var pantsColor = 0xffffff
    private var footwearType = bootType
    private val baseBodyTypeId = 1
    private var hairStyle = hairShortId
    /**
     * Weights per headwear slot, sized by headwearCount (8): index 0 is no headwear, then slots 1
     * to 7; the edge and summer hat entries are never written here, so they stay 0.
     */
    private val hairWeights = FloatArray(headwearCount)
    private var edgeColor = 0xffffff
    private var ushankaColor = 0xffffff
    private val defaultHatIndex = 1
    private var scarfColor = 0xffffff
    /**
     * Reused on each roll; all four entries are rewritten before weightedIndex reads them.
     */
    private val bodyWeights = FloatArray(bodyTypeCount)
    /**
     * Keeps its previous value on a roll without mittens, since addHand then draws the hand with
     * tintColor instead.
     */
    private var handColor = 0xffffff
    /**
     * Boot weight is fixed at 1.0; shoe weight is temperature-mapped with end values 0.01 and 1.0.
     */
    private val footwearWeights = FloatArray(footwearCount)


    private fun addBodyClothes(armature: Armature) {
        val body = armature.requireBone("Body")
        if (collarOn) {
            body.setLightColor("collar", clothesColor)
        }
        // addScarf looks the Body bone up again itself, so it handles armatures with or without a
        // scarf def on Body.
        addScarf(armature)
        if (bodyType == jacketLongType) {
            body.setLightColor("jacketLong", clothesColor)
        }
        if (bodyType == jacketShortType) {
            body.setLightColor("jacketShort", clothesColor)
        }
        if (bodyType == shirtType) {
            body.setLightColor("shirt", clothesColor)
        }
        if (bodyType == shirtLongType) {
            body.setLightColor("shirtLong", clothesColor)
        }
        // The pelvis gets pantsColor for both shirts and the short jacket; the long jacket gets no
        // pelvis color here.
        if (bodyType == shirtType || bodyType == shirtLongType || bodyType == jacketShortType) {
            body.setLightColor("pelvis", pantsColor)
        }
        // The backpack follows hasHat, which randomizeAppearance sets only when a random float is
        // below 0.1.
        if (hasHat) {
            body.setLightColor("backpack", backpackColor)
        }
    }

    private fun addSkinAndFace(bone: BoneView) {
        bone.setLightColor("skin", tintColor)
        bone.setLightColor("face", tintColor)
    }

    /**
     * At most one hair piece is attached, because hairStyle holds one of the three ids; each uses
     * backTint, which is 0 when tintColor equals 0x555555.
     */
    private fun addHair(bone: BoneView) {
        if (hairStyle == hairShortId) {
            bone.attachColoredChild("hairShort", backTint)
        }
        if (hairStyle == hair2Id) {
            bone.attachColoredChild("hair2", backTint)
        }
        if (hairStyle == hair3Id) {
            bone.attachColoredChild("hair3", backTint)
        }
    }

    /**
     * The bone name is built from the suffix, e.g. side "Left" gives "HandLeft". Both sleeve
     * pieces would be colored if both flags were set, but randomizeAppearance sets shortSleeveOn
     * only when sleeveOn is false.
     */
    private fun addHand(armature: Armature, side: String) {
        val hand = armature.requireBone("Hand$side")
        if (sleeveOn) {
            hand.setLightColor("sleeve", clothesColor)
        }
        if (shortSleeveOn) {
            hand.setLightColor("shortSleeve", clothesColor)
        }
        hand.attachColoredChild("skin", if (mittensOn) handColor else tintColor)
    }

    /**
     * The Umbrella hand is dressed exactly like Left and Right, so it shares their sleeve and
     * mitten colors.
     */
    private fun addHands(armature: Armature) {
        addHand(armature, "Left")
        addHand(armature, "Right")
        addHand(armature, "Umbrella")
    }

    /**
     * Walks headwearSlots and headwearNames in parallel (seven entries each, same order) and
     * attaches only the piece whose slot equals umbrellaTime; umbrellaTime 0, used for no headwear
     * or a raised hood, matches none. Hoods are drawn afterwards in clothesColor.
     */
    private fun addHeadwear(bone: BoneView) {
        var i = 0
        val length = headwearSlots.size
        while (i < length) {
            val slot = headwearSlots[i]
            val name = headwearNames[i]
            if (umbrellaTime == slot) {
                if (slot == summerHatSlot) {
                    bone.attachChild(name)
                }
                var color = helmetColor
                // A chosen ushanka is drawn with the darker ushankaColor, which is
                // 0.1 lightness below helmetColor.
                if (slot == ushankaSlot) {
                    color = ushankaColor
                }
                if (slot == edgeSlot && edgeShown) {
                    color = edgeColor
                }
                bone.attachColoredChild(name, color)
            }
            i++
        }
        if (hoodUp) {
            bone.attachColoredChild("hoodOn", clothesColor)
        }
        if (hoodDown) {
            bone.attachColoredChild("hoodOff", clothesColor)
        }
    }

    private fun addHead(armature: Armature) {
        val head = armature.requireBone("Head")
        // checkNotNull throws if the Head bone's display is not a DisplayObject. Both axes get the
        // same head-to-body size ratio, so the head scales uniformly.
        val pivot = checkNotNull(head.getPivot())
        pivot.y = LandscapePartConst.headSize(manager.landscape) / LandscapePartConst.bodySize(manager.landscape)
        pivot.x = pivot.y
        addSkinAndFace(head)
        addHair(head)
        addHeadwear(head)
    }

    private fun addLeg(armature: Armature, side: String) {
        val leg = armature.requireBone("Leg$side")
        val thigh = armature.findBone("Thigh$side")
        // With a separate Thigh bone, the pants color goes there and the leg's own pieces are
        // colored at bone level (container null); without one, the leg's "thigh" child takes
        // pantsColor and the other pieces go inside its "leg" child.
        val container: DisplayObjectContainer?
        if (thigh != null) {
            container = null
            thigh.setLightColorIn(null, "pants", pantsColor)
        } else {
            leg.requireChild("thigh").setColorLight(pantsColor)
            container = leg.findChild("leg") as DisplayObjectContainer
        }
        // Bare legs show skin in tintColor on the lower leg, while the thigh keeps pantsColor
        // either way.
        if (pantsOn) {
            leg.setLightColorIn(container, "pants", pantsColor)
        } else {
            leg.setLightColorIn(container, "skin", tintColor)
        }
        // footwearType is bootType 0 or shoeType 1, and both are drawn in frontTint.
        if (footwearType == bootType) {
            leg.attachColoredChildTo(container, "boot", frontTint)
        }
        if (footwearType == shoeType) {
            leg.attachColoredChildTo(container, "shoe", frontTint)
        }
    }

    private fun addLegs(armature: Armature) {
        addLeg(armature, "Left")
        addLeg(armature, "Right")
    }

    /**
     * Two armature layouts are handled: a scarf def on the Body bone is colored only when scarfOn,
     * while a separate Scarf bone is shown or hidden to match scarfOn and colored when shown. With
     * neither, nothing changes.
     */
    private fun addScarf(armature: Armature) {
        val body = armature.findBone("Body")
        if (body?.findFbDef("scarf") != null) {
            if (scarfOn) {
                body.setLightColor("scarf", scarfColor)
            }
        } else {
            val scarf = armature.findBone("Scarf")
            if (scarf != null) {
                scarf.setVisible(scarfOn)
                if (scarfOn) {
                    val display = scarf.getDisplay() as DisplayObject
                    display.setColorLight(scarfColor)
                }
            }
        }
    }


    private fun randomizeAppearance() {
        // Called before any of the ManPalettes lookups below.
        ensureLoaded()
        backTint = ColorUtils2.pickRandom(ManPalettes.hairColors())
        // When tintColor equals 0x555555, the hair tint is forced to 0 in place of the random hair
        // color.
        if (tintColor == 0x555555) {
            backTint = 0
        }
        val temperature = manager.getWeather().temperature.value
        // Must run before hairStyle is chosen: the short-hair override reads umbrellaTime and
        // hoodUp, and the helmetColor set here feeds the scarf, trim and mitten colors below.
        randomizeHeadwear()
        // hairCount is 3, so a float in [0,1) maps to 0, 1 or 2; for example 0.7 gives 2.1, which
        // truncates to hair3Id.
        hairStyle = (hairCount * RandomSource.nextFloat()).toInt()
        // Short hair under any headwear or a hood
        if (umbrellaTime != 0 || hoodUp) {
            hairStyle = hairShortId
        }
        // The scarf chance comes from Interpolation.map over 0 to 8 with end values 0.9 and 0,
        // compared against a fresh random float.
        scarfOn = RandomSource.nextFloat() < Interpolation.map(temperature, 0.0f, 8.0f, 0.9f, 0.0f)
        val weights = bodyWeights
        // Warmer weather moves weight from jacketLongType toward the shirts; shirtType always gets
        // one fifth of shirtLongType's weight.
        weights[jacketShortType] = Interpolation.mapTrapezoid(temperature, -10.0f, 0.0f, 15.0f, 20.0f, 0.0f, 1.0f)
        weights[jacketLongType] = Interpolation.map(temperature, 5.0f, 16.0f, 1.0f, 0.0f)
        val shirtWeight = Interpolation.map(temperature, 5.0f, 16.0f, 0.0f, 1.0f)
        weights[shirtType] = 0.2f * shirtWeight
        weights[shirtLongType] = shirtWeight
        bodyType = RandomUtils.weightedIndex(weights)
        val clothesColors = ManPalettes.clothesColors()
        // Long jackets draw from jacketColors, and every other body type from the clothes palette.
        clothesColor = ColorUtils2.pickRandom(if (bodyType == jacketLongType) jacketColors else clothesColors)
        // bareLegs is the inverse of pantsOn and also switches pantsColor to the clothes palette
        // below.
        val bareLegs = RandomSource.nextFloat() < Interpolation.map(temperature, 10.0f, 30.0f, 0.0f, 1.0f)
        pantsOn = !bareLegs
        hasHat = RandomSource.nextFloat() < 0.1
        backpackColor = ColorUtils2.pickRandom(backpackColors)
        // Both jacket types always have sleeves; other body types roll for them, and only sleeved
        // outfits can get a collar or mittens below.
        sleeveOn = bodyType == jacketLongType || bodyType == jacketShortType || RandomSource.nextFloat() < Interpolation.map(temperature, 15.0f, 25.0f, 1.0f, 0.2f)
        shortSleeveOn = false
        collarOn = false
        if (!sleeveOn) {
            // shortSleeveOn and collarOn start false and are only set in their branches, so
            // nothing carries over from an earlier roll.
            shortSleeveOn = RandomSource.nextFloat() < 0.7
        }
        if (sleeveOn) {
            collarOn = RandomSource.nextFloat() < Interpolation.map(temperature, 0.0f, 10.0f, 1.0f, 0.0f)
        }
        mittensOn = false
        if (sleeveOn) {
            mittensOn = RandomSource.nextFloat() < Interpolation.map(temperature, -5.0f, 15.0f, 1.0f, 0.0f)
        }
        val pantsColors = ManPalettes.pantsColors()
        pantsColor = ColorUtils2.pickRandom(if (bareLegs) ManPalettes.clothesColors() else pantsColors)
        this.footwearWeights[shoeType] = Interpolation.map(temperature, 5.0f, 15.0f, 0.01f, 1.0f)
        this.footwearWeights[bootType] = 1.0f
        footwearType = RandomUtils.weightedIndex(this.footwearWeights)
        // frontTint colors boots and shoes: accent colors above 10, warmColors at 10 or below.
        frontTint = ColorUtils2.pickRandom(if (temperature > 10.0f) ManPalettes.accentColors() else warmColors)
        val accentColors = ManPalettes.accentColors()
        // On half the rolls the scarf takes a random accent color; otherwise it matches
        // helmetColor, which randomizeHeadwear has already set.
        scarfColor = if (RandomSource.nextFloat() < 0.5) accentColors[(RandomSource.nextFloat() * accentColors.size).toInt()] else helmetColor
        // trimColor stays clothesColor unless the 0.6 roll passes. In that case it is helmetColor
        // moved 0.1 in lightness toward the middle, e.g. lightness 0.7 becomes 0.6 and 0.3 becomes
        // 0.4. The result becomes edgeColor.
        var trimColor = clothesColor
        if (RandomSource.nextFloat() < 0.6) {
            val hsl = ColorUtils.toHsl(helmetColor, hslBuffer)
            if (hsl.getLightness() > 0.5) {
                hsl.setLightness(hsl.getLightness() - 0.1f)
            } else {
                hsl.setLightness(hsl.getLightness() + 0.1f)
            }
            trimColor = ColorUtils.toRgb(hsl)
        }
        edgeColor = trimColor
        var mittenColor = handColor
        if (mittensOn) {
            // Mittens match either the headwear color or the clothes color, so clothesColor must
            // already be rolled.
            mittenColor = if (RandomSource.nextFloat() < 0.5) helmetColor else clothesColor
        }
        handColor = mittenColor
        plainTint = ColorUtils2.pickRandom(ManPalettes.tintColors())
    }

    private fun randomizeHeadwear() {
        val temperature = manager.getWeather().temperature.value
        val weights = hairWeights
        // Slot 0 (no headwear) and both caps gain weight as it warms. Cup and beanie share one
        // weight that falls over 5 to 16, and ushanka's weight falls over -5 to 0.
        weights[0] = Interpolation.map(temperature, 0.01f, 10.0f, 0.0f, 2.0f)
        val capWeight = Interpolation.map(temperature, 0.0f, 10.0f, 0.0f, 1.0f)
        weights[peakedCapSlot] = capWeight
        weights[baseballCapSlot] = capWeight
        weights[cupSlot] = Interpolation.map(temperature, 5.0f, 16.0f, 1.0f, 0.0f)
        weights[beanieSlot] = weights[cupSlot]
        weights[ushankaSlot] = Interpolation.map(temperature, -5.0f, 0.0f, 1.0f, 0.0f)
        val chosen = RandomUtils.weightedIndex(weights)
        // umbrellaTime holds the chosen slot; chosen keeps the pick for edgeShown even after a
        // hood clears umbrellaTime.
        umbrellaTime = chosen
        // A hood needs temperature above -10 and a roll below 0.2 times the mapped value; a raised
        // hood removes any headwear.
        hoodUp = temperature > -10.0f && RandomSource.nextFloat() < Interpolation.map(temperature, 20.0f, 30.0f, 1.0f, 0.0f) * 0.2
        if (hoodUp) {
            umbrellaTime = 0
        }
        // A lowered hood never appears together with a raised one or an ushanka.
        hoodDown = !hoodUp && umbrellaTime != ushankaSlot && RandomSource.nextFloat() < 0.2
        edgeShown = (chosen == cupSlot || chosen == beanieSlot) && RandomSource.nextFloat() < 0.5
        // Runs last because it reads the final umbrellaTime.
        randomizeHeadwearColor()
    }

    private fun randomizeHeadwearColor() {
        // The ushanka branch also sets ushankaColor and returns, so every other slot, including 0,
        // takes a color from hatColors.
        if (umbrellaTime == ushankaSlot) {
            helmetColor = ColorUtils2.pickRandom(ManPalettes.furHatColors())
            val hsl = ColorUtils.toHsl(helmetColor, hslBuffer)
            hsl.setLightness(hsl.getLightness() - 0.1f)
            ushankaColor = ColorUtils.toRgb(hsl)
            return
        }
        helmetColor = ColorUtils2.pickRandom(hatColors)
    }

    override fun update() {
        // Each update rerolls the whole appearance from the current temperature.
        randomizeAppearance()
    }

    override fun createArmature(name: String): Armature {
        val armature = super.createArmature(name)
        addHead(armature)
        addBodyClothes(armature)
        addHands(armature)
        addLegs(armature)
        return armature
    }

    companion object {
        private val jacketColors = intArrayOf(13684944, 5263440, 5263440, 8487040, 7362883, 7492146, 3557685, 3554672, 2634841,
            9337431, 8603163)
        private val hatColors = intArrayOf(15658734, 5263440, 8487040, 7362883, 5211980, 7048775, 3096176, 4417954, 9570832,
            12887407, 14996321, 13863510)
        private val warmColors = intArrayOf(5263440, 8089174, 5716238, 3887496, 5205070)
        private val backpackColors = intArrayOf(5263440, 5263440, 5263440, 5263440, 5263440, 5263440, 3887496, 3887496, 5205070,
            5205070, 14007441, 8037566, 6296864, 13863510)

        // Ids are handed out in sequence; each counter ends as the number of ids
        private var hairCount = 0
        /**
         * hairShortId 0, hair2Id 1, hair3Id 2; hairCount ends at 3.
         */
        private val hairShortId = hairCount++
        private val hair2Id = hairCount++
        private val hair3Id = hairCount++

        // Headwear slot 0 means no headwear
        private var headwearCount = 1
        /**
         * beanieSlot is 1, and the following slots run up to summerHatSlot 7; headwearCount ends
         * at 8, the size of hairWeights.
         */
        private val beanieSlot = headwearCount++
        private val cupSlot = headwearCount++
        private val peakedCapSlot = headwearCount++
        private val ushankaSlot = headwearCount++
        private val baseballCapSlot = headwearCount++
        private val edgeSlot = headwearCount++
        private val summerHatSlot = headwearCount++
        private val headwearSlots = intArrayOf(cupSlot, beanieSlot, peakedCapSlot, baseballCapSlot, ushankaSlot, edgeSlot, summerHatSlot)
        /**
         * Names line up by index with headwearSlots, not with slot numbers: index 0 is cupSlot 2
         * with "cup".
         */
        private val headwearNames = arrayOf("cup", "beanie", "peakedCap", "baseballCap", "ushanka", "edge", "summerHat")

        private var bodyTypeCount = 0
        /**
         * shirtType 0, shirtLongType 1, jacketShortType 2, jacketLongType 3; bodyTypeCount ends at
         * 4.
         */
        private val shirtType = bodyTypeCount++
        private val shirtLongType = bodyTypeCount++
        private val jacketShortType = bodyTypeCount++
        private val jacketLongType = bodyTypeCount++

        private var footwearCount = 0
        /**
         * bootType 0, shoeType 1; footwearCount ends at 2, and footwearType starts as bootType.
         */
        private val bootType = footwearCount++
        private val shoeType = footwearCount++
    }
}

/** The bone's display scale, as a pivot whose x and y are its horizontal and vertical scale. */
private class BoneScale(private val display: DisplayObject) {
    var x: Float
        get() = display.scaleX
        set(value) {
            display.scaleX = value
        }
    var y: Float
        get() = display.scaleY
        set(value) {
            display.scaleY = value
        }
}

/**
 * Returns null when the bone's display is not a DisplayObject; otherwise it returns a fresh
 * BoneScale whose x and y write straight to that display's scale.
 */
private fun BoneView.getPivot(): BoneScale? = (getDisplay() as? DisplayObject)?.let { BoneScale(it) }
