/*
 * Lays out a horizontal row of badges over the view's screen and slides the row in from an edge.
 * doInit creates the three badges. start then starts each badge, subscribes to its BadgeEvent and
 * adds the ones already ready, so start must follow doInit. Later events show or hide a badge by
 * its isReady, and doDispose unsubscribes and disposes every badge in the list.
 */
package app.badges

import rs.lib.mp.ui.layout.HorizontalLayout
import xd.YoGlView
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.DobEdgeSlider
import rs.lib.mp.ui.LayoutContainer

class BadgeContainer(private val view: YoGlView) : LayoutContainer(createContext()) {

    companion object {
        private fun createContext(): HorizontalLayout {
            return HorizontalLayout()
        }
    }
    private val badges = ArrayList<EventfulScene>()
    private val badgeController = DobEdgeSlider(this)

    /**
     * Re-reads isReady of the badge the event carries and shows or hides that badge in this row;
     * the value must be a BadgeEvent, or the cast throws.
     */
    private val badgeListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            val info = value as BadgeEvent
            val badge = (value as BadgeEvent).badge
            DisplayUtil.setChildVisible(this@BadgeContainer, info.badge, badge.isReady())
        }
    }

    fun showBadges(showCallout: Boolean) {
        val uiController = (view.getScreen())

        x = 0f
        // A callout picks slide mode 1, otherwise 2; x is reset to 0 before the slider is boxed to
        // the screen.
        val hiddenSide = if (showCallout) 1 else 2
        badgeController.setBox(uiController)
        badgeController.setSlideMode(hiddenSide)
        badgeController.slide()
    }

    override fun doDispose() {
        for (i in 0 until badges.size) {
            val badge = badges[i]
            badge.events.remove(badgeListener)
            if (!badge.isDisposed()) {
                badge.dispose()
            }
        }
        badges.clear()
        if (badgeController.isAnimating) {
            badgeController.dispose()
        }
        super.doDispose()
    }

    override fun doInit() {
        super.doInit()

        badges.add(HolidayBadge(view))
        badges.add(PelsaLixBadge(view))
        badges.add(FootballHint(view))
    }

    fun start() {
        for (i in 0 until badges.size) {
            val badge = badges[i]
            badge.start()
            badge.events.add(badgeListener)
            if (badge.isReady()) {
                this.addChild(badge)
            }
        }
    }
}
