/*
 * Runs grandpa's autonomous routine in the village as a loop of scene scripts and random-length
 * pauses. start registers the weather listener, resets the shared Mood and then either picks an
 * action at once or waits one delay first. Each finished scene advances the Mood by its elapsed
 * time and schedules a DelayScript. Each finished delay advances the Mood by its seconds and calls
 * advanceScript again. advanceScript picks candidates by weight and filters them through the
 * catalog conditions in canRunScript, while onPrepare chooses the skeleton and skin before the
 * spine is built.
 */
package app.grandpa

import spine.actor.SpineActor
import app.character.AnimationNames
import mood.Mood
import app.village.chicken.ScriptChicken
import kotlin.math.max
import kotlin.random.Random
import kotlin.random.nextInt
import landscape2.LandscapeView
import util.MathUtil
import graphics.math.Vec2
import app.time2.NameHashes
import runtime.Clock
import debug.DebugFlags
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.InputEvent
import script.DelayScript
import script.Script
import app.time.TimeUtils
import random.RandomSource
import app.layers.WeightedPicker
import app.village.ActivityCatalog
import app.village.YoScriptCondition
import app.village.HeldItemBase
import app.village.HumanSpineController
import app.village.RegionTracker
import app.village.ScriptBase2
import app.village.VillageLandscape

class GrandpaActor(private val view: LandscapeView) : HeldItemBase(view) {

    enum class ActionStatus {
        SUCCESS,
        FAILED
    }

    /**
     * The cast throws at construction unless the view's landscape is a VillageLandscape.
     */
    private val winterLandscape = view.landscape as VillageLandscape
    /**
     * Lazy, so the village life and the catalog are read on first use, not while the actor is
     * constructed.
     */
    private val villageContext by lazy { winterLandscape.life }
    private val specsByName by lazy { ActivityCatalog.catalog }
    /**
     * Built with the fixed seed 1, unlike rangeRandom, which is seeded from the clock; only
     * playRandomScript draws from it.
     */
    private val choiceRandom = RandomSource(1)
    /**
     * Supplies the delay durations in playDelayScript and the GrandpaArtist variant in
     * chooseFullAction.
     */
    private val rangeRandom = Random(Clock.now())
    /**
     * The Mood is shared with most scenes, which take it as a constructor argument, so scene logic
     * and the pick weights read and change the same state.
     */
    private val state = Mood(view)
    private var skeletonName = "grandpa"
    private var skinOverride: String? = null
    /**
     * Position in skinList; cycleSkin moves it and wraps it with a modulo.
     */
    private var skinIndex = 0
    /**
     * Registered in doStageAdded and removed in doStageRemoved, so taps are handled only while the
     * actor is on stage.
     */
    private val tapHandler = TapHandlerA(this)
    // Kept so that doDispose removes the same listener that start added.
    private val weatherListener = ObjectEventListener<Any?> { resetState() }
    /**
     * Closes each pause. It converts the delay's milliseconds into seconds for the Mood, so 25000
     * ms advances it by 25 s, and then picks the next action. A cancelled delay is ignored, so
     * cancelling never starts another cycle.
     */
    private val delayListener = object : ObjectEventListener<Script.ScriptEvent> {
        override fun onEvent(event: Script.ScriptEvent) {
            val script = event.script
            if (script.isCancelled) {
                return
            }
            // The cast holds because this listener is attached only in playDelayScript.
            val delayScript = script as DelayScript
            state.advance(delayScript.timeoutMs / 1000f)
            advanceScript()
        }
    }
    /**
     * Closes each scene. It advances the Mood by the scene's elapsed time and then schedules a
     * pause, so scenes and delays alternate. Cancelled scenes are skipped, and this includes those
     * cancelled inside advanceScript.
     */
    private val scriptEndListener = object : ObjectEventListener<Script.ScriptEvent> {
        override fun onEvent(event: Script.ScriptEvent) {
            val script = event.script
            if (script.isCancelled) {
                return
            }
            // Every script that gets this listener must be a ScriptBase2, or this cast throws when
            // the script ends.
            val scriptBase = script as ScriptBase2
            state.advance(scriptBase.elapsedTime)
            playDelayScript()
        }
    }

