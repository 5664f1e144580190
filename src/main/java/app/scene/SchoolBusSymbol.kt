/*
 * Configures the longest car symbol, a bus. Construction randomly seats up to seven kids in its
 * cabin. Once the art loads, the body gets the highlight transform and only the seated kids get
 * the tint. Tapping plays a sound chosen by the tap count.
 */
package app.scene

import app.assets.Assets
import app.galvira.WelriVex
import kotlin.random.Random
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class SchoolBusSymbol(welriVex: WelriVex) : Car(welriVex, "SchoolBusSymbol") {

    init {
        setLength(386f)
        setSize(23.2f)
        setSizeRange(0.1f, 0.1f)
        setOffset(178f, -39f)
        setHeadLightOffset(35f, 25f)
        fallbackSymbolNames = arrayOf(Assets.nameFor(4))

        val cabin = container.getChildByName("cabin") as DisplayObjectContainer
        val kids = cabin.getChildByName("kids") as DisplayObjectContainer
        // Children k1 to k7 are each shown independently with 80% odds, so on average about 5.6
        // kids are visible.
        for (i in 0 until 7) {
            kids.getChildByName("k" + (i + 1)).setVisible(Random.nextFloat() < 0.8)
        }
    }

    override fun onDobLoaded(dob: DisplayObject) {
        val container = dob as DisplayObjectContainer
        val body = container.getChildByName("body")
        body.colorTransform = highlightTransform

        val kids = (container.getChildByName("cabin") as DisplayObjectContainer).getChildByName("kids") as DisplayObjectContainer
        for (i in 0 until 7) {
            val childDob = kids.getChildByName("k" + (i + 1))
            // Hidden kids keep whatever transform they had, because only the visible ones are
            // tinted.
            if (childDob.isVisible) {
                childDob.colorTransform = tintTransform
            }
        }

        body.colorTransform = highlightTransform
    }

    /**
     * A tap count of exactly 1 applauds; any other count plays the ouch sound instead.
     */
    override fun onTapped() {
        val mood = getTapCount()
        if (mood == 1) {
            playSound("bus_applause", 1f)
            return
        }
        playSound("bus_ouch", 1f)
    }

    companion object {
    }
}
