package armature.convert

import app.dob.DobFactories
import armature.FbArmatureDob
import com.google.flatbuffers.FlatBufferBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import scene.AnchoredSceneItem

/**
 * An armature file made here in the layout rawarmature reads, loaded through the "FbArmature"
 * factory and converted: bones, skin items and their slots, and the key frames' timing.
 */
class ArmatureConverterTest {
    private fun FlatBufferBuilder.table(fields: Int, body: FlatBufferBuilder.() -> Unit): Int {
        startTable(fields)
        body()
        return endTable()
    }

    private fun armatureFile(emptyTimeline: Boolean = false): java.nio.ByteBuffer {
        val b = FlatBufferBuilder()
        // RawTransform: x, y, rotation, skew, scaleX, scaleY, translateX, translateY
        val tx = b.createString("3")
        val ty = b.createString("")
        val slotTransform = b.table(8) { addFloat(4, 1f, 1.0); addFloat(5, 1f, 1.0); addOffset(6, tx, 0); addOffset(7, ty, 0) }
        val boneTransform = b.table(8) { addFloat(0, 10f, 0.0); addFloat(1, 4f, 0.0); addFloat(2, 90f, 0.0); addFloat(4, 1f, 1.0); addFloat(5, 1f, 1.0) }
        // RawBone: name, label, scale, enabled, selected, transform
        val boneName = b.createString("head")
        val bone = b.table(6) { addOffset(0, boneName, 0); addFloat(2, 1f, 1.0); addBoolean(3, true, false); addOffset(5, boneTransform, 0) }
        // RawSlot: name, type, transform
        val slotName = b.createString("hat")
        val slotType = b.createString("image")
        val slot = b.table(3) { addOffset(0, slotName, 0); addOffset(1, slotType, 0); addOffset(2, slotTransform, 0) }
        // RawDisplay: name, type, slot
        val displayName = b.createString("hat")
        val displayType = b.createString("head")
        val display = b.table(3) { addOffset(0, displayName, 0); addOffset(1, displayType, 0); addOffset(2, slot, 0) }
        // RawSkin: name, displays
        val skinName = b.createString("default")
        val displays = b.createVectorOfTables(intArrayOf(display))
        val skin = b.table(2) { addOffset(0, skinName, 0); addOffset(1, displays, 0) }
        // RawFrame: time (frames, text), label, tag, hidden, weight, transform, anchorX, anchorY
        val frames = listOf("12", "6", "6").map { t ->
            val time = b.createString(t)
            b.table(8) { addOffset(0, time, 0) }
        }.toIntArray()
        val frameVector = b.createVectorOfTables(frames)
        // RawTimeline: name, opacity, fontSize, layoutX, layoutY, frames (none here)
        val timelineName = b.createString("head")
        val timeline = b.table(6) { addOffset(0, timelineName, 0) }
        val timelines = b.createVectorOfTables(if (emptyTimeline) intArrayOf(timeline) else intArrayOf())
        // AnimationData: name, duration (frames), loop, opacity, frames, timelines
        val animationName = b.createString("walk")
        val animation = b.table(6) { addOffset(0, animationName, 0); addFloat(1, 24f, 0.0); addOffset(4, frameVector, 0); addOffset(5, timelines, 0) }
        // RawArmature: name, bones, skin, animations
        val armatureName = b.createString("man")
        val bones = b.createVectorOfTables(intArrayOf(bone))
        val animations = b.createVectorOfTables(intArrayOf(animation))
        val armature = b.table(4) { addOffset(0, armatureName, 0); addOffset(1, bones, 0); addOffset(2, skin, 0); addOffset(3, animations, 0) }
        // RawArmatureSet: version, frameRate, armatures
        val version = b.createString("5.5")
        val armatures = b.createVectorOfTables(intArrayOf(armature))
        val root = b.table(3) { addOffset(0, version, 0); addInt(1, 24, 0); addOffset(2, armatures, 0) }
        b.finish(root)
        return b.dataBuffer()
    }

    @Test
    fun convertsBonesSlotsAndFrameTiming() {
        val dob = checkNotNull(DobFactories.factories["FbArmature"]).create(armatureFile()) as FbArmatureDob
        val container = ArmatureConverter.convert(dob.armatureSet)
        assertEquals("5.5", container.version)
        val data = checkNotNull(container.findLayer("man"))

        // Degrees become radians; the pivot keeps the bone's position.
        val head = data.bones.single()
        assertEquals("head", head.name)
        assertEquals(10f, head.pivot.x, 0f)
        assertEquals(4f, head.pivot.y, 0f)
        assertEquals(Math.PI.toFloat() / 2f, head.pivot.skewX, 1e-4f)

        // The skin item names its bone in its type; its slot keeps the offset, an empty one as NaN.
        val item = checkNotNull(data.getSkin()).items.single()
        assertEquals("hat", item.name)
        assertEquals("head", item.type)
        assertEquals("image", item.displayData.type)
        val offset = checkNotNull(item.displayData.offset)
        assertEquals(3f, offset.data[0], 0f)
        assertTrue(offset.data[1].isNaN())

        // At 24 fps, 24 frames last 1000 ms; frames of 12, 6 and 6 start at 0, 500 and 750, and the
        // last lasts until the end.
        val walk = data.animations.single()
        assertEquals("walk", walk.name)
        assertEquals(1000, walk.getDepth())
        val layers = walk.getChildren().map { it.getLayer() }
        assertEquals(listOf(0, 500, 750), layers)
        assertEquals(250, (walk.getChildren().last() as AnchoredSceneItem).getOrder())
        assertEquals(250, walk.length)
    }

    @Test
    fun convertsAnimationWithTimelineWithoutFrames() {
        val dob = checkNotNull(DobFactories.factories["FbArmature"]).create(armatureFile(emptyTimeline = true)) as FbArmatureDob
        val walk = checkNotNull(ArmatureConverter.convert(dob.armatureSet).findLayer("man")).animations.single()

        // The empty timeline is kept and the length comes from the frames alone.
        assertTrue(walk.findTimer("head") != null)
        assertEquals(250, walk.length)
    }
}
