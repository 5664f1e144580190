package serial

/**
 * The settings of a Json codec being built.
 */
class JsonBuilder(private val builder: kotlinx.serialization.json.JsonBuilder) {
    fun setIgnoreUnknownKeys(value: Boolean) {
        builder.ignoreUnknownKeys = value
    }

    fun setLenient(value: Boolean) {
        builder.isLenient = value
    }
}
