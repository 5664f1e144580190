/*
 * Tracks one cafe's chairs, tables, open state and room lighting in a street scene. The
 * constructor subscribes to the context's delta signal. Each delta checks whether the clock hour
 * lies in the range given by thresholdA and thresholdB, and emits invalidation when that result
 * changes; a full update also reapplies the lighting offsets. pickChair draws seats at random, and
 * warmthValue reads a per-weekday curve at the current hour. unlisten must be called to drop the
 * delta subscription.
 */
package app.cafe

import app.util.DelayRange
import app.galvira.WelriVex
import app.house.Room
import app.time.TimeFormat
import random.RandomSource
import landscape4.UpdateDelta
import interpolation.DataPoint
import interpolation.Interpolator
import interpolation.LinearInterpolator2
import rs.core.event.DeltaEvent
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.pixi.DisplayObjectContainer

class CafeManager (private val welriVex: WelriVex) {
    /**
     * Emits with no payload each time the open state flips; sit scripts listen here to start or
     * cancel their leave timers.
     */
    val invalidation = FunctionSignal()

    /**
     * Range in milliseconds that each newly seated man draws his stay length from.
     */
    val delayRange = DelayRange(30000f, 60000f)
    private var childName: String? = null
    private var ambience: Room? = null
    /**
     * Passed to the hour range check as its bounds and also copied into the room's lighting
     * offsets.
     */
    private var thresholdA = 9f
    private var thresholdB = 1f
    
    /**
     * Cached open state, so invalidation fires only on a change and not on every delta.
     */
    private var active = false

    val isActive: Boolean
        get() = active
    
