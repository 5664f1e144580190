// A stand-in for the Spine part of the native library (rslibMp), which the JVM host does not
// have. It keeps skeletons, bones, skins, attachments, colours, animation states and track
// entries behind handles as the native runtime does and advances tracks in time; animation
// lengths are read from JSON skeleton data (binary .skel data is not decoded, so its animations
// are unknown and last 0 s). Nothing is drawn.
package rs.lib.android

import app.natives.NativeSpineApi
import org.json.JSONArray
import org.json.JSONObject
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineAnimationStateListener
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Keeps skeletons per manager id and gives each skeleton, its state, its animation data, every
 * track entry and every bone a handle from one counter, each looked up in its own map; forget
 * drops all of a skeleton's handles when it or its manager is freed. Animation lengths come from
 * readAnimations, which takes the largest "time" value found anywhere under each animation. They
 * are cached under the name plus atlas names, so a load with no data reuses them. The head of each
 * track's list plays; set calls clear the list, and add calls do too when the queue is disabled.
 * Bone and colour setters store values.
 */
object RsAndroidNativeSpine : NativeSpineApi {

    private class Bone(val name: String) {
        var active = true
        var x = 0f
        var y = 0f
        var scaleX = 1f
        var scaleY = 1f
    }

    private class Skeleton(val id: Int, var name: String, var animations: Map<String, Float>) {
        val ptr = RsAndroidNativeSpine.nextHandle++
        val state = State(this)
        val data = AnimData()
        var skin: String? = null
        var scaleX = 1f
        var scaleY = 1f
        val bones = HashMap<String, Bone>()
        val attachments = HashMap<String, String>()
        val slotColors = HashMap<String, FloatArray>()
        val attachmentColors = HashMap<String, FloatArray>()
        var color = floatArrayOf(1f, 1f, 1f, 1f)
        var darkColor = floatArrayOf(0f, 0f, 0f, 0f)
        val children = HashMap<String, String>()

        fun bone(name: String): Bone = bones.getOrPut(name) { Bone(name).also { RsAndroidNativeSpine.boneOwners[RsAndroidNativeSpine.bonePtr(this, it)] = it } }
    }

    private class AnimData {
        val ptr = RsAndroidNativeSpine.nextHandle++
        var defaultMix = 0f
        val mixes = HashMap<String, Float>()
        val events = ArrayList<Triple<String, Int, String>>()
    }

    private class Entry(val state: State, val trackIndex: Int, val entryId: Int, val animationName: String, var loop: Boolean, var delay: Float) {
        val ptr = RsAndroidNativeSpine.nextHandle++
        var trackTime = 0f
        var animationStart = 0f
        var animationEnd = state.skeleton.animations[animationName] ?: 0f
        var animationLast = 0f
        var mixDuration = 0f
        var mixTime = 0f
        var reverse = false
        var trackEnd = Float.MAX_VALUE
        var alpha = 1f
        var shortestRotation = false
        var timeScale = 1f
        var listener: SpineAnimationStateListener? = null
        var listenerId = 0
        var completed = false
        val duration: Float get() = animationEnd - animationStart
    }

    private class State(val skeleton: Skeleton) {
        val ptr = RsAndroidNativeSpine.nextHandle++
        var timeScale = 1f
        var queueEnabled = true
        var listener: SpineAnimationStateListener? = null
        var listenerId = 0
        val tracks = HashMap<Int, ArrayList<Entry>>()
    }

    private var nextHandle = 1L
    private val managers = HashMap<Int, HashMap<Int, Skeleton>>()
    private val skeletons = HashMap<Long, Skeleton>()
    private val states = HashMap<Long, State>()
    private val animData = HashMap<Long, AnimData>()
    private val entries = HashMap<Long, Entry>()
    private val boneOwners = HashMap<Long, Bone>()
    private val bonePtrs = HashMap<Bone, Long>()
    private var nextSkeletonId = 1
    private val loadedAnimations = HashMap<String, Map<String, Float>>()

