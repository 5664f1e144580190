/*
 * Turns one JSON task-status object into an immutable record of estimated processing time, task
 * params, error code and status text. parseJson returns null when "file_id" is absent or "task_id"
 * is missing, and a missing time falls back to 1000 ms.
 */
package yo.lib.mp.model.server.ml

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement

class SkyMaskInferenceTaskStatus(val processingTime: Long, val taskParams: InferenceTaskParams, val errorCode: String?, val status: String?) {
    override fun toString(): String {
        return "time=${processingTime}, $taskParams, e=${errorCode}, s=${status}"
    }

    companion object {
        const val ERROR_SKY_NOT_FOUND = "sky_not_found"

        fun parseJson(json: JsonElement): SkyMaskInferenceTaskStatus? {
            val processingTime: Long = JsonUtils.getLongOr(json, "estimated_processing_time_in_milliseconds", 1000)
            val fileId = JsonUtils.getString(json, "file_id") ?: return null
            val taskId = JsonUtils.getLongOr(json, "task_id", -1)
            // Because -1 is also the fallback for a missing key, a JSON task_id of exactly -1 is
            // rejected too.
            if (taskId == -1L) return null
            val status = JsonUtils.getString(json, "status")
            val errorCode = JsonUtils.getString(json, "error_code")
            return SkyMaskInferenceTaskStatus(processingTime, InferenceTaskParams(fileId, taskId), errorCode, status)
        }

    }
}
