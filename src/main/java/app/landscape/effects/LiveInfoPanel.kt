package app.landscape.effects

import app.button.RsControl
import app.track.RsBox

/**
 * The info flow's "live info" slot, stacked between the landscape's loading panel and the weather
 * panel. Placeholder: nothing in the tree says what it shows (the flow that makes it is its only
 * trace), so it is the smallest panel the flow needs: empty and hidden, and a hidden panel takes
 * no room in the flow.
 */
class LiveInfoPanel(screen: RsBox) : RsControl() {
    init {
        name = "liveInfoPanel"
        setVisible(false)
    }
}
