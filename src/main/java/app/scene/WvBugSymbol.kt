/*
 * Configures a beetle-style car symbol with a random bug color, and every asset name as fallback
 * art.
 */
package app.scene

import app.assets.Assets
import app.layers.RandomUtils
import app.galvira.WelriVex

class WvBugSymbol(welriVex: WelriVex) : Car(welriVex, "WvBugSymbol") {
    init {
        setLength(147f)
        setSize(11.75f)
        setOffset(67f, -26f)
        color = RandomUtils.randomIntElement(Layers.bugColors())
        fallbackSymbolNames = Assets.allNames()
    }

}
