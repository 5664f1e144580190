/*
 * Rewrites each bone's keyframe transforms so they are relative to the bone's pivot pose, but only
 * when the flag is set. syncTimelines finds a timer and a script by bone name for each bone. In
 * each timer frame it copies position into scale, subtracts the pivot's offsets and skews, and
 * divides by its scales. It then chains each skew onto the previous frame's skew. Afterwards the
 * timer is marked dirty, and the script, when present with children, gets bold set.
 */
package app.animation.sync

import scene.AnchoredSceneItem
import scene.ArmatureData
import scene.Sprite

object ArmatureUpdater {
    /**
     * Overwrites the frame's scale transform with its position values, so the pivot edits that
     * follow start from the position.
     */
    private fun applyFrame(frame: AnchoredSceneItem) {
        frame.scale.copyFrom(frame.position)
    }

    fun syncTimelines(animationData: Sprite, armatureData: ArmatureData, flag: Boolean) {
        if (!flag) {
            return
        }
        val bones = armatureData.bones
        val slots = armatureData.slots
        var i: Int = 0
        val count = bones.size
        while (i < count) {
            val bone = bones[i]
            val timer = animationData.findTimer(bone.name)
            val script = animationData.findScript(bone.name)
            if (timer == null && script == null) {
                i++
                continue
            }
            // Looks up the bone's slot; the index is not used further.
            var i2: Int = 0
            val count2 = slots.size
            while (i2 < count2 && slots[i2].type != bone.name) {
                i2++
            }
            // A bone that has a script must also have a timer; otherwise checkNotNull throws
            // IllegalStateException here.
            checkNotNull(timer)
            val frames = timer.children
            val frames2 = script?.children
            var last: AnchoredSceneItem? = null
            var j: Int = 0
            val count3 = frames.size
            while (j < count3) {
                val frame = frames[j] as AnchoredSceneItem
                applyFrame(frame)
                val scale = frame.scale
                val pivot = bone.pivot
                scale.x -= pivot.x
                scale.y -= pivot.y
                scale.skewX -= pivot.skewX
                val skewX = scale.skewX
                scale.skewY -= pivot.skewY
                scale.scaleX /= pivot.scaleX
                scale.scaleY /= pivot.scaleY
                // From the second frame on, each skew becomes the previous frame's skew plus the
                // normalized difference, so skews build up frame to frame rather than being
                // normalized alone.
                if (last != null) {
                    val skewX2 = last.scale.skewX
                    scale.skewX = skewX2 + AngleUtils.normalizeAngle(skewX - skewX2)
                    val skewY2 = last.scale.skewY
                    scale.skewY = skewY2 + AngleUtils.normalizeAngle(scale.skewY - skewY2)
                }
                last = frame
                j++
            }
            if (script != null && frames2 != null) {
                script.bold = true
            }
            timer.dirty = true
            i++
        }
    }
}
