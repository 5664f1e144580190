/*
 * Builds random street men from the creature registry by name, each scaled to 0.35 of the street's
 * vector scale. createByType maps a numeric type to a mix of adults, teens and children, and
 * unknown types fall back to makeRandom.
 */
package app.creature

import app.layers.RandomUtils
import random.RandomSource
import brivefen.BriveFenContext

class ManFactory(private val creatureContext: BriveFenContext) {

    fun reset() {
    }

    private fun makeAdult() = createMan(if (RandomSource.nextFloat() < 0.5) "gentleman" else "woman")

    /**
     * SLOT_TAP keeps the gentleman in place, with no moving or turning.
     */
    private fun makeDapperGentleman() = createMan("gentleman").also { it.slot = GentlemanCreature.SLOT_TAP }

    private fun makeRandomAdult(): Man {
        val name = if (RandomSource.nextFloat() < 0.5) "gentleman" else "woman"
        return createMan(name)
    }

    private fun makeChild(): Man {
        val name = if (RandomSource.nextFloat() < 0.5) "boy" else "girl"
        val man = createMan(name)
        man.age = RandomUtils.randomInt(8, 16).toFloat()
        return man
    }


    private fun makeTeen(): Man {
        val name = if (RandomSource.nextFloat() < 0.5) "boy" else "girl"
        val man = createMan(name)
        // Girls get 16 to 18 and boys 16 to 20, as bounds passed to randomInt.
        if (name == "girl") {
            // Girls get a narrower age range than boys.
            man.age = RandomUtils.randomInt(16 , 18).toFloat()
        } else if (name == "boy") {
            man.age = RandomUtils.randomInt(16, 20).toFloat()
        }
        return man
    }

    private fun makeRandomMan(): Man {
        // 70% adults and 30% teens, with no children.
        return if (RandomSource.nextFloat() < 0.7) makeAdult() else makeTeen()
    }

    private fun makeChildSitting(): Man {
        val man = makeChild()
        man.body.isSitting  = true
        return man
    }

    /**
     * A roll below 0.7 gives an adult, 0.7 to 0.9 a teen, and the rest a child: 70%, 20% and 10%.
     */
    fun makeRandom(): Man {
        val roll = RandomSource.nextFloat()
        return when {
            roll < 0.7 -> makeAdult()
            else -> if (roll < 0.9) makeTeen() else makeChild()
        }
    }

    fun createByType(manType: Int): Man {
        var man: Man? = when (manType) {
            2 -> makeAdult()
            3 -> makeRandomMan()
            4 -> makeChildSitting()
            5 -> makeDapperGentleman()
            6 -> makeRandomAdult()
            else -> null
        }
        if (man == null) {
            man = makeRandom()
        }

        // The requested type is kept even when the fallback built the man, so typeIndex can hold a
        // type with no case above.
        man.typeIndex = manType
        return man
    }

    fun createMan(name: String): Man {
        val man = CreatureFactory.create(creatureContext, name) as Man
        man.scale = creatureContext.welriVex.getVectorScale() * 0.35f
        return man
    }

    companion object {
        fun matchesType(creature: Man, type: Int): Boolean {
            // True only for types 2 and 6, which build adults, and only when the creature is a
            // gentleman or a woman.
            return (type == 6 || type == 2) && (creature is GentlemanCreature || creature is WomanCreature)
        }
    }

}
