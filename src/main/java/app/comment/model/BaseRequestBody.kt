/*
 * Builds request JSON through a template method: toJson creates an insertion-ordered map and lets
 * addFields, which subclasses extend, fill it.
 */
package app.comment.model

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

open class BaseRequestBody(
    private val commenterToken: String?,
    private val domain: String? = "comments.example"
) {
    // commenterToken and domain are optional
    fun toJson(): JsonObject {
        val json = LinkedHashMap<String,JsonElement>()
        addFields(json)
        return JsonObject(json)
    }
    /**
     * Null values are skipped, so their keys are absent from the output; subclasses call super
     * first so these keys come before their own.
     */
    open fun addFields(json: MutableMap<String, JsonElement>) {
        if(commenterToken!=null) JsonUtils.putString(json, "commenterToken", commenterToken)
        if(domain!=null) JsonUtils.putString(json, "domain", domain)
    }
}
