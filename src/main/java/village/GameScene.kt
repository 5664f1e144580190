/*
 * Runs the village scene of a winter landscape: it preloads the scenery's spine objects, builds
 * the animal and human actors once attached, drives wind and rain effects from landscape events,
 * and takes it all down again. createPreloadTask fills the nullable spine fields through
 * callbacks, and onAttachComplete then requires them. onAttachComplete places the spines in the
 * container, creates every lateinit actor and registers three listeners, which onDetach
 * unregisters. onDetach only pulls the spines out of their holders and disposes the actors.
 * onDispose later disposes the spines themselves and releases the native spine manager id that
 * onInit obtained. matchesName maps command names to actor scripts, and the debug keys use the
 * same names.
 */
package village

import app.village.*
import spine.actor.SpineActor
import cat.Cat
import app.village.chicken.ChickenFlock
import landscape4.UpdateDelta
import grandma.cow.AnimalActor
import debug.DebugFlags
import app.behavior.DogActor
import app.events.EventBus
import grandma.GrandmaActor
import app.grandpa.GrandpaActor
import app.grandpa.PursuitScene
import navigation.Grid
import app.animals.HorseFigure
import landscape.ActorLandscapePart
import village.VillageMap
import graphics.math.CurveMath
import graphics.math.Mat2
import animal.PigActor
import props.BenchController
import village.actor.DoorController
import rs.core.event.DeltaEvent
import rs.core.print
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.lib.mp.gl.actor.PhysicsActor
import rs.lib.mp.gl.actor.ZOrderUtils
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.spine.SpineObject
import app.natives.WindService
import app.task.SoundFactory
import app.task.SoundPool2
import village2.TractorActor
import kotlin.random.Random

/**
 * Spine objects loaded here belong to the scene: they outlive onDetach and are disposed only in
 * onDispose.
 */
class GameScene(landscape: WinterLandscape, path: String) : ActorLandscapePart(landscape, path) {
    /**
     * Loads the scenery spines and creates and places the actors and props; onAttachComplete calls
     * it in a fixed order.
     */
    val spineFactory = VillageSceneFactory(this)

    /**
     * Carries the "rain" event that updateRain posts and consumes; onDetach clears its listeners
     * and sticky events.
     */
    val weatherEffects = EventBus()

    var treeController = MilkBowlController(this)
        private set

    /**
     * Supplies the backdrop grid and refreshes the nav graph's visibility on attach and in
     * updateLifeController.
     */
    private val lifeController = NavGraphDebug(landscape)

    // The same listener objects are added on attach and removed on detach.
    private val contextListener = LandscapeContextListener(this)
    private val skyListener = SkyChangeListener(this)
    private val weatherListener = WeatherChangeListener(this)

    val slotIndexesA: List<Int> = listOf(24, 5, 0, 23, 1, 21, 22)
    val slotIndexesB: List<Int> = listOf(39, 38, 37, 43, 15, 11, 42, 29, 30, 31, 32)
    val stormController = VillageMap(this)

    /**
     * Name of the storm animation last set on track 0 of the tree-add spine; it is empty when none
     * plays and is cleared on attach, so the first storm update sets it afresh.
     */
    private var currentAnimation: String = ""
    val actorController = VillageShots(this)

    /**
     * Created on first access, which is onInit's setMuted call unless something reads it earlier;
     * onDispose disposes it.
     */
    val spineManager: SoundPool2 by lazy { SoundFactory.create(renderSettings) }

    /**
     * Native spine manager handle: onInit obtains it, and onDispose destroys it and sets it back
     * to 0, so 0 means none is held.
     */
    var spineManagerId: Long = 0
        private set

    lateinit var grandpaActor: GrandpaActor
    lateinit var dogActor: DogActor
    lateinit var catActor: Cat
    lateinit var horseActor: HorseFigure
    lateinit var cowActor: AnimalActor
    lateinit var pigActor: PigActor
    lateinit var treeActor: SpineActor
    private lateinit var tractorActor: TractorActor
    lateinit var grandmaActor: GrandmaActor

    /** Held by the actor playing a special action, so the others wait for it. */
    val actionLock = ActionLock()

    /**
     * These spine fields stay null until their preload callbacks run; all but the snowman must be
     * set by onAttachComplete, which throws otherwise.
     */
    private var doorSpine: SpineObject? = null

    private var wellSpine: SpineObject? = null

