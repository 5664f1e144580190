/*
 * Configures a car symbol whose color is one of two fixed greys or greens.
 */
package app.scene

import app.assets.Assets
import app.galvira.WelriVex
import kotlin.random.Random

class RoverSymbol(welriVex: WelriVex) : Car(welriVex, "RoverSymbol") {

    companion object {
        private val symbolColors = intArrayOf(0x222222, 0x215421)
    }

    init {
        setLength(166f)
        setSize(14.8f)
        setOffset(77f, -33f)
        // nextFloat lies in [0, 1), so the index is 0 or 1 and never 2. For example, 0.7 × 2 = 1.4
        // gives index 1.
        color = symbolColors[(Random.nextFloat() * symbolColors.size).toInt()]
        fallbackSymbolNames = arrayOf(Assets.nameFor(3))
    }

}
