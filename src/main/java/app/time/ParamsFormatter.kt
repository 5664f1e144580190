package app.time

/**
 * Prints request parameters one "name=value" a line, for logs.
 */
object ParamsFormatter {

    fun format(params: Map<String, Any?>): String {
        return params.entries.joinToString("\n") { "${it.key}=${it.value}" }
    }
}
