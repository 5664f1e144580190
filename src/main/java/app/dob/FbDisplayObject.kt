/*
 * Adapts a ZenvaZa flatbuffer node to DisplayObject by mapping each abstract property onto a
 * native field, often under another name: textureName reads defaultValue, linkage reads unit,
 * parentName reads source and path reads key.
 */
package app.dob

import zenvaza.ZenvaZa

class FbDisplayObject(private val nativeDob: ZenvaZa): DisplayObject(nativeDob) {
    override val displayName: String
        get() = nativeDob.label

    override fun getSlot(index: Int): Slot {
        // Slots and children are wrapped in new adapters on every call; a null native entry at the
        // index throws IllegalStateException.
        return FbSlot(checkNotNull(nativeDob.getPropertiesAt(index)))
    }

    override val slotCount: Int
        get() = nativeDob.propertiesLength

    override val name: String?
        get() = nativeDob.name

    override fun getChild(index: Int): DisplayObject {
        return FbDisplayObject(checkNotNull(nativeDob.getChildAt(index)))
    }

    override val childCount: Int
        get() = nativeDob.childrenLength

    override val textureName: String
        get() = nativeDob.defaultValue

    override val linkage: String
        get() = nativeDob.unit

    override val parentSlot: Slot?
        get() = if (nativeDob.meta != null) FbSlot(checkNotNull(nativeDob.meta)) else null

    override val armatureName: String
        get() = nativeDob.comment

    override val parentName: String?
        get() = nativeDob.source

    override val type: String
        get() = nativeDob.type

    override val path: String
        get() = nativeDob.key

    override val meta: String?
        get() = nativeDob.tag
}
