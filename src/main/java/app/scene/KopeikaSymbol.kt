/*
 * Defines a car that sets its height, shadow offset, position, a random body color from
 * LocationCategory.carColors and a shadow texture.
 */
package app.scene

import app.assets.Assets
import app.layers.RandomUtils
import app.galvira.WelriVex

class KopeikaSymbol(welriVex: WelriVex) : Car(welriVex, "KopeikaSymbol") {
    init {
        setHeight(155f)
        setShadowOffset(12f)
        setPosition(78f, -30f)
        bodyColor = RandomUtils.randomIntElement(LocationCategory.carColors)
        shadowTexture = Assets.getShadowTexture()
    }
}
