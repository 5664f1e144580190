package res

import yo.app.R

/**
 * Layout ids (R.layout) under the names the code reads them by.
 */
object LayoutRes {
    /**
     * The loading row of the weather provider list.
     */
    @JvmField
    val f = R.layout.mainui_provider_loading

    /**
     * The error row of the weather provider list: a text (IdRes.r) and a retry button
     * (app.ui3.ViewIds.c).
     */
    @JvmField
    val c = R.layout.mainui_provider_error
}