    private var stumpSpine: SpineObject? = null

    var treeSpine: SpineObject? = null
        private set

    private var treeAddSpine: SpineObject? = null

    var snowmanSpine: SpineObject? = null

    lateinit var chickenFlock: ChickenFlock

    lateinit var doorController: DoorController

    /**
     * The house door under the name the humans' scripts use.
     */
    val door: DoorController
        get() = doorController

    lateinit var benchController: BenchController

    /**
     * All loads run as one composite task that is started here. Each callback stores its spine,
     * and every one except the snowman's throws through checkNotNull if its load yields null. The
     * snowman is loaded under looser conditions than onAttachComplete uses to show it.
     */
    override fun createPreloadTask(): Task2 {
        var task = CompositeTask()
        task.add(this.spineFactory.loadDoor { spine -> this.doorSpine = checkNotNull(spine) })
        task.add(this.spineFactory.loadWell { spine -> this.onWellReady(spine) })
        task.add(this.spineFactory.loadWoodLog { spine -> this.onStumpReady(spine) })
        task.add(this.spineFactory.loadTree { spine -> this.onTreeReady(spine) })
        task.add(this.spineFactory.loadTreeAdd { spine -> this.onTreeAddReady(spine) })
        if (this.isSnowmanRecent() || snowmanForced || DebugFlags.isSnowmanDebug || DebugFlags.isTestMode) {
            task.add(this.spineFactory.loadSnowman { spine -> this.onSnowmanReady(spine) })
        }
        task.start()
        return task
    }

    /**
     * Spines are looked up by child name, the snowman recursively, and detached before the actors
     * are disposed. The same listener objects that onAttachComplete added are then unregistered.
     */
    override fun onDetach() {
        print("=== LifePart.doDetach()")
        doorController.listenCultureChanges()
        this.treeController.removeBowl()
        this.detachSpine(getContainer().getChildByName("door_spn"), this.doorSpine)
        this.detachSpine(getContainer().getChildByName("well_spn"), this.wellSpine)
        this.detachSpine(getContainer().getChildByName("stump_spn"), this.stumpSpine)
        this.detachSpine(getContainer().getChildByName("tree_spn"), this.treeSpine)
        this.detachSpine(getContainer().getChildByName("tree_add_spn"), this.treeAddSpine)
        this.detachSpine(getContainer().getChildByNameOrNullRecursive("snowman_spn"), this.snowmanSpine)
        this.disposeActors()
        this.landscape.context.onChange.unlisten(contextListener)
        this.landscape.requireView().scene.eventDispatcher.unlisten(skyListener)
        this.landscape.context.location.weather.changes.unlisten(weatherListener)
        this.weatherEffects.clearListeners()
        this.weatherEffects.clearSticky()
        print("=== ~LifePart.doDetach()")
    }

    /** The flock of chickens (rooster and hens) of the yard. */
    fun getChickens(): ChickenFlock = chickenFlock

    /** The scene is on the stage and its actors exist (onAttachComplete creates them). */
    val isReady: Boolean
        get() = attached && this::horseActor.isInitialized

    /**
     * The x, in the actors' container, of the screen's edge on the side [direction] names (1 left,
     * 2 right): an actor that walks in from that side starts beyond it.
     */
    fun screenEdgeX(direction: Int): Float {
        // Any direction other than 2 takes the left edge, x 0; the global point is mapped into the
        // container's local space and only its x is kept.
        val edge = graphics.math.Vec2(if (direction == 2) landscape.context.viewport.x else 0f, 0f)
        return getContainer().globalToLocal(edge).values[0]
    }

    fun updateLifeController() {
        this.lifeController.updateNavGraphVisibility()
    }

    /**
     * Throws on a second call before touching anything. Spines and the sound pool go first, then
     * super.onDispose; only after that is the native manager checked for consistency and
     * destroyed, and the id reset to 0.
     */
    override fun onDispose() {
        print("=== LifePart.doDispose()")
        if (this.disposed) {
            throw IllegalStateException("LifePart is already disposed")
        }
        this.disposeSpine(this.doorSpine)
        this.disposeSpine(this.wellSpine)
        this.disposeSpine(this.stumpSpine)
        this.disposeSpine(this.treeSpine)
        this.disposeSpine(this.treeAddSpine)
        this.disposeSpine(this.snowmanSpine)
        spineManager.dispose()
        super.onDispose()
        check(WindService.runtime().checkConsistency(this.spineManagerId))
        WindService.runtime().api().destroySpineManager(this.spineManagerId)
        this.spineManagerId = 0
    }

