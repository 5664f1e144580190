package rs.lib.mp.spine

import app.natives.WindService

class SpineTrackEntry(
    private val cptr: Long,
    val rendererHash: Int,
) {
    @get:JvmName("isNullValue")
    val isNull = cptr == 0L

    fun isNull(): Boolean = isNull

    /**
     * The end time of the track entry's animation.
     */
    var animationEnd: Float
        get() = WindService.nativeBridge.spineApi.trackEntryGetAnimationEnd(cptr)
        set(value) = WindService.nativeBridge.spineApi.trackEntrySetAnimationEnd(cptr, value)

    val animationName: String
        get() = WindService.nativeBridge.spineApi.trackEntryGetAnimationName(cptr)

    /**
     * The start time of the track entry's animation.
     */
    var animationStart: Float
        get() = WindService.nativeBridge.spineApi.trackEntryGetAnimationStart(cptr)
        set(value) = WindService.nativeBridge.spineApi.trackEntrySetAnimationStart(cptr, value)

    /**
     * Derived from the animation window: start 1 s and end 3 s give 2 s; setting it moves only the
     * end.
     */
    var trackDuration: Float
        get() = animationEnd - animationStart
        set(value) {
            animationEnd = animationStart + value
        }

    /**
     * Returns the time remaining for the current track.
     *
     * @return the remaining time for the current track
     */
    val trackRemainingTime: Float
        get() = WindService.nativeBridge.spineApi.trackEntryGetTrackRemainingTime(cptr)

    var trackTime: Float
        get() = WindService.nativeBridge.spineApi.trackEntryGetTrackTime(cptr)
        /**
         * Sets the track time of the track entry.
         *
         * @param value The new track time.
         */
        set(value) = WindService.nativeBridge.spineApi.trackEntrySetTrackTime(cptr, value)
    /**
     * Wraps past 1 for looping playback, e.g. time 5 over duration 2 gives 0.5; a zero duration
     * yields NaN.
     */
    val trackTimeNormalized: Float
        get() = (trackTime/trackDuration) % 1f
    /**
     * Same ratio clamped to 0..1, so a finished non-looping entry stays at 1.
     */
    val trackTimeNormalizedClamped: Float
        /**
         * Returns the normalized track time within the bounds of the track.
         *
         * @return The normalized track time between 0.0 and 1.0.
         */
        get() = (trackTime / trackDuration).coerceIn(0f, 1f)
    val isComplete: Boolean
        /**
         * Checks if the track entry is complete.
         *
         * @return true if the track entry is complete, false otherwise.
         */
        get() = WindService.nativeBridge.spineApi.trackEntryIsComplete(cptr)

    /* play */
    private var _timeScale = 1f

    /**
     * Resumes with the last scale set through timeScale (1 by default), undoing stop().
     */
    fun play() {
        WindService.nativeBridge.spineApi.trackEntrySetTimeScale(cptr, _timeScale)
    }

    fun removeListener() {
        WindService.nativeBridge.spineApi.trackEntrySetListener(cptr, rendererHash, null)
    }

    fun runOnComplete(lambda: () -> Unit) {
        setListener { _, type, _, _ ->
            // 3 is the complete event
            if (type == 3) lambda.invoke()
        }
    }

    /**
     * Sets the alpha of the track entry.
     *
     * @param alpha The new alpha value.
     */
    fun setAlpha(alpha: Float) {
        WindService.nativeBridge.spineApi.trackEntrySetAlpha(cptr, alpha)
    }

    fun setAnimationLast(animationLast: Float) {
        WindService.nativeBridge.spineApi.trackEntrySetAnimationLast(cptr, animationLast)
    }

    /**
     * Sets the delay time of the track entry.
     *
     * @param delay The delay time.
     */
    fun setDelay(delay: Float) {
        WindService.nativeBridge.spineApi.trackEntrySetDelay(cptr, delay)
    }

    /**
     * Replaces any listener on this entry; the object is handed to native code, which calls back
     * through onEvent in the companion.
     */
    fun setListener(lambda: (SpineAnimationState, Int, SpineTrackEntry, String) -> Unit) {
        WindService.nativeBridge.spineApi.trackEntrySetListener(cptr, rendererHash,
            object: SpineAnimationStateListener(rendererHash) {
                override fun onEvent(
                    state: SpineAnimationState,
                    type: Int,
                    entry: SpineTrackEntry,
                    name: String
                ) {
                    lambda.invoke(state, type, entry, name)
                }
            })
    }

    /**
     * Sets the looping state of the track entry.
     *
     * @param boolean true to enable looping, false to disable.
     */
    fun setLoop(boolean: Boolean) {
        WindService.nativeBridge.spineApi.trackEntrySetLoop(cptr, boolean)
    }

    /**
     * Updates the mix duration for the current track.
     *
     * @param mixDuration The new mix duration
     */
    fun setMixDuration(mixDuration: Float) {
        WindService.nativeBridge.spineApi.trackEntrySetMixDuration(cptr, mixDuration)
    }

    /**
     * Sets the mix time of the track entry.
     *
     * @param mixTime The new mix time.
     */
    fun setMixTime(mixTime: Float) {
        WindService.nativeBridge.spineApi.trackEntrySetMixTime(cptr, mixTime)
    }

    fun setReverse(boolean: Boolean) {
        WindService.nativeBridge.spineApi.trackEntrySetReverse(cptr, boolean)
    }

    /**
     * Sets whether the track entry uses the shortest rotation.
     *
     * @param boolean The new value for shortest rotation.
     */
    fun setTimeScale(value: Float) {
        timeScale = value
    }

    fun setShortestRotation(boolean: Boolean) {
        WindService.nativeBridge.spineApi.trackEntrySetShortestRotation(cptr, boolean)
    }

    var timeScale: Float
        get() = _timeScale
        @JvmName("setTimeScaleValue") set(value) {
            _timeScale = value
            WindService.nativeBridge.spineApi.trackEntrySetTimeScale(cptr, value)
        }

    /**
     * Sets the end time of the track entry.
     *
     * @param trackEnd The new end time.
     */
    fun setTrackEnd(trackEnd: Float) {
        WindService.nativeBridge.spineApi.trackEntrySetTrackEnd(cptr, trackEnd)
    }

    /**
     * Pauses by zeroing the native time scale while keeping _timeScale, so play() restores the
     * earlier speed.
     */
    fun stop() {
        WindService.nativeBridge.spineApi.trackEntrySetTimeScale(cptr, 0f)
    }

    companion object {
        const val FPS = 30f
        fun frameToSeconds(frame: Int) = frame / FPS
        /**
         * Maps both ends of the frame range: 0..30 becomes 0.0..1.0 seconds.
         */
        fun frameToSeconds(frame: IntRange): ClosedFloatingPointRange<Float> =
            frame.first / FPS..frame.last / FPS
        /**
         * Integer milliseconds at 30 fps: frame 45 gives 45000 / 30 = 1500 ms, truncated toward
         * zero.
         */
        fun frameToMs(frame: Int) = frame * 1000L/(FPS.toLong())
        /**
         * Entry point for native events: raw pointers are wrapped in fresh objects using the
         * listener's renderer hash before dispatch.
         */
        fun onEvent(
            listener: SpineAnimationStateListener,
            statePtr: Long,
            type: Int,
            entryPtr: Long,
            name: String
        ) {
            listener.onEvent(
                SpineAnimationState(statePtr, listener.rendererHash),
                type,
                SpineTrackEntry(entryPtr, listener.rendererHash),
                name
            )
        }
    }
}
