package app.grandpa

import app.animal.action.EndAction
import app.animal.action.RouteToNodeCommand
import spine.actor.SpineActor
import color.ColorTransforms
import mood.Mood
import graphics.math.Vec2
import rs.lib.mp.spine.SpineObject

/**
 * Runs grandpa pulling the pig on a sled along a fixed node subgraph. onStart picks one of two
 * screen edges, snaps him there, queues a route to the subgraph's opposite end node and attaches
 * the sled. Every walk and turn uses the single sled/walk clip. Once the pig's skeleton has loaded
 * in onPrepare, it idles, waves and then loops idle, and onDispose removes the sled attachment.
 */
class SleddingScene(
    actor: SpineActor,
    private val mood: Mood,
    modelVersion: Int = 0
) : BaseScene("grandpa_pig_sledding", actor, modelVersion) {
    private val walkAnimations2 = arrayOf("sled/walk")
    /**
     * Node ids 24 and 22 are the first and last entries of the subgraph list, the two ends of the
     * route.
     */
    private val sledFrames = arrayOf(24, 22)
    init {
        navGrid = gameContext.backdrop.subgraph(
            listOf(24, 5, 0, 23, 1, 21, 22))

        // Only sled/walk gets a motion speed, the actor's walkSpeed. Any other clip gets NaN.
        spineActor.setMotionFunction {name: String, _: Float ->
            when(name) {
                walkAnimations2[0] -> spineActor.walkSpeed
                else -> Float.NaN
            }
        }
    }

    private fun pigSpine(): SpineObject {
        return gameContext.pigActor.spineObject
    }

    override fun onInit() {
        addCommand(EndAction())
    }

    override fun onDispose() {
        super.onDispose()
        human.removeAttachment("pig", "sled")
    }

    override fun onStart() {
        prepareSpine()
        val commandType = lazyKey.nextInt(2)
        when (commandType) {
            // Start 0 begins at screen x 0, shifted 35 back, with facing index 2, and routes to
            // node 22 with a +100 x target. Start 1 mirrors it from the view width toward node 24.
            0 -> {
                val globalScenePathDestination = Vec2(0f, 0f)
                repeat(5) {
                    val destination = navGrid.nearestPointOnEdge(Vec2(actor.worldX, actor.worldZ))
                    actor.worldZ = destination.y
                    actor.screenX = container.globalToLocal(globalScenePathDestination).x
                }
                actor.worldX -= 35f
                directionIndex = 2
                addCommand(
                    RouteToNodeCommand(
                        nodeIndex = sledFrames.last(),
                        target = Vec2(100f, 0f),
                        moveOffset = true))
            }
            1 -> {
                val globalScenePathDestination = Vec2(landscape.viewWidth.toFloat(), 0f)
                repeat(5) {
                    val destination = navGrid.nearestPointOnEdge(Vec2(actor.worldX, actor.worldZ))
                    actor.worldZ = destination.y
                    actor.screenX = container.globalToLocal(globalScenePathDestination).x
                }
                actor.worldX += 35f
                directionIndex = 1
                addCommand(
                    RouteToNodeCommand(
                        nodeIndex = sledFrames.first(),
                        target = Vec2(-100f, 0f),
                        moveOffset = true))
            }
            else -> throw Exception("Unknown start type: $commandType")
        }
        human.addAttachment("sled", "sled", 1f, 1f, 0f, 0f, 0f, -5f, 0f, 0f, false, "pig")
        spineObject.setSlotColorTransform("wite", ColorTransforms.create(1f, 0f))
        spineObject.useCulling = false
    }

    override fun chooseTurnAnimation(direction: Float, exact: Boolean): String {
        return walkAnimations2[0]
    }

    override fun onPrepare() {
        super.onPrepare()

        val pig = gameContext.pigActor
        pig.loadThen {
            // A load that finishes after the context is disposed adds nothing.
            if (gameContext.disposed) return@loadThen

            gameContext.container.addChild(pig)
            pigSpine().isPlaying = true
            // Only the first idle passes false as the last argument. The rest follow it, so the
            // pig plays idle three times, waves, then loops idle.
            repeat(3) {
                pigSpine().setAnimation(0, "sled/idle", false, it > 0)
            }
            pigSpine().setAnimation(0, "sled/wave", false, true)
            pigSpine().setAnimation(0, "sled/idle", true, true)
        }
    }

    companion object
}
