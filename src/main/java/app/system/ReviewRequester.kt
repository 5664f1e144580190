package app.system

import android.app.Activity

/**
 * Asks the store to show its in-app review over the activity; onError runs when the review can't
 * be had.
 */
interface ReviewRequester {
    fun requestReview(activity: Activity, onError: () -> Unit)
}
