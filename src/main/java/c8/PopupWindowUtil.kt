package c8

import android.widget.PopupWindow

object PopupWindowUtil {
    /** The popup's shadow depth in px. */
    @JvmStatic
    fun setElevation(popupWindow: PopupWindow, elevation: Float) {
        popupWindow.elevation = elevation
    }
}
