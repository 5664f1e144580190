/*
 * Moves keyboard focus between registered controls using their on-screen geometry. handleKeyEvent
 * turns the four D-pad codes into a moveFocus call. moveFocus converts the current control and
 * each candidate to global rectangles and picks the nearest visible one lying in the pressed
 * direction, then calls setFocusable(true) on it. setFocused updates the stored focus, calls
 * setFocusable(false) on the previous control and emits focusChangedEvent. If no candidate is
 * found on a left press, navigationFailedEvent fires.
 */
package app.button

import rs.core.event.ActionSignal
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.Rect2
import util.Interpolation

open class FocusManager(private val host: ControlValidator) {
    private var focusedControl: RsControl? = null

    val focusChangedEvent = ActionSignal()
    val navigationFailedEvent: ActionSignal = ActionSignal()
    /**
     * Kept in registration order. The first entry is the one focused when nothing has focus yet.
     */
    private val controls: MutableList<RsControl> = mutableListOf()

    open fun clear() {
        controls.clear()
    }

    val focused: RsControl?
        get() = focusedControl

    /**
     * Takes a key code, not an axis value. Codes 19 to 22 map to up, down, left and right.
     */
    private fun moveFocus(vector_x: Int) {
        if (controls.size == 0) {
            return
        }
        val current = focusedControl
        var direction_x: Int
        var direction_y: Int
        // With no current focus, the first registered control is chosen whatever the direction or
        // its visibility. It is stored directly in focusedControl, without going through
        // setFocused.
        if (current == null) {
            val next = controls[0]
            focusedControl = next
            next.setFocusable(true)
            return
        }
        var next: RsControl? = null
        direction_x = 0
        direction_y = 0

        // D-pad key codes: 19 up, 20 down, 21 left, 22 right
        when (vector_x) {
            19 -> direction_y = -1
            20 -> direction_y = 1
            21 -> direction_x = -1
            22 -> direction_x = 1
        }
        var currentRect = Rect2()
        currentRect.setRect(0f, 0f, current.width, current.height)
        current.rectLocalToGlobal(currentRect, currentRect)
        val local = Rect2()
        val I = controls.size
        // The sentinel matches the value given to off-direction candidates, and the comparison
        // below is strict. Such candidates therefore never win.
        var nearest = Long.MAX_VALUE.toFloat()
        for (i in 0..I - 1) {
            val candidate = controls[i]
            if (candidate.isVisible && !DisplayUtil.isAncestorOf(
                    candidate,
                    current
                )
            ) {
                local.setRect(0f, 0f, candidate.width, candidate.height)
                candidate.rectLocalToGlobal(local, local)
                val distance: Float

                // Right: the candidate's left edge must be right of the current left edge, and its
                // bottom below the current top. Distance runs from the current right-middle to the
                // candidate's left-middle. For current (0,0,100,40) and candidate (120,0,80,40),
                // that is from (100,20) to (120,20), which is 20.
                if (direction_x == 1 && local.x > currentRect.x && local.bottom > currentRect.y) {
                    distance = Interpolation.distance(currentRect.right, currentRect.y + (currentRect.height / 2), local.x, local.y + (local.height / 2))
                } else if (direction_x == -1 && local.right < currentRect.right) {
                    distance = Interpolation.distance(currentRect.x, currentRect.y + (currentRect.height / 2), local.right, local.y + (local.height / 2))
                } else if (direction_y == 1 && (local.y > currentRect.y)) {
                    distance = Interpolation.distance(currentRect.x + (currentRect.width / 2), currentRect.bottom, local.x + (local.width / 2), local.y)
                } else if (direction_y == -1 && local.bottom < currentRect.bottom) {
                    distance = Interpolation.distance(currentRect.x + (currentRect.width / 2), currentRect.y, local.x + (local.width / 2), local.bottom)
                } else {
                    distance = Long.MAX_VALUE.toFloat()
                }
                // Ties keep the earlier control in the list.
                if (kotlin.math.abs(distance) < nearest) {
                    nearest = kotlin.math.abs(distance)
                    next = candidate
                }
            }
        }

        next?.let {
            it.setFocusable(true);
            return@moveFocus
        }
        // Only a failed left move is reported. Failed up, down and right moves end silently.
        if (vector_x == 21) {
            notifyNavigationFailed()
        }
    }


    /**
     * Re-setting the same control does nothing and emits no event. The old control's field is
     * cleared before setFocusable(false) is called on it.
     */
    fun setFocused(control: RsControl?) {
        if (focusedControl == control) {
            return
        }

        focusedControl?.let {
            focusedControl = null
            it.setFocusable(false)
        }

        focusedControl = control
        focusChangedEvent.emit()
    }

    /**
     * Adding does not check for duplicates. Removing drops only the first matching entry.
     */
    fun registerControl(control: RsControl, add: Boolean) {
        if (add) {
            controls.add(control)
        } else {
            controls.remove(control)
        }
    }

    fun handleKeyEvent(e: KeyEvent2): Boolean {
        // The direction code is read from modifiers, and only when keyCode is 0. Returning true
        // tells the caller the event was consumed, even when focus did not move.
        var code = e.modifiers
        if (e.keyCode == 0) {
            // D-pad up, down, left, right
            when (code) {
                19, 20, 21, 22 -> {
                    moveFocus(code)
                    return true
                }
            }
        }
        return false
    }

    open fun notifyNavigationFailed() {
        navigationFailedEvent.emit()
    }
}
