/*
 * A passenger train with a weighted color and a passenger level for each run. updateSpeedFactor
 * must run before carriages read colorIndex and speedFactor, which otherwise stay -1 and 0.
 */
package app.town.train

import rs.lib.mp.pixi.FloatMath
import landscape2.LandscapeView
import kotlin.random.Random
import app.layers.WeightedPicker
import rs.core.print

class PassengerTrain(landscapeView: LandscapeView) : Train(landscapeView, "passenger") {

    /**
     * Weights 0.1, 0.3 and 0.6 set how often each value is picked.
     */
    private val colorPalette = WeightedPicker(
        *arrayOf(
            Pair(0.1f, 8139057),
            Pair(0.3f, 3692149),
            Pair(0.6f, 5339200),
        )
    )

    var colorIndex = -1
    val isSpecial: Boolean = Random.nextFloat() < 0.5
    var speedFactor = 0f
        private set

    init {
        print("testColorIndex=" + (passengerCount % TrainColors.getColors().size))
        passengerCount++
    }

    fun updateSpeedFactor() {
        if (this.colorIndex == -1) {
            this.colorIndex = this.colorPalette.pick() as Int
        }
        val context = this.getContext()
        val d = context.moment.hourOfDay
        this.speedFactor = PassengerFactory.densityCurve.valueAt(d) as Float
        // Low levels are doubled with chance 0.2 and then forced to 1 with chance 0.1; high ones
        // are halved or forced to 0.1 the same way. At hour 10 the curve gives 1/3, which doubling
        // makes 2/3.
        if (this.speedFactor < 0.5) {
            if (Random.nextFloat() < 0.2) {
                this.speedFactor *= 2f
            }
            if (Random.nextFloat() < 0.1) {
                this.speedFactor = 1f
            }
        } else {
            if (Random.nextFloat() < 0.2) {
                this.speedFactor /= 2f
            }
            if (Random.nextFloat() < 0.1) {
                this.speedFactor = 0.1f
            }
        }
        this.speedFactor = FloatMath.min(1f, this.speedFactor)

    }


    companion object {
        private var passengerCount = 0
    }
}
