/*
 * Drives a MomentController over its Moment using the main looper's clock. goLive animates local
 * time from a later point back to the present and leaves the moment live. It reports the
 * transition at its start and at its end. A past time counts as live at once, while a future one
 * is kept as set.
 */
package yo.lib.mp.model.moment

import android.os.Looper
import app.time.Moment
import app.time.TimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The live point is the present local time of the moment's zone. */
@RunWith(RobolectricTestRunner::class)
class MomentControllerTest {
    private val hour = 3600000L
    private val moment = Moment()
    private val controller = MomentController(moment)

    @Test
    fun goingLiveAnimatesToThePresentAndEndsLive() {
        val now = TimeUtils.getTimeWithOffset(0f)
        controller.setInstantLocalTimeMs(now + 30 * hour)
        val shown = ArrayList<Long>()
        // Records each local time the moment shows during the animation.
        moment.onChange.connectFunction { shown.add(moment.localTime); true }
        controller.goLive()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(moment.isLive())
        // Every value shown must be at or after the present, so the animation never passes into
        // the past.
        assertTrue("shown: $shown", shown.isNotEmpty() && shown.all { it >= now })
    }

    @Test
    fun goingLiveTellsItsListenersTheTransitionStartsAndEnds() {
        controller.setInstantLocalTimeMs(TimeUtils.getTimeWithOffset(0f) + 30 * hour)
        val pending = ArrayList<Boolean>()
        controller.onLiveTransitionStateChange.connectFunction { pending.add(controller.isLiveTransitionPending) }
        controller.goLive()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Exactly two events occur: pending is true when the animation starts and false when it
        // ends.
        assertEquals(listOf(true, false), pending)
    }

    @Test
    fun goingLiveAgainWhileTheTransitionRunsEndsLive() {
        // A fixed clock keeps the present from moving between the two goLive calls; the finally
        // block sets it back to 0 even if an assertion fails.
        TimeUtils.setFixedTime(System.currentTimeMillis())
        try {
            controller.setInstantLocalTimeMs(TimeUtils.getTimeWithOffset(0f) + 30 * hour)
            controller.goLive()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            controller.goLive()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertTrue(moment.isLive())
        } finally {
            TimeUtils.setFixedTime(0)
        }
    }

    @Test
    fun aTimeBeforeThePresentIsLiveAndALaterOneIsKept() {
        val now = TimeUtils.getTimeWithOffset(0f)
        // An hour before now already counts as live, so the controller does not keep a past time.
        controller.setInstantLocalTimeMs(now - hour)
        assertTrue(moment.isLive())
        controller.setInstantLocalTimeMs(now + 2 * hour)
        assertFalse(moment.isLive())
        assertEquals(now + 2 * hour, moment.localTime)
    }
}
