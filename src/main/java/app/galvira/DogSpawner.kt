package app.galvira

import util.DirectionUtil
import app.creature.CreatureFactory
import app.creature.GentlemanCreature
import app.creature.WomanCreature
import app.town.dog.Dog
import app.layers.RandomUtils
import app.util.DelayRange
import app.random.Randomizer
import brivefen.StreetWalkScript
import app.time.Moment
import app.town.dog.DogBody
import landscape4.LandscapeContext
import rs.core.event.ObjectEventListener

class DogSpawner(
    welriVex: WelriVex
): ActorSpawner(
    welriVex
) {
    /**
     * Runs only while the local hour is strictly between 7 and 24, so hour 7 itself is excluded.
     */
    override fun shouldRun() = welriVex.context.localTime.run {
        val h = getHour()
        h > 7f && h < 24f
    }

    override fun getSpawnCount(): Int {
        val chance = Randomizer.nextDouble()
        // Both tests use one draw, so a draw under 0.0001 also falls under 0.1: the result is 2
        // for that rare case, 1 for the rest of [0.0001, 0.1) and 0 otherwise.
        return (if (chance < 0.1) 1 else 0) +
                if (chance < 0.0001) 1 else 0
    }

    override fun spawnActor(hasCaller: Boolean) {

        val menController = welriVex.menController
        val caller = menController.manFactory.createByType(1)
        caller.isCalling = true
        caller.updateLayout()
        val street = menController.pickStreet()


        // The default matches the woman's small-dog size, but small dogs get a scale of 0.5 here,
        // so only the large gentleman dog ends up above 1.
        var scale = 0.71428573f

        val pos = if (hasCaller) {
            menController.findEdgeLocation(street)
        } else {
            menController.findRandomLocation(street)
        }

        caller.setTarget(pos)

        val dog = CreatureFactory.create(welriVex.creatureContext, "dog") as Dog
        dog.refreshColor()
        dog.dogBody.setState("Profile")

        val viewScale = welriVex.viewScale
        dog.walkSpeed = 0.35f * viewScale
        dog.stepTime = (20f) / dog.walkSpeed

        if (caller is WomanCreature) {

            if (Randomizer.nextDouble() < 0.5) {
                dog.setScale(0.71428573f)
                scale = 0.5f
            }

        } else if (caller is GentlemanCreature && Randomizer.nextDouble() < 0.5) {
            dog.setScale(1.4285715f)
            scale = 1.4285715f
        }

        // The dog's offset is in world units scaled by depth, so a caller farther away (larger
        // positionZ) gets a smaller gap.
        val depthScale = welriVex.view.projector.scale / pos.positionZ
        var deltaX = RandomUtils.randomFloat(10f, 50f) * depthScale

        // The dog may walk behind the caller only when it isn't large and the gap exceeds 20 view
        // units, so a short negative gap can't overlap the caller.
        if (scale <= 1 && Randomizer.nextDouble() < 0.1 && deltaX > viewScale * 20) {
            deltaX = -deltaX
        }

        dog.setWorldX(
            caller.getWorldX() + DirectionUtil.toSign(caller.getDirection()) * deltaX
        )

        dog.setWorldZ(caller.getWorldZ())
        dog.direction = caller.direction
        dog.setLane(caller.getLane())

        welriVex.addActor(dog)

        // Adjust the caller's position
        if (hasCaller && deltaX > 0) {
            val deltaX2 = deltaX + dog.getWidth() / 2f
            val delta = DirectionUtil.toSign(caller.getDirection())  * deltaX2
            caller.setWorldX(caller.getWorldX() - delta)
            dog.setWorldX(dog.getWorldX() - delta)
        }

        // Direction 2 keeps 2, and any other direction maps to 1, so caller and dog leave the
        // street the same way.
        val delta = if (caller.getDirection() == 2) 2 else 1

        val callerWalk = StreetWalkScript(caller, street)
        callerWalk.setEndDirection(delta)
        caller.toDisposeOnExit = true
        caller.runScript(callerWalk)

        val walkDog = StreetWalkScript(dog, street)
        walkDog.setEndDirection(delta)
        dog.toDisposeOnExit = true
        dog.runScript(walkDog)
    }

    companion object {
        /**
         * Spawn delay range from 5 seconds to 4 minutes, assuming milliseconds as in GhostSpawner.
         */
        private val durationRange = DelayRange(5000f, 240_000f,)
    }

    init {
        this.delayRange = Companion.durationRange
    }

}

/** The landscape's local time: its moment, by whose hour the dogs are walked. */
private val LandscapeContext.localTime: Moment
    get() = clock

private fun Moment.getHour(): Float = getHourOfDay()

private val Dog.dogBody: DogBody
    get() = getDogBody()

/** Shows the body's armature of that name ("Profile"). */
private fun DogBody.setState(name: String) {
    selectArmature(name)
}

/**
 * Puts the dog on its walker's street, as a man's target registers him, so the street's crossings
 * see it too; it leaves the street when disposed. A null lane (walker off the streets) does nothing.
 */
private fun Dog.setLane(lane: StreetBase?) {
    lane ?: return
    lane.addActor(this)
    onDisposed.addOnce(ObjectEventListener<Any?> { lane.removeActor(this) })
}

/** The dog's walking speed: the creature's speed, which sets its velocity along its direction. */
private var Dog.walkSpeed: Float
    get() = speed
    set(value) {
        speed = value
    }
