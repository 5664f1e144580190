package app.dob

import zenvaza.FbEntry

class FbSubTexture(private val nativeRegion: FbEntry) : SubTexture {
    override val defaultValue: String?
        get() = nativeRegion.default_

    override val typeName: String?
        get() = nativeRegion.type

    override val prefix: String?
        get() = nativeRegion.prefix

    override val suffix: String?
        get() = nativeRegion.suffix

    override val hint: String?
        get() = nativeRegion.hint

    override val help: String?
        get() = nativeRegion.help

    /**
     * Unlike the other fields, the name is required and throws when absent.
     */
    override fun name(): String {
        return checkNotNull(nativeRegion.name)
    }

}