    /**
     * setMuted here brings the lazy spineManager into being; it starts muted while the landscape
     * is not playing.
     */
    override fun onInit() {
        spineManager.setMuted(this.isHidden())
        this.spineManagerId = WindService.runtime().api().createSpineManager()
    }

    // Debug key shortcuts that trigger test events
    override fun onInputEvent(e: KeyEvent2) {
        // Only action 0 is handled; any other action returns at once.
        if (e.getAction() != 0) {
            return
        }
        // Each key code maps to a command name that matchesName also handles; unlisted codes do
        // nothing.
        when (e.keyCode()) {
            8 -> this.hasDescendantNamed("1")
            9 -> this.hasDescendantNamed("2")
            10 -> this.hasDescendantNamed("3")
            11 -> this.hasDescendantNamed("4")
            32 -> this.hasDescendantNamed("test_dog")
            35 -> this.hasDescendantNamed("test_grandpa")
            36 -> this.hasDescendantNamed("test_horse")
            51 -> this.hasDescendantNamed("test_cow")
            31 -> this.hasDescendantNamed("test_cat")
            41 -> this.hasDescendantNamed("test_grandma")
        }
    }

    /**
     * Mutes while hidden and unmutes when shown, the same rule onInit applies through isHidden.
     */
    override fun onVisibleChanged(z: Boolean) {
        this.spineManager.setMuted(!z)
    }

    override fun matchesName(s: String?): Boolean {
        // The attached test comes first, so grandpaActor, a lateinit field, is not read while
        // detached; outside debug mode commands also wait until grandpa has loaded.
        if (!this.attached || !DebugFlags.isDebugMode && !this.grandpaActor.isLoaded) {
            return false
        }
        // Returns true for every listed name, even where an uninitialized dog or cat makes the
        // branch do nothing; only the else branch returns false.
        when (s) {
            "scythe" -> this.grandpaActor.playScytheScript()
            "sleigh" -> this.grandpaActor.playLookScript(1)
            "ski" -> this.grandpaActor.playDanceScript(1)
            "skating" -> this.grandpaActor.playWalkScript(1)
            "tamburin" -> this.grandpaActor.playRunScript(1)
            "axe" -> this.grandpaActor.playAxeScript()
            "tree" -> this.grandpaActor.playSpecScript(1)
            "kite" -> this.grandpaActor.playKiteScript()
            "bucket" -> this.grandpaActor.playBucketScript()
            "snowman" -> this.grandpaActor.runScriptWithSetup(3) { }

            "guitar" -> this.grandpaActor.playBlinkScript(1, 1)
            "balalayka" -> this.grandpaActor.playBlinkScript(2, 1)
            "book" -> this.grandpaActor.playBlinkScript(3, 1)
            "sunbathe" -> this.grandpaActor.playSnoreScript(1)
            "mushroom" -> this.grandpaActor.playEatScript(1)
            "duck" -> this.grandpaActor.playPondScript(true)
            "fish" -> this.grandpaActor.whenLoaded { this.grandpaActor.startFromAction(1) }
            "spade" -> this.grandpaActor.playDrinkScript(1)
            "test_grandpa" -> this.grandpaActor.whenLoaded { this.grandpaActor.startTestScript() }
            "test_grandma" -> this.grandmaActor.whenLoaded { this.grandmaActor.playIntroScript() }
            "patty_cake" -> this.grandpaActor.runWhenIdle { this.grandpaActor.playRenlaTecScript(1) }
            "artist" -> this.grandpaActor.playArtistScript(0)
            "bench" -> this.grandpaActor.playBenchScript(0)
            "yoga" -> this.grandpaActor.playCheerScript(1)
            "thinking" -> this.grandpaActor.playNodScript(1)
            "turns" -> this.grandpaActor.playPointScript()
            "workout" -> this.grandpaActor.playRandomScript(1)
            "pig_chase" -> this.grandpaActor.startPigChase()
            "1" -> {
                print("1")
                this.grandpaActor.runScriptWithEnd(PursuitScene(this.grandpaActor))
            }

            "2" -> print("2")
            "swim" -> this.grandpaActor.playPondScript(false)
            "cup" -> this.grandpaActor.playGreetScript(3)

            "test_dog" -> this.dogActor.whenLoaded { this.dogActor.startTestScript() }
            "dog_play" -> this.grandpaActor.startTargetedScript(this.dogActor, 3) { }

            "dog" -> if (this::dogActor.isInitialized) {
                this.dogActor.startPlaying()
            }

            "tractor" -> this.tractorActor.whenLoaded { this.tractorActor.drive(1) }
            "test_cat" -> if (this::catActor.isInitialized) {
                this.catActor.whenLoaded { this.catActor.scheduleRandomScript() }
            }

            "cat" -> if (this::catActor.isInitialized) {
                this.catActor.scheduleWander()
            }

            "cow" -> this.cowActor.startScript()
            "test_cow" -> this.cowActor.whenLoaded { this.cowActor.startTestScript() }
            "grandma" -> this.grandmaActor.whenLoaded { this.grandmaActor.tryMilking() }
            "milk" -> this.grandmaActor.playMilkScript(2)
            "mona" -> this.grandmaActor.playMonaScript(3u) {
                this.grandpaActor.playNapScript(1, 2)
            }

            "horse" -> {
                // Uniform random pick among scripts 0, 1 and 6.
                val list = mutableListOf(0, 1, 6)
                val scriptIndex = list.random(Random)
                this.horseActor.startRandomScript(scriptIndex, true)
            }

            "cart" -> {
                // Winter picks script 4 or 5, any other season 2 or 3, each with equal chance.
                val list = if (this.view.context.season.seasonId == "winter") listOf(4, 5) else listOf(2, 3)
                val scriptIndex = list.random(Random)
                this.horseActor.startRandomScript(scriptIndex, true)
            }

            "test_horse" -> this.horseActor.whenLoaded { this.horseActor.startTestScript() }
            else -> return false
        }
        return true
    }

