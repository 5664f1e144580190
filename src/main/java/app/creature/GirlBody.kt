/*
 * Rolls a random look for a girl figure from the current temperature and paints it onto her
 * armature. update() makes every choice and stores it in fields: hair, clothing layers, hat,
 * gloves, legs, shoes and colors. createArmature() reads only those fields when it dresses the
 * head, torso, hands and legs, so update() must run before an armature is built if it is to show
 * the new look. Temperature becomes chances through Interpolation ramps, and some choices depend
 * on earlier ones: no jacket with a coat, gloves only with sleeves, and socks only with low shoes
 * on bare legs.
 */
package app.creature

import color.ColorUtils
import color.ColorUtils2
import app.layers.RandomUtils
import app.time2.NameHashes
import random.RandomSource
import app.skeleton.Armature
import app.skeleton.ArmatureFactory
import app.skeleton.BoneView
import util.Interpolation
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

open class GirlBody(private val girl: Girl, armatureFactory: ArmatureFactory) : WeatherFigure(girl, armatureFactory) {
    private var hasBangs = false
    private var bangsFlip = false

    private var hasCollar = false
    private var hasJacket = false
    private var hasCoat = false
    private var hasShirt = false
    private var hasZipper = false
    private var lightClothes = false
    private var wasBare = false
    private var hasSleeves = false
    private var hasGloves = false
    private var hasSocks = false
    private var hasBackpack = false
    private var backpackColor = 0

    private var hairStyle = 0
    /**
     * Weights indexed by hatType for weightedIndex: slot 0 is no hat and slots 1 to 4 are the hat
     * kinds, so the size is HAT_TYPE_COUNT, 5.
     */
    private val weatherWeights = FloatArray(HAT_TYPE_COUNT)
    private var hatPompomColor = 16777215
    private var hatEdgeColor = 16777215
    private var jacketColor = 16777215
    private var zipperColor = 16777215
    private var summerLegColor = 16777215
    private var gloveColor = 16777215
    private var legColor = 16777215
    private var sockColor = 16777215
    /**
     * Indexed by LEG_BOOT (0) and LEG_SHOE (1).
     */
    private val shoeWeights = FloatArray(shoeTypeCount)
    private var shoeType = 0
    // The hat chosen for the weather, HAT_BEANIE ... HAT_OTHER; 0 for none.
    private var hatType = 0

