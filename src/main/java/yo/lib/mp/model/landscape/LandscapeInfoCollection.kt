/*
 * Holds the app-wide map of landscape infos by id and gathers their changes into one delta event.
 * After initComplete, put and each info's change listener add records to a pending
 * LandscapeInfoCollectionDelta. Requesting that delta resumes a main-thread job whose validate
 * applies every info, then emits the delta through onChange and clears it. Before initialization,
 * getOrNull and put skip the thread check and no deltas are kept; after it, every access must be
 * on the main thread.
 */
package yo.lib.mp.model.landscape

import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.core.thread.ThreadBoundJob
import runtime.Clock
import debug.DebugFlags

object LandscapeInfoCollection {
    var isInitialized = false

    private val infoMap = HashMap<String, LandscapeInfo>()
    private var debugInfoMapIterating = false

    var onChange = FunctionSignal()

    /**
     * Pending batch of changes; null means nothing has changed since the last emit.
     */
    private var delta: LandscapeInfoCollectionDelta? = null

    private val validateAction = ThreadBoundJob(::validate, "LandscapeInfoCollection.validate()", Clock.mainThread())

    @JvmStatic
    fun apply() {
        assertMainThread()
        validateAction.schedule()
    }

    private fun applyInvalidInfos() {
        assertMainThread()
        for (key in infoMap.keys) {
            val info = checkNotNull(infoMap[key])
            info.apply()
        }
        debugInfoMapIterating = false
    }

    private fun assertMainThread() {
        Clock.mainThread().checkThread()
    }

    fun has(id: String?): Boolean {
        assertMainThread()
        if (id == null) throw RuntimeException("landscapeId can't be null")
        return infoMap.containsKey(id)
    }

    @JvmStatic
    fun contains(info: LandscapeInfo): Boolean {
        assertMainThread()
        return infoMap[info.id] != null
    }

    @JvmStatic
    operator fun get(landscapeId: String): LandscapeInfo {
        // Throws IllegalStateException when the id is missing; getOrNull is the non-throwing
        // lookup.
        return checkNotNull(getOrNull(landscapeId))
    }

    @JvmStatic
    fun getOrNull(landscapeId: String): LandscapeInfo? {
        if (isInitialized) {
            assertMainThread()
        }
        return infoMap[landscapeId]
    }

    @JvmStatic
    fun put(info: LandscapeInfo?) {
        if (isInitialized) {
            assertMainThread()
        }

        if (info == null) {
            severe("LandscapeInfoCollection.put(), info missing")
            return
        }

        val id = checkNotNull(info.id)
        if (id == "") throw IllegalStateException("landscapeId can't be null")
        check(id != "#temp")
        if (DebugFlags.isCheckDuplicates && infoMap.containsKey(id)) throw RuntimeException("Info collection already has item for $id")

        if (debugInfoMapIterating) throw IllegalStateException("Info map iterating")
        infoMap[id] = info
        // The listener is added later on the main thread, and only if this same info is still
        // stored under the id, so an info that is replaced before then never gets it.
        Clock.mainThread().post {
            if (infoMap[id] === info) info.onChange.addListenerNow(onInfoChange)
        }

        // Puts made before initComplete produce no delta.
        if (isInitialized) {
            val delta = requestDelta()
            delta.put(id, LandscapeInfoDelta(info))
        }
    }

    @JvmStatic
    fun remove(landscapeId: String) {
        assertMainThread()
        if (debugInfoMapIterating) throw IllegalStateException("Info map iterating")

        // Throws when the id is absent, and removal adds no record to the delta.
        val info = checkNotNull(infoMap.remove(landscapeId))
        info.onChange.unsubscribe(onInfoChange)
    }

    private fun validate() {
        assertMainThread()
        if (!validateAction.isScheduled) return
        applyInvalidInfos()
        // With no pending changes, the infos are still applied but no event is emitted.
        var delta = this.delta ?: return
        this.delta = null
        val event = DeltaEvent(Event.create(), delta)
        onChange.emit(event)
    }

    fun initComplete() {
        check(!isInitialized) { "already initialized" }
        isInitialized = true
        this.delta = null
    }

    fun requestDelta(): LandscapeInfoCollectionDelta {
        assertMainThread()
        var delta = this.delta
        if (delta == null) {
            delta = LandscapeInfoCollectionDelta()
            // The first change of a batch wakes the validate job, so any change made before it
            // runs joins the same delta.
            validateAction.resume()
            this.delta = delta
        }
        return delta
    }

    private val onInfoChange = ObjectEventListener<Event> { e ->
        val delta = (e as DeltaEvent).delta as LandscapeInfoDelta
        val id = checkNotNull(delta.info.id)
        val i = this
        if (!isInitialized) return@ObjectEventListener
        i.assertMainThread()
        i.requestDelta().put(id, delta)
    }

}
