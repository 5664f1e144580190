/*
 * Builds the airport scene from a cars layer and a planes layer, both shifted down by 425, and
 * exposes the planes layer.
 */
package airplane

import landscape2.LandscapePart

class AirportScene : LandscapePart() {
    val planesLayer: PlanesPart

    init {
        val cars = CarsPart("cars", null)
        cars.setOffsetY(425f)
        addChild2(cars)
        planesLayer = PlanesPart("planes", null)
        planesLayer.setOffsetY(425f)
        addChild2(planesLayer)
    }

    companion object AirportSceneCompanion {

    }
}