    val backdrop: Grid
        get() = this.lifeController.navGraph

    /**
     * Two fixed Mat2 values chosen by season id; every season but winter gets the second.
     */
    fun getOverlayColor(): Mat2 =
        if (this.view.context.season.seasonId == "winter") {
            Mat2(0.0f, 0.0f, 0.5019608f, 0.13725491f)
        } else {
            Mat2(0.0f, 0.0f, 0.0f, 0.27450982f)
        }

    /**
     * Tapping an actor switches its skin only in debug mode, like the debug key shortcuts.
     */
    val isSkinSwitchEnabled: Boolean
        get() = DebugFlags.isDebugMode

    val winterLandscape: WinterLandscape
        get() = this.landscape as WinterLandscape

    private fun playRenlaTec() {
        this.hasDescendantNamed("patty_cake")
    }

    /**
     * Expects a DeltaEvent carrying an UpdateDelta; a null event or another delta type throws on
     * the cast. Chickens refresh only on a full or changed delta.
     */
    internal fun onLandscapeContextChange(e: DeltaEvent?) {
        val d = (e as DeltaEvent).delta as UpdateDelta
        if (d.all || d.changed) {
            this.chickenFlock.updateChickens()
        }
    }

    /**
     * The argument is not read; the current precipitation decides. Rain is posted with 8000 only
     * when not already present, and any non-rain precipitation consumes it.
     */
    internal fun updateRain(e: Any?) {
        if (this.landscapeContext.weather.sky.precipitation.isRain()) {
            if (!this.weatherEffects.hasEvent("rain")) {
                this.weatherEffects.post(EventBus.Event("rain", null), 8000)
            }
        } else {
            this.weatherEffects.consume("rain")
        }
    }

