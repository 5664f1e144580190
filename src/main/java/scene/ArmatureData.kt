package scene

/**
 * One armature of an armature file: its bones, the displays of its skin, the skin with its slots,
 * and its animations.
 */
class ArmatureData {
    var name: String? = null
    val bones = ArrayList<SceneNode>()
    val slots = ArrayList<DisplayData2>()
    val animations = ArrayList<Sprite>()
    private var skinData: SkinData? = null

    fun addBone(bone: SceneNode) {
        bones.add(bone)
    }

    fun addDisplay(display: DisplayData2) {
        slots.add(display)
    }

    fun setSkin(skin: SkinData) {
        skinData = skin
    }

    fun getSkin(): SkinData? = skinData

    fun addAnimation(animation: Sprite) {
        animations.add(animation)
    }

    fun findAnimation(name: String): Sprite? = animations.firstOrNull { it.name == name }

    fun findBone(name: String): SceneNode? = bones.firstOrNull { it.name == name }

    fun dispose() {
        for (animation in animations) {
            animation.detachChildren()
        }
        animations.clear()
        bones.clear()
        slots.clear()
        skinData = null
    }
}
