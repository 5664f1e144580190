package cat

import spine.actor.SpineActor
import app.walk.MapTarget
import app.animal.TargetScriptAnimal
import app.time.TimeUtils
import debug.DebugFlags
import util.DirectionUtil
import app.village.IdleScript
import app.village.ScriptBase
import kotlin.math.exp
import kotlin.random.Random
import village.MapLevel

/**
 * Cat map behavior; each instance gets a speed factor between 0.9 and 1.1.
 */
abstract class CatBehavior(actor: SpineActor) : MapTarget("cat", actor) {
    private var fallTimer = 0f
    private var fallBaseZ = 0f

    /** The cat's spine actor, under the names the behaviours and their scripts read it by. */
    val display: SpineActor
        get() = spineActor

    fun getView(): SpineActor = spineActor

    init {
        spineActor.setSpeed(Random.nextFloat() * 0.2f + 0.9f)
        priority = 2f
    }

    override fun doStart() {
        super.doStart()

        if (DebugFlags.showPivots() || spineActor.isDebug()) {
            spineActor.spineObject.skeleton.setAttachment("pivot", "spot_red")
        }
        onLaunch()
    }

    override fun doFinish() {
        super.doFinish()
        val l = getStage()
        // Clears every post update listener on the stage, not only those added here.
        l.getOnPostUpdate().removeAll()
    }

    override val speedScale: Float
        get() = DebugFlags.speedMultiplier()

    override fun doTick(dt: Long) {
        super.doTick(dt)

        val dtSec = dt * 0.001f
        // While fallTimer runs, Z eases exponentially toward fallBaseZ at rate 2 per second.
        if (fallTimer > 0f) {
            fallTimer -= dtSec
            val body = this.spineActor
            body.setWorldZ(fallBaseZ + (body.getWorldZ() - fallBaseZ) * exp(-dtSec * 2f))
        }
    }

    /**
     * Stop distances use the same speeds and cut times as Cat.getAnimationSpeed; change both
     * together.
     */
    override fun getAnimationDuration(animName: String): Float {
        return when (animName) {
            "walk/stop" -> {
                val k = spineActor.getWalkSpeed() * spineActor.getSpeed()
                calcAnimDistance(animName, k, 0.75f)
            }
            "run/stop" -> {
                val k = spineActor.getRunSpeed()
                calcAnimDistance(animName, k, 0.3f)
            }
            
            else -> super.getAnimationDuration(animName)
        }
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        if (cur == "walk/0" && next == "walk/turn") {
            return 0.1f
        }
        if (cur == "run/0" && next == "run/turn") {
            return 0.1f
        }
        if (cur.startsWith("idle/") && next == "walk/start") {
            return 0.3f
        }
        if (cur == "walk/stop" && next.startsWith("idle/")) {
            return 0.4f
        }
        if (cur == "walk/0" && next.startsWith("idle/")) {
            return 0.25f
        }
        if (cur.startsWith("idle/") && next == "walk/0") {
            return 0.25f
        }

        // These scene endings cut straight to the next animation without blending.
        if (cur == "scene/grandma_pet/end") {
            return 0f
        }

        if (cur == "scene/fisher/fishing_busted") {
            return 0f
        }

        return super.getTransitionTime(cur, next)
    }

    override fun createNextBehavior(): MapTarget? {
        return SitRandomBehavior(spineActor)
    }

    override fun createNextPath(): ScriptBase? {
        // Bench first tries milk, then grandma, then a refill trip; tree prefers fishing, then
        // maybe shaking.
        if (zone == MapLevel.LevelId.BENCH) {
            return createBenchScript()
        }
        if (zone == MapLevel.LevelId.TREE) {
            val treeScript = TreeScript(this)
            if (treeScript.isEnabled) {
                return treeScript
            }
            
            val shakeScript = TreeShakeScript(this)
            // Shaking is skipped once "tree_shake" is set and otherwise taken only half the time
            // while approaching.
            if (!eventBus.hasEvent("tree_shake") && Random.nextFloat() < 0.5f && shakeScript.isApproaching(this)) {
                return shakeScript
            }
        }
        if (zone == MapLevel.LevelId.BACKYARD) {
            return createBackyardScript()
        }
        return null
    }

