/*
 * Ad loading error carrying a numeric code (default -1) and localized "Error" text.
 */
package rs.lib.mp.ad

import app.locale.LocaleManager
import rs.core.RsError

class AdLoadError(val code: Int = -1) : RsError("error", LocaleManager.getString("Error"))
