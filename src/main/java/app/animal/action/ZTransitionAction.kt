/*
 * Plays a clip whose named bone carries the actor in depth. start scales the bone's final height
 * onto the depth change from the start position to the target, then hooks the skeleton updates.
 * The pre-update hook resets the root; the post-update hook re-anchors the root on the bone and
 * records the bone's position. update moves the actor by that recorded offset. When the clip
 * completes, the hooks are removed and the actor optionally turns around.
 */
package app.animal.action

import spine.actor.AnimationData
import util.DirectionUtil
import graphics.math.Vec2
import graphics.math.Vec3
import rs.lib.mp.spine.SpineObject
import kotlin.math.abs

class ZTransitionAction(
  private val animName: String,
  private val boneName: String,
  private val z: Float,
  private val flip: Boolean,
) : Action() {
  override fun describe(): String {
    return if (nodeIndex == -1) "zTransition($animName, bone=$boneName, z=$z, flip=$flip)"
    else "zTransition($animName, bone=$boneName, node=$nodeIndex, flip=$flip)"
  }

  private var nodeIndex = -1
  private var zScale = 0f
  private var startPos = Vec2()
  private var bonePos = Vec2()

  /**
   * Runs the pre-update hook once more, leaving the root at flipRoot's setting, before both hook
   * lists are cleared and thinking resumes.
   */
  override fun queueThinking() {
    character.spineObject.onPreUpdate.dispatch(character.spineObject)
    character.spineObject.onPostUpdate.removeAll()
    character.spineObject.onPreUpdate.removeAll()
    super.queueThinking()
  }

  private fun flipRoot(e: SpineObject) {
    val root = checkNotNull(character.spineObject.skeleton.findBone("root"))
    root.setScaleX(-1f)
    root.setScaleY(1f)
    character.spineObject.setBonePosition("root", Vec2())
  }

  /**
   * Scales the root by the inverse of the bone's scale and shifts it by -bonePos·s, so the bone is
   * drawn at the actor's origin. The raw bone position is kept for update.
   */
  private fun alignRoot(e: SpineObject) {
    val bone = checkNotNull(character.spineObject.skeleton.findBone(boneName))
    val s = 1f / bone.scale
    bonePos = Vec2(bone.worldX, bone.worldY)
    val root = checkNotNull(character.spineObject.skeleton.findBone("root"))
    root.setScaleX(-s)
    root.setScaleY(s)
    character.spineObject.setBonePosition("root", -bonePos * s)
  }

  override fun update(delta: Float) {
    val entry = checkNotNull(character.spineActor.trackEntries[0])
    if (entry.isComplete) {
      if (flip) {
        character.directionIndex = DirectionUtil.flipDirectionIndex(character.directionIndex)
        character.velocity.set(0f, 0f, 0f)
        // After flipping, the actor restarts with speed maxSpeed/runRadius in the new direction.
        character.velocity.x = character.maxSpeed * DirectionUtil.directionSign(character.directionIndex) / character.runRadius
      }
      queueThinking()
      return
    }
    // The bone offset is mirrored by facing and scaled by zScale; its x moves the actor sideways
    // and its y becomes height above the start.
    val d = bonePos * character.spineActor.scale * Vec2(DirectionUtil.directionSign(character.spineActor.direction).toFloat(), 1f) * zScale
    val posImage = Vec3(startPos.x + d.x, d.y, startPos.y)
    val posWorld = character.toImageSpace(posImage)
    character.actor.setWorldPosition(character.toWorldSpace(posWorld))
  }

  override fun start() {
    character.actor.isVisible = true
    val entry = checkNotNull(character.playTrack(0, AnimationData(animName, false)))
    startPos = character.actor.getWorldPositionXZ()
    val mapTo = character.toImageSpace(startPos)
    // The target is depth z at x 0 when nodeIndex is -1, otherwise the node's position.
    val target = if (nodeIndex == -1) {
      Vec2(0f, z)
    } else {
      character.navGrid.getNode(nodeIndex).getPosition()
    }
    val mapFrom = character.toImageSpace(target)
    val bone0 = character.spineObject.getBonePosition(boneName, entry.trackDuration)
    // The bone's height at the end of the clip is the divisor below, so it must not be zero.
    check(abs(bone0.y) > 0.000001f) { "inspect the \"${boneName}\" bone position: $bone0" }
    val y0 = character.toWorldSpace(mapTo, character.actor.worldZ).y
    val y1 = character.toWorldSpace(mapFrom, character.actor.worldZ).y
    // For example, y0=100, y1=40, a bone height of 30 and actor scale 2 give zScale = -60/60 = -1.
    zScale = (y1 - y0) / (bone0.y * character.actor.scale)
    check(zScale.isFinite())
    character.spineObject.onPreUpdate.add { flipRoot(it as SpineObject) }
    character.spineObject.onPostUpdate.add { alignRoot(it as SpineObject) }
  }

  companion object {

  }
}
