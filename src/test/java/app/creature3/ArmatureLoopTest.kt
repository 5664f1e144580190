package app.creature3

import app.skeleton.Armature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * What DragBehavior saves of a creature's animation before a drag, so it can play it again after:
 * the player's animation name and whether it loops (no loop count asked for).
 */
class ArmatureLoopTest {
    @Test
    fun aLoopCountEndsTheLoop() {
        val player = Armature("walker").animation
        player.playAnimation("walk")
        assertEquals("walk", player.animationName)
        assertTrue(player.isLoop)
        player.playAnimation("wave", 2)
        assertEquals("wave", player.animationName)
        assertFalse(player.isLoop)
        player.play("walk")
        assertTrue(player.isLoop)
    }
}
