/*
 * Builds seated figures for trains from a ManFactory. createEngineer makes a fixed gentleman in
 * the engineer slot, and createPassenger makes a movable man of type 6. Both face direction 1, sit
 * in the Sit pose and have the drinkUp action turned off.
 */
package app.town.train

import app.creature.GentlemanCreature
import app.creature.Man
import app.creature.ManFactory
import interpolation.DataPoint
import interpolation.LinearInterpolator2
import app.galvira.MenController

class PassengerFactory(private val manFactory: ManFactory, private val menDensityController: MenController) {

    fun createEngineer(): Man {
        val man = this.manFactory.createMan("gentleman")
        man.name = "engineer"
        man.slot = GentlemanCreature.ENGINEER_SLOT
        man.isIdle = true
        man.canMove = false
        man.direction = 1
        man.applyDirection()
        man.getAnimator().setPose("Sit")
        man.getAnimator().getBody().getActions().disable("drinkUp")
        return man
    }

    fun createPassenger(): Man {
        val man = this.manFactory.createByType(6)
        man.name = "passenger"
        man.isIdle = true
        man.canMove = true
        man.direction = 1
        man.applyDirection()
        man.getAnimator().setPose("Sit")
        man.getAnimator().getBody().getActions().disable("drinkUp")
        return man
    }

    /**
     * Values between points are linear: hour 8.5 gives 1 − 0.5 × (1/3) ≈ 0.83. PassengerTrain uses
     * the result as the base of speedFactor.
     */
    companion object {
        // Passenger density by hour of the day
        val densityCurve = LinearInterpolator2(arrayOf(
            DataPoint(0f, 1 / 6f),
            DataPoint(1f, 1 / 12f),
            DataPoint(5f, 1 / 12f),
            DataPoint(7f, 2 / 3f),
            DataPoint(8f, 1f),
            DataPoint(9f, 2 / 3f),
            DataPoint(10f, 1 / 3f),
            DataPoint(17f, .5f),
            DataPoint(18f, 1f),
            DataPoint(18.5f, 1f),
            DataPoint(19f, .75f),
            DataPoint(22f, 5/12f),
            DataPoint(23f, 1 / 6f)
        ))

    }
}