    private fun bonePtr(skeleton: Skeleton, bone: Bone): Long = bonePtrs.getOrPut(bone) { nextHandle++ }

    private fun skeleton(managerId: Int, skeletonId: Int): Skeleton? = managers[managerId]?.get(skeletonId)

    /**
     * Animation name to length in seconds: the latest key time of any timeline of the animation.
     */
    private fun readAnimations(data: ByteArray?): Map<String, Float> {
        val out = HashMap<String, Float>()
        if (data == null || data.isEmpty() || data[0] != '{'.code.toByte()) return out
        val animations = JSONObject(String(data, Charsets.UTF_8)).optJSONObject("animations") ?: return out
        for (name in animations.keys()) {
            out[name] = latestTime(animations.get(name))
        }
        return out
    }

    private fun latestTime(node: Any?): Float {
        var t = 0f
        when (node) {
            is JSONObject -> for (key in node.keys()) {
                val v = node.get(key)
                t = maxOf(t, if (key == "time" && v is Number) v.toFloat() else latestTime(v))
            }
            is JSONArray -> for (i in 0 until node.length()) t = maxOf(t, latestTime(node.get(i)))
        }
        return t
    }

    override fun createSpineManager(): Long {
        val id = managers.size + 1
        managers[id] = HashMap()
        return id.toLong()
    }

    override fun destroySpineManager(managerPtr: Long) {
        val skeletonsOfManager = managers.remove(managerPtr.toInt()) ?: return
        for (s in skeletonsOfManager.values) forget(s)
    }

    private fun forget(s: Skeleton) {
        skeletons.remove(s.ptr)
        states.remove(s.state.ptr)
        animData.remove(s.data.ptr)
        for (track in s.state.tracks.values) for (e in track) entries.remove(e.ptr)
        for (bone in s.bones.values) bonePtrs.remove(bone)?.let { boneOwners.remove(it) }
    }

    private fun register(managerId: Int, s: Skeleton, result: LongArray?) {
        managers.getOrPut(managerId) { HashMap() }[s.id] = s
        skeletons[s.ptr] = s
        states[s.state.ptr] = s.state
        animData[s.data.ptr] = s.data
        if (result != null) {
            if (result.isNotEmpty()) result[0] = s.ptr
            if (result.size > 1) result[1] = s.state.ptr
            if (result.size > 2) result[2] = s.data.ptr
        }
    }

    override fun loadSkeleton(managerId: Int, rendererPtr: Long, name: String, atlasNames: Array<String>?, skeletonData: ByteArray?,
                              atlasData: Array<ByteArray>?, result: LongArray?): Int {
        // SpineObject hands the atlas first and the skeleton files after it (in atlasData's place),
        // so the animations are read from whichever of them holds JSON skeleton data. A load with
        // no data (SpineObject.copy) makes another instance of the data loaded under the same names.
        val key = name + atlasNames?.joinToString()
        val animations = if (skeletonData == null && atlasData == null) loadedAnimations[key] ?: emptyMap() else
            HashMap(readAnimations(skeletonData)).also { a ->
                atlasData?.forEach { a.putAll(readAnimations(it)) }
                loadedAnimations[key] = a
            }
        val s = Skeleton(nextSkeletonId++, name, animations)
        register(managerId, s, result)
        return s.id
    }

    override fun setSkeleton(managerId: Int, skeletonId: Int, name: String, pointers: LongArray?) {
        val s = skeleton(managerId, skeletonId) ?: return
        s.name = name
        if (pointers != null) {
            if (pointers.isNotEmpty()) pointers[0] = s.ptr
            if (pointers.size > 1) pointers[1] = s.state.ptr
            if (pointers.size > 2) pointers[2] = s.data.ptr
        }
    }

    override fun freeSkeleton(managerId: Int, skeletonId: Int, force: Boolean): Int {
        val s = managers[managerId]?.remove(skeletonId) ?: return 0
        forget(s)
        return 1
    }

