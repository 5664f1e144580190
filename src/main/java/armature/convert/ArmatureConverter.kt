/*
 * Builds scene objects from a raw armature set. Each armature's bones become SceneNodes, its skin
 * displays become DisplayData2 entries, and its animations become Sprites filled with anchored
 * frames plus text and captioned timelines. Slot DisplayData is registered in the one
 * ArmatureContainer shared by all armatures. Raw frame times are scaled by 1000/frameRate into
 * each item's order. layoutChildren then turns those per-frame orders into start layers and gives
 * the last child whatever remains of its container's depth. convert is the entry point, and
 * convertAnimation is also callable on its own.
 */
package armature.convert

import app.animation.sync.ArmatureUpdater
import graphics.math.Vec2
import kotlin.math.min
import math.MathUtils
import rawarmature.AnimationData
import rawarmature.RawArmature
import rawarmature.RawArmatureSet
import rawarmature.RawBone
import rawarmature.RawDisplay
import rawarmature.RawFrame
import rawarmature.RawSkin
import rawarmature.RawSlot
import rawarmature.RawTimeline
import rawarmature.RawTransform
import rs.core.severe
import scene.AnchoredSceneItem
import scene.Sprite
import scene.ArmatureContainer
import scene.ArmatureData
import scene.CaptionedContainer
import scene.DisplayData
import scene.DisplayData2
import scene.Point2
import scene.SceneContainer
import scene.SceneItem
import scene.SceneNode
import scene.SkinData
import scene.TextContainer
import scene.WeightedSceneItem

object ArmatureConverter {
    /**
     * Converts a raw armature with its bones, displays, skin and animations.
     */
    private fun convertArmature(
        raw: RawArmature,
        container: ArmatureContainer,
        frameRate: Int,
        linkTransforms: Boolean
    ): ArmatureData {
        // Steps run in a fixed order: bones, then shallow displays, then the skin. Animations come
        // last, so each convertAnimation call receives an armature that already holds its bones
        // and skin. Any null element fails checkNotNull with IllegalStateException.
        val armature = ArmatureData()
        armature.name = raw.name
        for (i in 0 until raw.boneCount) {
            armature.addBone(convertBone(checkNotNull(raw.getBone(i)), linkTransforms))
        }
        val skin = checkNotNull(raw.skin)
        for (i in 0 until skin.displayCount) {
            // These shallow copies carry no slot. Slot DisplayData reaches the container only
            // through convertSkin below.
            val display = convertDisplayShallow(checkNotNull(skin.getDisplay(i)))
            armature.addDisplay(display)
        }
        val skinData = convertSkin(skin, container)
        armature.setSkin(skinData)
        for (i in 0 until raw.animationCount) {
            val animation = convertAnimation(
                checkNotNull(raw.getAnimation(i)),
                armature,
                frameRate,
                linkTransforms
            )
            armature.addAnimation(animation)
        }
        return armature
    }

    private fun convertBone(raw: RawBone, linkTransforms: Boolean): SceneNode {
        val bone = SceneNode()
        bone.name = raw.name
        bone.setLabel(raw.label)
        bone.setScale(raw.scale)
        bone.enabled = raw.enabled
        bone.selected = (raw.selected)
        // The pivot is filled before it is linked, and the transform gets no parent offset. A null
        // raw transform leaves the pivot at its defaults.
        applyTransform(raw.transform, bone.pivot, null)
        if (linkTransforms) {
            bone.getTransform().link(bone.pivot)
        }
        return bone
    }

    private fun convertSlot(raw: RawSlot, container: ArmatureContainer): DisplayData {
        val slot = DisplayData()
        // A null type or name throws here, before anything is added to the container.
        slot.type = checkNotNull(raw.type)
        slot.name = checkNotNull(raw.name)
        slot.offset = Vec2()
        // Slots of type "armature" keep their default position and the zero-filled offset created
        // above. Every slot, whatever its type, is still registered in the container.
        if (slot.type != "armature") {
            applyTransform(raw.transform, slot.position, slot.offset)
        }
        container.addDisplayData(slot)
        return slot
    }

