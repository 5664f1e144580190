/*
 * Configures a car symbol with its length, offset, a random color from Layers.pobedaColors() and
 * fallback art.
 */
package app.scene

import app.assets.Assets
import app.layers.RandomUtils
import app.galvira.WelriVex

class PobedaSymbol(welriVex: WelriVex) : Car(welriVex, "PobedaSymbol") {

    init {
        setLength(180f)
        setOffset(82f, -28f)
        color = RandomUtils.randomIntElement(Layers.pobedaColors())
        fallbackSymbolNames = arrayOf(Assets.nameFor(5))
    }

}