    public override fun update() {
        initTint()
        val rand = RandomSource
        this.hasBangs = rand.nextDouble() < 0.5
        this.bangsFlip = (rand.nextDouble() < 0.5)

        this.hairColor = ColorUtils2.pickRandom(ManPalettes.hairColors())
        if (this.skinColor == 5592405) {
            this.hairColor = 0
        }

        // A girl older than 7 gets one of two fixed hair colors one time in ten, in place of the
        // palette pick.
        if (girl.age > 7.0f && rand.nextDouble() < 0.1) {
            this.hairColor = RandomUtils.randomIntElement(intArrayOf(16757683, 5229310))
        }

        val outside = girl.getWeather().temperature.value
        this.updateWeatherFactors()

        // Scales a draw by hairStyleCount (5) and truncates it, giving a style from HAIR_LONG (0)
        // to HAIR_PONYTAIL (4).
        this.hairStyle = (hairStyleCount * rand.nextDouble()).toInt()

        // The chance of light clothes is 0 up to 15 degrees and rises evenly to 0.1 at 30. At 22.5
        // degrees it is 0.05, so most girls wear a coat even when it is hot.
        val warmThreshold = Interpolation.mapPiecewise(outside, 0.0f, 15.0f, 15.0f, 30.0f, 0.0f, 0.1F)
        this.lightClothes = (rand.nextDouble() < warmThreshold)
        this.summerLegColor = ColorUtils2.pickRandom(ManPalettes.summerColors())
        // Coat and shirt are exact opposites: light clothes mean a shirt, anything else a coat.
        this.hasCoat = !this.lightClothes
        this.clothesColor = ColorUtils2.pickRandom(ManPalettes.clothingColors())
        this.hasShirt = this.lightClothes

        // A jacket needs no coat, so it appears only with light clothes, and then half the time.
        this.hasJacket = rand.nextDouble() < 0.5 && !this.hasCoat
        this.jacketColor = ColorUtils2.pickRandom(ManPalettes.clothingColors())
        if (this.hasJacket) {
            this.hasZipper = rand.nextDouble() < 0.5
        }
        this.wasBare = lightClothes

        this.hasBackpack = rand.nextDouble() < 0.1
        this.backpackColor = ColorUtils2.pickRandom(BACKPACK_COLORS)

        // The sleeve chance falls from 1 at 15 degrees to 0.2 at 25; at 20 degrees it is 0.6.
        val sleeveThreshold = Interpolation.map(outside, 15.0f, 25.0f, 1.0f, 0.2F)
        this.hasSleeves = rand.nextDouble() < sleeveThreshold
        if (this.hasSleeves) {
            val collarChance = Interpolation.map(outside, 0.0f, 10.0f, 1.0f, 0.0f)
            this.hasCollar = rand.nextDouble() < collarChance
        }

        // Gloves are reset here and set only inside the sleeves branch, so hasGloves always
        // implies hasSleeves.
        this.hasGloves = false
        if (this.hasSleeves) {
            // The glove chance is 1 at -5 degrees and 0 at 15; at 5 degrees it is 0.5.
            val gloveChance = Interpolation.map(outside, -5.0f, 15.0f, 1.0f, 0.0f)
            this.hasGloves = (rand.nextDouble() < gloveChance)
            if (this.hasGloves) {
                // One draw picks the glove color: below 0.2 a fixed color, below 0.5 the hat
                // color, below 0.7 the clothes color, otherwise the jacket color.
                val n = rand.nextDouble()
                this.gloveColor = if (n < 0.2) {
                    15658734
                } else if (n < 0.5) {
                    this.hatColor
                } else {
                    if (n < 0.7) this.clothesColor else this.jacketColor
                }
            }
        }

        this.skinShadeColor = ColorUtils2.blend(SkinTones.shade(), this.skinColor)
        // True only when pants were rolled; it stays false with light clothes, and it also decides
        // whether socks are possible below.
        var withPantsThreshold = false
        if (this.lightClothes) {
            this.legColor = this.summerLegColor
        } else {
            // The pants chance is 0.8 at 5 degrees and 0.1 at 20; at 10 degrees it is about 0.57.
            // Without pants, the legs take the shaded skin color.
            val chance = Interpolation.map(outside, 5.0f, 20.0f, 0.8f, 0.1f)
            withPantsThreshold = (rand.nextDouble() < chance)
            this.legColor = if (withPantsThreshold) {
                ColorUtils2.pickRandom(PANTS_COLORS)
            } else {
                ColorUtils2.blend(SkinTones.shade(), this.skinColor)
            }
        }

        // Warmth makes low shoes likelier and boots rarer; at 10 degrees the weights are 0.505 for
        // shoes and 0.7 for boots.
        this.shoeWeights[LEG_SHOE] = Interpolation.map(outside, 5.0f, 15.0f, 0.01f, 1.0f)
        this.shoeWeights[LEG_BOOT] = Interpolation.map(outside, 5.0f, 20.0f, 1.0f, 0.1f)
        this.shoeType = RandomUtils.weightedIndex(this.shoeWeights)

        this.shoeColor = ColorUtils2.pickRandom(SHOE_COLORS)
        // Socks only show with low shoes on bare legs
        if (this.shoeType == LEG_SHOE && !this.lightClothes && !withPantsThreshold) {
            this.hasSocks = rand.nextDouble() < 0.3
            this.sockColor = ColorUtils2.pickRandom(ManPalettes.sockColors())
        }
        // Runs after jacketColor and clothesColor are set, because the hat trim may copy either of
        // them.
        this.chooseHatColor()
        this.accentColor = ColorUtils2.pickRandom(AccentColors.palette())
    }

    public override fun createArmature(name: String): Armature {
        // The base armature is built first; the parts are then dressed from the fields that
        // update() set.
        val armature = super.createArmature(name)
        this.customizeHead(armature)
        this.configureBody(armature)
        this.customizeHandPart(armature)
        this.customizeLegPart(armature)
        return armature
    }

