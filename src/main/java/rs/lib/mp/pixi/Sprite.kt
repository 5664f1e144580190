package rs.lib.mp.pixi

/**
 * A textured quad of the display tree. Sprite trees and atlases build TextureDisplayObject, which
 * callers hold as Sprite.
 */
typealias Sprite = TextureDisplayObject