    override fun renderSkeleton(managerId: Int, skeletonId: Int, pass: Int) {
    }

    /**
     * Only the head entry of each track advances, and mixDuration, alpha and reverse are stored
     * but not applied. For a looping entry trackTime is not wrapped and completed stays false, so
     * "complete" is sent on every update once trackTime reaches the duration; the Spine runtime
     * sends it once per finished loop.
     */
    override fun update(managerId: Int, skeletonId: Int, deltaTime: Float) {
        val s = skeleton(managerId, skeletonId) ?: return
        val state = s.state
        for ((trackIndex, track) in state.tracks) {
            val entry = track.firstOrNull() ?: continue
            if (entry.delay > 0f) {
                entry.delay -= deltaTime * state.timeScale
                if (entry.delay > 0f) continue
            }
            entry.animationLast = entry.trackTime
            entry.trackTime += deltaTime * entry.timeScale * state.timeScale
            if (!entry.completed && entry.trackTime >= entry.duration) {
                entry.completed = !entry.loop
                notify(state, trackIndex, entry, "complete")
            }
            if ((entry.completed || entry.trackTime >= entry.trackEnd) && track.size > 1) {
                track.removeAt(0)
                notify(state, trackIndex, entry, "end")
                entries.remove(entry.ptr)
                notify(state, trackIndex, track[0], "start")
            }
        }
    }

    private fun notify(state: State, trackIndex: Int, entry: Entry, event: String) {
        val hash = state.listener?.rendererHash ?: entry.listener?.rendererHash ?: 0
        val stateObject = SpineAnimationState(state.ptr, hash)
        val entryObject = SpineTrackEntry(entry.ptr, hash)
        state.listener?.onEvent(stateObject, trackIndex, entryObject, event)
        entry.listener?.onEvent(stateObject, trackIndex, entryObject, event)
    }

    override fun setBonePosition(managerId: Int, skeletonId: Int, boneName: String, x: Float, y: Float) {
        val bone = skeleton(managerId, skeletonId)?.bone(boneName) ?: return
        bone.x = x
        bone.y = y
    }

    override fun setBoneScale(managerId: Int, skeletonId: Int, boneName: String, scaleX: Float, scaleY: Float) {
        val bone = skeleton(managerId, skeletonId)?.bone(boneName) ?: return
        bone.scaleX = scaleX
        bone.scaleY = scaleY
    }

    override fun getBonePositionForTime(managerId: Int, skeletonId: Int, boneName: String, time: Float, out: FloatArray) {
        getBonePosition(managerId, skeletonId, boneName, out)
    }

    override fun getBonePosition(managerId: Int, skeletonId: Int, boneName: String, out: FloatArray) {
        val s = skeleton(managerId, skeletonId) ?: return
        val bone = s.bone(boneName)
        out[0] = bone.x * s.scaleX
        out[1] = bone.y * s.scaleY
    }

    override fun skeletonFindBone(skeletonPtr: Long, boneName: String): Long {
        val s = skeletons[skeletonPtr] ?: return 0L
        return bonePtr(s, s.bone(boneName))
    }

    override fun setColor(managerId: Int, skeletonId: Int, color: FloatArray, darkColor: FloatArray?) {
        val s = skeleton(managerId, skeletonId) ?: return
        s.color = color.copyOf()
        if (darkColor != null) s.darkColor = darkColor.copyOf()
    }

    override fun setColorForSlot(managerId: Int, skeletonId: Int, slotName: String, color: FloatArray, darkColor: FloatArray?, enabled: Boolean) {
        val s = skeleton(managerId, skeletonId) ?: return
        if (enabled) s.slotColors[slotName] = color.copyOf() else s.slotColors.remove(slotName)
    }

    override fun setColorForAttachment(managerId: Int, skeletonId: Int, attachmentName: String, color: FloatArray) {
        skeleton(managerId, skeletonId)?.attachmentColors?.put(attachmentName, color.copyOf())
    }

