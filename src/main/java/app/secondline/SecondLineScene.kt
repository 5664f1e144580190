/*
 * Second-line landscape part built entirely in its init block: it sets pseudoZ 310 and fixedY 400,
 * then adds the twelve SecondLineHouse classes, the church, a ClockActor named town_hall and a
 * garland lamp. Every house receives the same z of 310 as the part's pseudoZ.
 */
package app.secondline

import clock.ClockActor
import landscape2.LandscapePart
import lighting.LampComponent

class SecondLineScene : LandscapePart("secondLine") {

    companion object {}

    init {
        pseudoZ = 310f
        fixedY = 400f

        addChild2(SecondLineHouse0("second_line_house_0", 310f))
        addChild2(SecondLineHouse1("second_line_house_1", 310f))
        addChild2(SecondLineHouse2("second_line_house_2", 310f))
        addChild2(SecondLineHouse3("second_line_house_3", 310f))
        addChild2(SecondLineHouse4("second_line_house_4", 310f))
        addChild2(SecondLineHouse5("second_line_house_5", 310f))
        addChild2(SecondLineHouse6("second_line_house_6", 310f))
        addChild2(SecondLineHouse7("second_line_house_7", 310f))
        addChild2(SecondLineHouse8("second_line_house_8", 310f))
        addChild2(SecondLineHouse9("second_line_house_9", 310f))
        addChild2(SecondLineHouse10("second_line_house_10", 310f))
        addChild2(SecondLineHouse11("second_line_house_11", 310f))
        addChild2(ChurchHouse("church", 310f))
        addChild2(ClockActor("town_hall"))
        // Style 2 is applied before addChild2, so the garland joins the part already styled.
        val garland = LampComponent("GarlandTownhall")
        garland.setLampStyle(2)
        addChild2(garland)
    }
}
