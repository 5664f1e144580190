/*
 * Holds the state of one landscape id: manifest, views, server info, trial, like and counter
 * fields, custom JSON and per-orientation transforms. A copy bound to another thread is kept in
 * step with the main collection's instance. Setters record changes in a pending LandscapeInfoDelta
 * through invalidateAll or requestDelta. apply schedules validate, which clears that delta, hands
 * a sealed copy to mainInfo for local changes, and fires onChange. A thread copy calls
 * syncToMainInfo first, and the isThreadCopy flag marks copied-in changes so they are not sent
 * back the other way.
 */
package yo.lib.mp.model.landscape

import app.json.JsonUtils
import app.analytics.Logger
import app.model.StoreConfig
import runtime.Clock
import debug.DebugFlags
import app.time.TimeUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.file.FileHashes
import rs.core.file.StorageRoots
import rs.core.task.Task2
import rs.core.thread.SealableThreadNode
import rs.core.thread.ThreadBoundJob
import yo.lib.mp.model.landscape.ui.CustomJsonBooleanRepo
import yo.lib.mp.model.landscape.ui.LandscapeCheckBox

/**
 * The id scheme decides localPath in init, and the accessors guarded by assertThread must be
 * called on the thread this SealableThreadNode is bound to.
 */
class LandscapeInfo(val id: String) : SealableThreadNode() {
    companion object {
        const val THUMBNAIL_FILE_SUFFIX = ".thumb_new2"
        const val FILE_NAME_SUFFIX = ".yla"
        const val NO_MEDIA_FILE_NAME = ".nomedia"
        const val MANIFEST_FILE_NAME = "landscape.ywlj"
        const val MANIFEST_FILE_EXTENTION = "ywlj"
        const val DEPTH_MAP_FILE_NAME = "depth_map.jpg"
        const val PARALLAX_MAP_FILE_NAME = "parallax_map.jpg"
        const val MASK_FILE_NAME = "mask.png"
        const val WATER_MASK_FILE_NAME = "water_mask.png"
        const val PHOTO_FILE_NAME = "photo.jpg"
        const val ARCHIVE_FILE_NAME = "landscape.yla"
        const val MASK_MIME_TYPE = "image/png"
        const val PHOTO_MIME_TYPE = "image/jpeg"
        const val MIME_TYPE = "application/yowindow"
        const val FILE_EXTENSION = "yla"
        /**
         * Ids with a file, document, assets or content scheme count as local, and http(s) ids
         * count as remote. An id with none of these prefixes is neither.
         */
        @JvmStatic
        fun isLocal(landscapeId: String) =
            landscapeId.startsWith("file://") || landscapeId.startsWith("document://") || landscapeId.startsWith("assets://") || isContentUrl(landscapeId)
        @JvmStatic
        fun isRemote(landscapeId: String) = landscapeId.startsWith("http:") || landscapeId.startsWith("https:")
        @JvmStatic
        fun isAssetsUrl(landscapeId: String) = landscapeId.startsWith("assets://")
        @JvmStatic
        fun isContentUrl(landscapeId: String) = landscapeId.startsWith("content://")
        fun isNative(landscapeId: String) = NativeLandscapeIds.isNative(landscapeId)
        @JvmStatic
        fun normalizeId(idOrNull: String?): String? {
            var id = idOrNull ?: return null
            if (id.startsWith("file://")) id = id.substring(7)
            if (id.startsWith("assets://")) id = id.substring(9)
            return id
        }

        /**
         * The unzip folder is keyed by the hash of StorageRoots.documentPath(landscapeId). With
         * relativePath "photo.jpg" the result is that folder URL followed by "/photo.jpg".
         */
        fun authoredCachedUrl(landscapeId: String, relativePath: String? = null): String {
            val path = StorageRoots.documentPath(landscapeId)
            val cacheUrl = "cache://landscape/my/unzip/" + FileHashes.hash(path)
            if (relativePath == null) return cacheUrl
            return "${cacheUrl}/${relativePath}"

        }
        @JvmStatic
        fun buildLandscapeIdForLocalAbsolutePath(absolutePath: String) = "file://" + absolutePath
        /**
         * The suffix test ignores case, so "A.YLA" matches, as does any id ending in those three
         * letters even without a dot.
         */
        fun isYlaUrl(landscapeId: String): Boolean {
            return landscapeId.endsWith("yla", true)
        }

        const val TYPE_PLUGIN = "plugin"
        const val TYPE_PICTURE = "picture"
    }
    /**
     * Set by setManifest and copied by setContent. Check it before reading manifest, because
     * _manifest is lateinit.
     */
    @JvmField
    var hasManifest = false

