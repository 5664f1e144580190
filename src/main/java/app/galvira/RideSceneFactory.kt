/*
 * Spawns occasional motorbike scenes. When shouldRun allows, getSpawnCount yields one spawn at 10%
 * odds. spawnActor then picks a scene index by weight, builds a vehicle with a seated driver and
 * possibly a passenger, and prepares and starts it. Both builders make non-interactive creatures
 * at the vehicle's depth, play a sitting animation and hide right-side bones; they differ in looks
 * and passenger odds.
 */
package app.galvira

import app.creature.CreatureFactory
import app.creature.GentlemanBody
import app.creature.GentlemanCreature
import app.creature.Man
import app.creature.WeatherFigure
import app.layers.RandomUtils
import app.skeleton.Armature
import app.vehicles.HarleySymbol
import app.vehicles.VehicleSymbolBase
import app.vehicles.VespaSymbol
import random.RandomSource
import app.util.DelayRange

class RideSceneFactory(
    welriVex: WelriVex
) : ActorSpawner(welriVex) {
    /**
     * Holds one weight per scene index. The size is nextIndex, which is 2 once the companion has
     * assigned vespaIndex 0 and harleyIndex 1. Weights 0.9 and 0.1 make the VespaSymbol scene nine
     * times as likely.
     */
    @JvmField
    var weights: FloatArray = FloatArray(nextIndex)

    init {
        // delayRange is set to durationRange, 5000 to 120000.
        delayRange = durationRange
        weights[vespaIndex] = 0.9f
        weights[harleyIndex] = 0.1f
    }

    override fun shouldRun(): Boolean {
        val hour = welriVex.getContext().clock.getHourOfDay()
        val season = welriVex.getContext().getSeasonInfo().getSeasonId()
        // Rides happen only from hour 8 through 23 and never in winter. The season is compared by
        // value, so any season id string equal to "winter" blocks them.
        return hour > 7 && hour < 24 && season != "winter"
    }

    override fun getSpawnCount(): Int {
        // Returns only 0 or 1, so about one check in ten spawns a scene.
        return if (RandomSource.nextFloat() < 0.1) 1 else 0
    }

    override fun spawnActor(z: Boolean) {
        val sceneIndex = RandomUtils.weightedIndex(weights)
        val scene = createScene(sceneIndex)
        scene.prepare(z)
        scene.start()
    }

    fun createScene(sceneIndex: Int): VehicleSymbolBase {
        // Any index other than harleyIndex, including out-of-range ones, yields the VespaSymbol
        // scene.
        return if (sceneIndex == harleyIndex) createHarleyScene() else createVespaScene()
    }

    private fun createVespaScene(): VehicleSymbolBase {
        val vespa = VespaSymbol(welriVex)
        vespa.randomize()
        // The horizontal velocity takes the vehicle's speed as it stands after randomize.
        vespa.vx = vespa.speed
        val man = CreatureFactory.create(welriVex.creatureContext, "gentleman") as Man
        val manBody = man.body
        val body = manBody as GentlemanBody
        man.isInteractive = false
        man.canTap = false
        man.projector = null
        man.worldZ = vespa.worldZ
        // Half of drivers get this branch. Within it the visor comes at 0.5, glasses only when
        // there is no visor (0.5 × 0.5 = 0.25 of the branch), and the helmet matches the vehicle
        // color at 0.7.
        if (RandomSource.nextFloat() < 0.5) {
            body.raiseUmbrella()
            body.hasVisor = RandomSource.nextFloat() < 0.5
            if (!body.hasVisor) {
                body.hasGlasses = RandomSource.nextFloat() < 0.5
            }
            if (RandomSource.nextFloat() < 0.7) {
                body.helmetColor = vespa.color
            }
        }
        // Layout is updated after the look is set and before the Sit armature is looked up.
        man.updateLayout()
        val vespaSit = man.body.findArmature("Sit") as Armature
        vespaSit.animation.play("vespa_driver")
        vespaSit.findBone("ShoulderRight").setVisible(false)
        vespaSit.findBone("ForearmRight").setVisible(false)
        vespa.seatDriver(man)
        if (RandomSource.nextFloat() < 0.5) {
            val woman = CreatureFactory.create(welriVex.creatureContext, "woman") as Man
            val womanBody = woman.body
            womanBody as WeatherFigure
            woman.isInteractive = false
            woman.canTap = false
            woman.projector = null
            woman.worldZ = vespa.worldZ
            // The passenger takes this tint only when the driver has exactly this value, and then
            // at 0.7 odds.
            if (body.tintColor == 0x555555 && RandomSource.nextFloat() < 0.7) {
                womanBody.tintColor = 0x555555
            }
            // Example: a raised driver umbrella gives the passenger 0.8 odds of the umbrella
            // branch, otherwise 0.5.
            val umbrellaChance = if (body.isUmbrellaUp()) 0.8f else 0.5f
            if (RandomSource.nextFloat() < umbrellaChance) {
                womanBody.raiseUmbrella()
                womanBody.hasVisor = RandomSource.nextFloat() < 0.5
                if (!womanBody.hasVisor) {
                    womanBody.hasGlasses = RandomSource.nextFloat() < 0.5
                }
                if (RandomSource.nextFloat() < 0.7) {
                    womanBody.helmetColor = vespa.color
                }
            }
            woman.updateLayout()
            val womanSit = woman.body.findArmature("Sit") as Armature
            womanSit.animation.play("vespa_passenger")
            vespa.seatPassenger(woman)
        }
        return vespa
    }

    private fun createHarleyScene(): VehicleSymbolBase {
        val harley = HarleySymbol(welriVex)
        harley.randomize()
        harley.vx = harley.speed
        val man = CreatureFactory.create(welriVex.creatureContext, "gentleman") as Man
        val manBody = man.body
        val body = manBody as GentlemanBody
        man.isInteractive = false
        man.canTap = false
        man.projector = null
        man.worldZ = harley.worldZ
        // The biker slot takes the place of the random-look branch used in the VespaSymbol scene.
        man.slot = GentlemanCreature.bikerSlot
        man.updateLayout()
        val manSit = man.body.findArmature("Sit") as Armature
        manSit.animation.play("harley_driver")
        manSit.findBone("ShoulderRight").setVisible(false)
        manSit.findBone("ForearmRight").setVisible(false)
        // Besides the arm bones hidden in the VespaSymbol scene, the right thigh and leg are
        // hidden here too.
        manSit.findBone("ThighRight").setVisible(false)
        manSit.findBone("LegRight").setVisible(false)
        harley.seatDriver(man)
        val temperature = welriVex.context.weather.temperature.value
        // A passenger needs both the 0.25 draw and a temperature strictly above 18, so at exactly
        // 18 there is none; this passenger gets no umbrella branch.
        if (RandomSource.nextFloat() < 0.25 && temperature > 18) {
            val woman = CreatureFactory.create(welriVex.creatureContext, "woman") as Man
            val womanBody = woman.body
            womanBody as WeatherFigure
            woman.isInteractive = false
            woman.canTap = false
            woman.projector = null
            woman.worldZ = harley.worldZ
            if (body.tintColor == 0x555555 && RandomSource.nextFloat() < 0.7) {
                womanBody.tintColor = 0x555555
            }
            woman.updateLayout()
            val womanSit = woman.body.findArmature("Sit") as Armature
            womanSit.animation.play("harley_passenger")
            harley.seatPassenger(woman)
        }
        return harley
    }

    companion object {
        private val durationRange = DelayRange(5000f, 120000f)
        /**
         * Hands out consecutive scene indices while the companion initializes; the value it holds
         * afterwards sizes weights.
         */
        private var nextIndex = 0
        @JvmField
        val vespaIndex = nextIndex++
        @JvmField
        val harleyIndex = nextIndex++
    }
}