    private val contextListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            onDelta((e as DeltaEvent))
        }
        fun onDelta(e: DeltaEvent) {
            val delta = (e.delta as UpdateDelta)
            // On a full update the lighting offsets are pushed again so the room matches
            // thresholdA/thresholdB after a reload.
            if (delta.all) {
                refreshLightingIfSet()
            }
            val open = computeOpen()
            if (this@CafeManager.active != open) {
                this@CafeManager.active = open
                invalidation.emit(null)
            }
        }
    }
    
    /**
     * Runs before the tables and chairs lists below are initialised, so nothing in this block may
     * touch them.
     */
    init {
        val context = welriVex.context
        context.deltaSignal.addListenerNow(this.contextListener)
        this.active = computeOpen()
    }

    private val tables: ArrayList<CafeTable> = ArrayList()

    val chairs: ArrayList<CafeChairLocation> = ArrayList()

    /**
     * the total count of chairs
     */
    val chairCount: Int
        get() = this.chairs.size

    /**
     * Expects at least three chairs; returns the second and third in the order they were added.
     */
    val fixedChairs: Array<CafeChairLocation>
        get() = arrayOf(
            this.chairs[1],
            this.chairs[2],
        )

    /**
     * value is 0..1
     */
    val warmthValue: Float
        get() {
            var curve: Interpolator
            val context = this.welriVex.context
            val model = context.model
            val seasonIndex = model.seasonModel.getWeekday()
            // Weekdays 0 (Sunday), 5 (Friday) and 6 (Saturday) have their own curves; every other
            // day uses defaultCurve.
            curve = when (seasonIndex) {
                0 -> curveState0
                5 -> curveState5
                6 -> curveState6
                else -> defaultCurve
            }

            // Example: on a day without its own curve, hour 13 gives highLevel, 0.7; on day 5,
            // hour 20 gives fullLevel, 1.
            return curve.valueAt(model.moment.hourOfDay) as Float
        }

    val isWeatherClear: Boolean
        get() {
            val weather = this.welriVex.context.weatherState
            val feelsLike = weather.feelsLike.value
            val sky = weather.sky
            val precipitation = sky.precipitation
            // False on rain, on hail, or when feelsLike is below -5.
            return !precipitation.isRain() && !precipitation.isHail && feelsLike >= -5.0f
        }

    fun addChair(chair: CafeChairLocation) {
        this.chairs.add(chair)
        this.welriVex.registerLocation(chair)
    }

    fun addTable(table: CafeTable) {
        this.tables.add(table)
    }

    /**
     * Hides every table's vase in winter and in the naked season; in other seasons each vase is
     * hidden with a one-in-ten chance on each call. With childName set, tables are looked up
     * inside that named child of the scene container, not in the container itself.
     */
    fun updateVaseVisibility() {
        var barrel: DisplayObjectContainer = this.welriVex.container
        val name = this.childName
        if (name != null) {
            barrel = barrel.getChildByName(name) as DisplayObjectContainer
        }
        val tables = this.tables
        val seasonName = this.welriVex.context.season.seasonId
        val showVase = seasonName != "winter" && seasonName != "naked"
        for (table in tables) {
            var barrel3 = barrel.getChildByName(table.tableName)
            val vase = (barrel3 as DisplayObjectContainer).getChildByName("vase")
            // Each call sets visibility afresh, so a vase hidden by an earlier call can show again.
            if (!showVase || (RandomSource.shared.nextFloat() < 0.1f)) {
                vase.setVisible(false)
            } else {
                vase.setVisible(true)
            }
        }
    }

    /**
     * Clears only each chair's busy flag; occupants stay set, so the free count in pickChair does
     * not change.
     */
    fun releaseChairs() {
        val chairs = this.chairs
        val count = chairs.size
        for (i in 0 until count) {
            chairs[i].isActive = false
        }
    }

    fun unlisten() {
        val context = this.welriVex.context
        context.deltaSignal.unsubscribe(this.contextListener)
    }

    private fun countOccupiedChairs(): Int {
        val chairs = this.chairs
        var count = 0
        for (chair in chairs) {
            if (chair.occupant != null) {
                count++
            }
        }
        return count
    }

    private fun computeOpen(): Boolean {
        val clock = this.welriVex.context.clock
        return TimeFormat.isInHourRange(clock.hourOfDay, this.thresholdA, this.thresholdB)
    }

    /**
     * Throws when no room has been given; callers reach it only through setLighting or the null
     * check in refreshLightingIfSet.
     */
    private fun applyLighting() {
        val lighting = this.ambience ?: throw IllegalStateException("Required value was null.")
        lighting.offsetY = this.thresholdB
        lighting.offsetX = this.thresholdA
    }

    private fun refreshLightingIfSet() {
        if (this.ambience != null) {
            applyLighting()
        }
    }

    /**
     * With occupied false, any chair may be returned, taken or not, and at least one chair must
     * exist. With occupied true, a free chair is picked evenly. For 5 chairs with 1 and 3 taken,
     * freeCount is 3 and a draw of 0.7 gives 2; the loop counts down past chairs 0 and 2 and
     * returns chair 4. It returns null when every chair is taken.
     */
    fun pickChair(occupied: Boolean): CafeChairLocation? {
        if (!occupied) {
            val index = (this.chairs.size.toFloat() * RandomSource.shared.nextFloat()).toInt()
            return this.chairs[index]
        } else {
            val occupiedCount = countOccupiedChairs()
            val freeCount = this.chairs.size - occupiedCount
            if (freeCount == 0) {
                return null
            }
            var random = (freeCount.toFloat() * RandomSource.shared.nextFloat()).toInt()
            for (chair in chairs) {
                if (chair.occupant == null) {
                    if (random == 0) {
                        return chair
                    }
                    random--
                }
            }
            severe("randomiseChair(), unexpected code reach")
            return null
        }
    }

    fun setChildName(name: String?) {
        this.childName = name
    }

    fun setLighting(v: Room) {
        // The same room again is ignored; a new room gets the threshold offsets at once.
        if (this.ambience == v) {
            return
        }
        this.ambience = v
        applyLighting()
    }

    /**
     * The levels are warmth values on the 0..1 scale, and each curve maps an hour of day to them.
     */
    companion object CafeManagerCompanion {
        private val zeroLevel = 0f
        private val lowLevel = 0.2f
        private val highLevel = 0.7f
        private val mediumLevel = 0.5f
        private val fullLevel = 1f

        private val defaultCurve: Interpolator = LinearInterpolator2(
            arrayOf(
                DataPoint(0f, zeroLevel),
                DataPoint(7f, zeroLevel),
                DataPoint(8f, lowLevel),
                DataPoint(12f, lowLevel),
                DataPoint(13f, highLevel),
                DataPoint(15f, highLevel),
                DataPoint(16f, lowLevel),
                DataPoint(18f, mediumLevel),
                DataPoint(20f, highLevel),
                DataPoint(23f, lowLevel)
            )
        )
        /**
         * Day 5 dips to lowLevel around hours 16 and 17, then climbs to fullLevel from hour 20 to
         * 22.
         */
        private val curveState5: Interpolator = LinearInterpolator2(
            arrayOf(
                DataPoint(2f, zeroLevel),
                DataPoint(8f, lowLevel),
                DataPoint(12f, lowLevel),
                DataPoint(13f, highLevel),
                DataPoint(15f, highLevel),
                DataPoint(16f, lowLevel),
                DataPoint(17f, lowLevel),
                DataPoint(18f, highLevel),
                DataPoint(20f, fullLevel),
                DataPoint(22f, fullLevel),
                DataPoint(23f, mediumLevel)
            )
        )
        private val curveState6: Interpolator = LinearInterpolator2(
            arrayOf(
                DataPoint(2f, zeroLevel),
                DataPoint(7f, zeroLevel),
                DataPoint(8f, lowLevel),
                DataPoint(12f, mediumLevel),
                DataPoint(18f, highLevel),
                DataPoint(20f, fullLevel),
                DataPoint(22f, fullLevel),
                DataPoint(23f, mediumLevel)
            )
        )
        /**
         * Day 0 holds mediumLevel from hour 12 to 18 and falls back to lowLevel by hour 20.
         */
        private val curveState0: Interpolator = LinearInterpolator2(
            arrayOf(
                DataPoint(0f, zeroLevel),
                DataPoint(7f, zeroLevel),
                DataPoint(8f, lowLevel),
                DataPoint(12f, mediumLevel),
                DataPoint(18f, mediumLevel),
                DataPoint(20f, lowLevel)
            )
        )
    }
}
