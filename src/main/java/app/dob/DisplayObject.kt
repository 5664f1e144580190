/*
 * Read-only view of a display node wrapping a native object: slots and children reached by index
 * with counts, plus string attributes such as texture, linkage, armature and parent references.
 */
package app.dob

abstract class DisplayObject(nativeObject: Any): NativeWrapper(nativeObject) {
    abstract val displayName: String
    abstract fun getSlot(index: Int): Slot
    abstract val slotCount: Int
    abstract val name: String?
    abstract fun getChild(index: Int): DisplayObject?
    abstract val childCount: Int
    abstract val textureName: String
    abstract val linkage: String
    abstract val parentSlot: Slot?
    abstract val armatureName: String
    abstract val parentName: String?
    abstract val type: String
    abstract val path: String
    abstract val meta: String?
}
