/*
 * Presents an FbEntry as a SubTexture, passing coordinates and flags through as nullable strings
 * from differently named entry fields; only name throws when its field is null.
 */
package app.dob

import zenvaza.FbEntry

class FbSubTexture(private val nativeRegion: FbEntry) : SubTexture {
    override val x: String?
        get() = nativeRegion.default_

    override val y: String?
        get() = nativeRegion.type

    override val width: String?
        get() = nativeRegion.prefix

    override val height: String?
        get() = nativeRegion.suffix

    override val rotated: String?
        get() = nativeRegion.hint

    override val trimmed: String?
        get() = nativeRegion.help

    override fun name(): String {
        return checkNotNull(nativeRegion.name)
    }

}
