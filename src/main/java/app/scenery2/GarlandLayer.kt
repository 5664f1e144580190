/*
 * Builds one LampComponent child per garland root named in the companion arrays, all at pseudo
 * depth 225, in three groups that differ only in lamp style and flicker settings. The children are
 * created in init, so the set is fixed for the layer's life.
 */
package app.scenery2

import landscape2.LandscapePart
import lighting.LampComponent

class GarlandLayer: LandscapePart() {
    init {
        for (landscapeRoot in lampNames) {
            val garland = LampComponent(landscapeRoot)
            garland.setPseudoZ(225f)

            garland.baseSpeedOverride = 2000
            garland.minAlpha = .3f
            garland.speed = .5f
            garland.setLampStyle(1)
            addChild(garland)
        }

        for (landscapeRoot in houseNames) {
            val garland = LampComponent(landscapeRoot)
            garland.setPseudoZ(225f)

            garland.setLampStyle(4)
            garland.minAlpha = .2f
            garland.speed = .5f
            addChild(garland)
        }

        for (landscapeRoot in treeNames) {
            val garland = LampComponent(landscapeRoot)
            garland.setPseudoZ(225f)

            garland.setLampStyle(2)
            addChild(garland)
        }
    }
    companion object {
        /**
         * Each name becomes the landscape root of one LampComponent, so adding a name here adds
         * one garland with that group's settings.
         */
        private val lampNames: Array<String> = arrayOf("GarlandLamps", "GarlandHouse3")
        private val houseNames: Array<String> = arrayOf("GarlandHouse2", "GarlandFineFood")
        private val treeNames: Array<String> = arrayOf("GarlandTree4", "GarlandTree5")
    }
}
