package app.galvira

import app.creature.Man
import app.creature.ManFactory
import app.creature.ManRouteScript
import app.creature.StreetRouter
import brivefen.BriveFenContext
import random.RandomSource
import rs.core.event.ObjectEventListener
import script.DelayScript

/**
 * The people of a street scene. While started it keeps maxMenCount × spawnRate men on the streets:
 * each man walks a route (StreetRouter) from where he appears to a destination; a man who leaves
 * (exits at a street edge, enters a door, is disposed) is replaced on the next frame by a new one
 * entering at a street edge. WelriVex.addActor/removeActor report the men through addMan/removeMan.
 */
open class MenController(val welriVex: WelriVex) {
    val manFactory = ManFactory(welriVex.creatureContext as BriveFenContext)
    val router = StreetRouter(welriVex)
    private val men = ArrayList<Man>()
    private var maxMenCount = 10
    /** The share of maxMenCount kept on the streets, 0..1. */
    var spawnRate = 1f
    private var running = false
    private var refillScript: DelayScript? = null

    private val refillListener = ObjectEventListener<Any?> {
        val script = refillScript ?: return@ObjectEventListener
        if (script.isCancelled || !running) return@ObjectEventListener
        while (men.size < targetCount()) {
            // A man who could not be placed is not counted, so stop rather than loop.
            if (!spawnMan(true)) break
        }
    }

    fun setMaxMenCount(count: Int) {
        maxMenCount = count
    }

    private fun targetCount(): Int = (maxMenCount * spawnRate).toInt()

    fun start() {
        running = true
        val delay = DelayScript(0L)
        delay.ticker = welriVex.context.renderer.timeline
        delay.finishEvent.add(refillListener)
        refillScript = delay
        populate()
    }

    fun stop() {
        running = false
        val script = refillScript ?: return
        script.finishEvent.remove(refillListener)
        if (script.running) script.cancel()
        refillScript = null
    }

    /** Fills the streets up to the wanted count at once, the men standing anywhere along them. */
    fun populate() {
        val count = targetCount() - men.size
        for (i in 0 until count) {
            if (!spawnMan(false)) break
        }
    }

    fun addMan(man: Man) {
        if (!men.contains(man)) men.add(man)
    }

    fun removeMan(man: Man) {
        men.remove(man)
        // Refilled on the next frame, not inside the caller's removal.
        val script = refillScript ?: return
        if (running && !script.running) script.start()
    }

    /** Men handed in to appear before any new one is made (pickPreferredMan), in order. */
    private val preferredMen = ArrayList<Man>()

    /** Queues a man, made elsewhere and not yet on a street, to be the next one sent out. */
    fun addPreferredMan(man: Man) {
        if (!preferredMen.contains(man)) preferredMen.add(man)
    }

    /** The first queued man still usable, taken off the queue; null when none waits. */
    fun pickPreferredMan(): Man? {
        while (preferredMen.isNotEmpty()) {
            val man = preferredMen.removeAt(0)
            if (!man.isDisposed) return man
        }
        return null
    }

    /** The landscape's special (easter egg) mode is on. */
    fun isSpecialMode(): Boolean = welriVex.context.specialMode.isActive()

    /** A new man of any kind, laid out, not yet on a street. */
    fun nextMan(): Man = buildMan(-1) ?: manFactory.makeRandom().also { it.updateLayout() }

    /** A new man of the given type (see ManFactory.createByType), laid out, not yet on a street. */
    fun createMan(type: Int): Man = manFactory.createByType(type).also { it.updateLayout() }

    open fun buildMan(index: Int): Man? {
        val man = manFactory.createByType(index)
        man.updateLayout()
        return man
    }

    /** Where a man heads: one of the scene's random locations (doors), else out at a street edge. */
    open fun pickDestination(man: Man, exclude: StreetLocation?, going: Boolean = true): StreetLocation {
        if (welriVex.hasRandomLocations()) {
            return welriVex.randomiseGate(exclude)
        }
        return createStreetExit(pickStreet(), if (RandomSource.nextFloat() < 0.5f) 1 else 2)
    }

    /** Where a man standing at [exclude] walks on to: a destination other than that spot. */
    fun findLocation(man: Man, exclude: StreetLocation?): StreetLocation = pickDestination(man, exclude, true)

    /** The router that finds the pedestrians' routes over the scene's streets. */
    fun getPedestrians(): StreetRouter = router

    /** The controller of the streets' men density (spawnRate × maxMenCount): this one. */
    val densityController: MenController
        get() = this

    /** A random street of the ones people walk on. */
    fun pickStreet(): Street {
        val indices = welriVex.manStreetIndices
        val i = indices[(indices.size * RandomSource.nextFloat()).toInt().coerceAtMost(indices.size - 1)]
        return welriVex.roads[i] as Street
    }

    /**
     * The street's start (side 1) or end (side 2) edge at a random depth; a man placed there
     * stands just outside it and walks in (direction 2 towards the end, 1 towards the start).
     */
    fun createStreetExit(street: Street, side: Int): StreetLocation {
        val location = StreetLocation()
        location.road = street
        location.anchor = side
        location.positionX = if (side == 1) street.startX else street.endX
        location.positionZ = street.getInterpolatedZ()
        location.direction = if (side == 1) 2 else 1
        return location
    }

    /** Either edge of the street, at random. */
    fun findEdgeLocation(street: Street): StreetLocation {
        return createStreetExit(street, if (RandomSource.nextFloat() < 0.5f) 1 else 2)
    }

    /** A random point on the street, facing either way. */
    fun findRandomLocation(street: Street): StreetLocation {
        val location = StreetLocation()
        location.road = street
        location.positionX = street.getInterpolatedX()
        location.positionZ = street.getInterpolatedZ()
        location.direction = if (RandomSource.nextFloat() < 0.5f) 1 else 2
        return location
    }

    /** Makes a man and sends him from a street edge (or a random point) to a destination. */
    private fun spawnMan(fromEdge: Boolean): Boolean {
        val man = nextMan()
        val street = pickStreet()
        val start = if (fromEdge) findEdgeLocation(street) else findRandomLocation(street)
        val route = router.findRoute(start, pickDestination(man, start, true))
        if (route.size == 0) {
            man.dispose()
            return false
        }
        man.runScript(ManRouteScript(man, route))
        return true
    }
}
