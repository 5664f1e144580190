/*
 * Base for content that a night window mounts, shows, hides and consults on taps.
 */
package app.house

import app.track.RsBox

abstract class NightWindowItem(protected val window: NightWindow) : RsBox() {

    abstract fun show()
    abstract fun hide()

    abstract fun handleNightChange(night: Boolean): Boolean

}
