package app.guide

import app.button.ScrollController
import app.tablet.HudSwipePanel
import rs.core.event.FunctionSignal

// The swipe tutorial names the HUD's swipe panel (HudSwipePanel) by the states it teaches.

/** The weather information is in place (the panel rests on its first cell). */
internal val HudSwipePanel.isExpanded: Boolean
    get() = isAtStart()

/** The user is dragging the panel now. */
internal val HudSwipePanel.isDisclosed: Boolean
    get() = isSwiping()

/** A drag of the panel began. */
internal val HudSwipePanel.onDiscloseChange: FunctionSignal
    get() = swipeDone

/** A drag ended and the panel came to rest, shown or hidden. */
internal val HudSwipePanel.onExpandChange: FunctionSignal
    get() = hudToggled

/** The scroller that moves the panel up and down. */
internal val HudSwipePanel.slider: ScrollController
    get() = swipeController

/** The panel's vertical offset (0 in place, negative when pulled up). */
internal var ScrollController.offset: Float
    get() = position
    set(value) {
        position = value
    }
