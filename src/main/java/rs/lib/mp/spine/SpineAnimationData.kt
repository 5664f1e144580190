/*
 * Holds a native animation-data handle and forwards event and mix settings for it to
 * WindService.boss().library; a zero handle counts as null.
 */
package rs.lib.mp.spine

import app.natives.WindService

class SpineAnimationData (
    val cptr: Long,
    /**
     * Used for respective callbacks.
     */
    val rendererHash: Int
) {

    /**
     * JvmName renames this getter so it does not clash with isNull() below on the JVM.
     */
    val isNull: Boolean @JvmName("isNullValue") get() = cptr == 0L

    fun isNull(): Boolean = isNull

    fun addEvent(animName: String, index: Int, eventName: String) {
        WindService.boss().library.animDataAddEvent(cptr, animName, index, eventName)
    }

    fun setDefaultMix(defaultMix: Float) {
        WindService.boss().library.animDataSetDefaultMix(cptr, defaultMix)
    }

    fun setMix(fromName: String, toName: String, mixDuration: Float) {
        WindService.boss().library.animDataSetMix(cptr, fromName, toName, mixDuration)
    }
}