    private fun configureBody(source: Armature) {
        val torso = source.requireBone("Body")
        val torsoFrame = torso.getDisplay() as DisplayObjectContainer
        if (this.hasCollar) torso.setLightColor("collar", this.clothesColor)
        if (this.hasJacket) torso.setLightColor("jacket", this.jacketColor)
        if (this.hasCoat) torso.setLightColor("coat", this.clothesColor)
        if (this.hasShirt) torso.setLightColor("shirt", this.clothesColor)
        // The pelvis is shown in legColor with a shirt. hasShirt equals lightClothes, so that
        // color is always summerLegColor.
        if (this.hasShirt) torso.attachColoredChild("pelvis", this.legColor)
        if (this.hasZipper) torso.attachColoredChild("zipper", this.zipperColor)
        if (this.hasBackpack) torso.setLightColor("backpack", this.backpackColor)
    }

    private fun applySkin(part: BoneView) {
        part.setLightColor("skin", this.skinColor)
        part.setLightColor("face", this.skinColor)
    }

    private fun applyHair(source: Armature, part: BoneView) {
        // hatType 0 means no hat. The short hair, hair3, hair4, ponytail and pigtail pieces below
        // are drawn only without one; the bangs check the style alone.
        val wearsHat = hatType != 0
        if (!wearsHat) {
            val branch = this.hairStyle
            if (branch == HAIR_PONYTAIL || branch == HAIR_PIGTAILS || branch == HAIR_LONG) {
                part.attachColoredChild("hairShort", this.hairColor)
            }
        }
        val condition1 = if (!wearsHat) this.hairStyle == HAIR_THREE else false
        if (condition1) part.attachColoredChild("hair3", this.hairColor)
        val condition2: Boolean = if (!wearsHat) this.hairStyle == HAIR_BANGS_STYLE else false
        if (condition2) part.attachColoredChild("hair4", this.hairColor)

        // The ponytail lives on its own bone when the armature has one, otherwise inside the head
        val ponyTailBone = source.findBone("HeadPonytail")
        val ponyTailHolder: DisplayObjectContainer?
        val ponyTailPart: BoneView
        // Without a HeadPonytail bone, the pieces go into the head's ponyTail container. With one,
        // the holder is null and the pieces are attached through that bone.
        if (ponyTailBone == null) {
            ponyTailHolder = part.findChild("ponyTail") as DisplayObjectContainer?
            ponyTailPart = part
        } else {
            ponyTailHolder = null
            ponyTailPart = ponyTailBone
        }

        if (!wearsHat && this.hairStyle == HAIR_PONYTAIL) {
            ponyTailPart.attachColoredChildTo(ponyTailHolder, "elastic", hatColor)
            ponyTailPart.attachColoredChildTo(ponyTailHolder, "hair", this.hairColor)
        }

        if (!wearsHat && this.hairStyle == HAIR_PIGTAILS) {
            // When the style is pigtails, the head must hold a pigTails container with children
            // named elastic and hair, or the casts here and below throw.
            val pigTails = part.findDescendant("pigTails") as DisplayObjectContainer
            // Children are matched by name hash, and the first match wins.
            val elasticHash = NameHashes.hashOf("elastic")
            val elasticIterator = pigTails.children.iterator()

            var elastic: DisplayObject? = null

            while (true) {
                if (!elasticIterator.hasNext()) {
                    elastic = null
                    break
                }
                val element = elasticIterator.next()

                if (element.nameHash == elasticHash) {
                    elastic = element
                    break
                }
            }

            (elastic as DisplayObject).setColor(hatColor)

            val hairHash = NameHashes.hashOf("hair")
            val hairIterator = pigTails.children.iterator()

            var hair: DisplayObject? = null

            while (true) {
                if (!hairIterator.hasNext()) {
                    break
                }
                val element = hairIterator.next()

                if (element.nameHash == hairHash) {
                    hair = element
                    break
                }
            }

            (hair as DisplayObject).setColor(this.hairColor)
        }

        if (this.hasBangs) {
            if (this.hairStyle == HAIR_PONYTAIL || this.hairStyle == HAIR_LONG || this.hairStyle == HAIR_BANGS_STYLE || this.hairStyle == HAIR_THREE) {
                val hairBangs = part.attachColoredChild("hairBangs", this.hairColor)
                // A negative x scale mirrors the bangs when bangsFlip was rolled.
                hairBangs?.setScaleX(if (this.bangsFlip) -1.0f else 1.0f)
            }
        }
    }