    override fun skeletonGetSkin(skeletonPtr: Long): String? = skeletons[skeletonPtr]?.skin

    override fun skeletonSetSkin(skeletonPtr: Long, skinName: String?) {
        skeletons[skeletonPtr]?.skin = skinName
    }

    override fun skeletonSetScaleX(skeletonPtr: Long, scaleX: Float) {
        skeletons[skeletonPtr]?.scaleX = scaleX
    }

    override fun skeletonSetScaleY(skeletonPtr: Long, scaleY: Float) {
        skeletons[skeletonPtr]?.scaleY = scaleY
    }

    /**
     * Bones return to zero position and unit scale here, while the Spine runtime restores the
     * setup values from the skeleton data.
     */
    override fun skeletonSetToSetupPose(skeletonPtr: Long) {
        val s = skeletons[skeletonPtr] ?: return
        for (bone in s.bones.values) {
            bone.x = 0f
            bone.y = 0f
            bone.scaleX = 1f
            bone.scaleY = 1f
        }
        s.attachments.clear()
    }

    override fun skeletonSetAttachment(skeletonPtr: Long, slotName: String, attachmentName: String?) {
        val s = skeletons[skeletonPtr] ?: return
        if (attachmentName == null) s.attachments.remove(slotName) else s.attachments[slotName] = attachmentName
    }

    override fun boneIsActive(bonePtr: Long): Boolean = boneOwners[bonePtr]?.active ?: false

    override fun boneSetActive(bonePtr: Long, active: Boolean) {
        boneOwners[bonePtr]?.active = active
    }

    override fun boneGetX(bonePtr: Long): Float = boneOwners[bonePtr]?.x ?: 0f

    override fun boneGetY(bonePtr: Long): Float = boneOwners[bonePtr]?.y ?: 0f

    override fun boneSetX(bonePtr: Long, x: Float) {
        boneOwners[bonePtr]?.x = x
    }

    override fun boneSetY(bonePtr: Long, y: Float) {
        boneOwners[bonePtr]?.y = y
    }

    override fun boneGetScale(bonePtr: Long): Float = boneOwners[bonePtr]?.scaleX ?: 1f

    /**
     * The world position is the bone's own x times the owning skeleton's scale, with no parent
     * bones or rotation applied, unlike the Spine runtime's world transform.
     */
    override fun boneGetWorldX(bonePtr: Long): Float {
        val bone = boneOwners[bonePtr] ?: return 0f
        val s = skeletons.values.firstOrNull { it.bones[bone.name] === bone } ?: return bone.x
        return bone.x * s.scaleX
    }

    override fun boneGetWorldY(bonePtr: Long): Float {
        val bone = boneOwners[bonePtr] ?: return 0f
        val s = skeletons.values.firstOrNull { it.bones[bone.name] === bone } ?: return bone.y
        return bone.y * s.scaleY
    }

    override fun boneSetScaleX(bonePtr: Long, scaleX: Float) {
        boneOwners[bonePtr]?.scaleX = scaleX
    }

    override fun boneSetScaleY(bonePtr: Long, scaleY: Float) {
        boneOwners[bonePtr]?.scaleY = scaleY
    }

    override fun animDataAddEvent(animDataPtr: Long, animationName: String, frame: Int, eventName: String) {
        animData[animDataPtr]?.events?.add(Triple(animationName, frame, eventName))
    }

    override fun animDataSetDefaultMix(animDataPtr: Long, duration: Float) {
        animData[animDataPtr]?.defaultMix = duration
    }

    override fun animDataSetMix(animDataPtr: Long, fromName: String, toName: String, duration: Float) {
        animData[animDataPtr]?.mixes?.put("$fromName>$toName", duration)
    }

    override fun animStateClearTracks(animStatePtr: Long) {
        val state = states[animStatePtr] ?: return
        for (track in state.tracks.values) for (e in track) entries.remove(e.ptr)
        state.tracks.clear()
    }

