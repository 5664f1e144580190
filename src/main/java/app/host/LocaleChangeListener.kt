/*
 * Whenever the DelayTimer fires, calls Host.filesPurgeController.onPurgeTime2 and ignores the
 * timer value.
 */
package app.host

import app.time.DelayTimer
import rs.core.event.ObjectEventListener

class LocaleChangeListener : ObjectEventListener<DelayTimer> {
    override fun onEvent(value: DelayTimer) {
        Host.filesPurgeController.onPurgeTime2()
    }
}