    /**
     * Info from the main collection which this copy is kept synced to.
     */
    lateinit var mainInfo: LandscapeInfo
        /**
         * Assigned only inside ThreadInitTask on the main thread; isMainInfoAvailable tells
         * whether that has happened.
         */
        private set
    var serverInfo: ServerLandscapeInfo? = null
    internal var localPath:String? = null
    /**
     * Backing store for the getX/setX helpers. Each setter installs a new JsonObject rather than
     * editing the old one, so the equality test in setCustomJson can detect a change.
     */
    internal var customJson: JsonObject? = null
    val isNative: Boolean
        get() {
            return isNative(id)
        }
    /**
     * Throws if read before any setManifest call, since it returns the lateinit _manifest.
     */
    val manifest: LandscapeManifest
        get() {
            return _manifest
        }
    /**
     * Two fixed ids are always premium. For other ids the server flag decides, and a missing
     * serverInfo counts as not premium.
     */
    val isPremium: Boolean
        get() {
            if (id == "com.yowindow.station") return true
            if (id == "com.yowindow.ocean") return true
            val premium = serverInfo?.isPremium() ?: false
            return premium
        }

    val isTrialMode: Boolean
        get() {
            // A zero counter means there is no trial. Otherwise, with a counter of 3 and a start 2
            // days ago, 2*86400000 < 3*86400000, so the trial is still on. An unset start counts
            // as in trial.
            if (trialDaysCounter == 0) return false
            // trial length is counted in days
            return TimeUtils.isUnset(trialTimestamp) || Clock.now() - trialTimestamp < trialDaysCounter * 86400000L
        }