    override fun animStateClearTrack(animStatePtr: Long, trackIndex: Int) {
        val state = states[animStatePtr] ?: return
        state.tracks.remove(trackIndex)?.forEach { entries.remove(it.ptr) }
    }

    private fun newEntry(state: State, trackIndex: Int, entryId: Int, name: String, loop: Boolean, delay: Float, replace: Boolean): Long {
        val track = state.tracks.getOrPut(trackIndex) { ArrayList() }
        val previous = track.lastOrNull()
        if (replace || !state.queueEnabled) {
            for (e in track) entries.remove(e.ptr)
            track.clear()
        }
        val entry = Entry(state, trackIndex, entryId, name, loop, delay)
        if (previous != null) {
            entry.mixDuration = state.skeleton.data.mixes["${previous.animationName}>$name"] ?: state.skeleton.data.defaultMix
        }
        track.add(entry)
        entries[entry.ptr] = entry
        return entry.ptr
    }

    // SpineAnimationState passes the renderer's hash in trackIndex's place and the track after it
    // (cptr, rendererHash, trackIndex, ...): the track is the third argument of these calls.
    override fun animStateSetEmptyAnimation(animStatePtr: Long, trackIndex: Int, entryId: Int, mixDuration: Float): Long {
        val state = states[animStatePtr] ?: return 0L
        val ptr = newEntry(state, entryId, trackIndex, "<empty>", false, 0f, true)
        entries[ptr]?.mixDuration = mixDuration
        return ptr
    }

    override fun animStateSetEmptyAnimations(animStatePtr: Long, entryId: Int, mixDuration: Float) {
        val state = states[animStatePtr] ?: return
        for (trackIndex in state.tracks.keys.toList()) animStateSetEmptyAnimation(animStatePtr, entryId, trackIndex, mixDuration)
    }

    override fun animStateAddAnimation(animStatePtr: Long, trackIndex: Int, entryId: Int, animationName: String, loop: Boolean, delay: Float): Long {
        val state = states[animStatePtr] ?: return 0L
        return newEntry(state, entryId, trackIndex, animationName, loop, delay, false)
    }

    override fun animStateAddEmptyAnimation(animStatePtr: Long, trackIndex: Int, entryId: Int, mixDuration: Float, delay: Float): Long {
        val state = states[animStatePtr] ?: return 0L
        val ptr = newEntry(state, entryId, trackIndex, "<empty>", false, delay, false)
        entries[ptr]?.mixDuration = mixDuration
        return ptr
    }

    override fun animStateSetAnimation(animStatePtr: Long, trackIndex: Int, entryId: Int, animationName: String, loop: Boolean): Long {
        val state = states[animStatePtr] ?: return 0L
        return newEntry(state, entryId, trackIndex, animationName, loop, 0f, true)
    }

    override fun animStateGetAnimationDuration(animStatePtr: Long, trackIndex: Int, animationName: String): Float =
        states[animStatePtr]?.skeleton?.animations?.get(animationName) ?: 0f

    override fun animStateSetListener(animStatePtr: Long, entryId: Int, listener: SpineAnimationStateListener?) {
        val state = states[animStatePtr] ?: return
        state.listener = listener
        state.listenerId = entryId
    }

    override fun animStateSetTimeScale(animStatePtr: Long, timeScale: Float) {
        states[animStatePtr]?.timeScale = timeScale
    }

    override fun animStateHasAnimation(animStatePtr: Long, trackIndex: Int, animationName: String): Boolean =
        states[animStatePtr]?.skeleton?.animations?.containsKey(animationName) ?: false

    override fun animStateEnableQueue(animStatePtr: Long) {
        states[animStatePtr]?.queueEnabled = true
    }

    override fun animStateDisableQueue(animStatePtr: Long) {
        states[animStatePtr]?.queueEnabled = false
    }

    override fun animStateGetCurrent(animStatePtr: Long, trackIndex: Int): Long =
        states[animStatePtr]?.tracks?.get(trackIndex)?.firstOrNull()?.ptr ?: 0L