    init {
        name = "grandpa"
        setAssetName("grandpa")
        setAssetDir("grandpa")
        setAssetFiles(arrayOf("grandpa.skel", "fisherman.skel"))
        setAnimationName("walk/0")
        direction = 1
        setScale(0.78124994f)
        setStepLength(54.687496f)
        setIdleSpeed(17.187498f)
        backSpeed = 10.937499f
    }

    /**
     * The index is incremented before it is used, so the first tap shows the second skin. For
     * example, index 4 in the five-entry WEST list becomes 5 % 5 = 0, which is "american". Nothing
     * happens unless the village allows skin switching.
     */
    internal fun cycleSkin(e: InputEvent?) {
        if (!villageContext.isSkinSwitchEnabled) {
            return
        }
        skinIndex++
        val skins = skinList()
        skinIndex %= skins.size
        // Resetting to the setup pose after the skin change lets the new skin's attachments take
        // effect.
        spineObject.skeleton.setSkin(skins[skinIndex])
        spineObject.skeleton.setToSetupPose()
    }

    /** Puts grandpa's skeleton back into its setup pose. */
    fun resetPose() {
        spineObject.skeleton.setToSetupPose()
    }

    private fun resetState() {
        state.reset()
    }

    /**
     * Mood stage 0 limits grandpa to the two-entry simple pool; any other stage opens the full
     * pool.
     */
    private fun chooseAction(): Pair<ActionStatus, BaseScene?> {
        return if (state.getStage() == 0) chooseSimpleAction() else chooseFullAction()
    }

    private fun chooseSimpleAction(): Pair<ActionStatus, BaseScene?> {
        // With equal weights, the pick is between GrandpaSingleAction types 0 and 3.
        val index = WeightedPicker(
            *arrayOf(
                1f to 0,
                1f to 1
            )
        ).pick()
        return when (index) {
            0 -> ActionStatus.SUCCESS to GrandpaSingleAction(this, 0)

            1 -> ActionStatus.SUCCESS to GrandpaSingleAction(this, 3)

            else -> throw Exception("Unknown action")
        }
    }

