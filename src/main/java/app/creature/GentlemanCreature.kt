package app.creature

import app.cafe.ManCafeSitScript
import app.layers.RandomUtils
import app.layers.WeightedPicker
import app.skeleton.Armature
import app.skeleton.ArmatureFactory
import app.skeleton.BoneView
import app.time2.NameHashes
import random.RandomSource
import rs.core.severe
import rs.lib.mp.pixi.InputEvent
import brivefen.BriveFenContext
import util.Interpolation
import yo.lib.mp.model.YoModel

open class GentlemanCreature(creatureContext: BriveFenContext) : Man(creatureContext) {
    override fun doTap(e: InputEvent) {
        // A tap-slot gentleman only reacts in place, at double animation speed, and skips the base
        // tap handling.
        if (slot == SLOT_TAP) {
            stopAnimation()
            setAnimationSpeed(getAnimationSpeed() * 2)
            playReaction()
            return
        }
        super.doTap(e)
    }

    /** The armature skins the figure is drawn in, one picked per walk (a visitor's "moroz-01".."moroz-03"). */
    var variantIds: Array<String>? = null

    init {
        val lb = creatureContext.armatureFactories.getArmatureFactory("gentleman")
        lb.setCachingEnabled(true)
        attachBody(GentlemanBody(this, lb))
        reactionSounds =
            Array(14) { "man_react-" + NameHashes.formatIndex(it + 1) }

        isBlocked = true
    }

    override fun onUpdate() {
        if (script !is ManCafeSitScript) {
            severe("Man.doToast(), myScript is not ManCafeScript, skipped")
            return
        }
        (script as ManCafeSitScript).toast()
    }

    override fun updateLayout() {
        if (slot == SLOT_TAP) {
            canMove = false
            isStationary = true
            canTurn = false
            if (YoModel.licenseManager.isRussiaAccountEstimation) {
                reactionSounds = arrayOf("kalinka")
            }
            super.updateLayout()
            return
        }
        if (canMove) {
            // Moving gentlemen get up to 10% faster on each layout.
            setSpeed(getSpeed() * (1 + RandomSource.nextFloat() * 0.1f).toFloat())
        }
        val temperature = getWeather().temperature.getValue()
        if (temperature.isNaN()) {
            severe("Gentleman temperature is NaN")
        }
        // Only slot 0 re-rolls; any other slot is kept.
        if (slot == 0 && !temperature.isNaN()) {
            applyTemperatureEffects(temperature)
        }
        super.updateLayout()
    }

    // Picks a behaviour slot by weight; slot 0 is the default one.
    private fun applyTemperatureEffects(temperature: Float) {
        val prob = FloatArray(INDEX_COUNT)
        // Warm weight falls from 0.5 at 15 degrees to 0 at 22, and the default slot takes what
        // warm gives up: at 18.5, warm is 0.25 and default 0.65. Idle gentlemen get neither warm
        // nor cool.
        prob[INDEX_WARM] = if (isIdle) 0f else 0.5f * Interpolation.map(
            temperature,
            15f,
            22f,
            1f,
            0f
        )
        prob[0] = 0.9f - prob[INDEX_WARM]
        prob[INDEX_COOL] = if (isIdle) 0f else 0.1f
        prob[INDEX_TALK] =
            0.1f * Interpolation.map(temperature, 20f, 25f, 0f, 1f)
        prob[INDEX_STEAM] =
            0.1f * Interpolation.map(temperature, 20f, 25f, 0f, 1f)
        prob[INDEX_HAT] = 0.05f
        prob[INDEX_SHOE] = 0.05f
        slot = RandomUtils.weightedIndex(prob)
    }

    companion object {
        const val INDEX_WARM = 1
        const val INDEX_TALK = 2
        const val INDEX_COOL = 4
        const val INDEX_STEAM = 3
        const val INDEX_HAT = 5
        const val INDEX_SHOE = 6
        private const val INDEX_COUNT = 7
        /**
         * Fixed slots sit at INDEX_COUNT and above, past the weight array, so weightedIndex never
         * picks them.
         */
        const val SLOT_TAP = INDEX_COUNT
        const val SLOT_IDLE = INDEX_COUNT + 1
        const val SLOT_DRINK = INDEX_COUNT + 2
        private var animationCount = INDEX_COUNT + 3

        /** The holiday visitors' slots (HolidayVisitorManager), after the fixed ones. */
        const val morozSlot = INDEX_COUNT + 3
        const val clausSlot = INDEX_COUNT + 4
        /** The rider of a motorbike or scooter (RideSceneFactory). */
        const val bikerSlot = INDEX_COUNT + 5
        /** The seated engine driver of a train (PassengerFactory). */
        const val ENGINEER_SLOT = INDEX_COUNT + 6
    }
}

