/*
 * Holds a navigation graph of positioned nodes keyed by integer id and a list of edges whose cost
 * is the straight-line length between their ends. Nodes must be added before any edge that names
 * them, because addEdge looks both ends up. Queries find the nearest node, edge or edge point to a
 * position; pathTo feeds nearestNode into findPath, which treats every edge as two-way.
 */
package navigation

import graphics.math.CurveMath
import graphics.math.Vec2
import rs.core.severe
import kotlin.math.sqrt

class Grid {

	/**
	 * kind is stored and copied by subgraph but read by no search here.
	 */
	inner class Edge(val from: Int, val to: Int, val cost: Float, val kind: Int)

	inner class Node(val pos: Vec2) {
		/**
		 * Renames the property getter on the JVM so it does not clash with the explicit
		 * getPosition() below.
		 */
		@get:JvmName("positionValue")
		val position: Vec2
			get() = pos

		fun getPosition(): Vec2 = pos
	}

	private val nodes = mutableMapOf<Int, Node>()
	private val edges = mutableListOf<Edge>()
	val edgeCount get() = edges.size

	fun addEdge(from: Int, to: Int, kind: Int = 0) {
		// Self-loops and edges naming unknown ids are reported through severe and dropped.
		if(from == to || !nodes.containsKey(from) || !nodes.containsKey(to)) {
			severe("NavGraph.addEdge($from,$to) failed")
		} else {
			val fromPos = (nodes[from] as Node).pos
			val toPos = (nodes[to] as Node).pos
			val diff = toPos.subtract(fromPos)
			// Cost is the Euclidean length, e.g. nodes at (0,0) and (3,4) give 5.
			val cost = sqrt(diff.values[0] * diff.values[0] + diff.values[1] * diff.values[1])
			edges += Edge(from, to, cost, kind)
		}
	}

	fun addNode(id: Int, pos: Vec2) {
		nodes[id] = Node(pos)
	}

	fun containsAllNodes(list: List<Int>): Boolean {
		var ret = true
		if(list.isNotEmpty()) {
			for(key in list) {
				if(!nodes.containsKey(key)) {
					ret = false
					break
				}
			}
		}
		return ret
	}

	fun distanceToGraph(pos: Vec2): Float {
		val delta = nearestPointOnEdge(pos).subtract(pos)
		return sqrt(delta.values[0] * delta.values[0] + delta.values[1] * delta.values[1])
	}

	/**
	 * Squared distances keep the same order as real ones. Ids in options that are not in the graph
	 * are skipped, and Int.MAX_VALUE comes back when nothing matched, which pathTo checks.
	 */
	fun nearestNode(pos: Vec2, options: List<Int>? = null): Int {
		val it = options ?: nodes.keys.toList()
		var bestKey = Int.MAX_VALUE
		var bestDist = Float.POSITIVE_INFINITY
		for(key in it) {
			val node = nodes[key] ?: continue
			val delta = node.pos.subtract(pos)
			val d = delta.values[0] * delta.values[0] + delta.values[1] * delta.values[1]
			if(d < bestDist) {
				bestDist = d
				bestKey = key
			}
		}
		return bestKey
	}

	fun nearestEdge(pos: Vec2): Edge? {
		require(pos.isFinite())
		var bestDist = Float.MAX_VALUE
		var bestEdge: Edge? = null
		for(edge in edges) {
			val p1 = getNode(edge.from).pos
			val p2 = getNode(edge.to).pos
			val delta = CurveMath.projectOntoSegment(pos, p1, p2).subtract(pos)
			val d = delta.values[0] * delta.values[0] + delta.values[1] * delta.values[1]
			if(d < bestDist) {
				bestDist = d
				bestEdge = edge
			}
		}
		return bestEdge
	}

