/*
 * Plans a route between two locations over streets, where position is measured in X, and avenues,
 * measured in Z. Locations on one road get a direct two-step route; otherwise a level-by-level
 * search alternates streets and avenues through their link lists, summing the distance walked, and
 * keeps each path reaching the target road within 15 of the best cost. One is picked at random and
 * unwound into StreetLocation steps with turn directions.
 */
package app.creature

import app.galvira.Avenue
import app.galvira.RouteNode
import app.galvira.SpawnItem
import app.galvira.Street
import app.galvira.StreetBase
import app.galvira.WelriVex
import app.galvira.StreetLink
import app.galvira.StreetLocation
import gate.GateKeeper
import random.RandomSource
import rs.core.severe
import kotlin.math.abs

class StreetRouter(private val map: WelriVex) {
    /**
     * Set by findRoute before buildRoute fills it.
     */
    private lateinit var route: ArrayList<StreetLocation>
    private lateinit var target: StreetLocation
    /**
     * Lowest cost to reach the target so far; reset per search and used with a slack of 15 to
     * prune.
     */
    private var bestCost = 0f

    private val candidates = ArrayList<RouteNode>()

    /**
     * Nodes waiting for expansion, consumed one depth level per pass.
     */
    private val frontier = ArrayList<RouteNode>()

    private fun buildRoute(start: StreetLocation, finish: StreetLocation) {
        val fromRoad = start.road
        val toRoad = finish.road
        if (fromRoad === toRoad) {
            route.add(start)
            // Direction faces the finish: on a street 2 for greater X else 1, on an avenue 4 for
            // smaller Z else 3.
            if (fromRoad is Street) {
                start.direction = if (finish.positionX > start.positionX) 2 else 1
            }
            if (fromRoad is Avenue) {
                start.direction = if (finish.positionZ < start.positionZ) 4 else 3
            }
            route.add(finish)
            return
        }

        target = finish
        candidates.clear()
        bestCost = Float.MAX_VALUE
        frontier.clear()
        val root = RouteNode(null)
        var node: RouteNode? = root
        root.setRoad(start.road)
        // A start on any other road type is not expanded and yields an empty route.
        if (start.road is Street) {
            root.setCoordinate(start.positionX)
            expand(root)
        } else if (start.road is Avenue) {
            root.setCoordinate(start.positionZ)
            expand(root)
        }

        var loops = 100
        var err = 100
        // Each pass expands only the nodes queued by the previous one, so err counts levels and
        // stops after 100.
        while (frontier.size != 0) {
            val n: Int = frontier.size
            for (i in 0 until n) {
                expand(frontier.removeAt(0))
            }
            err--
            if (err == 0) {
                severe("ManStreetRouter.buildStreetRoute(), too many loops")
                break
            }
        }

        if (candidates.size == 0) {
            return
        }

        // Any candidate within the slack may be chosen, so the result need not be the cheapest
        // path.
        val index = ((RandomSource.instance.nextFloat() * candidates.size).toInt());
        node = candidates[index]
        var prevNode: RouteNode? = null
        var prevLoc: StreetLocation? = null
        // Walks from the candidate up to the root, inserting at the front so steps end up in
        // walking order; prevNode is the later step.
        while (node != null) {
            val loc = createStep(node)
            if (prevNode != null) {
                // Avenue onto a later street: the avenue step faces 3 when its Z is below the
                // street's startZ, else 4.
                if (prevNode.getRoad() is Street && node.getRoad() is Avenue) {
                    val a = node.getCoordinate()
                    loc.direction = if (a < (prevNode.getRoad() as Street).startZ) 3 else 4
                } else if (prevNode.getRoad() is Avenue && node.getRoad() is Street) {
                    val a = node.getCoordinate()
                    loc.direction = if (a < (prevNode.getRoad() as Avenue).startX) 2 else 1
                    val b = (node.getRoad() as Street).startZ
                    if (prevNode.getRoad() === finish.road) {
                        checkNotNull(prevLoc).direction = if (finish.positionZ > b) 3 else 4
                    }
                }
            }

            route.add(0, loc)
            val next: RouteNode? = node.getParent()
            loops--
            if (loops == 0) {
                severe("too many cycles")
                break
            }
            prevNode = node
            prevLoc = loc
            node = next
        }
        // The first step stands for the root road; its direction moves onto start, which replaces
        // it.
        start.direction = route.removeAt(0).direction
        route.add(0, start)
        route.add(finish)
    }

    private fun createStep(caretaker: RouteNode): StreetLocation {
        val loc = StreetLocation()
        loc.road = caretaker.getRoad()
        return loc
    }

