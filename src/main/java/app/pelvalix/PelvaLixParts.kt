package app.pelvalix

import app.landscape.items.SnowmanLandscape

/**
 * Scale of the snowman sprite relative to the landscape (the sprite part's spriteScale).
 */
var SnowmanLandscape.scaleFactor: Float
    get() = spriteScale
    set(value) {
        spriteScale = value
    }
