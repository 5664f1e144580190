/*
 * Builds a winter street from eight LandscapePart children, added in a fixed order at
 * construction. Parts built from welriVex are also given the street, while the plot parts take no
 * arguments. Every part is enabled right after it is added.
 */
package areas

import app.galvira.WelriVex
import app.galvira.Street
import landscape2.LandscapePart

class WinterStreetScene(welriVex: WelriVex, street: Street) : LandscapePart() {
    lateinit var snowLayer: AreaZero
    lateinit var firstHouse: FirstHousePlot
    lateinit var chimneyLayer: AreaTwo
    lateinit var signLayer: ShopPlot
    lateinit var lightLayer: CafePlot
    lateinit var garlandLayer: AreaThree
    lateinit var heartLayer: FourthHousePlot
    lateinit var ladybugLayer: AreaFive

    companion object {
    }

    init {
        // The scene's own depth is set before any child is added.
        this.pseudoZ = 245f

        snowLayer = AreaZero(welriVex)
        // Areas built from welriVex get street before addChild2, so it is already set when they
        // are added.
        snowLayer.street = street
        addChild2(snowLayer)
        // Each part is enabled only after addChild2 has added it.
        snowLayer.enabled = true

        // Plot parts get no street reference, unlike the areas built from welriVex.
        firstHouse = FirstHousePlot()
        addChild2(firstHouse)
        firstHouse.enabled = true

        chimneyLayer = AreaTwo(welriVex)
        chimneyLayer.street = street
        addChild2(chimneyLayer)
        chimneyLayer.enabled = true

        signLayer = ShopPlot()
        addChild2(signLayer)
        signLayer.enabled = true

        lightLayer = CafePlot()
        addChild2(lightLayer)
        lightLayer.enabled = true

        garlandLayer = AreaThree(welriVex)
        garlandLayer.street = street
        addChild2(garlandLayer)
        garlandLayer.enabled = true

        heartLayer = FourthHousePlot()
        addChild2(heartLayer)
        heartLayer.enabled = true

        ladybugLayer = AreaFive(welriVex)
        ladybugLayer.street = street
        addChild2(ladybugLayer)
        ladybugLayer.enabled = true
    }
}