    /**
     * The weights total 25 ones plus 0.4 for entry 10 plus entries 11, 20 and 23. When happy and
     * calm, this gives 25 + 0.4 + 9 + 9 + 100 = 143.4, of which entry 23 alone carries 100. When
     * neither, it gives 25 + 0.4 + 1 + 0.1 + 100 = 126.5. The scenes returned here have not yet
     * been checked against their conditions; advanceScript does that.
     */
    private fun chooseFullAction(): Pair<ActionStatus, BaseScene?> {
        // Weighted random choice of the next activity; the index selects the branch below.
        val index = WeightedPicker(
            *arrayOf(
                1f to 0,
                1f to 1,
                1f to 2,
                1f to 3,
                1f to 4,
                1f to 5,
                1f to 6,
                1f to 7,
                1f to 8,
                1f to 9,
                0.4f to 10,
                (if (state.isHappy()) 9f else 1f) to 11,
                1f to 12,
                1f to 13,
                1f to 14,
                1f to 15,
                1f to 16,
                1f to 17,
                1f to 18,
                1f to 19,
                (if (!state.isCalm) 0.1f else 9f) to 20,
                1f to 21,
                1f to 22,
                100f to 23,
                1f to 24,
                1f to 25,
                1f to 26,
                1f to 27,
                1f to 28
            )
        ).pick()
        // Most branches return SUCCESS with a fresh, unstarted scene. Branches 7, 19, 21, 23 and
        // 24 delegate to helpers. Branches 7 and 19 may already have started their scene. Branch
        // 21 and the failure paths can return a null scene.
        return when (index) {
            0 -> ActionStatus.SUCCESS to GrandpaWorkoutScene(
                this,
                0,
                state
            )

            1 -> ActionStatus.SUCCESS to GrandpaWorkoutScene(
                this,
                1,
                state
            )

            2 -> ActionStatus.SUCCESS to GrandpaSwimmingScene(
                this,
                false,
                state
            )

            3 -> ActionStatus.SUCCESS to GrandpaSwimmingScene(
                this,
                true,
                state
            )

            4 -> ActionStatus.SUCCESS to WellScene(this)
            5 -> ActionStatus.SUCCESS to GrandpaWoodcutter(this, state)
            6 -> ActionStatus.SUCCESS to WanderScene(this, state)
            // A null dog gives FAILED, and advanceScript then tries another pick.
            7 -> startTargetedScript(villageContext.dogActor, 0) { script ->
                script.setOpenState(state.getOpenState())
            }

            8 -> ActionStatus.SUCCESS to GrandpaSunbathe(this)

            9 -> ActionStatus.SUCCESS to GrandpaDigging(this, state)
            10 -> ActionStatus.SUCCESS to GrandpaMushrooms(this, state)
            11 -> ActionStatus.SUCCESS to GrandpaBench(
                this,
                0,
                state
            )

            12 -> ActionStatus.SUCCESS to ShamanScene(this, state)
            13 -> ActionStatus.SUCCESS to GrandpaAppleTree(this, state)
            14 -> ActionStatus.SUCCESS to MowerScene(this, state)
            15 -> ActionStatus.SUCCESS to GrandpaArtist(
                this,
                rangeRandom.nextInt(2)
            )

            16 -> ActionStatus.SUCCESS to SleddingScene(this, state)
            17 -> ActionStatus.SUCCESS to GrandpaSki(this, state)
            18 -> ActionStatus.SUCCESS to GrandpaIceSkating(this, state)
            // SnowmanScene is checked and started here. advanceScript's isRunning test keeps it
            // from being started a second time.
            19 -> runScriptWithSetup(0) { script -> script.setOpenState(state.getOpenState()) }
            20 -> ActionStatus.SUCCESS to GrandpaCoffee(this, state)
            // Success comes with no scene, so advanceScript returns without starting a scene or a
            // delay in this call.
            21 -> trySetFlag()
            22 -> ActionStatus.SUCCESS to PursuitScene(this)
            23 -> pickMostFrequent()
            24 -> createVariant()
            25 -> ActionStatus.SUCCESS to GrandpaWorkoutScene(
                this,
                2,
                state
            )

            26 -> ActionStatus.SUCCESS to GrandpaBench(
                this,
                3,
                state
            )

            27 -> ActionStatus.SUCCESS to GrandpaBench(
                this,
                1,
                state
            )

            28 -> ActionStatus.SUCCESS to GrandpaBench(
                this,
                2,
                state
            )

            else -> throw Exception("Unknown action")
        }
    }

    /**
     * Tallies chickens per pose; the first chicken seen in a pose stores 1.
     */
    private fun countValue(map: MutableMap<Int, Int>, chicken: ScriptChicken) {
        map[chicken.pose] = map[chicken.pose]?.plus(1) ?: 1
    }

    /**
     * Returns false while a delay is running or when no BaseScene is current. Otherwise it returns
     * true for a GrandpaSingleAction whose command is a door, gun or peep-out action, or for any
     * scene whose command is a home-in or home-out task.
     */
    fun isInPickScript(): Boolean {
        if (isBusy()) {
            return false
        }
        val current = script ?: return false
        if (current !is BaseScene) {
            return false
        }
        if (current is GrandpaSingleAction) {
            if (listOf(
                    GrandpaSingleAction.DoorAnimAction::class,
                    GrandpaSingleAction.GunAction::class,
                    GrandpaSingleAction.PeepOutAction::class
                ).contains(current.commandType)) {
                return true
            }
        }
        return listOf(
            HumanSpineController.HomeInTask::class,
            HumanSpineController.HomeOutTask::class
        ).contains(current.commandType)
    }

    fun setSkinOverride(skin: String?) {
        skinOverride = skin
    }

    /**
     * The same eight-value transform goes to every slot in AnimationNames.slots; only the fourth
     * multiplier changes, to 1 or 0.
     */
    fun setSkinSlotsVisible(visible: Boolean) {
        val value = if (visible) 1f else 0f
        val multiply = floatArrayOf(1f, 1f, 1f, value, 0f, 0f, 0f, 0f)
        for (name in AnimationNames.slots) {
            spineObject.setSlotColorTransform(name, multiply)
        }
    }

    fun setSkeletonName(name: String) {
        skeletonName = name
    }

    /**
     * This and the other play… and start… entry points that take no target run their scene
     * directly with the end listener and never call canRunScript, so the catalog's season, weather
     * and hour conditions do not apply to them.
     */
    fun playSpecScript(type: Int) {
        val script = GrandpaAppleTree(this, state, type)
        script.events.addListener(scriptEndListener)
        runScript(script)
    }

