/*
 * Spawns faint ghosts at a fixed set of points, at most four at a time, and keeps one extra death
 * figure present while special day 1 holds at night. Points are claimed in pointsTaken, one actor
 * per slot, and are released when an actor ends or is removed. vectorPoints must be set before
 * onStart, because onStart sizes pointsTaken from it. Time changes in the context recompute the
 * spawn interval and whether the death figure should exist.
 */
package app.galvira

import app.landscape.actors.GhostActor
import app.layers.RandomUtils
import app.util.DelayRange
import app.random.Randomizer
import landscape2.Vector3
import landscape4.UpdateDelta
import rs.core.event.ObjectEventListener
import rs.core.print
import rs.core.severe
import rs.lib.mp.gl.actor.ActorEvent

class GhostSpawner(
    welriVex: WelriVex
) : ActorSpawner(
    welriVex,
) {
    /**
     * These are unscaled positions: x and y are multiplied by viewScale, and z is scaled and then
     * turned into a depth by the projector. A NaN y is treated as 0.
     */
    lateinit var vectorPoints: Array<Vector3>

    /**
     * Counts live ordinary ghosts. spawnGhost2 raises it and ghostEndListener lowers it, and
     * spawnActor stops spawning at 4.
     */
    private var ghostCount = 0

    override fun shouldRun(): Boolean {
        welriVex.context
        return false
    }

    override fun onStart() {
        // This must come before the state update, because spawning the death figure reserves a
        // slot in this array.
        pointsTaken = Array(vectorPoints.size) { null }
        updateInterval()
        updateGhostState()
    }

    override fun onStop() {

        if (null != activeGhost) {
            removeActiveGhost()
        }
    }

    override fun onContextDelta(delta: UpdateDelta) {

        if (delta.all || delta.timeChanged) {
            updateInterval()
            updateGhostState()
        }
    }

    override fun getSpawnCount() = 1
    override fun spawnActor(hasCaller: Boolean) {

        if (ghostCount < 4) {
            spawnGhost2()
        }
    }

    /**
     * The death figure is kept apart from ghostCount, so it does not count against the four-ghost
     * cap.
     */
    private var activeGhost: GhostActor? = null
    private lateinit var pointsTaken: Array<GhostActor?>

    /**
     * Runs on a ghost's delta event. It detaches itself, disposes the ghost and frees the ghost's
     * point, so both the slot and the count can be reused.
     */
    private val ghostEndListener = object: ObjectEventListener<Any> {

        fun handle(value: ActorEvent) {
            val ghost = value.actor as GhostActor
            ghost.deltaEvent.removeListener(this)
            ghost.dispose()
            // Release the point
            releasePoint(ghost)
            ghostCount -= 1
        }

        override fun onEvent(eventObject: Any) = handle(eventObject as ActorEvent)
    }

    private val deathEndListener = object : ObjectEventListener<Any> {

        override fun onEvent(eventObject: Any) = handle(eventObject as ActorEvent)
        // Removing the figure and then re-evaluating lets a new death figure appear at another
        // point if the night condition still holds.
        fun handle(value: ActorEvent) {
            releasePoint(activeGhost)
            removeActiveGhost()
            updateGhostState()
        }
    }

    private fun spawnDeathGhost() {
        // Callers must remove the current figure before calling this.
        if (activeGhost != null) {
            throw IllegalStateException("death is not null")
        }
        val view = welriVex.view
        val scale = welriVex.viewScale
        val symbol = welriVex.actorsSpriteTree.getDisplayObject("DeathSymbol")
        val death = GhostActor(view, symbol, "death")
        death.setZOrderUpdateEnabled(true)
        death.volumeZ = 805f * welriVex.viewScale
        welriVex.container.addChild(death)
        death.deltaEvent.addListener(deathEndListener as ObjectEventListener<Any?>)
        val projector = welriVex.view.projector

        // Find a random position
        val pos = checkNotNull(reservePoint(death))
        death.setWorldX(pos.x * scale)
        death.setWorldY((if (pos.y.isNaN()) 0f else pos.y) * scale)
        death.setWorldZ(projector.computeDepth(pos.z * scale))

        death.direction = if (Randomizer.nextDouble() < 0.5) 1 else 2
        // The value falls between 10000 and 25000. For example, a draw of 0.4 gives (10 + 6) *
        // 1000 = 16000.
        death.initialTimer = ((10 + 15 * Randomizer.nextDouble()) * 1000).toFloat()
        death.setScale(if (welriVex.context.appearance.isEnlarged()) 2f else 1f)
        death.start()
        activeGhost = death
    }

    companion object {
        private val shortInterval = DelayRange(1000f, 1000f)
        private val longInterval = DelayRange(60_000f, 240_000f)
    }

    private fun spawnGhost2() {
        print("spawnGhost()")
        ghostCount += 1
        val view = welriVex.view
        val scale = welriVex.viewScale
        val names = listOf("Ghost2Symbol", "Ghost1Symbol")
        val symbol = welriVex.actorsSpriteTree.getDisplayObject(
            names.get(if (Randomizer.nextDouble() < 0.5) 0 else 1)
        )
        val ghost = GhostActor(view, symbol, "ghost")
        ghost.autodispose = true
        ghost.setBodyAlpha(0.1f)
        ghost.faceHighlight = false
        ghost.bodyLit = false
        ghost.setZOrderUpdateEnabled(true)
        ghost.volumeZ = 805f * welriVex.viewScale
        ghost.initialTimer = 15000F
        val pos = checkNotNull(reservePoint(ghost))
        ghost.setWorldX(pos.x * scale)
        ghost.setWorldY((if (pos.y.isNaN()) 0f else pos.y) * scale)
        ghost.setWorldZ(checkNotNull(ghost.getProjector()).computeDepth(pos.z * scale))
        welriVex.container.addChild(ghost)
        ghost.deltaEvent.addListener(ghostEndListener)
        ghost.start()
    }
    private fun takePoint(index: Int, ghost: GhostActor?) {

        // A clash is logged, but the slot is still overwritten with the new ghost.
        if (pointsTaken[index] != null) {
            severe("GhostsController.takePoint(), point already taken, index=$index, ghost=$ghost")
        }
        pointsTaken[index] = ghost
    }

    private fun reservePoint(ghost: GhostActor?): Vector3? {

        val i = findFreePoint()
        if (i == -1) {
            return null
        }
        val pos = vectorPoints[i]
        takePoint(i, ghost)
        return pos
    }

    private fun updateGhostState() {
        val context = welriVex.context
        // This is the same condition updateInterval uses, so the short interval and the death
        // figure go together.
        val isDeath = context.specialDays().isValidFor(1) && context.lightModel.isNightTime()
        // Nothing happens when the figure's presence already matches the condition.
        if (isDeath == (activeGhost != null)) {
            return
        }
        if (isDeath) {
            spawnDeathGhost()
        } else {
            removeActiveGhost()
        }
    }

    private fun updateInterval() {

        delayRange = longInterval
        val context = welriVex.context
        val isDeath = context.specialDays().isValidFor(1) && context.lightModel.isNightTime()

        if (isDeath) {
            delayRange = shortInterval
        }
    }

    private fun removeActiveGhost() {
        if (activeGhost == null) {
            return
        }
        val death = activeGhost!!
        releasePoint(death)

        death.parent?.let {
            welriVex.container.removeChild(death)
        }
        death.deltaEvent.removeListener(deathEndListener as ObjectEventListener<Any?>)
        death.dispose()
        activeGhost = null
    }

    private fun findFreePoint(): Int {
        // The scan starts at a random index and moves forward with wraparound. For example, with 4
        // points, a start of 2 and slots 2 and 3 taken, it wraps to 0 and returns 0.
        var index = RandomUtils.randomIndexOf(this.vectorPoints)
        val count = this.vectorPoints.size
        for (i in 0 until count) {
            if (pointsTaken[index] == null) {
                return index
            }
            ++index
            if (index == count) {
                index = 0
            }
        }
        // After count steps, index is back at the start, so -1 means every slot is taken.
        return if (pointsTaken[index] != null) -1 else index
    }

    private fun releasePoint(ghost: GhostActor?) {
        // Clears the first slot holding this ghost; each actor holds one slot, so one clear is
        // enough.
        for (i in pointsTaken.indices) {
            if (ghost == pointsTaken[i]) {
                pointsTaken[i] = null
                return
            }
        }
    }
}

/** How the landscape is shown, as the ghosts read it. */
private class LandscapeAppearance(private val context: landscape4.LandscapeContext) {
    /**
     * The landscape is shown zoomed in (the context's zoom above 1), so the death figure is drawn
     * at twice its size. A reading: nothing in the tree names what "enlarged" was.
     */
    fun isEnlarged(): Boolean = context.getZoom() > 1f
}

/**
 * A new wrapper is built on each read, and it holds only the context.
 */
private val landscape4.LandscapeContext.appearance: LandscapeAppearance
    get() = LandscapeAppearance(this)