    private fun createBenchScript(): TargetScriptAnimal? {
        val feedState = gameContext.treeController
        // A filled bowl is used when its script is enabled, with no time limit.
        if (eventBus.hasEvent("milk_bowl") && feedState.hasFill()) {
            val script = MilkBowlScript(this)
            if (script.isEnabled) {
                return script
            }
        }
        // Bench again only after a random 10 to 99 second gap since the last bench visit.
        if (eventBus.hasEvent("grandma_bench") && TimeUtils.getCurrentTime() - gameContext.catActor.lastBenchTime > Random.nextInt(10, 100) * 1000L) {
            return BenchScript(this)
        }
        // Empty bowl visited after a random 30 to 59 second gap since the last milk time.
        if (eventBus.hasEvent("milk_bowl") && !feedState.hasFill() && TimeUtils.getCurrentTime() - gameContext.catActor.lastMilkTime > Random.nextInt(30, 60) * 1000L) {
            return MilkBowlScript(this)
        }
        return null
    }

    private fun createBackyardScript(): ScriptBase? {
        val yardScript = IdleScript(this)
        yardScript.state = MapLevel.LevelId.BACKYARD
        // Slot and side chosen by facing direction, offset by body width plus 30.
        yardScript.slotIndex = if (directionIndex == 1) 11 else 15
        yardScript.offsetX = DirectionUtil.toSign(directionIndex) * (spineActor.getWidth() + 30)
        // Taken only when approaching and with a 20 percent chance.
        if (yardScript.isApproaching(this) && Random.nextFloat() < 0.2f) {
            return yardScript
        }
        return null
    }

    companion object {
    }

    /** Told as the behaviour starts, facing the actor's way, before its first thinking step: behaviours plan here. */
    protected open fun onLaunch() {
    }

    /** Drops what an earlier plan queued, so a new plan starts from an empty queue. */
    protected fun resetState() {
        removeCmd()
    }

    /** What the cat's level offers to visit now (the bowl, the bench, the tree ...), if any. */
    protected fun getVisitTarget(): ScriptBase? = pathIfDefined

    /** Plans a walk along the level: a slot turn, or to the level's end and off. */
    protected fun pickNextActivity() = chooseNextAction()

    /** Off the road: a cat on the road runs ahead out of the way. */
    protected fun runAway() = checkArrived()

    /** The village's walking levels. */
    protected fun getMap(): village.VillageMap = gameContext.stormController

    protected fun setLevel(level: MapLevel.LevelId) {
        zone = level
    }

    protected fun getLevel(): MapLevel.LevelId = zone

    /** Walks into the level the cat is set on. */
    protected fun startActivity() = enterScene()

    /** Told when another script takes the cat over (this behaviour is paused). */
    protected open fun onInterrupt() {
    }

    override fun onPause() {
        super.onPause()
        onInterrupt()
    }
}

/** Actors' pivots are marked while the debug outlines (hit rectangles) are drawn. */
private fun DebugFlags.showPivots(): Boolean = hitRectShown

/** The spine object whose post-update listeners the behaviour's moves add. */
private fun CatBehavior.getStage(): rs.lib.mp.spine.SpineObject = spineObject

private fun rs.lib.mp.spine.SpineObject.getOnPostUpdate() = onPostUpdate

/** A visit target is taken while its script may run. */
internal fun ScriptBase.isAvailable(): Boolean = isEnabled

internal fun village.VillageMap.getLevels(): Array<MapLevel> = levels

internal fun MapLevel.getLevelId(): MapLevel.LevelId = levelId

/** A backyard visitor comes in from the side of the yard it faces to. */
internal fun village.VillageMap.getBackyard(): village.BackyardLevel = backyardLevel

internal fun village.BackyardLevel.addVisitor(s: app.village.ScriptBase2) = placeCharacter(s)

internal fun <T> app.layers.RandomUtils.pickRandom(arr: Array<T>): T = pick(arr)
