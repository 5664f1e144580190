/*
 * Picks a woman's outfit at random from the current temperature, then paints it onto each armature
 * the figure builds. update draws the headwear, hair, coat, jacket, blouse, skirt, neck piece,
 * gloves, bag and footwear with their colors, and stores them in fields. createArmature calls the
 * base builder and then the apply methods, which read those fields to color or hide named bones
 * and parts, so an armature built before any update shows the field defaults. Colors are chained
 * (gloves may reuse the hat color, shoes the glove color, the bag the shoe color), so the order of
 * steps in update matters.
 */
package app.creature

import app.layers.RandomUtils
import app.layers.WeightedPicker
import app.skeleton.Armature
import app.skeleton.ArmatureFactory
import app.skeleton.BoneView
import color.ColorTransform
import color.ColorUtils
import util.Interpolation
import util.MathUtil
import random.RandomSource
import rs.lib.mp.pixi.DisplayObjectContainer

open class WomanOutfit(
    private val woman: WomanCreature,
    armatureFactory: ArmatureFactory
) : WeatherFigure(woman, armatureFactory) {
    /**
     * Index into hairNames; it starts at slot 0 (hairShortIndex) until update picks one.
     */
    private var hairStyle: Int = hairShortIndex
    private val hairWeights: FloatArray = FloatArray(slotCount)
    /**
     * Two slots: bootType 0 and shoeType 1.
     */
    private val legWeights: FloatArray = FloatArray(legSlotCount)
    private var legStyle: Int = shoeType
    /**
     * Three slots, read by update as the neck piece: 0 none, armSwingIndex 1 collar, armRaiseIndex
     * 2 scarf.
     */
    private val armWeights: FloatArray = FloatArray(armSlotCount)
    private var hasCollar: Boolean = false
    private var hasScarf: Boolean = false
    private var hasCoat: Boolean = false
    private var hasJacket: Boolean = false
    private var jacketColor: Int = 0xFFFFFF
    private var hasBlouse: Boolean = false
    private var blouseColor: Int = 0xFFFFFF
    private var hasStrap: Boolean = false
    private var strapColor: Int = 0xFFFFFF
    /**
     * Slot 0 is no skirt, 1 skirt, 2 mini skirt; skirtStyle uses the same numbering.
     */
    private val skirtWeights: FloatArray = FloatArray(skirtSlotCount)
    private var skirtStyle: Int = 0
    private var skirtColor: Int = 0x303030
    private var sleevesShown: Boolean = false
    private var hasGloves: Boolean = false
    private var gloveColor: Int = 0xFFFFFF
    /**
     * The explicit setBagChoice below has the same JVM signature as this property's setter, so the
     * setter is renamed to let both compile. Weights 0.8, 0.1 and 0.1 pick no bag (0), a hand bag
     * or a big bag.
     */
    @set:JvmName("setBagChoiceValue") var bagChoice: WeightedPicker = WeightedPicker(
        *arrayOf(
            Pair(0.8f, 0),
            Pair(0.1f, handBagType),
            Pair(0.1f, bigBagType)
        )
    )
    /**
     * 0 means no bag; otherwise handBagType or bigBagType, read by applyHand.
     */
    private var bagStyle: Int = 0
    private var bagColor: Int = 0xFFFFFF

    init {
        poseCount = 9
    }

    /**
     * Colors each garment part of the CoatBody bone that update chose. Collar, scarf and coat
     * share sitFrontTint, and skirtStyle 0 colors neither skirt.
     */
    private fun applyCoatBody(armature: Armature) {
        val coatBody = armature.requireBone("CoatBody")
        if (hasCollar) {
            coatBody.setLightColor("collar", sitFrontTint)
        }
        if (hasScarf) {
            coatBody.setLightColor("scarf", sitFrontTint)
        }
        if (hasJacket) {
            coatBody.setLightColor("jacket", jacketColor)
        }
        if (hasCoat) {
            coatBody.setLightColor("coat", sitFrontTint)
        }
        if (hasBlouse) {
            coatBody.setLightColor("blouse", blouseColor)
        }
        if (skirtStyle == skirtStyleIndex) {
            coatBody.setLightColor("skirt", skirtColor)
        }
        if (skirtStyle == miniSkirtStyleIndex) {
            coatBody.setLightColor("miniSkirt", skirtColor)
        }
        if (hasStrap) {
            coatBody.setLightColor("strap", strapColor)
        }
        if (hasCoat || hasJacket) {
            coatBody.findChild("buttons")
        }
    }

    /**
     * Face and skin take tintColor; the brows take backTint, the hair color, so they match the
     * hair.
     */
    private fun applyFace(head: BoneView) {
        head.setLightColor("face", tintColor)
        head.setLightColor("skin", tintColor)
        head.attachColoredChild("brow", backTint)
        if (currentPose == WeatherFigure.clearPose) {
            head.findChild("glasses")
        } else if (currentPose == WeatherFigure.cloudyPose) {
            head.findChild("sunglasses")
        }
        if (hasGlasses) {
            head.findChild("medMask")
        }
    }

    /**
     * hairNames covers all five slots, so the early return only guards a hairStyle outside 0..4.
     */
    private fun applyHairColor(head: BoneView) {
        val key = hairNames[hairStyle] ?: return
        val hair = head.requireChild(key)
        hair.setColor(backTint)
    }

    /**
     * Colors one hand for the given suffix, or a shoulder and forearm when there is no hand bone.
     * Sleeves take jacketColor when there is a jacket, else sitFrontTint. Skin is painted unless
     * sleeves and gloves both cover it: for example, sleeves without gloves give sleeve plus skin.
     */
    private fun applyHand(armature: Armature, suffix: String) {
        var gcolor = sitFrontTint
        if (hasJacket) {
            gcolor = jacketColor
        }

        var handBone = armature.findBone("Hand$suffix")
        var armBone: BoneView? = null
        var forearmBone: BoneView? = null

        if (handBone != null) {
            // A hand bone stays visible only if the pose is indexA or this is not the handSide
            // hand, and, in pose 2, it is not the Right hand. Otherwise it is hidden and nothing
            // else is colored. Each visible hand bone gets its bag part colored.
            if ((weatherType == indexA || handSide != suffix) && (weatherType != 2 || suffix != "Right")) {
                if (bagStyle == handBagType) {
                    handBone.setLightColor("handBag", bagColor)
                }
                if (bagStyle == bigBagType) {
                    handBone.setLightColor("bigBag", bagColor)
                }
            } else {
                handBone.setVisible(false)
                return
            }
        } else {
            // Without a hand bone, the shoulder stands in for it and a forearm is looked up too; a
            // missing forearm fails checkNotNull below with IllegalStateException.
            armBone = armature.findBone("Shoulder$suffix")
            if (armBone != null) {
                forearmBone = armature.findBone("Forearm$suffix")
                handBone = armBone
            }
        }

        if (handBone == null) {
            return
        }

        if (armBone != null) {
            if (sleevesShown) {
                armBone.setLightColor("sleeve", gcolor)
            } else {
                armBone.setLightColor("skin", tintColor)
            }
            checkNotNull(forearmBone)
            if (sleevesShown) {
                forearmBone.setLightColor("sleeve", gcolor)
            }
            if (hasGloves) {
                forearmBone.setLightColor("glove", gloveColor)
            }
            if (!hasGloves || !sleevesShown) {
                forearmBone.setLightColor("skin", tintColor)
            }
            return
        }
        // Hand bones that define a shoulder part get shoulder and forearm children attached, and
        // the colors are set inside those children.
        if (handBone.findFbDef("shoulder") != null) {
            val armChild = handBone.attachChild("shoulder") as DisplayObjectContainer
            val forearmChild = handBone.attachChild("forearm") as DisplayObjectContainer

            if (sleevesShown) {
                handBone.setLightColorIn(armChild, "sleeve", gcolor)
            } else {
                handBone.setLightColorIn(armChild, "skin", tintColor)
            }
            if (sleevesShown) {
                handBone.setLightColorIn(forearmChild, "sleeve", gcolor)
            }
            if (hasGloves) {
                handBone.setLightColorIn(forearmChild, "glove", gloveColor)
            }
            if (!sleevesShown || !hasGloves) {
                handBone.setLightColorIn(forearmChild, "skin", tintColor)
            }
        } else {
            if (sleevesShown) {
                handBone.setLightColor("sleeve", gcolor)
            }
            if (hasGloves) {
                handBone.setLightColor("glove", gloveColor)
            }
            if (!hasGloves || !sleevesShown) {
                handBone.setLightColor("skin", tintColor)
            }
        }
    }

    /**
     * The two extra hands are shown only in their pose and painted only when shown: HandDown in
     * indexB, HandBabyCarriage in pose 2. Left, Right and Umbrella are always attempted; applyHand
     * skips a suffix that has neither a hand nor a shoulder bone.
     */
    private fun applyHands(armature: Armature) {
        val handDown = armature.findBone("HandDown")
        if (handDown != null) {
            handDown.setVisible(weatherType == indexB)
            if (handDown.getVisible()) {
                applyHand(armature, "Down")
            }
        }

        val handBabyCarriage = armature.findBone("HandBabyCarriage")
        if (handBabyCarriage != null) {
            handBabyCarriage.setVisible(weatherType == 2)
            if (handBabyCarriage.getVisible()) {
                applyHand(armature, "BabyCarriage")
            }
        }

        applyHand(armature, "Left")
        applyHand(armature, "Right")
        applyHand(armature, "Umbrella")
    }

    /**
     * umbrellaTime holds the headwear slot from updateHatStyle: 0 none, 1 hat, 2 cap, 3 beret, all
     * tinted helmetColor. hatBack is optional.
     */
    private fun applyHat(head: BoneView) {
        val headwear = umbrellaTime
        if (headwear == hatType) {
            val hat = head.requireChild("hat")
            hat.setColor(helmetColor)
            val hatBack = head.findChild("hatBack")
            hatBack?.setColor(helmetColor)
        } else if (headwear == capType) {
            val cap = head.requireChild("cap")
            cap.setColor(helmetColor)
        } else if (headwear == beretType) {
            val beret = head.requireChild("beret")
            beret.setColor(helmetColor)
        }
    }

    private fun applyHead(armature: Armature) {
        val head = armature.requireBone("Head")
        applyFace(head)
        applyHairColor(head)
        applyHat(head)
        if (umbrellaUp) {
            applyHelmet(head)
        }
    }

    /**
     * Skin is always painted; legStyle then adds a boot or a shoe in shoeColor.
     */
    private fun applyLeg(armature: Armature, side: String) {
        val bone = armature.requireBone("Leg$side")
        bone.setLightColor("skin", tintColor)
        if (legStyle == bootType) {
            bone.setLightColor("boot", shoeColor)
        }
        if (legStyle == shoeType) {
            bone.setLightColor("shoe", shoeColor)
        }
    }

    private fun applyLegs(armature: Armature) {
        applyThigh(armature, "Left")
        applyThigh(armature, "Right")
        applyLeg(armature, "Left")
        applyLeg(armature, "Right")
    }

    private fun applyThigh(armature: Armature, side: String) {
        val bone = armature.requireBone("Thigh$side")
        bone.setLightColor("skin", tintColor)
    }

    /**
     * Chooses headwear from the temperature. Below 15 degrees the no-headwear chance maps -2..10
     * onto 0..0.2, otherwise 15..25 onto 0.2..0.8, so a linear map gives 0.5 at 20 degrees. If
     * headwear is chosen, a draw r gives slot (r*3).toInt()+1, so r=0.5 yields 2, the cap.
     */
    private fun updateHatStyle() {
        val temp = woman.getWeather().temperature.value
        var pNoHat = if (temp < 15f) Interpolation.mapRange(temp, -2f, 10f, 0f, 0.2f) else Interpolation.mapRange(temp, 15f, 25f, 0.2f, 0.8f)
        val random = RandomSource.shared
        umbrellaTime = if (random.next() < pNoHat) 0 else (random.next() * (hatTypeCount - 1)).toInt() + 1
        // helmetColor is drawn only while it is -1, so it persists across later updates.
        if (helmetColor == -1) {
            helmetColor = RandomUtils.randomIntElement(ManPalettes.instance.collarColors())
        }
    }

    override fun update() {
        // The base update runs first; the rest overwrites the outfit fields from the current
        // temperature.
        super.update()

        val weather = woman.getWeather()
        val temperature = weather.temperature.value

        updateHatStyle()

        backTint = RandomUtils.randomIntElement(ManPalettes.instance.hairColors())
        // With tintColor 0x555555 the hair color is forced to 0.
        if (tintColor == 0x555555) {
            backTint = 0
        }

        // hairShortIndex is slot 0, so the 0.5 written next replaces this zero and all five hair
        // styles end with equal weight.
        hairWeights[0] = 0f
        hairWeights[hairLongIndex] = 0.5f
        hairWeights[hairShortIndex] = 0.5f
        hairWeights[hair1Index] = 0.5f
        hairWeights[hair2Index] = 0.5f
        hairWeights[hair3Index] = 0.5f
        hairStyle = RandomUtils.weightedIndex(hairWeights)

        updateWeatherPose()
        updateRainState()

        // The coat chance maps 0..20 degrees onto 1..0, plus 0.3 from 20 degrees up; at 10 degrees
        // a linear map gives 0.5.
        val coatProb = Interpolation.mapRange(temperature, 0f, 20f, 1f, 0f) + if (temperature < 20) 0f else 0.3f
        val random = RandomSource.shared
        val locations = ManPalettes.instance

        hasCoat = random.next() < coatProb
        sitFrontTint = RandomUtils.randomIntElement(locations.collarColors())

        // Half the time a jacket is added; below 20 degrees with no coat, a jacket is forced.
        hasJacket = random.next() < 0.5 || !hasCoat && temperature < 20

        jacketColor = RandomUtils.randomIntElement(locations.collarColors())
        // A strap needs a coat and no jacket. Its color is sitFrontTint with brightness times
        // 0.85, built in the shared colorTransform.
        hasStrap = hasCoat && !hasJacket && random.next() < 0.5f
        if (hasStrap) {
            ColorUtils.fillTransform(sitFrontTint, colorTransform)
            colorTransform.setBrightness(colorTransform.brightness() * 0.85f)
            strapColor = ColorUtils.toColor(colorTransform)
        }

        // A blouse appears only when there is neither coat nor jacket.
        hasBlouse = !hasCoat && !hasJacket
        if (hasBlouse) {
            blouseColor = RandomUtils.randomIntElement(locations.collarColors())
        }

        // Skirts are only chosen without a coat; with a coat, skirtStyle stays 0 and skirtColor
        // keeps its previous value.
        skirtStyle = 0
        if (!hasCoat) {
            skirtWeights[0] = 0f
            skirtWeights[skirtStyleIndex] = 0.8f
            skirtWeights[miniSkirtStyleIndex] = 0.2f
            skirtStyle = RandomUtils.weightedIndex(skirtWeights)
            skirtColor = RandomUtils.randomIntElement(locations.skirtColors())
        }

        val probSleeves = Interpolation.mapRange(temperature, 15f, 25f, 1f, 0.2f)
        // Sleeves need a coat or jacket, and their chance maps 15..25 degrees onto 1..0.2.
        sleevesShown = (hasCoat || hasJacket) && random.next() < probSleeves

        // These weights pick the neck piece. Slot 1 (collar) fades from 0 to 10 degrees and needs
        // sleeves, slot 2 (scarf) fades from -10 to 10, and slot 0 (none) grows over -10..10.
        armWeights[armSwingIndex] = Interpolation.mapRange(temperature, 0f, 10f, 1f, 0f)
        if (!sleevesShown) {
            armWeights[armSwingIndex] = 0f
        }
        armWeights[armRaiseIndex] = Interpolation.mapRange(temperature, -10f, 10f, 1f, 0f)
        armWeights[0] = Interpolation.mapRange(temperature, -10f, 10f, 0f, 1f)

        val choice = RandomUtils.weightedIndex(armWeights)
        hasCollar = choice == armSwingIndex
        hasScarf = choice == armRaiseIndex

        // The glove chance maps -5..15 degrees onto 1..0.2. The color draw q splits: below 0.2
        // dark grey, below 0.5 helmetColor, below 0.7 sitFrontTint, else jacketColor, so q=0.6
        // gives sitFrontTint.
        val probGloves = Interpolation.mapRange(temperature, -5f, 15f, 1f, 0.2f)
        hasGloves = random.next() < probGloves
        if (hasGloves) {
            val q = random.next()
            gloveColor = when {
                q < 0.2 -> 0x222222
                q < 0.5 -> helmetColor
                q < 0.7 -> sitFrontTint
                else -> jacketColor
            }
        }

        // pick returns an untyped value, so it is read as a Number.
        bagStyle = (bagChoice.pick() as Number).toInt()
        // The pose is chosen only while it is -1, so later updates keep it unless armPose sets it.
        // It is indexA by default, and indexB for a big bag or, with chance 0.2, for any other
        // bag.
        if (weatherType == -1) {
            weatherType = indexA
            if (bagStyle == bigBagType || bagStyle != 0 && random.next() < 0.2) {
                weatherType = indexB
            }
        }

        // Shoes weigh 0.01..1 over 5..15 degrees and boots 1..0.1 over 5..20, so at 5 degrees
        // boots weigh 1 against 0.01 for shoes.
        legWeights[shoeType] = Interpolation.mapRange(temperature, 5f, 15f, 0.01f, 1f)
        legWeights[bootType] = Interpolation.mapRange(temperature, 5f, 20f, 1f, 0.1f)
        legStyle = RandomUtils.weightedIndex(legWeights)

        var transform: ColorTransform
        if (legStyle == bootType) {
            shoeColor = RandomUtils.randomIntElement(locations.legColors())
        } else {
            // The shoe color draw gives 0 below 0.1, helmetColor below 0.4, gloveColor below 0.7
            // and sitFrontTint above; gloveColor keeps its last value when no gloves were picked.
            // The result's brightness and contrast then go through MathUtil.scale with 0.4 and
            // 0.5.
            val q = random.next()
            shoeColor = when {
                q < 0.1 -> 0
                q < 0.4 -> helmetColor
                q < 0.7 -> gloveColor
                else -> sitFrontTint
            }
            transform = ColorUtils.fillTransform(shoeColor, colorTransform)
            transform.setBrightness(MathUtil.scale(transform.brightness(), 0.4f))
            transform.setContrast(MathUtil.scale(transform.contrast(), 0.5f))
            shoeColor = ColorUtils.toColor(transform)
        }

        // This runs after shoeColor is final, because a bag takes either helmetColor or shoeColor
        // with even chance.
        if (bagStyle != 0) {
            bagColor = if (random.next() < 0.5) helmetColor else shoeColor
        }

        // bodyTint is derived from plainTint: brightness goes through MathUtil.multiply by 0.9 and
        // contrast through MathUtil.scale by 0.25.
        plainTint = RandomUtils.randomIntElement(locations.bagColors())
        transform = ColorUtils.fillTransform(plainTint, colorTransform)
        transform.setBrightness(MathUtil.multiply(transform.brightness(), 0.9f))
        transform.setContrast(MathUtil.scale(transform.contrast(), 0.25f))
        bodyTint = ColorUtils.toColor(transform)

        clothingStyle = "plain"
    }

    /** How her arms are held: the weather pose index (2 pushing a baby carriage, see getHandName). */
    var armPose: Int
        get() = weatherType
        set(value) {
            weatherType = value
        }

    fun setBagChoice(choice: WeightedPicker) {
        bagChoice = choice
    }

    /**
     * Builds the base armature, then colors head, body, hands and legs from the fields update
     * stored.
     */
    override fun createArmature(name: String): Armature {
        val armature = super.createArmature(name)
        applyHead(armature)
        applyCoatBody(armature)
        applyHands(armature)
        applyLegs(armature)
        return armature
    }

    /**
     * Names the same hand bone that applyHands shows for the pose; other poses use the side from
     * getSide.
     */
    override fun getHandName(armature: Armature): String {
        return when (weatherType) {
            indexB -> "HandDown"
            2 -> "HandBabyCarriage"
            else -> "Hand${getSide(armature)}"
        }
    }

    companion object {
        /**
         * Each val takes the counter and then increments it, so slots are numbered in order and
         * the counter ends as the array size. This gives hair 0..4 with slotCount 5, hats 1..3
         * with hatTypeCount 4, boots 0 and shoes 1, arms and skirts 1..2 with size 3, and bags
         * 1..2. The instance arrays are sized from these finished counts.
         */
        private var slotCount = 0
        private val hairShortIndex = slotCount++
        private val hairLongIndex = slotCount++
        private val hair1Index = slotCount++
        private val hair2Index = slotCount++
        private val hair3Index = slotCount++
        private val hairNames: Map<Int, String> = mapOf(
            hairShortIndex to "hairShort",
            hairLongIndex to "hairLong",
            hair1Index to "hair1",
            hair2Index to "hair2",
            hair3Index to "hair3"
        )

        // Headwear index 0 means no hat
        private var hatTypeCount = 1
        private val hatType = hatTypeCount++
        private val capType = hatTypeCount++
        private val beretType = hatTypeCount++

        private var legSlotCount = 0
        private val bootType = legSlotCount++
        private val shoeType = legSlotCount++

        private var armSlotCount = 1
        private val armSwingIndex = armSlotCount++
        private val armRaiseIndex = armSlotCount++

        private var skirtSlotCount = 1
        private val skirtStyleIndex = skirtSlotCount++
        private val miniSkirtStyleIndex = skirtSlotCount++

        // Bag index 0 means no bag
        private var bagSlotCount = 1
        /**
         * The getters are renamed so they do not clash on the JVM with getHandBagType and
         * getBigBagType below.
         */
        @get:JvmName("handBagTypeValue") val handBagType = bagSlotCount++
        @get:JvmName("bigBagTypeValue") val bigBagType = bagSlotCount++

        fun getHandBagType(): Int = handBagType
        fun getBigBagType(): Int = bigBagType
    }
}