    private fun applyFrameTiming(raw: RawFrame, item: SceneItem, frameRate: Int) {
        // The order is time*1000/frameRate, truncated to an int. For example, time 3 at 24 fps
        // gives 125. If frameRate is 0, the float division yields Infinity, which toInt turns into
        // Int.MAX_VALUE, or NaN, which becomes 0.
        item.setOrder((checkNotNull(raw.time).toFloat() * 1000f / frameRate).toInt())
        item.setLabel(raw.label)
        item.setTag(raw.tag)
    }

    private fun convertSkin(raw: RawSkin, container: ArmatureContainer): SkinData {
        val skin = SkinData()
        skin.name = checkNotNull(raw.name)
        for (i in 0 until raw.displayCount) {
            // Unlike the shallow conversion, this path converts each display's slot and registers
            // it in the container.
            skin.addItem(convertDisplay(checkNotNull(raw.getDisplay(i)), container))
        }
        return skin
    }

    private fun convertDisplay(raw: RawDisplay, container: ArmatureContainer): DisplayData2 {
        val display = DisplayData2()
        display.name = raw.name
        display.type = raw.type
        val slot = raw.slot
        if (slot != null) {
            display.displayData = convertSlot(slot, container)
        }
        return display
    }

    private fun convertDisplayShallow(raw: RawDisplay): DisplayData2 {
        val display = DisplayData2()
        display.name = raw.name
        display.type = raw.type
        return display
    }

    private fun convertWeightedFrame(raw: RawFrame, frameRate: Int): WeightedSceneItem {
        val item = WeightedSceneItem()
        applyFrameTiming(raw, item, frameRate)
        // The hidden flag is inverted into visibility.
        item.setVisible(!raw.hidden)
        item.setWeight(raw.weight)
        return item
    }

    private fun convertCaptionedTimeline(
        raw: RawTimeline,
        depth: Int,
        frameRate: Int
    ): CaptionedContainer {
        val timeline = CaptionedContainer()
        timeline.setCaption(raw.name)
        timeline.setOpacity(raw.opacity)
        timeline.setFontSize(raw.fontSize)
        // The depth must be set before layoutChildren, which reads it to size the last child.
        timeline.setDepth(depth)
        for (i in 0 until raw.frameCount) {
            val frame = convertWeightedFrame(checkNotNull(raw.getFrame(i)), frameRate)
            timeline.addChild(frame)
        }
        layoutChildren(timeline)
        return timeline
    }

    /**
     * On entry, each child's order holds its own duration. Each child's layer becomes the sum of
     * the orders before it. For example, orders 100, 200 and 50 give layers 0, 100 and 300. An
     * empty container is left unchanged.
     */
    private fun layoutChildren(container: SceneContainer) {
        val children = container.getChildren()
        var time = 0
        var layer = 0
        var child: SceneItem? = null
        for (i in children.indices) {
            child = children[i]
            child.setLayer(layer)
            time += child.getOrder()
            layer = time
        }
        // The last child lasts until the end of the container.
        child?.setOrder(container.getDepth() - child.getLayer())
    }

    private fun applyTransform(raw: RawTransform?, p2: Point2?, v2: Vec2?) {
        if (raw == null) return

        if (p2 != null) {
            p2.x = (raw.x)
            p2.y = (raw.y)
            // Rotation and skew are multiplied by the same constant factor and stored in skewX and
            // skewY respectively.
            p2.skewX = (raw.rotation * 0.017453292f)
            p2.skewY = (raw.skew * 0.017453292f)
            p2.scaleX = (raw.scaleX)
            p2.scaleY = (raw.scaleY)
        }
        if (v2 != null) {
            val translateX = raw.translateX
            val translateY = raw.translateY
            // An empty translateX is reported through severe. Once that call returns, a null or
            // empty value in either axis is stored as NaN. A non-numeric string makes toFloat
            // throw NumberFormatException.
            if ("" == translateX) severe("empty string")
            v2.getValues()[0] =
                if ((translateX == null || "" == translateX)) Float.NaN else translateX.toFloat()
            v2.getValues()[1] =
                if ((translateY == null || "" == translateY)) Float.NaN else translateY.toFloat()
        }
    }

