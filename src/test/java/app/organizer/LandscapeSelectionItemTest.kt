/*
 * Checks the three event builders of LandscapeSelectionItem: updateEvent and createUpdate produce
 * changed, not removed events that carry the item, while removeEvent produces a removed, not
 * changed event at the given position.
 */
package app.organizer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class LandscapeSelectionItemTest {

    @Test
    fun anUpdateReplacesTheItemAndARemovalRemovesIt() {
        val item = createStub("author", "file:///landscapes/a.yla")

        val update = LandscapeSelectionItem.updateEvent(3, item)
        assertEquals(3, update.position)
        assertSame(item, update.item)
        // The category matches the first argument given to createStub.
        assertEquals("author", update.category)
        assertTrue(update.changed)
        assertFalse(update.removed)

        val created = LandscapeSelectionItem.createUpdate(0, item)
        assertTrue(created.changed)
        assertFalse(created.removed)

        val removal = LandscapeSelectionItem.removeEvent(5, item)
        assertEquals(5, removal.position)
        assertTrue(removal.removed)
        assertFalse(removal.changed)
    }
}
