package widget3

import android.content.res.Resources
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * The sheet's height cap in pixels. The Material version in the build (1.2.1) has no maxHeight of
 * its own, so the expanded sheet's top is kept that far above the screen's bottom instead.
 */
var BottomSheetBehavior<*>.maxHeight: Int
    get() = Resources.getSystem().displayMetrics.heightPixels - expandedOffset
    set(value) {
        isFitToContents = false
        expandedOffset = Resources.getSystem().displayMetrics.heightPixels - value
    }
