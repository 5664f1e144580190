package app.dob

import zenvaza.FbProperty

class FbSlot(private val nativeSlot: FbProperty): Slot {
    override val role: String
        get() = checkNotNull(nativeSlot.role)

    override val format: String
        get() = checkNotNull(nativeSlot.format)

    override val key: String
        get() = checkNotNull(nativeSlot.key)

    override val dataSource: String
        get() = checkNotNull(nativeSlot.dataSource)
}