    fun playNapScript(type: Int, variant: Int = 0) {
        val script = GrandpaArtist(this, type, variant)
        script.events.addListener(scriptEndListener)
        runScript(script)
    }

    fun playBlinkScript(type: Int, variant: Int = 0) {
        val script = GrandpaBench(this, type, state, variant)
        script.events.addListener(scriptEndListener)
        runScript(script)
    }

    fun playGreetScript(type: Int) {
        val script = GrandpaCoffee(this, state, type)
        script.events.addListener(scriptEndListener)
        runScript(script)
    }

    fun playDrinkScript(type: Int) {
        val script = GrandpaDigging(this, state, type)
        script.events.addListener(scriptEndListener)
        runScript(script)
    }

    /**
     * The target is only checked for null; the DogPlayScene is built from this actor and the Mood
     * alone. beforeRun runs after the condition check and before the listener is attached and the
     * scene starts, so it can configure the scene.
     */
    fun startTargetedScript(
        target: SpineActor?,
        type: Int,
        beforeRun: (BaseScene) -> Unit
    ): Pair<ActionStatus, BaseScene?> {
        target ?: return ActionStatus.FAILED to null
        val script = DogPlayScene(this, state, type)
        if (!canRunScript(script)) {
            return ActionStatus.FAILED to null
        }
        beforeRun(script)
        script.events.addListener(scriptEndListener)
        runScript(script)
        return ActionStatus.SUCCESS to script
    }

    /**
     * At stage 0, single action 3 is chosen when MathUtil.ratio of the current level exceeds 0.5,
     * else 0. At other stages, 5 is chosen at night, else 4. The level is read before it is
     * lowered. At stage 0 it becomes 0.05; otherwise it drops by 0.1 with a floor of 0.05, so 0.3
     * gives 0.2 and 0.12 gives 0.05.
     */
    fun startStatusScript() {
        if (releasePending) {
            return
        }
        val script = if (state.getStage() == 0) {
            val intensity = MathUtil.ratio(state.getLevel(), 0.1f, 0f)
            if (intensity > 0.5f) {
                GrandpaSingleAction(this, 3)
            } else {
                GrandpaSingleAction(this, 0)
            }
        } else {
            if (view.context.astro.isNight()) {
                GrandpaSingleAction(this, 5)
            } else {
                GrandpaSingleAction(this, 4)
            }
        }
        if (state.getStage() == 0) {
            state.setLevel(0.05f)
        } else {
            state.setLevel(max(0.05f, state.getLevel() - 0.1f))
        }
        script.setOpenState(state.getOpenState())
        script.events.addListener(scriptEndListener)
        runScript(script)
    }

    /**
     * The season decides between the winter and normal fishing scene; see createVariant.
     */
    fun startFromAction(type: Int) {
        val result = createVariant(type)
        runScriptWithEnd(result.second as Script)
    }

    fun playWalkScript(type: Int) {
        val script = GrandpaIceSkating(this, state, type)
        script.events.addListener(scriptEndListener)
        runScript(script)
    }

    /**
     * Same as the play… methods but for any script. The script must be a ScriptBase2 for the end
     * listener's cast.
     */
    fun runScriptWithEnd(script: Script) {
        script.events.addListener(scriptEndListener)
        runScript(script)
    }

    fun playWaveScript(variant: Int = 0) {
        val script = GrandpaKite(this, variant)
        script.events.addListener(scriptEndListener)
        runScript(script)
    }

    fun playSitScript(variant: Int = 0) {
        val script = MowerScene(this, state, variant)
        script.events.addListener(scriptEndListener)
        runScript(script)
    }

    fun playEatScript(type: Int) {
        val script = GrandpaMushrooms(this, state, type)
        script.events.addListener(scriptEndListener)
        runScript(script)
    }

    fun playTouchScript(variant: Int = 0) {
        // The scene starts only from grandma's whenLoaded callback.
        villageContext.grandmaActor.whenLoaded { runScriptWithEnd(GrandpaRenlaTec(this, variant)) }
    }

