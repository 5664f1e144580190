package app.creature

import app.cafe.ManCafeScript
import app.layers.RandomUtils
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

    init {
        val lb = creatureContext.armatureFactories.getArmatureFactory("gentleman")
        lb.setCachingEnabled(true)
        attachBody(Callback2(this, lb))
        reactionSounds =
            Array(14) { "man_react-" + NameHashes.formatIndex(it + 1) }

        isBlocked = true
    }

    override fun onUpdate() {
        if (script !is ManCafeScript) {
            severe("Man.doToast(), myScript is not ManCafeScript, skipped")
        }
        (script as ManCafeScript).toast()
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
        if (slot == 0) {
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
    }
}
