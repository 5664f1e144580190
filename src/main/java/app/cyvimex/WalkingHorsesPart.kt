/*
 * Runs a landscape layer that loads two texture atlases, turns each into a movie clip source for
 * one role, and spawns walking animal child parts on the `areas`. `onInit` creates the atlas
 * tasks. `onAttachShallow` either takes the already built sources or starts a one-second preload
 * timer for a randomly chosen role. `loadHorseSource` starts or waits on an atlas task, builds the
 * clips and reports them through a listener. The update timer spawns children through
 * `createNextHorse` and `addHorsePart` until the target count is reached; it is rescheduled after
 * each spawn, removal, visibility change or layout change.
 */
package app.cyvimex

import app.horse.HorseActor
import app.layers.RandomUtils
import app.time.DelayTimer
import app.track.MovieClipVectorSource
import debug.DebugFlags
import device.DeviceInfo
import landscape2.LandscapePart
import app.analytics.Logger
import random.RandomSource
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.core.task.NoopTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.DobContext
import landscape4.UpdateDelta

class WalkingHorsesPart(name: String, parent: String? = null): LandscapePart(name, parent) {
    companion object {
    }

    /**
     * Must be assigned before attach, because `createNextHorse` and `scheduleHorsesUpdate` read it
     * and an unset `lateinit` throws.
     */
    lateinit var areas: ArrayList<HorseArea>
    /**
     * Counts role 1 spawns; while it equals exactly 1, role 1 is not picked.
     */
    private var walkCount: Int = 0
    /**
     * Counts role 0 spawns; the second one gets a different name and tint.
     */
    private var millieCount: Int = 0
    /**
     * Counts `roleLoadCounter` callbacks, including null ones; at 2 the preload task is completed.
     */
    private var loadedSourceCount: Int = 0

    private lateinit var rolesLoadedTask: NoopTask

    private lateinit var horseAtlasTasks: Array<TextureAtlasLoadTask?>
    private lateinit var horseSources: Array<MovieClipVectorSource?>
    var baseScale = 1f
    /**
     * Sources the spawner may use, indexed by role; a slot can stay null after `horseSources` has
     * it, until the attach or preload path copies it in.
     */
    private var roleSources = arrayOfNulls<MovieClipVectorSource>(2)
    /**
     * -1 means no role is waiting for preload.
     */
    private var myRoleToPreload = -1
    private val myPreloadTimer = DelayTimer(1000, 1)
    /**
     * The delay given here is overwritten by `scheduleHorsesUpdate` before each start.
     */
    private val myUpdateTimer = DelayTimer(1000, 1)


    init {
        // Copied to every child in `addHorsePart`, so children sort at the same depth as this
        // part.
        pseudoZ = 1000f
    }

    fun getHorseSource(role: Int) = horseSources[role]

    fun removeHorsePart(part: CyviMexPart) {
        // Balances the `acquire` done in `addHorsePart`; throws if that role's source was never
        // set.
        checkNotNull(roleSources[part.horse.role]).release()
        part.dispose2()
        scheduleHorsesUpdate()
    }

    private fun createAtlasTasks() {
        val variant = if (DeviceInfo.dpi() >= 240) 3 else -1
        val atlasNames = arrayOf("landscape/share/animal/horse", "landscape/share/animal/cow")
        horseAtlasTasks = arrayOfNulls(atlasNames.size)
        horseSources = arrayOfNulls(atlasNames.size)
        // The array index is the role, so role 0 uses the first atlas and role 1 the second.
        horseAtlasTasks[0] = TextureAtlasLoadTask(renderer, atlasNames[0], 2).also {
            it.variantIndex = variant
        }
        horseAtlasTasks[1] = TextureAtlasLoadTask(renderer, atlasNames[1], 2).also {
            it.variantIndex = variant
        }
    }

