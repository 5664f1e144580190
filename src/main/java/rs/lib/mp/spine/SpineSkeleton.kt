package rs.lib.mp.spine

import app.natives.WindService

class SpineSkeleton(
    val cptr: Long,
    val rendererHash: Int
) {
    fun findBone(
        boneName: String
    ): SpineBone? {
        val x = WindService.nativeBridge.spineApi.skeletonFindBone(
            cptr,
            boneName
        )
        // Zero from native means no bone by that name.
        if (x == 0L) {
            return null
        }
        return SpineBone(
            x,
            rendererHash
        )
    }

    /**
     * A zero pointer marks an unloaded skeleton; findBone and the setters still pass it to native
     * code unchanged.
     */
    @get:JvmName("isNullValue")
    val isNull = cptr == 0L

    fun isNull(): Boolean = isNull

    /**
     * Returns the current skin of the Spine skeleton.
     *
     * @return The current skin name.
     */
    fun setSkin(skinName: String) {
        skin = skinName
    }

    fun getSkin(): String = skin

    var skin: String
        @JvmName("skinValue") get() {
            // A missing skin comes back as null natively and is reported as an empty string.
            return WindService.nativeBridge.spineApi.skeletonGetSkin(cptr)
                ?:""
        }

        @JvmName("setSkinValue") set(skinName) {
            WindService.nativeBridge.spineApi.skeletonSetSkin(
                cptr,
                skinName
            )
        }

    /**
     * Sets the attachment of a slot in the Spine skeleton.
     *
     * @param slotName The name of the slot.
     * @param attachmentName The name of the attachment to set.
     */
    fun setAttachment(
        slotName: String,
        attachmentName: String
    ) {
        WindService.nativeBridge.spineApi.skeletonSetAttachment(
            cptr,
            slotName, attachmentName
        )
    }

    /**
     * Sets the scale of the Spine skeleton along the X axis.
     *
     * @param scaleX The scale to set.
     */
    fun setScaleX(
        scaleX: Float
    ) {
        WindService.nativeBridge.spineApi.skeletonSetScaleX(cptr, scaleX)
    }

    /**
     * Sets the scale of the Spine skeleton along the Y axis.
     *
     * @param scaleY The scale to set.
     */
    fun setScaleY(
        scaleY: Float
    ) {
        WindService.nativeBridge.spineApi.skeletonSetScaleY(cptr, scaleY)
    }

    /**
     * Resets the skeleton to the setup pose.
     */
    fun setToSetupPose() {
        WindService.nativeBridge.spineApi.skeletonSetToSetupPose(cptr)
    }
}
