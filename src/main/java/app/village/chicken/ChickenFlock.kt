/*
 * Manages a rooster and three or four chickens, each driven by a ScriptChicken script, in the
 * village landscape's life container. Until updateState runs, active is false, so feed and
 * updateChickens do nothing. updateState decides at random whether the flock is active, places and
 * grazes it around one of three grid nodes, and restarts a timer. That timer alternates between
 * showing the flock with a short flee delay and, at night, sending it back to graze at node 25.
 * dispose stops the timer and disposes every actor.
 */
package app.village.chicken

import spine.actor.SpineActor
import graphics.math.Vec2
import landscape2.LandscapeView
import app.time.DelayTimer
import app.village.VillageLandscape
import kotlin.random.Random

class ChickenFlock(private val view: LandscapeView) {
    private var active = false

    private val model by lazy { (view.landscape as VillageLandscape).life }
    private val landscape: VillageLandscape = view.landscape as VillageLandscape
    private val container = landscape.life.getContainer()
    /**
     * Starts at 10 minutes; the tick listener then switches the delay between 7 and 10 minutes.
     */
    private val timer = DelayTimer(10 * 60 * 1000L)
    /**
     * Random.nextInt(3, 5) excludes 5, so this gives 3 or 4 chickens, plus the rooster.
     */
    private val chickenCount = Random.nextInt(3, 5)
    /**
     * Grid nodes the flock may gather at; ScriptChicken gives 23 and 34 their own offsets and
     * flight routes, and sends a chicken at 25 to node 27 or 28 when it flees.
     */
    private val choices = listOf(25, 34, 23)
    
    private val chickens = mutableListOf<SpineActor>()

    init {
        // The rooster is the first entry, and every entry is later cast to ScriptChicken, so each
        // actor's script must be one.
        chickens.add(model.spineFactory.createSkelActor("rooster"))
        for(i in 0 until chickenCount) {
            val chicken = model.spineFactory.createSkelActor("chicken")
            chickens.add(chicken)
        }
    }

    fun dispose() {
        timer.tickEvent.removeAll()
        timer.stop()
        chickens.forEach {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        // Once the list is cleared, forEachChicken and the timer listener reach no actors.
        chickens.clear()
    }

    private fun setupTimer() {
        timer.tag = "show"
        // updateState calls this on every state change, so old listeners are dropped to keep
        // exactly one.
        timer.tickEvent.removeAll()
        timer.tickEvent.addListener { e ->
            val isDaytime = !landscape.context.light.isDark()
            // An inactive flock keeps the tag cycle running but touches no actors.
            val list = if (active) chickens else emptyList()
            // On "show" the flock is added to the stage, and each chicken that is not running gets
            // a flee delay of 0 to 499; the tag then flips to "hide" for 7 minutes.
            if (timer.tag == "show") {
                list.forEach { chicken ->
                    val script = chicken.script as ScriptChicken
                    chicken.loadThen {
                        container.addChild(chicken)
                        if (!script.isRunning()) {
                            // setFleeTimer ignores this if a countdown is already armed.
                            script.setFleeTimer(Random.nextInt(500))
                        }
                    }
                }
                timer.tag = "hide"
                timer.delay = 7 * 60 * 1000L
            } else {
                // On "hide" the flock is regrazed at node 25 only at night, and only then does the
                // tag return to "show"; by day the timer keeps waiting in 10-minute steps.
                if (!isDaytime) {
                    list.forEach { chicken ->
                        val script = chicken.script as ScriptChicken
                        chicken.loadThen {
                            container.addChild(chicken)
                            script.graze2(25)
                        }
                    }
                    timer.tag = "show"
                }
                timer.delay = 10 * 60 * 1000L
            }
        }
        timer.start()
    }
    
    fun forEachChicken(callback: (ScriptChicken) -> Unit) {
        chickens.forEach {
            val script = it.script as ScriptChicken
            callback.invoke(script)
        }
    }
    
    /**
     * Compares squared distances in the world X-Z plane to avoid a square root; e.g. offset (60,
     * 80) gives 10000, inside a radius of 100. A scared chicken runs to node index and pecks for
     * 20 to 25 seconds.
     */
    private fun scareIfNear(scareLocation: Vec2, scareRadius: Float, index: Int, it: ScriptChicken) {
        val offset =
            Vec2(it.actor.worldX, it.actor.worldZ).subtract(scareLocation)
        val distance2 =
            offset.values[0] * offset.values[0] + offset.values[1] * offset.values[1]
        if (distance2 <= scareRadius * scareRadius) {
            it.runTo2(index)
            it.addCommand(it.PeckState(Random.nextInt(20_000, 25_000)))
        }
    }

    private fun isDaytime(): Boolean = !landscape.context.light.isDark()
    
    /**
     * By day, a chicken grazing at its pose node gets 20 to 28 seconds before fleeing; at night, a
     * running chicken is sent back to graze at node 25.
     */
    private fun addChicken(chicken: SpineActor, script: ScriptChicken) {
        container.addChild(chicken)
        if (isDaytime()) {
            if (script.isGrazing()) {
                script.setFleeTimer(Random.nextInt(20_000, 28_000))
            }
        } else {
            if (script.isRunning()) {
                script.graze2(25)
            }
        }
    }
    
    /**
     * scatter2 places the actor near index and sets its pose, so graze2 on the same index moves it
     * directly instead of routing.
     */
    private fun initChickenScript(chicken:SpineActor, index:Int) {
        val script = chicken.script as ScriptChicken
        script.scatter2(index)
        script.graze2(index)    
    }

    /**
     * Unlike feed, this ignores active and whether a chicken is on stage; only chickens within 100
     * of the node react.
     */
    fun scatter(index: Int) {
        val scatterLocation = model.backdrop.getNode(index).pos
        forEachChicken {
            scareIfNear(scatterLocation, 100f, index, it)
        }
    }

    /**
     * Grain thrown at the grid node [index]: every chicken of the shown flock that is on the stage
     * runs there and pecks for 20 to 25 seconds, as after a scare.
     */
    fun feed(index: Int) {
        if (!active) return
        forEachChicken {
            if (it.actor.parent != null) {
                it.runTo2(index)
                it.addCommand(it.PeckState(Random.nextInt(20_000, 25_000)))
            }
        }
    }

    /**
     * loadThen defers the work until each actor's assets are loaded.
     */
    fun updateChickens() {
        if (!active) return
        chickens.forEach { chicken ->
            val script = chicken.script as ScriptChicken
            chicken.loadThen {
                addChicken(chicken, script)
            }
        }
    }

    fun updateState() {
        val r = Random
        // About half of the calls activate the flock.
        active = r.nextFloat() > 0.5f
        if (active) {
            val index = choices.random(r)
            chickens.forEach { chicken ->
                chicken.loadThen {
                    initChickenScript(chicken, index)
                }
            }
        }
        // The timer restarts even when the flock is inactive, so the show and hide cycle keeps
        // going.
        setupTimer()
    }

    companion object {
    }
}
