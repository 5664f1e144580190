/*
 * A DeniedEvent that also carries the id of the landscape concerned.
 */
package app.organizer

import app.ui.DeniedEvent

class LandscapeDialogState(denied: Boolean, val landscapeId: String) : DeniedEvent(denied)