    /**
     * Fired by validate with a DeltaEvent that carries the delta collected since the last
     * validate. Thread copies listen to the main instance's signal through onMainInfoChange.
     */
    var onChange = FunctionSignal(true)
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            field = value
        }

    /**
     * defaultView treats index 0 as the default view. Every view added here is also registered as
     * an inter-thread child by addView.
     */
    private val _views = ArrayList<LandscapeViewInfo>()

    val views: List<LandscapeViewInfo>
        get() = _views

    internal var filesExpirationGmt: Long = 0

    internal var isNew = false
    internal var isNotified = true

    internal var isRedownloadPending = false
    private var isReloadPending = false

    internal var timestamp: Long = 0

    /**
     * The last time we did server version check.
     */
    var serverVersionCheckTimestamp: Long = 0
    internal var trialTimestamp: Long = 0 // trial timestamp start

    internal var trialDaysCounter = 0
    internal var isRewardedTrial = false

    /**
     * Whether the user liked or disliked the landscape.
     */
    internal var likeStatus = LikeStatus.DEFAULT

    /**
     * Number of times the user opened the landscape.
     */
    internal var openCounter = 0
    /**
     * Selected by getOrientationInfo and setOrientationInfo, with 1 for portrait and 2 for
     * landscape. setContent copies transforms into these objects in place.
     */
    private var portraitInfo = OrientationInfo()
    private var landscapeInfo = OrientationInfo()
    private lateinit var _manifest: LandscapeManifest
    /**
     * Pending change set: requestDelta creates it on demand and validate clears it, so null means
     * there is nothing to report.
     */
    private var delta: LandscapeInfoDelta? = null
    /**
     * Created once, so every syncToMainInfo call returns the same task instance.
     */
    private val threadInitTask: ThreadInitTask by lazy {
        ThreadInitTask()
    }
    /**
     * Runs when the main instance reports a change. A sealed snapshot of mainInfo is passed to
     * this copy's thread controller and applied there with setContent. A main-side delta flagged
     * isThreadCopy came from a thread copy's push and is skipped here.
     */
    private val onMainInfoChange = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val delta = (value as DeltaEvent).delta as LandscapeInfoDelta
            if (delta.isThreadCopy) return
            val source = mainInfo.copy()
            source.seal()
            threadController?.remove {
                setContent(source)
                // The setters called by setContent opened a delta. Flagging it as a thread copy
                // keeps validate from sending the copied-in state back to mainInfo.
                this@LandscapeInfo.delta?.isThreadCopy = true
            }
        }
    }

    init {
        if (id.startsWith("file://")) {
            setLocalPath(id.replace("file://", ""))
        } else if (id.startsWith("assets://")) {
            setLocalPath(id.replace("assets://", ""))
        } else if (id.startsWith("document://")) {
            setLocalPath(StorageRoots.documentPath(id))
        } else {
            if (id.startsWith("/")) throw IllegalStateException("Absolute file paths as id are not allowed. Id cannot start with \"/\"")
        }
    }

    /**
     * Bound to this node's threadController and runs validate. apply schedules it and requestDelta
     * calls resume on it.
     */
    private val validateAction = ThreadBoundJob(LandscapeInfoClosure(this), "Landscape.validate()", threadController)
    /**
     * With no pending delta this does nothing. If a mainInfo exists and the delta came from local
     * setters, a sealed copy goes to the main thread and is applied to mainInfo. That instance's
     * delta is then flagged isThreadCopy so onMainInfoChange does not echo it. onChange fires
     * last.
     */
    fun validate() {
        assertThread()
        val delta = delta ?: return
        // The delta is cleared before listeners run, so a setter called from an onChange listener
        // opens a new delta instead of changing the one being reported.
        this.delta = null
        if (isMainInfoAvailable() && !delta.isThreadCopy) {
            val source = copy()
            source.seal()
            Clock.mainThread().remove {
                mainInfo.setContent(source)
                mainInfo.delta?.isThreadCopy = true
            }
        }
        val d = DeltaEvent(Event.create(), delta)
        onChange(d)
    }

    /**
     * Besides listing the view, registers it as an inter-thread child of this node.
     */
    fun addView(view: LandscapeViewInfo) {
        _views.add(view)
        addInterThreadChild(view)
    }

    /**
     * Call this after a batch of setters. onChange listeners and mainInfo see the changes only
     * when the scheduled validate runs.
     */
    fun apply() {
        assertThread()
        validateAction.schedule()
    }

    /**
     * The new instance has the same id, so its init derives the same localPath. setContent then
     * fills it, sharing serverInfo and the manifest object by reference. The copy has no mainInfo.
     */
    fun copy(): LandscapeInfo {
        assertThread()
        val result = LandscapeInfo(id)
        result.setContent(this)
        return result
    }

    /**
     * Returns early when already disliked, so repeated calls record nothing.
     */
    fun disLike() {
        assertThread()
        if (likeStatus == LikeStatus.DISLIKED) return
        setLikeStatus(LikeStatus.DISLIKED)
        invalidateAll()
    }

    /**
     * Unsubscribes on the main thread, where ThreadInitTask added the listener. If mainInfo was
     * never assigned there is nothing to remove.
     */
    fun dispose() {
        Clock.mainThread().remove {
            if (isMainInfoAvailable()) {
                mainInfo.onChange.unsubscribe(onMainInfoChange)
            }
        }
    }

    /**
     * Linear search by id. A null viewId matches the view whose id is null, and setManifest uses
     * this to find the default view.
     */
    fun findViewById(viewId: String?): LandscapeViewInfo? {
        val n = views.size
        for (i in 0 until n) {
            val viewInfo = views[i]
            if (viewInfo.id == viewId) return viewInfo
        }
        return null
    }

    /**
     * Expects at least one view. On an empty list, views[0] throws IndexOutOfBoundsException.
     */
    val defaultView: LandscapeViewInfo
        get() {
            assertThread()
            return views[0]
        }

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return JsonUtils.getBooleanOr(customJson, key, defaultValue)
    }

    /**
     * Copies customJson into a map, changes one key and installs a new JsonObject, then apply
     * schedules validation. If the stored value was already the same, the new object equals the
     * old one and no change is recorded.
     */
    fun setBoolean(key: String, value: Boolean) {
        val json = JsonUtils.toMap(customJson)
        JsonUtils.putBoolean(json, key, value)
        setCustomJson(JsonObject(json))
        apply()
    }

    fun getFloat(key: String, defaultValue:Float = Float.NaN): Float {
        return JsonUtils.getFloatOr(customJson, key, defaultValue)
    }

    /**
     * Uses the same copy-and-replace pattern as setBoolean, with putFloatOrRemove deciding whether
     * the key is stored.
     */
    fun setFloat(key: String, value: Float, defaultValue: Float = Float.NaN) {
        val json = JsonUtils.toMap(customJson)
        JsonUtils.putFloatOrRemove(json, key, value)
        setCustomJson(JsonObject(json))
        apply()
    }

    /**
     * Timestamps are stored in customJson as longs, with 0 meaning unset.
     */
    fun getTimestamp(key: String): Long {
        return getLong(key, 0)
    }

    fun setTimestamp(key: String, value: Long) {
        setLong(key, value, 0.toLong())
    }

    /**
     * Stores 0, which setLong passes to putLongOrRemove as both the value and the default.
     */
    fun resetTimestamp(key: String) {
        setTimestamp(key, 0L)
    }

    /**
     * Records the current time from TimeUtils.getCurrentTime under the given key.
     */
    fun setGmtTimestamp(key: String) {
        setTimestamp(key, TimeUtils.getCurrentTime())
    }

    fun getLong(key: String, defaultValue: Long): Long {
        return JsonUtils.getLongOr(customJson, key, defaultValue)
    }

    fun setLong(key: String, value: Long, defaultValue: Long) {
        val json = JsonUtils.toMap(customJson)
        JsonUtils.putLongOrRemove(json, key, value, defaultValue)
        setCustomJson(JsonObject(json))
        apply()
    }

    fun getLocalPath(): String? {
        assertThread()
        return localPath
    }

    /**
     * Checked before any use of mainInfo, because reading an uninitialized lateinit property
     * throws.
     */
    fun isMainInfoAvailable(): Boolean {
        return this::mainInfo.isInitialized
    }

    /**
     * @param orientation 1 - portrait, 2 - landscape
     */
    fun getOrientationInfo(orientation: Int): OrientationInfo {
        assertThread()
        when (orientation) {
            1 -> return portraitInfo
            2 -> return landscapeInfo
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    fun getTimestamp(): Long {
        return timestamp
    }

    fun getCustomJson(): JsonObject? {
        return customJson
    }

    fun getFilesExpirationGmt(): Long {
        return filesExpirationGmt
    }

    fun getLikeStatus(): LikeStatus {
        return likeStatus
    }

    fun getOpenCounter(): Int {
        return openCounter
    }

    fun getTrialDaysCounter(): Int {
        return trialDaysCounter
    }

    fun getTrialTimestamp(): Long {
        return trialTimestamp
    }

    fun isNew(): Boolean {
        return isNew
    }

    fun isNotified(): Boolean {
        return isNotified
    }

    fun isRedownloadPending(): Boolean {
        return isRedownloadPending
    }

    fun isReloadPending(): Boolean {
        return isReloadPending
    }

    fun isRewardedTrial(): Boolean {
        return isRewardedTrial
    }

    /**
     * Each value setter funnels here. The change reaches listeners only when validate runs.
     */
    fun invalidateAll() {
        assertThread()
        assertSeal()
        requestDelta().all = true
    }

    fun isContentUri(): Boolean {
        return isContentUrl(id)
    }

    fun isLiked(): Boolean {
        return likeStatus == LikeStatus.LIKED
    }

    fun like() {
        assertThread()
        if (likeStatus == LikeStatus.LIKED) return
        setLikeStatus(LikeStatus.LIKED)
        invalidateAll()
    }

    /**
     * Returns the pending delta, creating it if needed. When mainInfo exists, isThreadCopy is
     * reset to false, so a local change made after a copied-in one is still pushed to mainInfo.
     * Code that copies state in sets the flag again afterwards. validateAction is resumed on every
     * call.
     */
    fun requestDelta(): LandscapeInfoDelta {
        assertThread()
        var delta = delta
        if (delta == null) {
            delta = LandscapeInfoDelta(this)
            this.delta = delta
        }
        if (isMainInfoAvailable()) delta.isThreadCopy = false
        validateAction.resume()
        return delta
    }

    /**
     * Copies the content of the given info into this one.
     *
     * @param ob To copy content from
     */
    fun setContent(ob: LandscapeInfo) {
        assertThread()
        // The manifest is applied first, because setManifest creates any missing views before the
        // view counts below are compared.
        if (ob.hasManifest) setManifest(ob.manifest)
        serverInfo = ob.serverInfo
        val n = views.size
        // When counts differ, the views are rebuilt from copies. Source indexes at or past
        // manifest.views.size are skipped, so 3 source views with a 2-entry manifest list give
        // copies of indexes 0 and 1.
        if (n != ob.views.size) {
            for (viewInfo in views) removeInterThreadChild(viewInfo)
            _views.clear()
            for ((i,v) in ob.views.withIndex()) {
                if (ob.hasManifest) {
                    if (i >= ob.manifest.views.size) continue
                }
                val viewInfo = v.copy(this)
                addView(viewInfo)
            }
        } else {
            // When counts are equal, views are updated in place by index, which pairs views by
            // position, not by id.
            for ((i,viewInfo) in ob.views.withIndex()) {
                views[i].setContent(viewInfo)
            }
        }
        hasManifest = ob.hasManifest
        setNew(ob.isNew)
        setNotified(ob.isNotified)
        setRedownloadPending(ob.isRedownloadPending)
        setReloadPending(ob.isReloadPending)
        setFilesExpirationGmt(ob.filesExpirationGmt)
        setTimestamp(ob.timestamp)
        setTrialTimestamp(ob.trialTimestamp)
        setTrialDaysCounter(ob.trialDaysCounter)
        setRewardedTrial(ob.isRewardedTrial)
        setLikeStatus(ob.likeStatus)
        serverVersionCheckTimestamp = ob.serverVersionCheckTimestamp
        // A null localPath in the source does not clear this instance's path.
        if (ob.getLocalPath() != null) {
            setLocalPath(ob.getLocalPath())
        }
        setOpenCounter(ob.openCounter)
        portraitInfo.setContent(ob.portraitInfo)
        landscapeInfo.setContent(ob.landscapeInfo)
        // Applied last. Because setCustomJson compares by equality, an equal object records no
        // change.
        setCustomJson(ob.customJson)
    }

    /**
     * Has no thread or seal assertions, unlike most setters here.
     */
    fun setCustomJson(customJson: JsonObject?) {
        if (this.customJson == customJson) return
        this.customJson = customJson
        invalidateAll()
    }

    fun setFilesExpirationGmt(value: Long) {
        assertThread()
        assertSeal()
        if (filesExpirationGmt == value) return
        filesExpirationGmt = value
        invalidateAll()
    }

    fun setLikeStatus(value: LikeStatus) {
        assertThread()
        assertSeal()
        if (likeStatus == value) return
        likeStatus = value
        invalidateAll()
    }

    fun setLocalPath(value: String?) {
        assertThread()
        assertSeal()
        if (DebugFlags.enabled) {
            if (value != null && value.startsWith("file://")) throw IllegalArgumentException("path must NOT contain schema")
            if (id.startsWith("content://")) throw IllegalArgumentException("Document landscapes do NOT have local path")
        }
        localPath = value
    }

    /**
     * Seals the manifest if needed and makes sure a view exists for each manifest view id, handing
     * each its view manifest. The view with null id must exist afterwards, or checkNotNull throws.
     * The change is recorded as a manifest delta, not through invalidateAll.
     */
    fun setManifest(value: LandscapeManifest) {

        assertThread()
        _manifest = value
        if (!value.isSealed) value.seal()
        hasManifest = true
        for (viewManifest in value.views) {
            val viewId = viewManifest.id
            var viewInfo = findViewById(viewId)
            if (viewInfo == null) {
                viewInfo = LandscapeViewInfo(this)
                viewInfo.id = viewId
                addView(viewInfo)
            }
            viewInfo.setManifest(viewManifest)
        }
        val defaultView = checkNotNull(findViewById(null))
        defaultView.setManifest(value.defaultView)
        val ui = manifest.propertiesUi
        ui?.children?.let {
            for (c in it) {
                if (c !is LandscapeCheckBox) continue
                // Default repos backed by customJson are created only on the main-thread instance;
                // on any other thread the checkbox is left without one.
                if (threadController != Clock.mainThread()) continue
                if (c.repo != null) continue
                // create default repo
                c.repo = CustomJsonBooleanRepo(this, c.id, c.default)
            }
        }

        requestDelta().manifest = true
    }

    fun setNew(value: Boolean) {
        if (isNew == value) return
        isNew = value
        invalidateAll()
    }

    fun setNotified(value: Boolean) {
        if (isNotified == value) return
        isNotified = value
        invalidateAll()
    }

    fun setOpenCounter(value: Int) {
        assertThread()
        assertSeal()
        if (openCounter == value) return
        openCounter = value
        invalidateAll()
    }

    /**
     * @param orientation 1 - portrait, 2 - landscape
     */
    fun setOrientationInfo(orientation: Int, value: OrientationInfo) {
        // Replaces the stored object rather than copying into it, and records no delta.
        assertThread()
        when (orientation) {
            1 -> portraitInfo = value
            2 -> landscapeInfo = value
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    fun setRedownloadPending(value: Boolean) {
        if (isRedownloadPending == value) return
        isRedownloadPending = value
        invalidateAll()
    }

    fun setReloadPending(value: Boolean) {
        if (isReloadPending == value) return
        isReloadPending = value
        invalidateAll()
    }

    fun setRewardedTrial(value: Boolean) {
        assertThread()
        assertSeal()
        if (isRewardedTrial == value) return
        isRewardedTrial = value
        invalidateAll()
    }

    fun setTimestamp(value: Long) {
        assertThread()
        assertSeal()
        if (timestamp == value) return
        timestamp = value
        invalidateAll()
    }

    fun setTrialDaysCounter(value: Int) {
        assertThread()
        assertSeal()
        if (trialDaysCounter == value) return
        trialDaysCounter = value
        invalidateAll()
    }

    fun setTrialTimestamp(value: Long) {
        assertThread()
        assertSeal()
        if (trialTimestamp == value) return
        trialTimestamp = value
        invalidateAll()
    }

    fun syncToMainInfo(): Task2 {
        // On the main thread, requires that Clock.isChecking is false. Starting the returned task
        // attaches this instance to the collection's main instance.
        if (threadController == Clock.mainThread()) check(!Clock.isChecking())
        return threadInitTask
    }

    /**
     * Time fields are formatted with TimeUtils.formatTimeHm. The manifest, server info and
     * non-null orientation transforms are added only when present, and each view is listed by
     * index.
     */
    override fun toString(): String {
        val text =
            ("\nid=${id}" +
                    "\nlocalPath=${getLocalPath()}" +
                    "\nisNew=${isNew}" +
                    "\nisNotified=${isNotified}" +
                    "\nisRedownloadPending=${isRedownloadPending}" +
                    "\nisReloadPending=${isReloadPending}" +
                    "\nisPremium=${isPremium}" +
                    "\nisLiked=${isLiked()}" +
                    "\nfilesExpirationGmt=${TimeUtils.formatTimeHm(filesExpirationGmt)}" +
                    "\ntimestamp=${TimeUtils.formatTimeHm(timestamp)}" +
                    "\nserverVersionCheckTimestamp=${TimeUtils.formatTimeHm(serverVersionCheckTimestamp)}" +
                    "\ntrialTimestamp=${TimeUtils.formatTimeHm(trialTimestamp)}" +
                    "\ntrialDaysCounter=${trialDaysCounter}" +
                    "\nisRewardedTrial=${isRewardedTrial}" +
                    "\nlikeStatus=${likeStatus}" +
                    "\nopenCounter=${openCounter}" +
                    "\n        ").trimIndent()
        var product = text;
        if (hasManifest) product += "\nmanifest...\n${manifest.toString()}";
        serverInfo?.let {
            product += "\nserverInfo...\n${it.toString()}";
        }
        if (portraitInfo.transform != null) {
            product += "\nportraitInfo...\n${portraitInfo.toJsonString()}";
        }
        if (landscapeInfo.transform != null) {
            product += "\nlandscapeInfo...\n${landscapeInfo.toJsonString()}";
        }
        for ((i, view) in views.withIndex()) {
            product += "\nview${i}\n$view";
        }
        return product;
    }

    /**
     * Each status is stored as an int. fromInt throws IllegalStateException for any value other
     * than 0, 1 or -1.
     */
    enum class LikeStatus(val status: Int) {
        DEFAULT(0),
        LIKED(1),
        DISLIKED(-1);

        companion object {
            fun fromInt(status: Int): LikeStatus = checkNotNull(values().firstOrNull { it.status == status })
        }
    }

    /**
     * A null transform means no transform is set for that orientation, and toJsonString then
     * returns null.
     */
    class OrientationInfo {
        @JvmField
        var transform: LandscapeTransform? = null

        fun toJsonString(): String? {
            transform ?: return null
            val map = mutableMapOf<String, JsonElement>()
            writeJson(map)
            val json = JsonObject(map)
            return JsonUtils.encodeOrNullLiteral(json)
        }

        /**
         * Writes scale and a nested pan object whose x and y come from pan.values indexes 0 and 1.
         * With no transform the map is left untouched.
         */
        fun writeJson(map: MutableMap<String, JsonElement>) {
            val transform = transform ?: return
            JsonUtils.putDoubleOrRemove(map, "scale", transform.scale.toDouble())
            val pan = mutableMapOf<String, JsonElement>()
            JsonUtils.putFloatOrRemove(pan, "x", transform.pan.values[0])
            JsonUtils.putFloatOrRemove(pan, "y", transform.pan.values[1])
            JsonUtils.putObject(map, "pan", JsonObject(pan))
        }

        /**
         * Any JSON object is accepted, and missing fields default to scale 1 and pan (0, 0). A
         * non-object returns false and leaves the current transform as it was.
         */
        fun readJson(json: JsonElement): Boolean {

            val transform = LandscapeTransform()
            if (json !is JsonObject) return false
            this.transform = transform
            transform.scale = JsonUtils.getFloatOr(json, "scale", 1f)
            JsonUtils.getObject(json, "pan")?.let {
                transform.pan.values[0] = JsonUtils.getFloatOr(it, "x", 0f)
                transform.pan.values[1] = JsonUtils.getFloatOr(it, "y", 0f)
            }
            return true
        }

        /**
         * Four cases. Null to non-null builds a new LandscapeTransform from the source. Non-null
         * to null clears the transform. Null to null stays null. Non-null to non-null assigns in
         * place, keeping the existing transform object.
         */
        fun setContent(orientationInfo: OrientationInfo) {
            if (transform == null) {
                transform = if (orientationInfo.transform != null) LandscapeTransform(orientationInfo.transform!!) else null
                return
            }
            // transform not null
            if (orientationInfo.transform == null) {
                transform = null
                return
            }
            // transform is not null
            transform!!.assign(orientationInfo.transform!!)
        }

        companion object {
            /**
             * Null, empty or unparsable input gives null. A parse exception is recorded through
             * Logger, and a non-object JSON value also gives null.
             */
            fun fromJsonStringOrNull(s: String?): OrientationInfo? {
                if (s == null || s == "") return null
                val parsed = JsonUtils.parseCatching(s) ?: return null
                val element = parsed.element
                if (element == null) {
                    parsed.exception?.let { Logger.recordException(it) }
                    return null
                }
                val result = OrientationInfo()
                if (!result.readJson(element)) return null
                return result
            }
        }
    }

    /**
     * Works in two steps. On the main thread it takes the collection's instance for this id as
     * mainInfo and makes a sealed snapshot. On this node's thread it applies the snapshot, flags
     * the delta and calls done(). isCancelled is checked in both steps, and onMainInfoChange is
     * subscribed once the second step has been passed on.
     */
    inner class ThreadInitTask : Task2() {
        override fun doStart() {
            Clock.mainThread().remove {
                if (isCancelled) return@remove
                val info = LandscapeInfoCollection.get(this@LandscapeInfo.id)
                mainInfo = info
                // An empty view list would make defaultView fail later, so the id and root domain
                // are logged and the task throws.
                if (info.views.isEmpty()) {
                    Logger.w("id", info.id)
                    Logger.w("rootDomain", StoreConfig.rootDomain())
                    throw IllegalStateException("info.views.size is empty")
                }
                val source = mainInfo.copy()
                check(source.views.isNotEmpty())
                source.seal()
                threadController.remove {
                    if (isCancelled) return@remove
                    setContent(source)
                    check(views.isNotEmpty())
                    // As in onMainInfoChange, the copied-in state must not be sent back to
                    // mainInfo by validate.
                    delta?.isThreadCopy = true
                    done()
                }
                mainInfo.onChange.addListenerNow(onMainInfoChange)
            }
        }
    }
}
