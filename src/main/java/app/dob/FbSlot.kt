/*
 * Exposes an FbProperty as a Slot: x, y, width and height read role, format, key and dataSource,
 * throwing on null.
 */
package app.dob

import zenvaza.FbProperty

class FbSlot(private val nativeSlot: FbProperty): Slot {
    override val x: String
        get() = checkNotNull(nativeSlot.role)

    override val y: String
        get() = checkNotNull(nativeSlot.format)

    override val width: String
        get() = checkNotNull(nativeSlot.key)

    override val height: String
        get() = checkNotNull(nativeSlot.dataSource)
}