    private fun applyHand(source: Armature, suffix: String) {
        val arm = source.requireBone("Hand$suffix")
        if (this.hasSleeves) arm.setLightColor("sleeve", this.clothesColor)
        // Gloves never come without sleeves, so bare skin is painted exactly when there are no
        // gloves.
        if (!this.hasGloves || !this.hasSleeves) arm.setLightColor("skin", this.skinColor)
        if (this.hasGloves) arm.setLightColor("glove", this.gloveColor)
    }

    private fun customizeHandPart(source: Armature) {
        applyHand(source, "Left")
        applyHand(source, "Right")
        applyHand(source, "Umbrella")
    }

    private fun applyBeanie(part: BoneView) {
        // True for every hat kind, 1 to 4, so hatType 0 leaves the hat parts untouched.
        val length: Boolean = hatType == 1
                || hatType == HAT_CAP
                || hatType == HAT_HOOD
                || hatType == HAT_OTHER

        if (length) {
            // Each hat gets its cup in hatColor. The beanie (1) adds a pompom, HAT_HOOD an edge
            // and HAT_OTHER a collar; HAT_CAP gets the cup alone.
            val beanie = part.findChild("beanie") as DisplayObjectContainer
            part.attachColoredChildTo(beanie, "cup", this.hatColor)

            if (hatType == 1) {
                part.attachColoredChildTo(beanie, "pompom", this.hatPompomColor)
            }
            if (hatType == HAT_HOOD) {
                part.attachColoredChildTo(beanie, "edge", this.hatEdgeColor)
            }
            if (hatType == HAT_OTHER) {
                part.attachColoredChildTo(beanie, "collar", 16777215)
            }
        }
    }

    private fun customizeHead(source: Armature) {
        val part = source.requireBone("Head")
        val scale = checkNotNull(part.transform)
        val sizes = BodySizes
        // The head scale is head size divided by body size at her age, applied to both axes so the
        // head keeps its proportions.
        val ratio: Float = sizes.headSize(girl.age) / sizes.bodySize(girl.age)
        scale.scaleX = ratio
        scale.scaleY = scale.scaleX
        this.applySkin(part)

        this.applyHair(source, part)
        this.applyBeanie(part)
    }

    private fun applyLeg(source: Armature, suffix: String) {
        val armature = source.requireBone("Leg$suffix")
        // A separate Thigh bone is optional; without one, the leg bone takes the thigh color.
        val thigh = source.findBone("Thigh$suffix")

        if (thigh != null) {
            thigh.setLightColor("thigh", this.legColor)
        } else {
            armature.setLightColor("thigh", this.legColor)
        }
        armature.setLightColor("leg", this.legColor)

        if (this.shoeType == LEG_BOOT) {
            armature.attachColoredChild("boot", this.shoeColor)
        }
        if (this.shoeType == LEG_SHOE) {
            // With low shoes, the foot is shown in the sock color when socks were rolled,
            // otherwise in the shaded skin color.
            armature.attachColoredChild(
                "foot",
                if (this.hasSocks) this.sockColor else this.skinShadeColor
            )
        }
        if (this.shoeType == LEG_SHOE) {
            armature.attachColoredChild("shoe", this.shoeColor)
        }
    }

    private fun customizeLegPart(source: Armature) {
        applyLeg(source, "Left")
        applyLeg(source, "Right")
    }

    private fun updateWeatherFactors() {
        val temperature = girl.getWeather().temperature.value
        // At 5 degrees the weights are 5/16 for no hat, 1 each for slots 1 to 3, and 0 for slot 4.
        weatherWeights[0] = Interpolation.map(temperature, 0.0f, 16.0f, 0.0f, 1.0f)
        weatherWeights[1] = Interpolation.map(temperature, 5.0f, 16.0f, 1.0f, 0.0f)
        weatherWeights[2] = weatherWeights[1]
        weatherWeights[3] = weatherWeights[1]
        weatherWeights[4] = Interpolation.map(temperature, -5.0f, 5.0f, 1.0f, 0.0f)
        // The index is stored as hatType as it stands, so the slots line up with HAT_BEANIE (1)
        // through HAT_OTHER (4).
        hatType = RandomUtils.weightedIndex(weatherWeights)
    }

