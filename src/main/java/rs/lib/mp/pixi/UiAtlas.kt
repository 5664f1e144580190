package rs.lib.mp.pixi

import app.dob.TextureAtlas as TextureAtlasStructure

class UiAtlas(texture: MpTexture, atlas: TextureAtlasStructure, subAtlasCount: Int) : TextureAtlas(texture, atlas, subAtlasCount) {
	val reservedPadding: Int

	init {
		val reserved = checkNotNull(getEntry("reserved"))
		// Padding is the y of the "reserved" entry plus 2. Construction throws when the atlas has
		// no such entry.
		reservedPadding = reserved.y.toInt() + 2
	}

	/**
	 * A new sprite of the region [name]; throws when the atlas has no such region.
	 */
	fun createSprite(name: String): TextureDisplayObject {
		return TextureDisplayObject(requireRegion(name))
	}
}