    /**
     * Only the weather listener is removed here. advanceScript and playDelayScript check
     * isDisposed, so callbacks that arrive late start nothing.
     */
    override fun doDispose() {
        super.doDispose()
        view.context.weatherState.updateEvent.remove(weatherListener)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        onTap.add(tapHandler)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        onTap.remove(tapHandler)
    }

    fun playWaitScript() {
        val script = PursuitScene(this)
        script.events.addListener(scriptEndListener)
        runScript(script)
    }

    fun playLookScript(type: Int) {
        val script = SleddingScene(this, state, type)
        script.events.addListener(scriptEndListener)
        runScript(script)
    }

    fun playRunScript(type: Int) {
        val script = ShamanScene(this, state, type)
        script.events.addListener(scriptEndListener)
        runScript(script)
    }

    fun playAnimation(animation: String, trackIndex: Int = 0) {
        val script = GrandpaSingleAnimation(this, animation, trackIndex)
        script.events.addListener(scriptEndListener)
        runScript(script)
    }

    /**
     * True only while a DelayScript is current and running, and never while a release is pending.
     */
    fun isBusy(): Boolean {
        if (releasePending) {
            return false
        }
        val current = script ?: return false
        return current is DelayScript && current.isRunning
    }

    fun playDanceScript(offset: Int) {
        val script = GrandpaSki(this, state, offset)
        script.events.addListener(scriptEndListener)
        runScript(script)
    }

    /**
     * scaleFactor converts grandpa's screen scale into grandma's. For example, scales 1.0 and 0.8
     * give 1.25, so the attachment sits at x = -18.75 and y = 0. Grandma's own actor is hidden
     * while she is attached; renameToGrandma reverses both steps.
     */
    fun spawnGrandma() {
        val grandma = villageContext.grandmaActor
        val scaleFactor = screenScale / grandma.screenScale
        val point = Vec2(-(scaleFactor * 15f), scaleFactor * 0f)
        addActorAttachment(
            "grandma",
            "grandma",
            0f,
            -scaleFactor,
            0f,
            0f,
            0f,
            point.values[0],
            point.values[1],
            0f,
            true,
            grandma
        )
        grandma.isVisible = false
    }

    /**
     * setBusy is passed through as the SnowmanScene's third argument. The control flow matches
     * startTargetedScript: check the conditions, run beforeRun, attach the end listener, then run.
     */
    fun runScriptWithSetup(
        setBusy: Int,
        beforeRun: (BaseScene) -> Unit
    ): Pair<ActionStatus, BaseScene?> {
        val script = SnowmanScene(this, state, setBusy)
        if (!canRunScript(script)) {
            return ActionStatus.FAILED to null
        }
        beforeRun(script)
        script.events.addListener(scriptEndListener)
        runScript(script)
        return ActionStatus.SUCCESS to script
    }

    fun playSnoreScript(variant: Int) {
        val script = GrandpaSunbathe(this, variant)
        script.events.addListener(scriptEndListener)
        runScript(script)
    }

    fun playStandScript(dim: Boolean, variant: Int = 0) {
        val script = GrandpaSwimmingScene(this, dim, state, variant)
        script.setOpenState(state.getOpenState())
        script.events.addListener(scriptEndListener)
        runScript(script)
    }

    /**
     * Undoes spawnGrandma: drops the "grandma" attachment under this actor's name and shows her
     * actor again.
     */
    fun renameToGrandma() {
        val grandma = villageContext.grandmaActor
        val name = name as String
        removeAttachment(name, "grandma")
        grandma.isVisible = true
    }

    fun playBowScript(variant: Int = 0) {
        val script = TestbedScene(this, state, variant)
        script.events.addListener(scriptEndListener)
        runScript(script)
    }

    fun playPointScript() {
        val script = WalkAroundHouseScene(this)
        script.setOpenState(state.getOpenState())
        script.events.addListener(scriptEndListener)
        runScript(script)
    }

    fun playShrugScript(type: Int = 0) {
        val script = WellScene(this, type)
        script.setOpenState(state.getOpenState())
        script.events.addListener(scriptEndListener)
        runScript(script)
    }

    /**
     * The weather listener resets the Mood on every weather update, and resetState here starts
     * from the same state. Mode 4 and debug builds begin with a pause instead of an immediate
     * pick.
     */
    fun start() {
        view.context.weatherState.updateEvent.add(weatherListener)
        resetState()
        if (view.context.mode != 4 && !DebugFlags.isDebug) {
            advanceScript()
        } else {
            playDelayScript()
        }
    }

