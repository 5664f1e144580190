/*
 * Builds a hand-placed navigation Grid for the winter landscape and can draw it as a debug
 * overlay. The grid is built lazily on first access, which happens when the overlay is first
 * shown. updateNavGraphVisibility reads the "show_nav_graph" setting and either flips the
 * visibility of overlay actors made earlier or, on the first show, creates one faint line per edge
 * and one labelled circle per node in the landscape's container.
 */
package app.village

import app.landscape.effects.FontNames
import app.text.FontStyle
import app.text.TextFieldFactory
import graphics.math.Vec2
import navigation.Grid
import rs.lib.mp.pixi.CircleDrawable
import rs.lib.mp.pixi.Segment
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class NavGraphDebug(private val landscape: WinterLandscape) {

    private var navGraphVisible = false

    /**
     * Built by buildNavGraph on the first read and kept for the lifetime of this object.
     */
    val navGraph: Grid by lazy { buildNavGraph() }

    private fun buildNavGraph(): Grid {
        val graph = Grid()
        // l holds the WinterLandscape companion, whose getSceneLeft, getFenceWidth and
        // getHouseRightX give the reference values for the node positions.
        val l = WinterLandscape
        val b = l.getSceneLeft()

        // Each node is an id plus a Vec2 whose second component is later used as depth (worldZ),
        // not as height. Most depths are offsets from the scene left, from the fence width minus
        // 200, or from the house right x. For example node 31 sits 10 beyond fw, node 32 20 beyond
        // it, and nodes 37, 38 and 39 30 beyond it.
        val b2 = 2.0f + b
        graph.addNode(24, Vec2(-1249.9999f, b2))
        graph.addNode(5, Vec2(-220.0f, 30.0f + b))
        graph.addNode(0, Vec2(-31.249998f, b2))
        graph.addNode(23, Vec2(31.249998f, b))
        graph.addNode(1, Vec2(218.74998f, b))
        graph.addNode(21, Vec2(640.62494f, b2))
        graph.addNode(22, Vec2(1437.4999f, b2))
        graph.addNode(35, Vec2(-650.0f, b + 120.0f))
        graph.addNode(33, Vec2(-820.0f, b + 76.0f))
        val fw = l.getFenceWidth() - 200.0f
        val hrx = l.getHouseRightX()
        graph.addNode(12, Vec2(-460.0f, hrx + 140.0f))
        graph.addNode(14, Vec2(-510.0f, hrx + 260.0f))
        graph.addNode(15, Vec2(-510.0f, fw))
        graph.addNode(20, Vec2(234.37498f, hrx + 140.0f))
        graph.addNode(13, Vec2(249.99998f, hrx + 240.0f))
        graph.addNode(11, Vec2(218.74998f, fw))
        graph.addNode(42, Vec2(328.12497f, fw))
        graph.addNode(10, Vec2(-437.49997f, fw))
        graph.addNode(29, Vec2(517.18744f, fw))
        graph.addNode(30, Vec2(703.12494f, fw))
        graph.addNode(31, Vec2(1249.9999f, 10.0f + fw))
        val fw2 = fw + 20.0f
        graph.addNode(32, Vec2(2812.4998f, fw2))
        val fw3 = fw + 30.0f
        graph.addNode(37, Vec2(-1312.4999f, fw3))
        graph.addNode(43, Vec2(-650.0f, fw))
        graph.addNode(38, Vec2(-1718.7499f, fw3))
        graph.addNode(39, Vec2(-2343.7498f, fw3))
        val hrx2 = hrx + 80.0f
        graph.addNode(25, Vec2(390.62497f, hrx2))
        graph.addNode(26, Vec2(499.99997f, hrx2))
        graph.addNode(27, Vec2(0.0f, fw2))
        graph.addNode(28, Vec2(993.74994f, fw))
        val hrx3 = hrx - 80.0f
        graph.addNode(9, Vec2(-281.24997f, hrx))
        graph.addNode(34, Vec2(-218.74998f, hrx))
        graph.addNode(2, Vec2(93.74999f, hrx))
        graph.addNode(3, Vec2(180.0f, hrx))
        graph.addNode(18, Vec2(270.0f, hrx3))
        graph.addNode(40, Vec2(380.0f, hrx3))
        graph.addNode(7, Vec2(-270.0f, b + 100.0f))
        graph.addNode(8, Vec2(-470.0f, hrx - 180.0f))
        graph.addNode(36, Vec2(-499.99997f, 0 + hrx))
        // Node 44 is the only node placed at two literal coordinates, independent of the landscape
        // reference values.
        graph.addNode(44, Vec2(-1400.0f, 1100.0f))
        graph.addNode(45, Vec2(-359.37497f, hrx))
        // All nodes are added before any edge, so every id an edge names is already in the grid.
        graph.addEdge(0, 23)
        graph.addEdge(23, 1)
        graph.addEdge(1, 21)
        graph.addEdge(21, 22)
        graph.addEdge(0, 2)
        graph.addEdge(2, 3)
        graph.addEdge(3, 1)
        graph.addEdge(24, 5)
        graph.addEdge(5, 0)
        graph.addEdge(5, 7)
        graph.addEdge(5, 8)
        graph.addEdge(7, 9)
        graph.addEdge(8, 36)
        graph.addEdge(12, 43)
        graph.addEdge(9, 45)
        graph.addEdge(45, 36)
        graph.addEdge(36, 43)
        graph.addEdge(36, 44)
        graph.addEdge(9, 34)
        graph.addEdge(34, 2)
        graph.addEdge(3, 18)
        graph.addEdge(18, 40)
        graph.addEdge(8, 35)
        graph.addEdge(35, 33)
        graph.addEdge(45, 12)
        graph.addEdge(12, 14)
        graph.addEdge(14, 15)
        graph.addEdge(15, 10)
        graph.addEdge(10, 11)
        graph.addEdge(15, 11)
        graph.addEdge(11, 42)
        graph.addEdge(42, 29)
        graph.addEdge(29, 30)
        graph.addEdge(30, 31)
        graph.addEdge(31, 32)
        graph.addEdge(15, 43)
        graph.addEdge(43, 37)
        graph.addEdge(37, 38)
        graph.addEdge(38, 39)
        graph.addEdge(11, 13)
        graph.addEdge(42, 20)
        graph.addEdge(13, 20)
        graph.addEdge(20, 3)
        graph.addEdge(3, 25)
        graph.addEdge(20, 25)
        graph.addEdge(25, 26)
        return graph
    }

    /** Shows or hides the debug visualization according to the "show_nav_graph" setting. */
    fun updateNavGraphVisibility() {
        val visible = landscape.requireInfo().getBoolean("show_nav_graph")
        // Returning when the setting is unchanged keeps repeated calls from walking the container
        // or creating actors again.
        if (navGraphVisible == visible) return
        navGraphVisible = visible
        val container = landscape.life.container

        var found = false
        for (child in container.children) {
            if (child.name == "debug_edge" || child.name == "debug_node") {
                child.isVisible = visible
                found = true
            }
        }
        // Actors found from an earlier show are only toggled, never recreated. Hiding never
        // creates anything, so the overlay is built once, on the first call that sees the setting
        // turned on.
        if (!visible || found) return

        val projection = landscape.projector
        for (i in 0 until navGraph.edgeCount) {
            // checkNotNull throws IllegalStateException if the grid returns no edge for an index
            // below edgeCount.
            val edge = checkNotNull(navGraph.getEdge(i))
            val fromPos = navGraph.getNode(edge.from).pos
            val toPos = navGraph.getNode(edge.to).pos

            val segment = Segment()
            segment.setColor(0xffffff)
            segment.setAlpha(0.15f)
            // Both ends are projected from ground level: x comes from the node's x and depth, and
            // y from depth alone with height 0.
            segment.startPoint = Vec2(projection.projectX(fromPos.values[0], fromPos.values[1]), projection.projectY(0.0f, fromPos.values[1]))
            segment.endPoint = Vec2(projection.projectX(toPos.values[0], toPos.values[1]), projection.projectY(0.0f, toPos.values[1]))
            segment.thickness = 1.0f

            val actor = LandscapeActor(landscape.requireView(), segment)
            actor.setName("debug_edge")
            container.addChild(actor)
        }

        for ((id, node) in navGraph.getNodeEntries()) {
            val pos = node.pos
            val circleDrawable = CircleDrawable()
            circleDrawable.setColor(0xffffff)
            circleDrawable.setAlpha(0.15f)
            circleDrawable.radius = 15.0f

            val actor = LandscapeActor(landscape.requireView(), circleDrawable)
            actor.setName("debug_node")
            actor.setZOrderUpdateEnabled(true)
            actor.worldX = pos.values[0]
            // The node sits on the ground (worldY 0), and its Vec2 second component becomes its
            // depth, matching how the edge ends are projected.
            actor.worldY = 0.0f
            actor.worldZ = pos.values[1]
            container.addChild(actor)

            val label = TextFieldFactory.createTextFieldWithDefaultManager(
                FontStyle(FontNames.INSTANCE.fontName, 25)
            )
            label.setText(id.toInt().toString())
            // With radius 15 the label starts 7.5 to the left of and 11.25 above the circle's
            // origin, roughly centering the id on it.
            label.setX(-circleDrawable.radius / 2)
            label.setY(-circleDrawable.radius * 6 / 8)
            label.setPivotY(circleDrawable.getPivotY())
            label.setColor(0x000000)
            label.setAlpha(0.7f)
            label.getFont()
            actor.addChild(label)
        }
    }

    companion object
}
