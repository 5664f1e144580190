package mood

import landscape2.LandscapeView

/**
 * How worn out a villager is. The level is the tiredness, 0 fresh to 1 exhausted: it grows with
 * the time spent in scenes and idle delays and goes down when something goes well.
 */
class Mood(private val view: LandscapeView) {

    enum class Kind {
        NAKED,
        HEADBAND,
        WINTER_HAT
    }

    private var level = 0f

    fun reset() {
        level = 0f
    }

    /**
     * Tiredness grows by the elapsed seconds over [SECONDS_TO_EXHAUSTED].
     */
    fun advance(seconds: Float) {
        setLevel(level + seconds / SECONDS_TO_EXHAUSTED)
    }

    /**
     * Raises the mood by the given amount, i.e. lowers the tiredness.
     */
    fun adjust(delta: Float) {
        setLevel(level - delta)
    }

    fun getLevel(): Float = level

    fun level(): Float = level

    fun setLevel(value: Float) {
        level = value.coerceIn(0f, 1f)
    }

    /**
     * Stage 0 while the villager has just come out fresh, 1 afterwards.
     */
    fun getStage(): Int = if (level < FRESH_LEVEL) 0 else 1

    fun getOpenState(): Int = getStage()

    fun getTiredness(): Float = level

    fun intensity(): Float = level

    val energy: Float
        get() = 1f - level

    /** 0 fresh, 1 and 2 tired, 3 exhausted. */
    val fatigue: Int
        get() = (level * 3f).toInt()

    fun isTired(): Boolean = level > TIRED_LEVEL

    fun wantsStretch(): Boolean = isTired()

    val isSleepy: Boolean
        get() = level > SLEEPY_LEVEL

    fun isLow(): Boolean = level > LOW_LEVEL

    fun isActive(): Boolean = !isLow()

    fun isHappy(): Boolean = level < LOW_LEVEL

    fun isGood(): Boolean = isHappy()

    fun isExcited(): Boolean = level < FRESH_LEVEL

    val isAnimated: Boolean
        get() = isExcited()

    val isCalm: Boolean
        get() = !isExcited()

    /**
     * What the villager wears for a workout: a winter hat in winter, a headband while fresh,
     * nothing on top once tired.
     */
    fun kind(): Kind {
        if (view.context.getDayModel().getSeasonId() == "winter") {
            return Kind.WINTER_HAT
        }
        return if (isTired()) Kind.NAKED else Kind.HEADBAND
    }

    companion object {
        private const val SECONDS_TO_EXHAUSTED = 1800f
        private const val FRESH_LEVEL = 0.1f
        private const val LOW_LEVEL = 0.5f
        private const val TIRED_LEVEL = 0.6f
        private const val SLEEPY_LEVEL = 0.9f
    }
}