    /**
     * itemTag is chosen only when it is still null, so later prepares keep the first skin. Winter
     * picks winter_american in the WEST region and winter2 elsewhere. Other seasons pick american
     * in the WEST, else the override, else a random choice of holiday or normal. The skeleton is
     * then swapped to skeletonName before the skin is applied.
     */
    override fun onPrepare() {
        val region = winterLandscape.seasonHelper.getRegion()
        if (itemTag == null) {
            val newVariant = if (view.context.season.seasonId == "winter") {
                if (region == RegionTracker.Region.WEST) "winter_american" else "winter2"
            } else {
                if (region == RegionTracker.Region.WEST) "american" else skinOverride ?: listOf("holiday", "normal").random()
            }
            itemTag = newVariant
        }
        assetFiles[0] = ""
        spineObject.setSkeleton("$skeletonName.skel")
        rebuildSkeleton()
        // Never null here, because the block above fills itemTag when it is missing.
        spineObject.skeleton.setSkin(checkNotNull(itemTag))
        spineObject.skeleton.setToSetupPose()
        // Slots show only for the seasonal skins; for example, "winter2" shows them and "normal"
        // hides them.
        setSkinSlotsVisible(seasonalSkins.contains(itemTag))
        if (releasePending) {
            releaseItem()
        }
    }

    /**
     * Takes the village-wide action lock. If another holder already has it, FAILED makes
     * advanceScript try a different pick.
     */
    private fun trySetFlag(): Pair<ActionStatus, BaseScene?> {
        return if (villageContext.actionLock.isLocked()) {
            ActionStatus.FAILED to null
        } else {
            villageContext.actionLock.setLocked(true)
            ActionStatus.SUCCESS to null
        }
    }

    fun playWaveHandScript(type: Int) {
        val script = WanderScene(this, state, type)
        script.setOpenState(state.getOpenState())
        script.events.addListener(scriptEndListener)
        runScript(script)
    }

    fun playWoodcutterScript(variant: Int = 0) {
        val script = GrandpaWoodcutter(this, state, variant)
        script.setOpenState(state.getOpenState())
        script.events.addListener(scriptEndListener)
        runScript(script)
    }

    /**
     * The result is never FAILED; the season string alone chooses between the winter and normal
     * fishing scene.
     */
    fun createVariant(type: Int = 0): Pair<ActionStatus, BaseScene> {
        return if (view.context.season.seasonId == "winter") {
            ActionStatus.SUCCESS to GrandpaWinterFishing(this, type)
        } else {
            ActionStatus.SUCCESS to GrandpaFishing(this, type)
        }
    }

    /**
     * The workout type is drawn from the fixed-seed choiceRandom; offset goes to the scene as its
     * fourth argument.
     */
    fun playRandomScript(offset: Int) {
        val t = choiceRandom.nextInt(3)
        val script = GrandpaWorkoutScene(this, t, state, offset)
        script.setOpenState(state.getOpenState())
        script.events.addListener(scriptEndListener)
        runScript(script)
    }

    fun playCheerScript(offset: Int) {
        val script = GrandpaWorkoutScene(this, 2, state, offset)
        script.setOpenState(state.getOpenState())
        script.events.addListener(scriptEndListener)
        runScript(script)
    }

    fun getState2(): Mood {
        return state
    }

    /**
     * Exits when disposed or paused and turns a pending release into a plain pause. When grandma
     * is hidden, it starts the touch scene with a 20% chance. Otherwise it tries up to 64 picks. A
     * null scene ends the call on SUCCESS and retries on FAILED. A runnable scene starts unless it
     * is already running. A non-runnable scene that is running is cancelled. When every try fails,
     * it falls back to a pause.
     */
    fun advanceScript() {
        if (isDisposed || DebugFlags.isPaused) {
            return
        }
        if (releasePending) {
            playDelayScript()
            return
        }
        if (!villageContext.grandmaActor.isVisible && Random.nextFloat() < 0.2f) {
            playTouchScript()
            return
        }
        // The post-decrement test runs the loop body 64 times: attempts goes from 64 down to 1.
        var attempts = 64
        while (attempts-- > 0) {
            val result = chooseAction()
            val script = result.second
            if (script == null) {
                if (result.first == ActionStatus.SUCCESS) {
                    return
                }
                continue
            }
            if (canRunScript(script)) {
                if (!script.isRunning) {
                    script.setOpenState(state.getOpenState())
                    script.events.addListener(scriptEndListener)
                    runScript(script)
                }
                return
            } else if (script.isRunning) {
                script.cancel()
            }
        }
        playDelayScript()
    }