    private fun chooseHatColor() {
        hatColor = ColorUtils2.pickRandom(ManPalettes.clothingColors())
        // One draw sets the trim shared by the pompom and the edge: below 0.2 a fixed color, below
        // 0.6 the hat color with its lightness shifted, below 0.8 the jacket color, otherwise the
        // clothes color.
        val draw = RandomSource.nextDouble()
        val combinedColor = when {
            draw < 0.2 -> {
                16777215
            }

            draw < 0.6 -> {
                // Same hue as the hat, slightly lighter or darker
                val hsl = ColorUtils.toHsl(hatColor, hslBuffer)
                // Lightness moves 0.1 toward the middle, so 0.7 becomes 0.6 and 0.3 becomes 0.4.
                val shifted = if (hsl.getLightness() > 0.5f) hsl.getLightness() - 0.1f else hsl.getLightness() + 0.1f
                hsl.setLightness(shifted)
                ColorUtils.toRgb(hsl)
            }

            draw < 0.8 -> {
                this.jacketColor
            }

            else -> {
                this.clothesColor
            }
        }
        this.hatEdgeColor = combinedColor
        this.hatPompomColor = combinedColor
    }

    companion object {
        private var hairStyleCount = 0
        /**
         * Each ++ hands out the current count and then raises it, so the styles get 0 to 4 in
         * declaration order and hairStyleCount ends at 5.
         */
        private val HAIR_LONG = hairStyleCount++
        private val HAIR_BANGS_STYLE = hairStyleCount++
        private val HAIR_THREE = hairStyleCount++
        private val HAIR_PIGTAILS = hairStyleCount++
        private val HAIR_PONYTAIL = hairStyleCount++
        private val HAT_BEANIE = 1
        private val HAT_CAP = HAT_BEANIE + 1
        private val HAT_HOOD = HAT_CAP + 1
        /**
         * HAT_OTHER is 4, one past HAT_HOOD; HAT_TYPE_COUNT is 5 because slot 0 is kept for no
         * hat.
         */
        private val HAT_OTHER = HAT_CAP + 2
        private val HAT_TYPE_COUNT = HAT_OTHER + 1

        private var shoeTypeCount = 0
        /**
         * LEG_BOOT gets 0 and LEG_SHOE gets 1, leaving shoeTypeCount at 2 for the size of
         * shoeWeights.
         */
        private val LEG_BOOT = shoeTypeCount++
        private val LEG_SHOE = shoeTypeCount++

        private val PANTS_COLORS = intArrayOf(5395026, 11579568, 15654603)
        private val SHOE_COLORS = intArrayOf(
            1669262, 672133, 9849741, 5209164, 10101795, 14007441, 5716238
        )
        private val BACKPACK_COLORS = intArrayOf(
            9849741, 5209164, 10101795, 14007441, 8037566, 2907772,
            16771943, 6296864, 13863510
        )
    }
}

/**
 * Constant outLow up to [inB], rising evenly from outLow at [inC] to outHigh at [inD], outHigh
 * beyond ([inA] is where the constant part starts).
 */
private fun Interpolation.mapPiecewise(value: Float, inA: Float, inB: Float, inC: Float, inD: Float, outLow: Float, outHigh: Float): Float {
    // Returns outLow until value passes both inB and inC. In the light-clothes call (15, 15 to 30,
    // 0 to 0.1), a value of 22.5 gives 0 + 0.1 × 7.5 / 15 = 0.05.
    if (value <= inB || value <= inC) return outLow
    if (value >= inD) return outHigh
    return outLow + (outHigh - outLow) * (value - inC) / (inD - inC)
}

/** A display object anywhere under the bone's display, by name. */
private fun BoneView.findDescendant(name: String): DisplayObject? =
    (getDisplay() as? DisplayObjectContainer)?.getChildByNameOrNullRecursive(name)

/** The bone's display, which its scale is set on. */
private val BoneView.transform: DisplayObject?
    get() = getDisplay() as? DisplayObject