    /**
     * Records [caretaker] as a candidate when it has reached the target road,
     * otherwise queues the crossing roads that are not yet on its path.
     */
    private fun expand(caretaker: RouteNode) {
        if (caretaker.getRoad() is Street) {
            val street = caretaker.getRoad() as Street

            val a1 = caretaker.getCoordinate()
            if (target.road != null && target.road === street) {
                // The remaining distance completes the cost. With bestCost 40, a total of 52 is
                // kept and 56 dropped.
                caretaker.setCost(caretaker.getCost() + abs(a1 - target.coordinate))
                if (caretaker.getCost() > bestCost + 15) {
                    return
                }
                candidates.add(caretaker)
                if (caretaker.getCost() < bestCost) {
                    bestCost = caretaker.getCost()
                }
                return
            }
            val n: Int = street.children.size
            for (i in 0 until n) {
                val info = street.children[i] as StreetLink
                val avenue = map.avenues[info.getAvenueId()] as Avenue
                // Checking the parent chain keeps a path from entering a road twice.
                if (hasInPath(caretaker.getParent(), avenue)) {
                    continue
                }

                // The cost adds the X walked to the crossing; the new node stands at street.startZ
                // on the avenue.
                val a = avenue.getCoordinateAt(street.startZ)
                val next = RouteNode(caretaker)
                next.setRoad(avenue)
                next.setCost(caretaker.getCost() + abs(a - a1))
                next.setCoordinate(street.startZ)
                if (next.getCost() > bestCost + 15) {
                    return
                }
                frontier.add(next)
            }
        } else if (caretaker.getRoad() is Avenue) {
            val avenue: Avenue = caretaker.getRoad() as Avenue
            val a1 = caretaker.getCoordinate()
            if (target.road != null && target.road === avenue) {
                caretaker.setCost(caretaker.getCost() + abs(a1 - target.coordinate))
                if (caretaker.getCost() > bestCost + 15) {
                    return
                }
                if (caretaker.getCost() < bestCost) {
                    bestCost = caretaker.getCost()
                }
                candidates.add(caretaker)
                return
            }

            val n: Int = avenue.children.size
            for (i in 0 until n) {
                val info = avenue.children[i] as StreetLink
                val street: Street = map.streets[info.getStreetId()] as Street

                // Gate-keeper streets are never entered from an avenue.
                if (street is GateKeeper) {
                    continue
                }

                if (hasInPath(caretaker.getParent(), street)) {
                    continue
                }

                // Cost adds the Z walked to the crossing; the new node stands at avenue.startX.
                val a = street.startZ
                val next = RouteNode(caretaker)
                next.setRoad(street)
                next.setCost(caretaker.getCost() + abs(a - a1))
                next.setCoordinate(avenue.startX)
                if (next.getCost() > bestCost + 15) {
                    return
                }
                frontier.add(next)
            }
        }
    }

    fun findRoute(
        start: StreetLocation, finish: StreetLocation, route: ArrayList<StreetLocation>? = null
    ): ArrayList<StreetLocation> {
        // A passed list is reused and cleared.
        this.route = route ?: ArrayList()
        this.route.clear()
        // A spawn start becomes a plain location on its street at the same X, with the street's
        // interpolated Z.
        val routeStart: StreetLocation = if (start is SpawnItem) {
            StreetLocation().apply {
                road = start.road as Street
                positionX = start.positionX
                positionZ = (this.road as Street).getInterpolatedZ()
            }
        } else {
            start
        }

        val routeFinish: StreetLocation = if (finish is SpawnItem) {
            StreetLocation().apply {
                road = (finish.road as Street)
                positionX = finish.positionX
            }
        } else {
            finish
        }

        buildRoute(routeStart, routeFinish)

        // Spawn items go back at the ends, around the route built from their plain copies.
        if (start !== routeStart) {
            this.route.add(0, start)
        }

        if (finish !== routeFinish) {
            this.route.add(finish)
        }
        return this.route
    }

    /** A new route from [start] to [finish]. */
    fun routeBetween(start: StreetLocation, finish: StreetLocation): ArrayList<StreetLocation> = findRoute(start, finish)

    companion object {
        // Walks up the parent chain looking for street; stops after 100 nodes and reports false.
        private fun hasInPath(caretaker: RouteNode?, street: StreetBase?): Boolean {
            var info = caretaker
            var error = 100
            while (info != null) {
                if (info.getRoad() === street) {
                    return true
                }
                info = info.getParent()
                error--
                if (error == 0) {
                    severe("too many cycles")
                    break
                }
            }
            return false
        }
    }
}