    /**
     * The duration is drawn in milliseconds, and both ends of the range are inclusive. Mode 4 uses
     * sleepDelayRange and other modes use normalDelayRange, which is 8000..8001 in debug builds.
     * The delay runs on the renderer's timeline, and delayListener resumes the loop when it ends.
     */
    fun playDelayScript() {
        if (isDisposed) {
            return
        }
        val duration = if (view.context.mode == 4) {
            rangeRandom.nextInt(sleepDelayRange)
        } else {
            rangeRandom.nextInt(normalDelayRange)
        }
        val delayScript = DelayScript(duration)
        delayScript.ticker = view.renderer.timeline
        delayScript.events.addListener(delayListener)
        runScript(delayScript)
    }

    /**
     * The catalog entry for script.id must exist and be a YoScriptCondition, or this throws. The
     * checks run in this order: season; sky description, where an empty clouds list allows any
     * sky; dew point against temp; water temperature against waterTemp; hour; sleepiness; and
     * finally precipitation and overcast. Readings are truncated by toInt, so a dew point of 23.9
     * is tested as 23.
     */
    private fun canRunScript(script: BaseScene): Boolean {
        val specs = checkNotNull(specsByName[script.id]) as YoScriptCondition
        val temperatureRange = specs.temp.first..specs.temp.last
        val waterTempRange = specs.waterTemp.first..specs.waterTemp.last
        val weatherState = view.context.weatherState
        val hour = TimeUtils.getHour(view.context.moment.localTime)
        val sky = view.context.weatherState.sky
        val skyVal = sky.description.value
        val precipitation = sky.precipitation
        // When no swimming temperature is provided, the dew point also stands in for the water
        // check.
        val waterTemp = if (weatherState.water.swimmingTemperature.isProvided()) weatherState.water.swimmingTemperature else weatherState.getDewPoint()
        if (!specs.seasons.contains(view.context.season.seasonId)) {
            return false
        }
        if (specs.clouds.isNotEmpty() && !specs.clouds.contains(skyVal)) {
            return false
        }
        // The dew point is tested against specs.temp only when it is provided; a missing reading
        // passes this check.
        if (weatherState.getDewPoint().isProvided() && !temperatureRange.contains(weatherState.getDewPoint().value.toInt())) {
            return false
        }
        if (waterTemp.isProvided() && !waterTempRange.contains(waterTemp.value.toInt())) {
            return false
        }
        val hourFrom = specs.hour.first
        val hourTo = specs.hour.last
        // Both ends are inclusive. With hour 8..20, hour 20 passes and hour 21 fails.
        if (hour > hourTo || hour < hourFrom) {
            return false
        }
        if (!specs.ignoreSleep && state.isSleepy) {
            return false
        }
        // Fails on precipitation unless ignorePrecip is set, or on an overcast sky unless
        // ignoreOvercast is set.
        return !(!specs.ignorePrecip && precipitation.isAnyPrecipitation() || !specs.ignoreOvercast && sky.isOvercast)
    }

    /**
     * Always false at night through isBlocked. Otherwise it takes the first child whose name hash
     * matches "chicken". A missing child or one that is not a SpineActor gives false.
     */
    private fun isChickenLoaded(): Boolean {
        if (isBlocked()) {
            return false
        }
        val landscape = villageContext.getContainer()
        val actorId = NameHashes.hash("chicken")
        var chicken: SpineActor? = null
        for (child in landscape.children) {
            if (child.nameHash == actorId) {
                chicken = child as? SpineActor
                break
            }
        }
        if (chicken == null) {
            return false
        }
        return chicken.spineObject.isLoaded()
    }

