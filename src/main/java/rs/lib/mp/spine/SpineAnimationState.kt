/*
 * Wraps a native animation-state handle together with the renderer hash and forwards each call to
 * WindService.boss().library, passing the handle first. Calls that queue or set an animation get
 * back a raw track handle and wrap it in a SpineTrackEntry carrying the same renderer hash, so
 * entries and listener callbacks stay tied to this renderer. A handle of zero counts as null.
 */
package rs.lib.mp.spine

import app.natives.WindService

class SpineAnimationState(
    val cptr: Long,
    /**
     * Used for respective callbacks.
     */
    val rendererHash: Int) {

    /**
     * JvmName keeps this getter apart from isNull() below, which would otherwise have the same JVM
     * signature.
     */
    val isNull: Boolean @JvmName("isNullValue") get() = cptr == 0L

    fun isNull(): Boolean = isNull

    /**
     * Wraps whatever handle comes back without checking it for zero, unlike getCurrent.
     */
    fun addAnimation(trackIndex: Int, animationName: String, loop: Boolean, delay: Float): SpineTrackEntry {
        val trackCptr = WindService.boss().library.animStateAddAnimation(cptr, rendererHash, trackIndex, animationName, loop, delay)
        return SpineTrackEntry(trackCptr, rendererHash)
    }

    fun addEmptyAnimation(trackIndex: Int, mixDuration: Float, delay: Float): SpineTrackEntry {
        val trackCptr = WindService.boss().library.animStateAddEmptyAnimation(cptr, rendererHash, trackIndex, mixDuration, delay)
        return SpineTrackEntry(trackCptr, rendererHash)
    }

    fun clearTrack(trackIndex: Int) {
        WindService.boss().library.animStateClearTrack(cptr, trackIndex)
    }

    fun clearTracks() {
        WindService.boss().library.animStateClearTracks(cptr)
    }

    fun disableQueue() {
        WindService.boss().library.animStateDisableQueue(cptr)
    }

    fun enableQueue() {
        WindService.boss().library.animStateEnableQueue(cptr)
    }

    fun getAnimationDuration(animationName: String): Float {
        return WindService.boss().library.animStateGetAnimationDuration(cptr, rendererHash, animationName)
    }

    /**
     * Returns null when the track has no current entry, signalled by a zero handle.
     */
    fun getCurrent(trackIndex: Int): SpineTrackEntry? {
        val entryCptr = WindService.boss().library.animStateGetCurrent(cptr, trackIndex)
        return if (entryCptr == 0L) null else SpineTrackEntry(entryCptr, rendererHash)
    }

    fun hasAnimation(animationName: String): Boolean {
        return WindService.boss().library.animStateHasAnimation(cptr, rendererHash, animationName)
    }

    fun setAnimation(trackIndex: Int, animationName: String, loop: Boolean): SpineTrackEntry {
        val trackCptr = WindService.boss().library.animStateSetAnimation(cptr, rendererHash, trackIndex, animationName, loop)
        return SpineTrackEntry(trackCptr, rendererHash)
    }

    fun setEmptyAnimation(trackIndex: Int, mixDuration: Float): SpineTrackEntry {
        val trackCptr = WindService.boss().library.animStateSetEmptyAnimation(cptr, rendererHash, trackIndex, mixDuration)
        return SpineTrackEntry(trackCptr, rendererHash)
    }

    fun setEmptyAnimations(mixDuration: Float) {
        WindService.boss().library.animStateSetEmptyAnimations(cptr, rendererHash, mixDuration)
    }

    fun setListener(listener: SpineAnimationStateListener) {
        WindService.boss().library.animStateSetListener(cptr, rendererHash, listener)
    }

    fun setTimeScale(timeScale: Float) {
        WindService.boss().library.animStateSetTimeScale(cptr, timeScale)
    }

    companion object {
        /**
         * Rebuilds fresh state and entry wrappers from the raw handles using the listener's own
         * renderer hash, then hands them to the listener with the track index and event name.
         */
        @Suppress("unused")
        fun onEvent(listener: SpineAnimationStateListener, stateCptr: Long, trackIndex: Int, entryCptr: Long, name: String) {
            listener.onEvent(
                SpineAnimationState(stateCptr, listener.rendererHash),
                trackIndex,
                SpineTrackEntry(entryCptr, listener.rendererHash),
                name)
        }
    }

}
