/*
 * Wraps a ZenvaZaList as a texture atlas whose regions are its items, each wrapped in a new
 * FbSubTexture.
 */
package app.dob

import zenvaza.ZenvaZaList

class FbTextureAtlas(private val nativeAtlas: ZenvaZaList): TextureAtlas(nativeAtlas) {

    override fun getRegion(index: Int): SubTexture {
        val item = checkNotNull(nativeAtlas.getItemAt(index))
        return FbSubTexture(item)
    }

    override val regionCount: Int
        get() = nativeAtlas.itemsLength
}