    /**
     * The WEST list has five skins and the other list six, so the skinIndex wrap differs by
     * region.
     */
    private fun skinList(): List<String> {
        val region = winterLandscape.seasonHelper.getRegion()
        return if (region == RegionTracker.Region.WEST) {
            listOf("american", "naked_flowers", "naked_gray", "naked_strip", "winter")
        } else {
            listOf("holiday", "naked_flowers", "naked_gray", "naked_strip", "normal", "winter")
        }
    }

    /**
     * maxByOrNull keeps the first entry with the highest count, so ties go to the pose seen first.
     * An empty flock gives FAILED. For example, poses 25, 25, 3 give 25 and single action 1, while
     * any other winning pose gives the chicken-feeding bench scene.
     */
    private fun pickMostFrequent(): Pair<ActionStatus, BaseScene?> {
        if (!isChickenLoaded()) {
            return ActionStatus.FAILED to null
        }
        val counts = mutableMapOf<Int, Int>()
        villageContext.chickenFlock.forEachChicken { chicken -> countValue(counts, chicken) }
        val type = counts.maxByOrNull { entry -> entry.value }?.key ?: return ActionStatus.FAILED to null
        return if (type == 25) {
            ActionStatus.SUCCESS to GrandpaSingleAction(this, 1)
        } else {
            ActionStatus.SUCCESS to BenchChickenFeedScene(this, state)
        }
    }

    /*
     * The scenes under the names of village.GameScene's debug keys.
     */
    fun playScytheScript() = playSitScript()

    fun playAxeScript() = playWoodcutterScript()

    fun playKiteScript() = playWaveScript()

    fun playBucketScript() = playShrugScript()

    /**
     * duck becomes the dim flag of GrandpaSwimmingScene.
     */
    fun playPondScript(duck: Boolean) = playStandScript(duck)

    fun startTestScript() = playBowScript()

    fun playRenlaTecScript(variant: Int) = runScriptWithEnd(GrandpaRenlaTec(this, variant))

    fun playArtistScript(type: Int) = playNapScript(type)

    fun playBenchScript(type: Int) = playBlinkScript(type)

    fun playNodScript(type: Int) = playWaveHandScript(type)

    fun startPigChase() = playWaitScript()

    /**
     * Runs the block with this actor once its spine is loaded: at once when it already is, else
     * when the load finishes.
     */
    fun runWhenIdle(block: (SpineActor) -> Unit) {
        whenLoaded(block)
    }

    /**
     * After the skeleton is swapped, the tracks of the old one are dropped and the size is
     * measured again on the new one.
     */
    private fun rebuildSkeleton() {
        clearTracks2()
        updateSize()
        updateAnimationFlags()
    }

    private fun isBlocked(): Boolean {
        // Reads the actor's own context, and isChickenLoaded uses it to skip the chicken check at
        // night.
        return context.astro.isNight()
    }

    /**
     * On the frozen pond he wears his skates: the sport2 skin stays his override whenever the
     * skin is chosen again; off the ice the usual choice comes back.
     */
    fun setOnIce(onIce: Boolean) {
        setSkinOverride(if (onIce) "sport2" else null)
    }

    companion object {
        /**
         * The debug range gives pauses of about 8 seconds, and the normal range gives 20 to 30
         * seconds.
         */
        private val normalDelayRange = if (DebugFlags.isDebug) IntRange(8000, 8001) else IntRange(20000, 30000)
        private val sleepDelayRange = IntRange(20000, 30000)
        /**
         * onPrepare shows the skin slots only when itemTag is one of these names.
         */
        private val seasonalSkins = arrayOf(
            "sport",
            "sport2",
            "winter",
            "winter2",
            "winter_american"
        )
    }
}

/**
 * Marks both hands busy with a tool that the scene's own clips draw (the shovel), so that the
 * villager counts as holding items (home-in then takes its plain variant).
 */
fun HeldItemBase.setHoldingItems(holding: Boolean) {
    // Index 0 and index 1 of handFlags always receive the same value.
    handFlags[0] = holding
    handFlags[1] = holding
}

/** A working villager (at the mower) has both hands on the tool. */
fun HeldItemBase.setWorking(working: Boolean) = setHoldingItems(working)

/** The ground speed of the actor's walk clips: walk speed times the walk time scale. */
val SpineActor.stepSpeed: Float
    get() = walkSpeed * speed
