package app.dob

import com.google.flatbuffers.FlatBufferBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * Atlas and sprite tree files made here in the layout zenvaza reads, opened through the factories
 * the loaders use.
 */
class DobFactoriesTest {
    private fun FlatBufferBuilder.strings(vararg values: String?): IntArray =
        values.map { if (it == null) 0 else createString(it) }.toIntArray()

    private fun FlatBufferBuilder.table(offsets: IntArray, extra: FlatBufferBuilder.() -> Unit = {}): Int {
        startTable(12)
        offsets.forEachIndexed { slot, offset -> if (offset != 0) addOffset(slot, offset, 0) }
        extra()
        return endTable()
    }

    @Test
    fun atlasRegionsKeepTheirOrderAndRectangles() {
        val b = FlatBufferBuilder()
        // FbEntry: name, x, y, width, height, rotated, trimmed
        val run = b.table(b.strings("run1", "0", "16", "32", "8"))
        val reserved = b.table(b.strings("reserved", "4", "40", "2", "2"))
        val items = b.createVectorOfTables(intArrayOf(run, reserved))
        b.startTable(1)
        b.addOffset(0, items, 0)
        b.finish(b.endTable())

        val atlas = checkNotNull(DobFactories.factories["FbTextureAtlas"]).create(b.dataBuffer()) as TextureAtlas
        assertEquals(2, atlas.regionCount)
        val region = atlas.getRegion(1)
        assertEquals("reserved", region.name())
        assertEquals("4", region.x)
        assertEquals("40", region.y)
        assertEquals("2", region.width)
        assertEquals("2", region.height)
        assertNull(region.rotated)
    }

    @Test
    fun spriteTreeIndexHoldsTopLevelNodesByName() {
        val b = FlatBufferBuilder()
        // FbProperty (the node's rectangle): x, y, width, height
        val rect = b.table(b.strings("1", "2", "30", "40"))
        // ZenvaZa: name, type, label, key, tag, defaultValue, unit, comment, source, meta,
        // properties, children
        val tree = b.table(b.strings("tree", "image", "1", "5", "6", "0", "0", null, "x"))
        val sun = b.table(b.strings("sun", "image", "1", "10", "20", "0", "0")) { addOffset(9, rect, 0) }
        val children = b.createVectorOfTables(intArrayOf(tree, sun))
        val root = b.table(b.strings("root", "container")) { addOffset(11, children, 0) }
        b.finish(root)

        val dob = checkNotNull(DobFactories.factories["FbDisplayObject"]).create(b.dataBuffer()) as DisplayObject
        assertEquals(2, dob.childCount)
        val index = DobIndex(dob)
        // A child with a parent name is not indexed.
        assertNull(index.findChild("tree"))
        val node = checkNotNull(index.findChild("sun"))
        assertEquals("10", node.path)
        assertEquals("20", node.meta)
        val slot = checkNotNull(node.parentSlot)
        assertEquals("1", slot.x)
        assertEquals("2", slot.y)
        assertEquals("30", slot.width)
        assertEquals("40", slot.height)
    }
}
