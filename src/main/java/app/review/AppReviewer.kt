/*
 * Requests an in-app review through the Play review API in two asynchronous steps: fetching review
 * info, then launching the review flow with that info on the given activity.
 */
package app.review

import android.app.Activity
import app.system.ReviewRequester
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import platform.AppContext
import rs.core.p

class AppReviewer : ReviewRequester {
    override fun requestReview(activity: Activity, onError: () -> Unit) {
        val manager: ReviewManager = ReviewManagerFactory.create(AppContext.context)
        val request: Task<ReviewInfo> = manager.requestReviewFlow()
        request.addOnCompleteListener { task: Task<ReviewInfo> ->
            onReviewFlowResult(
                request,
                onError,
                manager,
                activity,
                task
            )
        }
    }

    companion object {
        /**
         * The completion listener receives the request task itself, so request and completed are
         * the same task; onError runs only when fetching the review info fails, and returns before
         * any launch.
         */
        private fun onReviewFlowResult(
            request: Task<ReviewInfo>,
            onError: () -> Unit,
            manager: ReviewManager,
            activity: Activity,
            completed: Task<ReviewInfo>
        ) {
            p("reviewFlow success=" + request.isSuccessful)
            if (!request.isSuccessful) {
                onError()
                return
            }
            val reviewInfo: ReviewInfo = request.result
            // The launch result is not inspected: onReviewFlowComplete only logs, so a failed
            // launch never reaches onError.
            val flow: Task<Void?> = manager.launchReviewFlow(activity, reviewInfo)
            flow.addOnCompleteListener { task: Task<Void?> ->
                onReviewFlowComplete(
                    task
                )
            }
        }

        private fun onReviewFlowComplete(completed: Task<Void?>) {
            p("AppReview flow complete")
        }
    }
}
