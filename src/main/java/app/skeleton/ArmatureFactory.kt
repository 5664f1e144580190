package app.skeleton

import app.dob.DobIndex
import rs.lib.mp.pixi.SpriteTree
import scene.ArmatureContainer
import scene.ArmatureData

/**
 * Builds armatures by name from the data of armature files (ArmatureContainer) and the sprite tree
 * that holds their images: a bone view for each bone, a slot display for each item of the skin,
 * joined to the bone the item names; the item's display is the sprite tree node of its name, or
 * the armature of that name for an "armature" display.
 */
class ArmatureFactory(private val containers: List<ArmatureContainer>) {
    private var spriteTree: SpriteTree? = null
    private var cachingEnabled = false
    private val cache = HashMap<String, Pair<ArmatureContainer, ArmatureData>>()

    fun setSpriteTree(tree: SpriteTree) {
        spriteTree = tree
    }

    /** Drops the data looked up; the sprite tree stays its loader's. */
    fun dispose() {
        cache.clear()
    }

    fun getSpriteTree(): SpriteTree = checkNotNull(spriteTree) { "ArmatureFactory has no sprite tree" }

    /**
     * With caching on, the data of a name is looked up in the files once.
     */
    fun setCachingEnabled(value: Boolean) {
        cachingEnabled = value
        if (!value) cache.clear()
    }

    private fun find(name: String): Pair<ArmatureContainer, ArmatureData>? {
        cache[name]?.let { return it }
        for (container in containers) {
            val data = container.findLayer(name) ?: continue
            val found = Pair(container, data)
            if (cachingEnabled) cache[name] = found
            return found
        }
        return null
    }

    fun findArmatureData(name: String): ArmatureData? = find(name)?.second

    /**
     * Throws IllegalStateException when no file holds an armature of that name, or the sprite tree
     * has no node for one of its displays.
     */
    fun create(name: String): Armature {
        val (container, data) = checkNotNull(find(name)) { "Armature not found: $name" }
        val tree = getSpriteTree()
        val armature = Armature(name)
        armature.setData(data)
        for (boneData in data.bones) {
            armature.addBone(BoneView.create(boneData))
        }
        val skin = data.getSkin() ?: return armature
        for (item in skin.items) {
            val slot = SlotDisplay()
            slot.setName(item.name)
            slot.setSlotData(item)
            slot.setSpriteTree(tree)
            slot.setScale(container.scale)
            val display: Any = if (item.displayData.type == "armature") {
                create(item.name)
            } else {
                val node = checkNotNull(tree.getNode(item.name)) { "Sprite tree node not found: ${item.name}" }
                // The slot finds the display's keyed children (hats, sleeves) through its DobIndex.
                tree.build(node).also { it.data = DobIndex(node) }
            }
            slot.setDisplay(display)
            // The item's type names its bone, as ArmatureUpdater matches them.
            val bone = armature.findBone(item.type)
            if (bone != null) {
                bone.setSlot(slot)
            } else {
                slot.setParent(armature)
            }
        }
        return armature
    }

    fun createArmature(name: String): Armature = create(name)
}