    /**
     * Strength grows with the square of wind speed and is clamped to 0..1: speed 7.5 gives 56.25 ×
     * 0.6125 / 137.8125 = 0.25, and speed 15 or more gives 1. The wind's sign sets the lean
     * direction.
     */
    internal fun updateStormAnimation(e: DeltaEvent?) {
        val sign = Math.signum(this.landscape.context.windSpeed())
        val velocity = Math.abs(this.landscape.context.windSpeed())
        val strength = Math.min(Math.max(velocity * velocity * 0.6125f / 137.8125f, 0.0f), 1.0f)
        // A missing tree spine, state or track-1 entry ends the update here, leaving the tree-add
        // effect as it was.
        val treeSpine = this.treeSpine ?: return
        val state = treeSpine.state ?: return
        var treeEntry = state.getCurrent(1)
        if (treeEntry == null) {
            return
        }
        // Track 1's alpha carries the lean: strength 0.25 with positive wind gives −0.25.
        treeEntry.setAlpha(-sign * strength)
        val physicsActor = getContainer().getChildByName("tree_add_spn") as? PhysicsActor ?: return
        val treeAddSpine = this.treeAddSpine ?: return
        val treeAddState = treeAddSpine.state ?: return
        // Zero wind counts as non-positive and gives direction 2.
        physicsActor.setDirection(if (sign > 0) 1 else 2)
        var trackEntry = treeAddState.getCurrent(0)
        val season = this.landscape.context.season.seasonId
        // Below 0.2 there is no effect; strength 0.5, for example, picks winter_storm_snow2 in
        // winter and autumn_storm_leaf2 otherwise.
        var animation = if (season == "winter") {
            if (strength < 0.2f) "" else if (strength < 0.333f) "winter_storm_snow" else if (strength < 0.666f) "winter_storm_snow2" else "winter_storm_snow3"
        } else {
            if (strength < 0.2f) "" else if (strength < 0.333f) "autumn_storm_leaf" else if (strength < 0.666f) "autumn_storm_leaf2" else "autumn_storm_leaf3"
        }
        // With no effect, looping stops so the current animation runs out. Clearing
        // currentAnimation lets a later rise start it again. An animation is set only when its
        // name changes, so a steady wind does not restart it.
        if (animation == "") {
            trackEntry?.setLoop(false)
            currentAnimation = ""
        } else if (currentAnimation != animation) {
            currentAnimation = animation
            trackEntry = treeAddState.setAnimation(0, animation, true)
        }
        // Time scale is 1.2 × t + 0.35, so t of 0.5 gives 0.95. It also applies to an entry that
        // just stopped looping.
        val t = CurveMath.inverseLerpClamped(strength, 0.2f, 1.0f)
        trackEntry?.timeScale = (1 + 0.2f) * t + 0.35f
    }

    /**
     * Does nothing unless the child is a PhysicsActor that is not disposed. The spine is removed
     * and replaced by an empty DisplayObject but not disposed; onDispose does that later.
     */
    private fun detachSpine(e: DisplayObject?, spine: SpineObject?) {
        var physicsActor = e as? PhysicsActor
        if (physicsActor == null) {
            return
        }
        if (physicsActor.isDisposed) {
            return
        }
        if (spine != null) {
            physicsActor.removeChild(spine)
            physicsActor.content = DisplayObject()
        }
    }

    /**
     * Chickens and the container's children go first, then each actor is disposed only if not yet
     * disposed. Only cat and grandma are checked for initialization; the others are read directly.
     */
    private fun disposeActors() {
        this.chickenFlock.dispose()
        getContainer().disposeChildren()
        if (!this.dogActor.isDisposed) {
            this.dogActor.dispose()
        }
        if (this::catActor.isInitialized && !this.catActor.isDisposed) {
            this.catActor.dispose()
        }
        if (!this.horseActor.isDisposed) {
            this.horseActor.dispose()
        }
        if (!this.cowActor.isDisposed) {
            this.cowActor.dispose()
        }
        if (!this.pigActor.isDisposed) {
            this.pigActor.dispose()
        }
        if (!this.tractorActor.isDisposed) {
            this.tractorActor.dispose()
        }
        if (this::grandmaActor.isInitialized && !this.grandmaActor.isDisposed) {
            this.grandmaActor.dispose()
        }
        if (!this.grandpaActor.isDisposed) {
            this.grandpaActor.dispose()
        }
    }

    private fun disposeSpine(spine: SpineObject?) {
        if (spine != null && !spine.isDisposed) {
            spine.dispose()
        }
    }

    /** Hidden while the landscape does not play: onVisibleChanged gets the play flag. */
    private fun isHidden(): Boolean = !isLandscapePlaying()

    /**
     * Recent means built at most a week ago: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. Built three
     * days back, the difference is 259,200,000 and the result is true; a build time after now
     * gives a negative difference and also true.
     */
    private fun isSnowmanRecent(): Boolean {
        var now = this.landscapeContext.moment.getGmt()
        var buildTimestamp = this.landscape.requireInfo().getTimestamp("snowman_build_timestamp")
        var expiredAgo = now - buildTimestamp
        val weekMs = 7 * 24 * 60 * 60 * 1000L
        return expiredAgo <= weekMs
    }