    /**
     * Takes one of three paths: a cached source is returned at once, a finished task builds clips
     * now, and otherwise the listener waits for the task's finish signal.
     */
    fun loadHorseSource(role: Int, callback: MovieClipVectorSource.Listener) {
        if (horseSources[role] != null) {
            callback.onDispose(horseSources[role])
            return
        }
        val atlasTask = horseAtlasTasks[role] ?: return
        if (atlasTask.isFinished) {
            attachSourceCallback(role, atlasTask, callback)
            return
        }
        // Added before `start` so a finish is not missed. It removes itself so it runs once per
        // call.
        atlasTask.onFinishSignal.addListener(object: ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                atlasTask.onFinishSignal.removeListener(this)
                attachSourceCallback(role, atlasTask, callback)
            }
        })
        // An earlier call may already have started this task, so it is started only once.
        if (!atlasTask.isRunning) {
            atlasTask.start()
        }
    }

    private fun attachSourceCallback(role: Int, task: TextureAtlasLoadTask, callback: MovieClipVectorSource.Listener) {
        task.getAtlasAsync(object : TextureAtlasLoadTask.Callback2 {
            override fun onLoaded(atlas: TextureAtlas?) {
                // A failed atlas is reported as null, and nothing is cached, so a later call tries
                // again through the task.
                if (atlas == null) {
                    callback.onDispose(null)
                    return
                }
                // Caching here makes later calls for this role return at the first check.
                horseSources[role] = HorseActor.createClips(role, atlas)
                callback.onDispose(horseSources[role])
            }
        })
    }

    override fun onInit() {
        createAtlasTasks()
    }

    override fun onAttachShallow() {
        // Equal odds of role 0 or 1.
        val role = if (RandomSource.generator.nextFloat() < 0.5f) 0 else 1
        roleSources[0] = getHorseSource(0)
        roleSources[1] = getHorseSource(1)
        // Preload starts only when role 0 has no source yet, and it then loads the random role,
        // not necessarily role 0.
        if (roleSources[0] == null) {
            if (role == -1) {
                Logger.instance.logException(IllegalStateException("role is -1"))
            }
            myRoleToPreload = role
            myPreloadTimer.tickEvent.addListener(preloadListener)
            myPreloadTimer.start()
        }
        // Spawns one animal at once instead of waiting for the timer, but only outside winter and
        // manual mode.
        if (isNotWinter() && hasSources() && !DebugFlags.manualMode) {
            spawnStartingHorse()
        }
        // Only the listener is attached here; `scheduleHorsesUpdate` decides whether the timer
        // actually runs.
        myUpdateTimer.tickEvent.addListener(timerListener)
        scheduleHorsesUpdate()
    }

    override fun onDetach() {
        // Children release their sources before the timers stop; `sourceReadyCallback` checks
        // `attached`, so loads that finish after detach are dropped.
        removeAllHorses()
        myPreloadTimer.tickEvent.removeListener(preloadListener)
        myPreloadTimer.stop()
        myUpdateTimer.tickEvent.removeListener(timerListener)
        myUpdateTimer.stop()
    }

    override fun onDispose() {
        horseAtlasTasks[0]?.let {
            if (!it.isFinished) {
                it.cancel()
            }
            // Only a successful task holds an atlas, so `requireAtlas` is called just then.
            if (it.isSuccess) {
                it.requireAtlas().release()
            }
        }
        horseAtlasTasks[1]?.let {
            if (!it.isFinished) {
                it.cancel()
            }
            if (it.isSuccess) {
                it.requireAtlas().release()
            }
        }
        horseSources[0]?.let {
            it.dispose()
        }
        horseSources[1]?.let {
            it.dispose()
        }
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (!hasSources()) return
        // Horse positions depend on the view, so only layout or size changes cause a refresh.
        if (!delta.layoutChanged && !delta.sizeChanged) return
        refreshHorses()
    }

    private fun refreshHorses() {
        if (!isNotWinter()) {
            // In winter every child is removed; the following schedule then stops the timer,
            // because `isNotWinter` is false.
            removeAllHorses()
        }
        scheduleHorsesUpdate()
    }

    override fun matchesName(s: String?): Boolean {
        // The string "q" spawns an extra standing animal at a random position, ignoring the target
        // count.
        return if ("q" == s && hasSources()) {
            spawnHorseAndStart()
            true
        } else false
    }

    private fun spawnHorseAndStart() {
        val horse = createNextHorse()
        horse.randomizePosition()
        horse.playStandScript()
    }

    override fun onVisibleChanged(isVisible: Boolean) {
        // Pauses spawning while hidden; showing again re-evaluates the target count.
        myUpdateTimer.running = (isVisible)
        if (isVisible) {
            scheduleHorsesUpdate()
        }
    }

    private fun isNotWinter() : Boolean {
        return context2.season.getSeasonId() != "winter";
    }

    private val preloadListener = object: ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            tickIgnitePreload(value)
        }
    }


    private val sourceReadyCallback = object: MovieClipVectorSource.Listener {
        override fun onDispose(mcSource: MovieClipVectorSource?) {
            // Sources that arrive after detach or arrive null are ignored, and the pending role
            // stays set.
            if (!attached) return
            if (mcSource == null) return
            if (myRoleToPreload == -1) {
                severe("WalkingHorsesPart.onMovieClipVectorSourceReady(), myRoleToPreload = -1, skipped")
                return
            }
            roleSources[myRoleToPreload] = mcSource
            myRoleToPreload = -1
            if (isNotWinter()) scheduleHorsesUpdate()
        }
    }

    private val roleLoadCounter = object: MovieClipVectorSource.Listener {
        override fun onDispose(mcSource: MovieClipVectorSource?) {
            loadedSourceCount++
            if (loadedSourceCount == 2) {
                rolesLoadedTask.done()
            }
        }
    }

    private val timerListener: ObjectEventListener<DelayTimer> = object: ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            onTimerFinished(value)
        }
    }

    /**
     * Throws unless at least one role has a source; the chosen role's own slot is also checked and
     * throws if null.
     */
    fun addHorsePart(role: Int, area: HorseArea): CyviMexPart {
        if (!hasSources()) throw IllegalStateException("WalkingHorsesPart.addHorsePart(), source missing, skipped")
        val clips = checkNotNull(roleSources[role]).acquire()
        // The child is not added yet, so with no children the name ends in 1.
        val horsePart = CyviMexPart(this, area, role, clips, "horse" + (children.size + 1))
        horsePart.pseudoZ = pseudoZ
        // The density of the first frame's texture decides the scale. For example, if
        // `scaleFor(idx)` is 2 and `scaleFor(1)` is 1, the scale is 2 and the child's `baseScale`
        // becomes `baseScale`/2.
        val densityIndex = clips[0].frames[0].texture.sourceIndex
        var scale = 1f
        if (densityIndex != -1) {
            scale = DobContext.scaleFor(densityIndex) / DobContext.scaleFor(1)
        }
        horsePart.baseScale = baseScale / scale
        val y = area.normalizedY * viewScale
        horsePart.horse.worldY = y
        // Marks the area as used by this child.
        area.reserve()
        return horsePart
    }

    override fun createPreloadTask(): Task2? {
        // Returns null outside manual and preload modes; otherwise it loads both roles and returns
        // a task that `roleLoadCounter` completes after both callbacks.
        if (!DebugFlags.manualMode && !DebugFlags.preloadMode) return null
        rolesLoadedTask = NoopTask()
        loadHorseSource(0, roleLoadCounter)
        loadHorseSource(1, roleLoadCounter)
        return rolesLoadedTask
    }

    private fun tickIgnitePreload(e: DelayTimer) {
        if (myRoleToPreload == -1) {
            severe("WalkingHorsesPart.tickIgnitePreload(), myRoleToPreload is -1, skipped")
            return
        }
        // Loads the role chosen in `onAttachShallow`; `sourceReadyCallback` stores it and clears
        // the pending role.
        loadHorseSource(myRoleToPreload, sourceReadyCallback)
    }

    private fun hasSources(): Boolean {
        return roleSources[0] != null || roleSources[1] != null
    }

    private fun spawnStartingHorse() {
        if (roleSources[0] != null) {
            areas.size
        }
        createNextHorse().walkIn()
    }

    private fun removeAllHorses() {
        if (!hasSources()) return
        // The loop ends only because `dispose2` takes the child out of `children`; it always
        // removes the last child first.
        while (children.size != 0) {
            val horsePart = children[children.size - 1] as CyviMexPart
            val role = horsePart.horse.role
            val source = checkNotNull(roleSources[role])
            source.release()
            horsePart.dispose2()
        }
    }

    private fun spawnNextHorse() {
        val horse = createNextHorse()
        horse.walkIn()
    }

    private fun onTimerFinished(timer: DelayTimer) {
        if (DebugFlags.manualMode) {
            // Manual mode spawns only on request.
            return // do not auto-respawn
        }
        spawnNextHorse()
        scheduleHorsesUpdate()
    }

    private fun scheduleHorsesUpdate() {
        // Target count: 1 when role 0 has no source. Otherwise it is 1 for a single area whose
        // `startX` differs from its `endX`, and 2 in every other case, such as two areas.
        val horsesCount = if (roleSources[0] != null) if (areas.size == 1 && areas[0].startX != areas[0].endX) 1 else 2 else 1
        val needTick = isLandscapePlaying() && hasSources() && isNotWinter() && children.size < horsesCount
        // Nothing changes when the timer is already in the wanted state.
        if (needTick == myUpdateTimer.isRunning()) return
        if (!needTick) {
            myUpdateTimer.stop()
            return
        }
        // The first animal comes after 1 s; later ones after 10 to 60 s, so a draw of 25.3 gives
        // 25300 ms.
        val d: Float = if (children.size > 0) {
            RandomUtils.randomFloat(10f, 60f) * 1000
        } else {
            1000f
        }
        if (!DebugFlags.manualMode) {
            myUpdateTimer.delay = d.toLong()
            myUpdateTimer.cancel()
            myUpdateTimer.start()
        }
    }

    private fun createNextHorse(): CyviMexPart {
        // Avoids putting the new child on the same area object as the first child when another
        // area exists, by switching to index 1 or 0.
        val lastToAdd = if (children.size != 0) (children[0] as CyviMexPart).area else null
        val index = RandomUtils.randomInt(0, areas.size - 1)
        var area = areas[index]
        if (lastToAdd != null && area === lastToAdd && areas.size > 1) {
            area = areas[if (index == 0) 1 else 0]
        }
        val hasMillie = roleSources[0] != null
        val hasMarfa = roleSources[1] != null
        // Role 0 is chosen when it is loaded and either the draw is at least 0.5 or role 1 is not
        // usable. For example, if the first spawn goes to role 1, `walkCount` becomes 1 and the
        // next spawn must use role 0.
        val canUseMarfa = if (walkCount != 1) hasMarfa else false
        val role: Int
        if (hasMillie && (!(RandomSource.generator.nextFloat() < 0.5f) || !canUseMarfa)) {
            millieCount++
            role = 0
        } else {
            walkCount++
            role = 1
        }
        val horsesPart = addHorsePart(role, area)
        addChild2(horsesPart)
        // White by default. For role 0 a 5% draw overrides the name and tint, and a special
        // calendar day overrides both again.
        var color = 0xFFFFFF
        if (role == 0) {
            horsesPart.horseName = "Millie"
            if (millieCount == 2) {
                horsesPart.horseName = "Franky"
                color = 0xE5E4E4
            }
            if (RandomSource.generator.nextFloat() < 0.05f) {
                horsesPart.horseName = "Oilly"
                color = 0x555555
            }
            if (context2.world.calendar.isSpecialDay()) {
                horsesPart.horseName = "Billy"
                if (millieCount == 2) {
                    horsesPart.horseName = "Washy"
                    color = 0xEDBE8A
                } else {
                    color = 0xBF9260
                }
            }
        } else {
            horsesPart.horseName = "Marfa"
        }
        horsesPart.colorTint = color
        return horsesPart
    }


}
