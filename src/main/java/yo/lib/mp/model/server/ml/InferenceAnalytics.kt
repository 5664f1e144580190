/*
 * Reports server sky-inference events: errors and wait times go to Analytics2 as events with
 * string parameters, while step execution times are only printed.
 */
package yo.lib.mp.model.server.ml

import app.analytics.Analytics2
import rs.core.print

object InferenceAnalytics {
    fun logServerInferenceError(cause: String) {
        Analytics2.logEvent("server_sky_inference_error", hashMapOf("cause" to cause));
    }

    fun logInferenceExecutionTime(step: String, time: Long) {
        print("server_sky_inference: $step $time ms")
    }

    fun logServerInferenceWaitTimeInMillis(time: Long) {
        Analytics2.logEvent("server_sky_inference_time", hashMapOf("time_msec" to time.toString()))
    }

}