    /**
     * Requires the preload to have filled every spine but the snowman, and each missing one
     * throws. The door controller is built before the actors, because onDetach reads it.
     */
    override fun onAttachComplete() {
        print("=== LifePart.doAfterAttach()")
        ZOrderUtils.validateZOrder(getContainer())
        this.lifeController.updateNavGraphVisibility()
        this.stormController.layoutLevels(this.view)
        this.currentAnimation = ""
        this.landscape.context.onChange.listen(contextListener)
        this.landscape.requireView().scene.eventDispatcher.listen(skyListener)
        this.landscape.context.location.weather.changes.listen(weatherListener)
        this.doorController = DoorController(this.doorSpine ?: throw IllegalStateException("Required value was null."), this.view)
        this.spineFactory.addDoor(this.doorController, checkNotNull(this.doorSpine))
        this.benchController = BenchController(this.view)
        this.chickenFlock = ChickenFlock(this.view)
        this.grandpaActor = this.spineFactory.createHolidayActor()
        this.dogActor = this.spineFactory.createDogActor()
        this.horseActor = this.spineFactory.createHorseActor()
        this.cowActor = this.spineFactory.createMooActor()
        this.pigActor = this.spineFactory.createTimedActor()
        this.catActor = this.spineFactory.createOrangeActor()
        this.tractorActor = this.spineFactory.createTractorActor()
        this.grandmaActor = this.spineFactory.createChopperActor()
        // All actors exist before scheduleInit runs and before the first start call.
        this.spineFactory.scheduleInit()
        this.horseActor.start()
        // Test mode starts only the horse here. The cat starts further down, after the scenery,
        // while the other actors and the chickens are left unstarted.
        if (!DebugFlags.isTestMode) {
            this.dogActor.start()
            this.cowActor.start()
            this.tractorActor.start()
            this.grandmaActor.start()
            this.catActor.start()
            this.chickenFlock.updateState()
        }
        this.spineFactory.addWell(this.wellSpine ?: throw IllegalStateException("Required value was null."))
        this.spineFactory.addStump(this.stumpSpine ?: throw IllegalStateException("Required value was null."))
        this.treeActor = this.spineFactory.addTree(this.treeSpine ?: throw IllegalStateException("Required value was null."))
        this.spineFactory.addTreeAdd(this.treeAddSpine ?: throw IllegalStateException("Required value was null."))
        // A narrower test than the preload's, so the debug and test flags can load a snowman that
        // is never added.
        if (this.isSnowmanRecent() || snowmanForced) {
            this.spineFactory.addSnowman(this.snowmanSpine)
        }
        if (DebugFlags.isTestMode) {
            this.catActor.start()
        }
        // Applies the current wind once right away instead of waiting for the first change event.
        this.updateStormAnimation(null)
        // Debug mode runs the patty_cake command on every attach.
        if (DebugFlags.isDebugMode) {
            this.playRenlaTec()
        }
        print("=== ~LifePart.doAfterAttach()")
    }

    private fun onWellReady(spine: SpineObject?) {
        this.wellSpine = checkNotNull(spine)
    }

    private fun onStumpReady(spine: SpineObject?) {
        this.stumpSpine = checkNotNull(spine)
    }

    private fun onTreeReady(spine: SpineObject?) {
        this.treeSpine = checkNotNull(spine)
    }

    private fun onTreeAddReady(spine: SpineObject?) {
        this.treeAddSpine = checkNotNull(spine)
    }

    private fun onSnowmanReady(spine: SpineObject?) {
        // Unlike the other load callbacks, this one accepts a null spine.
        this.snowmanSpine = spine
    }

    companion object {
        /**
         * Companion state, so forcing the snowman affects every GameScene, including ones created
         * later.
         */
        private var snowmanForced = false

        fun setSnowmanForced(forced: Boolean) {
            snowmanForced = forced
        }

        /** A winter scene forced on (the promo's winter season) shows the snowman: [setSnowmanForced]. */
        fun setWinter(winter: Boolean) = setSnowmanForced(winter)
    }

    /**
     * The actor kept apart from grandpa on the bench while he feeds the chickens: grandma, who
     * sits on the same bench.
     */
    fun getBenchRotation(): SpineActor = grandmaActor
}

/** The debug "test_horse" command: the horse's first script, its wander ([HorseFigure.startSimpleScript]). */
private fun HorseFigure.startTestScript() = startSimpleScript()
