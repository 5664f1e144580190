package brivefen

import app.creature3.CreatureContext
import app.galvira.WelriVex

class BriveFenContext(val welriVex: WelriVex) : CreatureContext() {
    init {
        landscape = welriVex.view
        factory = welriVex.getFactory()
        // Throws IllegalStateException here if welriVex has no armature factories.
        armatureFactories = checkNotNull(welriVex.armatureFactories)
    }
}
