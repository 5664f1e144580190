package village

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import village.MapLevel.LevelId

/**
 * The village's walking levels, road to backyard: a turn into the back (3) leads one level up, a
 * turn to the front (4) one level down, and the ends have no way on.
 */
class MapLevelTest {
    @Test
    fun turnsLeadToTheNeighbouringLevelAndStopAtTheEnds() {
        assertEquals(LevelId.TREE, LevelId.ROAD.getAdjacent(3))
        assertEquals(LevelId.BACKYARD, LevelId.BENCH.getAdjacent(3))
        assertEquals(LevelId.BENCH, LevelId.BACKYARD.getAdjacent(4))
        assertEquals(LevelId.ROAD, LevelId.TREE.getAdjacent(4))
        assertThrows(IllegalStateException::class.java) { LevelId.BACKYARD.getAdjacent(3) }
        assertThrows(IllegalStateException::class.java) { LevelId.ROAD.getAdjacent(4) }
        assertThrows(IllegalStateException::class.java) { LevelId.TREE.getAdjacent(1) }
    }
}
