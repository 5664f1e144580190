package village

import app.village.VillageLifePart
import navigation.Grid
import landscape2.LandscapeView

/**
 * Holds the four village levels, each built with a scale read from a backdrop node. It links each
 * level back to this map, finds levels by id, and lays out all of their walk ranges.
 */
class VillageMap(private val life: VillageLifePart) {
    /**
     * These lazy casts fail if the level with that id has a different class.
     */
    val backyardLevel: BackyardLevel by lazy {
        val level = getLevel(MapLevel.LevelId.BACKYARD)
        level as BackyardLevel
    }
    private val treeLevel by lazy {
        getLevel(MapLevel.LevelId.TREE) as TreeLevel
    }
    private val benchLevel by lazy {
        getLevel(MapLevel.LevelId.BENCH)
    }
    val roadLevel: RoadLevel by lazy {
        val level = getLevel(MapLevel.LevelId.ROAD)
        level as RoadLevel
    }
    val backdrop: Grid get() = life.backdrop
    /**
     * Each scale is the second coordinate of a backdrop node. The array order does not matter,
     * because getLevel searches by id.
     */
    val levels = arrayOf<MapLevel>(
        BackyardLevel(backdrop.getNode(11).pos.values[1]),
        BenchLevel(backdrop.getNode(34).pos.values[1]),
        TreeLevel(backdrop.getNode(8).pos.values[1]),
        RoadLevel(backdrop.getNode(5).pos.values[1]),
    )

    /**
     * Must run before any walkRange is read, because that field is lateinit.
     */
    fun layoutLevels(landscapeView: LandscapeView) {
        for (level in levels) {
            level.initWalkRange(landscapeView)
        }
    }

    fun getLevel(id: LevelId): MapLevel {
        return levels.firstOrNull { it.levelId == id }
            ?: error ("no levels found")
    }

    init {
        // Runs after levels has been initialised, since it is declared later.
        for (level in levels) { level.map = this }
    }
}

private typealias LevelId = MapLevel.LevelId
