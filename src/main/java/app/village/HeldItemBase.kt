package app.village

import graphics.math.Vec2
import kotlin.math.cos
import kotlin.math.sin
import landscape2.LandscapeView
import rs.core.print
import rs.lib.mp.gl.actor.PhysicsActor
import spine.actor.SpineActor
import debug.DebugFlags

/**
 * Spine actor that holds items in its hand slots for the duration of a work-task animation.
 *
 * All attachment, removal and release logic lives here.
 */
abstract class HeldItemBase(landscapeView: LandscapeView) : SpineActor(landscapeView) {

    var releasePending = false
        private set
    private var releaseCallback: (() -> Unit)? = null

    /** Kind of the last attachment, or 2 once both hands hold kind-0 items. */
    var handMode: Int = 0
        private set

    /** Which hands hold an item: index 0 = left, 1 = right. */
    val handFlags = arrayOf(false, false)

    var mirrored: Boolean = false

    val isMirrored: Boolean
        get() = mirrored

    val isUsable: Boolean = true

    private var slotName: String? = null
    private var boneName: String? = null

    var itemTag: String? = null

    /** True while either hand holds an item. */
    val isHoldingItem: Boolean
        get() = handFlags[0] || handFlags[1]

    /**
     * Speed of the 45 degree turns (animationPrefix/45 and /from_45): scales the base actor's turn
     * curve, which peaks at the ends of the animation.
     */
    var progress45 = 1f

    override fun computeMotionSpeed(name: String, f1: Float): Float {
        val speed = super.computeMotionSpeed(name, f1)
        return if (name == "$animationPrefix/45" || name == "$animationPrefix/from_45") speed * progress45 else speed
    }

    init {
        turnSpeed = 50f
        walkSpeed = 2.2f
        runSpeed  = 5f
        turnMode  = TurnMode.BY_ANIMATION
        progress45 = 10f
    }

    fun attachItemToHand(
        hand: Int,
        kind: Int,
        itemName: String,
        docked: PhysicsActor?,
        rotation: Float,
        scale: Float,
        offset: Vec2 = Vec2(0f),
        startOffset: Vec2 = Vec2(0f),
        extraOffset: Float = 0f,
        localRotation: Float = 0f,
    ) {
        val targetSlot: String = when {
            // Kind 2 uses only the centre slot; for the right hand it gives an empty name.
            kind == 2 -> if (hand == 0) "center_obj" else ""
            kind == 3 -> slotName
            hand == 0 -> "object_l"
            else      -> "object_r"
        } ?: error("Required value was null.")

        val targetBone: String = when {
            kind == 2 -> if (hand == 0) "center_obj" else ""
            kind == 3 -> boneName
            hand == 0 -> "object_l"
            else      -> "object_r"
        } ?: error("Required value was null.")

        // Hand slots are turned by 90 degrees.
        val effectiveLocalRotation = if (kind == 2 || kind == 3) 0f else 90f
        val effectiveExtraOffset = localRotation + effectiveLocalRotation
        // Rotate the offset in place by the attachment angle.
        val radians = (0.017453292f * effectiveExtraOffset).toDouble()
        val sinAngle = sin(radians).toFloat()
        val cosAngle = cos(radians).toFloat()
        val offsetX = offset.values[0]
        val offsetY = offset.values[1]
        // The caller's offset Vec2 is changed in place, so a shared default or a reused vector
        // gets rotated again on each call.
        offset.values[0] = offsetX * cosAngle - offsetY * sinAngle
        offset.values[1] = offsetX * sinAngle + offsetY * cosAngle
        if (DebugFlags.verbose && (isEnabled || isEnabled))
            print("===" + name + ".attachItemToHand(slot=" + targetSlot + " bone=" + targetBone + " item=" + itemName + " angle=" + effectiveExtraOffset + ")")

        if (docked != null) {
            // A docked actor must be a SpineActor; any other PhysicsActor throws here.
            if (docked !is SpineActor) error("Check failed.")
            addActorAttachment(
                targetSlot, targetBone, rotation, scale, effectiveExtraOffset,
                startOffset.values[0], startOffset.values[1],
                offset.values[0], offset.values[1],
                extraOffset, true, docked,
            )
        } else {
            addAttachment(
                targetSlot, targetBone, rotation, scale, effectiveExtraOffset,
                startOffset.values[0], startOffset.values[1],
                offset.values[0], offset.values[1],
                extraOffset, true, itemName,
            )
        }
        handFlags[hand] = true
        // Two kind-0 items, one in each hand, give mode 2; otherwise the mode is the kind of the
        // latest attachment.
        handMode = if (kind == 0 && handFlags[0] && handFlags[1]) 2 else kind
    }

    fun releaseItem() {
        // releaseItem must follow exactly one setReleaseCallback; a second call throws.
        if (!releasePending) error("Check failed.")
        releasePending = false
        // The pending flag is cleared before the callback runs, so the callback can register a new
        // release.
        val callback = releaseCallback
        releaseCallback = null
        callback?.invoke()
    }

    fun removeItem(itemName: String) {
        // Every known slot is cleared whatever itemName was attached, so both hands become empty
        // together.
        slotName?.let { spineObject.removeSkeletonFromSlot(it) }
        spineObject.removeSkeletonFromSlot("object_l")
        spineObject.removeSkeletonFromSlot("object_r")
        spineObject.removeSkeletonFromSlot("center_obj")
        attachments.remove(itemName)
        handFlags[1] = false
        handFlags[0] = false
    }

    /** Registers the callback run by [releaseItem]; fails if a release is already pending. */
    fun setReleaseCallback(releaseCallback: () -> Unit) {
        if (releasePending) error("Check failed.")
        this.releaseCallback = releaseCallback
        releasePending = true
    }

    /** Sets the slot and bone used for kind-3 attachments. */
    fun setSlotBone(slotName: String, boneName: String) {
        this.slotName = slotName
        this.boneName = boneName
    }
}