/** A seated gentleman's toast: he raises his glass when he can drink and his figure allows it. */
private fun ManCafeSitScript.toast() {
    if (man.manBody.getActions().isEnabled("drinkUp")) tryDrinkUp()
}

/**
 * The gentleman's figure: a coat over trousers, a hat picked by hatChoice (none, melon, bolo or
 * fedora), hair and shoes, coloured from the street people's colour tables on each update and
 * painted on every armature (pose) as it is made.
 *
 * The child names of the hats ("melon", "bolo", "fedora") follow the constants' names: the
 * gentleman's art is not in the tree.
 */
open class GentlemanBody(
    private val gentleman: GentlemanCreature,
    armatureFactory: ArmatureFactory
) : WeatherFigure(gentleman, armatureFactory) {
    /** Weights of the hat kinds; 0 is no hat. */
    var hatChoice: WeightedPicker = WeightedPicker(
        Pair(0.3f, 0),
        Pair(0.3f, HAT_MELON),
        Pair(0.2f, HAT_BOLO),
        Pair(0.2f, HAT_FEDORA)
    )
    var hatStyle = 0
        private set
    private var pantsColor = 0x303030
    private var hasCoat = false

    init {
        // The gentleman has as many poses as the woman.
        poseCount = 9
    }

    override fun update() {
        super.update()
        val temperature = gentleman.getWeather().temperature.value

        hairColor = RandomUtils.randomIntElement(ManPalettes.hairColors())
        // A skin tint of 0x555555 forces black hair, as for the other figures.
        backTint = if (tintColor == 0x555555) 0 else hairColor

        hatStyle = (hatChoice.pick() as Number).toInt()
        hatColor = RandomUtils.randomIntElement(ManPalettes.clothesColors())
        hasHat = hatStyle != 0

        // A coat is sure below 5° and unlikely from 20° on.
        hasCoat = temperature.isNaN() || RandomSource.nextFloat() < Interpolation.mapRange(temperature, 5f, 20f, 1f, 0.1f)
        clothesColor = RandomUtils.randomIntElement(if (hasCoat) ManPalettes.clothesColors() else ManPalettes.summerColors())
        pantsColor = RandomUtils.randomIntElement(ManPalettes.pantsColors())
        shoeColor = RandomUtils.randomIntElement(ManPalettes.legColors())

        updateWeatherPose()
        updateRainState()
    }

    private fun applyHead(armature: Armature) {
        val head = armature.findBone("Head") ?: return
        head.setLightColor("skin", tintColor)
        head.findChild("hair")?.setColor(backTint)
        applyHat(head)
        if (umbrellaUp) {
            applyHelmet(head)
        }
    }

    private fun applyHat(head: BoneView) {
        for (style in HAT_MELON..HAT_FEDORA) {
            val hat = head.findChild(HAT_NAMES[style]) ?: continue
            hat.setVisible(style == hatStyle)
            if (style == hatStyle) hat.setColor(hatColor)
        }
    }

    private fun applyBody(armature: Armature) {
        val body = armature.findBone("Body") ?: return
        body.setLightColor(if (hasCoat) "coat" else "shirt", clothesColor)
    }

    private fun applyLegs(armature: Armature) {
        for (side in SIDES) {
            armature.findBone("Thigh$side")?.setLightColor("pants", pantsColor)
            val leg = armature.findBone("Leg$side") ?: continue
            leg.setLightColor("pants", pantsColor)
            leg.setLightColor("shoe", shoeColor)
        }
    }

    private fun applyHands(armature: Armature) {
        for (side in SIDES) {
            armature.findBone("Hand$side")?.setLightColor("skin", tintColor)
            armature.findBone("Forearm$side")?.setLightColor("sleeve", clothesColor)
        }
    }

    override fun createArmature(name: String): Armature {
        val armature = super.createArmature(name)
        applyHead(armature)
        applyBody(armature)
        applyHands(armature)
        applyLegs(armature)
        return armature
    }

    companion object {
        const val HAT_MELON = 1
        const val HAT_BOLO = 2
        const val HAT_FEDORA = 3
        private val HAT_NAMES = arrayOf("", "melon", "bolo", "fedora")
        private val SIDES = arrayOf("Left", "Right")
    }
}
