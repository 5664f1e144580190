/*
 * Configures a taxi symbol with two looks. On duty, it is painted a fixed yellow and uses driver
 * symbols, and the roof light and checkers are shown. Off duty, it gets a random taxi color and
 * both extras are hidden.
 */
package app.scene

import app.assets.Assets
import app.layers.RandomUtils
import app.galvira.WelriVex

class TaxiSymbol(welriVex: WelriVex) : Car(welriVex, "TaxiSymbol") {
    var onDuty = false

    init {
        setLength(174f)
        setSize(12.85f)
        setOffset(85f, -34f)
        fallbackSymbolNames = arrayOf(Assets.nameFor(5))
    }

    /**
     * Off duty, a color is drawn only while color is still -1, so a color set earlier is kept
     * across calls.
     */
    override fun applyVariant() {
        if (onDuty) {
            color = 0xffc000
            symbolNames = arrayOf(Assets.nameFor(5), "taxi_driver-01", "taxi_driver-02", "taxi_driver-03")
        } else {
            if (color == -1) {
                color = RandomUtils.randomIntElement(Layers.taxiColors())
            }
        }
    }

    override fun applyColorTransform2() {
        super.applyColorTransform2()

        // The light takes the highlight transform and the checkers the tint; when hidden, each
        // keeps its old transform.
        val lightDob = container.getChildByName("taxi_light")
        lightDob.setVisible(onDuty)
        if (lightDob.isVisible) {
            lightDob.colorTransform = highlightTransform
        }

        val checkersDob = container.getChildByName("checkers")
        checkersDob.setVisible(onDuty)
        if (checkersDob.isVisible) {
            checkersDob.colorTransform = tintTransform
        }
    }
}
