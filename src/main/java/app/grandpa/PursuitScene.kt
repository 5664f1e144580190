/*
 * Runs grandpa chasing the pig across the view. onStart picks a random side, snaps him to one
 * screen edge on the subgraph, sets run mode and queues a route to the far end node. Each onUpdate
 * keeps the pig visible beside him and plays a pig sound at random intervals.
 */
package app.grandpa

import app.animal.action.EndAction
import app.animal.action.RouteToNodeCommand
import app.animal.action.SetModeCommand
import spine.actor.SpineActor
import random.RandomSource
import graphics.math.Vec2
import util.DirectionUtil
import kotlin.random.Random

class PursuitScene(actor: SpineActor) : BaseScene("grandpa_pig_pursuit", actor, 0 /* animation script */) {
    private var nextSoundTime: Float = 0f
    private val spine2 = gameContext.pigActor.spineObject
    /**
     * Chosen once by a coin flip. init reads it first, so the subgraph and the route's end node
     * always come from the same list.
     */
    private val animations: List<Int> by lazy {
        if (lazyKey.nextBoolean()) gameContext.slotIndexesA else gameContext.slotIndexesB
    }

    private val random = RandomSource(2)

    init {
        navGrid = gameContext.backdrop.subgraph(animations)
        worldOffset.y = -30f
    }

    override fun onInit() {
        addCommand(EndAction())
    }

    override fun onDispose() {
        super.onDispose()
        if (gameContext.pigActor.stage != null) {
            gameContext.container.removeChild(gameContext.pigActor)
        }
    }

    override fun onStart() {
        prepareSpine()
        addCommand(SetModeCommand("run"))

        // dir is 1 or -1: 0 or 1, times 2, minus 1. With 1 he starts at screen x 0, with -1 at the
        // view width.
        val dir = lazyKey.nextInt(2) * 2 - 1
        val globalScenePathDestination = Vec2(if (dir > 0) 0f else landscape.viewWidth.toFloat(), 0f)
        // Each pass snaps worldZ to the subgraph from the position that the previous pass left.
        repeat(5) {
            val destination = navGrid.nearestPointOnEdge(actor.worldPositionXZ)
            actor.worldZ = destination.y + worldOffset.y
            actor.screenX = container.globalToLocal(globalScenePathDestination).x
        }

        actor.worldX -= dir * 240f
        directionIndex = DirectionUtil.fromSign(dir)
        addCommand(
            RouteToNodeCommand(
                nodeIndex = if (dir > 0) animations.last() else animations.first()
            )
        )
    }

    override fun onUpdate(time: Long) {
        super.onUpdate(time)
        val animal = actor
        if (elapsedTime > nextSoundTime) {
            playSound("pig" + (random.nextInt(5) + 1).toString() + ".ogg")
            // The next sound comes after a gap of 1 to 3 time units, because nextInt excludes the
            // upper bound 4.
            nextSoundTime = elapsedTime + Random.nextInt(1, 4)
        }

        val pig = gameContext.pigActor
        pig.isVisible = true
        pig.direction = animal.direction
        pig.worldPosition = animal.worldPosition
        if (directionIndex == 2) {
            pig.worldX += 200f
        } else {
            pig.worldX -= 200f
        }
    }

    override fun onPrepare() {
        super.onPrepare()
        gameContext.pigActor.loadThen {
            spine2.setAnimation(0, "run", true)
        }
    }

    companion object
}
