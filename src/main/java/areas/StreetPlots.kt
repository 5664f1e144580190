package areas

import app.house.House
import landscape2.LandscapePart

/**
 * A plot of the winter street that holds only its house, lit by the house's rooms, at the areas'
 * depth of 245.
 * PLACEHOLDER data: the art paths of the plots' houses are my choice, after the plots' names and the
 * areas' "first_line_house_N" paths; the tree holds no art names for them.
 */
open class HousePlot(housePath: String) : LandscapePart(null) {
    val house = House(housePath, 245f)

    override fun onInit() {
        addPart(house)
        // Set after addPart so the house draws on the plot's layer, as the areas do.
        house.zIndex = zIndex
    }
}

/** The plot of the street's first house. */
class FirstHousePlot : HousePlot("first_line_house_1")

/** The plot of the shop. */
class ShopPlot : HousePlot("shop")

/** The plot of the cafe. */
class CafePlot : HousePlot("cafe")

/** The plot of the street's fourth house. */
class FourthHousePlot : HousePlot("first_line_house_4")
