package app.debug

import android.content.res.Configuration
import rs.core.event.Event

/**
 * Carries the new configuration of a MainActivity configuration change to its listeners.
 */
class ConfigurationEvent(val payload: Configuration) : Event()
