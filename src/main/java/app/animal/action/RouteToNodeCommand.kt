/*
 * Turns a request to reach a navigation-graph node into move steps queued on the character's
 * command list, then finishes at once, so the walking itself is done by the queued steps. start
 * either routes to one given node, with an optional target offset and the steps placed at the
 * front of the queue, or tries random nodes from a point list until one gives a route.
 * addRouteToNode picks a start node on the character's nearest graph edge, asks the graph for a
 * path and builds each step through createRouteStep. A nonzero route offset adds a closing turn
 * step, and setExact and setRouteOffset only take effect when called before start.
 */
package app.animal.action

import app.animal.action.MoveAction2.MoveType
import app.village.HumanSpineController
import app.walk.MapTarget
import debug.DebugFlags
import graphics.math.Vec2
import app.analytics.Logger
import rs.core.print

open class RouteToNodeCommand(
    private val nodeIndex: Int,
    private val target: Vec2? = null,
    private val moveOffset: Boolean = false
) : Action() {
    /**
     * Built once at construction, so the point-list form always describes itself as
     * routeToNode(-1).
     */
    private val label: String = "routeToNode($nodeIndex)"
    private var points: Array<Int>? = null
    /**
     * The setter is renamed on the JVM because the property's default setter would clash with the
     * explicit setExact(Boolean) below.
     */
    @set:JvmName("setExactValue") var exact = false
    /**
     * When nonzero, it is passed as the direction of a turn step appended after the last move
     * step.
     */
    private var routeOffset = 0

    /**
     * A node index of -1 marks the random-point mode that start checks for; points must then be
     * non-null.
     */
    constructor(points: Array<Int>) : this(-1) {
        this.points = points
    }

    private fun addRouteToNode(
        index: Int,
        moveType: MoveType = MoveType.MOVE,
        exactMoveType: MoveType = MoveType.MOVE,
        offset: Vec2 = Vec2(),
        makeFirst: Boolean = false
    ): Int {
        val owner = character
        // With no nearest edge, nothing is queued and 0 is returned, which the random-point loop
        // in start counts as a failed try.
        val segment = owner.navGrid.nearestEdge(owner.getWorldPosition()) ?: return 0
        val indexVec2 = owner.navGrid.getNode(index)
        val targetPosition = indexVec2.getPosition().add(offset)
        // Despite its name, this is the vector from the target to the owner; a node's dot product
        // below is positive when that node lies on the target's side of the line through the owner
        // across this vector.
        val distanceToSegment = owner.getWorldPosition().subtract(targetPosition)
        val vectorToNodeA = owner.getWorldPosition().subtract(owner.navGrid.getNode(segment.from).getPosition())
        val projectionOfAOnSegment = vectorToNodeA.dot(distanceToSegment)
        val vectorToNodeB = owner.getWorldPosition().subtract(owner.navGrid.getNode(segment.to).getPosition())
        val projectionOfBOnSegment = vectorToNodeB.dot(distanceToSegment)
        val distanceFromNodeAToMe = owner.getWorldPosition().subtract(owner.navGrid.getNode(segment.from).getPosition()).magnitudeSqr

        val distanceFromNodeBToMe = owner.getWorldPosition().subtract(owner.navGrid.getNode(segment.to).getPosition()).magnitudeSqr
        // Squared, so a node counts as reached within 10 units; an owner 6 units from the edge's
        // from-node gives 36 <= 100 and starts there.
        val minDistance = 10f * 10f
        // If neither end is that close and both lie on the same side, the end nearer the target
        // wins; otherwise the end with a positive projection, the one toward the target, is
        // chosen.
        val node: Int = when {
            distanceFromNodeAToMe <= minDistance -> segment.from
            distanceFromNodeBToMe <= minDistance -> segment.to
            else -> {
                // not very close to node a or node b
                if (Math.signum(projectionOfAOnSegment) == Math.signum(projectionOfBOnSegment)) {
                    // both nodes a and b are on same side of normal
                    // pick the node closer to the target
                    val distanceFromA = targetPosition.subtract(owner.navGrid.getNode(segment.from).getPosition()).magnitudeSqr
                    val distanceFromB = targetPosition.subtract(owner.navGrid.getNode(segment.to).getPosition()).magnitudeSqr
                    if (distanceFromA < distanceFromB) segment.from else segment.to
                } else {
                    // choose node owner is infront of
                    if (Math.signum(projectionOfAOnSegment) > 0) segment.from else segment.to
                }
            }
        }
        val route = owner.navGrid.findPath(node, index)
        // now add steps
        val list = ArrayList<MoveAction2>()
        if (route.isNotEmpty()) {
            val firstVec2 = owner.navGrid.getNode(route[0])
            val firstPosition = firstVec2.getPosition()
            val distanceFromFirstToMe = owner.getWorldPosition().subtract(firstPosition).magnitudeSqr
            val cutOffDistance = 10f * 10f
            // Example: route [3, 7, 9] with the owner 5 units from node 3 gives startIndex 1, so
            // steps go to 7 with moveType and 9 with exactMoveType.
            val startIndex = if (distanceFromFirstToMe > cutOffDistance) 0 else 1
            // Every node but the last gets moveType; for a one-node route this loop adds nothing
            // and the last step below still covers it.
            for (i in startIndex until route.size - 1) {
                val id = route[i]
                val step = createRouteStep(id, moveType)
                step.offset = offset
                list.add(step)
            }
            // The final node always gets its own step with exactMoveType, even when startIndex
            // skipped the first node of a one-node route.
            val lastStep = createRouteStep(route.last(), exactMoveType)
            lastStep.offset = offset
            list.add(lastStep)



            if (DebugFlags.enabled) {
                if (owner.verbose || owner.spineActor.isDebug()) {
                    print("===${owner.actor.name}.addRouteToNode(${node}->${index}) size:${route.size}")
                    for (i in startIndex until route.size) {
                        val id = route[i]
                        print("===    ${i}) $id")
                    }
                }
            }
        } else {
            // With no path, one direct step is queued only if the owner is over 10 units from the
            // node plus offset; otherwise nothing is queued and 0 is returned.
            val distanceFromMeToNode = owner.getWorldPosition().subtract(owner.navGrid.getNode(index).getPosition().add(offset)).magnitudeSqr
            val cutoffSq = 10f * 10f
            if (distanceFromMeToNode > cutoffSq) {
                val step = createRouteStep(index, exactMoveType)
                step.offset = offset
                list.add(step)
                if (DebugFlags.enabled) {
                    if (owner.verbose || owner.spineActor.isDebug()) {
                        print("===${owner.actor.name}.addRouteToNode($index) size:${route.size}")
                        print("===    ${0}) $index")
                    }
                }
            }
        }
        // The turn step goes after the move steps, so the turn happens on arrival; it is added
        // even when no move step was queued.
        if (routeOffset != 0) {
            addTransitionNode(list, routeOffset)
        }
        // Inserting the whole list at index 0 keeps its order and runs the route before any
        // commands already queued.
        if (makeFirst) {
            owner.commands.addAll(0, list)
        } else {
            owner.commands.addAll(list)
        }
        // The raw route length, or 1 when an empty route still queued a step, so callers see it as
        // success.
        return if (route.isEmpty() && list.isNotEmpty()) 1 else route.size
    }

    /**
     * Only these two character types get a turn step; for any other character the route offset has
     * no effect.
     */
    private fun addTransitionNode(list: ArrayList<MoveAction2>, offset: Int) {
        if (character is MapTarget) {
            list.add((character as MapTarget).MoveTarget(offset))
        } else if (character is HumanSpineController) {
            list.add((character as HumanSpineController).HeadTarget(offset))
        }
    }

    override fun describe(): String {
        return label
    }

    override fun start() {
        if (nodeIndex == -1) {
            val points = checkNotNull(points)
            // Nodes are drawn at random, so repeats are possible; the first try that queues
            // anything ends the loop, and those steps are appended behind existing commands.
            for (ii in 0 until 1000) {
                val pathLength = addRouteToNode(points.random())
                if (pathLength != 0) {
                    finish()
                    return
                }
            }
            // When every try fails, the miss is recorded and the command still finishes, so the
            // rest of the queue goes on.
            Logger.recordException(IllegalStateException("${character.actor.name} can't find route to random node, skipped"))
            finish()
            return
        }

        val t = target
        if (t != null) {
            // The target is added to the node's position as an offset for every step, and the
            // route goes to the front of the queue.
            addRouteToNode(
                nodeIndex,
                if (moveOffset) MoveType.MOVE else MoveType.MOVE_OFFSET,
                if (exact) MoveType.MOVE_OFFSET_EXACT else MoveType.MOVE_OFFSET,
                t, true
            )
        } else {
            addRouteToNode(nodeIndex, MoveType.MOVE, MoveType.MOVE, Vec2(), true)
        }
        // Finishes right after queuing; the character then works through the queued steps.
        finish()
    }

    /**
     * A subclass can override this to make a different kind of step for each node.
     */
    protected open fun createRouteStep(index: Int, type: MoveType): MoveAction2 {
        return MoveAction2(index, type)
    }

    fun setExact(value: Boolean) {
        this.exact = value
    }

    fun setRouteOffset(value: Int) {
        this.routeOffset = value
    }
}

/**
 * The closing step of a route that has a route offset: where the route ends, the actor turns to
 * face [direction] with its own turn action (nothing is queued when it already faces that way).
 */
class RouteTurnStep(private val direction: Int, private val turn: (Int) -> Action) :
    MoveAction2(-1, MoveType.MOVE) {
    override fun start() {
        // A turn is queued only when the current direction differs, and it goes to the front so it
        // runs next.
        if (script().directionIndex != direction) {
            script().commands.add(0, turn(direction))
        }
        finish()
    }

    override fun describe(): String = "routeTurn($direction)"
}

/** A walker's route-closing turn, made of its [MapTarget.TurnAction]. */
fun MapTarget.MoveTarget(direction: Int): MoveAction2 = RouteTurnStep(direction) { TurnAction(it) }

/** A villager's route-closing turn, made of its [HumanSpineController.TurnTask]. */
fun HumanSpineController.HeadTarget(direction: Int): MoveAction2 = RouteTurnStep(direction) { TurnTask(it) }