	// Dijkstra search over the undirected edges
	fun findPath(startKey: Int, endKey: Int): List<Int> {
		// Unknown ids, equal ids or an unreachable end give an empty list; otherwise the result
		// runs from start to end inclusive.
		if(!nodes.containsKey(startKey) || !nodes.containsKey(endKey)) {
			severe("NavGraph.findPath($startKey,$endKey) failed")
			return emptyList()
		}
		if(startKey == endKey) return emptyList()
		val gScore = mutableMapOf(startKey to 0.0f)
		val came = mutableMapOf(startKey to -1)
		val closedSet = mutableSetOf(startKey)
		val openSet = mutableSetOf(startKey)
		while(openSet.isNotEmpty()) {
			// Linear scan for the open node with the lowest cost so far; every open key already
			// has a gScore entry.
			val curKey = openSet.minByOrNull { gScore[it] as Float } ?: break
			openSet -= curKey
			closedSet += curKey
			// Edges are matched from either end; if two edges join the same pair, the later one's
			// cost wins in this map.
			val neighbours = mutableMapOf<Int, Float>()
			for(edge in edges) {
				if(edge.from == curKey && edge.to !in closedSet) {
					neighbours[edge.to] = edge.cost
				} else if(edge.to == curKey && edge.from !in closedSet) {
					neighbours[edge.from] = edge.cost
				}
			}
			for(neighbour in neighbours) {
				val tentScore = (gScore[curKey] as Float) + neighbour.value
				if(!gScore.containsKey(neighbour.key) || tentScore < gScore[neighbour.key] as Float) {
					gScore[neighbour.key] = tentScore
					came[neighbour.key] = curKey
					openSet += neighbour.key
				}
			}
		}
		// Walks predecessors back from the end. The start's -1 stops it, and an unreached end has
		// no entry, leaving a one-element path that is discarded.
		val path = mutableListOf<Int>()
		var curKey = endKey
		while(curKey != -1) {
			path += curKey
			curKey = came[curKey] ?: break
		}
		return if(path.size < 2) emptyList() else path.reversed()
	}


	fun pathTo(pos: Vec2, endNodeKey: Int): List<Int> {
		if(nodes.size <= 1) return emptyList()
		val startKey = nearestNode(pos)
		if(startKey == Int.MAX_VALUE || startKey == endNodeKey) return emptyList()
		return findPath(startKey, endNodeKey)
	}

	/**
	 * Indexes the edge list in insertion order, not by node id.
	 */
	fun getEdge(key: Int) = edges[key]

	fun findLeftmostNode(): Int {
		return nodes.minBy { it.value.pos.values[0] }.key
	}

	fun getNode(key: Int): Node {
		return checkNotNull(nodes[key])
	}

	fun findNode(key: Int): Node? {
		return nodes[key]
	}

	fun getNodeEntries(): MutableSet<MutableMap.MutableEntry<Int, Node>> {
		return nodes.entries
	}

	fun findRightmostNode(): Int {
		return nodes.maxBy { it.value.pos.values[0] }.key
	}

	fun subgraph(subset: List<Int>): Grid {
		val ret = Grid()
		for (key in subset) {
			val node = findNode(key) ?: continue
			ret.addNode(key, node.pos)
		}
		for(edge in edges) {
			// Both ends must be in the subset; addEdge recomputes the cost from the copied
			// positions.
			if(subset.contains(edge.from) && subset.contains(edge.to)) {
				ret.addEdge(edge.from, edge.to, edge.kind)
			}
		}
		return ret
	}

	fun nearestPointOnEdge(pos: Vec2): Vec2 {
		// Only edges touching the nearest node are projected onto; if it has none, a default Vec2
		// is returned.
		val node = nearestNode(pos)
		var bestPoint = Vec2()
		var bestDist = Float.MAX_VALUE
		for(edge in edges) {
			if(edge.from == node || edge.to == node) {
				val p1 = getNode(edge.from).pos
				val p2 = getNode(edge.to).pos
				val pp = CurveMath.projectOntoSegment(pos, p1, p2)
				val delta = pp.subtract(pos)
				val d = delta.values[0] * delta.values[0] + delta.values[1] * delta.values[1]
				if(d < bestDist) {
					bestDist = d
					bestPoint = pp
				}
			}
		}
		return bestPoint
	}
}