    override fun trackEntryGetAnimationName(entryPtr: Long): String? = entries[entryPtr]?.animationName

    override fun trackEntryIsComplete(entryPtr: Long): Boolean {
        val e = entries[entryPtr] ?: return true
        return e.trackTime >= e.duration
    }

    override fun trackEntryGetTrackTime(entryPtr: Long): Float = entries[entryPtr]?.trackTime ?: 0f

    override fun trackEntryGetTrackRemainingTime(entryPtr: Long): Float {
        val e = entries[entryPtr] ?: return 0f
        return maxOf(0f, e.duration - e.trackTime)
    }

    override fun trackEntryGetAnimationStart(entryPtr: Long): Float = entries[entryPtr]?.animationStart ?: 0f

    override fun trackEntryGetAnimationEnd(entryPtr: Long): Float = entries[entryPtr]?.animationEnd ?: 0f

    override fun trackEntrySetDelay(entryPtr: Long, delay: Float) {
        entries[entryPtr]?.delay = delay
    }

    override fun trackEntrySetMixDuration(entryPtr: Long, duration: Float) {
        entries[entryPtr]?.mixDuration = duration
    }

    override fun trackEntrySetLoop(entryPtr: Long, loop: Boolean) {
        entries[entryPtr]?.loop = loop
    }

    override fun trackEntrySetAnimationEnd(entryPtr: Long, time: Float) {
        entries[entryPtr]?.animationEnd = time
    }

    override fun trackEntrySetAnimationStart(entryPtr: Long, time: Float) {
        entries[entryPtr]?.animationStart = time
    }

    override fun trackEntrySetAnimationLast(entryPtr: Long, time: Float) {
        entries[entryPtr]?.animationLast = time
    }

    override fun trackEntrySetReverse(entryPtr: Long, reverse: Boolean) {
        entries[entryPtr]?.reverse = reverse
    }

    override fun trackEntrySetTrackEnd(entryPtr: Long, time: Float) {
        entries[entryPtr]?.trackEnd = time
    }

    override fun trackEntrySetAlpha(entryPtr: Long, alpha: Float) {
        entries[entryPtr]?.alpha = alpha
    }

    override fun trackEntrySetMixTime(entryPtr: Long, time: Float) {
        entries[entryPtr]?.mixTime = time
    }

    override fun trackEntrySetListener(entryPtr: Long, entryId: Int, listener: SpineAnimationStateListener?) {
        val e = entries[entryPtr] ?: return
        e.listener = listener
        e.listenerId = entryId
    }

    override fun trackEntrySetShortestRotation(entryPtr: Long, shortest: Boolean) {
        entries[entryPtr]?.shortestRotation = shortest
    }

    override fun trackEntrySetTimeScale(entryPtr: Long, timeScale: Float) {
        entries[entryPtr]?.timeScale = timeScale
    }

    override fun trackEntrySetTrackTime(entryPtr: Long, time: Float) {
        entries[entryPtr]?.trackTime = time
    }

    override fun attachSkeletonToSlot(managerId: Int, skeletonId: Int, slotName: String, childName: String?, x: Float, y: Float,
                                      scaleX: Float, scaleY: Float, rotation: Float, alpha: Float, timeScale: Float, childId: Int,
                                      depth: Int, mixTime: Float, visible: Boolean) {
        val s = skeleton(managerId, skeletonId) ?: return
        if (childName.isNullOrEmpty() || !visible) s.children.remove(slotName) else s.children[slotName] = childName
    }

    /**
     * out receives x, y, width and height; with no geometry on the host the box is empty at the origin.
     */
    override fun getBounds(managerId: Int, skeletonId: Int, mode: Int, out: FloatArray) {
        out.fill(0f)
    }

    override fun getSlotAtlasRegion(managerId: Int, skeletonId: Int, slotName: String, out: FloatArray): Int {
        return -1
    }
}
