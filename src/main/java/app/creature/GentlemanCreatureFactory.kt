/*
 * Maps creature names to builders and creates a new creature for a name on request. The builders
 * are registered once in the object's init block; create looks one up by name and returns null
 * when the name is unknown.
 */
package app.creature

import app.creature2.Moroz
import app.creature3.Creature
import app.creature3.CreatureContext
import brivefen.BriveFenContext
import cat2.Cat
import app.town.dog.Dog
import rs.core.severe
import java.util.HashMap

object CreatureFactory {
    @JvmField
    val creatureNames = arrayOf("gentleman", "woman", "girl", "boy")

    private val creatureBuilders = HashMap<String, CreatureBuilder>()

    init {
        // The gentleman, woman, girl, boy and cat builders cast the context to BriveFenContext, so
        // any other CreatureContext fails there with a ClassCastException; moroz and dog take the
        // context as it is.
        creatureBuilders["gentleman"] = object : CreatureBuilder {
            override fun build(creatureContext: CreatureContext): Man {
                return GentlemanCreature(creatureContext as BriveFenContext)
            }
        }
        creatureBuilders["moroz"] = object : CreatureBuilder {
            override fun build(creatureContext: CreatureContext): Man {
                return Moroz(creatureContext)
            }
        }
        creatureBuilders["woman"] = object : CreatureBuilder {
            override fun build(creatureContext: CreatureContext): Man {
                return WomanCreature(creatureContext as BriveFenContext)
            }
        }
        creatureBuilders["girl"] = object : CreatureBuilder {
            override fun build(creatureContext: CreatureContext): Man {
                return Girl(creatureContext as BriveFenContext)
            }
        }
        creatureBuilders["boy"] = object : CreatureBuilder {
            override fun build(creatureContext: CreatureContext): Man {
                return BoyCreature(creatureContext as BriveFenContext)
            }
        }
        creatureBuilders["cat"] = object : CreatureBuilder {
            override fun build(creatureContext: CreatureContext): Cat {
                return Cat(creatureContext as BriveFenContext)
            }
        }
        creatureBuilders["dog"] = object : CreatureBuilder {
            override fun build(creatureContext: CreatureContext): Dog {
                return Dog(creatureContext)
            }
        }
    }

    @JvmStatic
    fun create(creatureContext: CreatureContext, name: String): Creature? {
        val builder = creatureBuilders.get(name)
        if (builder == null) {
            severe("ClassicCreatureFactory.create(), builder not found, name=$name")
            return null
        }
        return builder.build(creatureContext)
    }
}
