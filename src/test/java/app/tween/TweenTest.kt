/*
 * Runs a Tween subclass on Robolectric's main looper with a 400 ms linear interpolator and records
 * each progress value passed to update. One test checks that progress is about 0.5 at half time,
 * ends exactly at 1 and emits only start and end. The other checks that cancel freezes progress
 * where it stood.
 */
package app.tween

import android.os.Looper
import android.view.animation.LinearInterpolator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TweenTest {
    /**
     * Recorder keeps the last progress value and starts at -1, so a tween that never called update
     * is visible.
     */
    private class Recorder : Tween() {
        var last = -1f
        override fun update(f: Float) {
            last = f
        }
    }

    @Test
    fun progressFollowsTimeAndEndsAtOne() {
        val tween = Recorder()
        tween.setDuration(400L)
        tween.setInterpolator(LinearInterpolator())
        val events = ArrayList<String>()
        tween.addListener(object : Tween.Listener {
            override fun onAnimationStart(animation: Tween) { events.add("start") }
            override fun onAnimationEnd(animation: Tween) { events.add("end") }
            override fun onAnimationRepeat(animation: Tween) { events.add("repeat") }
            override fun onAnimationCancel(animation: Tween) { events.add("cancel") }
        })
        tween.start()
        assertTrue(tween.isRunning)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(0.5f, tween.last, 0.1f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(1f, tween.last, 0f)
        assertFalse(tween.isRunning())
        // Ending normally emits no repeat or cancel event.
        assertEquals(listOf("start", "end"), events)
    }

    @Test
    fun cancelStopsWhereItIs() {
        val tween = Recorder()
        tween.setDuration(400L)
        tween.setInterpolator(LinearInterpolator())
        tween.start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        tween.cancel()
        val at = tween.last
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(at, tween.last, 0f)
        // Cancelling at 100 of 400 ms leaves linear progress near 0.25.
        assertTrue(at < 0.5f)
        assertTrue(tween.isCancelled())
        assertFalse(tween.isPlaying)
    }
}
