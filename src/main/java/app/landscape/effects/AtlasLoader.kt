/*
 * Subclasses UiAtlasManager and passes the renderer and the PNG and binary resource locators
 * straight through, adding no members of its own.
 */
package app.landscape.effects

import resource.ResourceLocator
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.UiAtlasManager

class AtlasLoader(renderer: PixiRenderer, pngResourceLocator: ResourceLocator, binResourceLocator: ResourceLocator) : UiAtlasManager(renderer, pngResourceLocator, binResourceLocator) {
}