    private fun convertAnchoredFrame(
        raw: RawFrame,
        frameRate: Int,
        linkTransforms: Boolean
    ): AnchoredSceneItem {
        val item = AnchoredSceneItem()
        applyFrameTiming(raw, item, frameRate)
        item.setActive(!raw.hidden)
        // The scale point receives the transform, and the offset receives the translate values.
        applyTransform(raw.transform, item.scale, item.getOffset())
        if (linkTransforms) {
            // The position is linked only after the scale point has been filled.
            item.position.link(item.scale)
        }
        val anchor = item.getAnchor()
        anchor.getValues()[0] = (raw.anchorX)
        anchor.getValues()[1] = (raw.anchorY)
        return item
    }

    private fun convertTextTimeline(
        raw: RawTimeline,
        depth: Int,
        frameRate: Int,
        linkTransforms: Boolean
    ): TextContainer {
        val timeline = TextContainer()
        timeline.setText(raw.name)
        timeline.setOpacity(raw.opacity)
        timeline.setFontSize(raw.fontSize)
        val layout = timeline.getLayout()
        // Component 0 holds layoutX and component 1 holds layoutY.
        layout.getValues()[0] = (raw.layoutX)
        layout.getValues()[1] = (raw.layoutY)
        timeline.setDepth(depth)
        for (i in 0 until raw.frameCount) {
            val frame = convertAnchoredFrame(checkNotNull(raw.getFrame(i)), frameRate, linkTransforms)
            timeline.addChild(frame)
        }
        layoutChildren(timeline)
        return timeline
    }

    /**
     * Converts raw animation to a scene container.
     */
    fun convertAnimation(
        animation: AnimationData,
        armatureData: ArmatureData,
        frameRate: Int,
        linkTransforms: Boolean
    ): Sprite {
        val result = Sprite()
        result.name = checkNotNull(animation.name)
        result.frameRate = frameRate
        // The depth uses the same scaling as the frame orders but is floored. For example,
        // duration 2 at 24 fps gives floor(83.33), which is 83.
        result.setDepth(MathUtils.floorFloatToInt(animation.duration * 1000f / frameRate))
        result.loop = animation.loop
        result.setOpacity(animation.opacity)
        result.playable = true
        for (i in 0 until animation.frameCount) {
            val frame = convertAnchoredFrame(checkNotNull(animation.getFrame(i)), frameRate, linkTransforms)
            result.addChild(frame)
        }
        layoutChildren(result)
        // The length starts at the depth and can only shrink. It is lowered to the last child's
        // order in each timeline and in the sprite's own frames.
        var length = result.getDepth()
        var children: List<SceneItem>
        for (i in 0 until animation.timelineCount) {
            // Each raw timeline is converted twice, once as a text timeline and once as a
            // captioned one, both sized to the sprite's depth.
            val textTimeline = convertTextTimeline(
                checkNotNull(animation.getTimeline(i)),
                result.getDepth(),
                frameRate,
                linkTransforms
            )
            children = textTimeline.getChildren()
            // A timeline without frames leaves the length as it is.
            if (children.size > 0) {
                length = min(length, children[children.size - 1].getOrder())
            }
            // A text timeline is always added as a timer, even with no frames. A captioned
            // timeline is added as a script only when it has frames.
            result.addTimer(textTimeline)
            val captionTimeline =
                convertCaptionedTimeline(checkNotNull(animation.getTimeline(i)), result.getDepth(), frameRate)
            children = captionTimeline.getChildren()
            if (children.size > 0) {
                length = min(length, children[children.size - 1].getOrder())
                result.addScript(captionTimeline)
            }
        }
        children = result.getChildren()
        // If the sprite has no frames of its own, the length is whatever the timelines left.
        result.length = (if (children.size != 0) min(
            length,
            children[children.size - 1].getOrder()
        ) else length)
        // Syncing happens only after all frames, timers and scripts are attached.
        ArmatureUpdater.syncTimelines(result, armatureData, linkTransforms)
        return result
    }

    fun convert(armature: RawArmatureSet): ArmatureContainer {
        val frameRate = armature.frameRate
        val container = ArmatureContainer()
        container.version = armature.version
        // Every conversion through this entry point links transforms.
        val linkTransforms = true
        for (i in 0 until armature.count) {
            val armatureData = convertArmature(
                checkNotNull(armature.getArmature(i)),
                container,
                frameRate,
                linkTransforms
            )
            container.addLayer(armatureData)
        }
        return container
    }
}
