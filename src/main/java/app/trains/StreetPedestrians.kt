/*
 * Builds and routes the station street's pedestrians for WelriVex, keeping at most 20 men at a
 * time. buildMan takes the preferred man or makes one by type, then sets the weighted hat or bag
 * pickers on his body. pickDestination sometimes sends men of type 6 to a bench seat and otherwise
 * to a random StreetArea.
 */
package app.trains

import app.creature.GentlemanBody
import app.creature.GentlemanCreature
import app.creature.Man
import app.creature.ManFactory
import app.creature.WomanCreature
import app.creature.WomanOutfit
import app.flags.StreetArea
import app.layers.RandomUtils
import app.layers.WeightedPicker
import app.galvira.MenController
import app.galvira.StreetLocation
import random.RandomSource
import kotlin.Pair
import app.galvira.BenchLocation
import app.galvira.SeatedBench

class StreetPedestrians(welriVex: WelriVex) : MenController(welriVex) {
    init {
        setMaxMenCount(20)
    }

    override fun buildMan(index: Int): Man? {
        var index = index
        val fandango = isSpecialMode()
        var man: Man? = null
        // Index -1 asks for the preferred man first; if there is none, the man is made by type 1
        // in special mode and by type 3 otherwise.
        if (index == -1) {
            // preferred man first
            man = pickPreferredMan()
            if (man == null) {
                index = if (fandango) 1 else 3
            }
        }
        if (man == null) {
            man = manFactory.createByType(index)
        }
        // setup clothes probabilities
        if (man is GentlemanCreature) {
            val outfit = man.body as GentlemanBody
            outfit.hatChoice = WeightedPicker(
                Pair(0.4f, 0),
                Pair(0.2f, GentlemanBody.HAT_MELON),
                Pair(0.2f, GentlemanBody.HAT_BOLO),
                Pair(0.2f, GentlemanBody.HAT_FEDORA)
            )
        } else if (man is WomanCreature) {
            val outfit = man.body as WomanOutfit
            outfit.bagChoice = WeightedPicker(
                Pair(0.2f, 0),
                Pair(0.2f, WomanOutfit.handBagType),
                Pair(0.2f, WomanOutfit.bigBagType)
            )
        }
        // The layout is updated last, after the outfit pickers have been set.
        man.updateLayout()
        return man
    }

    override fun pickDestination(man: Man, exclude: StreetLocation?, going: Boolean): StreetLocation {
        if (ManFactory.matchesType(man, 6)) {
            val benches = welriVex.myBenchesWithSeat
            // Six times in ten, a type-6 man tries a random bench. The bench is skipped if it is
            // the one whose seat is passed as exclude, and also if it gives no seat location; in
            // either case he falls back to a street area.
            if (RandomSource.nextDouble() < 0.6) {
                val benchIndex = RandomUtils.randomInt(0, benches.size - 1)
                val bench = benches[benchIndex] as SeatedBench
                if (exclude !is BenchLocation || exclude.seat.bench !== bench) {
                    val location = bench.createSeatLocation(man)
                    if (location != null) {
                        return location
                    }
                }
            }
        }
        // The cast below needs every entry in updatables to be a StreetArea, and WelriVex adds
        // only those.
        val areas = welriVex.updatables
        return (areas[RandomUtils.randomInt(0, areas.size - 1)] as StreetArea).createLocation()
    }

}
