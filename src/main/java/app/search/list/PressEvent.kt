/*
 * Carries the pressed view and its item as a "press" event.
 */
package app.search.list

import android.view.View
import locationmenu.AdSource
import rs.core.event.Event

class PressEvent(val view: View, val item: AdSource) : Event("press")
